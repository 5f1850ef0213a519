/*
 * Shows the voting page layout and labels its title bar with the vote page title and a right-hand
 * button bearing the result page's title; no click handling or voting logic is set up here.
 */
package com.rensavia.rensavia.activity;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import com.rensavia.rensavia.R;
import com.rensavia.rensavia.object.title.TitleView;

public class ActivityVote extends Activity {

    // ---------- Variables ----------

    private Context context;

    // ---------- System ----------

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_vote);

        context = this;

        TitleView titleView = (TitleView) findViewById(R.id.vote_title_view);
        titleView.setTitle(context.getString(R.string.vote_page));
        titleView.setRightButton(context.getString(R.string.vote_result_page));
    }

}

/*
 * Opens the research screen from its layout and sets its title bar text, with no other behaviour.
 */
package com.rensavia.rensavia.activity;

import android.app.Activity;
import android.os.Bundle;

import com.rensavia.rensavia.R;
import com.rensavia.rensavia.object.title.TitleView;

public class ActivityResearchPage extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_research_page);

        TitleView titleView = findViewById(R.id.research_page_title_view);

        //設定標題
        titleView.setTitle("研究");
    }
}

package com.rensavia.rensavia.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.rensavia.rensavia.AppApplication;
import com.rensavia.rensavia.R;
import com.rensavia.rensavia.object.listener.ThrottledClickListener;

/**
 * Disclaimer page: shows the Title_String, Header_String and Content_String extras with an agree
 * and a disagree button. Which title it was opened with decides what agreeing leads to:
 * <ul>
 * <li>R.string.duty_title_ai (from ActivityShow): duty_ai_lock is turned off and the AI show
 * opens again.</li>
 * <li>"免責聲明 ", with its trailing space (the register links of the login pages and a refused
 * guest login): the register form opens.</li>
 * <li>any other title (R.string.duty_title, after a login whose "character" is still empty):
 * "character" is stored, so the page is not shown again, and the home page opens as the only
 * activity of its task.</li>
 * </ul>
 * Disagreeing only closes the page.
 */
public class ActivityDuty extends Activity {

    private Context context;
    private SharedPreferences prefs;

    private String title;

    private View.OnClickListener agreeListener = new ThrottledClickListener(1500) {
        @Override
        public void onDebouncedClick(View v) {
            Intent intent;
            if (context.getString(R.string.duty_title_ai).equals(title)) {
                prefs.edit().putBoolean("duty_ai_lock", false).commit();
                intent = new Intent(context, ActivityShow.class);
            } else if ("免責聲明 ".equals(title)) {
                intent = new Intent(context, ActivityRegister.class);
            } else {
                prefs.edit().putString("character", "1").commit();
                intent = new Intent(context, ActivityHomePage.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            }
            context.startActivity(intent);
            finish();
        }
    };

    private void initViews() {
        Intent intent = getIntent();
        title = intent.getStringExtra("Title_String");
        String header = intent.getStringExtra("Header_String");
        String content = intent.getStringExtra("Content_String");

        TextView titleView = (TextView) findViewById(R.id.duty_title_view);
        titleView.setText(title);

        // An empty header, as every caller passes today, leaves its row hidden.
        if (header != null && !"".equals(header)) {
            TextView headerView = (TextView) findViewById(R.id.duty_header_view);
            headerView.setText(header);
            headerView.setVisibility(View.VISIBLE);
        }

        TextView contentView = (TextView) findViewById(R.id.duty_content_view);
        contentView.setText(content);

        Button agreeButton = (Button) findViewById(R.id.duty_agree_button);
        agreeButton.setOnClickListener(agreeListener);

        Button disagreeButton = (Button) findViewById(R.id.duty_disagree_button);
        disagreeButton.setOnClickListener(v -> finish());
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_duty);
        context = this;
        prefs = AppApplication.preferences;
        initViews();
    }
}

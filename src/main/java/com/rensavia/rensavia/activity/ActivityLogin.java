/*
 * Shows the LoginView in mode 2 and adds a customer-service icon to the login layout. Tapping the
 * icon logs an analytics click and opens a feedback email whose subject is the app name plus a
 * fixed suffix. Activity results go to LoginView first and reach the superclass only when it
 * returns false. A page-view event is sent on every creation, and the view is released in
 * onDestroy.
 */
package com.rensavia.rensavia.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.rensavia.rensavia.R;
import com.rensavia.rensavia.object.login.LoginView;
import com.rensavia.rensavia.object.listener.ThrottledClickListener;
import com.rensavia.rensavia.utils.AnalyticsReporter;
import com.rensavia.rensavia.utils.LearnerUtils;
import com.rensavia.rensavia.utils.base.BaseActivity;

/**
 * Login activity.
 */
public class ActivityLogin extends BaseActivity {
    private LoginView loginView;

    private ImageView createServiceIcon() {
        ImageView img = new ImageView(context);
        // The icon is 35 by 51 units with 10-unit margins on every side, all converted through
        // helper.toPx, and it is pinned to the parent's right edge.
        RelativeLayout.LayoutParams imgLP = new RelativeLayout.LayoutParams(helper.toPx(35), helper.toPx(51));
        imgLP.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        imgLP.setMargins(helper.toPx(10), helper.toPx(10), helper.toPx(10), helper.toPx(10));
        img.setImageResource(R.mipmap.ico_nav_service);
        img.setOnClickListener(new ThrottledClickListener(1500) {
            @Override
            public void onDebouncedClick(View v) {
                new AnalyticsReporter(context).sendEvent("click", "memberLoginService", "客服", "");
                LearnerUtils.sendFeedbackEmail(context, context.getString(R.string.app_name) + "意見回覆", "");
            }
        });
        img.setLayoutParams(imgLP);
        return img;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results that LoginView handles go no further.
        if (!loginView.handleActivityResult(requestCode, resultCode, data)) {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        loginView = (LoginView) findViewById(R.id.login_view);
        loginView.setLoginMode(2);
        RelativeLayout layout = (RelativeLayout) findViewById(R.id.login_layout);
        layout.addView(createServiceIcon());
        new AnalyticsReporter(this).sendEvent("page", "memberLoginAccount", "會員帳號登入頁", "");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        loginView.release();
    }
}

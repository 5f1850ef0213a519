/*
 * Hosts the login view in mode 1, forwards activity results to it, reports a page-view event on
 * creation, and releases the view on destroy.
 */
package com.rensavia.rensavia.activity;

import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.FragmentActivity;

import com.rensavia.rensavia.R;
import com.rensavia.rensavia.object.login.LoginView;
import com.rensavia.rensavia.utils.AnalyticsReporter;

public class ActivityDPLogin extends FragmentActivity {
  private LoginView loginView;

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);

    // Results from screens that the login view starts come back to this activity, so they are
    // passed on for the view to handle.
    loginView.handleActivityResult(requestCode, resultCode, data);
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_login);

    loginView = (LoginView) findViewById(R.id.login_view);
    loginView.setLoginMode(1);

    AnalyticsReporter reporter = new AnalyticsReporter(this);
    reporter.sendEvent("page","dpLoginAccount","dp帳號登入頁","");
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();

    // loginView is set in onCreate, so it is not null by the time the activity is destroyed.
    loginView.release();
  }
}

package com.rensavia.rensavia.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.text.InputFilter;
import android.util.TypedValue;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.google.gson.Gson;
import com.rensavia.rensavia.AppApplication;
import com.rensavia.rensavia.R;
import com.rensavia.rensavia.domain.result.ItemResultLogin;
import com.rensavia.rensavia.object.listener.ThrottledClickListener;
import com.rensavia.rensavia.object.title.TitleView;
import com.rensavia.rensavia.utils.LearnerUtils;
import com.rensavia.rensavia.utils.api.ApiResponseParser;
import com.rensavia.rensavia.utils.api.RequestDispatcher;
import com.rensavia.rensavia.utils.api.RequestManager;

import app.network.RequestParams;
import app.ui.DeviceUtils;
import app.ui.DialogHelper;
import app.ui.prefs.PreferenceKeys;

/**
 * Forgotten password, opened from the login page: the member enters the account (the e-mail it
 * was registered with) and the server sends a new password to it. The next login with that
 * password comes back with mustEditPwd, which leads to ActivityChangePwd.
 */
public class ActivityForgetPwd extends Activity {
  private Context context;
  private SharedPreferences prefs;
  private LinearLayout formLayout;
  private EditText accountInput;
  private ThrottledClickListener submitClickListener;

  private RequestDispatcher.ResultListener forgetPwdCallback = new RequestDispatcher.ResultListener() {
    @Override
    public void onSuccess(String content, RequestManager manager) {
      ApiResponseParser apiResponseParser = new ApiResponseParser(context, manager);

      String apiName = context.getString(R.string.api_forget_pwd);
      // A refused account shows the server's message from checkStatus; the button is then
      // released at once.
      if (apiResponseParser.checkStatus(content, apiName)) {
        new DialogHelper().showConfirm(context, context.getString(R.string.alert_button_ok), new DialogHelper.ButtonCallback() {
          @Override
          public void onPressed(Dialog dialog) {
            dialog.cancel();
            finish();
          }
        }, null, null, "新密碼已寄至您的電子信箱 !");
      } else {
        submitClickListener.setLastClickTime(0);
      }
    }
  };

  // 送出忘記密碼
  private void submitForgetPwd(String account) {
    RequestDispatcher request = new RequestDispatcher(context);
    String apiName = context.getString(R.string.api_forget_pwd);
    LearnerUtils learnerUtils = new LearnerUtils();
    ItemResultLogin loginInfo = new ItemResultLogin();

    loginInfo.account = learnerUtils.appendToBuffer(account);
    loginInfo.deviceToken = learnerUtils.appendToBuffer(LearnerUtils.getFirebaseToken());
    loginInfo.deviceUUID = learnerUtils.appendToBuffer(DeviceUtils.getDeviceId(context));
    learnerUtils.appendToBuffer("A");
    loginInfo.checksum = learnerUtils.computeChecksum(apiName);

    RequestParams requestParams = new RequestParams();
    requestParams.add("data", LearnerUtils.encryptAes(new Gson().toJson(loginInfo), apiName));
    requestParams.add("txid", apiName);

    request.setListener(forgetPwdCallback);
    request.executeRequest(context.getString(R.string.server_domain), requestParams, true, false);
  }

  private void initSubmitButton() {
    submitClickListener = new ThrottledClickListener(context, 30000) {
      @Override
      public void onDebouncedClick(View v) {
        String account = accountInput.getText().toString().trim();
        // The same check as the register form's account: an e-mail address.
        if ("".equals(account) || !account.contains("@") || account.length() <= 3) {
          new DialogHelper().showConfirm(context, context.getString(R.string.alert_button_ok), null, null, null, "請輸入您的電子信箱");
          submitClickListener.setLastClickTime(0);
          return;
        }
        submitForgetPwd(account);
      }
    };
  }

  // 帳號欄位(含說明)
  private void addAccountRow() {
    TextView textView = new TextView(context);
    LinearLayout.LayoutParams frontParam = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT);
    textView.setPadding((int) (10 * prefs.getFloat(PreferenceKeys.SCREEN_SCALE, 0)),
            (int) (30 * prefs.getFloat(PreferenceKeys.SCREEN_SCALE, 0)),
            (int) (10 * prefs.getFloat(PreferenceKeys.SCREEN_SCALE, 0)),
            (int) (10 * prefs.getFloat(PreferenceKeys.SCREEN_SCALE, 0)));
    textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
    textView.setTextColor(Color.WHITE);
    textView.setText("帳號");
    formLayout.addView(textView, frontParam);

    LinearLayout layout = new LinearLayout(context);
    LinearLayout.LayoutParams layoutParam = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT);
    layout.setPadding((int) (20 * prefs.getFloat(PreferenceKeys.SCREEN_SCALE, 0)), 0,
            (int) (10 * prefs.getFloat(PreferenceKeys.SCREEN_SCALE, 0)), 0);
    layout.setOrientation(LinearLayout.VERTICAL);
    formLayout.addView(layout, layoutParam);

    accountInput = new EditText(context);
    LinearLayout.LayoutParams editTextParam = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT);
    accountInput.setFocusable(false);
    accountInput.setFocusableInTouchMode(true);
    accountInput.setBackgroundColor(Color.TRANSPARENT);
    accountInput.setSingleLine();
    accountInput.setFilters(new InputFilter[]{new InputFilter.LengthFilter(LearnerUtils.maxPageSize)});
    accountInput.setHintTextColor(ContextCompat.getColor(context, R.color.text_hint));
    accountInput.setHint("請輸入您註冊的電子信箱");
    accountInput.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
    layout.addView(accountInput, editTextParam);

    View line = new View(context);
    LinearLayout.LayoutParams lineParam = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, DeviceUtils.dpToPx(1, context));
    line.setBackgroundColor(Color.WHITE);
    layout.addView(line, lineParam);

    TextView notes = new TextView(context);
    LinearLayout.LayoutParams endParam = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT);
    notes.setPadding(0, DeviceUtils.dpToPx(5, context), 0, (int) (5 * prefs.getFloat(PreferenceKeys.SCREEN_SCALE, 0)));
    notes.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
    notes.setTextColor(Color.WHITE);
    notes.setText("新密碼將寄至此信箱，登入後請修改密碼");
    layout.addView(notes, endParam);
  }

  // 建立畫面
  private void buildLayout() {
    formLayout = (LinearLayout) findViewById(R.id.forget_pwd_layout);
    formLayout.setFocusable(true);
    formLayout.setFocusableInTouchMode(true);

    TitleView titleViewLayout = new TitleView(context);
    LinearLayout.LayoutParams frontParam = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
    frontParam.setMargins(0, 0, 0, (int) (20 * prefs.getFloat(PreferenceKeys.SCREEN_SCALE, 0)));
    titleViewLayout.setTitle(context.getString(R.string.forget_password));
    formLayout.addView(titleViewLayout, frontParam);

    addAccountRow();

    // The button sits at the bottom of the space left below the form.
    RelativeLayout layout = new RelativeLayout(context);
    LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
            RelativeLayout.LayoutParams.WRAP_CONTENT);
    layoutParams.weight = 1;
    formLayout.addView(layout, layoutParams);

    Button submitButton = new Button(context);
    RelativeLayout.LayoutParams relativeLayoutParams = new RelativeLayout.LayoutParams((int) (260 * prefs.getFloat(PreferenceKeys.SCREEN_SCALE, 0)),
            (int) (40 * prefs.getFloat(PreferenceKeys.SCREEN_SCALE, 0)));
    relativeLayoutParams.setMargins(0, 0, 0, DeviceUtils.dpToPx(10, context));
    relativeLayoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
    relativeLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
    submitButton.setBackgroundResource(R.drawable.bg_button_pink);
    submitButton.setText(context.getString(R.string.alert_button_ok));
    submitButton.setOnClickListener(submitClickListener);
    layout.addView(submitButton, relativeLayoutParams);
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_forget_pwd);
    context = this;
    prefs = AppApplication.preferences;

    initSubmitButton();
    buildLayout();
  }
}

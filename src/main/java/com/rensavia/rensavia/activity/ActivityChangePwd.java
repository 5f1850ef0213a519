/*
 * Builds a change-password form in code and sends the new password to the server. onCreate creates
 * the throttled submit listener first and then builds the views, which attach that listener to the
 * button. A valid submit sends an encrypted request with a checksum. On success the new password
 * is saved to preferences and the app returns to a fresh home page task; on failure the throttle
 * is reset so the user can try again.
 */
package com.rensavia.rensavia.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.InputType;
import android.text.method.PasswordTransformationMethod;
import android.util.TypedValue;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.rensavia.rensavia.AppApplication;
import com.rensavia.rensavia.R;
import com.rensavia.rensavia.domain.result.ItemResultRegister;
import com.rensavia.rensavia.object.listener.ThrottledClickListener;
import com.rensavia.rensavia.object.title.TitleView;
import com.rensavia.rensavia.utils.LearnerUtils;
import com.rensavia.rensavia.utils.api.ApiResponseParser;
import com.rensavia.rensavia.utils.api.RequestDispatcher;
import com.rensavia.rensavia.utils.api.RequestManager;

import app.ui.DialogHelper;
import app.ui.DeviceUtils;
import app.network.RequestParams;
import app.ui.prefs.PreferenceKeys;

public class ActivityChangePwd extends Activity {
  private Context context;
  private SharedPreferences prefs;
  private LinearLayout formLayout;
  private EditText newPwdInput;
  private EditText confirmPwdInput;
  /**
   * Filled on each submit from the trimmed input text, and read later by the request builder and
   * the success callback.
   */
  private String newPassword, confirmPassword;
  /**
   * Set with a 30000 window. Each path that ends without a request in flight resets its last click
   * time to 0, so a retry is not held back.
   */
  private ThrottledClickListener submitClickListener;

  private RequestDispatcher.ResultListener changePwdCallback = new RequestDispatcher.ResultListener() {
    @Override
    public void onSuccess(String content, RequestManager manager) {
      ApiResponseParser apiResponseParser = new ApiResponseParser(context, manager);

      String apiName = context.getString(R.string.api_change_pwd);
      boolean isSuccess = apiResponseParser.checkStatus(content, apiName);
      // On failure, only the throttle is reset; no message is shown from this method.
      if (isSuccess) {
        DialogHelper dialog = new DialogHelper();
        dialog.showConfirm(context, context.getString(R.string.alert_button_ok), new DialogHelper.ButtonCallback() {
          @Override
          public void onPressed(Dialog dlg) {
            //===儲存新密碼===
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString("member_password", newPassword);
            // member_switch_2 is overwritten only if it already holds a non-empty value, so an
            // unset entry stays unset.
            if (!prefs.getString("member_switch_2", "").equals("")) {
              editor.putString("member_switch_2", newPassword);
            }
            // commit() writes synchronously, so the new password is stored before the home page
            // starts.
            editor.commit();

            Intent intent = new Intent(context, ActivityHomePage.class);
            // Clearing the task removes this form and the screens below it from the back stack.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);

            context.startActivity(intent);
          }
        }, null, null,"密碼修改完成 !");
      } else {
        // Lets the user tap submit again at once after a rejected change.
        submitClickListener.setLastClickTime(0);
      }
    }
  };

  // 送出註冊表單 (變更密碼)
  private void submitChangePwd(String memberToken) {
    // Builds the request payload, then encrypts its JSON with the API name and sends it together
    // with that name as txid. The result arrives in changePwdCallback.
    RequestDispatcher request = new RequestDispatcher(context);
    String apiName = context.getString(R.string.api_change_pwd);
    LearnerUtils learnerUtils = new LearnerUtils();
    ItemResultRegister registerInfo = new ItemResultRegister();

    // Each value passes through the same LearnerUtils instance, whose computeChecksum runs after
    // these appends. Reordering them or dropping the trailing "A" may change the checksum.
    registerInfo.memberToken = learnerUtils.appendToBuffer(memberToken);
    registerInfo.pwd1 = learnerUtils.appendToBuffer(newPassword);
    registerInfo.pwd2 = learnerUtils.appendToBuffer(confirmPassword);
    registerInfo.deviceToken = learnerUtils.appendToBuffer(LearnerUtils.getFirebaseToken());
    registerInfo.deviceUUID = learnerUtils.appendToBuffer(DeviceUtils.getDeviceId(context));
    learnerUtils.appendToBuffer("A");
    registerInfo.checksum = learnerUtils.computeChecksum(apiName);

    RequestParams requestParams = new RequestParams();
    requestParams.add("data", LearnerUtils.encryptAes(new Gson().toJson(registerInfo), apiName));
    requestParams.add("txid", apiName);

    request.setListener(changePwdCallback);
    request.executeRequest(context.getString(R.string.server_domain), requestParams, true, false);
  }

  private void initSubmitButton() {
    // Checks run on each tap that the 30000 window lets through. Both fields must be non-empty and
    // equal after trimming, or a dialog explains the problem.
    submitClickListener = new ThrottledClickListener(context, 30000) {
      @Override
      public void onDebouncedClick(View v) {
        newPassword = newPwdInput.getText().toString().trim();
        confirmPassword = confirmPwdInput.getText().toString().trim();

        if (!"".equals(newPassword)
                && !"".equals(confirmPassword)) {
          boolean compareResult = newPassword.equals(confirmPassword);
          if (compareResult) {
            // If the token is empty, nothing is sent, and the return below skips the throttle
            // reset, so further taps wait out the window.
            String memberToken = LearnerUtils.getMemberTokenOrLogin(context);
            if (!"".equals(memberToken)) {
              submitChangePwd(memberToken);
            }
            // Returns without resetting the throttle, which blocks repeat taps while the request
            // is in flight; changePwdCallback resets it on failure.
            return;
          } else {
            DialogHelper dialog = new DialogHelper();
            dialog.showConfirm(context, context.getString(R.string.alert_button_ok), null, null, null, "密碼不一致 !");
          }
        } else {
          DialogHelper dialog = new DialogHelper();
          dialog.showConfirm(context, context.getString(R.string.alert_button_ok), null, null, null, "請填妥資料");
        }
        // Reached only after a validation dialog, so the user can correct the fields and submit
        // right away.
        submitClickListener.setLastClickTime(0);
      }
    };
  }

  // 加入一行填寫表單(含錯誤訊息)
  private void addInputRow(EditText inputEditText, String characteristicText, String hintText, String notes) {
    //===特徵說明===
    TextView textView = new TextView(context);
    LinearLayout.LayoutParams frontParam = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT
    );

    // Padding is scaled by the stored screen scale. For example, a scale of 2.0 gives 20, 60, 20,
    // 20 px; if the preference is unset, the default 0 collapses it all to 0.
    textView.setPadding((int) (10 * prefs.getFloat(PreferenceKeys.SCREEN_SCALE, 0)),
            (int) (30 * prefs.getFloat(PreferenceKeys.SCREEN_SCALE, 0)),
            (int) (10 * prefs.getFloat(PreferenceKeys.SCREEN_SCALE, 0)),
            (int) (10 * prefs.getFloat(PreferenceKeys.SCREEN_SCALE, 0)));
    textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
    textView.setTextColor(Color.WHITE);
    textView.setText(characteristicText);

    formLayout.addView(textView, frontParam);

    //===欄位===
    LinearLayout layout = new LinearLayout(context);
    LinearLayout.LayoutParams LayoutParam = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT
    );
    layout.setPadding((int) (20 * prefs.getFloat(PreferenceKeys.SCREEN_SCALE, 0)),
            0,
            (int) (10 * prefs.getFloat(PreferenceKeys.SCREEN_SCALE, 0)),
            0);
    layout.setOrientation(LinearLayout.VERTICAL);
    formLayout.addView(layout, LayoutParam);

    //===輸入欄位===
    LinearLayout.LayoutParams editTextParam = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT
    );
    editTextParam.weight = 1;
    inputEditText.setFocusable(false);
    inputEditText.setFocusableInTouchMode(true);
    inputEditText.setBackgroundColor(Color.TRANSPARENT);
    inputEditText.setSingleLine();
    inputEditText.setHintTextColor(androidx.core.content.ContextCompat.getColor(context, R.color.text_hint));
    inputEditText.setHint(hintText);
    inputEditText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);

    layout.addView(inputEditText, editTextParam);

    // Only the two password captions are used on this screen, so the account and phone branches do
    // not run here.
    if ("帳號".equals(characteristicText))
      inputEditText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(8)});//==>長度過濾
    if ("行動電話".equals(characteristicText)) {
      inputEditText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(10)});
      inputEditText.setInputType(InputType.TYPE_CLASS_PHONE);//==>數字鍵盤
    }
    if ("設定新密碼".equals(characteristicText)) {
      // Both password fields share the same length cap from LearnerUtils and are masked the same
      // way.
      inputEditText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(LearnerUtils.defaultMaxItems)});//==>長度過濾
      inputEditText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD); // 密碼顯示type

      inputEditText.setTransformationMethod(PasswordTransformationMethod.getInstance()); // 密碼顯示
    }
    if ("再次設定新密碼".equals(characteristicText)) {
      inputEditText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(LearnerUtils.defaultMaxItems)});//==>長度過濾
      inputEditText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD); // 密碼顯示type

      inputEditText.setTransformationMethod(PasswordTransformationMethod.getInstance()); // 密碼顯示
    }
    //===分隔線===
    View Line = new View(context);
    // The divider is a fixed 1 dp, not multiplied by the screen scale.
    LinearLayout.LayoutParams LineParam = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, DeviceUtils.dpToPx(1, context));
    Line.setBackgroundColor(Color.WHITE);
    layout.addView(Line, LineParam);

    //===錯誤訊息===
    TextView errMssage = new TextView(context);
    LinearLayout.LayoutParams endParam = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT
    );
    // The top padding is in dp while the bottom uses the screen scale, so they can differ on the
    // same device.
    errMssage.setPadding(0,
            DeviceUtils.dpToPx(5, context),
            0,
            (int) (5 * prefs.getFloat(PreferenceKeys.SCREEN_SCALE, 0)));
    errMssage.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
    errMssage.setTextColor(Color.WHITE);
    errMssage.setText(notes);
    layout.addView(errMssage, endParam);
  }

  // 建立畫面
  private void buildLayout() {
    //===表單===
    formLayout = (LinearLayout) findViewById(R.id.set_pws_layout);
    formLayout.setFocusable(true);
    formLayout.setFocusableInTouchMode(true);
    formLayout.setPadding(0, 0, 0, 0);

    TitleView titleViewLayout = new TitleView(context);
    LinearLayout.LayoutParams frontParam = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);

    frontParam.setMargins(0,
            0,
            0,
            (int) (20 * prefs.getFloat(PreferenceKeys.SCREEN_SCALE, 0)));
    titleViewLayout.setTitle("修改密碼");
    formLayout.addView(titleViewLayout, frontParam);

    newPwdInput = new EditText(context);
    confirmPwdInput = new EditText(context);

    addInputRow(newPwdInput, "設定新密碼", "請輸入您的新密碼", "請輸入英數混合8-12碼");
    addInputRow(confirmPwdInput, "再次設定新密碼", "請再次輸入您的新密碼", "");

    RelativeLayout layout = new RelativeLayout(context);
    LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
            RelativeLayout.LayoutParams.WRAP_CONTENT);

    // Weight 1 makes this container take the leftover height, so the button sits at the bottom of
    // the screen.
    layoutParams.weight = 1;

    formLayout.addView(layout, layoutParams);

    Button submitButton = new Button(context);
    // The button is 260 by 40 times the screen scale, for example 520 by 80 px at scale 2.0.
    RelativeLayout.LayoutParams relativeLayoutParams = new RelativeLayout.LayoutParams((int) (260 * prefs.getFloat(PreferenceKeys.SCREEN_SCALE, 0)),
            (int) (40 * prefs.getFloat(PreferenceKeys.SCREEN_SCALE, 0))
    );

    relativeLayoutParams.setMargins(0, 0, 0, DeviceUtils.dpToPx(10, context));
    relativeLayoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
    relativeLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
    submitButton.setBackgroundResource(R.drawable.bg_button_pink);
    submitButton.setText(context.getResources().getString(R.string.alert_button_ok));
    // submitClickListener must already exist here, which is why onCreate calls initSubmitButton
    // before buildLayout.
    submitButton.setOnClickListener(submitClickListener);

    layout.addView(submitButton, relativeLayoutParams);
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_set_pwd);
    context = this;
    prefs = AppApplication.preferences;

    // Must run before buildLayout; otherwise the button would get a null listener and ignore taps.
    initSubmitButton();
    buildLayout();
  }
}

/*
 * Builds a sign-up form in code and sends it to the server. onCreate loads the layout, takes the
 * shared preferences from AppApplication and calls initViews. initViews adds four labelled input
 * rows through addInputRow and then a next-step button; addInputRow stores each EditText in a
 * field chosen by the row label. The account row's verify button runs a local email check and then
 * checkAccount, while the next-step button validates every field and then calls register. Both
 * requests serialise an item with Gson, encrypt it with the txid, send it through
 * RequestDispatcher and pass the reply to a callback; the register callback saves the member data
 * and opens ActivityPhoneCert.
 */
package com.rensavia.rensavia.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.InputType;
import android.text.method.PasswordTransformationMethod;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.google.gson.Gson;
import com.rensavia.rensavia.AppApplication;
import com.rensavia.rensavia.R;
import com.rensavia.rensavia.domain.result.ItemResultLogin;
import com.rensavia.rensavia.domain.result.ItemResultRegister;
import com.rensavia.rensavia.object.listener.ThrottledClickListener;
import com.rensavia.rensavia.utils.AnalyticsReporter;
import com.rensavia.rensavia.utils.LearnerUtils;
import com.rensavia.rensavia.utils.api.ApiResponseParser;
import com.rensavia.rensavia.utils.api.RequestDispatcher;

import app.ui.DeviceUtils;
import app.ui.DialogHelper;
import app.network.RequestParams;
import app.ui.prefs.PreferenceKeys;

public class ActivityRegister extends Activity {

    private Context context;
    /**
     * Shared preferences from AppApplication. Its scaleKey float multiplies many pixel sizes
     * below, and registerCallback writes the member data into it.
     */
    private SharedPreferences prefs;

    private LinearLayout registerLayout;
    private LinearLayout accountRegisterLayout;

    private EditText accountInput;
    private EditText passwordInput;
    private EditText confirmPasswordInput;
    private EditText mobileInput;

    /**
     * Filled from the inputs just before register() is called, and written to preferences by
     * registerCallback once the server accepts the sign-up.
     */
    private String account;
    private String password;
    private String mobile;

    /**
     * Starts false and is set from the server's reply in checkAccountCallback.
     */
    private Boolean accountAvailable = false;

    /**
     * Appends one form row to accountRegisterLayout: a title showing type, a horizontal row
     * holding the EditText (plus a verify button on the account row), a 1dp white divider, and a
     * help line showing contentMsg. type both labels the row and picks which field and which input
     * limits apply, so the label strings here and in initViews must match exactly.
     */
    private void addInputRow(String type, String titleMsg, String contentMsg) {
        TextView rowTitle = new TextView(context);
        LinearLayout.LayoutParams rowTitleParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        // Top padding is 20 times the stored scale, so scale 1.5 gives 30 px; with no stored scale
        // getFloat returns 0 and the padding is 0.
        rowTitle.setPadding(0, (int) (prefs.getFloat(PreferenceKeys.scaleKey, 0) * 20), 0, 0);
        rowTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
        rowTitle.setTextColor(Color.WHITE);
        rowTitle.setText(type);
        accountRegisterLayout.addView(rowTitle, rowTitleParams);

        LinearLayout rowLayout = new LinearLayout(context);
        LinearLayout.LayoutParams rowLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        rowLayout.setOrientation(LinearLayout.HORIZONTAL);
        accountRegisterLayout.addView(rowLayout, rowLayoutParams);

        EditText contentInput = new EditText(context);
        LinearLayout.LayoutParams contentInputParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        // Weight 1 lets the input take the space left beside the verify button on the account row.
        contentInputParams.weight = 1;
        if ("帳號".equals(type)) {
            contentInput.setFilters(new InputFilter[]{new InputFilter.LengthFilter(LearnerUtils.maxPageSize)});
        }
        if ("行動電話".equals(type)) {
            // Caps the phone field at 10 characters, the length nextStepListener requires once
            // dashes are removed.
            contentInput.setFilters(new InputFilter[]{new InputFilter.LengthFilter(10)});
            contentInput.setInputType(InputType.TYPE_CLASS_PHONE);
        }
        if ("設定密碼".equals(type)) {
            contentInput.setFilters(new InputFilter[]{new InputFilter.LengthFilter(LearnerUtils.defaultMaxItems)});
            // This input type has no class bits; the later setInputType call with TYPE_CLASS_TEXT
            // replaces it.
            contentInput.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD);
            contentInput.setTransformationMethod(PasswordTransformationMethod.getInstance());
        }
        if ("再次輸入設定密碼".equals(type)) {
            contentInput.setFilters(new InputFilter[]{new InputFilter.LengthFilter(LearnerUtils.defaultMaxItems)});
            contentInput.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD);
            contentInput.setTransformationMethod(PasswordTransformationMethod.getInstance());
        }
        // setFocusableInTouchMode(true) on the next line also makes the view focusable again, so
        // the field can still be tapped and edited.
        contentInput.setFocusable(false);
        contentInput.setFocusableInTouchMode(true);
        contentInput.setBackgroundColor(Color.TRANSPARENT);
        contentInput.setHintTextColor(ContextCompat.getColor(context, R.color.text_hint));
        contentInput.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        contentInput.setSingleLine();
        contentInput.setHint(titleMsg);
        rowLayout.addView(contentInput, contentInputParams);
        // initViews and the listeners reach each input through these assignments; a type that
        // matches none of them leaves no field set.
        if ("帳號".equals(type)) {
            accountInput = contentInput;
        }
        if ("行動電話".equals(type)) {
            mobileInput = contentInput;
        }
        if ("行動電話驗證碼".equals(type)) {
            // unused
        }
        if ("設定密碼".equals(type)) {
            passwordInput = contentInput;
            // The transformation is set again after the input type so the typed characters stay
            // masked.
            passwordInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
            passwordInput.setTransformationMethod(PasswordTransformationMethod.getInstance());
        }
        if ("再次輸入設定密碼".equals(type)) {
            confirmPasswordInput = contentInput;
            confirmPasswordInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
            confirmPasswordInput.setTransformationMethod(PasswordTransformationMethod.getInstance());
        }
        // Only the account row gets a verify button, and it is wired to verifyListener.
        if ("帳號".equals(type)) {
            TextView verifyButton = new TextView(context);
            LinearLayout.LayoutParams verifyButtonParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            verifyButton.setPadding(DeviceUtils.dpToPx(15, context), DeviceUtils.dpToPx(3, context), DeviceUtils.dpToPx(15, context), DeviceUtils.dpToPx(3, context));
            verifyButton.setBackgroundResource(R.drawable.bg_button_black_80);
            verifyButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
            verifyButton.setTextColor(Color.WHITE);
            verifyButton.setText("驗證");
            verifyButton.setOnClickListener(verifyListener);
            rowLayout.addView(verifyButton, verifyButtonParams);
        }
        View divider = new View(context);
        LinearLayout.LayoutParams dividerParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, DeviceUtils.dpToPx(1, context));
        divider.setBackgroundColor(Color.WHITE);
        accountRegisterLayout.addView(divider, dividerParams);
        TextView rowContent = new TextView(context);
        LinearLayout.LayoutParams rowContentParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        // Bottom padding follows the stored scale (5 × scale px), while the top padding is a fixed
        // 5dp.
        rowContent.setPadding(0, DeviceUtils.dpToPx(5, context), 0, (int) (prefs.getFloat(PreferenceKeys.scaleKey, 0) * 5));
        rowContent.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        rowContent.setTextColor(Color.WHITE);
        rowContent.setText(contentMsg);
        accountRegisterLayout.addView(rowContent, rowContentParams);
    }

    /**
     * Checks the account text locally before asking the server. An empty value, one without '@',
     * or one of 3 characters or fewer shows an alert and sends nothing. For example "a@b" (length
     * 3) is rejected, while "a@bc" goes on to checkAccount. The trimmed text is kept in account.
     */
    private View.OnClickListener verifyListener = new ThrottledClickListener(1500) {
        @Override
        public void onDebouncedClick(View v) {
            account = accountInput.getText().toString().trim();
            if ("".equals(account) || !account.contains("@") || account.length() <= 3) {
                DialogHelper helper = new DialogHelper();
                helper.showConfirm(context, context.getString(R.string.alert_button_ok), null, null, null, "請輸入您的電子信箱");
            } else {
                checkAccount();
            }
        }
    };

    /**
     * Must run after context and prefs are set in onCreate, because every view here is created
     * with context and most sizes read prefs.
     */
    private void initViews() {
        registerLayout = (LinearLayout) findViewById(R.id.register_layout);

        accountRegisterLayout = (LinearLayout) findViewById(R.id.account_register_layout);
        // Left padding is 15 × scale and right padding 10 × scale. Being focusable in touch mode
        // lets the container itself hold focus rather than the first input.
        accountRegisterLayout.setPadding((int) (prefs.getFloat(PreferenceKeys.scaleKey, 0) * 15), 0, (int) (prefs.getFloat(PreferenceKeys.scaleKey, 0) * 10), 0);
        accountRegisterLayout.setFocusable(true);
        accountRegisterLayout.setFocusableInTouchMode(true);

        TextView accountRegisterTitleView = (TextView) findViewById(R.id.account_register_title_view);
        // The title height is 50 × scale px, so scale 2.0 gives 100 px.
        LinearLayout.LayoutParams accountRegisterTitleViewParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, (int)(50 * prefs.getFloat(PreferenceKeys.scaleKey, 0)));
        accountRegisterTitleView.setGravity(Gravity.CENTER);
        accountRegisterTitleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 24);
        accountRegisterTitleView.setTextColor(Color.WHITE);
        accountRegisterTitleView.getPaint().setFakeBoldText(true);
        accountRegisterTitleView.setText("加入會員");
        accountRegisterTitleView.setLayoutParams(accountRegisterTitleViewParams);

        // These labels must match the strings tested in addInputRow; the rows appear on screen in
        // this order.
        addInputRow("帳號", "請輸入有效email信箱", "範例 : 123@mail.com");
        addInputRow("設定密碼", "請輸入您的密碼", "請輸入英數混合8-12碼");
        addInputRow("再次輸入設定密碼", "請輸入您的密碼", "請再次輸入您所設定的密碼");
        addInputRow("行動電話", "請輸入您的手機號碼", "範例 : 0912-345-567");
        // passwordInput and confirmPasswordInput are only assigned inside the addInputRow calls
        // above, so these lines must come after them or they throw a NullPointerException.
        passwordInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        confirmPasswordInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);

        Button nextStepButton = new Button(context);
        // The button is 260 × 40 scaled px, for example 520 × 80 at scale 2.0; with no stored
        // scale the button has zero size.
        LinearLayout.LayoutParams nextStepButtonParams = new LinearLayout.LayoutParams((int)(260 * prefs.getFloat(PreferenceKeys.scaleKey, 0)), (int)(40 * prefs.getFloat(PreferenceKeys.scaleKey, 0)));
        nextStepButtonParams.setMargins(0, DeviceUtils.dpToPx(10, context), 0, DeviceUtils.dpToPx(10, context));
        nextStepButtonParams.gravity = Gravity.CENTER_HORIZONTAL;
        nextStepButton.setBackgroundResource(R.drawable.bg_button_pink);
        nextStepButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        nextStepButton.setText("下一步");
        nextStepButton.setOnClickListener(nextStepListener);
        registerLayout.addView(nextStepButton, nextStepButtonParams);
    }

    /**
     * Logs an analytics click event and then validates. Any empty trimmed field shows an alert.
     * Otherwise dashes are removed from the phone number, which must then start with "09" and be
     * exactly 10 characters: "0912-345-567" becomes "0912345567" and passes, while "912345678"
     * fails. Only then are account, password and mobile stored and register called.
     */
    private View.OnClickListener nextStepListener = new ThrottledClickListener(1500) {
        @Override
        public void onDebouncedClick(View v) {
            new AnalyticsReporter(context).sendEvent("click", "memberLoginAccountjoin", "會員帳號登入頁加入會員", "");
            if ("".equals(accountInput.getText().toString().trim()) || "".equals(passwordInput.getText().toString().trim()) || "".equals(confirmPasswordInput.getText().toString().trim()) || "".equals(mobileInput.getText().toString().trim())) {
                DialogHelper helper = new DialogHelper();
                helper.showConfirm(context, context.getString(R.string.alert_button_ok), null, null, null, "註冊資料不得為空 !");
            } else {
                String mobileStr = mobileInput.getText().toString().trim().replace("-", "");
                if (!mobileStr.startsWith("09") || mobileStr.length() != 10) {
                    DialogHelper helper = new DialogHelper();
                    helper.showConfirm(context, context.getString(R.string.alert_button_ok), null, null, null, "手機格式有誤 !");
                } else {
                    account = accountInput.getText().toString().trim();
                    password = confirmPasswordInput.getText().toString().trim();
                    mobile = mobileStr;
                    register();
                }
            }
        }
    };

    /**
     * Handles the server's reply to checkAccount; ApiResponseParser.checkStatus decides
     * availability from the reply and the check txid. The dialog is skipped when the activity is
     * finishing, because a dialog cannot be shown on a window that is going away.
     */
    private RequestDispatcher.ResultListener checkAccountCallback = (responseString, manager) -> {
        ApiResponseParser parser = new ApiResponseParser(context, manager);
        accountAvailable = parser.checkStatus(responseString, context.getString(R.string.api_check_account));
        if (accountAvailable && !((Activity) context).isFinishing()) {
            DialogHelper helper = new DialogHelper();
            helper.showConfirm(context, context.getString(R.string.alert_button_ok), null, null, null, "您可使用此名稱作為會員帳號");
        }
    };

    /**
     * Builds an ItemResultLogin and passes each field through appendToBuffer on one LearnerUtils
     * instance, in a fixed order ending with "A", before computeChecksum(txid) fills the checksum.
     * Changing the order or the set of calls changes what that instance holds when the checksum is
     * taken. The item is serialised with Gson, encrypted with the txid, and posted with the txid
     * to the server domain.
     */
    private void checkAccount() {
        RequestDispatcher dispatcher = new RequestDispatcher(context);
        String txid = context.getString(R.string.api_check_account);
        LearnerUtils utils = new LearnerUtils();

        ItemResultLogin item = new ItemResultLogin();
        item.account = utils.appendToBuffer(accountInput.getText().toString().trim());
        item.deviceToken = utils.appendToBuffer(LearnerUtils.getFirebaseToken());
        item.deviceUUID = utils.appendToBuffer(DeviceUtils.getDeviceId(context));
        utils.appendToBuffer("A");
        item.checksum = utils.computeChecksum(txid);

        RequestParams params = new RequestParams();
        params.add("data", LearnerUtils.encryptAes(new Gson().toJson(item), txid));
        params.add("txid", txid);
        // The listener must be set before executeRequest so the reply reaches
        // checkAccountCallback.
        dispatcher.setListener(checkAccountCallback);
        dispatcher.executeRequest(context.getString(R.string.server_domain), params, true, false);
    }

    /**
     * On a successful parser.login result, saves the member token from the parser cache together
     * with the account, password and phone kept by nextStepListener. commit writes them
     * synchronously so they exist before the next screen starts. It then opens ActivityPhoneCert
     * and finishes this screen so Back does not return to the form. On failure nothing is stored
     * and the form stays open.
     */
    private RequestDispatcher.ResultListener registerCallback = (responseString, manager) -> {
        ApiResponseParser parser = new ApiResponseParser(context, manager);
        String txid = context.getString(R.string.api_register);
        Boolean success = parser.login(responseString, txid, null);
        if (success) {
            String token = parser.getCached("memberToken");
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString("member_token", token);
            editor.putString("member_type", "dplayer");
            editor.putString("member_account", account);
            editor.putString("member_password", password);
            editor.putString("member_phone", mobile);
            editor.commit();
            Intent intent = new Intent(context, ActivityPhoneCert.class);
            context.startActivity(intent);
            finish();
        }
    };

    /**
     * Uses the same request shape as checkAccount, with the register txid and an
     * ItemResultRegister. The mobile value sent here is the raw trimmed text, dashes included,
     * while the mobile field holds the stripped form.
     */
    private void register() {
        RequestDispatcher dispatcher = new RequestDispatcher(context);
        String txid = context.getString(R.string.api_register);
        LearnerUtils utils = new LearnerUtils();

        ItemResultRegister item = new ItemResultRegister();
        item.account = utils.appendToBuffer(accountInput.getText().toString().trim());
        item.mobile = utils.appendToBuffer(mobileInput.getText().toString().trim());
        item.pwd1 = utils.appendToBuffer(passwordInput.getText().toString().trim());
        item.pwd2 = utils.appendToBuffer(confirmPasswordInput.getText().toString().trim());
        item.deviceToken = utils.appendToBuffer(LearnerUtils.getFirebaseToken());
        item.deviceUUID = utils.appendToBuffer(DeviceUtils.getDeviceId(context));
        utils.appendToBuffer("A");
        item.checksum = utils.computeChecksum(txid);

        RequestParams params = new RequestParams();
        params.add("data", LearnerUtils.encryptAes(new Gson().toJson(item), txid));
        params.add("txid", txid);
        dispatcher.setListener(registerCallback);
        dispatcher.executeRequest(context.getString(R.string.server_domain), params, true, false);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register);
        // context and prefs must be assigned before initViews, which reads both.
        context = this;
        prefs = AppApplication.preferences;
        initViews();
    }

}

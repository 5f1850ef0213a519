/*
 * Runs a phone-number verification screen. The form is built in code: a send button requests an
 * SMS code for the entered number, and a submit button sends the typed code for checking. When the
 * typed number differs from the one stored under member_phone, the number is first reset on the
 * server and saved, and then a code is requested. A successful code request starts a 60-step
 * countdown run by timerRun on timerHandler, and the send listener only acts when no countdown is
 * running. The send listener stays throttled after it sends a request; the response listeners
 * release it on failure, and the listener releases it itself when input is rejected.
 */
package com.rensavia.rensavia.activity;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.text.InputFilter;
import android.text.InputType;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.gson.Gson;
import com.rensavia.rensavia.AppApplication;
import com.rensavia.rensavia.R;
import com.rensavia.rensavia.domain.result.ItemResultMember;
import com.rensavia.rensavia.domain.result.ItemResultOTP;
import com.rensavia.rensavia.domain.result.ItemResultRegister;
import com.rensavia.rensavia.object.listener.ThrottledClickListener;
import com.rensavia.rensavia.utils.LearnerUtils;
import com.rensavia.rensavia.utils.api.ApiResponseParser;
import com.rensavia.rensavia.utils.api.RequestDispatcher;
import com.rensavia.rensavia.utils.api.RequestManager;

import app.ui.DeviceUtils;
import app.ui.DialogHelper;
import app.ui.prefs.PreferenceKeys;
import app.network.RequestParams;

import java.util.Objects;

/**
 * Expects activity_phone_cert to contain phone_cert_layout, phone_cert_register_layout and
 * phone_cert_title_view. The input rows go into the register layout, and the submit button is
 * appended to the outer layout.
 */
public class ActivityPhoneCert extends Activity {

    /**
     * Shared application preferences, read for the SCALE factor used in paddings and sizes and for
     * the stored member_phone. A missing SCALE reads as 0, which turns those sizes into 0.
     */
    private SharedPreferences preferences;
    private Context context;
    private LinearLayout layout;
    /**
     * Taken once in onCreate as the inverse of unlockOtp; it only decides whether a countdown
     * starts at creation.
     */
    private Boolean lockedOtp = false;
    private EditText phone;
    private EditText code;
    private TextView timer;
    /**
     * Number last accepted by the server, loaded from member_phone. The send listener compares the
     * typed number with it to choose between requesting a code and resetting the phone.
     */
    private String phoneNo;
    /**
     * Made with the no-argument constructor while the activity is constructed, so it posts to the
     * main thread's looper and timerRun may update views.
     */
    private Handler timerHandler = new Handler();
    /**
     * True while a countdown is running, because timerRun sets it on every tick, and false once
     * the countdown ends. The send listener acts only when it is false, and it is saved as
     * Lock_OTP across recreation.
     */
    private Boolean unlockOtp = true;
    /**
     * timerInt is both the countdown length and the base of the send throttle window. count is the
     * number of steps left, and it equals timerInt only when no countdown is in progress.
     */
    private int timerInt=60;
    private int count=60;
    /**
     * Outer container; only the submit button is added to it here.
     */
    private LinearLayout box;
    /**
     * Both listeners are created in setupButton and must exist before addInput and initViews
     * attach them.
     */
    private View.OnClickListener clickOtp;
    private View.OnClickListener clickPhone;


    /**
     * Each run lowers count by one and then does one of two things. If count is still 1 or more,
     * it shows the remaining count and reposts itself one second later. If count drops below 1, it
     * restores the plain label, clears unlockOtp and resets count. Starting from 60, the first run
     * shows (59) at once, and the 60th run, about 59 seconds later, ends the countdown.
     */
    private Runnable timerRun = new Runnable() {
        @Override
        public void run() {
            // Set on every tick, so a countdown started from a response listener also blocks the
            // send listener.
            unlockOtp = true;
            count--;
            if (count<1) {
                unlockOtp =false;
                timer.setText("發送驗證碼");
                count=timerInt;
            } else {
                timer.setText("發送驗證碼(" + count + ")");
                timerHandler.postDelayed(this, 1000);
            }

        }
    };

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saves the running-countdown flag under the key onCreate reads back. count is not saved,
        // so when the flag was true a recreated activity restarts a full countdown.
        outState.putBoolean("Lock_OTP",unlockOtp);
    }

    private void setupButton(Boolean otpLock){
        // The send listener is throttled over timerInt*1000 = 60000 ms; otpLock is passed to
        // ThrottledClickListener unchanged.
        clickPhone = new ThrottledClickListener(context,timerInt*1000, otpLock) {
            @Override
            public void onDebouncedClick(View v) {
                // Continues only when the label shows no remaining count, count is back at
                // timerInt and unlockOtp is false, that is, when no countdown is running.
                if (Objects.equals("發送驗證碼", timer.getText().toString())){
                    if (count==timerInt) {
                        if (!unlockOtp) {
                            if ("".equals(phone.getText().toString().trim())) {
                                new DialogHelper().showConfirm(context, context.getString(R.string.alert_button_ok), null, null, null, "請輸入手機號碼 !");
                            } else {
                                // The number must begin with 09 and be 10 characters long, so
                                // 0912345678 passes. The prefix is checked on the trimmed text and
                                // the length on the untrimmed text.
                                if (phone.getText().toString().trim().startsWith("09")&&phone.getText().toString().length()==10) {
                                    // If the token comes back empty, no request is sent and no
                                    // dialog is shown.
                                    String memberToken = LearnerUtils.getMemberTokenOrLogin(context);
                                    if (!Objects.equals("",memberToken)) {
                                        // If the number matches the stored one, a new code is
                                        // requested directly. A different number is first reset on
                                        // the server, and the reset listener requests the code
                                        // after saving it.
                                        if (phoneNo.equals(phone.getText().toString().trim())) {
                                            reqOtp(memberToken);
                                        } else {
                                            reqResetPhone(memberToken, phone.getText().toString().trim());
                                        }
                                    }
                                    // Returning here keeps the throttle armed while the request is
                                    // in flight; the response listeners clear it on failure.
                                    return;
                                } else {
                                    new DialogHelper().showConfirm(context, context.getString(R.string.alert_button_ok), null, null, null, "手機格式有誤 !");
                                }
                            }
                        }
                    }
                }
                // Every rejected tap ends here and clears the last click time, so the 60-second
                // throttle does not block the next try.
                setLastClickTime(0);
            }
        };
        // Submit listener, throttled at 1500 ms. It needs both the code field and the phone field
        // to be non-empty, and it shows the empty-code message even when only the phone field is
        // empty.
        clickOtp = new ThrottledClickListener(1500) {
            @Override
            public void onDebouncedClick(View v) {
                Boolean code_check = false;
                if (!"".equals(code.getText().toString().trim())) code_check = true;
                Boolean phone_check = false;
                if (!"".equals(phone.getText().toString().trim())) phone_check = true;
                if (code_check && phone_check) {
                    String memberToken = LearnerUtils.getMemberTokenOrLogin(context);
                    if (!"".equals(memberToken)) {
                        reqCertVerifyCode(memberToken);
                    }
                } else {
                    new DialogHelper().showConfirm(context, context.getString(R.string.alert_button_ok), null, null, null, "驗證碼不得為空 !");
                }
            }
        };
    }

    /**
     * Appends one labelled row to layout: a header, a horizontal box holding an optional icon, a
     * weighted EditText and an optional button, then a 1 dp white underline and, when footer is
     * non-empty, a footer line. The title picks the extras: 行動電話 gets an icon, a 10-character
     * phone field stored in phone and the timer label; 行動電話驗證碼 stores its field in code. The
     * listeners are read when the row is built, so setupButton must run first.
     */
    private void addInput(String title,String inputTxt,String footer){
        TextView header = new TextView(context);
        LinearLayout.LayoutParams headerParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT);
        // Top padding is SCALE*10 px; with SCALE 2.0 that is 20 px.
        header.setPadding(0, (int) (preferences.getFloat(PreferenceKeys.SCALE,0)*10), 0, 0);
        header.setTextSize(TypedValue.COMPLEX_UNIT_SP,20);
        header.setTextColor(Color.WHITE);
        header.setText(title);
        layout.addView(header, headerParams);
        LinearLayout inputBox = new LinearLayout(context);
        LinearLayout.LayoutParams inputBoxParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT);
        inputBox.setOrientation(LinearLayout.HORIZONTAL);
        layout.addView(inputBox, inputBoxParams);

        if ("行動電話".equals(title)){
            ImageView head_phone = new ImageView(context);
            LinearLayout.LayoutParams head_phone_Params = new LinearLayout.LayoutParams(DeviceUtils.dpToPx(18,this.context),DeviceUtils.dpToPx(18,this.context));
            head_phone_Params.setMargins(DeviceUtils.dpToPx(4,this.context), 0, DeviceUtils.dpToPx(4,this.context), 0);
            head_phone_Params.gravity = Gravity.CENTER_VERTICAL;
            head_phone.setImageResource(R.mipmap.ico_head_edit);
            inputBox.addView(head_phone, head_phone_Params);
        }
        EditText edit = new EditText(context);
        LinearLayout.LayoutParams editParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT);
        // A weight of 1 lets the field take the row width left over by the icon and the button.
        editParams.weight = 1.0f;
        if ("帳號".equals(title)){
            edit.setFilters(new InputFilter[]{new InputFilter.LengthFilter(8)});
        }
        if ("行動電話".equals(title)){
            edit.setFilters(new InputFilter[]{new InputFilter.LengthFilter(10)});
            edit.setInputType(InputType.TYPE_CLASS_PHONE);
        }
        if ("設定密碼".equals(title)){
            edit.setFilters(new InputFilter[]{new InputFilter.LengthFilter(8)});
        }
        if ("再次輸入設定密碼".equals(title)){
            edit.setFilters(new InputFilter[]{new InputFilter.LengthFilter(8)});
        }
        edit.setBackgroundColor(Color.TRANSPARENT);
        edit.setHintTextColor(ContextCompat.getColor(context, R.color.text_hint));
        edit.setTextSize(TypedValue.COMPLEX_UNIT_SP,18);
        edit.setSingleLine();
        edit.setHint(inputTxt);
        inputBox.addView(edit, editParams);
        if ("帳號".equals(title)){

        }
        if ("行動電話".equals(title)){
            phone = edit;
        }
        if ("行動電話驗證碼".equals(title)){
            code = edit;
        }
        if ("設定密碼".equals(title)){

        }
        if ("再次輸入設定密碼".equals(title)){

        }
        if ("帳號".equals(title)){
            TextView userBtn = new TextView(context);
            LinearLayout.LayoutParams userBtnParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT);
            userBtn.setPadding(DeviceUtils.dpToPx(10,this.context),DeviceUtils.dpToPx(5,this.context),DeviceUtils.dpToPx(10,this.context),DeviceUtils.dpToPx(5,this.context));
            userBtn.setBackgroundResource(R.drawable.bg_button_black_80);
            userBtn.setTextSize(TypedValue.COMPLEX_UNIT_SP,16);
            userBtn.setTextColor(Color.WHITE);
            userBtn.setText("驗證");
            userBtn.setOnClickListener(clickPhone);
            inputBox.addView(userBtn, userBtnParams);
        }
        if ("行動電話".equals(title)){
            // The timer label is also the send button, and its text is the state the send listener
            // checks.
            timer = new TextView(context);
            LinearLayout.LayoutParams timerParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT);
            timer.setPadding(DeviceUtils.dpToPx(15,this.context),DeviceUtils.dpToPx(3,this.context),DeviceUtils.dpToPx(15,this.context),DeviceUtils.dpToPx(3,this.context));
            timer.setBackgroundResource(R.drawable.bg_button_black_80);
            timer.setTextSize(TypedValue.COMPLEX_UNIT_SP,14);
            timer.setTextColor(Color.WHITE);
            timer.setText("發送驗證碼");
            timer.setOnClickListener(clickPhone);
            inputBox.addView(timer, timerParams);
        }
        View passBottomLine = new View(context);
        LinearLayout.LayoutParams passBottomLineParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,DeviceUtils.dpToPx(1,this.context));
        passBottomLine.setBackgroundColor(Color.WHITE);
        layout.addView(passBottomLine, passBottomLineParams);
        // An empty footer string skips the footer line entirely.
        if (!"".equals(footer)){
            TextView maliCodeInfo = new TextView(context);
            LinearLayout.LayoutParams maliCodeInfoParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT);
            maliCodeInfo.setPadding(0, DeviceUtils.dpToPx(5,this.context), 0, (int) (preferences.getFloat(PreferenceKeys.SCALE,0)*10));
            maliCodeInfo.setTextSize(TypedValue.COMPLEX_UNIT_SP,16);
            maliCodeInfo.setTextColor(Color.WHITE);
            maliCodeInfo.setText(footer);
            layout.addView(maliCodeInfo, maliCodeInfoParams);
        }
    }

    /**
     * Must run after setupButton, because the rows it builds attach clickPhone and clickOtp. It
     * must also run before anything uses phone or code, since addInput assigns them.
     */
    private void initViews() {

        box = (LinearLayout) findViewById(R.id.phone_cert_layout);
        layout = (LinearLayout) findViewById(R.id.phone_cert_register_layout);
        layout.setPadding((int) (preferences.getFloat(PreferenceKeys.SCALE,0)*10),0,(int) (preferences.getFloat(PreferenceKeys.SCALE,0)*10),0);
        layout.setFocusable(true);
        layout.setFocusableInTouchMode(true);

        TextView title = (TextView) findViewById(R.id.phone_cert_title_view);
        // The title height scales with SCALE: 50*SCALE px, so 100 px at 2.0.
        LinearLayout.LayoutParams titleParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (int) (50 * this.preferences.getFloat(PreferenceKeys.SCALE,0)));
        title.setGravity(Gravity.CENTER);
        title.setTextSize(TypedValue.COMPLEX_UNIT_SP,24);
        title.setTextColor(Color.WHITE);
        title.getPaint().setFakeBoldText(true);
        title.setText("手機驗證");
        title.setLayoutParams(titleParams);

        addInput("行動電話","請輸入您的手機","範例:0912-345-567 輸入完畢後請點選發送驗證碼");
        addInput("行動電話驗證碼","請輸入您的驗證碼","輸入手機訊息所收到之驗證碼，並點選驗證碼");

        Button submit = new Button(context);
        // The button size scales with SCALE; at 2.0 it is 520 by 80 px.
        LinearLayout.LayoutParams submitParams = new LinearLayout.LayoutParams((int) (260 * this.preferences.getFloat(PreferenceKeys.SCALE,0)),(int) (40 * this.preferences.getFloat(PreferenceKeys.SCALE,0)));
        submitParams.setMargins(0, 0, 0, DeviceUtils.dpToPx(10,this.context));
        submitParams.gravity = Gravity.CENTER_HORIZONTAL;
        submit.setBackgroundResource(R.drawable.bg_button_pink);
        submit.setTextSize(TypedValue.COMPLEX_UNIT_SP,20);
        submit.setText("提交驗證碼");
        submit.setOnClickListener(clickOtp);
        box.addView(submit, submitParams);

    }

    /**
     * When the code check succeeds, it shows a confirmation whose button cancels the dialog and
     * finishes the activity. Otherwise nothing more happens here, and the screen stays open.
     */
    private RequestDispatcher.ResultListener resultListenerCertOtp = new RequestDispatcher.ResultListener() {
        @Override
        public void onSuccess(String txId, RequestManager httpResponse) {
            ApiResponseParser mRESPONSE = new ApiResponseParser(context, httpResponse);
            if (mRESPONSE.checkStatus(txId, context.getString(R.string.api_auth_otp))) {
                new DialogHelper().showConfirm(context, context.getString(R.string.alert_button_ok), new DialogHelper.ButtonCallback() {
                    @Override
                    public void onPressed(Dialog dialog) {
                        dialog.cancel();
                        finish();
                    }
                }, null, null, "簡訊驗證成功！");
            }
        }
    };

    /**
     * On success, the typed number becomes phoneNo and is written to member_phone with commit
     * before the follow-up code request is sent. On failure, the send throttle is cleared so the
     * user can retry at once.
     */
    private RequestDispatcher.ResultListener resultListenerResetPhone = new RequestDispatcher.ResultListener() {
        @Override
        public void onSuccess(String txId, RequestManager httpResponse) {
            ApiResponseParser mRESPONSE = new ApiResponseParser(context, httpResponse);
            if (mRESPONSE.checkStatus(txId, context.getString(R.string.api_reset_phone))) {
                phoneNo = phone.getText().toString().trim();
                preferences.edit().putString("member_phone", phoneNo).commit();
                // The token is fetched again here rather than passed along from the click.
                String memberToken = LearnerUtils.getMemberTokenOrLogin(context);
                reqOtp(memberToken);
            } else {
                ((ThrottledClickListener) clickPhone).setLastClickTime(0L);
            }
        }
    };

    /**
     * The countdown starts only after the server accepts the code request; a rejected request
     * clears the throttle instead.
     */
    private RequestDispatcher.ResultListener resultListenerOtp = new RequestDispatcher.ResultListener() {
        @Override
        public void onSuccess(String txId, RequestManager httpResponse) {
            ApiResponseParser mRESPONSE = new ApiResponseParser(context, httpResponse);
            if (mRESPONSE.checkStatus(txId, context.getString(R.string.api_re_otp))) {
                timerHandler.post(timerRun);
            } else {
                ((ThrottledClickListener) clickPhone).setLastClickTime(0L);
            }
        }
    };

    /**
     * Requests a new SMS code for the stored number. Each field goes through appendToBuffer on one
     * LearnerUtils instance in a fixed order ending with the literal A, and computeChecksum runs
     * with the transaction id only after the last append. The object is serialized with Gson,
     * encrypted by encryptAes using txsId and sent with the plain txid. The listener is set before
     * executeRequest, so the response reaches resultListenerOtp.
     */
    private void reqOtp(String tokens){
        RequestDispatcher requestDispatcher = new RequestDispatcher(context);
        String txsId = context.getString(R.string.api_re_otp);
        LearnerUtils lu = new LearnerUtils();

        ItemResultMember h = new ItemResultMember();
        h.memberToken = lu.appendToBuffer(tokens);
        h.deviceToken = lu.appendToBuffer(LearnerUtils.getFirebaseToken());
        h.deviceUUID = lu.appendToBuffer(DeviceUtils.getDeviceId(context));
        lu.appendToBuffer("A");
        h.checksum = lu.computeChecksum(txsId);
        /////////////////////////////////////手機驗證碼重新發送由app端發送/////////////////////////////////////
        RequestParams params = new RequestParams();//http Request parameters
        params.add(String.valueOf("data"), LearnerUtils.encryptAes(new Gson().toJson(h), txsId));
        params.add(String.valueOf("txid"), txsId);
        requestDispatcher.setListener(resultListenerOtp);
        requestDispatcher.executeRequest(context.getString(R.string.server_domain), params, true, false);
    }

    /**
     * Builds the same envelope as reqOtp, with the new mobile number appended between the member
     * token and the device token. The response goes to resultListenerResetPhone.
     */
    private void reqResetPhone(String tokens,String phone){
        RequestDispatcher requestDispatcher = new RequestDispatcher(context);
        String txsId = context.getString(R.string.api_reset_phone);
        LearnerUtils lu = new LearnerUtils();

        ItemResultRegister h = new ItemResultRegister();
        h.memberToken = lu.appendToBuffer(tokens);
        h.mobile = lu.appendToBuffer(phone);
        h.deviceToken = lu.appendToBuffer(LearnerUtils.getFirebaseToken());
        h.deviceUUID = lu.appendToBuffer(DeviceUtils.getDeviceId(context));
        lu.appendToBuffer("A");
        h.checksum = lu.computeChecksum(txsId);
        /////////////////////////////////////重設手機/////////////////////////////////////
        RequestParams params = new RequestParams();//http Request parameters
        params.add(String.valueOf("data"), LearnerUtils.encryptAes(new Gson().toJson(h), txsId));
        params.add(String.valueOf("txid"), txsId);
        requestDispatcher.setListener(resultListenerResetPhone);
        requestDispatcher.executeRequest(context.getString(R.string.server_domain), params, true, false);
    }

    /**
     * Builds the same envelope with the trimmed code appended first. It reads the code field
     * directly, so it can only run after initViews has created that field.
     */
    private void reqCertVerifyCode(String tokens){
        RequestDispatcher requestDispatcher = new RequestDispatcher(context);
        String txsId = context.getString(R.string.api_auth_otp);
        LearnerUtils lu = new LearnerUtils();

        ItemResultOTP h = new ItemResultOTP();
        h.code = lu.appendToBuffer(code.getText().toString().trim());
        h.memberToken = lu.appendToBuffer(tokens);
        h.deviceToken = lu.appendToBuffer(LearnerUtils.getFirebaseToken());
        h.deviceUUID = lu.appendToBuffer(DeviceUtils.getDeviceId(context));
        lu.appendToBuffer("A");
        h.checksum = lu.computeChecksum(txsId);
        /////////////////////////////////////驗證碼認證/////////////////////////////////////////
        RequestParams params = new RequestParams();//http Request parameters
        params.add(String.valueOf("data"), LearnerUtils.encryptAes(new Gson().toJson(h), txsId));
        params.add(String.valueOf("txid"), txsId);
        requestDispatcher.setListener(resultListenerCertOtp);
        requestDispatcher.executeRequest(context.getString(R.string.server_domain), params, true, false);
    }

    @Override
    protected void onCreate(Bundle instance) {
        // Order matters here: context and preferences are set before anything reads them, and the
        // flag is restored before setupButton and initViews build the form.
        super.onCreate(instance);
        setContentView(R.layout.activity_phone_cert);
        this.context = this;
        preferences = AppApplication.preferences;
        // Both SMS permissions are requested in one call when read is missing; otherwise receive
        // is requested alone. The request is
        // asynchronous, so the form is built whether or not the permissions are granted.
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.READ_SMS)
                != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions((Activity) context,new String[]{Manifest.permission.READ_SMS, Manifest.permission.RECEIVE_SMS}, 1);//自定義的code
        } else if (ContextCompat.checkSelfPermission(context,
                Manifest.permission.RECEIVE_SMS)
                != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions((Activity) context,new String[]{Manifest.permission.RECEIVE_SMS}, 2);//自定義的code
        }
        // A saved state takes priority over the launching intent. Both default to true, which
        // starts a countdown right away.
        if (instance != null) {
            unlockOtp = instance.getBoolean("Lock_OTP",true);
        } else{
            Intent intent = getIntent();
            unlockOtp = intent.getBooleanExtra("Lock_OTP",true);
        }
        lockedOtp = !unlockOtp;
        // setupButton receives unlockOtp, since it is passed the negation of lockedOtp.
        setupButton(!lockedOtp);
        initViews();
        if (!lockedOtp) {
            timerHandler.post(timerRun);
        }
        // Read after initViews because phone exists only from then on. An empty stored number
        // sends any valid typed number down the reset path.
        phoneNo = preferences.getString("member_phone","");
        phone.setText(phoneNo);
    }

    @Override
    protected void onDestroy() {
        // Stops the self-reposting timer so it does not keep updating the label after the activity
        // is destroyed.
        timerHandler.removeCallbacks(timerRun);
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        // Only calls the superclass; the countdown keeps ticking while paused, because its
        // callbacks are removed only in onDestroy.
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

}

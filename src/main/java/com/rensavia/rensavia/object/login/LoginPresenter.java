package com.rensavia.rensavia.object.login;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.hardware.fingerprint.FingerprintManagerCompat;
import androidx.core.os.CancellationSignal;

import com.google.gson.Gson;
import com.rensavia.rensavia.AppApplication;
import com.rensavia.rensavia.R;
import com.rensavia.rensavia.activity.ActivityChangePwd;
import com.rensavia.rensavia.activity.ActivityDuty;
import com.rensavia.rensavia.activity.ActivityForgetPwd;
import com.rensavia.rensavia.activity.ActivityHomePage;
import com.rensavia.rensavia.domain.result.ItemResultLogin;
import com.rensavia.rensavia.object.InAppPurchaseManager;
import com.rensavia.rensavia.object.listener.ThrottledClickListener;
import com.rensavia.rensavia.utils.AnimationFactory;
import com.rensavia.rensavia.utils.LearnerUtils;
import com.rensavia.rensavia.utils.api.ApiResponseParser;
import com.rensavia.rensavia.utils.api.RequestDispatcher;
import com.rensavia.rensavia.utils.api.RequestManager;
import com.rensavia.rensavia.utils.base.ClearableEditText;
import com.zcw.togglebutton.ToggleButton;

import app.network.RequestParams;
import app.ui.DeviceUtils;
import app.ui.DialogHelper;

/**
 * Logic of LoginView: LoginFormBuilder builds the form into the state, and this class fills it
 * from the stored preferences, wires its buttons and sends the account login.
 * <p>
 * Preferences: member_switch_1 and member_switch_2 hold the remembered account and password ("" when
 * not remembered; ActivityChangePwd updates member_switch_2). A login stores the member fields that
 * the rest of the app reads, and sets is_member_login (mode 2) or is_dplayer_login (mode 1).
 * </p>
 */
public class LoginPresenter {

    /**
     * The views LoginFormBuilder creates, and what they work on. isDreamPlayerMode must be set
     * before the form is built, because the builder reads it.
     */
    class LoginState {
        Context context;
        LoginView view;
        SharedPreferences prefs;
        boolean isDreamPlayerMode = false;

        LinearLayout loadingLayout;
        ClearableEditText accountField;
        ClearableEditText passwordField;
        Button fingerprintButton;
        ToggleButton rememberAccountToggle;
        ToggleButton rememberPasswordToggle;
        TextView loginButton;
        TextView dutyLink;
        TextView guestLabel;
        LinearLayout forgetPasswordLayout;

        /**
         * Follow the toggles, which are set from the stored values in restoreRemembered.
         */
        boolean rememberAccount = false;
        boolean rememberPassword = false;
    }

    private LoginState state;
    private LoginFormBuilder builder;
    /**
     * Handed to the login response, whose expired-membership path (result 999) checks the Play
     * purchases with it; its purchase flow returns through handleActivityResult.
     */
    private InAppPurchaseManager purchaseManager;
    private CancellationSignal fingerprintSignal;

    private String account;
    private String password;

    private Handler handler = new Handler();
    /**
     * The form is built INVISIBLE; once it has been measured it slides in from below its height.
     */
    private Runnable animateInRunnable = new Runnable() {
        @Override
        public void run() {
            state.loadingLayout.setAnimation(AnimationFactory.slideIn(state.loadingLayout.getMeasuredHeight()));
            state.loadingLayout.setVisibility(View.VISIBLE);
        }
    };

    void init(Context context, LoginView view) {
        state = new LoginState();
        state.context = context;
        state.view = view;
        state.prefs = AppApplication.preferences;
        purchaseManager = new InAppPurchaseManager(context);
        builder = new LoginFormBuilder();
    }

    void setLoginMode(int mode) {
        state.isDreamPlayerMode = mode == 1;
        builder.buildLoginForm(state);
        restoreRemembered();
        bindButtons();
        handler.postDelayed(animateInRunnable, 200);
    }

    boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        return purchaseManager.getIabHelper() != null
                && purchaseManager.getIabHelper().handleActivityResult(requestCode, resultCode, data);
    }

    void release() {
        handler.removeCallbacks(animateInRunnable);
        if (fingerprintSignal != null) {
            fingerprintSignal.cancel();
        }
        purchaseManager.dispose();
    }

    /**
     * A remembered value fills its field and turns its toggle on; the toggles report every change
     * back into the state.
     */
    private void restoreRemembered() {
        String savedAccount = state.prefs.getString("member_switch_1", "");
        String savedPassword = state.prefs.getString("member_switch_2", "");
        if (!"".equals(savedAccount)) {
            state.accountField.setText(savedAccount);
            state.rememberAccountToggle.setToggleOn(false);
            state.rememberAccount = true;
        }
        if (!"".equals(savedPassword)) {
            state.passwordField.setText(savedPassword);
            state.rememberPasswordToggle.setToggleOn(false);
            state.rememberPassword = true;
        }
        state.rememberAccountToggle.setOnToggleChanged(new ToggleButton.OnToggleChanged() {
            @Override
            public void onToggle(boolean on) {
                state.rememberAccount = on;
            }
        });
        state.rememberPasswordToggle.setOnToggleChanged(new ToggleButton.OnToggleChanged() {
            @Override
            public void onToggle(boolean on) {
                state.rememberPassword = on;
            }
        });
    }

    private void bindButtons() {
        state.loginButton.setOnClickListener(new ThrottledClickListener(1500) {
            @Override
            public void onDebouncedClick(View v) {
                String inputAccount = state.accountField.getText().toString().trim();
                String inputPassword = state.passwordField.getText().toString().trim();
                // Trimmed first, so whitespace alone counts as empty.
                if ("".equals(inputAccount) || "".equals(inputPassword)) {
                    new DialogHelper().showConfirm(state.context, state.context.getString(R.string.alert_button_ok),
                            null, null, null, state.context.getString(R.string.alert_login_empty));
                } else {
                    login(inputAccount, inputPassword);
                }
            }
        });

        // The register button goes through the disclaimer first, with the same extras as the
        // register link of the main login page; "免責聲明 " keeps its trailing space, which
        // ActivityDuty matches.
        state.dutyLink.setOnClickListener(new ThrottledClickListener(1500) {
            @Override
            public void onDebouncedClick(View v) {
                Intent intent = new Intent(state.context, ActivityDuty.class);
                intent.putExtra("Title_String", "免責聲明 ");
                intent.putExtra("Header_String", "");
                intent.putExtra("Content_String", state.context.getString(R.string.duty_info));
                state.context.startActivity(intent);
            }
        });

        state.forgetPasswordLayout.setOnClickListener(new ThrottledClickListener(1500) {
            @Override
            public void onDebouncedClick(View v) {
                state.context.startActivity(new Intent(state.context, ActivityForgetPwd.class));
            }
        });

        state.fingerprintButton.setOnClickListener(new ThrottledClickListener(1500) {
            @Override
            public void onDebouncedClick(View v) {
                startFingerprintLogin();
            }
        });
    }

    /**
     * Logs in again with the account and password of the last login, once a fingerprint is
     * recognised. It needs fingerprint login turned on ("figner_print_enable" "True", from the
     * home page or the settings) and a device with an enrolled fingerprint.
     */
    private void startFingerprintLogin() {
        final String savedAccount = state.prefs.getString("member_account", "");
        final String savedPassword = state.prefs.getString("member_password", "");
        if (!"True".equals(state.prefs.getString("figner_print_enable", "")) || "".equals(savedAccount) || "".equals(savedPassword)) {
            new DialogHelper().showConfirm(state.context, state.context.getString(R.string.alert_button_ok),
                    null, null, null, "請先以帳號密碼登入，並於設定開啟指紋登入功能");
            return;
        }

        FingerprintManagerCompat fingerprintManager = FingerprintManagerCompat.from(state.context);
        if (!fingerprintManager.isHardwareDetected() || !fingerprintManager.hasEnrolledFingerprints()) {
            new DialogHelper().showConfirm(state.context, state.context.getString(R.string.alert_button_ok),
                    null, null, null, "此裝置無法使用指紋登入");
            return;
        }

        final DialogHelper waitDialog = new DialogHelper();
        fingerprintSignal = new CancellationSignal();
        final CancellationSignal signal = fingerprintSignal;
        waitDialog.showConfirm(state.context, state.context.getString(R.string.alert_button_cancel), new DialogHelper.ButtonCallback() {
            @Override
            public void onPressed(Dialog dialog) {
                signal.cancel();
                dialog.dismiss();
            }
        }, null, null, "請將手指放在指紋感應器上");

        fingerprintManager.authenticate(null, 0, signal, new FingerprintManagerCompat.AuthenticationCallback() {
            @Override
            public void onAuthenticationSucceeded(FingerprintManagerCompat.AuthenticationResult result) {
                waitDialog.dismiss();
                login(savedAccount, savedPassword);
            }

            @Override
            public void onAuthenticationError(int errMsgId, CharSequence errString) {
                // Also reached after a cancel, when the dialog is already gone.
                waitDialog.dismiss();
                if (!signal.isCanceled()) {
                    new DialogHelper().showConfirm(state.context, state.context.getString(R.string.alert_button_ok),
                            null, null, null, String.valueOf(errString));
                }
            }
        }, null);
    }

    /**
     * Sends the account login. The appends feed the checksum in this order, so the order must stay.
     */
    private void login(String inputAccount, String inputPassword) {
        account = inputAccount;
        password = inputPassword;

        RequestDispatcher dispatcher = new RequestDispatcher(state.context);
        String txid = state.context.getString(R.string.api_login);
        LearnerUtils utils = new LearnerUtils();

        ItemResultLogin item = new ItemResultLogin();
        item.account = utils.appendToBuffer(inputAccount);
        item.pwd = utils.appendToBuffer(inputPassword);
        item.deviceToken = utils.appendToBuffer(LearnerUtils.getFirebaseToken());
        item.deviceUUID = utils.appendToBuffer(DeviceUtils.getDeviceId(state.context));
        utils.appendToBuffer("A");
        item.version = utils.appendToBuffer("1.24.0");
        item.checksum = utils.computeChecksum(txid);

        RequestParams params = new RequestParams();
        params.add("data", LearnerUtils.encryptAes(new Gson().toJson(item), txid));
        params.add("txid", txid);
        dispatcher.setListener(loginCallback);
        dispatcher.executeRequest(state.context.getString(R.string.server_domain), params, true, false);
    }

    /**
     * ApiResponseParser.login handles every result but 0 itself: 903 asks for the phone
     * verification, 999 (membership expired) leads to the purchase, and any other result (a wrong
     * password) shows the server's message.
     */
    private RequestDispatcher.ResultListener loginCallback = new RequestDispatcher.ResultListener() {
        @Override
        public void onSuccess(String response, RequestManager manager) {
            ApiResponseParser parser = new ApiResponseParser(state.context, manager);
            if (!parser.login(response, state.context.getString(R.string.api_login), purchaseManager)) {
                return;
            }

            SharedPreferences.Editor editor = state.prefs.edit();
            editor.putString("member_token", parser.getCached("memberToken"));
            editor.putString("member_type", state.isDreamPlayerMode ? "dplayer" : "member");
            editor.putString("member_name", parser.getCached("name"));
            editor.putString("member_uuid", parser.getCached("uuid"));
            editor.putString("member_id", parser.getCached("memberUid"));
            // is_pay is what the app keeps as member_status ("1" for a paying member).
            editor.putString("member_status", parser.getCached("is_pay"));
            editor.putString("member_account", account);
            editor.putString("member_password", password);
            editor.putBoolean("is_member_login", !state.isDreamPlayerMode);
            editor.putBoolean("is_dplayer_login", state.isDreamPlayerMode);
            editor.putString("member_switch_1", state.rememberAccount ? account : "");
            editor.putString("member_switch_2", state.rememberPassword ? password : "");
            editor.commit();

            proceedAfterLogin("1".equals(parser.getCached("mustEditPwd")));
        }
    };

    /**
     * A password that must be changed (as after a forgotten password) leads to ActivityChangePwd,
     * which opens the home page when done. Otherwise the disclaimer opens first while "character"
     * is empty, and the home page after it.
     */
    private void proceedAfterLogin(boolean mustEditPwd) {
        if (mustEditPwd) {
            state.context.startActivity(new Intent(state.context, ActivityChangePwd.class));
            ((Activity) state.context).finish();
        } else if ("".equals(state.prefs.getString("character", ""))) {
            Intent intent = new Intent(state.context, ActivityDuty.class);
            intent.putExtra("Title_String", state.context.getString(R.string.duty_title));
            intent.putExtra("Header_String", "");
            intent.putExtra("Content_String", state.context.getString(R.string.duty_info));
            state.context.startActivity(intent);
        } else {
            Intent intent = new Intent(state.context, ActivityHomePage.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            state.context.startActivity(intent);
        }
    }
}

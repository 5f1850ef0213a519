/*
 * Builds the login screen in code into a shared LoginState. buildLoginForm creates a vertical
 * container inside state.view. It then appends the header, the credential fields, the remember
 * toggles, the action buttons and the forgot-password link, in that order, which is also their
 * top-to-bottom order on screen. Each helper adds its views and stores the ones that need later
 * handling back into the state, so the container must exist before any helper runs. Most sizes are
 * a base number times the stored SCALE_FACTOR preference, and a mode flag in the state swaps some
 * texts and hides some rows.
 */
package com.rensavia.rensavia.object.login;

import android.graphics.Color;
import android.graphics.Typeface;
import android.text.Html;
import android.text.InputFilter;
import android.text.InputType;
import android.text.method.PasswordTransformationMethod;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.rensavia.rensavia.R;
import com.rensavia.rensavia.utils.KeyboardVisibilityListener;
import com.rensavia.rensavia.utils.LearnerUtils;
import com.rensavia.rensavia.utils.base.ClearableEditText;

import app.ui.DeviceUtils;
import app.ui.prefs.PreferenceKeys;

/**
 * Holds no fields; every result goes into the LoginState passed in, so each build call adds a
 * fresh set of views to that state.
 */
public class LoginFormBuilder {

    /**
     * Adds a row split into two halves, each holding a label and an inflated toggle, and stores
     * both toggles in state.rememberAccountToggle and state.rememberPasswordToggle for code that
     * reads them later.
     */
    private void addRememberRow(LoginPresenter.LoginState state) {
        LinearLayout rememberRow = new LinearLayout(state.context);
        // Row width is 250 times the scale factor, e.g. 375 px at 1.5. Margins are 10 scaled units
        // on three sides and 20 below. A missing SCALE_FACTOR reads as 0, which makes every scaled
        // size here 0.
        LinearLayout.LayoutParams rememberRowLayoutParams = new LinearLayout.LayoutParams((int) (250 * state.prefs.getFloat(PreferenceKeys.SCALE_FACTOR, 0)), LinearLayout.LayoutParams.WRAP_CONTENT);
        rememberRowLayoutParams.setMargins((int) (10 * state.prefs.getFloat(PreferenceKeys.SCALE_FACTOR, 0)), (int) (10 * state.prefs.getFloat(PreferenceKeys.SCALE_FACTOR, 0)), (int) (10 * state.prefs.getFloat(PreferenceKeys.SCALE_FACTOR, 0)), (int) (20 * state.prefs.getFloat(PreferenceKeys.SCALE_FACTOR, 0)));
        state.loadingLayout.addView(rememberRow, rememberRowLayoutParams);
        rememberRow.setOrientation(LinearLayout.HORIZONTAL);

        LinearLayout rememberAccount = new LinearLayout(state.context);
        LinearLayout.LayoutParams accountGroupLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        // Both halves have weight 1, so they share the row width equally; this 5dp end margin plus
        // the 5dp start margin on the password half leave a 10dp gap between them.
        accountGroupLayoutParams.weight = 1;
        accountGroupLayoutParams.setMargins(0, 0, DeviceUtils.dpToPx(5, state.context), 0);
        rememberRow.addView(rememberAccount, accountGroupLayoutParams);

        TextView accountLabel = new TextView(state.context);
        LinearLayout.LayoutParams accountLabelLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT);
        // Weight 1 lets the label take all the width the toggle leaves, which pushes the toggle to
        // the end of its half.
        accountLabelLayoutParams.weight = 1;
        rememberAccount.addView(accountLabel, accountLabelLayoutParams);
        accountLabel.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        accountLabel.setTextColor(Color.WHITE);
        accountLabel.setGravity(Gravity.CENTER_VERTICAL);
        accountLabel.setText(state.context.getString(R.string.remember_account));

        // Inflated with a null root, so addView gives the inflated view the parent's default
        // wrap-content params.
        View accountToggleView = View.inflate(state.context, R.layout.view_toggle_button, null);
        rememberAccount.addView(accountToggleView);

        // The toggle is found inside its own inflated layout and resized to 40 by 25 scaled units;
        // the int cast truncates, e.g. 25 × 1.5 = 37.5 becomes 37 px.
        state.rememberAccountToggle = accountToggleView.findViewById(R.id.view_toggle_button);
        state.rememberAccountToggle.getLayoutParams().width = (int) (40 * state.prefs.getFloat(PreferenceKeys.SCALE_FACTOR, 0));
        state.rememberAccountToggle.getLayoutParams().height = (int) (25 * state.prefs.getFloat(PreferenceKeys.SCALE_FACTOR, 0));

        LinearLayout rememberPassword = new LinearLayout(state.context);
        LinearLayout.LayoutParams passwordGroupLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        passwordGroupLayoutParams.weight = 1;
        passwordGroupLayoutParams.setMargins(DeviceUtils.dpToPx(5, state.context), 0, 0, 0);
        rememberRow.addView(rememberPassword, passwordGroupLayoutParams);

        TextView passwordLabel = new TextView(state.context);
        LinearLayout.LayoutParams passwordLabelLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT);
        passwordLabelLayoutParams.weight = 1;
        rememberPassword.addView(passwordLabel, passwordLabelLayoutParams);
        passwordLabel.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        passwordLabel.setTextColor(Color.WHITE);
        passwordLabel.setGravity(Gravity.CENTER_VERTICAL);
        // The resource string goes through Html.fromHtml, so any markup in it renders as styling
        // instead of showing as tags.
        passwordLabel.setText(Html.fromHtml(state.context.getString(R.string.remember_password)));

        View passwordToggleView = View.inflate(state.context, R.layout.view_toggle_button, null);
        rememberPassword.addView(passwordToggleView);

        // This uses the same id as the account toggle, but each findViewById searches only its own
        // inflated copy, so the two toggles stay distinct.
        state.rememberPasswordToggle = passwordToggleView.findViewById(R.id.view_toggle_button);
        state.rememberPasswordToggle.getLayoutParams().width = (int) (40 * state.prefs.getFloat(PreferenceKeys.SCALE_FACTOR, 0));
        state.rememberPasswordToggle.getLayoutParams().height = (int) (25 * state.prefs.getFloat(PreferenceKeys.SCALE_FACTOR, 0));
    }

    /**
     * Builds a white box holding the account field, a divider and a password row with a
     * fingerprint button. It stores the fields and the button in state and wires the focus and
     * keyboard handling that links them.
     */
    private void addInputFields(LoginPresenter.LoginState state) {
        LinearLayout inputFieldLayout = new LinearLayout(state.context);
        LinearLayout.LayoutParams inputFieldLayoutParams = new LinearLayout.LayoutParams((int) (250 * state.prefs.getFloat(PreferenceKeys.SCALE_FACTOR, 0)), LinearLayout.LayoutParams.WRAP_CONTENT);
        inputFieldLayout.setBackgroundResource(R.drawable.bg_button_white1);
        inputFieldLayout.setOrientation(LinearLayout.VERTICAL);
        state.loadingLayout.addView(inputFieldLayout, inputFieldLayoutParams);

        state.accountField = new ClearableEditText(state.context);
        LinearLayout.LayoutParams accountFieldLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, (int) (50 * state.prefs.getFloat(PreferenceKeys.SCALE_FACTOR, 0)));
        accountFieldLayoutParams.weight = 1;
        state.accountField.setFocusable(false);
        state.accountField.setFocusableInTouchMode(true);
        state.accountField.setInputType(InputType.TYPE_CLASS_TEXT);
        state.accountField.setTextColor(Color.BLACK);
        state.accountField.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        state.accountField.setHintTextColor(ContextCompat.getColor(state.context, R.color.text_hint));
        state.accountField.setHint(R.string.account_hint);
        state.accountField.setGravity(Gravity.CENTER_VERTICAL);
        state.accountField.setSingleLine();
        // A transparent background lets the box drawable behind show through, so both fields read
        // as one control.
        state.accountField.setBackgroundColor(Color.TRANSPARENT);
        state.accountField.setPadding(DeviceUtils.dpToPx(10, state.context), 0, DeviceUtils.dpToPx(10, state.context), 0);
        inputFieldLayout.addView(state.accountField, accountFieldLayoutParams);

        // Call order sets the vertical order: account field, divider, then the password row.
        addDivider(state, inputFieldLayout);

        LinearLayout passwordLayout = new LinearLayout(state.context);
        LinearLayout.LayoutParams passwordLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, (int) (50 * state.prefs.getFloat(PreferenceKeys.SCALE_FACTOR, 0)));
        passwordLayoutParams.weight = 1;
        passwordLayout.setGravity(Gravity.CENTER);
        passwordLayout.setPadding(DeviceUtils.dpToPx(10, state.context), 0, DeviceUtils.dpToPx(10, state.context), 0);
        inputFieldLayout.addView(passwordLayout, passwordLayoutParams);

        state.passwordField = new ClearableEditText(state.context);
        // Weight 1 lets the password field fill whatever row width the fingerprint button leaves.
        LinearLayout.LayoutParams passwordFieldLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT);
        passwordFieldLayoutParams.weight = 1;
        state.passwordField.setFocusable(false);
        state.passwordField.setFocusableInTouchMode(true);
        state.passwordField.setTextColor(Color.BLACK);
        state.passwordField.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        state.passwordField.setHintTextColor(ContextCompat.getColor(state.context, R.color.text_hint));
        state.passwordField.setHint(R.string.password_hint);
        state.passwordField.setGravity(Gravity.CENTER_VERTICAL);
        state.passwordField.setSingleLine();
        state.passwordField.setBackgroundColor(Color.TRANSPARENT);
        state.passwordField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        // This is set after setSingleLine, which installs its own transformation method, so the
        // typed characters end up masked.
        state.passwordField.setTransformationMethod(PasswordTransformationMethod.getInstance());
        passwordLayout.addView(state.passwordField, passwordFieldLayoutParams);

        state.fingerprintButton = new Button(state.context);
        // The button is a fixed 21 by 31 scaled units, e.g. 31 by 46 px at 1.5 after truncation.
        LinearLayout.LayoutParams fingerprintLayoutParams = new LinearLayout.LayoutParams((int) (21 * state.prefs.getFloat(PreferenceKeys.SCALE_FACTOR, 0)), (int) (31 * state.prefs.getFloat(PreferenceKeys.SCALE_FACTOR, 0)));
        state.fingerprintButton.setBackgroundResource(R.mipmap.ico_fingerprint);
        passwordLayout.addView(state.fingerprintButton, fingerprintLayoutParams);

        // While either field has focus, show the clear buttons and hide the fingerprint button
        View.OnFocusChangeListener clearListener = new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean b) {

                // One listener serves both fields, and b is the focus state of whichever field
                // changed. When focus moves from account to password, Android reports the loss
                // before the gain, so the last call passes true and the clear buttons stay shown.
                state.accountField.setDeleteButton(b);
                state.passwordField.setDeleteButton(b);
                state.fingerprintButton.setVisibility(b ? View.GONE : View.VISIBLE);
            }
        };
        state.accountField.setOnFocusChangeListener(clearListener);
        state.passwordField.setOnFocusChangeListener(clearListener);

        // The listener is attached to state.view, so state.view must be set before this method
        // runs.
        KeyboardVisibilityListener keyboardVisibilityListener = new KeyboardVisibilityListener(state.view);
        keyboardVisibilityListener.addListener(new KeyboardVisibilityListener.VisibilityCallback() {
            @Override
            public void onShown(int keyboardSize) {
            }

            @Override
            public void onHidden() {
                // Turning focusable off drops any focus a field holds, which fires the focus
                // listener with false and brings back the fingerprint button. Re-enabling
                // touch-mode focus also makes the field focusable again, so a later tap can focus
                // it.
                state.accountField.setFocusable(false);
                state.accountField.setFocusableInTouchMode(true);
                state.passwordField.setFocusable(false);
                state.passwordField.setFocusableInTouchMode(true);
            }
        });
    }

    /**
     * Adds a full-width 2dp line to the given container. Its height comes from dpToPx rather than
     * the scale factor, so it does not change with the scale setting.
     */
    private void addDivider(LoginPresenter.LoginState state, ViewGroup inputFieldLayout) {
        View dividerView = new View(state.context);
        LinearLayout.LayoutParams dividerLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, DeviceUtils.dpToPx(2, state.context));
        dividerView.setBackgroundColor(Color.parseColor("#A0A0A0A0"));
        inputFieldLayout.addView(dividerView, dividerLayoutParams);
    }

    /**
     * Adds a column, 200 scaled units wide, of three identically styled text views used as buttons
     * and stores them in state.loginButton, state.dutyLink and state.guestLabel. No click handlers
     * are attached here.
     */
    private void addLoginButtons(LoginPresenter.LoginState state) {
        LinearLayout buttonLayout = new LinearLayout(state.context);
        LinearLayout.LayoutParams buttonLayoutParams = new LinearLayout.LayoutParams((int) (200 * state.prefs.getFloat(PreferenceKeys.SCALE_FACTOR, 0)), LinearLayout.LayoutParams.WRAP_CONTENT);
        buttonLayout.setOrientation(LinearLayout.VERTICAL);
        state.loadingLayout.addView(buttonLayout, buttonLayoutParams);

        state.loginButton = new TextView(state.context);
        LinearLayout.LayoutParams loginButtonLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        loginButtonLayoutParams.weight = 1;
        // Height is wrap-content, so 10 scaled units of padding on each side set the button's size
        // around its text.
        state.loginButton.setPadding((int) (10 * state.prefs.getFloat(PreferenceKeys.SCALE_FACTOR, 0)), (int) (10 * state.prefs.getFloat(PreferenceKeys.SCALE_FACTOR, 0)), (int) (10 * state.prefs.getFloat(PreferenceKeys.SCALE_FACTOR, 0)), (int) (10 * state.prefs.getFloat(PreferenceKeys.SCALE_FACTOR, 0)));
        state.loginButton.setText(R.string.home_login);
        state.loginButton.setTextColor(Color.WHITE);
        state.loginButton.setGravity(Gravity.CENTER);
        state.loginButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        state.loginButton.setBackgroundResource(R.drawable.bg_button_black_66);
        buttonLayout.addView(state.loginButton, loginButtonLayoutParams);

        state.dutyLink = new TextView(state.context);
        LinearLayout.LayoutParams dutyLinkLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        dutyLinkLayoutParams.weight = 1;
        state.dutyLink.setPadding((int) (10 * state.prefs.getFloat(PreferenceKeys.SCALE_FACTOR, 0)), (int) (10 * state.prefs.getFloat(PreferenceKeys.SCALE_FACTOR, 0)), (int) (10 * state.prefs.getFloat(PreferenceKeys.SCALE_FACTOR, 0)), (int) (10 * state.prefs.getFloat(PreferenceKeys.SCALE_FACTOR, 0)));
        // The 10dp top margin spaces this button from the login button; the login button itself
        // gets no top margin unless the mode branch in buildLoginForm adds one.
        dutyLinkLayoutParams.setMargins(0, DeviceUtils.dpToPx(10, state.context), 0, 0);
        state.dutyLink.setText(R.string.register_member);
        state.dutyLink.setTextColor(Color.WHITE);
        state.dutyLink.setGravity(Gravity.CENTER);
        state.dutyLink.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        state.dutyLink.setBackgroundResource(R.drawable.bg_button_black_66);
        buttonLayout.addView(state.dutyLink, dutyLinkLayoutParams);

        state.guestLabel = new TextView(state.context);
        LinearLayout.LayoutParams guestLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        guestLayoutParams.weight = 1;
        state.guestLabel.setPadding((int) (10 * state.prefs.getFloat(PreferenceKeys.SCALE_FACTOR, 0)), (int) (10 * state.prefs.getFloat(PreferenceKeys.SCALE_FACTOR, 0)), (int) (10 * state.prefs.getFloat(PreferenceKeys.SCALE_FACTOR, 0)), (int) (10 * state.prefs.getFloat(PreferenceKeys.SCALE_FACTOR, 0)));
        guestLayoutParams.setMargins(0, DeviceUtils.dpToPx(10, state.context), 0, 0);
        // Unlike the two buttons above, this text is a literal rather than a string resource.
        state.guestLabel.setText("訪客登入");
        state.guestLabel.setTextColor(Color.WHITE);
        state.guestLabel.setGravity(Gravity.CENTER);
        state.guestLabel.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        state.guestLabel.setBackgroundResource(R.drawable.bg_button_black_66);
        buttonLayout.addView(state.guestLabel, guestLayoutParams);

        // GONE removes it from the layout entirely, but the view still exists in state.guestLabel,
        // so code holding the state can show it.
        state.guestLabel.setVisibility(View.GONE);
    }

    /**
     * Adds an 80-by-80 scaled app image and a two-line title block under it; the subtitle text
     * depends on state.isDreamPlayerMode.
     */
    private void addHeader(LoginPresenter.LoginState state) {
        ImageView appImage = new ImageView(state.context);
        LinearLayout.LayoutParams appImageLayoutParams = new LinearLayout.LayoutParams((int) (80 * state.prefs.getFloat(PreferenceKeys.SCALE_FACTOR, 0)), (int) (80 * state.prefs.getFloat(PreferenceKeys.SCALE_FACTOR, 0)));
        state.loadingLayout.addView(appImage, appImageLayoutParams);
        appImage.setImageResource(R.mipmap.ico_start);

        LinearLayout headerLayout = new LinearLayout(state.context);
        LinearLayout.LayoutParams headerLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        // The title block sits 10 scaled units below the image.
        headerLayoutParams.setMargins(0, (int) (10 * state.prefs.getFloat(PreferenceKeys.SCALE_FACTOR, 0)), 0, 0);
        headerLayout.setOrientation(LinearLayout.VERTICAL);

        TextView titleLabel = new TextView(state.context);
        titleLabel.setTextSize(TypedValue.COMPLEX_UNIT_SP, 36);
        titleLabel.setTypeface(Typeface.DEFAULT_BOLD);
        titleLabel.setGravity(Gravity.CENTER);
        titleLabel.setTextColor(Color.WHITE);
        titleLabel.setText(state.context.getString(R.string.app_name));
        headerLayout.addView(titleLabel);

        TextView subTitle = new TextView(state.context);
        // Twenty scaled units of bottom padding space the header from the input box below.
        subTitle.setPadding(0, (int) (5 * state.prefs.getFloat(PreferenceKeys.SCALE_FACTOR, 0)), 0, (int) (20 * state.prefs.getFloat(PreferenceKeys.SCALE_FACTOR, 0)));
        subTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 22);
        subTitle.setGravity(Gravity.CENTER);
        subTitle.setTextColor(ContextCompat.getColor(state.context, R.color.text_white));
        subTitle.setText("台股分析全盤啟動");
        // When the mode flag is on, this overwrites the literal set just above.
        if (state.isDreamPlayerMode) {
            subTitle.setText("DreamPlayer登入");
        }
        headerLayout.addView(subTitle);

        // The block is added to the container only after its children are built, and it lands
        // below the image because that was added first.
        state.loadingLayout.addView(headerLayout, headerLayoutParams);
    }

    /**
     * Adds a centered row with a lock icon and an underlined forgot-password label. The row is
     * stored in state.forgetPasswordLayout so the whole row can be hidden at once.
     */
    private void addForgetPasswordLink(LoginPresenter.LoginState state) {
        state.forgetPasswordLayout = new LinearLayout(state.context);
        LinearLayout.LayoutParams forgetPasswordLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        forgetPasswordLayoutParams.setMargins(0, (int) (10 * state.prefs.getFloat(PreferenceKeys.SCALE_FACTOR, 0)), 0, 0);
        state.forgetPasswordLayout.setGravity(Gravity.CENTER);
        state.loadingLayout.addView(state.forgetPasswordLayout, forgetPasswordLayoutParams);

        View lockImage = new View(state.context);
        LinearLayout.LayoutParams lockImageLayoutParams = new LinearLayout.LayoutParams((int) (15 * state.prefs.getFloat(PreferenceKeys.SCALE_FACTOR, 0)), (int) (15 * state.prefs.getFloat(PreferenceKeys.SCALE_FACTOR, 0)));
        lockImageLayoutParams.setMargins(0, 0, DeviceUtils.dpToPx(5, state.context), 0);
        lockImage.setBackgroundResource(R.mipmap.ico_login_lock);
        state.forgetPasswordLayout.addView(lockImage, lockImageLayoutParams);

        TextView forgetPasswordLabel = new TextView(state.context);
        LinearLayout.LayoutParams forgetPasswordLabelLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        forgetPasswordLabel.setPadding(0, DeviceUtils.dpToPx(10, state.context), 0, DeviceUtils.dpToPx(10, state.context));
        // The label text is wrapped in u tags and parsed with Html.fromHtml, which underlines it.
        forgetPasswordLabel.setText(Html.fromHtml("<u>" + state.context.getString(R.string.forget_password) + "</u>"));
        forgetPasswordLabel.setTextColor(Color.WHITE);
        forgetPasswordLabel.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        forgetPasswordLabel.setBackgroundResource(android.R.color.transparent);
        state.forgetPasswordLayout.addView(forgetPasswordLabel, forgetPasswordLabelLayoutParams);


    }

    /**
     * This is the only method here that calls the private helpers. It creates the container they
     * all append to, so that step must come first, and afterwards it applies settings that need
     * views from several helpers.
     */
    void buildLoginForm(LoginPresenter.LoginState state) {
        state.view.setGravity(Gravity.CENTER);
        state.loadingLayout = new LinearLayout(state.context);
        // The params type matches a RelativeLayout parent; with the parent's CENTER gravity, this
        // full-width, wrap-height column is centered vertically.
        RelativeLayout.LayoutParams loadingLayoutParams = new RelativeLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        state.view.addView(state.loadingLayout, loadingLayoutParams);
        // Making the container focusable lets it hold focus itself, so focus is not forced onto a
        // text field.
        state.loadingLayout.setFocusable(true);
        state.loadingLayout.setFocusableInTouchMode(true);
        state.loadingLayout.setGravity(Gravity.CENTER_HORIZONTAL);
        state.loadingLayout.setOrientation(LinearLayout.VERTICAL);
        // INVISIBLE hides the form but keeps its space in the layout; this class never makes it
        // visible.
        state.loadingLayout.setVisibility(View.INVISIBLE);

        // The order of these calls is the on-screen order. Each call must run before any line
        // below that uses the views it stores, e.g. the filters need the fields from
        // addInputFields.
        addHeader(state);
        addInputFields(state);
        addRememberRow(state);
        addLoginButtons(state);
        addForgetPasswordLink(state);

        // setFilters replaces any filter list the field already has, so each field ends up with
        // exactly this one length cap.
        state.accountField.setFilters(new InputFilter[]{new InputFilter.LengthFilter(LearnerUtils.maxPageSize)});
        state.passwordField.setFilters(new InputFilter[]{new InputFilter.LengthFilter(LearnerUtils.defaultMaxItems)});

        // In this mode the login button gets new text and a 20-scaled-unit top margin, and the
        // registration button and forgot-password row are removed from the layout with GONE.
        if (state.isDreamPlayerMode) {
            state.loginButton.setText("DreamPlayer登入");
            // getLayoutParams returns the params object the button was added with, so setting
            // margins on it changes the button's layout directly.
            LinearLayout.LayoutParams loginButtonLayoutParams = ((LinearLayout.LayoutParams) state.loginButton.getLayoutParams());
            loginButtonLayoutParams.setMargins(0, (int) (20 * state.prefs.getFloat(PreferenceKeys.SCALE_FACTOR, 0)), 0, 0);
            state.dutyLink.setVisibility(View.GONE);
            state.forgetPasswordLayout.setVisibility(View.GONE);
            state.accountField.setFilters(new InputFilter[]{new InputFilter.LengthFilter(LearnerUtils.maxPageSize)});
            state.passwordField.setFilters(new InputFilter[]{new InputFilter.LengthFilter(LearnerUtils.defaultMaxItems)});
        }
    }
}

package com.rensavia.rensavia.object.order;

import android.content.Context;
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
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.rensavia.rensavia.R;
import com.rensavia.rensavia.utils.PasswordMasker;
import com.rensavia.rensavia.utils.base.BaseDialog;
import com.zcw.togglebutton.ToggleButton;

import app.ui.DeviceUtils;
import app.ui.prefs.PreferenceKeys;

/**
 * Builds the login screen entirely in code: a full-size background, a centred vertical column of
 * header, inputs, remember toggles and login button, and a close button in the top-right corner.
 * The widget fields stay package-visible so other code in this package can reach them.
 */
class LoginDialog2 extends BaseDialog {

    RelativeLayout rootLayout;
    LinearLayout contentLayout;
    EditText accountInput;
    EditText passwordInput;
    ToggleButton rememberAccountToggle;
    ToggleButton rememberPasswordToggle;
    TextView loginButton;

    public LoginDialog2(Context context) {
        super(context, R.style.dialogBgStyle);
        setupLayout();
    }

    /**
     * Layout params use the raw constants -1 (MATCH_PARENT) and -2 (WRAP_CONTENT), so the column
     * spans the dialog's width and is only as tall as its content.
     */
    private void setupLayout() {
        rootLayout = new RelativeLayout(context);
        rootLayout.setBackgroundResource(R.mipmap.bg_start);

        contentLayout = new LinearLayout(context);
        RelativeLayout.LayoutParams contentParams = new RelativeLayout.LayoutParams(
                -1, -2);
        contentParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        rootLayout.addView(contentLayout, contentParams);

        // Making the column focusable in touch mode gives the dialog a place to hold focus other
        // than the text fields.
        contentLayout.setFocusable(true);
        contentLayout.setFocusableInTouchMode(true);
        contentLayout.setGravity(Gravity.CENTER_HORIZONTAL);
        contentLayout.setOrientation(LinearLayout.VERTICAL);

        // The call order sets the top-to-bottom order inside the column. The close button goes
        // last and straight onto rootLayout, so the RelativeLayout draws it above the column.
        addHeader();
        addInputFields();
        addRememberToggles();
        addLoginButton();
        addCloseButton();
    }

    private void addRememberToggles() {
        // root container
        LinearLayout root = new LinearLayout(context);
        // Sizes multiply base values by the stored SCALE_KEY factor. With the key unset the factor
        // is 0 and every such size truncates to 0; at 1.2 this row is 300 px wide.
        LinearLayout.LayoutParams rootParams = new LinearLayout.LayoutParams(
                (int) (250 * prefs.getFloat(PreferenceKeys.SCALE_KEY, 0)),
                ViewGroup.LayoutParams.WRAP_CONTENT);

        rootParams.setMargins(
                (int) (10 * prefs.getFloat(PreferenceKeys.SCALE_KEY, 0)),
                (int) (10 * prefs.getFloat(PreferenceKeys.SCALE_KEY, 0)),
                (int) (10 * prefs.getFloat(PreferenceKeys.SCALE_KEY, 0)),
                (int) (20 * prefs.getFloat(PreferenceKeys.SCALE_KEY, 0)));

        contentLayout.addView(root, rootParams);

        root.setOrientation(LinearLayout.HORIZONTAL);
        // INVISIBLE, not GONE: the row is never shown but still takes its height and 10/20
        // margins, so the login button's position stays the same. The toggles are still built, so
        // both toggle fields are never null after construction.
        root.setVisibility(View.INVISIBLE);


        // ===== Left : Remember Account =====
        LinearLayout leftRow = new LinearLayout(context);
        LinearLayout.LayoutParams leftParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        // Both halves use MATCH_PARENT with weight 1, so a horizontal LinearLayout splits the
        // width evenly between them. Their 5 dp inner margins leave a 10 dp gap.
        leftParams.weight = 1;
        leftParams.setMargins(0, 0, DeviceUtils.dpToPx(5, context), 0);

        root.addView(leftRow, leftParams);

        TextView leftText = new TextView(context);
        LinearLayout.LayoutParams leftTextParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
        leftTextParams.weight = 1;

        leftRow.addView(leftText, leftTextParams);

        leftText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        leftText.setTextColor(Color.WHITE);
        leftText.setGravity(Gravity.CENTER_VERTICAL);
        leftText.setText(context.getString(R.string.remember_account));

        // Inflated with a null parent, so the inflated root has no layout params until it is added
        // to leftRow.
        View leftToggleView = View.inflate(
                context, R.layout.view_toggle_button, null);
        leftRow.addView(leftToggleView);

        rememberAccountToggle =
                (ToggleButton) leftToggleView.findViewById(R.id.view_toggle_button);

        // Sizing comes after addView because the layout params read here must already exist. If
        // the toggle is the inflated root, they only exist once leftRow has added it.
        rememberAccountToggle.getLayoutParams().width =
                (int) (40 * prefs.getFloat(PreferenceKeys.SCALE_KEY, 0));

        rememberAccountToggle.getLayoutParams().height =
                (int) (25 * prefs.getFloat(PreferenceKeys.SCALE_KEY, 0));


        // ===== Right : Remember Password =====
        LinearLayout rightRow = new LinearLayout(context);
        LinearLayout.LayoutParams rightParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        rightParams.weight = 1;
        rightParams.setMargins(DeviceUtils.dpToPx(5, context), 0, 0, 0);

        root.addView(rightRow, rightParams);

        TextView rightText = new TextView(context);
        LinearLayout.LayoutParams rightTextParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
        rightTextParams.weight = 1;

        rightRow.addView(rightText, rightTextParams);

        rightText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        rightText.setTextColor(Color.WHITE);
        rightText.setGravity(Gravity.CENTER_VERTICAL);
        // Unlike the left label, this string goes through Html.fromHtml, so markup in the resource
        // is rendered rather than shown literally.
        rightText.setText(Html.fromHtml(context.getString(R.string.remember_password)));

        View rightToggleView =
                View.inflate(context, R.layout.view_toggle_button, null);
        rightRow.addView(rightToggleView);

        rememberPasswordToggle =
                (ToggleButton) rightToggleView.findViewById(R.id.view_toggle_button);

        rememberPasswordToggle.getLayoutParams().width =
                (int) (40 * prefs.getFloat(PreferenceKeys.SCALE_KEY, 0));

        rememberPasswordToggle.getLayoutParams().height =
                (int) (25 * prefs.getFloat(PreferenceKeys.SCALE_KEY, 0));
    }



    private void addCloseButton() {
        ImageView close = new ImageView(context);
        RelativeLayout.LayoutParams params =
                new RelativeLayout.LayoutParams(
                        screenUtil.dp(50),
                        screenUtil.dp(50));

        params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);

        // The padding is heavier on the left and bottom, which pushes the icon toward the
        // top-right corner while the touch area stays 50 dp square.
        close.setPadding(
                screenUtil.dp(20),
                screenUtil.dp(10),
                screenUtil.dp(10),
                screenUtil.dp(20));

        close.setImageResource(R.mipmap.btn_close);
        rootLayout.addView(close, params);

        close.setOnClickListener(v -> dialog.cancel());
    }





    /**
     * Builds a white box holding the account field, a divider and the password field, each row 50
     * × scale px high.
     */
    private void addInputFields() {
        // inputLayout
        LinearLayout outerContainer = new LinearLayout(context);

        LinearLayout.LayoutParams outerParams =
                new LinearLayout.LayoutParams(
                        (int) (250 * prefs.getFloat(PreferenceKeys.SCALE_KEY, 0)),
                        ViewGroup.LayoutParams.WRAP_CONTENT
                );

        outerContainer.setBackgroundResource(R.drawable.bg_button_white1);
        outerContainer.setOrientation(LinearLayout.VERTICAL);

        contentLayout.addView(outerContainer, outerParams);

        // =========================
        // accountInput
        // =========================
        accountInput = new EditText(context);

        LinearLayout.LayoutParams accountParams =
                new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        (int) (50 * prefs.getFloat(PreferenceKeys.SCALE_KEY, 0))
                );

        accountParams.weight = 1;

        // The order matters: setFocusableInTouchMode(true) also makes the view focusable again.
        // Swapping these two lines would leave the field unable to take focus.
        accountInput.setFocusable(false);
        accountInput.setFocusableInTouchMode(true);

        accountInput.setInputType(InputType.TYPE_CLASS_TEXT);
        // 文字顏色
        accountInput.setTextColor(Color.BLACK);
        accountInput.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        accountInput.setHintTextColor(ContextCompat.getColor(context, R.color.text_hint));
        accountInput.setHint("請輸入帳號");
        accountInput.setGravity(Gravity.CENTER_VERTICAL);
        // The account text is capped at 10 characters; longer input is cut by the filter.
        accountInput.setFilters(new InputFilter[]{
                new InputFilter.LengthFilter(10)
        });
        accountInput.setSingleLine();
        accountInput.setBackgroundColor(Color.TRANSPARENT);
        // Set after setInputType and setSingleLine, since both of those replace the transformation
        // method; moving this earlier would lose it.
        accountInput.setTransformationMethod(new PasswordMasker());
        accountInput.setPadding(DeviceUtils.dpToPx(10, context), 0, DeviceUtils.dpToPx(10, context), 0);

        outerContainer.addView(accountInput, accountParams);

        // =========================
        // divider
        // =========================
        addDivider(outerContainer);

        // =========================
        // passwordInputLayout2
        // =========================
        LinearLayout passwordLayout = new LinearLayout(context);

        LinearLayout.LayoutParams passwordLayoutParams =
                new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        (int) (50 * prefs.getFloat(PreferenceKeys.SCALE_KEY, 0))
                );

        passwordLayoutParams.weight = 1;

        passwordLayout.setGravity(Gravity.CENTER);

        passwordLayout.setPadding(
                DeviceUtils.dpToPx(10,context), // left
                0, // top
                DeviceUtils.dpToPx(10,context), // right
                0  // bottom
        );

        outerContainer.addView(
                passwordLayout,
                passwordLayoutParams
        );

        // =========================
        // inputPassword
        // =========================
        passwordInput = new EditText(context);

        LinearLayout.LayoutParams passwordParams =
                new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.MATCH_PARENT
                );

        passwordParams.weight = 1;

        // Same focus ordering as the account field: the second call re-enables focus.
        passwordInput.setFocusable(false);
        passwordInput.setFocusableInTouchMode(true);

        passwordInput.setTextColor(Color.BLACK);
        passwordInput.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        passwordInput.setHintTextColor(ContextCompat.getColor(context, R.color.text_hint));
        passwordInput.setHint(R.string.password_hint);
        passwordInput.setGravity(Gravity.CENTER_VERTICAL);
        passwordInput.setSingleLine();
        passwordInput.setBackgroundColor(Color.TRANSPARENT);
        passwordInput.setInputType(
                InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD
        );

        // Must follow setSingleLine and setInputType, which both reset the transformation method.
        passwordInput.setTransformationMethod(
                PasswordTransformationMethod.getInstance()
        );

        passwordLayout.addView(passwordInput, passwordParams);

    }

    /**
     * Adds a full-width 2 dp line to a LinearLayout parent. The 8-digit colour is ARGB, so the
     * line is partly transparent.
     */
    private void addDivider(ViewGroup parent) {
        View divider = new View(context);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                DeviceUtils.dpToPx(2, context));
        divider.setBackgroundColor(Color.parseColor("#A0A0A0A0"));
        parent.addView(divider, params);
    }

    private void addLoginButton() {
        LinearLayout row = new LinearLayout(context);
        LinearLayout.LayoutParams rowParams = new LinearLayout.LayoutParams(
                (int) (200 * prefs.getFloat(PreferenceKeys.SCALE_KEY, 0)), -2);
        row.setOrientation(LinearLayout.VERTICAL);
        contentLayout.addView(row, rowParams);

        loginButton = new TextView(context);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, -2);
        params.setMargins(0, 0, 0, screenUtil.scaledHeight(40));
        params.weight = 1;
        loginButton.setPadding(
                (int) (10 * prefs.getFloat(PreferenceKeys.SCALE_KEY, 0)),
                (int) (10 * prefs.getFloat(PreferenceKeys.SCALE_KEY, 0)),
                (int) (10 * prefs.getFloat(PreferenceKeys.SCALE_KEY, 0)),
                (int) (10 * prefs.getFloat(PreferenceKeys.SCALE_KEY, 0)));
        loginButton.setText("登入");
        loginButton.setTextColor(Color.WHITE);
        loginButton.setGravity(Gravity.CENTER);
        loginButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        loginButton.setBackgroundResource(R.drawable.bg_button_black_66);
        row.addView(loginButton,params);
    }

    /**
     * The logo is added but set GONE, so it takes no space and the title row becomes the first
     * visible child.
     */
    private void addHeader() {
        ImageView logo = new ImageView(context);
        LinearLayout.LayoutParams logoParams = new LinearLayout.LayoutParams(
                (int) (80 * prefs.getFloat(PreferenceKeys.SCALE_KEY, 0)),
                (int) (80 * prefs.getFloat(PreferenceKeys.SCALE_KEY, 0)));
        contentLayout.addView(logo, logoParams);
        logo.setImageResource(R.mipmap.ico_start);
        logo.setVisibility(View.GONE);

        LinearLayout titleRow = new LinearLayout(context);
        LinearLayout.LayoutParams titleRowParams = new LinearLayout.LayoutParams(-2, -2);
        titleRowParams.setMargins(0, (int) (10 * prefs.getFloat(PreferenceKeys.SCALE_KEY, 0)), 0, 0);
        titleRow.setOrientation(LinearLayout.VERTICAL);

        TextView titleTw = new TextView(context);
        titleTw.setTextSize(TypedValue.COMPLEX_UNIT_SP, 36);
        titleTw.setTypeface(Typeface.DEFAULT_BOLD);
        titleTw.setGravity(Gravity.CENTER);
        titleTw.setTextColor(Color.WHITE);
        titleTw.setText("群益證券");
        titleRow.addView(titleTw);

        TextView titleEn = new TextView(context);
        // The 50 × scale bottom padding is the gap between the subtitle and the input box.
        titleEn.setPadding(
                0, (int) (10 * prefs.getFloat(PreferenceKeys.SCALE_KEY, 0)),
                0, (int) (50 * prefs.getFloat(PreferenceKeys.SCALE_KEY, 0)));
        titleEn.setTextSize(TypedValue.COMPLEX_UNIT_SP, 22);
        titleEn.setGravity(Gravity.CENTER);
        titleEn.setTextColor(ContextCompat.getColor(context, R.color.text_white));
        titleEn.setText("帳   戶   登   入");
        titleRow.addView(titleEn);

        contentLayout.addView(titleRow, titleRowParams);
    }
}

/*
 * Builds the login screen entirely in code inside the RelativeLayout held by views.mainView,
 * sizing almost every box by the SCALE_FACTOR float read from views.preferences. buildLayout is
 * the entry point: it centers a vertical info panel, fills it with a logo panel and a button
 * column, and then pins a service icon to the top right and a version label to the bottom right of
 * the same parent. The builder keeps no state of its own. It writes the panels and buttons it
 * creates back into the shared Views object, where other code can show them and attach login
 * handlers. Clicks on the links and on the service icon go through ThrottledClickListener and
 * either start an activity or send an analytics event and open a feedback email.
 */
package com.rensavia.rensavia.object.main;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.Html;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.rensavia.rensavia.R;
import com.rensavia.rensavia.activity.ActivityDuty;
import com.rensavia.rensavia.activity.ActivityForgetPwd;
import com.rensavia.rensavia.object.listener.ThrottledClickListener;
import com.rensavia.rensavia.utils.AnalyticsReporter;
import com.rensavia.rensavia.utils.LearnerUtils;

import app.ui.DeviceUtils;
import app.ui.prefs.PreferenceKeys;

public class LoginPageBuilder {

    /**
     * Call order matters: views.buttonPanel and views.titlePanel must be assigned before
     * addLogoHeader and buildLoginButtons run, because both add children to those fields directly.
     * views.context, views.preferences and views.mainView must already be set by the caller.
     */
    void buildLayout(final MainPresenter.Views views) {

        // The info panel wraps its content and is centered in mainView, so the logo block and the
        // buttons form one column whose total height decides how far both reach from the screen
        // center.
        LinearLayout infoPanel = new LinearLayout(views.context);
        RelativeLayout.LayoutParams infoPanelParams = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        infoPanel.setOrientation(LinearLayout.VERTICAL);
        infoPanel.setGravity(Gravity.CENTER_HORIZONTAL);
        infoPanelParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        views.mainView.addView(infoPanel, infoPanelParams);

        /* create logo panel */
        views.buttonPanel = new LinearLayout(views.context);
        // The fixed id lets other code find this panel in the view tree.
        views.buttonPanel.setId(R.id.login_logo_layout);
        LinearLayout.LayoutParams buttonPanelParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        views.buttonPanel.setOrientation(LinearLayout.VERTICAL);
        views.buttonPanel.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
        // INVISIBLE rather than GONE keeps the panel's space in the layout, so revealing it later
        // does not move the centered column.
        views.buttonPanel.setVisibility(View.INVISIBLE);
        infoPanel.addView(views.buttonPanel, buttonPanelParams);

        /* create logo */
        addLogoHeader(views);

        /* create login button panel */
        views.titlePanel = new LinearLayout(views.context);
        LinearLayout.LayoutParams titlePanelParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // A missing SCALE_FACTOR reads as 0, which turns this margin, and every other scaled size
        // in this class, into 0 pixels. With a factor of 2.0 the gap above the buttons is 80 px.
        titlePanelParams.setMargins(0, (int) (views.preferences.getFloat(PreferenceKeys.SCALE_FACTOR, 0) * 40), 0, 0);
        views.titlePanel.setOrientation(LinearLayout.VERTICAL);
        views.titlePanel.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
        infoPanel.addView(views.titlePanel, titlePanelParams);
        // Like the logo panel, the button column starts hidden while still taking up its space.
        views.titlePanel.setVisibility(View.INVISIBLE);

        /* add service button */
        addServiceButton(views);

        /* add buttons */
        buildLoginButtons(views);

        /* add version text */
        addVersionText(views);
    }

    /**
     * Adds five fixed-size buttons and a row of two text links to views.titlePanel, top to bottom
     * in the order they are added. The buttons are stored in views; no click handlers are set on
     * them here.
     */
    private void buildLoginButtons(final MainPresenter.Views views) {
        /* member login button */
        views.dpLoginButton = new RelativeLayout(views.context);
        // Each button is 230 by 41 scaled units, truncated to int. With a factor of 2.5 that is
        // 575 by 102 px, because 102.5 is cut down.
        LinearLayout.LayoutParams loginButtonParams = new LinearLayout.LayoutParams((int) (views.preferences.getFloat(PreferenceKeys.SCALE_FACTOR, 0) * 230),
                (int) (views.preferences.getFloat(PreferenceKeys.SCALE_FACTOR, 0) * 41));
        // The 184-unit bottom margin leaves a large gap between this first button and the rest of
        // the column; the other buttons use only 12 or 20 units below them.
        loginButtonParams.setMargins(0, (int) (views.preferences.getFloat(PreferenceKeys.SCALE_FACTOR, 0) * 20), 0, (int) (views.preferences.getFloat(PreferenceKeys.SCALE_FACTOR, 0) * 184));
        // Only this button gets 10-unit inner padding; the others rely on their centered label
        // alone.
        views.dpLoginButton.setPadding((int) (views.preferences.getFloat(PreferenceKeys.SCALE_FACTOR, 0) * 10), (int) (views.preferences.getFloat(PreferenceKeys.SCALE_FACTOR, 0) * 10), (int) (views.preferences.getFloat(PreferenceKeys.SCALE_FACTOR, 0) * 10), (int) (views.preferences.getFloat(PreferenceKeys.SCALE_FACTOR, 0) * 10));
        views.dpLoginButton.setBackgroundResource(R.mipmap.btn_login_menber);
        views.titlePanel.addView(views.dpLoginButton, loginButtonParams);
        /* text */
        TextView registerLoginButtonText = new TextView(views.context);
        RelativeLayout.LayoutParams registerLoginButtonTextParams = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        registerLoginButtonTextParams.addRule(RelativeLayout.CENTER_VERTICAL);
        registerLoginButtonText.setGravity(Gravity.CENTER);
        registerLoginButtonText.setTextColor(ContextCompat.getColor(views.context, R.color.text_white));
        // Label sizes are in sp, so they follow the system font setting, while the 41-unit button
        // height follows SCALE_FACTOR. A large font setting can make a label taller than its
        // button.
        registerLoginButtonText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        registerLoginButtonText.setText(R.string.home_login);
        views.dpLoginButton.addView(registerLoginButtonText, registerLoginButtonTextParams);

        /* dream player login button */
        views.loginButton = new RelativeLayout(views.context);
        // Same 230 by 41 size as the first button, with a 20-unit gap below.
        LinearLayout.LayoutParams loginLayoutParams = new LinearLayout.LayoutParams((int) (views.preferences.getFloat(PreferenceKeys.SCALE_FACTOR, 0) * 230),
                (int) (views.preferences.getFloat(PreferenceKeys.SCALE_FACTOR, 0) * 41));
        loginLayoutParams.setMargins(0, 0, 0, (int) (views.preferences.getFloat(PreferenceKeys.SCALE_FACTOR, 0) * 20));
        views.loginButton.setBackgroundResource(R.mipmap.btn_login_dream_player);
        views.titlePanel.addView(views.loginButton, loginLayoutParams);
        /* text */
        TextView loginButtonText = new TextView(views.context);
        RelativeLayout.LayoutParams loginButtonTextParams = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        loginButtonTextParams.addRule(RelativeLayout.CENTER_VERTICAL);
        loginButtonText.setGravity(Gravity.CENTER);
        loginButtonText.setTextColor(ContextCompat.getColor(views.context, R.color.text_white));
        loginButtonText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        loginButtonText.setText(R.string.home_dream_player_login);
        views.loginButton.addView(loginButtonText, loginButtonTextParams);

        /* facebook button */
        views.facebookButton = new RelativeLayout(views.context);
        // The params variable gets a new object rather than the old one being edited, because each
        // child needs its own LayoutParams; changing the margins on a shared object would also
        // change the buttons already added.
        loginLayoutParams = new LinearLayout.LayoutParams((int) (views.preferences.getFloat(PreferenceKeys.SCALE_FACTOR, 0) * 230),
                (int) (views.preferences.getFloat(PreferenceKeys.SCALE_FACTOR, 0) * 41));
        // There are 12 units below this button and the next one, tighter than the 20 used after
        // the member buttons and the guest button.
        loginLayoutParams.setMargins(0, 0, 0, (int) (views.preferences.getFloat(PreferenceKeys.SCALE_FACTOR, 0) * 12));
        views.facebookButton.setBackgroundResource(R.mipmap.btn_login_fb);
        views.titlePanel.addView(views.facebookButton, loginLayoutParams);
        /* text */
        TextView facebookButtonText = new TextView(views.context);
        RelativeLayout.LayoutParams facebookButtonTextParams = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        facebookButtonTextParams.addRule(RelativeLayout.CENTER_VERTICAL);
        facebookButtonText.setGravity(Gravity.CENTER);
        facebookButtonText.setTextColor(ContextCompat.getColor(views.context, R.color.text_white));
        facebookButtonText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        facebookButtonText.setText(R.string.home_fb);
        views.facebookButton.addView(facebookButtonText, facebookButtonTextParams);

        /* google plus button */
        views.googleSignOutButton = new RelativeLayout(views.context);
        loginLayoutParams = new LinearLayout.LayoutParams((int) (views.preferences.getFloat(PreferenceKeys.SCALE_FACTOR, 0) * 230),
                (int) (views.preferences.getFloat(PreferenceKeys.SCALE_FACTOR, 0) * 41));
        loginLayoutParams.setMargins(0, 0, 0, (int) (views.preferences.getFloat(PreferenceKeys.SCALE_FACTOR, 0) * 12));
        views.googleSignOutButton.setBackgroundResource(R.mipmap.btn_login_gg);
        views.titlePanel.addView(views.googleSignOutButton, loginLayoutParams);
        /* text */
        TextView googleSignOutButtonText = new TextView(views.context);
        RelativeLayout.LayoutParams googleSignOutButtonTextParams = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        googleSignOutButtonTextParams.addRule(RelativeLayout.CENTER_VERTICAL);
        googleSignOutButtonText.setGravity(Gravity.CENTER);
        googleSignOutButtonText.setTextColor(ContextCompat.getColor(views.context, R.color.text_white));
        googleSignOutButtonText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        // Resolves the string itself instead of passing the resource id; the text shown is the
        // same either way.
        googleSignOutButtonText.setText(views.context.getResources().getString(R.string.home_g_plus));
        views.googleSignOutButton.addView(googleSignOutButtonText, googleSignOutButtonTextParams);

        /* guest button */
        views.deviceLoginButton = new RelativeLayout(views.context);
        // This is the last button in the column; its 20-unit bottom margin separates it from the
        // link row.
        loginLayoutParams = new LinearLayout.LayoutParams((int) (views.preferences.getFloat(PreferenceKeys.SCALE_FACTOR, 0) * 230),
                (int) (views.preferences.getFloat(PreferenceKeys.SCALE_FACTOR, 0) * 41));
        loginLayoutParams.setMargins(0, 0, 0, (int) (views.preferences.getFloat(PreferenceKeys.SCALE_FACTOR, 0) * 20));
        views.deviceLoginButton.setBackgroundResource(R.mipmap.btn_login_guest);
        views.titlePanel.addView(views.deviceLoginButton, loginLayoutParams);
        /* text */
        TextView deviceLoginButtonText = new TextView(views.context);
        RelativeLayout.LayoutParams deviceLoginButtonTextParams = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        deviceLoginButtonTextParams.addRule(RelativeLayout.CENTER_VERTICAL);
        deviceLoginButtonText.setGravity(Gravity.CENTER);
        deviceLoginButtonText.setTextColor(ContextCompat.getColor(views.context, R.color.text_white));
        deviceLoginButtonText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        deviceLoginButtonText.setText(R.string.home_skip);
        views.deviceLoginButton.addView(deviceLoginButtonText, deviceLoginButtonTextParams);

        /* link panel */
        LinearLayout linkPanel = new LinearLayout(views.context);
        // The link row has the same 230 by 41 footprint as the buttons, so the two links split
        // that width between them.
        LinearLayout.LayoutParams linkPanelParams = new LinearLayout.LayoutParams((int) (views.preferences.getFloat(PreferenceKeys.SCALE_FACTOR, 0) * 230),
                (int) (views.preferences.getFloat(PreferenceKeys.SCALE_FACTOR, 0) * 41));
        linkPanel.setOrientation(LinearLayout.HORIZONTAL);
        // Each block below builds one link with buildIconLink and appends it, so the join link
        // sits to the left of the reset link.
        views.titlePanel.addView(linkPanel, linkPanelParams);
        /* join member */
        {
            /* create custom icon link */
            LinearLayout newLogin = buildIconLink(views, R.mipmap.btn_man, views.context.getString(R.string.register_member),
                    new ThrottledClickListener(1500) {
                        // Sends an analytics click event, then opens ActivityDuty with title,
                        // header and content text passed as string extras; the header is passed
                        // empty.
                        @Override
                        public void onDebouncedClick(View v) {
                            /* report user click */
                            new AnalyticsReporter(views.context).sendEvent("click", "memberLoginJoin", "會員登入頁加入會員", "");
                            /* open disclaimer page */
                            Intent intent = new Intent();
                            intent.setClass(views.context, ActivityDuty.class);
                            intent.putExtra("Title_String", "免責聲明 ");
                            intent.putExtra("Header_String", "");
                            intent.putExtra("Content_String", views.context.getString(R.string.duty_info));
                            views.context.startActivity(intent);
                        }
                    }
            );
            linkPanel.addView(newLogin);
        }

        /* reset password */
        {
            /* create custom icon link */
            LinearLayout forgetPassword = buildIconLink(views, R.mipmap.ico_login_lock, views.context.getString(R.string.forget_password),
                    new ThrottledClickListener(1500) {
                        // Only starts ActivityForgetPwd; unlike the join link, it sends no
                        // analytics event.
                        @Override
                        public void onDebouncedClick(View v) {
                            Intent intent = new Intent();
                            intent.setClass(views.context, ActivityForgetPwd.class);
                            views.context.startActivity(intent);
                        }
                    }
            );
            linkPanel.addView(forgetPassword);
        }
    }

    /**
     * Returns a horizontal row with a 15-unit square icon followed by underlined 14 sp white text,
     * and the whole row, not just the text, receives the click listener. The panel carries its own
     * LayoutParams, so the caller adds it with addView(panel) and no params argument.
     */
    private LinearLayout buildIconLink(final MainPresenter.Views views, int icon, String message, ThrottledClickListener listener) {
        /* panel */
        LinearLayout panel = new LinearLayout(views.context);
        LinearLayout.LayoutParams panelParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        // Pushes the link 10 units down from the top of the link row.
        panelParams.setMargins(0, (int) (views.preferences.getFloat(PreferenceKeys.SCALE_FACTOR, 0) * 10), 0, 0);
        // Both links get weight 1 in the horizontal link row, so with the same MATCH_PARENT width
        // they end up sharing the row equally.
        panelParams.weight = 1;
        panel.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
        panel.setLayoutParams(panelParams);
        /* listener */
        panel.setOnClickListener(listener);
        /* icon */
        View iconView = new View(views.context);
        LinearLayout.LayoutParams iconViewParams = new LinearLayout.LayoutParams(
                (int) (views.preferences.getFloat(PreferenceKeys.SCALE_FACTOR, 0) * 15), (int) (views.preferences.getFloat(PreferenceKeys.SCALE_FACTOR, 0) * 15));
        // The gap between icon and text is converted from 5 dp rather than scaled by SCALE_FACTOR,
        // so it does not change when the factor does.
        iconViewParams.setMargins(0, 0, DeviceUtils.dpToPx(5, views.context), 0);
        iconView.setBackgroundResource(icon);
        panel.addView(iconView, iconViewParams);
        /* text */
        TextView text = new TextView(views.context);
        LinearLayout.LayoutParams textParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        // Underlining is done by wrapping the text in u tags and parsing it as HTML. The message
        // is inserted as it is, so any markup characters it contains are parsed as well.
        text.setText(Html.fromHtml("<u>" + message + "</u>"));
        text.setTextColor(Color.WHITE);
        text.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        text.setBackgroundResource(android.R.color.transparent);
        panel.addView(text, textParams);
        return panel;
    }

    /**
     * Fills views.buttonPanel with an 80-unit square start icon and, below it, a column holding
     * the app name and a fixed slogan. It only adds to the panel, so views.buttonPanel must
     * already exist.
     */
    private void addLogoHeader(final MainPresenter.Views views) {
        ImageView img = new ImageView(views.context);
        LinearLayout.LayoutParams imgParams = new LinearLayout.LayoutParams(
                (int) (views.preferences.getFloat(PreferenceKeys.SCALE_FACTOR, 0) * 80), (int) (views.preferences.getFloat(PreferenceKeys.SCALE_FACTOR, 0) * 80));
        views.buttonPanel.addView(img, imgParams);
        img.setImageResource(R.mipmap.ico_start);

        // The text column is built in full and added only at the end of this method, so it lands
        // after the icon in the vertical panel.
        LinearLayout leftPanel = new LinearLayout(views.context);
        LinearLayout.LayoutParams leftPanelParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        leftPanelParams.setMargins(0, (int) (views.preferences.getFloat(PreferenceKeys.SCALE_FACTOR, 0) * 10), 0, 0);
        leftPanel.setOrientation(LinearLayout.VERTICAL);

        TextView title = new TextView(views.context);
        title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 36);
        title.setTypeface(Typeface.DEFAULT_BOLD);
        title.setGravity(Gravity.CENTER);
        title.setTextColor(ContextCompat.getColor(views.context, R.color.text_white));
        title.setText(views.context.getString(R.string.app_name));
        leftPanel.addView(title);

        TextView slogan = new TextView(views.context);
        // Top padding, not a margin, separates the slogan from the title by 5 scaled units.
        slogan.setPadding(0, (int) (views.preferences.getFloat(PreferenceKeys.SCALE_FACTOR, 0) * 5), 0, 0);
        slogan.setTextSize(TypedValue.COMPLEX_UNIT_SP, 22);
        slogan.setGravity(Gravity.CENTER);
        slogan.setTextColor(ContextCompat.getColor(views.context, R.color.text_white));
        slogan.setText("台股分析全盤啟動");
        leftPanel.addView(slogan);

        views.buttonPanel.addView(leftPanel, leftPanelParams);
    }

    /**
     * Adds a 35 by 51 unit icon straight to mainView, outside the centered column. Tapping it
     * sends an analytics event and then calls LearnerUtils.sendFeedbackEmail with the app name
     * plus a fixed suffix and an empty string.
     */
    private void addServiceButton(final MainPresenter.Views views) {
        ImageView serviceButton = new ImageView(views.context);
        RelativeLayout.LayoutParams serviceButtonParams = new RelativeLayout.LayoutParams(
                (int) (views.preferences.getFloat(PreferenceKeys.SCALE_FACTOR, 0) * 35), (int) (views.preferences.getFloat(PreferenceKeys.SCALE_FACTOR, 0) * 51));
        // Only ALIGN_PARENT_RIGHT is set, so the icon keeps the parent's top edge by default. This
        // places it in the top-right corner with a 10-unit margin on every side.
        serviceButtonParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        serviceButtonParams.setMargins((int) (views.preferences.getFloat(PreferenceKeys.SCALE_FACTOR, 0) * 10), (int) (views.preferences.getFloat(PreferenceKeys.SCALE_FACTOR, 0) * 10),
                (int) (views.preferences.getFloat(PreferenceKeys.SCALE_FACTOR, 0) * 10), (int) (views.preferences.getFloat(PreferenceKeys.SCALE_FACTOR, 0) * 10));
        serviceButton.setImageResource(R.mipmap.ico_nav_service);
        serviceButton.setOnClickListener(new ThrottledClickListener(1500) {
            @Override
            public void onDebouncedClick(View v) {
                /* report user click */
                new AnalyticsReporter(views.context).sendEvent("click", "memberLoginService", "客服", "");
                /* contact customer service */
                LearnerUtils.sendFeedbackEmail(views.context, views.context.getString(R.string.app_name) + "意見回覆", "");
            }
        });
        // Added after the info panel, so it is drawn above the column where the two overlap and
        // gets taps there first.
        views.mainView.addView(serviceButton, serviceButtonParams);
    }

    /**
     * Pins a 12 sp hint-colored label to the bottom-right corner of mainView. Its text is a fixed
     * version string followed by the app name, with one fixed substring and all newlines removed.
     */
    private void addVersionText(final MainPresenter.Views views) {
        TextView versionText = new TextView(views.context);
        RelativeLayout.LayoutParams versionTextParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        versionTextParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        versionTextParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        versionText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        versionText.setTextColor(ContextCompat.getColor(views.context, R.color.text_hint));
        // If the lookup or the string handling throws, the stack trace is printed and the label is
        // still added, just with no text.
        try {
            versionText.setText("版本編號:1.24.0 "
                    + views.context.getString(R.string.app_name).replace("台股大學堂", "").replace("\n", ""));
        } catch (Exception e) {
            e.printStackTrace();
        }
        views.mainView.addView(versionText, versionTextParams);
    }
}

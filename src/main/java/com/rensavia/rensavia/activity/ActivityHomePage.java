/*
 * Hosts the home screen: onCreate binds the shortcut buttons, the fragment area and the tab bar.
 * It then asks the server for an admin flag, tags Crashlytics with member and device data, picks
 * the starting tab from the intent's push_type, wires listeners and shows the disclaimer. The tab
 * bar is the shared state that setCurrentPage and showPushPage drive, both for the launch intent
 * and for intents later delivered to onNewIntent. Pressing back asks for confirmation before
 * finishing.
 */
package com.rensavia.rensavia.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import compat.kit.activity.ViewFinder;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.rensavia.rensavia.R;
import com.rensavia.rensavia.object.DisclaimerDialog;
import com.rensavia.rensavia.object.tag.TabView;
import com.rensavia.rensavia.utils.LearnerUtils;
import com.rensavia.rensavia.utils.ServerRequests;
import com.rensavia.rensavia.utils.api.ApiResponseParser;
import com.rensavia.rensavia.utils.api.RequestManager;
import com.rensavia.rensavia.utils.base.BaseActivity;

import app.ui.DeviceUtils;
import app.ui.DialogHelper;

import java.text.SimpleDateFormat;
import java.util.Calendar;

public class ActivityHomePage extends BaseActivity {

    private TextView aiButton, researchButton;

    SimpleDateFormat formatter = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
    private RelativeLayout fragmentLayout;
    private TabView tagView;

    private void openShowPage(View v) {
        Intent intent = new Intent(context, ActivityShow.class);
        context.startActivity(intent);
    }

    private void openResearchPage(View v) {
        Intent intent = new Intent(context, ActivityResearch.class);
        context.startActivity(intent);
    }

    /**
     * Callback for ServerRequests.queryAdmin: the parsed flag is compared with a fixed literal, so
     * a match sets LearnerUtils.maxWarnCount to 15 and any other value, null included, sets it to
     * 10.
     */
    private void applyAdminFlag(String txid, RequestManager request) {
        boolean isAdmin = "_KeKeKe".equals(
                new ApiResponseParser(context, request).getAdminFlag(txid, context.getString(R.string.api_query_admin)));
        LearnerUtils.maxWarnCount = isAdmin ? 15 : 10;
    }

    /**
     * push_type 1 to 3 opens that push page, while 0, a missing extra or any other value falls
     * back to the Home tab unless the activity is finishing. Type 4 also lands on Home and then
     * starts ActivityVideo on top.
     */
    private void handlePushIntent() {
        Intent mainPageIntent = getIntent();
        int pushType = 0;
        if (mainPageIntent != null) {
            pushType = getIntent().getIntExtra("push_type", 0);
        }
        if (pushType > 0 && pushType < 4) {
            showPushPage(pushType);
        } else if (!((Activity) context).isFinishing()) {
            setCurrentPage("Home");
        }
        if (pushType == 4) {
            Intent videoIntent = new Intent(context, ActivityVideo.class);
            context.startActivity(videoIntent);
        }
    }


    /**
     * Each member value is read with an empty-string default, so every key is set even without
     * stored member data; DeviceTimeStamp records when onCreate ran, in epoch milliseconds.
     */
    private void setCrashlyticsKeys() {
        FirebaseCrashlytics crashlytics = FirebaseCrashlytics.getInstance();
        crashlytics.setUserId(preferences.getString("member_account", ""));
        crashlytics.setCustomKey("member_id", preferences.getString("member_id", ""));
        crashlytics.setCustomKey("member_status", preferences.getString("member_status", ""));
        crashlytics.setCustomKey("member_type", preferences.getString("member_type", ""));
        crashlytics.setCustomKey("member_phone", preferences.getString("member_phone", ""));
        crashlytics.setCustomKey("MAC_UID", DeviceUtils.getDeviceId(context));
        crashlytics.setCustomKey("NotifycationToken", LearnerUtils.getFirebaseToken());
        crashlytics.setCustomKey("DeviceTimeStamp", String.valueOf(Calendar.getInstance().getTimeInMillis()));
        crashlytics.setCustomKey("isDebug", "false");
    }

    void setListeners() {
        // Any touch on the fragment area hides both shortcut buttons and returns true, consuming
        // the event; nothing here makes them visible again.
        fragmentLayout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                aiButton.setVisibility(View.GONE);
                researchButton.setVisibility(View.GONE);
                return true;
            }
        });
        aiButton.setOnClickListener(ActivityHomePage.this::openShowPage);
        researchButton.setOnClickListener(ActivityHomePage.this::openResearchPage);
    }

    /**
     * tagView comes from findViewById and may be null, so both page setters skip the tab bar
     * instead of throwing.
     */
    public void setCurrentPage(String currentPage) {
        if (tagView != null) {
            tagView.setCurrentPage(currentPage);
        }
    }

    public void showPushPage(int pushType) {
        // The push type is set first, then the page always switches to "會長"; with a null tagView
        // both steps do nothing.
        if (tagView != null) {
            tagView.setPushType(pushType);
        }
        setCurrentPage("會長");
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home_page);
        // Views must be bound before the calls below, because handlePushIntent reads tagView and
        // setListeners dereferences the buttons and the fragment layout.
        aiButton = (TextView) ((ViewFinder) context).findViewById(R.id.home_page_btn_ai);
        researchButton = (TextView) ((ViewFinder) context).findViewById(R.id.home_page_btn_research);
        fragmentLayout = this.<RelativeLayout>findViewById(R.id.home_page_fragment_layout);
        tagView = this.<TabView>findViewById(R.id.home_page_tag_view);
        ServerRequests.queryAdmin(context, this::applyAdminFlag);
        setCrashlyticsKeys();
        handlePushIntent();
        setListeners();
        new DisclaimerDialog(context).show();
    }


    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {

        // Only the back key opens the exit confirmation: OK finishes the activity and Cancel has
        // no callback. False is returned for every key, so the event is never marked handled.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            DialogHelper dialogHelper = new DialogHelper();
            dialogHelper.showConfirmWithCancel(context, context.getString(R.string.alert_button_ok), new DialogHelper.ButtonCallback() {
                @Override
                public void onPressed(Dialog alertDialog) {
                    finish();
                }
            }, context.getString(R.string.alert_button_cancel), null, "確定要離開 ?", true);
        }
        return false;
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Same push_type routing as handlePushIntent for intents delivered while this activity
        // already exists, except that type 4 only switches to Home and does not start
        // ActivityVideo.
        int pushType = 0;
        if (intent != null) {
            pushType = intent.getIntExtra("push_type", 0);
        }
        if (pushType > 0 && pushType < 4) {
            showPushPage(pushType);
        } else if (!((Activity) context).isFinishing()) {
            setCurrentPage("Home");
        }
    }
}

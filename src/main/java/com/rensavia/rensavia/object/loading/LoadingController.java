/*
 * Runs the startup sequence behind the loading screen: a version check, then a member check, then
 * a delayed move to the next activity. setup builds the shared LoadingState and lets
 * LoadingDecorator draw the screen, after which startVersionCheck sends the version request.
 * versionCallback either shows a forced-update dialog or saves a preference and sends the member
 * request. memberCallback marks the state ready when the member is active and logged in, then
 * posts routeTask one second later; routeTask opens the duty or home screen, or clears the member
 * session when not ready, and stop cancels that pending task.
 */
package com.rensavia.rensavia.object.loading;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Handler;

import com.google.gson.Gson;
import com.rensavia.rensavia.AppApplication;
import com.rensavia.rensavia.R;
import com.rensavia.rensavia.activity.ActivityDuty;
import com.rensavia.rensavia.activity.ActivityHomePage;
import com.rensavia.rensavia.domain.result.ItemResultAppVersion;
import com.rensavia.rensavia.domain.result.ItemResultMember;
import com.rensavia.rensavia.utils.LearnerUtils;
import com.rensavia.rensavia.utils.api.ApiResponseParser;
import com.rensavia.rensavia.utils.api.RequestDispatcher;
import com.rensavia.rensavia.utils.api.RequestManager;

import app.ui.DeviceUtils;
import app.ui.DialogHelper;
import app.core.ui.layout.ScreenScaler;
import app.network.RequestParams;

public class LoadingController {
    /**
     * state is created in setup, so setup must run before any other method here.
     */
    private LoadingState state;
    private LoadingDecorator builder;
    /**
     * Built with no Looper argument, so it posts to the thread that constructs this controller,
     * which is the thread running the LoadingView constructor.
     */
    private Handler handler = new Handler();
    /**
     * Set by stop and cleared again by startVersionCheck, so a stopped screen can run the sequence
     * a second time.
     */
    private boolean stopped = false;
    private Runnable routeTask = new Runnable() {
        @Override
        public void run() {
            // When not ready, the member session is cleared and neither the duty nor the home
            // screen is started from here.
            if (state.ready)
                routeNext();
            else
                LearnerUtils.clearMemberSession(state.context);
        }
    };

    class LoadingState {
        Context context;
        LoadingView view;
        /**
         * Becomes true only inside memberCallback, when checkStatus succeeds and the stored status
         * and login flags qualify.
         */
        boolean ready = false;
        /**
         * Passed to the home screen as the push_type extra; the duty screen does not receive it.
         */
        int pushType = 0;
        SharedPreferences prefs;
    }

    private void routeNext() {
        // A missing or empty character preference sends the user to the duty screen first; any
        // stored value goes straight to home.
        String character = state.prefs.getString("character", "");
        if (character.equals("")) {
            openDuty();
        } else {
            openHome();
        }
    }

    private void openHome() {
        Intent intent = new Intent(state.context, ActivityHomePage.class);
        // NEW_TASK together with CLEAR_TASK clears the existing task, so back does not return to
        // the loading screen; the casts below require state.context to be an Activity.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        intent.putExtra("push_type", state.pushType);
        state.context.startActivity(intent);
        ((Activity) state.context).overridePendingTransition(
                R.anim.anim_alpha_show, R.anim.anim_activity_out);
        ((Activity) state.context).finish();
    }

    private void openDuty() {
        Intent intent = new Intent(state.context, ActivityDuty.class);
        intent.putExtra("Title_String", state.context.getString(R.string.duty_title));
        intent.putExtra("Header_String", "");
        intent.putExtra("Content_String", state.context.getString(R.string.duty_info));
        state.context.startActivity(intent);
        ((Activity) state.context).overridePendingTransition(
                R.anim.anim_alpha_show, R.anim.anim_activity_out);
        ((Activity) state.context).finish();
    }


    private RequestDispatcher.ResultListener memberCallback = new RequestDispatcher.ResultListener() {
        @Override
        public void onSuccess(String response, RequestManager manager) {
            ApiResponseParser parser = new ApiResponseParser(state.context, manager);
            boolean success = parser.checkStatus(response, state.context.getString(R.string.api_check_member));
            if (success) {
                // These values are read from preferences after checkStatus returns, not from the
                // response string: status "1" with is_member_login false and is_dplayer_login true
                // counts as ready, while any other status never does.
                String status = state.prefs.getString("member_status", "");
                boolean isMemberLogin = state.prefs.getBoolean("is_member_login", false);
                boolean isDplayerLogin = state.prefs.getBoolean("is_dplayer_login", false);
                if ("1".equals(status) && (isMemberLogin || isDplayerLogin))
                    state.ready = true;
            }
            // stop() removes this pending task and keeps a late response from posting it, so
            // routing does not fire after the screen is stopped.
            if (!stopped)
                handler.postDelayed(routeTask, 1000);
        }
    };

    private RequestDispatcher.ResultListener versionCallback = new RequestDispatcher.ResultListener() {
        @Override
        public void onSuccess(String response, RequestManager manager) {
            ApiResponseParser parser = new ApiResponseParser(state.context, manager);
            // A true result stops the sequence: the dialog's OK opens the app's store listing
            // through an ACTION_VIEW intent and finishes the activity, and the member check is
            // never sent.
            if (parser.checkVersion(response, state.context.getString(R.string.api_forcibly_update_app))) {
                new DialogHelper().showConfirm(state.context, state.context.getString(R.string.alert_button_ok),
                        new DialogHelper.ButtonCallback() {
                            @Override
                            public void onPressed(Dialog dialog) {
                                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.rensavia.rensavia"));
                                state.context.startActivity(intent);
                                ((Activity) state.context).finish();
                            }
                        }, null, null, state.context.getString(R.string.alert_button_update));
            } else {
                // commit writes synchronously, so use_service is stored before the member request
                // starts.
                state.prefs.edit().putString("use_service", parser.getCached("verifyVersion")).commit();
                requestMemberCheck();
            }
        }
    };

    void setup(Context context, LoadingView view) {
        state = new LoadingState();
        state.context = context;
        state.view = view;
        state.prefs = AppApplication.preferences;
        ScreenScaler resolver = new ScreenScaler();
        // Scaling is set to a 320 by 568 design size and applied before LoadingDecorator.show,
        // which reads ScreenScaler.bottomMarginKey from preferences.
        resolver.setDesignSize(320, 568);
        resolver.apply(state.context, false);
        builder = new LoadingDecorator();
        builder.show(state);
    }

    void stop() {
        stopped = true;
        handler.removeCallbacks(routeTask);
    }

    void release() {

    }

    void startVersionCheck(int pushType) {
        // pushType is stored before the request chain starts because openHome reads it at the end
        // of that chain.
        state.pushType = pushType;
        stopped = false;
        requestVersionCheck();
    }

    private void requestMemberCheck() {
        RequestDispatcher dispatcher = new RequestDispatcher(state.context);
        String txid = state.context.getString(R.string.api_check_member);
        LearnerUtils utils = new LearnerUtils();
        ItemResultMember params = new ItemResultMember();
        params.deviceToken = utils.appendToBuffer(LearnerUtils.getFirebaseToken());
        params.deviceUUID = utils.appendToBuffer(DeviceUtils.getDeviceId(state.context));
        utils.appendToBuffer("A");
        // A missing member_token is sent as an empty string; the call is still made.
        params.memberToken = utils.appendToBuffer(state.prefs.getString("member_token", ""));
        params.checksum = utils.computeChecksum(txid);
        RequestParams rp = new RequestParams();
        rp.add("data", LearnerUtils.encryptAes(new Gson().toJson(params), txid));
        rp.add("txid", txid);
        dispatcher.setListener(memberCallback);
        dispatcher.executeRequest(state.context.getString(R.string.server_domain), rp, true, false);
    }

    private void requestVersionCheck() {
        RequestDispatcher dispatcher = new RequestDispatcher(state.context);
        String txid = state.context.getString(R.string.api_forcibly_update_app);
        LearnerUtils utils = new LearnerUtils();
        ItemResultAppVersion params = new ItemResultAppVersion();
        // The version literal sent here also appears in LoadingDecorator's version label, so the
        // two need to change together.
        params.deviceVersion = utils.appendToBuffer("1.24.0");
        params.deviceToken = utils.appendToBuffer(LearnerUtils.getFirebaseToken());
        params.deviceUUID = utils.appendToBuffer(DeviceUtils.getDeviceId(state.context));
        utils.appendToBuffer("A");
        params.checksum = utils.computeChecksum(txid);
        RequestParams rp = new RequestParams();
        rp.add("data", LearnerUtils.encryptAes(new Gson().toJson(params), txid));
        rp.add("txid", txid);
        dispatcher.setListener(versionCallback);
        dispatcher.executeRequest(state.context.getString(R.string.server_domain), rp, true, false);
    }
}

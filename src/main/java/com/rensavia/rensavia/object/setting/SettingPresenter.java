/*
 * Runs the settings list. init builds the layout through SettingLayoutHelper, trims the title
 * array using stored login and feature flags, attaches a SettingAdapter, and then asks the server
 * for the push-notification status. Every part reads and writes one SettingState, which holds the
 * context, preferences, list, titles and push values. Rows are drawn and clicks are handled by
 * matching the title string, so removing titles does not change what the remaining rows do.
 * Toggles either write preferences or send a push-switch request, and the subscription-cancel item
 * walks a chain of dialogs that ends in a feedback email.
 */
package com.rensavia.rensavia.object.setting;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.rensavia.rensavia.AppApplication;
import com.rensavia.rensavia.R;
import com.rensavia.rensavia.activity.ActivityCert;
import com.rensavia.rensavia.activity.ActivityChangePwd;
import com.rensavia.rensavia.activity.ActivityHomePage;
import com.rensavia.rensavia.activity.ActivityMemberCenter;
import com.rensavia.rensavia.activity.ActivityTutorial;
import com.rensavia.rensavia.activity.ActivityYoutube;
import com.rensavia.rensavia.domain.result.ItemResultPush;
import com.rensavia.rensavia.utils.LearnerUtils;
import com.rensavia.rensavia.utils.ServerRequests;
import com.rensavia.rensavia.utils.AnalyticsReporter;
import com.rensavia.rensavia.utils.api.ApiResponseParser;
import com.rensavia.rensavia.utils.api.RequestDispatcher;
import com.rensavia.rensavia.utils.api.RequestManager;
import com.zcw.togglebutton.ToggleButton;

import app.ui.DeviceUtils;
import app.ui.DialogHelper;
import app.network.RequestParams;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class SettingPresenter {

    private SettingState state;
    private SettingLayoutHelper layoutHelper;

    /**
     * Only passes the push-switch reply to ApiResponseParser.checkStatus with the switch txid. The
     * local pushStatus was already changed by the toggle before the request was sent.
     */
    private RequestDispatcher.ResultListener pushSwitchCallback = new RequestDispatcher.ResultListener() {
        @Override
        public void onSuccess(String result, RequestManager manager) {
            ApiResponseParser parser = new ApiResponseParser(state.context, manager);
            parser.checkStatus(result, state.context.getString(R.string.api_push_switch));
        }
    };

    /**
     * Handles the reply to fetchPushStatus. When updatePushStatus accepts it, the cached
     * "push_status" becomes both the saved and the current value, so the two match until the
     * toggle changes pushStatus. The list is then redrawn so the push row can show its toggle.
     */
    private RequestDispatcher.ResultListener pushStatusCallback = new RequestDispatcher.ResultListener() {
        @Override
        public void onSuccess(String result, RequestManager manager) {
            ApiResponseParser parser = new ApiResponseParser(state.context, manager);
            if (parser.updatePushStatus(result, state.context.getString(R.string.api_push_status))) {
                state.savedPushStatus = parser.getCached("push_status");
                state.pushStatus = parser.getCached("push_status");
                // init creates and attaches the adapter before it fetches, so after init the
                // redraw branch is the one taken. The other branch builds and attaches an adapter
                // if none exists yet.
                if (state.adapter == null) {
                    state.adapter = new SettingAdapter();
                    state.listView.setAdapter(state.adapter);
                } else {
                    state.adapter.notifyDataSetChanged();
                }
            }
        }
    };

    /**
     * Records "1" or "0" in pushStatus at once, then sends it only when a member token is
     * available. With an empty token, the local value still changes but no request is made.
     */
    private ToggleButton.OnToggleChanged toggleListener = new ToggleButton.OnToggleChanged() {
        @Override
        public void onToggle(boolean toggleState) {
            state.pushStatus = toggleState ? "1" : "0";
            String memberToken = LearnerUtils.getMemberTokenOrLogin(state.context);
            if (!"".equals(memberToken)) {
                sendPushSwitch(memberToken, state.pushStatus);
            }
        }
    };

    /**
     * Stores the choice as the strings "True" or "False" under "figner_print_enable", the same key
     * and values that getView reads. commit writes synchronously. Without a member or dplayer
     * login, only an alert is shown and nothing is stored.
     */
    private ToggleButton.OnToggleChanged fingerprintListener = new ToggleButton.OnToggleChanged() {
        @Override
        public void onToggle(boolean toggleState) {
            if (state.prefs.getBoolean("is_member_login", false) || state.prefs.getBoolean("is_dplayer_login", false)) {
                state.prefs.edit().putString("figner_print_enable", toggleState ? "True" : "False").commit();
            } else {
                new DialogHelper().showConfirm(state.context, state.context.getString(R.string.alert_button_ok), null, null, null, "非會員登入帳號 !");
            }
        }
    };

    /**
     * Reacts to a click rather than a toggle event. The new value is the opposite of the stored
     * "capital_order_enable" flag, and it is applied only after the user confirms. The cancel
     * button has no callback, so cancelling changes nothing.
     */
    private View.OnClickListener capitalOrderClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            ToggleButton button = (ToggleButton) v;
            boolean newEnabled = !state.prefs.getBoolean("capital_order_enable", false);
            String msg = newEnabled ? "是否開啟群益下單功能？" : "確定關閉群益下單功能？";
            new DialogHelper().showConfirm(state.context, state.context.getString(R.string.alert_button_ok),
                dialog -> toggleCapitalOrder(newEnabled, button, dialog),
                state.context.getString(R.string.alert_button_cancel), null, msg);
        }

        // Saves the flag, moves the button to match, then starts ActivityHomePage with NEW_TASK
        // and CLEAR_TASK so the back stack is replaced. hideUnavailableItems reads this flag, so
        // the certificate item's visibility follows it the next time init runs.
        private void toggleCapitalOrder(boolean enabled, ToggleButton button, Dialog dialog) {
            dialog.cancel();
            state.prefs.edit().putBoolean("capital_order_enable", enabled).commit();
            if (enabled) {
                button.toggleOn();
            } else {
                button.toggleOff();
            }
            Intent intent = new Intent(state.context, ActivityHomePage.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            state.context.startActivity(intent);
        }
    };

    /**
     * Each rule removes one title from state.itemTitles. It must run before the adapter is created
     * so that rows and clicks use the trimmed array. The fingerprint item survives only when a
     * member or dplayer login exists, the SDK is at least M, and FingerprintManagerCompat reports
     * hardware. Every other path, including an exception from the check, removes it.
     */
    private void hideUnavailableItems() {
        if (!state.prefs.getBoolean("capital_order_enable", false)) {
            removeItem("憑證管理");
        }
        if ("device".equals(state.prefs.getString("member_type", ""))) {
            removeItem("購買項目");
        }
        // Without either login, the password item is removed and control falls through to the
        // final removal of the fingerprint item as well.
        if (!state.prefs.getBoolean("is_member_login", false) && !state.prefs.getBoolean("is_dplayer_login", false)) {
            removeItem("修改密碼");
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            try {
                if (androidx.core.hardware.fingerprint.FingerprintManagerCompat.from(state.context).isHardwareDetected()) {
                    return;
                }
                removeItem("指紋登入");
                return;
            } catch (Exception e) {
                removeItem("指紋登入");
                return;
            }
        }
        removeItem("指紋登入");
    }

    /**
     * Builds the push-status request. The fields pass through appendToBuffer on one LearnerUtils
     * instance in this order: member token, device token, device id, then "A". computeChecksum is
     * then taken from that same instance with the txid. The item's JSON is encrypted with the txid
     * and sent as "data" alongside the plain txid, and the reply goes to pushStatusCallback.
     */
    private void fetchPushStatus(String memberToken) {
        RequestDispatcher dispatcher = new RequestDispatcher(state.context);
        String txid = state.context.getString(R.string.api_push_status);
        LearnerUtils utils = new LearnerUtils();
        ItemResultPush push = new ItemResultPush();
        push.memberToken = utils.appendToBuffer(memberToken);
        push.deviceToken = utils.appendToBuffer(LearnerUtils.getFirebaseToken());
        push.deviceUUID = utils.appendToBuffer(DeviceUtils.getDeviceId(state.context));
        utils.appendToBuffer("A");
        push.checksum = utils.computeChecksum(txid);
        RequestParams params = new RequestParams();
        params.add("data", LearnerUtils.encryptAes(new Gson().toJson(push), txid));
        params.add("txid", txid);
        dispatcher.setListener(pushStatusCallback);
        dispatcher.executeRequest(state.context.getString(R.string.server_domain), params, true, false);
    }

    /**
     * Uses the same request layout as fetchPushStatus, except that push_status is appended right
     * after the member token and the txid differs. The reply goes to pushSwitchCallback.
     */
    private void sendPushSwitch(String memberToken, String pushStatus) {
        RequestDispatcher dispatcher = new RequestDispatcher(state.context);
        String txid = state.context.getString(R.string.api_push_switch);
        LearnerUtils utils = new LearnerUtils();
        ItemResultPush push = new ItemResultPush();
        push.memberToken = utils.appendToBuffer(memberToken);
        push.push_status = utils.appendToBuffer(pushStatus);
        push.deviceToken = utils.appendToBuffer(LearnerUtils.getFirebaseToken());
        push.deviceUUID = utils.appendToBuffer(DeviceUtils.getDeviceId(state.context));
        utils.appendToBuffer("A");
        push.checksum = utils.computeChecksum(txid);
        RequestParams params = new RequestParams();
        params.add("data", LearnerUtils.encryptAes(new Gson().toJson(push), txid));
        params.add("txid", txid);
        dispatcher.setListener(pushSwitchCallback);
        dispatcher.executeRequest(state.context.getString(R.string.server_domain), params, true, false);
    }

    private void bindItemClicks() {
        // The listener is set once; because handleItemClick reads the current itemTitles,
        // positions stay aligned with the trimmed list.
        state.listView.setOnItemClickListener((parent, view, position, id) -> handleItemClick(parent, view, position, id));
    }

    /**
     * Dispatches on the title at the clicked position rather than on the position itself, because
     * hideUnavailableItems shifts positions. Titles with no case here, such as the version,
     * subscription status, fingerprint, push and order rows, do nothing on click.
     */
    private void handleItemClick(AdapterView parent, View view, int position, long id) {
        String item = state.itemTitles[position];
        switch (item) {
            case "軟體更新":
                ServerRequests.promptAppUpdate(state.context, false);
                break;
            case "購買項目":
                new AnalyticsReporter(state.context).sendEvent("page", "subscription", "租用說明", "");
                LearnerUtils.checkAppVersion(state.context);
                break;
            case "修改密碼":
                if (state.prefs.getBoolean("is_member_login", false) || state.prefs.getBoolean("is_dplayer_login", false)) {
                    Intent intent = new Intent(state.context, ActivityChangePwd.class);
                    state.context.startActivity(intent);
                } else {
                    new DialogHelper().showConfirm(state.context, state.context.getString(R.string.alert_button_ok), null, null, null, "非會員登入帳號 !");
                }
                break;
            case "使用說明":
                new AnalyticsReporter(state.context).sendEvent("page", "settingUse", "使用說明", "");
                Intent introIntent = new Intent(state.context, ActivityTutorial.class);
                state.context.startActivity(introIntent);
                break;
            case "影音教學":
                new AnalyticsReporter(state.context).sendEvent("page", "settingUse", "App影音教學", "");
                Intent videoIntent = new Intent(state.context, ActivityYoutube.class);
                videoIntent.putExtra("id", "");
                videoIntent.putExtra("video_id", "-USAS9ArYKA");
                state.context.startActivity(videoIntent);
                break;
            case "取消訂閱":
                String ok = state.context.getString(R.string.alert_button_ok);
                String cancel = state.context.getString(R.string.alert_button_cancel);
                // Cancelling takes two confirmations and then a reason prompt before sendFeedbackEmail is
                // called. No server request is made in this flow.
                new DialogHelper().showConfirm(state.context, ok, dialog -> confirmCancel(ok, cancel, dialog), cancel, null, "請確認您不是誤觸");
                break;
            case "登出":
                new AnalyticsReporter(state.context).sendEvent("click", "logout", "登出", "");
                // The confirm button clears the member session through clearMemberSession; the
                // cancel button has no callback.
                new DialogHelper().showConfirm(state.context, state.context.getString(R.string.alert_button_ok), new DialogHelper.ButtonCallback() {
                    @Override
                    public void onPressed(Dialog dialog) {
                        LearnerUtils.clearMemberSession(state.context);
                    }
                }, state.context.getString(R.string.alert_button_cancel), null, state.context.getString(R.string.alert_logout));
                break;
            case "聯絡我們":
                new AnalyticsReporter(state.context).sendEvent("click", "settingService", "聯絡我們", "");
                LearnerUtils.sendFeedbackEmail(state.context, state.context.getString(R.string.app_name) + "意見回覆", "");
                break;
            case "會員中心":
                Intent memberIntent = new Intent(state.context, ActivityMemberCenter.class);
                state.context.startActivity(memberIntent);
                break;
            case "憑證管理":
                Intent certIntent = new Intent(state.context, ActivityCert.class);
                state.context.startActivity(certIntent);
                // Opening the certificate page also runs the same update check as the update item.
                ServerRequests.promptAppUpdate(state.context, false);
                break;
        }
    }

    /**
     * Last step of the cancel chain. It closes the confirm dialog and opens a feedback email whose
     * subject wraps the app name in brackets and whose body carries the reason as typed.
     */
    private void cancelSubscription(String reason, Dialog dialog) {
        dialog.cancel();
        LearnerUtils.sendFeedbackEmail(state.context, "[" + state.context.getString(R.string.app_name) + "] 取消訂閱", "取消原因：" + reason);
    }

    /**
     * Receives the input dialog as parentDialog. A reason that is blank after trimming, for
     * example "  ", shows an alert whose OK reopens that same input dialog, returning the user to
     * the prompt. Otherwise the input dialog is closed and a final confirmation leads to
     * cancelSubscription.
     */
    private void confirmCancelReason(String ok, String cancel, Dialog parentDialog, String reason) {
        if (LearnerUtils.isEmptyValue(reason.trim())) {
            new DialogHelper().showConfirm(state.context, ok, dialog -> {
                dialog.cancel();
                parentDialog.show();
            }, null, null, "尚未填寫取消原因");
            return;
        }
        parentDialog.cancel();
        new DialogHelper().showConfirm(state.context, ok, dialog -> cancelSubscription(reason, dialog), cancel, null, "是否前往申請「取消訂閱」？");
    }

    /**
     * Second step: closes the previous confirmation and opens a text prompt with empty defaults.
     * Its OK passes the input dialog and the entered text to confirmCancelReason.
     */
    private void askCancelReason(String ok, String cancel, Dialog dialog) {
        dialog.cancel();
        new DialogHelper().showInput(state.context, ok, (confirmDialog, input) -> confirmCancelReason(ok, cancel, confirmDialog, input),
            cancel, null, "\n\n請問您取消訂閱的原因是？", "", "");
    }

    /**
     * First step after the initial warning: closes that warning and asks again. OK continues to
     * askCancelReason.
     */
    private void confirmCancel(String ok, String cancel, Dialog dialog) {
        dialog.cancel();
        new DialogHelper().showConfirm(state.context, ok, dialog1 -> askCancelReason(ok, cancel, dialog1), cancel, null, "請問您是否確定要取消訂閱？");
    }

    /**
     * Copies the array into a list, removes the first equal title, and writes a new array back. A
     * title that is not present leaves the contents unchanged. For example, removing "B" from
     * ["A","B","C"] gives ["A","C"].
     */
    private void removeItem(String item) {
        List<String> items = new ArrayList<>(Arrays.asList(state.itemTitles));
        items.remove(item);
        state.itemTitles = items.toArray(new String[items.size()]);
    }

    /**
     * The order of steps matters. The state must hold the context and view before setupLayout adds
     * the list, the list must exist before click binding and setAdapter, and the titles must be
     * trimmed before the adapter reads them. The push fetch runs last and only with a non-empty
     * member token. Until its reply arrives, pushStatus stays "".
     */
    void init(Context context, SettingView view) {
        this.state = new SettingState();
        this.state.context = context;
        this.state.view = view;
        this.state.itemTitles = context.getResources().getStringArray(R.array.setting_item);
        this.state.prefs = AppApplication.preferences;
        this.layoutHelper = new SettingLayoutHelper();
        this.layoutHelper.setupLayout(this.state);
        bindItemClicks();
        hideUnavailableItems();
        this.state.adapter = new SettingAdapter();
        this.state.listView.setAdapter(this.state.adapter);
        String memberToken = LearnerUtils.getMemberTokenOrLogin(this.state.context);
        if (!"".equals(memberToken)) {
            fetchPushStatus(memberToken);
        }
    }

    // Compares the current push status with the fetched one; no further action follows.
    public void checkPushStatusChanged() {
        if (this.state.pushStatus == null || "".equals(this.state.pushStatus) || this.state.pushStatus.equals(this.state.savedPushStatus)) {
            return;
        }
    }

    /**
     * Adapter over state.itemTitles. getItem and getItemId both return the position, and the row
     * code reads titles from itemTitles directly.
     */
    class SettingAdapter extends BaseAdapter {
        class SettingViewHolder {
            TextView titleText;
            ImageView iconView;
            ToggleButton toggleButton;
            TextView versionText;
        }

        @Override
        public int getCount() {
            return state.itemTitles.length;
        }

        @Override
        public Object getItem(int position) {
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A fresh row is inflated on every call and convertView is not reused. As a result,
            // each row's visibility, text and listeners are set again from the current state every
            // time it is drawn.
            SettingViewHolder holder = new SettingViewHolder();
            View view = layoutHelper.inflateItemView(state, holder);
            holder.titleText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20.0f);
            holder.versionText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20.0f);
            holder.titleText.setText(state.itemTitles[position]);
            // Every row starts with the arrow icon background; the switch below hides the icon on
            // every row except those in the default case.
            holder.iconView.setBackgroundResource(R.mipmap.icon_arrow_close);
            String title = state.itemTitles[position];
            switch (title) {
                case "軟體版本":
                    holder.iconView.setVisibility(View.GONE);
                    holder.toggleButton.setVisibility(View.GONE);
                    holder.versionText.setVisibility(View.VISIBLE);
                    try {
                        // Builds the version text from the fixed "1.24.0 " prefix plus app_name
                        // with "台股大學堂" and newlines removed. For an app name "Ab台股大學堂\nCd" the
                        // text is "1.24.0 AbCd". If the package lookup throws
                        // NameNotFoundException, the trace is printed and the version text stays
                        // unset.
                        String appName = state.context.getString(R.string.app_name).replace("台股大學堂", "").replace("\n", "");
                        state.context.getPackageManager().getPackageInfo(state.context.getPackageName(), 0);
                        holder.versionText.setText("1.24.0 " + appName);
                    } catch (PackageManager.NameNotFoundException e) {
                        e.printStackTrace();
                    }
                    break;
                case "登出":
                case "聯絡我們":
                case "軟體更新":
                case "取消訂閱":
                    holder.iconView.setVisibility(View.GONE);
                    holder.toggleButton.setVisibility(View.GONE);
                    holder.versionText.setVisibility(View.GONE);
                    break;
                case "訂閱狀態":
                    holder.iconView.setVisibility(View.GONE);
                    holder.toggleButton.setVisibility(View.GONE);
                    holder.versionText.setVisibility(View.VISIBLE);
                    // Only a stored "member_status" of "1" shows the subscribed label. Any other
                    // value, including a missing key, shows the visitor label.
                    if ("1".equals(state.prefs.getString("member_status", ""))) {
                        holder.versionText.setText("訂閱中");
                    } else {
                        holder.versionText.setText("訪客");
                    }
                    break;
                case "指紋登入":
                    holder.iconView.setVisibility(View.GONE);
                    holder.toggleButton.setVisibility(View.VISIBLE);
                    holder.versionText.setVisibility(View.GONE);
                    holder.toggleButton.setOnToggleChanged(fingerprintListener);
                    if (state.prefs.getString("figner_print_enable", "False").equals("True")) {
                        holder.toggleButton.toggleOn();
                    } else {
                        holder.toggleButton.toggleOff();
                    }
                    break;
                case "推播通知":
                    holder.iconView.setVisibility(View.GONE);
                    holder.versionText.setVisibility(View.GONE);
                    // The toggle stays hidden while pushStatus is "", which is its value until the
                    // status reply arrives. Only "1" counts as on.
                    holder.toggleButton.setVisibility("".equals(state.pushStatus) ? View.GONE : View.VISIBLE);
                    if (state.pushStatus.equals("1")) {
                        holder.toggleButton.setToggleOn(true);
                    } else {
                        holder.toggleButton.setToggleOff(true);
                    }
                    holder.toggleButton.setOnToggleChanged(toggleListener);
                    break;
                case "下單功能":
                    holder.iconView.setVisibility(View.GONE);
                    holder.toggleButton.setVisibility(View.VISIBLE);
                    holder.versionText.setVisibility(View.GONE);
                    // This row uses a click listener rather than OnToggleChanged, and the button
                    // is set from the stored flag each time the row is drawn.
                    holder.toggleButton.setOnClickListener(capitalOrderClickListener);
                    if (state.prefs.getBoolean("capital_order_enable", false)) {
                        holder.toggleButton.toggleOn();
                    } else {
                        holder.toggleButton.toggleOff();
                    }
                    break;
                default:
                    holder.iconView.setVisibility(View.VISIBLE);
                    holder.toggleButton.setVisibility(View.GONE);
                    holder.versionText.setVisibility(View.GONE);
                    break;
            }
            return view;
        }
    }

    /**
     * Mutable state shared by the presenter, its adapter and listeners, and SettingLayoutHelper,
     * which fills in listView. Both push values start as "", so before the fetch the push row
     * hides its toggle and checkPushStatusChanged returns early.
     */
    class SettingState {
        Context context;
        SettingView view;
        SharedPreferences prefs;
        ListView listView;
        String[] itemTitles;
        SettingAdapter adapter;
        String savedPushStatus = "";
        String pushStatus = "";
    }
}

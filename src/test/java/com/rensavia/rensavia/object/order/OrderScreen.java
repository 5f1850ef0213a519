package com.rensavia.rensavia.object.order;

import android.app.Dialog;
import android.content.Intent;
import android.widget.TextView;

import com.rensavia.rensavia.AppApplication;
import com.rensavia.rensavia.UserActions;
import com.rensavia.rensavia.activity.ActivityOrder;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/**
 * The order screen for the trading tests, reached as a user reaches it: logged in to the app as
 * admin, ordering turned on (Settings' 下單功能), ActivityOrder opened for 2330 as the stock
 * detail's 下單 button opens it, and the broker login typed into its dialog. The stand-in must be
 * running and the providers installed.
 */
final class OrderScreen {
    static final String ID = "A123456789", PASSWORD = "capital123", ACCOUNT = "9182-0012345 王小明";

    private OrderScreen() {
    }

    /** The screen, once the first quote of 2330 has enabled the order buttons. */
    static ActivityOrder open() {
        UserActions.login(UserActions.ADMIN, UserActions.ADMIN_PASSWORD);
        AppApplication.preferences.edit().putBoolean("capital_order_enable", true).commit();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ActivityOrder.class).putExtra("page_id", "2330").putExtra("page_name", "台積電");
        ActivityOrder activity = Robolectric.buildActivity(ActivityOrder.class, intent).setup().windowFocusChanged(true).get();
        UserActions.waitFor("the first quote", () -> panel(activity) != null && panel(activity).trade.buyButton.isEnabled());
        return activity;
    }

    /**
     * Answers the "not logged in" prompt that the first broker query brings with 是 and types the
     * login into the broker's dialog.
     */
    static void logIn(ActivityOrder activity, String id, String password) {
        UserActions.tap(UserActions.awaitDialog("您尚未登入，是否要前往登入？"), "是");
        Dialog login = UserActions.awaitDialog("帳   戶   登   入");
        UserActions.type(login, "請輸入帳號", id);
        UserActions.type(login, "請輸入密碼", password);
        UserActions.tap(login, "登入");
    }

    /** Logs in with the data file's account and waits for its trading account in the picker. */
    static void logIn(ActivityOrder activity) {
        logIn(activity, ID, PASSWORD);
        UserActions.waitFor("the broker's account", () -> ACCOUNT.equals(orderView(activity).accountDropdown.getText().toString()));
    }

    /**
     * Types the quantity in units and taps 買進 or 賣出 and then 確定 on the confirmation: the
     * order is signed and sent.
     */
    static void order(ActivityOrder activity, String action, String units) {
        OrderPanel panel = panel(activity);
        panel.trade.quantityInput.priceEdit.setText(units);
        UserActions.tap(activity, action);
        UserActions.tap(UserActions.awaitDialog("請確認" + action + "下單資料"), "確定");
    }

    /** The first order of a fresh app makes and opens its certificate: the birthday (民國 69-01-01). */
    static void openCertificate() {
        openCertificate("69", "1", "1");
    }

    static void openCertificate(String year, String month, String day) {
        Dialog opening = UserActions.awaitDialog("憑證開通");
        ((TextView) opening.findViewById(com.velrilio.capitalcertlib.R.id.certstartup_edit_Year)).setText(year);
        ((TextView) opening.findViewById(com.velrilio.capitalcertlib.R.id.certstartup_edit_Month)).setText(month);
        ((TextView) opening.findViewById(com.velrilio.capitalcertlib.R.id.certstartup_edit_day)).setText(day);
        UserActions.tap(opening, "確認");
    }

    /** Waits for the toast OrderPanel shows when the gateway accepts the order ("委託成功 買進 台積電 2000 股"). */
    static void awaitAccepted(String message) {
        UserActions.waitFor("the toast " + message, () -> ShadowToast.getLatestToast() != null
                && UserActions.find(ShadowToast.getLatestToast().getView(), message) != null);
    }

    static OrderView orderView(ActivityOrder activity) {
        return activity.findViewById(com.rensavia.rensavia.R.id.order_view_test);
    }

    static OrderPanel panel(ActivityOrder activity) {
        return UserActions.find(activity, OrderPanel.class);
    }
}

package com.rensavia.rensavia.object.setting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.rensavia.rensavia.AppApplication;
import com.rensavia.rensavia.R;
import com.rensavia.rensavia.UserActions;
import com.rensavia.rensavia.activity.ActivityChangePwd;
import com.rensavia.rensavia.activity.ActivityHomePage;
import com.rensavia.rensavia.activity.ActivityMain;
import com.rensavia.rensavia.activity.ActivityMemberCenter;
import com.rensavia.rensavia.activity.ActivityPurchasing;
import com.rensavia.rensavia.activity.ActivityTutorial;
import com.rensavia.rensavia.activity.ActivityYoutube;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/** The rows of R.array.setting_item: which ones show for whom, and what a tap on each does. */
@RunWith(RobolectricTestRunner.class)
public class SettingPresenterTest extends UserActions {

    @Before
    public void login() throws Exception {
        login(ADMIN, ADMIN_PASSWORD);
        // the screens the login started are passed over
        while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity() != null) continue;
    }

    @Test
    public void rowsFollowTheLoginAndTheOrderSwitch() {
        ActivityHomePage home = open(ActivityHomePage.class, new Intent());
        tap(home, "設定");
        // a member's login, no fingerprint reader here, trading off: no 指紋登入, no 憑證管理
        assertEquals(List.of("會員中心", "訂閱狀態", "購買項目", "推播通知", "下單功能", "修改密碼", "使用說明", "影音教學",
                "聯絡我們", "軟體更新", "軟體版本", "取消訂閱", "登出"), titles(home));

        // the order switch asks first; on 確定 it is stored and the home page is built anew, with 交易
        list(home).getChildAt(titles(home).indexOf("下單功能")).findViewById(R.id.adapter_setting_toggle).performClick();
        tap(awaitDialog("是否開啟群益下單功能？"), "確定");
        assertTrue(AppApplication.preferences.getBoolean("capital_order_enable", false));
        Intent again = awaitStarted(ActivityHomePage.class);
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, again.getFlags());
        ActivityHomePage traded = open(ActivityHomePage.class, again);
        assertTrue(texts(traded.findViewById(R.id.home_page_tag_view)).contains("交易"));
        tap(traded, "設定");
        assertTrue(titles(traded).contains("憑證管理"));

        // as a guest's device login stores it: no 購買項目, no 修改密碼
        AppApplication.preferences.edit().putString("member_type", "device").putBoolean("is_member_login", false).commit();
        tap(traded, "自選");
        tap(traded, "設定");
        assertFalse(titles(traded).contains("購買項目"));
        assertFalse(titles(traded).contains("修改密碼"));
        assertTrue(titles(traded).contains("憑證管理"));
    }

    @Test
    public void eachRowDoesWhatItsCodeSays() {
        ActivityHomePage home = open(ActivityHomePage.class, new Intent());
        tap(home, "設定");
        assertEquals("1.24.0 " + home.getString(R.string.app_name), value(home, "軟體版本"));

        click(home, "會員中心");
        awaitStarted(ActivityMemberCenter.class);
        // the stand-in's verifyVersion is the app's 1.24.0: the Play purchase page
        click(home, "購買項目");
        awaitStarted(ActivityPurchasing.class);
        click(home, "修改密碼");
        awaitStarted(ActivityChangePwd.class);
        click(home, "使用說明");
        awaitStarted(ActivityTutorial.class);
        click(home, "影音教學");
        assertEquals("-USAS9ArYKA", awaitStarted(ActivityYoutube.class).getStringExtra("video_id"));
        click(home, "聯絡我們");
        assertEquals(home.getString(R.string.app_name) + "意見回覆", awaitMail().getStringExtra(Intent.EXTRA_SUBJECT));
        click(home, "軟體更新");
        awaitDialog("此軟體為最新版本。");

        // cancelling a subscription: twice confirmed, a reason asked (and asked again when blank), then a mail
        click(home, "取消訂閱");
        tap(awaitDialog("請確認您不是誤觸"), "確定");
        tap(awaitDialog("請問您是否確定要取消訂閱？"), "確定");
        tap(awaitDialog("\n\n請問您取消訂閱的原因是？"), "確定");
        tap(awaitDialog("尚未填寫取消原因"), "確定");
        ((EditText) awaitDialog("\n\n請問您取消訂閱的原因是？").findViewById(R.id.inputEditText)).setText("暫停投資");
        tap(awaitDialog("\n\n請問您取消訂閱的原因是？"), "確定");
        tap(awaitDialog("是否前往申請「取消訂閱」？"), "確定");
        Intent mail = awaitMail();
        assertEquals("[" + home.getString(R.string.app_name) + "] 取消訂閱", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).startsWith("取消原因：暫停投資"));

        click(home, "登出");
        tap(awaitDialog(home.getString(R.string.alert_logout)), "確定");
        awaitStarted(ActivityMain.class);
        assertEquals("", AppApplication.preferences.getString("member_token", ""));
        assertFalse(AppApplication.preferences.getBoolean("is_member_login", false));
    }

    private static ListView list(ActivityHomePage home) {
        return (ListView) ((ViewGroup) home.findViewById(R.id.setting_setting_view)).getChildAt(0);
    }

    /** The titles of all rows, the ones below the screen too. */
    private static List<String> titles(ActivityHomePage home) {
        ListView list = list(home);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            titles.add(((TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.adapter_setting_text)).getText().toString());
        }
        return titles;
    }

    private static String value(ActivityHomePage home, String title) {
        ListView list = list(home);
        int i = titles(home).indexOf(title);
        return ((TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.adapter_setting_version)).getText().toString();
    }

    /** A tap on the row, as the list reports it. */
    private static void click(ActivityHomePage home, String title) {
        ListView list = list(home);
        int i = titles(home).indexOf(title);
        list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
        run(50);
    }

    private static Intent awaitMail() {
        Intent[] found = new Intent[1];
        waitFor("a mail to write", () -> {
            for (Intent i; (i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; ) {
                if (Intent.ACTION_SENDTO.equals(i.getAction())) found[0] = i;
            }
            return found[0] != null;
        });
        return found[0];
    }
}

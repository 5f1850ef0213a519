package com.rensavia.rensavia.screen;

import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.rensavia.rensavia.R;
import com.rensavia.rensavia.UserActions;
import com.rensavia.rensavia.activity.ActivityHomePage;
import com.zcw.togglebutton.ToggleButton;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The settings tab: its rows for a logged-in member, and the push switch kept by the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class SettingFragmentTest extends UserActions {

    @Test
    public void thePushSwitchIsKeptByTheStandIn() throws Exception {
        login(ADMIN, ADMIN_PASSWORD);
        ActivityHomePage home = open(ActivityHomePage.class, new Intent());
        tap(home, "設定");
        // the admin has no paid membership: 訪客
        assertTrue(texts(home.findViewById(R.id.setting_setting_view)).containsAll(java.util.List.of("會員中心", "訂閱狀態", "訪客", "推播通知")));
        waitFor("the push status", () -> push(home) != null && push(home).getVisibility() == View.VISIBLE);
        boolean was = push(home).isToggleOn();

        push(home).performClick();
        run(1500);
        // the settings built again ask the stand-in, which kept the switch
        tap(home, "自選");
        tap(home, "設定");
        waitFor("the push status stored", () -> push(home) != null && push(home).getVisibility() == View.VISIBLE && push(home).isToggleOn() == !was);

        push(home).performClick();
        run(1500);
        tap(home, "自選");
        tap(home, "設定");
        waitFor("the push status back", () -> push(home) != null && push(home).getVisibility() == View.VISIBLE && push(home).isToggleOn() == was);
    }

    /** The switch of the 推播通知 row on screen. */
    private static ToggleButton push(ActivityHomePage home) {
        ListView list = (ListView) ((android.view.ViewGroup) home.findViewById(R.id.setting_setting_view)).getChildAt(0);
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if ("推播通知".contentEquals(((TextView) row.findViewById(R.id.adapter_setting_text)).getText())) {
                return row.findViewById(R.id.adapter_setting_toggle);
            }
        }
        return null;
    }
}

package com.rensavia.rensavia.object.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import androidx.fragment.app.FragmentActivity;

import com.rensavia.rensavia.AppApplication;
import com.rensavia.rensavia.UserActions;
import com.rensavia.rensavia.activity.ActivityDuty;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The social/guest login page, which ActivityMain does not show: started in an activity of its
 * own, it asks the server whether guests may try the app and logs a guest in.
 */
@RunWith(RobolectricTestRunner.class)
public class MainViewTest extends UserActions {

    @Test
    public void aGuestLogsInForTheTrial() throws Exception {
        FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        MainView page = new MainView(host, null);
        host.setContentView(page);
        // the stand-in has the guest trial open, which shows its button
        waitFor("the guest button", () -> texts(page).contains("訪客試用"));
        assertFalse(texts(page).contains("Facebook 登入"));

        tap(host, "訪客試用");
        tap(awaitDialog("訪客登入僅能試用五天，試用到期後，請註冊正式版。"), "確定");
        assertEquals("device", AppApplication.preferences.getString("member_type", ""));
        assertFalse(AppApplication.preferences.getString("member_token", "").isEmpty());
        awaitStarted(ActivityDuty.class);
    }
}

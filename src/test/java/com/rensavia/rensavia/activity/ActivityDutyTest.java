package com.rensavia.rensavia.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.rensavia.rensavia.AppApplication;
import com.rensavia.rensavia.R;
import com.rensavia.rensavia.UserActions;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The disclaimer as its callers open it: after a first login it leads home, from the register link to the form. */
@RunWith(RobolectricTestRunner.class)
public class ActivityDutyTest extends UserActions {

    @Test
    public void agreeingLeadsOnAsTheTitleSays() throws Exception {
        String info = RuntimeEnvironment.getApplication().getString(R.string.duty_info);
        ActivityDuty afterLogin = open(ActivityDuty.class, new Intent()
                .putExtra("Title_String", RuntimeEnvironment.getApplication().getString(R.string.duty_title))
                .putExtra("Header_String", "").putExtra("Content_String", info));
        tap(afterLogin, "同意");
        awaitStarted(ActivityHomePage.class);
        assertEquals("1", AppApplication.preferences.getString("character", ""));
        assertTrue(afterLogin.isFinishing());

        ActivityDuty fromRegisterLink = open(ActivityDuty.class, new Intent()
                .putExtra("Title_String", "免責聲明 ").putExtra("Header_String", "").putExtra("Content_String", info));
        tap(fromRegisterLink, "同意");
        awaitStarted(ActivityRegister.class);
    }
}

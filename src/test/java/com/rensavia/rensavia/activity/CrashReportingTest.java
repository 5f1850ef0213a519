package com.rensavia.rensavia.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.rensavia.rensavia.AppApplication;
import com.rensavia.rensavia.UserActions;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Map;

import app.ui.DeviceUtils;

/** What the app hands Crashlytics (the stand-in keeps it): collection from the start, the member's keys from the home page. */
@RunWith(RobolectricTestRunner.class)
public class CrashReportingTest extends UserActions {

    @Test
    public void theHomePageGivesCrashlyticsTheLoggedInMembersKeys() throws Exception {
        FirebaseCrashlytics crashlytics = FirebaseCrashlytics.getInstance();
        assertTrue(crashlytics.isCrashlyticsCollectionEnabled());

        login(ADMIN, ADMIN_PASSWORD);
        Robolectric.buildActivity(ActivityHomePage.class).setup();
        SharedPreferences prefs = AppApplication.preferences;
        Map<String, String> keys = crashlytics.getCustomKeys();
        assertEquals("admin", crashlytics.getUserId());
        assertEquals(prefs.getString("member_id", null), keys.get("member_id"));
        assertEquals("member", keys.get("member_type"));
        assertEquals("0912345678", keys.get("member_phone"));
        assertEquals(DeviceUtils.getDeviceId(RuntimeEnvironment.getApplication()), keys.get("MAC_UID"));
        // no Play services here, so no push token
        assertEquals("", keys.get("NotifycationToken"));
        assertEquals("false", keys.get("isDebug"));
    }
}

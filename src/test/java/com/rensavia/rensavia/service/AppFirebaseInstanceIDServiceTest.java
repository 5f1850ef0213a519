package com.rensavia.rensavia.service;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.Intent;

import com.rensavia.rensavia.UserActions;
import com.rensavia.rensavia.utils.LearnerUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class AppFirebaseInstanceIDServiceTest extends UserActions {

    @Test
    public void itTakesTheMessagingEventsAndOnlyLogsWhetherTheInstanceHasAToken() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // the higher priority wins the MESSAGING_EVENT action over AppFirebaseMessagingService
        Intent event = new Intent("com.google.firebase.MESSAGING_EVENT").setPackage(app.getPackageName());
        assertEquals(AppFirebaseInstanceIDService.class.getName(), app.getPackageManager().resolveService(event, 0).serviceInfo.name);

        // the host hands it a new token; it reads FirebaseInstanceId's own, which is null without Play services
        Robolectric.buildService(AppFirebaseInstanceIDService.class).create().get().onNewToken("token-from-the-host");
        assertEquals("refreshedToken null", ShadowLog.getLogsForTag("KF").get(0).msg);
        // nothing is stored: requests go on sending an empty device token
        assertEquals("", LearnerUtils.getFirebaseToken());
    }
}

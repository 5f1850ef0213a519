package com.rensavia.rensavia.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;

import com.google.firebase.messaging.RemoteMessage;
import com.rensavia.rensavia.UserActions;
import com.rensavia.rensavia.activity.ActivityHomePage;
import com.rensavia.rensavia.activity.ActivityLoading;
import com.rensavia.rensavia.activity.ActivityLogin;
import com.rensavia.rensavia.activity.ActivityVideo;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * FCM's part is done here: the service is handed a RemoteMessage (data: title, message =
 * {content,type}) and a tapped notification's broadcast is delivered to the receiver the manifest
 * names for it.
 */
@RunWith(RobolectricTestRunner.class)
public class AppFirebaseMessagingServiceTest extends UserActions {

    private Application app;
    private AppFirebaseMessagingService service;

    @Before
    public void startService() throws Exception {
        app = RuntimeEnvironment.getApplication();
        service = Robolectric.buildService(AppFirebaseMessagingService.class).create().get();
    }

    private static RemoteMessage push(String title, String message) {
        RemoteMessage.Builder builder = new RemoteMessage.Builder("123456789@fcm.googleapis.com");
        if (title != null) builder.addData("title", title);
        return builder.addData("message", message).build();
    }

    private static String typed(String content, String type) {
        return "{\"content\":\"" + content + "\",\"type\":\"" + type + "\"}";
    }

    /** Delivers a message and returns the notification it posted (each push gets its own id by the clock). */
    private Notification deliver(String title, String message) throws InterruptedException {
        List<Notification> before = posted();
        Thread.sleep(2);
        service.onMessageReceived(push(title, message));
        List<Notification> after = posted();
        after.removeAll(before);
        assertEquals(1, after.size());
        return after.get(0);
    }

    private List<Notification> posted() {
        return new ArrayList<>(shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications());
    }

    /**
     * The host delivers the tap's broadcast to the manifest's receiver; returns the screen it
     * starts. (Robolectric's own delivery, PendingIntent.send(), needs guava's failureaccess, which
     * the test class path lacks.)
     */
    private Intent tap(Notification notification) throws Exception {
        Intent broadcast = shadowOf(notification.contentIntent).getSavedIntent();
        ResolveInfo receiver = app.getPackageManager().queryBroadcastReceivers(broadcast, 0).get(0);
        ((BroadcastReceiver) Class.forName(receiver.activityInfo.name).newInstance()).onReceive(app, broadcast);
        return shadowOf(app).getNextStartedActivity();
    }

    @Test
    public void withTheAppClosedAPushPostsANotificationWhoseTapOpensLoadingWithItsType() throws Exception {
        Notification notification = deliver("台股大學堂", typed("會長新貼文：聯發科 2454", "2"));
        assertEquals("default", notification.getChannelId());
        assertEquals("台股大學堂", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("會長新貼文：聯發科 2454", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());

        Intent opened = tap(notification);
        assertEquals(ActivityLoading.class.getName(), opened.getComponent().getClassName());
        assertEquals(2, opened.getIntExtra("push_type", 0));
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, opened.getFlags());
    }

    @Test
    public void eachPushTypeOpensItsScreenWhenTheHomePageIsTheTaskRoot() throws Exception {
        ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
        task.baseActivity = task.topActivity = new ComponentName(app, ActivityHomePage.class);
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Collections.singletonList(task));

        for (int type = 1; type <= 3; type++) {
            Intent opened = tap(deliver("台股大學堂", typed("會長第 " + type + " 類", String.valueOf(type))));
            assertEquals(ActivityHomePage.class.getName(), opened.getComponent().getClassName());
            assertEquals(type, opened.getIntExtra("push_type", 0));
        }
        Intent video = tap(deliver("台股大學堂", typed("新影音：K 線入門", "4")));
        assertEquals(ActivityVideo.class.getName(), video.getComponent().getClassName());
        // an unknown type opens the home page's first push tab
        Intent other = tap(deliver("台股大學堂", typed("系統公告", "9")));
        assertEquals(ActivityHomePage.class.getName(), other.getComponent().getClassName());
        assertEquals(1, other.getIntExtra("push_type", 0));

        // not JSON: the raw text under the app's name, type 0, which the home page also maps to 1
        Notification plain = deliver(null, "純文字推播");
        assertEquals("Rensavia", plain.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("純文字推播", plain.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(0, shadowOf(plain.contentIntent).getSavedIntent().getIntExtra("push_type", -1));
        assertEquals(1, tap(plain).getIntExtra("push_type", 0));
        // a type that is not a number keeps the content with type 0
        Notification odd = deliver("台股大學堂", typed("盤後快訊", "x"));
        assertEquals("盤後快訊", odd.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(0, shadowOf(odd.contentIntent).getSavedIntent().getIntExtra("push_type", -1));
    }

    @Test
    public void withTheAppOpenOnlyALoggedInMemberGetsTheInAppAlert() throws Exception {
        // a screen open without a member login: still a notification
        ActivityController<ActivityLogin> login = Robolectric.buildActivity(ActivityLogin.class).setup();
        deliver("台股大學堂", typed("鴻海 2317 量能放大", "3"));
        login.pause().stop();

        login(ADMIN, ADMIN_PASSWORD);
        Robolectric.buildActivity(ActivityHomePage.class).setup();
        run(500);
        while (shadowOf(app).getNextStartedActivity() != null) ;
        List<Notification> before = posted();
        service.onMessageReceived(push("台股大學堂", typed("會長新貼文：聯發科 2454", "2")));
        run(300);
        assertEquals(before, posted());
        Dialog alert = ShadowDialog.getLatestDialog();
        assertTrue(alert.isShowing());
        assertNotNull(find(alert, "會長新貼文：聯發科 2454"));

        find(alert, "確定").performClick();
        assertFalse(alert.isShowing());
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals(ActivityLoading.class.getName(), opened.getComponent().getClassName());
        assertEquals(2, opened.getIntExtra("push_type", 0));
    }
}

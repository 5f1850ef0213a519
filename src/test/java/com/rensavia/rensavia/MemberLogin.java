package com.rensavia.rensavia;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.rensavia.rensavia.activity.ActivityLoading;
import com.rensavia.rensavia.activity.ActivityLogin;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import android.os.Looper;

import java.time.Duration;

/**
 * For tests of screens behind the member gate: starts the launcher (which stores the screen
 * sizes) and logs in to the stand-in through ActivityLogin as a user does, so the session prefs
 * are what the login stores. The stand-in must be running (StandInServer.start()).
 */
public final class MemberLogin {

    private MemberLogin() {
    }

    public static void asAdmin() throws InterruptedException {
        ActivityController<ActivityLoading> loading = Robolectric.buildActivity(ActivityLoading.class).setup();
        loading.pause().stop();
        ActivityController<ActivityLogin> controller = Robolectric.buildActivity(ActivityLogin.class).setup();
        Activity login = controller.get();
        run(1000);
        View root = login.getWindow().getDecorView();
        ((TextView) find(root, "請輸入帳號")).setText("admin");
        ((TextView) find(root, "請輸入密碼")).setText("admin1234");
        find(root, "登入").performClick();
        for (int i = 0; i < 100 && AppApplication.preferences.getString("member_token", "").isEmpty(); i++) {
            run(100);
        }
        run(500);
        // the screen the test opens next comes on top, as after a login
        controller.pause().stop();
    }

    /** Lets the main looper run in real time, so that network and socket work completes. */
    public static void run(long millis) throws InterruptedException {
        for (long t = 0; t < millis; t += 100) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
    }

    /** The shown view whose text or hint is the name, or whose string tag is. */
    public static View find(View view, String name) {
        if (view.getVisibility() != View.VISIBLE) return null;
        if (name.equals(view.getTag())) return view;
        if (view instanceof TextView && (name.equals(String.valueOf(((TextView) view).getText()))
                || name.equals(String.valueOf(((TextView) view).getHint())))) return view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), name);
                if (found != null) return found;
            }
        }
        return null;
    }
}

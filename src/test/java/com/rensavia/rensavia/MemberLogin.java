package com.rensavia.rensavia;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.rensavia.rensavia.activity.ActivityLoading;
import com.rensavia.rensavia.activity.ActivityLogin;
import com.rensavia.rensavia.activity.ActivityRegister;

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

    /**
     * Registers a new account through ActivityRegister, as a user does, which logs it in: a member
     * with no favourites, no membership and no points.
     */
    public static void asNewMember() throws InterruptedException {
        ActivityController<ActivityLoading> loading = Robolectric.buildActivity(ActivityLoading.class).setup();
        loading.pause().stop();
        ActivityController<ActivityRegister> controller = Robolectric.buildActivity(ActivityRegister.class).setup();
        run(1000);
        View root = controller.get().getWindow().getDecorView();
        ((TextView) find(root, "請輸入有效email信箱")).setText("m" + System.nanoTime() + "@mail.com");
        // the password and its repetition
        for (TextView field = (TextView) find(root, "請輸入您的密碼"); field != null && field.getText().length() == 0;
             field = (TextView) find(root, "請輸入您的密碼")) {
            field.setHint("");
            field.setText("abcd1234");
        }
        ((TextView) find(root, "請輸入您的手機號碼")).setText("0912345678");
        find(root, "下一步").performClick();
        for (int i = 0; i < 100 && AppApplication.preferences.getString("member_token", "").isEmpty(); i++) {
            run(100);
        }
        controller.pause().stop();
    }

    /** Lets the main looper run in real time, so that network and socket work completes. */
    public static void run(long millis) throws InterruptedException {
        for (long t = 0; t < millis; t += 100) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
    }

    /**
     * Taps the shown view named by its text, hint or tag as a user does: the tap reaches the
     * clickable view that holds it, or the list whose row it is. False when nothing takes it.
     */
    public static boolean tap(View root, String name) {
        View target = find(root, name);
        if (target == null) return false;
        while (!target.isClickable() && target.getParent() instanceof View && !(target.getParent() instanceof android.widget.AdapterView)) {
            target = (View) target.getParent();
        }
        if (!target.isClickable() && target.getParent() instanceof android.widget.AdapterView) {
            android.widget.AdapterView<?> list = (android.widget.AdapterView<?>) target.getParent();
            int position = list.getPositionForView(target);
            return list.performItemClick(target, position, list.getItemIdAtPosition(position));
        }
        return target.performClick();
    }

    /** The window of the shown dialog that has the text, or null. */
    public static View dialogWith(String text) {
        View found = null;
        for (android.app.Dialog dialog : org.robolectric.shadows.ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing() && find(dialog.getWindow().getDecorView(), text) != null) found = dialog.getWindow().getDecorView();
        }
        return found;
    }

    /** The shown text view whose whole text matches the pattern. */
    public static TextView findMatching(View view, String regex) {
        if (view.getVisibility() != View.VISIBLE) return null;
        if (view instanceof TextView && String.valueOf(((TextView) view).getText()).matches(regex)) return (TextView) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                TextView found = findMatching(((ViewGroup) view).getChildAt(i), regex);
                if (found != null) return found;
            }
        }
        return null;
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

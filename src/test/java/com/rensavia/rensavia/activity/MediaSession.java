package com.rensavia.rensavia.activity;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.rensavia.rensavia.AppApplication;
import com.rensavia.rensavia.AppHost;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * What the media and post tests share: the stand-in and the app's providers, a session made the
 * way a user makes one (logging in on ActivityLogin, or registering a new account on
 * ActivityRegister), the main looper run in real time, and finding views by text or hint.
 */
public final class MediaSession {

    private MediaSession() {
    }

    /**
     * The manifest's providers, then the launcher as the app starts (it stores the screen sizes the
     * layouts are built from); the stand-in is started in @BeforeClass. Call first in each test.
     */
    public static Application app() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        AppHost.installProviders(app);
        Robolectric.buildActivity(ActivityLoading.class).setup();
        run(1500);
        return app;
    }

    /** Logs in on ActivityLogin as a user types it; true once the session's token is stored. */
    public static boolean login(String account, String password) throws Exception {
        Activity login = Robolectric.buildActivity(ActivityLogin.class).setup().get();
        View root = login.getWindow().getDecorView();
        await(root, "請輸入帳號", 3000);
        type(root, "請輸入帳號", account);
        type(root, "請輸入密碼", password);
        find(root, "登入").performClick();
        return waitForToken();
    }

    /**
     * Registers a new account on ActivityRegister (no membership, no points), which stores its
     * token as the register page does; returns the account name.
     */
    public static String register() throws Exception {
        String account = "u" + System.nanoTime() + "@mail.com";
        Activity page = Robolectric.buildActivity(ActivityRegister.class).setup().get();
        View root = page.getWindow().getDecorView();
        await(root, "請輸入有效email信箱", 3000);
        type(root, "請輸入有效email信箱", account);
        List<View> passwords = new ArrayList<>();
        collect(root, "請輸入您的密碼", passwords);
        for (View v : passwords) ((TextView) v).setText("abcd1234");
        type(root, "請輸入您的手機號碼", "0912345678");
        find(root, "下一步").performClick();
        if (!waitForToken()) throw new AssertionError("registering " + account + " stored no token");
        return account;
    }

    /** Waits for the stored token, then leaves the screens the session opened (OTP, terms) unopened. */
    private static boolean waitForToken() throws Exception {
        for (int i = 0; i < 100 && "".equals(AppApplication.preferences.getString("member_token", "")); i++) run(100);
        run(1000);
        while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity() != null) {
            // dropped
        }
        return !"".equals(AppApplication.preferences.getString("member_token", ""));
    }

    /** Lets the main looper run in real time, so that network work completes. */
    public static void run(long millis) throws InterruptedException {
        for (long t = 0; t < millis; t += 100) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
    }

    /** Runs until a view with the text (or hint) shows under root, at most the given time. */
    public static View await(View root, String text, long millis) throws InterruptedException {
        for (long t = 0; t < millis; t += 100) {
            View found = find(root, text);
            if (found != null) return found;
            run(100);
        }
        return find(root, text);
    }

    /** Runs until the latest dialog shows the text; that text's view, or null. */
    public static View awaitDialog(String text, long millis) throws InterruptedException {
        for (long t = 0; t <= millis; t += 100) {
            View found = dialog() == null ? null : find(dialog(), text);
            if (found != null) return found;
            run(100);
        }
        return null;
    }

    /** The latest dialog's window, while it shows. */
    public static View dialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing() ? dialog.getWindow().getDecorView() : null;
    }

    /** Taps the view as a finger does: the nearest one up the tree that takes clicks. */
    public static void click(View view) {
        while (!view.hasOnClickListeners()) view = (View) view.getParent();
        view.performClick();
    }

    /** A touch down and up on the view, for the views that act on touches (the tab bars). */
    public static void tap(View view) {
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, 1, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 1, 1, 0));
    }

    /** The list row (a child of a RecyclerView) that holds the view. */
    public static View row(View view) {
        while (!(view.getParent() instanceof RecyclerView)) view = (View) view.getParent();
        return view;
    }

    /** Scrolls the pull-to-refresh list under root until a row shows the text; that text's view, or null. */
    public static View scrollTo(View root, String text) throws InterruptedException {
        RecyclerView list = first(((ViewGroup) first(root, SwipeRefreshLayout.class)).getChildAt(1), RecyclerView.class);
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            list.scrollToPosition(i);
            run(200);
            View found = find(list, text);
            if (found != null) return found;
        }
        return null;
    }

    /** The first view of the class under root, in layout order. */
    public static <T extends View> T first(View view, Class<T> type) {
        if (type.isInstance(view)) return type.cast(view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = first(((ViewGroup) view).getChildAt(i), type);
                if (found != null) return found;
            }
        }
        return null;
    }

    public static void type(View root, String hint, String text) {
        ((TextView) find(root, hint)).setText(text);
    }

    /** The first shown view whose text or hint is the given one. */
    public static View find(View root, String text) {
        List<View> out = new ArrayList<>();
        collect(root, text, out);
        return out.isEmpty() ? null : out.get(0);
    }

    /** Every shown view whose text or hint is the given one, in layout order. */
    public static void collect(View view, String text, List<View> out) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && (text.equals(String.valueOf(((TextView) view).getText()))
                || text.equals(String.valueOf(((TextView) view).getHint())))) out.add(view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), text, out);
        }
    }

    /** The shown texts under root, in layout order. */
    public static List<String> texts(View view) {
        List<String> out = new ArrayList<>();
        texts(view, out);
        return out;
    }

    private static void texts(View view, List<String> out) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) out.add(String.valueOf(((TextView) view).getText()));
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) texts(((ViewGroup) view).getChildAt(i), out);
        }
    }
}

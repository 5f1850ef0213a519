package com.rensavia.rensavia;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.rensavia.rensavia.activity.ActivityLoading;
import com.rensavia.rensavia.activity.ActivityLogin;
import com.rensavia.rensavia.activity.ActivityPhoneCert;
import com.rensavia.rensavia.activity.ActivityRegister;

import org.junit.Before;
import org.junit.BeforeClass;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.function.BooleanSupplier;

/**
 * What a user does on the app's screens in a test, and the set-up every app test shares (a test
 * class extends it): the stand-in server up, the manifest's providers created as the app's process
 * starts. A screen is an Activity, a Dialog or a View; views are named by their text, hint or tag.
 * The main looper runs in real time while the test waits, so the stand-in's answers arrive.
 */
public abstract class UserActions {

    public static final String ADMIN = "admin", ADMIN_PASSWORD = "admin1234", PASSWORD = "abc12345";

    @BeforeClass
    public static void startServers() throws Exception {
        standin.StandInServer.start();
    }

    @Before
    public void startApp() throws Exception {
        AppHost.installProviders(RuntimeEnvironment.getApplication());
    }

    public static <T extends Activity> T open(Class<T> type, Intent intent) {
        T activity = Robolectric.buildActivity(type, intent.setClass(RuntimeEnvironment.getApplication(), type)).setup().get();
        // the forms slide in a moment after they are built
        run(500);
        return activity;
    }

    /**
     * The launcher as the app starts: it stores the screen sizes the layouts are built from. Its
     * version check, then its member check, which a second later opens the next screen or clears
     * a session that is not a member's, are let run to their end; the screen it opens is left
     * unopened.
     */
    public static void launch() {
        AppApplication.preferences.edit().remove("use_service").commit();
        ActivityController<ActivityLoading> launcher = Robolectric.buildActivity(ActivityLoading.class).setup();
        waitFor("the launcher's version check", () -> AppApplication.preferences.contains("use_service")
                || ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        run(1500);
        launcher.pause().stop();
        while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity() != null) {
            // passed over
        }
    }

    /**
     * Logs in on ActivityLogin (after the launcher) as a user types it, and waits for the server's
     * answer: a stored session or a dialog.
     */
    public static ActivityLogin login(String account, String password) {
        launch();
        ActivityLogin login = open(ActivityLogin.class, new Intent());
        type(login, "請輸入帳號", account);
        type(login, "請輸入密碼", password);
        tap(login, "登入");
        waitFor("the login's answer", () -> !AppApplication.preferences.getString("member_token", "").isEmpty()
                || ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        run(500);
        return login;
    }

    /** A new e-mail account and mobile number, unused on the stand-in. */
    public static String[] newIdentity() {
        Random random = new Random();
        return new String[]{"u" + Long.toString(random.nextLong() & Long.MAX_VALUE, 36) + "@example.com", String.format("09%08d", random.nextInt(100000000))};
    }

    /**
     * Registers a new account on ActivityRegister (after the launcher), which logs it in with no
     * membership and no points; returns its account and mobile once the phone check opens.
     */
    public static String[] register() {
        launch();
        String[] id = newIdentity();
        ActivityRegister register = open(ActivityRegister.class, new Intent());
        type(register, "請輸入有效email信箱", id[0]);
        type(register, "請輸入您的密碼", PASSWORD);
        type(register, "請輸入您的密碼", PASSWORD);
        type(register, "請輸入您的手機號碼", id[1]);
        tap(register, "下一步");
        awaitStarted(ActivityPhoneCert.class);
        return id;
    }

    /** A registered account whose phone is verified with the code the stand-in sent. */
    public static String registerVerified() {
        String account = register()[0];
        ActivityPhoneCert cert = open(ActivityPhoneCert.class, new Intent());
        type(cert, "請輸入您的驗證碼", standin.StandInServer.lastOtp(account));
        tap(cert, "提交驗證碼");
        awaitDialog("簡訊驗證成功！");
        return account;
    }

    /** Lets the main looper run in real time, so that network and socket work completes. */
    public static void run(long millis) {
        for (long t = 0; t < millis; t += 50) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            sleep(50);
        }
    }

    /** Runs the main looper until the condition holds, at most 30 s. */
    public static void waitFor(String what, BooleanSupplier done) {
        for (int i = 0; i < 600; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            if (done.getAsBoolean()) return;
            sleep(50);
        }
        Dialog shown = ShadowDialog.getLatestDialog();
        fail("waited 30 s for " + what + (shown != null && shown.isShowing() ? "; a dialog shows " + texts(shown) : ""));
    }

    /** Waits for a view with this name on the screen, and returns it. */
    public static View await(Object screen, String name) {
        waitFor(name, () -> find(screen, name) != null);
        return find(screen, name);
    }

    /** Waits for a dialog with this text, as the stand-in's answer arrives. */
    public static Dialog awaitDialog(String text) {
        waitFor("a dialog saying " + text, () -> dialog(text) != null);
        return dialog(text);
    }

    /** Waits for the app to start this activity, passing over the others it starts meanwhile. */
    public static Intent awaitStarted(Class<? extends Activity> type) {
        Intent[] found = new Intent[1];
        waitFor(type.getSimpleName() + " to start", () -> {
            for (Intent i; (i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; ) {
                if (i.getComponent() != null && i.getComponent().getClassName().equals(type.getName())) found[0] = i;
            }
            return found[0] != null;
        });
        return found[0];
    }

    /** The last shown dialog still showing that holds this text, or null. */
    public static Dialog dialog(String text) {
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        for (int i = shown.size() - 1; i >= 0; i--) {
            if (shown.get(i).isShowing() && find(shown.get(i), text) != null) return shown.get(i);
        }
        return null;
    }

    /** The text of a shown dialog (the latest first) that matches the pattern, or null. */
    public static String dialogText(String regex) {
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        for (int i = shown.size() - 1; i >= 0; i--) {
            TextView found = shown.get(i).isShowing() ? findMatching(shown.get(i), regex) : null;
            if (found != null) return found.getText().toString();
        }
        return null;
    }

    /** Types into the first empty field with this hint, or else over the first one. */
    public static void type(Object screen, String hint, String text) {
        List<View> fields = findAll(root(screen), hint, true, new ArrayList<>());
        if (fields.isEmpty()) fail("no field " + hint);
        for (View field : fields) {
            if (((TextView) field).getText().length() == 0) {
                ((TextView) field).setText(text);
                return;
            }
        }
        ((TextView) fields.get(0)).setText(text);
    }

    /**
     * Taps the view with this name on the screen (on an activity, or else on a dialog shown over
     * it) that takes a tap, as a finger does.
     */
    public static void tap(Object screen, String name) {
        List<View> views = findAll(root(screen), name, false, new ArrayList<>());
        Dialog over = screen instanceof Activity ? dialog(name) : null;
        if (over != null) findAll(root(over), name, false, views);
        if (views.isEmpty()) fail("nothing to tap named " + name);
        for (View view : views) {
            if (taker(view) != null) {
                tap(view);
                return;
            }
        }
        tap(views.get(0));
    }

    /**
     * Taps the view: a finger down and up reaches the view that holds it and takes touches (a tab,
     * say), else the tap reaches the clickable view that holds it, or the list whose row it is.
     */
    public static void tap(View view) {
        View target = taker(view);
        if (target == null || shadowOf(target).getOnTouchListener() != null) {
            if (target == null) target = view;
            long now = SystemClock.uptimeMillis();
            float x = target.getWidth() / 2f, y = target.getHeight() / 2f;
            target.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
            target.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        } else if (target.isClickable()) {
            target.performClick();
        } else {
            AdapterView<?> list = (AdapterView<?>) target.getParent();
            int position = list.getPositionForView(target);
            list.performItemClick(target, position, list.getItemIdAtPosition(position));
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        // a finger does not tap twice in one millisecond (a stepper takes one tap a millisecond)
        sleep(5);
    }

    /** The view that takes a tap on this one: it or the nearest up the tree that is clickable, takes touches or is a list's row. */
    private static View taker(View view) {
        for (View v = view; v != null; v = v.getParent() instanceof View ? (View) v.getParent() : null) {
            if (v.isClickable() || shadowOf(v).getOnTouchListener() != null || v.getParent() instanceof AdapterView) return v;
        }
        return null;
    }

    /** The first shown view under the screen whose text, hint or tag is the name, or null. */
    public static View find(Object screen, String name) {
        List<View> found = findAll(root(screen), name, false, new ArrayList<>());
        return found.isEmpty() ? null : found.get(0);
    }

    /** The first view of the class under the screen, in layout order, or null. */
    public static <T extends View> T find(Object screen, Class<T> type) {
        View view = root(screen);
        if (type.isInstance(view)) return type.cast(view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** The first shown text view under the screen whose whole text matches the pattern, or null. */
    public static TextView findMatching(Object screen, String regex) {
        for (String text : texts(screen)) {
            if (text.matches(regex)) return (TextView) findAll(root(screen), text, false, new ArrayList<>()).get(0);
        }
        return null;
    }

    /** The list row (a child of a RecyclerView) that holds the view. */
    public static View row(View view) {
        while (!(view.getParent() instanceof RecyclerView)) view = (View) view.getParent();
        return view;
    }

    /** Scrolls the pull-to-refresh list under the screen until a row shows the name; that view, or null. */
    public static View scrollTo(Object screen, String name) {
        RecyclerView list = find(find(screen, SwipeRefreshLayout.class), RecyclerView.class);
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            list.scrollToPosition(i);
            run(200);
            View found = find(list, name);
            if (found != null) return found;
        }
        return null;
    }

    /** The texts shown under the screen, in layout order. */
    public static List<String> texts(Object screen) {
        View view = root(screen);
        List<String> texts = new ArrayList<>();
        if (view.getVisibility() != View.VISIBLE) return texts;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) texts.add(String.valueOf(((TextView) view).getText()));
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
        }
        return texts;
    }

    /** A field of the object that the app keeps without an id or text (a title bar's icons, say). */
    public static Object field(Object owner, String name) throws Exception {
        for (Class<?> c = owner.getClass(); c != null; c = c.getSuperclass()) {
            try {
                java.lang.reflect.Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f.get(owner);
            } catch (NoSuchFieldException e) {
                // declared higher up
            }
        }
        throw new NoSuchFieldException(name);
    }

    private static View root(Object screen) {
        if (screen instanceof Activity) return ((Activity) screen).getWindow().getDecorView();
        if (screen instanceof Dialog) return ((Dialog) screen).getWindow().getDecorView();
        return (View) screen;
    }

    /** Adds the shown views whose hint (for fields), or else text, hint or tag, is the name, in layout order. */
    private static List<View> findAll(View view, String name, boolean field, List<View> found) {
        if (view.getVisibility() != View.VISIBLE) return found;
        boolean hint = view instanceof TextView && name.equals(String.valueOf(((TextView) view).getHint()));
        if (field ? hint : hint || name.equals(view.getTag())
                || view instanceof TextView && name.equals(String.valueOf(((TextView) view).getText()))) found.add(view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) findAll(((ViewGroup) view).getChildAt(i), name, field, found);
        }
        return found;
    }

    private static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            throw new IllegalStateException(e);
        }
    }
}

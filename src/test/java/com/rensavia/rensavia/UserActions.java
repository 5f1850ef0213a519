package com.rensavia.rensavia;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.rensavia.rensavia.activity.ActivityLogin;
import com.rensavia.rensavia.activity.ActivityPhoneCert;
import com.rensavia.rensavia.activity.ActivityRegister;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.function.BooleanSupplier;

/**
 * What a user does on the app's screens in a test: types into a field named by its hint, taps a
 * view named by its text, and waits while the main looper runs for the stand-in's answers.
 */
public final class UserActions {

    public static final String PASSWORD = "abc12345";

    private UserActions() {
    }

    public static <T extends Activity> T open(Class<T> type, Intent intent) {
        T activity = Robolectric.buildActivity(type, intent.setClass(RuntimeEnvironment.getApplication(), type)).setup().get();
        // the forms slide in a moment after they are built
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        return activity;
    }

    /** Types into the first empty field with this hint, or else over the first one filled. */
    public static void type(Activity activity, String hint, String text) {
        List<View> fields = find(activity.getWindow().getDecorView(), hint, true, new ArrayList<>());
        assertFalse("no field " + hint, fields.isEmpty());
        for (View field : fields) {
            if (((TextView) field).getText().length() == 0) {
                ((TextView) field).setText(text);
                return;
            }
        }
        ((TextView) fields.get(0)).setText(text);
    }

    /**
     * Taps the view with this text (or the clickable view that holds it) on the screen, or else on
     * a dialog shown over it.
     */
    public static void tap(Activity activity, String text) {
        List<View> views = find(activity.getWindow().getDecorView(), text, false, new ArrayList<>());
        Dialog dialog = dialog(text);
        if (dialog != null) find(dialog.getWindow().getDecorView(), text, false, views);
        tap(views, text);
    }

    /** Taps the button with this text on the dialog. */
    public static void tap(Dialog dialog, String text) {
        tap(find(dialog.getWindow().getDecorView(), text, false, new ArrayList<>()), text);
    }

    private static void tap(List<View> views, String text) {
        for (View view : views) {
            while (!view.isClickable() && view.getParent() instanceof View) view = (View) view.getParent();
            if (view.isClickable()) {
                view.performClick();
                idle();
                return;
            }
        }
        fail("nothing to tap named " + text);
    }

    /** The last shown dialog still showing that holds this text, or null. */
    public static Dialog dialog(String text) {
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        for (int i = shown.size() - 1; i >= 0; i--) {
            Dialog dialog = shown.get(i);
            if (dialog.isShowing() && !find(dialog.getWindow().getDecorView(), text, false, new ArrayList<>()).isEmpty()) return dialog;
        }
        return null;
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

    public static void waitFor(String what, BooleanSupplier done) {
        for (int i = 0; i < 300; i++) {
            idle();
            if (done.getAsBoolean()) return;
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
        fail("waited 15 s for " + what);
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
    }

    /** A new e-mail account and mobile number, unused on the stand-in. */
    public static String[] newIdentity() {
        Random random = new Random();
        return new String[]{"u" + Long.toString(random.nextLong() & Long.MAX_VALUE, 36) + "@example.com", String.format("09%08d", random.nextInt(100000000))};
    }

    /** Registers a new account on ActivityRegister, as ActivityDuty opens it; returns account and mobile. */
    public static String[] register() {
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

    /** Logs in on ActivityLogin and returns the screen. */
    public static ActivityLogin login(String account, String password) {
        ActivityLogin login = open(ActivityLogin.class, new Intent());
        type(login, "請輸入帳號", account);
        type(login, "請輸入密碼", password);
        tap(login, "登入");
        return login;
    }

    /** The texts shown under this view, in screen order. */
    public static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        if (view.getVisibility() != View.VISIBLE) return texts;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) texts.add(String.valueOf(((TextView) view).getText()));
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
        }
        return texts;
    }

    /** Adds the shown views with this text (or, for fields, this hint), in screen order. */
    private static List<View> find(View view, String name, boolean field, List<View> found) {
        if (view.getVisibility() != View.VISIBLE) return found;
        if (view instanceof TextView) {
            TextView t = (TextView) view;
            if (name.equals(String.valueOf(field ? t.getHint() : t.getText()))) found.add(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) find(((ViewGroup) view).getChildAt(i), name, field, found);
        }
        return found;
    }
}

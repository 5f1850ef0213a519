package com.rensavia.rensavia;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * The start command (README): runs the app in Robolectric as a user starts it. The Application
 * comes from the manifest; then the launcher activity, or the activity named by -Dactivity, with
 * the extras of -Dextras (key=value,...; i:5 an int, b:true a boolean). The main looper runs for
 * -Dseconds; an activity that the shown one starts is opened in turn. Each screen is saved as a
 * PNG under target/screens and its texts are printed. -Dtype and -Dclick type into a screen
 * and tap it (see act).
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    /** The servers the app talks to (the stand-in in stubs/server), up before the Application. */
    @BeforeClass
    public static void startServers() throws Exception {
        standin.StandInServer.start();
    }

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        AppHost.installProviders(app);
        // -Dactivity=A>B opens A (a login, say) and, once the screens it leads to are done, B
        String[] names = System.getProperty("activity", "").split(">");
        String name = names[0];
        int then = 0;
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        if (name.isEmpty()) {
            // the app's own launcher entry (the manifest has the demo program's too)
            for (ResolveInfo entry : app.getPackageManager().queryIntentActivities(intent.setPackage(app.getPackageName()), 0)) {
                if (entry.activityInfo.name.startsWith(app.getPackageName() + ".")) name = entry.activityInfo.name;
            }
        }
        intent = new Intent().setComponent(new ComponentName(app, name));
        if (names.length == 1) putExtras(intent, System.getProperty("extras", ""));
        int seconds = Integer.parseInt(System.getProperty("seconds", "5"));
        org.robolectric.android.controller.ActivityController<? extends Activity> screen = null;
        for (int hop = 0; intent != null && hop < 10; hop++) {
            Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            // the screen left behind is paused and stopped, as Android does before the next one shows
            if (screen != null) screen.windowFocusChanged(false).pause().stop();
            screen = Robolectric.buildActivity(type, intent);
            // the window shown on top gets the focus
            Activity activity = screen.setup().windowFocusChanged(true).get();
            run(seconds);
            show(type.getSimpleName(), activity.getWindow().getDecorView());
            while (step < clicks.length && act(activity.getWindow().getDecorView(), step)) {
                step++;
                run(seconds);
                show(type.getSimpleName() + "-after" + step, activity.getWindow().getDecorView());
                // and the dialog the step left on top, if any
                List<Dialog> shown = ShadowDialog.getShownDialogs();
                for (int i = shown.size() - 1; i >= 0; i--) {
                    if (!shown.get(i).isShowing()) continue;
                    show(type.getSimpleName() + "-after" + step + "-dialog", shown.get(i).getWindow().getDecorView());
                    break;
                }
            }
            Dialog dialog = ShadowDialog.getLatestDialog();
            if (dialog != null && dialog.isShowing()) {
                show(type.getSimpleName() + "-dialog", dialog.getWindow().getDecorView());
            }
            intent = shadowOf(app).getNextStartedActivity();
            if (intent != null && intent.getComponent() == null) {
                System.out.println("started outside the app: " + intent);
                intent = null;
            }
            if (intent == null && ++then < names.length) {
                intent = new Intent().setComponent(new ComponentName(app, names[then]));
                // the extras are the last named activity's
                if (then == names.length - 1) putExtras(intent, System.getProperty("extras", ""));
            }
        }
    }

    private final String[] clicks = System.getProperty("click", "").split(",");
    private int step = System.getProperty("click", "").isEmpty() ? clicks.length : 0;

    /**
     * Before the first tap, types -Dtype (field=text;field=text, a field named by its id or hint;
     * a name given again means the next field of that name) into the screen; then taps the view
     * named by the step's entry of -Dclick (a,b,...: by id, text, string tag or image), as a user would. False when
     * this screen lacks them. -Dtype may hold one group a tap, split by |: a=1|b=2 types b before
     * the second tap. A tap on name#2 is on the second view of that name. A dialog shown over the
     * screen takes the typing; a name not on the screen is tapped on the dialog.
     */
    private boolean act(View root, int step) {
        String[] groups = System.getProperty("type", "").split("\\|");
        String types = step < groups.length ? groups[step] : "", click = clicks[step];
        List<View> typed = new ArrayList<>();
        for (String pair : types.split(";")) {
            int eq = pair.indexOf('=');
            if (eq < 0) continue;
            // a dialog over the screen (a login box, say) takes the typing, the one on top first
            View field = null;
            List<Dialog> over = ShadowDialog.getShownDialogs();
            for (int i = over.size() - 1; i >= 0 && field == null; i--) {
                if (over.get(i).isShowing()) field = field(over.get(i).getWindow().getDecorView(), pair.substring(0, eq), typed);
            }
            if (field == null) field = field(root, pair.substring(0, eq), typed);
            if (!(field instanceof TextView)) return false;
            ((TextView) field).setText(pair.substring(eq + 1));
            typed.add(field);
        }
        if (tap(root, click, typed)) return true;
        // a name not on the screen may be a button of a dialog over it, the latest first
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        for (int i = shown.size() - 1; i >= 0; i--) {
            if (shown.get(i).isShowing() && tap(shown.get(i).getWindow().getDecorView(), click, typed)) return true;
        }
        return false;
    }

    /** The view to type into: a text field of that name before a label that reads the same. */
    private static View field(View root, String name, List<View> skip) {
        List<View> passed = new ArrayList<>(skip);
        for (View view = find(root, name, passed); view != null; view = find(root, name, passed)) {
            if (view instanceof android.widget.EditText) return view;
            passed.add(view);
        }
        return find(root, name, skip);
    }

    private static boolean tap(View root, String name, List<View> skip) {
        // name#n taps the n-th view of that name on the screen (the second of two toggles, say)
        int nth = name.matches(".+#\\d+") ? Integer.parseInt(name.substring(name.lastIndexOf('#') + 1)) : 1;
        if (name.matches(".+#\\d+")) name = name.substring(0, name.lastIndexOf('#'));
        for (int i = 1; i < nth; i++) {
            View passed = find(root, name, skip);
            if (passed == null) return false;
            skip.add(passed);
        }
        for (View button = find(root, name, skip); button != null; button = find(root, name, skip)) {
            skip.add(button);
            // a tap on a label reaches the clickable view that holds it; a label in none is passed over
            View target = button;
            // a label that takes touches itself (a tab, say) gets the finger, not the view that holds it
            if (!target.isClickable() && shadowOf(target).getOnTouchListener() != null) return touch(target);
            while (!target.isClickable() && target.getParent() instanceof View && !(target.getParent() instanceof android.widget.AdapterView)) {
                target = (View) target.getParent();
            }
            // a row of a list is tapped through its list
            if (!target.isClickable() && target.getParent() instanceof android.widget.AdapterView) {
                android.widget.AdapterView<?> list = (android.widget.AdapterView<?>) target.getParent();
                int position = list.getPositionForView(target);
                return list.performItemClick(target, position, list.getItemIdAtPosition(position));
            }
            // a radio button or check box takes the tap by changing its state, with no listener needed
            if (target.isClickable()) return target.performClick() || target instanceof android.widget.Checkable;
            if (touch(button)) return true;
        }
        return false;
    }

    /** A view that takes touches rather than clicks (a tab, say): a finger down and up at its centre. */
    private static boolean touch(View view) {
        long now = android.os.SystemClock.uptimeMillis();
        float x = view.getWidth() / 2f, y = view.getHeight() / 2f;
        boolean down = view.dispatchTouchEvent(android.view.MotionEvent.obtain(now, now, android.view.MotionEvent.ACTION_DOWN, x, y, 0));
        return view.dispatchTouchEvent(android.view.MotionEvent.obtain(now, now + 50, android.view.MotionEvent.ACTION_UP, x, y, 0)) || down;
    }

    private static View find(View view, String name, List<View> skip) {
        if (view.getVisibility() != View.VISIBLE) return null;
        if (view.getId() != View.NO_ID && view.getId() > 0 && !skip.contains(view)) {
            try {
                if (name.equals(view.getResources().getResourceEntryName(view.getId()))) return view;
            } catch (RuntimeException e) {
                // an id given in code, with no resource name
            }
        }
        if (!skip.contains(view) && name.equals(view.getTag())) return view;
        // a picture is named by its image resource (ico_btn_search, say)
        if (view instanceof android.widget.ImageView && !skip.contains(view) && ((android.widget.ImageView) view).getDrawable() != null) {
            int image = shadowOf(((android.widget.ImageView) view).getDrawable()).getCreatedFromResId();
            try {
                if (image > 0 && name.equals(view.getResources().getResourceEntryName(image))) return view;
            } catch (RuntimeException e) {
                // a picture that is not one of the app's resources
            }
        }
        if (view instanceof TextView && !skip.contains(view) && (name.equals(String.valueOf(((TextView) view).getText()))
                || name.equals(String.valueOf(((TextView) view).getHint())))) return view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), name, skip);
                if (found != null) return found;
            }
        }
        return null;
    }

    private static void putExtras(Intent intent, String extras) {
        // a comma starts a new pair only before "key=", so a value may be JSON
        for (String pair : extras.split(",(?=[\\w.]+=)")) {
            int eq = pair.indexOf('=');
            if (eq < 0) continue;
            String key = pair.substring(0, eq), value = pair.substring(eq + 1);
            if (value.startsWith("i:")) intent.putExtra(key, Integer.parseInt(value.substring(2)));
            else if (value.startsWith("b:")) intent.putExtra(key, Boolean.parseBoolean(value.substring(2)));
            else intent.putExtra(key, value);
        }
    }

    /** Lets the main looper run in real time, so that network and socket work completes. */
    private static void run(int seconds) throws InterruptedException {
        for (int i = 0; i < seconds * 10; i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
    }

    private static void show(String name, View root) throws Exception {
        if (root.getWidth() == 0) {
            root.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
            root.layout(0, 0, 720, 1280);
        }
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.WHITE);
        root.draw(canvas);
        File file = new File(System.getProperty("screens", "target/screens"), name + ".png");
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("== " + name + " (" + file + ")");
        printTexts(root);
    }

    private static void printTexts(View view) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) printTexts(group.getChildAt(i));
        }
    }
}

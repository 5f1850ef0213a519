package com.rensavia.rensavia.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.rensavia.rensavia.AppApplication;
import com.rensavia.rensavia.R;
import com.rensavia.rensavia.UserActions;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/** The live show: its AI disclaimer first, then a strategy's long and short picks from the bot topics. */
@RunWith(RobolectricTestRunner.class)
public class ActivityShowTest extends UserActions {

    @Test
    public void theAiDisclaimerThenAStrategysLongAndShortPicks() throws Exception {
        login(ADMIN, ADMIN_PASSWORD);
        // the screens the login started are passed over
        while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity() != null) continue;
        ActivityShow gated = open(ActivityShow.class, new Intent());
        Intent duty = awaitStarted(ActivityDuty.class);
        assertEquals(gated.getString(R.string.duty_title_ai), duty.getStringExtra("Title_String"));
        assertTrue(gated.isFinishing());
        tap(open(ActivityDuty.class, duty), "同意");
        assertFalse(AppApplication.preferences.getBoolean("duty_ai_lock", true));

        ActivityShow show = open(ActivityShow.class, awaitStarted(ActivityShow.class));
        assertFalse(show.isFinishing());
        tap(label(show.getWindow().getDecorView(), "快手傑克"));
        run(300);
        // strategy 1 (botShow.1): the stand-in's first long picks of the day
        waitFor("strategy 1's long picks", () -> !names(show.getWindow().getDecorView()).isEmpty());
        tap(label(show.getWindow().getDecorView(), "空"));
        run(300);
        waitFor("its short picks", () -> names(show.getWindow().getDecorView()).contains("鴻海"));
    }

    private static List<String> names(View root) {
        List<String> found = new ArrayList<>();
        if (root.getVisibility() != View.VISIBLE) return found;
        if (root.getId() == R.id.adpater_show_stock_name && ((TextView) root).getText().length() > 0) found.add(((TextView) root).getText().toString());
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) found.addAll(names(((ViewGroup) root).getChildAt(i)));
        }
        return found;
    }

    private static TextView label(View root, String text) {
        if (root instanceof TextView && ((TextView) root).getText().toString().contains(text)) return (TextView) root;
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                TextView found = label(((ViewGroup) root).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }
}

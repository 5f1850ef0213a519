package com.rensavia.rensavia.screen;

import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.rensavia.rensavia.R;
import com.rensavia.rensavia.UserActions;
import com.rensavia.rensavia.activity.ActivityHomePage;
import com.rensavia.rensavia.activity.ActivityPoolLog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/** The pools tab: the cloud feed's pool and touch-history topics, and the way to the pool log. */
@RunWith(RobolectricTestRunner.class)
public class PoolFragmentTest extends UserActions {

    @Test
    public void poolRowsAndTheirTouchHistoryFromTheCloudTopics() throws Exception {
        login(ADMIN, ADMIN_PASSWORD);
        ActivityHomePage home = open(ActivityHomePage.class, new Intent());
        tap(home, "股池");
        View pools = home.findViewById(R.id.pool_pool_view);
        waitFor("a stock the stand-in put in a pool", () -> !names(pools).isEmpty());
        String name = names(pools).get(0);
        assertTrue(texts(pools).stream().anyMatch(t -> t.matches("觸及:\\d\\d:\\d\\d:\\d\\d")));

        // the title's 紀錄 opens the touch history, which lists what entered the pools today
        tap(home, "紀錄");
        waitFor("the touch history", () -> texts(awaitDialog("觸及紀錄").getWindow().getDecorView()).stream().anyMatch(t -> t.contains(name)));
        awaitDialog("觸及紀錄").cancel();

        home.findViewById(R.id.pool_btn_log).performClick();
        awaitStarted(ActivityPoolLog.class);
    }

    private static List<String> names(View root) {
        List<String> found = new ArrayList<>();
        if (root.getVisibility() != View.VISIBLE) return found;
        if (root.getId() == R.id.adapter_pool_item_stockname) found.add(((TextView) root).getText().toString());
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) found.addAll(names(((ViewGroup) root).getChildAt(i)));
        }
        return found;
    }
}

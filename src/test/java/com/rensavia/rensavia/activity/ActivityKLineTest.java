package com.rensavia.rensavia.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.view.View;

import com.rensavia.rensavia.UserActions;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The favourites' index card: ActivityMarketIndex hands both indices to the K-line screen. */
@RunWith(RobolectricTestRunner.class)
public class ActivityKLineTest extends UserActions {

    @Before
    public void logIn() throws Exception {
        login(ADMIN, ADMIN_PASSWORD);
    }

    @Test
    public void stepsFromTheTaiexToTheOtcIndex() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent card = new Intent(app, ActivityMarketIndex.class).putExtra("page_id", "TWA00").putExtra("page_name", "加權指數");
        assertTrue(Robolectric.buildActivity(ActivityMarketIndex.class, card).setup().get().isFinishing());
        Intent intent = awaitStarted(ActivityKLine.class);
        assertEquals(ActivityKLine.class.getName(), intent.getComponent().getClassName());

        ActivityKLine kLine = Robolectric.buildActivity(ActivityKLine.class, intent).setup().windowFocusChanged(true).get();
        run(4000);
        View root = kLine.getWindow().getDecorView();
        assertNotNull(find(root, "加權指數 TWA00"));
        // the index's change against the previous close, from the stand-in's feed
        assertNotNull(findMatching(root, "[+-]?[0-9]+\\.[0-9]{2} \\([+-]?[0-9]+\\.[0-9]{2}%\\).*"));

        find(root, "Right").performClick();
        run(4000);
        assertNotNull(find(root, "櫃買指數 TWC00"));
    }
}

package com.rensavia.rensavia.object.listener;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ThrottledClickListenerTest {

    private int clicks;

    private ThrottledClickListener listener(int delayMs, Boolean fromStart) {
        return new ThrottledClickListener(RuntimeEnvironment.getApplication(), delayMs, fromStart) {
            @Override
            public void onDebouncedClick(View v) {
                clicks++;
            }
        };
    }

    @Test
    public void clicksInsideTheWindowAreDropped() throws Exception {
        View view = new View(RuntimeEnvironment.getApplication());
        ThrottledClickListener throttled = listener(200, false);
        throttled.onClick(view);
        throttled.onClick(view);
        assertEquals(1, clicks);
        Thread.sleep(250);
        throttled.onClick(view);
        assertEquals(2, clicks);
        // setLastClickTime(0) opens the window again at once
        throttled.setLastClickTime(0);
        throttled.onClick(view);
        assertEquals(3, clicks);
    }

    @Test
    public void aWindowStartedAtConstructionDropsTheFirstClick() {
        View view = new View(RuntimeEnvironment.getApplication());
        listener(1500, true).onClick(view);
        assertEquals(0, clicks);
    }
}

package com.rensavia.rensavia.screen;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;

import com.rensavia.rensavia.activity.ActivityHomePage;
import com.rensavia.rensavia.activity.MediaSession;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PushFragmentTest {

    @BeforeClass
    public static void startServers() {
        standin.StandInServer.start();
    }

    static void dump(View v, String ind) {
        System.out.println(ind + v.getClass().getSimpleName() + " " + v.getLeft() + "," + v.getTop() + " " + v.getWidth() + "x" + v.getHeight() + " vis=" + v.getVisibility()
                + (v instanceof android.widget.TextView ? " '" + ((android.widget.TextView) v).getText() + "'" : ""));
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) dump(((ViewGroup) v).getChildAt(i), ind + "  ");
    }

    @Test
    public void debug() throws Exception {
        MediaSession.app();
        assertTrue(MediaSession.login("admin", "admin1234"));
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ActivityHomePage.class).putExtra("push_type", 1);
        Activity home = Robolectric.buildActivity(ActivityHomePage.class, intent).setup().get();
        MediaSession.run(4000);
        dump(home.getWindow().getDecorView(), "");
    }
}

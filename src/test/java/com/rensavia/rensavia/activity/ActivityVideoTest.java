package com.rensavia.rensavia.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.view.View;

import com.rensavia.rensavia.R;
import com.rensavia.rensavia.UserActions;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Job 26: the video list as a new account sees it. */
@RunWith(RobolectricTestRunner.class)
public class ActivityVideoTest extends UserActions {

    @Test
    public void aNewAccountSeesTheVideosWithTheLockedOnesPriced() throws Exception {
        register();
        View root = Robolectric.buildActivity(ActivityVideo.class).setup().get().getWindow().getDecorView();
        View free = await(root, "K 線入門：認識四種價格");
        assertNotNull(free);
        assertEquals(View.GONE, row(free).findViewById(R.id.adapter_video_lock_layout).getVisibility());
        assertNotNull(find(root, "30枚解鎖"));
        assertNotNull(find(root, "20枚解鎖"));
        assertEquals("no delete for members", View.GONE, row(free).findViewById(R.id.adapter_video_btn_del).getVisibility());
        assertNull("no unopened filter", find(root, "預編"));
    }
}

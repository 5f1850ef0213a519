package com.rensavia.rensavia.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Application;
import android.content.Intent;
import android.view.View;


import com.rensavia.rensavia.R;
import com.rensavia.rensavia.UserActions;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Job 28: a post's YouTube link opens ActivityYoutube, which plays it on the YouTube stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ActivityYoutubeTest extends UserActions {

    @Test
    public void aPostsYoutubeLinkPlaysItsVideo() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        login("admin", "admin1234");
        View list = Robolectric.buildActivity(ActivityHomePage.class, new Intent(app, ActivityHomePage.class).putExtra("push_type", 2))
                .setup().get().getWindow().getDecorView();
        await(list, "編輯");
        View post = scrollTo(list, "會長解盤：電子權值股輪動，鴻海短線轉弱。");
        tap(row(post).findViewById(R.id.adapter_push_view_kk));
        Intent intent = awaitStarted(ActivityYoutube.class);
        assertEquals(ActivityYoutube.class.getName(), intent.getComponent().getClassName());
        assertEquals("dQw4w9WgXcQ", intent.getStringExtra("video_id"));

        View player = Robolectric.buildActivity(ActivityYoutube.class, intent).setup().get().getWindow().getDecorView();
        assertNotNull(await(player, "YouTube: dQw4w9WgXcQ"));
    }
}

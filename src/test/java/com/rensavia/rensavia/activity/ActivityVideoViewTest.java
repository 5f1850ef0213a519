package com.rensavia.rensavia.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Intent;
import android.view.View;

import com.rensavia.rensavia.R;
import com.rensavia.rensavia.UserActions;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Job 27: a free video from the list plays in ActivityVideoView from the stand-in's HLS. */
@RunWith(RobolectricTestRunner.class)
public class ActivityVideoViewTest extends UserActions {

    @Test
    public void aFreeVideoOpensThePlayerOnTheStandInsPlaylist() throws Exception {
        register();
        View list = Robolectric.buildActivity(ActivityVideo.class).setup().get().getWindow().getDecorView();
        tap(row(await(list, "K 線入門：認識四種價格")).findViewById(R.id.adapter_video_img));
        Intent intent = awaitStarted(ActivityVideoView.class);
        assertEquals("http://127.0.0.1:18080/learn/kline.m3u8", intent.getStringExtra("page_url"));

        ActivityVideoView player = Robolectric.buildActivity(ActivityVideoView.class, intent).setup().get();
        run(6000);
        System.out.println("player state " + player.player.getPlaybackState() + " error " + player.player.getPlayerError()
                + " duration " + player.player.getDuration() + " position " + player.player.getCurrentPosition()
                + " tracks " + player.player.getCurrentTrackGroups().length);
        assertEquals("http://127.0.0.1:18080/learn/kline.m3u8", player.player.getCurrentMediaItem().playbackProperties.uri.toString());
        assertNull(player.player.getPlayerError());
        assertEquals("the stand-in's two-second clip", 2000, player.player.getDuration());
    }
}

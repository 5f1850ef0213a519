package com.rensavia.rensavia.activity;

import static com.rensavia.rensavia.activity.MediaSession.await;
import static com.rensavia.rensavia.activity.MediaSession.awaitDialog;
import static com.rensavia.rensavia.activity.MediaSession.click;
import static com.rensavia.rensavia.activity.MediaSession.find;
import static com.rensavia.rensavia.activity.MediaSession.row;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.view.View;

import com.rensavia.rensavia.R;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The videos' point lock (ActivityVideo's bind): a video opens when its point is "0" or its isBuy
 * is "1", an admin sees all; PurchaseClickListener asks the balance before api_buy.
 */
@RunWith(RobolectricTestRunner.class)
public class VideoLockTest {

    @BeforeClass
    public static void startServers() {
        standin.StandInServer.start();
    }

    private static View videos() {
        return Robolectric.buildActivity(ActivityVideo.class).setup().get().getWindow().getDecorView();
    }

    @Test
    public void freeVideosPlayLockedOnesDoNotUntilBought() throws Exception {
        Application app = MediaSession.app();
        String account = MediaSession.register();
        standin.StandInServer.grantPoints(account, 20);
        View root = videos();
        View free = await(root, "K 線入門：認識四種價格", 10000);
        click(row(free).findViewById(R.id.adapter_video_img));
        assertEquals("point \"0\" plays", ActivityVideoView.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());

        View locked = row(find(root, "成交量與價量背離"));
        locked.findViewById(R.id.adapter_video_lock_layout).performClick();
        assertNull("the lock covers the thumbnail", shadowOf(app).getNextStartedActivity());

        click(find(locked, "20枚解鎖"));
        awaitDialog("是否確定購買？", 3000);
        click(find(MediaSession.dialog(), "確定"));
        MediaSession.run(4000);
        View bought = row(find(root, "成交量與價量背離"));
        assertEquals("isBuy \"1\" opens it", View.GONE, bought.findViewById(R.id.adapter_video_lock_layout).getVisibility());
        assertNotNull("the 30-point one stays locked", find(root, "30枚解鎖"));
    }

    @Test
    public void anAdminSeesEveryVideoOpenAndTheUnopenedOnes() throws Exception {
        MediaSession.app();
        MediaSession.login("admin", "admin1234");
        View root = videos();
        View paid = await(root, "電池值與碼表怎麼看", 10000);
        assertNotNull(paid);
        assertEquals(View.GONE, row(paid).findViewById(R.id.adapter_video_lock_layout).getVisibility());
        assertEquals(View.VISIBLE, row(paid).findViewById(R.id.adapter_video_btn_del).getVisibility());
        click(find(root, "預編"));
        assertNotNull(await(root, "（未公開）股池進出場實戰", 10000));
    }

    @Test
    public void aPurchaseWithoutEnoughPointsIsRefused() throws Exception {
        MediaSession.app();
        String account = MediaSession.register();
        standin.StandInServer.grantPoints(account, 20);
        View root = videos();
        click(await(root, "30枚解鎖", 10000));
        awaitDialog("是否確定購買？", 3000);
        click(find(MediaSession.dialog(), "確定"));
        assertNotNull(awaitDialog("金幣不足", 5000));
        assertNotNull("still locked", find(root, "30枚解鎖"));
    }
}

package com.rensavia.rensavia.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.view.View;

import com.rensavia.rensavia.R;
import com.rensavia.rensavia.UserActions;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The videos' point lock (ActivityVideo's bind): a video opens when its point is "0" or its isBuy
 * is "1", an admin sees all; PurchaseClickListener asks the balance before api_buy.
 */
@RunWith(RobolectricTestRunner.class)
public class VideoLockTest extends UserActions {

    private static View videos() {
        return Robolectric.buildActivity(ActivityVideo.class).setup().get().getWindow().getDecorView();
    }

    @Test
    public void freeVideosPlayLockedOnesDoNotUntilBought() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        String account = register()[0];
        standin.StandInServer.grantPoints(account, 20);
        View root = videos();
        View free = await(root, "K 線入門：認識四種價格");
        tap(row(free).findViewById(R.id.adapter_video_img));
        assertEquals("point \"0\" plays", ActivityVideoView.class.getName(), awaitStarted(ActivityVideoView.class).getComponent().getClassName());

        View locked = row(find(root, "成交量與價量背離"));
        locked.findViewById(R.id.adapter_video_lock_layout).performClick();
        assertNull("the lock covers the thumbnail", shadowOf(app).getNextStartedActivity());

        tap(locked, "20枚解鎖");
        awaitDialog("是否確定購買？");
        tap(dialog("確定"), "確定");
        run(4000);
        View bought = row(find(root, "成交量與價量背離"));
        assertEquals("isBuy \"1\" opens it", View.GONE, bought.findViewById(R.id.adapter_video_lock_layout).getVisibility());
        assertNotNull("the 30-point one stays locked", find(root, "30枚解鎖"));
    }

    @Test
    public void anAdminSeesEveryVideoOpenAndTheUnopenedOnes() throws Exception {
        login("admin", "admin1234");
        View root = videos();
        View paid = await(root, "電池值與碼表怎麼看");
        assertNotNull(paid);
        assertEquals(View.GONE, row(paid).findViewById(R.id.adapter_video_lock_layout).getVisibility());
        assertEquals(View.VISIBLE, row(paid).findViewById(R.id.adapter_video_btn_del).getVisibility());
        tap(root, "預編");
        assertNotNull(await(root, "（未公開）股池進出場實戰"));
    }

    @Test
    public void aPurchaseWithoutEnoughPointsIsRefused() throws Exception {
        String account = register()[0];
        standin.StandInServer.grantPoints(account, 20);
        View root = videos();
        tap(await(root, "30枚解鎖"));
        awaitDialog("是否確定購買？");
        tap(dialog("確定"), "確定");
        assertNotNull(awaitDialog("金幣不足"));
        assertNotNull("still locked", find(root, "30枚解鎖"));
    }
}

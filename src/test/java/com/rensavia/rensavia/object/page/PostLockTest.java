package com.rensavia.rensavia.object.page;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.view.View;


import com.rensavia.rensavia.R;
import com.rensavia.rensavia.UserActions;
import com.rensavia.rensavia.activity.ActivityHomePage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The posts' point lock (PushListView's bind): a post shows when its point is "0" or its isBuy is
 * "1", and an admin sees every post; BuyClickListener asks the balance before api_buy, which the
 * stand-in refuses without the points.
 */
@RunWith(RobolectricTestRunner.class)
public class PostLockTest extends UserActions {

    private static final String PAID = "會員限定：台積電盤中大單動向與支撐價位。";
    private static final String FREE = "盤中快訊：聯發科量增突破前高，附上日線與量能圖。";

    private static View openSession2(Application app) {
        return Robolectric.buildActivity(ActivityHomePage.class, new Intent(app, ActivityHomePage.class).putExtra("push_type", 2))
                .setup().get().getWindow().getDecorView();
    }

    /** The post's text shows in its content (not the lock's mask) only when the post is open. */
    private static boolean open(View root, String text) {
        View found = scrollTo(root, text);
        return found != null && ((View) found.getParent()).getId() == R.id.adapter_push_view_contentlayout;
    }

    @Test
    public void freePostsShowPaidOnesOpenOnceBoughtAndStayBought() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        String account = register()[0];
        standin.StandInServer.grantPoints(account, 30);
        View root = openSession2(app);
        View lock = await(root, "30枚解鎖");
        assertNotNull(lock);
        assertTrue("point \"0\" shows", open(root, FREE));
        assertTrue(!open(root, PAID));

        tap(scrollTo(root, "30枚解鎖"));
        assertNotNull("the balance is asked first", awaitDialog("您有30枚金幣，\n是否要購買此項目並扣30枚？"));
        tap(dialog("確定"), "確定");
        run(3000);
        assertTrue("bought: isBuy \"1\" opens it", open(root, PAID));

        // the server keeps the purchase: a new list has the post open
        View again = openSession2(app);
        assertNotNull(await(again, FREE));
        assertTrue(open(again, PAID));
    }

    @Test
    public void anAdminSeesEveryPostOpenWithItsButtonsAndTheUnopenedList() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        login("admin", "admin1234");
        View root = openSession2(app);
        assertNotNull(await(root, "編輯"));
        assertTrue(open(root, PAID));
        assertNull(find(root, "30枚解鎖"));

        tap(root, "預編");
        assertNotNull("the not-open list", await(root, "（預編）下週法說會行事曆整理。"));
    }

    @Test
    public void aPurchaseWithoutThePointsIsRefused() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        String account = register()[0];
        View root = openSession2(app);
        tap(await(root, "30枚解鎖"));
        assertNotNull("no points: the app refuses", awaitDialog("金幣不足"));
        tap(dialog("確定"), "確定");

        // the points go between the balance check and the purchase: the stand-in refuses api_buy
        standin.StandInServer.grantPoints(account, 30);
        run(1600);
        tap(scrollTo(root, "30枚解鎖"));
        assertNotNull(awaitDialog("您有30枚金幣，\n是否要購買此項目並扣30枚？"));
        standin.StandInServer.grantPoints(account, -30);
        tap(dialog("確定"), "確定");
        assertNotNull("the stand-in's refusal shows", awaitDialog("點數不足，目前點數 0 點"));
        assertEquals(false, open(root, PAID));
        assertNotNull(scrollTo(root, "30枚解鎖"));
    }
}

package com.rensavia.rensavia.screen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.app.Application;
import android.content.Intent;
import android.view.View;


import com.rensavia.rensavia.UserActions;
import com.rensavia.rensavia.activity.ActivityHomePage;
import com.rensavia.rensavia.activity.ActivityStockInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Job 14: the chairman's posts (會長 tab) as a new account sees them. */
@RunWith(RobolectricTestRunner.class)
public class PushFragmentTest extends UserActions {

    @Test
    public void aNewAccountSeesTheSessionsPostsTheLockedOnePricedAndAStockLink() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        register();
        // a push of type 2 (盤中) opens the 會長 tab on that session's list
        View root = Robolectric.buildActivity(ActivityHomePage.class, new Intent(app, ActivityHomePage.class).putExtra("push_type", 2))
                .setup().get().getWindow().getDecorView();

        View lock = await(root, "30枚解鎖");
        assertNotNull("the paid post shows its price", lock);
        assertNull("no admin buttons", find(row(lock), "編輯"));
        View free = scrollTo(root, "盤中快訊：聯發科量增突破前高，附上日線與量能圖。");
        assertNotNull("the free post shows its text", free);

        tap(row(free), "→ 個股資訊");
        Intent stock = awaitStarted(ActivityStockInfo.class);
        assertEquals(ActivityStockInfo.class.getName(), stock.getComponent().getClassName());
        assertEquals("聯發科 2454", stock.getStringExtra("Stock_Info"));
    }
}

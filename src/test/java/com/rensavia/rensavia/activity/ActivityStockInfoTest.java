package com.rensavia.rensavia.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.rensavia.rensavia.AppApplication;
import com.rensavia.rensavia.R;
import com.rensavia.rensavia.UserActions;
import com.rensavia.rensavia.object.stock.StockInfoView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import io.reactivex.disposables.CompositeDisposable;

/** Stock detail as a favourites row opens it: the row's stock with its group to step through. */
@RunWith(RobolectricTestRunner.class)
public class ActivityStockInfoTest extends UserActions {

    @Before
    public void logIn() throws Exception {
        login(ADMIN, ADMIN_PASSWORD);
    }

    @Test
    public void showsTheQuoteStepsToTheNextStockAndLeadsToAddAndOrder() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        AppApplication.preferences.edit().putBoolean("capital_order_enable", true).commit();
        Intent intent = new Intent(app, ActivityStockInfo.class)
                .putExtra("Stock_Info", "台積電 2330")
                .putExtra("page_id", "0")
                .putExtra("page_category", "[{\"stockNo\":\"2330\",\"stockName\":\"台積電\"},{\"stockNo\":\"2317\",\"stockName\":\"鴻海\"}]");
        ActivityController<ActivityStockInfo> screen = Robolectric.buildActivity(ActivityStockInfo.class, intent).setup().windowFocusChanged(true);
        ActivityStockInfo activity = screen.get();
        run(5000);
        View root = activity.getWindow().getDecorView();
        StockInfoView info = activity.findViewById(R.id.stock_info_stock_info_view);

        // the title, with a pool mark after it while the stock is in a pool
        assertNotNull(findMatching(root, "台積電 2330.*"));
        // the quote from the stand-in's feed is on screen, with the stock's industry
        assertEquals("2330", info.views.stockPrice.symbol);
        assertNotNull(find(root, info.views.stockPrice.price));
        assertNotNull(find(root, "半導體業"));

        find(root, "Right").performClick();
        run(4000);
        assertNotNull(findMatching(root, "鴻海 2317.*"));
        assertEquals("2317", info.views.stockPrice.symbol);
        // the stand-in lists an attention warning for 2317
        assertNotNull(find(root, "警\n示"));

        addButton(root).performClick();
        Intent add = awaitStarted(ActivityStockAdd.class);
        assertEquals(ActivityStockAdd.class.getName(), add.getComponent().getClassName());
        assertEquals("2317 鴻海", add.getStringExtra("Stock_Info"));

        find(root, "下單").performClick();
        Intent order = shadowOf(app).getNextStartedActivity();
        assertEquals(ActivityOrder.class.getName(), order.getComponent().getClassName());
        assertEquals("2317", order.getStringExtra("page_id"));
        assertEquals("鴻海", order.getStringExtra("page_name"));

        // back from the order screen, the two pool histories are followed again
        screen.pause().resume();
        assertEquals(2, ((CompositeDisposable) field(activity, "subscriptions")).size());
    }

    /** The title's "+" image. */
    private static View addButton(View view) {
        if (view instanceof ImageView && ((ImageView) view).getDrawable() != null
                && shadowOf(((ImageView) view).getDrawable()).getCreatedFromResId() == R.mipmap.icon_add) return view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = addButton(((ViewGroup) view).getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }
}

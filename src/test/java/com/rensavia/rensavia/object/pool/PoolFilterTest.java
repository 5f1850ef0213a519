package com.rensavia.rensavia.object.pool;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.rensavia.rensavia.R;
import com.rensavia.rensavia.UserActions;
import com.rensavia.rensavia.activity.ActivityHomePage;
import com.rensavia.rensavia.domain.ItemSocket;
import com.rensavia.rensavia.domain.ItemStockPool;
import com.rensavia.rensavia.utils.LearnerUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/**
 * The pool filtering (PoolController.matchesFilter as the pool tab applies it): a price range
 * needs the stock's live quote within its bounds, and every bit of the funnel's mask must hold.
 */
@RunWith(RobolectricTestRunner.class)
public class PoolFilterTest extends UserActions {

    @Test
    public void priceRangesAndFunnelMasksDecideTheRowsShown() throws Exception {
        login(ADMIN, ADMIN_PASSWORD);
        ActivityHomePage home = open(ActivityHomePage.class, new Intent());
        tap(home, "股池");
        PoolView pools = home.findViewById(R.id.pool_pool_view);
        waitFor("a stock the stand-in put in a pool", () -> !shown(pools).isEmpty());
        String stockNo = shown(pools).get(0);
        PoolController controller = (PoolController) field(pools, "controller");
        ItemSocket quote = controller.socketManager.getSocket(stockNo);
        waitFor("its quote", () -> LearnerUtils.isFloat(quote.price) && Float.parseFloat(quote.price) > 0 && quote.rate != null);
        ItemStockPool listed = new ItemStockPool();
        listed.stockNo = stockNo;
        ItemStockPool unquoted = new ItemStockPool();
        unquoted.stockNo = "9999";

        // the stand-in's pools hold its dearest stocks first: quoted above 250, 超高 only
        assertTrue(Float.parseFloat(quote.price) > 250);
        tap(tab(home, "超高"));
        assertTrue(pools.matchesPool(listed));
        for (String other : new String[]{"高價", "中價", "低價"}) {
            tap(tab(home, other));
            assertFalse(other, pools.matchesPool(listed));
        }
        // every stand-in stock is quoted above 50: nothing is 低價
        waitFor("the lists emptied under 低價", () -> shown(pools).isEmpty());
        // a stock with no quote matches no range, and any stock matches 全部
        assertFalse(pools.matchesPool(unquoted));
        pools.setPriceFilter(PoolController.PriceRange.All);
        assertTrue(pools.matchesPool(unquoted));

        // the funnel: 漲幅5%以上 is bit 2, a rise of more than 5% by the live quote
        ((View) field(home.findViewById(R.id.pool_title_view), "filterIcon")).performClick();
        Dialog funnel = awaitDialog("多方股池過篩");
        tap(funnel, "漲幅5%以上");
        tap(funnel, "確定");
        assertEquals(2, pools.getFilterType());
        assertEquals(rate(quote) > 5, pools.matchesPool(listed));
        waitFor("only rows up by 5%", () -> shown(pools).stream().allMatch(no -> rate(controller.socketManager.getSocket(no)) > 5));
        // 全部 clears the other rows: mask 0, only the price range applies
        ((View) field(home.findViewById(R.id.pool_title_view), "filterIcon")).performClick();
        funnel = awaitDialog("多方股池過篩");
        tap(funnel, "全部");
        tap(funnel, "確定");
        assertEquals(0, pools.getFilterType());
        assertTrue(pools.matchesPool(listed));

        // the short side asks for a fall of 5% on the same bit
        tap(home, "空方");
        ((View) field(home.findViewById(R.id.pool_title_view), "filterIcon")).performClick();
        funnel = awaitDialog("空方股池過篩");
        tap(funnel, "跌幅5%以上");
        tap(funnel, "確定");
        assertEquals(2, pools.getFilterType());
        assertEquals(rate(quote) < -5, pools.matchesPool(listed));
    }

    private static float rate(ItemSocket quote) {
        return Float.parseFloat(quote.rate.replace("%", ""));
    }

    /** The stock numbers of the pool rows on screen. */
    private static List<String> shown(View root) {
        List<String> found = new ArrayList<>();
        if (root.getVisibility() != View.VISIBLE) return found;
        if (root.getId() == R.id.adapter_pool_item_stockid) found.add(((TextView) root).getText().toString());
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) found.addAll(shown(((ViewGroup) root).getChildAt(i)));
        }
        return found;
    }

    /** A price tab, which takes a finger's touches. */
    private static View tab(ActivityHomePage home, String label) {
        return find(home.findViewById(R.id.pool_price_bar_layout), label);
    }
}

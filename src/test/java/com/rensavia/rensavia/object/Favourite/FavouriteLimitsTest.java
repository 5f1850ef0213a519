package com.rensavia.rensavia.object.Favourite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;

import com.rensavia.rensavia.AppApplication;
import com.rensavia.rensavia.R;
import com.rensavia.rensavia.UserActions;
import com.rensavia.rensavia.activity.ActivityHomePage;
import com.rensavia.rensavia.activity.ActivityStockAdd;
import com.rensavia.rensavia.domain.ItemGroupPool;
import com.rensavia.rensavia.domain.StockItem;
import com.rensavia.rensavia.utils.LearnerUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * The favourites limits the code checks, for a member who is not an admin: at most
 * LearnerUtils.maxWarnCount groups (10 after the admin query says no), and 35 stocks a group;
 * a stock taken out again in edit mode.
 */
@RunWith(RobolectricTestRunner.class)
public class FavouriteLimitsTest extends UserActions {

    @Test
    public void tenGroupsAndThirtyFiveStocksAGroup() throws Exception {
        login(registerVerified(), PASSWORD);
        waitFor("the login", () -> !AppApplication.preferences.getString("member_token", "").isEmpty());
        LearnerUtils.maxWarnCount = 15;
        ActivityHomePage home = open(ActivityHomePage.class, new Intent());
        waitFor("the admin query", () -> LearnerUtils.maxWarnCount == 10);

        // nine groups on the stand-in, the first holding 34 stocks
        AppApplication.groupPoolList = new ArrayList<>();
        for (int g = 1; g <= 9; g++) {
            ItemGroupPool group = new ItemGroupPool();
            group.groupName = "組" + g;
            for (int s = 0; g == 1 && s < 34; s++) group.stocks.add(new StockItem().set(String.valueOf(9100 + s), "股" + s));
            AppApplication.groupPoolList.add(group);
        }
        AtomicBoolean stored = new AtomicBoolean();
        LearnerUtils.uploadFavouritePools(home, AppApplication.preferences.getString("member_token", ""), (result, manager) -> stored.set(true));
        waitFor("the groups stored", stored::get);

        tap(home, "自選");
        FavouriteView favourites = home.findViewById(R.id.favourite_favourite_view);
        waitFor("the nine groups", () -> favourites.pools.size() == 9 && favourites.savedPoolsJson != null);
        run(500);
        ((View) field(home.findViewById(R.id.favourite_title_view), "penIcon")).performClick();

        // a tenth group is allowed
        favourites.addButton.performClick();
        awaitDialog("新增群組").findViewById(R.id.favourite_add_group).performClick();
        ((EditText) awaitDialog("新增群組").findViewById(R.id.inputEditText)).setText("組10");
        tap(dialog("新增群組"), "確定");
        awaitDialog("新增完成").findViewById(R.id.confirmRightButton).performClick();
        waitFor("ten groups", () -> favourites.pools.size() == 10);
        // an eleventh is refused
        favourites.addButton.performClick();
        awaitDialog("新增群組").findViewById(R.id.favourite_add_group).performClick();
        awaitDialog(home.getString(R.string.alert_group_full));

        // the 35th stock fills 組1: it is unchecked and marked full, and stays so
        awaitDialog("新增個股").findViewById(R.id.favourite_add_stock).performClick();
        ActivityStockAdd add = open(ActivityStockAdd.class, awaitStarted(ActivityStockAdd.class));
        type(add, "輸入股票名稱或代碼", "2330 台積電");
        ListView groups = find(add, ListView.class);
        waitFor("the ten groups", () -> groups.getChildCount() >= 1 && texts(groups.getChildAt(0)).contains("組1"));
        assertNull(dialog("自選股數已達上限35檔！"));
        groups.performItemClick(groups.getChildAt(0), 0, 0);
        add.findViewById(R.id.stock_add_btnfinal).performClick();
        waitFor("組1 full", () -> AppApplication.groupPoolList.get(0).stocks.size() == 35 && texts(groups.getChildAt(0)).contains("滿載"));
        groups.performItemClick(groups.getChildAt(0), 0, 0);
        add.findViewById(R.id.stock_add_btnfinal).performClick();
        run(1000);
        assertEquals(35, AppApplication.groupPoolList.get(0).stocks.size());

        // back on the favourites, in edit mode a tap on a stock takes it out; 完成 commits the group at 34
        add.finish();
        favourites.reloadPools();
        waitFor("組1 as the stand-in keeps it", () -> favourites.pools.get(0).stocks.size() == 35);
        ((View) field(home.findViewById(R.id.favourite_title_view), "penIcon")).performClick();
        waitFor("組1's rows", () -> row(favourites.recycler, "股0") != null);
        row(favourites.recycler, "股0").performClick();
        tap(home, "完成");
        run(2000);
        favourites.reloadPools();
        waitFor("組1 back at 34", () -> favourites.pools.get(0).stocks.size() == 34);
    }

    /** The clickable row that shows a stock name starting with this text. */
    private static View row(View root, String name) {
        if (root instanceof android.widget.TextView && ((android.widget.TextView) root).getText().toString().startsWith(name)) {
            View row = root;
            while (!row.isClickable() && row.getParent() instanceof View) row = (View) row.getParent();
            return row;
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View found = row(((ViewGroup) root).getChildAt(i), name);
                if (found != null) return found;
            }
        }
        return null;
    }
}

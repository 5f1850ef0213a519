package com.rensavia.rensavia.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.rensavia.rensavia.AppApplication;
import com.rensavia.rensavia.UserActions;
import com.rensavia.rensavia.domain.ItemGroupPool;
import com.rensavia.rensavia.domain.StockItem;
import com.rensavia.rensavia.utils.LearnerUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

/** "+" on the stock detail: the stock ("no name") goes into the groups the member picks. */
@RunWith(RobolectricTestRunner.class)
public class ActivityStockAddTest extends UserActions {

    @Before
    public void logIn() throws Exception {
        login(ADMIN, ADMIN_PASSWORD);
    }

    @Test
    public void addsTheStockToTheChosenGroup() throws Exception {
        ActivityStockAdd add = open("2454 聯發科");
        // the seeded groups: 半導體 holds 2454 already, ETF does not
        assertEquals(View.VISIBLE, joinedLabel(add, "半導體").getVisibility());
        assertEquals(View.GONE, joinedLabel(add, "ETF").getVisibility());
        String before = new Gson().toJson(AppApplication.groupPoolList);

        tap(add, "ETF");
        find(add.getWindow().getDecorView(), "完成").performClick();
        run(3000);
        assertTrue(add.isFinishing());

        // the server keeps it: a second visit shows both groups holding the stock
        ActivityStockAdd again = open("2454 聯發科");
        assertEquals(View.VISIBLE, joinedLabel(again, "ETF").getVisibility());

        // the seeded groups back as they were, through the app's own upload
        AppApplication.groupPoolList = new Gson().fromJson(before, new TypeToken<List<ItemGroupPool>>() {
        }.getType());
        LearnerUtils.uploadFavouritePools(again, AppApplication.preferences.getString("member_token", ""), (r, m) -> {
        });
        run(1000);
    }

    @Test
    public void aRefusedAddLeavesTheGroupsAsTheyWere() throws Exception {
        ActivityStockAdd add = open("2454 聯發科");
        tap(add, "ETF");
        // the server refuses a token that it does not know
        AppApplication.preferences.edit().putString("member_token", "stale").commit();
        find(add.getWindow().getDecorView(), "完成").performClick();
        run(3000);
        assertTrue(group("ETF").stocks.stream().noneMatch(s -> "2454".equals(s.stockNo)));
    }

    @Test
    public void aFullGroupCannotBeChosen() throws Exception {
        ActivityStockAdd add = open("2454 聯發科");
        // a group of 35 stocks, as the server could give it
        List<StockItem> etf = group("ETF").stocks;
        for (int i = etf.size(); i < 35; i++) etf.add(new StockItem().set(String.valueOf(1100 + i), "股" + i));
        // any edit of the stock field redraws the rows
        TextView input = (TextView) find(add.getWindow().getDecorView(), "2454 聯發科");
        input.setText("2454 聯發科");
        run(500);

        TextView label = joinedLabel(add, "ETF");
        assertEquals(View.VISIBLE, label.getVisibility());
        assertEquals("滿載", label.getText().toString());
        tap(add, "ETF");
        find(add.getWindow().getDecorView(), "完成").performClick();
        run(2000);
        // nothing was chosen: the member is asked to pick a group and the screen stays
        assertNotNull(dialog("請選擇要加入的群組"));
        assertFalse(add.isFinishing());
    }

    private static ActivityStockAdd open(String stockInfo) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ActivityStockAdd.class).putExtra("Stock_Info", stockInfo);
        ActivityStockAdd add = Robolectric.buildActivity(ActivityStockAdd.class, intent).setup().get();
        run(3000);
        return add;
    }

    private static ItemGroupPool group(String name) {
        for (ItemGroupPool g : AppApplication.groupPoolList) if (name.equals(g.groupName)) return g;
        return null;
    }

    private static View row(ActivityStockAdd add, String group) {
        View v = find(add.getWindow().getDecorView(), group);
        while (!(v.getParent() instanceof ListView)) v = (View) v.getParent();
        return v;
    }

    private static TextView joinedLabel(ActivityStockAdd add, String group) {
        ViewGroup row = (ViewGroup) row(add, group);
        return row.findViewById(com.rensavia.rensavia.R.id.adapter_stock_group_add_txt_joined);
    }
}

package com.rensavia.rensavia.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.View;

import com.rensavia.rensavia.AppApplication;
import com.rensavia.rensavia.UserActions;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** What the stock screens do when the stand-in's answer is empty: a new member has no favourites. */
@RunWith(RobolectricTestRunner.class)
public class EmptyAnswerTest extends UserActions {

    @Before
    public void registerNewMember() throws Exception {
        register();
    }

    @Test
    public void addToWatchListAsksForAGroupFirstAndCloses() throws Exception {
        ActivityStockAdd add = Robolectric.buildActivity(ActivityStockAdd.class,
                new android.content.Intent().putExtra("Stock_Info", "2330 台積電")).setup().get();
        run(3000);
        assertEquals(0, AppApplication.groupPoolList.size());
        Dialog dialog = dialog("請先新增群組");
        assertNotNull(dialog);
        find(dialog, "確定").performClick();
        assertTrue(add.isFinishing());
    }

    @Test
    public void snipingCheckFindsNoFavouriteInThePools() throws Exception {
        ActivityAwp awp = Robolectric.buildActivity(ActivityAwp.class).setup().get();
        run(5000);
        View root = awp.getWindow().getDecorView();
        assertNotNull(find(root, "您的自選沒有符合股池的標的"));
        // shown and favourite counts
        assertNotNull(findMatching(root, ".*0/0"));
    }
}

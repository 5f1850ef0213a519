package com.rensavia.rensavia.object.Favourite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.rensavia.rensavia.AppApplication;
import com.rensavia.rensavia.R;
import com.rensavia.rensavia.UserActions;
import com.rensavia.rensavia.activity.ActivityHomePage;
import com.rensavia.rensavia.activity.ActivityStockInfo;
import com.rensavia.rensavia.domain.ItemGroupPool;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/** The favourites tab: the stand-in's groups with live quotes, the search, and group edits committed to the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class FavouriteViewTest extends UserActions {

    @Test
    public void showsTheAdminsGroupsWithLiveQuotesAndSearchesAStock() throws Exception {
        login(ADMIN, ADMIN_PASSWORD);
        ActivityHomePage home = open(ActivityHomePage.class, new Intent());
        tap(home, "自選");
        FavouriteView favourites = home.findViewById(R.id.favourite_favourite_view);
        // the admin's groups as stubs/server/data/app.json seeds them, the first one's rows quoted over STOMP
        waitFor("the groups and quotes", () -> texts(favourites).containsAll(List.of("半導體", "ETF"))
                && row(favourites, "台積電2330") != null && texts(row(favourites, "台積電2330")).stream().anyMatch(t -> t.matches("\\d+\\.\\d\\d")));
        waitFor("the TWSE index", () -> favourites.twseLabel.getText().toString().matches("(?s)\\d+\\.\\d+\\n.*%.*"));
        assertTrue(row(favourites, "聯發科2454") != null);

        touch(label(favourites.subHeader, "ETF"), 0.5f);
        waitFor("the ETF group", () -> row(favourites, "元大台灣500050") != null);

        // the funnel: its filters, one of them the day's long pool entries from the cloud feed
        favourites.filterTab.performClick();
        waitFor("the funnel's filters", () -> texts(favourites.filterList).contains("大學堂股池一覽 - 多方"));
        tap(home, "大學堂股池一覽 - 多方");
        waitFor("the long pool entries", () -> texts(favourites.filterList).stream().anyMatch(t -> t.matches("觸及:\\d\\d:\\d\\d:\\d\\d")));
        favourites.trendTab.performClick();

        ((View) field(home.findViewById(R.id.favourite_title_view), "searchIcon")).performClick();
        Dialog search = awaitDialog("查詢個股");
        type(search, "請輸入個股名稱", "2330 台積電");
        tap(search, "查詢");
        assertEquals("台積電 2330", awaitStarted(ActivityStockInfo.class).getStringExtra("Stock_Info"));
    }

    @Test
    public void addsRenamesAndDeletesGroupsAndCommitsThem() throws Exception {
        String account = registerVerified();
        login(account, PASSWORD);
        waitFor("the login", () -> !AppApplication.preferences.getString("member_token", "").isEmpty());
        ActivityHomePage home = open(ActivityHomePage.class, new Intent());
        tap(home, "自選");
        FavouriteView favourites = home.findViewById(R.id.favourite_favourite_view);
        // a new account has no groups: the app commits its default group and offers the add-stock page
        awaitDialog("是否前往新增個股頁 ?").findViewById(R.id.confirmRightButton).performClick();
        waitFor("the default group", () -> names(favourites).equals(List.of("大學堂自選股群")));

        ((View) field(home.findViewById(R.id.favourite_title_view), "penIcon")).performClick();
        favourites.addButton.performClick();
        awaitDialog("新增群組").findViewById(R.id.favourite_add_group).performClick();
        Dialog name = awaitDialog("新增群組");
        type(name, "請輸入群組名稱", "長線");
        tap(name, "確定");
        awaitDialog("新增完成").findViewById(R.id.confirmRightButton).performClick();
        waitFor("the group the stand-in stored", () -> names(favourites).equals(List.of("大學堂自選股群", "長線")));

        // in edit mode a tap selects a group, a tap on the focused one renames it, one at its right end deletes it
        waitFor("its tab", () -> label(favourites.subHeader, "長線") != null);
        touch(label(favourites.subHeader, "長線"), 0.3f);
        touch(label(favourites.subHeader, "長線"), 0.3f);
        Dialog rename = awaitDialog("請修改群組名稱");
        ((EditText) find(rename, "長線")).setText("長線觀察");
        tap(rename, "確定");
        touch(label(favourites.subHeader, "大學堂自選股群"), 0.99f);
        tap(awaitDialog("確定刪除？"), "確定");
        assertEquals(List.of("長線觀察"), names(favourites));
        tap(home, "完成");

        // what the stand-in keeps now
        run(2000);
        favourites.reloadPools();
        waitFor("the committed groups", () -> names(favourites).equals(List.of("長線觀察")));
    }

    private static List<String> names(FavouriteView favourites) {
        List<String> names = new ArrayList<>();
        for (ItemGroupPool pool : favourites.pools) names.add(pool.groupName);
        return names;
    }

    /** The list row whose stock name label starts with this text. */
    private static View row(FavouriteView favourites, String name) {
        for (int i = 0; i < favourites.recycler.getChildCount(); i++) {
            View row = favourites.recycler.getChildAt(i);
            for (String text : texts(row)) if (text.startsWith(name)) return row;
        }
        return null;
    }

    private static TextView label(View root, String prefix) {
        if (root instanceof TextView && ((TextView) root).getText().toString().startsWith(prefix)) return (TextView) root;
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                TextView found = label(((ViewGroup) root).getChildAt(i), prefix);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** A finger's tap at this fraction of the view's width. */
    private static void touch(View view, float across) {
        long now = SystemClock.uptimeMillis();
        float x = view.getWidth() * across - (across > 0.9f ? 1 : 0), y = view.getHeight() / 2f;
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        run(300);
    }
}

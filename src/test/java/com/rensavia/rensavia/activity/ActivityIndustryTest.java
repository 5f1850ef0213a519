package com.rensavia.rensavia.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.view.View;

import com.rensavia.rensavia.R;
import com.rensavia.rensavia.UserActions;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The industry browser from 研究: topics, their sub-industries, their stocks, a stock's detail. */
@RunWith(RobolectricTestRunner.class)
public class ActivityIndustryTest extends UserActions {

    @Before
    public void logIn() throws Exception {
        login(ADMIN, ADMIN_PASSWORD);
    }

    @Test
    public void browsesFromATopicToAStock() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Activity topics = open(new Intent(app, ActivityIndustry.class));
        // the stand-in's first level, with the rate of each topic's price-weighted index
        assertNotNull(find(topics, "ETF"));
        // the title's search opens the search bar; 取消 closes it again
        ((View) field(topics.findViewById(R.id.industry_title_view), "searchIcon")).performClick();
        topics.findViewById(R.id.search_bar_edt_search).requestFocus();
        tap(topics, "取消");
        assertEquals(View.VISIBLE, topics.findViewById(R.id.industry_button_bar).getVisibility());
        tap(topics, "電子工業");

        Intent sortIntent = awaitStarted(ActivityIndustrySort.class);
        assertEquals(ActivityIndustrySort.class.getName(), sortIntent.getComponent().getClassName());
        assertEquals("1", sortIntent.getStringExtra("Industry_Id"));
        Activity sort = open(sortIntent);
        assertNotNull(find(sort, "其他電子業"));
        tap(sort, "半導體業");

        Intent thirdIntent = awaitStarted(ActivityIndustryThird.class);
        assertEquals(ActivityIndustryThird.class.getName(), thirdIntent.getComponent().getClassName());
        assertEquals("11", thirdIntent.getStringExtra("Sort_Id"));
        Activity third = open(thirdIntent);
        assertNotNull(find(third, "聯發科 2454"));
        tap(third, "台積電 2330");

        Intent stock = awaitStarted(ActivityStockInfo.class);
        assertEquals(ActivityStockInfo.class.getName(), stock.getComponent().getClassName());
        assertEquals("台積電 2330", stock.getStringExtra("Stock_Info"));
    }

    @Test
    public void risingTopicsAndAnIndustryTagsStocks() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Activity rising = open(new Intent(app, ActivityIndustryDetail.class).putExtra("DETAIL_TYPE", "漲幅"));
        View root = rising.getWindow().getDecorView();
        assertNotNull(find(root, "電子工業"));
        assertNotNull(findMatching(root, "[0-9]+\\.[0-9]{2}%"));

        // IndustryView's tag on the stock detail opens the industry's stocks
        Activity industry = open(new Intent(app, ActivityNewIndustry.class).putExtra("page_id", "11").putExtra("page_name", "半導體業"));
        root = industry.getWindow().getDecorView();
        assertNotNull(find(root, "半導體業"));
        assertNotNull(findMatching(root, ".*台積電.*"));
        assertNotNull(findMatching(root, ".*聯發科.*"));
    }

    private static Activity open(Intent intent) {
        Class<? extends Activity> type;
        try {
            type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
        Activity activity = Robolectric.buildActivity(type, intent).setup().windowFocusChanged(true).get();
        run(3000);
        return activity;
    }
}

package com.rensavia.rensavia.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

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

/** Research reports from 研究: the list, a report with its stocks, its picture in the web page. */
@RunWith(RobolectricTestRunner.class)
public class ActivityResearchPageTest extends UserActions {

    @Before
    public void logIn() throws Exception {
        login(ADMIN, ADMIN_PASSWORD);
    }

    @Test
    public void opensAReportAndItsPicture() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Activity list = Robolectric.buildActivity(ActivityResearchPage.class).setup().windowFocusChanged(true).get();
        run(3000);
        assertNotNull(find(list.getWindow().getDecorView(), "電子代工展望"));
        tap(list.getWindow().getDecorView(), "半導體產業週報");

        Intent detailIntent = awaitStarted(ActivityResearchDetail.class);
        assertEquals("1", detailIntent.getStringExtra("Research_Id"));
        Activity detail = Robolectric.buildActivity(ActivityResearchDetail.class, detailIntent).setup().windowFocusChanged(true).get();
        run(3000);
        View root = detail.getWindow().getDecorView();
        assertNotNull(find(root, "先進製程需求續強，晶圓代工產能利用率維持高檔。"));
        // the report's stocks, each with its score bar
        assertNotNull(find(root, "2330台積電"));
        assertNotNull(find(root, "2454聯發科"));

        root.findViewById(R.id.research_detail_image).performClick();
        Intent web = shadowOf(app).getNextStartedActivity();
        assertEquals(ActivityWeb.class.getName(), web.getComponent().getClassName());
        assertEquals("半導體產業週報", web.getStringExtra("title_string"));
        assertTrue(web.getStringExtra("url_string").endsWith("/research/semiconductor_weekly.jpg"));
    }
}

package com.pritalio.demoapp;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;

import com.rensavia.rensavia.AppHost;
import com.talrevex.pritalio.PritalioView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void launcherEntryOpensTheChartWithTheThreeReports() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        AppHost.installProviders(app);
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        List<ResolveInfo> entries = app.getPackageManager().queryIntentActivities(launch, 0);
        ResolveInfo demo = entries.stream()
                .filter(r -> r.activityInfo.name.equals(MainActivity.class.getName())).findFirst().get();
        launch.setClassName(app, demo.activityInfo.name);

        Activity activity = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        View chart = ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        assertTrue(chart instanceof PritalioView);

        chart.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY));
        chart.layout(0, 0, 480, 720);
        Bitmap bitmap = Bitmap.createBitmap(480, 720, Bitmap.Config.ARGB_8888);
        chart.draw(new Canvas(bitmap));
        // The incomes, seasons and dividends reports are drawn in the chart colours 0 and 1 that
        // MainActivity sets, and the default third colour: each asset's rows must show.
        int[] colours = {Color.rgb(0, 255, 0), Color.rgb(255, 0, 0), Color.CYAN};
        int[] counts = new int[3];
        for (int y = 0; y < 720; y++) {
            for (int x = 0; x < 480; x++) {
                for (int c = 0; c < 3; c++) {
                    if (bitmap.getPixel(x, y) == colours[c]) counts[c]++;
                }
            }
        }
        for (int c = 0; c < 3; c++) assertTrue("report " + c + " drawn", counts[c] > 100);
    }
}

package com.rensavia.rensavia.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.google.gson.Gson;
import com.google.gson.JsonParser;
import com.rensavia.rensavia.UserActions;
import com.rensavia.rensavia.object.x.ChartView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.TimeZone;

/** The back-testing replay of assets/match.txt: play, then step five minutes on. */
@RunWith(RobolectricTestRunner.class)
public class ActivityBackTrackingTest extends UserActions {

    @Before
    public void taipeiTime() throws Exception {
        // the app's zone, which AppApplication sets on every resume; this screen makes its clock
        // before its own first resume
        TimeZone.setDefault(TimeZone.getTimeZone("GMT+8"));
    }

    @Test
    public void replaysTheMatchesUpToTheShownTime() throws Exception {
        ActivityBackTracking screen = Robolectric.buildActivity(ActivityBackTracking.class).setup().get();
        ChartView chart = screen.contentView;
        tap(chart, "播放");
        run(1000);
        tap(chart, "5分後");
        run(2000);

        String shown = chart.timeText.getText().toString();
        assertTrue(shown, shown.matches("09:05:0[0-9] / 13:30:00"));
        // the last match at or before the shown time is the one printed under the chart
        String last = null;
        String time = "20201228" + shown.substring(0, 8).replace(":", "");
        for (String line : new Gson().fromJson(JsonParser.parseString(new String(Files.readAllBytes(
                Paths.get("src/main/assets/match.txt")), StandardCharsets.UTF_8)).getAsJsonObject().get("match").getAsString(), String[].class)) {
            if (line.split(",")[4].compareTo(time) <= 0) last = line;
        }
        assertEquals("\n" + last, chart.priceText.getText().toString());
    }
}

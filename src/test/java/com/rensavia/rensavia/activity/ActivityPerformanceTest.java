package com.rensavia.rensavia.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;

import com.rensavia.rensavia.AppHost;
import com.rensavia.rensavia.MemberLogin;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The robots' performance, a vote on one of them and this week's votes. */
@RunWith(RobolectricTestRunner.class)
public class ActivityPerformanceTest {

    @BeforeClass
    public static void startServers() {
        standin.StandInServer.start();
    }

    @Before
    public void logIn() throws Exception {
        AppHost.installProviders(RuntimeEnvironment.getApplication());
        MemberLogin.asAdmin();
    }

    @Test
    public void votesForARobotAndSeesTheVote() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Activity performance = open(new Intent(app, ActivityPerformance.class));
        View root = performance.getWindow().getDecorView();
        // the four robots' week, month and season rates
        assertNotNull(MemberLogin.find(root, "獨孤求勝"));
        assertNotNull(MemberLogin.find(root, "12.80%"));
        assertNotNull(MemberLogin.find(root, "-1.75%"));
        assertTrue(MemberLogin.tap(root, "投票"));

        Activity vote = open(shadowOf(app).getNextStartedActivity());
        assertTrue(MemberLogin.tap(vote.getWindow().getDecorView(), "快手傑克"));
        View choices = MemberLogin.dialogWith("選擇預測報酬率");
        assertTrue(MemberLogin.tap(choices, "5%~7%"));
        assertTrue(MemberLogin.tap(choices, "確定"));
        MemberLogin.run(2000);
        assertNotNull(MemberLogin.dialogWith("投票成功"));

        assertTrue(MemberLogin.tap(vote.getWindow().getDecorView(), "投票結果"));
        Activity result = open(shadowOf(app).getNextStartedActivity());
        assertTrue(MemberLogin.tap(result.getWindow().getDecorView(), "本周"));
        MemberLogin.run(2000);
        // this week's count of 快手傑克's 5%~7% holds the vote
        assertEquals("100%/1票", rateCount(result.getWindow().getDecorView(), "快手傑克", "5%~7%"));
    }

    /** The count shown beside the rate in the robot's block of the result list. */
    private static String rateCount(View root, String robot, String rate) {
        java.util.List<String> texts = new java.util.ArrayList<>();
        collect(root, texts);
        int at = texts.indexOf(robot);
        int r = texts.subList(at, texts.size()).indexOf(rate) + at;
        return texts.get(r + 1);
    }

    private static void collect(View view, java.util.List<String> texts) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof android.widget.TextView) texts.add(String.valueOf(((android.widget.TextView) view).getText()));
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), texts);
        }
    }

    private static Activity open(Intent intent) throws Exception {
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(type, intent).setup().windowFocusChanged(true).get();
        MemberLogin.run(3000);
        return activity;
    }
}

package com.rensavia.rensavia.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;

import com.rensavia.rensavia.UserActions;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The robots' performance, a vote on one of them and this week's votes. */
@RunWith(RobolectricTestRunner.class)
public class ActivityPerformanceTest extends UserActions {

    @Before
    public void logIn() throws Exception {
        login(ADMIN, ADMIN_PASSWORD);
    }

    @Test
    public void votesForARobotAndSeesTheVote() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Activity performance = open(new Intent(app, ActivityPerformance.class));
        View root = performance.getWindow().getDecorView();
        // the four robots' week, month and season rates
        assertNotNull(find(root, "獨孤求勝"));
        assertNotNull(find(root, "12.80%"));
        assertNotNull(find(root, "-1.75%"));
        tap(root, "投票");

        Activity vote = open(awaitStarted(ActivityVote.class));
        tap(vote.getWindow().getDecorView(), "快手傑克");
        Dialog choices = dialog("選擇預測報酬率");
        tap(choices, "5%~7%");
        tap(choices, "確定");
        run(2000);
        assertNotNull(dialog("投票成功"));

        tap(vote.getWindow().getDecorView(), "投票結果");
        Activity result = open(awaitStarted(ActivityVoteResult.class));
        tap(result.getWindow().getDecorView(), "本周");
        run(2000);
        // this week's count of 快手傑克's 5%~7% holds the vote
        assertEquals("100%/1票", rateCount(result.getWindow().getDecorView(), "快手傑克", "5%~7%"));
    }

    /** The count shown beside the rate in the robot's block of the result list. */
    private static String rateCount(View root, String robot, String rate) {
        java.util.List<String> texts = texts(root);
        int at = texts.indexOf(robot);
        int r = texts.subList(at, texts.size()).indexOf(rate) + at;
        return texts.get(r + 1);
    }

    private static Activity open(Intent intent) throws Exception {
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(type, intent).setup().windowFocusChanged(true).get();
        run(3000);
        return activity;
    }
}

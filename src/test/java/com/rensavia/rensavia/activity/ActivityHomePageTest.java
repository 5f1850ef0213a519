package com.rensavia.rensavia.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Intent;

import com.rensavia.rensavia.R;
import com.rensavia.rensavia.UserActions;
import com.rensavia.rensavia.object.tag.TabView;
import com.rensavia.rensavia.screen.HomeFragment;
import com.rensavia.rensavia.screen.PoolFragment;
import com.rensavia.rensavia.screen.PushFragment;
import com.rensavia.rensavia.utils.LearnerUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The home shell after the admin's login: admin query, disclaimer, bottom tabs and push_type routing. */
@RunWith(RobolectricTestRunner.class)
public class ActivityHomePageTest extends UserActions {

    @Before
    public void login() throws Exception {
        login(ADMIN, ADMIN_PASSWORD);
        LearnerUtils.maxWarnCount = 10;
    }

    @Test
    public void adminQueryDisclaimerAndThePostsTabOfAPush() {
        ActivityHomePage home = open(ActivityHomePage.class, new Intent().putExtra("push_type", 2));
        // the stand-in answers isAdmin "1" for the admin: the group limit becomes 15
        waitFor("the admin query", () -> LearnerUtils.maxWarnCount == 15);
        Dialog disclaimer = dialog("免責聲明");
        tap(disclaimer, "同意並繼續");
        assertFalse(disclaimer.isShowing());

        TabView tabs = home.findViewById(R.id.home_page_tag_view);
        assertEquals("會長", tabs.getCurrentPage());
        assertTrue(home.getSupportFragmentManager().findFragmentByTag("會長") instanceof PushFragment);
        tap(home, "股池");
        assertEquals("股池", tabs.getCurrentPage());
        assertTrue(home.getSupportFragmentManager().findFragmentByTag("股池") instanceof PoolFragment);
    }

    @Test
    public void pushTypeFourOpensTheVideosOverHomeWhoseButtonOpensTheShow() {
        ActivityHomePage home = open(ActivityHomePage.class, new Intent().putExtra("push_type", 4));
        awaitStarted(ActivityVideo.class);
        assertEquals("Home", ((TabView) home.findViewById(R.id.home_page_tag_view)).getCurrentPage());
        assertTrue(home.getSupportFragmentManager().findFragmentByTag("Home") instanceof HomeFragment);
        tap(dialog("免責聲明"), "同意並繼續");
        // the bottom tab 實境秀 shows its icon only; the label shown is HomeFragment's button
        tap(home, "實境秀");
        awaitStarted(ActivityShow.class);
    }
}

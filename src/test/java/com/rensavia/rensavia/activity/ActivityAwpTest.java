package com.rensavia.rensavia.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import com.rensavia.rensavia.AppHost;
import com.rensavia.rensavia.MemberLogin;
import com.rensavia.rensavia.R;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** 狙擊檢測: the favourites that the long pools hold, of all the entries in the groups. */
@RunWith(RobolectricTestRunner.class)
public class ActivityAwpTest {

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
    public void countsTheFavouritesInThePools() throws Exception {
        ActivityAwp awp = Robolectric.buildActivity(ActivityAwp.class).setup().get();
        MemberLogin.run(5000);
        View root = awp.getWindow().getDecorView();
        assertNotNull(MemberLogin.find(root, "狙擊檢測"));
        TextView time = root.findViewById(R.id.awp_txt_time);
        String count = time.getText().toString().replaceAll(".* ", "");
        assertTrue(count, count.matches("[0-9]+/[1-9][0-9]*"));
        // the grid shows them, or the empty note when none is in a pool
        boolean none = count.startsWith("0/");
        assertEquals(none ? View.GONE : View.VISIBLE, root.findViewById(R.id.awp_gridlist_view).getVisibility());
    }
}

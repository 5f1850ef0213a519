package com.rensavia.rensavia.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import com.rensavia.rensavia.R;
import com.rensavia.rensavia.UserActions;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** 狙擊檢測: the favourites that the long pools hold, of all the entries in the groups. */
@RunWith(RobolectricTestRunner.class)
public class ActivityAwpTest extends UserActions {

    @Before
    public void logIn() throws Exception {
        login(ADMIN, ADMIN_PASSWORD);
    }

    @Test
    public void countsTheFavouritesInThePools() throws Exception {
        ActivityAwp awp = Robolectric.buildActivity(ActivityAwp.class).setup().get();
        run(5000);
        View root = awp.getWindow().getDecorView();
        assertNotNull(find(root, "狙擊檢測"));
        TextView time = root.findViewById(R.id.awp_txt_time);
        String count = time.getText().toString().replaceAll(".* ", "");
        assertTrue(count, count.matches("[0-9]+/[1-9][0-9]*"));
        // the grid shows them, or the empty note when none is in a pool
        boolean none = count.startsWith("0/");
        assertEquals(none ? View.GONE : View.VISIBLE, root.findViewById(R.id.awp_gridlist_view).getVisibility());
    }
}

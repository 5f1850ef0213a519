package com.rensavia.rensavia.utils.dialogs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.rensavia.rensavia.UserActions;
import com.rensavia.rensavia.activity.ActivityHomePage;
import com.rensavia.rensavia.object.title.TitleView;
import com.talrevex.starwave_meta.common.monitor.database.PacketInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** An admin's long press on a screen title opens the packet monitor over what AuthInterceptor saw. */
@RunWith(RobolectricTestRunner.class)
public class MonitorLogDialogTest extends UserActions {

    /** The long-pressable text of a shown TitleView. */
    private static TextView title(View view, boolean inTitle) {
        inTitle |= view instanceof TitleView;
        if (inTitle && view instanceof TextView && view.isLongClickable() && view.isShown()) return (TextView) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                TextView found = title(((ViewGroup) view).getChildAt(i), inTitle);
                if (found != null) return found;
            }
        }
        return null;
    }

    @Test
    public void anAdminsLongPressOnTheFavouritesTitleListsTheStarwaveRequestsAndResponses() throws Exception {
        login(ADMIN, ADMIN_PASSWORD);
        Activity home = Robolectric.buildActivity(ActivityHomePage.class).setup().get();
        tap(home, "自選");
        run(2000);

        TextView title = title(home.getWindow().getDecorView(), false);
        assertEquals("自選", title.getText().toString());
        title.performLongClick();
        waitFor("the monitor", () -> MonitorLogDialog.instance != null && MonitorLogDialog.instance.isShowing()
                && MonitorLogLayout.instance.logs != null && MonitorLogLayout.instance.logs.size() >= 2);
        boolean sent = false, received = false;
        for (PacketInfo packet : MonitorLogLayout.instance.logs) {
            sent |= !packet.receive && packet.title.startsWith("[ POST] http://127.0.0.1:18080/owl2-api/");
            received |= packet.receive && packet.title.startsWith("200 - http://127.0.0.1:18080/owl2-api/");
        }
        assertTrue(sent && received);
        View panel = MonitorLogDialog.instance.getWindow().getDecorView();
        PacketInfo newest = MonitorLogLayout.instance.logs.get(0);
        assertNotNull(find(panel, newest.packet.substring(0, newest.packet.indexOf("[")) + newest.packet.length()));

        // research log: the bundled capture's entries in time order
        find(panel, "research log").performClick();
        Dialog research = ShadowDialog.getLatestDialog();
        assertEquals(StompLogDialog.class, research.getClass());
        research.getWindow().getDecorView().measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
        research.getWindow().getDecorView().layout(0, 0, 720, 1280);
        assertNotNull(find(research, "14:16:44.097 stomp_request"));
    }
}

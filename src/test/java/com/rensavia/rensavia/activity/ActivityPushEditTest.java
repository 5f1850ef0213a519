package com.rensavia.rensavia.activity;

import static com.rensavia.rensavia.activity.MediaSession.await;
import static com.rensavia.rensavia.activity.MediaSession.awaitDialog;
import static com.rensavia.rensavia.activity.MediaSession.click;
import static com.rensavia.rensavia.activity.MediaSession.find;
import static com.rensavia.rensavia.activity.MediaSession.row;
import static com.rensavia.rensavia.activity.MediaSession.tap;
import static com.rensavia.rensavia.activity.MediaSession.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;

import com.rensavia.rensavia.R;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** Job 15: the admin's post editor, its stock picked with StockTrendDialog, then the post in the list. */
@RunWith(RobolectricTestRunner.class)
public class ActivityPushEditTest {

    @BeforeClass
    public static void startServers() {
        standin.StandInServer.start();
    }

    @Test
    public void anAdminPostsWithAStockChartAndTheListShowsItUntilDeleted() throws Exception {
        Application app = MediaSession.app();
        MediaSession.login("admin", "admin1234");
        // PushFragment's edit button opens the editor without extras
        Activity editor = Robolectric.buildActivity(ActivityPushEdit.class).setup().get();
        View root = editor.getWindow().getDecorView();
        MediaSession.run(2000);
        String text = "編輯器測試 " + System.nanoTime();
        type(root, "有什麼新消息分享給大家吧！", text);
        type(root, "個股", "2330");
        click(await(root, "AI點評", 8000));
        View trend = awaitDialog("2330 台積電", 8000);
        assertNotNull("StockTrendDialog shows the stock", trend);
        // 新增 keeps the chart and closes the dialog, once its option bar is bound
        Dialog dialog = ShadowDialog.getLatestDialog();
        for (int i = 0; i < 20 && dialog.isShowing(); i++) {
            MediaSession.run(500);
            View add = find(dialog.getWindow().getDecorView(), "新增");
            if (add != null) tap(add);
        }
        MediaSession.run(500);
        click(find(root, "完成"));
        for (int i = 0; i < 100 && !editor.isFinishing(); i++) MediaSession.run(100);
        assertTrue("the stand-in took the post", editor.isFinishing());

        // the editor's first tab (盤前, type 1) is the list's tab 1
        View list = Robolectric.buildActivity(ActivityHomePage.class, new Intent(app, ActivityHomePage.class).putExtra("push_type", 1))
                .setup().get().getWindow().getDecorView();
        View post = await(list, text, 10000);
        assertNotNull(post);
        assertNotNull("the picked stock", await(row(post), "→ 個股資訊", 5000));
        assertEquals("the chart from StockTrendDialog", View.VISIBLE, row(post).findViewById(R.id.adapter_push_view_kk).getVisibility());

        click(find(row(post), "刪除"));
        click(awaitDialog("確定", 3000));
        MediaSession.run(3000);
        assertNull("deleted", find(list, text));
    }
}

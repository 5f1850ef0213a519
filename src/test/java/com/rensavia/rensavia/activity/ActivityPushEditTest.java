package com.rensavia.rensavia.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;

import com.rensavia.rensavia.R;
import com.rensavia.rensavia.UserActions;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Job 15: the admin's post editor, its stock picked with StockTrendDialog, then the post in the list. */
@RunWith(RobolectricTestRunner.class)
public class ActivityPushEditTest extends UserActions {

    @Test
    public void anAdminPostsWithAStockChartAndTheListShowsItUntilDeleted() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        login(ADMIN, ADMIN_PASSWORD);
        // PushFragment's edit button opens the editor without extras
        Activity editor = Robolectric.buildActivity(ActivityPushEdit.class).setup().get();
        View root = editor.getWindow().getDecorView();
        run(2000);
        String text = "編輯器測試 " + System.nanoTime();
        type(root, "有什麼新消息分享給大家吧！", text);
        type(root, "個股", "2330");
        tap(await(root, "AI點評"));
        Dialog trend = awaitDialog("2330 台積電");
        assertNotNull("StockTrendDialog shows the stock", trend);
        // 新增 keeps the chart and closes the dialog, once its option bar is bound
        for (int i = 0; i < 20 && trend.isShowing(); i++) {
            run(500);
            View add = find(trend, "新增");
            if (add != null) tap(add);
        }
        run(500);
        assertFalse("the match snapshot that the dialog asked for arrived", (Boolean) field(trend, "ready"));
        tap(root, "完成");
        waitFor("the stand-in to take the post", editor::isFinishing);
        assertTrue("the stand-in took the post", editor.isFinishing());

        // the editor's first tab (盤前, type 1) is the list's tab 1
        View list = Robolectric.buildActivity(ActivityHomePage.class, new Intent(app, ActivityHomePage.class).putExtra("push_type", 1))
                .setup().get().getWindow().getDecorView();
        View post = await(list, text);
        assertNotNull(post);
        assertNotNull("the picked stock", await(row(post), "→ 個股資訊"));
        assertEquals("the chart from StockTrendDialog", View.VISIBLE, row(post).findViewById(R.id.adapter_push_view_kk).getVisibility());

        tap(row(post), "刪除");
        tap(awaitDialog("確定"), "確定");
        run(3000);
        assertNull("deleted", find(list, text));
    }
}

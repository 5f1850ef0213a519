package com.rensavia.rensavia.activity;

import static org.junit.Assert.assertNotNull;

import android.view.View;

import com.rensavia.rensavia.UserActions;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** 快訊 from the posts page's title: the news of the owl2 API. */
@RunWith(RobolectricTestRunner.class)
public class ActivityNewsTest extends UserActions {

    @Before
    public void logIn() throws Exception {
        login(ADMIN, ADMIN_PASSWORD);
    }

    @Test
    public void listsTheNews() throws Exception {
        ActivityNews news = Robolectric.buildActivity(ActivityNews.class).setup().get();
        run(3000);
        View root = news.getWindow().getDecorView();
        assertNotNull(find(root, "台積電5月營收年增30%，創同期新高"));
        assertNotNull(find(root, "鴻海AI伺服器出貨動能強"));
        assertNotNull(find(root, "2024/06/07 08:30"));
    }
}

package com.rensavia.rensavia.activity;

import static org.junit.Assert.assertNotNull;

import android.view.View;

import com.rensavia.rensavia.AppHost;
import com.rensavia.rensavia.MemberLogin;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** 快訊 from the posts page's title: the news of the owl2 API. */
@RunWith(RobolectricTestRunner.class)
public class ActivityNewsTest {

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
    public void listsTheNews() throws Exception {
        ActivityNews news = Robolectric.buildActivity(ActivityNews.class).setup().get();
        MemberLogin.run(3000);
        View root = news.getWindow().getDecorView();
        assertNotNull(MemberLogin.find(root, "台積電5月營收年增30%，創同期新高"));
        assertNotNull(MemberLogin.find(root, "鴻海AI伺服器出貨動能強"));
        assertNotNull(MemberLogin.find(root, "2024/06/07 08:30"));
    }
}

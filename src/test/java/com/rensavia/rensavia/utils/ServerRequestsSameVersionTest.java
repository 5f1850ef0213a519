package com.rensavia.rensavia.utils;

import static com.rensavia.rensavia.UserActions.awaitDialog;
import static com.rensavia.rensavia.UserActions.dialog;
import static com.rensavia.rensavia.UserActions.open;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Intent;

import com.google.gson.JsonParser;
import com.rensavia.rensavia.AppHost;
import com.rensavia.rensavia.activity.ActivityDuty;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.file.Files;
import java.nio.file.Paths;

/** promptAppUpdate against the stand-in's own data, whose store version is the app's. */
@RunWith(RobolectricTestRunner.class)
public class ServerRequestsSameVersionTest {

    @BeforeClass
    public static void startServers() {
        standin.StandInServer.start();
    }

    @Test
    public void theSettingsCheckSaysTheAppIsTheLatest() throws Exception {
        String store = JsonParser.parseString(Files.readString(Paths.get("stubs/server/data/app.json")))
                .getAsJsonObject().getAsJsonObject("version").get("store_shelves").getAsString();
        assertEquals("1.24.0", store);
        AppHost.installProviders(RuntimeEnvironment.getApplication());
        ActivityDuty screen = open(ActivityDuty.class, new Intent());
        ServerRequests.promptAppUpdate(screen, false);
        awaitDialog("此軟體為最新版本。");
        assertNull(dialog("發現新版本，請更新後繼續使用。"));
    }
}

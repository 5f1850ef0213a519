package com.rensavia.rensavia.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.rensavia.rensavia.AppApplication;
import com.rensavia.rensavia.UserActions;
import com.rensavia.rensavia.activity.ActivityDuty;
import com.rensavia.rensavia.activity.ActivityXFlash;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.StandInServer;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

/**
 * The app's version, 1.24.0, against newer ones in the server's answer: promptAppUpdate compares
 * the store's, and an expired login (999) the verified one. The stand-in's data (read from
 * -Dstandin.data) is a copy of its own with 1.25 for both.
 */
@RunWith(RobolectricTestRunner.class)
public class ServerRequestsVersionTest extends UserActions {

    private static final String UPDATE = "發現新版本，請更新後繼續使用。";

    /** In place of UserActions.startServers: the stand-in with the newer versions. */
    @BeforeClass
    public static void startServers() throws Exception {
        Path root = Files.createTempDirectory("standin");
        Path own = Paths.get("stubs/server/data"), data = Files.createDirectories(root.resolve("stubs/server")).resolve("data");
        try (var files = Files.walk(own)) {
            for (Path f : (Iterable<Path>) files::iterator) Files.copy(f, data.resolve(own.relativize(f).toString()));
        }
        Path strings = Files.createDirectories(root.resolve("src/main/res/values")).resolve("strings.xml");
        Files.copy(Paths.get("src/main/res/values/strings.xml"), strings);
        JsonObject app = JsonParser.parseString(Files.readString(data.resolve("app.json"))).getAsJsonObject();
        app.getAsJsonObject("version").addProperty("store_shelves", "1.25");
        app.getAsJsonObject("version").addProperty("verifyVersion", "1.25");
        Files.writeString(data.resolve("app.json"), app.toString());
        System.setProperty("standin.data", data.toString());
        StandInServer.start();
    }

    @Test
    public void theSettingsCheckFindsTheNewerStoreVersionAndOpensTheStore() {
        ActivityDuty screen = open(ActivityDuty.class, new Intent());
        ServerRequests.promptAppUpdate(screen, false);
        tap(awaitDialog(UPDATE), "確定");
        Intent store = shadowOf(screen).getNextStartedActivity();
        assertEquals("market://details?id=com.rensavia.rensavia", String.valueOf(store.getData()));
        assertEquals("1.25", AppApplication.preferences.getString("use_service", ""));
    }

    @Test
    public void theCheckOnEveryResumeLeavesItToTheServersAnswer() {
        // the stand-in's minimum version is below 1.24.0, so it does not ask for the update
        open(ActivityDuty.class, new Intent());
        waitFor("the resume check's answer", () -> !AppApplication.preferences.getString("use_service", "").isEmpty());
        assertNull(dialog(UPDATE));
        assertNull(dialog("此軟體為最新版本。"));
    }

    @Test
    public void anExpiredMembershipOfAnotherVerifiedVersionRenewsThroughXFlash() {
        String account = registerVerified();
        StandInServer.grantMembership(account, -1);
        login(account, PASSWORD);
        tap(awaitDialog("會員資格已到期，請續訂後繼續使用"), "確定");
        awaitStarted(ActivityXFlash.class);
    }
}

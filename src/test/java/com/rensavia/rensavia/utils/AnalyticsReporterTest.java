package com.rensavia.rensavia.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.rensavia.rensavia.UserActions;
import com.rensavia.rensavia.activity.ActivityLogin;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class AnalyticsReporterTest extends UserActions {

    private static JsonArray events() {
        return JsonParser.parseString(StandInServer.events("memberLoginAccount")).getAsJsonArray();
    }

    @Test
    public void theLoginPageReportsItsViewToFridgeUrl() throws Exception {
        int before = events().size();
        Robolectric.buildActivity(ActivityLogin.class).setup();
        waitFor("the reported view", () -> events().size() > before);
        JsonArray stored = events();
        assertTrue(stored.size() > before);
        JsonObject event = stored.get(stored.size() - 1).getAsJsonObject();
        assertEquals("page", event.get("ea").getAsString());
        assertEquals("會員帳號登入頁", event.get("el").getAsString());
        assertEquals("", event.get("ev").getAsString());
        assertEquals("Android", event.get("up").getAsString());
        assertEquals("zh-TW", event.get("ul").getAsString());
        assertEquals("rensavia_android", event.get("dl").getAsString());
        assertEquals("rensavia", event.get("dfcode").getAsString());
        assertEquals(event.get("did"), event.get("cid"));
    }
}

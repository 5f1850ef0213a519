package com.rensavia.rensavia.activity;

import static org.junit.Assert.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.rensavia.rensavia.UserActions;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

/** StarwaveGateway on the STOMP stand-in: 2330's prices, logged as they arrive. */
@RunWith(RobolectricTestRunner.class)
public class TestGatewayActivityTest extends UserActions {

    private static boolean logged(String start) {
        return ShadowLog.getLogsForTag("KF").stream().anyMatch(l -> l.msg.startsWith(start));
    }

    @Test
    public void itConnectsSubscribes2330AndLogsItsPrices() throws Exception {
        ActivityController<TestGatewayActivity> screen = Robolectric.buildActivity(TestGatewayActivity.class).setup();
        waitFor("a price of 2330", () -> logged("onNext: "));
        assertTrue(logged("OPENED: "));
        assertTrue(logged("PAYLOAD: "));
        String price = ShadowLog.getLogsForTag("KF").stream().filter(l -> l.msg.startsWith("onNext: ")).findFirst().get().msg;
        JsonObject stock = JsonParser.parseString(price.substring("onNext: ".length())).getAsJsonObject();
        assertTrue(stock.get("symbol").getAsString().equals("2330") && !stock.get("price").getAsString().isEmpty());

        screen.pause();
        waitFor("the socket to close", () -> logged("CLOSED: "));
    }
}

package com.rensavia.rensavia.utils.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.google.gson.JsonObject;
import com.rensavia.rensavia.R;
import com.rensavia.rensavia.UserActions;
import com.rensavia.rensavia.activity.ActivityDuty;
import com.rensavia.rensavia.utils.LearnerUtils;
import com.rensavia.rensavia.utils.ServerRequests;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * ApiResponseParser.checkVersion on the version answers (api_forcibly_update_app) that the
 * stand-in does not give, as the server's wrapped, encrypted answer would carry them.
 */
@RunWith(RobolectricTestRunner.class)
public class ApiResponseParserCheckVersionTest extends UserActions {

    @Test
    public void updateWantedOnlyOnIsUpdate1AndARefusalShowsTheServersMessage() throws Exception {
        ActivityDuty screen = open(ActivityDuty.class, new Intent());
        String txid = screen.getString(R.string.api_forcibly_update_app);
        Object[] answer = new Object[2];
        ServerRequests.checkVersion(screen, false, (response, manager) -> {
            answer[0] = response;
            answer[1] = manager;
        });
        waitFor("the stand-in's answer", () -> answer[0] != null);
        RequestManager manager = (RequestManager) answer[1];

        ApiResponseParser parser = new ApiResponseParser(screen, manager);
        assertTrue(parser.checkVersion(wrapped("{\"result\":\"0\",\"isUpdate\":\"1\",\"verifyVersion\":\"1.25.0\",\"store_shelves\":\"1.25.1\"}", txid), txid));
        assertEquals("1.25.0", parser.getCached("verifyVersion"));
        assertEquals("1.25.1", parser.getCached("store_shelves"));

        // an unreadable answer: no update and nothing shown
        int dialogs = ShadowDialog.getShownDialogs().size();
        parser = new ApiResponseParser(screen, manager);
        assertFalse(parser.checkVersion("<html>502 Bad Gateway</html>", txid));
        assertEquals("", parser.getCached("verifyVersion"));
        assertEquals(dialogs, ShadowDialog.getShownDialogs().size());

        // a refusal: no update, nothing kept, the server's message shown
        parser = new ApiResponseParser(screen, manager);
        assertFalse(parser.checkVersion(wrapped("{\"result\":\"-2\",\"message\":\"檢查碼錯誤\",\"isUpdate\":\"1\"}", txid), txid));
        assertEquals("", parser.getCached("verifyVersion"));
        awaitDialog("檢查碼錯誤");
    }

    /** An answer as the server sends it: {"response_data": AES of the JSON with the txid}. */
    private static String wrapped(String json, String txid) {
        JsonObject o = new JsonObject();
        o.addProperty("response_data", LearnerUtils.encryptAes(json, txid));
        return o.toString();
    }
}

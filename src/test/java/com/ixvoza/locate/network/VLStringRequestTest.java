package com.ixvoza.locate.network;

import com.android.volley.Request;
import com.ixvoza.locate.AppTestBase;
import com.ixvoza.locate.VLApp;
import com.ixvoza.locate.common.Constants;
import com.ixvoza.locate.common.PrefManager;

import org.json.JSONObject;
import org.junit.Test;

import java.util.Base64;

import static org.junit.Assert.assertEquals;

/** The session the app saves (PrefManager) and the sessionID header its requests carry. */
public class VLStringRequestTest extends AppTestBase {

    /** The session is stored Base64 URL-safe, sent as the sessionID header and accepted; after logOut it is gone and refused. */
    @Test
    public void savedSessionIsSentUntilLogout() throws Exception {
        PrefManager.setSessionID(app, AYSE);
        assertEquals(Base64.getUrlEncoder().encodeToString(AYSE.getBytes("UTF-8")), PrefManager.getSessionID(app));
        assertEquals(2, new JSONObject(unreadCount()).getInt("inboxMessageCount"));
        PrefManager.logOut(app);
        assertEquals("", PrefManager.getSessionID(app));
        assertEquals("401", unreadCount());
    }

    /** Sends GET messages/unreadcount through the app's queue; returns the body, or the HTTP status on an error. */
    private static String unreadCount() {
        final String[] answer = new String[1];
        VLApp.getInstance().addToRequestQueue(new VLStringRequest(Request.Method.GET, "http://api.locate.example/messages/unreadcount",
                s -> answer[0] = s, e -> answer[0] = String.valueOf(e.networkResponse.statusCode)), Constants.API_TAG_UNREAD_MESSAGE_COUNT);
        idleUntil(() -> answer[0] != null);
        return answer[0];
    }
}

package com.ixvoza.locate.view.main;

import android.content.Intent;
import android.support.v7.widget.SwitchCompat;

import com.ixvoza.locate.AppTestBase;
import com.ixvoza.locate.R;
import com.ixvoza.locate.VLApp;
import com.ixvoza.locate.common.PrefManager;
import com.ixvoza.locate.view.entrance.EntranceAct;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** The drawer: logout and the location sharing switch. */
public class NavigationViewFragTest extends AppTestBase {

    /** The drawer's logout icon clears the session and the user and opens login as a new task. */
    @Test
    public void drawerLogoutClearsTheSessionAndOpensLogin() throws Exception {
        MainAct main = loginAs("ayse", "Ayse1234");
        main.findViewById(R.id.iv_logout).performClick();
        Intent next = nextStarted(main);
        assertEquals(EntranceAct.class.getName(), next.getComponent().getClassName());
        assertTrue((next.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
        assertEquals("", PrefManager.getSessionID(app));
        assertNull(VLApp.getInstance().getCurrentUser());
    }

    /** The switch shows the login's visibility; turning it off and on reaches the server (T24) and is confirmed. */
    @Test
    public void locationSharingSwitchTurnsSharingOffAndOn() throws Exception {
        MainAct main = loginAs("ayse", "Ayse1234");
        SwitchCompat sharing = main.findViewById(R.id.switch_location);
        assertTrue(sharing.isChecked());
        sharing.performClick();
        idleUntil(() -> main.getString(R.string.toast_location_share_off_success).equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(new JSONObject(serverCall("POST", "/login", "username=ayse&password=Ayse1234")).getJSONObject("user").getBoolean("visibilityOn"));
        sharing.performClick();
        idleUntil(() -> main.getString(R.string.toast_location_share_on_success).equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(VLApp.getInstance().getCurrentUser().isVisibilityOn());
    }

    /** With the server out of reach the switch goes back to the sharing state that is kept. */
    @Test
    public void locationSharingSwitchGoesBackWhenTheServerIsOutOfReach() throws Exception {
        MainAct main = loginAs("ayse", "Ayse1234");
        SwitchCompat sharing = main.findViewById(R.id.switch_location);
        String port = System.getProperty("http.proxyPort");
        System.setProperty("http.proxyPort", "1"); // nothing listens there
        try {
            sharing.performClick();
            idleUntil(sharing::isChecked);
        } finally {
            System.setProperty("http.proxyPort", port);
        }
        assertTrue(VLApp.getInstance().getCurrentUser().isVisibilityOn());
    }

    /** The answer that arrives after the screen was turned is kept, with no crash. */
    @Test
    public void locationSharingAnswerAfterTurningTheScreenIsKept() throws Exception {
        MainAct main = loginAs("ayse", "Ayse1234");
        main.findViewById(R.id.switch_location).performClick();
        main.recreate();
        idleUntil(() -> !VLApp.getInstance().getCurrentUser().isVisibilityOn());
    }
}

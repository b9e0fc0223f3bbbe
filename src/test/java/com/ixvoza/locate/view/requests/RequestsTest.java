package com.ixvoza.locate.view.requests;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.ixvoza.locate.AppTestBase;
import com.ixvoza.locate.R;
import com.ixvoza.locate.VLApp;
import com.ixvoza.locate.common.PrefManager;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;


import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Incoming and outgoing location requests and answering one, with what the answer lets the asker see. */
public class RequestsTest extends AppTestBase {


    @Before
    public void signIn() {
        PrefManager.setSessionID(app, AYSE);
    }

    /** The incoming tab lists who asks to see me, the outgoing tab whom I asked. */
    @Test
    public void requestsAreListedByDirection() {
        RequestsAct act = Robolectric.buildActivity(RequestsAct.class).setup().get();
        RecyclerView in = tab(act, 0), out = tab(act, 1);
        idleUntil(() -> row(in, "Elif Şahin") != null && row(out, "Zeynep Çelik") != null && row(out, "Mehmet Demir") != null);
        assertEquals(1, in.getAdapter().getItemCount());
        assertEquals(2, out.getAdapter().getItemCount());
    }

    /** The opened request is marked read, counts drop; accepting lets the asker see me; the list shows it read. */
    @Test
    public void acceptingARequestLetsTheAskerSeeMyLocation() throws Exception {
        VLApp.getInstance().setRequestMessageCount(1);
        ActivityController<RequestsAct> requests = Robolectric.buildActivity(RequestsAct.class).setup();
        RecyclerView in = tab(requests.get(), 0);
        idleUntil(() -> row(in, "Elif Şahin") != null);
        row(in, "Elif Şahin").performClick();
        RequestDetailAct act = open(nextStarted(requests.get()));
        idleUntil(() -> VLApp.getInstance().getRequestMessageCount() == 0);
        assertEquals(0, new JSONObject(serverCall("GET", "/messages/unreadcount", "", AYSE)).getInt("requestMessageCount"));
        act.findViewById(R.id.btn_confirm).performClick();
        idleUntil(act::isFinishing);
        assertEquals(act.getString(R.string.toast_success), ShadowToast.getTextOfLatestToast());
        JSONObject ayse = ayseSeenByElif();
        assertTrue(ayse.has("location") && ayse.getInt("locationRequestStatus") == 2);

        requests.pause().stop().restart().start().resume();
        int read = ContextCompat.getColor(app, R.color.message_readed_background);
        idleUntil(() -> row(in, "Elif Şahin") != null && ((ColorDrawable) row(in, "Elif Şahin").getBackground()).getColor() == read);
    }

    /** A request opened by its message id and rejected is gone; answering it again shows the server's refusal. */
    @Test
    public void rejectingARequestOpenedByIdRemovesIt() throws Exception {
        String id = new JSONObject(serverCall("GET", "/requests/incoming?page=1&pageSize=10", "", AYSE))
                .getJSONArray("messageList").getJSONObject(0).get("id").toString();
        RequestDetailAct act = open(new Intent(app, RequestDetailAct.class).putExtra("message_id", id));
        idleUntil(() -> "Elif Şahin".equals(((TextView) act.findViewById(R.id.tv_user_name)).getText().toString()));
        act.findViewById(R.id.btn_cancel).performClick();
        idleUntil(act::isFinishing);
        JSONObject ayse = ayseSeenByElif();
        assertFalse(ayse.has("location") || ayse.getInt("locationRequestStatus") != 0);

        RequestDetailAct again = open(new Intent(app, RequestDetailAct.class).putExtra("message_id", id));
        idleUntil(() -> again.findViewById(R.id.btn_confirm).hasOnClickListeners());
        again.findViewById(R.id.btn_confirm).performClick();
        idleUntil(() -> ShadowDialog.getLatestDialog() instanceof android.support.v7.app.AlertDialog && ShadowDialog.getLatestDialog().isShowing());
        assertEquals("The location request is no longer pending",
                ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString());
        assertFalse(again.isFinishing());
    }

    /** Ayşe in elif's location permissions: with a location once elif may see it, and elif's request status. */
    private static JSONObject ayseSeenByElif() throws Exception {
        String elif = new JSONObject(serverCall("POST", "/login", "username=elif&password=Elif1234")).getString("sessionID");
        return new JSONObject(serverCall("GET", "/locationpermissions", "", elif)).getJSONArray("users").getJSONObject(0);
    }

    /** The list of the tab at the given position (0 incoming, 1 outgoing). */
    private static RecyclerView tab(RequestsAct act, int position) {
        idleUntil(() -> act.getSupportFragmentManager().getFragments().size() == 2);
        return act.getSupportFragmentManager().getFragments().get(position).getView().findViewById(R.id.rv_request);
    }

}

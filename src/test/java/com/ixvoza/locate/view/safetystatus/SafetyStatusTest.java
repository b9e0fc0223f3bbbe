package com.ixvoza.locate.view.safetystatus;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;

import com.ixvoza.locate.AppTestBase;
import com.ixvoza.locate.R;
import com.ixvoza.locate.common.Constants;
import com.ixvoza.locate.common.PrefManager;
import com.ixvoza.locate.pojo.PersonSafetyStatus;
import com.ixvoza.locate.view.adapter.SafetyStatusAdapter;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** Safety status list with filters and search, asking people whether they are safe and calling one. */
public class SafetyStatusTest extends AppTestBase {


    @Before
    public void signIn() {
        PrefManager.setSessionID(app, AYSE);
    }

    /** The filters keep safe, not safe or asked persons; the search keeps names starting with the text. */
    @Test
    public void filtersAndSearchNarrowTheList() {
        SafetyStatusAct act = openList();
        RecyclerView list = act.findViewById(R.id.rv_safety_status);
        SafetyStatusAdapter adapter = (SafetyStatusAdapter) list.getAdapter();
        shadowOf(act).clickMenuItem(R.id.action_only_safe);
        assertEquals("Zeynep Çelik", names(adapter));
        shadowOf(act).clickMenuItem(R.id.action_only_unsafe);
        assertEquals("Elif Şahin", names(adapter));
        shadowOf(act).clickMenuItem(R.id.action_requested);
        assertEquals("Mehmet Demir", names(adapter));
        ((SearchView) ((Toolbar) act.findViewById(R.id.toolbar)).getMenu().findItem(R.id.action_search).getActionView()).setQuery("e", false);
        idleUntil(() -> names(adapter).equals("Elif Şahin") && list.getChildCount() == 1);
    }

    /** The ticked persons are asked; their status becomes "asked" on the server. */
    @Test
    public void tickedPersonsAreAskedWhetherSafe() throws Exception {
        SafetyStatusAct act = openList();
        RecyclerView list = act.findViewById(R.id.rv_safety_status);
        list.getChildAt(1).findViewById(R.id.cb_user).performClick();
        list.getChildAt(3).findViewById(R.id.cb_user).performClick();
        act.findViewById(R.id.btn_send_notification).performClick();
        idleUntil(act::isFinishing);
        assertEquals(act.getString(R.string.toast_notification_sent), ShadowToast.getTextOfLatestToast());
        assertEquals("1,1,0,1", statuses());
    }

    /** Select-all after a tick lists that person once, so unticking it leaves it out of the request. */
    @Test
    public void selectAllAfterATickAddsThePersonOnce() throws Exception {
        SafetyStatusAct act = openList();
        RecyclerView list = act.findViewById(R.id.rv_safety_status);
        list.getChildAt(1).findViewById(R.id.cb_user).performClick();
        shadowOf(act).clickMenuItem(R.id.action_select_all);
        list.getChildAt(1).findViewById(R.id.cb_user).performClick();
        act.findViewById(R.id.btn_send_notification).performClick();
        idleUntil(act::isFinishing);
        assertEquals("1,2,1,1", statuses());
    }

    /** Select-none while searching unticks only the shown person; those hidden by the search stay ticked and are asked. */
    @Test
    public void selectNoneWhileSearchingKeepsTheHiddenPersons() throws Exception {
        SafetyStatusAct act = openList();
        RecyclerView list = act.findViewById(R.id.rv_safety_status);
        shadowOf(act).clickMenuItem(R.id.action_select_all);
        SearchView search = (SearchView) ((Toolbar) act.findViewById(R.id.toolbar)).getMenu().findItem(R.id.action_search).getActionView();
        search.setQuery("e", false);
        idleUntil(() -> list.getChildCount() == 1);
        shadowOf(act).clickMenuItem(R.id.action_select_all);
        search.setQuery("", false);
        idleUntil(() -> list.getChildCount() == 4);
        act.findViewById(R.id.btn_send_notification).performClick();
        idleUntil(act::isFinishing);
        assertEquals("1,1,1,3", statuses());
    }

    /** Calling, and asking from the detail: a call asks for CALL_PHONE, then calls; the person is asked whether safe. */
    @Test
    public void detailCallsThePersonAndAsksWhetherSafe() throws Exception {
        SafetyStatusAct list = openList();
        RecyclerView rows = list.findViewById(R.id.rv_safety_status);
        rows.getChildAt(2).performClick();
        SafetyStatusDetailAct act = open(nextStarted(list));
        act.findViewById(R.id.ll_call).performClick();
        assertEquals(Manifest.permission.CALL_PHONE, shadowOf(act).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(app).grantPermissions(Manifest.permission.CALL_PHONE);
        act.onRequestPermissionsResult(Constants.PERMISSION_REQUEST_CALL, new String[]{Manifest.permission.CALL_PHONE}, new int[]{PackageManager.PERMISSION_GRANTED});
        Intent call = nextStarted(act);
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:05324444444", call.getDataString());
        act.findViewById(R.id.ll_send_notification).performClick();
        idleUntil(act::isFinishing);
        assertEquals("1,2,1,3", statuses());
    }

    /** Opens the safety status screen and waits for its four persons. */
    private static SafetyStatusAct openList() {
        SafetyStatusAct act = Robolectric.buildActivity(SafetyStatusAct.class).setup().get();
        RecyclerView list = act.findViewById(R.id.rv_safety_status);
        idleUntil(() -> list.getChildCount() == 4);
        return act;
    }

    private static String names(SafetyStatusAdapter adapter) {
        ArrayList<String> names = new ArrayList<>();
        for (PersonSafetyStatus p : adapter.getPersons()) names.add(p.getNameSurname());
        return String.join(",", names);
    }

    /** The safety statuses of mehmet, zeynep, can and elif on the server. */
    private static String statuses() throws Exception {
        JSONArray list = new JSONObject(serverCall("GET", "/safety", "", AYSE)).getJSONArray("safetyStatusResponses");
        ArrayList<String> out = new ArrayList<>();
        for (int i = 0; i < list.length(); i++) out.add(String.valueOf(list.getJSONObject(i).getInt("safetyStatus")));
        return String.join(",", out);
    }
}

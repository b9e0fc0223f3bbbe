/*
 * Drives the persons screen to check three flows: asking for location permission, a person's
 * detail with the screens it opens, and the multi-person report drawn on a map. Each test runs
 * under a fixed session and builds PersonsAct, then finds list rows through userRow. userRow
 * switches the ViewPager to the users tab and waits until the named row is shown. The ask helper
 * confirms the permission dialog and waits for the server's answer dialog. The pick helper finds
 * the SlideDateTimePicker dialog that is showing, sets its date a number of days back from today
 * and confirms it, so the report and history tests can choose a range of dates.
 */
package com.ixvoza.locate.view.persons;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.github.jjobes.slidedatetimepicker.SlideDateTimePicker;
import com.google.android.gms.maps.model.Marker;
import com.ixvoza.locate.AppTestBase;
import com.ixvoza.locate.R;
import com.ixvoza.locate.common.PrefManager;
import com.ixvoza.locate.pojo.Person;
import com.ixvoza.locate.view.messages.SendMessageAct;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Calendar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Asking for location permission, a person's detail and the report of several persons. */
public class PersonsActTest extends AppTestBase {

    /**
     * The fixed session string stored here is the one the tests also send to the server when they
     * check its data.
     */
    @Before
    public void signIn() {
        PrefManager.setSessionID(app, "seed-session-ayse");
    }

    /** The PUT makes a pending request; the server's two refusals show their own warnings. */
    @Test
    public void askingForPermissionSendsTheRequestOrTellsWhyNot() throws Exception {
        // Mehmet's own session is needed to change his visibility on the server before the screen
        // loads.
        String mehmet = new JSONObject(serverCall("POST", "/login", "username=mehmet&password=Mehmet123")).getString("sessionID");
        serverCall("POST", "/visibility/off", "", mehmet);
        // The activity is built only after Mehmet's change, so the list it loads already reflects
        // that change.
        PersonsAct act = Robolectric.buildActivity(PersonsAct.class).setup().get();
        // A first request for Can succeeds and shows the "sent" text.
        ask(act, "Can Yıldız", R.string.dialog_desc_location_permission_sent);
        // The third user in the server's permission list is checked.
        JSONArray users = new JSONObject(serverCall("GET", "/locationpermissions", "", "seed-session-ayse")).getJSONArray("users");
        // Joining name and status into "Can 1" checks both with one assertion; status 1 is what
        // the request just made leaves.
        assertEquals("Can 1", users.getJSONObject(2).getString("name") + " " + users.getJSONObject(2).getInt("locationRequestStatus"));
        // A second request for Can is refused because the first one is still pending.
        ask(act, "Can Yıldız", R.string.dialog_desc_have_request_cant_make_new);
        // Mehmet is refused for a different reason: the permission already exists.
        ask(act, "Mehmet Demir", R.string.dialog_desc_permission_exist);
    }

    /** The detail shows the person; directions, write a message and location history open their screens. */
    @Test
    public void personDetailShowsThePersonAndOpensItsActions() throws Exception {
        PersonsAct persons = Robolectric.buildActivity(PersonsAct.class).setup().get();
        // The row click starts PersonDetailAct, which open builds from the started intent.
        userRow(persons, "Mehmet Demir").performClick();
        PersonDetailAct act = open(nextStarted(persons));
        // The address is checked only by its ending, so the street part is free to vary.
        assertTrue(((TextView) act.findViewById(R.id.tv_address)).getText().toString().endsWith("Kadıköy, İstanbul, Türkiye"));
        act.findViewById(R.id.ll_directions).performClick();
        // Directions start a plain maps URL whose daddr holds the person's coordinates.
        assertEquals("http://maps.google.com/maps?daddr=40.9923,29.0239", nextStarted(act).getDataString());
        act.findViewById(R.id.ll_write_message).performClick();
        Intent write = nextStarted(act);
        assertEquals(SendMessageAct.class.getName(), write.getComponent().getClassName());
        // The message screen receives the person as a Parcelable, identified here by user ID 2.
        assertEquals("2", ((Person) write.getParcelableExtra("person")).getUserID());
        act.findViewById(R.id.ll_location_history).performClick();
        // Location history shows two date pickers one after the other, and both are set to today.
        pick(act, 0);
        pick(act, 0);
        // The history screen gets a list of persons whose first entry is the same user.
        assertEquals("2", ((Person) nextStarted(act).getParcelableArrayListExtra("person_array").get(0)).getUserID());
    }

    /** Two ticked persons' histories over four days: a pin for each fix and one line each. */
    @Test
    public void reportShowsTheHistoryOfTheTickedPersons() throws Exception {
        PersonsAct persons = Robolectric.buildActivity(PersonsAct.class).setup().get();
        // Ticking the checkbox selects the person without opening the detail, as a row click
        // would.
        userRow(persons, "Mehmet Demir").findViewById(R.id.cb_user).performClick();
        userRow(persons, "Service Van").findViewById(R.id.cb_user).performClick();
        persons.findViewById(R.id.btn_view_report).performClick();
        // The report range runs from four days back to today.
        pick(persons, 4);
        pick(persons, 0);
        ReportAct act = open(nextStarted(persons));
        // One polyline per ticked person, so waiting for two means both histories have been drawn.
        idleUntil(() -> act.map.getPolylines().size() == 2);
        int mehmet = 0;
        // The trailing space in the prefix keeps other names that start with the same word from
        // being counted.
        for (Marker m : act.map.getMarkers()) mehmet += m.getTitle().startsWith("Mehmet Demir ") ? 1 : 0;
        // Six markers in total, four of them Mehmet's, leaves two for Service Van.
        assertEquals(6, act.map.getMarkers().size());
        assertEquals(4, mehmet);
    }

    /** Persons ticked in the users tab, then through their group and select-all, are each chosen once. */
    @Test
    public void aPersonTickedSeveralWaysIsChosenOnce() throws Exception {
        PersonsAct act = Robolectric.buildActivity(PersonsAct.class).setup().get();
        for (String name : new String[]{"Ayşe Kaya", "Mehmet Demir", "Service Van"})
            userRow(act, name).findViewById(R.id.cb_user).performClick();
        RecyclerView groups = act.findViewById(R.id.recyclerview);
        // The groups list is awaited until it shows both groups.
        idleUntil(() -> groups.getChildCount() == 2);
        groups.getChildAt(0).findViewById(R.id.cb_select_all).performClick(); // Field Team: the same three
        // the report is offered for up to five persons, so six entries would hide it
        assertEquals(View.VISIBLE, act.findViewById(R.id.btn_view_report).getVisibility());
        // The menu's select-all adds everyone again, yet the button stays shown, so the count of
        // chosen persons did not pass five.
        shadowOf(act).clickMenuItem(R.id.action_select_all);
        assertEquals(View.VISIBLE, act.findViewById(R.id.btn_view_report).getVisibility());
    }

    /**
     * Taps the person's info icon, confirms the dialog, waits for a showing dialog whose message
     * is the expected string and then closes it.
     */
    private static void ask(PersonsAct act, String name, int answer) {
        userRow(act, name).findViewById(R.id.iv_info).performClick();
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(Dialog.BUTTON_POSITIVE).performClick();
        idleUntil(() -> {
            TextView message = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
            return ShadowDialog.getLatestDialog().isShowing() && message != null && message.getText().toString().equals(act.getString(answer));
        });
        // Closing the answer dialog means the next call does not start with this one still
        // showing.
        ShadowDialog.getLatestDialog().dismiss();
    }

    /** The users tab's row of the given person, once the list has loaded. */
    private static View userRow(PersonsAct act, String name) {
        ((ViewPager) act.findViewById(R.id.viewpager)).setCurrentItem(1);
        // A one-element array lets the lambda hand the found row back to this method.
        View[] row = new View[1];
        idleUntil(() -> {
            ArrayList<View> found = new ArrayList<>();
            // findViewsWithText matches any view whose text contains the name, ignoring case, so
            // more than one candidate can come back.
            act.findViewById(R.id.viewpager).findViewsWithText(found, name, View.FIND_VIEWS_WITH_TEXT);
            for (View v : found) {
                while (v.isShown() && !(v.getParent() instanceof RecyclerView)) v = (View) v.getParent();
                // Only a row that is shown is kept, so views in another ViewPager tab with the
                // same name are skipped.
                if (v.isShown()) row[0] = v;
            }
            // Returning false keeps idleUntil waiting while the tab is still loading its list.
            return row[0] != null;
        });
        return row[0];
    }

    /** Sets the shown date picker to the given days before today and confirms it. */
    private static void pick(FragmentActivity act, int daysBack) {
        // The picker is a fragment, so it is looked up among the support fragments, using the same
        // one-element array trick.
        SlideDateTimePicker.PickerDialog[] p = new SlideDateTimePicker.PickerDialog[1];
        idleUntil(() -> {
            for (Fragment f : act.getSupportFragmentManager().getFragments()) {
                Dialog d = f instanceof SlideDateTimePicker.PickerDialog ? ((SlideDateTimePicker.PickerDialog) f).getDialog() : null;
                // Only a picker whose dialog is currently showing counts, so an earlier picker
                // that was already closed is not picked again.
                if (d != null && d.isShowing()) p[0] = (SlideDateTimePicker.PickerDialog) f;
            }
            return p[0] != null;
        });
        // Calendar.add moves back across month and year ends; for example, a daysBack of 4 from
        // the 2nd gives a date late in the previous month.
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DAY_OF_YEAR, -daysBack);
        // Calendar months and DatePicker.updateDate months are both zero-based, so the month
        // passes through unchanged.
        p[0].datePicker.updateDate(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
        ((AlertDialog) p[0].getDialog()).getButton(Dialog.BUTTON_POSITIVE).performClick();
    }
}

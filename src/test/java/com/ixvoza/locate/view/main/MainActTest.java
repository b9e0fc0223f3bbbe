/*
 * Drives the main map activity under Robolectric against a test server and checks pins, camera,
 * panels, dialogs, uploads and unread counts. Each test starts from login(), which waits for the
 * map. It then acts through real views and asserts on the map and, through serverCall, on what the
 * server stored. The helpers share one pattern: trigger an action, then idleUntil a visible
 * effect, because network replies and fragment layout arrive later on the looper. Results from
 * child screens are passed back by calling onActivityResult through the shadow, and permission
 * results by calling onRequestPermissionsResult directly.
 */
package com.ixvoza.locate.view.main;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.SwitchCompat;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.github.clans.fab.FloatingActionButton;
import com.github.jjobes.slidedatetimepicker.SlideDateTimePicker;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.ixvoza.locate.AppTestBase;
import com.ixvoza.locate.R;
import com.ixvoza.locate.view.SaveLocationAct;
import com.ixvoza.locate.view.persons.GroupsFrag;
import com.ixvoza.locate.view.persons.PersonsAct;
import com.ixvoza.locate.view.persons.PersonsFrag;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Row;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.FileInputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The main map screen, logged in as ayse, and the rules they rest on. */
public class MainActTest extends AppTestBase {


    // ---- own position, its upload (T25)

    @Test
    public void ownPositionIsShownAndUploaded() throws Exception {
        // fix returns the timestamp it put on the simulated location. The query below uses that
        // time as both start and stop, so only the report for this fix can match.
        long time = fix(41.05, 29.0);
        MainAct main = login();
        // The upload is asynchronous. Polling the server's report list until it holds these
        // coordinates shows the fix was sent, not only drawn.
        idleUntil(() -> serverCall("GET", "/users/1/locationreports?startTime=" + time + "&stopTime=" + time, "", AYSE)
                .contains("\"latitude\":41.05,\"longitude\":29.0"));
        assertTrue(main.map.isMyLocationEnabled());
        assertEquals(new LatLng(41.05, 29.0), main.map.getCameraPosition().target);
        // Zoom is compared with a delta of 0, so any change to the activity's default zoom breaks
        // this assertion.
        assertEquals(12f, main.map.getCameraPosition().zoom, 0);
    }

    @Test
    public void trackingStopsWhenServerSaysSharingIsOff() throws Exception {
        // Sharing is switched off on the server before the fix and the login. The activity can
        // only learn of it from a server reply.
        serverCall("POST", "/visibility/off", "", AYSE);
        fix(41.05, 29.0);
        MainAct main = login();
        // The timer is a private field read by reflection. Renaming it in MainAct makes
        // getDeclaredField throw NoSuchFieldException.
        Field field = MainAct.class.getDeclaredField("timer");
        field.setAccessible(true);
        Timer timer = (Timer) field.get(main);
        // LBAS016 cancels the five-minute timer: a cancelled Timer takes no more tasks.
        idleUntil(() -> {
            try {
                // Scheduling is the only public way to probe whether a Timer is cancelled:
                // schedule throws IllegalStateException once cancel has run, and the lambda then
                // returns true. The one-hour delay means the empty probe task never fires while
                // the test runs.
                timer.schedule(new TimerTask() {
                    public void run() {
                    }
                }, 3600000);
                return false;
            } catch (IllegalStateException cancelled) {
                return true;
            }
        });
    }

    // ---- persons chosen in PersonsAct

    @Test
    public void chosenPersonsArePinned() throws Exception {
        // The persons screen is opened for a result; its selection comes back through showOnMap.
        MainAct main = login();
        PersonsAct persons = openPersons(main);
        ((ViewPager) persons.findViewById(R.id.viewpager)).setCurrentItem(1);
        // This first call only waits for the second tab's list to be laid out, so the search below
        // filters a list that is already populated.
        rows(persons, PersonsFrag.class, R.id.recyler_view);
        Toolbar toolbar = persons.findViewById(R.id.toolbar);
        ((SearchView) toolbar.getMenu().findItem(R.id.action_search).getActionView()).setQuery("me", false);
        // Filtering happens asynchronously. The test waits until exactly one row is left before
        // reading it.
        idleUntil(() -> rows(persons, PersonsFrag.class, R.id.recyler_view).size() == 1);
        View row = rows(persons, PersonsFrag.class, R.id.recyler_view).get(0);
        assertEquals("Mehmet Demir", ((TextView) row.findViewById(R.id.tv_username)).getText().toString());
        // Ticking the row's checkbox adds that person to the selection that the persons screen
        // returns as its result.
        row.findViewById(R.id.cb_user).performClick();
        showOnMap(main, persons);
        // One pin with the red person icon, and the camera on that person's stored position, show
        // that a single chosen person is pinned and focused.
        assertEquals(1, main.map.getMarkers().size());
        assertEquals(R.drawable.pin_red_user, main.map.getMarkers().get(0).getIcon().getResourceId());
        assertEquals(new LatLng(40.9923, 29.0239), main.map.getCameraPosition().target);
    }

    @Test
    public void groupsAndSelectAllPickOnlyPersonsWithLocation() throws Exception {
        MainAct main = login();
        PersonsAct persons = openPersons(main);
        // Field Team: ayse, mehmet, the van, and elif whose location ayse may not see
        for (View row : rows(persons, GroupsFrag.class, R.id.recyclerview))
            if (((TextView) row.findViewById(R.id.tv_group_name)).getText().toString().equals("Field Team"))
                row.findViewById(R.id.cb_select_all).performClick();
        // The group's select-all ticks every member, but only three names appear in located. The
        // member without a visible location gets no pin.
        showOnMap(main, persons);
        List<String> located = Arrays.asList("Ayşe Kaya", "Mehmet Demir", "Service Van 34 VAN 34");
        assertEquals(located, titles(main));
        // The icon follows the kind of entry: titles starting with Service Van get the asset pin
        // and everyone else gets the person pin.
        for (Marker m : main.map.getMarkers())
            assertEquals(m.getTitle().startsWith("Service Van") ? R.drawable.pin_red_assets : R.drawable.pin_red_user, m.getIcon().getResourceId());
        // Several pins need a wider view, so zoom may not exceed the single-person level of 12
        // asserted earlier.
        assertTrue(main.map.getCameraPosition().zoom <= 12f);
        persons = openPersons(main);
        // Pressing select-all twice turns the selection back off. With nothing chosen, the
        // show-on-map button is hidden, as asserted two lines down.
        shadowOf(persons).clickMenuItem(R.id.action_select_all);
        shadowOf(persons).clickMenuItem(R.id.action_select_all);
        assertEquals(View.GONE, persons.findViewById(R.id.btn_show_in_the_map).getVisibility());
        // a person ticked before select-all is still pinned once
        ((ViewPager) persons.findViewById(R.id.viewpager)).setCurrentItem(1);
        // One person is ticked by hand before select-all is pressed once. That person is then
        // chosen twice, and the map below must still hold each located member only once.
        for (View row : rows(persons, PersonsFrag.class, R.id.recyler_view))
            if (((TextView) row.findViewById(R.id.tv_username)).getText().toString().equals("Mehmet Demir"))
                row.findViewById(R.id.cb_user).performClick();
        shadowOf(persons).clickMenuItem(R.id.action_select_all);
        // The map is cleared first, so the final titles come only from this second selection.
        main.findViewById(R.id.fab_clear_map).performClick();
        showOnMap(main, persons);
        assertEquals(located, titles(main));
    }

    // ---- toolbar search

    @Test
    public void searchResultIsPinned() throws Exception {
        MainAct main = login();
        // searchAndPick returns the one marker that the tap on the result row added.
        Marker pin = searchAndPick(main, "Galata", 0);
        assertEquals("Galata Tower", pin.getTitle());
        // A place gets the yellow location pin, and the camera moves onto the picked result.
        assertEquals(R.drawable.pin_yellow_location, pin.getIcon().getResourceId());
        assertEquals(pin.getPosition(), main.map.getCameraPosition().target);
        // An asset found by search is pinned with the red asset icon, not the yellow place icon.
        pin = searchAndPick(main, "Van", 0);
        assertEquals("Service Van 34 VAN 34", pin.getTitle());
        assertEquals(R.drawable.pin_red_assets, pin.getIcon().getResourceId());
        // Turkish letters reach the server whole
        assertEquals("Kadıköy Pier", searchAndPick(main, "kadıköy", 0).getTitle());
        // A query that begins with a non-ASCII capital letter must also find the person whose
        // surname starts with it.
        assertEquals("Elif Şahin", searchAndPick(main, "Şahin", 0).getTitle());
    }

    @Test
    public void searchWithoutResultSaysSo() throws Exception {
        MainAct main = login();
        SearchView search = main.findViewById(R.id.searchview);
        search.setIconified(false);
        // Passing true submits the query, as the keyboard's search key would.
        search.setQuery("Nowhere", true);
        idleUntil(() -> "No results found.".equals(ShadowToast.getTextOfLatestToast()));
        // After an empty result the query is cleared and the result list stays hidden, so no
        // earlier rows remain on screen.
        assertEquals("", search.getQuery().toString());
        assertEquals(View.GONE, main.findViewById(R.id.recyler_view).getVisibility());
    }

    // ---- a person's pin: panel and its two pages

    @Test
    public void tappingPersonPinOpensPanel() throws Exception {
        MainAct main = login();
        // The pin from the search is clicked through the map, and that click opens the person
        // panel.
        main.map.performMarkerClick(searchAndPick(main, "Mehmet", 0));
        assertEquals(View.VISIBLE, main.findViewById(R.id.ll_person_info_container).getVisibility());
        assertEquals("Mehmet Demir", text(main, R.id.tv_user_full_name));
        assertEquals("Rasimpaşa Mh. İskele Cd., Kadıköy, İstanbul, Türkiye", text(main, R.id.tv_address));
        // For another user, the panel's first page shows the write-message row.
        assertEquals(View.VISIBLE, page(main, PersonInfoWindowFragStep1.class).findViewById(R.id.ll_write_message).getVisibility());
        ((ViewPager) main.findViewById(R.id.viewpager_user_info)).setCurrentItem(1);
        // Paging to the second page shows that page's indicator.
        assertEquals(View.VISIBLE, main.findViewById(R.id.indicator_person_info_step2).getVisibility());
        page(main, PersonInfoWindowFragStep2.class).findViewById(R.id.ll_person_detail).performClick();
        // The detail screen is identified by its class name and by the Parcelable person extra it
        // receives.
        Intent detail = nextStarted(main);
        assertEquals("com.ixvoza.locate.view.persons.PersonDetailAct", detail.getComponent().getClassName());
        assertEquals("Mehmet Demir", ((com.ixvoza.locate.pojo.Person) detail.getParcelableExtra("person")).getNameSurname());
        // one's own pin offers no message to oneself
        main.map.performMarkerClick(searchAndPick(main, "Kaya", 0));
        assertEquals("Ayşe Kaya", text(main, R.id.tv_user_full_name));
        // For the user's own pin, the write-message row is hidden.
        assertEquals(View.GONE, page(main, PersonInfoWindowFragStep1.class).findViewById(R.id.ll_write_message).getVisibility());
    }

    // ---- users nearby, T9

    @Test
    public void nearbyUsersByRadius() throws Exception {
        MainAct main = login();
        main.map.performMarkerClick(searchAndPick(main, "Mehmet", 0));
        View nearby = page(main, PersonInfoWindowFragStep1.class).findViewById(R.id.ll_nearby);
        nearby.performClick();
        // Confirming with no radius chosen only shows a toast. The test then reopens the dialog to
        // pick one.
        button(DialogInterface.BUTTON_POSITIVE);
        assertEquals("Please select a distance.", ShadowToast.getTextOfLatestToast());
        nearby.performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 2, 2);
        // Item index 2 of the list dialog is chosen before confirming.
        button(DialogInterface.BUTTON_POSITIVE);
        // The nearby search answers asynchronously, so the test waits until exactly three pins are
        // on the map.
        idleUntil(() -> main.map.getMarkers().size() == 3);
        assertEquals(Arrays.asList("Ayşe Kaya", "Mehmet Demir", "Service Van 34 VAN 34"), titles(main));
        for (Marker m : main.map.getMarkers())
            assertTrue(m.getIcon().getResourceId() == R.drawable.pin_yellow_user || m.getIcon().getResourceId() == R.drawable.pin_yellow_assets);
    }

    // ---- watch history, T13

    @Test
    public void watchedHistoryIsDrawnAsTrack() throws Exception {
        MainAct main = login();
        main.map.performMarkerClick(searchAndPick(main, "Mehmet", 0));
        View watch = page(main, PersonInfoWindowFragStep1.class).findViewById(R.id.ll_watch);
        // a period without fixes
        watch.performClick();
        pickDate(main, 2);
        pickDate(main, 1);
        idleUntil(() -> "- no location records for the selected period.".equals(ShadowToast.getTextOfLatestToast()));
        // With no records, a toast appears and only the tapped person's pin stays on the map.
        assertEquals(1, main.map.getMarkers().size());
        // the last day: three fixes joined by a red line
        watch.performClick();
        pickDate(main, 1);
        pickDate(main, 0);
        // The test waits for the polyline and then checks the markers and the line's points.
        idleUntil(() -> main.map.getPolylines().size() == 1);
        assertEquals(3, main.map.getMarkers().size());
        // Each history marker's title starts with the person's name followed by a space.
        assertTrue(main.map.getMarkers().get(0).getTitle().startsWith("Mehmet Demir "));
        assertEquals(3, main.map.getPolylines().get(0).getPoints().size());
        // The camera ends on the same stored position that the person's pin had earlier.
        assertEquals(new LatLng(40.9923, 29.0239), main.map.getCameraPosition().target);
    }

    // ---- history to .xls, shared

    @Test
    public void historyIsExportedAndShared() throws Exception {
        MainAct main = login();
        main.map.performMarkerClick(searchAndPick(main, "Mehmet", 0));
        // The report uses the same two-picker range as the watch flow: one day back to today.
        page(main, PersonInfoWindowFragStep1.class).findViewById(R.id.ll_get_report).performClick();
        pickDate(main, 1);
        pickDate(main, 0);
        // The export ends in a chooser that wraps an ACTION_SEND carrying the file as
        // EXTRA_STREAM.
        Intent chooser = nextStarted(main);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        Uri file = send.getParcelableExtra(Intent.EXTRA_STREAM);
        // The stream is a plain file URI, so the test opens the workbook straight from its path.
        assertEquals("file", file.getScheme());
        assertTrue(file.getLastPathSegment().startsWith("Mehmet Demir-"));
        // Apache POI reads the .xls file. A last row index of 3 means a header at row 0 plus three
        // data rows.
        try (HSSFWorkbook book = new HSSFWorkbook(new FileInputStream(file.getPath()))) {
            assertEquals(3, book.getSheetAt(0).getLastRowNum());
            assertEquals("Latitude", book.getSheetAt(0).getRow(0).getCell(5).getStringCellValue());
            Row first = book.getSheetAt(0).getRow(1);
            // In the first data row, column 5 holds the latitude and columns 4 and 3 hold the
            // place and city text.
            assertEquals(41.037, first.getCell(5).getNumericCellValue(), 1e-9);
            assertEquals("Taksim Meydanı", first.getCell(4).getStringCellValue());
            assertEquals("İstanbul", first.getCell(3).getStringCellValue());
        }
    }

    // ---- long press: address, place panel, save as a named place (T1)

    @Test
    public void longPressedPointIsSavedAsPlace() throws Exception {
        MainAct main = login();
        // longPress returns the new marker for the pressed point.
        Marker pin = longPress(main, 41.0257, 28.9743);
        assertEquals(R.drawable.pin_yellow_location, pin.getIcon().getResourceId());
        main.map.performMarkerClick(pin);
        assertEquals(View.VISIBLE, main.findViewById(R.id.ll_poi_info_container).getVisibility());
        assertEquals("Bereketzade Mh. Galata Kulesi, Beyoğlu, İstanbul, Türkiye", text(main, R.id.tv_poi_address));
        // A picked point without a name shows its address but hides the name line.
        assertEquals(View.GONE, main.findViewById(R.id.tv_poi_name).getVisibility());
        main.findViewById(R.id.tv_poi_save_location).performClick();
        // The save screen is started for a result. Its request code is kept so the result can be
        // passed back.
        ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
        SaveLocationAct save = open(started.intent);
        save.findViewById(R.id.btn_save_location).performClick();
        // An empty name is refused with an error on the field, and the screen stays open.
        assertEquals("Please enter a name", ((EditText) save.findViewById(R.id.et_location_name)).getError().toString());
        ((EditText) save.findViewById(R.id.et_location_name)).setText("Depo & Atölye");
        // The name contains an ampersand and non-ASCII letters, so form encoding and storage must
        // keep both intact.
        save.findViewById(R.id.btn_save_location).performClick();
        // The screen finishes only after the server replies, so the test waits for that before
        // passing the result back.
        idleUntil(save::isFinishing);
        // Robolectric does not deliver results between activities, so the test calls
        // onActivityResult itself with the saved screen's code and intent.
        shadowOf(main).callOnActivityResult(started.requestCode, shadowOf(save).getResultCode(), shadowOf(save).getResultIntent());
        assertEquals("Depo & Atölye", pin.getTitle());
        assertEquals("Depo & Atölye", text(main, R.id.tv_poi_name));
        // After saving, the save action is hidden and the pin and panel carry the new name.
        assertEquals(View.GONE, main.findViewById(R.id.tv_poi_save_location).getVisibility());
        // A server search for the name's first word must return the place with the same latitude
        // and address.
        JSONObject place = new JSONObject(serverCall("GET", "/pois?search=Depo", "", AYSE)).getJSONArray("pois").getJSONObject(0);
        assertEquals("Depo & Atölye", place.getString("name"));
        assertEquals(41.0257, place.getDouble("latitude"), 1e-9);
        assertEquals("Bereketzade Mh. Galata Kulesi, Beyoğlu, İstanbul, Türkiye", place.getString("address"));
        // the saved place is no longer the pick that the next long-press replaces
        longPress(main, 41.0300, 29.0148);
        // contains checks that the same Marker object is still on the map after the new point's
        // pin is added.
        assertTrue(main.map.getMarkers().contains(pin));
    }

    // ---- safety notification within a radius (T27)

    @Test
    public void safetyNotificationReachesThoseWithinRadius() throws Exception {
        MainAct main = login();
        // Clicking the long-press pin opens the place panel, whose send-notification action the
        // helper uses.
        main.map.performMarkerClick(longPress(main, 41.0300, 29.0148));
        // nobody within 100 m: the server's refusal is shown
        sendNotification(main, "100");
        // The refusal appears as an AlertDialog message, not a toast. The wait checks the dialog's
        // type, that it is showing, and its text.
        idleUntil(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing()
                && "No users found to notify".equals(((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString()));
        // elif, 420 m away, is asked
        sendNotification(main, "1000");
        idleUntil(() -> "The notification has been sent.".equals(ShadowToast.getTextOfLatestToast()));
        JSONArray all = new JSONObject(serverCall("GET", "/safety", "", AYSE)).getJSONArray("safetyStatusResponses");
        // The loop keeps the status of the last entry with user ID 5. If no such entry exists, -1
        // remains and the assertion fails.
        int elif = -1;
        for (int i = 0; i < all.length(); i++)
            if (all.getJSONObject(i).getString("userID").equals("5")) elif = all.getJSONObject(i).getInt("safetyStatus");
        assertEquals(1, elif);
    }

    // ---- map controls

    @Test
    public void mapControlsClearTrafficAndType() throws Exception {
        MainAct main = login();
        longPress(main, 41.0257, 28.9743);
        // Clearing the map removes every marker, including the long-press pin placed just before.
        main.findViewById(R.id.fab_clear_map).performClick();
        assertTrue(main.map.getMarkers().isEmpty());
        FloatingActionButton traffic = main.findViewById(R.id.fab_trafic);
        // Each click flips traffic on or off, and the label changes to name the next action.
        traffic.performClick();
        assertTrue(main.map.isTrafficEnabled());
        assertEquals("Hide traffic", traffic.getLabelText());
        traffic.performClick();
        assertFalse(main.map.isTrafficEnabled());
        assertEquals("Show traffic", traffic.getLabelText());
        // Each map-type button is asserted right after its own click: satellite, then hybrid, then
        // normal.
        main.findViewById(R.id.fab_satellite).performClick();
        assertEquals(GoogleMap.MAP_TYPE_SATELLITE, main.map.getMapType());
        main.findViewById(R.id.fab_hybrid).performClick();
        assertEquals(GoogleMap.MAP_TYPE_HYBRID, main.map.getMapType());
        main.findViewById(R.id.fab_map).performClick();
        assertEquals(GoogleMap.MAP_TYPE_NORMAL, main.map.getMapType());
    }

    @Test
    public void trafficWaitsForLocationPermission() throws Exception {
        // Fine location is denied before the activity starts, so its first permission check fails.
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        MainAct main = login();
        FloatingActionButton traffic = main.findViewById(R.id.fab_trafic);
        traffic.performClick();
        // Without the permission, the click only asks for it, and traffic stays off.
        assertFalse(main.map.isTrafficEnabled());
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, shadowOf(main).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // Robolectric does not answer a permission request on its own. The test grants the
        // permission and calls back with the request code the activity used.
        main.onRequestPermissionsResult(shadowOf(main).getLastRequestedPermission().requestCode,
                new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, new int[]{PackageManager.PERMISSION_GRANTED});
        // The grant completes the waiting traffic action and also turns on the my-location layer.
        assertTrue(main.map.isTrafficEnabled());
        assertTrue(main.map.isMyLocationEnabled());
        assertEquals("Hide traffic", traffic.getLabelText());
    }

    // ---- panic switch (T23)

    @Test
    public void panicSwitchSendsOwnSafetyStatus() throws Exception {
        // This activity is built from the login intent through a controller so it can be paused
        // and resumed later. login() returns an activity without a controller.
        ActivityController<MainAct> screen = Robolectric.buildActivity(MainAct.class, login().getIntent()).setup();
        MainAct main = screen.get();
        View safe = main.findViewById(R.id.iv_safe);
        View notSafe = main.findViewById(R.id.iv_not_safe);
        assertEquals(View.VISIBLE, main.findViewById(R.id.ll_safety_container).getVisibility());
        notSafe.performClick();
        // Sending shows a progress dialog, and its dismissal marks that the reply has arrived.
        idleUntil(() -> !ShadowDialog.getLatestDialog().isShowing());
        // The stored status is read back from a fresh login reply, which carries safetyStatus.
        assertTrue(serverCall("POST", "/login", "username=ayse&password=Ayse1234").contains("\"safetyStatus\":3"));
        // The chosen icon is drawn at full opacity and the other is dimmed to half.
        assertEquals(0.5f, safe.getAlpha(), 0);
        assertEquals(1f, notSafe.getAlpha(), 0);
        // coming back to the screen keeps the status sent, and sends nothing
        screen.pause().resume();
        // After pause and resume, the switch is still checked and the alphas are unchanged.
        assertTrue(((android.support.v7.widget.SwitchCompat) main.findViewById(R.id.switch_safe_not_safe)).isChecked());
        assertEquals(0.5f, safe.getAlpha(), 0);
        safe.performClick();
        // Tapping the safe icon sends again, and the wait polls the server until the stored status
        // changes.
        idleUntil(() -> serverCall("POST", "/login", "username=ayse&password=Ayse1234").contains("\"safetyStatus\":2"));
        assertEquals(1f, safe.getAlpha(), 0);
    }

    /** On the main screen: the dialog's answer shows on the switch at once and is sent once. */
    @Test
    public void answeredQuestionShowsOnPanicSwitch() throws Exception {
        MainAct main = login();
        // The broadcast carries a notification token. answer then presses the negative button on
        // the question dialog.
        app.sendBroadcast(new Intent("com.ixvoza.locate.NotificationReceive").putExtra("notification_token", "t"));
        answer(DialogInterface.BUTTON_NEGATIVE);
        SwitchCompat panic = main.findViewById(R.id.switch_safe_not_safe);
        // The negative answer checks the switch, the same state the not-safe icon produced in the
        // test above.
        idleUntil(panic::isChecked);
        // The last dialog must be gone. A second send would show a progress dialog that was still
        // visible here.
        assertFalse(ShadowDialog.getLatestDialog().isShowing()); // a second send would show progress again
        assertEquals(0.5f, main.findViewById(R.id.iv_safe).getAlpha(), 0);
        assertEquals(1f, main.findViewById(R.id.iv_not_safe).getAlpha(), 0);
    }

    // ---- unread counts (T21)

    @Test
    public void unreadCountsOnBadgeAndDrawerFollowReads() throws Exception {
        ActivityController<MainAct> screen = Robolectric.buildActivity(MainAct.class, login().getIntent()).setup();
        MainAct main = screen.get();
        // The badge waits for the first unread fetch. Its 3 equals the sum of the two drawer
        // counts checked next.
        idleUntil(() -> "3".equals(text(main, R.id.tv_badge_message_count)));
        // Opening the drawer shows separate counts for messages and requests.
        main.findViewById(R.id.navigation_icon_menu).performClick();
        assertEquals("2", text(main, R.id.tv_unreaded_message_count));
        assertEquals("1", text(main, R.id.tv_unreaded_request_count));
        // One message is marked read directly on the server. After resume, only the message count
        // falls, so the counts are fetched again.
        serverCall("POST", "/messages/read", "messageIDs=1", AYSE);
        screen.pause().resume();
        idleUntil(() -> "2".equals(text(main, R.id.tv_badge_message_count)));
        assertEquals("1", text(main, R.id.tv_unreaded_message_count));
        assertEquals("1", text(main, R.id.tv_unreaded_request_count));
    }

    // ---- helpers

    /** Logs in as ayse and waits for the map. */
    private static MainAct login() throws Exception {
        MainAct main = loginAs("ayse", "Ayse1234");
        // map is set asynchronously once the map is ready, and every test uses it right after
        // login.
        idleUntil(() -> main.map != null);
        return main;
    }

    /** The device's next location fix; returns its time. */
    private long fix(double lat, double lng) {
        // The fix is stamped with the current time and pushed through Robolectric's
        // LocationManager shadow as a GPS-provider location.
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(lat);
        fix.setLongitude(lng);
        fix.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
        return fix.getTime();
    }

    /** Lays the screen out as the device would draw it, so lists and pagers make their rows. */
    private static void layout(Activity activity) {
        // A condition that is always true just drains pending looper work before the measure.
        idleUntil(() -> true);
        View root = activity.getWindow().getDecorView();
        // Robolectric does not lay views out by itself, so the decor view is measured and placed
        // at a fixed 1080 by 1920 pixels. Without this, RecyclerViews and pagers create no child
        // rows.
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, 1920);
    }

    private static String text(Activity activity, int id) {
        // The cast throws ClassCastException if the view with that id is not a TextView.
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** The pins' titles in alphabetical order. */
    private static List<String> titles(MainAct main) {
        List<String> titles = new ArrayList<>();
        for (Marker m : main.map.getMarkers())
            titles.add(m.getTitle());
        // Sorting makes comparisons independent of the order in which the pins were added.
        Collections.sort(titles);
        return titles;
    }

    /** Opens the persons screen from the toolbar and waits for its list. */
    private static PersonsAct openPersons(MainAct main) throws Exception {
        main.findViewById(R.id.iv_persons).performClick();
        // peek leaves the started intent in the queue. showOnMap later takes it, with its request
        // code, through getNextStartedActivityForResult.
        PersonsAct persons = open(shadowOf(main).peekNextStartedActivityForResult().intent);
        ViewPager pager = persons.findViewById(R.id.viewpager);
        // The tabs exist only once the pager has its adapter.
        idleUntil(() -> pager.getAdapter() != null);
        return persons;
    }

    /** The laid-out rows of a persons-screen tab's list, once it has an adapter. */
    private static List<View> rows(PersonsAct persons, Class<? extends Fragment> tab, int listId) {
        // A one-element array lets the lambda store the list it finds.
        RecyclerView[] list = new RecyclerView[1];
        idleUntil(() -> {
            // Layout runs on every poll, because rows appear only after a measure and layout pass.
            layout(persons);
            for (Fragment f : persons.getSupportFragmentManager().getFragments())
                if (tab.isInstance(f)) list[0] = f.getView().findViewById(listId);
            // The wait ends only once the list has rows, so a tab with no rows keeps it going.
            return list[0] != null && list[0].getChildCount() > 0;
        });
        List<View> rows = new ArrayList<>();
        // Only laid-out children are returned, so rows below the fixed screen height are left out.
        for (int i = 0; i < list[0].getChildCount(); i++)
            rows.add(list[0].getChildAt(i));
        return rows;
    }

    /** "Show in the map": the selection goes back to the main screen as Android hands a result back. */
    private static void showOnMap(MainAct main, PersonsAct persons) {
        persons.findViewById(R.id.btn_show_in_the_map).performClick();
        // The button must finish the persons screen, which sets its result.
        assertTrue(persons.isFinishing());
        ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(PersonsAct.class.getName(), started.intent.getComponent().getClassName());
        // The result code and intent set by the persons screen are handed to MainAct by hand under
        // the original request code.
        shadowOf(main).callOnActivityResult(started.requestCode, shadowOf(persons).getResultCode(), shadowOf(persons).getResultIntent());
    }

    /** Submits a toolbar search and taps result row i; returns the pin it adds. */
    private static Marker searchAndPick(MainAct main, String query, int i) {
        // The pin count before the search locates the new pin: the tap appends it at index pins.
        int pins = main.map.getMarkers().size();
        RecyclerView list = main.findViewById(R.id.recyler_view);
        // A new adapter shows that the reply has arrived. Comparing against the old one avoids
        // reading the previous search's results.
        RecyclerView.Adapter<?> old = list.getAdapter();
        ((SearchView) main.findViewById(R.id.searchview)).setQuery(query, true);
        idleUntil(() -> list.getAdapter() != null && list.getAdapter() != old);
        layout(main);
        // findViewHolderForAdapterPosition returns null for rows that are not laid out, so layout
        // must run first.
        list.findViewHolderForAdapterPosition(i).itemView.performClick();
        // The tap must add exactly one pin.
        assertEquals(pins + 1, main.map.getMarkers().size());
        return main.map.getMarkers().get(pins);
    }

    /** Long-presses the map and waits for the picked point's new pin. */
    private static Marker longPress(MainAct main, double lat, double lng) {
        // Copying the list before the click lets the wait recognise a pin that was not there
        // before.
        List<Marker> before = new ArrayList<>(main.map.getMarkers());
        main.map.performMapLongClick(new LatLng(lat, lng));
        Marker[] pick = new Marker[1];
        idleUntil(() -> !main.map.getMarkers().isEmpty()
                && !before.contains(pick[0] = main.map.getMarkers().get(main.map.getMarkers().size() - 1)));
        return pick[0];
    }

    /** The view of the person panel's page of that class. */
    private static View page(MainAct main, Class<? extends Fragment> page) {
        // Layout first, so that the pager's pages are attached and have views.
        layout(main);
        View view = null;
        for (Fragment f : main.getSupportFragmentManager().getFragments())
            if (page.isInstance(f) && f.isAdded()) view = f.getView();
        assertNotNull(view);
        return view;
    }

    private static void button(int which) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(which).performClick();
        idleUntil(() -> true);
    }

    /** Confirms the date picker now shown with the date that many days back (the time of day kept). */
    private static void pickDate(MainAct main, int daysBack) {
        SlideDateTimePicker.PickerDialog[] picker = new SlideDateTimePicker.PickerDialog[1];
        // The picker is a dialog fragment found by its tag. The wait requires its dialog to be
        // showing, so the start and end calls each wait for their own picker.
        idleUntil(() -> (picker[0] = (SlideDateTimePicker.PickerDialog) main.getSupportFragmentManager()
                .findFragmentByTag(SlideDateTimePicker.TAG)) != null && picker[0].getDialog() != null && picker[0].getDialog().isShowing());
        Calendar day = Calendar.getInstance();
        // daysBack 0 keeps today and 1 gives the day before. Calendar rolls the month and year
        // back when the day crosses them.
        day.add(Calendar.DAY_OF_YEAR, -daysBack);
        // Only the date changes; the hour and minute stay as the picker held them.
        picker[0].datePicker.updateDate(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
        ((android.app.AlertDialog) picker[0].getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Draining the looper lets the confirm handler open the next picker or send the request.
        idleUntil(() -> true);
    }

    /** POI panel: send a safety notification with this radius. */
    private static void sendNotification(MainAct main, String radius) {
        // The send action opens a dialog with a text field, and the radius is typed into it as
        // plain text.
        main.findViewById(R.id.tv_poi_send_notification).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.editTextDialogUserInput)).setText(radius);
        button(DialogInterface.BUTTON_POSITIVE);
    }
}

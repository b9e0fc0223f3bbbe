/*
 * Robolectric tests of geofencing: the server-backed manager, the Play and basic managers, the
 * data source that turns server geofences into point and beacon regions, and the point geofence's
 * crossing rule. Spy wraps the real API client, so requests go out as in the app while their
 * request objects, the SDK's callbacks and the status codes are recorded. A test can then replay a
 * kept callback with a canned 200 answer built by ok(). fix() feeds a location through the shadow
 * LocationManager, and runServices() runs the started intent services by hand. startSdk has to
 * come before any fix so the Spy is in place when the first request goes out.
 */
package com.ixvoza.locationsdk.geofence;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.ixvoza.locate.AppTestBase;
import com.ixvoza.locate.VLApp;
import com.ixvoza.locate.common.Constants;
import com.ixvoza.locationsdk.LocationSDK;
import com.ixvoza.locationsdk.VFApiClient;
import com.ixvoza.locationsdk.geofence.GeofenceManager.GeofenceEvent;
import com.ixvoza.locationsdk.geofence.GeofenceManager.GeofenceRegion;
import com.squareup.okhttp.Callback;
import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.Protocol;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;
import com.squareup.okhttp.ResponseBody;

import org.altbeacon.beacon.BeaconManager;
import org.altbeacon.beacon.Identifier;
import org.altbeacon.beacon.MonitorNotifier;
import org.altbeacon.beacon.Region;
import org.junit.Test;
import org.robolectric.Robolectric;

import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class GeofenceManagerTest extends AppTestBase {

    /**
     * The UUID that the WLAN list answer gives and that the expected beacon region is built from.
     */
    static final String UUID = "F7826DA6-4FA2-4E98-8024-BC5B71E0893E";
    /**
     * A server geofence with GPS and RADIUS attributes, expected to become a point region at
     * 41.0,29.0 with radius 150.
     */
    static final String GPS_12 = "{\"id\":12,\"attributes\":[{\"attributeKey\":\"GPS\",\"attributeValue\":\"41.0,29.0\"},"
            + "{\"attributeKey\":\"RADIUS\",\"attributeValue\":\"150\"}]}";
    /**
     * A geofence with only a WLAN_ID attribute; its value 77 is what gets sent to requestWlanList,
     * and region "13" is built from that list's answer.
     */
    static final String WLAN_13 = "{\"id\":13,\"attributes\":[{\"attributeKey\":\"WLAN_ID\",\"attributeValue\":\"77\"}]}";
    /**
     * A WLAN list answer whose one entry supplies the UUID, major and minor of the beacon region.
     */
    static final String WLANS = "{\"wlanList\":[{\"uuid\":\"" + UUID + "\",\"major\":1,\"minor\":2}]}";

    /** The SDK's client, going to the indoor server as it does, keeping what the SDK gives it and the answer codes. */
    static class Spy extends VFApiClient {
        /**
         * Holds, in call order, nearest-geofence requests, WLAN id lists and each registered
         * GeofenceEventInfo, so tests read it by index.
         */
        final List<Object> sent = new CopyOnWriteArrayList<Object>();
        /**
         * The SDK's own callbacks, unwrapped, so a test can hand them a canned answer that does
         * not come from the server.
         */
        final List<Callback> callbacks = new CopyOnWriteArrayList<Callback>();
        /**
         * -1 for a transport failure, otherwise the HTTP status.
         */
        final List<Integer> codes = new CopyOnWriteArrayList<Integer>();

        Spy() {
            super(Constants.LOCATION_SDK_API_KEY);
        }

        /**
         * Keeps the SDK's callback and returns a wrapper that forwards the response first and
         * records its code after. A new entry in codes therefore means the SDK has finished
         * handling that answer.
         */
        Callback keep(final Callback cb) {
            callbacks.add(cb);
            return new Callback() {
                public void onFailure(Request r, IOException e) {
                    codes.add(-1);
                }

                public void onResponse(Response r) throws IOException {
                    cb.onResponse(r);
                    codes.add(r.code());
                }
            };
        }

        @Override
        public void requestNearestGeofences(GetNearestNGeofenceRequest req, Callback cb) {
            sent.add(req);
            super.requestNearestGeofences(req, keep(cb));
        }

        @Override
        public void requestWlanList(List<Long> ids, Callback cb) {
            sent.add(ids);
            super.requestWlanList(ids, keep(cb));
        }

        @Override
        public void registerGeofenceEvent(RegisterGeofenceEventsRequest req) {
            // Each event info is added on its own, so one enter event adds exactly one entry to
            // sent.
            sent.addAll(req.geofenceEventInfos);
            super.registerGeofenceEvent(req);
        }
    }

    /** Records each event as "ENTER 12". */
    static class Events extends CopyOnWriteArrayList<String> implements GeofenceManager.GeofenceManagerListener {
        public void onGeofenceEvent(GeofenceManager m, GeofenceRegion r, GeofenceEvent e) {
            // substring(9) drops the nine characters of "GEOFENCE_", leaving "ENTER" or "LEAVE"
            // before the region id.
            add(e.name().substring(9) + " " + r.getUniqueRegionIdentifier());
        }

        public void onGeofencingError(GeofenceManager m, Exception e) {
        }
    }

    /**
     * The request URL is never contacted; the builder only needs a request to build a Response.
     */
    static Response ok(String json) {
        return new Response.Builder().request(new Request.Builder().url("http://indoor/").build()).protocol(Protocol.HTTP_1_1)
                .code(200).body(ResponseBody.create(MediaType.parse("application/json"), json)).build();
    }

    /** Starts the SDK as the main screen does, with its server client replaced by a Spy. */
    Spy startSdk() {
        VLApp.getInstance().startLocationSDK();
        LocationSDK.getInstance().setUserInfo("ext-1", "code-1", "905321111111", "286010000000001");
        final VodafoneGeofenceManager m = LocationSDK.getInstance().getVodafoneGeofenceManager();
        Spy spy = new Spy();
        ((VodafoneGeofenceManagerDataSource) m.dataSource).apiClient = spy;
        // The manager holds the client in two places, the data source and dataCollect. Both get
        // the Spy so that no call goes around it.
        m.dataCollect.apiClient = spy;
        // Waits for the manager to start, so a fix made after startSdk returns reaches it.
        idleUntil(() -> m.isStarted);
        return spy;
    }

    static Location loc(double lat, double lng) {
        Location loc = new Location(LocationManager.GPS_PROVIDER);
        loc.setLatitude(lat);
        loc.setLongitude(lng);
        loc.setAccuracy(5);
        loc.setTime(System.currentTimeMillis());
        return loc;
    }

    /** A fix from the platform, then the services its PendingIntents started run as Android runs them. */
    void fix(double lat, double lng) {
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(loc(lat, lng));
        runServices();
    }

    boolean runServices() {
        // Idles the main looper first so pending location callbacks run and start their services.
        shadowOf(Looper.getMainLooper()).idle();
        Intent i;
        // Loops until no started service is left in the queue; only the Play and basic geofence
        // intent services are run, and any other service is taken off the queue unrun.
        while ((i = shadowOf(app).getNextStartedService()) != null) {
            if (i.getComponent().getClassName().equals(PlayGeofenceManagerIntentService.class.getName()))
                Robolectric.buildIntentService(PlayGeofenceManagerIntentService.class, i).create().get().onHandleIntent(i);
            else if (i.getComponent().getClassName().equals(BasicGeofenceManagerIntentService.class.getName()))
                Robolectric.buildIntentService(BasicGeofenceManagerIntentService.class, i).create().get().onHandleIntent(i);
        }
        // Idles again so anything the services posted back to the main thread is delivered.
        shadowOf(Looper.getMainLooper()).idle();
        // Returns true every time, so it can sit in front of && inside idleUntil and run the
        // services again on each poll.
        return true;
    }

    @Test
    public void serverGeofenceEnterIsReported() throws Exception {
        final Spy spy = startSdk();
        VodafoneGeofenceManager m = LocationSDK.getInstance().getVodafoneGeofenceManager();
        fix(41.0, 29.0);
        // The first code shows up only after the SDK's callback has handled the refused answer.
        idleUntil(() -> spy.codes.size() == 1);
        VFApiClient.GetNearestNGeofenceRequest req = (VFApiClient.GetNearestNGeofenceRequest) spy.sent.get(0);
        assertEquals(41.0, req.lat, 0);
        assertEquals("905321111111", req.msisdn);
        // The indoor server refuses (no SDK key exists): no geofences come of it.
        assertEquals(401, (int) spy.codes.get(0));
        runServices();
        // Even after the services run, no region has come of the refused answer.
        assertTrue(m.regionList.isEmpty());

        // Behind the key check: an answer's geofence becomes a Play geofence, and being inside it is reported.
        spy.callbacks.get(0).onResponse(ok("{\"geofences\":[" + GPS_12 + "]}"));
        // Services are run again on each poll so a geofence transition delivered through an intent
        // service is handled. The wait ends when the enter event's registration adds a second
        // entry to sent.
        idleUntil(() -> runServices() && spy.sent.size() == 2);
        // The RADIUS value 150 becomes the Play geofence's radius in metres.
        assertEquals(150f, m.geofenceList.get(0).getRadius(), 0);
        // The event info carries the user info that startSdk set.
        VFApiClient.GeofenceEventInfo info = (VFApiClient.GeofenceEventInfo) spy.sent.get(1);
        assertEquals(12, info.geofenceID);
        assertEquals("ext-1", info.extId);
        assertEquals("286010000000001", info.imsi);
    }

    @Test
    public void beaconGeofenceEnterIsReported() throws Exception {
        final Spy spy = startSdk();
        fix(41.0, 29.0);
        // Waits on the callback list, not the codes, since the kept callback is replayed with a
        // good answer whatever the server said.
        idleUntil(() -> spy.callbacks.size() == 1);
        spy.callbacks.get(0).onResponse(ok("{\"geofences\":[" + WLAN_13 + "]}"));
        // A WLAN-only geofence makes the data source ask for the WLAN list, which adds a second
        // callback.
        idleUntil(() -> spy.callbacks.size() == 2);
        spy.callbacks.get(1).onResponse(ok(WLANS));
        final BeaconManager bm = BeaconManager.getInstanceForApplication(app);
        // Id "13" comes from the geofence; UUID, major 1 and minor 2 come from the WLAN list.
        final Region region = new Region("13", Identifier.parse(UUID), Identifier.fromInt(1), Identifier.fromInt(2));
        final VodafoneGeofenceManager m = LocationSDK.getInstance().getVodafoneGeofenceManager();
        // contains on the monitored regions uses Region equality, so this region must match the
        // one the manager builds.
        idleUntil(() -> bm.getMonitoringNotifiers().contains(m) && bm.getMonitoredRegions().contains(region));
        // Each notifier gets OUTSIDE and then INSIDE, so the region is seen going from outside to
        // inside.
        for (MonitorNotifier n : bm.getMonitoringNotifiers()) {
            n.didDetermineStateForRegion(MonitorNotifier.OUTSIDE, region);
            n.didDetermineStateForRegion(MonitorNotifier.INSIDE, region);
        }
        assertEquals(Arrays.asList(77L), spy.sent.get(1));
        // Three entries in sent: the geofence request, the WLAN ids and one event info, so only
        // one event was registered.
        assertEquals(3, spy.sent.size());
        assertEquals(13, ((VFApiClient.GeofenceEventInfo) spy.sent.get(2)).geofenceID);
    }

    @Test
    public void dataSourceParsesGpsAndWlanGeofences() throws Exception {
        final List<List<GeofenceRegion>> set = new CopyOnWriteArrayList<List<GeofenceRegion>>();
        GeofenceManager mgr = new BasicGeofenceManager(app) {
            @Override
            public void setRegionsForMonitoring(List<GeofenceRegion> regions) {
                set.add(regions);
            }
        };
        final Spy spy = new Spy();
        new VodafoneGeofenceManagerDataSource(spy).requestRegionsNearby(mgr, 41.0, 29.0);
        // Waits for the refused geofence answer before the good one is replayed.
        idleUntil(() -> spy.codes.size() == 1);
        spy.callbacks.get(0).onResponse(ok("{\"geofences\":[" + GPS_12 + "," + WLAN_13 + "]}"));
        // The WLAN list request is refused by the server too: no regions from that.
        idleUntil(() -> spy.codes.size() == 2);
        runServices();
        // The region list is set only once, with GPS and beacon regions together, so nothing is
        // set while the WLAN answer is still missing.
        assertTrue(set.isEmpty());
        spy.callbacks.get(1).onResponse(ok(WLANS));
        idleUntil(() -> set.size() == 1);
        // Regions come in the order of the server's geofences: the point region first, then the
        // beacon region.
        PointGeofenceRegion p = (PointGeofenceRegion) set.get(0).get(0);
        BeaconGeofenceRegion b = (BeaconGeofenceRegion) set.get(0).get(1);
        // The radius is read as the double 150.0, and major and minor as longs.
        assertEquals(Arrays.asList("12", 41.0, 29.0, 150.0, "13", UUID, 1L, 2L),
                Arrays.asList(p.identifier, p.lat, p.lng, p.rad, b.identifier, b.UUID, b.major, b.minor));
        assertEquals(2, set.get(0).size());
    }

    @Test
    public void callerPlayGeofencesGiveEnterAndLeave() {
        VLApp.getInstance().startLocationSDK();
        final PlayGeofenceManager pm = LocationSDK.getInstance().getPlayGeofenceManager();
        final Events events = new Events();
        pm.setListener(events);
        pm.setRegionsForMonitoring(Collections.<GeofenceRegion>singletonList(new PointGeofenceRegion("21", 41.0, 29.0, 100)));
        idleUntil(() -> pm.isStarted);
        // 0.0003 degrees of longitude at latitude 41 is about 25 m, inside the 100 m radius; 0.01
        // degrees of latitude, used next, is about 1.1 km, outside.
        fix(41.0, 29.0003);
        // The transition reaches the listener only through the Play intent service, so services
        // are run again on each poll.
        idleUntil(() -> runServices() && events.size() == 1);
        fix(41.01, 29.0);
        idleUntil(() -> runServices() && events.size() == 2);
        assertEquals(Arrays.asList("ENTER 21", "LEAVE 21"), events);
    }

    @Test
    public void basicGeofencesGiveEnterAndLeave() {
        final BasicGeofenceManager b = new BasicGeofenceManager(app);
        Events events = new Events();
        b.setListener(events);
        b.setRegionsForMonitoring(Collections.<GeofenceRegion>singletonList(new PointGeofenceRegion("31", 41.0, 29.0, 100)));
        // The basic manager needs startMonitoring after its regions are set before it sees any
        // fix.
        b.startMonitoring();
        idleUntil(() -> b.isStarted);
        // Unlike the Play manager, each event is already there when fix returns, so no wait is
        // needed between the two fixes.
        fix(41.0, 29.0003);
        fix(41.01, 29.0);
        assertEquals(Arrays.asList("ENTER 31", "LEAVE 31"), events);
    }

    @Test
    public void pointGeofenceReportsCrossingsOnly() {
        GeofenceRegion r = new PointGeofenceRegion("1", 41.0, 29.0, 100);
        PointGeofence g = new PointGeofence(r, 41.0, 29.0, 100);
        // near is 0.0006 degrees of longitude, about 50 m, inside the 100 m radius; far is 0.002
        // degrees of latitude, about 222 m, outside.
        Location near = loc(41.0, 29.0006), far = loc(41.002, 29.0);
        List<GeofenceEvent> seen = new CopyOnWriteArrayList<GeofenceEvent>();
        // Along near, near, far, far, near an event comes only when the side changes, and a repeat
        // gives GEOFENCE_NONE.
        for (Location l : new Location[]{near, near, far, far, near}) seen.add(g.checkForEventsOnLocation(l));
        assertEquals(Arrays.asList(GeofenceEvent.GEOFENCE_ENTER, GeofenceEvent.GEOFENCE_NONE, GeofenceEvent.GEOFENCE_LEAVE,
                GeofenceEvent.GEOFENCE_NONE, GeofenceEvent.GEOFENCE_ENTER), seen);
        // Exactly on the edge counts as outside.
        assertEquals(GeofenceEvent.GEOFENCE_NONE, new PointGeofence(r, 41.0, 29.0, loc(41.0, 29.0).distanceTo(near)).checkForEventsOnLocation(near));
    }
}

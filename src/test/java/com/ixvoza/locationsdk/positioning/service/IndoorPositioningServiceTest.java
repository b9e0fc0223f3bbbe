/*
 * Tests the indoor positioning pipeline on a private EventBus. BeaconMonitoringService turns
 * ranged sightings into BeaconMeasurement events. BeaconIdentificationService looks each beacon up
 * through an AsyncBeaconProvider and posts LocatedBeaconMeasurement events, and
 * IndoorPositioningService turns those into IndoorLocation events. The services are only created
 * with the bus and not kept in variables, and Sink records what reaches the bus. Two more tests
 * cover an answer cut off while its body is read, and how lookup results are kept for later
 * measurements of the same beacon.
 */
package com.ixvoza.locationsdk.positioning.service;

import android.os.Looper;

import com.ixvoza.locate.AppTestBase;
import com.ixvoza.locate.common.Constants;
import com.ixvoza.locationsdk.VFApiClient;
import com.ixvoza.locationsdk.positioning.adapter.AsyncBeaconProvider;
import com.ixvoza.locationsdk.positioning.adapter.VFApiBeaconProvider;
import com.ixvoza.locationsdk.positioning.algorithm.EnergyBasedPositioningAdapter;
import com.ixvoza.locationsdk.positioning.model.Beacon;
import com.ixvoza.locationsdk.positioning.model.BeaconMeasurement;
import com.ixvoza.locationsdk.positioning.model.Callback;
import com.ixvoza.locationsdk.positioning.model.IndoorLocation;
import com.ixvoza.locationsdk.positioning.model.LocatedBeacon;
import com.ixvoza.locationsdk.positioning.model.LocatedBeaconMeasurement;
import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.Protocol;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;
import com.squareup.okhttp.ResponseBody;

import org.altbeacon.beacon.BeaconManager;
import org.altbeacon.beacon.MonitorNotifier;
import org.altbeacon.beacon.RangeNotifier;
import org.altbeacon.beacon.Region;
import org.junit.Test;

import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import de.greenrobot.event.EventBus;
import okio.Buffer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class IndoorPositioningServiceTest extends AppTestBase {

    /**
     * Lower case here, while one beacon in the server answer is upper case, so the lookup has to
     * match the UUID regardless of case.
     */
    static final String UUID = "f7826da6-4fa2-4e98-8024-bc5b71e0893e";

    /** What the SDK's bus carries. */
    public static class Sink {
        /**
         * Events may be posted from OkHttp threads, so the list is a CopyOnWriteArrayList.
         */
        public final List<Object> got = new CopyOnWriteArrayList<Object>();

        /**
         * EventBus picks the onEvent method by its parameter type, so each result type has its own
         * method.
         */
        public void onEvent(LocatedBeaconMeasurement m) {
            got.add(m);
        }

        public void onEvent(IndoorLocation l) {
            got.add(l);
        }
    }

    /**
     * A ranged beacon with major "1", the given minor and RSSI.
     */
    static org.altbeacon.beacon.Beacon sighting(int minor, int rssi) {
        return new org.altbeacon.beacon.Beacon.Builder().setId1(UUID).setId2("1").setId3(String.valueOf(minor)).setRssi(rssi).build();
    }

    @Test
    public void rangedBeaconsArePositioned() throws Exception {
        final List<com.squareup.okhttp.Callback> asked = new CopyOnWriteArrayList<com.squareup.okhttp.Callback>();
        final List<Integer> codes = new CopyOnWriteArrayList<Integer>();
        // The SDK's client, going to the indoor server as it does, keeping the callbacks and answer codes.
        VFApiClient client = new VFApiClient(Constants.LOCATION_SDK_API_KEY) {
            @Override
            public void requestBeaconsWithHint(String uuid, int major, int minor, final com.squareup.okhttp.Callback cb) {
                // The SDK's callback is kept so the test can replay a good answer after the real
                // request is refused.
                asked.add(cb);
                super.requestBeaconsWithHint(uuid, major, minor, new com.squareup.okhttp.Callback() {
                    public void onFailure(Request r, IOException e) {
                    }

                    public void onResponse(Response r) throws IOException {
                        cb.onResponse(r);
                        codes.add(r.code());
                    }
                });
            }
        };
        // Joined as LocationSDK.init and startIndoorPositioning join them.
        EventBus bus = EventBus.builder().build();
        new BeaconIdentificationService(bus, new VFApiBeaconProvider(client));
        new IndoorPositioningService(bus, new EnergyBasedPositioningAdapter());
        Sink sink = new Sink();
        bus.register(sink);
        // init and then start bind the service to the shared BeaconManager before any region is
        // entered.
        final BeaconMonitoringService bms = new BeaconMonitoringService(bus);
        bms.init(app);
        bms.start();
        final BeaconManager bm = BeaconManager.getInstanceForApplication(app);
        final Region all = new Region("all beacons", null, null, null);
        // Waits until the service is a monitor notifier and the region with all-null ids is
        // monitored.
        idleUntil(() -> bm.getMonitoringNotifiers().contains(bms) && bm.getMonitoredRegions().contains(all));
        for (MonitorNotifier n : bm.getMonitoringNotifiers()) n.didEnterRegion(all);

        // One sighting of minor 1 leads to one beacon lookup.
        for (RangeNotifier n : bm.getRangingNotifiers()) n.didRangeBeaconsInRegion(Arrays.asList(sighting(1, -70)), all);
        idleUntil(() -> codes.size() == 1);
        // The indoor server refuses (no SDK key exists): the beacon is not located.
        assertEquals(401, (int) codes.get(0));
        // Idles the main looper so anything posted to the bus would already be in the sink.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(sink.got.isEmpty());

        // Behind the key check: the answer's beacons are located and positioned.
        asked.get(0).onResponse(new Response.Builder().request(new Request.Builder().url("http://indoor/").build())
                .protocol(Protocol.HTTP_1_1).code(200).body(ResponseBody.create(MediaType.parse("application/json"),
                        "{\"beacons\":[{\"uuid\":\"" + UUID.toUpperCase() + "\",\"major\":1,\"minor\":1,\"locationId\":7,\"x\":0,\"y\":0},"
                                + "{\"uuid\":\"" + UUID + "\",\"major\":1,\"minor\":2,\"locationId\":7,\"x\":10,\"y\":0},"
                                + "{\"uuid\":\"" + UUID + "\",\"major\":1,\"minor\":3,\"locationId\":7,\"x\":0,\"y\":10}]}")).build());
        final List<IndoorLocation> at = new CopyOnWriteArrayList<IndoorLocation>();
        // Ranging is repeated on each poll so fresh measurements keep arriving. Distinct
        // IndoorLocation objects are collected until two exist.
        idleUntil(() -> {
            for (RangeNotifier n : bm.getRangingNotifiers())
                n.didRangeBeaconsInRegion(Arrays.asList(sighting(1, -70), sighting(2, -80), sighting(3, -80)), all);
            for (Object o : sink.got) if (o instanceof IndoorLocation && !at.contains(o)) at.add((IndoorLocation) o);
            return at.size() == 2;
        });
        // The one answer lists all three beacons, so minors 2 and 3 cause no further request.
        assertEquals(1, asked.size());
        // The second location matches EnergyBasedPositioningTest's figures for the same layout and
        // RSSIs.
        assertEquals(Arrays.asList(7L, 2.633, 2.733), Arrays.asList(at.get(1).locationId,
                Math.round(at.get(1).x * 1000) / 1000.0, Math.round(at.get(1).y * 1000) / 1000.0));
        bms.stop();
    }

    @Test
    public void cutOffBeaconAnswerStillAnswersTheCaller() {
        final List<Object> got = new CopyOnWriteArrayList<Object>();
        // Behind the key check: the connection breaks off while the answer is read; OkHttp drops what onResponse throws.
        VFApiClient client = new VFApiClient(Constants.LOCATION_SDK_API_KEY) {
            @Override
            public void requestBeaconsWithHint(String uuid, int major, int minor, com.squareup.okhttp.Callback cb) {
                try {
                    // The body declares 100 bytes but holds only a partial JSON prefix, so reading
                    // it breaks off with an IOException.
                    cb.onResponse(new Response.Builder().request(new Request.Builder().url("http://indoor/").build()).protocol(Protocol.HTTP_1_1)
                            .code(200).body(ResponseBody.create(MediaType.parse("application/json"), 100, new Buffer().writeUtf8("{\"beacons\":["))).build());
                } catch (IOException e) {
                }
            }
        };
        new VFApiBeaconProvider(client).requestLocatedBeaconsWithHint(new Beacon(UUID, 1, 1), new Callback<Set<LocatedBeacon>>() {
            public void callback(Set<LocatedBeacon> beacons) {
                got.add(beacons);
            }
        });
        shadowOf(Looper.getMainLooper()).idle();
        // Even though the body could not be read, the caller gets exactly one answer, an empty
        // set.
        assertEquals(Arrays.asList(Collections.emptySet()), got);
    }

    @Test
    public void identificationCachesLocatedAndUnknownBeacons() {
        final List<Beacon> hints = new CopyOnWriteArrayList<Beacon>();
        final List<Callback<Set<LocatedBeacon>>> answers = new CopyOnWriteArrayList<Callback<Set<LocatedBeacon>>>();
        EventBus bus = EventBus.builder().build();
        // The provider keeps each hint and callback without answering, so the test decides each
        // answer and its timing.
        new BeaconIdentificationService(bus, new AsyncBeaconProvider() {
            public void requestLocatedBeaconsWithHint(Beacon hint, Callback<Set<LocatedBeacon>> callback) {
                hints.add(hint);
                answers.add(callback);
            }
        });
        Sink sink = new Sink();
        bus.register(sink);
        Beacon unknown = new Beacon(UUID, 1, 1), failed = new Beacon(UUID, 1, 2), known = new Beacon(UUID, 1, 3);
        // First round: each of the three beacons causes one lookup.
        for (Beacon b : new Beacon[]{unknown, failed, known}) bus.post(new BeaconMeasurement(b, -70, new Date()));
        // An empty set, a null and then a located beacon with upper-case UUID answer the three
        // lookups in order.
        answers.get(0).callback(Collections.<LocatedBeacon>emptySet());
        answers.get(1).callback(null);
        LocatedBeacon located = new LocatedBeacon(UUID.toUpperCase(), 1, 3, 7, 1.0, 2.0);
        answers.get(2).callback(Collections.singleton(located));
        // Second round: no new lookups, since the empty and null answers were kept as unknown;
        // only the known beacon yields a measurement.
        for (Beacon b : new Beacon[]{unknown, failed, known}) bus.post(new BeaconMeasurement(b, -75, new Date()));
        assertEquals(Arrays.asList(unknown, failed, known), hints);
        assertEquals(1, sink.got.size());
        LocatedBeaconMeasurement m = (LocatedBeaconMeasurement) sink.got.get(0);
        // The measurement carries the provider's own LocatedBeacon object, and its RSSI of -75
        // shows that the first round, answered only afterwards, posted nothing.
        assertTrue(m.beacon == located && m.rssi == -75);
    }
}

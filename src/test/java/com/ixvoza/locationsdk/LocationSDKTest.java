/*
 * Tests the SDK entry point in two ways. The first checks that user info set on it is kept in the
 * private "LSDKClientInfo" preferences, reloaded by init, and cleared by logout or deleteUserInfo.
 * The second checks that the server client sends the API key, and that a refused answer yields no
 * regions and an empty beacon set. The network test starts a local JDK HttpServer and points the
 * SDK at it through the "locationsdk.server.url" system property, putting the old value back in
 * finally. OkHttp answers on its own threads, so results go into CopyOnWriteArrayLists and the
 * test waits for them with idleUntil.
 */
package com.ixvoza.locationsdk;

import android.content.Context;
import android.content.SharedPreferences;

import com.ixvoza.locate.AppTestBase;
import com.ixvoza.locate.VLApp;
import com.ixvoza.locate.view.main.MainAct;
import com.ixvoza.locationsdk.geofence.BasicGeofenceManager;
import com.ixvoza.locationsdk.geofence.GeofenceManager;
import com.ixvoza.locationsdk.geofence.VodafoneGeofenceManagerDataSource;
import com.ixvoza.locationsdk.positioning.adapter.VFApiBeaconProvider;
import com.ixvoza.locationsdk.positioning.model.Beacon;
import com.ixvoza.locationsdk.positioning.model.Callback;
import com.ixvoza.locationsdk.positioning.model.LocatedBeacon;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class LocationSDKTest extends AppTestBase {

    /**
     * Reads the preferences file the SDK writes to, so tests check what is stored and not only the
     * SDK's fields.
     */
    SharedPreferences prefs() {
        return app.getSharedPreferences("LSDKClientInfo", Context.MODE_PRIVATE);
    }

    @Test
    public void signedInUserIsKeptInPreferences() throws Exception {
        MainAct main = loginAs("ayse", "Ayse1234");
        assertEquals("905321111111", prefs().getString("msisdn", null));
        VLApp.getInstance().logout(main);
        // Logout must empty the whole file, not only the msisdn key, and also reset the field held
        // in memory.
        assertTrue(prefs().getAll().isEmpty());
        assertNull(LocationSDK.getInstance().msisdn);
    }

    @Test
    public void userInfoStore() {
        LocationSDK sdk = LocationSDK.getInstance();
        sdk.init(app, "key-1");
        sdk.setUserInfo("ext-1", "code-1", "905321111111", "286010000000001");
        // A null argument leaves the stored value as it was, and a non-null one replaces it: extId
        // stays "ext-1" while extCode becomes "code-2", as the check after the restart shows.
        sdk.setUserInfo(null, "code-2", null, null);
        // A new start loads what was kept.
        sdk.init(app, "key-1");
        assertEquals(Arrays.asList("ext-1", "code-2", "905321111111", "286010000000001"),
                Arrays.asList(sdk.extId, sdk.extCode, sdk.msisdn, sdk.imsi));
        // After deleteUserInfo a fresh init finds nothing, so all four fields read back null.
        sdk.deleteUserInfo();
        sdk.init(app, "key-1");
        assertEquals(Arrays.asList(null, null, null, null), Arrays.asList(sdk.extId, sdk.extCode, sdk.msisdn, sdk.imsi));
    }

    @Test
    public void keyIsSentAndRefusalIsNoSuccess() throws Exception {
        final List<String> got = new CopyOnWriteArrayList<String>();
        // An indoor server that refuses, with a body that would otherwise be a good answer.
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        server.createContext("/", ex -> {
            // Each request is kept as its path plus its X-Api-Key header, so one check covers both
            // the endpoint and the key.
            got.add(ex.getRequestURI().getPath() + " " + ex.getRequestHeaders().getFirst("X-Api-Key"));
            byte[] b = ("{\"geofences\":[{\"id\":12,\"attributes\":[{\"attributeKey\":\"GPS\",\"attributeValue\":\"41.0,29.0\"}]}],"
                    + "\"beacons\":[{\"uuid\":\"U\",\"major\":1,\"minor\":2,\"locationId\":7,\"x\":0,\"y\":0}]}").getBytes("UTF-8");
            ex.sendResponseHeaders(401, b.length);
            ex.getResponseBody().write(b);
            ex.close();
        });
        server.start();
        String url = System.getProperty("locationsdk.server.url");
        System.setProperty("locationsdk.server.url", "http://localhost:" + server.getAddress().getPort() + "/indoor-server/");
        try {
            final List<Object> results = new CopyOnWriteArrayList<Object>();
            // Records any region list the data source hands over; with a refused answer none
            // should arrive.
            GeofenceManager mgr = new BasicGeofenceManager(app) {
                @Override
                public void setRegionsForMonitoring(List<GeofenceRegion> regions) {
                    results.add(regions);
                }
            };
            // Wraps the real request so the status code is added only after the data source's own
            // callback has run; failures add nothing.
            VFApiClient client = new VFApiClient("key-1") {
                @Override
                public void requestNearestGeofences(GetNearestNGeofenceRequest req, final com.squareup.okhttp.Callback cb) {
                    super.requestNearestGeofences(req, new com.squareup.okhttp.Callback() {
                        public void onFailure(Request r, IOException e) {
                        }

                        public void onResponse(Response r) throws IOException {
                            cb.onResponse(r);
                            results.add(r.code());
                        }
                    });
                }
            };
            // Null is turned into "none" so a missing answer can be told apart from an empty set.
            Callback<Set<LocatedBeacon>> located = new Callback<Set<LocatedBeacon>>() {
                public void callback(Set<LocatedBeacon> beacons) {
                    results.add(beacons == null ? "none" : beacons);
                }
            };
            new VodafoneGeofenceManagerDataSource(client).requestRegionsNearby(mgr, 41.0, 29.0);
            new VFApiBeaconProvider(client).requestLocatedBeaconsWithHint(new Beacon("u", 1, 2), located);
            // Two entries are expected: 401 from the geofence request and an empty set from the
            // beacon lookup, with no region list added.
            idleUntil(() -> results.size() == 2);
            assertTrue(results.contains(401));
            assertTrue(results.contains(Collections.emptySet()));
            assertEquals(new HashSet<String>(Arrays.asList("/indoor-server/geofences/nearest key-1", "/indoor-server/beacons key-1")),
                    new HashSet<String>(got));

            // Without a key no request is made.
            new VFApiBeaconProvider(new VFApiClient(null)).requestLocatedBeaconsWithHint(new Beacon("u", 1, 2), located);
            // A client with a null key must answer the callback with null, adding "none" as the
            // third entry, while got stays at two requests.
            idleUntil(() -> results.size() == 3);
            assertEquals(Arrays.asList("none", 3), Arrays.asList(results.get(2), results.size()));
            assertEquals(2, got.size());
        } finally {
            System.setProperty("locationsdk.server.url", url);
            server.stop(0);
        }
    }
}

package com.ixvoza.locationsdk.geofence;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.squareup.okhttp.Callback;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;
import com.ixvoza.locationsdk.LocationSDK;
import com.ixvoza.locationsdk.VFApiClient;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class VodafoneGeofenceManagerDataSource implements GeofenceManager.GeofenceManagerDataSource {

    VFApiClient apiClient;
    Handler mainHandler = new Handler(Looper.getMainLooper());

    public VodafoneGeofenceManagerDataSource(VFApiClient apiClient) {
        this.apiClient = apiClient;
    }

    @Override
    public void requestRegionsNearby(final GeofenceManager manager, double lat, double lng) {
        Log.d("LSDK", "VFGMDataSource, new request");

        VFApiClient.GetNearestNGeofenceRequest req = new VFApiClient.GetNearestNGeofenceRequest();
        req.imsi = LocationSDK.getInstance().imsi;
        req.extId = LocationSDK.getInstance().extId;
        req.msisdn = LocationSDK.getInstance().msisdn;
        req.lat = lat;
        req.lng = lng;
        req.extCode = LocationSDK.getInstance().extCode;
        // Failures are ignored, so a failed request leaves the current fences in place until the
        // next 200 m move triggers a new request.
        apiClient.requestNearestGeofences(req, new Callback() {
            @Override
            public void onFailure(Request request, IOException e) {
            }

            @Override
            public void onResponse(Response response) throws IOException {
                if (response.isSuccessful()) {
                    Log.d("LSDK", "Got geofence list successfully, will try to set");
                    String respString = response.body().string();
                    try {
                        JSONObject resp = new JSONObject(respString);
                        if (resp.has("geofences")) {
                            // Array with Wlan or GPS geofences

                            // Check what we got =====
                            // Wlan fences
                            JSONArray arr = resp.getJSONArray("geofences");
                            // wlanIds and wlanGeofences are appended together, keeping the same
                            // index for an ID and its geofence.
                            List<Long> wlanIds = new ArrayList<Long>();
                            List<JSONObject> wlanGeofences = new ArrayList<JSONObject>();
                            List<JSONObject> gpsGeofences = new ArrayList<JSONObject>();
                            for (int index = 0; index < arr.length(); index++) {
                                JSONObject jsonObject = arr.getJSONObject(index);
                                if (jsonObject.has("attributes")) {
                                    JSONArray geofenceArr = jsonObject.getJSONArray("attributes");
                                    for (int idx2 = 0; idx2 < geofenceArr.length(); idx2++) {
                                        JSONObject attrJsonObject = geofenceArr.getJSONObject(idx2);
                                        // An attribute without attributeKey throws and aborts the
                                        // whole response; the outer catch only logs it.
                                        if (attrJsonObject.getString("attributeKey").equals("WLAN_ID")) {
                                            // Its a wlan object
                                            long wlanid = Long.parseLong(attrJsonObject.getString("attributeValue"));
                                            wlanIds.add(wlanid);
                                            // A geofence holding both WLAN_ID and GPS attributes
                                            // is added to both lists and yields two regions.
                                            wlanGeofences.add(jsonObject);
                                            // Don't break coz it may be a GPS object with radius, too
                                        }
                                        // Also a plain if rather than else-if, because the same
                                        // attribute object may not match WLAN_ID yet match GPS.
                                        if (attrJsonObject.getString("attributeKey").equals("GPS")) {
                                            gpsGeofences.add(jsonObject);
                                        }
                                    }
                                }
                            }

                            if (wlanGeofences.size() > 0) {
                                // Copied so the second callback works from the GPS list as it
                                // stood when the WLAN request was sent.
                                final List<JSONObject> gpsGeofenceCopy = new ArrayList<JSONObject>(gpsGeofences);
                                // We need to download stuff to create them!
                                apiClient.requestWlanList(wlanIds, new Callback() {
                                    @Override
                                    public void onFailure(Request request, IOException e) {
                                    }

                                    @Override
                                    public void onResponse(Response response) throws IOException {
                                        if (response.isSuccessful()) {
                                            String respString = response.body().string();
                                            try {
                                                JSONObject resp = new JSONObject(respString);
                                                if (resp.has("wlanList")) {
                                                    JSONArray wlans = resp.getJSONArray("wlanList");

                                                    // Recreate geofence list
                                                    List<GeofenceManager.GeofenceRegion> regions = regionsForGPSGeofences(gpsGeofenceCopy);
                                                    // Beacon regions reach PlayGeofenceManager's beacon
                                                    // overload, which throws on its worker thread.
                                                    List<GeofenceManager.GeofenceRegion> wlanRegions = regionsForWlanGeofences(wlanIds, wlanGeofences, wlans);
                                                    regions.addAll(wlanRegions);
                                                    final List<GeofenceManager.GeofenceRegion> allRegions = new ArrayList<GeofenceManager.GeofenceRegion>(regions);

                                                    // Set them!
                                                    mainHandler.post(new Runnable() {
                                                        @Override
                                                        public void run() {
                                                            manager.setRegionsForMonitoring(allRegions);
                                                            Log.d("LSDK", "Set new geofence list from VFIndoor");
                                                        }
                                                    });
                                                }
                                            } catch (Exception ex) {
                                                Log.e("LSDK", "Exception in on resp");
                                                Log.e("LSDK", ex.getLocalizedMessage());
                                                Log.e("LSDK", ex.toString());
                                            }
                                        }
                                        response.body().close();
                                    }
                                });
                            } else if (gpsGeofences.size() > 0) {
                                final List<GeofenceManager.GeofenceRegion> regions = regionsForGPSGeofences(gpsGeofences);

                                // Set them!
                                mainHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        manager.setRegionsForMonitoring(regions);
                                        Log.d("LSDK", "Set new geofence list from VFIndoor");
                                    }
                                });
                            }
                        }
                    } catch (Exception ex) {
                        Log.e("LSDK", ex.toString());
                    }
                }
                response.body().close();
            }
        });
    }

    private List<GeofenceManager.GeofenceRegion> regionsForWlanGeofences(List<Long> wlanIds, List<JSONObject> wlanGeofences, JSONArray wlans) {
        List<GeofenceManager.GeofenceRegion> regions = new ArrayList<GeofenceManager.GeofenceRegion>();
        try {
            for (int idx = 0; idx < wlans.length(); idx++) {
                JSONObject atpoint = wlans.getJSONObject(idx);
                String uuid = atpoint.getString("uuid");
                Long major = atpoint.getLong("major");
                Long minor = atpoint.getLong("minor");
                // Each WLAN entry is paired with the geofence at the same index
                String gfid = String.valueOf(wlanGeofences.get(idx).getLong("id"));
                GeofenceManager.GeofenceRegion r = new BeaconGeofenceRegion(gfid, uuid, major, minor, wlanGeofences.get(idx).getJSONArray("attributes"));
                regions.add(r);
            }
        } catch (Exception ex) {

        }
        return regions;
    }

    private List<GeofenceManager.GeofenceRegion> regionsForGPSGeofences(List<JSONObject> gpsGeofences) {
        List<GeofenceManager.GeofenceRegion> regions = new ArrayList<GeofenceManager.GeofenceRegion>();
        try {
            for (JSONObject jsonObject : gpsGeofences) {
                // Missing GPS or RADIUS attributes leave 0, producing a region at 0,0 or with zero
                // radius.
                double lat = 0;
                double lng = 0;
                double rad = 0;
                JSONArray geofenceArr = jsonObject.getJSONArray("attributes");
                for (int idx2 = 0; idx2 < geofenceArr.length(); idx2++) {
                    JSONObject attrJsonObject = geofenceArr.getJSONObject(idx2);
                    if (attrJsonObject.getString("attributeKey").equals("GPS")) {
                        // Expects "lat,lng" such as "51.5,-0.12", giving lat 51.5 and lng -0.12; a
                        // value with no comma throws and stops the remaining geofences.
                        String[] gpsStr = attrJsonObject.getString("attributeValue").split(",");
                        lat = Double.parseDouble(gpsStr[0]);
                        lng = Double.parseDouble(gpsStr[1]);
                    } else if (attrJsonObject.getString("attributeKey").equals("RADIUS")) {
                        String radStr = attrJsonObject.getString("attributeValue");
                        rad = Double.parseDouble(radStr);
                    }
                }
                // The raw attribute array is kept as the region's attributes for listeners.
                GeofenceManager.GeofenceRegion r = new PointGeofenceRegion(String.valueOf(jsonObject.getLong("id")), lat, lng, rad, geofenceArr);
                regions.add(r);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return regions;
    }
}

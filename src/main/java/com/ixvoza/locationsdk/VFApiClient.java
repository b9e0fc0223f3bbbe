package com.ixvoza.locationsdk;

import android.util.Log;

import com.squareup.okhttp.Callback;
import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Client for the indoor server. Every call is a JSON POST carrying the API key in the X-Api-Key
 * header, which the server checks; without a key no request is made and the callback gets a failure.
 * Callbacks run on OkHttp's thread, and callers must check isSuccessful before reading a body.
 */
public class VFApiClient {
    private static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");

    private final String apiKey;
    private final String baseUrl;
    private final OkHttpClient client = new OkHttpClient();

    public static class GetNearestNGeofenceRequest {
        public String imsi, extId, msisdn, extCode;
        public double lat, lng;
    }

    public static class GeofenceEventInfo {
        public long geofenceID;
        public String imsi, extId, extCode, msisdn;
    }

    public static class RegisterGeofenceEventsRequest {
        public List<GeofenceEventInfo> geofenceEventInfos = new ArrayList<GeofenceEventInfo>();
    }

    public VFApiClient(String apiKey) {
        this.apiKey = apiKey;
        // The system property points the client at another server, such as a local one for runs.
        this.baseUrl = System.getProperty("locationsdk.server.url", BuildConfig.VF_SERVER_URL);
    }

    /**
     * Answer: {"geofences":[{"id":12,"attributes":[{"attributeKey":"GPS","attributeValue":"41.0,29.0"}]}]}.
     */
    public void requestNearestGeofences(GetNearestNGeofenceRequest req, Callback callback) {
        post("geofences/nearest", json("imsi", req.imsi, "extId", req.extId, "msisdn", req.msisdn,
                "extCode", req.extCode, "lat", req.lat, "lng", req.lng), callback);
    }

    /**
     * Answer: {"wlanList":[{"uuid":"...","major":1,"minor":2}]}, in the order of wlanIds.
     */
    public void requestWlanList(List<Long> wlanIds, Callback callback) {
        post("wlans", json("wlanIds", new JSONArray(wlanIds)), callback);
    }

    /**
     * Answer: {"beacons":[{"uuid":"...","major":1,"minor":2,"locationId":7,"x":0.0,"y":0.0}]}.
     */
    public void requestBeaconsWithHint(String uuid, int major, int minor, Callback callback) {
        post("beacons", json("uuid", uuid, "major", major, "minor", minor), callback);
    }

    /**
     * Sent asynchronously, since callers are on the main thread; the answer is not used.
     */
    public void registerGeofenceEvent(RegisterGeofenceEventsRequest req) {
        JSONArray infos = new JSONArray();
        for (GeofenceEventInfo evt : req.geofenceEventInfos) {
            infos.put(json("geofenceID", evt.geofenceID, "imsi", evt.imsi, "extId", evt.extId,
                    "extCode", evt.extCode, "msisdn", evt.msisdn));
        }
        post("geofences/events", json("geofenceEventInfos", infos), new Callback() {
            @Override
            public void onFailure(Request request, IOException e) {
                Log.e("LSDK", "Geofence event not sent: " + e);
            }

            @Override
            public void onResponse(Response response) throws IOException {
                if (!response.isSuccessful()) {
                    Log.e("LSDK", "Geofence event refused: " + response.code());
                }
                response.body().close();
            }
        });
    }

    private void post(String path, JSONObject body, Callback callback) {
        Request.Builder builder = new Request.Builder().url(baseUrl + path)
                .post(RequestBody.create(JSON, body.toString()));
        if (apiKey == null || apiKey.isEmpty()) {
            callback.onFailure(builder.build(), new IOException("No API key"));
            return;
        }
        client.newCall(builder.header("X-Api-Key", apiKey).build()).enqueue(callback);
    }

    /**
     * Builds an object from key, value pairs; null values are left out.
     */
    private static JSONObject json(Object... pairs) {
        JSONObject obj = new JSONObject();
        try {
            for (int i = 0; i < pairs.length; i += 2) {
                obj.put((String) pairs[i], pairs[i + 1]);
            }
        } catch (JSONException e) {
            // Only a NaN or infinite number gets here.
            throw new IllegalArgumentException(e);
        }
        return obj;
    }
}

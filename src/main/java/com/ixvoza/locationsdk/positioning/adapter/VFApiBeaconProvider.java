/*
 * Resolves a sighted beacon into located beacons through the remote API and hands the set back on
 * Android's main thread. The beacon's identity goes to the API client, the JSON body's "beacons"
 * array is parsed into LocatedBeacon objects, and callBack posts the result to the main looper. A
 * network failure yields null; a refused or unreadable answer yields an empty set.
 */
package com.ixvoza.locationsdk.positioning.adapter;

import android.os.Handler;
import android.os.Looper;

import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;
import com.ixvoza.locationsdk.VFApiClient;
import com.ixvoza.locationsdk.positioning.model.Beacon;
import com.ixvoza.locationsdk.positioning.model.Callback;
import com.ixvoza.locationsdk.positioning.model.LocatedBeacon;

import java.io.IOException;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VFApiBeaconProvider implements AsyncBeaconProvider {
  VFApiClient apiClient;
  /**
   * Bound to the main looper, so every result reaches the callback on the main thread.
   */
  final Handler mainQueue;

  public VFApiBeaconProvider (VFApiClient apiClient) {
    this.apiClient = apiClient;
    this.mainQueue = new Handler(Looper.getMainLooper());
  }

  @Override
  public void requestLocatedBeaconsWithHint(Beacon hint, final Callback<Set<LocatedBeacon>> callback) {
    // The UUID is sent upper-cased and major and minor are cast to int for the API client.
    this.apiClient.requestBeaconsWithHint(hint.UUID.toUpperCase(), (int) hint.major, (int) hint.minor, new com.squareup.okhttp.Callback() {
      @Override
      public void onFailure(Request request, IOException e) {
        // A transport failure hands null to the callback rather than an empty set, so callers must
        // handle both.
        callBack(callback, null);
      }

      @Override
      public void onResponse(Response response) throws IOException {
        Set<LocatedBeacon> beacons = new HashSet<>();
        // A refused (non-2xx) answer is not read, and it or an unreadable one locates nothing; the
        // identification service then treats the beacon as unlocatable, as after a failure.
        if (response.isSuccessful()) {
          try {
            JSONArray arr = new JSONObject(response.body().string()).getJSONArray("beacons");
            for (int idx = 0; idx < arr.length(); idx++) {
              JSONObject b = arr.getJSONObject(idx);
              beacons.add(new LocatedBeacon(b.getString("uuid"), b.getLong("major"), b.getLong("minor"),
                      b.getLong("locationId"), b.getDouble("x"), b.getDouble("y")));
            }
          } catch (JSONException | IOException e) {
            // A parse error anywhere in the array discards the beacons already parsed, so the
            // result is all or nothing.
            beacons.clear();
          }
        }
        // Closes the body on every path, including a refused response whose body was never read.
        response.body().close();
        callBack(callback, beacons);
      }
    });
  }

  private void callBack(final Callback<Set<LocatedBeacon>> callback, final Set<LocatedBeacon> beacons) {
    // Whatever thread the HTTP callback runs on, the set is handed over on the main thread.
    mainQueue.post(new Runnable() {
      @Override
      public void run() {
        callback.callback(beacons);
      }
    });
  }
}

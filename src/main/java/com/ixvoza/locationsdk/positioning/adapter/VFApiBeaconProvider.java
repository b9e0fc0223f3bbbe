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

/**
 * Beacon provider backed by the VF API client.
 */
public class VFApiBeaconProvider implements AsyncBeaconProvider {
  VFApiClient apiClient;
  final Handler mainQueue;

  public VFApiBeaconProvider (VFApiClient apiClient) {
    this.apiClient = apiClient;
    // Bound to the main looper so results can be posted to the UI thread.
    this.mainQueue = new Handler(Looper.getMainLooper());
  }

  @Override
  public void requestLocatedBeaconsWithHint(Beacon hint, final Callback<Set<LocatedBeacon>> callback) {
    // The UUID is upper-cased to match Beacon equality, and major and minor are narrowed from long
    // to int for the request.
    this.apiClient.requestBeaconsWithHint(hint.UUID.toUpperCase(), (int) hint.major, (int) hint.minor, new com.squareup.okhttp.Callback() {
      @Override
      public void onFailure(Request request, IOException e) {

      }

      @Override
      public void onResponse(Response response) throws IOException {
        Set<LocatedBeacon> beacons = new HashSet<>();
      }
    });
  }
}

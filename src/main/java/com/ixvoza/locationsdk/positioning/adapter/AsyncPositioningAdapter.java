/*
 * Turns per-beacon queues of located measurements into one indoor location and delivers it to the
 * callback asynchronously.
 */
package com.ixvoza.locationsdk.positioning.adapter;

import com.ixvoza.locationsdk.positioning.model.Callback;
import com.ixvoza.locationsdk.positioning.model.IndoorLocation;
import com.ixvoza.locationsdk.positioning.model.LocatedBeaconMeasurement;

import java.util.Collection;
import java.util.Queue;

public interface AsyncPositioningAdapter {
  public void calculateIndoorPosition(Collection<Queue<LocatedBeaconMeasurement>> measurements, Callback<IndoorLocation> callback);
}

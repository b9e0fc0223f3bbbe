/*
 * Runs the energy search on one background thread and posts each result to the main thread. Before
 * searching, it picks a location id. Each beacon queue casts one vote, and the majority over the
 * last 20 picks is preferred whenever one of the measured beacons belongs to that location. This
 * keeps the chosen location from flipping on a single noisy scan.
 */
package com.ixvoza.locationsdk.positioning.algorithm;

import android.os.Handler;
import android.os.Looper;

import com.google.common.collect.EvictingQueue;
import com.ixvoza.locationsdk.positioning.adapter.AsyncPositioningAdapter;
import com.ixvoza.locationsdk.positioning.model.Callback;
import com.ixvoza.locationsdk.positioning.model.IndoorLocation;
import com.ixvoza.locationsdk.positioning.model.LocatedBeaconMeasurement;

import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class EnergyBasedPositioningAdapter implements AsyncPositioningAdapter {

  /**
   * Holds at most 20 past picks; adding a 21st drops the oldest.
   */
  final Queue<Long> previousLocationIdEstimates;
  final ExecutorService exService;
  final Handler mainQueue;

  public EnergyBasedPositioningAdapter() {
    previousLocationIdEstimates = EvictingQueue.create(20);
    // One worker runs requests one at a time, in submission order, so history updates made through
    // calculateIndoorPosition never overlap.
    exService = Executors.newSingleThreadExecutor();
    mainQueue = new Handler(Looper.getMainLooper());
  }

  /**
   * One vote per queue, taken from the location of its head beacon; returns null when there are no
   * queues.
   */
  public Long estimateLocationIdWithMeasurements(Collection<Queue<LocatedBeaconMeasurement>> measurements) {
    Queue<Long> locations = new LinkedList<Long>();
    for(Queue<LocatedBeaconMeasurement> measurementQueue : measurements) {
      locations.add(measurementQueue.peek().beacon.location.locationId);
    }

    return EnergyBasedPositioningAdapter.mostCommon(locations);
  }

  public Long estimateLocationIdWithPreviousEstimates() {
    return EnergyBasedPositioningAdapter.mostCommon(previousLocationIdEstimates);
  }

  public Long estimateLocationId(Collection<Queue<LocatedBeaconMeasurement>> measurements) {
    // Read before the current pick is added, so it reflects only earlier calls.
    Long previousLocationIdEstimate = estimateLocationIdWithPreviousEstimates();
    Long currentEstimate = estimateLocationIdWithMeasurements(measurements), bestEstimate = currentEstimate;

    if (currentEstimate != null) {
      previousLocationIdEstimates.add(currentEstimate);
    }

    // Example: the history holds 12 × A and 8 × B, and this scan votes B. If any queue head is in
    // A, A is returned; otherwise B is.
    if (previousLocationIdEstimate != null) {
      boolean estimateInMeasurements = false;
      for (Queue<LocatedBeaconMeasurement> measurementQueue : measurements) {
        // The Long is unboxed here, so this compares values, not references.
        if (measurementQueue.peek().beacon.location.locationId == previousLocationIdEstimate) {
          estimateInMeasurements = true;
          break;
        }
      }

      if (estimateInMeasurements) {
        bestEstimate = previousLocationIdEstimate;
      }
    }

    return bestEstimate;
  }

  @Override
  public void calculateIndoorPosition(final Collection<Queue<LocatedBeaconMeasurement>> measurementSnapshot, final Callback<IndoorLocation> callback) {
    exService.submit(new Runnable() {
      @Override
      public void run() {
        // The search runs on the worker thread, and only the finished result, possibly null,
        // crosses to the main thread.
        final IndoorLocation location = calculateIndoorPositionUsingEnergyAlgorithm(measurementSnapshot);
        mainQueue.post(new Runnable() {
          @Override
          public void run() {
            callback.callback(location);
          }
        });
      }
    });
  }

  public IndoorLocation calculateIndoorPositionUsingEnergyAlgorithm(Collection<Queue<LocatedBeaconMeasurement>> measurements) {
    Long estimatedLocationId = estimateLocationId(measurements);

    // A null id means there were no measurement queues, so no search is run.
    return estimatedLocationId == null
            ? null
            : EnergyBasedPositioning.performPositioning(estimatedLocationId, measurements);
  }

  /**
   * Counts each element and returns the most frequent one, or null for an empty queue. Because the
   * comparison is strict, a tie goes to whichever tied entry the HashMap yields first, and that
   * order is unspecified.
   */
  public static <T> T mostCommon(Queue<T> list) {
    Map<T, Long> map = new HashMap<>();

    for (T t : list) {
      Long val = map.get(t);
      map.put(t, val == null ? 1 : val + 1);
    }

    Map.Entry<T, Long> max = null;

    for (Map.Entry<T, Long> e : map.entrySet()) {
      if (max == null || e.getValue() > max.getValue())
        max = e;
    }

    return max == null ? null : max.getKey();
  }
}

/*
 * Keeps a short history of located measurements for each beacon and passes a copy of every recent
 * history to the positioning adapter. The location it returns is posted on the bus.
 * waitingForPosition and updateWatch together throttle requests: a request is made only when none
 * is outstanding and at least one second has passed since the last result, or since construction.
 * A beacon not measured for 10 seconds drops out of the cache and so out of later requests.
 */
package com.ixvoza.locationsdk.positioning.service;

import com.google.common.base.Stopwatch;
import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.google.common.collect.EvictingQueue;
import com.ixvoza.locationsdk.positioning.adapter.AsyncPositioningAdapter;
import com.ixvoza.locationsdk.positioning.model.Callback;
import com.ixvoza.locationsdk.positioning.model.IndoorLocation;
import com.ixvoza.locationsdk.positioning.model.LocatedBeacon;
import com.ixvoza.locationsdk.positioning.model.LocatedBeaconMeasurement;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedList;
import java.util.Queue;
import java.util.concurrent.TimeUnit;

public class IndoorPositioningService {
    final private AsyncPositioningAdapter mAdapter;
    final private EventBus mBus;
    final private Cache<LocatedBeacon, Queue<LocatedBeaconMeasurement>> measuredBeacons;

    private boolean waitingForPosition = false;
    final private Stopwatch updateWatch;

    public IndoorPositioningService(EventBus bus, AsyncPositioningAdapter adapter) {
        mAdapter = adapter;
        updateWatch = Stopwatch.createStarted();
        mBus = bus;
        mBus.register(this);
        // Holds up to 50 beacons. Each entry expires 10 seconds after its last put.
        measuredBeacons = CacheBuilder.newBuilder()
                .expireAfterWrite(10, TimeUnit.SECONDS)
                .maximumSize(50)
                .build();

    }

    public void onEventMainThread(LocatedBeaconMeasurement measurement) {

        Queue<LocatedBeaconMeasurement> measurements = measuredBeacons.getIfPresent(measurement.beacon);
        if (measurements == null) {
            // Keeps only the 10 newest measurements; adding an 11th evicts the oldest.
            measurements = EvictingQueue.create(10); // 10 latest measurements
        }
        measurements.add(measurement);
        // Putting the queue again, even when it was already present, resets its write time, so
        // expiry counts from the latest measurement.
        measuredBeacons.put(measurement.beacon, measurements);

        // Elapsed seconds are truncated. For example, if a result was posted at 5.0 s, a
        // measurement at 5.9 s sees 0 and sends nothing, while one at 6.0 s sends a request.
        if (!waitingForPosition && updateWatch.elapsed(TimeUnit.SECONDS) >= 1) {
            waitingForPosition = true;
            final Callback<IndoorLocation> callback = new Callback<IndoorLocation>() {
                @Override
                public void callback(IndoorLocation location) {
                    // Only this callback clears the flag and restarts the watch. Until the adapter
                    // calls back, no new request is made.
                    waitingForPosition = false;
                    updateWatch.reset().start();
                    mBus.post(location);
                }
            };

            // Each queue is copied into a LinkedList, so measurements added while the adapter
            // computes do not change what it was given.
            Collection<Queue<LocatedBeaconMeasurement>> measurementSnapshot = new ArrayList<>();
            for (Queue<LocatedBeaconMeasurement> beaconMeasurements : measuredBeacons.asMap().values()) {
                Queue<LocatedBeaconMeasurement> measurementQueue = new LinkedList<>(beaconMeasurements);
                measurementSnapshot.add(measurementQueue);
            }

            mAdapter.calculateIndoorPosition(measurementSnapshot, callback);
        }

    }
}

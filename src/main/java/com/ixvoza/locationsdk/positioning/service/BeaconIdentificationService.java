/*
 * Turns raw beacon measurements into located measurements using two caches and an asynchronous
 * provider lookup. The constructor builds both caches and registers on the event bus, so
 * onEventMainThread receives each posted BeaconMeasurement. A hit in the located cache is reposted
 * as a LocatedBeaconMeasurement, and a hit in the unknown cache is dropped. A miss starts a
 * provider request whose callback fills one cache or the other. The measurement that caused the
 * lookup is not reposted; only later measurements of that beacon benefit.
 */
package com.ixvoza.locationsdk.positioning.service;

import com.google.common.base.Optional;
import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.ixvoza.locationsdk.positioning.adapter.AsyncBeaconProvider;
import com.ixvoza.locationsdk.positioning.model.Beacon;
import com.ixvoza.locationsdk.positioning.model.BeaconMeasurement;
import com.ixvoza.locationsdk.positioning.model.Callback;
import com.ixvoza.locationsdk.positioning.model.LocatedBeacon;
import com.ixvoza.locationsdk.positioning.model.LocatedBeaconMeasurement;

import de.greenrobot.event.EventBus;

import java.util.Set;
import java.util.concurrent.TimeUnit;

public class BeaconIdentificationService {

    final AsyncBeaconProvider mProvider;
    final EventBus mBus;

    final Cache<Beacon, LocatedBeacon> locatedBeaconCache;
    final Cache<Beacon, Optional> unknownBeaconCache;

    public BeaconIdentificationService(EventBus bus, AsyncBeaconProvider provider) {
        mBus = bus;
        mProvider = provider;
        // Located beacons stay for 2 * 60 = 120 minutes after being written, up to 5000 entries.
        locatedBeaconCache = CacheBuilder.newBuilder()
                .expireAfterWrite(2 * 60, TimeUnit.MINUTES)
                .maximumSize(5000)
                .build();
        // A beacon the provider could not locate is asked about again only after this 30-minute
        // entry expires.
        unknownBeaconCache = CacheBuilder.newBuilder()
                .expireAfterWrite(30, TimeUnit.MINUTES)
                .maximumSize(5000)
                .build();
        // Registering last means no event can arrive before both caches exist.
        mBus.register(this);
    }

    public void onEventMainThread(final BeaconMeasurement measurement) {
        LocatedBeacon locatedBeacon = locatedBeaconCache.getIfPresent(measurement.beacon);
        if (locatedBeacon != null) {
            // beacon is already known and located
            LocatedBeaconMeasurement locatedBeaconMeasurement = new LocatedBeaconMeasurement(
                    locatedBeacon, measurement.rssi, measurement.recordedAt);
            mBus.post(locatedBeaconMeasurement);
            return;
        }

        Optional optionalLocatedBeacon = unknownBeaconCache.getIfPresent(measurement.beacon);
        if (optionalLocatedBeacon != null) {
            // beacon is already known and not located
            return;
        }

        // beacon is not known
        Callback<Set<LocatedBeacon>> callback = new Callback<Set<LocatedBeacon>>() {
            @Override
            public void callback(Set<LocatedBeacon> beacons) {
                // The returned set may hold several beacons. Each one is cached under itself, so
                // the measured beacon only hits later if the set holds a LocatedBeacon equal to it
                // as a key.
                if (beacons != null && beacons.size() > 0) {
                    for (LocatedBeacon locatedBeacon : beacons) {
                        locatedBeaconCache.put(locatedBeacon, locatedBeacon);
                    }
                } else {
                    // remember the beacon as unlocatable
                    unknownBeaconCache.put(measurement.beacon, Optional.absent());
                }
            }
        };

        // No cache entry exists while this request is pending, so further measurements of the same
        // beacon start further requests until one answers.
        mProvider.requestLocatedBeaconsWithHint(measurement.beacon, callback);

    }


}

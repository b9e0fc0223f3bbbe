/*
 * Adds beacon geofencing on top of PlayGeofenceManager using the AltBeacon BeaconManager, acting
 * as its own BeaconConsumer and MonitorNotifier. Beacon regions registered before the beacon
 * service connects are queued in two lists and started in onBeaconServiceConnect; ones registered
 * afterwards start at once. setRegionsForMonitoring stops and forgets all beacon regions before
 * handing the new list to the superclass. A monitor state of INSIDE is matched back to the
 * registered region by identifier and reported as an enter event.
 */
package com.ixvoza.locationsdk.geofence;

import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.location.Location;
import android.os.RemoteException;
import android.util.Log;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.altbeacon.beacon.BeaconConsumer;
import org.altbeacon.beacon.BeaconManager;
import org.altbeacon.beacon.BeaconParser;
import org.altbeacon.beacon.Identifier;
import org.altbeacon.beacon.MonitorNotifier;
import org.altbeacon.beacon.Region;

public class HybridGeofenceManager extends PlayGeofenceManager implements BeaconConsumer, MonitorNotifier {

    /**
     * Guards bind and unbind, so repeated start or stop calls bind the consumer at most once.
     */
    private boolean isRunning;

    private BeaconManager beaconManager;

    private List<GeofenceManager.GeofenceRegion> geoBeaconRegions;
    /**
     * Library form of each beacon region, added and cleared together with geoBeaconRegions.
     */
    private List<Region> beaconRegions;

    public HybridGeofenceManager(Context appContext) {
        super(appContext);
        this.isRunning = false;
        this.beaconManager = null;
        // Filled on the worker thread by registerRegion, read and cleared on the main thread.
        this.geoBeaconRegions = new CopyOnWriteArrayList<GeofenceRegion>();
        this.beaconRegions = new CopyOnWriteArrayList<Region>();

        beaconManager = BeaconManager.getInstanceForApplication(appContext);

        // A parser setup error is swallowed, leaving only the layouts added before it.
        try {
            beaconManager.getBeaconParsers().add(new BeaconParser().setBeaconLayout("m:2-3=0215,i:4-19,i:20-21,i:22-23,p:24-24"));
            beaconManager.getBeaconParsers().add(new BeaconParser().setBeaconLayout("m:2-3=0215,i:4-19,i:20-21,i:22-23,p:24-24,d:25-25"));
        } catch (Exception e) {

        }

    }

    @Override
    protected void sendRegionUpdateRequest(Location location) {
        super.sendRegionUpdateRequest(location);

    }

    @Override
    public void registerRegion(GeofenceRegion region, String UUID, Long major, Long minor) {
        try {
            // Built before either list is touched. A malformed UUID or a null major or minor
            // throws here, is reported to the listener, and leaves both lists unchanged.
            Region beaconRegion = new Region(
                    region.getUniqueRegionIdentifier(),
                    Identifier.parse(UUID),
                    Identifier.fromInt(major.intValue()),
                    Identifier.fromInt(minor.intValue())
            );

            geoBeaconRegions.add(region);
            beaconRegions.add(beaconRegion);

            // Before binding completes, the region waits in beaconRegions for
            // onBeaconServiceConnect.
            if (beaconManager.isBound(this)) {
                try {
                    beaconManager.startMonitoringBeaconsInRegion(beaconRegion);
                    Log.d("registering beacon", region.getUniqueRegionIdentifier() + ":" + UUID + " :" + major + ":" + minor);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
            if (listener != null) {
                listener.onGeofencingError(this, e);
            }
        }
    }

    @Override
    public void setRegionsForMonitoring(List<GeofenceRegion> regions) {

        // remove previous beacon regions
        if (beaconManager.isBound(this)) {
            // A RemoteException ends the loop early, and both lists are cleared regardless.
            try {
                for (Region r : beaconRegions) {
                    beaconManager.stopMonitoringBeaconsInRegion(r);
                }

            } catch (RemoteException e) {
                e.printStackTrace();
            }

        }

        beaconRegions.clear();
        geoBeaconRegions.clear();

        super.setRegionsForMonitoring(regions);
    }

    @Override
    public void startMonitoring() {
        super.startMonitoring();

        if (!isRunning) {
            beaconManager.bind(this);
            isRunning = true;
        }
    }

    @Override
    public void stopMonitoring() {
        if (isRunning) {
            beaconManager.unbind(this);
            isRunning = false;
        }

        super.stopMonitoring();
    }

    /**
     * These three BeaconConsumer methods route the library's service binding through the inherited
     * application context.
     */
    @Override
    public Context getApplicationContext() {
        return appContext;
    }

    @Override
    public void unbindService(ServiceConnection serviceConnection) {
        appContext.unbindService(serviceConnection);
    }

    @Override
    public boolean bindService(Intent intent, ServiceConnection serviceConnection, int flags) {
        return appContext.bindService(intent, serviceConnection, flags);
    }

    @Override
    public void onBeaconServiceConnect() {
        // In background mode the library scans for 5 s once every 10 min; both values are in
        // milliseconds.
        beaconManager.setBackgroundBetweenScanPeriod(600000);
        beaconManager.setBackgroundScanPeriod(5000);
        beaconManager.setBackgroundMode(true);
        beaconManager.setMonitorNotifier(this);

        try {
            // Starts the regions queued before the connection. A RemoteException skips the rest.
            for (Region r : beaconRegions) {
                beaconManager.startMonitoringBeaconsInRegion(r);
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }


    /**
     * Enter and exit callbacks are ignored. Events come only from didDetermineStateForRegion.
     */
    @Override
    public void didEnterRegion(Region region) {

    }

    @Override
    public void didExitRegion(Region region) {

    }

    @Override
    public void didDetermineStateForRegion(int state, Region region) {
        Log.e("HGM:DETSTATE ", region.getUniqueId() + " " + state);
        // Only entering is reported, and listener must be set or this throws.
        if (state == MonitorNotifier.INSIDE) {
            for (GeofenceRegion geofenceRegion : geoBeaconRegions) {
                // Each beacon Region took its id from getUniqueRegionIdentifier, so this
                // comparison finds it. Several regions sharing one identifier each get an event.
                if (geofenceRegion.getUniqueRegionIdentifier().equals(region.getUniqueId())) {
                    listener.onGeofenceEvent(this, geofenceRegion, GeofenceEvent.GEOFENCE_ENTER);
                }
            }
        }
    }
}

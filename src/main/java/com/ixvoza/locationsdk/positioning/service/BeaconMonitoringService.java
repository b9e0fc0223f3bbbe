/*
 * Wraps the AltBeacon BeaconManager so that every ranged beacon becomes a BeaconMeasurement posted
 * on the event bus, stamped with the current time. init must run before start, because start uses
 * the manager and the region that init sets. start begins ranging through a RegionBootstrap with
 * continuous scan periods. stop disables the bootstrap and ranging. isRunning records which state
 * applies, and both start and didEnterRegion check it.
 */
package com.ixvoza.locationsdk.positioning.service;

import android.content.Context;
import android.os.RemoteException;

import com.ixvoza.locationsdk.positioning.model.BeaconMeasurement;

import de.greenrobot.event.EventBus;

import java.util.Collection;
import java.util.Date;

import org.altbeacon.beacon.Beacon;
import org.altbeacon.beacon.BeaconManager;
import org.altbeacon.beacon.BeaconParser;
import org.altbeacon.beacon.RangeNotifier;
import org.altbeacon.beacon.Region;
import org.altbeacon.beacon.startup.BootstrapNotifier;
import org.altbeacon.beacon.startup.RegionBootstrap;

public class BeaconMonitoringService implements RangeNotifier, BootstrapNotifier {
    private Context context;
    private Region mAllBeaconsRegion;
    private RegionBootstrap mRegionBootstrap;
    private boolean isRunning = false;
    private BeaconManager beaconManager = null;
    private EventBus mBus;

    public BeaconMonitoringService(EventBus bus) {
        mBus = bus;
    }

    public void init(Context context) {
        this.context = context;
        beaconManager = BeaconManager.getInstanceForApplication(context);

        // Add beacon layouts
        try {
            // Any exception while adding layouts is ignored, so init still goes on to create the
            // region.
            beaconManager.getBeaconParsers().add(new BeaconParser().setBeaconLayout("m:2-3=0215,i:4-19,i:20-21,i:22-23,p:24-24"));
            beaconManager.getBeaconParsers().add(new BeaconParser().setBeaconLayout("m:2-3=0215,i:4-19,i:20-21,i:22-23,p:24-24,d:25-25"));
            beaconManager.getBeaconParsers().add(new BeaconParser().setBeaconLayout("m:2-3=0215,i:4-19,i:20-21,i:22-23,p:24-24"));
        } catch (Exception e) {
        }

        // Null identifiers make the region match a beacon whatever its three ids are.
        mAllBeaconsRegion = new Region("all beacons", null, null, null);
    }

    public void start() {
        // The guard makes repeated start calls do nothing until stop clears the flag.
        if (!isRunning) {
            mRegionBootstrap = new RegionBootstrap(this, mAllBeaconsRegion);
            // A 1100 ms scan with a zero gap scans continuously in both foreground and background,
            // so ranging callbacks arrive about every 1.1 seconds.
            beaconManager.setForegroundScanPeriod(1100);
            beaconManager.setBackgroundScanPeriod(1100);
            beaconManager.setForegroundBetweenScanPeriod(0);
            beaconManager.setBackgroundBetweenScanPeriod(0);
            try {
                beaconManager.startRangingBeaconsInRegion(mAllBeaconsRegion);
                beaconManager.setRangeNotifier(this);
                // Applies the new scan periods to scanning that is already under way.
                beaconManager.updateScanPeriods();
                beaconManager.setBackgroundMode(false);
            } catch (RemoteException e) {
            }
            BeaconManager.setDebug(false);
            isRunning = true;
        }
    }

    public void setBackgroundMode(boolean background) {
        if (beaconManager != null) beaconManager.setBackgroundMode(background);
    }

    /**
     * Call this only after start, because mRegionBootstrap is created there.
     */
    public void stop() {
        try {
            mRegionBootstrap.disable();
            beaconManager.stopRangingBeaconsInRegion(mAllBeaconsRegion);

        } catch (RemoteException e) {
            e.printStackTrace();
        }
        isRunning = false;
    }

    public boolean isRunning() {
        return isRunning;
    }


    @Override
    public void didRangeBeaconsInRegion(Collection<Beacon> beacons, Region region) {
        for (Beacon b : beacons) {
            com.ixvoza.locationsdk.positioning.model.Beacon beacon = new com.ixvoza.locationsdk.positioning.model.Beacon(b.getId1().toString(), b.getId2().toInt(), b.getId3().toInt());
            mBus.post(new BeaconMeasurement(beacon, b.getRssi(), new Date()));
        }
    }

    @Override
    public void didDetermineStateForRegion(int state, Region region) {
    }

    @Override
    public void didEnterRegion(Region region) {
        try {
            if (isRunning) {
                beaconManager.startRangingBeaconsInRegion(mAllBeaconsRegion);
                beaconManager.setRangeNotifier(this);
            } else {
                stop();
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void didExitRegion(Region region) {

    }

    @Override
    public Context getApplicationContext() {
        return context;
    }
}

/*
 * Location-driven geofencing over circular point regions. startMonitoring asks the fused location
 * provider for high-accuracy fixes every 5 s, delivered by PendingIntent to
 * BasicGeofenceManagerIntentService. Each fix reaching locationUpdate may trigger a nearby-regions
 * request to the data source. It is then checked against every point geofence, and enter and leave
 * crossings go to the listener. Start and stop run on one single-thread executor, so they take
 * effect in call order without blocking the caller.
 */
package com.ixvoza.locationsdk.geofence;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class BasicGeofenceManager implements GeofenceManager {

    GeofenceManagerDataSource dataSource;
    GeofenceManagerListener listener;

    GoogleApiClient mGoogleApiClient;

    /**
     * Becomes true only after an update request succeeds on the executor, and false after a
     * successful removal.
     */
    boolean isStarted;

    /**
     * Anchor of the last nearby-regions request. It stays null until one is sent with a data
     * source set.
     */
    Location lastRegionUpdateLocation;

    Context appContext;

    /**
     * A single worker, so the connect, request or remove, and disconnect steps of start and stop
     * never interleave.
     */
    ExecutorService exec;

    List<PointGeofence> pointGeofences;

    /**
     * The manager that last asked for updates; BasicGeofenceManagerIntentService hands it each fix.
     */
    static volatile BasicGeofenceManager registered;

    public BasicGeofenceManager(Context appContext) {
        isStarted = false;

        lastRegionUpdateLocation = null;
        dataSource = null;
        listener = null;

        this.appContext = appContext.getApplicationContext();
        this.exec = Executors.newSingleThreadExecutor();
        this.pointGeofences = new ArrayList<PointGeofence>();

        mGoogleApiClient = new GoogleApiClient.Builder(appContext)
                .addApi(LocationServices.API)
                .build();

        // Starts connecting asynchronously. The executor tasks wait for the connection with
        // blockingConnect.
        mGoogleApiClient.connect();
    }

    public void setDataSource(GeofenceManagerDataSource dataSource) {
        this.dataSource = dataSource;
    }

    public void setListener(GeofenceManagerListener listener) {
        this.listener = listener;
    }

    @Override
    public void startMonitoring() {

        exec.execute(new Runnable() {
            @Override
            public void run() {
                ConnectionResult r = mGoogleApiClient.blockingConnect();
                if (r.isSuccess()) {

                    LocationRequest lr = LocationRequest.create()
                            .setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY)
                            .setFastestInterval(5000)
                            .setInterval(5000)
                            .setSmallestDisplacement(0);
                    // Set before requesting updates, so the intent service already finds this
                    // manager when the first fix arrives.
                    registered = BasicGeofenceManager.this;

                    LocationServices.FusedLocationApi.requestLocationUpdates(mGoogleApiClient, lr, getPendingIntent());
                    mGoogleApiClient.disconnect();
                    isStarted = true;
                }
            }
        });


    }

    @Override
    public void stopMonitoring() {

        exec.execute(new Runnable() {
            @Override
            public void run() {
                ConnectionResult r = mGoogleApiClient.blockingConnect();
                if (r.isSuccess()) {
                    LocationServices.FusedLocationApi.removeLocationUpdates(mGoogleApiClient, getPendingIntent());
                    mGoogleApiClient.disconnect();
                    isStarted = false;
                } else {
                    Log.e("bgm", "error");
                }
            }
        });


    }

    @Override
    public void registerRegion(GeofenceRegion region, String UUID, Long major, Long minor) {
        // Beacon regions are rejected, so setRegionsForMonitoring throws part way through if its
        // list holds one.
        throw new UnsupportedOperationException("This manager does not support beacons");
    }

    @Override
    public void registerRegion(GeofenceRegion region, double latitude, double longitude, double radius) {
        pointGeofences.add(new PointGeofence(region, latitude, longitude, radius));
    }

    @Override
    public void setRegionsForMonitoring(List<GeofenceRegion> regions) {
        // A fresh list replaces the old one, then each region adds itself back through the
        // registerRegion overload for its kind.
        pointGeofences = new ArrayList<PointGeofence>();

        for (GeofenceRegion r : regions) {
            r.registerRegion(this);
        }
    }

    /**
     * With no data source nothing is sent and the anchor stays unset, so every later fix tries
     * again.
     */
    private void sendRegionUpdateRequest(Location location) {
        if (dataSource != null) {
            lastRegionUpdateLocation = location;
            dataSource.requestRegionsNearby(this, location.getLatitude(), location.getLongitude());
        }
    }

    public void locationUpdate(Location location) {

        // Example: a request was sent at point A. A fix 250 m from A sends nothing, while a fix
        // 310 m away sends a request and becomes the new anchor.
        if (lastRegionUpdateLocation != null) {
            if (lastRegionUpdateLocation.distanceTo(location) > 300) {
                sendRegionUpdateRequest(location);
            }
        } else {
            sendRegionUpdateRequest(location);

        }

        for (PointGeofence gf : pointGeofences) {
            GeofenceEvent event = gf.checkForEventsOnLocation(location);
            // Enter and leave are forwarded the same way. GEOFENCE_NONE and any other result are
            // dropped.
            if (event == GeofenceEvent.GEOFENCE_ENTER) {
                if (listener != null) {
                    listener.onGeofenceEvent(this, gf.region, event);
                }
            } else if (event == GeofenceEvent.GEOFENCE_LEAVE) {
                if (listener != null) {
                    listener.onGeofenceEvent(this, gf.region, event);
                }
            }
        }

        Log.e("test loc", String.format("%.6f %.6f", location.getLatitude(), location.getLongitude()));
    }

    public PendingIntent getPendingIntent() {
        // The same intent with request code 0 yields a PendingIntent equal to the earlier one, so
        // stopMonitoring removes exactly the updates startMonitoring requested.
        Intent intent = new Intent(appContext, BasicGeofenceManagerIntentService.class);
        PendingIntent pendingIntent = PendingIntent.getService(appContext, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        return pendingIntent;
    }
}

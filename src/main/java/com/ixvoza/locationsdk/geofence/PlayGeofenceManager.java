package com.ixvoza.locationsdk.geofence;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingRequest;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Lint is silenced for the whole class, so each fused-location and geofencing call assumes
 * location permission was granted before any of these methods runs.
 */
@SuppressWarnings("MissingPermission")
public class PlayGeofenceManager implements GeofenceManager {

    GoogleApiClient mGoogleApiClient;
    boolean isStarted = false;
    Location lastRegionUpdateLocation = null;

    GeofenceManagerDataSource dataSource = null;
    GeofenceManagerListener listener = null;

    /**
     * One worker thread runs every connect, request and disconnect in submission order, so a stop
     * queued after a start always runs after it.
     */
    ExecutorService exec = Executors.newSingleThreadExecutor();

    /**
     * Kept index-aligned with geofenceList; both are cleared and refilled together in
     * setRegionsForMonitoring on the worker thread, while geofenceEvent reads it on the main thread.
     */
    List<GeofenceRegion> regionList = new CopyOnWriteArrayList<GeofenceRegion> ();
    List<Geofence> geofenceList = new ArrayList<Geofence> ();

    Context appContext;

    public PlayGeofenceManager(Context appContext) {
        this.appContext = appContext.getApplicationContext();
        mGoogleApiClient = new GoogleApiClient.Builder(appContext)
                .addApi(LocationServices.API)
                .build();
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
        Log.d("LSDK", "Monitoring started");

        exec.execute(new Runnable() {
            @Override
            public void run() {
                // blockingConnect must not run on the main thread, which is why every Play
                // services call here goes through exec.
                ConnectionResult result = mGoogleApiClient.blockingConnect();
                if (result.isSuccess()) {
                    LocationRequest locationRequest = LocationRequest.create()
                            .setPriority(LocationRequest.PRIORITY_NO_POWER)
                            .setFastestInterval(30*60*1000) // 30 mins
                            .setInterval(60*60*1000) // 60 mins
                            .setSmallestDisplacement(500.0f); // 500 meters
                    LocationServices.FusedLocationApi.requestLocationUpdates(
                            mGoogleApiClient, locationRequest, getPendingIntentForLocation());
                    mGoogleApiClient.disconnect();

                    // Set only once the request has been made; on a failed connection the flag
                    // stays false and nothing is logged.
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
                ConnectionResult result = mGoogleApiClient.blockingConnect();
                if (result.isSuccess()) {
                    LocationServices.FusedLocationApi.removeLocationUpdates(
                            mGoogleApiClient, getPendingIntentForLocation());
                    LocationServices.GeofencingApi.removeGeofences(
                            mGoogleApiClient, getPendingIntentForGeofences());
                    mGoogleApiClient.disconnect();

                    isStarted = false;
                } else {
                    Log.e("bgm", "error");
                }
            }
        });
    }

    /**
     * Only buffers the region; nothing reaches Play services until setRegionsForMonitoring builds
     * and submits the request.
     */
    @Override
    public void registerRegion(GeofenceRegion region, double lat, double lng, double rad) {
        Log.d("LSDK", "Registering region:" + region.getUniqueRegionIdentifier() + " lat:" + lat + " lng:" + lng);
        geofenceList.add(new Geofence.Builder()
            .setRequestId(region.getUniqueRegionIdentifier())
            .setCircularRegion(lat, lng, (float)rad)
            .setExpirationDuration(96*60*60*1000) // 4 days
            .setTransitionTypes(Geofence.GEOFENCE_TRANSITION_ENTER | Geofence.GEOFENCE_TRANSITION_EXIT).build());
        regionList.add(region);
    }

    /**
     * Beacon regions passed to setRegionsForMonitoring reach this overload through registerRegion
     * and throw on the worker thread.
     */
    @Override
    public void registerRegion(GeofenceRegion region, String UUID, Long Major, Long Minor) {
        throw new UnsupportedOperationException("This geofence manager does not support iBeacons. Use another GeofenceManager.");
    }

    @Override
    public void setRegionsForMonitoring(final List<GeofenceRegion> regions) {
        exec.execute(new Runnable() {
            @Override
            public void run() {
                ConnectionResult result = mGoogleApiClient.blockingConnect();
                if (result.isSuccess()) {
                    // Old fences go first because the same PendingIntent is reused; clearing the
                    // lists afterwards keeps regionList matching what is registered.
                    LocationServices.GeofencingApi.removeGeofences(
                            mGoogleApiClient, getPendingIntentForGeofences());
                    regionList.clear();
                    geofenceList.clear();

                    for (GeofenceRegion reg : regions) {
                        // Each region calls back into registerRegion, which fills geofenceList and
                        // regionList.
                        reg.registerRegion(PlayGeofenceManager.this);
                    }
                    GeofencingRequest.Builder builder = new GeofencingRequest.Builder();
                    // With ENTER|EXIT as initial trigger, a device already inside a fence gets an
                    // enter event right after registration.
                    builder.setInitialTrigger(Geofence.GEOFENCE_TRANSITION_ENTER | Geofence.GEOFENCE_TRANSITION_EXIT);
                    builder.addGeofences(geofenceList);

                    // An empty geofenceList makes the builder throw, leaving no fences registered;
                    // only a failure to add fences is reported to the listener.
                    try {
                        LocationServices.GeofencingApi.addGeofences(
                                mGoogleApiClient, builder.build(), getPendingIntentForGeofences());
                    } catch (Exception ex) {
                        if (listener != null && !geofenceList.isEmpty()) {
                            listener.onGeofencingError(PlayGeofenceManager.this, ex);
                        }
                    }

                    mGoogleApiClient.disconnect();

                } else {
                    Log.e("bgm", "error");
                }
            }
        });
    }

    /**
     * Records the position first so the 200 m check in locationUpdate measures from the last
     * request, even when no data source is set.
     */
    protected void sendRegionUpdateRequest(final Location location) {
        lastRegionUpdateLocation = location;
        if (dataSource != null) {
            dataSource.requestRegionsNearby(PlayGeofenceManager.this, location.getLatitude(), location.getLongitude());
            Log.d("LSDK", "Requesting new regions");
        }
    }

    /**
     * Matching is case-insensitive on the request id, and only the first matching region is
     * reported. A null listener throws here.
     */
    public void geofenceEvent(Geofence geofence, int Transition) {
        Log.d("LSDK", "Geofence event, searching for region...");
        for(GeofenceRegion r: regionList) {
            if (r.getUniqueRegionIdentifier().equalsIgnoreCase(geofence.getRequestId()) == false)
                continue;
            Log.d("LSDK", "Geofence event:" + r.getUniqueRegionIdentifier());

            if (Transition == Geofence.GEOFENCE_TRANSITION_ENTER) {
                listener.onGeofenceEvent(this, r, GeofenceEvent.GEOFENCE_ENTER);
            } else {
                listener.onGeofenceEvent(this, r, GeofenceEvent.GEOFENCE_LEAVE);
            }
            break;
        }

    }

    public void locationUpdate(final Location location) {
        Log.d("LSDK", "Location update: " + location.getLatitude() + "," + location.getLongitude());

        if (lastRegionUpdateLocation != null) {
            // A new region list is fetched only after moving more than 200 m from the last request
            // point; smaller moves reuse the current fences.
            if (lastRegionUpdateLocation.distanceTo(location) > 200.0f) {
                sendRegionUpdateRequest(location);
            } else {
                Log.d("LSDK", "Skipped geofence list update");
            }
        } else {
            lastRegionUpdateLocation = location;
            sendRegionUpdateRequest(location);
        }
    }

    /**
     * Both PendingIntent methods build the identical intent and request code 0, so location
     * results and geofence events arrive at the same service and share one PendingIntent.
     */
    public PendingIntent getPendingIntentForLocation() {
        PendingIntent pendingIntent = PendingIntent.getService(
                appContext,
                0,
                new Intent(appContext, PlayGeofenceManagerIntentService.class),
                PendingIntent.FLAG_UPDATE_CURRENT);
        return pendingIntent;
    }

    public PendingIntent getPendingIntentForGeofences() {
        PendingIntent pendingIntent = PendingIntent.getService(
                appContext,
                0,
                new Intent(appContext, PlayGeofenceManagerIntentService.class),
                PendingIntent.FLAG_UPDATE_CURRENT);
        return pendingIntent;
    }
}

package com.ixvoza.locationsdk.geofence;

import android.app.IntentService;
import android.content.Intent;
import android.location.Location;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingEvent;
import com.google.android.gms.location.LocationResult;
import com.ixvoza.locationsdk.LocationSDK;

import java.util.List;

public class PlayGeofenceManagerIntentService extends IntentService {

    public PlayGeofenceManagerIntentService() {
        super("PlayGeofenceManagerIntentService");
    }


    @Override
    protected void onHandleIntent(Intent intent) {
        // Location and geofence intents share one service; the presence of a LocationResult tells
        // them apart.
        if (LocationResult.hasResult(intent)) {
            // Update location
            LocationResult result = LocationResult.extractResult(intent);
            final Location location = result.getLastLocation();
            if (location != null) {
                // Managers are called on the main looper, matching the main-thread posting done in
                // the data source, while onHandleIntent runs on a worker thread.
                Handler handler = new Handler(Looper.getMainLooper());
                handler.post(new Runnable() {
                    public void run() {
                        // Both SDK managers get every update; each filters by its own regions and
                        // distance.
                        LocationSDK.getInstance().getVodafoneGeofenceManager().locationUpdate(location);
                        LocationSDK.getInstance().getPlayGeofenceManager().locationUpdate(location);
                    }
                });
            }
        } else {
            // Geofence callback
            final GeofencingEvent geofencingEvent = GeofencingEvent.fromIntent(intent);
            if (geofencingEvent.hasError()) {
                Log.e("Playgf", String.format("Error:%d", geofencingEvent.getErrorCode()));
            } else {
                final int geofenceTransition = geofencingEvent.getGeofenceTransition();
                if (geofenceTransition == Geofence.GEOFENCE_TRANSITION_ENTER
                        || geofenceTransition == Geofence.GEOFENCE_TRANSITION_EXIT) {

                    final List<Geofence> triggeringGeofences = geofencingEvent.getTriggeringGeofences();

                    Handler handler = new Handler(Looper.getMainLooper());
                    handler.post(new Runnable() {
                        public void run() {
                            // The list is captured before the post and read later on the main
                            // thread.
                            for (Geofence g : triggeringGeofences) {
                                LocationSDK.getInstance().getVodafoneGeofenceManager().geofenceEvent(g, geofenceTransition);
                                LocationSDK.getInstance().getPlayGeofenceManager().geofenceEvent(g, geofenceTransition);
                            }
                        }
                    });
                } else {
                    // Unexpected transition types, such as dwell, are logged with their numeric
                    // code and dropped.
                    Log.w("Playgf", String.format("Error:%d", geofenceTransition));
                }
            }
        }
    }
}

package com.ixvoza.locationsdk.geofence;

import android.app.IntentService;
import android.content.Intent;
import android.location.Location;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.location.LocationResult;

/**
 * Receives the fused location updates BasicGeofenceManager asked for and passes each fix to that
 * manager on the main looper, as PlayGeofenceManagerIntentService does for the SDK's managers.
 */
public class BasicGeofenceManagerIntentService extends IntentService {

    public BasicGeofenceManagerIntentService() {
        super("BasicGeofenceManagerIntentService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // After a process restart no manager has asked for updates yet, so the fix is dropped.
        final BasicGeofenceManager manager = BasicGeofenceManager.registered;
        if (manager != null && LocationResult.hasResult(intent)) {
            final Location location = LocationResult.extractResult(intent).getLastLocation();
            if (location != null) {
                Handler handler = new Handler(Looper.getMainLooper());
                handler.post(new Runnable() {
                    public void run() {
                        manager.locationUpdate(location);
                    }
                });
            }
        }
    }
}

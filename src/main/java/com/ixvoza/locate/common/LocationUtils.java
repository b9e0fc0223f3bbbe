package com.ixvoza.locate.common;

import android.app.Activity;
import android.content.Context;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

import com.ixvoza.locate.view.listener.OnGetLocationListener;

public class LocationUtils {

    /**
     * Gives one fix from the platform LocationManager: the best enabled provider's last known
     * location, or else its next update. The listener is called on the main thread; onError when
     * no provider is enabled or the location permission is missing.
     */
    public static void getMyLocation(Activity activity, final OnGetLocationListener listener) {
        LocationManager locationManager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
        String provider = locationManager.getBestProvider(new Criteria(), true);
        if (provider == null) {
            listener.onError("No location provider is enabled");
            return;
        }

        try {
            Location lastKnownLocation = locationManager.getLastKnownLocation(provider);
            if (lastKnownLocation != null) {
                listener.onLocationReceive(lastKnownLocation);
                return;
            }

            locationManager.requestSingleUpdate(provider, new LocationListener() {
                @Override
                public void onLocationChanged(Location location) {
                    listener.onLocationReceive(location);
                }

                @Override
                public void onStatusChanged(String provider, int status, Bundle extras) {
                }

                @Override
                public void onProviderEnabled(String provider) {
                }

                @Override
                public void onProviderDisabled(String provider) {
                }
            }, Looper.getMainLooper());
        } catch (SecurityException e) {
            listener.onError(e.getMessage());
        }
    }
}

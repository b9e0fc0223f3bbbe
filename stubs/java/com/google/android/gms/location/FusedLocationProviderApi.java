// Stands in for Google Play services' FusedLocationProviderApi (play-services-location): location
// updates sent to a PendingIntent. The stand-in LocationHost keeps the request and sends a
// LocationResult to the PendingIntent for every fix it takes from the platform LocationManager.
package com.google.android.gms.location;

import android.app.PendingIntent;

import com.google.android.gms.common.api.GoogleApiClient;

public class FusedLocationProviderApi {

    FusedLocationProviderApi() {
    }

    /** A second request with an equal PendingIntent replaces the first. */
    public void requestLocationUpdates(GoogleApiClient client, LocationRequest request, PendingIntent callbackIntent) {
        LocationHost.of(client.getContext()).requestLocationUpdates(request, callbackIntent);
    }

    public void removeLocationUpdates(GoogleApiClient client, PendingIntent callbackIntent) {
        LocationHost.of(client.getContext()).removeLocationUpdates(callbackIntent);
    }
}

// Stands in for Google Play services' GeofencingApi (play-services-location): circular geofences
// whose transitions are sent to a PendingIntent. The stand-in LocationHost keeps them and checks
// each platform fix against them.
package com.google.android.gms.location;

import android.app.PendingIntent;

import com.google.android.gms.common.api.GoogleApiClient;

public class GeofencingApi {

    GeofencingApi() {
    }

    /** A geofence with the request id of one already kept replaces it. */
    public void addGeofences(GoogleApiClient client, GeofencingRequest request, PendingIntent pendingIntent) {
        LocationHost.of(client.getContext()).addGeofences(request, pendingIntent);
    }

    /** Drops every geofence added with an equal PendingIntent. */
    public void removeGeofences(GoogleApiClient client, PendingIntent pendingIntent) {
        LocationHost.of(client.getContext()).removeGeofences(pendingIntent);
    }
}

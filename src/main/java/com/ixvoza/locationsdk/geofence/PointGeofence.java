package com.ixvoza.locationsdk.geofence;

import android.location.Location;

/**
 * Tracks inside/outside state for one circular fence so events fire only on a change.
 */
public class PointGeofence {

    private final Location location;
    private final double radius;
    /**
     * Starts outside, so the first check inside the radius reports an enter.
     */
    private Boolean userInside = false;
    public final GeofenceManager.GeofenceRegion region;

    public PointGeofence(GeofenceManager.GeofenceRegion r, double lat, double lng, double radius) {
        this.radius = radius;
        this.region = r;
        location = new Location("GeofenceProvider");
        location.setLatitude(lat);
        location.setLongitude(lng);
    }

    public GeofenceManager.GeofenceEvent checkForEventsOnLocation(Location userLocation) {

        // Strictly less than radius: standing exactly on the edge counts as outside.
        Boolean areWeIn = location.distanceTo(userLocation) < radius;
        GeofenceManager.GeofenceEvent event = GeofenceManager.GeofenceEvent.GEOFENCE_NONE;

        if (userInside) {
            if (!areWeIn) {
                event = GeofenceManager.GeofenceEvent.GEOFENCE_LEAVE;
            }
        } else {
            if (areWeIn) {
                event = GeofenceManager.GeofenceEvent.GEOFENCE_ENTER;
            }
        }
        userInside = areWeIn;
        return event;
    }
}

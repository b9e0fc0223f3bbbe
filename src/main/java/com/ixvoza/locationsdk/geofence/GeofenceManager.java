/*
 * Contract shared by the geofence managers. A region registers itself by calling back the
 * registerRegion overload that matches its kind. A data source is asked for regions near a
 * position, and a listener receives enter and leave events plus errors.
 */
package com.ixvoza.locationsdk.geofence;

import java.util.List;

public interface GeofenceManager {

    public enum GeofenceEvent {
        GEOFENCE_ENTER,
        GEOFENCE_LEAVE,
        /**
         * Result for a check that finds no boundary crossing.
         */
        GEOFENCE_NONE
    }

    public interface GeofenceRegion {
        String getUniqueRegionIdentifier();

        void registerRegion(GeofenceManager manager);

        Object getAttributes();
    }

    public interface GeofenceManagerDataSource {
        void requestRegionsNearby(GeofenceManager manager, double latitude, double longitude);
    }

    public interface GeofenceManagerListener {
        void onGeofenceEvent(GeofenceManager manager, GeofenceRegion r, GeofenceEvent event);

        void onGeofencingError(GeofenceManager manager, Exception e);
    }


    void startMonitoring();

    void stopMonitoring();

    void registerRegion(GeofenceRegion region, String UUID, Long major, Long minor);

    void registerRegion(GeofenceRegion region, double latitude, double longitude, double radius);

    void setRegionsForMonitoring(List<GeofenceRegion> regions);
}

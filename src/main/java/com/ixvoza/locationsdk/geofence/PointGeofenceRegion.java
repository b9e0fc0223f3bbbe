package com.ixvoza.locationsdk.geofence;

/**
 * Immutable circular region; the identifier must be unique, as Play geofencing uses it as request
 * id.
 */
public class PointGeofenceRegion implements GeofenceManager.GeofenceRegion {
    public final String identifier;
    public final double lat;
    public final double lng;
    public final double rad;

    protected final Object attrs;

    public PointGeofenceRegion(String id, double lat, double lng, double rad, Object attrs) {
        identifier = id;
        this.lat = lat;
        this.lng = lng;
        this.rad = rad;

        this.attrs = attrs;
    }

    public PointGeofenceRegion(String id, double lat, double lng, double rad) {
        this(id, lat, lng, rad, null);
    }

    @Override
    public String getUniqueRegionIdentifier() {
        return identifier;
    }

    /**
     * Double dispatch: the region chooses the circular overload, so any manager accepting
     * lat/lng/radius can take it.
     */
    public void registerRegion(GeofenceManager mgr) {
        mgr.registerRegion(this, lat, lng, rad);
    }

    public Object getAttributes() {
        return attrs;
    }
}

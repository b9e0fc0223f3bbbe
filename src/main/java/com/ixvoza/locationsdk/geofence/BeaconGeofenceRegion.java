/*
 * Fixed beacon-identified region. When asked to register, it hands its UUID, major and minor to
 * the manager's beacon overload. attrs is optional caller data returned by getAttributes, and null
 * from the shorter constructor.
 */
package com.ixvoza.locationsdk.geofence;

public class BeaconGeofenceRegion implements GeofenceManager.GeofenceRegion {
    public final String identifier;
    public final String UUID;
    public final Long major, minor;

    protected final Object attrs;

    public BeaconGeofenceRegion(String identifier, String UUID, Long major, Long minor, Object attrs) {
        this.identifier = identifier;
        this.UUID = UUID;
        this.major = major;
        this.minor = minor;
        this.attrs = attrs;
    }

    public BeaconGeofenceRegion(String identifier, String UUID, Long major, Long minor) {
        this(identifier, UUID, major, minor, null);
    }

    @Override
    public String getUniqueRegionIdentifier() {
        return identifier;
    }

    @Override
    public void registerRegion(GeofenceManager manager) {
        // A manager without beacon support throws from this call.
        manager.registerRegion(this, UUID, major, minor);
    }

    @Override
    public Object getAttributes() {
        return attrs;
    }
}

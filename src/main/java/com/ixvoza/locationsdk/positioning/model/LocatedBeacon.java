/*
 * A beacon together with its position; equality and hashing come from Beacon, so the position is
 * not part of them.
 */
package com.ixvoza.locationsdk.positioning.model;

public class LocatedBeacon extends Beacon {
    public final IndoorLocation location;

    /**
     * Copies the identity out of the given beacon and keeps the given location object.
     */
    public LocatedBeacon(Beacon beacon, IndoorLocation location) {
        super(beacon.UUID, beacon.major, beacon.minor);
        this.location = location;
    }

    public LocatedBeacon(String UUID, long major, long minor, long locationId, double x, double y) {
        super(UUID, major, minor);
        this.location = new IndoorLocation(locationId, x, y);
    }

    public LocatedBeacon(String UUID, long major, long minor, IndoorLocation location) {
        super(UUID, major, minor);
        this.location = location;
    }

}

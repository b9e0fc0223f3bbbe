/*
 * An immutable point within a numbered location, with Euclidean distance helpers and a way to
 * derive a shifted copy. distanceTo is the square root of squaredDistanceTo and looks only at x
 * and y.
 */
package com.ixvoza.locationsdk.positioning.model;

public class IndoorLocation {
    public final long locationId;
    public final double x, y;

    public IndoorLocation(long locationId, double x, double y) {
        this.locationId = locationId; this.x = x; this.y = y;
    }

    public IndoorLocation(IndoorLocation location) {
        this.locationId = location.locationId; this.x = location.x; this.y = location.y;
    }

    /**
     * The location ids are ignored, so points in different locations still get a distance.
     */
    public double squaredDistanceTo(IndoorLocation location) {
        return Math.pow(location.x - this.x, 2.0) + Math.pow(location.y - this.y, 2.0);
    }

    public double distanceTo(IndoorLocation location) {
        return Math.sqrt(this.squaredDistanceTo(location));
    }

    /**
     * Keeps this location's id and returns a new point, leaving this one unchanged.
     */
    public IndoorLocation locationByMoving(double deltax, double deltay) {
        return new IndoorLocation(locationId, x+deltax, y+deltay);
    }
}

// Stands in for Google Play services' LocationRequest (play-services-location). The stand-in host
// keeps it with its PendingIntent; it sends every platform fix whatever the priority, intervals
// and displacement (fixes arrive only when the platform LocationManager has one).
package com.google.android.gms.location;

public final class LocationRequest {

    public static final int PRIORITY_HIGH_ACCURACY = 100;
    public static final int PRIORITY_NO_POWER = 105;

    private int priority = 102;
    private long interval = 60 * 60 * 1000;
    private long fastestInterval = 10 * 60 * 1000;
    private float smallestDisplacement;

    public static LocationRequest create() {
        return new LocationRequest();
    }

    public LocationRequest setPriority(int priority) {
        this.priority = priority;
        return this;
    }

    public LocationRequest setInterval(long millis) {
        this.interval = millis;
        return this;
    }

    public LocationRequest setFastestInterval(long millis) {
        this.fastestInterval = millis;
        return this;
    }

    public LocationRequest setSmallestDisplacement(float meters) {
        this.smallestDisplacement = meters;
        return this;
    }
}

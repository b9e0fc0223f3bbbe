// Stands in for Google Play services' Geofence (play-services-location; an interface there): a
// circular region with a request id and the transitions to report. Serializable so that the
// stand-in LocationHost can put the triggering geofences into the intent it sends.
package com.google.android.gms.location;

import java.io.Serializable;

public final class Geofence implements Serializable {

    private static final long serialVersionUID = 1L;

    public static final int GEOFENCE_TRANSITION_ENTER = 1;
    public static final int GEOFENCE_TRANSITION_EXIT = 2;

    private final String requestId;
    private final double latitude;
    private final double longitude;
    private final float radius;
    private final long expirationDuration;
    private final int transitionTypes;

    private Geofence(Builder b) {
        requestId = b.requestId;
        latitude = b.latitude;
        longitude = b.longitude;
        radius = b.radius;
        expirationDuration = b.expirationDuration;
        transitionTypes = b.transitionTypes;
    }

    public String getRequestId() {
        return requestId;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public float getRadius() {
        return radius;
    }

    /** In milliseconds from when it is added; negative for never. */
    public long getExpirationDuration() {
        return expirationDuration;
    }

    public int getTransitionTypes() {
        return transitionTypes;
    }

    public static final class Builder {

        private String requestId;
        private double latitude;
        private double longitude;
        private float radius;
        private long expirationDuration = Long.MIN_VALUE;
        private int transitionTypes;

        public Builder setRequestId(String requestId) {
            this.requestId = requestId;
            return this;
        }

        public Builder setCircularRegion(double latitude, double longitude, float radius) {
            this.latitude = latitude;
            this.longitude = longitude;
            this.radius = radius;
            return this;
        }

        public Builder setExpirationDuration(long durationMillis) {
            this.expirationDuration = durationMillis;
            return this;
        }

        public Builder setTransitionTypes(int transitionTypes) {
            this.transitionTypes = transitionTypes;
            return this;
        }

        /** Like the real builder, refuses a geofence without a request id or expiry, or with no area. */
        public Geofence build() {
            if (requestId == null)
                throw new IllegalArgumentException("Request ID not set.");
            if (expirationDuration == Long.MIN_VALUE)
                throw new IllegalArgumentException("Expiration not set.");
            if (!(radius > 0))
                throw new IllegalArgumentException("Invalid radius: " + radius);
            return new Geofence(this);
        }
    }
}

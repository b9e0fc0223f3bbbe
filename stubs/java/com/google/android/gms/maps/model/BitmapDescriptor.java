// Stands in for Google Maps' BitmapDescriptor (play-services-maps): names the image of a marker;
// nothing is drawn, so it only keeps the drawable resource id.
package com.google.android.gms.maps.model;

public final class BitmapDescriptor {

    private final int resourceId;

    BitmapDescriptor(int resourceId) {
        this.resourceId = resourceId;
    }

    /** Host side: the drawable resource the descriptor was made from. */
    public int getResourceId() {
        return resourceId;
    }
}

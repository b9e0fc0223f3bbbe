// Stands in for Google Play services' LocationResult (play-services-location): the fixes that the
// stand-in LocationHost puts into the intent it sends to a location request's PendingIntent.
package com.google.android.gms.location;

import android.content.Intent;
import android.location.Location;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class LocationResult {

    static final String EXTRA_LOCATION_RESULT = "com.google.android.gms.location.EXTRA_LOCATION_RESULT";

    private final List<Location> locations;

    private LocationResult(List<Location> locations) {
        this.locations = Collections.unmodifiableList(locations);
    }

    public static LocationResult create(List<Location> locations) {
        return new LocationResult(new ArrayList<Location>(locations));
    }

    public static boolean hasResult(Intent intent) {
        return intent != null && intent.hasExtra(EXTRA_LOCATION_RESULT);
    }

    @SuppressWarnings("deprecation")
    public static LocationResult extractResult(Intent intent) {
        if (!hasResult(intent))
            return null;
        ArrayList<Location> list = intent.getParcelableArrayListExtra(EXTRA_LOCATION_RESULT);
        return new LocationResult(list);
    }

    /** Puts this result into the intent, as Play services does before sending it. */
    void putInto(Intent intent) {
        intent.putParcelableArrayListExtra(EXTRA_LOCATION_RESULT, new ArrayList<Location>(locations));
    }

    public Location getLastLocation() {
        return locations.isEmpty() ? null : locations.get(locations.size() - 1);
    }
}

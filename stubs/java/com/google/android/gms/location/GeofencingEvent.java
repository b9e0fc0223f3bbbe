// Stands in for Google Play services' GeofencingEvent (play-services-location): reads back the
// transition, triggering geofences and triggering location that the stand-in LocationHost puts
// into the intent it sends to a geofence PendingIntent.
package com.google.android.gms.location;

import android.content.Intent;
import android.location.Location;

import java.util.ArrayList;
import java.util.List;

public final class GeofencingEvent {

    static final String EXTRA_TRANSITION = "com.google.android.location.intent.extra.transition";
    static final String EXTRA_GEOFENCE_LIST = "com.google.android.location.intent.extra.geofence_list";
    static final String EXTRA_TRIGGERING_LOCATION = "com.google.android.location.intent.extra.triggering_location";
    static final String EXTRA_ERROR_CODE = "gms_error_code";

    private final int errorCode;
    private final int transition;
    private final List<Geofence> triggeringGeofences;
    private final Location triggeringLocation;

    private GeofencingEvent(int errorCode, int transition, List<Geofence> geofences, Location location) {
        this.errorCode = errorCode;
        this.transition = transition;
        this.triggeringGeofences = geofences;
        this.triggeringLocation = location;
    }

    @SuppressWarnings({"unchecked", "deprecation"})
    public static GeofencingEvent fromIntent(Intent intent) {
        if (intent == null)
            return null;
        return new GeofencingEvent(intent.getIntExtra(EXTRA_ERROR_CODE, -1),
                intent.getIntExtra(EXTRA_TRANSITION, -1),
                (ArrayList<Geofence>) intent.getSerializableExtra(EXTRA_GEOFENCE_LIST),
                (Location) intent.getParcelableExtra(EXTRA_TRIGGERING_LOCATION));
    }

    /** Puts the event into the intent, as Play services does before sending it. */
    static Intent toIntent(int transition, ArrayList<Geofence> geofences, Location location) {
        return new Intent()
                .putExtra(EXTRA_TRANSITION, transition)
                .putExtra(EXTRA_GEOFENCE_LIST, geofences)
                .putExtra(EXTRA_TRIGGERING_LOCATION, location);
    }

    public boolean hasError() {
        return errorCode != -1;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public int getGeofenceTransition() {
        return transition;
    }

    public List<Geofence> getTriggeringGeofences() {
        return triggeringGeofences;
    }

    public Location getTriggeringLocation() {
        return triggeringLocation;
    }
}

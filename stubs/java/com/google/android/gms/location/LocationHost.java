// Stands in for the Google Play services process that serves fused location and geofencing (it is
// not part of any library API). It takes fixes from the platform LocationManager (GPS and network
// providers; under Robolectric ShadowLocationManager.simulateLocation feeds them) on the main
// looper, and for each fix sends the PendingIntents kept by FusedLocationProviderApi (a
// LocationResult) and by GeofencingApi (ENTER or EXIT with the triggering geofences and the fix,
// when the fix crosses a kept circular geofence or first places the device on a side of it).
// One host per application: a new Application (a new Robolectric test) starts a fresh host.
package com.google.android.gms.location;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class LocationHost implements LocationListener {

    private static LocationHost current;

    private final Context context;
    private final Map<PendingIntent, LocationRequest> locationRequests = new LinkedHashMap<PendingIntent, LocationRequest>();
    private final List<Kept> geofences = new ArrayList<Kept>();
    private Location lastFix;
    private boolean listening;

    /** A kept geofence: where to send its events, and which side of it the device was last on. */
    private static final class Kept {
        final Geofence geofence;
        final PendingIntent pendingIntent;
        final int initialTrigger;
        final long expiresAt;
        Boolean inside;

        Kept(Geofence geofence, PendingIntent pendingIntent, int initialTrigger) {
            this.geofence = geofence;
            this.pendingIntent = pendingIntent;
            this.initialTrigger = initialTrigger;
            long duration = geofence.getExpirationDuration();
            this.expiresAt = duration < 0 ? Long.MAX_VALUE : SystemClock.elapsedRealtime() + duration;
        }
    }

    private LocationHost(Context context) {
        this.context = context.getApplicationContext();
    }

    static synchronized LocationHost of(Context context) {
        if (current == null || current.context != context.getApplicationContext())
            current = new LocationHost(context);
        return current;
    }

    synchronized void requestLocationUpdates(LocationRequest request, PendingIntent pendingIntent) {
        locationRequests.put(pendingIntent, request);
        listen();
    }

    synchronized void removeLocationUpdates(PendingIntent pendingIntent) {
        locationRequests.remove(pendingIntent);
    }

    synchronized void addGeofences(GeofencingRequest request, PendingIntent pendingIntent) {
        for (Geofence g : request.getGeofences()) {
            for (Iterator<Kept> it = geofences.iterator(); it.hasNext(); )
                if (it.next().geofence.getRequestId().equals(g.getRequestId()))
                    it.remove();
            geofences.add(new Kept(g, pendingIntent, request.getInitialTrigger()));
        }
        listen();
        // The initial trigger applies at once when the device's position is already known.
        final Location fix = lastFix;
        if (fix != null)
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    checkGeofences(fix);
                }
            });
    }

    synchronized void removeGeofences(PendingIntent pendingIntent) {
        for (Iterator<Kept> it = geofences.iterator(); it.hasNext(); )
            if (it.next().pendingIntent.equals(pendingIntent))
                it.remove();
    }

    /** Registers once with the platform providers; fixes arrive on the main looper. */
    @SuppressWarnings("MissingPermission")
    private void listen() {
        if (listening)
            return;
        listening = true;
        LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        for (String provider : new String[]{LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER})
            lm.requestLocationUpdates(provider, 0, 0, this, Looper.getMainLooper());
    }

    @Override
    public void onLocationChanged(Location fix) {
        List<PendingIntent> targets;
        synchronized (this) {
            lastFix = fix;
            targets = new ArrayList<PendingIntent>(locationRequests.keySet());
        }
        for (PendingIntent pi : targets) {
            Intent intent = new Intent();
            LocationResult.create(Arrays.asList(fix)).putInto(intent);
            send(pi, intent);
        }
        checkGeofences(fix);
    }

    /** Sends one intent per PendingIntent and transition, listing the geofences it concerns. */
    private void checkGeofences(Location fix) {
        Map<List<Object>, ArrayList<Geofence>> events = new LinkedHashMap<List<Object>, ArrayList<Geofence>>();
        synchronized (this) {
            long now = SystemClock.elapsedRealtime();
            for (Iterator<Kept> it = geofences.iterator(); it.hasNext(); ) {
                Kept k = it.next();
                if (now > k.expiresAt) {
                    it.remove();
                    continue;
                }
                float[] distance = new float[1];
                Location.distanceBetween(fix.getLatitude(), fix.getLongitude(),
                        k.geofence.getLatitude(), k.geofence.getLongitude(), distance);
                boolean inside = distance[0] <= k.geofence.getRadius();
                int transition = inside ? Geofence.GEOFENCE_TRANSITION_ENTER : Geofence.GEOFENCE_TRANSITION_EXIT;
                boolean report = k.inside == null ? (k.initialTrigger & transition) != 0 : k.inside != inside;
                k.inside = inside;
                if (report && (k.geofence.getTransitionTypes() & transition) != 0) {
                    List<Object> key = Arrays.<Object>asList(k.pendingIntent, transition);
                    if (!events.containsKey(key))
                        events.put(key, new ArrayList<Geofence>());
                    events.get(key).add(k.geofence);
                }
            }
        }
        for (Map.Entry<List<Object>, ArrayList<Geofence>> e : events.entrySet())
            send((PendingIntent) e.getKey().get(0),
                    GeofencingEvent.toIntent((Integer) e.getKey().get(1), e.getValue(), fix));
    }

    private void send(PendingIntent pendingIntent, Intent fillIn) {
        try {
            pendingIntent.send(context, 0, fillIn);
        } catch (PendingIntent.CanceledException e) {
            Log.w("LocationHost", "PendingIntent canceled", e);
        }
    }
}

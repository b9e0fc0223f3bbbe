// Stands in for Google Maps' CameraUpdate (play-services-maps): a camera move that the stand-in
// GoogleMap applies to its camera position (made by CameraUpdateFactory).
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

public final class CameraUpdate {

    private final CameraPosition position;
    private final LatLng target;
    private final LatLngBounds bounds;
    private final int padding;

    CameraUpdate(CameraPosition position, LatLng target, LatLngBounds bounds, int padding) {
        this.position = position;
        this.target = target;
        this.bounds = bounds;
        this.padding = padding;
    }

    /**
     * The camera after this update, before the map's zoom limits. A bounds update takes the
     * largest zoom at which the box, in Web Mercator with 256 dp tiles, fits the map view less the
     * padding (pixels) on each side.
     */
    CameraPosition apply(CameraPosition current, int widthPx, int heightPx, float density) {
        if (position != null)
            return position;
        if (target != null)
            return new CameraPosition(target, current.zoom);
        double widthDp = Math.max(1, widthPx - 2 * padding) / density;
        double heightDp = Math.max(1, heightPx - 2 * padding) / density;
        double lngSpan = bounds.northeast.longitude - bounds.southwest.longitude;
        double ySpan = mercatorY(bounds.northeast.latitude) - mercatorY(bounds.southwest.latitude);
        double zoom = Math.min(log2(widthDp * 360 / (256 * lngSpan)), log2(heightDp * 2 * Math.PI / (256 * ySpan)));
        return new CameraPosition(bounds.getCenter(), (float) zoom);
    }

    private static double mercatorY(double latitude) {
        double lat = Math.toRadians(Math.max(-85.05112878, Math.min(85.05112878, latitude)));
        return Math.log(Math.tan(Math.PI / 4 + lat / 2));
    }

    private static double log2(double x) {
        return Math.log(x) / Math.log(2);
    }
}

// Stands in for Google Maps' GoogleMap (play-services-maps), a renderer. Nothing is drawn: the map
// keeps the markers, polylines, camera position, map type, traffic and my-location flags, UI
// settings and listeners that the code sets. Camera updates apply at once (an animation finishes
// at once). The host side (the user's touches) is the perform*Click methods, which call the
// listeners as the real map does when the map, or a marker on it, is tapped or long pressed.
package com.google.android.gms.maps;

import android.util.DisplayMetrics;
import android.view.View;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class GoogleMap {

    public static final int MAP_TYPE_NONE = 0;
    public static final int MAP_TYPE_NORMAL = 1;
    public static final int MAP_TYPE_SATELLITE = 2;
    public static final int MAP_TYPE_TERRAIN = 3;
    public static final int MAP_TYPE_HYBRID = 4;

    private static final float MIN_ZOOM = 2.0f;
    private static final float MAX_ZOOM = 21.0f;

    public interface OnMapClickListener {
        void onMapClick(LatLng latLng);
    }

    public interface OnMapLongClickListener {
        void onMapLongClick(LatLng latLng);
    }

    public interface OnMarkerClickListener {
        /** Returns true when it has handled the click, so the default behaviour does not run. */
        boolean onMarkerClick(Marker marker);
    }

    public interface CancelableCallback {
        void onFinish();

        void onCancel();
    }

    private final View view;
    private final List<Marker> markers = new ArrayList<Marker>();
    private final List<Polyline> polylines = new ArrayList<Polyline>();
    private final UiSettings uiSettings = new UiSettings();
    private CameraPosition camera = new CameraPosition(new LatLng(0, 0), MIN_ZOOM);
    private float maxZoomPreference = MAX_ZOOM;
    private int mapType = MAP_TYPE_NORMAL;
    private boolean trafficEnabled;
    private boolean myLocationEnabled;
    private Marker infoWindowMarker;
    private OnMapClickListener onMapClickListener;
    private OnMapLongClickListener onMapLongClickListener;
    private OnMarkerClickListener onMarkerClickListener;

    /** Made by SupportMapFragment over its plain view, whose size bounds updates fit into. */
    GoogleMap(View view) {
        this.view = view;
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(this, options);
        markers.add(marker);
        return marker;
    }

    public Polyline addPolyline(PolylineOptions options) {
        Polyline polyline = new Polyline(options);
        polylines.add(polyline);
        return polyline;
    }

    /** Removes every marker and polyline. */
    public void clear() {
        markers.clear();
        polylines.clear();
        infoWindowMarker = null;
    }

    public void animateCamera(CameraUpdate update) {
        animateCamera(update, null);
    }

    public void animateCamera(CameraUpdate update, CancelableCallback callback) {
        // Before the first layout the view has no size yet; the screen stands in for it.
        DisplayMetrics dm = view.getResources().getDisplayMetrics();
        int width = view.getWidth() > 0 ? view.getWidth() : dm.widthPixels;
        int height = view.getHeight() > 0 ? view.getHeight() : dm.heightPixels;
        setCamera(update.apply(camera, width, height, dm.density));
        if (callback != null)
            callback.onFinish();
    }

    public void animateCamera(CameraUpdate update, int durationMs, CancelableCallback callback) {
        if (durationMs <= 0)
            throw new IllegalArgumentException("durationMs must be positive");
        animateCamera(update, callback);
    }

    public CameraPosition getCameraPosition() {
        return camera;
    }

    private void setCamera(CameraPosition position) {
        float zoom = Math.max(MIN_ZOOM, Math.min(maxZoomPreference, position.zoom));
        camera = new CameraPosition(position.target, zoom);
    }

    /** Also zooms the camera out when it is closer than the new limit. */
    public void setMaxZoomPreference(float maxZoomPreference) {
        this.maxZoomPreference = Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, maxZoomPreference));
        setCamera(camera);
    }

    public void resetMinMaxZoomPreference() {
        maxZoomPreference = MAX_ZOOM;
    }

    public int getMapType() {
        return mapType;
    }

    public void setMapType(int mapType) {
        this.mapType = mapType;
    }

    public boolean isTrafficEnabled() {
        return trafficEnabled;
    }

    public void setTrafficEnabled(boolean enabled) {
        trafficEnabled = enabled;
    }

    public boolean isMyLocationEnabled() {
        return myLocationEnabled;
    }

    public void setMyLocationEnabled(boolean enabled) {
        myLocationEnabled = enabled;
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    public void setOnMapClickListener(OnMapClickListener listener) {
        onMapClickListener = listener;
    }

    public void setOnMapLongClickListener(OnMapLongClickListener listener) {
        onMapLongClickListener = listener;
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        onMarkerClickListener = listener;
    }

    // ---- host side: what the map shows, and the user's touches ----

    /** The markers on the map, oldest first. */
    public List<Marker> getMarkers() {
        return Collections.unmodifiableList(new ArrayList<Marker>(markers));
    }

    /** The polylines on the map, oldest first. */
    public List<Polyline> getPolylines() {
        return Collections.unmodifiableList(new ArrayList<Polyline>(polylines));
    }

    /** The marker whose info window is open, or null. */
    public Marker getInfoWindowMarker() {
        return infoWindowMarker;
    }

    /** A tap on the map away from markers: closes the info window, then tells the listener. */
    public void performMapClick(LatLng latLng) {
        infoWindowMarker = null;
        if (onMapClickListener != null)
            onMapClickListener.onMapClick(latLng);
    }

    public void performMapLongClick(LatLng latLng) {
        if (onMapLongClickListener != null)
            onMapLongClickListener.onMapLongClick(latLng);
    }

    /**
     * A tap on a marker of this map. Unless the listener returns true, the default follows: the
     * marker's info window opens (when it has a title) and the camera centres on it.
     */
    public void performMarkerClick(Marker marker) {
        if (onMarkerClickListener != null && onMarkerClickListener.onMarkerClick(marker))
            return;
        if (marker.getTitle() != null)
            infoWindowMarker = marker;
        setCamera(new CameraPosition(marker.getPosition(), camera.zoom));
    }

    /** Called by Marker.showInfoWindow. */
    public void showInfoWindow(Marker marker) {
        if (markers.contains(marker))
            infoWindowMarker = marker;
    }

    /** Called by Marker.remove. */
    public void removeMarker(Marker marker) {
        markers.remove(marker);
        if (infoWindowMarker == marker)
            infoWindowMarker = null;
    }
}

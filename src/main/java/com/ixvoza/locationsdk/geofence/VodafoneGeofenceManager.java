package com.ixvoza.locationsdk.geofence;

import android.content.Context;

import com.ixvoza.locationsdk.VFApiClient;

/**
 * Registers itself as the parent's listener so every event reaches both the data collector and an
 * external listener.
 */
public class VodafoneGeofenceManager extends HybridGeofenceManager implements GeofenceManager.GeofenceManagerListener {

    VodafoneGeofenceManagerListener dataCollect;
    GeofenceManager.GeofenceManagerListener listener = null;

    public VodafoneGeofenceManager(Context appContext, VFApiClient apiClient) {
        super(appContext);
        dataCollect = new VodafoneGeofenceManagerListener(apiClient);
        setDataSource(new VodafoneGeofenceManagerDataSource(apiClient));

        setListener(this);
    }

    public void setListener(GeofenceManager.GeofenceManagerListener listener) {
        // Only self-registration reaches the parent; any other listener is stored locally and
        // chained in onGeofenceEvent.
        if (listener == this) {
            super.setListener(this);
        } else {
            this.listener = listener;
        }
    }

    @Override
    public void onGeofenceEvent(GeofenceManager manager, GeofenceManager.GeofenceRegion region, GeofenceManager.GeofenceEvent event) {
        if (listener != null) {
            listener.onGeofenceEvent(manager, region, event);
        }
        // dataCollect is null during the super constructor, hence the check.
        if (dataCollect != null) {
            dataCollect.onGeofenceEvent(manager, region, event);
        }
    }

    @Override
    public void onGeofencingError(GeofenceManager manager, Exception ex) {
        if (listener != null) {
            listener.onGeofencingError(manager, ex);
        }
        if (dataCollect != null) {
            dataCollect.onGeofencingError(manager, ex);
        }
    }
}

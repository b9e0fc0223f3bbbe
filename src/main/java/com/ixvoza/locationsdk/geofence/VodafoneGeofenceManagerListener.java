package com.ixvoza.locationsdk.geofence;

import com.ixvoza.locationsdk.LocationSDK;
import com.ixvoza.locationsdk.VFApiClient;

public class VodafoneGeofenceManagerListener implements GeofenceManager.GeofenceManagerListener {

    VFApiClient apiClient;

    public VodafoneGeofenceManagerListener(VFApiClient apiClient) {
        this.apiClient = apiClient;
    }

    @Override
    public void onGeofenceEvent(GeofenceManager manager, GeofenceManager.GeofenceRegion region, GeofenceManager.GeofenceEvent event) {
        // Region identifiers must be numeric geofence IDs; anything else throws
        // NumberFormatException here.
        long geofenceid = Long.parseLong(region.getUniqueRegionIdentifier());
        // Log event
        if (event == GeofenceManager.GeofenceEvent.GEOFENCE_ENTER) {
            VFApiClient.RegisterGeofenceEventsRequest req = new VFApiClient.RegisterGeofenceEventsRequest();
            VFApiClient.GeofenceEventInfo evt = new VFApiClient.GeofenceEventInfo();
            evt.geofenceID = geofenceid;
            evt.imsi = LocationSDK.getInstance().imsi;
            evt.extId = LocationSDK.getInstance().extId;
            evt.extCode = LocationSDK.getInstance().extCode;
            evt.msisdn = LocationSDK.getInstance().msisdn;
            req.geofenceEventInfos.add(evt);
            // One event per request; the call's result is not checked here.
            apiClient.registerGeofenceEvent(req);
        }
    }

    @Override
    public void onGeofencingError(GeofenceManager manager, Exception ex) {
    }
}

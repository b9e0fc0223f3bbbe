package com.ixvoza.locate.view.listener;

import android.location.Location;

/**
 * Receives the one fix LocationUtils.getMyLocation finds, or the reason none was found.
 */
public interface OnGetLocationListener {
    void onLocationReceive(Location location);

    void onError(String error);
}

/*
 * A raw signal-strength reading of a beacon, with the time it was taken.
 */
package com.ixvoza.locationsdk.positioning.model;

import java.util.Date;

public class BeaconMeasurement {
    public final Beacon beacon;
    public final double rssi;
    public final Date recordedAt;

    public BeaconMeasurement(Beacon beacon, double rssi, Date recordedAt) {
        this.beacon = beacon; this.rssi = rssi; this.recordedAt = recordedAt;
    }

}

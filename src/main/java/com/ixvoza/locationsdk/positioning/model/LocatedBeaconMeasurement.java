/*
 * A signal-strength reading of a beacon whose position is known, with the time it was taken.
 */
package com.ixvoza.locationsdk.positioning.model;

import java.util.Date;

public class LocatedBeaconMeasurement {
    public final LocatedBeacon beacon;
    public final double rssi;
    public final Date recordedAt;

    public LocatedBeaconMeasurement(LocatedBeacon beacon, double rssi, Date recordedAt) {
        this.beacon = beacon; this.rssi = rssi; this.recordedAt = recordedAt;
    }
}

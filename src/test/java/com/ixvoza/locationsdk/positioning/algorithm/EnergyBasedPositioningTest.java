/*
 * Checks the energy-based indoor positioning math and the adapter's choice of location id.
 * queues() builds one queue per beacon, each with a single measurement; every double[] gives
 * minor, locationId, x, y and RSSI for a LocatedBeacon with uuid "u" and major 1. The static
 * methods of EnergyBasedPositioning are called on the same list of queues, while the adapter keeps
 * state across calls to estimateLocationId.
 */
package com.ixvoza.locationsdk.positioning.algorithm;

import com.ixvoza.locationsdk.positioning.model.IndoorLocation;
import com.ixvoza.locationsdk.positioning.model.LocatedBeacon;
import com.ixvoza.locationsdk.positioning.model.LocatedBeaconMeasurement;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

@RunWith(RobolectricTestRunner.class)
public class EnergyBasedPositioningTest {

    /** One queue per beacon: {minor, locationId, x, y, rssi}. */
    static List<Queue<LocatedBeaconMeasurement>> queues(double[]... beacons) {
        List<Queue<LocatedBeaconMeasurement>> list = new ArrayList<Queue<LocatedBeaconMeasurement>>();
        for (double[] b : beacons) {
            Queue<LocatedBeaconMeasurement> q = new LinkedList<LocatedBeaconMeasurement>();
            // Every measurement is stamped with the current time.
            q.add(new LocatedBeaconMeasurement(new LocatedBeacon("u", 1, (long) b[0], (long) b[1], b[2], b[3]), b[4], new Date()));
            list.add(q);
        }
        return list;
    }

    @Test
    public void positionHasLeastEnergyAmongBeaconsOfItsLocation() {
        // The beacon of location 9 counts neither for the start point nor for the energy.
        List<Queue<LocatedBeaconMeasurement>> m = queues(new double[]{1, 7, 0, 0, -70}, new double[]{2, 7, 10, 0, -80},
                new double[]{3, 7, 0, 10, -80}, new double[]{4, 9, 50, 50, -50});
        // Only the three beacons of location 7 count, so the far, strong beacon of location 9 does
        // not pull the result away from about (2.633, 2.733).
        IndoorLocation at = EnergyBasedPositioning.performPositioning(7, m);
        assertEquals(7, at.locationId);
        assertEquals(2.633, at.x, 1e-3);
        assertEquals(2.733, at.y, 1e-3);
        assertEquals(1.7925, EnergyBasedPositioning.computeLocationEnergy(at, m), 1e-4);
        // With -65 as the second argument, -70 dBm maps to about 2.9108, and 0 dBm gives -1.
        assertEquals(2.9108, EnergyBasedPositioning.dBmToBeaconDistance(-70, -65), 1e-4);
        assertEquals(-1, EnergyBasedPositioning.dBmToBeaconDistance(0, -65), 0);
        // With no beacon of location 8 there is no start point, and the energy over no beacons is
        // 0.
        assertNull(EnergyBasedPositioning.calculateAprioriLocation(8, m));
        assertEquals(0, EnergyBasedPositioning.computeLocationEnergy(new IndoorLocation(8, 0, 0), m), 0);
    }

    @Test
    public void locationVoteKeepsTheRecentMajority() {
        // One adapter is used for every call, so earlier rounds count in later votes.
        EnergyBasedPositioningAdapter adapter = new EnergyBasedPositioningAdapter();
        double[] a7 = {1, 7, 0, 0, -70}, b7 = {2, 7, 10, 0, -70}, c9 = {3, 9, 0, 0, -70}, d9 = {4, 9, 10, 0, -70};
        // Three rounds in which location 7 has two beacons and location 9 has one.
        for (int i = 0; i < 3; i++) assertEquals(7L, (long) adapter.estimateLocationId(queues(a7, b7, c9)));
        // Location 7 is still seen, so the recent majority outvotes this round's 9.
        assertEquals(7L, (long) adapter.estimateLocationId(queues(a7, c9, d9)));
        // No beacon of 7 is seen any more.
        assertEquals(9L, (long) adapter.estimateLocationId(queues(c9, d9)));
    }
}

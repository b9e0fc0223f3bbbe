/*
 * Estimates a position inside one location from beacon signal strengths. The search starts at the
 * centroid of the location's beacons. Each candidate point gets an energy: the weighted mean
 * squared gap between its distance to each beacon and the distance implied by that beacon's RSSI.
 * A hill climb over the eight neighbours one grid step away repeats until the energy changes by
 * less than the stop threshold, or until 10000 passes have run.
 */
package com.ixvoza.locationsdk.positioning.algorithm;

import com.ixvoza.locationsdk.positioning.model.IndoorLocation;
import com.ixvoza.locationsdk.positioning.model.LocatedBeacon;
import com.ixvoza.locationsdk.positioning.model.LocatedBeaconMeasurement;

import java.util.Collection;
import java.util.HashSet;
import java.util.Queue;
import java.util.Set;

/**
 * Energy-based indoor positioning: a local search for the point of minimum energy.
 */
public class EnergyBasedPositioning {
    /**
     * The search stops once a pass changes the energy by less than 0.01; each move is 0.1 along x,
     * y or both.
     */
    public static final double ENERGY_BASED_ALGORITHM_STOP_CERITERIA = 0.01,
            ENERGY_BASED_ALGORITHM_SEARCH_DELTA = 0.1;

    /**
     * Returns the centroid of the distinct beacons in the given location, or null if none of them
     * belong to it.
     */
    public static IndoorLocation calculateAprioriLocation
            (long locationId, Collection<Queue<LocatedBeaconMeasurement>> measurements) {
        Set<LocatedBeacon> beaconsInLocation = new HashSet<>();
        for (Queue<LocatedBeaconMeasurement> queue : measurements) {
            // Each queue must be non-empty; only its head names the beacon, because one queue is
            // assumed to hold readings of one beacon.
            LocatedBeacon beacon = queue.peek().beacon;
            if (beacon.location.locationId == locationId) {
                beaconsInLocation.add(beacon);
            }
        }

        int count = beaconsInLocation.size();

        if (count <= 0) return null;

        double sumx = 0.0, sumy = 0.0;
        for (LocatedBeacon beacon : beaconsInLocation) {
            sumx += beacon.location.x;
            sumy += beacon.location.y;
            locationId = beacon.location.locationId;
        }

        // Example: beacons at (0,0), (2,0) and (2,4) give (4/3, 4/3).
        return new IndoorLocation(locationId, sumx / count, sumy / count);
    }

    // Empirical power-law fit from RSSI to distance; txPower is not used
    public static double dBmToBeaconDistance(double dBm, double txPower) {
        double distance = -1.0;
        // Non-negative readings are not valid signal strengths and map to the sentinel -1.
        if (dBm >= 0) return distance;
        // Example: -70 dBm gives 9.676e-11 × 70^5.679, about 2.9.
        distance = 9.676e-11 * Math.pow(Math.abs(dBm), 5.679);
        return distance;
    }

    /**
     * Uses every reading in every queue, not just the head. It returns 0 when no reading belongs
     * to the candidate's location.
     */
    public static double computeLocationEnergy
            (IndoorLocation location, Collection<Queue<LocatedBeaconMeasurement>> measurements) {
        double energy = 0.0, energyComponent = 0.0;
        double txPower = -65;
        for(Queue<LocatedBeaconMeasurement> measurementQueue : measurements) {
            for (LocatedBeaconMeasurement measurement : measurementQueue) {
                // Readings from beacons in other locations add nothing to the energy.
                if (location.locationId == measurement.beacon.location.locationId) {
                    double distance = location.distanceTo(measurement.beacon.location);
                    double rssi = measurement.rssi;
                    // Weaker signals get less weight: -65 dBm gives 1/20 = 0.05 and -85 gives
                    // 0.025. Anything at or above -45 gets 1e15, so one strong reading outweighs
                    // all the others.
                    double weight = 1.0 / (rssi >= -45.0 ? 1e-15 : Math.abs(-45.0 - rssi));
                    double estimatedDistance = dBmToBeaconDistance(rssi, txPower);
                    double estimatedEnergy = Math.pow(distance - estimatedDistance, 2.0) * weight;
                    energy += estimatedEnergy;
                    energyComponent += weight;
                }
            }
        }
        if (energyComponent != 0) {
            // Dividing by the weight total makes the energy a weighted mean, independent of how
            // many readings there are.
            energy /= energyComponent;
        } else {
            energy = 0;
        }

        return energy;
    }

    /**
     * Callers must pass a locationId that at least one queue head belongs to, so that the starting
     * centroid exists.
     */
    public static IndoorLocation performPositioning
            (long locationId, Collection<Queue<LocatedBeaconMeasurement>> measurements) {
        IndoorLocation estimatedLocation
            = calculateAprioriLocation(locationId, measurements);

        // Starting at MAX_VALUE makes the first change huge, so the loop does not stop after one
        // pass unless every neighbour's energy is NaN.
        double estimatedEnergy = Double.MAX_VALUE;

        // Upper bound on search iterations
        int iteracion = 0;

        while (true) {
            double maximumLikelihoodEnergy = Double.MAX_VALUE;
            // The current point is not evaluated itself. Each pass therefore moves one step to the
            // lowest-energy neighbour, even if that neighbour's energy is higher, and stops when
            // the energy settles.
            IndoorLocation maximumLikelihoodLocation = new IndoorLocation(estimatedLocation);
            // Estimate the location energy
            for (IndoorLocation location : new IndoorLocation[] {
                    maximumLikelihoodLocation.locationByMoving(
                            ENERGY_BASED_ALGORITHM_SEARCH_DELTA, 0.0),
                    maximumLikelihoodLocation.locationByMoving(
                            ENERGY_BASED_ALGORITHM_SEARCH_DELTA,
                            ENERGY_BASED_ALGORITHM_SEARCH_DELTA),
                    maximumLikelihoodLocation.locationByMoving(
                            0.0, ENERGY_BASED_ALGORITHM_SEARCH_DELTA),
                    maximumLikelihoodLocation.locationByMoving(
                            -ENERGY_BASED_ALGORITHM_SEARCH_DELTA,
                            ENERGY_BASED_ALGORITHM_SEARCH_DELTA),
                    maximumLikelihoodLocation.locationByMoving(
                            -ENERGY_BASED_ALGORITHM_SEARCH_DELTA, 0.0),
                    maximumLikelihoodLocation.locationByMoving(
                            -ENERGY_BASED_ALGORITHM_SEARCH_DELTA,
                            -ENERGY_BASED_ALGORITHM_SEARCH_DELTA),
                    maximumLikelihoodLocation.locationByMoving(
                            0.0, -ENERGY_BASED_ALGORITHM_SEARCH_DELTA),
                    maximumLikelihoodLocation.locationByMoving(
                            ENERGY_BASED_ALGORITHM_SEARCH_DELTA,
                            -ENERGY_BASED_ALGORITHM_SEARCH_DELTA)
            }) {
                double likelihoodEnergy = computeLocationEnergy(location, measurements);
                // We need maximum likelihood, that is, minimum energy
                if (Double.isNaN(likelihoodEnergy)) continue;
                if (likelihoodEnergy < maximumLikelihoodEnergy) {
                    maximumLikelihoodEnergy = likelihoodEnergy;
                    maximumLikelihoodLocation = location;
                }
            }

            // Convergence is judged on the change in energy between passes, not on how far the
            // point moved.
            double deltaEnergy = Math.abs(estimatedEnergy - maximumLikelihoodEnergy);
            estimatedEnergy = maximumLikelihoodEnergy;
            estimatedLocation = maximumLikelihoodLocation;

            if (deltaEnergy < ENERGY_BASED_ALGORITHM_STOP_CERITERIA) break;

            iteracion++;
            // Caps the search at 10000 passes, so the point moves at most 10000 × 0.1 × √2 ≈ 1414
            // units.
            if (iteracion >= 10000) break;
        } // end while

        return estimatedLocation;
    }
}

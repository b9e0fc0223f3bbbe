/*
 * Asks for the located beacons related to a sighted beacon and hands the resulting set to the
 * callback asynchronously.
 */
package com.ixvoza.locationsdk.positioning.adapter;

import com.ixvoza.locationsdk.positioning.model.Beacon;
import com.ixvoza.locationsdk.positioning.model.Callback;
import com.ixvoza.locationsdk.positioning.model.LocatedBeacon;

import java.util.Set;

public interface AsyncBeaconProvider {
  public void requestLocatedBeaconsWithHint(Beacon hint, Callback<Set<LocatedBeacon>> callback);
}

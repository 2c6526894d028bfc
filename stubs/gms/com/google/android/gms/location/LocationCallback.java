// Stand-in for Google Play services' LocationCallback, which can't be had here.
package com.google.android.gms.location;

/**
 * Lacks onLocationAvailability, which Play services' LocationCallback also offers.
 */
public abstract class LocationCallback {
    public void onLocationResult(LocationResult result) {
    }
}

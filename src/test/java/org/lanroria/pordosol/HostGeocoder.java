/*
 * Robolectric shadow for Geocoder, enabled through @Config(shadows = ...). getFromLocation ignores
 * its coordinates and maxResults and answers with the shared static list. Tests add addresses
 * before starting the app and call reset() so one run's addresses don't reach the next.
 */
package org.lanroria.pordosol;

import android.location.Address;
import android.location.Geocoder;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** The host's geocoder: every Geocoder answers with the addresses that the run gives it. */
@Implements(Geocoder.class)
public class HostGeocoder {
    static List<Address> addresses = new ArrayList<>();

    @Implementation
    protected static boolean isPresent() {
        // Reports a geocoder as present, so code that checks for one goes on to call
        // getFromLocation.
        return true;
    }

    @Implementation
    protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
        // Returns the list itself, so an address added later is seen by later lookups.
        return addresses;
    }

    public static void reset() {
        addresses = new ArrayList<>();
    }
}

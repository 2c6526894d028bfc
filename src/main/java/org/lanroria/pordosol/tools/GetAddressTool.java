/*
 * Runs as an AsyncTask: execute it with one Location, and doInBackground does the geocoder lookup
 * off the main thread. Nothing here overrides onPostExecute, so callers read the name through
 * AsyncTask's get() or a subclass.
 */
package org.lanroria.pordosol.tools;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.os.AsyncTask;

import java.util.List;

/**
 * Turns a location into a short place name on a background thread: the city, or another part of
 * the first address when the city is missing. The result is null when there is no address or the
 * geocoder fails.
 */
public class GetAddressTool extends AsyncTask<Location, Void, String> {
    Context _context;

    public GetAddressTool(Context context)
    {
        _context = context;
    }

    @Override
    protected String doInBackground(Location ... locations) {
        try {
            Geocoder geocoder = new Geocoder(_context);
            // Only the first location is used, and at most one address is asked for. A call with
            // no locations throws ArrayIndexOutOfBoundsException, which the catch below turns into
            // a null result.
            List<Address> addresses = geocoder.getFromLocation(locations[0].getLatitude(), locations[0].getLongitude(), 1);
            if (addresses == null || addresses.isEmpty())
                return null;

            Address address = addresses.get(0);
            // Fallback order is locality, then sub-admin area, then admin area, then country. For
            // example, an address holding only the admin area "Pernambuco" gives "Pernambuco".
            if (address.getLocality() != null)
                return address.getLocality();
            if (address.getSubAdminArea() != null)
                return address.getSubAdminArea();
            if (address.getAdminArea() != null)
                return address.getAdminArea();
            // This may itself be null when the address has no country.
            return address.getCountryName();
        } catch (Exception e) {
            // Geocoder I/O failures land here, print their message and fall through to the null
            // return.
            System.out.println(e.getMessage());
        }

        return null;
    }
}

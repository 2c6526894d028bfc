/*
 * Checks the place line. Each test sets what the HostGeocoder shadow answers, gives a fix and
 * starts the app with Allow tapped, so the address lookup runs. The text is "Em " before the name,
 * and it stays empty when there is no address.
 */
package org.lanroria.pordosol;

import static org.junit.Assert.assertEquals;

import android.location.Address;

import java.util.Locale;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = HostGeocoder.class)
public class PlaceNameTest {
    @Before
    public void noAddress() {
        HostGeocoder.reset();
    }

    /**
     * A null address leaves the shadow's list empty. The fix is current, so it should not count as
     * stale, and startMain(true) answers the permission request.
     */
    static MainActivity startAt(Address address) {
        if (address != null)
            HostGeocoder.addresses.add(address);
        StartApp.giveLocation(-8.05, -34.9, System.currentTimeMillis());
        return StartApp.startMain(true).get();
    }

    @Test
    public void placeShowsTheCityOrAnotherPartWhenItIsMissing() {
        Address address = new Address(Locale.getDefault());
        address.setLocality("Recife");
        assertEquals("Em Recife", StartApp.text(startAt(address), R.id.tvPlace));

        // Without the reset, the first test's Recife address would still be first in the shared
        // list and would be returned again.
        HostGeocoder.reset();
        address = new Address(Locale.getDefault());
        // Only the admin area is set, so the tool falls back past the missing locality and
        // sub-admin area.
        address.setAdminArea("Pernambuco");
        assertEquals("Em Pernambuco", StartApp.text(startAt(address), R.id.tvPlace));
    }

    @Test
    public void withoutAnAddressThePlaceKeepsItsText() {
        // An empty list makes the tool return null, and the place view keeps its initial empty
        // text.
        assertEquals("", StartApp.text(startAt(null), R.id.tvPlace));
    }
}

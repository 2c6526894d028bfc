/*
 * Tests how the sunset time reaches the screen. A granted permission with a fresh fix shows the
 * time and sets one alarm; without permission, both location permissions are requested first. A
 * stale fix keeps update listeners registered until a good fix arrives, and stop and start remove
 * and restore them. A separate check compares SunsetCalculator with a known sunset.
 */
package org.lanroria.pordosol;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.preference.PreferenceManager;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.TimeZone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.lanroria.pordosol.tools.SunsetCalculator;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class SunsetTimeTest {
    static final double LAT = -23.55, LON = -46.63;

    static void assertSunsetShown(MainActivity activity) {
        // Minutes after local midnight, shown as HH:MM with the fraction dropped. For example,
        // 1095.7 shows as "18:15".
        double sunset = SunsetCalculator.SunsetTimeAt(LAT, LON, new Date());
        assertEquals(String.format("%02d:%02d", (int) sunset / 60, (int) (sunset % 60)), StartApp.text(activity, R.id.tvTime));
        Calendar now = Calendar.getInstance();
        // Counts as today until an hour past sunset. With sunset at 1095.7, 19:10 gives 1150 - 60
        // = 1090, which is before sunset, so today; 19:20 gives 1100, so the next sunset.
        int when = now.get(Calendar.HOUR_OF_DAY) * 60 + now.get(Calendar.MINUTE) - 60 < sunset ? R.string.sunsettoday : R.string.nextsunset;
        assertEquals(activity.getString(when), StartApp.text(activity, R.id.tvWhen));
    }

    @Test
    public void grantedAndFreshFixShowsTheSunsetAndSetsTheNotification() {
        Application app = RuntimeEnvironment.getApplication();
        // Granting before the start means the app asks for nothing and goes straight to the fix.
        shadowOf(app).grantPermissions(StartApp.LOCATION);
        PreferenceManager.getDefaultSharedPreferences(app).edit().putInt("notification", 2).commit();
        StartApp.giveLocation(LAT, LON, System.currentTimeMillis());

        MainActivity activity = StartApp.startMain(false).get();

        assertSunsetShown(activity);
        // Daily is setting 2, and the app sets exactly one alarm.
        assertEquals(1, shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms().size());
    }

    @Test
    public void withoutPermissionBothAreAskedForAndGrantingGoesOn() {
        StartApp.giveLocation(LAT, LON, System.currentTimeMillis());
        MainActivity activity = StartApp.startMain(false).get();

        // No time is shown while the permission request is unanswered.
        assertEquals("", StartApp.text(activity, R.id.tvTime));
        assertEquals(4548, shadowOf(activity).getLastRequestedPermission().requestCode);
        assertArrayEquals(StartApp.LOCATION, shadowOf(activity).getLastRequestedPermission().requestedPermissions);

        shadowOf((Application) RuntimeEnvironment.getApplication()).grantPermissions(StartApp.LOCATION);
        activity.onRequestPermissionsResult(4548, StartApp.LOCATION,
                new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        StartApp.settle(activity);
        assertSunsetShown(activity);
    }

    @Test
    public void staleFixAsksForUpdatesUntilAGoodOne() {
        // A fix 50000001 ms old, which this test treats as stale; no time is shown, and update
        // listeners are registered instead.
        StartApp.giveLocation(LAT, LON, System.currentTimeMillis() - 50000001L);
        ActivityController<MainActivity> controller = StartApp.startMain(true);
        MainActivity activity = controller.get();
        LocationManager lm = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);

        assertEquals("", StartApp.text(activity, R.id.tvTime));
        int listening = shadowOf(lm).getLocationUpdateListeners().size();
        assertTrue(listening > 0);

        // Another stale fix asks again in place of the earlier request, not beside it.
        StartApp.giveLocation(LAT, LON, System.currentTimeMillis() - 50000001L);
        StartApp.settle(activity);
        // An unchanged count shows that the second request replaced the first one rather than
        // adding to it.
        assertEquals(listening, shadowOf(lm).getLocationUpdateListeners().size());

        // Leaving the screen stops the updates; coming back asks again.
        controller.stop();
        // controller.stop() runs onStop, which must remove every update listener.
        assertEquals(0, shadowOf(lm).getLocationUpdateListeners().size());
        controller.start();
        StartApp.settle(activity);
        assertEquals(listening, shadowOf(lm).getLocationUpdateListeners().size());

        StartApp.giveLocation(LAT, LON, System.currentTimeMillis());
        StartApp.settle(activity);
        assertSunsetShown(activity);
        // A current fix shows the time and removes the listeners.
        assertEquals(0, shadowOf(lm).getLocationUpdateListeners().size());
    }

    @Test
    public void sunsetCalculatorMatchesAReferenceSunset() {
        TimeZone zone = TimeZone.getDefault();
        // This zone is UTC-5, the offset the reference time below is given in. The default zone is
        // JVM-wide, so the finally block restores it.
        TimeZone.setDefault(TimeZone.getTimeZone("America/Guayaquil"));
        try {
            // Quito, 15 April 2026: sunset at about 18:17 local time (UTC-5).
            double minutes = SunsetCalculator.SunsetTimeAt(-0.18, -78.47, new GregorianCalendar(2026, Calendar.APRIL, 15, 12, 0).getTime());
            // Allows 5 minutes either way around 1097 minutes.
            assertEquals(18 * 60 + 17, minutes, 5);
        } finally {
            TimeZone.setDefault(zone);
        }
    }
}

/*
 * Test entry point plus helpers that the other tests reuse. start() reads system properties, may
 * start a ResourceServer, fakes a GPS fix, launches MainActivity and prints the screen. startMain
 * drives the activity to visible and then calls settle, which pumps the main looper until the
 * activity's dm and addressTool tasks end. After a granted permission it settles again, because
 * granting starts new work.
 */
package org.lanroria.pordosol;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Location;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Paths;
import java.util.Locale;
import java.util.TimeZone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import example.resources.ResourceServer;

/**
 * The start: Robolectric stands for the Android host. It gives the device a location (-Dlat, -Dlon;
 * -Dplace names it for the geocoder, -Dtz sets the device's time zone), taps Allow when the app
 * asks for location, starts MainActivity and prints what the screen shows. With -Dresources=DIR the
 * resource server stand-in serves DIR first. Run: mvn -B test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = HostGeocoder.class)
public class StartApp {
    /**
     * Fine before coarse; SunsetTimeTest compares this array with the app's request, so the order
     * matters.
     */
    static final String[] LOCATION = {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};

    @Test
    public void start() throws Exception {
        // Sets the JVM-wide default zone before any sunset time is computed; it is not restored
        // afterwards.
        if (System.getProperty("tz") != null)
            TimeZone.setDefault(TimeZone.getTimeZone(System.getProperty("tz")));
        // With no resources property there is no server, and the finally block skips stopping it.
        ResourceServer server = System.getProperty("resources") == null ? null
                : new ResourceServer(Paths.get(System.getProperty("resources")).toAbsolutePath());
        try {
            if (System.getProperty("place") != null) {
                Address address = new Address(Locale.getDefault());
                address.setLocality(System.getProperty("place"));
                // Only the locality is set, so GetAddressTool returns it unchanged.
                HostGeocoder.addresses.add(address);
            }
            // Without -Dlat and -Dlon, these default coordinates are used.
            giveLocation(Double.parseDouble(System.getProperty("lat", "-23.55")),
                    Double.parseDouble(System.getProperty("lon", "-46.63")), System.currentTimeMillis());
            MainActivity activity = startMain(true).get();
            System.out.println(text(activity, R.id.tvWhen) + " " + text(activity, R.id.tvTime) + " "
                    + text(activity, R.id.tvPlace) + "\n" + text(activity, R.id.tvMedTitle) + ": "
                    + text(activity, R.id.tvMedQuote));
            File back = new File(activity.getFilesDir(), "back.jpg");
            // back.jpg exists only if a download ran, for example when -Dresources served a newer
            // entry.
            if (back.exists())
                System.out.println("files/back.jpg: " + back.length() + " bytes, backversion "
                        + PreferenceManager.getDefaultSharedPreferences(activity).getInt("backversion", 0));
        } finally {
            if (server != null)
                server.stop();
        }
    }

    /** A fix from the GPS provider, as the device's LocationManager reports it. */
    static void giveLocation(double lat, double lon, long time) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lon);
        // Accuracy is 10 metres; the time is the caller's, so a test can pass an old time to make
        // a stale fix.
        location.setAccuracy(10);
        location.setTime(time);
        LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        // The shadow records this as the provider's last location and hands it to any registered
        // update listeners.
        shadowOf(lm).simulateLocation(location);
    }

    /** Starts MainActivity as the launcher does; with allow, taps Allow when location is asked for. */
    static ActivityController<MainActivity> startMain(boolean allow) {
        // create, start, resume and visible follow the launcher's order, so onStart and onResume
        // work has been queued before settle runs.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).create().start().resume().visible();
        MainActivity activity = controller.get();
        settle(activity);
        // Only acts if the app actually asked. When permissions were already granted, there is no
        // request and nothing to answer.
        if (allow && shadowOf(activity).getLastRequestedPermission() != null) {
            shadowOf((Application) RuntimeEnvironment.getApplication()).grantPermissions(LOCATION);
            // Robolectric shows no permission dialog, so the test calls the callback itself with
            // the request code the app used, 4548.
            activity.onRequestPermissionsResult(4548, LOCATION,
                    new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
            settle(activity);
        }
        return controller;
    }

    /** Runs the main looper until the app's downloads and address look-up are done. */
    static void settle(MainActivity activity) {
        // Twenty-second cap; on timeout the loop just returns, and the caller's assertions are
        // what fail.
        long end = System.currentTimeMillis() + 20000;
        do {
            // Runs everything queued on the main looper, including posted callbacks and the
            // main-thread part of finished AsyncTasks.
            shadowOf(Looper.getMainLooper()).idle();
            // Both tasks must be done; a task the activity never created counts as done.
            if (finished(activity.dm) && finished(activity.addressTool))
                return;
            try {
                // Gives background threads time to finish before the looper is pumped again.
                Thread.sleep(50);
            } catch (InterruptedException e) {
                // An interrupt ends the wait early, with the work possibly still running.
                return;
            }
        } while (System.currentTimeMillis() < end);
    }

    /**
     * Only FINISHED counts; PENDING and RUNNING both keep settle looping.
     */
    static boolean finished(AsyncTask<?, ?, ?> task) {
        return task == null || task.getStatus() == AsyncTask.Status.FINISHED;
    }

    /**
     * Returns the view's current text; the cast requires the id to be a TextView.
     */
    static String text(MainActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}

/*
 * Robolectric checks of MainActivity's first screen. They confirm that a plain start shows the
 * main views and a background, cancels notification 565467 and asks for location with request code
 * 4548. They also confirm that the banner opens a store page and that its close button hides the
 * banner.
 */
package org.lanroria.pordosol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Test
    public void startShowsTheScreenAndCancelsTheSunsetNotification() {
        Application app = RuntimeEnvironment.getApplication();
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Posts a notification under 565467, the id SunsetNotificationTest reads for the sunset
        // notice, so the assertion below can see that start cancelled it.
        nm.notify(565467, new Notification());

        MainActivity activity = StartApp.startMain(false).get();

        // The eight views include the banner and its close button, which start out visible.
        for (int id : new int[]{R.id.ivBack, R.id.ibSettings, R.id.tvWhen, R.id.tvTime, R.id.tvPlace, R.id.svContent, R.id.seven_banner, R.id.ibCloseBanner})
            assertEquals(View.VISIBLE, activity.findViewById(id).getVisibility());
        assertNotNull(activity.ivBack.getDrawable());
        // A null result means the activity removed the notification that was posted before start.
        assertNull(shadowOf(nm).getNotification(565467));
        // The location client connected and asked for the permission.
        assertEquals(4548, shadowOf(activity).getLastRequestedPermission().requestCode);
    }

    @Test
    public void bannerOpensTheStorePageAndCloses() {
        MainActivity activity = StartApp.startMain(false).get();

        activity.findViewById(R.id.seven_banner).performClick();
        Intent store = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        // Only checks that the link is a store details URL; the package id itself is not compared.
        assertTrue(store.getDataString().contains("details?id="));

        // Close hides both the banner and its own button.
        activity.findViewById(R.id.ibCloseBanner).performClick();
        assertEquals(View.GONE, activity.findViewById(R.id.seven_banner).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.ibCloseBanner).getVisibility());
    }
}

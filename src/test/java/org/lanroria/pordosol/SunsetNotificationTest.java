/*
 * Tests the sunset alarm receiver. AdjustNotification stores the place, enables or disables the
 * receiver and sets an RTC_WAKEUP alarm at sunset's minute, daily or on Friday. The alarm's
 * broadcast posts notification 565467 and sets the next alarm. BOOT_COMPLETED re-arms the alarm
 * from the saved place without notifying.
 */
package org.lanroria.pordosol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;

import java.util.Calendar;
import java.util.GregorianCalendar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.lanroria.pordosol.managers.SunsetNotificationManager;
import org.lanroria.pordosol.tools.SunsetCalculator;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

@RunWith(RobolectricTestRunner.class)
public class SunsetNotificationTest {
    static final double LAT = 38.72, LON = -9.14;
    Application app;
    SharedPreferences sp;
    AlarmManager alarms;
    NotificationManager notifications;
    ComponentName receiver;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        sp = PreferenceManager.getDefaultSharedPreferences(app);
        alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        receiver = new ComponentName(app, SunsetNotificationManager.class);
    }

    /** The alarm set for the next sunset, checked to be an RTC_WAKEUP broadcast to the receiver at sunset's minute. */
    Calendar nextAlarm() {
        // getNextScheduledAlarm removes the alarm from the shadow's list, so each call checks a
        // different alarm. peekNextScheduledAlarm below looks without removing.
        ScheduledAlarm alarm = shadowOf(alarms).getNextScheduledAlarm();
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.getType());
        assertTrue(alarm.getTriggerAtMs() > System.currentTimeMillis());
        assertEquals(receiver, shadowOf(alarm.operation).getSavedIntent().getComponent());
        Calendar at = Calendar.getInstance();
        at.setTimeInMillis(alarm.getTriggerAtMs());
        // Midnight of the alarm's local day plus sunset minutes. For example, 1215.4 minutes
        // truncates to 1215, which is 20:15, so the alarm must sit on the whole minute.
        Calendar day = new GregorianCalendar(at.get(Calendar.YEAR), at.get(Calendar.MONTH), at.get(Calendar.DAY_OF_MONTH));
        day.add(Calendar.MINUTE, (int) SunsetCalculator.SunsetTimeAt(LAT, LON, day.getTime()));
        assertEquals(day.getTimeInMillis(), alarm.getTriggerAtMs());
        return at;
    }

    @Test
    public void dailyAlarmPostsTheNotificationAndSetsTheNext() {
        sp.edit().putInt("notification", 2).commit();
        new SunsetNotificationManager(app).AdjustNotification(LAT, LON);
        // The place is stored as floats, so the doubles are cast to float before an exact
        // comparison.
        assertEquals((float) LAT, sp.getFloat("lastlat", 0), 0);
        assertEquals((float) LON, sp.getFloat("lastlong", 0), 0);
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, app.getPackageManager().getComponentEnabledSetting(receiver));
        // Captures the broadcast intent before nextAlarm removes the alarm, so it can be replayed
        // as the alarm firing.
        Intent fired = shadowOf(shadowOf(alarms).peekNextScheduledAlarm().operation).getSavedIntent();
        nextAlarm();

        // The no-argument constructor is the one the system uses for manifest receivers.
        new SunsetNotificationManager().onReceive(app, fired);
        Notification n = shadowOf(notifications).getNotification(565467);
        assertEquals(app.getString(R.string.app_name), shadowOf(n).getContentTitle());
        assertEquals(app.getString(R.string.sunsettime), shadowOf(n).getContentText());
        assertEquals(MainActivity.class.getName(), shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());
        // The first alarm was removed above, so this one is the alarm set again by onReceive.
        nextAlarm();
    }

    @Test
    public void weeklyAlarmFallsOnFriday() {
        sp.edit().putInt("notification", 1).commit();
        new SunsetNotificationManager(app).AdjustNotification(LAT, LON);
        // Weekly is setting 1; its alarm lands on a Friday at that day's sunset minute.
        assertEquals(Calendar.FRIDAY, nextAlarm().get(Calendar.DAY_OF_WEEK));
    }

    @Test
    public void offDisablesTheReceiverAndSetsNoAlarm() {
        // Nothing is stored for notification, so the setting counts as off.
        new SunsetNotificationManager(app).AdjustNotification(LAT, LON);
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, app.getPackageManager().getComponentEnabledSetting(receiver));
        assertNull(shadowOf(alarms).getNextScheduledAlarm());
    }

    @Test
    public void bootReschedulesFromTheSavedPlaceWithoutNotifying() {
        sp.edit().putInt("notification", 2).putFloat("lastlat", (float) LAT).putFloat("lastlong", (float) LON).commit();
        Intent boot = new Intent(Intent.ACTION_BOOT_COMPLETED);
        // Confirms that the manifest registers this receiver for BOOT_COMPLETED.
        assertEquals(SunsetNotificationManager.class.getName(),
                app.getPackageManager().queryBroadcastReceivers(boot, 0).get(0).activityInfo.name);

        new SunsetNotificationManager().onReceive(app, boot);
        // A boot broadcast must not notify, only set the next alarm from lastlat and lastlong.
        assertNull(shadowOf(notifications).getNotification(565467));
        nextAlarm();
    }
}

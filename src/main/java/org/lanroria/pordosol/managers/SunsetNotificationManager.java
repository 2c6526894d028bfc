/*
 * Schedules and shows sunset reminders as a broadcast receiver that also runs on device boot.
 * AdjustNotification reads the "notification" preference: 0 disables this receiver component,
 * otherwise it enables it, stores the location, finds the next future sunset (daily, or on Fridays
 * when the type is 1) and sets a one-shot alarm that broadcasts back to this class. onReceive
 * shows the notification for any intent except boot completed, then reschedules from the stored
 * location, so each alarm sets up the next. The context field comes from the constructor or from
 * each receive and must be set before AdjustNotification runs.
 */
package org.lanroria.pordosol.managers;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Location;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;

import java.util.Calendar;
import java.util.GregorianCalendar;

import org.lanroria.pordosol.MainActivity;
import org.lanroria.pordosol.R;
import org.lanroria.pordosol.tools.SunsetCalculator;

public class SunsetNotificationManager extends BroadcastReceiver {
    Context _context;

    /**
     * The no-argument constructor lets the system create the receiver; the context then arrives
     * through onReceive.
     */
    public  SunsetNotificationManager()
    {

    }

    public SunsetNotificationManager(Context c)
    {
        _context = c;
    }

    @Override
    public void onReceive(Context c, Intent i)
    {
        try {
            _context = c;

            // A boot broadcast only restores the schedule, since alarms do not survive a reboot;
            // any other intent is the alarm firing.
            if (!Intent.ACTION_BOOT_COMPLETED.equals(i.getAction())) {
                //Shows the sunset notification
                Intent intent = new Intent(c, MainActivity.class);
                PendingIntent pendingIntent = PendingIntent.getActivity(c, 0, intent, 0);
                NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(c)
                        .setSmallIcon(R.mipmap.ic_launcher)
                        .setContentTitle(c.getResources().getString(R.string.app_name))
                        .setContentText(c.getResources().getString(R.string.sunsettime));

                mBuilder.setContentIntent(pendingIntent);
                mBuilder.setVibrate(new long[]{100, 200, 100, 400});
                NotificationManager mNotifyMgr = (NotificationManager) c.getSystemService(Context.NOTIFICATION_SERVICE);
                mNotifyMgr.notify(565467, mBuilder.build());
            }

            // The location is read only if both keys were saved by an earlier AdjustNotification
            // with notifications on.
            SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(_context);

            //gets last saved location to schedule the next notification (sunset time varies)
            if (sharedPref.contains("lastlat") && sharedPref.contains("lastlong"))
                AdjustNotification(sharedPref.getFloat("lastlat", 0), sharedPref.getFloat("lastlong", 0));

        }
        catch(Exception x)
        {
            //leave receiver quiet
        }

    }

    public void AdjustNotification(Location location)
    {
        AdjustNotification(location.getLatitude(), location.getLongitude());
    }

    public void AdjustNotification(double latitude, double longitude)
    {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(_context);
        int type = sharedPref.getInt("notification", 0);

        // Type 0 means notifications are off: no location is saved and no new alarm is set.
        if(type == 0)
        {
            //disable boot receiver
            adjustBootReceiver(false);

            return;
        }
        else
        {
            //enables boot receiver
            adjustBootReceiver(true);

            //saves latest location
            SharedPreferences.Editor edit = sharedPref.edit();
            edit.putFloat("lastlat", (float) latitude);
            edit.putFloat("lastlong", (float) longitude);
            // commit writes synchronously, so the stored location is on disk before the method
            // returns.
            edit.commit();
        }


        //1 - weekly / otherwise daily
        int adjustamount = type == 1 ? 7 : 1;

        //finds the next sunset that is still in the future
        Calendar time = Calendar.getInstance();

        Calendar nextsunset = null;

        // Each pass builds midnight of the candidate day, moves it to that week's Friday in weekly
        // mode, adds the sunset minutes, then advances the base date by 1 or 7 days. The loop ends
        // at the first candidate later than now. E.g. weekly on a Saturday: DAY_OF_WEEK 7 gives
        // FRIDAY 6 minus 7 = -1, so yesterday, which is already past, and the next pass tries the
        // following Friday.
        do
        {
            nextsunset = new GregorianCalendar(time.get(Calendar.YEAR), time.get(Calendar.MONTH), time.get(Calendar.DAY_OF_MONTH));

            if(type == 1)
            {
                //if weekly notifications, adjusts for Friday
                nextsunset.add(Calendar.DAY_OF_MONTH, Calendar.FRIDAY - nextsunset.get(Calendar.DAY_OF_WEEK));
            }

            // SunsetTimeAt returns minutes after local midnight; the cast drops the fraction.
            nextsunset.add(Calendar.MINUTE, (int) SunsetCalculator.SunsetTimeAt(latitude, longitude, nextsunset.getTime()));
            time.add(Calendar.DAY_OF_MONTH, adjustamount);
        }
        while(Calendar.getInstance().after(nextsunset));

        AlarmManager alarmMgr = (AlarmManager) _context.getSystemService(Context.ALARM_SERVICE);
        Intent intent = new Intent(_context, SunsetNotificationManager.class);
        // The same request code and intent are used each time, so the pending intent matches the
        // previous one and set replaces any earlier alarm.
        PendingIntent alarmIntent = PendingIntent.getBroadcast(_context, 0, intent, 0);
        alarmMgr.set(AlarmManager.RTC_WAKEUP, nextsunset.getTimeInMillis(), alarmIntent);
    }

    /**
     * DONT_KILL_APP keeps the running process alive while the component state changes.
     */
    private void adjustBootReceiver(Boolean enabled)
    {
        //enables or disables this receiver, which also handles boot
        ComponentName receiver = new ComponentName(_context, SunsetNotificationManager.class);
        PackageManager pm = _context.getPackageManager();

        pm.setComponentEnabledSetting(receiver,
                enabled ? PackageManager.COMPONENT_ENABLED_STATE_ENABLED : PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                PackageManager.DONT_KILL_APP);
    }

}

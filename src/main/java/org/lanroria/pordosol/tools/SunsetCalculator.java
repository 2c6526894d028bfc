package org.lanroria.pordosol.tools;

import android.location.Location;

import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

public class SunsetCalculator {
    public static double SunsetTimeAt(Location l)
    {
        return SunsetTimeAt(l, new Date());
    }

    public static double SunsetTimeAt(Location l, Date date)
    {
        return SunsetTimeAt(l.getLatitude(), l.getLongitude(), date);
    }

    /**
     * Returns sunset as minutes after local midnight of the given date, using the default time
     * zone.
     */
    public static double SunsetTimeAt(double latitude, double longitude, Date date)
    {
        Calendar c = Calendar.getInstance();
        c.setTime(date);

        //number of day of year, 1 for the first of January
        int doy = c.get(Calendar.DAY_OF_YEAR);
        //angle from that day
        double angle = ((double)360 / 365) * (doy + 284);
        //declination of the sun in radians
        double declination = Math.toRadians(23.45 * Math.sin(Math.toRadians(angle)));

        //angle of sunset from the specified latitude
        double sunsetangle = Math.toDegrees(Math.acos(-Math.tan(Math.toRadians(latitude)) * Math.tan(declination)));
        //representation of sunset angle in a 24hours day
        double suntime = sunsetangle * ((double) 1 / 15);
        double loctime = (12 + (suntime));

        //daylight savings time correction
        Boolean daylight = TimeZone.getDefault().inDaylightTime(date);

        double offset = (double)c.getTimeZone().getRawOffset() / 3600000;
        // Daylight saving time is taken as exactly one hour.
        if(daylight)
            offset += 1;

        // Example: at longitude −45 in UTC−3, the +3 from longitude and the −3 offset cancel.
        loctime = loctime - longitude/15 + offset;

        loctime = (60 * loctime);

        //in minutes
        return loctime;
    }
}

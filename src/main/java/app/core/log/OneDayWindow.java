/*
 * Gives the bounds of today in the default time zone: getStartTime zeroes the time fields of now,
 * and getEndTime adds one calendar day to that and takes off one millisecond.
 */
package app.core.log;

import java.util.Calendar;

/**
 * The current local day: its first and last millisecond.
 */
public class OneDayWindow {

    public static long getStartTime() {
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTimeInMillis();
    }

    public static long getEndTime() {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(getStartTime());
        calendar.add(Calendar.DAY_OF_MONTH, 1);
        return calendar.getTimeInMillis() - 1;
    }
}

/*
 * Each method copies the given date into a fresh Calendar and overwrites its time fields, leaving
 * the input unchanged. Together the two methods give the inclusive bounds of one day.
 */
package com.dalroto.utils;

import java.util.Calendar;
import java.util.Date;

/**
 * Day boundaries in the default time zone.
 */
public class DateUtils {

    /**
     * The same day at 00:00:00.000.
     */
    public static Date dateAtMidnight(Date date) {
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        // HOUR_OF_DAY is the 24-hour field, so 3 PM becomes 00:00 of the same day rather than
        // being treated on a 12-hour clock.
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        return cal.getTime();
    }

    /**
     * The same day at 23:59:59.999.
     */
    public static Date dateRightBeforeNextDay(Date date) {
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        cal.set(Calendar.HOUR_OF_DAY, 23);
        cal.set(Calendar.MINUTE, 59);
        cal.set(Calendar.SECOND, 59);
        cal.set(Calendar.MILLISECOND, 999);
        return cal.getTime();
    }
}

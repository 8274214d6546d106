package com.telmetra.hrv4training.utilities;

import java.util.Calendar;
import java.util.Date;

/**
 * Date helpers. "Now" is the start of today (local midnight): a day row's time is the key of its
 * day, so day rows are created at their day's start (BackendlessSync.createMissingSummaries) and
 * found within three hours of it (DailySummaryDao.queryNear).
 */
public class DateUtils {

    /**
     * Returns today's midnight, not the current time. Code that needs the clock has to use new
     * Date().
     */
    public static Date now() {
        return startOfDay(new Date());
    }

    /**
     * Negative minutes go back in time.
     */
    public static Date addMinutes(Date date, int minutes) {
        // The L makes the product a long, so large counts do not overflow int: 40000 minutes ×
        // 60000 = 2.4e9, which is above the int maximum.
        return new Date(date.getTime() + minutes * 60000L);
    }

    public static Date addSeconds(Date date, int seconds) {
        return new Date(date.getTime() + seconds * 1000L);
    }

    /**
     * Local midnight at the start of the given date's day.
     */
    public static Date startOfDay(Date date) {
        // Uses the device's default time zone, so the same instant maps to a different midnight
        // after a zone change.
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTime();
    }
}

/*
 * Every method works on epoch milliseconds in the device's default time zone. getCalendar and the
 * today methods read the clock once per call; the rest only transform their arguments.
 */
package com.elvania.imenu4u.pos.commonapp.common.util;

import android.content.Context;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Date helpers in the device's time zone. The Context parameters are kept for the callers; the
 * current time is System.currentTimeMillis().
 */
public class DateUtil {
    /**
     * Declared as a long, so mins * MINUTE_MS is computed in long arithmetic: addMins(t, 90) gives
     * t + 5,400,000 ms.
     */
    private static final long MINUTE_MS = 60 * 1000L;

    public static long getCurrentTime(Context context) {
        return System.currentTimeMillis();
    }

    public static Calendar getCalendar(Context context) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(getCurrentTime(context));
        return calendar;
    }

    public static SimpleDateFormat getSimpleDateFormat(Context context, String pattern) {
        // A new formatter is built on each call, so callers need not share one across threads.
        // Locale.US keeps digits and separators the same whatever the device language, while the
        // time zone stays the default.
        return new SimpleDateFormat(pattern, Locale.US);
    }

    /** The "date" of the message export/upload jobs (eodJob, manual push, deactivation). */
    public static SimpleDateFormat getSimpleDateFormatForExportCSV(Context context) {
        return getSimpleDateFormat(context, "MM/dd/yyyy");
    }

    public static SimpleDateFormat getDateTimeFormatterWithMillisecond(Context context) {
        return getSimpleDateFormat(context, "dd/MM/yyyy HH:mm:ss:SSS");
    }

    public static String getDateTimeStr(Context context, long time) {
        return getSimpleDateFormat(context, "dd/MM/yyyy HH:mm:ss").format(new Date(time));
    }

    public static Date addMins(Context context, long time, int mins) {
        return new Date(time + mins * MINUTE_MS);
    }

    public static Date minusMins(Context context, long time, int mins) {
        return new Date(time - mins * MINUTE_MS);
    }

    /** Whole seconds from earlier to later (positive when the first argument is later). */
    public static long getDiffInSec(long later, long earlier) {
        // Integer division truncates toward zero: 1,999 ms gives 1, and -1,999 ms gives -1.
        return (later - earlier) / 1000;
    }

    public static long getTimeWithoutMilliseconds(Context context, long time) {
        // Drops the millisecond part: 12,345 gives 12,000. A negative time rounds toward zero, so
        // -1,500 gives -1,000.
        return time - time % 1000;
    }

    /** 00:00:00.000 of the date's day. */
    public static long getStartTimeOfDate(Context context, Date date) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        // Uses HOUR_OF_DAY rather than HOUR, so an afternoon date also goes back to midnight.
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTimeInMillis();
    }

    /** 23:59:59.999 of the date's day. */
    public static long getEndTimeOfDate(Context context, Date date) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(getStartTimeOfDate(context, date));
        // Takes the next day's midnight minus 1 ms, so the end is always just before the following
        // day's start; for a start S on an ordinary day this gives S + 86,399,999.
        calendar.add(Calendar.DAY_OF_MONTH, 1);
        return calendar.getTimeInMillis() - 1;
    }

    public static long getTodaysStartTime(Context context) {
        return getStartTimeOfDate(context, new Date(getCurrentTime(context)));
    }

    public static long getTodaysEndTime(Context context) {
        return getEndTimeOfDate(context, new Date(getCurrentTime(context)));
    }
}

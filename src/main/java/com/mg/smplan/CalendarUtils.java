/*
 * Date helpers built on the default Calendar and time zone: day-boundary values, next-day and
 * weekday shifts, weekday lookup, tomorrow checks and time formatting. getTodayEnd and
 * getTomorrowEnd compute their value once and keep returning it until clearCache resets both
 * caches, so a caller that crosses midnight must call clearCache to get fresh values.
 */
package com.mg.smplan;

import android.os.Build;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

class CalendarUtils {

    /**
     * 0 means not yet computed; the getters below fill these lazily.
     */
    private static long cachedTodayEnd;
    private static long cachedTomorrowEnd;

    /**
     * Compares year, month and day of month of the given time with the current time plus one day,
     * so the clock time is ignored; at 23:00 on 31 December, any time on 1 January of the next
     * year matches.
     */
    static boolean isTomorrow(long millis) {
        Calendar today = Calendar.getInstance();
        today.setTimeInMillis(System.currentTimeMillis());
        today.add(Calendar.DATE,1);
        Calendar date = Calendar.getInstance();
        date.setTimeInMillis(millis);
        return (date.get(Calendar.YEAR) == today.get(Calendar.YEAR)
                && date.get(Calendar.MONTH) == today.get(Calendar.MONTH)
                && date.get(Calendar.DATE) == today.get(Calendar.DATE)
        );
    }

    /**
     * Returns dayOfWeek (a Calendar.SUNDAY..SATURDAY constant) in the current week, at the
     * reference's hour and minute, with seconds and milliseconds zeroed. With today's weekday it
     * is today at the reference's clock time.
     */
    public static long weekdayAtTime(int dayOfWeek, long reference) {
        Calendar base = Calendar.getInstance();
        base.setTimeInMillis(reference);
        Calendar target = Calendar.getInstance();
        // target starts at the current time, so the chosen weekday is resolved inside the week
        // containing now, as bounded by the default locale's first day of week.
        target.set(Calendar.DAY_OF_WEEK, dayOfWeek);
        target.set(Calendar.HOUR_OF_DAY, base.get(Calendar.HOUR_OF_DAY));
        target.set(Calendar.MINUTE, base.get(Calendar.MINUTE));
        target.set(Calendar.SECOND, 0);
        target.set(Calendar.MILLISECOND, 0);
        return target.getTimeInMillis();
    }

    /**
     * A new SimpleDateFormat is built on each call from AppSettings.timeFormat, so a changed
     * pattern takes effect on the next call and no formatter instance is shared between callers.
     */
    public static String formatDateTime(long timeInMillis) {
        SimpleDateFormat dateFormat = new SimpleDateFormat(AppSettings.timeFormat, (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
                ? Locale.getDefault(Locale.Category.FORMAT) : Locale.getDefault());
        Date date = new Date(timeInMillis);
        return dateFormat.format(date);
    }

    /**
     * Adds one calendar day and keeps the clock time; adding to DAY_OF_YEAR carries into the next
     * year, so 31 December becomes 1 January.
     */
    public static long nextDay(long timeInMillis) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(timeInMillis);
        calendar.add(Calendar.DAY_OF_YEAR,1);
        return calendar.getTimeInMillis();
    }

    /**
     * Every field minimum here is 0, so the result is 00:00:00.000 on the same date.
     */
    public static long startOfDay(long timeInMillis) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(timeInMillis);
        calendar.set(Calendar.HOUR_OF_DAY,
                calendar.getMinimum(Calendar.HOUR_OF_DAY));
        calendar.set(Calendar.MINUTE, calendar.getMinimum(Calendar.MINUTE));
        calendar.set(Calendar.SECOND, calendar.getMinimum(Calendar.SECOND));
        calendar.set(Calendar.MILLISECOND,
                calendar.getMinimum(Calendar.MILLISECOND));
        return calendar.getTimeInMillis();

    }

    /**
     * Hour and minute take their maximums, 23 and 59, while seconds and milliseconds take their
     * minimums, 0, so the result is 23:59:00.000 of that date.
     */
    public static long endOfDay(long timeInMillis) {
        Calendar calendar = Calendar.getInstance();

        calendar.setTimeInMillis(timeInMillis);
        calendar.set(Calendar.HOUR_OF_DAY,
                calendar.getMaximum(Calendar.HOUR_OF_DAY));
        calendar.set(Calendar.MINUTE, calendar.getMaximum(Calendar.MINUTE));
        calendar.set(Calendar.SECOND, calendar.getMinimum(Calendar.SECOND));
        calendar.set(Calendar.MILLISECOND,
                calendar.getMinimum(Calendar.MILLISECOND));
        return calendar.getTimeInMillis();
    }

    /**
     * The first-day-of-week setting does not change what DAY_OF_WEEK returns, so the result is the
     * Calendar.SUNDAY (1) to Calendar.SATURDAY (7) constant for that date.
     */
    public static int getDayOfWeek(long timeInMillis) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(timeInMillis);
        calendar.setFirstDayOfWeek(Calendar.SATURDAY);
        return calendar.get(Calendar.DAY_OF_WEEK);
    }

    /**
     * Computed on the first call after a clearCache and returned unchanged until the next
     * clearCache, even after the date has changed.
     */
    public static long getTodayEnd() {
        if (cachedTodayEnd == 0) {
            cachedTodayEnd = endOfDay(System.currentTimeMillis());
        }
        return cachedTodayEnd;
    }

    public static long getTomorrowEnd() {
        if (cachedTomorrowEnd == 0) {
            cachedTomorrowEnd = endOfDay(nextDay(System.currentTimeMillis()));
        }
        return cachedTomorrowEnd;
    }

    /**
     * Resetting to 0 makes the next getTodayEnd and getTomorrowEnd call recompute from the current
     * time.
     */
    public static void clearCache() {
        cachedTodayEnd = 0L;
        cachedTomorrowEnd = 0L;

    }
}

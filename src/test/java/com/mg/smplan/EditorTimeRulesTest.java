package com.mg.smplan;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Calendar;
import java.util.TimeZone;

import static com.mg.smplan.EditorSupport.*;
import static org.junit.Assert.*;

/** The time rules the editor rests on: weekday and custom repeat rules, snooze steps, calendar helpers. */
@RunWith(RobolectricTestRunner.class)
public class EditorTimeRulesTest {
    private static final long MIN = 60000, HOUR = 60 * MIN;
    private final TimeZone zone = TimeZone.getDefault();

    @Before
    public void setUp() {
        TimeZone.setDefault(TimeZone.getTimeZone("Europe/Berlin"));
    }

    @After
    public void tearDown() {
        TimeZone.setDefault(zone);
    }

    private static String dow(int days) {
        return "" + at(days, 0, 0).get(Calendar.DAY_OF_WEEK);
    }

    @Test
    public void weekdayRules() {
        // the next checked weekday strictly after the due time, at its clock time
        assertEquals(ms(3, 9, 0), TaskAlarms.nextTimeFromRule(ms(1, 9, 0), dow(3)));
        assertEquals(ms(8, 9, 0), TaskAlarms.nextTimeFromRule(ms(1, 9, 0), dow(1)));
        assertEquals(ms(4, 9, 0), TaskAlarms.nextTimeFromRule(ms(1, 9, 0), dow(1) + dow(4)));
        // an overdue task repeats from today on, also when it is from last week or another year
        assertEquals(ms(1, 10, 0), TaskAlarms.nextTimeFromRule(ms(-9, 10, 0), "1234567"));
        Calendar longAgo = at(0, 10, 0);
        longAgo.set(2020, Calendar.DECEMBER, 20);
        assertEquals(ms(1, 10, 0), TaskAlarms.nextTimeFromRule(longAgo.getTimeInMillis(), "1234567"));
        assertEquals(ms(7, 10, 0), TaskAlarms.nextTimeFromRule(longAgo.getTimeInMillis(), dow(7)));
    }

    @Test
    public void customRules() {
        // "_" unit count: 1 year, 2 month, 3 week, 4 day, 5 hour, 6 minute; strictly after the due time and now
        assertEquals(ms(13, 8, 0), TaskAlarms.nextTimeFromRule(ms(-1, 8, 0), "_32"));
        assertEquals(ms(2, 8, 0), TaskAlarms.nextTimeFromRule(ms(-7, 8, 0), "_43"));
        assertEquals(ms(5, 8, 0), TaskAlarms.nextTimeFromRule(ms(2, 8, 0), "_43"));
        Calendar c = at(-1, 8, 0);
        c.add(Calendar.YEAR, 2);
        assertEquals(c.getTimeInMillis(), TaskAlarms.nextTimeFromRule(ms(-1, 8, 0), "_12"));
        long now = System.currentTimeMillis() / MIN * MIN, dt = now - 100 * MIN;
        assertEquals(dt + 180 * MIN, TaskAlarms.nextTimeFromRule(dt, "_690"));
        dt = now - 5 * HOUR;
        assertEquals(dt + 6 * HOUR, TaskAlarms.nextTimeFromRule(dt, "_53"));
        // postponed hourly rules keep the clock time and move by whole days
        c.setTimeInMillis(dt);
        c.add(Calendar.DAY_OF_YEAR, 1);
        assertEquals(c.getTimeInMillis(), TaskAlarms.nextTimeFromRule(dt, "_53", true));
        // a task without a rule has no rule label
        assertNull(PlannerUtils.formatQuantityLabel(app(), ""));
    }

    @Test
    public void snoozeSteps() {
        long now = System.currentTimeMillis() / MIN * MIN;
        // the first step is always taken; with no snooze count the result may stay past
        assertEquals(now - 50 * MIN, TaskAlarms.nextIntervalTime(now - HOUR, 10, 0, 0));
        assertEquals(now + 3 * MIN, TaskAlarms.nextIntervalTime(now - 2 * MIN, 5, 1, 3));
        // past steps go on one period at a time, at most count - taken more
        assertEquals(now + 3 * MIN, TaskAlarms.nextIntervalTime(now - 12 * MIN, 5, 1, 3));
        assertEquals(now - 45 * MIN, TaskAlarms.nextIntervalTime(now - HOUR, 5, 1, 3));
        // after one snooze the editor passes 2 periods with 2 taken: each further step is one period
        assertEquals(now + 3 * MIN, TaskAlarms.nextIntervalTime(now - 12 * MIN, 10, 2, 3));
    }

    @Test
    public void calendarHelpers() {
        long now = System.currentTimeMillis();
        assertTrue(CalendarUtils.isTomorrow(ms(1, 0, 0)));
        assertTrue(CalendarUtils.isTomorrow(ms(1, 23, 59)));
        assertFalse(CalendarUtils.isTomorrow(now));
        assertFalse(CalendarUtils.isTomorrow(ms(2, 0, 0)));
        assertFalse(CalendarUtils.isTomorrow(ms(-1, 12, 0)));

        assertEquals(ms(0, 0, 0), CalendarUtils.startOfDay(now));
        assertEquals(ms(0, 23, 59), CalendarUtils.endOfDay(now));
        Calendar dec31 = at(0, 10, 30);
        dec31.set(2026, Calendar.DECEMBER, 31);
        Calendar jan1 = (Calendar) dec31.clone();
        jan1.set(2027, Calendar.JANUARY, 1);
        assertEquals(jan1.getTimeInMillis(), CalendarUtils.nextDay(dec31.getTimeInMillis()));

        // today's weekday gives today at the reference's clock time, whatever the reference's date
        int today = CalendarUtils.getDayOfWeek(now);
        assertEquals(ms(0, 7, 45), CalendarUtils.weekdayAtTime(today, dec31.getTimeInMillis() - 165 * MIN));
    }
}

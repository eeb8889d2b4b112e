/*
 * Tests status-bar notification 7701, which MyStatusBarNotifReceiver rebuilds from the task rows.
 * The test reads its remote views after inflating them and checks the next refresh alarm. The
 * default time zone is replaced for each test so the local time is 10:00, then restored
 * afterwards.
 */
package com.mg.smplan;

import android.app.Notification;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.qb.ad.sdk.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

import java.util.SimpleTimeZone;
import java.util.TimeZone;

import static com.mg.smplan.AlarmKit.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/** The status-bar summary notification 7701. */
@RunWith(RobolectricTestRunner.class)
public class AlarmStatusBarTest {
    /**
     * The default zone saved by setUp for tearDown to restore.
     */
    private TimeZone zone;

    @Before
    public void setUp() {
        reset();
        // A zone in which it is 10:00 now, so "today" has room before and after.
        zone = TimeZone.getDefault();
        long day = 24 * 60 * MIN;
        // The offset maps the current UTC time of day to 10:00 and is kept within ±12 hours: at
        // 03:00 UTC it is (10h−3h+24h+12h)%24h−12h = +7h, and at 22:00 UTC it is −12h. Adding a
        // whole day first keeps the operand of % from going negative.
        TimeZone.setDefault(new SimpleTimeZone((int) ((10 * 60 * MIN - now() % day + day + day / 2) % day - day / 2), "T3"));
    }

    @After
    public void tearDown() {
        TimeZone.setDefault(zone);
    }

    private View statusBar() {
        Notification n = notification(7701);
        View v = n.contentView.apply(app(), new FrameLayout(app()));
        return v;
    }

    private static String label(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    @Test
    public void refreshedByItsReceiverWithCountsButtonsAndNextRefresh() {
        task("Late", now() - 60 * MIN, null, 0, 0, null);
        long today = now() + 60 * MIN;
        task("Soon", today, null, 0, 0, null);
        task("Tomorrow", now() + 24 * 60 * MIN, null, 0, 0, null);

        deliver(new Intent(app(), MyStatusBarNotifReceiver.class));
        View v = statusBar();
        // Only "Soon" is due later today, and "Late" is overdue; "Tomorrow" is counted in neither.
        assertEquals("Today 1", label(v, R.id.txtStatusBarTitle));
        assertEquals("Overdue 1", label(v, R.id.txtStatusBarSubtitle));
        assertEquals("2", label(v, R.id.status_progress_desc));
        ScheduledAlarm refresh = alarmTo(MyStatusBarNotifReceiver.class);
        // The next refresh is set 2 seconds after the next task due today.
        assertEquals(today + 2000, refresh.triggerAtTime);

        task("Later", now() - 30 * MIN, null, 0, 0, null);
        fire(refresh);
        // A new overdue row appears only after the refresh alarm rebuilds the notification.
        assertEquals("Overdue 2", label(statusBar(), R.id.txtStatusBarSubtitle));

        // The settings button opens the settings screen.
        statusBar().findViewById(R.id.imgStatusBarClose).performClick();
        idle();
        assertEquals(SettingsActivity.class.getName(), shadowOf(app()).getNextStartedActivity().getComponent().getClassName());
        // The add button opens the editor for a new task.
        statusBar().findViewById(R.id.imgStatusBarAddTask).performClick();
        idle();
        Intent add = shadowOf(app()).getNextStartedActivity();
        assertEquals(NewTaskActivity.class.getName(), add.getComponent().getClassName());
        // The add button opens the editor with no extras, which means a new task.
        assertNull(add.getExtras());
    }

    @Test
    public void notPostedWhenItsSettingIsOff() {
        task("Late", now() - 60 * MIN, null, 0, 0, null);
        PreferenceManager.getDefaultSharedPreferences(app()).edit()
                .putBoolean(app().getString(R.string.pref_enable_status_bar), false).commit();
        // Reloading the preferences copies the stored switch into the settings the receiver reads.
        new AppPreferences(app()).loadSettings();
        deliver(new Intent(app(), MyStatusBarNotifReceiver.class));
        assertNull(notification(7701));
    }
}

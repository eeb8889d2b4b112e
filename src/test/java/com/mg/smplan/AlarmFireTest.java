/*
 * Tests how an armed task alarm goes off, first through a wake alarm and then through the alarm
 * clock that the wake arms. It also checks the notification and buttons that appear, the tone and
 * vibration, the mute alarm and grouped notifications. AlarmKit.fire cancels each alarm before
 * delivering it, which mirrors the platform dropping an alarm once it has gone off. The settings
 * statics are set in each test after reset().
 */
package com.mg.smplan;

import android.app.Notification;
import android.content.Intent;
import android.os.Vibrator;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

import java.util.Arrays;

import static com.mg.smplan.AlarmKit.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** An armed alarm fires at its time and posts its notification(s). */
@RunWith(RobolectricTestRunner.class)
public class AlarmFireTest {

    @Before
    public void setUp() {
        // Turns vibration off, among other settings, which the dismiss test relies on.
        reset();
    }

    @Test
    public void alarmFiresAtItsTimeWithButtonsToneVibrationAndMute() {
        AppSettings.vibrationEnabled = true; // vibration setting on
        // Two minutes of tone, which the mute alarm's trigger window below is checked against.
        AppSettings.alarmDurationMillis = 2 * MIN; // tone duration
        long due = now() + 60 * MIN;
        int id = task("Call mum", due, null, 0, 0, null);
        arm(id);

        // A far alarm first gets a wake alarm 9 minutes before, with its t_wi row.
        ScheduledAlarm wake = alarm(id, true);
        assertEquals(due - 9 * MIN, wake.triggerAtTime);
        // The wake alarm is allowed to fire while the device is idle.
        assertTrue(wake.allowWhileIdle);
        assertEquals(1, wakeRows());
        fire(wake);
        // The wake arms the alarm clock at the due time and drops its row.
        ScheduledAlarm clock = alarm(id, false);
        assertEquals(due, clock.triggerAtTime);
        // A showIntent is present only on an alarm-clock alarm, so this shows the due time was
        // armed as one.
        assertNotNull(clock.showIntent);
        assertEquals(0, wakeRows());

        long firedAt = now();
        fire(clock);
        Notification n = notification(id);
        assertEquals("Call mum", text(n, Notification.EXTRA_TEXT));
        assertEquals(Arrays.asList("Done", "Add snooze"), buttons(n));
        assertTrue(tonePlaying());
        assertTrue(shadowOf(app().getSystemService(Vibrator.class)).isVibrating());
        // Firing posts the notification but leaves the task not done.
        assertEquals(0, col(id, "_st"));

        // The tone mutes itself after the set duration.
        ScheduledAlarm mute = alarmTo(AlarmMuteReceiver.class);
        // The mute is armed two minutes after firing; the upper bound uses the current time to
        // allow for the clock moving while the alarm is handled.
        assertTrue(mute.triggerAtTime >= firedAt + 2 * MIN && mute.triggerAtTime <= now() + 2 * MIN);
        fire(mute);
        assertFalse(tonePlaying());
    }

    @Test
    public void dismissingTheNotificationMutesTheTone() {
        // Due within 2 minutes, so fireTask fires the alarm clock directly with no wake alarm in
        // between.
        int id = task("Boil eggs", now() + 2 * MIN, null, 0, 0, null);
        arm(id);
        fireTask(id);
        assertTrue(tonePlaying());
        assertFalse(shadowOf(app().getSystemService(Vibrator.class)).isVibrating()); // vibration off
        // Delivering the notification's delete intent stands for the user swiping it away.
        deliver(shadowOf(notification(id).deleteIntent).getSavedIntent());
        assertFalse(tonePlaying());
        // Dismissing also cancels the pending mute alarm.
        assertNull(alarmTo(AlarmMuteReceiver.class));
    }

    @Test
    public void tasksDueTogetherGiveChildNotificationsAndOneSummary() {
        long due = now() + 60 * MIN;
        int father = task("Shop", due, null, 0, 0, null);
        int[] kids = new int[5];
        for (int i = 0; i < kids.length; i++) {
            // Five children share the father's due time, so all six belong to one firing.
            kids[i] = task("Item " + i, due, null, 0, 0, father);
        }
        arm(father);
        fireTask(father);

        assertNotNull(notification(father));
        // The first three children get notifications of their own, and the rest go into the
        // summary.
        for (int i = 0; i < 3; i++) {
            assertEquals("Item " + i, text(notification(kids[i]), Notification.EXTRA_TEXT));
        }
        assertNull(notification(kids[3]));
        // The summary's notification id is derived from the due time, for example
        // 1,700,000,000,000 ms gives 1,700,000.
        Notification summary = notification(Math.round(due / 1000000));
        assertNull(summary.actions);
        // The two children left over from five after three are counted in the title and listed as
        // the text lines.
        assertEquals("+ 2 tasks", text(summary, Notification.EXTRA_TITLE).trim());
        CharSequence[] lines = summary.extras.getCharSequenceArray(Notification.EXTRA_TEXT_LINES);
        assertEquals(Arrays.asList("Item 3", "Item 4"), Arrays.asList(lines[0].toString(), lines[1].toString()));
    }

    @Test
    public void aGroupsSnoozesRepeatTheChildrenNotificationsToo() {
        // Due a minute ago, snoozing every 5 minutes 3 times; a restart re-arms the snoozes.
        long due = now() - MIN;
        int father = task("Leave", due, null, 5, 3, null);
        int child = task("Keys", due, null, 5, 3, father);
        app().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(app().getPackageName()));
        idle();
        for (int i = 1; i <= 2; i++) {
            // Each snooze fired on the father reposts the child's notification with the new snooze
            // number.
            fireTask(-father);
            assertEquals("Snooze " + i, text(notification(child), Notification.EXTRA_SUB_TEXT));
        }
    }
}

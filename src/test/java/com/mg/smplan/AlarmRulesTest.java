/*
 * Tests the scheduling rules underneath the alarm jobs. These cover tasks joining a shared wake
 * alarm, a wake outliving the task that set it, a group's alarm passing to its first child, and
 * the boot receiver being switched on and off. They also cover the list actions confirmed through
 * TaskAlarms.showConfirmDialog and snoozes kept within a repeat rule. Alarms are inspected through
 * AlarmKit: ringsAt reads either an armed alarm clock or the t_wi row of a pending wake.
 */
package com.mg.smplan;

import android.app.Activity;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.pm.PackageManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import static com.mg.smplan.AlarmKit.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

/** The rules the alarm jobs rest on: wake grouping, the list actions on alarms, snooze windows. */
@RunWith(RobolectricTestRunner.class)
public class AlarmRulesTest {

    @Before
    public void setUp() {
        reset();
    }

    @Test
    public void wakeAlarmsGroupDueTimesWithinTheJoinWindow() {
        long t = now() + 60 * MIN;
        int a = task("A", t, null, 0, 0, null);
        int b = task("B", t + 20 * MIN, null, 0, 0, null);
        int c = task("C", t + 50 * MIN, null, 0, 0, null);
        int d = task("D", now() + 2 * MIN, null, 0, 0, null);
        for (int id : new int[]{a, b, c, d}) {
            arm(id);
        }
        // A's wake alarm is the one 9 minutes before its due time.
        assertEquals(t - 9 * MIN, alarm(a, true).triggerAtTime);
        assertNull(alarm(b, true)); // B joins A's wake, 29 minutes before B
        assertEquals(t + 41 * MIN, alarm(c, true).triggerAtTime); // A's wake is 59 minutes before C
        assertNull(alarm(d, true)); // due within 3 minutes: its alarm clock at once
        // D is checked against a fresh now() with a one-minute tolerance, because the clock moves
        // between arming and asserting.
        assertEquals(now() + 2 * MIN, alarm(d, false).triggerAtTime, 60000);
        // One t_wi row each for A, B and C, with B's row pointing to A's wake, and none for D.
        assertEquals(3, wakeRows());

        fire(alarm(a, true));
        assertEquals(t, alarm(a, false).triggerAtTime);
        assertEquals(t + 20 * MIN, alarm(b, false).triggerAtTime);
        // Firing A's wake arms the clocks for A and B and drops their rows, while C keeps its own
        // row and wake.
        assertNull(alarm(c, false));
        assertEquals(1, wakeRows());
    }

    @Test
    public void aSharedWakeOutlivesTheTaskThatSetIt() {
        long t = now() + 60 * MIN;
        int a = task("A", t, null, 0, 0, null);
        int b = task("B", t + 10 * MIN, null, 0, 0, null);
        arm(a);
        arm(b);
        TaskAlarms.completeTask(app(), a);
        idle();
        // Completing A clears A's own alarm but leaves the shared wake armed, since B's row still
        // depends on it.
        assertEquals(-1, ringsAt(a));
        assertEquals(t + 10 * MIN, ringsAt(b));
        fire(alarm(a, true));
        // Firing the wake still arms B's clock.
        assertEquals(t + 10 * MIN, alarm(b, false).triggerAtTime);
    }

    @Test
    public void doneOnAGroupsFatherPassesTheAlarmToItsFirstChild() {
        long t = now() + 60 * MIN;
        int father = task("Pack", t, null, 0, 0, null);
        int first = task("Socks", t, null, 0, 0, father);
        int second = task("Shoes", t, null, 0, 0, father);
        arm(father);
        // Completing the father moves the alarm to the first child, which also becomes the new
        // father of the other child.
        TaskAlarms.completeTask(app(), father);
        idle();
        assertEquals(-1, ringsAt(father));
        assertEquals(t, ringsAt(first));
        assertEquals(0, col(first, "_prnt"));
        assertEquals(first, col(second, "_prnt"));
        fireTask(first);
        // Firing the first child now posts the second child's notification as part of its group.
        assertEquals("Shoes", text(notification(second), android.app.Notification.EXTRA_TEXT));
    }

    @Test
    public void bootReceiverStaysOnOnlyWhileSomethingNeedsIt() {
        // With the status bar off, only armed alarms can need the boot receiver.
        AppSettings.statusBarEnabled = false; // no status bar
        ComponentName boot = new ComponentName(app(), BootReceiver.class);
        // The receiver is disabled first, so the later assertion proves that arming switches it
        // on.
        app().getPackageManager().setComponentEnabledSetting(boot, PackageManager.COMPONENT_ENABLED_STATE_DISABLED, 0);
        int id = task("Once", now() + 60 * MIN, null, 0, 0, null);
        arm(id);
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, app().getPackageManager().getComponentEnabledSetting(boot));
        // Confirming action 6 on the only task leaves nothing that needs the receiver, so it is
        // switched off again.
        confirm(Robolectric.buildActivity(Activity.class).setup().get(), 6, "_id=" + id, new int[1]);
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, app().getPackageManager().getComponentEnabledSetting(boot));
    }

    private void confirm(Activity activity, int action, String where, int[] done) {
        // The callback counts confirmations, and the dialog's positive button is clicked straight
        // away.
        TaskAlarms.showConfirmDialog(activity, () -> done[0]++, action, null, "Sure?", where);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the main looper so the work the confirmation starts has finished before the
        // assertions.
        idle();
    }

    @Test
    public void listActionsDoneUndoneAllDoneAndDeleteKeepAlarmsInStep() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        long t = now() + 60 * MIN;
        int once = task("Once", t, null, 0, 0, null);
        int daily = task("Daily", t + 5 * MIN, "_41", 0, 0, null);
        int untimed = task("Untimed", 0, null, 0, 0, null);
        arm(once);
        arm(daily);
        String all = "_id in (" + once + "," + daily + "," + untimed + ")";
        int[] done = {0};

        // The assertions show what action 6 does: the one-off and untimed tasks are marked done,
        // while the repeating task stays open and moves on a day.
        confirm(activity, 6, all, done);
        assertEquals(1, col(once, "_st"));
        assertEquals(-1, ringsAt(once));
        assertEquals(0, col(daily, "_st"));
        assertEquals(nextDay(t + 5 * MIN), col(daily, "_alrm_t"));
        assertEquals(nextDay(t + 5 * MIN), ringsAt(daily));
        assertEquals(1, col(untimed, "_st"));
        assertEquals("Task done", ShadowToast.getTextOfLatestToast());
        assertEquals(1, done[0]);

        // Action 7 on the one-off task clears its status and re-arms it at its old time.
        confirm(activity, 7, "_id=" + once, done);
        assertEquals(0, col(once, "_st"));
        assertEquals(t, ringsAt(once));
        assertEquals("Task undone", ShadowToast.getTextOfLatestToast());

        // Action 8 marks the repeating task done as well and disarms it.
        confirm(activity, 8, all, done);
        assertEquals(1, col(daily, "_st"));
        assertEquals(-1, ringsAt(daily));
        assertEquals(-1, ringsAt(once));

        confirm(activity, 0, all, done);
        // A column value of -99 means the row no longer exists, so action 0 deleted the tasks.
        assertEquals(-99, col(once, "_st"));
        assertEquals(-99, col(untimed, "_st"));
        // Four confirmations so far, so the callback ran once for each.
        assertEquals(4, done[0]);

        // No condition: every task.
        int left = task("Left", 0, null, 0, 0, null);
        // A null condition makes action 0 reach every task.
        confirm(activity, 0, null, done);
        assertEquals(-99, col(left, "_st"));
    }

    @Test
    public void snoozesStayInsideTheRepeatRuleAndRepeatReArmsWithAFreshCounter() {
        long t = now() + 60 * MIN;
        // Every 60 minutes, snooze every 45 minutes up to 3 times: only the first fits before
        // the next occurrence.
        int id = task("Hourly", t, "_660", 45, 3, null);
        arm(id);
        fireTask(id);
        // The snooze at t+45 and the next occurrence at t+60 are both armed.
        assertEquals(t + 45 * MIN, ringsAt(-id));
        assertEquals(t + 60 * MIN, ringsAt(id));
        fireTask(-id);
        assertEquals(1, col(id, "_sn_tacked"));
        assertNotNull(notification(id));
        // A second snooze would come at t+90, after the next occurrence, so none is armed.
        assertEquals(-1, ringsAt(-id));

        // Refreshing moves the alarm to the next occurrence and sets the snooze counter back to 0.
        TaskAlarms.refreshTaskAlarm(app(), id);
        assertEquals(t + 60 * MIN, col(id, "_alrm_t"));
        assertEquals(0, col(id, "_sn_tacked"));
        assertEquals(t + 60 * MIN, ringsAt(id));
    }
}

/*
 * Tests the buttons on a fired task's notification by building task rows, arming and firing their
 * alarms through AlarmKit, then delivering a button's broadcast and checking the row columns, the
 * armed alarms, the wake rows, the tone and the notifications that result. Each test starts from
 * AlarmKit.reset(), so the settings statics and the recorded media players carry nothing over from
 * an earlier test. A negative id passed to the kit means the task's snooze alarm, and a positive
 * id means its alarm clock.
 */
package com.mg.smplan;

import android.app.Notification;
import android.content.Intent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.qb.ad.sdk.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

import static com.mg.smplan.AlarmKit.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The buttons of a fired task's notification. */
@RunWith(RobolectricTestRunner.class)
public class AlarmButtonsTest {

    @Before
    public void setUp() {
        // Puts the shared settings back to their test values and clears the players list, so
        // tonePlaying() only sees players created in this test.
        reset();
    }

    @Test
    public void doneMarksTheTaskDoneAndDisarmsIt() {
        // A task due in an hour that snoozes every 5 minutes up to 2 times, so Done has a pending
        // snooze to cancel as well as the notification.
        int id = task("Pay rent", now() + 60 * MIN, null, 5, 2, null);
        arm(id);
        fireTask(id);
        press(notification(id), "Done");

        // After Done, the status column is 1, and the notification, alarm clock, snooze, wake rows
        // and tone are all gone.
        assertEquals(1, col(id, "_st"));
        assertNull(notification(id));
        assertNull(alarm(id, false));
        assertEquals(-1, ringsAt(-id));
        assertEquals(0, wakeRows());
        assertFalse(tonePlaying());
        assertEquals("Task done", ShadowToast.getTextOfLatestToast());
        // The status bar is refreshed by its service.
        Intent service = shadowOf(app()).getNextStartedService();
        // Robolectric only records a started service, so the test runs the recorded intent through
        // the service's onHandleIntent itself before reading the refreshed bar.
        Robolectric.buildIntentService(SmPlanStatusBarNotification.class, service).get().onHandleIntent(service);
        // Inflates the remote views of status-bar notification 7701 into a throwaway parent so
        // their text can be read.
        View bar = notification(7701).contentView.apply(app(), new FrameLayout(app()));
        assertEquals(app().getString(R.string.no_tasks_today), ((TextView) bar.findViewById(R.id.txtStatusBarTitle)).getText().toString());
    }

    @Test
    public void repeatMovesTheTaskToItsNextTime() {
        long due = now() + 60 * MIN;
        // With this rule string, the assertions below expect the next time to be the same clock
        // time one calendar day later.
        int id = task("Water plants", due, "_41", 0, 0, null);
        arm(id);
        fireTask(id);
        Notification n = notification(id);
        // A repeating task with no snooze gets Keep repeating and Add snooze next to Done.
        assertEquals(Arrays.asList("Done", "Keep repeating", "Add snooze"), buttons(n));
        press(n, "Keep repeating");

        long next = nextDay(due);
        assertEquals(next, col(id, "_alrm_t"));
        assertEquals(0, col(id, "_st"));
        assertNull(notification(id));
        // The next time is an hour or more away, so it is armed through a wake alarm 9 minutes
        // earlier, which gives one wake row.
        assertEquals(next - 9 * MIN, alarm(id, true).triggerAtTime);
        assertEquals(1, wakeRows());
        // Firing again through the wake proves the re-armed alarm posts the task's notification
        // once more.
        fireTask(id);
        assertEquals("Water plants", text(notification(id), Notification.EXTRA_TEXT));
    }

    @Test
    public void snoozesFireAsSetStopAfterTheirCountAndStopSnoozeEndsThem() {
        long due = now() + 60 * MIN;
        int id = task("Stretch", due, null, 5, 2, null);
        arm(id);
        fireTask(id);
        assertEquals(Arrays.asList("Done", "Stop snooze"), buttons(notification(id)));
        // The first snooze rings 5 minutes after the due time.
        assertEquals(due + 5 * MIN, ringsAt(-id));

        fireTask(-id);
        // Each fired snooze adds one to _sn_tacked and shows its count as the sub text.
        assertEquals(1, col(id, "_sn_tacked"));
        assertEquals("Snooze 1", text(notification(id), Notification.EXTRA_SUB_TEXT));
        fireTask(-id);
        assertEquals(2, col(id, "_sn_tacked"));
        // Once the count reaches the limit of 2, Stop snooze gives way to Add snooze and no
        // further snooze is armed.
        assertEquals(Arrays.asList("Done", "Add snooze"), buttons(notification(id)));
        assertEquals(-1, ringsAt(-id));

        // A second task: Stop snooze on its first notification cancels the coming snooze.
        int other = task("Read", now() + 60 * MIN, null, 5, 3, null);
        arm(other);
        fireTask(other);
        press(notification(other), "Stop snooze");
        assertNull(notification(other));
        assertEquals(-1, ringsAt(-other));
        // Stop snooze sets _sn_tacked to the full count of 3, so no snoozes remain.
        assertEquals(3, col(other, "_sn_tacked"));
    }

    /** Presses Add snooze and returns the snooze picker's dialog in the activity it opened. */
    private View openSnoozePicker(int id) {
        // Add snooze starts SetSnoozeActivity, and the recorded intent is used to build that
        // activity.
        press(notification(id), "Add snooze");
        Intent started = shadowOf(app()).getNextStartedActivity();
        assertEquals(SetSnoozeActivity.class.getName(), started.getComponent().getClassName());
        SetSnoozeActivity activity = Robolectric.buildActivity(SetSnoozeActivity.class, started).setup().get();
        // Runs the main looper so the picker fragment can show its dialog before it is looked up
        // by tag.
        idle();
        return ((SnoozePickerFragment) activity.getSupportFragmentManager().findFragmentByTag("SNOOZE_FRG"))
                .getDialog().getWindow().getDecorView();
    }

    @Test
    public void addSnoozeOpensTheSnoozePickerWhoseChoiceArmsTheSnooze() {
        // No snooze is set on this task, so only Add snooze can arm one.
        int id = task("Call back", now() + 60 * MIN, null, 0, 0, null);
        arm(id);
        fireTask(id);
        // Cancel: no snooze, the notification stays.
        openSnoozePicker(id).findViewById(R.id.btn_cancel).performClick();
        idle();
        // Cancel leaves the period at 0 and arms nothing.
        assertEquals(0, col(id, "_sn_pr"));
        assertEquals(-1, ringsAt(-id));

        View dialog = openSnoozePicker(id);
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.snooze_view).getVisibility());
        ((NumberPicker) dialog.findViewById(R.id.snooze_periods_np)).setValue(2); // 10 minutes
        ((NumberPicker) dialog.findViewById(R.id.snooze_count_np)).setValue(2); // 3 times
        dialog.findViewById(R.id.btn_ok).performClick();
        idle();

        // The picked values are written to the row as a 10-minute period and a count of 3.
        assertEquals(10, col(id, "_sn_pr"));
        assertEquals(3, col(id, "_sn_cnt"));
        assertNull(notification(id));
        // The snooze rings one period after the stored alarm time, and the notification is cleared
        // when the picker confirms.
        assertEquals(col(id, "_alrm_t") + 10 * MIN, ringsAt(-id));
        fireTask(-id);
        assertEquals("Snooze 1", text(notification(id), Notification.EXTRA_SUB_TEXT));
    }
}

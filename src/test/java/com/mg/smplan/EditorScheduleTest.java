package com.mg.smplan;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.NumberPicker;

import com.mg.smplan.model.Reminder;
import com.qb.ad.sdk.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.Calendar;

import static com.mg.smplan.EditorSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Repeat, snooze and tone of a task, and the date-only and time-only dialogs. */
@RunWith(RobolectricTestRunner.class)
public class EditorScheduleTest {

    @Before
    public void setUp() {
        reset();
    }

    private static NewTaskActivity newTaskAt(Calendar due) {
        NewTaskActivity a = open(new Intent());
        type(a, R.id.todo_edit_summary, "Gym");
        pickDateTime(a, due, false);
        return a;
    }

    private static void ok(View dialogView) {
        dialogView.findViewById(R.id.btn_ok).performClick();
        idle();
    }

    /** Weekday boxes make a weekday rule; the next time is shown and the rule stored. */
    @Test
    public void weekdayRepeat() {
        NewTaskActivity a = newTaskAt(at(1, 7, 0));
        ViewGroup days = a.findViewById(R.id.days_view);
        int first = at(1, 7, 0).get(Calendar.DAY_OF_WEEK), second = first % 7 + 1;
        for (int i = 0; i < days.getChildCount(); i++) {
            int tag = (int) days.getChildAt(i).getTag();
            if (tag == first || tag == second) days.getChildAt(i).performClick();
        }
        String rule = first < second ? "" + first + second : "" + second + first;
        assertEquals(View.VISIBLE, ((View) a.findViewById(R.id.tv_next_time).getParent()).getVisibility());
        assertEquals(TaskAlarms.formatAlarmText(a, ms(2, 7, 0), false, rule, false).toString(), text(a, R.id.tv_next_time));
        save(a);
        assertEquals(rule, rows(null).get(0).getAsString("_rept"));
    }

    /** A custom rule from RepeatTypeDialogFragment ("_" unit count), with its label and next time. */
    @Test
    public void customRepeat() {
        NewTaskActivity a = newTaskAt(at(1, 7, 0));
        a.findViewById(R.id.rb_other_rep).performClick();
        View picker = dialog(a, "REP_TYPE_FRG").getView();
        ((NumberPicker) picker.findViewById(R.id.snooze_period_type_np)).setValue(4);
        ((NumberPicker) picker.findViewById(R.id.snooze_period_numberPicker)).setValue(3);
        ok(picker);
        assertEquals("3 days", text(a, R.id.sel_other_rep_tv));
        assertEquals(TaskAlarms.formatAlarmText(a, ms(4, 7, 0), false, "_43", false).toString(), text(a, R.id.tv_next_time));
        save(a);
        assertEquals("_43", rows(null).get(0).getAsString("_rept"));
    }

    private static View snoozePicker(NewTaskActivity a) {
        ((View) a.findViewById(R.id.snooze_tv).getParent()).performClick();
        return dialog(a, "SNOOZE_FRG").getView();
    }

    /** New tasks take the default snooze (10 minutes, 3 times here); the picker sets none, shows the default again, and sets another. */
    @Test
    public void snoozeSettings() {
        AppSettings.snoozeEnabled = true;
        AppSettings.snoozePeriod = 10;
        AppSettings.snoozeRepeat = 3;
        NewTaskActivity a = newTaskAt(at(1, 7, 0));
        assertEquals("10 minutes \n3 times", text(a, R.id.snooze_tv));
        View picker = snoozePicker(a);
        picker.findViewById(R.id.no_snooze_cb).performClick();
        ok(picker);
        assertEquals(app().getString(R.string.lbl_no_snooze), text(a, R.id.snooze_tv));

        picker = snoozePicker(a);
        assertTrue(((CheckBox) picker.findViewById(R.id.no_snooze_cb)).isChecked());
        picker.findViewById(R.id.no_snooze_cb).performClick();
        ok(picker);
        assertEquals("10 minutes \n3 times", text(a, R.id.snooze_tv));

        picker = snoozePicker(a);
        ((NumberPicker) picker.findViewById(R.id.snooze_count_np)).setValue(3);     // 5 times
        ok(picker);
        save(a);
        assertEquals(10, (int) rows(null).get(0).getAsInteger("_sn_pr"));
        assertEquals(5, (int) rows(null).get(0).getAsInteger("_sn_cnt"));
    }

    /** An overdue task with snoozes left shows the active snooze; cancelling it drops the snooze alarm and uses up the snoozes. */
    @Test
    public void cancelActiveSnooze() {
        long due = System.currentTimeMillis() - 2 * 60000, snoozeAt = due + 5 * 60000;
        ContentValues v = new ContentValues();
        v.put("_alarm", 1);
        v.put("_alrm_t", due);
        v.put("_sn_pr", 5);
        v.put("_sn_cnt", 3);
        int id = insert(v);
        Reminder snooze = TaskAlarms.getTask(app(), id);
        snooze.setTaskId(-id);
        snooze.setDueTime(snoozeAt);
        new AlarmReceiver().processAlarm(app(), snooze);
        assertTrue(hasAlarm(-id, snoozeAt));

        NewTaskActivity a = edit(id);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        View cancel = a.findViewById(R.id.cancel_activ_snooze_btn);
        ((View) a.findViewById(R.id.expand_snooze_chk).getParent()).performClick();
        assertEquals(View.VISIBLE, cancel.getVisibility());
        cancel.performClick();
        idle();
        assertEquals(app().getString(R.string.msg_snooze_canceled), ShadowToast.getTextOfLatestToast());
        assertFalse(hasAlarm(-id, snoozeAt));
        assertEquals(3, (int) row(id).getAsInteger("_sn_tacked"));

        // a save in the same editor keeps the snooze cancelled
        type(a, R.id.todo_edit_summary, "Renamed");
        save(a);
        assertEquals("Renamed", row(id).getAsString("summary"));
        assertEquals(3, (int) row(id).getAsInteger("_sn_tacked"));
    }

    /** The tone row opens the ringtone picker; its result is shown by title and stored. */
    @Test
    public void pickTone() {
        NewTaskActivity a = newTaskAt(at(1, 7, 0));
        a.findViewById(R.id.tone_view).performClick();
        ShadowActivity.IntentForResult ask = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(RingtoneManager.ACTION_RINGTONE_PICKER, ask.intent.getAction());
        Uri tone = Uri.parse("file:///system/media/audio/notifications/Chime.ogg");
        // the device's media player knows this sound
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app(), tone), new ShadowMediaPlayer.MediaInfo(1000, 0));
        shadowOf(a).receiveResult(ask.intent, Activity.RESULT_OK, new Intent().putExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI, tone));
        idle();
        assertEquals("Chime.ogg", text(a, R.id.alarm_tone));
        save(a);
        assertEquals(tone.toString(), rows(null).get(0).getAsString("_ton"));
    }

    private static String shown(NewTaskActivity a) {
        return text(a, R.id.alarm_time) + " / " + text(a, R.id.tv_cat);
    }

    /** The date dialog (date label) moves the day and keeps the clock time. */
    @Test
    public void dateDialogKeepsTime() {
        NewTaskActivity a = newTaskAt(at(1, 7, 15));
        View d = picker(a, R.id.tv_cat, "datePicker");
        setPickers(d, at(5, 0, 0));
        d.findViewById(R.id.btn_ok).performClick();
        save(a);
        assertEquals(ms(5, 7, 15), (long) rows(null).get(0).getAsLong("_alrm_t"));
    }

    /** Switching the pickers' mode reopens the same dialog in the other mode and changes nothing, also at a full hour or in January. */
    @Test
    public void pickerModeSwitchKeepsValues() {
        NewTaskActivity a = newTaskAt(at(1, 10, 0));
        String before = shown(a);
        View d = picker(a, R.id.alarm_time, "time_picker");
        ((View) d.findViewById(R.id.sp_mode_chk).getParent()).performClick();
        assertNotNull("reopened in spinner mode", dialog(a, "time_picker" + true));
        assertEquals(before, shown(a));

        Calendar january = at(0, 10, 0);
        january.set(january.get(Calendar.YEAR) + 1, Calendar.JANUARY, 15);
        d = picker(a, R.id.tv_cat, "datePicker");
        setPickers(d, january);
        ((View) d.findViewById(R.id.sp_mode_chk).getParent()).performClick();
        assertNotNull("reopened in calendar mode", dialog(a, "datePicker" + false));
        assertEquals(before, shown(a));
        save(a);
        assertEquals(ms(1, 10, 0), (long) rows(null).get(0).getAsLong("_alrm_t"));
    }

    /** A new clock time on a task overdue since last week rolls forward to today, or to tomorrow once past. */
    @Test
    public void pastTimeRollsToToday() {
        ContentValues v = new ContentValues();
        v.put("_alarm", 1);
        v.put("_alrm_t", ms(-10, 8, 0));
        int id = insert(v);
        NewTaskActivity a = edit(id);
        View d = picker(a, R.id.alarm_time, "time_picker");
        setPickers(d, at(0, 18, 0));
        d.findViewById(R.id.btn_ok).performClick();
        save(a);
        long expected = ms(0, 18, 0) > System.currentTimeMillis() ? ms(0, 18, 0) : ms(1, 18, 0);
        assertEquals(expected, (long) row(id).getAsLong("_alrm_t"));
    }
}

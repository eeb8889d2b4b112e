/*
 * Shared helpers for the editor tests: they reset static app state, start NewTaskActivity through
 * Robolectric, tap its menu and dialogs, set the date and time pickers, read task rows through the
 * content provider, and look up scheduled alarms. Most actions end with idle(), which drains the
 * main looper so that posted work has finished before a test asserts. Because reset() makes
 * AsyncTask work run inline, that work also completes within the same idle. Times are built
 * relative to today with at() and ms(). reset() belongs in each test's setup, because the static
 * fields it clears carry over from one test to the next.
 */
package com.mg.smplan;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.TextView;
import android.widget.TimePicker;

import com.qb.ad.sdk.R;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/** Shared steps of the editor tests: start the editor, pick times in its dialogs, read rows and alarms. */
final class EditorSupport {
    /**
     * Prefix for intent extra keys, as in X + "TASK_ID".
     */
    static final String X = "com.mg.smplan.";
    /**
     * 9 * 60000 = 540000 ms; the tests expect a task's wake-up this far before its due time.
     */
    static final long NINE_MIN = 9 * 60000;

    /**
     * Restores static fields that would otherwise leak between tests.
     */
    static void reset() {
        MainActivity.filterIndex = 0;
        MainActivity.selectedCategory = -2;
        AppSettings.spinnerMode = false;
        // Runs AsyncTask background work on the calling thread at once, so the next idle() sees
        // its result.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static NewTaskActivity open(Intent intent) {
        // setup() drives the activity through create, start, resume and visible; the idle that
        // follows runs what those steps posted.
        NewTaskActivity a = Robolectric.buildActivity(NewTaskActivity.class, intent).setup().get();
        idle();
        return a;
    }

    static NewTaskActivity edit(int id) {
        return open(new Intent().putExtra(X + "TASK_ID", id));
    }

    static void save(NewTaskActivity a) {
        shadowOf(a).clickMenuItem(R.id.item_save);
        idle();
    }

    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    static void type(Activity a, int id, String text) {
        ((TextView) a.findViewById(id)).setText(text);
    }

    static DialogFragment dialog(NewTaskActivity a, String tag) {
        // Fragment transactions commit on the main looper, so idling first lets a just-opened
        // dialog be found; an unknown tag gives null.
        idle();
        return (DialogFragment) a.getSupportFragmentManager().findFragmentByTag(tag);
    }

    /** Clicks a view that opens a date/time dialog and returns the dialog's view. */
    static View picker(NewTaskActivity a, int clicked, String tag) {
        a.findViewById(clicked).performClick();
        // Dialog tags end with the picker mode, e.g. "time_picker" + false becomes
        // "time_pickerfalse", so the lookup follows AppSettings.spinnerMode.
        return dialog(a, tag + AppSettings.spinnerMode).getDialog().getWindow().getDecorView();
    }

    /** Opens the combined date/time dialog with the add-time button and picks the given moment. */
    static void pickDateTime(NewTaskActivity a, Calendar when, boolean noTime) {
        View d = picker(a, R.id.fab_add_time, "DateTimePicker");
        setPickers(d, when);
        // The no-time box is ticked after the pickers are set and before OK, so OK confirms both.
        if (noTime) d.findViewById(R.id.calander_no_time_check).performClick();
        d.findViewById(R.id.btn_ok).performClick();
        idle();
    }

    static void setPickers(View dialogView, Calendar when) {
        // Either picker may be missing from a dialog, and only the ones found are set; Calendar's
        // 0-based month passes straight to updateDate.
        TimePicker tp = find(dialogView, TimePicker.class);
        if (tp != null) {
            tp.setHour(when.get(Calendar.HOUR_OF_DAY));
            tp.setMinute(when.get(Calendar.MINUTE));
        }
        DatePicker dp = find(dialogView, DatePicker.class);
        if (dp != null) dp.updateDate(when.get(Calendar.YEAR), when.get(Calendar.MONTH), when.get(Calendar.DAY_OF_MONTH));
    }

    static <T extends View> T find(View v, Class<T> type) {
        // Depth-first search that returns the first match which is not GONE; a GONE match is
        // skipped, but its children are still searched.
        if (type.isInstance(v) && v.getVisibility() != View.GONE) return type.cast(v);
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            T t = find(((ViewGroup) v).getChildAt(i), type);
            if (t != null) return t;
        }
        return null;
    }

    /** A moment days ahead of today at hour:minute, seconds zeroed. */
    static Calendar at(int days, int hour, int minute) {
        Calendar c = Calendar.getInstance();
        // days may be negative, e.g. -10 for last week, and adding to DAY_OF_YEAR rolls across
        // month and year ends; at(1, 10, 0) is tomorrow at 10:00:00.000.
        c.add(Calendar.DAY_OF_YEAR, days);
        c.set(Calendar.HOUR_OF_DAY, hour);
        c.set(Calendar.MINUTE, minute);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c;
    }

    static long ms(int days, int hour, int minute) {
        return at(days, hour, minute).getTimeInMillis();
    }

    static List<ContentValues> rows(String where, String... args) {
        List<ContentValues> out = new ArrayList<>();
        // Sorted by _id, so rows come back in insertion order; a null where returns every task,
        // and a null cursor gives an empty list.
        try (Cursor c = app().getContentResolver().query(AppContProvider.BASE_URI, null, where, args, "_id")) {
            while (c != null && c.moveToNext()) {
                ContentValues v = new ContentValues();
                DatabaseUtils.cursorRowToContentValues(c, v);
                out.add(v);
            }
        }
        return out;
    }

    static ContentValues row(int id) {
        List<ContentValues> r = rows("todo._id=?", "" + id);
        return r.isEmpty() ? null : r.get(0);
    }

    static int insert(ContentValues v) {
        // Fills summary and category 0 when the caller leaves them out.
        if (!v.containsKey("summary")) v.put("summary", "stored");
        if (!v.containsKey("category")) v.put("category", 0);
        // The new id is read from the last path segment of the returned URI.
        return Integer.parseInt(app().getContentResolver().insert(AppContProvider.BASE_URI, v).getLastPathSegment());
    }

    /** Whether an alarm (wake-up or alarm clock) for this task id is set at this time. */
    static boolean hasAlarm(int id, long at) {
        ShadowAlarmManager sam = shadowOf((AlarmManager) app().getSystemService(Context.ALARM_SERVICE));
        for (ShadowAlarmManager.ScheduledAlarm s : sam.getScheduledAlarms()) {
            // A match needs the exact trigger time and the ID extra of the alarm's saved intent; a
            // negative id, as the snooze test uses, matches only the alarm that carries that
            // negative extra.
            if (s.getTriggerAtMs() == at && shadowOf(s.operation).getSavedIntent().getIntExtra(X + "ID", 0) == id) return true;
        }
        return false;
    }
}

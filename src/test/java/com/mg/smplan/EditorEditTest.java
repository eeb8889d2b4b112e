package com.mg.smplan;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.view.View;
import android.widget.Spinner;

import com.mg.smplan.model.Reminder;
import com.qb.ad.sdk.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import static com.mg.smplan.EditorSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class EditorEditTest {

    @Before
    public void setUp() {
        reset();
        AppSettings.confirmRepeat = true;
        AppSettings.syncMode = 0;
    }

    /** A stored task due at the given time with the alarm on, armed as the app arms it. */
    static int stored(long due, String rule) {
        ContentValues v = new ContentValues();
        v.put("summary", "Water plants");
        v.put("_alarm", 1);
        v.put("_alrm_t", due);
        v.put("_rept", rule);
        int id = insert(v);
        new AlarmReceiver().processAlarm(app(), TaskAlarms.getTask(app(), id));
        return id;
    }

    /** Editing from the list (TASK_ID): the form is filled, a new title and time are written, the alarm moves; with sync on, the main screen is asked to sync. */
    @Test
    public void editFromListMovesTheAlarm() {
        AppSettings.syncMode = 1;
        long due = ms(1, 10, 0), moved = ms(1, 11, 30);
        int id = stored(due, "");
        assertTrue(hasAlarm(id, due - NINE_MIN));
        NewTaskActivity a = open(new Intent().putExtra(X + "TASK_ID", id).putExtra(X + "CALLING_FROM_PARENT", true));
        assertEquals(app().getString(R.string.edit_task_actv_title), a.getSupportActionBar().getTitle());
        assertEquals("Water plants", text(a, R.id.todo_edit_summary));
        assertEquals(CalendarUtils.formatDateTime(due), text(a, R.id.alarm_time));
        type(a, R.id.todo_edit_summary, "Water the plants");
        View d = picker(a, R.id.alarm_time, "time_picker");
        setPickers(d, at(1, 11, 30));
        d.findViewById(R.id.btn_ok).performClick();
        save(a);

        ContentValues r = row(id);
        assertEquals("Water the plants", r.getAsString("summary"));
        assertEquals(moved, (long) r.getAsLong("_alrm_t"));
        assertTrue(hasAlarm(id, moved - NINE_MIN));
        assertFalse(hasAlarm(id, due - NINE_MIN));
        assertEquals("android.intent.action.SYNC", shadowOf(a).getNextStartedActivity().getAction());
        assertTrue(a.isFinishing());
    }

    /** Editing from a notification or the widget (TASK_URI): its notification goes; moving a synced task to another list logs the old sync id. */
    @Test
    public void movingSyncedTaskLogsOldSyncId() {
        ContentValues v = new ContentValues();
        v.put("_sync_id", "g-123");
        int id = insert(v);
        NotificationManager nm = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
        nm.notify(id, new Notification());
        NewTaskActivity a = open(new Intent().putExtra(X + "TASK_URI", Uri.withAppendedPath(AppContProvider.BASE_URI, "" + id)));
        assertNull(shadowOf(nm).getNotification(id));
        Spinner lists = a.findViewById(R.id.task_cat_spinner);
        lists.setSelection(2);
        save(a);

        ContentValues r = row(id);
        assertEquals(lists.getItemIdAtPosition(2), (long) r.getAsInteger("category"));
        assertNull(r.getAsString("_sync_id"));
        try (Cursor c = app().getContentResolver().query(AppContProvider.DEL_TASK_LOG_URI, null, "_tl_id=?", new String[]{"" + id}, null)) {
            assertTrue(c.moveToFirst());
            assertEquals("g-123", c.getString(c.getColumnIndex("_ts_id")));
        }
    }

    /** Editing from a notification or the widget whose task is gone: the editor falls back to a new task, so what is typed is saved. */
    @Test
    public void goneTaskFallsBackToNewTask() {
        NewTaskActivity a = edit(42);
        type(a, R.id.todo_edit_summary, "typed anew");
        save(a);
        assertEquals("the typed task is stored", 1, rows(null).size());
        assertEquals("typed anew", rows(null).get(0).getAsString("summary"));
    }

    private static void tickDoneAndSave(int id) {
        NewTaskActivity a = edit(id);
        a.findViewById(R.id.isdone_chk).performClick();
        save(a);
    }

    /** Done / undone of a plain task: done stores _st=1 and drops the alarm; undone reopens and re-arms it. */
    @Test
    public void markDoneAndUndone() {
        long due = ms(1, 10, 0);
        int id = stored(due, "");
        tickDoneAndSave(id);
        assertEquals(1, (int) row(id).getAsInteger("_st"));
        assertEquals(app().getString(R.string.task_done), ShadowToast.getTextOfLatestToast());
        assertFalse(hasAlarm(id, due - NINE_MIN));

        tickDoneAndSave(id);
        assertEquals(0, (int) row(id).getAsInteger("_st"));
        assertEquals(app().getString(R.string.task_undone), ShadowToast.getTextOfLatestToast());
        assertTrue(hasAlarm(id, due - NINE_MIN));
    }

    /** Done on a repeating task asks "keep repeating?": yes moves it to its next time, open; no closes it; with the setting off it repeats unasked. */
    @Test
    public void doneOnRepeatingTaskAsksToKeepRepeating() {
        long due = ms(1, 10, 0), next = ms(2, 10, 0);
        int yes = stored(due, "1234567");
        tickDoneAndSave(yes);
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(ask.isShowing());
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(0, (int) row(yes).getAsInteger("_st"));
        assertEquals(next, (long) row(yes).getAsLong("_alrm_t"));
        assertTrue(hasAlarm(yes, next - NINE_MIN));
        assertEquals(app().getString(R.string.msg_task_repeat), ShadowToast.getTextOfLatestToast());

        int no = stored(due, "1234567");
        tickDoneAndSave(no);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertEquals(1, (int) row(no).getAsInteger("_st"));

        AppSettings.confirmRepeat = false;
        int quiet = stored(due, "1234567");
        ShadowAlertDialog.reset();
        tickDoneAndSave(quiet);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals(next, (long) row(quiet).getAsLong("_alrm_t"));
        assertEquals(0, (int) row(quiet).getAsInteger("_st"));
    }

    /** Share sends summary and notes; delete removes the row and hands the task to the main screen. */
    @Test
    public void deleteAndShare() {
        ContentValues v = new ContentValues();
        v.put("summary", "Old note");
        v.put("description", "from May");
        int id = insert(v);
        NewTaskActivity a = edit(id);
        shadowOf(a).clickMenuItem(R.id.item_share);
        Intent send = shadowOf(a).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        String shared = send.getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(shared, shared.contains("Old note") && shared.contains("from May"));

        shadowOf(a).clickMenuItem(R.id.item_delete);
        idle();
        Intent main = shadowOf(a).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        assertEquals(id, ((Reminder) main.getSerializableExtra(X + "deleted_task")).getTaskId());
        assertNull(row(id));
        assertTrue(a.isFinishing());
    }
}

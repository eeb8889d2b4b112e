package com.mg.smplan;

import android.app.Activity;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.speech.RecognizerIntent;
import android.support.v7.app.AlertDialog;
import android.widget.EditText;
import android.widget.Spinner;

import com.qb.ad.sdk.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import static com.mg.smplan.EditorSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class EditorNewTaskTest {

    @Before
    public void setUp() {
        reset();
    }

    /** Title, notes, another list, tomorrow 10:00 with the alarm on; opened from the main screen under a time filter. */
    @Test
    public void newTaskIsStoredWithItsAlarm() {
        ContentValues list = new ContentValues();
        list.put("_n", "Errands");
        int errands = Integer.parseInt(app().getContentResolver().insert(AppContProvider.CAT_URI, list).getLastPathSegment());
        MainActivity.filterIndex = 1;
        NewTaskActivity a = open(new Intent().putExtra(X + "CALLING_FROM_PARENT", true));
        type(a, R.id.todo_edit_summary, "Buy milk");
        a.findViewById(R.id.show_note_chk).performClick();
        type(a, R.id.todo_edit_note, "two litres");
        Spinner lists = a.findViewById(R.id.task_cat_spinner);
        for (int i = 0; i < lists.getCount(); i++) {
            if (lists.getItemIdAtPosition(i) == errands) lists.setSelection(i);
        }
        long due = ms(1, 10, 0);
        pickDateTime(a, at(1, 10, 0), false);
        assertEquals(CalendarUtils.formatDateTime(due), text(a, R.id.alarm_time));
        save(a);

        List<ContentValues> r = rows(null);
        assertEquals(1, r.size());
        ContentValues t = r.get(0);
        assertEquals("Buy milk", t.getAsString("summary"));
        assertEquals("two litres", t.getAsString("description"));
        assertEquals(errands, (int) t.getAsInteger("category"));
        assertEquals(due, (long) t.getAsLong("_alrm_t"));
        assertEquals(1, (int) t.getAsInteger("_alarm"));
        // the alarm: a wake-up 9 minutes before the due time, under the task's id
        assertTrue(hasAlarm(t.getAsInteger("_id"), due - NINE_MIN));
        assertEquals(app().getString(R.string.task_added_ms), ShadowToast.getTextOfLatestToast());
        // the main screen is told where the task landed: 3 = tomorrow
        assertEquals(550, shadowOf(a).getResultCode());
        assertEquals(3, shadowOf(a).getResultIntent().getIntExtra(X + "added_t_pr", 0));
        assertTrue(a.isFinishing());
    }

    /** "no time" stores an all-day task at 23:59 without alarm; the alarm toggled off stores _alarm=0 and arms nothing. */
    @Test
    public void noTimeAndAlarmOff() {
        NewTaskActivity a = open(new Intent());
        type(a, R.id.todo_edit_summary, "All day");
        pickDateTime(a, at(2, 8, 30), true);
        assertEquals(android.view.View.VISIBLE, a.findViewById(R.id.no_time_tv).getVisibility());
        save(a);
        NewTaskActivity b = open(new Intent());
        type(b, R.id.todo_edit_summary, "Quiet");
        pickDateTime(b, at(2, 8, 30), false);
        b.findViewById(R.id.alert_frm).performClick();
        assertEquals(app().getString(R.string.alarm_off), ShadowToast.getTextOfLatestToast());
        save(b);

        List<ContentValues> r = rows(null);
        assertEquals(1, (int) r.get(0).getAsInteger("_is_ntime"));
        assertEquals(0, (int) r.get(0).getAsInteger("_alarm"));
        assertEquals(ms(2, 23, 59), (long) r.get(0).getAsLong("_alrm_t"));
        assertEquals(0, (int) r.get(1).getAsInteger("_is_ntime"));
        assertEquals(0, (int) r.get(1).getAsInteger("_alarm"));
        assertEquals(ms(2, 8, 30), (long) r.get(1).getAsLong("_alrm_t"));
        assertFalse(hasAlarm(r.get(1).getAsInteger("_id"), ms(2, 8, 30) - NINE_MIN));
    }

    /** An empty title saves nothing and keeps the editor open. */
    @Test
    public void emptyTitleIsRefused() {
        NewTaskActivity a = open(new Intent());
        type(a, R.id.todo_edit_summary, "   ");
        save(a);
        assertEquals(app().getString(R.string.empty_sumary), ShadowToast.getTextOfLatestToast());
        assertFalse(a.isFinishing());
        assertTrue(rows(null).isEmpty());
    }

    /** One task per non-blank line; lines 2..n get the first one's id as _prnt and share its time; one alarm for the group. */
    @Test
    public void severalTasksAtOnce() {
        NewTaskActivity a = open(new Intent().putExtra(X + "IS_PATCH_ADD", true));
        assertEquals(app().getString(R.string.lbl_add_multi_tasks), a.getSupportActionBar().getTitle());
        type(a, R.id.todo_edit_summary, "one\ntwo\n\n\nthree");
        pickDateTime(a, at(1, 9, 0), false);
        save(a);
        assertEquals("3 " + app().getString(R.string.task_added_ms), ShadowToast.getTextOfLatestToast());
        List<ContentValues> r = rows(null);
        assertEquals(3, r.size());
        int first = r.get(0).getAsInteger("_id");
        String[] lines = {"one", "two", "three"};
        for (int i = 0; i < 3; i++) {
            assertEquals(lines[i], r.get(i).getAsString("summary"));
            assertEquals(i == 0 ? 0 : first, (int) r.get(i).getAsInteger("_prnt"));
            assertEquals(ms(1, 9, 0), (long) r.get(i).getAsLong("_alrm_t"));
        }
        assertTrue(hasAlarm(first, ms(1, 9, 0) - NINE_MIN));
        assertTrue(a.isFinishing());
    }

    /** Text shared into the app opens a new task with that text as its title. */
    @Test
    public void sharedTextOpensNewTask() {
        NewTaskActivity a = open(new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "Call Anna"));
        assertEquals("Call Anna", text(a, R.id.todo_edit_summary));
        save(a);
        assertEquals("Call Anna", rows(null).get(0).getAsString("summary"));
    }

    /** The mic asks for speech; the recognised text goes into the title at the cursor. */
    @Test
    public void voiceInputFillsTitle() {
        NewTaskActivity a = open(new Intent());
        type(a, R.id.todo_edit_summary, "Buy ");
        ((EditText) a.findViewById(R.id.todo_edit_summary)).setSelection(4);
        a.findViewById(R.id.mic_btn).performClick();
        Intent ask = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, ask.getAction());
        ArrayList<String> heard = new ArrayList<>();
        heard.add("bread");
        shadowOf(a).receiveResult(ask, Activity.RESULT_OK, new Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS, heard));
        assertEquals("Buy bread", text(a, R.id.todo_edit_summary));
    }

    /** A list added from the editor is stored, comes back in the list spinner selected, and the task is saved in it. */
    @Test
    public void addListFromEditor() {
        // a device's spinner tells its listener on layout, not at once from setSelection
        System.setProperty("robolectric.useRealSpinnerSelection", "true");
        try {
            NewTaskActivity a = open(new Intent());
            type(a, R.id.todo_edit_summary, "Plan trip");
            a.findViewById(R.id.add_cat_ib).performClick();
            AlertDialog d = (AlertDialog) dialog(a, "ADD_CAT_DIALOG").getDialog();
            ((EditText) d.findViewById(R.id.cat_name_et)).setText("Travel");
            d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            idle();
            Spinner lists = a.findViewById(R.id.task_cat_spinner);
            assertEquals("Travel", lists.getSelectedItem());
            save(a);
            assertEquals(lists.getSelectedItemId(), (long) rows(null).get(0).getAsInteger("category"));
        } finally {
            System.clearProperty("robolectric.useRealSpinnerSelection");
        }
    }
}

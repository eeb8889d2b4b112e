package com.mg.smplan;

import android.content.ContentValues;
import android.net.Uri;
import android.os.Bundle;

import com.mg.smplan.model.Reminder;

/**
 * Opened by the notification's add-snooze button: shows SnoozePickerFragment for the task in
 * "com.mg.smplan.t_id", stores the chosen period and count and arms the first snooze under the
 * negated task id. A choice of no snooze only closes.
 */
public class SetSnoozeActivity extends BaseActivity implements SnoozePickerFragment.SnoozeListener {
    private int taskId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        taskId = getIntent().getIntExtra("com.mg.smplan.t_id", 0);
        if (savedInstanceState == null) {
            Reminder task = TaskAlarms.getTask(this, taskId);
            boolean hasSnooze = task != null && task.getSnoozePeriod() + task.getSnoozeCount() != 0;
            Bundle args = new Bundle();
            args.putInt("com.mg.smplan.sel_snz_pr", hasSnooze ? task.getSnoozePeriod() : AppSettings.snoozePeriod);
            args.putInt("com.mg.smplan.sel_snz_count", hasSnooze ? task.getSnoozeCount() : AppSettings.snoozeRepeat);
            args.putBoolean("com.mg.smplan.from_notif", true);
            SnoozePickerFragment picker = new SnoozePickerFragment();
            picker.setArguments(args);
            picker.setCancelable(false);
            picker.show(getSupportFragmentManager(), "SNOOZE_FRG");
        }
    }

    @Override
    public void onSnoozeSelected(int period, int count) {
        if (period + count != 0) {
            ContentValues values = new ContentValues();
            values.put("_sn_pr", period);
            values.put("_sn_cnt", count);
            values.put("_sn_tacked", 0);
            getContentResolver().update(Uri.withAppendedPath(AppContProvider.BASE_URI, "" + taskId), values, null, null);

            // As in NewTaskActivity for an active snooze: the first repeat counts from the due
            // time; a window already past starts from now.
            Reminder r = TaskAlarms.getTask(this, taskId);
            long due = TaskAlarms.nextIntervalTime(r.getDueTime(), period, 1, count);
            if (due <= System.currentTimeMillis()) due = System.currentTimeMillis() + period * 60000L;
            r.setTaskId(-taskId);
            r.setDueTime(due);
            new AlarmReceiver().processAlarm(getApplicationContext(), r);

            SmPlanApp app = SmPlanApp.getInstance();
            app.cancelNotification(taskId);
            app.stopAlarm();
            app.refreshStatusBar(false);
        }
        finish();
    }
}

/*
 * Schedules task reminders through AlarmManager and receives them. On API 26 and up a reminder is
 * usually set in two stages: an exact wake-up about nine minutes before the due time, recorded per
 * task in t_wi so that later tasks due within 45 minutes can share it. When that wake-up arrives,
 * onReceive sets the alarm-clock alarm for each recorded task and clears the records. Below API
 * 26, or when the due time is too near, scheduleAlarm sets the final alarm directly. Negative task
 * ids stand for a parent's alarm, and applyAlarm cancels both signs of an id.
 */
package com.mg.smplan;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.AlarmManagerCompat;
import android.support.v4.content.WakefulBroadcastReceiver;

import com.mg.smplan.model.Reminder;

import java.util.ArrayList;
import java.util.List;

public class AlarmReceiver extends WakefulBroadcastReceiver {
    /**
     * Builds a wake-up intent. Android matches PendingIntents by component, data and request code
     * and ignores extras, so the wake time as data keeps this apart from scheduleAlarm's
     * PendingIntent for the same id, which a joined task's wake must outlive. onReceive tells the
     * two apart by ALARM_TIME: a wake time here, -1 there.
     */
    private PendingIntent buildAlarmIntent(Context context, int id, long alarmTime) {
        Bundle b = new Bundle();
        b.putInt("com.mg.smplan.ID",id);
        b.putLong("com.mg.smplan.ALARM_TIME",alarmTime);

        Intent intent = new Intent(context,AlarmReceiver.class);
        intent.setData(Uri.parse("smplan://wake/" + alarmTime));
        intent.putExtras(b);

        return PendingIntent.getBroadcast(context,id,intent,
                PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * Re-points the task's row to a new parent and stamps the update time; rescheduleChildren uses
     * it for the related tasks after the first.
     */
    private void setParentId(Context context, int taskId, int parentId) {
        ContentValues values = new ContentValues();
        values.put("_prnt", parentId);
        values.put("_upd_dt", System.currentTimeMillis());
        context.getContentResolver().update(
                Uri.withAppendedPath(AppContProvider.BASE_URI, "" + taskId),
                values, null, null);
    }

    /**
     * On cancel it removes this task's t_wi record and cancels the wake-up once no other task uses
     * it; otherwise it joins or creates a wake-up, or falls back to scheduleAlarm when the due
     * time is close. Does nothing below API 26.
     */
    private void updateWakeRecord(Context context, int taskId, long alarmTime, boolean cancel) {

        if (Build.VERSION.SDK_INT < 26) {
            return; // disabled
        }
        if (cancel) {
            long sharedCount;
            // Counts the records sharing this task's wake time, its own record included; with no
            // record for the task the subquery yields NULL, the comparison matches nothing and the
            // count is 0.
            Cursor c = context.getContentResolver().query(
                    AppContProvider.T_WI_URI,
                    new String[] {"COUNT(*)"},
                    "_w_tm=(SELECT _w_tm FROM t_wi WHERE _w_id=" + taskId + ")",
                    null, null);

            try {
                sharedCount = (c != null && c.moveToFirst()) ? c.getInt(0) : 0;
            } finally {
                if (c != null) c.close();
            }

            if (sharedCount == 0) {
                return;
            } else if (sharedCount > 0) {
                context.getContentResolver().delete(
                        AppContProvider.T_WI_URI,
                        "_w_id=" + taskId,
                        null);
            }

            if (sharedCount < 2) { // no other task shares this wake-up time
                AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
                assert alarmManager != null;
                // Rebuilds the wake-up PendingIntent with the data it was created with, alarmTime
                // minus 9 minutes, so AlarmManager finds an equal one to cancel.
                alarmManager.cancel(buildAlarmIntent(context, taskId, alarmTime - 9 * 60 * 1000));
            }
        } else {
            // A due time at most 3 minutes away gets its final alarm at once, with no wake-up
            // record.
            if (alarmTime - 3 * 60 * 1000 <= System.currentTimeMillis()) {
                scheduleAlarm(context, taskId, alarmTime, false);
                return;
            }
            long maxTm = 0;
            // Looks for a wake-up between 45 minutes before the due time and the due time itself,
            // taking the latest. Example: due at 10:00 with wake-ups recorded at 9:20 and 9:40,
            // the task joins 9:40. A maxTm of 0 is read as none found.
            Cursor c = context.getContentResolver().query(
                    AppContProvider.T_WI_URI,
                    new String[]{"MAX(_w_tm)"},
                    "_w_tm>=" + (alarmTime - 45 * 60 * 1000) +
                            " AND _w_tm<" + alarmTime,
                    null, null);

            try {
                if (c != null && c.moveToFirst()) {
                    maxTm = c.getLong(0);
                }
            } finally {
                if (c != null) c.close();
            }

            if (maxTm == 0) {
                // A new wake-up goes 9 minutes ahead, e.g. 9:51 for 10:00; if that moment has
                // passed, which means the task is due 3 to 9 minutes out, the final alarm is set
                // directly.
                long wakeTime = alarmTime - 9 * 60 * 1000;
                if (wakeTime <= System.currentTimeMillis()) {
                    scheduleAlarm(context,taskId,alarmTime,false);
                } else {
                    AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
                    assert alarmManager != null;
                    alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, wakeTime, buildAlarmIntent(context, taskId, wakeTime));
                    maxTm = wakeTime;
                }
            }
            // The record ties the task and its real due time (_t_tm) to the wake time it relies
            // on; onReceive reads these rows when the wake-up fires.
            if (maxTm != 0) {
                ContentValues values = new ContentValues();
                values.put("_w_id",taskId);
                values.put("_t_tm",alarmTime);
                values.put("_w_tm",maxTm);
                context.getContentResolver().insert(AppContProvider.T_WI_URI, values);
            }
        }
    }

    /**
     * When cancel is true this cancels instead of setting. The -1 ALARM_TIME routes the
     * broadcast to dispatch rather than to wake handling.
     */
    private void scheduleAlarm(Context context, int taskId, long alarmTime, boolean cancel) {
        // No data is set, so this PendingIntent matches on component and request code taskId
        // alone, and cancelling it leaves the wake-up intents, which carry data, untouched.
        Intent intent = new Intent(context, AlarmReceiver.class);
        Bundle bundle = new Bundle();
        bundle.putInt("com.mg.smplan.ID", taskId);
        bundle.putLong("com.mg.smplan.ALARM_TIME", -1);

        intent.putExtras(bundle);

        PendingIntent pi = PendingIntent.getBroadcast(context, taskId, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        //Obtain an AlarmManager service.
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        assert alarmManager != null;

        if (cancel) {
            alarmManager.cancel(pi);
        } else {
            // API 26 and up sets an alarm-clock alarm whose show intent opens NewTaskActivity for
            // the task's positive id; below that an exact while-idle RTC wake-up is set.
            if (Build.VERSION.SDK_INT >= 26) {
                Bundle taskExtras = new Bundle();
                taskExtras.putInt("com.mg.smplan.TASK_ID", Math.abs(taskId));
                taskExtras.putBoolean("com.mg.smplan.CALLING_FROM_PARENT", false);

                Intent intentout = new Intent(context, NewTaskActivity.class);
                intentout.putExtras(taskExtras);
                intentout.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                PendingIntent pintentout = PendingIntent.getActivity(
                        context, taskId, intentout, PendingIntent.FLAG_UPDATE_CURRENT);

                AlarmManagerCompat.setAlarmClock(alarmManager, alarmTime, pintentout, pi);
            } else {
                AlarmManagerCompat.setExactAndAllowWhileIdle(alarmManager, AlarmManager.RTC_WAKEUP, alarmTime, pi);
            }
        }
    }

    /**
     * Clears the parent link in the provider row and in the Reminder object, so both agree.
     */
    private void detachFromParent(Context context, Reminder alarm) {
        ContentValues values = new ContentValues();
        values.putNull("_prnt");
        values.put("_upd_dt", System.currentTimeMillis());
        context.getContentResolver().update(
                Uri.withAppendedPath(AppContProvider.BASE_URI,
                        "" + alarm.getTaskId()),
                values, null, null);
        alarm.setParentId(0);
    }

    /**
     * The first row from TaskAlarms.queryAllRelated becomes the parent: that task is reloaded and
     * passed to processAlarm, and each later row is re-parented to it. A father below 0 means no
     * row has been read yet, so the query's row order decides the parent.
     */
    private void rescheduleChildren(Context context, Reminder alarm) {
        Cursor cursor = null;
        try {
            cursor = TaskAlarms.queryAllRelated(context, alarm);

            if (cursor != null && cursor.moveToFirst()) {
                int father = -1;
                Reminder aCopy = null;
                while(!cursor.isAfterLast()) {
                    if (father < 0) {
                        father = cursor.getInt(cursor.getColumnIndex("_id"));
                        aCopy = TaskAlarms.getTask(context, father);
                        processAlarm(context, aCopy);
                    } else {
                        setParentId(context, cursor.getInt(cursor.getColumnIndex("_id")), father);
                    }
                    cursor.moveToNext();
                }
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Enables BootReceiver unless it is already enabled; DONT_KILL_APP keeps the running process
     * alive through the change.
     */
    void enableBootReceiver(Context context) {
        ComponentName receiver = new ComponentName(context, BootReceiver.class);
        PackageManager pm = context.getPackageManager();

		if (pm.getComponentEnabledSetting(receiver) !=
			PackageManager.COMPONENT_ENABLED_STATE_ENABLED) {
            pm.setComponentEnabledSetting(receiver,
                    PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
                    PackageManager.DONT_KILL_APP);
		}
    }

	/**
	 * Only a reminder triggered now is handled. Only a due time not yet passed is scheduled, after
	 * detaching a positive-id child from its parent; the boot receiver is enabled for every
	 * triggered reminder, overdue or not.
	 */
	public final void processAlarm(Context context, Reminder alarm) {
        long now = System.currentTimeMillis();
        if (alarm == null || !alarm.isTriggered(now))
            return;

        if (alarm.getDueTime() >= now) {
            if (alarm.getTaskId() > 0 && alarm.getParentId() != 0) {
                detachFromParent(context, alarm);
            }
            setAlarmFor(context, alarm);
        }
        enableBootReceiver(context);
	}

    /**
     * A positive id with no parent hands its related tasks to a new parent, and one with a parent
     * is detached. A negative id only saves its snooze count, and returns without cancelling when
     * it has a parent itself or still has children pending notification. Id 0 goes straight to
     * cancelling.
     */
    public final void applyAlarm(Context context, Reminder alarm, boolean entireReschedule) {
        if (alarm == null) //just in case
            return;

        if (alarm.getTaskId() > 0) {
            if (alarm.getParentId() == 0) {
                rescheduleChildren(context, alarm);
            } else { //if alarm is for children..
                detachFromParent(context, alarm);
            }
        } else if (alarm.getTaskId() < 0) { //alarm is for father
            if (alarm.getParentId() == 0) {
                // Children are rows whose _prnt is the id's absolute value, e.g. id -12 counts
                // pending tasks with _prnt=12.
                int count =
                    TodoQueries.countTodos(context, "_prnt=" + Math.abs(alarm.getTaskId()) + " AND " +
                            TaskAlarms.pendingNotifyCondition());
                TaskAlarms.setSnoozeCount(context, alarm.getTaskId(), alarm.getSnoozeCount());
                if (count > 0)
                    return;
            } else if (alarm.getParentId() != 0) {
                TaskAlarms.setSnoozeCount(context, alarm.getTaskId(), alarm.getSnoozeCount());
                return;
            }
        }

		// Both the direct alarm and the wake-up record are cleared, because a reminder may be held
		// by either; a positive id also clears the same pair for its negative id.
		scheduleAlarm(context, alarm.getTaskId(), alarm.getDueTime(), true);
        updateWakeRecord(context, alarm.getTaskId(), alarm.getDueTime(), true);
        if (alarm.getTaskId() > 0) {
            scheduleAlarm(context, -alarm.getTaskId(), alarm.getDueTime(), true);
            updateWakeRecord(context, -alarm.getTaskId(), alarm.getDueTime(), true);
        }
        // Only full cancels, as through cancelAlarm, check whether the boot receiver can be
        // disabled.
        if (entireReschedule) {
            updateBootReceiverState(context);
        }
    }

    /**
     * Disables the boot receiver only when no task is due. When AppSettings.statusBarEnabled is set, it
     * is left as is.
     */
    public final void updateBootReceiverState(Context context) {
        if (AppSettings.statusBarEnabled) {
            return;
        }

        if (TodoQueries.countTodos(context,
                TaskAlarms.dueTasksCondition(System.currentTimeMillis())) == 0) {
            ComponentName receiver = new ComponentName(context, BootReceiver.class);
            PackageManager pm = context.getPackageManager();
            pm.setComponentEnabledSetting(receiver,
                    PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                    PackageManager.DONT_KILL_APP);
        }
    }
	
	/**
	 * Below API 26 the final alarm is set at once; from 26 updateWakeRecord chooses between a
	 * wake-up and a direct alarm.
	 */
	public final void setAlarmFor(Context context, Reminder alarm) {
        if (Build.VERSION.SDK_INT < 26) {
            scheduleAlarm(context, alarm.getTaskId(), alarm.getDueTime(), false);
        } else {
            updateWakeRecord(context, alarm.getTaskId(), alarm.getDueTime(), false);
        }
	}
	
	public final void cancelAlarm(Context context, Reminder alarm) {
        applyAlarm(context, alarm, true);
	}

	@Override
	public final void onReceive(Context context, Intent intent) {
        // Below API 26 the work moves to AlarmService through startWakefulService, which holds a
        // wake lock until AlarmService calls completeWakefulIntent; the extras, the ID among them,
        // are copied over.
        if (Build.VERSION.SDK_INT < 26) {
            Intent service = new Intent(context, AlarmService.class);
            service.putExtras(intent);
            startWakefulService(context, service);
        } else {
            Bundle extras = intent.getExtras();
            if (extras != null && extras.containsKey("com.mg.smplan.ALARM_TIME") &&
                    extras.getLong("com.mg.smplan.ALARM_TIME") > 0) {
                long wakeTime = extras.getLong("com.mg.smplan.ALARM_TIME");
                // Collects every task recorded under this wake time with its real due time;
                // tasksId and dueTimes are filled in step, so one index pairs them below.
                Cursor c = context.getContentResolver().query(
                        AppContProvider.T_WI_URI,
                        new String[]{ "_w_id", "_t_tm" },
                        "_w_tm=" + wakeTime, null, null);

                List<Integer> tasksId = new ArrayList<>();
                List<Long> dueTimes = new ArrayList<>();

                try {
                    if (c != null && c.moveToFirst()) {
                        while (!c.isAfterLast()) {
                            tasksId.add(c.getInt(0));
                            dueTimes.add(c.getLong(1));
                            c.moveToNext();
                        }
                    }
                } finally {
                    if (c != null) c.close();
                }

                // Each task gets its final alarm at its own due time, and the records for this
                // wake time are deleted, so a later cancel of these tasks only removes the direct
                // alarm.
                if (tasksId.size() > 0) {
                    int index = 0;
                    for (Integer id : tasksId) {
                        scheduleAlarm(context,id, dueTimes.get(index), false);
                        index++;
                    }
                    context.getContentResolver().delete(
                            AppContProvider.T_WI_URI,
                            "_w_tm=" + wakeTime,
                            null);
                }
            } else {
                // A broadcast without a positive ALARM_TIME is a final alarm and goes to
                // TaskNotifier with its task id.
                TaskNotifier.dispatchAlarm(context, intent.getExtras().getInt("com.mg.smplan.ID"));
            }
        }
	}
}

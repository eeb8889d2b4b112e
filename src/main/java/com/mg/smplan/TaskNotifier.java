/*
 * Turns due reminders into status bar notifications and arms their follow-up alarms. dispatchAlarm
 * handles one fired alarm: a positive id is the main alarm and a negative id is a snooze repeat.
 * It shows the task, arms the next snooze and the next recurrence, and for tasks with no parent it
 * shows the related tasks as grouped notifications. refreshAll re-arms future and repeating alarms
 * and pending snoozes still inside their window. It optionally rebuilds the status bar, enables
 * the boot receiver when anything was scheduled, and shows a summary of overdue alarms.
 */
package com.mg.smplan;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.preference.PreferenceManager;

import com.mg.smplan.model.Reminder;
import com.qb.ad.sdk.R;

import java.util.ArrayList;
import java.util.List;

class TaskNotifier {
    /**
     * Displays the alarm's status bar notification for the given task.
     *
     * @param context      the context
     * @param notifyTaskId positive id for the main alarm, negative id for a
     *                     snooze repeat
     */
    public static void dispatchAlarm(final Context context, final int notifyTaskId) {
        // The sign is stripped for the lookup because snooze alarms carry the negated task id.
        final Reminder reminder = TaskAlarms.getTask(context, Math.abs(notifyTaskId));
        if (reminder == null) {
            return;
        }

        final SmPlanApp app = SmPlanApp.getInstance();
        // A snooze firing counts as one more snooze taken, and that count is stored before
        // deciding whether to show it.
        if (notifyTaskId < 0) {
            reminder.setSnoozesTaken(reminder.getSnoozesTaken() + 1);
            TaskAlarms.setSnoozeCount(context, reminder.getTaskId(), reminder.getSnoozesTaken());
        }

        // Shows on a main alarm, or on a snooze while the period is non-zero and taken has not
        // passed count. Example: with count 3 and 3 taken, the notification still shows (3-3 = 0),
        // but the snooze action is offered only while the difference is above 0.
        if (notifyTaskId > 0 || notifyTaskId < 0 && reminder.getSnoozePeriod() != 0 && reminder.getSnoozeCount() - reminder.getSnoozesTaken() >= 0) {
            app.showNotification(
                    notifyTaskId,
                    reminder.getSummary(),
                    reminder.getToneUri(),
                    reminder.getRepeatDays(),
                    reminder.getDueTime(),
                    true, //is oneAlarm
                    reminder.getSnoozePeriod() != 0 && reminder.getSnoozeCount() - reminder.getSnoozesTaken() > 0, //snooze is applicable
                    reminder.getSnoozesTaken(),  //snooze counter
                    notifyTaskId < 0, //has Snooze
                    false,//summary notification
                    null //list of summary notifications
            );
        }

        // -1 means no repeat rule, which scheduleNextRepeat treats as no upper bound on the snooze
        // time.
        long nextTimeFromRule = -1;
        if (reminder.getRepeatDays() != null && !reminder.getRepeatDays().trim().isEmpty()) {
            nextTimeFromRule = TaskAlarms.nextTimeFromRule(reminder.getDueTime(), reminder.getRepeatDays());
            scheduleNextRepeat(context, reminder, nextTimeFromRule);
            // Only the main alarm arms the next rule-based occurrence, passing the snooze counter
            // as taken plus one.
            if (notifyTaskId > 0) {
                new AlarmReceiver().processAlarm(context, new Reminder(Math.abs(reminder.getTaskId()), reminder.getCategoryId(), reminder.getSummary(), reminder.getDoneState(), reminder.getAlarmType(), reminder.getToneUri(), nextTimeFromRule, reminder.getRepeatDays(), reminder.getParentId(), reminder.getNoTime(), reminder.getUpdateTime(), reminder.getSyncId(), reminder.getSnoozePeriod(), reminder.getSnoozeCount(), reminder.getSnoozesTaken() + 1, reminder.getNotes()));
            }
        } else {
            // Without a repeat rule, the next snooze is armed whenever snoozes remain.
            scheduleNextRepeat(context, reminder, -1);
        }

        // Only tasks with no parent group their related tasks; for a snooze the related rows are
        // limited to pending ones.
        if (reminder.getParentId() == 0) {
            Cursor cursor = TaskAlarms.queryRelatedTasks(context, reminder, notifyTaskId < 0 ? TaskAlarms.pendingNotifyCondition() : "");
            try {
                if (cursor != null && cursor.moveToFirst()) {
                    final int total = cursor.getCount();
                    boolean oneAwaitingNotification = false;
                    // On a snooze, when isTriggered(now) is false, the snooze chain is re-armed
                    // from counter 0 and the counter is then restored. The first grouped
                    // notification is then flagged as the single alarm.
                    if (cursor.getCount() != 0 && notifyTaskId < 0) {
                        if (!reminder.isTriggered(System.currentTimeMillis())) {
                            int savedCounter = reminder.getSnoozesTaken();
                            reminder.setSnoozesTaken(0);
                            scheduleNextRepeat(context, reminder, nextTimeFromRule);
                            reminder.setSnoozesTaken(savedCounter);
                            oneAwaitingNotification = true;
                        }
                    }

                    ArrayList<String> notifications = new ArrayList<>();
                    // The first three rows each get their own notification; up to five more (eight
                    // in all) are collected as summary lines, and rows beyond eight are only
                    // counted.
                    final int threshold = 3;
                    final int maxVisibleNotifications = 8;
                    int counter1 = 0;
                    int counter2 = 0;
                    while (!cursor.isAfterLast() && (counter1 + counter2) < maxVisibleNotifications) {
                        if (counter1 < threshold) {
                            counter1++;
                            // Each row's id takes the sign of the fired alarm id, matching the
                            // snooze encoding used for the main task.
                            app.showNotification(
                                    (notifyTaskId < 0 ? -1 : 1) * Math.abs(cursor.getInt(cursor.getColumnIndex("_id"))),
                                    cursor.getString(cursor.getColumnIndex("summary")),
                                    cursor.getString(cursor.getColumnIndex("_ton")),
                                    cursor.getString(cursor.getColumnIndex("_rept")),
                                    cursor.getLong(cursor.getColumnIndex("_alrm_t")),
                                    oneAwaitingNotification,   //oneAlarm
                                    cursor.getInt(cursor.getColumnIndex("_sn_pr")) != 0
                                            && (cursor.getInt(cursor.getColumnIndex("_sn_cnt"))
                                            - cursor.getInt(cursor.getColumnIndex("_sn_tacked"))) > 0,  //snooze is applicable
                                    cursor.getInt(cursor.getColumnIndex("_sn_tacked")) + 1,  //snooze counter
                                    notifyTaskId < 0,   // hasSnooze
                                    false,
                                    null
                            );
                            // Only the first shown row can carry the single-alarm flag.
                            oneAwaitingNotification = false;
                        } else {
                            counter2++;
                            notifications.add(cursor.getString(cursor.getColumnIndex("summary")));
                        }
                        cursor.moveToNext();
                    }

                    // Example: with 12 rows, counter1 is 3 and five lines are collected, so
                    // remains is 9. Since 5 > 4 and 9-5 = 4, a " + 4 tasks" line is appended, and
                    // the summary reads " + 9 tasks".
                    int remains = total - counter1;
                    if (remains > 0) {
                        if (notifications.size() > 4 && remains - notifications.size() > 0) {
                            notifications.add(" + " + (remains - notifications.size()) + " " + context.getString(R.string.tasks));
                        }
                        app.showNotification(
                                0,
                                " + " + remains + " " + context.getString(R.string.tasks),//summary
                                null,
                                reminder.getRepeatDays(),
                                reminder.getDueTime(),
                                false,
                                false,//snooze is applicable
                                reminder.getSnoozesTaken(),  //snooze counter
                                notifyTaskId < 0,   //has Snooze
                                false,//another is summary
                                notifications
                        );
                    }
                }
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }

            // Copies the parent's snooze count to every row whose _prnt is this task id.
            if (notifyTaskId < 0) {
                final ContentValues values = new ContentValues();
                values.put("_sn_tacked", reminder.getSnoozesTaken());
                context.getContentResolver().update(AppContProvider.BASE_URI, values, "_prnt=" + Math.abs(reminder.getTaskId()), null);
            }
        }
        SmPlanApp.getInstance().refreshStatusBar(false);
    }

    /**
     * Arms the next snooze, as an alarm with the negated task id, only when the period is
     * non-zero, snoozes remain, and the snooze falls before the next recurrence or there is none.
     * The interval passed is the period times (taken + 1); for example, period 5 with 2 taken
     * gives 15.
     */
    private static void scheduleNextRepeat(final Context context, final Reminder reminder, long nextTimeFromRule) {
        if (reminder.getSnoozePeriod() == 0) {
            return;
        }
        int repTimes = reminder.getSnoozeCount();
        int snoozeTimes = reminder.getSnoozesTaken();
        if (repTimes - snoozeTimes > 0) {
            long next = TaskAlarms.nextIntervalTime(reminder.getDueTime(), reminder.getSnoozePeriod() * (snoozeTimes + 1), reminder.getSnoozesTaken(), reminder.getSnoozeCount());
            if (nextTimeFromRule == -1 || next < nextTimeFromRule) {
                new AlarmReceiver().processAlarm(context, new Reminder(Math.abs(reminder.getTaskId()) * (-1), reminder.getCategoryId(), reminder.getSummary(), reminder.getDoneState(), reminder.getAlarmType(), reminder.getToneUri(), next, reminder.getRepeatDays(), reminder.getParentId(), reminder.getNoTime(), reminder.getUpdateTime(), reminder.getSyncId(), reminder.getSnoozePeriod(), reminder.getSnoozeCount(), snoozeTimes + 1, reminder.getNotes()));
            }
        }
    }

    /**
     * Finds pending tasks whose due time has passed but whose full snooze window has not; the
     * window is period minutes times count, and 60000 converts minutes to millis. Example: due
     * 10:00 with period 5 and count 3 stays open until 10:15. Each match is re-armed as a snooze
     * at its next interval unless that is not before its next recurrence. Returns how many were
     * armed.
     */
    private int fireDueAlarms(Context context) {
        int totalDispatched = 0;
        long currentTime = System.currentTimeMillis();
        Cursor dispatchedCursor = context.getContentResolver().query(AppContProvider.BASE_URI, null, TaskAlarms.pendingNotifyCondition() + " and (_alrm_t<" + currentTime + " and ((_sn_pr*60000*_sn_cnt)+_alrm_t) > " + currentTime + ")", null, null);
        try {
            if (dispatchedCursor != null && dispatchedCursor.moveToFirst()) {
                while (!dispatchedCursor.isAfterLast()) {
                    Reminder reminder = TaskAlarms.taskFromCursor(dispatchedCursor);
                    reminder.setDueTime(TaskAlarms.nextIntervalTime(reminder.getDueTime(), reminder.getSnoozePeriod() * (reminder.getSnoozesTaken() + 1), reminder.getSnoozesTaken(), reminder.getSnoozeCount()));
                    long nextFromRule = reminder.hasRepeatDays() ? TaskAlarms.nextTimeFromRule(reminder.getDueTime(), reminder.getRepeatDays()) : 0;
                    // nextFromRule is 0 when there are no repeat days, and then the snooze is
                    // always armed.
                    if ((nextFromRule != 0 && (reminder.getDueTime() < nextFromRule)) || nextFromRule == 0) {
                        // The negated id marks this alarm as a snooze.
                        reminder.setTaskId(reminder.getTaskId() * (-1));
                        new AlarmReceiver().setAlarmFor(context, reminder);
                        ++totalDispatched;
                    }
                    dispatchedCursor.moveToNext();
                }
            }
        } finally {
            if (dispatchedCursor != null) {
                dispatchedCursor.close();
            }
        }
        return totalDispatched;
    }

    /**
     * Lists up to six overdue active alarms by summary and adds a "+N tasks" line for the rest. It
     * then posts one summary notification with the total and the default ringtone. Nothing is
     * posted when no rows match.
     */
    private void showPendingSummary(Context context) {
        Cursor c = context.getContentResolver().query(AppContProvider.BASE_URI, null, TaskAlarms.activeAlarmCondition() + " AND _alrm_t<" + System.currentTimeMillis(), null, null);
        final int threshold = 6;
        int counter1 = 0;
        int counter2 = 0;
        ArrayList<String> notifications = new ArrayList<>();
        try {
            if (c != null && c.moveToFirst()) {
                while (!c.isAfterLast() && counter1 < threshold) {
                    counter1++;
                    notifications.add(c.getString(c.getColumnIndex("summary")));
                    c.moveToNext();
                }
                // Rows beyond the six listed; 0 when the cursor holds six or fewer.
                counter2 = c.getCount() - counter1;
            }
        } finally {
            if (c != null) {
                c.close();
            }
        }
        if (counter2 > 0) {
            notifications.add("+" + counter2 + " " + context.getString(R.string.tasks));
        }
        if (notifications.size() > 0) {
            SmPlanApp.getInstance().showNotification(0, context.getString(R.string._1) + " : " + (counter1 + counter2), AppSettings.defaultRingtone, null, System.currentTimeMillis(), true, false, 0, false, true, notifications);
        }
    }

    /**
     * Re-arms tasks matched by dueTasksCondition. Recurring tasks still in the future keep their
     * time, and past tasks with repeat days move to the next rule time. Returns how many alarms
     * were set.
     */
    private int rescheduleActiveAlarms(Context context) {
        int counter = 0;
        Cursor c = context.getContentResolver().query(AppContProvider.BASE_URI, null, TaskAlarms.dueTasksCondition(System.currentTimeMillis()), null, null);
        long now = System.currentTimeMillis();
        try {
            if (c != null && c.moveToFirst()) {
                while (!c.isAfterLast()) {
                    Reminder reminder = TaskAlarms.taskFromCursor(c);
                    if (reminder.isRecurring() && reminder.getDueTime() > now) {
                        new AlarmReceiver().setAlarmFor(context, reminder);
                        counter++;
                    } else if (reminder.getDueTime() < now && reminder.hasRepeatDays()) {
                        reminder.setDueTime(TaskAlarms.nextTimeFromRule(reminder.getDueTime(), reminder.getRepeatDays()));
                        new AlarmReceiver().setAlarmFor(context, reminder);
                        counter++;
                    }
                    c.moveToNext();
                }
            }
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return counter;
    }

    public void refreshAll(Context context) {
        // The sum of both passes decides whether the boot receiver is enabled.
        int counter = rescheduleActiveAlarms(context) + fireDueAlarms(context);
        // The status bar counts as scheduled work, so when it is on the boot receiver is enabled
        // even with no alarms.
        if (PreferenceManager.getDefaultSharedPreferences(context).getBoolean(context.getString(R.string.pref_enable_status_bar), true)) {
            SmPlanApp.getInstance().buildStatusBar(true);
            counter++;
        }
        if (counter > 0) {
            new AlarmReceiver().enableBootReceiver(context);
        }
        // Runs whatever the counter is.
        showPendingSummary(context);
    }
}

/*
 * Reads, writes and reschedules reminder tasks through the app's content provider, and hands alarm
 * work to an AlarmReceiver. Bulk actions chosen in a confirm dialog go through handleAction.
 * Actions 2 and 3 delete rows directly. Other actions go to handleTaskAction, which starts a
 * ResultTask and then runs removeTasksByCondition when it finishes. Next-fire times come from a
 * repeat rule string. Rules starting with "_" are parsed into a (unit, count) pair for
 * nextRepeatTime; any other rule is read as weekday digits by nextWeeklyTime and nextDayTime. Most
 * time math compares against System.currentTimeMillis() on every call, so results depend on when a
 * method runs. Rows become Reminder objects through taskFromCursor and go back to the provider
 * through toContentValues.
 */
package com.mg.smplan;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.widget.Toast;

import com.mg.smplan.db.DbSchema;
import com.mg.smplan.model.Reminder;
import com.qb.ad.sdk.R;

import java.util.Calendar;
import java.util.Locale;

/**
 * All members are static, and the only state is the constant table below, so any method can be
 * called without setup.
 */
public class TaskAlarms {

    /**
     * Hours per repeat unit: year, month, week, day, hour.
     */
    private final static int[] HOURS_PER_UNIT = {365 * 24, 30 * 24, 7 * 24, 24, 1};

    /**
     * Delegates to refreshStatusBar, which swallows any exception from the app.
     */
    static void refreshAlarms() {
        refreshStatusBar();
    }

    /**
     * The insert goes through DataQueryHandler rather than the content resolver directly.
     */
    static void insertTask(Context c, Reminder task) {
        ContentValues values = toContentValues(task);
        // The key is stored as the absolute id. suspendAlarm can leave a Reminder's id negative
        // for a moment, and this keeps the stored key positive.
        values.put("_id", Math.abs(task.getTaskId()));
        new DataQueryHandler(c).insert(AppContProvider.BASE_URI, values);
    }

    /**
     * Synchronous update on the calling thread. The row key is taken from the URI's last path
     * segment, not from the Reminder.
     */
    static void updateTask(final Context context, final Uri uri, Reminder task) {
        final ContentValues values = toContentValues(task);
        values.put("_id", uri.getLastPathSegment());
        context.getContentResolver().update(uri, values, null, null);
    }

    static void loadTaskById(Context context, int id, final TaskCallback callback) {
        // Builds BASE_URI/id and defers to loadTaskFromUri, so the callback gets null when no row
        // has that id.
        final Uri uri = Uri.withAppendedPath(AppContProvider.BASE_URI, "" + id);
        loadTaskFromUri(context, uri, callback);
    }

    /**
     * Synchronous counterpart of loadTaskFromUri. firstTask closes the cursor and returns null
     * when the query yields no row.
     */
    private static Reminder loadTask(Context context, final Uri uri) {
        final Cursor c = context.getContentResolver().query(uri,
                DbSchema.TodoTable.columns, null, null, null);
        return firstTask(c);
    }

    /**
     * Applies the given action to every stored alarm matching the condition.
     *
     * @return number of matching tasks
     */
    static int updateAlarmsForAction(int type, String where) {
        // Holds the number of rows the query matched, not the number that were changed.
        int result = 0;

        final SmPlanApp app = SmPlanApp.getInstance();

        // Every type requires an alarm time. For types 6 and -6 the extra filter (timed task,
        // alarm switched on) is left out, so those passes also reach untimed tasks and tasks whose
        // alarm is off.
        String whereClause = "_alrm_t!=0 " + (Math.abs(type) == 6 ? "" : "AND _is_ntime!=1 AND _alarm=1 ");

        boolean isSkipRepeat = false;
        boolean isReschedule = false;

        // 7 reopens and reschedules; 6 marks open non-repeating tasks done; -6 advances open
        // repeating tasks; 8 marks every open task done. Any other type deletes the matched rows.
        // For example, type 6 yields "_alrm_t!=0  and (_st=0 and IFNULL(_rept,'')='')".
        switch (type) {
            case 7:
                isReschedule = true;
                break;
            case 6:
                whereClause += " and (_st=0 and IFNULL(_rept,'')='')";
                isSkipRepeat = true;
                break;
            case -6:
                whereClause += " and (_st=0 and IFNULL(_rept,'')!='' )";
                break;
            case 8:
                whereClause += " and (_st=0 )";
                isSkipRepeat = true;
                break;
        }

        if (where != null) {
            // The caller's condition goes in front and the built filter is parenthesised. For
            // example, "category=3" becomes "category=3 and (_alrm_t!=0 ...)", so an OR inside the
            // built filter cannot widen the caller's selection.
            whereClause = where + " and (" + whereClause + ")";
        }

        final Cursor c = app.getContentResolver().query(AppContProvider.BASE_URI, DbSchema.TodoTable.columns,
                whereClause, null, null);
        try {
            if (c != null) {
                if (c.moveToFirst()) {
                    final AlarmReceiver receiver = new AlarmReceiver();
                    // Counted once before the loop, so an exception partway through still leaves
                    // the full match count as the result.
                    result = c.getCount();
                    while (!c.isAfterLast()) {
                        final Reminder task = taskFromCursor(c);
                        // Marks the row done and records all of its snoozes as taken. The value in
                        // the cursor's first column is used as the row key in the sync URI.
                        if (isSkipRepeat) {
                            final ContentValues values = new ContentValues();
                            values.put("_upd_dt", System.currentTimeMillis());
                            values.put("_st", "1");
                            values.put("_sn_tacked", task.getSnoozeCount());
                            app.getContentResolver().update(Uri.withAppendedPath(AppContProvider.TASK_SYNC_URI, "" + c.getInt(0)),
                                    values, null, null);
                            // Untimed tasks have their row updated but get no alarm or
                            // notification handling.
                            if (task.getNoTime() != 1) {
                                receiver.applyAlarm(app.getApplicationContext(), task, false);
                                // These setters only touch the in-memory copy; the stored row was
                                // already updated just above.
                                task.setDoneState(1);
                                task.setSnoozesTaken(0);
                                app.cancelNotification(task.getTaskId());
                            }
                        } else if (isReschedule) {
                            final ContentValues values = new ContentValues();
                            values.put("_upd_dt", System.currentTimeMillis());
                            values.put("_st", "0");
                            // rescheduleTask resets the task to open, schedules its alarm, and
                            // returns the missed snooze count, which is stored as _sn_tacked.
                            values.put("_sn_tacked", rescheduleTask(app.getApplicationContext(), receiver, task));
                            app.getContentResolver().update(Uri.withAppendedPath(AppContProvider.TASK_SYNC_URI, "" + c.getInt(0)),
                                    values, null, null);
                        } else if (type == -6) {
                            // applyAlarm is called before the due time moves, so it still sees the
                            // old time. The new time is then computed with postPoned false and
                            // written through setAlarmTime, which zeroes _sn_tacked when the time
                            // is in the future.
                            if (task.getNoTime() != 1) {
                                receiver.applyAlarm(app.getApplicationContext(), task, false);
                            }
                            final Long alarmTime = nextTimeFromRule(task.getDueTime(), task.getRepeatDays());
                            setAlarmTime(app.getApplicationContext(), task.getTaskId(), alarmTime);
                            if (task.getNoTime() != 1) {
                                task.setDueTime(alarmTime);
                                receiver.processAlarm(app.getApplicationContext(), task);
                                app.cancelNotification(task.getTaskId());
                            }
                        } else {
                            // Deletion branch for the other types. The notification is cancelled
                            // only when the task had a due time that has already passed.
                            app.getContentResolver().delete(Uri.withAppendedPath(AppContProvider.TASK_SYNC_URI, "" + c.getInt(0)), null, null);
                            if (task.getDueTime() != 0 && task.getDueTime() <= System.currentTimeMillis()) {
                                app.cancelNotification(task.getTaskId());
                            }
                        }
                        c.moveToNext();
                    }
                    // Runs once after the loop, and only when at least one row matched.
                    receiver.updateBootReceiverState(app.getApplicationContext());
                }
            }
        } catch (Exception e) {
            c.close();
        } finally {
            if (c != null) {
                c.close();
            }
        }
        // after the non-repeating tasks, the repeating ones are moved on as well
        if (type == 6) {
            // The count from the -6 pass is dropped, so for type 6 the result counts only the
            // non-repeating rows.
            updateAlarmsForAction(type * -1, where);
        }
        return result;
    }

    /**
     * SQL fragment for open, timed tasks with their alarm on, a snooze period set and snoozes
     * left. For example, _sn_cnt 3 and _sn_tacked 1 leave 2, so the row matches.
     */
    static String pendingNotifyCondition() {
        return "(IFNULL(_is_ntime,0)=0 AND _alrm_t!=0 AND _st=0 AND _alarm=1 AND _sn_pr!=0 AND (_sn_cnt-_sn_tacked)>0)";
    }


    /**
     * Open, top-level (no parent), timed tasks with their alarm on. IFNULL makes a null parent or
     * null no-time flag count as 0.
     */
    static String activeAlarmCondition() {
        return "_st=0 and  IFNULL(_prnt,0)=0 and  IFNULL(_is_ntime,0)=0 and _alarm=1";
    }

    /**
     * Matches active alarms at or after dt, plus earlier ones that carry a repeat rule. With
     * dt=1000, a task at 900 matches only if _rept is non-empty, and a task with _alrm_t 0 never
     * matches the second part.
     */
    static String dueTasksCondition(final long dt) {
        return "(" + activeAlarmCondition() + " ) and ((_alrm_t >= " + dt
                + ") or (_alrm_t !=0 and _alrm_t < " + dt + " and   IFNULL(_rept,'') !=''))";
    }

    /**
     * Sets the task open, decides its snoozes-taken value, schedules it through processAlarm, and
     * returns the snoozes to store as missed. A recurring task already past due with no repeat
     * days is marked as having used all its snoozes. A recurring past task with repeat days is
     * moved to nextAlarmTime. A recurring future task gets 0. A non-recurring task returns its
     * current snoozes taken unchanged.
     */
    static int rescheduleTask(Context c, AlarmReceiver receiver, Reminder t) {
        int missed = 0;
        t.setDoneState(0);
        // Read before any branch changes it; only the non-recurring path returns it.
        final int snoozeMissed = t.getSnoozesTaken();
        if (t.isRecurring()){
            if (t.getDueTime() < System.currentTimeMillis()) {
                if (!t.hasRepeatDays()) {
                    t.setSnoozesTaken(t.getSnoozeCount());
                    missed = t.getSnoozeCount();
                } else {
                    t.setDueTime(nextAlarmTime(t.getDueTime(), t.getRepeatDays()));
                    t.setSnoozesTaken(0);
                }
            } else {
                t.setSnoozesTaken(0);
            }
        } else {
            missed = snoozeMissed;
        }
        receiver.processAlarm(c, t);
        return missed;
    }

    /**
     * Adds one interval to time. If that lands in the future, or pressCnt+duration is 0, it is
     * returned at once. Otherwise up to duration-pressCnt more steps are added until the time
     * passes now. For example, time=now-50min, interval 30, pressCnt 0, duration 3 gives
     * now-20min, then one step to now+10min. If the step budget runs out first, a past time is
     * returned.
     */
    public static long nextIntervalTime(long time, int intervalMin, int pressCnt, int duration) {
        final Calendar c = Calendar.getInstance();
        c.setTimeInMillis(time);
        c.add(Calendar.MINUTE, intervalMin);
        if (pressCnt+duration == 0 || c.getTimeInMillis() > System.currentTimeMillis()) {
            return c.getTimeInMillis();
        }
        int cnt = duration - pressCnt;
        if (pressCnt > 1){
            // Integer division: interval 30 with pressCnt 4 steps by 7 minutes.
            intervalMin = intervalMin/pressCnt;
        }
        while ((cnt--) > 0 && c.getTimeInMillis() <= System.currentTimeMillis()) {
            c.add(Calendar.MINUTE, intervalMin);
        }
        return c.getTimeInMillis();
    }

    /**
     * If the time CalendarUtils gives for today's weekday at this time is not before now, it is
     * returned, including when it equals now. Otherwise the rule decides, with postPoned false.
     */
    public static long nextAlarmTime(long time, String daysRul) {
        int day = CalendarUtils.getDayOfWeek(System.currentTimeMillis());
        final long dayTime = CalendarUtils.weekdayAtTime(day, time);
        if (dayTime - System.currentTimeMillis() < 0) {
            return (nextTimeFromRule(time, daysRul, false));
        }
        return dayTime;
    }

    public static long nextTimeFromRule(long time, String daysRul, boolean postPoned) {
        // Trimming happens only on this branch; nextWeeklyTime trims its own input.
        if (daysRul.startsWith("_")) {
            return nextTimeFromRuleFlagged(time, daysRul.trim(), postPoned);
        }
        return nextWeeklyTime(time, daysRul);
    }

    /**
     * Takes the candidate weekday time from nextDayTime and adds whole weeks until it is after
     * both now and the original time. The result is therefore always strictly later than both.
     */
    static long nextWeeklyTime(long time, String daysRul) {
        final long result = nextDayTime(time, daysRul.trim());
        final Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(result);
        long firedTime = result;
        final long now = System.currentTimeMillis();
        while (firedTime <= now) {
            calendar.add(Calendar.DAY_OF_WEEK, 7);
            firedTime = calendar.getTimeInMillis();
        }
        while (firedTime <= time) {
            calendar.add(Calendar.DAY_OF_WEEK, 7);
            firedTime = calendar.getTimeInMillis();
        }
        return firedTime;
    }

    /**
     * Treats each digit in the rule as a weekday number compared with CalendarUtils.getDayOfWeek.
     * A single digit not before today is used directly. Otherwise the search starts after cDay,
     * wraps from 1, and the first digit found wins. For example, rule "25" with today 4 and a past
     * dateTime scans 5 and returns weekday 5. Rule "2" returns weekday 2, which may lie in the
     * past; nextWeeklyTime then adds weeks.
     */
    private static long nextDayTime(long dateTime, String daysRul) {
        int today = CalendarUtils.getDayOfWeek(System.currentTimeMillis());

        if (daysRul.length() == 1 && Integer.valueOf(daysRul) >= today) {
            return CalendarUtils.weekdayAtTime(Integer.valueOf(daysRul), dateTime);
        }
        // A future dateTime anchors the search on its own weekday, so the next match comes after
        // that day rather than after today.
        int cDay = dateTime >= System.currentTimeMillis() ? CalendarUtils.getDayOfWeek(dateTime) : today;
        for (int i = cDay + 1; i < 8; i++) {
            if (daysRul.contains(i + "")) {
                return CalendarUtils.weekdayAtTime(i, dateTime);
            }
        }
        for (int i = 1; i <= cDay; i++) {
            if (daysRul.contains(i + "")) {
                return CalendarUtils.weekdayAtTime(i, dateTime);
            }
        }
        // Reached only when the rule contains none of the digits 1 to 7; the first character is
        // then used as the weekday.
        daysRul = daysRul.substring(0, 1);
        return CalendarUtils.weekdayAtTime(Integer.valueOf(daysRul), dateTime);
    }

    public static long nextTimeFromRuleFlagged(long time, String rul, boolean postPoned) {

        // nextRepeatTime reads the pair's first entry as the unit and its second as the count.
        return nextRepeatTime(time, PlannerUtils.parseCountPair(rul), postPoned);
    }

    /**
     * Computes the next future time for a recurring reminder from a parsed (unit, count) pair.
     * Units:
     * <pre>
     * 1 -> years
     * 2 -> months
     * 3 -> weeks
     * 4 -> days
     * 5 -> hours
     * 6 -> minutes
     * </pre>
     */
    private static long nextRepeatTime(long dt, int[] cntPair, boolean postPoned) {
        // The Calendar is always reset to dt before stepping, so the result is a whole number of
        // steps from dt.
        final Calendar c = Calendar.getInstance();
        switch (cntPair[0]) {
            // Cases 1 to 4 step at least once from dt and return the first time strictly after
            // now. Steps accumulate on one Calendar, so a month step from Jan 31 clamps to the end
            // of February and later steps keep that shorter day.
            case 1:
                c.setTimeInMillis(dt);
                while (true) {
                    c.add(Calendar.YEAR, cntPair[1]);
                    if (c.getTimeInMillis() > System.currentTimeMillis())
                        return c.getTimeInMillis();
                }
            case 2:
                c.setTimeInMillis(dt);
                while (true) {
                    c.add(Calendar.MONTH, cntPair[1]);
                    if (c.getTimeInMillis() > System.currentTimeMillis())
                        return c.getTimeInMillis();
                }
            case 3:
                c.setTimeInMillis(dt);
                while (true) {
                    c.add(Calendar.WEEK_OF_YEAR, cntPair[1]);
                    if (c.getTimeInMillis() > System.currentTimeMillis())
                        return c.getTimeInMillis();
                }
            case 4:
                c.setTimeInMillis(dt);
                while (true) {
                    c.add(Calendar.DAY_OF_YEAR, cntPair[1]);
                    if (c.getTimeInMillis() > System.currentTimeMillis())
                        return c.getTimeInMillis();
                }
            case 6:
                // With pressCnt and duration both 0, nextIntervalTime returns dt plus one interval
                // at once. For example, dt=now-25min and count 10 give now-15, then now-5, then
                // now+5min.
                c.setTimeInMillis(nextIntervalTime(dt, cntPair[1], 0, 0));
                while (c.getTimeInMillis() <= System.currentTimeMillis()) {
                    c.add(Calendar.MINUTE, cntPair[1]);
                }
                // Keeps the result after dt as well as after now.
                while (c.getTimeInMillis() <= dt) {
                    c.add(Calendar.MINUTE, cntPair[1]);
                }
                return c.getTimeInMillis();
            default:
                c.setTimeInMillis(dt);
                final int x = HOURS_PER_UNIT[cntPair[0] - 1];
                // Only unit 5 (x=1) gets here. Without postponement, count hours are added before
                // the loops; with postponement, the first step happens inside the loops.
                if(x!=1 || !postPoned) {
                    c.add(Calendar.HOUR, cntPair[1] * x);
                }
                while (c.getTimeInMillis() <= System.currentTimeMillis()) {
                    // A postponed hourly rule moves in steps of one day, because x>1 is false and
                    // one is added. For example, postPoned with dt=now-3h and count 2 gives
                    // now+21h. Not postponed, dt+2h=now-1h, then one more 2h step gives now+1h.
                    if (x == 1 && !postPoned) {
                        c.add(Calendar.HOUR, cntPair[1] * x);
                    } else {
                        c.add(Calendar.DAY_OF_WEEK, x > 1 ? x / 24 : x);
                    }
                }
                while (c.getTimeInMillis() <= dt) {
                    if (x == 1 && !postPoned) {
                        c.add(Calendar.HOUR, cntPair[1] * x);
                    } else {
                        c.add(Calendar.DAY_OF_WEEK, x > 1 ? x / 24 : x);
                    }
                }

        }
        // Only the default branch reaches this point; every other case returns from inside its own
        // loop.
        return c.getTimeInMillis();
    }

    /**
     * In plain mode the text is the CalendarUtils time, a bullet, then either a relative span (for
     * today) or an abbreviated weekday and date. HTML mode skips the today check and always shows
     * the date, adding the time in grey italics when showDay is set. A plain today result returns
     * early, and fmt turns its bullet into a line break. Other results get PlannerUtils' relative
     * date after a line break (fmt) or a bullet.
     */
    static String formatAlarmDateTime(Context context, long dateMillis, boolean html, boolean showDay, boolean fmt) {
        String dueDt = (html ? "" : CalendarUtils.formatDateTime(dateMillis) + " \u2022 ") +
                (!html && DateUtils.isToday(dateMillis) ? DateUtils.getRelativeTimeSpanString(dateMillis, System.currentTimeMillis(), DateUtils.SECOND_IN_MILLIS) + " " : DateUtils.formatDateTime(context, dateMillis,
                        DateUtils.FORMAT_SHOW_WEEKDAY
                                | DateUtils.FORMAT_SHOW_DATE
                                | DateUtils.FORMAT_ABBREV_WEEKDAY
                                | DateUtils.FORMAT_ABBREV_MONTH));
        // The space is appended even when the HTML part is empty.
        dueDt += " " + (html && showDay ? "<i><font color='#7f7f7f'> " + CalendarUtils.formatDateTime(dateMillis) + "</font></i>" : "");
        if (!html && DateUtils.isToday(dateMillis)) {
            if (fmt) {
                try {
                    dueDt = dueDt.replace(" \u2022 ","\n");
                } catch (Exception e) {
                    //
                }
            }
            return dueDt;
        }
        // Not reached for today in plain mode, so today's text never gets the second relative
        // part.
        dueDt += (fmt ? "\n" : " \u2022 ") + PlannerUtils.getRelativeDateText(context, dateMillis, System.currentTimeMillis());
        return dueDt;
    }

    /**
     * Reads the row the cursor is positioned on, looking columns up by name, so the projection
     * must include every column named here. A null description stays null; any other description
     * is trimmed.
     */
    static Reminder taskFromCursor(Cursor c) {
        String desc = c.getString(c.getColumnIndex("description"));
        desc = desc != null ? desc.trim() : null;
        final Reminder task = new Reminder(c.getInt(c.getColumnIndex("_id")),
                                c.getInt(c.getColumnIndex("category")),
                                c.getString(c.getColumnIndex("summary")),
                                c.getInt(c.getColumnIndex("_st")),
                                c.getInt(c.getColumnIndex("_alarm")),
                                c.getString(c.getColumnIndex("_ton")),
                                c.getLong(c.getColumnIndex("_alrm_t")),
                                c.getString(c.getColumnIndex("_rept")),
                                c.getInt(c.getColumnIndex("_prnt")),
                                c.getInt(c.getColumnIndex("_is_ntime")),
                                c.getLong(c.getColumnIndex("_upd_dt")),
                                c.getString(c.getColumnIndex("_sync_id")),
                                c.getInt(c.getColumnIndex("_sn_pr")),
                                c.getInt(c.getColumnIndex("_sn_cnt")),
                                c.getInt(c.getColumnIndex("_sn_tacked")),
                                desc);
        // Created time is not a constructor argument and is set separately.
        task.setCreatedTime(c.getLong(c.getColumnIndex("_dt")));
        return task;
    }

    /**
     * Yes runs handleAction with the given action and selection; No only dismisses. A non-null
     * spannable message takes precedence over the plain text. Back or an outside touch cancels
     * without acting.
     */
    static void showConfirmDialog(final Activity activity, final DoneCallback onDone, final int action, final SpannableString spannableHtml, final String text, final String tag) {
        final AlertDialog.Builder btnBuilder = new AlertDialog.Builder(activity);
        btnBuilder.setCancelable(true);
        btnBuilder.setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.dismiss();
            }
        });
        btnBuilder.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialogInterface, int i) {
                handleAction(activity, onDone, action, tag);
            }
        });
        if (spannableHtml !=null) {
            btnBuilder.setMessage(spannableHtml);
        } else {
            btnBuilder.setMessage(text);
        }
        final AlertDialog dialog = btnBuilder.create();
        dialog.setCanceledOnTouchOutside(true);
        dialog.show();
    }

    /**
     * Any exception from the app's cancel call is dropped, so the dialog handlers that call this
     * always run to the end.
     */
    private static void cancelNotification(int id) {
        try {
            SmPlanApp.getInstance().cancelNotification(id);
        } catch (Exception e) {
            // ignore
        }
    }

    /**
     * The tag string is used as a SQL selection. Actions 2 and 3 log synced rows, touch the
     * affected categories, then delete every matching row and show a toast when the delete reports
     * back. onDone is not called for these actions.
     */
    private static void handleAction(final Context context, final DoneCallback onDone, final int action, final String tag) {
        final SmPlanApp app = SmPlanApp.getInstance();
        if (action == 3 || action == 2) {
            deleteSyncedTags(app.getApplicationContext(), tag);
            clearSyncMarks(app.getApplicationContext(), tag);
            new DataQueryHandler(app.getApplicationContext(), new DataQueryHandler.ResultListener() {
                @Override
                public void onResult(final int result) {
                    showActionToast(context, action);
                }
            }).delete(AppContProvider.TASK_SYNC_URI, tag, null);
        } else {
            handleTaskAction(context, action, tag, onDone);
        }
    }

    /**
     * Rebuilds the deletion log for synced tasks that match the condition. Old log rows for them
     * are removed first, and then each matching row with a non-empty _sync_id gets a fresh log row
     * through replaceTags. A null or blank condition skips the first delete and logs every synced
     * task.
     */
    private static void deleteSyncedTags(final Context c, String condition) {
        if (condition != null && condition.trim().length() > 0) {
            c.getContentResolver().delete(AppContProvider.DEL_TASK_LOG_URI, "_tl_id in (select _id from todo where IFNULL(_sync_id,'') !='' AND " + condition + ")", null);
        }
        // For example, condition "category=2" becomes "category=2 and IFNULL(_sync_id,'') !=''".
        final String clause = condition != null && condition.trim().length() > 0 ? condition + " and IFNULL(_sync_id,'') !=''" : "IFNULL(_sync_id,'') !=''";
        new DataQueryHandler(c, new DataQueryHandler.QueryListener() {
            @Override
            public void onCursorLoaded(Cursor cursor) {
                try {
                    if (cursor != null && cursor.moveToFirst()) {
                        while (!cursor.isAfterLast()) {
                            // Column 0 is _id and column 1 is _sync_id, following the projection
                            // in the query below.
                            replaceTags(c, cursor.getInt(0), cursor.getString(1));
                            cursor.moveToNext();
                        }
                    }
                } finally {
                    if (cursor != null) {
                        cursor.close();
                    }
                }

            }
        }).query(AppContProvider.BASE_URI, new String[]{"_id", "_sync_id"}, clause, null, null);
    }

    /**
     * Uses the absolute id, like insertTask, and leaves _upd_dt unchanged.
     */
    static void setSnoozeCount(Context c, int taskId, int snoozed) {
        final Uri taskLoc = Uri.withAppendedPath(AppContProvider.BASE_URI, "" + Math.abs(taskId));
        final ContentValues values = new ContentValues();
        values.put("_sn_tacked", snoozed);
        c.getContentResolver().update(taskLoc, values, null, null);
    }

    /**
     * Writes state, snoozes taken and the update time in one synchronous update. Unlike
     * setSnoozeCount, the id is used as given.
     */
    private static void updateTaskState(Context c, int taskId,  int state, int snoozeCount) {
        final Uri taskLoc = Uri.withAppendedPath(AppContProvider.BASE_URI, "" + taskId);
        final ContentValues values = new ContentValues();
        values.put("_upd_dt", System.currentTimeMillis());
        values.put("_st", state);
        values.put("_sn_tacked", snoozeCount);
        c.getContentResolver().update(taskLoc, values, null, null);
    }

    /**
     * Snoozes taken are reset only when the new time lies in the future. A past time keeps the old
     * count.
     */
    private static void setAlarmTime(Context c, int taskId, Long alarmTime) {
        final Uri taskLoc = Uri.withAppendedPath(AppContProvider.BASE_URI, "" + taskId);
        final ContentValues values = new ContentValues();
        values.put("_alrm_t", alarmTime);
        values.put("_upd_dt", System.currentTimeMillis());
        if (alarmTime > System.currentTimeMillis()) {
            values.put("_sn_tacked", 0);
        }
        c.getContentResolver().update(taskLoc, values, null, null);
    }

    private static void handleTaskAction(final Context context, final int action, final String tag, final DoneCallback onDone) {
        final SmPlanApp app = SmPlanApp.getInstance();

        // These actions record sync deletions before ResultTask runs.
        if (action == 1
                || action == 4
                || action == 0
                || action == 9
                || action == 5) {
            deleteSyncedTags(app.getApplicationContext(), tag);
        }

        // Runs after the ResultTask finishes. The remaining rows are handled first, then the toast
        // appears, then onDone is called.
        ResultTask.ResultListener listener = new ResultTask.ResultListener() {
            @Override
            public void onResult(Integer result) {

                removeTasksByCondition(app.getApplicationContext(), action, tag);
                showActionToast(context, action);
                if (onDone != null) {
                    onDone.onDone();
                }
            }
        };
        // THREAD_POOL_EXECUTOR lets this task run alongside other AsyncTasks instead of queuing on
        // the default serial executor.
        new ResultTask(listener, tag).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Integer[]{action});
    }

    /**
     * Handles the rows without a working alarm (no alarm time, untimed, or alarm off), which are
     * exactly the rows updateAlarmsForAction filters out for types other than 6 and -6. For
     * example, tag "category=2" with action 6 becomes "category=2 and IFNULL(_rept,'')='' and
     * (_alrm_t=0 OR _is_ntime=1 OR _alarm=0  )". Actions not listed in the switch only get
     * clearSyncMarks.
     */
    private static void removeTasksByCondition(Context c, int action, String tag) {
        clearSyncMarks(c, tag);
        String taskClause = (tag != null && !tag.isEmpty() ? tag + (action == 6 ? " and IFNULL(_rept,'')=''" : "") + " and (" : "(")
                + "_alrm_t=0 OR _is_ntime=1 OR _alarm=0  )";
        switch (action) {
            case 0:
            case 1:
            case 4:
            case 5:
            case 9:
                new DataQueryHandler(c).delete(AppContProvider.TASK_SYNC_URI, taskClause, null);
            break;
            case 6:
            case 7:
            case 8:
                ContentValues values = new ContentValues();
                // Action 7 reopens rows; 6 and 8 mark them done.
                values.put("_st",  action == 7 ? "0" : "1");
                values.put("_upd_dt", System.currentTimeMillis());
                new DataQueryHandler(c).update(AppContProvider.TASK_SYNC_URI, values, taskClause, null);
            break;
        }
    }

    /**
     * A null or blank tag is ignored, so an existing log row is left in place.
     */
    public static void setTaskTags(final Context c, final int id, final String tag) {
        if (tag != null && tag.trim().length() > 0) {
            replaceTags(c, id, tag);
        }
    }

    static void replaceTags(Context c, int id, String tag) {
        // Delete-then-insert keeps at most one log row per task id.
        c.getContentResolver().delete(AppContProvider.DEL_TASK_LOG_URI, "_tl_id=" + id, null);
        c.getContentResolver().insert(AppContProvider.DEL_TASK_LOG_URI, toTagValues(id, tag));
    }

    /**
     * showDay is set when the rule starts with "_5" or "_6", which adds the grey time in HTML
     * mode. Newlines are turned into <br/> breaks before PlannerUtils builds the HTML text.
     * repeatDays must not be null.
     */
    static SpannableString formatAlarmText(Context context, final long nextTime, boolean html, String repeatDays, boolean fmt) {
        return new SpannableString(PlannerUtils.toHtmlText(nextTimeMessage(context, nextTime, html, repeatDays.startsWith("_5") || repeatDays.startsWith("_6"), fmt).replace(TextUtils.htmlEncode("\n"), "<br/>")));
    }

    private static void showActionToast(final Context c, final int action) {
        // Actions 6 and 8 show the done text with a checked box, 7 shows undone with an empty box,
        // and any other action shows deleted.
        PlannerUtils.showStyledToast(c, 0, c.getString(action != 6 && action != 8 ? (action != 7 ? R.string.task_deleted : R.string.task_undone) : R.string.task_done),
                action != 6 && action != 8 ? (action != 7 ? R.drawable.ic_menu_delete : R.drawable.ic_check_box_outline_blank_black_24dp) : R.drawable.ic_check_box_black_24dp, Toast.LENGTH_LONG);
    }

    /**
     * Marks the task as done and cancels its alarm.
     */
    public static void completeTask(final Context c, final int id) {
        final AlarmReceiver receiver = new AlarmReceiver();
        // Loaded synchronously on the calling thread before the alarm is cancelled.
        final Reminder task = getTask(c, id);
        receiver.cancelAlarm(c, task);

        final ContentValues values = new ContentValues();
        values.put("_st", "1");
        values.put("_upd_dt", System.currentTimeMillis());
        final DataQueryHandler query = new DataQueryHandler(c);
        // Only state and update time change; snoozes taken and the status bar are not touched
        // here.
        query.update(Uri.withAppendedPath(AppContProvider.BASE_URI, "" + id), values, null, null);
        PlannerUtils.showToast(c, R.string.task_done, R.drawable.ic_check_box_black_24dp, Toast.LENGTH_SHORT);
    }

    static void refreshTask(final Context c, final int id) {
        // The task is loaded asynchronously, and completeOrRepeat returns without acting when the
        // row is missing.
        loadTaskById(c, id, new TaskCallback() {
            @Override
            public void onTask(Reminder model) {
                completeOrRepeat(c, model);
            }
        });
    }

    public static long nextTimeFromRule(long dt, String repeatDays) {
        // Every caller in this class reaches nextTimeFromRule through this overload, so postPoned
        // is always false for them.
        return nextTimeFromRule(dt, repeatDays, false);
    }

    static Reminder getTask(Context c, int taskId) {
        // Returns null when no row has that id.
        return loadTask(c, Uri.withAppendedPath(AppContProvider.BASE_URI, "" + taskId));
    }

    static void refreshTaskAlarm(Context c, int taskId) {
        // The row must exist, because rescheduleRepeat calls methods on the loaded task.
        rescheduleRepeat(c, getTask(c, taskId), new AlarmReceiver());
    }

    static void markTaskUndone(Context c, int taskId) {
        // A missing row is ignored by reopenTask.
        reopenTask(c, getTask(c, taskId));
    }

    private static void reopenTask(Context c, Reminder task) {
        if (task == null) {
            return;
        }
        // rescheduleTask runs first, reopening the task and scheduling its alarm, and its missed
        // count becomes the stored _sn_tacked.
        updateTaskState(c, task.getTaskId(), 0, rescheduleTask(c, new AlarmReceiver(), task));
        refreshStatusBar();
    }

    /**
     * do complete or next repeat action
     */
    private static void completeOrRepeat(final Context c, final Reminder model) {
        int txtId;
        int drwResId;
        if (model == null) {
            return;
        }

        // No due time, or a null or empty rule, means a one-off task: it is marked done with all
        // snoozes recorded as taken.
        if (model.getDueTime() == 0 || model.getRepeatDays() == null || (model.getRepeatDays() != null && model.getRepeatDays().isEmpty())) {
            new AlarmReceiver().cancelAlarm(c, model);
            markTaskDone(c, model.getTaskId(), model.getSnoozeCount());
            txtId = R.string.task_done;
            drwResId = R.drawable.ic_check_box_black_24dp;
        } else if (!model.hasRepeatDays()) {
            return;
        } else {
            if (AppSettings.confirmRepeat) {
                // The dialog handles toast, refresh and notification itself, so the early return
                // avoids doing them twice.
                showRepeatDialog(c, new AlarmReceiver(), model);
                return;
            } else {
               final AlarmReceiver receiver = new AlarmReceiver();
               rescheduleRepeat(c, model, receiver);
                txtId = R.string.msg_task_repeat;
                drwResId = R.drawable.ic_repeat_black_24dp;
            }
        }

        // Shared tail for the done and repeat outcomes.
        PlannerUtils.showToast(c, txtId, drwResId, Toast.LENGTH_SHORT);

        refreshStatusBar();
        cancelNotification(model.getTaskId());
    }

    /**
     * Callers pass the task's snooze count, so a finished task records all of its snoozes as
     * taken.
     */
    static void markTaskDone(Context c, int taskId, int snoozesTaken) {
        final ContentValues values = new ContentValues();
        values.put("_upd_dt", System.currentTimeMillis());
        values.put("_st", 1);
        values.put("_sn_tacked", snoozesTaken);
        new DataQueryHandler(c).update(Uri.withAppendedPath(AppContProvider.BASE_URI, "" + taskId), values, null, null);
    }

    /**
     * Touches every category that holds a task matching the condition: the update time is set to
     * now and _c_min_upd is cleared. A null condition touches every category used by any task.
     */
    private static void clearSyncMarks(Context context, String condition) {
        final ContentValues clearValues = new ContentValues();
        clearValues.put("_c_upd_dt", System.currentTimeMillis());
        clearValues.putNull("_c_min_upd");
        new DataQueryHandler(context).update(AppContProvider.CAT_URI, clearValues, "_id in (select distinct category FROM todo" + (condition != null ? " WHERE " + condition : "") + ")", null);
    }

    /**
     * Exceptions from the app are swallowed, so a refresh never interrupts the caller.
     */
    private static void refreshStatusBar() {
        try {
            SmPlanApp.getInstance().refreshStatusBar(false);
        } catch (Exception e) {
            //
        }
    }

    private static void showRepeatDialog(final Context context, final AlarmReceiver receiver, final Reminder model) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setCancelable(true);

        // Computed once when the dialog is built, so the time shown in the message is the time Yes
        // schedules.
        final long nextTime = nextTimeFromRule(model.getDueTime(), model.getRepeatDays());
        builder.setNegativeButton(R.string.alert_no, new DialogInterface.OnClickListener() {
            public void onClick(final DialogInterface dialog, final int id) {
                receiver.cancelAlarm(context, model);
                // No ends the series: the alarm is cancelled and the task is marked done with all
                // snoozes taken.
                markTaskDone(context, model.getTaskId(), model.getSnoozeCount());
                PlannerUtils.showToast(context, R.string.task_done, R.drawable.ic_check_box_black_24dp, Toast.LENGTH_SHORT);
                refreshAlarms();
                cancelNotification(model.getTaskId());
            }
        });
        builder.setPositiveButton(R.string.alert_yes, new DialogInterface.OnClickListener() {
            public void onClick(final DialogInterface dialog, final int id) {
                rescheduleRepeatAt(context, model, receiver, nextTime);
                PlannerUtils.showToast(context, R.string.msg_task_repeat, R.drawable.ic_repeat_black_24dp, Toast.LENGTH_SHORT);
                refreshAlarms();
                cancelNotification(model.getTaskId());
            }
        });
        builder.setTitle(PlannerUtils.buildLabeledText(context.getString(R.string.keep_repeat) + " ?", ""));
        // HTML mode is used for untimed tasks, which leaves out the plain time prefix.
        builder.setMessage(formatAlarmText(context, nextTime, model.getNoTime() == 1, model.getRepeatDays(), true));
        final AlertDialog dialog = builder.create();
        dialog.setCanceledOnTouchOutside(true);
        dialog.show();
    }

    /**
     * The alarm is cancelled while the model still has its old due time. The new time is then
     * persisted before the model changes, and only then is the alarm scheduled, so the stored row
     * and the scheduled alarm use the same time.
     */
    private static void rescheduleRepeat(final Context c, final Reminder model, final AlarmReceiver receiver) {
        receiver.cancelAlarm(c, model);
        final Long alarmTime = nextTimeFromRule(model.getDueTime(), model.getRepeatDays());
        setAlarmTime(c, model.getTaskId(), alarmTime);
        model.setDueTime(alarmTime);
        receiver.processAlarm(c, model);
    }

    /**
     * Same sequence as rescheduleRepeat, but with a time the caller has already computed.
     */
    private static void rescheduleRepeatAt(final Context c, final Reminder model, final AlarmReceiver receiver, Long alarmTime) {
        receiver.cancelAlarm(c, model);
        setAlarmTime(c, model.getTaskId(), alarmTime);
        model.setDueTime(alarmTime);
        receiver.processAlarm(c, model);
    }

    /**
     * Prefixes the formatted time with the "next time at" label.
     */
    private static String nextTimeMessage(final Context c, final long dateMillis, boolean html, boolean showDay, boolean fmt) {
        return c.getString(R.string.msg_next_time_at) + " " + formatAlarmDateTime(c, dateMillis, html, showDay, fmt);
    }

    static void loadTaskFromUri(Context context, Uri uri, final TaskCallback callback) {
        new DataQueryHandler(context, new DataQueryHandler.QueryListener() {
            @Override
            public void onCursorLoaded(Cursor cursor) {
                // The cursor is closed in finally, even if the callback throws.
                try {
                    // A missing row is reported as null.
                    callback.onTask(cursor != null && cursor.moveToFirst() ? taskFromCursor(cursor) : null);
                } finally {
                    if (cursor != null) {
                        cursor.close();
                    }
                }
            }
        }).query(uri, DbSchema.TodoTable.columns, null, null, null);
    }

    /**
     * Always closes the cursor. A null or empty cursor gives null.
     */
    private static Reminder firstTask(final Cursor c) {
        try {
            return c != null && c.moveToFirst() ? taskFromCursor(c) : null;
        }  finally {
            if (c != null) {
                c.close();
            }
        }
    }

    private static ContentValues toTagValues(int id, String tag) {
        // Links a task id to the tag string, with the time of logging.
        final ContentValues values = new ContentValues();
        values.put("_tl_id", id);
        values.put("_ts_id", tag);
        values.put("_td_dt", System.currentTimeMillis());
        return values;
    }

    /**
     * One column per getter; summary must be non-null because it is trimmed.
     */
    public static ContentValues toContentValues(final Reminder model) {
        // Neither _id nor _dt is written here; insertTask adds the id, and updateTask takes it
        // from the URI.
        final ContentValues values = new ContentValues();
        values.put("category", model.getCategoryId());
        values.put("summary", model.getSummary().trim());
        values.put("description", model.getNotes());
        values.put("_alarm", model.getAlarmType());
        values.put("_ton", model.getToneUri());
        values.put("_alrm_t", model.getDueTime());
        values.put("_rept", model.getRepeatDays());
        values.put("_st", model.getDoneState());
        values.put("_is_ntime", model.getNoTime());
        values.put("_prnt", model.getParentId());
        values.put("_upd_dt", model.getUpdateTime());
        values.put("_sync_id", model.getSyncId());
        values.put("_sn_pr", model.getSnoozePeriod());
        values.put("_sn_cnt", model.getSnoozeCount());
        values.put("_sn_tacked", model.getSnoozesTaken());
        return values;
    }

    /**
     * A negative id gives the all-lists label and 0 the default-list label, both delivered at
     * once. A positive id triggers a lookup of _n, and the callback runs only if that row exists;
     * otherwise it is never called.
     */
    static void loadListName(final Context c, final int id, final NameCallback callback) {
        String name;
        if (id < 0) {
            name = c.getString(R.string.name_all_lists);
        } else if (id == 0) {
            name = c.getString(R.string.name_default_list);
        } else {
            new DataQueryHandler(c, new DataQueryHandler.QueryListener() {
                @Override
                public void onCursorLoaded(final Cursor cw) {
                    try {
                        if (cw != null && cw.moveToFirst()) {
                            callback.onResult(cw.getString(0));
                            return;
                        }
                    } finally {
                        if (cw != null) {
                            cw.close();
                        }
                    }
                }
            }).query(AppContProvider.REAL_CAT_URI, new String[]{"_n"},  "_id=?", new String[]{"" + id}, null);
            return;
        }
        callback.onResult(name);
    }

    /**
     * Builds a plain-text listing of matching tasks, sorted by alarm time, state and creation
     * time. When listName is set, a header shows the list name, the task count and the completed
     * count |rows - decr|; for example, 5 rows with decr 2 show 3. The callback still receives the
     * header when no rows match.
     */
    public static void buildListSummary(final Context cxt, String whereClause, final String listName, final int decr, final TextCallback callback) {
        DataQueryHandler query = new DataQueryHandler(SmPlanApp.getInstance(), new DataQueryHandler.QueryListener() {
            @Override
            public void onCursorLoaded(Cursor cursor) {

                final StringBuilder sb = new StringBuilder();
                int index = 0;
                String tasks = null;
                String completed = null;
                String noLabel = null;
                String yesLabel = null;

                if (listName != null) {
                    sb.append(cxt.getString(R.string.lbl_list_name).toUpperCase(Locale.getDefault()));
                    sb.append(" ");
                    sb.append(listName);
                    sb.append("\n");

                    tasks = cxt.getString(R.string.tasks).toUpperCase(Locale.getDefault());
                    // The completed label comes from R.string._5.
                    completed = cxt.getString(R.string._5).toUpperCase(Locale.getDefault());
                    yesLabel = cxt.getString(R.string.alert_yes);
                    noLabel = cxt.getString(R.string.alert_no);
                }
                try {
                    if (cursor != null && cursor.moveToFirst()) {
                        String noteLbl = cxt.getString(R.string.lbl_notes).toUpperCase(Locale.getDefault());
                        if (tasks !=null) {
                            sb.append(tasks);
                            sb.append(": ");
                            sb.append(cursor.getCount());
                            sb.append("\n");
                            sb.append(completed);
                            sb.append(": ");
                            sb.append(Math.abs(cursor.getCount() - decr));
                            sb.append("\n");
                        }
                        while (!cursor.isAfterLast()) {
                            // Without a header, the first entry has no separator above it.
                            if (index>0 || completed!=null) {
                                sb.append("________________ ");
                                sb.append("\n");
                            }
                            sb.append(++index);
                            sb.append("| ");
                            if (completed!=null) {
                                sb.append(completed);
                                sb.append(": ");
                                // Column 2 is _st following the projection: 0 shows the No label,
                                // anything else shows Yes.
                                sb.append(cursor.getInt(2) == 0 ? noLabel : yesLabel);
                            }
                            sb.append("\n");
                            sb.append(cursor.getString(0));
                            String desc = cursor.getString(1);
                            if (desc != null && !desc.isEmpty()) {
                                sb.append("\n");
                                sb.append(noteLbl);
                                sb.append("\n");
                                sb.append(desc);
                            }
                            sb.append("\n");
                            cursor.moveToNext();
                        }
                    }
                } finally {
                    if (cursor != null) {
                        cursor.close();
                    }
                }
                if (callback != null) {
                    callback.onText(sb.toString());
                }
            }
        });
        query.query(AppContProvider.BASE_URI, new String[] {"summary", "description", "_st"}, whereClause, null, "_alrm_t ASC,_st ASC,_dt ASC");
    }

    /**
     * Receives the finished summary text from buildListSummary.
     */
    interface TextCallback {
         void onText(String s);
    }

    /**
     * Receives a list name from loadListName.
     */
    interface NameCallback {
        void onResult(String text);
    }

    /**
     * Receives a loaded task, or null when the row is missing.
     */
    interface TaskCallback {
        void onTask(Reminder task);
    }

    public static Cursor queryAllRelated(Context c, Reminder task) {
        // An empty rule adds no extra filter.
        return queryRelatedTasks(c, task, "");
    }

    /**
     * Finds child rows whose parent is this task and whose alarm time equals its due time, ordered
     * by alarm time. The rule is appended as raw SQL. A null projection returns every column. The
     * caller owns the returned cursor and must close it.
     */
    public static Cursor queryRelatedTasks(final Context c, final Reminder task, String rul) {
        String where = "_prnt=? and _alrm_t=?";
        return c.getContentResolver().query(AppContProvider.BASE_URI, null , where + (rul != null && !rul.isEmpty() ? " and " + rul : ""),
                new String[]{task.getTaskId() + "", task.getDueTime() + ""}, "_alrm_t Asc");
     }

    /**
     * applyAlarm runs with the id negated. Afterwards the id is left positive, even if it started
     * out negative.
     */
    public static void suspendAlarm(Context c, final Reminder task, final AlarmReceiver receiver) {
        task.setTaskId(Math.abs(task.getTaskId()) * -1);
        receiver.applyAlarm(c, task, false);
        task.setTaskId(Math.abs(task.getTaskId()));
    }
}

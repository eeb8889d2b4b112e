package com.mg.smplan.sync;

import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;

import com.google.api.client.http.HttpResponseException;
import com.google.api.client.util.DateTime;
import com.google.api.services.tasks.model.Task;
import com.google.api.services.tasks.model.TaskList;
import com.mg.smplan.AlarmReceiver;
import com.mg.smplan.AppContProvider;
import com.mg.smplan.AppPreferences;
import com.mg.smplan.MainActivity;
import com.mg.smplan.TaskAlarms;
import com.mg.smplan.db.DbSchema;
import com.mg.smplan.model.Reminder;
import com.mg.smplan.model.StringUtils;
import com.mg.smplan.model.TimeOfDay;
import com.mg.smplan.model.TodoItem;
import com.mg.smplan.model.TodoList;

import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Two-way sync of the local lists and tasks with Google Tasks.
 * Sync states: getMinute() is the origin (1 local, 2 Google), getHour() the action
 * (1 insert, 2 update, 3 delete).
 */
public class TaskSync extends GoogleTasksBase {

    /**
     * Filled by loadDefaultList. Both stay null if that lookup fails, and the default list entry
     * is then built with a null name and sync id.
     */
    private String defaultListId = null;
    private String defaultListName = null;
    /**
     * Per-run guards. The same list or task can reach syncListTasks more than once because every
     * merge also runs a reverse pass, and these keep it from being applied twice.
     */
    private final List<String> syncedListIds = new ArrayList<String>();
    private final List<String> syncedTaskKeys = new ArrayList<String>();
    /**
     * Set when a request did not reach the server, so the deletion logs are kept for the next run.
     */
    private boolean networkError = false;
    /**
     * Holds the deleted-task log entries. findMatchingTask checks Google-origin tasks against
     * them.
     */
    private List<TodoItem> deletedTasks;

    private TaskSync(MainActivity context) {
        super(context);
    }

    public static void start(MainActivity activity) {
        new TaskSync(activity).execute();
    }

    /**
     * Gathers Google Tasks and local lists/tasks, merges them and pushes changes.
     */
    @Override
    protected void doInBackground() throws IOException {

        List<TodoList> remoteLists = fetchRemoteLists();
        // Must run before loadLocalLists, which builds the default list entry from defaultListId
        // and defaultListName.
        loadDefaultList();
        List<TodoList> localLists = loadLocalLists();

        try {
            // Both deletion logs join the local side as delete actions (hour 3). If this throws,
            // deletedTasks stays null and no deleted-task matching happens.
            localLists.addAll(loadDeletedLists());
            deletedTasks = loadDeletedTasks();
            HashSet<TodoList> temp = new HashSet<TodoList>(localLists);
            localLists.clear();
            localLists.addAll(temp);
            temp.clear();
        } catch (Exception ignored) {
        }

        try {
            HashSet<TodoList> temp = new HashSet<TodoList>(remoteLists);
            remoteLists.clear();
            remoteLists.addAll(temp);
            temp.clear();
        } catch (Exception ignored) {
        }

        // With remote lists present, they lead and a reverse pass adds local-only lists. With
        // none, every local list goes unmatched and becomes an insert (hour 1).
        List<TodoList> merged = (remoteLists.size() > 0) ? mergeLists(remoteLists, localLists, true) : mergeLists(localLists, remoteLists, false);
        try {
            HashSet<TodoList> temp = new HashSet<TodoList>(merged);
            merged.clear();
            merged.addAll(temp);
            temp.clear();
        } catch (Exception ignored) {
        }
        // pushChanges also clears both deletion logs, unless a request did not reach the server.
        pushChanges(merged);
        merged.clear();
        if (deletedTasks != null) {
            deletedTasks.clear();
        }

    }

    /**
     * Applies the merged list changes locally or to Google Tasks, syncs the tasks of each list
     * and then clears the deletion logs, unless a request did not reach the server.
     */
    private void pushChanges(List<TodoList> mergedLists) {

        for (TodoList list :
                mergedLists) {

            // The default list (local id 0 or sync id equal to defaultListId) and lists flagged expanded
            // skip the list-level step and go straight to their tasks.
            if (!list.isExpanded() && list.getLocalId() != 0 && !TextUtils.equals(defaultListId, list.getSyncId())) {
                // Minute 2 means the change came from Google and is written to the local database.
                if (list.getReminderTime().getMinute() == 2) {

                    switch (list.getReminderTime().getHour()) {
                        case 1: {
                            if (list.getLocalId() < 0) {
                                list.setLocalId(insertTaskList(list));
                            } else {
                                updateLocalList(list);
                            }
                            break;
                        }
                        case 2: {
                            if (list.getLocalId() > 0) {
                                // The local row is found by getLocalId(), which holds the list's
                                // local _id.
                                updateLocalList(list);
                            } else {
                                list.setLocalId(insertTaskList(list));
                            }
                            break;
                        }
                        default:
                            break;
                    }
                } else if (list.getReminderTime().getMinute() == 1) {

                    // On the first sync nothing exists remotely yet, so a local update is pushed
                    // as an insert.
                    if (firstSync && list.getReminderTime().getHour() == 2)
                        list.getReminderTime().setHour(1);

                    try {
                        switch (list.getReminderTime().getHour()) {

                            case 1: {
                                // An empty sync id means no remote list exists for it yet.
                                // createRemoteList fills the sync id from the value it gets back.
                                if (firstSync || list.getSyncId() == null || list.getSyncId().isEmpty()) {
                                    createRemoteList(new TaskList(), list);
                                } else {
                                    pushList(new TaskList(), list);
                                }
                                break;
                            }
                            case 2: {
                                if (list.getSyncId() != null && !list.getSyncId().isEmpty()) {
                                    pushList(new TaskList(), list);
                                }
                                break;
                            }

                            case 3: {
                                if (list.getSyncId() != null && !list.getSyncId().isEmpty()) {
                                    taskLists().delete(list.getSyncId()).execute();
                                }
                                break;
                            }

                            default:
                                break;
                        }
                    } catch (IOException e) {
                        // On an error this list's tasks are not synced in this run. On a network
                        // error, not a server's reply, the deletion logs below are kept.
                        if (!(e instanceof HttpResponseException))
                            networkError = true;
                        continue;
                    }
                } else {
                    continue;
                }
            }

            syncListTasks(list);

        }

        // Cleared only after every merged list has been handled.
        if (networkError)
            return;
        activityRef.get().getContentResolver().delete(AppContProvider.DEL_LIST_LOG_URI, null,
                null);
        activityRef.get().getContentResolver().delete(AppContProvider.DEL_TASK_LOG_URI, null,
                null);
    }

    /**
     * Reads the log of locally deleted tasks.
     */
    private List<TodoItem> loadDeletedTasks() {

        List<TodoItem> items = new ArrayList<TodoItem>();

        Cursor cursor = activityRef.get().getContentResolver().query(AppContProvider.DEL_TASK_LOG_URI, null, null,
                null, null);

        try {
            if (cursor != null && cursor.moveToFirst())
                while (!cursor.isAfterLast()) {

                    // Each entry becomes a local delete (hour 3, minute 1). _td_dt sits in the
                    // slot loadLocalTasks fills with _upd_dt, so findMatchingTask compares it as
                    // the update time.
                    TodoItem item = new TodoItem(cursor.getString(cursor.getColumnIndex("_ts_id")), null, 0, null, 0, cursor.getLong(cursor.getColumnIndex("_td_dt")), cursor.getLong(cursor.getColumnIndex("_tl_id")), new TimeOfDay(3, 1), null);
                    // Done makes an unmatched entry a delete (hour 3) in mergeTaskLists.
                    item.setDone(true);
                    items.add(item);
                    cursor.moveToNext();

                }
        } finally {
            if (cursor != null)
                cursor.close();
        }
        return items;
    }

    /**
     * Applies the merged task changes of a list locally or to Google Tasks, once per list and task.
     */
    private void syncListTasks(TodoList list) {
        // A list already synced in this run is skipped.
        if (syncedListIds.size() > 0 && syncedListIds.contains(list.getSyncId()))
            return;
        List<TodoItem> tasks = list.getItems();
        if (tasks != null && tasks.size() > 0)

            for (TodoItem t :
                    tasks) {
                if (!t.isArchived()) {
                    // The key joins summary, description, time, status, done flag and action hour.
                    // The same task with a different action is therefore not skipped.
                    if (syncedTaskKeys.size() > 0 && syncedTaskKeys.contains(t.getTitle() + t.getDescription() + t.getDueTime() + t.getStatus() + t.isDone() + t.getTime().getHour()))
                        continue;
                    // Google-origin change, applied to the local database.
                    if (t.getTime().getMinute() == 2) {
                        // A task the app already holds, which no local change matched, is
                        // found by its sync id.
                        if (t.getLocalId() == 0 && t.getSyncId() != null)
                            t.setLocalId(firstLong(AppContProvider.BASE_URI, "_id",
                                    "_sync_id=?", new String[]{t.getSyncId()}));
                        // A nonzero getLocalId() is the local row id, so the action follows
                        // whether the row exists: update if it does, insert if not.
                        if (t.getTime().getHour() == 1 && t.getLocalId() != 0)
                            t.getTime().setHour(2);
                        else if (t.getTime().getHour() == 2 && t.getLocalId() == 0)
                            t.getTime().setHour(1);
                        switch (t.getTime().getHour()) {

                            case 1: {

                                // Inserts only tasks that carry both a sync id (getSyncId()) and a
                                // summary (getTitle()).
                                if (t.getSyncId() != null && !t.getSyncId().isEmpty() && t.getTitle() != null && !t.getTitle().isEmpty()) {
                                    AlarmReceiver receiver = new AlarmReceiver();
                                    Reminder r = toReminder(list.getLocalId(), t);
                                    // Negative repeat types are stored as 0.
                                    if (r.getCategoryId() < 0)
                                        r.setCategoryId(0);
                                    Uri uri = activityRef.get().getContentResolver().insert(AppContProvider.TASK_SYNC_URI,
                                            TaskAlarms.toContentValues(r));
                                    int id = 0;
                                    // A null insert result leaves id 0, which later keeps
                                    // updateLocalSyncId from writing.
                                    if (uri != null)
                                        id = Integer.valueOf(uri.getLastPathSegment());
                                    r.setTaskId(id);
                                    // The new row id becomes getLocalId(), the key later local
                                    // updates of this task use.
                                    t.setLocalId(id);
                                    receiver.processAlarm(activityRef.get(), r);
                                }
                                break;
                            }
                            case 2: {

                                AlarmReceiver receiver = new AlarmReceiver();
                                // Without a local row id there is nothing to update.
                                if (t.getLocalId() > 0) {
                                    Reminder r = toReminder(list.getLocalId(), t);
                                    activityRef.get().getContentResolver().update(Uri.withAppendedPath
                                                    (AppContProvider.TASK_SYNC_URI, t.getLocalId() + ""),
                                            TaskAlarms.toContentValues(r), null, null);
                                    receiver.processAlarm(activityRef.get(), r);

                                }
                                break;

                            }
                            default:
                                break;
                        }
                    } else if (t.getTime().getMinute() == 1) {

                        // Local-origin change: it is an insert on the first sync or when there is
                        // no sync id yet, and an update otherwise.
                        if (t.getTime().getHour() == 1 && (!firstSync && t.getSyncId() != null && !t.getSyncId().isEmpty()))
                            t.getTime().setHour(2);
                        else if (t.getTime().getHour() == 2 && (firstSync || t.getSyncId() == null || t.getSyncId().isEmpty()))
                            t.getTime().setHour(1);

                        try {
                            switch (t.getTime().getHour()) {
                                case 1: {

                                    if (t.getTitle() != null && !t.getTitle().isEmpty()) {
                                        // Tasks without a summary are not pushed.
                                        pushTask(fillRemoteTask(new Task(), t), list, t);
                                    }
                                    break;
                                }
                                case 2: {

                                    Task remoteTask = fillRemoteTask(new Task(), t);
                                    // With no sync id, the update falls back to an insert.
                                    if (t.getSyncId() == null) {
                                        pushTask(remoteTask, list, t);
                                        break;
                                    }
                                    remoteTask.setId(t.getSyncId());
                                    Task task = tasks().update(list.getSyncId(), t.getSyncId(), remoteTask).execute();
                                    t.setSyncId(task.getId());
                                    t.setUpdateTime(task.getUpdated().getValue());
                                    // Writes the returned sync id and update time back to the
                                    // local row at getLocalId().
                                    updateLocalSyncId(t.getLocalId(), t.getSyncId(), t.getUpdateTime());
                                    break;

                                }
                                case 3: {

                                    if (t.getSyncId() != null && list.getSyncId() != null)
                                        tasks().delete(list.getSyncId(), t.getSyncId()).execute();
                                    break;

                                }
                                default:
                                    break;
                            }
                        } catch (IOException e) {
                            // A failed push skips the key below, so the task is tried again if it
                            // comes up once more in this run. A network error keeps the logs.
                            if (!(e instanceof HttpResponseException))
                                networkError = true;
                            continue;
                        }
                    }
                }
                // Archived tasks are recorded as well.
                syncedTaskKeys.add(t.getTitle() + t.getDescription() + t.getDueTime() + t.getStatus() + t.isDone() + t.getTime().getHour());
            }
        // Recorded even when some task pushes failed.
        syncedListIds.add(list.getSyncId());
    }

    /**
     * Inserts a task into Google Tasks, then stores the returned id and update time locally.
     */
    private void pushTask(Task remoteTask, TodoList list, TodoItem t) throws
            IOException {
        // Sends nothing unless getTitle() of the built task and the list's sync id are both non-empty.
        if (!(remoteTask == null || remoteTask.getTitle() == null || remoteTask.getTitle().isEmpty() ||
                list.getSyncId() == null) && !list.getSyncId().isEmpty()) {
            Task task = tasks().insert(list.getSyncId(), remoteTask)
                    .execute();
            // The returned values become the task's sync id and update time, then go to the local
            // row.
            t.setSyncId(task.getId());
            t.setUpdateTime(task.getUpdated().getValue());
            updateLocalSyncId(t.getLocalId(), t.getSyncId(), t.getUpdateTime());
        }
    }

    /**
     * Updates a Google task list from the local list and stores the returned update time.
     */
    private void pushList(TaskList remoteList, TodoList list) throws IOException {
        // getSyncId() is used as the remote key here, as in createRemoteList and the delete in
        // pushChanges.
        remoteList.setId(list.getSyncId());
        remoteList.setTitle(list.getName());
        // The returned time replaces the list's update time before the local row is written.
        list.setUpdateTime(taskLists().update(list.getSyncId(), remoteList).execute().getUpdated().getValue());
        updateLocalList(list);
    }

    /**
     * Writes the Google task id and update time back to the local task row.
     */
    private void updateLocalSyncId(long taskId, String syncId, long updateTime) {
        // taskId is the local task row id (getLocalId()). At 0 or below there is no row, so
        // nothing is written.
        if (taskId > 0) {
            ContentValues val = new ContentValues();
            val.put("_upd_dt", updateTime);
            val.put("_sync_id", syncId);
            activityRef.get().getContentResolver().update(Uri.withAppendedPath(AppContProvider.TASK_SYNC_URI, taskId + ""),
                    val, null, null);
        }
    }

    /**
     * Updates the local list row with Google-Tasks related values.
     */
    private void updateLocalList(TodoList list) {
        // The row is chosen by getLocalId(), the local list _id.
        activityRef.get().getContentResolver().update(AppContProvider.LIST_SYNC_URI,
                listToValues(list), "_id=?",
                new String[]{list.getLocalId() + ""});
    }

    private List<TodoItem> mergeTasks(List<TodoItem> localTasks,
                                      List<TodoItem> googleTasks) {
        return mergeTaskLists(localTasks, googleTasks, true);
    }

    /**
     * Returns -1 when the list has no name or the insert yields no URI. The caller stores the
     * result as the list's local id.
     */
    private int insertTaskList(TodoList taskList) {
        Uri uri = null;
        int ID = -1;
        if (taskList.getName() != null && !taskList.getName().isEmpty()) {
            uri = activityRef.get().getContentResolver().insert(AppContProvider.LIST_SYNC_URI,
                    listToValues(taskList));
            if (uri != null)
                ID = Integer.valueOf(uri.getLastPathSegment());
        }
        return ID;
    }

    /**
     * Encodes local reminder fields as the prefix fillRemoteTask puts before the notes, and
     * toReminder reads them back in this order. Example: alarm at 09:30, alarm 1, repeat "135",
     * all others 0 gives marker + " 9 30 1 135 0 0 0 0 0 0 ".
     */
    private String encodeRepeat(String time, long timeInMillis, int alarm, int isAllDay,
                                int parent,
                                int snoozePriority, int snoozeCount, int snoozeTackedFrom) {
        // With no alarm time or an all-day task, this returns null and no prefix is written.
        if (timeInMillis != 0 && isAllDay != 1) {
            // A null repeat is written as "0", which toReminder reads back as no repeat.
            time = time == null ? "0" : time.trim();

            Calendar calendar = Calendar.getInstance();
            calendar.clear();
            calendar.setTimeInMillis(timeInMillis);

            // Hour and minute are taken in the default time zone, the same zone toReminder applies
            // them in.
            int hour = calendar.get(Calendar.HOUR_OF_DAY);
            int minute = calendar.get(Calendar.MINUTE);

            return marker + " " + hour + " " + minute + " " + alarm + " " + time + " " + isAllDay +
                    " " + parent + " " + snoozePriority + " " + snoozeCount + " " +
                    "" + snoozeTackedFrom + " " + 0 + " ";
        }

        return null;

    }

    /**
     * Splits task notes into the encoded reminder part (index 0) and the plain notes (index 1).
     */
    private String[] splitTitle(String title) {

        String[] toSplit = new String[2];
        StringBuilder cat = new StringBuilder();

        // The literal "null" is treated as empty notes.
        title = title == null || TextUtils.equals(title.toLowerCase(Locale.getDefault()), "null") ? "" : title;

        if (title.startsWith(marker)) {
            // Only the first 100 characters are scanned for fields. parts[0] is the marker itself.
            String[] parts = (title.length() > 100 ? title.substring(0, 100) : title).trim().split(" ");
            // Reads up to ten fields after the marker, the number encodeRepeat writes.
            int length = parts.length <= 10 ? parts.length - 1 : 10;
            for (int i = 1; i <= length; i++) {
                String p = parts[i].trim();
                cat.append(p);
                cat.append(" ");
            }

            cat = new StringBuilder(cat.toString().trim());

            // Removes every copy of the marker and of the field run. What remains is the plain
            // notes, with any leading spaces kept.
            title = title.replace(marker, "").replace(cat.toString(), "");

        }


        toSplit[0] = cat.toString();
        toSplit[1] = title;
        return toSplit;

    }

    /**
     * Builds a reminder from the task's encoded note and its time. Fields that cannot be read keep
     * their defaults.
     */
    private Reminder toReminder(long listId, TodoItem item) {

        int hour = 0;
        int minute = 0;
        int alarm = 0;
        int isAllDay = 0;
        int parent = 0;
        int snoozePriority = 0;
        int snoozeCount = 0;
        int snoozeTackedFrom = 0;
        String ringTone = null;
        String syncRepeat = null;
        String time = item.getNote();
        if (time != null && time.trim().length() > 0) {
            // fields in the order written by encodeRepeat; the first unreadable one and all after it stay unset
            try {
                // Removing the marker lets this read both the local prefix and the marker-less
                // field string from splitTitle.
                String[] parts = time.replace(marker, "").trim().split(" ");
                hour = Integer.valueOf(parts[0]);
                minute = Integer.valueOf(parts[1]);
                alarm = Integer.valueOf(parts[2]);
                // Both "null" and "0" mean no repeat.
                syncRepeat = !TextUtils.equals(parts[3], "null") && !TextUtils.equals(parts[3], "0") ?
                        parts[3].trim() : null;
                isAllDay = Integer.valueOf(parts[4]);
                parent = Integer.valueOf(parts[5]);
                snoozePriority = Integer.valueOf(parts[6]);
                snoozeCount = Integer.valueOf(parts[7]);
                snoozeTackedFrom = Integer.valueOf(parts[8]);
                // The default ringtone is used only when the tenth field reads "null" or "0". If
                // parsing stopped earlier, ringTone stays null.
                ringTone = !TextUtils.equals(parts[9], "null") && !TextUtils.equals(parts[9], "0") ? parts[9].trim() :
                        AppPreferences.getDefaultRingtone();
            } catch (Exception ignored) {
            }

        } else {
            // A task with no note is treated as all-day.
            isAllDay = 1;
        }
        long timeInMillis = item.getDueTime();
        if (timeInMillis != 0) {
            Calendar calendar = Calendar.getInstance();

            // All-day reminders fire at 23:59 of the task's day.
            if (isAllDay == 1) {
                hour = 23;
                minute = 59;
            }
            calendar.clear();
            calendar.setTimeInMillis(timeInMillis);
            // Keeps the date of getDueTime() and replaces the time of day with the decoded hour
            // and minute, with seconds zeroed. Example: a time at 14:10 with fields 9 30 becomes
            // the same day at 09:30:00.000.
            calendar.set(Calendar.HOUR_OF_DAY, hour);
            calendar.set(Calendar.MINUTE, minute);
            calendar.set(Calendar.SECOND, 0);
            calendar.set(Calendar.MILLISECOND, 0);
            timeInMillis = calendar.getTimeInMillis();

        }
        if (timeInMillis > 0 && syncRepeat != null && !syncRepeat.trim().isEmpty()) {
            // A digit-only repeat with a leading "_" is an interval key; otherwise it is a set of
            // weekdays. Anything with other characters drops the repeat.
            if (TextUtils.isDigitsOnly(syncRepeat.replace("_", "").trim())) {
                if (syncRepeat.startsWith("_"))
                    syncRepeat = buildRepeatKey(syncRepeat);
                else
                    syncRepeat = normalizeDays(syncRepeat);
            } else {
                syncRepeat = null;
            }
        }


        // Without a time, the alarm flag and the repeat are cleared.
        Reminder reminder = new Reminder((int) listId, item.getTitle(), item.getStatus(), timeInMillis <= 0 ? 0 : alarm,
                ringTone, timeInMillis, timeInMillis <= 0 ? null : syncRepeat, isAllDay,
                item.getUpdateTime(),
                item.getSyncId(), snoozePriority, snoozeCount, snoozeTackedFrom, item.getDescription());
        reminder.setParentId(parent);
        // The task id is the local row id held in getLocalId().
        reminder.setTaskId((int) item.getLocalId());
        reminder.setSyncId(item.getSyncId());

        return reminder;
    }

    private void loadDefaultList() {
        try {
            // "@default" addresses the account's default task list. On an IO error both default
            // fields stay null.
            TaskList list = activityRef.get().tasksService.tasklists()
                    .get("@default").execute();
            defaultListId = list.getId();
            defaultListName = list.getTitle();
        } catch (IOException ignored) {
        }
    }

    /**
     * Accepts "_" plus a day key of 1 to 6 plus a count of 1 to 60, and returns null otherwise.
     * Example: "_312" gives day key 3 and count 12, so "_312"; "_70" and "_30" both give null.
     */
    private String buildRepeatKey(String repeat) {
        if (repeat != null && !repeat.isEmpty()) {
            String key = null;
            try {
                String dayKey = repeat.replace("_", "").substring(0, 1);
                // The end index counts one leading "_" in the original string, so a second
                // underscore throws and the result is null.
                String dayCount = repeat.replace("_", "").substring(1, repeat.length() - 1);
                int DAY_KEY = Integer.valueOf(dayKey);
                int DAY_COUNT = Integer.valueOf(dayCount);
                if (!(DAY_KEY > 6 || DAY_KEY < 1) && DAY_COUNT <= 60) {
                    if (DAY_COUNT < 1) {
                        return key;
                    }
                    key = "_" + DAY_KEY + DAY_COUNT;
                }

            } catch (Exception ignored) {
            }
            return key;
        }
        return null;
    }

    /**
     * Newest _upd_dt among default-list tasks (category 0), used as the default list's update
     * time. Returns 0 when the cursor has no row.
     */
    private long maxUpdateTime() {
        return firstLong(AppContProvider.BASE_URI, "max(_upd_dt)", "category=0", null);
    }

    /**
     * The first column of the first row the query finds, 0 when it finds none.
     */
    private long firstLong(Uri uri, String column, String where, String[] args) {
        Cursor cursor = activityRef.get().getContentResolver().query(uri, new String[]{column},
                where, args, null);
        try {
            return cursor != null && cursor.moveToFirst() ? cursor.getLong(0) : 0;
        } finally {
            if (cursor != null)
                cursor.close();
        }
    }

    private List<TodoItem> loadLocalTasks(long category) {
        List<TodoItem> itemList = new ArrayList<TodoItem>();
        // Loads only tasks changed after lastSyncTime. category is the list's local _id, which is
        // 0 for the default list.
        Cursor cursor = activityRef.get().getContentResolver()
                .query(AppContProvider.BASE_URI, DbSchema.TodoTable.columns, "category=" +
                        category + " AND _upd_dt>" + lastSyncTime, null, null);

        String encodedRepeat;
        try {
            if (cursor != null && cursor.moveToFirst()) {
                while (!cursor.isAfterLast()) {
                    encodedRepeat = encodeRepeat(cursor.getString(cursor.getColumnIndex("_rept")),
                            cursor.getLong(cursor.getColumnIndex("_alrm_t")), cursor.getInt(cursor
                                    .getColumnIndex("_alarm")), cursor.getInt(cursor.getColumnIndex
                                    ("_is_ntime")),
                            cursor.getInt(cursor.getColumnIndex("_prnt")), cursor.getInt(cursor
                                    .getColumnIndex("_sn_pr")),
                            cursor.getInt(cursor.getColumnIndex("_sn_cnt")), cursor.getInt(cursor
                                    .getColumnIndex("_sn_tacked")));

                    String syncId = cursor.getString(cursor.getColumnIndex("_sync_id"));
                    // Rows with a sync id start with no action (hour 0). Rows without one are
                    // local inserts.
                    TimeOfDay timeOfDay = (syncId != null && !syncId.isEmpty()) ? new TimeOfDay(0, 1) : new
                            TimeOfDay(1, 1);

                    TodoItem item = new TodoItem(syncId, cursor.getString(cursor.getColumnIndex("summary")), cursor.getInt(cursor.getColumnIndex("_st")),
                            cursor.getString(cursor.getColumnIndex("description")),
                            cursor.getLong(cursor.getColumnIndex("_alrm_t")),
                            cursor.getLong(cursor.getColumnIndex("_upd_dt")), cursor.getLong(cursor.getColumnIndex("_id")), timeOfDay, encodedRepeat);

                    itemList.add(item);
                    cursor.moveToNext();
                }
            }
        } finally {
            if (cursor != null)
                cursor.close();
        }

        return itemList;
    }

    private List<TodoList> loadLocalLists() {
        List<TodoList> list = new ArrayList<TodoList>();
        // The default list comes first, with local id 0 and a local update action. Its update time is
        // the newest task change.
        list.add(new TodoList(defaultListId, defaultListName, maxUpdateTime(), 0, new TimeOfDay
                (2, 1)));

        Cursor cursor = activityRef.get().getContentResolver().query(AppContProvider
                .REAL_CAT_URI, null, null, null, null);

        try {
            if (cursor != null && cursor.moveToFirst())
                while (!cursor.isAfterLast()) {
                    // Other lists start with no action (hour 0), and the merge assigns one.
                    TodoList todoList = new TodoList(cursor.getString(cursor.getColumnIndex
                            ("_c_sync_id")), cursor.getString(cursor.getColumnIndex("_n")), cursor
                            .getLong(cursor.getColumnIndex
                                    ("_c_upd_dt")), cursor.getLong(cursor.getColumnIndex("_id")),
                            new TimeOfDay
                                    (0, 1));
                    list.add(todoList);
                    cursor.moveToNext();
                }
        } finally {
            if (cursor != null)
                cursor.close();
        }

        for (TodoList todoList :
                list) {
            todoList.setItems(loadLocalTasks(todoList.getLocalId()));
        }

        return list;
    }

    private List<TodoList> loadDeletedLists() {
        List<TodoList> list = new ArrayList<TodoList>();

        Cursor cursor = activityRef.get().getContentResolver().query(AppContProvider.DEL_LIST_LOG_URI,
                null, null,
                null, null);

        try {
            if (cursor != null && cursor.moveToFirst())
                while (!cursor.isAfterLast()) {
                    // Each deleted list becomes a local delete (hour 3), with _ll_id as its local id.
                    TodoList todoList = new TodoList(cursor.getString(cursor.getColumnIndex
                            ("_ls_id")), null, cursor.getLong(cursor.getColumnIndex("_ld_dt")),
                            cursor.getInt(cursor.getColumnIndex("_ll_id")), new TimeOfDay(3, 1));
                    list.add(todoList);
                    cursor.moveToNext();
                }
        } finally {
            if (cursor != null)
                cursor.close();
        }
        return list;

    }

    private List<TodoItem> fetchTasks(String list) throws IOException {
        List<Task> tasks = tasks().list(list)
                .setMaxResults((long) 700)
                .setShowCompleted(true).setShowDeleted(false).setShowHidden(false).execute().getItems();
        List<TodoItem> items = new ArrayList<TodoItem>();
        if (tasks != null)
            for (Task task : tasks) {
                // Entries with an empty getTitle() are skipped.
                if (task.getTitle() != null && !task.getTitle().isEmpty()) {
                    long timeInMillis = 0;
                    long updateTime = task.getUpdated() == null ? 0 : task.getUpdated().getValue();
                    // Outside the first sync, only tasks updated after lastSyncTime are kept, and
                    // tasks deleted here, which their deletion-log entry has to meet.
                    if (firstSync || updateTime > lastSyncTime || isDeletedHere(task.getId())) {
                        // The notes split into the encoded fields, kept as the note, and the plain
                        // text, kept as the description.
                        String[] title = splitTitle(task.getNotes());
                        // A null status or "needsAction" maps to 0, anything else to 1.
                        TodoItem item = new TodoItem(task.getId(), task.getTitle(), task.getStatus() == null || TextUtils.equals(task
                                .getStatus(), "needsAction") ? 0 : 1, title[1], task.getDue() ==
                                null ? timeInMillis : parseDateTime(task.getDue()), updateTime, new
                                TimeOfDay(0, 2), title[0]);
                        // Fetched tasks are not done, so an unmatched one becomes an insert, not a
                        // delete.
                        item.setDone(false);
                        items.add(item);
                    }
                }
            }
        return items;
    }

    /**
     * Whether the log of locally deleted tasks holds this sync id.
     */
    private boolean isDeletedHere(String syncId) {
        return firstLong(AppContProvider.DEL_TASK_LOG_URI, "count(*)", "_ts_id=?",
                new String[]{syncId}) > 0;
    }

    private List<TodoList> fetchRemoteLists() throws IOException {

        List<TaskList> lists = taskLists().list()
                .setMaxResults((long) 200)
                .execute().getItems();
        List<TodoList> taskLists = new ArrayList<TodoList>();
        if (lists != null)
            for (TaskList list : lists) {
                TodoList todoList = new TodoList(list.getId(), list.getTitle(), list.getUpdated() == null ? 0 :
                        list.getUpdated().getValue(), new TimeOfDay(0, 2));
                // Each remote list costs one more request for its tasks.
                todoList.setItems(fetchTasks(list.getId()));
                taskLists.add(todoList);
            }
        return taskLists;
    }

    /**
     * Returns the side of a matching pair whose change wins, with its action set, or null when
     * nothing matches.
     */
    private TodoItem findMatchingTask(TodoItem local,
                                      List<TodoItem> remotes) {

        // For a Google-origin task that has a deleted-log entry with the same sync id, the newer
        // one wins. A newer log entry becomes a local delete and is returned; otherwise the task
        // itself becomes a Google insert and is returned, so the device gets it back.
        if (deletedTasks != null && deletedTasks.size() > 0 && local.getTime().getMinute() == 2 && !local.isDone())
            for (int i = 0; i < deletedTasks.size(); i++) {
                TodoItem item = deletedTasks.get(i);
                if (!local.equals(item) && TextUtils.equals(item.getSyncId(), local.getSyncId())) {

                    deletedTasks.remove(i);
                    deletedTasks.add(i, item);
                    if (item.getUpdateTime() > local.getUpdateTime()) {

                        item.getTime().setMinute(1);
                        item.getTime().setHour(3);
                        return item;

                    } else {
                        local.getTime().setMinute(2);
                        local.getTime().setHour(1);
                        return local;
                    }
                }
            }

        if (remotes != null)
            for (int i = 0; i < remotes.size(); i++) {
                TodoItem item = remotes.get(i);

                // An object is never matched with itself.
                if (local.equals(item))
                    continue;

                remotes.remove(i);
                remotes.add(i, item);

                // Matches on sync id, or on summary and description compared ignoring blanks.
                if (TextUtils.equals(item.getSyncId(), local.getSyncId()) || (StringUtils.equalsIgnoreBlank(item.getTitle(), local.getTitle()) && StringUtils.equalsIgnoreBlank(item.getDescription(), local.getDescription()))) {
                    // A Google-origin match gives its sync id to the other side.
                    if (item.getTime().getMinute() == 2)
                        local.setSyncId(item.getSyncId());
                    // The side with the later getUpdateTime() wins. Done items become deletes.
                    if (item.getUpdateTime() > local.getUpdateTime()) {
                        item.getTime().setHour(item.isDone() ? 3 : 2);
                        return item;
                    } else if (item.getUpdateTime() < local.getUpdateTime()) {
                        local.getTime().setHour(local.isDone() ? 3 : 2);
                        // The winner takes the other item's getLocalId() when the other item
                        // is local: it is the local row id.
                        if (item.getTime().getMinute() == 1)
                            local.setLocalId(item.getLocalId());
                        return local;
                    } else {

                        // On equal times the pair is archived. mergeTaskLists then drops it, and
                        // syncListTasks skips archived tasks.
                        item.setArchived(true);

                        return item;

                    }
                }
            }
        return null;
    }

    /**
     * With deep set, a second pass with the sides swapped picks up tasks found only on the other
     * side. The same pair can come out of both passes.
     */
    private List<TodoItem> mergeTaskLists(List<TodoItem> localTasks,
                                          List<TodoItem> googleTasks, boolean deep) {

        List<TodoItem> newList = new ArrayList<TodoItem>();

        if (!((localTasks == null && googleTasks == null) || (localTasks != null && googleTasks !=
                null && localTasks.size() + googleTasks.size() < 0))) {
            if (googleTasks != null && googleTasks.size() > 0)
                for (int i = 0; i < googleTasks.size(); i++) {
                    TodoItem googleTask = googleTasks.get(i);
                    TodoItem match = findMatchingTask(googleTask, localTasks);
                    if (match != null && !match.isArchived()) {
                        newList.add(match);
                    } else if (match == null) {
                        // Unmatched tasks become inserts, or deletes when done.
                        googleTask.getTime().setHour(googleTask.isDone() ? 3 : 1);
                        googleTasks.remove(i);
                        googleTasks.add(i, googleTask);
                        newList.add(googleTask);
                    }
                }
            if (deep)
                newList.addAll(mergeTaskLists(googleTasks, localTasks, false));
        }
        return newList;
    }

    /**
     * Matches on name (ignoring blanks) or on sync id, and returns the newer side with its tasks
     * merged. Returns null when nothing matches.
     */
    private TodoList findMatchingList(TodoList googleList,
                                      List<TodoList> localLists) {

        for (int i = 0; i < localLists.size(); i++) {

            TodoList localList = localLists.get(i);
            if (StringUtils.equalsIgnoreBlank(localList.getName(), googleList.getName()) ||
                    TextUtils.equals(localList.getSyncId(), googleList.getSyncId())) {

                localLists.remove(i);
                localLists.add(i, localList);

                // The local list is newer, so it wins.
                if (localList.getUpdateTime() > googleList.getUpdateTime()) {
                    if (localList.getReminderTime().getMinute() == 2 && localList.getReminderTime().getHour() == 0 && localList.getReminderTime().getHour() != 3)
                        localList.getReminderTime().setHour(2);
                    localList = mergeListInfo(localList, googleList);
                    List<TodoItem> mergedItems = mergeTasks(localList.getItems(), googleList.getItems());
                    localList.setItems(mergedItems);
                    return localList;
                } else if (localList.getUpdateTime() >= googleList.getUpdateTime() && localList.getReminderTime().getHour() != 3) {
                    List<TodoItem> mergedItems = mergeTasks(localList.getItems(), googleList.getItems());
                    localList.setExpanded(true);
                    if (googleList.getReminderTime().getHour() != 3)
                        googleList.getReminderTime().setHour(2);
                    if (mergedItems != null && mergedItems.size() > 0) {
                        localList.setExpanded(false);
                        localList = mergeListInfo(localList, googleList);
                        localList.setItems(mergedItems);
                        localLists.remove(i);
                        localLists.add(i, localList);
                        return localList;
                    } else
                        return localList;
                } else {
                    // Otherwise the Google side wins and becomes an update, unless it is a delete.
                    if (googleList.getReminderTime().getHour() != 3)
                        googleList.getReminderTime().setHour(2);
                    googleList.setItems(mergeTasks(localList.getItems(), googleList.getItems()));
                    return mergeListInfo(googleList, localList);
                }
            }
        }
        return null;
    }

    /**
     * Copies the sync id when it is empty and the local id when it is negative.
     */
    private TodoList mergeListInfo(TodoList newerList, TodoList oldList) {
        if (TextUtils.isEmpty(newerList.getSyncId()))
            newerList.setSyncId(oldList.getSyncId());
        if (newerList.getLocalId() < 0)
            newerList.setLocalId(oldList.getLocalId());
        return newerList;
    }

    /**
     * Unmatched lists become inserts. With deep set, a reverse pass adds lists found only in
     * oldLists. Matches flagged expanded are left out.
     */
    private List<TodoList> mergeLists(List<TodoList> newLists, List<TodoList> oldLists, boolean
            deep) {

        List<TodoList> newList = new ArrayList<TodoList>();

        for (int i = 0; i < newLists.size(); i++) {
            TodoList googleList = newLists.get(i);
            TodoList match = findMatchingList(googleList, oldLists);
            if (match != null && !match.isExpanded()) {
                newList.add(match);
            } else if (match == null) {
                googleList.getReminderTime().setHour(1);
                // Its tasks have no match either, so they become inserts too.
                googleList.setItems(mergeTasks(null, googleList.getItems()));
                newLists.remove(i);
                newLists.add(i, googleList);
                newList.add(googleList);
            }
        }
        if (deep && newLists.size() > 0) {
            List<TodoList> mergedOld = mergeLists(oldLists, newLists, false);
            if (mergedOld.size() > 0)
                newList.addAll(mergedOld);
        }
        return newList;
    }

    private ContentValues listToValues(TodoList list) {
        ContentValues values = new ContentValues();
        // getName() goes to _n ("No name" when null) and getSyncId() to _c_sync_id, the columns
        // loadLocalLists reads back.
        values.put("_n", list.getName() == null ? "No name" : list.getName());
        values.put("_c_upd_dt", list.getUpdateTime());
        values.put("_c_sync_id", list.getSyncId());
        return values;
    }

    private void createRemoteList(TaskList
                                          remoteList, TodoList
                                          localList)
            throws IOException {

        // Only lists with a non-empty getName() are created remotely.
        if (localList.getName() != null && !localList.getName().isEmpty()) {
            remoteList.setTitle(localList.getName());
            TaskList remoteNewList = taskLists()
                    .insert(remoteList).execute();
            // The returned values become the list's sync id and update time, and then the local row
            // is updated.
            localList.setSyncId(remoteNewList.getId());
            localList.setUpdateTime(remoteNewList.getUpdated().getValue());
            updateLocalList(localList);
        }
    }

    /**
     * Keeps only the digits 1 to 7, cuts to seven characters, then sorts and removes repeats.
     * Example: "7311" gives "137"; "11111112" is cut to "1111111" and gives "1".
     */
    private String normalizeDays(String days) {
        String d = null;
        try {
            char[] daysArray = days.toCharArray();
            d = days;
            for (char day :
                    daysArray) {
                if (!"1234567".contains(String.valueOf(day))) {
                    d = d.replace(String.valueOf(day), "");
                }
            }
            d = d.length() > 7 ? d.substring(0, 7) : d;
            d = sortDigits(d);
        } catch (Exception e) {
            d = null;
        }
        return d;
    }

    /**
     * Each pass removes every copy of the smallest digit, so the output is ascending with no
     * repeats. Non-digit input throws, and the result is null.
     */
    private String sortDigits(String digits) {
        String sortedDigits = null;
        try {
            StringBuilder builder = new StringBuilder();
            while (digits.length() != 0) {
                char[] chars = digits.toCharArray();
                String smallest = String.valueOf(chars[0]);
                for (int i = 1; i < chars.length; i++) {
                    if (TextUtils.equals(String.valueOf(chars[i]), smallest))
                        digits = digits.replace(smallest, smallest);
                    else if (Integer.valueOf(String.valueOf(chars[i])) < Integer.valueOf(smallest)) {
                        smallest = String.valueOf(chars[i]);
                    }
                }
                digits = digits.replace(smallest, "");
                builder.append(smallest);
            }
            sortedDigits = builder.toString();
        } catch (Exception ignored) {
        }
        return sortedDigits;
    }

    /**
     * Parses the text form as local time. Text after the seconds, such as a fraction or an offset,
     * is ignored, so no zone offset is applied. On failure it returns 0.
     */
    private long parseDateTime(DateTime dateTime) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");

        long startDate;
        try {
            startDate = format.parse(dateTime + "").getTime();
        } catch (ParseException e) {
            startDate = 0;
        }

        return startDate;
    }

    private DateTime toDateTime(long dateTime) {
        // Sends the local wall-clock time written as UTC, so the date the server keeps is the
        // local date; 0 means no date.
        return dateTime == 0 ? null : new DateTime(dateTime + TimeZone.getDefault().getOffset(dateTime), 0);
    }

    private Task fillRemoteTask(Task
                                                        remoteTask, TodoItem localTask) {
        remoteTask.setTitle(localTask.getTitle());
        String notes = localTask.getDescription();
        notes = notes == null || TextUtils.equals(notes.toLowerCase(Locale.getDefault()), "null") ? "" : notes;
        // The encoded fields, if any, go first so that splitTitle finds the marker on the next fetch.
        notes = (localTask.getNote() == null ? "" : localTask.getNote()) + notes;
        remoteTask.setNotes(notes);
        remoteTask.setDue(toDateTime(localTask.getDueTime()));

        String taskStatus;
        // Status 0 maps to "needsAction" and anything else to "completed", the reverse of the
        // mapping in fetchTasks.
        if (localTask.getStatus() == 0) {
            remoteTask.setCompleted((DateTime) null);
            taskStatus = "needsAction";
        } else {
            taskStatus = "completed";

        }
        remoteTask.setStatus(taskStatus);
        remoteTask.setDeleted(Boolean.valueOf(false));
        return remoteTask;
    }
}

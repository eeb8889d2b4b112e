/*
 * Creates or edits one task record through a form, then saves it and schedules its alarm. onCreate
 * reads the intent (task id or uri, shared text, parent and multi-line flags), binds the views
 * and, for an existing record, loads it asynchronously into the form. The time card is inflated
 * from a ViewStub only when a time is first set, so many methods check timeContainer or
 * snoozeContainer for null before touching those views. The date, time, repeat and snooze pickers
 * report back through the listener callbacks. These update taskTime, calendar and the labels, then
 * run dispatchPendingPick to refresh the next-repeat and active-snooze displays. Saving builds a
 * Reminder from the form and either inserts it or compares it with oldTask to choose between
 * marking it done, repeating it, undoing it or a plain update, and each of these paths closes the
 * screen through finishWithSync.
 */
package com.mg.smplan;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.speech.RecognizerIntent;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.content.ContextCompat;
import android.support.v4.graphics.ColorUtils;
import android.support.v4.view.ViewCompat;
import android.support.v7.app.AppCompatDialogFragment;
import android.support.v7.widget.CardView;
import android.support.v7.widget.Toolbar;
import android.text.InputType;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.mg.smplan.model.Reminder;
import com.qb.ad.sdk.R;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

/**
 * The activity is the listener for the date, time, combined date-time, repeat, snooze and category
 * dialogs, so each dialog hands its result straight to the callbacks below, which mutate this
 * activity's form state.
 */
@SuppressLint("GoogleAppIndexingApiWarning")
public class NewTaskActivity extends BaseActivity implements DatePickerDialog.OnDateSetListener, TimePickerDialog.OnTimeSetListener, RepeatTypeDialogFragment.OnRepeatSelectedListener, SnoozePickerFragment.SnoozeListener, DateTimePickerDialog.OnPickedListener, AddCategoryDialog.OnCategoryChangedListener {

    /**
     * Weekday checkboxes of the time card. Stays null until initTimeViews inflates that card.
     */
    private ViewGroup daysView;
    /**
     * Its tag holds the snooze setting as "interval count", for example "10 3", which
     * getSnoozeParts splits. A null tag means no snooze has been chosen yet.
     */
    private TextView snoozeText;
    /**
     * Due time of the form in epoch milliseconds. 0 means the task has no time; buildTaskFromForm
     * then leaves the tone, repeat, alarm and no-time fields at their empty values.
     */
    private long taskTime = 0;
    /**
     * Text received through an ACTION_SEND share. It becomes null if the intent carries no
     * EXTRA_TEXT.
     */
    private String sharedText = "";
    /**
     * Set from the intent. It enables the sync request on close, the result returned to the caller
     * and the up button, and it hides the cancel menu item.
     */
    private boolean callingFromParent = false;
    /**
     * True when no task uri was given. loadTask sets it back to true if the record can't be read.
     */
    private boolean isNewTask = true;
    /**
     * Multi-line add mode: each non-blank line of the summary is saved as its own task.
     */
    private boolean isPatchAdd = false;
    /**
     * Snapshot of AppSettings.spinnerMode, compared again in onPause.
     */
    private boolean savedSpMode = AppSettings.spinnerMode;
    private TextView alarmToneText;
    private ViewGroup toneView;
    private View toneSeparator;
    /**
     * Weekday tags of the checked day boxes, each a digit from 1 to 7, for example "135". Empty
     * when no day is checked.
     */
    private String repeatDays = "";
    private EditText noteEdit;
    private EditText summaryEdit;
    private CheckBox doneCheck;
    private CheckBox showNoteCheck;
    /**
     * Content uri of the edited record. Null for a new task, and this decides between insert and
     * update in saveTask.
     */
    private Uri taskUri;
    private TextView taskDateText;
    private CheckBox alertCheck;
    private TextView relativeDateText;
    /**
     * Holds the picked date and clock time. Built lazily by initCalendar and replaced whole by
     * onDateSet.
     */
    private Calendar calendar;
    private TextView alarmTimeText;
    private TextView noTimeText;
    private TextView dateLabelText;
    private CheckBox noTimeCheck;
    private CheckBox otherRepeatCheck;
    /**
     * Its tag holds the custom repeat rule, a string starting with "_", and its text is the
     * readable form of that rule.
     */
    private TextView otherRepeatText;
    private ViewGroup otherRepeatContainer;
    private ImageView silentIcon;
    /**
     * Latest Reminder built from the form. The save paths replace it with the copy they actually
     * store.
     */
    private Reminder currentTask;
    /**
     * The record as loaded. It is the baseline for change checks, and it supplies the id, parent
     * id and sync id on update.
     */
    private Reminder oldTask;
    /**
     * Task restored from saved instance state. When it is present it fills the form in place of
     * the loaded record.
     */
    private Reminder savedTask;
    private CardView categoryCard;
    private CardView noteCard;
    private ScrollView scrollView;
    private TextView taskListLabel;
    /**
     * Text of the active-snooze banner. Its tag holds the next snooze time as a Long, set to 0L
     * once the snooze is cancelled.
     */
    private TextView activeSnoozeText = null;
    private CheckBox expandSnoozeCheck = null;
    /**
     * Banner for a pending snooze. It is inflated only when one exists, and the save and snooze
     * logic reads its visibility.
     */
    private ViewGroup snoozeContainer = null;
    /**
     * Formatted next snooze time shown in the banner's collapsed and expanded states.
     */
    private String snoozeLabel;
    private FloatingActionButton addTimeFab;
    private FloatingActionButton removeTimeFab;
    private Spinner categorySpinner;
    /**
     * Its tag holds the selected category id as an Integer. buildTaskFromForm and the change check
     * read it from here.
     */
    private FrameLayout addCategoryButton;
    private ViewGroup timeContainer;
    private CardView timeCard;
    /**
     * Last time color chosen by updateDateLabel. It is 0 until the first call, and the no-time
     * listener skips the tint while it is 0.
     */
    private int tintColor = 0;
    private ImageView snoozeIcon;
    private ViewGroup nextTimeContainer;
    private TextView nextTimeText;
    private ImageView nextTimeIcon;
    /**
     * Kind of due time reported back to the caller: 1 past, 2 later today, 3 tomorrow, 4 later, 5
     * no time or time removed, -1 when never set.
     */
    private int addedType = -1;
    /**
     * Whether the last combined pick chose "no time". onTimeSet copies it into noTimeCheck and
     * alertCheck.
     */
    private boolean timeSetNoTime = false;
    /**
     * One-shot flag: dispatchPendingPick does its work only while this is set, and clears it when
     * it runs.
     */
    private boolean pendingPick = false;

    /**
     * Asks the parent to sync before closing, only when opened from it, with syncMode 1 and a
     * network connection.
     */
    private void finishWithSync() {
        // All three conditions are needed. Without the parent flag the sync intent is never sent.
        if (callingFromParent && AppSettings.syncMode == 1 && NetworkUtils.isNetworkConnected(getApplicationContext())) {
            startActivity(new Intent(this, MainActivity.class)
                    .setAction("android.intent.action.SYNC"));
        }
        // The screen closes whether or not a sync was requested.
        closeActivity();
    }

    /**
     * On Lollipop and later, finishAfterTransition lets a shared-element return transition play
     * before the activity goes. Older versions just finish.
     */
    private void closeActivity() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            finishAfterTransition();
            return;
        }
        finish();
    }

    /**
     * Runs for each weekday checkbox. It clears the custom rule text, clears done, moves a past
     * taskTime forward, then rebuilds repeatDays and the next-repeat label.
     */
    private final View.OnClickListener dayClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Clearing the text means a later check of otherRepeatCheck sees empty text and opens
            // the repeat picker again, instead of reusing the old rule.
            otherRepeatText.setText(null);
            uncheckDone();
            refreshDateTime();
            if (((CheckBox) view).isChecked()) {
                // On check, the whole string is rebuilt from every checked box, so the digits
                // follow the layout order.
                repeatDays = PlannerUtils.getCheckedDays(daysView);
            } else {
                // On uncheck, only this box's tag digit is removed: "135" with tag 3 becomes "15".
                repeatDays = repeatDays.replace(String.valueOf(view.getTag()), "");
            }
            // With no days left the time is 0, and updateNextTimeLabel hides the label because
            // both strings are empty.
            long nextRepeatTime = repeatDays.isEmpty() ? 0 : TaskAlarms.nextWeeklyTime(taskTime, repeatDays);
            updateNextTimeLabel(nextRepeatTime, repeatDays);
        }
    };

    /**
     * Cancels the old alarm before storing done = 1. The id and parent id come from oldTask, so
     * the update hits the same row.
     */
    private void markTaskDone() {
        // The alarm is cancelled before the record is rewritten with done state 1, so a completed
        // task does not ring.
        new AlarmReceiver().cancelAlarm(getApplicationContext(), oldTask);
        currentTask = new Reminder(
                oldTask.getTaskId(),
                currentTask.getCategoryId(),
                currentTask.getSummary(),
                1,
                currentTask.getAlarmType(),
                currentTask.getToneUri(),
                taskTime,
                currentTask.getRepeatDays(),
                oldTask.getParentId(), currentTask.getNoTime(),
                currentTask.getUpdateTime(), currentTask.getSyncId(), currentTask.getSnoozePeriod(), currentTask.getSnoozeCount(), currentTask.getSnoozeCount(),
                currentTask.getNotes());
        // Written through taskUri, so this path runs only for an existing record.
        TaskAlarms.updateTask(getApplicationContext(), taskUri, currentTask);
        PlannerUtils.showToast(NewTaskActivity.this, R.string.task_done, R.drawable.ic_check_box_black_24dp, 0);
        finishWithSync();
    }

    @Override
    public void onCategoryUpdated(int id) {
    }

    /**
     * Reloads the spinner so the newly added category is the one selected.
     */
    @Override
    public void onCategoryAdded(int id) {
        setupCategorySpinner(id);
        PlannerUtils.hideKeyboard(this);
    }

    private void showEmptySummaryToast() {
        Toast.makeText(this, R.string.empty_sumary, Toast.LENGTH_LONG).show();
    }

    /**
     * Reuses a picker already added under this tag. The tag includes AppSettings.spinnerMode.
     */
    private void showDateTimePicker() {
        // Looks for a picker already in the fragment manager, so a rotation or a second tap does
        // not stack two of them.
        AppCompatDialogFragment dateTimePicker = (AppCompatDialogFragment) getSupportFragmentManager().findFragmentByTag("DateTimePicker" + AppSettings.spinnerMode);
        if (dateTimePicker == null) {
            dateTimePicker = new DateTimePickerFragment();
            // Not cancelable, so the dialog ends only through onPicked, which also handles the
            // reopen request.
            dateTimePicker.setCancelable(false);
        }
        // isAdded guards against calling show on a fragment that is already attached.
        if (!dateTimePicker.isAdded()) {
            dateTimePicker.show(getSupportFragmentManager(), "DateTimePicker" + AppSettings.spinnerMode);
        }
    }

    /**
     * Resolves AppSettings.defaultRingtone on the thread-pool executor. The callback shows the
     * title, stores the uri in the tag and tints the icon as silent when the result is silent or
     * has no uri.
     */
    private void loadDefaultTone() {
        new RingtoneTask(SmPlanApp.getInstance(), R.string.error_get_default_ring_tone, new RingtoneTask.RingtoneCallback() {
            @Override
            public void onRingtoneSelected(String title, String uri, boolean isSilent) {
                // alarmToneText exists only after initTimeViews, so the callback checks it before
                // use.
                if (alarmToneText != null) {
                    alarmToneText.setText(title);
                    alarmToneText.setTag(uri);
                }
                setToneIconState(!isSilent && uri != null);
            }
        }).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, AppSettings.defaultRingtone);
    }

    /**
     * An edit to the time or repeat of an existing task clears done, so the save treats the task
     * as active again. doneCheck is hidden for new tasks, hence the isNewTask test.
     */
    private void uncheckDone() {
        if (!isNewTask && doneCheck.isChecked()) {
            doneCheck.setChecked(false);
        }
    }

    /**
     * With a custom rule, the work is passed to adjustForRepeat. Otherwise a past time is first
     * set on today's weekday at taskTime's clock time, then on the next day if that has also
     * passed.
     */
    private void refreshDateTime() {
        if (otherRepeatCheck.isChecked()) {
            adjustForRepeat();
        } else {
            String checkedDays = PlannerUtils.getCheckedDays(daysView);
            long time;
            // isPastTime is false while no-time is checked, so such a task keeps its date.
            if (isPastTime(taskTime)) {
                time = CalendarUtils.weekdayAtTime(CalendarUtils.getDayOfWeek(System.currentTimeMillis()), taskTime);
                // still past today: move to the next day
                if (isPastTime(time)) {
                    time += DateUtils.DAY_IN_MILLIS;
                }
            } else {
                time = taskTime;
            }
            // Jumps to the next checked weekday only when weekdays are checked, the day falls
            // outside them, and the time was past before it was rolled forward.
            if (!checkedDays.trim().isEmpty() && !checkedDays.contains("" + CalendarUtils.getDayOfWeek(time)) && isPastTime(taskTime)) {
                taskTime = TaskAlarms.nextTimeFromRule(time, checkedDays, true);
            } else {
                taskTime = time;
            }
        }
        // The views are refreshed even when taskTime did not change, so labels and colors follow
        // the current check states.
        updateTimeViews(taskTime);
    }

    /**
     * Called after a picker result. It recomputes the next-repeat label for a non-empty rule and
     * re-checks the active-snooze banner with the current snooze setting, once per set flag.
     */
    private void dispatchPendingPick() {
        if (pendingPick) {
            pendingPick = false;
            String repeatRule = getRepeatValue();
            // getRepeatValue can return null when the custom rule tag is empty, so both null and
            // empty skip the label.
            if (repeatRule != null && !repeatRule.isEmpty()) {
                updateNextTimeLabel(TaskAlarms.nextTimeFromRule(taskTime, repeatRule), repeatRule);
            }
            String[] snoozeParts = getSnoozeParts();
            // Integer.valueOf expects both parts to be numeric strings, the form that
            // updateSnoozeLabel and getDefaultTimes produce.
            updateSnoozeAlarm(Integer.valueOf(snoozeParts[0]), Integer.valueOf(snoozeParts[1]));
        }
    }

    /**
     * Shows the default snooze pair and stores it as the tag, the same way a snooze pick does.
     */
    private void resetSnoozeLabel() {
        String[] defaultTimes = PlannerUtils.getDefaultTimes();
        updateSnoozeLabel(Integer.valueOf(defaultTimes[0]), Integer.valueOf(defaultTimes[1]));
    }

    @Override
    public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
        // A null view with a negative value is a request to reopen the picker, each value negated
        // less one: (-10, -31) reopens it at 09:30, (-11, -1) at 10:00, (-1, -1) for 00:00.
        if (view == null && (hourOfDay < 0 || minute < 0)) {
            showTimePicker(-hourOfDay - 1, -minute - 1);
            return;
        }
        // The first time pick arrives before the time card exists, so the card is inflated here.
        if (timeContainer == null) {
            initTimeViews();
        }
        // A freshly inflated card has no snooze tag, so it gets the defaults.
        if (snoozeText.getTag() == null) {
            resetSnoozeLabel();
        }

        // Starts a layout transition on the card so the visibility changes below animate.
        PlannerUtils.beginTransition(timeCard);
        boolean alertChecked = alertCheck.isChecked();
        noTimeCheck.setChecked(timeSetNoTime);
        // The default tone loads only when no tone is chosen and the task is new or had no time
        // stored, so an existing tone choice is kept.
        if (alarmToneText.getTag() == null && (isNewTask || (oldTask != null && oldTask.getDueTime() == 0))) {
            loadDefaultTone();
        }
        // When alertCheck already matches the wanted state, its listener will not fire, so the
        // tone row is toggled directly. Otherwise setChecked triggers the listener, which does the
        // same.
        if (alertChecked == !timeSetNoTime) {
            setTimeViewsVisible(!timeSetNoTime);
        } else {
            alertCheck.setChecked(!timeSetNoTime);
        }

        uncheckDone();
        // initCalendar keeps the existing date, so only the hour and minute are replaced here.
        initCalendar();
        calendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
        calendar.set(Calendar.MINUTE, minute);

        // An unchanged time skips the fab, the roll-forward and the scroll.
        if (taskTime != calendar.getTimeInMillis()) {
            taskTime = calendar.getTimeInMillis();
            showTimeFab(true);
            // A past result is moved forward by refreshDateTime, which also redraws the views. A
            // future one is only drawn.
            if (isPastTime(taskTime)) {
                refreshDateTime();
            } else {
                updateTimeViews(taskTime);
            }

            scrollToSummary();
        }
        // Runs only if a picker opened through dateClick or timeTextClick left pendingPick set.
        dispatchPendingPick();
    }

    /**
     * Only a past time with a stored custom rule is moved. It goes to the rule's next time, and
     * then applyOffset subtracts the rule's hour offset.
     */
    private void adjustForRepeat() {
        if (isPastTime(taskTime) && otherRepeatText.getTag() != null) {
            taskTime = TaskAlarms.nextTimeFromRuleFlagged(taskTime, (String) otherRepeatText.getTag(), true);
            taskTime = applyOffset(taskTime, (String) otherRepeatText.getTag());
        }
    }

    /**
     * Only the tone row and its separator follow the alarm state. The time text itself stays
     * visible.
     */
    private void setTimeViewsVisible(boolean visible) {
        final int vis = visible ? View.VISIBLE : View.GONE;
        toneView.setVisibility(vis);
        toneSeparator.setVisibility(vis);
    }

    /**
     * Called when the remove-time animation ends. It does nothing if the time card was never
     * inflated.
     */
    private void hideTimeSection() {
        if (timeContainer == null) {
            return;
        }
        timeContainer.setVisibility(View.GONE);
        showAddTimeButton();
        checkSnoozeReminder();
    }

    /**
     * For a recurring stored task whose due time has passed, the banner is re-evaluated with the
     * stored snooze period and count, which restores it when the form matches the record again.
     */
    private void checkSnoozeReminder() {
        if (oldTask != null
                && oldTask.isRecurring() && oldTask.getDueTime() < System.currentTimeMillis()) {
            updateSnoozeAlarm(oldTask.getSnoozePeriod(), oldTask.getSnoozeCount());
        }
    }

    /**
     * Posting to summaryEdit defers the animation until that view's queued work runs, after the
     * current layout.
     */
    private void showAddTimeButton() {
        summaryEdit.post(new Runnable() {
            @Override
            public void run() {
                PlannerUtils.showViewWithAnim(getApplicationContext(),
                        addTimeFab, R.anim.fab_open);
            }
        });
    }

    /**
     * The calendar is created only once. Seconds and milliseconds are zeroed only when it starts
     * from an existing taskTime, so picked times compare equal to stored minute values.
     */
    private void initCalendar() {
        if (calendar == null) {
            calendar = Calendar.getInstance();
            if (taskTime != 0) {
                calendar.setTimeInMillis(taskTime);
                calendar.set(Calendar.SECOND, 0);
                calendar.set(Calendar.MILLISECOND, 0);
            }
        }
    }

    /**
     * Without taskUri the task is inserted, and the alarm and closing happen in the insert
     * callback. With a taskUri the form is compared with oldTask to pick the done, repeat, undo or
     * plain update path.
     */
    private void saveTask(final Reminder task, final String[] bulkSummary) {
        currentTask = task;

        // A missing summary returns without saving or closing. saveCurrentTask has already
        // rejected blank text before reaching here.
        if (currentTask.getSummary() == null || currentTask.getSummary().length() == 0) {
            return;
        }

        // Insert path. The update time is set to now before the record is written.
        if (taskUri == null) {
            currentTask.setUpdateTime(System.currentTimeMillis());
            new DataQueryHandler(getApplicationContext(), new DataQueryHandler.ResultListener() {
                @Override
                public void onResult(int id) {
                    // The alarm needs the id that the insert assigned, so it is copied in before
                    // any scheduling.
                    currentTask.setTaskId(id);
                    final AlarmReceiver alarmReceiver = new AlarmReceiver();
                    // A past recurring task with repeat days keeps its stored due time, but its
                    // alarm is set on a copy due at the next occurrence.
                    if (currentTask.isRecurring() && isPastTime(taskTime) && currentTask.hasRepeatDays()) {
                        long nextPastTime = TaskAlarms.nextAlarmTime(taskTime, currentTask.getRepeatDays());
                        Reminder nextTask = new Reminder(currentTask.getTaskId(), currentTask.getCategoryId(),
                                currentTask.getSummary(), currentTask.getDoneState(), currentTask.getAlarmType(),
                                currentTask.getToneUri(), nextPastTime, currentTask.getRepeatDays(),
                                currentTask.getParentId(), currentTask.getNoTime(),
                                currentTask.getUpdateTime(), currentTask.getSyncId(),
                                currentTask.getSnoozePeriod(), currentTask.getSnoozeCount(), currentTask.getSnoozesTaken(), currentTask.getNotes());
                        alarmReceiver.processAlarm(getApplicationContext(), nextTask);
                    } else {
                        alarmReceiver.processAlarm(getApplicationContext(), currentTask);
                    }
                    // In multi-line mode, each later non-blank line is inserted with the same
                    // settings and the first record's id passed along. The first line was already
                    // stored as currentTask.
                    if (bulkSummary != null && bulkSummary.length > 1) {
                        for (int i = 1; i < bulkSummary.length; i++) {
                            if (bulkSummary[i].trim().length() > 0) {
                                new DataQueryHandler(getApplicationContext()).insertRecord(new Reminder(currentTask.getCategoryId(), bulkSummary[i],
                                        currentTask.getDoneState(), currentTask.getAlarmType(), currentTask.getToneUri(), currentTask.getDueTime(),
                                        currentTask.getRepeatDays(), currentTask.getNoTime(),
                                        currentTask.getUpdateTime(), currentTask.getSyncId(),
                                        currentTask.getSnoozePeriod(), currentTask.getSnoozeCount(), currentTask.getSnoozesTaken(), id, currentTask.getNotes()));
                            }
                        }
                        // The status bar refresh is scheduled shortly after now, 30 ms per line,
                        // so 4 lines give now + 120 ms.
                        new MyStatusBarNotifReceiver().scheduleAlarm(getApplicationContext(), System.currentTimeMillis() + (bulkSummary.length * 30));
                    } else {
                        SmPlanApp.getInstance().refreshStatusBar(false);
                    }
                    // Closing inside the callback keeps the activity open until the insert result
                    // has arrived.
                    finishWithSync();
                }
            }).insertRecord(currentTask);
            // Blank lines are skipped above, so they are not counted.
            int added = 0;
            for (int i = 0; bulkSummary != null && i < bulkSummary.length; i++)
                if (bulkSummary[i].trim().length() > 0)
                    added++;
            // The count prefix appears only for more than one task, so 3 lines give "3 " before
            // the message. The toast shows before the insert completes.
            PlannerUtils.showStyledToast(getApplicationContext(), 0,
                    (added > 1 ? added + " " : "") + getString(R.string.task_added_ms), R.drawable.ic_done_black_32dp, 1);

            // If the caller shows one category (selectedCategory >= 0) and the new task is in
            // another, the caller is switched to the task's category.
            if (callingFromParent) {
                if (MainActivity.selectedCategory >= 0 &&
                        MainActivity.selectedCategory != task.getCategoryId()) {
                    MainActivity.selectedCategory = task.getCategoryId();
                }
            } else {
                PlannerUtils.loadLtrSetting(this);
            }
            // When the caller has a filter, the due-time kind is returned with the result. It
            // defaults to 5 when updateDateLabel never set it, as for a task with no time.
            if (callingFromParent && MainActivity.filterIndex != 0) {
                if (addedType == -1) {
                    addedType = 5;
                }
                getIntent().putExtra("com.mg.smplan.added_t_pr", addedType);
                setResult(550, getIntent());
            }
        } else {
            // oldTask is still null when the asynchronous load has not returned. Using the form
            // itself makes the comparisons below treat everything as unchanged.
            if (oldTask == null) {
                oldTask = currentTask;
            }
            currentTask.setSyncId(oldTask.getSyncId());
            currentTask.setUpdateTime(System.currentTimeMillis());
            // The banner exists but is hidden, and its tag is not the 0L written by a cancel: the
            // pending snooze no longer fits the edited form, so the old alarm is suspended.
            if (snoozeContainer != null && oldTask != null
                    && snoozeContainer.getVisibility() != View.VISIBLE
                    && (Long) activeSnoozeText.getTag() != 0) {
                TaskAlarms.suspendAlarm(getApplicationContext(), oldTask, new AlarmReceiver());
            }
            // A category change on a synced task calls replaceTags with the old id and sync id,
            // and the new record gets no sync id.
            if (oldTask.getSyncId() != null && currentTask.getCategoryId() != oldTask.getCategoryId()) {
                TaskAlarms.replaceTags(getApplicationContext(), oldTask.getTaskId(), oldTask.getSyncId());
                currentTask.setSyncId(null);
            }
            // While the repeat dialog is open, the status bar refresh is left to its buttons.
            boolean dialogShown = false;
            if (taskTime != 0) {
                // Falls to the branch below only for a recurring, past task with repeat days where
                // the old record had no repeat days, the alarm was switched to 1, or done was
                // switched to 0.
                if (!currentTask.isRecurring()
                        || !isPastTime(taskTime)
                        || !currentTask.hasRepeatDays()
                        || currentTask.hasRepeatDays() == oldTask.hasRepeatDays()
                        && (oldTask.getAlarmType() == currentTask.getAlarmType() || currentTask.getAlarmType() != 1)
                        && (oldTask.getDoneState() == currentTask.getDoneState() || currentTask.getDoneState() != 0)) {
                    // Done state changed: either the task was just completed or it was reopened.
                    if (currentTask.getDoneState() != oldTask.getDoneState()) {
                        if (currentTask.getDoneState() == 1) {
                            if (currentTask.hasRepeatDays()) {
                                // Next occurrence after taskTime from the repeat rule. It is final
                                // so the dialog buttons can use it.
                                final Long nextTime = TaskAlarms.nextTimeFromRule(taskTime, currentTask.getRepeatDays(), false);
                                // When AppSettings.confirmRepeat is set, the user is asked whether to
                                // keep repeating. Yes rolls the task to nextTime, and No marks it
                                // done for good.
                                if (AppSettings.confirmRepeat) {
                                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                                    builder.setCancelable(true);
                                    builder.setNegativeButton(R.string.alert_no, new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int i) {
                                            markTaskDone();
                                            SmPlanApp.getInstance().refreshStatusBar(false);
                                        }
                                    });
                                    builder.setPositiveButton(R.string.alert_yes, new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int i) {
                                            repeatTask(nextTime);
                                            SmPlanApp.getInstance().refreshStatusBar(false);
                                        }
                                    });
                                    builder.setTitle(PlannerUtils.buildLabeledText(getString(R.string.keep_repeat) + " ?", ""));
                                    builder.setMessage(TaskAlarms.formatAlarmText(this, nextTime, (currentTask.getNoTime() == 1), currentTask.getRepeatDays(), true));
                                    AlertDialog dialog = builder.create();
                                    dialog.setCanceledOnTouchOutside(true);
                                    dialog.show();
                                    dialogShown = true;
                                } else {
                                    repeatTask(nextTime);
                                }
                            } else {
                                // A task without repeat days is simply stored as done.
                                markTaskDone();
                            }
                        } else {
                            // Reopened task: its alarm is rescheduled first, and the returned
                            // value is stored as the snoozes-taken count before the record is
                            // written.
                            int alarmState = TaskAlarms.rescheduleTask(getApplicationContext(),
                                    new AlarmReceiver(), currentTask);
                            currentTask.setSnoozesTaken(alarmState);
                            updateTaskAndSchedule();
                            PlannerUtils.showToast(NewTaskActivity.this,
                                    R.string.task_undone, R.drawable.ic_check_box_outline_blank_black_24dp, 0);
                            finishWithSync();
                        }
                    } else {
                        // Done state unchanged: the record is written first, then its alarm is
                        // rebuilt against the current time.
                        updateTaskAndSchedule();
                        rescheduleAlarm(System.currentTimeMillis());
                        finishWithSync();
                    }
                } else {
                    // The alarm is set at the next occurrence after taskTime under the old id,
                    // while the record keeps taskTime itself.
                    new AlarmReceiver().processAlarm(getApplicationContext(), new Reminder(oldTask.getTaskId(), currentTask.getCategoryId(),
                            currentTask.getSummary(), currentTask.getDoneState(), currentTask.getAlarmType(),
                            currentTask.getToneUri(),
                            TaskAlarms.nextAlarmTime(taskTime, currentTask.getRepeatDays()),
                            currentTask.getRepeatDays(), currentTask.getParentId(),
                            currentTask.getNoTime(),
                            System.currentTimeMillis(),
                            currentTask.getSyncId(),
                            currentTask.getSnoozePeriod(), currentTask.getSnoozeCount(), currentTask.getSnoozesTaken(), currentTask.getNotes()));
                    updateTaskAndSchedule();
                    finishWithSync();
                }

            } else {
                // The task lost its time, so an alarm stored with the old due time is cancelled.
                if (oldTask.getDueTime() != 0) {
                    AlarmReceiver alarmReceiver = new AlarmReceiver();
                    alarmReceiver.cancelAlarm(getApplicationContext(), oldTask);
                }
                updateTaskAndSchedule();
                finishWithSync();
            }
            if (!dialogShown) {
                SmPlanApp.getInstance().refreshStatusBar(false);
            }
        }
    }

    /**
     * Only rules starting with "_4" are shifted, by parseCountPair's second value in hours: 18:00
     * with a value of 2 becomes 16:00. Any other rule returns the time unchanged.
     */
    private long applyOffset(long time, String alarmRule) {
        if (alarmRule.startsWith("_4")) {
            int[] times = PlannerUtils.parseCountPair(alarmRule);
            time -= DateUtils.HOUR_IN_MILLIS * times[1];
        }
        return time;
    }

    @Override
    public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
        // A null view with negative values reopens the date picker at the absolute values. The
        // month is Calendar's zero-based month, so January arrives as 0.
        if (view == null && (year < 0 || monthOfYear < 0 || dayOfMonth < 0)) {
            showDatePicker(Math.abs(year), Math.abs(monthOfYear), Math.abs(dayOfMonth));
            return;
        }
        // A fresh calendar takes the picked date, and the clock time is copied from the current
        // calendar.
        Calendar localCal = Calendar.getInstance();
        initCalendar();
        localCal.set(Calendar.YEAR, year);
        localCal.set(Calendar.MONTH, monthOfYear);
        localCal.set(Calendar.DAY_OF_MONTH, dayOfMonth);
        // A no-time task is placed at 23:59 of the picked day, so it counts as due until the day
        // ends.
        if (noTimeCheck.isChecked()) {
            localCal.set(Calendar.HOUR_OF_DAY, 23);
            localCal.set(Calendar.MINUTE, 59);
        } else {
            localCal.set(Calendar.HOUR_OF_DAY, calendar.get(Calendar.HOUR_OF_DAY));
            localCal.set(Calendar.MINUTE, calendar.get(Calendar.MINUTE));
        }
        localCal.set(Calendar.SECOND, 0);
        localCal.set(Calendar.MILLISECOND, 0);

        calendar = localCal;
        // Picking the same instant returns early, leaving done as it is and skipping the pending
        // dispatch.
        if (taskTime == calendar.getTimeInMillis()) return;
        uncheckDone();

        taskTime = localCal.getTimeInMillis();
        updateTimeViews(taskTime);
        dispatchPendingPick();
    }

    /**
     * Reads the form into a new Reminder. A non-null summ replaces the summary text, which the
     * multi-line save uses to store only the first line.
     */
    private Reminder buildTaskFromForm(String summ) {
        String alrmTone = null;
        String repeatDays = "";
        int alarmOn = 0;
        int noTime = 0;
        // Tone, repeat, alarm and no-time are read from the time card only when a time is set,
        // because that card may not be inflated otherwise.
        if (taskTime != 0) {
            alrmTone = (String) alarmToneText.getTag();
            repeatDays = getRepeatValue();
            alarmOn = alertCheck.isChecked() ? 1 : 0;
            noTime = noTimeCheck.isChecked() ? 1 : 0;
        } else if (oldTask != null) {
            alrmTone = oldTask.getToneUri();
        }
        String[] snoozeArray = getSnoozeParts();
        int snoozePeriod = Integer.valueOf(snoozeArray[0]);
        int snoozeCount = Integer.valueOf(snoozeArray[1]);
        final long modifiedTime;
        String tags;
        int alarmId;
        if (oldTask != null) {
            modifiedTime = oldTask.getUpdateTime();
            tags = oldTask.getSyncId();//to preserve tags on update
            alarmId = oldTask.getTaskId();
        } else {
            modifiedTime = System.currentTimeMillis();
            tags = null;
            alarmId = 0;
        }
        // The tag is 0 until a category is chosen, then the selected id set by the spinner
        // listener.
        int selectedCat = (int) addCategoryButton.getTag();

        int state = doneCheck.isChecked() ? 1 : 0;
        long newTime = taskTime;
        int snoozesDone = 0;

        // A new task whose time has already passed gets its snoozes marked as used: a count of 3
        // stores 3 taken, so no snooze follows.
        if (isNewTask && taskTime < System.currentTimeMillis()) {
            snoozesDone = snoozeCount;
        } else if (oldTask != null
                && (oldTask.getSnoozeCount() == oldTask.getSnoozesTaken()
                || snoozePeriod == oldTask.getSnoozePeriod() && snoozeCount == oldTask.getSnoozeCount())
                && (taskTime <= System.currentTimeMillis()
                || oldTask.getDueTime() >= System.currentTimeMillis()
                && oldTask.getSnoozePeriod() == snoozePeriod && oldTask.getSnoozeCount() == snoozeCount)) {
            snoozesDone = oldTask.getSnoozesTaken();
        }
        // Notes are trimmed, so whitespace-only notes are stored as an empty string.
        String notes = noteEdit.getText() == null ? null : noteEdit.getText().toString().trim();
        Reminder task = new Reminder(selectedCat,
                summ != null ? summ : summaryEdit.getText().toString(),
                state, alarmOn, alrmTone, newTime, repeatDays, noTime,
                modifiedTime, tags, snoozePeriod,
                snoozeCount, snoozesDone, notes);
        // The id is set separately: 0 for a new task, the stored id for an edit.
        task.setTaskId(alarmId);
        return task;
    }

    /**
     * Cancels the old alarm, builds a copy with done 0 due at nextTime, keeping the old id, parent
     * id and sync id, schedules it, writes it and closes.
     */
    private void repeatTask(final long nextTime) {
        AlarmReceiver alarmReceiver = new AlarmReceiver();
        alarmReceiver.cancelAlarm(getApplicationContext(), oldTask);
        Reminder repeatedTask = new Reminder(oldTask.getTaskId(), currentTask.getCategoryId(), currentTask.getSummary(),
                0, currentTask.getAlarmType(),
                currentTask.getToneUri(),
                nextTime, currentTask.getRepeatDays(),
                oldTask.getParentId(), currentTask.getNoTime(),
                currentTask.getUpdateTime(), oldTask.getSyncId(),
                currentTask.getSnoozePeriod(), currentTask.getSnoozeCount(), currentTask.getSnoozesTaken(), currentTask.getNotes());
        currentTask = repeatedTask;
        alarmReceiver.processAlarm(getApplicationContext(), repeatedTask);
        TaskAlarms.updateTask(getApplicationContext(), taskUri, repeatedTask);
        PlannerUtils.showToast(NewTaskActivity.this,
                R.string.msg_task_repeat, R.drawable.ic_repeat_black_24dp, 0);
        finishWithSync();
    }

    private void rescheduleAlarm(long now) {
        // A new task has its alarm set in the insert callback, so nothing is done here.
        if (isNewTask) {
            return;
        }
        AlarmReceiver alarmReceiver = new AlarmReceiver();
        alarmReceiver.cancelAlarm(getApplicationContext(), oldTask);
        // The old alarm stays cancelled unless isTriggered(now) holds for the edited task.
        if (currentTask.isTriggered(now)) {
            // A past repeating task is advanced once with nextTimeFromRule. Only currentTask changes
            // here, because the record was already written.
            if (currentTask.getDueTime() < now && currentTask.hasRepeatDays()) {
                currentTask.setDueTime(TaskAlarms.nextTimeFromRule(currentTask.getDueTime(), currentTask.getRepeatDays()));
                alarmReceiver.processAlarm(getApplicationContext(), currentTask);
                return;
            }
            alarmReceiver.processAlarm(getApplicationContext(), currentTask);
        }
    }

    /**
     * Passes the current custom rule so the picker opens on it. An existing fragment keeps its
     * earlier arguments.
     */
    public void showRepPicker(View view) {
        RepeatTypeDialogFragment repeatPicker = (RepeatTypeDialogFragment) getSupportFragmentManager().findFragmentByTag("REP_TYPE_FRG");
        if (repeatPicker == null) {
            repeatPicker = new RepeatTypeDialogFragment();
            Bundle args = new Bundle();
            String repeatText = (String) otherRepeatText.getTag();
            args.putString("com.mg.smplan.sel_rep", repeatText);
            repeatPicker.setArguments(args);
            repeatPicker.setCancelable(false);
        }
        if (!repeatPicker.isAdded()) {
            repeatPicker.show(getSupportFragmentManager(), "REP_TYPE_FRG");
        }
    }

    /**
     * Passes the current period and count from getSnoozeParts. These are parsed as integers, so
     * the tag must hold numbers.
     */
    public final void showSnoozePicker(View view) {
        PlannerUtils.hideKeyboard(this);
        SnoozePickerFragment snoozePicker = (SnoozePickerFragment) getSupportFragmentManager().findFragmentByTag("SNOOZE_FRG");
        if (snoozePicker == null) {
            snoozePicker = new SnoozePickerFragment();
            String[] snoozeParts = getSnoozeParts();
            Bundle args = new Bundle();
            args.putInt("com.mg.smplan.sel_snz_pr", Integer.valueOf(snoozeParts[0]));
            args.putInt("com.mg.smplan.sel_snz_count", Integer.valueOf(snoozeParts[1]));
            snoozePicker.setArguments(args);
            snoozePicker.setCancelable(false);
        }
        if (!snoozePicker.isAdded()) {
            snoozePicker.show(getSupportFragmentManager(), "SNOOZE_FRG");
        }
    }

    /**
     * Updates the label first, because updateSnoozeAlarm reads the check states rather than the
     * tag.
     */
    @Override
    public void onSnoozeSelected(int minutes, int occurrences) {
        updateSnoozeLabel(minutes, occurrences);
        updateSnoozeAlarm(minutes, occurrences);
    }

    /**
     * Decides whether the active-snooze banner is hidden, shown as it stands, or moved to a time
     * built from the new interval.
     */
    private void updateSnoozeAlarm(int interval, int count) {
        // Only an existing task whose banner was inflated has anything to update.
        if (oldTask == null || snoozeContainer == null) return;
        // The block is entered when the banner is hidden, or when the time is unchanged, the task
        // is not done, has a time and an alarm, the interval is nonzero and the count is not below
        // the stored count. Otherwise the banner slides out.
        if (snoozeContainer.getVisibility() != View.VISIBLE
                || taskTime == oldTask.getDueTime() && !doneCheck.isChecked() && !noTimeCheck.isChecked()
                && alertCheck.isChecked() && interval != 0
                && (count == oldTask.getSnoozeCount() || count >= oldTask.getSnoozeCount() + 1)) {
            // Coming in with a hidden banner, any failed condition leaves it hidden. A visible
            // banner with the stored interval is also left alone.
            if (taskTime != oldTask.getDueTime() || doneCheck.isChecked() || noTimeCheck.isChecked()
                    || !alertCheck.isChecked() || interval == 0
                    || interval == oldTask.getSnoozePeriod() && snoozeContainer.getVisibility() == View.VISIBLE) {
                return;
            }
            // Same interval as stored: the banner comes back as it was.
            if (oldTask.getSnoozePeriod() == interval) {
                PlannerUtils.showView(getApplicationContext(), snoozeContainer);
                return;
            }
            // With a new interval, the next snooze is computed from taskTime and (taken + 1) ×
            // interval: 1 taken and 10 minutes give 20.
            long snoozeFirstTime = TaskAlarms.nextIntervalTime(taskTime,
                    (oldTask.getSnoozesTaken() + 1) * interval, oldTask.getSnoozesTaken() + 1, count);
            // Only a future snooze time is shown. A past one falls through and hides the banner.
            if (snoozeFirstTime > System.currentTimeMillis()) {
                snoozeLabel = TaskAlarms.formatAlarmDateTime(getApplicationContext(), snoozeFirstTime,
                        false, false, false);
                activeSnoozeText.setTag(snoozeFirstTime);
                snoozeContainer.setVisibility(View.GONE);
                // Checking and then unchecking fires the expand listener twice, so the collapsed
                // text is redrawn with the new snoozeLabel.
                expandSnoozeCheck.setChecked(true);
                expandSnoozeCheck.setChecked(false);
                PlannerUtils.showViewWithAnim(getApplicationContext(), snoozeContainer,
                        android.R.anim.slide_in_left);
                return;
            }
        }
        PlannerUtils.hideViewWithAnim(getApplicationContext(), snoozeContainer, android.R.anim.slide_out_right);
    }

    public void dateClick(View view) {
        initCalendar();
        PlannerUtils.hideKeyboard(this);
        // The flag makes the date result refresh the repeat and snooze displays through
        // dispatchPendingPick.
        pendingPick = true;
        showDatePicker(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
    }

    private void updateTimeViews(long time) {
        // Nothing to draw before the time card exists.
        if (timeContainer == null) {
            return;
        }
        if (noTimeCheck.isChecked()) {
            // Two spaces keep the text non-empty, so timeTextClick still opens the time picker for
            // a no-time task. timeDeleteClick sets "" to block that.
            alarmTimeText.setText("  ");
            noTimeText.setVisibility(View.VISIBLE);
            alarmTimeText.setVisibility(View.INVISIBLE);
        } else {
            alarmTimeText.setText(CalendarUtils.formatDateTime(time));
            alarmTimeText.setVisibility(View.VISIBLE);
            noTimeText.setVisibility(View.GONE);
        }
        updateDateLabel(time);
    }

    private boolean isPastTime(long timeToCheck) {
        // A no-time task is never past, so refreshDateTime and the save logic leave its date
        // alone.
        return !noTimeCheck.isChecked() && timeToCheck - System.currentTimeMillis() < 0;
    }

    private void updateNextTimeLabel(long nextTime, String repeatRule) {
        // Hidden when done, or when neither the weekday string nor the given rule has anything.
        // The visible text is built from nextTime and the given rule.
        if (doneCheck.isChecked() || (repeatDays.isEmpty() && repeatRule.isEmpty())) {
            nextTimeContainer.setVisibility(View.GONE);
        } else {
            nextTimeContainer.setVisibility(View.VISIBLE);
            nextTimeText.setText(TaskAlarms.formatAlarmText(getApplicationContext(), nextTime,
                    noTimeCheck.isChecked(), repeatRule, false));
        }
        // The color follows nextTime: today, tomorrow or later, dimmed. A nextTime of 0 gets the
        // no-time color.
        int dateColor = PlannerUtils.getDimmedColor(colorForTime(getApplicationContext(), nextTime));
        nextTimeText.setTextColor(dateColor);
        nextTimeIcon.setColorFilter(dateColor);
        checkSnoozeReminder();
    }

    /**
     * Stores the pair as "interval count" for getSnoozeParts. Only a total of 0 (both zero) shows
     * the no-snooze text and the off icon.
     */
    private void updateSnoozeLabel(int interval, int count) {
        snoozeText.setTag(interval + " " + count);
        int snoozeColor;
        int total = interval + count;
        if (total == 0) {
            snoozeText.setText(getString(R.string.lbl_no_snooze));
        } else {
            String sInterval = getResources()
                    .getQuantityString(R.plurals.lbl_minute, interval, interval);
            String sOccurrences = getResources().getQuantityString(R.plurals.lbl_time, count, count);
            // The interval number inside the plural string is wrapped in bold grey HTML before
            // being rendered by toHtmlText.
            String intString = sInterval.replace(String.valueOf(interval),
                    "<b><font color='#7f7f7f'>" + interval + "</font></b>");
            // For counts 1 and 2 the whole count phrase is bolded, not just the digit.
            String occurString = count == 1 || count == 2 ?
                    "<b><font color='#7f7f7f'>" + sOccurrences + "</font></b>" :
                    sOccurrences.replace(String.valueOf(count),
                            "<b><font color='#7f7f7f'>" + count + "</font></b>");
            snoozeText.setText(new SpannableString(
                    PlannerUtils.toHtmlText(intString + " <br> " + occurString)));
        }
        snoozeColor = tintIcon(snoozeIcon, total != 0,
                R.drawable.ic_snooze_on, R.drawable.ic_snooze_off);
        snoozeText.setTextColor(snoozeColor);
    }

    public final void timeDeleteClick(View view) {
        PlannerUtils.hideKeyboard(this);
        // The time is cleared at once. The card hides only after the fab close animation ends.
        taskTime = 0;
        alarmTimeText.setText("");
        final Animation hideAnim = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.fab_close);
        view.startAnimation(hideAnim);
        hideAnim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                hideTimeSection();
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        scrollToTop();

    }

    private void loadTask(Uri uri) {
        // Without a uri there is nothing to load, and the form stays a new task.
        if (uri == null) {
            return;
        }
        TaskAlarms.loadTaskFromUri(getApplicationContext(), uri, new TaskAlarms.TaskCallback() {
            @Override
            public void onTask(final Reminder task) {
                // A record that can't be read turns the screen into a new-task form.
                if (task == null) {
                    taskUri = null;
                    doneCheck.setVisibility(View.GONE);
                    isNewTask = true;
                    return;
                }
                oldTask = task;
                // A restored instance state has already filled the form, so only oldTask is kept
                // as the baseline.
                if (savedTask == null) {
                    populateFields(oldTask);
                }

                // A recurring task gets the active-snooze check after 300 ms, then the restored
                // snooze setting is applied against that banner.
                if (task.isRecurring()) {
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            showActiveSnooze(task);
                            if (savedTask != null) {
                                updateSnoozeAlarm(savedTask.getSnoozePeriod(), savedTask.getSnoozeCount());
                            }
                        }
                    }, 300);
                }
            }
        });
    }

    /**
     * The banner appears only when the due time has passed, the snooze period is nonzero and
     * snoozes remain: count 3 with 1 taken leaves 2, and the next step is number 2.
     */
    private void showActiveSnooze(final Reminder task) {
        long currentTimeMillis = System.currentTimeMillis();
        if (task.getDueTime() <= currentTimeMillis && task.getSnoozePeriod() != 0
                && task.getSnoozeCount() - task.getSnoozesTaken() > 0) {
            long snoozeTime = TaskAlarms.nextIntervalTime(task.getDueTime(),
                    (task.getSnoozesTaken() + 1) * task.getSnoozePeriod(), task.getSnoozesTaken() + 1, task.getSnoozeCount());
            // A computed snooze time already in the past shows nothing.
            if (snoozeTime > currentTimeMillis) {
                ((ViewStub) findViewById(R.id.task_active_snooze_stub)).inflate();
                final TextView snoozeCountText = (TextView) findViewById(R.id.snooze_count_tv);
                activeSnoozeText = (TextView) findViewById(R.id.activ_snooze_tv);
                expandSnoozeCheck = (CheckBox) findViewById(R.id.expand_snooze_chk);
                // The container is the checkbox's grandparent, the view that later code shows and
                // hides.
                snoozeContainer = (ViewGroup) expandSnoozeCheck.getParent().getParent();
                final ImageView expandIcon = (ImageView) findViewById(R.id.expand_snooze_img);
                final Button cancelButton = (Button) findViewById(R.id.cancel_activ_snooze_btn);
                final int snoozeColor = Color.parseColor("#ff9800");
                ViewCompat.setBackgroundTintList(cancelButton, ColorStateList.valueOf(snoozeColor));
                ViewCompat.setElevation(cancelButton, 9.0F);
                PlannerUtils.setTintedEndIcon(cancelButton, R.drawable.ic_snooze_off, Color.WHITE);
                cancelButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        TaskAlarms.suspendAlarm(getApplicationContext(), task, new AlarmReceiver());
                        // The snoozes are used up as stored, so a later save keeps the cancel.
                        task.setSnoozesTaken(task.getSnoozeCount());
                        PlannerUtils.hideViewWithAnim(getApplicationContext(), snoozeContainer,
                                android.R.anim.slide_out_right);
                        Toast.makeText(NewTaskActivity.this, R.string.msg_snooze_canceled, Toast.LENGTH_LONG).show();
                        // The 0L tag keeps saveTask from suspending the same alarm a second time.
                        activeSnoozeText.setTag(0L);
                    }
                });
                // Shows the step and the total, for example "(2 - 3)" for 1 taken of 3.
                snoozeCountText.setText(String.format(Locale.getDefault(), "%s (%d - %d)",
                        getString(R.string.lbl_snooze), task.getSnoozesTaken() + 1, task.getSnoozeCount()));
                activeSnoozeText.setTag(snoozeTime);
                snoozeLabel = TaskAlarms.formatAlarmDateTime(getApplicationContext(), snoozeTime, false, false, false);
                // Expanded shows the time with the cancel button and the count. Collapsed joins
                // the count and time into one white line on the orange background.
                expandSnoozeCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    final int expandedColor = ContextCompat.getColor(NewTaskActivity.this, R.color.colorDialogBG);

                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        if (isChecked) {
                            activeSnoozeText.setTextColor(snoozeColor);
                            ((ViewGroup) cancelButton.getParent()).setBackgroundColor(expandedColor);
                            PlannerUtils.setStartDrawable(activeSnoozeText, 0);
                            activeSnoozeText.setText(snoozeLabel);
                            cancelButton.setVisibility(View.VISIBLE);
                            snoozeCountText.setVisibility(View.VISIBLE);
                            expandIcon.setVisibility(View.GONE);
                            expandSnoozeCheck.setVisibility(View.VISIBLE);
                            return;
                        }
                        activeSnoozeText.setTextColor(Color.WHITE);
                        ((ViewGroup) cancelButton.getParent()).setBackgroundColor(snoozeColor);
                        PlannerUtils.setTintedEndIcon(activeSnoozeText, R.drawable.ic_snooze_white_24dp, Color.WHITE);
                        activeSnoozeText.setText(String.format("%s  %s", snoozeCountText.getText(), snoozeLabel));
                        expandIcon.setVisibility(View.VISIBLE);
                        expandSnoozeCheck.setVisibility(View.GONE);
                        cancelButton.setVisibility(View.GONE);
                        snoozeCountText.setVisibility(View.GONE);
                    }
                });
                expandSnoozeCheck.setChecked(false);
                ((View) expandSnoozeCheck.getParent()).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        expandSnoozeCheck.setChecked(!expandSnoozeCheck.isChecked());
                    }
                });
            }
        }
    }

    /**
     * Labels and tags the seven weekday boxes in week order. It runs only when the time card is
     * inflated and visible.
     */
    private void setupDayCheckboxes(ViewGroup daysContainer) {
        if (timeContainer == null || daysContainer == null) return;
        if (timeContainer.getVisibility() != View.VISIBLE) return;
        int count = 0;
        final int todayDayOfWeek = CalendarUtils.getDayOfWeek(System.currentTimeMillis());
        int todayColor = ContextCompat.getColor(this, R.color.colorTodayText);
        CheckBox checkbox;
        Calendar calendar = Calendar.getInstance();
        final boolean isRelView = daysContainer instanceof RelativeLayout;
        int checkboxWidth;
        // A RelativeLayout container sizes each box to a quarter of the day view width. Otherwise
        // negative side padding and one seventh of the note width are used.
        if (isRelView) {
            checkboxWidth = PlannerUtils.getDayViewWidth(this) / 4;
        } else {
            int paddingFix = getResources().getDimensionPixelSize(R.dimen.day_checkbox_margin) * -1;
            daysContainer.setPadding(paddingFix, daysContainer.getPaddingTop(),
                    paddingFix, daysContainer.getPaddingBottom());
            checkboxWidth = PlannerUtils.getNoteContentWidth(getApplicationContext()) / 7;
            ViewGroup.LayoutParams params = otherRepeatCheck.getLayoutParams();
            params.height = params.width = getResources().getDimensionPixelSize(R.dimen.add_time_card_icon_size) + getResources().getDimensionPixelSize(R.dimen.activity_margin_mid);
            otherRepeatCheck.setLayoutParams(params);
        }
        // Starts at AppSettings.weekStart and wraps: 2 gives tags 2,3,4,5,6,7,1 (i % 7 == 0 maps
        // to 7).
        for (int i = AppSettings.weekStart; i < 8 + AppSettings.weekStart; i++) {
            if (count >= 7) {
                break;
            }
            // i % 7 of 0 maps to 7, so a weekStart of 1 gives tags 1 to 7 in order.
            int ix = i % 7 == 0 ? 7 : i % 7;
            try {
                checkbox = (CheckBox) daysContainer.getChildAt(count);
                if (isRelView) {
                    ViewGroup.LayoutParams params = checkbox.getLayoutParams();
                    params.width = checkboxWidth;
                    checkbox.setLayoutParams(params);
                }
                checkbox.setTag(ix);
                checkbox.setOnClickListener(dayClickListener);
                calendar.set(Calendar.DAY_OF_WEEK, ix);
                // Today's box gets the today color.
                if (ix == todayDayOfWeek) {
                    checkbox.setTextColor(todayColor);
                }
                checkbox.setText(calendar.getDisplayName(
                        Calendar.DAY_OF_WEEK, Calendar.SHORT, Locale.getDefault()));
                count++;
            } catch (ClassCastException ignored) {
            }
        }
    }

    /**
     * Dialog type 1 with the date arguments. As with the other pickers, an existing fragment under
     * the same tag keeps its earlier arguments.
     */
    private void showDatePicker(int year, int month, int day) {
        DateTimePickerFragment datePicker = (DateTimePickerFragment) getSupportFragmentManager()
                .findFragmentByTag("datePicker" + AppSettings.spinnerMode);
        if (datePicker == null) {
            datePicker = new DateTimePickerFragment();
            Bundle args = new Bundle();
            args.putInt("com.mg.smplan.dialog_type", 1);
            args.putInt("com.mg.smplan.Year", year);
            args.putInt("com.mg.smplan.Month", month);
            args.putInt("com.mg.smplan.Day", day);
            datePicker.setArguments(args);
            datePicker.setCancelable(false);
        }
        if (!datePicker.isAdded()) {
            datePicker.show(getSupportFragmentManager(), "datePicker" + AppSettings.spinnerMode);
        }
    }

    /**
     * Dialog type 2 with hour and minute.
     */
    private void showTimePicker(int hour, int min) {
        DateTimePickerFragment timePicker = (DateTimePickerFragment) getSupportFragmentManager()
                .findFragmentByTag("time_picker" + AppSettings.spinnerMode);
        if (timePicker == null) {
            timePicker = new DateTimePickerFragment();
            Bundle args = new Bundle();
            args.putInt("com.mg.smplan.dialog_type", 2);
            args.putInt("com.mg.smplan.hur", hour);
            args.putInt("com.mg.smplan.min", min);
            timePicker.setArguments(args);
            timePicker.setCancelable(false);
        }
        if (!timePicker.isAdded()) {
            timePicker.show(getSupportFragmentManager(), "time_picker" + AppSettings.spinnerMode);
        }
    }

    /**
     * Above Marshmallow the no-suggestions flag is added if it is missing. The size is applied in
     * raw pixels.
     */
    private void applyTextSize(EditText editText, float textSize) {
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M) {//disable suggestions
            if ((editText.getInputType() & InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS)
                    != InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS) {
                editText.setInputType(editText.getInputType() | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
            }
        }
        editText.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
    }

    private void populateFields(final Reminder reminder) {
        // A missing ringtone title for a timed task is resolved asynchronously from the stored
        // tone uri.
        if ((reminder.getRingtone() == null || reminder.getRingtone().isEmpty())
                && reminder.getDueTime() != 0) {
            new RingtoneTask(getApplicationContext(),
                    null, new RingtoneTask.RingtoneCallback() {
                @Override
                public void onRingtoneSelected(String title, String uri, boolean fallbackToSilent) {
                    reminder.setRingtone(title);
                    if (alarmToneText != null) {
                        alarmToneText.setText(title);
                        alarmToneText.setTag(uri);
                    }
                }
            }).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, reminder.getToneUri());
        }

        long createdDate = reminder.getCreatedTime();

        // Appends the created date to the label's existing text. A created time of 0 shows a fixed
        // placeholder string.
        taskDateText.setText(String.format("%s: %s", taskDateText.getText(),
                createdDate == 0 ? getString(R.string.no_snooze_00_00) :
                        TaskAlarms.formatAlarmDateTime(this, createdDate, false, false, false)));


        summaryEdit.setText(reminder.getSummary());
        noteEdit.setText(reminder.getNotes());
        showNoteCheck.setChecked(!(reminder.getNotes() == null || reminder.getNotes().isEmpty()));

        taskListLabel.setText(R.string.lbl_task_list);
        doneCheck.setChecked(reminder.getDoneState() != 0);

        // taskTime is set before the time card is built, because later calls read it.
        taskTime = reminder.getDueTime();
        setupCategorySpinner(reminder.getCategoryId());
        addCategoryButton.setTag(reminder.getCategoryId());
        if (taskTime != 0) {
            initTimeViews();
            updateSnoozeLabel(reminder.getSnoozePeriod(), reminder.getSnoozeCount());
            if (reminder.getRepeatDays() != null && !reminder.getRepeatDays().isEmpty()) {
                // A rule starting with "_" is a custom rule shown in its own row. Otherwise the
                // string holds weekday digits that are checked in the day boxes.
                if (reminder.getRepeatDays().startsWith("_")) {
                    otherRepeatContainer.setVisibility(View.VISIBLE);
                    daysView.setVisibility(View.GONE);
                    setRepeatText(reminder.getRepeatDays());
                    otherRepeatCheck.setChecked(true);
                } else {
                    otherRepeatContainer.setVisibility(View.GONE);
                    daysView.setVisibility(View.VISIBLE);
                    otherRepeatCheck.setChecked(false);
                    PlannerUtils.checkDays(daysView, reminder.getRepeatDays());
                    repeatDays = reminder.getRepeatDays();
                    long nextRepeatTime = TaskAlarms.nextTimeFromRule(taskTime, repeatDays);
                    updateNextTimeLabel(nextRepeatTime, repeatDays);
                }
            }
            setToneIconState(reminder.getToneUri() != null);
            alarmToneText.setText(reminder.getRingtone());
            alarmToneText.setTag(reminder.getToneUri());
            // No-time is applied before the alarm state. A no-time task leaves alertCheck as it
            // was, since the no-time listener turns it off.
            noTimeCheck.setChecked(reminder.getNoTime() == 1);
            if (!noTimeCheck.isChecked()) {
                alertCheck.setChecked(reminder.getAlarmType() == 1);
            }
            // With the alarm off, the alertCheck listener may not have fired, so the views are
            // drawn directly here.
            if (!alertCheck.isChecked()) {
                updateTimeViews(taskTime);
                setTimeViewsVisible(alertCheck.isChecked());
            }
            // Loading shows the remove fab without the posted animation.
            showTimeFab(false);
        } else {
            showAddTimeButton();
        }
    }

    /**
     * Categories load asynchronously, and then the spinner selects selectedCat by id.
     */
    private void setupCategorySpinner(final int selectedCat) {
        new CatLoader().loadCategories(this, new CatLoader.OnCategoriesLoadedListener() {
            @Override
            public void onCategoriesLoaded(final CatSpinnerAdapter adapter) {
                categorySpinner.setAdapter(adapter);
                categorySpinner.setSelection(adapter.indexOfId(selectedCat));
                categorySpinner
                        .setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                            @Override
                            public void onItemSelected(AdapterView<?> parent,
                                                       View view, int position, long id) {

                                // The chosen id goes into the button's tag, where
                                // buildTaskFromForm reads it.
                                addCategoryButton.setTag((int) adapter
                                        .getItemId(position));

                                final int selectedCatBase = adapter.colorAt(position);
                                categoryCard.setCardBackgroundColor(selectedCatBase);
                                noteCard.setCardBackgroundColor(selectedCatBase);
                                // Hint color: grey in night mode, otherwise the dimmed category
                                // color, with alpha 180.
                                int hintColor = ColorUtils.setAlphaComponent(
                                        AppSettings.nightMode ? Color.GRAY : PlannerUtils.getDimmedColor(selectedCatBase), 180);
                                noteEdit.setHintTextColor(hintColor);
                                summaryEdit.setHintTextColor(hintColor);
                                summaryEdit.setShadowLayer(1, 0, 1, selectedCatBase);
                                noteEdit.setShadowLayer(1, 0, 1, selectedCatBase);

                            }

                            @Override
                            public void onNothingSelected(AdapterView<?> parent) {
                            }
                        });
            }
        });
    }

    private void showTimeFab(boolean post) {
        // When post is true the fab animates after the time card's queued work runs. Otherwise it
        // appears at once.
        if (post) {
            timeContainer.post(new Runnable() {
                @Override
                public void run() {
                    PlannerUtils.showViewWithAnim(getApplicationContext(), removeTimeFab, R.anim.fab_open);
                }
            });
        } else {
            removeTimeFab.setVisibility(View.VISIBLE);
        }
        timeContainer.setVisibility(View.VISIBLE);
        hideAddTimeButton();
    }

    public final void timeAddClick(View view) {
        PlannerUtils.hideKeyboard(this);
        showDateTimePicker();
    }

    public final void timeTextClick(View view) {
        // Resetting the flag means the time result from this picker clears no-time in onTimeSet.
        timeSetNoTime = false;
        PlannerUtils.hideKeyboard(this);
        if (view.getId() == alarmTimeText.getId()) {
            // Empty text, which timeDeleteClick leaves, opens nothing.
            if (alarmTimeText.getText().toString().length() > 0) {
                initCalendar();
                pendingPick = true;
                showTimePicker(calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE));
            }
        }
    }

    private void hideAddTimeButton() {
        if (addTimeFab.getVisibility() == View.VISIBLE) {
            PlannerUtils.hideViewWithAnim(getApplicationContext(), addTimeFab, R.anim.fab_close);
        }
    }

    public final void onSelectTone(View view) {
        PlannerUtils.hideKeyboard(this);
        Intent intent = new Intent(RingtoneManager.ACTION_RINGTONE_PICKER);
        intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_ALL);
        intent.putExtra(RingtoneManager.EXTRA_RINGTONE_DEFAULT_URI, Settings.System.DEFAULT_NOTIFICATION_URI);
        intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TITLE, getString(R.string.select_tone));
        Uri currentUri = null;
        // A tone tag that fails to parse leaves the existing-uri extra null.
        try {
            currentUri = PlannerUtils.parseUri((String) alarmToneText.getTag());
        } catch (Exception e) {
        }
        intent.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, currentUri);
        try {
            // The result comes back to onActivityResult under request code 1505.
            startActivityForResult(intent, 1505);
        } catch (ActivityNotFoundException ex) {
            Toast.makeText(this, R.string.error_msg, Toast.LENGTH_LONG).show();
        }
        if (PlannerUtils.isSoundOn(getApplicationContext())) {
            PlannerUtils.showToast(this, R.string.msg_phone_in_silent, R.drawable.ic_volume_off_black_24dp, 1);
        }
    }

    private void setToneIconState(boolean toneSelected) {
        int tintColor = tintIcon(silentIcon, toneSelected,
                R.drawable.ic_volume_up_black_24dp, R.drawable.ic_volume_off_black_24dp);
        alarmToneText.setTextColor(tintColor);
    }

    /**
     * Sets the on or off image and returns the tint used: muted grey when on, a dark red when off.
     * A null view still returns grey.
     */
    private int tintIcon(ImageView view, boolean isOn, int drawIdOn, int drawIdOff) {
        int color = ContextCompat.getColor(this, R.color.colorTextMutedGray);
        if (view != null) {
            if (isOn) {
                view.setImageResource(drawIdOn);
            } else {
                view.setImageResource(drawIdOff);
                color = Color.parseColor("#8a301d");
            }
            view.setColorFilter(color);
        }
        return color;
    }

    private boolean isTaskUnchanged(boolean refresh) {
        if (refresh) {
            currentTask = buildTaskFromCurrent();
        }
        // A new task counts as unchanged only when it has no time and an empty summary, notes and
        // repeat. Any NullPointerException leaves it counted as changed.
        if (isNewTask) {
            boolean isEmpty = false;
            try {
                if (currentTask.getDueTime() == 0 && TextUtils.equals("", currentTask.getSummary())
                        && TextUtils.equals("", currentTask.getNotes())
                        && TextUtils.equals("", currentTask.getRepeatDays())) {
                    isEmpty = true;
                }
            } catch (NullPointerException e) {
            }
            return isEmpty;
        }
        // An existing task is compared field by field with oldTask.
        return isUnchangedAgainstSaved();
    }

    private void setNoTimeIcon(boolean isChecked) {
        if (isChecked) {
            Drawable drawable = PlannerUtils.tintDrawable(this, R.drawable.ic_alarm_add_black_48dp_selected,
                    ContextCompat.getColor(this, R.color.colorAccent));
            // setBackground exists from Jelly Bean. Older versions use setBackgroundDrawable.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                noTimeCheck.setBackground(drawable);
                return;
            }
            noTimeCheck.setBackgroundDrawable(drawable);
            return;
        }
        noTimeCheck.setBackgroundResource(R.drawable.ic_remove_circle_outline_black_24dp);
    }

    private int colorForTime(Context context, long taskTime) {
        // A time of 0 gets the no-time color. Otherwise the color is today, tomorrow or later by
        // the calendar day.
        if (taskTime == 0) return ThemeColors.getNoTimeColor(context);
        if (DateUtils.isToday(taskTime))
            return ThemeColors.getTodayColor(context);
        else if (CalendarUtils.isTomorrow(taskTime))
            return ThemeColors.getTomorrowColor(context);
        else
            return ThemeColors.getLaterColor(context);
    }

    private void updateDateLabel(long date) {
        final long currentTimeMillis = System.currentTimeMillis();
        final int dateFlags = DateUtils.FORMAT_SHOW_WEEKDAY | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_MONTH;

        // A timed task due today gets a prefixed label and a relative span in seconds. Other tasks
        // get the plain date and the relative text from PlannerUtils.
        if (!noTimeCheck.isChecked() && DateUtils.isToday(date)) {
            dateLabelText.setText(String.format("%s %s", getString(R.string._2),
                    DateUtils.formatDateTime(getApplicationContext(), date, dateFlags)));
            relativeDateText.setText(DateUtils.getRelativeTimeSpanString(date, currentTimeMillis, DateUtils.SECOND_IN_MILLIS));
        } else {
            dateLabelText.setText(DateUtils.formatDateTime(getApplicationContext(), date, dateFlags));
            relativeDateText.setText(PlannerUtils.getRelativeDateText(getApplicationContext(), date, currentTimeMillis));
        }

        int timeColor = ThemeColors.getDoneColor(this), dateTextColor = ContextCompat.getColor(this, R.color.colorTextMutedGray);
        int labelTextColor = Color.WHITE;

        // A done task keeps the done color and leaves addedType unchanged.
        if (!doneCheck.isChecked()) {
            long todayEnd = CalendarUtils.endOfDay(currentTimeMillis);
            // Between now and the end of today means later today (addedType 2). Before now means
            // overdue (1), and the date text also turns the overdue color.
            if (date >= currentTimeMillis && date <= todayEnd) {
                addedType = 2;
                timeColor = ThemeColors.getTodayColor(this);
                if (alertCheck.isChecked()) {
                    labelTextColor = Color.parseColor(AppSettings.nightMode ? "#cccccc" : "#424242");
                }
            } else if (date < currentTimeMillis) {
                addedType = 1;
                timeColor = ThemeColors.getOverdueColor(this);
                dateTextColor = timeColor;

            } else if (date > todayEnd) {
                // Up to the end of tomorrow means 3. Beyond that it is 4.
                if (date <= CalendarUtils.nextDay(todayEnd)) {
                    addedType = 3;
                    timeColor = ThemeColors.getTomorrowColor(this);
                } else {
                    addedType = 4;
                    timeColor = ThemeColors.getLaterColor(this);
                }
            }
        }
        int labelBg;
        // With the alarm on, the full color is used and the label gets it with alpha. With it off,
        // everything is dimmed and a no-time task gets muted text.
        if (alertCheck.isChecked()) {
            alarmTimeText.setTextColor(timeColor);
            tintColor = timeColor;
            labelBg = PlannerUtils.withAlpha(timeColor);
        } else {
            labelBg = PlannerUtils.getDimmedColor(timeColor);
            tintColor = labelBg;
            if (noTimeCheck.isChecked()) {
                alarmTimeText.setTextColor(ColorUtils.setAlphaComponent
                        (ContextCompat.getColor
                                (this, R.color.colorTextMuted), 180));
            } else {
                alarmTimeText.setTextColor(labelBg);
            }
            dateTextColor = PlannerUtils.getDimmedColor(dateTextColor);
        }
        dateLabelText.setBackgroundColor(labelBg);
        relativeDateText.setTextColor(dateTextColor);
        dateLabelText.setTextColor(labelTextColor);
        // While no-time is checked, its own listener keeps the accent tint, so it is not
        // overwritten here.
        if (noTimeCheck != null && !noTimeCheck.isChecked())
            ViewCompat
                    .setBackgroundTintList(noTimeCheck, ColorStateList.valueOf(tintColor));
    }

    private void setRepeatText(String repeatRule) {
        // The rule is kept in the tag for saving, and the readable form goes into the text.
        otherRepeatText.setTag(repeatRule);
        otherRepeatText.setText(PlannerUtils.formatQuantityLabel(getApplicationContext(), repeatRule));
    }

    private void updateNoteToggle(boolean isChecked) {
        // Bottom padding is added only when the notes are closed and the done box is not visible.
        showNoteCheck.setPadding(showNoteCheck.getPaddingLeft(),
                showNoteCheck.getPaddingTop(), showNoteCheck.getPaddingRight(),
                (!isChecked && (doneCheck == null || doneCheck.getVisibility() != View.VISIBLE))
                        ? getResources().getDimensionPixelSize(R.dimen.activity_margin_mid) : 0);
        int color;
        int icon;
        // The expand-less icon shows while open, expand-more when notes exist, and the add icon
        // when they are empty.
        if (isChecked || (noteEdit.getText() != null && !noteEdit.getText().toString().isEmpty())) {
            color = ContextCompat.getColor(this, R.color.colorAccent);
            icon = R.drawable.ic_expand_more;
        } else {
            icon = R.drawable.ic_add_24dp;
            color = ContextCompat.getColor(this, R.color.colorTextMutedGray);
        }
        // The icon sits at the end of the text: the right side in left-to-right layouts, the left
        // otherwise.
        if (AppSettings.isLtr) {
            showNoteCheck.setCompoundDrawablesWithIntrinsicBounds(
                    null, null, PlannerUtils.tintDrawable(
                            getApplicationContext(), isChecked ? R.drawable.ic_expand_less : icon,
                            color), null);
        } else {
            showNoteCheck.setCompoundDrawablesWithIntrinsicBounds(
                    PlannerUtils.tintDrawable(
                            getApplicationContext(), isChecked ? R.drawable.ic_expand_less : icon,
                            color), null, null, null);
        }

        showNoteCheck.setTextColor(color);
    }

    private void bindViews() {
        taskDateText = (TextView) findViewById(R.id.task_create_date);
        summaryEdit = (EditText) findViewById(R.id.todo_edit_summary);
        noteEdit = (EditText) findViewById(R.id.todo_edit_note);
        showNoteCheck = (CheckBox) findViewById(R.id.show_note_chk);
        noteCard = (CardView) findViewById(R.id.txt_card);
        doneCheck = (CheckBox) findViewById(R.id.isdone_chk);
        updateNoteToggle(showNoteCheck.isChecked());
        showNoteCheck.setPaintFlags(showNoteCheck.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        showNoteCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(final CompoundButton buttonView,
                                         final boolean isChecked) {
                updateNoteToggle(isChecked);
                noteEdit.setVisibility(isChecked ? View.VISIBLE : View.GONE);
                // Opening empty notes moves focus and the keyboard to the note field.
                if (isChecked && (noteEdit.getText() == null || noteEdit.getText().toString().isEmpty())) {
                    summaryEdit.clearFocus();
                    noteEdit.requestFocus();
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    if (imm != null) {
                        imm.showSoftInput(noteEdit, 0);
                    }
                }
            }
        });
        taskListLabel = (TextView) findViewById(R.id.task_list_lbl_tv);
        categorySpinner = (Spinner) findViewById(R.id.task_cat_spinner);
        categoryCard = (CardView) findViewById(R.id.cat_card);
        addCategoryButton = (FrameLayout) findViewById(R.id.add_cat_ib);
        assert addCategoryButton != null;
        // Default category 0 until the spinner's listener sets the real id.
        addCategoryButton.setTag(0);
        // In single-list mode the category row and label are hidden, and the hints get a dimmed
        // card color.
        if (AppSettings.singleList) {
            ((ViewGroup) categorySpinner.getParent()).setVisibility(View.GONE);
            taskListLabel.setVisibility(View.GONE);
            int hintColor = ColorUtils.setAlphaComponent(AppSettings.nightMode ? Color.GRAY : PlannerUtils.getDimmedColor(ContextCompat.getColor(this, R.color.cardViewBackground)), 100);
            noteEdit.setHintTextColor(hintColor);
            summaryEdit.setHintTextColor(hintColor);
        }
        addCategoryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CategoryDialogs.showAddCategoryDialog(NewTaskActivity.this, null);
            }
        });
        // The form starts on the caller's selected category, with a negative value mapped to 0.
        setupCategorySpinner(MainActivity.selectedCategory < 0 ? 0 : MainActivity.selectedCategory);
        applyTextSize(summaryEdit, TextSizes.getLargeTextSize(getApplicationContext()));
        summaryEdit.setHintTextColor(ContextCompat.getColor(this, R.color.colorTextMuted));
        float noteTextSize = TextSizes.getLargeTextSize(getApplicationContext()) * 0.95f;
        applyTextSize(noteEdit, noteTextSize);
        showNoteCheck.setTextSize(TypedValue.COMPLEX_UNIT_PX, noteTextSize);
        int highlightColor = ColorUtils.setAlphaComponent(ContextCompat.getColor(this, android.R.color.holo_blue_light), 140);
        summaryEdit.setHighlightColor(highlightColor);
        noteEdit.setHighlightColor(highlightColor);
        // A done change recolors the time card, since updateDateLabel reads doneCheck.
        doneCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(final CompoundButton buttonView,
                                         final boolean isChecked) {
                if (taskTime != 0) {
                    updateTimeViews(taskTime);
                }
            }
        });
        doneCheck.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (taskTime != 0) {
                    // Marking done hides the next-repeat label and the active snooze. Unmarking
                    // runs the pending dispatch to rebuild them.
                    if (doneCheck.isChecked()) {
                        nextTimeContainer.setVisibility(View.GONE);
                        if (snoozeContainer != null && snoozeContainer.getVisibility() == View.VISIBLE)
                            PlannerUtils.hideView(getApplicationContext(), snoozeContainer);
                    } else {
                        pendingPick = true;
                        dispatchPendingPick();
                    }
                }
            }
        });
        FrameLayout mic = (FrameLayout) findViewById(R.id.mic_btn);
        assert mic != null;
        // The mic button is shown only when AppSettings.voiceTaskEnabled is set, and voice input
        // needs a network connection.
        mic.setVisibility(AppSettings.voiceTaskEnabled ? View.VISIBLE : View.GONE);
        mic.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Without a connection, voice input is not started and a message is shown.
                if (!NetworkUtils.isNetworkConnected(getApplicationContext())) {
                    Toast.makeText(NewTaskActivity.this, R.string.msg_no_internet_connection, Toast.LENGTH_SHORT).show();
                } else {
                    startVoiceInput();
                }
            }
        });
    }

    private void startVoiceInput() {
        Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL,
                RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, Locale.getDefault());
        try {
            // The recognized text returns to onActivityResult under request code 100.
            startActivityForResult(intent, 100);
        } catch (ActivityNotFoundException a) {
            Toast.makeText(NewTaskActivity.this,
                    R.string.error_msg, Toast.LENGTH_LONG).show();
        }
    }

    private void initTimeViews() {
        // The stub is inflated once. Later calls just look the views up again.
        if (timeContainer == null) {
            ViewStub stub = (ViewStub) findViewById(R.id.task_add_time_stub);
            if (stub != null) {
                timeContainer = (ViewGroup) stub.inflate();
            }
        }

        timeCard = (CardView) findViewById(R.id.time_cardView);
        alarmToneText = (TextView) findViewById(R.id.alarm_tone);
        toneView = (ViewGroup) findViewById(R.id.tone_view);
        toneSeparator = findViewById(R.id.tone_view_sep);
        snoozeText = (TextView) findViewById(R.id.snooze_tv);
        snoozeIcon = (ImageView) findViewById(R.id.iv_snooze_chk);
        daysView = (ViewGroup) findViewById(R.id.days_view);
        initRepeatViews();
        nextTimeText = (TextView) findViewById(R.id.tv_next_time);
        nextTimeIcon = (ImageView) findViewById(R.id.iv_next_time);
        nextTimeContainer = (ViewGroup) nextTimeText.getParent();
        // Runs after the container is set, because setupDayCheckboxes requires it to be visible.
        setupDayCheckboxes(daysView);
        alarmTimeText = (TextView) findViewById(R.id.alarm_time);
        alarmTimeText.setPaintFlags(alarmTimeText.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        noTimeText = (TextView) findViewById(R.id.no_time_tv);
        noTimeText.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(R.dimen.very_large_text_size) * 0.7f);
        relativeDateText = (TextView) findViewById(R.id.relv_date_tv);
        dateLabelText = (TextView) findViewById(R.id.tv_cat);
        alertCheck = (CheckBox) findViewById(R.id.alert_chk);
        noTimeCheck = (CheckBox) findViewById(R.id.no_time_chk);
        setNoTimeIcon(noTimeCheck.isChecked());
        silentIcon = (ImageView) findViewById(R.id.is_silent_chk);
        final FrameLayout alarmToggle = (FrameLayout) findViewById(R.id.alert_frm);
        final FrameLayout removeTime = (FrameLayout) findViewById(R.id.remove_time_frm);
        final View timeIconsSpace = findViewById(R.id.time_icons_space);
        if (alarmToggle != null) {
            alarmToggle.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Animates the card's parent, toggles the alarm, clears done when the alarm is
                    // turned on, and re-checks the snooze banner.
                    PlannerUtils.beginTransition((ViewGroup) timeContainer.getParent());
                    PlannerUtils.hideKeyboard(NewTaskActivity.this);
                    alertCheck.setChecked(!alertCheck.isChecked());
                    if (alertCheck.isChecked()) {
                        PlannerUtils.showToast(NewTaskActivity.this,
                                R.string.alarm_on, R.drawable.ic_notifications_w_24dp, 0);
                        uncheckDone();
                        scrollToSummary();
                    } else
                        PlannerUtils.showToast(NewTaskActivity.this,
                                R.string.alarm_off, R.drawable.ic_notifications_off_w_24dp, 0);
                    String[] snoozeParts = getSnoozeParts();
                    updateSnoozeAlarm(Integer.valueOf(snoozeParts[0]), Integer.valueOf(snoozeParts[1]));
                }
            });
        }
        if (removeTime != null) {
            removeTime.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    uncheckDone();
                    // When no-time is already set, this opens the time picker. Otherwise a timed
                    // task moves to 23:59 and no-time is checked.
                    if (noTimeCheck.isChecked()) {
                        timeTextClick(alarmTimeText);
                        return;
                    } else {
                        if (taskTime != 0) {
                            if (calendar == null) {
                                initCalendar();
                            }
                            calendar.set(Calendar.HOUR_OF_DAY, 23);
                            calendar.set(Calendar.MINUTE, 59);
                            taskTime = calendar.getTimeInMillis();
                        }
                    }
                    noTimeCheck.setChecked(true);
                    // The dispatch is posted so it runs after the no-time listener has updated the
                    // views.
                    noTimeCheck.post(new Runnable() {
                        @Override
                        public void run() {
                            pendingPick = true;
                            dispatchPendingPick();
                        }
                    });
                }
            });
        }
        alertCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                setTimeViewsVisible(isChecked);
                // The views are redrawn only for a set time or a no-time task.
                if (taskTime > 0 || noTimeCheck.isChecked()) {
                    updateTimeViews(taskTime);
                }
            }
        });

        noTimeCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                setNoTimeIcon(isChecked);
                // No-time forces the alarm off and hides the alarm toggle and its spacer, because
                // a no-time task has no ringing time.
                if (isChecked) {
                    if (!alertCheck.isChecked()) {
                        setTimeViewsVisible(false);
                        updateTimeViews(taskTime);
                    }
                    alertCheck.setChecked(false);
                    assert alarmToggle != null;
                    alarmToggle.setVisibility(View.GONE);
                    timeIconsSpace.setVisibility(View.GONE);
                    ViewCompat.setBackgroundTintList(noTimeCheck,
                            ColorStateList.valueOf(ContextCompat.getColor(NewTaskActivity.this, R.color.colorAccent)));
                } else {
                    assert alarmToggle != null;
                    alarmToggle.setVisibility(View.VISIBLE);
                    timeIconsSpace.setVisibility(View.VISIBLE);
                    // Before updateDateLabel has run there is no tint to restore.
                    if (tintColor == 0) return;
                    ViewCompat
                            .setBackgroundTintList(noTimeCheck, ColorStateList.valueOf(tintColor));
                }
            }
        });
        removeTimeFab = (FloatingActionButton) findViewById(R.id.fab_remove_time);
        removeTimeFab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                timeDeleteClick(v);
                // Set after timeDeleteClick so the caller hears that the time was removed.
                addedType = 5;
            }
        });
    }

    private void initRepeatViews() {
        otherRepeatCheck = (CheckBox) findViewById(R.id.rb_other_rep);
        final int accentTint = ContextCompat.getColor(this, R.color.colorAccent);
        PlannerUtils.setTintedIcon(otherRepeatCheck, R.drawable.ic_add_24dp, accentTint);
        initRepeatLabel();
        otherRepeatCheck.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                uncheckDone();
            }
        });
        otherRepeatCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                int iconRes, tint;
                if (isChecked) {
                    // Checking with no rule text opens the repeat picker. With a rule it shows the
                    // rule row and its next time.
                    if (otherRepeatText.getText() == null || otherRepeatText.getText().toString().isEmpty()) {
                        showRepPicker(null);
                    } else {
                        showRepeatDays();
                        long nextTime = TaskAlarms.nextTimeFromRuleFlagged(taskTime, (String) otherRepeatText.getTag(), false);
                        updateNextTimeLabel(nextTime, (String) otherRepeatText.getTag());
                    }

                    iconRes = R.drawable.ic_close_24dp;
                    tint = PlannerUtils.getDimmedColor(Color.RED);
                } else {
                    // Unchecking returns to the weekday boxes and recomputes the next time from
                    // repeatDays, or 0 when none are checked.
                    PlannerUtils.hideViewWithAnim(getApplicationContext(),
                            otherRepeatContainer, android.R.anim.slide_out_right);
                    PlannerUtils.showViewWithAnim(getApplicationContext(),
                            daysView, android.R.anim.slide_in_left);
                    tint = accentTint;
                    final long repeatNext = repeatDays.isEmpty() ? 0 :
                            TaskAlarms.nextWeeklyTime(taskTime, repeatDays);
                    updateNextTimeLabel(repeatNext, repeatDays);
                    iconRes = R.drawable.ic_add_24dp;
                }
                PlannerUtils.setTintedIcon(otherRepeatCheck, iconRes, tint);
            }
        });
    }

    private void showRepeatDays() {
        PlannerUtils.hideViewWithAnim(getApplicationContext(),
                daysView, android.R.anim.slide_out_right);
        PlannerUtils.showViewWithAnim(getApplicationContext(),
                otherRepeatContainer, android.R.anim.slide_in_left);
    }

    private String[] getSnoozeParts() {
        // Falls back to the defaults when the card or the tag is missing. "10 3" splits into
        // ["10", "3"].
        if (snoozeText == null || snoozeText.getTag() == null) return PlannerUtils.getDefaultTimes();
        String[] parts;
        try {
            parts = ((String) snoozeText.getTag()).split(" ");
        } catch (Exception e) {
            parts = PlannerUtils.getDefaultTimes();
        }
        return parts;
    }

    private void initRepeatLabel() {
        otherRepeatText = (TextView) findViewById(R.id.sel_other_rep_tv);
        assert otherRepeatText != null;
        otherRepeatContainer = (ViewGroup) otherRepeatText.getParent();
        View.OnClickListener showRepPicker = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showRepPicker(view);
            }
        };
        // The rule row starts visible only if the custom repeat box is already checked.
        otherRepeatContainer.setVisibility(otherRepeatCheck.isChecked() ? View.VISIBLE : View.GONE);
        otherRepeatContainer.setOnClickListener(showRepPicker);
    }

    private Reminder buildTaskFromCurrent() {
        return buildTaskFromForm(null);
    }

    @Override
    public void onRepeatSelected(final String repeatRule) {
        // A null rule means the picker was dismissed without a choice.
        if (repeatRule != null) {
            if (otherRepeatCheck.isChecked() && otherRepeatContainer.getVisibility() != View.VISIBLE)
                showRepeatDays();
            setRepeatText(repeatRule);
            long nextTime = TaskAlarms.nextTimeFromRuleFlagged(taskTime, repeatRule, false);
            // A past time is moved to the rule's next time minus its offset, then the next
            // occurrence after that is shown.
            if (isPastTime(taskTime)) {
                taskTime = applyOffset(nextTime, repeatRule);
                updateTimeViews(taskTime);
                nextTime = TaskAlarms.nextTimeFromRuleFlagged(taskTime, repeatRule, false);
            }
            updateNextTimeLabel(nextTime, repeatRule);
            uncheckDone();
            // Picking a rule turns the alarm on unless the task has no time.
            alertCheck.setChecked(!noTimeCheck.isChecked());
        } else {
            if (otherRepeatContainer.getVisibility() == View.VISIBLE) {
                return;
            }
            // A dismissal while the rule row is hidden unchecks the box, so the form does not
            // claim a rule it lacks.
            otherRepeatCheck.setChecked(false);
        }
    }

    @Override
    public void onPicked(Calendar pickedTime, boolean noTime) {
        // No time and no no-time choice is a request to show the picker again.
        if (pickedTime == null && !noTime) {
            showDateTimePicker();
            return;
        }
        // The flag is cleared so onTimeSet and onDateSet skip their dispatch. The single dispatch
        // at the end covers both.
        pendingPick = false;
        timeSetNoTime = noTime;
        // Choosing no-time without a time keeps the calendar's current hour and date.
        if (pickedTime == null) {
            initCalendar();
            onTimeSet(null, calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE));
            onDateSet(null, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
        } else {
            onTimeSet(null, pickedTime.get(Calendar.HOUR_OF_DAY), pickedTime.get(Calendar.MINUTE));
            onDateSet(null, pickedTime.get(Calendar.YEAR), pickedTime.get(Calendar.MONTH), pickedTime.get(Calendar.DAY_OF_MONTH));
        }
        pendingPick = true;
        dispatchPendingPick();
    }

    private String getRepeatValue() {
        String alarmRule;
        if (otherRepeatCheck.isChecked()) {
            // The custom rule tag may be null when no rule was ever picked.
            alarmRule = (String) otherRepeatText.getTag();
        } else {
            alarmRule = PlannerUtils.getCheckedDays(daysView);
        }
        return alarmRule;
    }

    private void scrollToSummary() {
        // It scrolls only when a summary is written, bringing the area below the note card into
        // view.
        if (summaryEdit.getText() != null && !summaryEdit.getText().toString().trim().isEmpty()) {
            timeCard.post(new Runnable() {
                @Override
                public void run() {
                    scrollView.smoothScrollTo(0, noteCard.getBottom());
                }
            });
        }
    }

    private void scrollToTop() {
        if (scrollView != null) scrollView.post(new Runnable() {
            @Override
            public void run() {
                scrollView.smoothScrollTo(0, scrollView.getTop());
            }
        });
    }

    @Override
    protected final void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (resultCode == RESULT_OK && data != null) {
            switch (requestCode) {
                case 100: {
                    ArrayList<String> result = data
                            .getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
                    // Only the first, top recognition result is inserted into the summary.
                    PlannerUtils.insertText(summaryEdit, result.get(0));
                    break;
                }
                case 1505:
                    // The picked uri is resolved to a title asynchronously. A null uri is passed
                    // on as null, and the callback may report silent.
                    Uri ringUri = data.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);
                    new RingtoneTask(getApplicationContext(), ringUri, new RingtoneTask.RingtoneCallback() {
                        @Override
                        public void onRingtoneSelected(String title, String uri, boolean fallbackToSilent) {
                            if (alarmToneText != null) {
                                alarmToneText.setText(title);
                                alarmToneText.setTag(uri);
                            }
                            setToneIconState(!fallbackToSilent && uri != null);
                        }
                    }).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, ringUri != null ?
                            ringUri.toString() : null);
                    break;
                default:
                    break;
            }
        }
    }

    private void saveCurrentTask() {
        // A blank summary is rejected: the view scrolls up, the hint turns red, a toast appears
        // and the keyboard is requested.
        if (TextUtils.isEmpty(summaryEdit.getText().toString().trim())) {
            scrollToTop();
            summaryEdit.setHintTextColor(ContextCompat.getColor(this, R.color.colorRedMuted));
            summaryEdit.setText(null);
            showEmptySummaryToast();
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
            return;
        }
        if (isNewTask && isPatchAdd && summaryEdit.getText().toString().contains("\n")) {
            // Double line breaks are collapsed once before splitting: "a\n\nb" becomes ["a", "b"].
            // saveTask skips any blank lines that remain.
            String[] lines = summaryEdit.getText().toString().replace("\n\n", "\n").trim().split("\n");
            saveTask(buildTaskFromForm(lines[0]), lines);
            return;
        }
        currentTask = buildTaskFromCurrent();
        // An unchanged form closes without writing.
        if (isTaskUnchanged(false)) {
            closeActivity();
            return;
        }
        saveTask(currentTask, null);
    }

    private void confirmExit() {
        PlannerUtils.hideKeyboard(this);

        // Unchanged forms close at once. Otherwise a dialog asks before discarding.
        if (!isUnchangedNow()) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setCancelable(true);
            builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int i) {
                    dialog.dismiss();
                }
            });
            builder.setPositiveButton(R.string.alert_yes, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int i) {
                    closeActivity();
                }
            });
            builder.setMessage(R.string.alert_exit_ms);
            AlertDialog dialog = builder.create();
            dialog.setCanceledOnTouchOutside(true);
            dialog.show();
        } else {
            closeActivity();
        }
    }

    private boolean isUnchangedNow() {
        return isTaskUnchanged(true);
    }

    private boolean isUnchangedAgainstSaved() {
        // Without both tasks there is no baseline, so the form counts as changed.
        if (oldTask == null || currentTask == null) return false;
        return oldTask.getCategoryId() == currentTask.getCategoryId()
                && TextUtils.equals((oldTask.getSummary() == null ? "" : oldTask.getSummary()),
                (currentTask.getSummary() == null ? "" : currentTask.getSummary()))
                && TextUtils.equals((oldTask.getNotes() == null ? "" : oldTask.getNotes()),
                (currentTask.getNotes() == null ? "" : currentTask.getNotes()))
                && oldTask.getDoneState() == currentTask.getDoneState()
                && oldTask.getAlarmType() == currentTask.getAlarmType()
                && TextUtils.equals((oldTask.getToneUri() == null ? "" : oldTask.getToneUri()),
                (currentTask.getToneUri() == null ? "" : currentTask.getToneUri()))
                && oldTask.getDueTime() == currentTask.getDueTime()
                && TextUtils.equals((oldTask.getRepeatDays() == null ? "" : oldTask.getRepeatDays()),
                (currentTask.getRepeatDays() == null ? "" : currentTask.getRepeatDays()))
                && ((taskTime != 0 && noTimeCheck != null) ? (noTimeCheck.isChecked() ? 1 : 0) : oldTask.getNoTime()) == oldTask.getNoTime()
                && ((int) addCategoryButton.getTag()) == oldTask.getCategoryId()
                && (snoozeText == null || taskTime == 0 || (
                currentTask.getSnoozeCount() == oldTask.getSnoozeCount()
                        && currentTask.getSnoozePeriod() == oldTask.getSnoozePeriod()
                        && currentTask.getSnoozesTaken() == oldTask.getSnoozesTaken()));
    }

    /**
     * Writes the form to the existing record with oldTask's id and parent id, with the modified
     * time set to now.
     */
    private void updateTaskAndSchedule() {
        Reminder updatedTask = new Reminder(oldTask.getTaskId(), currentTask.getCategoryId(), currentTask.getSummary(), currentTask.getDoneState(), currentTask.getAlarmType(),
                currentTask.getToneUri(), taskTime, currentTask.getRepeatDays(),
                oldTask.getParentId(), currentTask.getNoTime(), System.currentTimeMillis(),
                currentTask.getSyncId(), currentTask.getSnoozePeriod(),
                currentTask.getSnoozeCount(), currentTask.getSnoozesTaken(), currentTask.getNotes());
        currentTask = updatedTask;
        // The record is written before the snooze alarm below changes currentTask's id and due
        // time.
        TaskAlarms.updateTask(getApplicationContext(), taskUri, updatedTask);

        if (snoozeContainer != null && oldTask != null && snoozeContainer.getVisibility() == View.VISIBLE) {//update snooze period alarm
            // The snooze alarm is scheduled under the negated id, so id 12 becomes -12. Math.abs
            // keeps it negative even if it already was.
            currentTask.setTaskId(Math.abs(currentTask.getTaskId()) * -1);
            long snoozeTime = TaskAlarms.nextIntervalTime(taskTime, currentTask.getSnoozePeriod() * (oldTask.getSnoozesTaken() + 1), oldTask.getSnoozesTaken() + 1, currentTask.getSnoozeCount());
            currentTask.setDueTime(snoozeTime);
            new AlarmReceiver().processAlarm(getApplicationContext(), currentTask);
        }
    }

    @Override
    protected final void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle extras = getIntent().getExtras();
        String type = getIntent().getType();
        // A share intent is recognized by ACTION_SEND with a type, and its extras are not read as
        // task extras.
        final boolean isFromShare = type != null && TextUtils
                .equals(Intent.ACTION_SEND, getIntent().getAction());

        if (!isFromShare) {
            if (extras != null) {
                // A numeric TASK_ID wins over TASK_URI. It is appended to the provider's base uri.
                if (extras.containsKey("com.mg.smplan.TASK_ID")) {
                    taskUri = Uri.parse(AppContProvider.BASE_URI + "/" +
                            extras.getInt("com.mg.smplan.TASK_ID"));
                } else if (extras.containsKey("com.mg.smplan.TASK_URI")) {
                    taskUri = extras.getParcelable("com.mg.smplan.TASK_URI");
                }
                if (extras.containsKey("com.mg.smplan.CALLING_FROM_PARENT")) {
                    callingFromParent = extras.getBoolean("com.mg.smplan.CALLING_FROM_PARENT");
                }
                if (extras.containsKey("com.mg.smplan.IS_PATCH_ADD")) {
                    isPatchAdd = extras.getBoolean("com.mg.smplan.IS_PATCH_ADD");
                }
            }
            isNewTask = taskUri == null;
        }

        setContentView(R.layout.activity_new_task);

        final Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        assert toolbar != null;
        setSupportActionBar(toolbar);
        // Snapshot for onPause's comparison, taken after the activity has started.
        savedSpMode = AppSettings.spinnerMode;
        this.scrollView = (ScrollView) findViewById(R.id.add_task_sv_content);
        scrollView.setSmoothScrollingEnabled(true);
        addTimeFab = (FloatingActionButton) findViewById(R.id.fab_add_time);
        addTimeFab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                timeAddClick(view);
            }
        });
        bindViews();
        savedTask = savedInstanceState == null ?
                null : (Reminder) savedInstanceState.getSerializable("com.mg.smplan.SAVED_TASK");

        if (isFromShare) {
            if (TextUtils.equals("text/plain", getIntent().getType())) {
                sharedText = getIntent().getStringExtra(Intent.EXTRA_TEXT);
            }
            if (sharedText != null) {
                this.summaryEdit.setText(sharedText);
            }
            // A shared task never reports back to the caller.
            callingFromParent = false;
        } else if (taskUri != null) {
            loadTask(taskUri);
        }

        taskDateText.setVisibility(!isNewTask ? View.VISIBLE : View.GONE);

        if (isNewTask) {
            if (getSupportActionBar() != null) {
                getSupportActionBar().setTitle(isPatchAdd ? R.string.lbl_add_multi_tasks : R.string.new_task_actv_title);
            }
            if (savedTask == null) {
                getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
                if (addTimeFab.getVisibility() != View.VISIBLE) {
                    showAddTimeButton();
                }
            }

        } else {
            if (getSupportActionBar() != null) {
                getSupportActionBar().setTitle(R.string.edit_task_actv_title);
            }
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
            if (taskUri != null) {
                // The uri's last path segment is the task id, and it cancels the notification
                // shown for that task.
                int id = Integer.valueOf(taskUri.getLastPathSegment());
                SmPlanApp.getInstance().cancelNotification(id);
            }
        }
        if (summaryEdit.getText() == null || summaryEdit.getText().toString().trim().isEmpty()) {
            // Multi-line mode shows three numbered sample lines, HTML-encoded, as the hint.
            if (isPatchAdd) {
                StringBuilder hintTimes = new StringBuilder();
                for (int i = 1; i < 4; i++) {
                    hintTimes.append(TextUtils.htmlEncode(
                            getString(R.string.task) + " " + i + "   " + getString(R.string.what_to_do) +
                                    "\n"));
                }
                summaryEdit.setHint(TextUtils.htmlEncode(hintTimes + "..."));
            } else {
                summaryEdit.setHint(getString(R.string.what_to_do));
            }
        }
        // A restored state fills the form. loadTask then keeps only the baseline.
        if (savedTask != null) {
            populateFields(savedTask);
        }
    }

    @Override
    public final boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.new_t_menu, menu);
        return true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Removing the day boxes drops the views that hold dayClickListener.
        if (daysView != null) daysView.removeAllViews();
    }

    @Override
    public final boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.item_save:
                saveCurrentTask();
                break;
            case android.R.id.home:
                confirmExit();
                break;
            case R.id.item_t_cancel:
                confirmExit();
                break;
            case R.id.item_delete:
                // Deletes by the uri's id, then returns to the main screen with the deleted task
                // attached.
                new DataQueryHandler(getApplicationContext()).delete(AppContProvider.TASK_SYNC_URI, "_id=?", new String[]{taskUri.getLastPathSegment()});
                startActivity(new Intent(this, MainActivity.class)
                        .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                        .putExtra("com.mg.smplan.deleted_task", oldTask));
                closeActivity();
                break;
            case R.id.item_share:
                if ((summaryEdit.getText() != null && !summaryEdit.getText().toString().isEmpty())
                        || (noteEdit.getText() != null && !noteEdit.getText().toString().isEmpty())) {
                    // Shares the summary and the labelled notes joined as lines, whichever are
                    // present.
                    PlannerUtils.shareText(this, PlannerUtils.joinLines(
                            summaryEdit.getText() != null && !summaryEdit.getText().toString().isEmpty() ?
                                    summaryEdit.getText().toString() : "",
                            noteEdit.getText() != null && !noteEdit.getText().toString().isEmpty() ?
                                    getString(R.string.lbl_notes) + " " + noteEdit.getText() : ""
                            )
                    );
                } else
                    Toast.makeText(this, R.string.empty_sumary, Toast.LENGTH_LONG).show();
                break;
            default:
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The preference is written only if AppSettings.spinnerMode changed while the screen was
        // open.
        if (savedSpMode != AppSettings.spinnerMode) {
            new AppPreferences(getApplicationContext()).setSpMode(AppSettings.spinnerMode);
        }
    }

    @SuppressLint("RestrictedApi")
    @Override
    public final boolean onPrepareOptionsMenu(Menu menu) {
        try {
            menu.findItem(R.id.item_save).setIcon(
                    PlannerUtils.tintDrawable(getApplicationContext(),
                            R.drawable.ic_done_black_32dp, Color.WHITE));
        } catch (NullPointerException ignored) {

        }
        // A new task has nothing to share or delete.
        if (taskUri == null) {
            menu.removeItem(R.id.item_share);
            menu.removeItem(R.id.item_delete);
        } else {
            menu.findItem(R.id.item_share).setIcon(
                    PlannerUtils.tintDrawable(getApplicationContext(),
                            R.drawable.ic_menu_share, Color.WHITE));
            menu.findItem(R.id.item_delete).setIcon(
                    PlannerUtils.tintDrawable(getApplicationContext(),
                            R.drawable.ic_menu_delete, Color.WHITE));
        }
        if (callingFromParent) {
            menu.removeItem(R.id.item_t_cancel);
        }
        if (getSupportActionBar() != null) {
            // The up button is shown only when opened from the caller.
            getSupportActionBar().setHomeButtonEnabled(callingFromParent);
            getSupportActionBar().setDisplayHomeAsUpEnabled(callingFromParent);
        }
        // The done box is shown only for existing tasks, and it is set here because the menu is
        // prepared after creation.
        doneCheck.setVisibility(!isNewTask ? View.VISIBLE : View.GONE);
        super.onPrepareOptionsMenu(menu);
        return true;
    }

    @Override
    protected void onSaveInstanceState(final Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        currentTask = buildTaskFromCurrent();
        // State is saved only for a new task with a time, summary or notes, or for an edited task
        // that differs from the record.
        if (!((isNewTask && (taskTime != 0 || (summaryEdit.getText() != null && !summaryEdit.getText().toString().trim().isEmpty() ||
                (noteEdit.getText() != null && !noteEdit.getText().toString().trim().isEmpty()))))
                || (!isNewTask && oldTask != null && !isTaskUnchanged(false)))) {
            return;
        }
        Reminder currTaskSaved;
        if (taskTime != 0) {
            currTaskSaved = currentTask;
            // The created time and ringtone title are copied so populateFields can rebuild the
            // labels without reloading the record.
            if (oldTask != null) currTaskSaved.setCreatedTime(oldTask.getCreatedTime());
            currTaskSaved.setRingtone(alarmToneText.getText().toString());
            savedInstanceState.putSerializable("com.mg.smplan.SAVED_TASK", currTaskSaved);
        } else {
            savedInstanceState.putSerializable("com.mg.smplan.SAVED_TASK", currentTask);
        }
    }

    @Override
    public final void onBackPressed() {
        // Back uses the same discard check as cancel.
        confirmExit();
    }

}

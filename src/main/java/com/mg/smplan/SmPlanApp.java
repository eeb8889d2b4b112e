/*
 * Turns task reminders into system notifications, plays and stops the alarm tone and vibration,
 * and keeps an ongoing status bar summary up to date. showNotification picks a channel-based
 * builder on Android O and later, or a compat builder before that. On O and later, or when
 * AppSettings.soundMode is 1, it plays the tone itself through the static ringtone and vibrator,
 * which stopAlarm and stopAlarmForId release later. buildStatusBar prepares a RemoteViews layout
 * and a builder, and the counts are read from AppContProvider.SBD_URI either directly or through
 * DataQueryHandler. postStatusBar then posts the result under a fixed id and schedules the next
 * refresh.
 */
package com.mg.smplan;

import android.annotation.TargetApi;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.Icon;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.text.SpannableString;
import android.text.TextUtils;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.RemoteViews;

import com.qb.ad.sdk.R;

import java.util.ArrayList;
import java.util.Locale;

public class SmPlanApp extends Application {
    static boolean alertEnabled = true;
    /**
     * Static, so only one alarm tone exists at a time. playAlarmRingtone stops and replaces it,
     * and stopAlarm stops it and sets it back to null.
     */
    private static Ringtone ringtone;
    /**
     * Looked up once in startVibration and reused, so stopAlarm can cancel the same vibration that
     * was started.
     */
    private static Vibrator vibrator;
    /**
     * Set in onCreate. SmPlanStatusBarNotification uses it through getInstance to reach this
     * object from a service.
     */
    private static SmPlanApp instance;
    private NotificationManager notificationManager;

    public SmPlanApp() {
    }

    @TargetApi(Build.VERSION_CODES.O)
    private Notification buildChannelNotification(boolean isSnoozeTask, boolean isSnoozeActive, boolean isSnoozeMode, boolean isRepeatTask, boolean isSoundOn, int id, final String mainTitle, String mTone, int mSnoozeCount, PendingIntent mPendingIntent, PendingIntent mDeleteIntent, boolean isOverdue, ArrayList<String> duplicateMessages) {
        Notification mNotification;
        CharSequence mainText = mainTitle;

        SpannableString notTitle = new SpannableString(getString(R.string.not_title_pre));
        Notification.Builder mBuilder;
        CharSequence subText;
        // Re-creating a channel with the same id on every call is allowed, and later calls do not
        // change the user's settings for it. The sound is nulled here and again on the builder, so
        // the notification itself is silent, and audible alerting comes only from
        // playAlarmRingtone.
        NotificationChannel channel = new NotificationChannel("SMPLAN_NOTIFICATION_CHNL", "SmPlan Notifications", NotificationManager.IMPORTANCE_HIGH);
        channel.enableLights(true);
        channel.setLightColor(Color.BLUE);
        channel.setSound(null, null);

        getNotificationManager().createNotificationChannel(channel);

        mBuilder = new Notification.Builder(this, channel.getId());
        mBuilder.setChannelId(channel.getId());
        mBuilder.setLargeIcon(BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher))
                .setSmallIcon(R.drawable.ic_stat_name)
                .setStyle(new Notification.BigTextStyle().bigText(mainTitle));

        // With auto-cancel set, a tap on the body or on an action dismisses the notification. The
        // notification is not ongoing, so a swipe also dismisses it and fires mDeleteIntent.
        mBuilder.setOnlyAlertOnce(false);
        mBuilder.setOngoing(false);
        mBuilder.setAutoCancel(true);

        // An id of 0 takes the multi-line branch: the title is mainTitle in colour, the text comes
        // from a string resource, and the body lists the duplicateMessages. No action buttons are
        // added in this branch. Any other id gets the finish, optional repeat, and snooze buttons,
        // each bound to that id.
        if (id == 0) {
            notTitle = new SpannableString(PlannerUtils.toHtmlText("<font color='#35689d'>"+mainTitle+"</font>"));
            if (isOverdue) {
                mainText = getString(R.string._1);
            } else {
                mainText = getString(R.string.at_same_time_msg);
            }

            mBuilder.setColor(Color.parseColor("#35689d"));

            if (duplicateMessages == null || duplicateMessages.size() == 0) {
                mBuilder.setStyle(new Notification.BigTextStyle().bigText(mainText));
            } else {
                Notification.InboxStyle inboxStyle = new Notification.InboxStyle();
                // Shows at most five lines, and a sixth message, if present, becomes the summary
                // text. For example, with 8 messages, indices 0 to 4 become lines, index 5 becomes
                // the summary, and indices 6 and 7 are not shown.
                int maxRow = (duplicateMessages.size() > 5) ? 5 : duplicateMessages.size();
                for (int i=0; i<maxRow; i++) {
                    inboxStyle.addLine(duplicateMessages.get(i));
                }
                if (duplicateMessages.size() > 5) {
                    inboxStyle.setSummaryText(duplicateMessages.get(5));
                }
                mBuilder.setStyle(inboxStyle);
            }
        } else {
            mBuilder.addAction(new Notification.Action.Builder(
                    Icon.createWithResource(this, R.drawable.ic_check_box_black_24dp),
                    getString(R.string.lbl_finish_task),
                    createActionIntent(id, "com.mg.smplan.done_task_button_clicked")).build());

            if (isRepeatTask) {
                mBuilder.addAction(new Notification.Action.Builder(
                        Icon.createWithResource(this, R.drawable.ic_repeat_black_24dp),
                        getString(R.string.keep_repeat),
                        createActionIntent(id, "com.mg.smplan.repeat_task_button_clicked")).build());
            }

            Notification.Action.Builder mSnoozeBtn;
            // The snooze button toggles. While a snooze is active it offers to stop it, and
            // otherwise it offers to add one. Each choice sends its own broadcast action to
            // ButtonListener.
            if (isSnoozeActive) {
                mSnoozeBtn = new Notification.Action.Builder(
                        Icon.createWithResource(this, R.drawable.ic_snooze_off_white),
                        getString(R.string.lbl_stop_snooze),
                        createActionIntent(id, "com.mg.smplan.stop_snooze_button_clicked"));
            } else {
                mSnoozeBtn = new Notification.Action.Builder(
                        Icon.createWithResource(this, R.drawable.ic_snooze_white_24dp),
                        getString(R.string.lbl_add_snooze),
                        createActionIntent(id, "com.mg.smplan.add_snooze_button_clicked"));
            }
            mBuilder.addAction(mSnoozeBtn.build());
        }

        // The colour and subtext are chosen by priority: overdue first, then a snoozed task, then
        // snooze mode, then the accent colour with no subtext. Only the first matching case
        // applies.
        if (isOverdue) {
            mBuilder.setColor(ContextCompat.getColor(this, R.color.colorOverdue));
            subText = new SpannableString(PlannerUtils.toHtmlText("<font color='#cc0000'>" + getString(R.string._1) + "</font>"));
        } else if (isSnoozeTask) {
            mBuilder.setColor(ContextCompat.getColor(this, android.R.color.holo_orange_dark));
            // The subtext shows the snooze label followed by mSnoozeCount, so a count of 3 appears
            // as the label and then "3".
            subText = new SpannableString(PlannerUtils.toHtmlText("<font color='#ff8800'>" + getString(R.string.lbl_snooze) + " " + mSnoozeCount + "</font>"));
        } else if (isSnoozeMode) {
            mBuilder.setColor(ContextCompat.getColor(this, R.color.colorLater));
            // The colons are stripped from the repeat string so it reads as a plain label.
            subText = new SpannableString(PlannerUtils.toHtmlText("<font color='#a56ab0'>" + getString(R.string.repeat).replace(":", "") + "</font>"));
        } else {
            mBuilder.setColor(ContextCompat.getColor(this, R.color.colorAccent));
            subText = null;
        }


        mBuilder.setSound(null, null);

        mBuilder.setShowWhen(true);
        mBuilder.setDeleteIntent(mDeleteIntent);

        mBuilder.setLights(Color.BLUE, 1000, 1000);

        mBuilder.setContentTitle(notTitle);
        mBuilder.setContentText(mainText);
        mBuilder.setSubText(subText);

        mBuilder.setContentIntent(mPendingIntent);

        mNotification = mBuilder.build();

        return mNotification;
    }

    public static SmPlanApp getInstance() {
        return instance;
    }

    /**
     * Plays the task's tone through the shared ringtone. It records the task id so that
     * stopAlarmForId only silences this task, and it schedules an automatic mute after
     * AppSettings.alarmDurationMillis. An empty or null tone leads only to vibration, and only when
     * AppSettings.vibrationEnabled is set.
     */
    private void playAlarmRingtone(int id, String mToneUri) {
        boolean useCustomVibration = false;
        // Without a tone there is no ringtone to track, so setPlayedTone and the mute alarm are
        // skipped, and only vibration can happen here.
        if (mToneUri == null || mToneUri.isEmpty()) {
            if (AppSettings.vibrationEnabled)
                startVibration();
            return;
        }
        // Stops any tone still playing for an earlier task before the shared field is replaced.
        if (ringtone != null && ringtone.isPlaying())
            ringtone.stop();

        Uri soundUri = PlannerUtils.parseUri(mToneUri);

        if (soundUri != null) {
            // If the ringtone cannot be created, vibration is used in place of sound through
            // useCustomVibration.
            try {
                ringtone = RingtoneManager.getRingtone(getApplicationContext(), soundUri);
            } catch (Exception e) {
                ringtone = null;
                useCustomVibration = true;
            }

            if (ringtone != null) {
                if (PlannerUtils.isSoundOn(this)) {
                    if (Build.VERSION.SDK_INT >= 21)
                        try {
                            ringtone.setAudioAttributes(createAlarmAudioAttributes());
                        } catch (IllegalArgumentException e) {
                            // Ignore
                        }
                    else
                        ringtone.setStreamType(getAlarmStreamType());
                    useCustomVibration = true;
                } else {
                    ringtone.play();
                }

                AppPreferences appPrefs = new AppPreferences(getApplicationContext());
                // Records which task owns the tone, so that stopAlarmForId can check ownership
                // later.
                appPrefs.setPlayedTone(id);
                // The auto-mute is scheduled only if the tone is actually playing, so a silent
                // ringtone leaves no pending alarm.
                if(ringtone != null && ringtone.isPlaying()) {
                    AlarmMuteReceiver mAlarm = new AlarmMuteReceiver();
                    mAlarm.scheduleMuteAlarm(getApplicationContext(), System.currentTimeMillis() + AppSettings.alarmDurationMillis);
                }
            }
        }
        // Vibration starts if a fallback was requested above or if the user turned vibration on,
        // whatever happened with the tone.
        if (useCustomVibration || AppSettings.vibrationEnabled)
            startVibration();
    }

    private void scheduleStatusBarRefresh(long mLatestDuptDue, long mCalendardue) {
        // A sum of zero means both due times are missing, so any pending refresh is cancelled and
        // nothing new is scheduled.
        if (mLatestDuptDue + mCalendardue == 0) {
            MyStatusBarNotifReceiver alarmReceiver = new MyStatusBarNotifReceiver();
            alarmReceiver.cancelAlarm(this);
            return;
        }

        long mSchdDue;
        // Uses the calendar due time while it still lies ahead. Once it has passed, the refresh
        // moves to the start of the day of mLatestDuptDue.
        if (mCalendardue < System.currentTimeMillis()) {
            mSchdDue = CalendarUtils.startOfDay(mLatestDuptDue);
        } else {
            mSchdDue = mCalendardue;
        }
        // Nothing is scheduled for a time already past. The 2000 ms margin makes the refresh run
        // just after the boundary rather than at it.
        if (mSchdDue >= System.currentTimeMillis()) {
            MyStatusBarNotifReceiver alarmReceiver = new MyStatusBarNotifReceiver();
            alarmReceiver.scheduleAlarm(this, mSchdDue+2000L);
        }
    }

    private void postStatusBar(NotificationCompat.Builder mStatusBuilder, Notification.Builder mStatusBuilderO, RemoteViews contentView, int mTodayCount, int mOverdueCount, long mLatestDuptDue, long mCalendardue) {
        String mTitle1 = "";
        String mText1 = "";
        // For example, today 3 and overdue 2 give a total of 5. The badge reads "5" and the bar
        // shows 3 of 5. The title uses the overdue count of 2, and the subtitle uses the today
        // count of 3.
        int mTotalCount = mTodayCount+mOverdueCount;

        // With no tasks the launcher icon replaces the progress block, and with tasks the progress
        // block is shown in place of the icon.
        if (mTotalCount == 0) {
            contentView.setViewVisibility(R.id.status_progress_Layout, View.GONE);
            contentView.setViewVisibility(R.id.imgStatusBarLargIcon, View.VISIBLE);
        } else {
            contentView.setViewVisibility(R.id.imgStatusBarLargIcon, View.GONE);
            contentView.setViewVisibility(R.id.status_progress_Layout, View.VISIBLE);

            contentView.setTextViewText(R.id.status_progress_desc, mTotalCount + "");

            contentView.setProgressBar(R.id.status_progress_bar, mTotalCount, mTodayCount, false);

        }

        if (mTotalCount == 0) {
            mTitle1 = getString(R.string.no_tasks_today);
            mText1 = getString(R.string.msg_enjoy_your_day);
        } else if (mOverdueCount == 0) {
            mTitle1 = getString(R.string._1) + " " + mTodayCount;
            mText1 = getString(R.string._2) + " - " + getString(R.string.no_task);
        } else {
            mTitle1 = getString(R.string._2) + " " + mOverdueCount;
            // When there are overdue tasks but none for today, the subtitle adds the no_task
            // string in place of a zero count.
            mText1 = getString(R.string._1) + " " + ((mTodayCount == 0) ? ("- " + getString(R.string.no_task)) : mTodayCount);
        }
        contentView.setTextViewText(R.id.txtStatusBarTitle, mTitle1);
        contentView.setTextViewText(R.id.txtStatusBarSubtitle, mText1);

        Notification mStatusCompatBuilder;
        // Only one of the two builders is non-null, matching the SDK check made in buildStatusBar.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            mStatusBuilderO.setCustomContentView(contentView);
            mStatusCompatBuilder = mStatusBuilderO.build();
        } else {
            mStatusBuilder.setContent(contentView);
            mStatusCompatBuilder = mStatusBuilder.build();
        }
        // A fixed id means each post replaces the previous status bar notification instead of
        // adding another one.
        getNotificationManager().notify(7701, mStatusCompatBuilder);

        scheduleStatusBarRefresh(mLatestDuptDue, mCalendardue);
    }

    /**
     * Reads the counts asynchronously through DataQueryHandler. The status bar is posted from the
     * callback, not when this method returns.
     */
    private void queryStatusBarCountsCompat(final RemoteViews remoteViews, NotificationCompat.Builder mStatusBuilder, Notification.Builder mStatusBuilderO) {
        final NotificationCompat.Builder mBuilder = mStatusBuilder;
        final Notification.Builder mBuilderO = mStatusBuilderO;

        DataQueryHandler mTaskQuery = new DataQueryHandler(this, new DataQueryHandler.QueryListener() {
            @Override
            public void onCursorLoaded(Cursor mCursor) {
                // Zero defaults stand in for rows that the cursor does not return. If both due
                // values stay zero, scheduleStatusBarRefresh cancels the refresh.
                int mTodayCount = 0, mOverdueCount = 0;
                long mLatestDuptDue = 0, mCalendardue = 0;
                try {
                    if (mCursor != null && mCursor.moveToFirst()) {
                        int mType;
                        while (!mCursor.isAfterLast()) {
                            mType = mCursor.getInt(0);
                            // Column 0 tells what column 1 holds: type 1 is today's count, type 2
                            // is the overdue count, type 3 is the calendar due time, and any other
                            // type is the latest due time. If a type repeats, its last row wins.
                            switch (mType) {
                                case 1:
                                    mTodayCount = mCursor.getInt(1);
                                    break;
                                case 2:
                                    mOverdueCount = mCursor.getInt(1);
                                    break;
                                case 3:
                                    mCalendardue = mCursor.getLong(1);
                                    break;
                                default:
                                    mLatestDuptDue = mCursor.getLong(1);
                                    break;
                            }
                            mCursor.moveToNext();
                        }
                    }
                } finally {
                    // Closing the cursor in finally releases it even if reading a column throws.
                    // Posting happens only after the cursor is closed.
                    if (mCursor != null)
                        mCursor.close();
                }
                postStatusBar(mBuilder, mBuilderO, remoteViews, mTodayCount, mOverdueCount, mLatestDuptDue, mCalendardue);
            }
        });
        Uri curUri = AppContProvider.SBD_URI;
        mTaskQuery.query(curUri, null, null, null, null);
    }

    /**
     * Fills the status bar views, reading the counts either directly or
     * through a {@link DataQueryHandler} callback.
     */
    private void updateStatusBarViews(boolean createStatusBar4O, RemoteViews remoteViews,
                                         NotificationCompat.Builder mStatusBuilder, Notification.Builder mStatusBuilderO) {
        // True means the counts are read synchronously on the calling thread, as
        // SmPlanStatusBarNotification does from its worker thread. False means the query goes
        // through the asynchronous handler.
        if(createStatusBar4O) {
            queryStatusBarCounts(remoteViews, mStatusBuilder, mStatusBuilderO);
        } else {
            queryStatusBarCountsCompat(remoteViews, mStatusBuilder, mStatusBuilderO);
        }
    }

    private boolean isSnoozeDue(long time, String snoozeRule) {
        // Returns false when there is no rule or when time is within 59 s of now in either
        // direction, and true otherwise. For example, now plus 30 s gives false, and now plus 2
        // minutes gives true.
        if (snoozeRule == null || snoozeRule.isEmpty())
            return false;
        else {
            long gapFromMillis = Math.abs(time- System.currentTimeMillis());
            if(gapFromMillis < 59000L)
                return false;
            gapFromMillis = Math.abs(TaskAlarms.nextTimeFromRule(time, snoozeRule) - System.currentTimeMillis());
            if(gapFromMillis<0)
                return false;
            return true;
        }
    }

    private Notification buildCompatNotification(boolean isSnoozeTask, boolean isSnoozeActive, boolean isSnoozeMode, boolean isRepeatTask, boolean isSoundOn, int id, final String mainTitle, String mTone, int mSnoozeCount, PendingIntent mPendingIntent, PendingIntent mDeleteIntent, boolean isOverdue, ArrayList<String> duplicateMessages) {
        Notification mNotification;
        CharSequence mainText = mainTitle;

        SpannableString notTitle = new SpannableString(getString(R.string.not_title_pre));
        NotificationCompat.Builder mBuilder;
        CharSequence subText;

        mBuilder = new NotificationCompat.Builder(this)
                .setLargeIcon(BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher))
                .setSmallIcon(R.drawable.ic_stat_name);
        // This is the highest priority on the pre-O builder, the counterpart of the channel's
        // IMPORTANCE_HIGH.
        mBuilder.setPriority(NotificationCompat.PRIORITY_MAX);
        mBuilder.setOnlyAlertOnce(false);
        mBuilder.setOngoing(false);
        mBuilder.setAutoCancel(true);

        if (id == 0) {
            notTitle = new SpannableString(mainTitle);
            if (isOverdue) {
                mainText = getString(R.string._1);
            } else {
                mainText = getString(R.string.at_same_time_msg);
            }

            if (duplicateMessages == null || duplicateMessages.size() == 0) {
                mBuilder.setStyle(new NotificationCompat.BigTextStyle().bigText(mainText));
            } else {
                NotificationCompat.InboxStyle inboxStyle = new NotificationCompat.InboxStyle();
                int maxRow = (duplicateMessages.size() > 5) ? 5 : duplicateMessages.size();
                for (int i=0; i<maxRow; i++) {
                    inboxStyle.addLine(duplicateMessages.get(i));
                }
                if (duplicateMessages.size() > 5) {
                    inboxStyle.setSummaryText(duplicateMessages.get(5));
                }
                mBuilder.setStyle(inboxStyle);
            }
        } else {
            mBuilder.setStyle(new NotificationCompat.BigTextStyle().bigText(mainTitle));
            mBuilder.addAction(R.drawable.ic_check_box_black_24dp, getString(R.string.lbl_finish_task),
                    createActionIntent(id, "com.mg.smplan.done_task_button_clicked"));

            if (isRepeatTask) {
                mBuilder.addAction(R.drawable.ic_repeat_black_24dp, getString(R.string.keep_repeat),
                        createActionIntent(id, "com.mg.smplan.repeat_task_button_clicked"));
            }

            int mBtnImage;
            String mBtnTitle;
            String mBtnAction;
            if (isSnoozeActive) {
                mBtnImage = R.drawable.ic_snooze_off_white;
                mBtnTitle = getString(R.string.lbl_stop_snooze);
                mBtnAction = "com.mg.smplan.stop_snooze_button_clicked";
            } else {
                mBtnImage = R.drawable.ic_snooze_white_24dp;
                mBtnTitle = getString(R.string.lbl_add_snooze);
                mBtnAction = "com.mg.smplan.add_snooze_button_clicked";
            }
            mBuilder.addAction(mBtnImage, mBtnTitle, createActionIntent(id, mBtnAction));
        }

        if (isOverdue) {
            mBuilder.setColor(ContextCompat.getColor(this, R.color.colorOverdue));
            subText = new SpannableString(PlannerUtils.toHtmlText("<font color='#cc0000'>" + getString(R.string._1) + "</font>"));
        } else if (isSnoozeTask) {
            mBuilder.setColor(ContextCompat.getColor(this, android.R.color.holo_orange_dark));
            subText = new SpannableString(PlannerUtils.toHtmlText("<font color='#ff8800'>" + getString(R.string.lbl_snooze) + " " + mSnoozeCount + "</font>"));
        } else if (isSnoozeMode) {
            mBuilder.setColor(ContextCompat.getColor(this, R.color.colorLater));
            subText = new SpannableString(PlannerUtils.toHtmlText("<font color='#a56ab0'>" + getString(R.string.repeat).replace(":", "") + "</font>"));
        } else {
            mBuilder.setColor(ContextCompat.getColor(this, R.color.colorAccent));
            subText = null;
        }

        // Sound handling: nothing when sound is off. When AppSettings.soundMode is 1, the sound is
        // left unset, because showNotification plays the ringtone itself. Otherwise the builder
        // uses the task tone on the stream chosen by getAlarmStreamType.
        if (!isSoundOn) {
            mBuilder.setSound((Uri) null);
        } else if (AppSettings.soundMode == 1) {
            // No Sound
        } else {
            boolean mUseDefaultSound = true;
            if (mTone != null && !mTone.isEmpty()) {
                try {
                    mBuilder.setSound(Uri.parse(mTone), getAlarmStreamType());
                    mUseDefaultSound = false;
                } catch (Exception e) {
                    // Do nothing
                }
            }
            if (mUseDefaultSound || PlannerUtils.isSoundOn(this)) {
                mBuilder.setSound((Uri) null);
            }

            if (AppSettings.vibrationEnabled) {
                // Starts immediately and vibrates twice for 1 s each, with 1 s pauses, the same
                // pattern as vibrateAlarmPattern.
                long[] pattern = {0, 1000, 1000, 1000, 1000};
                mBuilder.setVibrate(pattern);
            }
        }

        mBuilder.setShowWhen(true);
        mBuilder.setDeleteIntent(mDeleteIntent);
        mBuilder.setLights(Color.BLUE, 1000, 1000);
        mBuilder.setContentTitle(notTitle);
        mBuilder.setContentText(mainText);
        mBuilder.setSubText(subText);

        mBuilder.setContentIntent(mPendingIntent);

        mNotification = mBuilder.build();

        return mNotification;
    }

    private PendingIntent createActionIntent(int id, String mAction) {
        // The action distinguishes the buttons of one task, and the request code id distinguishes
        // tasks. Together they keep a separate PendingIntent for each button and task.
        // FLAG_UPDATE_CURRENT refreshes the extras of an existing one.
        Intent i = new Intent(this, ButtonListener.class);
        i.putExtra("com.mg.smplan.T_ID", id);
        i.setAction(mAction);

        return PendingIntent.getBroadcast(this, id, i, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    private void queryStatusBarCounts(final RemoteViews remoteViews, NotificationCompat.Builder mStatusBuilder, android.app.Notification.Builder mStatusBuilderO) {
        long mLatestDuptDue = 0, mCalendardue = 0;
        int mTodayCount = 0, mOverdueCount = 0;
        Uri curUri = AppContProvider.SBD_URI;
        ContentResolver contentResolver = getContentResolver();
        Cursor cursor;
        int mType;
        // A synchronous query on the calling thread. The row decoding matches
        // queryStatusBarCountsCompat.
        cursor = contentResolver.query(curUri, null, null, null, null);
        try {
            if (cursor != null && cursor.moveToFirst()) {
                while (!cursor.isAfterLast()) {
                    mType = cursor.getInt(0);
                    switch (mType) {
                        case 1:
                            mTodayCount = cursor.getInt(1);
                            break;
                        case 2:
                            mOverdueCount = cursor.getInt(1);
                            break;
                        case 3:
                            mCalendardue = cursor.getLong(1);
                            break;
                        default:
                            mLatestDuptDue = cursor.getLong(1);
                            break;
                    }
                    cursor.moveToNext();
                }
            }
        } finally {
            if (cursor != null)
                cursor.close();
        }
        postStatusBar(mStatusBuilder, mStatusBuilderO, remoteViews, mTodayCount, mOverdueCount, mLatestDuptDue, mCalendardue);
    }

    private Locale getSystemLocale() {
        // Reads the system configuration rather than the app's resources, so a locale applied to
        // the app does not affect the result. On N and later the first entry of the locale list is
        // used.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ? Resources.getSystem().getConfiguration().getLocales().get(0) : Resources.getSystem().getConfiguration().locale;
    }

    private void startVibration() {
        if (vibrator == null)
            vibrator = (Vibrator)getSystemService(VIBRATOR_SERVICE);
        vibrateAlarmPattern();
    }

    private void vibrateAlarmPattern() {
        if (vibrator != null) {
            // Cancels any earlier pattern so that two alarms do not overlap their vibrations. The
            // -1 below plays the pattern once without repeating.
            if (vibrator.hasVibrator())
                vibrator.cancel();

            long[] pattern = {0, 1000, 1000, 1000, 1000};
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                vibrator.vibrate(VibrationEffect.createWaveform(pattern, -1));
            } else {
                vibrator.vibrate(pattern, -1);
            }
        }
    }

    @TargetApi(21)
    private AudioAttributes createAlarmAudioAttributes() {
        return (new AudioAttributes.Builder())
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                .setUsage(AudioAttributes.USAGE_ALARM)
                .setLegacyStreamType(getAlarmStreamType())
                .setFlags(AudioAttributes.FLAG_HW_AV_SYNC)
                .build();
    }

    private int getAlarmStreamType() {
        AudioManager audioManager = (AudioManager)getSystemService(AUDIO_SERVICE);
        assert audioManager != null;
        // Picks the first stream with a non-zero volume in this order: alarm, notification, ring,
        // music. If all are muted it falls back to alarm. For example, alarm volume 0 and
        // notification volume 5 give STREAM_NOTIFICATION.
        return audioManager.getStreamVolume(AudioManager.STREAM_ALARM) > 0 ? AudioManager.STREAM_ALARM : (audioManager.getStreamVolume(AudioManager.STREAM_NOTIFICATION) > 0 ? AudioManager.STREAM_NOTIFICATION : (audioManager.getStreamVolume(AudioManager.STREAM_RING) > 0 ? AudioManager.STREAM_RING : (audioManager.getStreamVolume(AudioManager.STREAM_MUSIC) > 0 ? AudioManager.STREAM_MUSIC : AudioManager.STREAM_ALARM)));
    }

    private void sendWidgetUpdate() {
        // An explicit broadcast to NewAppWidget with its update action, sent after every status
        // bar refresh.
        Intent i = new Intent(this, NewAppWidget.class);
        i.setAction("com.mg.smplan.MY_APPWIDGET_UPD");
        sendBroadcast(i);
    }

    private NotificationManager getNotificationManager() {
        // Fetched lazily and cached for the lifetime of the application.
        if (notificationManager == null)
            notificationManager = (NotificationManager)
                    getSystemService(NOTIFICATION_SERVICE);

        return notificationManager;
    }

    public void stopAlarmForId(int id) {
        // Acts only while a tone is playing and only if that tone was started for this id. In
        // every other case, vibration is left running too.
        if (ringtone != null && ringtone.isPlaying()) {
            AppPreferences appPrefs = new AppPreferences(getApplicationContext());
            int toneFor = appPrefs.getPlayedTone();
            if (toneFor == id)
                stopAlarm();
        }
    }

    void showNotification(int id, String mainTitle, String mTone, String mSnoozeRule, long snoozeDue, boolean isSoundOn, boolean isSnoozeActive, int mSnoozeCount, boolean isSnoozeTask, boolean isOverdue, ArrayList<String> duplicateMessages) {
        Intent mIntent;
        PendingIntent mPendingIntent;
        Notification mStatusBuilder;

        if (id == 0) {
            mIntent = new Intent(this, MainActivity.class);
        } else {
            // Negative ids are made positive, so the same task always maps to the same request
            // code and notification id.
            id = Math.abs(id);
            // On O and later the channel is silent, so the tone is played here. Before O this also
            // happens when AppSettings.soundMode is 1; otherwise the compat builder carries the
            // sound.
            if (isSoundOn && (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O || AppSettings.soundMode == 1))
                try {
                    playAlarmRingtone(id, mTone);
                } catch (Exception e) {
                    // Do nothing
                }
            mIntent = new Intent(this, NewTaskActivity.class);
            mIntent.putExtra("com.mg.smplan.CALLING_FROM_PARENT", false);
            mIntent.putExtra("com.mg.smplan.TASK_URI", Uri.parse(AppContProvider.BASE_URI + "/" + id));
            mIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            mIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        }

        // The request code id keeps a separate content intent for each task. An id of 0 opens
        // MainActivity in place of a task.
        mPendingIntent = PendingIntent.getActivity(this, id, mIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        Intent muteAlarmIntent = new Intent(getApplicationContext(), AlarmMuteReceiver.class);
        muteAlarmIntent.putExtra("com.mg.smplan.ID", id);
        // A fixed request code with FLAG_UPDATE_CURRENT means every notification shares one delete
        // PendingIntent, and its ID extra holds the id from the latest call.
        PendingIntent mMuteAlarmIntent = PendingIntent.getBroadcast(getApplicationContext(), 8008, muteAlarmIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Snooze mode comes from isSnoozeDue, and the repeat button appears whenever a snooze
            // rule is present.
            mStatusBuilder = buildChannelNotification(isSnoozeTask, isSnoozeActive, isSnoozeDue(snoozeDue, mSnoozeRule), !(mSnoozeRule == null || mSnoozeRule.isEmpty()), isSoundOn, id, mainTitle, mTone, mSnoozeCount, mPendingIntent, mMuteAlarmIntent, isOverdue, duplicateMessages);
        } else {
            mStatusBuilder = buildCompatNotification(isSnoozeTask, isSnoozeActive, isSnoozeDue(snoozeDue, mSnoozeRule), !(mSnoozeRule == null || mSnoozeRule.isEmpty()), isSoundOn, id, mainTitle, mTone, mSnoozeCount, mPendingIntent, mMuteAlarmIntent, isOverdue, duplicateMessages);
        }
        // Id 0 gets a notification id derived from snoozeDue divided by 1,000,000. For example,
        // 5,400,000,000 ms gives 5400. Notifications that fall in the same span replace one
        // another.
        getNotificationManager().notify((id==0)?Math.round(snoozeDue / 1000000):id, mStatusBuilder);
    }

    void refreshStatusBar(boolean createStatusBar4O) {
        // Updates the widget even when the status bar is disabled, because buildStatusBar returns
        // early in that case.
        buildStatusBar(createStatusBar4O);
        sendWidgetUpdate();
    }

    public final void applyLocale() {
        // The string "Default" in AppSettings.language selects the system locale; any other value
        // selects English.
        Locale mApplyLocale = TextUtils.equals("Default", AppSettings.language)? getSystemLocale() : Locale.ENGLISH;
        LocaleHelper.setLocale(mApplyLocale);
    }

    void cancelNotification(int mOldTaskId) {
        // Stops the tone first, so that dismissing the notification also silences it if it belongs
        // to this task.
        stopAlarmForId(mOldTaskId);
        getNotificationManager().cancel(mOldTaskId);
    }

    void buildStatusBar(boolean createStatusBar4O) {
        // Nothing is built or posted while AppSettings.statusBarEnabled is false.
        if(!AppSettings.statusBarEnabled) return;
        final RemoteViews contentView = new RemoteViews(getPackageName(), R.layout.status_bar);
        contentView.setImageViewResource(R.id.imgStatusBarLargIcon, R.mipmap.ic_launcher);
        Intent addTask = new Intent(this, ButtonListener.class);
        addTask.setAction("com.mg.smplan.add_task_button_clicked");
        // Fixed request codes 123, 124 and 125 give each control one stable PendingIntent that is
        // reused across rebuilds.
        contentView.setOnClickPendingIntent(R.id.imgStatusBarAddTask,
                PendingIntent.getBroadcast(this, 123, addTask, PendingIntent.FLAG_UPDATE_CURRENT));

        Intent refreshSbar = new Intent(this, ButtonListener.class);
        refreshSbar.setAction("com.mg.smplan.setting_button_clicked");
        contentView.setOnClickPendingIntent(R.id.imgStatusBarClose,
                PendingIntent.getBroadcast(this, 124, refreshSbar, PendingIntent.FLAG_UPDATE_CURRENT));

        Intent appIntent;
        appIntent = new Intent(this, MainActivity.class);
        appIntent.putExtra("com.mg.smplan.frm_status", true);
        PendingIntent pi = PendingIntent.getActivity(this, 125, appIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        NotificationCompat.Builder mStatusBuilder = null;
        Notification.Builder mStatusBuilderO = null;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // A minimum-importance silent channel, so the persistent summary makes no sound or
            // light and shows only privately on the lock screen.
            NotificationChannel channel = new NotificationChannel("77", "SmPlan StatusBar", NotificationManager.IMPORTANCE_MIN);

            channel.enableLights(false);
            channel.setSound(null, null);
            channel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);

            getNotificationManager().createNotificationChannel(channel);
            mStatusBuilderO = new Notification.Builder(this, channel.getId());
            // Ongoing, so the user cannot swipe it away. When is set to 0, and onlyAlertOnce means
            // reposting under the same id does not alert again.
            mStatusBuilderO.setSmallIcon(R.drawable.ic_stat_name)
                    .setContentIntent(pi)
                    .setOngoing(true)
                    .setWhen(0);

            mStatusBuilderO.setOnlyAlertOnce(true);
            mStatusBuilderO.setChannelId(channel.getId());
        } else {
            mStatusBuilder = new NotificationCompat.Builder(this);
            mStatusBuilder.setSmallIcon(R.drawable.ic_stat_name)
                    .setContentIntent(pi)
                    .setOngoing(true)
                    .setWhen(0L)
                    .setPriority(Notification.PRIORITY_MIN);
            mStatusBuilder.setOnlyAlertOnce(true);
        }

        updateStatusBarViews(createStatusBar4O, contentView, mStatusBuilder, mStatusBuilderO);
    }

    public void stopAlarm() {
        try {
            // The field is cleared, so a later isPlaying check in stopAlarmForId is skipped.
            if(ringtone != null) {
                ringtone.stop();
                ringtone = null;
            }
            if (vibrator != null && vibrator.hasVibrator())
                vibrator.cancel();
        } catch (Exception e) {
            // Do nothing
        } finally {
            // Cancelling in finally removes the scheduled auto-mute even when stopping the tone or
            // the vibration throws.
            AlarmMuteReceiver mAlarm = new AlarmMuteReceiver();
            mAlarm.cancelMuteAlarm(this);
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // getInstance returns null until this line runs. Settings are loaded before applyLocale,
        // which reads AppSettings.language.
        SmPlanApp.instance = this;
        AppPreferences appPrefs = new AppPreferences(this);
        appPrefs.initFirstRun();
        appPrefs.loadSettings();
        AppSettings.euAdsSetting = appPrefs.getEuAdsSettings();
        applyLocale();
    }

}

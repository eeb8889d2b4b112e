package com.mg.smplan;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

/** Shared steps of the alarm tests: task rows, arming, firing alarms and pressing notification buttons. */
final class AlarmKit {
    static final long MIN = 60000L;
    static final Uri TONE = Uri.parse("content://media/internal/audio/media/7");
    /** Media players the ringtones created (the outside audio host), newest last. */
    static final List<MediaPlayer> players = new ArrayList<>();

    private AlarmKit() {
    }

    static void reset() {
        MainActivity.filterIndex = 0;
        MainActivity.selectedCategory = -2;
        AppSettings.statusBarEnabled = true;
        AppSettings.vibrationEnabled = false;
        AppSettings.confirmRepeat = false;
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        players.clear();
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app(), TONE), new ShadowMediaPlayer.MediaInfo(60000, 0));
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        app().getSystemService(AudioManager.class).setStreamVolume(AudioManager.STREAM_RING, 5, 0);
    }

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    static long now() {
        return System.currentTimeMillis();
    }

    /** The same clock time a calendar day later (23 or 25 hours across a daylight-saving change). */
    static long nextDay(long time) {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(time);
        c.add(Calendar.DAY_OF_YEAR, 1);
        return c.getTimeInMillis();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A task row as the editor writes it: alarm on, the test tone, an optional rule and snooze. */
    static int task(String title, long due, String rule, int snoozePeriod, int snoozeCount, Integer parent) {
        ContentValues v = new ContentValues();
        v.put("category", 1);
        v.put("summary", title);
        v.put("_alarm", 1);
        v.put("_alrm_t", due);
        v.put("_ton", TONE.toString());
        v.put("_rept", rule);
        v.put("_sn_pr", snoozePeriod);
        v.put("_sn_cnt", snoozeCount);
        v.put("_prnt", parent);
        return Integer.parseInt(app().getContentResolver().insert(AppContProvider.BASE_URI, v).getLastPathSegment());
    }

    /** Arms the task as the editor does after saving it. */
    static void arm(int id) {
        new AlarmReceiver().processAlarm(app(), TaskAlarms.getTask(app(), id));
    }

    static long col(int id, String column) {
        try (Cursor c = app().getContentResolver().query(Uri.withAppendedPath(AppContProvider.BASE_URI, "" + id),
                new String[]{column}, null, null, null)) {
            return c.moveToFirst() ? c.getLong(0) : -99;
        }
    }

    static int wakeRows() {
        try (Cursor c = app().getContentResolver().query(AppContProvider.T_WI_URI, null, null, null, null)) {
            return c.getCount();
        }
    }

    /** The armed wake alarm that will arm this task's alarm clock (by its t_wi row), or null. */
    static ScheduledAlarm wakeFor(int id) {
        try (Cursor c = app().getContentResolver().query(AppContProvider.T_WI_URI, new String[]{"_w_tm"},
                "_w_id=?", new String[]{"" + id}, null)) {
            for (ScheduledAlarm a : c.moveToFirst() ? alarms().getScheduledAlarms() : new ArrayList<ScheduledAlarm>()) {
                if (shadowOf(a.operation).getSavedIntent().getLongExtra("com.mg.smplan.ALARM_TIME", 0) == c.getLong(0)) {
                    return a;
                }
            }
            return null;
        }
    }

    /** When the task's alarm clock rings: armed now, or to be armed by a wake alarm; -1 when neither. */
    static long ringsAt(int id) {
        if (alarm(id, false) != null) {
            return alarm(id, false).triggerAtTime;
        }
        if (wakeFor(id) == null) {
            return -1;
        }
        try (Cursor c = app().getContentResolver().query(AppContProvider.T_WI_URI, new String[]{"_t_tm"},
                "_w_id=?", new String[]{"" + id}, null)) {
            return c.moveToFirst() ? c.getLong(0) : -1;
        }
    }

    static ShadowAlarmManager alarms() {
        return shadowOf(app().getSystemService(AlarmManager.class));
    }

    /**
     * The armed AlarmReceiver alarm with this id: a wake alarm (ALARM_TIME > 0) or the task alarm
     * (ALARM_TIME -1); null when none.
     */
    static ScheduledAlarm alarm(int id, boolean wake) {
        for (ScheduledAlarm a : alarms().getScheduledAlarms()) {
            Intent i = shadowOf(a.operation).getSavedIntent();
            if (i.getComponent().getClassName().equals(AlarmReceiver.class.getName())
                    && i.getIntExtra("com.mg.smplan.ID", 0) == id
                    && (i.getLongExtra("com.mg.smplan.ALARM_TIME", 0) > 0) == wake) {
                return a;
            }
        }
        return null;
    }

    static ScheduledAlarm alarmTo(Class<?> receiver) {
        for (ScheduledAlarm a : alarms().getScheduledAlarms()) {
            if (shadowOf(a.operation).getSavedIntent().getComponent().getClassName().equals(receiver.getName())) {
                return a;
            }
        }
        return null;
    }

    /** Removes the alarm as Android does when it goes off, and delivers its intent. */
    static void fire(ScheduledAlarm a) {
        assertNotNull("alarm armed", a);
        app().getSystemService(AlarmManager.class).cancel(a.operation);
        deliver(shadowOf(a.operation).getSavedIntent());
    }

    /** Fires the task's alarm, following the wake alarm first when there is one. */
    static void fireTask(int id) {
        if (wakeFor(id) != null) {
            fire(wakeFor(id));
        }
        fire(alarm(id, false));
    }

    static void deliver(Intent intent) {
        try {
            ((BroadcastReceiver) Class.forName(intent.getComponent().getClassName()).newInstance()).onReceive(app(), intent);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        idle();
    }

    static Notification notification(int id) {
        return shadowOf(app().getSystemService(NotificationManager.class)).getNotification(id);
    }

    static String text(Notification n, String key) {
        CharSequence s = n.extras.getCharSequence(key);
        return s == null ? null : s.toString();
    }

    static List<String> buttons(Notification n) {
        List<String> titles = new ArrayList<>();
        for (Notification.Action a : n.actions) {
            titles.add(a.title.toString());
        }
        return titles;
    }

    /** Presses the notification's button with this title: its broadcast reaches ButtonListener. */
    static void press(Notification n, String title) {
        for (Notification.Action a : n.actions) {
            if (a.title.toString().equals(title)) {
                deliver(shadowOf(a.actionIntent).getSavedIntent());
                return;
            }
        }
        throw new AssertionError("no button " + title);
    }

    static boolean tonePlaying() {
        return !players.isEmpty() && shadowOf(players.get(players.size() - 1)).getState() == ShadowMediaPlayer.State.STARTED;
    }
}

/*
 * Drives the settings screen as a user would and checks that each change reaches the app's live
 * state. open() starts SettingsActivity from the intent the app actually fired and finds the
 * preference fragment's list. tap() clicks a row by preference key, and choose() also picks a
 * label in the list dialog that opens. One test enters through the close button on status bar
 * notification 7701 and toggles the status bar preference both ways. The other enters from the
 * main menu and changes each setting in turn, asserting AppSettings, the locale or the night mode
 * after every change.
 */
package com.mg.smplan;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Looper;
import android.preference.Preference;
import android.support.v7.app.AppCompatDelegate;
import android.widget.FrameLayout;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.qb.ad.sdk.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.Locale;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {

    private Application app;
    private SettingsActivity settings;
    private ListView list;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        MainActivity.filterIndex = 0;
        MainActivity.selectedCategory = -2;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Starts the settings screen with the intent the app sent. */
    private void open(Intent sent) {
        // The component is checked first, so the test fails if the app opened anything other than
        // the settings screen instead of launching SettingsActivity regardless.
        assertEquals(SettingsActivity.class.getName(), sent.getComponent().getClassName());
        settings = Robolectric.buildActivity(SettingsActivity.class, sent).setup().get();
        idle();
        // Only the first fragment is used; android.R.id.list is the list a preference fragment
        // shows its rows in.
        list = settings.getFragmentManager().getFragments().get(0).getView().findViewById(android.R.id.list);
    }

    /** Taps the row of the preference with this key. */
    private void tap(String key) {
        ListAdapter adapter = list.getAdapter();
        // Rows are found by key, not position, so reordering the screen does not break the tests;
        // the click is delivered through the list with the adapter's own view, position and id.
        for (int i = 0; i < adapter.getCount(); i++) {
            if (key.equals(((Preference) adapter.getItem(i)).getKey())) {
                list.performItemClick(adapter.getView(i, null, list), i, adapter.getItemId(i));
                idle();
                return;
            }
        }
        // A key with no row fails the test rather than silently skipping the step.
        throw new AssertionError("no preference " + key);
    }

    /** Opens a list preference and picks the entry with this label. */
    private void choose(String key, String label) {
        tap(key);
        ShadowAlertDialog dialog = shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog());
        // Items are matched by their shown text, so the labels passed in follow the app's English
        // strings.
        dialog.clickOnItem(Arrays.asList(dialog.getItems()).indexOf(label));
        idle();
    }

    private String key(int id) {
        return app.getString(id);
    }

    private Notification statusBar() {
        // Returns the status bar notification posted under id 7701, or null when none is showing.
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(7701);
    }

    private boolean refreshAlarmSet() {
        // Searches every scheduled alarm for a pending intent whose component class name ends in
        // .MyStatusBarNotifReceiver; intents without a component are skipped.
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms()) {
            Intent saved = shadowOf(alarm.operation).getSavedIntent();
            if (saved.getComponent() != null && saved.getComponent().getClassName().endsWith(".MyStatusBarNotifReceiver")) return true;
        }
        return false;
    }

    @Test
    public void statusBarSettingsButtonOpensSettingsWhereTheStatusBarIsTurnedOff() {
        ContentValues task = new ContentValues();
        task.put("summary", "Call mum");
        task.put("category", 0);
        // An alarm a day ahead makes this a future task, so opening the main screen is expected to
        // post the notification and set its refresh alarm.
        task.put("_alrm_t", System.currentTimeMillis() + 24 * 3600000L);
        app.getContentResolver().insert(AppContProvider.BASE_URI, task);
        Robolectric.buildActivity(MainActivity.class).setup();
        idle();
        assertNotNull(statusBar());
        assertTrue(refreshAlarmSet());

        // The notification's RemoteViews are inflated into a throwaway FrameLayout so the close
        // button can be clicked as a real view; the click is expected to show a toast and start
        // the settings screen.
        statusBar().contentView.apply(app, new FrameLayout(app)).findViewById(R.id.imgStatusBarClose).performClick();
        idle();
        assertEquals(app.getString(R.string.msg_disable_status_bar), ShadowToast.getTextOfLatestToast());
        open(shadowOf(app).getNextStartedActivity());

        // Turning the preference off must remove both the notification and the alarm, and turning
        // it back on must restore both.
        tap(key(R.string.pref_enable_status_bar));
        assertFalse(AppSettings.statusBarEnabled);
        assertNull(statusBar());
        assertFalse(refreshAlarmSet());

        tap(key(R.string.pref_enable_status_bar));
        assertTrue(AppSettings.statusBarEnabled);
        assertNotNull(statusBar());
        assertTrue(refreshAlarmSet());
    }

    @Test
    public void mainMenuSettingsApplyEveryChange() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        // Entering through the menu item means open() receives the intent MainActivity itself
        // sends.
        shadowOf(main).clickMenuItem(R.id.action_settings);
        open(shadowOf(main).getNextStartedActivity());

        // The language list uses the literal key sel_language, while the other keys come from
        // string resources.
        choose("sel_language", "English");
        assertEquals(Locale.ENGLISH, LocaleHelper.getLocale());
        choose(key(R.string.pref_week_start), "Monday");
        // Monday loads as weekStart 2, and 24-hour as the pattern HH:mm.
        assertEquals(2, AppSettings.weekStart);
        choose(key(R.string.pref_time_format), "24-hour");
        assertEquals("HH:mm", AppSettings.timeFormat);
        tap(key(R.string.prf_night_mod_enabled));
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode());
        tap(key(R.string.pref_confirm_repeat));
        assertFalse(AppSettings.confirmRepeat);
        tap(key(R.string.pref_voice_task));
        assertFalse(AppSettings.voiceTaskEnabled);
        choose(key(R.string.pref_sync_mod), "Sync after every change");
        assertEquals(1, AppSettings.syncMode);
        choose(key(R.string.pref_sound_mod), "Notification sound");
        assertEquals(0, AppSettings.soundMode);
        choose(key(R.string.pref_def_duration_of_alarm_sund), "5 minutes");
        // The label "5 minutes" loads as 5 * 60000 = 300000 ms.
        assertEquals(5 * 60000L, AppSettings.alarmDurationMillis);
        tap(key(R.string.pref_enable_vibration));
        assertTrue(AppSettings.vibrationEnabled);
        tap(key(R.string.pref_is_sngl_lst));
        assertTrue(AppSettings.singleList);
        tap(key(R.string.pref_notifications_default_ringtone));
        // The ringtone preference starts the system picker for a result; the test answers with a
        // content URI, and the setting keeps that URI's string form.
        Intent pick = shadowOf(settings).getNextStartedActivityForResult().intent;
        assertEquals(RingtoneManager.ACTION_RINGTONE_PICKER, pick.getAction());
        Uri tone = Uri.parse("content://media/internal/audio/media/7");
        shadowOf(settings).receiveResult(pick, Activity.RESULT_OK, new Intent().putExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI, tone));
        idle();
        assertEquals(tone.toString(), AppSettings.defaultRingtone);

        // New tasks take the snooze defaults as minutes and times, as the labels say.
        assertEquals(Arrays.asList("0", "0"), Arrays.asList(PlannerUtils.getDefaultTimes()));
        // Snooze is off by default and the defaults read "0" and "0"; after enabling it, 10
        // minutes and 3 times give "10" then "3", period first and repeat count second.
        tap(key(R.string.pref_enable_snooze));
        choose(key(R.string.pref_default_snooze_period), "10 minutes");
        choose(key(R.string.pref_default_snooze_repeat), "3 times");
        assertEquals(Arrays.asList("10", "3"), Arrays.asList(PlannerUtils.getDefaultTimes()));
    }
}

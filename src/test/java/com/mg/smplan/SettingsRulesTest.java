/*
 * Checks how AppPreferences fills the static AppSettings fields from stored preferences, starting
 * each test from cleared preferences. The tests cover first-run seeding from the locale and the
 * system clock format. They also check the defaults loaded when nothing is stored, and that
 * opening the settings screen, which stores its own defaults, leaves those values unchanged. A
 * last test loads every entry value of every list preference. settings() takes a snapshot of
 * AppSettings by reflection, so loaded state can be compared as a whole.
 */
package com.mg.smplan;

import android.app.Application;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceGroup;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v7.app.AppCompatDelegate;

import com.qb.ad.sdk.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SettingsRulesTest {

    private Application app;
    private SharedPreferences prefs;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        prefs = PreferenceManager.getDefaultSharedPreferences(app);
        // Clearing the preferences makes each test a first run with nothing stored.
        prefs.edit().clear().commit();
        MainActivity.filterIndex = 0;
        MainActivity.selectedCategory = -2;
    }

    /**
     * Collects every non-array field of AppSettings by name into a sorted TreeMap, so two
     * snapshots compare with equals and a failure lists fields in name order; arrays are left out
     * because their equals compares identity, not contents.
     */
    private static Map<String, Object> settings() throws IllegalAccessException {
        Map<String, Object> values = new TreeMap<>();
        for (Field f : AppSettings.class.getDeclaredFields()) {
            if (!f.getType().isArray()) values.put(f.getName(), f.get(null));
        }
        return values;
    }

    /** The settings screen as the app opens it. */
    private PreferenceFragment openSettings() {
        // Goes through PlannerUtils.openSettings so the activity is built from the intent the app
        // itself starts.
        PlannerUtils.openSettings(app, true);
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class,
                shadowOf(app).getNextStartedActivity()).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return (PreferenceFragment) settings.getFragmentManager().getFragments().get(0);
    }

    @Test
    public void firstRunSeedsWeekStartTimeFormatAndAgeOnce() {
        Locale before = Locale.getDefault();
        try {
            // A French locale and a 24-hour system clock are the seeding inputs, giving week start
            // 2 and HH:mm; the JVM-wide default locale is restored in finally so it cannot leak
            // into later tests.
            Locale.setDefault(Locale.FRANCE);
            Settings.System.putString(app.getContentResolver(), Settings.System.TIME_12_24, "24");
            AppPreferences appPrefs = new AppPreferences(app);
            appPrefs.initFirstRun();
            appPrefs.loadSettings();
            assertEquals(2, AppSettings.weekStart);
            assertEquals("HH:mm", AppSettings.timeFormat);
            assertTrue(System.currentTimeMillis() - AppSettings.firstRunTime < 60000);
            assertFalse(prefs.getBoolean("first_Run", true));

            // Week start 7 and first-run time 5 are stored before initFirstRun runs again; because
            // first_Run is now false, these values must survive, so seeding happens only once.
            prefs.edit().putString(app.getString(R.string.pref_week_start), "7")
                    .putLong(app.getString(R.string.pref_app_age), 5L).commit();
            appPrefs.initFirstRun();
            appPrefs.loadSettings();
            assertEquals(7, AppSettings.weekStart);
            assertEquals(5L, AppSettings.firstRunTime);
        } finally {
            Locale.setDefault(before);
        }
    }

    @Test
    public void defaultsWhenNothingIsStoredMatchTheSettingsScreen() throws Exception {
        // nightMode is set true first, so the check below shows that loadSettings resets it when
        // nothing is stored rather than keeping a stale value.
        AppSettings.nightMode = true;
        new AppPreferences(app).loadSettings();
        assertEquals("Default", AppSettings.language);
        assertEquals(1, AppSettings.weekStart);
        assertEquals("hh:mm aa", AppSettings.timeFormat);
        assertTrue(AppSettings.statusBarEnabled && AppSettings.confirmRepeat && AppSettings.voiceTaskEnabled && AppSettings.isCatListVertical);
        assertFalse(AppSettings.nightMode || AppSettings.singleList || AppSettings.snoozeEnabled || AppSettings.vibrationEnabled);
        assertEquals(AppCompatDelegate.MODE_NIGHT_NO, AppCompatDelegate.getDefaultNightMode());
        assertEquals(0, AppSettings.syncMode);
        assertEquals(1, AppSettings.soundMode);
        assertEquals(3, AppSettings.snoozePeriod);
        assertEquals(1, AppSettings.snoozeRepeat);
        assertEquals(60000L, AppSettings.alarmDurationMillis);
        assertEquals(1, AppSettings.sortBy);
        assertEquals(1, AppSettings.sortOrder);
        assertEquals(2, AppSettings.columnCount);
        assertEquals(1f, AppSettings.textScale, 0f);
        assertNull(AppSettings.defaultRingtone);

        // Opening the screen stores its defaults; they must not change what the app runs with.
        Map<String, Object> before = settings();
        // Any screen default that differs from the value loadSettings falls back to shows up as a
        // changed entry between the two snapshots.
        openSettings();
        new AppPreferences(app).loadSettings();
        assertEquals(before, settings());
    }

    @Test
    public void everyListChoiceOfTheScreenLoads() {
        PreferenceGroup screen = openSettings().getPreferenceScreen();
        int lists = 0;
        // Walks two levels, treating each top-level preference as a group, and sets each list
        // preference to every entry value in turn, reloading settings after each so every value is
        // parsed.
        for (int g = 0; g < screen.getPreferenceCount(); g++) {
            PreferenceGroup group = (PreferenceGroup) screen.getPreference(g);
            for (int i = 0; i < group.getPreferenceCount(); i++) {
                Preference p = group.getPreference(i);
                if (!(p instanceof ListPreference)) continue;
                lists++;
                for (CharSequence value : ((ListPreference) p).getEntryValues()) {
                    ((ListPreference) p).setValue(value.toString());
                    new AppPreferences(app).loadSettings();
                }
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
        // Eight list preferences are expected. Each list is left on its last entry value, and the
        // alarm duration list's last value loads as 10 * 60000 ms.
        assertEquals(8, lists);
        assertEquals(10 * 60000L, AppSettings.alarmDurationMillis);
    }
}

/*
 * Keeps the app's default SharedPreferences and the static fields of AppSettings in step.
 * loadSettings copies every stored value into AppSettings, falling back to literal defaults for
 * missing keys. Some setters write only to storage; others also update the matching AppSettings
 * field. Several skip the write when the cached field already equals the new value, so they give
 * correct results only after loadSettings has filled the cache. initFirstRun seeds the week start,
 * time format and install time that loadSettings later reads.
 */
package com.mg.smplan;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.format.DateFormat;

import com.qb.ad.sdk.R;

import java.util.Calendar;

public class AppPreferences {

    /**
     * Default shared preferences of the context passed to the constructor; every read and write in
     * this class goes through it.
     */
    private final SharedPreferences prefs;
    /**
     * Used to resolve preference keys from string resources.
     */
    private final Context context;

    public AppPreferences(Context context) {
        this.context = context;
        prefs = PreferenceManager.getDefaultSharedPreferences(context);
    }

    /**
     * Needs no instance: it reads and writes only AppSettings fields, deriving the pattern from
     * hourFormat, and it persists nothing.
     */
    static void updateTimeFormat() {
        // hourFormat holds the stored time-format value, "12" or "24" (see initFirstRun). 12
        // selects the 12-hour pattern with the am/pm marker.
        AppSettings.timeFormat = AppSettings.hourFormat == 12 ? "hh:mm aa" : "HH:mm";
    }

    /**
     * Returns the value cached by loadSettings; null before that, or when no ringtone has been
     * stored.
     */
    public static String getDefaultRingtone() {
        return AppSettings.defaultRingtone;
    }

    /**
     * List-style settings are stored as strings and parsed with Integer.valueOf, so a non-numeric
     * stored value throws NumberFormatException here.
     */
    public final void loadSettings() {
        AppSettings.language = prefs.getString("sel_language", "Default");
        // Stored as the Calendar day-of-week number that initFirstRun writes; the default 1 is
        // Calendar.SUNDAY.
        AppSettings.weekStart = Integer.valueOf(prefs.getString(context.getString(R.string.pref_week_start), "1"));
        AppSettings.hourFormat = Integer.valueOf(prefs.getString(context.getString(R.string.pref_time_format), "12"));
        // This reads hourFormat, so it must follow the line above.
        updateTimeFormat();

        AppSettings.confirmRepeat = prefs.getBoolean(context.getString(R.string.pref_confirm_repeat), true);
        AppSettings.quickTaskEnabled = prefs.getBoolean(context.getString(R.string.pref_enable_quick_task), true);
        AppSettings.statusBarEnabled = prefs.getBoolean(context.getString(R.string.pref_enable_status_bar), true);
        AppSettings.quickTaskDefaultTime = Integer.valueOf(prefs.getString(context.getString(R.string.pref_quick_t_dtime), "0"));
        AppSettings.quickTaskAlarmOn = prefs.getBoolean(context.getString(R.string.pref_quick_task_alarm_on), false);
        AppSettings.quickTaskRingtone = prefs.getString(context.getString(R.string.pref_qt_notifications_default_ringtone), null);
        AppSettings.defaultRingtone = prefs.getString(context.getString(R.string.pref_notifications_default_ringtone), null);
        // Install time in epoch millis from initFirstRun; 0 if that never ran, which makes
        // RateUsPrompt treat the install as older than two days.
        AppSettings.firstRunTime = prefs.getLong(context.getString(R.string.pref_app_age), 0);
        AppSettings.textScale = prefs.getFloat(context.getString(R.string.pref_text_size), 1);
        AppSettings.voiceTaskEnabled = prefs.getBoolean(context.getString(R.string.pref_voice_task), true);
        AppSettings.voiceTaskEnabled = prefs.getBoolean(context.getString(R.string.pref_voice_task), true);
        // Read with getInt, unlike the string-typed list settings, to match the putInt in
        // setListType.
        AppSettings.columnCount = prefs.getInt(context.getString(R.string.pref_list_type), 2);
        AppSettings.nightMode = prefs.getBoolean(context.getString(R.string.prf_night_mod_enabled), false);
        AppSettings.isCatListVertical = prefs.getBoolean(context.getString(R.string.prf_is_cat_list_mod_vertical), true);
        AppSettings.syncMode = Integer.valueOf(prefs.getString(context.getString(R.string.pref_sync_mod), "0"));
        AppSettings.snoozeEnabled = prefs.getBoolean(context.getString(R.string.pref_enable_snooze), false);
        AppSettings.snoozePeriod = Integer.valueOf(prefs.getString(context.getString(R.string.pref_default_snooze_period), "3"));
        AppSettings.snoozeRepeat = Integer.valueOf(prefs.getString(context.getString(R.string.pref_default_snooze_repeat), "1"));
        AppSettings.vibrationEnabled = prefs.getBoolean(context.getString(R.string.pref_enable_vibration), false);
        PlannerUtils.applyNightMode();
        AppSettings.singleList = prefs.getBoolean(context.getString(R.string.pref_is_sngl_lst), false);
        AppSettings.soundMode = Integer.valueOf(prefs.getString(context.getString(R.string.pref_sound_mod), "1"));
        // Literal key; it must match the key setDefaultListColor writes.
        AppSettings.defaultListColor = prefs.getString("def_l_clr", "0");
        AppSettings.quickTimeBarEnabled = prefs.getBoolean(context.getString(R.string.pref_enable_quick_time_bar), true);
        // Literal keys shared with setSortAndOrder.
        AppSettings.sortBy = Integer.valueOf(prefs.getString("pref_sort", "1"));
        AppSettings.sortOrder = Integer.valueOf(prefs.getString("pref_order", "1"));
        AppSettings.spinnerMode = prefs.getBoolean("pref_sp_mode", false);
        // Stored in minutes and multiplied by 60000 to give millis, so the default "1" gives
        // 60000.
        AppSettings.alarmDurationMillis = Integer.valueOf(prefs.getString(context.getString(R.string.pref_def_duration_of_alarm_sund), "1")) * 60000;
    }

    /**
     * Writes only when the size differs from the cached scale, then updates the cache.
     * setListType, setNightMode and setCatListVertical follow the same compare-then-store pattern.
     */
    public void setTextSize(final float size) {
        if (AppSettings.textScale == size) {
            return;
        }
        // apply() updates the in-memory preferences at once and writes to disk in the background,
        // so the cache update below needs no wait.
        prefs.edit().putFloat(context.getString(R.string.pref_text_size), size).apply();
        AppSettings.textScale = size;
    }

    public void setListType(final int listType) {
        if (AppSettings.columnCount == listType) {
            return;
        }
        prefs.edit().putInt(context.getString(R.string.pref_list_type), listType).apply();
        AppSettings.columnCount = listType;
    }

    /**
     * Returns early only when both values match the cached fields; otherwise it writes a key only
     * for each part that differs.
     */
    public void setSortAndOrder(int sort, int order) {
        if (sort == AppSettings.sortBy && order == AppSettings.sortOrder) {
            return;
        }
        final SharedPreferences.Editor editor = prefs.edit();
        if (sort != AppSettings.sortBy) {
            editor.putString("pref_sort", "" + AppSettings.sortBy).apply();
        }
        if (order != AppSettings.sortOrder) {
            editor.putString("pref_order", "" + AppSettings.sortOrder).apply();
        }
    }

    public void setLastSyncTime(final long syncTime) {
        prefs.edit().putLong("last_sync_time", syncTime).apply();
    }

    public void setLocalListsTag(final String tag) {
        prefs.edit().putString("all_local_lists_tag", tag).apply();
    }

    /**
     * Writes unconditionally, unlike the compare-first setters.
     */
    public void setSingleList(final boolean singleList) {
        prefs.edit().putBoolean(context.getString(R.string.pref_is_sngl_lst), singleList).apply();
        AppSettings.singleList = singleList;
    }

    /**
     * Stored as a string, so getPlayedTone parses it back and returns -1 when nothing is stored.
     */
    public void setPlayedTone(int position) {
        prefs.edit().putString("played_tone", "" + position).apply();
    }

    public void setApiListsTag(final String tag) {
        prefs.edit().putString("all_api_lists_tag", tag).apply();
    }

    public void setNightMode(boolean isNightMode) {
        if (AppSettings.nightMode == isNightMode) {
            return;
        }
        prefs.edit().putBoolean(context.getString(R.string.prf_night_mod_enabled), isNightMode).apply();
        AppSettings.nightMode = isNightMode;
    }

    /**
     * first_Run defaults to true, so this runs once per install. It seeds week start from the
     * locale calendar, time format from the system 24-hour setting, and app age. RateUsPrompt
     * later measures from app age through firstRunTime.
     */
    public void initFirstRun() {
        if (prefs.getBoolean("first_Run", true)) {
            final SharedPreferences.Editor editor = prefs.edit();
            // The first day of the week comes from the default locale, for example 1 or 2. It is
            // stored as a string because loadSettings parses it with Integer.valueOf.
            editor.putString(context.getString(R.string.pref_week_start), "" + Calendar.getInstance().getFirstDayOfWeek()).apply();
            // Stored as "24" or "12", the two values loadSettings parses into hourFormat.
            editor.putString(context.getString(R.string.pref_time_format), DateFormat.is24HourFormat(context) ? "24" : "12").apply();
            editor.putLong(context.getString(R.string.pref_app_age), System.currentTimeMillis()).apply();
            // Once this flag is false the block never runs again, so later user changes to these
            // settings are kept.
            editor.putBoolean("first_Run", false).apply();
        }
    }

    /**
     * Stored as a string; getEuAdsSettings parses it and returns -1 when nothing is set.
     */
    public void setEuAdsSettings(final int ads) {
        prefs.edit().putString("pref_eu_ads_settings", "" + ads).apply();
        AppSettings.euAdsSetting = ads;
    }

    public void setPrivacyValue(final String value) {
        prefs.edit().putString("prv_a", value).apply();
    }

    public void setCatListVertical(final boolean isVertical) {
        if (AppSettings.isCatListVertical == isVertical) {
            return;
        }
        prefs.edit().putBoolean(context.getString(R.string.prf_is_cat_list_mod_vertical), isVertical).apply();
        AppSettings.isCatListVertical = isVertical;
    }

    /**
     * Returns 0 when no sync time has been recorded.
     */
    public long getLastSyncTime() {
        return prefs.getLong("last_sync_time", 0);
    }

    /**
     * Updates the cache before writing, and writes even when the color is unchanged.
     */
    public void setDefaultListColor(String color) {
        AppSettings.defaultListColor = color;
        prefs.edit().putString("def_l_clr", color).apply();
    }

    public void setActChanged(final boolean isChanged) {
        prefs.edit().putBoolean("act_changed", isChanged).apply();
    }

    public String getLocalListsTag() {
        return prefs.getString("all_local_lists_tag", null);
    }

    /**
     * Writes only to storage; AppSettings.spinnerMode keeps its old value until the next
     * loadSettings.
     */
    public void setSpMode(boolean spMode) {
        prefs.edit().putBoolean("pref_sp_mode", spMode).apply();
    }

    public String getApiListsTag() {
        return prefs.getString("all_api_lists_tag", null);
    }

    public String getPrivacyValue() {
        return prefs.getString("prv_a", null);
    }

    public boolean isActChanged() {
        return prefs.getBoolean("act_changed", false);
    }

    public int getPlayedTone() {
        // Throws NumberFormatException if a non-numeric value is stored under this key.
        return Integer.valueOf(prefs.getString("played_tone", "-1"));
    }

    public int getEuAdsSettings() {
        return Integer.valueOf(prefs.getString("pref_eu_ads_settings", "-1"));
    }

}

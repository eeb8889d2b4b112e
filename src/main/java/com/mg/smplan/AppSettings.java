/*
 * Holds the app's settings as mutable static fields that start at the defaults below, which other
 * classes read directly and may reassign at runtime. CalendarUtils formats times with timeFormat,
 * and CatAdapter and CatFragment pick layouts, padding, animation and colors from
 * isCatListVertical, isLtr and nightMode.
 */
package com.mg.smplan;

final class AppSettings {
    public static String language = "";
    public static boolean vibrationEnabled = false;
    public static int weekStart = 1;
    public static int hourFormat = 0;
    /**
     * Pattern handed to SimpleDateFormat by CalendarUtils.formatDateTime, so it must stay a valid
     * SimpleDateFormat pattern.
     */
    public static String timeFormat = "hh:mm aa";
    public static boolean spinnerMode = false;
    @SuppressWarnings("all")
    public static long alarmDurationMillis = 59 * 1000;
    public static int euAdsSetting = -1;
    public static int sortBy = 0;
    public static int sortOrder = 0;
    public static String defaultListColor = "0";
    public static int soundMode = 1;
    public static boolean snoozeEnabled = false;
    public static int snoozePeriod = 3;
    public static int snoozeRepeat = 1;
    public static int syncMode = 0;
    /**
     * True selects the vertical card layouts and the negative list padding in CatAdapter and
     * CatFragment; false selects the horizontal row layouts.
     */
    public static boolean isCatListVertical = true;
    public static boolean voiceTaskEnabled = true;
    public static boolean isLtr = true;
    public static float textScale = 1.0f;
    public static int columnCount = 2;
    public static boolean singleList = false;
    public static boolean nightMode = false;
    public static long firstRunTime = 0;
    public static String quickTaskRingtone;
    public static boolean quickTaskAlarmOn=false;
    public static String defaultRingtone;
    public static Integer quickTaskDefaultTime = 0;
    public static boolean quickTaskEnabled = true;
    public static boolean quickTimeBarEnabled = true;
    public static final String[] taskColumns = {
            "todo._id AS _id",
            "G",
            "summary",
            "description",
            "_st",
            "_alarm",
            "_alrm_t",
            "_rept",
            "_is_ntime",
            "category",
            "_upd_dt",
            "_dt",
            "H_COUNT",
            "SNZ_TIME",
            "_sn_cnt",
            "_sn_pr",
            "_sn_tacked"
    };
    public static boolean statusBarEnabled = false;
    public static boolean confirmRepeat = true;
}

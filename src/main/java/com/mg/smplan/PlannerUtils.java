/*
 * Static helpers shared by the planner's screens: colour arithmetic and theme colours, HTML-styled
 * labels, relative date wording, SQL selection strings, ringtone names, styled toasts, animated
 * show and hide of views, and small form helpers. Many results read global flags in AppSettings
 * (nightMode, isLtr, snoozeEnabled, columnCount) at call time, so the same call can give a
 * different result after those flags change. The icon helpers read AppSettings.isLtr, which
 * loadLtrSetting assigns from a resource. The integer category is shared: the same numbers pick
 * the overdue, today, tomorrow, later and no-time colours in getCategoryColor, the matching
 * alarm-time ranges in getAlarmQuery, and done styling for 6 and up in bindAlarmItem.
 */
package com.mg.smplan;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.preference.PreferenceActivity;
import android.support.v4.content.ContextCompat;
import android.support.v4.graphics.ColorUtils;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.support.v7.app.AppCompatDelegate;
import android.text.Html;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.transition.TransitionManager;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.mg.smplan.model.Reminder;
import com.qb.ad.sdk.R;

import java.util.ArrayList;
import java.util.Locale;
import java.util.regex.PatternSyntaxException;

@SuppressWarnings("ConstantConditions")
class PlannerUtils {

    /**
     * Set to 30 in the static block, so a month in getRelativeDateText is exactly 30 days.
     */
    private static final long DAYS_IN_MONTH;
    /**
     * Set to 364 in the static block; getRelativeDateText treats exactly 364 days as one year and
     * divides by it for year counts.
     */
    private static final long DAYS_IN_YEAR;
    /**
     * Snooze minute choices; getMinuteLabels builds one label per entry in the same order, so an
     * index into its result is an index into this array.
     */
    static final int[] minuteOptions = {3, 5, 10, 15, 20, 25, 30, 35, 40, 45, 50, 55, 59};
    /**
     * Hour choices, labelled in the same order by getHourLabels.
     */
    static final int[] hourOptions = {1, 2, 3, 5, 7, 10, 15};

    static {
        // Math.round of a float returns an int, which is widened back to long here.
        DAYS_IN_YEAR = Math.round(364f);
        // The division is on longs, so 364 / 12 truncates to 30 before Math.round sees it, and the
        // round changes nothing.
        DAYS_IN_MONTH = Math.round(DAYS_IN_YEAR / 12);
    }

    /**
     * Reads the system resources, so this is the full display height in pixels, not the height of
     * a window or of a context's configuration.
     */
    public static int getScreenHeight() {
        return Resources.getSystem().getDisplayMetrics().heightPixels;
    }

    /**
     * Multiplies each RGB channel by ratio and keeps alpha unchanged; a ratio above 1 brightens,
     * and each channel is capped at 255. Example: 0xFF808080 at 0.5 gives 0xFF404040, because 128
     * * 0.5 = 64.
     */
    static int scaleColor(int color, float ratio) {
        int a = Color.alpha(color);
        int r = Math.min(Math.round(Color.red(color) * ratio), 255);
        int g = Math.min(Math.round(Color.green(color) * ratio), 255);
        int b = Math.min(Math.round(Color.blue(color) * ratio), 255);
        return Color.argb(a, r, g, b);
    }

    @SuppressWarnings("deprecation")
    public static int getDayViewWidth(Context context) {
        // Width left for the day checkboxes: 40% of the display width, minus four mid margins and
        // three checkbox margins. On a 1080 px wide display it starts from 432 px before the
        // margins are taken off.
        return (int) ((float) Resources.getSystem().getDisplayMetrics().widthPixels * .40f) -
                context.getResources().getDimensionPixelSize(R.dimen.activity_margin_mid) * 4 -
                context.getResources().getDimensionPixelSize(R.dimen.day_checkbox_margin) * 3;
    }

    /**
     * Category 0 uses a fixed colour resource and 1 to 5 use ThemeColors. Any other value,
     * including negatives and 6 or more, falls to the done colour.
     */
    public static int getCategoryColor(Context context, int category) {
        switch (category) {
            case 0:
                return ContextCompat.getColor(context, R.color.colorAllCat);
            case 1:
                return ThemeColors.getOverdueColor(context);
            case 2:
                return ThemeColors.getTodayColor(context);
            case 3:
                return ThemeColors.getTomorrowColor(context);
            case 4:
                return ThemeColors.getLaterColor(context);
            case 5:
                return ThemeColors.getNoTimeColor(context);
            default:
                return ThemeColors.getDoneColor(context);
        }
    }

    public static int getCardColor(Context context, boolean darkMode, String cardColor) {
        // A null, blank, "0" or exactly "#ffffff" value means no custom colour and falls through
        // to the default card background. TextUtils.equals is case-sensitive, so "#FFFFFF" is
        // parsed as a custom colour. Color.parseColor throws IllegalArgumentException for any
        // other malformed string.
        if (cardColor != null && cardColor.trim().length() > 0 && !TextUtils.equals("0", cardColor) && !TextUtils.equals("#ffffff", cardColor)) {
            // In dark mode a custom colour keeps 16% of each channel. For #ff8800 that is 255*0.16
            // = 40.8, rounded to 41; 136*0.16 = 21.76, rounded to 22; and 0. The result is
            // #291600.
            if (darkMode)
                return scaleColor(Color.parseColor(cardColor), 0.16f);
            return Color.parseColor(cardColor);
        }
        // With no custom colour, the background comes from the card view colour resources for the
        // current mode.
        return ContextCompat.getColor(context, darkMode ? R.color.cardview_dark_background : R.color.cardview_light_background);
    }

    static Drawable tintDrawable(Context context, int res, int color) {
        // A resource id of 0 means no icon. Callers pass this null on to
        // setCompoundDrawablesWithIntrinsicBounds, which then leaves that side empty.
        if (res == 0)
            return null;

        Drawable drawable = ContextCompat.getDrawable(context, res);
        if (drawable != null) {
            // DrawableCompat.wrap lets setTint work on platform versions without native drawable
            // tinting.
            drawable = DrawableCompat.wrap(drawable);
        }
        if (drawable != null) {
            // mutate gives this drawable its own state, so the tint does not carry over to other
            // drawables loaded from the same resource.
            Drawable wrapd = DrawableCompat.wrap(drawable).mutate();
            DrawableCompat.setTint(wrapd, color);
        }
        return drawable;
    }


    /**
     * A null string returns null instead of reaching Uri.parse, and a NullPointerException during
     * parsing also yields null.
     */
    public static Uri parseUri(String uriString) {
        if (uriString == null) return null;
        Uri uri;
        try {
            uri = Uri.parse(uriString);
        } catch (NullPointerException e) {
            uri = null;
        }
        return uri;
    }

    static SpannableString buildCountLabel(String label, String count) {
        // The accent colour switches with night mode; buildHtmlList and buildColoredLine choose
        // between the same two values.
        String colorHex = AppSettings.nightMode ? "#33b5e5" : "#0091ea";
        // Only the count is coloured, and it sits in parentheses directly after the label with no
        // space: label "Tasks" and count "3" read as Tasks(3) with the 3 in the accent colour.
        String str = label + "(<font color='" + colorHex + "'>" + count + "</font>)";
        return new SpannableString(toHtmlText(str));
    }

    public static SpannableString buildHtmlList(String[] labels, String[] texts) {
        String colorHex = AppSettings.nightMode ? "#33b5e5" : "#0091ea";
        StringBuilder builder = new StringBuilder();
        int a = 0;
        // Each coloured label is followed by a space and the text at the same index. texts must
        // have at least as many entries as labels, or texts[a] throws
        // ArrayIndexOutOfBoundsException.
        for (String label : labels) {
            builder.append("<font color='").append(colorHex).append("'>");
            builder.append(label).append("</font> ").append(texts[a]);
            // The double line break is left out only after the entry at texts' last index, so with
            // arrays of equal length there is no trailing gap.
            if (a != texts.length - 1)
                builder.append("<br><br>");
            a++;
        }
        return new SpannableString(toHtmlText(builder.toString()));
    }

    /**
     * Returns a short phrase for how far date is from now, both in epoch milliseconds. The checks
     * run in this order: later today, tomorrow, under a week through DateUtils, exact week, month
     * and year matches, then a computed count of days, weeks, months or years wrapped in an "ago"
     * or "in" phrase.
     */
    static CharSequence getRelativeDateText(Context context, long date, long now) {
        // A date between now and the end of today returns the _2 string resource. A time earlier
        // today does not match here and goes on to the under-a-week check.
        if (date >= now && date <= CalendarUtils.getTodayEnd()) {
            return context.getString(R.string._2);
        } else if ((date > CalendarUtils.getTodayEnd()) && date <= CalendarUtils.getTomorrowEnd()) {
            return context.getString(R.string.lbl_tomorrow);
        }
        // diff is positive for past dates and negative for future ones. diffDays truncates toward
        // zero, so 36 hours in the past is 1 day and 36 hours ahead is -1.
        long diff = now - date;
        long diffDays = diff / DateUtils.DAY_IN_MILLIS;
        CharSequence diffText;
        // Under seven whole days, the platform's relative phrase with day granularity is used.
        if (Math.abs(diffDays) < 7) {
            diffText = DateUtils.getRelativeTimeSpanString(date, now,
                    DateUtils.DAY_IN_MILLIS);
            return diffText;
        }
        // Exact matches on 7, 30 and 364 days get the fixed week, month and year strings. diffDays
        // is negative for the future, so -7 is next week and 7 is past week.
        if (diffDays == -7) {
            return context.getString(R.string.lbl_nxt_wk);
        } else if (diffDays == 7) {
            return context.getString(R.string.lbl_past_wk);
        } else if (diffDays == -1 * DAYS_IN_MONTH) {
            return context.getString(R.string.lbl_nxt_month);
        } else if (diffDays == 1 * DAYS_IN_MONTH) {
            return context.getString(R.string.lbl_past_month);
        } else if (diffDays == -1 * DAYS_IN_YEAR) {
            return context.getString(R.string.lbl_nxt_year);
        } else if (diffDays == 1 * DAYS_IN_YEAR) {
            return context.getString(R.string.lbl_past_year);
        }

        // From here only the magnitude counts; the sign of diff chooses between "ago" and "in" at
        // the end.
        long df = Math.abs(diffDays);

        String units;
        if (df >= DAYS_IN_MONTH) {
            if (df < DAYS_IN_YEAR) {
                // df and DAYS_IN_MONTH are longs, so the division truncates and the round changes
                // nothing: 45 days gives 1 and 75 days gives 2.
                int months = Math.round(df / DAYS_IN_MONTH);
                // A single month that is not an exact multiple is shown in weeks instead. For 45
                // days the month count is 1 and the remainder is 15, so it shows 45 / 7 = 6 weeks.
                if (months >= 2 || (df % DAYS_IN_MONTH == 0)) {
                    units = context.getResources().getQuantityString(R.plurals.lbl_month, months, months);
                } else {
                    int week = Math.round(df / 7);
                    units = context.getResources().getQuantityString(R.plurals.lbl_week, week, week);
                }
            } else {
                // df / 30 == 12 holds for 360 to 389 days. df is at least 364 here, so 364 to 389
                // days all read as past year or next year.
                if (df / DAYS_IN_MONTH == 12) {
                    if (diff > 0) return context.getString(R.string.lbl_past_year);
                    else return context.getString(R.string.lbl_nxt_year);
                } else {
                    // Years also truncate. 400 days gives 1 year with remainder 36, so it is shown
                    // as 400 / 30 = 13 months. 728 days gives 2 years.
                    int years = Math.round(df / DAYS_IN_YEAR);
                    if (years >= 2 || (df % DAYS_IN_YEAR == 0)) {
                        units = context.getResources().getQuantityString(R.plurals.lbl_year, years, years);
                    } else {
                        int months = Math.round(df / DAYS_IN_MONTH);
                        units = context.getResources().getQuantityString(R.plurals.lbl_month, months, months);
                    }
                }
            }
        } else {
            // Under 30 days, whole weeks are shown in weeks (14 days gives 2 weeks) and everything
            // else in days (10 days gives 10 days).
            if (df % 7 != 0) {
                int days = (int) df;
                units = context.getResources().getQuantityString(R.plurals.lbl_day, days, days);
            } else {
                int week = Math.round(df / 7);
                units = context.getResources().getQuantityString(R.plurals.lbl_week, week, week);
            }
        }
        // A past date puts the units before the "ago" string; a future one puts the "in" string
        // first.
        if (diff > 0)
            return units + " " + context.getString(R.string.lbl_time_ago);
        else return context.getString(R.string.lbl_time_in) + " " + units;
    }

    /**
     * Builds a WHERE clause over the _st and _alrm_t columns for one category, with times taken
     * from the clock at call time. A value other than 0 to 6 matches no case and returns an empty
     * string.
     */
    public static String getAlarmQuery(int which) {
        StringBuilder sqlBuilder = new StringBuilder();
        switch (which) {
            case 6:
                // 6 selects rows with _st=1 whatever their alarm time; every other case requires
                // _st=0.
                sqlBuilder.append("_st=1");
                break;
            case 5:
                // 5 selects rows whose alarm time is 0, that is, with no time set.
                sqlBuilder.append("_st=0 and _alrm_t=0");
                break;
            case 1:
                // 1 selects set alarms earlier than now. The !=0 test keeps the no-time rows of
                // case 5 out.
                sqlBuilder.append("_st=0 and _alrm_t< ");
                sqlBuilder.append(System.currentTimeMillis());
                sqlBuilder.append(" and ").append("_alrm_t").append("!=0");
                break;
            case 2:
                // 2 runs from now to the end of today, both ends inclusive.
                long todayLastMillis = CalendarUtils.endOfDay(System.currentTimeMillis());
                sqlBuilder.append("_st=0 and _alrm_t>= ").append(System.currentTimeMillis());
                sqlBuilder.append(" and ").append("_alrm_t").append("<=").append(todayLastMillis);
                break;
            case 3:
                // 3 starts strictly after the end of today and ends, inclusive, at
                // CalendarUtils.nextDay of that instant.
                long tomorrowFirstMillis = CalendarUtils.endOfDay(System.currentTimeMillis());
                long tomorrowLastMillis = CalendarUtils.nextDay(tomorrowFirstMillis);
                sqlBuilder.append("_st=0 and _alrm_t> ").append(tomorrowFirstMillis);
                sqlBuilder.append(" and ").append("_alrm_t").append("<=").append(tomorrowLastMillis);
                break;
            case 4:
                // 4 takes everything after that same upper bound. Case 3 uses <= and case 4 uses
                // >, so the two meet without overlap.
                long tomorrowLastMillis1 = CalendarUtils.endOfDay(System.currentTimeMillis());
                tomorrowLastMillis1 = CalendarUtils.nextDay(tomorrowLastMillis1);
                sqlBuilder.append("_st=0 and _alrm_t> ").append(tomorrowLastMillis1);
                break;
            case 0:
                sqlBuilder.append("_st=0");
                break;
        }
        return sqlBuilder.toString();
    }


    /**
     * A null Uri means silent. A Uri that RingtoneManager cannot resolve gives null, not the
     * silent string.
     */
    private static String getRingtoneTitle(Context context, Uri path) {
        if (path == null)
            return context.getString(R.string.silent);
        Ringtone ringtone = RingtoneManager.getRingtone(context, path);
        return ringtone != null ? ringtone.getTitle(context) : null;
    }


    /**
     * Null input returns the silent string. Otherwise the title comes from getRingtoneTitle and
     * can be null for a sound that cannot be resolved.
     */
    public static String getRingtoneName(Context context, String uriString) {
        String title = null;
        if (uriString == null)
            return context.getString(R.string.silent);
        try {
            Uri soundUri = Uri.parse(uriString);
            title = getRingtoneTitle(context, soundUri);

        } catch (NullPointerException e) {
            title = context.getString(R.string.silent);
        }
        return title;
    }

    public static String formatSnoozeLabel(Context context, String dayLabel, String dayPosition, int repeatType) {
        String formatted;
        // A label ending in "_" has every underscore removed and is prefixed with the section
        // title for dayPosition, which must then parse as an int or Integer.valueOf throws
        // NumberFormatException. Any other label, including null, is prefixed with the day label
        // for repeatType, and a null label prints as "null".
        if (dayLabel != null && dayLabel.endsWith("_")) {
            dayLabel = dayLabel.replace("_", "").trim();
            formatted = String.format("%s %s", TodoQueries.getSectionTitle(context, Integer.valueOf(dayPosition)), dayLabel);
        } else {
            formatted = String.format("%s %s", TodoQueries.getDayLabel(context, repeatType), dayLabel);
        }
        return formatted;
    }

    /**
     * Returns the tags of the checked boxes as a digit string, or "" when the group is null or not
     * visible. Each child must be a CheckBox whose tag is an Integer, or a cast throws.
     */
    public static String getCheckedDays(ViewGroup group) {
        if (group == null || group.getVisibility() != View.VISIBLE)
            return "";
        StringBuilder days = new StringBuilder();
        for (int a = 0; a < group.getChildCount(); a++) {
            CheckBox dayView = (CheckBox) group.getChildAt(a);
            int day = (int) dayView.getTag();
            if (dayView.isChecked()) {
                days.append(day);
            }
        }
        // Zero or one checked box needs no ordering, so the string is returned as it is.
        if (days.length() == 0 || days.length() == 1) {
            return days.toString();
        }
        StringBuilder sorted = new StringBuilder();
        // Rebuilds the string in ascending order by testing each digit from 1 to 7: checked tags 5
        // and 2 give "52", which becomes "25". Duplicates collapse, and when two or more boxes are
        // checked, any tag outside 1 to 7 is dropped.
        for (int a = 1; a < 8; a++) {
            if (days.toString().contains(String.valueOf(a))) {
                sorted.append(a);
            }
        }
        return sorted.toString();
    }

    /**
     * Acts only when the activity has a focused view, because its window token is needed to hide
     * the keyboard. Any exception is swallowed.
     */
    public static void hideKeyboard(Activity ctx) {
        try {
            if (ctx.getCurrentFocus() != null) {
                InputMethodManager imm = (InputMethodManager) ctx.getSystemService(Context.INPUT_METHOD_SERVICE);
                if (imm != null) {
                    imm.hideSoftInputFromWindow(ctx.getCurrentFocus().getWindowToken(), 0);
                }
            }
        } catch (Exception e) {

        }
    }

    public static void showToast(final Context context, int message, int iconRes, int duration) {
        showStyledToast(context, message, null, iconRes, duration);
    }

    /**
     * A null text shows the message resource; otherwise the text is shown. The message view gets
     * the icon on its end side in its own text colour, start and centre-vertical gravity, and a
     * small padding.
     */
    public static void showStyledToast(final Context context, int message, String text, int iconRes, int duration) {
        try {
            Toast toast;
            if (text == null) {
                toast = Toast.makeText(context, message, duration);
            } else {
                toast = Toast.makeText(context, text, duration);
            }
            View view = toast.getView();
            // Toast.getView can return null, in which case the toast is shown without styling.
            if (view != null) {
                TextView toastMessage = (TextView) view.findViewById(android.R.id.message);
                if (toastMessage != null) {
                    int primaryTextColor = toastMessage.getTextColors().getDefaultColor();
                    setTintedEndIcon(toastMessage, iconRes, primaryTextColor);
                    toastMessage.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
                    toastMessage.setCompoundDrawablePadding(context.getResources().getDimensionPixelSize(R.dimen.activity_margin_tiny));
                }
            }
            toast.show();
        } catch (Exception e) {
            // Any failure while styling falls back to a plain short toast, which drops both the
            // requested duration and the icon.
            if (text == null) {
                Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
            }
        }
    }

    public static void hideView(final Context context, final View view) {
        // Slides the view out to the right and leaves it GONE.
        hideViewWithAnim(context, view, android.R.anim.slide_out_right);
    }

    public static void hideViewWithAnim(Context context, final View view, int animId) {
        hideViewAnimated(context, view, animId, 0);
    }

    /**
     * The view stays visible while the animation runs and is set GONE only in onAnimationEnd. A
     * duration of 0 keeps the animation resource's own duration, and a null view does nothing.
     */
    public static void hideViewAnimated(Context context, final View view, int animId, int duration) {
        if (view == null)
            return;
        // clearAnimation stops any show or hide animation still running on the view before this
        // one starts.
        view.clearAnimation();
        Animation anim = AnimationUtils.loadAnimation(context, animId);
        if (duration != 0)
            anim.setDuration(duration);
        view.startAnimation(anim);
        anim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                view.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
    }

    /**
     * Fills a reminder row. When date is 0 the date views are hidden. Otherwise it sets the
     * next-snooze line, the repeat and overflow icons, and the date colours and wording. It then
     * applies done or active styling by type. date is unboxed on the first line, so it must not be
     * null.
     */
    static void bindAlarmItem(Context context, TaskViewHolder viewHolder, int type, Long date, boolean hideDate, boolean showOverflow, String repeat, long snoozeTime, int repeatInterval, int repeatLimit, int repeatsCount) {
        viewHolder.whenText.setVisibility((date == 0) ? View.GONE : View.VISIBLE);
        viewHolder.relativeDateText.setVisibility((date == 0) ? View.GONE : View.VISIBLE);
        if (date != 0) {
            viewHolder.notifContainer.setVisibility(View.VISIBLE);
            if (snoozeTime != 0) {
                // The shown snooze time is moved forward only when the first snooze has passed but
                // is still inside its whole window of repeatLimit times repeatInterval minutes.
                // Example: snooze at 10:00, interval 5, limit 3, count 0, now 10:07. The window
                // ends at 10:15, so the time steps to 10:05, then 10:10, and stops there.
                if (snoozeTime < System.currentTimeMillis() && snoozeTime + (repeatLimit * 60 * 1000 * repeatInterval) > System.currentTimeMillis()) {
                    // The steps are capped by the repeats not yet used. The loop can therefore
                    // stop while the time is still in the past, and the snooze line is then hidden
                    // below.
                    int repeats = repeatLimit - repeatsCount;
                    while (snoozeTime < System.currentTimeMillis()) {
                        if (repeats > 0) {
                            snoozeTime = snoozeTime + (repeatInterval * 60 * 1000);
                            repeats--;
                        } else break;
                    }
                }
                if (snoozeTime > System.currentTimeMillis()) {
                    viewHolder.nextSnoozeText.setVisibility(View.VISIBLE);
                    // Shows the next repeat number against the limit, then the time: "(1 - 3)"
                    // when no snooze has fired yet.
                    String nextSnooze = String.format(Locale.getDefault(), "(%d - %d)  %s", repeatsCount + 1, repeatLimit,
                            TaskAlarms.formatAlarmDateTime(context, snoozeTime, false, false, false));
                    viewHolder.nextSnoozeText.setText(nextSnooze);
                } else {
                    viewHolder.nextSnoozeText.setVisibility(View.GONE);
                }
            } else {
                viewHolder.nextSnoozeText.setVisibility(View.GONE);
            }
            viewHolder.repeatIcon.setVisibility((repeat != null && !repeat.isEmpty()) ? View.VISIBLE : View.GONE);
            viewHolder.notifIcon.setVisibility((showOverflow) ? View.VISIBLE : View.GONE);
            // Type 1 colours both date texts with the overdue colour; every other type uses the
            // done colour.
            if (type == 1) {
                viewHolder.whenText.setTextColor(ThemeColors.getOverdueColor(context));
                viewHolder.relativeDateText.setTextColor(ThemeColors.getOverdueColor(context));
            } else {
                viewHolder.whenText.setTextColor(ThemeColors.getDoneColor(context));
                viewHolder.relativeDateText.setTextColor(ThemeColors.getDoneColor(context));
            }
            // This weekday and date string is read back later and combined with the relative
            // phrase or the time, so it has to be set before the branches below.
            viewHolder.relativeDateText.setText(DateUtils.formatDateTime(context, date, DateUtils.FORMAT_SHOW_WEEKDAY | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL));
            CharSequence dateString;
            if (!hideDate) {
                viewHolder.whenText.setText(CalendarUtils.formatDateTime(date));
                // Within 24 hours either way, DateUtils gives a phrase with second granularity.
                // Farther dates append getRelativeDateText after the weekday date, joined with a
                // bullet.
                if (Math.abs(System.currentTimeMillis() - date) < DateUtils.DAY_IN_MILLIS) {
                    dateString = DateUtils.getRelativeTimeSpanString(date, System.currentTimeMillis(), DateUtils.SECOND_IN_MILLIS,
                            DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_TIME);
                    viewHolder.relativeDateText.setText(dateString);
                } else {
                    dateString = getRelativeDateText(context, date, System.currentTimeMillis());
                    dateString = String.format("%s \u2022 %s", viewHolder.relativeDateText.getText(), dateString);
                    viewHolder.relativeDateText.setText(dateString);
                }
            } else {
                // With hideDate, whenText gets only the relative phrase, and the merge below then
                // puts the weekday date from relativeDateText in front of it.
                dateString = getRelativeDateText(context, date, System.currentTimeMillis());
                viewHolder.whenText.setText(dateString);
            }
            // In these layouts the date and time are merged into whenText and relativeDateText is
            // hidden. The merge reads both views, so it must run after they are filled.
            if (hideDate || AppSettings.columnCount == 1 || viewHolder.labelText.getText().length() > 70 || (viewHolder.repeatIcon.getVisibility() != View.VISIBLE && viewHolder.notifIcon.getVisibility() != View.VISIBLE)) {
                String dateString1 = String.format("%s \u2022 %s", viewHolder.relativeDateText.getText(), viewHolder.whenText.getText());
                viewHolder.whenText.setText(dateString1);
                viewHolder.relativeDateText.setVisibility(View.GONE);
            }
        } else {
            viewHolder.notifContainer.setVisibility(View.GONE);
        }
        viewHolder.categoryColorView.setBackgroundColor(getCategoryColor(context, type));
        // Types 6 and up get done styling: strike-through and secondary colours. The else branch
        // clears the strike flag and restores normal colours and typeface, so a view that was
        // styled as done is reset.
        if (type >= 6) {
            viewHolder.noteCheck.setTextColor(ThemeColors.getSecondaryTextColor(context));
            viewHolder.noteCheck.setPaintFlags(viewHolder.noteCheck.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
            viewHolder.noteCheck.setTypeface(viewHolder.noteCheck.getTypeface(), Typeface.ITALIC);
            viewHolder.labelText.setPaintFlags(viewHolder.labelText.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
            viewHolder.labelText.setTextColor(ThemeColors.getSecondaryTextColor(context));
        } else {
            viewHolder.labelText.setTextColor(ThemeColors.getPrimaryTextColor(context));
            viewHolder.labelText.setPaintFlags(viewHolder.labelText.getPaintFlags() & (~Paint.STRIKE_THRU_TEXT_FLAG));
            viewHolder.noteCheck.setTypeface(viewHolder.noteCheck.getTypeface(), Typeface.NORMAL);
            viewHolder.noteCheck.setTextColor(ContextCompat.getColor(context, R.color.colorNoteText));
            viewHolder.noteCheck.setPaintFlags(viewHolder.noteCheck.getPaintFlags() & (~Paint.STRIKE_THRU_TEXT_FLAG));
        }
    }

    /**
     * Opens SettingsActivity straight at MainPreferenceFragment with the header list hidden.
     * startNew adds FLAG_ACTIVITY_NEW_TASK, which Android requires when the context is not an
     * Activity, together with CLEAR_TOP.
     */
    static void openSettings(Context context, boolean startNew) {
        Intent intent = new Intent(context, SettingsActivity.class);
        intent.putExtra(PreferenceActivity.EXTRA_SHOW_FRAGMENT, SettingsActivity.MainPreferenceFragment.class.getName());
        intent.putExtra(PreferenceActivity.EXTRA_NO_HEADERS, true);
        if (startNew) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        }
        context.startActivity(intent);
    }

    /**
     * Checks every box whose Integer tag appears as a digit anywhere in days and unchecks the
     * rest, the reverse of getCheckedDays. days must not be null.
     */
    public static void checkDays(ViewGroup container, String days) {
        for (int a = 0; a < container.getChildCount(); a++) {
            CheckBox dayView = (CheckBox) container.getChildAt(a);
            int day = (int) dayView.getTag();
            if (days.contains("" + day)) {
                dayView.setChecked(true);
            } else {
                dayView.setChecked(false);
            }
        }
    }

    public static void insertText(EditText edit, String text) {
        // With no selection the position is -1, which is clamped to 0, so the text goes in at the
        // start. min and max handle a selection made backwards, and a selected range is replaced
        // rather than inserted into.
        int start = Math.max(edit.getSelectionStart(), 0);
        int end = Math.max(edit.getSelectionEnd(), 0);
        edit.getText().replace(Math.min(start, end), Math.max(start, end),
                text, 0, text.length());
    }

    public static void setStartDrawable(TextView textView, int iconResId) {
        if (textView == null) return;
        // When isLtr is false, the icon goes on the right. Otherwise it goes on the left.
        if (!AppSettings.isLtr) {
            textView.setCompoundDrawablesWithIntrinsicBounds(0, 0, iconResId, 0);
        } else {
            textView.setCompoundDrawablesWithIntrinsicBounds(iconResId, 0, 0, 0);
        }
    }

    /**
     * With isLtr false the tinted icon goes on the left, and otherwise on the right, which is the
     * reverse of setStartDrawable's placement.
     */
    public static void setTintedIcon(TextView textView, int iconResId, int iconColor) {
        if (textView == null) return;
        if (!AppSettings.isLtr) {
            textView.setCompoundDrawablesWithIntrinsicBounds(tintDrawable(textView.getContext(), iconResId, iconColor), null, null, null);
        } else {
            textView.setCompoundDrawablesWithIntrinsicBounds(null, null, tintDrawable(textView.getContext(), iconResId, iconColor), null);
        }
    }

    /**
     * Keeps 60% of each channel, so #ffdf00 becomes 153, 134, 0.
     */
    static int getDimmedColor(int color) {
        return scaleColor(color, .60f);
    }


    @SuppressWarnings("deprecation")
    public static int getNoteContentWidth(Context context) {
        // Display width in pixels, minus ten side margins and two mid margins.
        return Resources.getSystem().getDisplayMetrics().widthPixels -
                (context.getResources().getDimensionPixelSize(R.dimen.days_view_margin_sids) * 10 +
                        context.getResources().getDimensionPixelSize(R.dimen.activity_margin_mid) * 2);
    }

    /**
     * Priority 1 uses the overdue colour; 2, 3, 4 and 6 use the done colour; anything else, such
     * as 0 or 5, uses the no-time colour.
     */
    static int getPriorityColor(Context context, int priority) {
        switch (priority) {
            case 2:
            case 3:
            case 4:
            case 6:
                return ThemeColors.getDoneColor(context);
            case 1:
                return ThemeColors.getOverdueColor(context);
        }
        return ThemeColors.getNoTimeColor(context);
    }

    /**
     * HTML-escapes the text, lowercases all of it, and wraps each match of the lowercased term in
     * bold coloured text spelled as the term was passed. Example: "Buy Milk" with term "milk"
     * gives "buy " followed by a bold "milk". Text outside the matches also stays lowercased.
     */
    static SpannableString highlightMatch(String text, String term) {
        String htmlText = text;
        try {
            htmlText = TextUtils.htmlEncode(text);
            // The colour literal is built by replacing 7f7f7f with ff9100 inside the tag, so the
            // markup emitted is #ff9100.
            htmlText = htmlText.toLowerCase(Locale.getDefault()).replace(term.toLowerCase(Locale.getDefault()), "<b><font color='#7f7f7f'>"
                    .replace("7f7f7f", "ff9100") + term + "</font></b>");
        } catch (PatternSyntaxException e) {
            htmlText = htmlText.replace(term, "<b><font color='#7f7f7f'>"
                    .replace("7f7f7f", "ff9100") + term + "</font></b>");
        }
        // Newlines become <br/> so that line breaks survive the HTML parse, which would otherwise
        // treat them as spaces.
        htmlText = htmlText.replace(TextUtils.htmlEncode("\n"), "<br/>");
        return new SpannableString(PlannerUtils.toHtmlText(htmlText));
    }

    public static void applyNightMode() {
        // Maps the nightMode flag onto AppCompat's process-wide default night mode.
        AppCompatDelegate.setDefaultNightMode(AppSettings.nightMode ? AppCompatDelegate.MODE_NIGHT_YES : AppCompatDelegate.MODE_NIGHT_NO);
    }

    public static void showView(Context context, final View view) {
        showViewWithAnim(context, view, android.R.anim.slide_in_left);
    }

    public static void showViewWithAnim(Context context, View view, int animId) {
        showViewAnimated(context, view, animId, 0);
    }

    /**
     * The view is made visible before the animation starts so it is drawn while animating in;
     * unlike the hide helpers, no end listener is needed.
     */
    public static void showViewAnimated(Context context, View view, int animId, int duration) {
        if (view == null)
            return;
        view.clearAnimation();
        view.setVisibility(View.VISIBLE);
        Animation anim = AnimationUtils.loadAnimation(context, animId);
        if (duration != 0)
            anim.setDuration(duration);
        view.startAnimation(anim);
    }

    /**
     * Opens the system chooser for a plain-text share, with a fixed subject and content as the
     * body.
     */
    static void shareText(Context context, String content) {
        Intent sharingIntent = new Intent(Intent.ACTION_SEND);
        sharingIntent.setType("text/plain");
        sharingIntent.putExtra(Intent.EXTRA_SUBJECT,
                context.getString(R.string.share_action_title));
        sharingIntent.putExtra(Intent.EXTRA_TEXT, content);
        context.startActivity(Intent.createChooser(sharingIntent,
                context.getString(R.string.share_dialog_title)));
    }

    public static void beginTransition(ViewGroup rootView) {
        // Below KitKat nothing is animated and later layout changes apply at once. The transition
        // captures the current state, so the call has to come just before the views under rootView
        // are changed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            TransitionManager.beginDelayedTransition(rootView);
        }
    }

    /**
     * The opposite side from setTintedIcon for the same isLtr value.
     */
    public static void setTintedEndIcon(TextView textView, int iconResId, int iconColor) {
        if (textView == null) return;
        if (!AppSettings.isLtr) {
            textView.setCompoundDrawablesWithIntrinsicBounds(null, null, tintDrawable(textView.getContext(), iconResId, iconColor), null);
        } else {
            textView.setCompoundDrawablesWithIntrinsicBounds(tintDrawable(textView.getContext(), iconResId, iconColor), null, null, null);
        }
    }

    /**
     * Underscores are removed, the first character becomes the type and the rest the count:
     * "_3_15" gives [3, 15]. Null or empty input returns null. A single character, or non-digits,
     * throws NumberFormatException, and a type above 9 cannot be written.
     */
    public static int[] parseCountPair(String rule) {
        if (rule != null && !rule.isEmpty()) {
            rule = rule.replace("_", "");
            String typeCode = rule.substring(0, 1).trim();
            int type = Integer.valueOf(typeCode);
            String countCode = rule.substring(1, rule.length()).trim();
            int count = Integer.valueOf(countCode);
            return new int[]{type, count};
        } else {
            return null;
        }
    }

    static int withAlpha(int colorInt) {
        // Sets alpha to 155 out of 255 whatever the original alpha was, and keeps RGB.
        return ColorUtils.setAlphaComponent(colorInt, 155);
    }

    /**
     * The label appears in the accent colour, then a space and the text, and the whole string is
     * parsed as HTML.
     */
    public static SpannableString buildLabeledText(String label, String text) {
        return new SpannableString(toHtmlText(buildColoredLine(label, text)));
    }

    public static String formatQuantityLabel(Context context, String value) {
        String quantityLabel = null;
        int tokens[] = parseCountPair(value);

        if (tokens != null) {
            // tokens[0] is 1-based, so type 1 reads unitPluralIds[0]. The count selects the plural
            // form and fills in the number. A null or empty rule returns null.
            quantityLabel = context.getResources().getQuantityString(RepeatTypeDialogFragment.unitPluralIds[tokens[0] - 1], tokens[1], tokens[1]).trim();
        }
        return quantityLabel;
    }

    public static String replaceNewlines(String str) {
        if (str == null) return null;
        try {
            // Replaces each newline with " . " to give a one-line string; on any exception the
            // input is returned unchanged.
            return str.replace(TextUtils.htmlEncode("\n"), " . ");
        } catch (Exception e) {
            return str;
        }
    }

    /**
     * For a non-zero id, loads the reminder by the absolute id, stores the id negated and passes
     * the reminder to AlarmReceiver.applyAlarm with false. The toast appears in every case, even
     * when the id is 0 or no reminder is found.
     */
    public static void cancelSnooze(Context context, int taskId) {
        if (taskId != 0) {
            Reminder t = TaskAlarms.getTask(context, Math.abs(taskId));
            if (t != null) {
                t.setTaskId(Math.abs(taskId) * -1);
                new AlarmReceiver().applyAlarm(context, t, false);
            }
        }
        showToast(context, R.string.msg_snooze_canceled, R.drawable.ic_snooze_off_white,
                Toast.LENGTH_LONG);
    }

    public static void disableEditing(ViewGroup container) {
        // Blocking descendant focus keeps the fields from taking focus through touch or keyboard
        // navigation.
        container.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
        for (int a = 0; a < container.getChildCount(); a++) {
            View field = container.getChildAt(a);
            // Only direct EditText children are changed; fields inside nested groups are left
            // alone apart from the container's focus block. Any existing focus listener is
            // replaced with one that does nothing, and the input type is set to none, so no
            // keyboard is requested.
            if (field instanceof EditText) {
                field.setFocusable(false);
                field.setFocusableInTouchMode(false);
                ((EditText) field).setOnFocusChangeListener(new View.OnFocusChangeListener() {
                    @Override
                    public void onFocusChange(View v, boolean hasFocus) {
                    }
                });
                ((EditText) field).setInputType(EditorInfo.TYPE_NULL);
                ((EditText) field).setRawInputType(EditorInfo.TYPE_NULL);
                // Turning off state saving keeps a restore from putting back the text or focus
                // state of these fields.
                field.setSaveFromParentEnabled(false);
                field.setSaveEnabled(false);
            }
        }
        // The container is also kept out of saved state, so none of its children's state is saved
        // with the hierarchy.
        container.setSaveFromParentEnabled(false);
        container.setSaveEnabled(false);
    }

    // true when the ringer is silenced or set to vibrate
    public static boolean isSoundOn(Context context) {
        // Any exception, or a missing AudioManager, leaves the result false.
        boolean isSoundOn = false;
        try {

            AudioManager am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
            if (am != null && am.getRingerMode() != AudioManager.RINGER_MODE_NORMAL) {
                isSoundOn = true;
            }
        } catch (Exception e) {
        }
        return isSoundOn;
    }

    public static String[] getDefaultTimes() {
        String[] times;
        // Returns [period, repeat] as decimal strings read from AppSettings at call time.
        if (AppSettings.snoozeEnabled) {
            // With snooze off, both values are always "0".
            times = new String[]{"" + AppSettings.snoozePeriod, "" + AppSettings.snoozeRepeat};
        } else {
            times = new String[]{"0", "0"};
        }
        return times;
    }

    public static int getHighlightColor() {
        if (AppSettings.nightMode) {
            // In night mode the yellow is dimmed to 60%, which gives #998600.
            return getDimmedColor(Color.parseColor("#ffdf00"));
        }
        return Color.parseColor("#ffdf00");
    }

    public static int getStoredCardColor(Context context, String hex) {
        // Calls getCardColor with the global nightMode flag in place of an explicit mode.
        return getCardColor(context, AppSettings.nightMode, hex);
    }

    public static SpannableString toHtmlText(String html) {
        // API 24 and above take a flags argument; FROM_HTML_MODE_LEGACY gives the same parse as
        // the older single-argument call.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            return new SpannableString(Html.fromHtml(html, Html.FROM_HTML_MODE_LEGACY));
        } else {
            return new SpannableString(Html.fromHtml(html));
        }
    }

    public static String joinLines(String line1, String line2) {
        // System.lineSeparator needs API 19; before that, %n in String.format produces the same
        // platform separator.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            return line1 + System.lineSeparator() + line2;
        } else {
            return String.format("%s%n%s", line1, line2);
        }
    }

    public static void loadLtrSetting(Context context) {
        // isLtr takes its value from the is_ltr resource. The icon helpers below read it to choose
        // the side.
        AppSettings.isLtr = context.getResources().getBoolean(R.bool.is_ltr);
    }

    /**
     * %C upper-cases the first character, so "monday" becomes "Monday". A null or empty string
     * throws inside the try and is returned unchanged.
     */
    public static String capitalize(String str) {
        try {
            return String.format(Locale.getDefault(), "%C%s", str.charAt(0), str.substring(1));
        } catch (Exception e) {
            return str;
        }
    }

    private static String buildColoredLine(String label, String body) {
        String colorHex = AppSettings.nightMode
                ? "#33b5e5"
                : "#0091ea";
        // Builds the markup without escaping, so any tags in label or body are passed through to
        // the HTML parse.
        return "<font color='" + colorHex + "'>" +
                label +
                "</font> " +
                body;
    }

    /**
     * For each minute value, getQuantityString picks the plural form and fills in the number.
     */
    public static String[] getMinuteLabels(Context context) {
        String[] minutes = new String[minuteOptions.length];
        int a = 0;
        for (int minute : minuteOptions) {
            minutes[a] = context.getResources().getQuantityString(R.plurals.lbl_minute, minute, minute);
            a++;
        }
        return minutes;
    }

    static boolean isXLargeScreen(Context context) {
        int screenLayout = context.getResources().getConfiguration().screenLayout;
        // The size bits are ordered from small to xlarge, so >= accepts xlarge and any larger
        // bucket. isLargeScreen is true whenever this method is.
        return (screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_XLARGE;
    }

    static boolean isLargeScreen(Context context) {
        int screenLayout = context.getResources().getConfiguration().screenLayout;
        return (screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    public static String[] getHourLabels(Context context) {
        String[] hours = new String[hourOptions.length];
        int a = 0;
        for (int hour : hourOptions) {
            // Hours use the lbl_time plural, filled in the same way as the minute labels.
            hours[a] = context.getResources().getQuantityString(R.plurals.lbl_time, hour, hour);
            a++;
        }
        return hours;
    }

    /**
     * Builds the seven day choices at fixed indices 0 to 6. Index 2 holds the same _2 string that
     * getRelativeDateText returns for later today, and index 3 holds the tomorrow label.
     */
    public static ArrayList<String> getDayLabels(Context context) {
        ArrayList<String> days = new ArrayList<>();
        days.add(0, context.getString(R.string._0));
        days.add(1, context.getString(R.string._1));
        days.add(2, context.getString(R.string._2));
        days.add(3, context.getString(R.string.lbl_tomorrow));
        days.add(4, context.getString(R.string._3));
        days.add(5, context.getString(R.string._4));
        days.add(6, context.getString(R.string._5));
        return days;
    }
}

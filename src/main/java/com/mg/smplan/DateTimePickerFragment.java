/*
 * Shows a date picker, a time picker or a combined date-and-time picker as a dialog fragment.
 * onCreate reads the picker type from the arguments and builds a wrapped context whose Resources
 * fall back to %s formatting. onCreateDialog then sends control to one of three builders. Each
 * builder casts the host activity to that picker's listener, so the activity must implement it,
 * and builds a DateTimePickerDialog on the wrapped context. If construction throws, the builder
 * tries once more through a Holo-themed wrapper.
 */
package com.mg.smplan;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatDialogFragment;
import android.view.ContextThemeWrapper;

import java.util.Calendar;
import java.util.IllegalFormatConversionException;

public class DateTimePickerFragment extends AppCompatDialogFragment {
    /**
     * Set only in onCreate, so every builder depends on onCreate having run first.
     */
    private Context context;
    /**
     * Default to 0 and are overwritten only when arguments exist. Missing keys also read as 0.
     */
    private int hour;
    private int minute;
    /**
     * Only 1 (date) and 2 (time) select other builders, and any other value gives the date-time
     * picker. If arguments exist without the key, getInt returns 0, which also takes the default
     * branch.
     */
    private int dialogType = 3;//date time

    /**
     * Starts at the current date and hour with minute 59. Uses 24-hour mode when
     * AppSettings.hourFormat is 24.
     */
    private Dialog createDateTimeDialog() {
        Dialog dialog;
        Calendar nowTime = Calendar.getInstance();
        // The cast happens outside the try, so an activity without OnPickedListener throws
        // ClassCastException rather than reaching the themed retry.
        DateTimePickerDialog.OnPickedListener listener = (DateTimePickerDialog.OnPickedListener) getActivity();
        try {
            dialog = new DateTimePickerDialog(context,
                    listener,
                    //   setup initial values
                    nowTime.get(Calendar.YEAR),
                    nowTime.get(Calendar.MONTH),
                    nowTime.get(Calendar.DAY_OF_MONTH),
                    nowTime.get(Calendar.HOUR_OF_DAY),
                    59,
                    // is 24h view
                    AppSettings.hourFormat == 24,
                    0
            );
        } catch (Exception e) {
            // Any exception leads here, not just format errors. A second failure propagates to the
            // caller.
            ContextThemeWrapper wrapper = new ContextThemeWrapper(context, getDialogTheme());
            dialog = new DateTimePickerDialog(wrapper,
                    listener,
                    //   setup initial values
                    nowTime.get(Calendar.YEAR),
                    nowTime.get(Calendar.MONTH),
                    nowTime.get(Calendar.DAY_OF_MONTH),
                    nowTime.get(Calendar.HOUR_OF_DAY),
                    59,
                    // is 24h view
                    AppSettings.hourFormat == 24,
                    0
            );
        }
        return dialog;
    }

    private int getDialogTheme() {
        return AppSettings.nightMode
                ? android.R.style.Theme_Holo_Dialog
                : android.R.style.Theme_Holo_Light_Dialog;
    }

    private Dialog createDateDialog() {
        // Without arguments, or with missing keys, the dialog opens at year 0, month 0 and day 0.
        int year = 0, month = 0, day = 0;

        if (getArguments() != null) {
            day = getArguments().getInt("com.mg.smplan.Day");
            month = getArguments().getInt("com.mg.smplan.Month");
            year = getArguments().getInt("com.mg.smplan.Year");
        }

        DateTimePickerDialog dialog;
        DatePickerDialog.OnDateSetListener listener = (DatePickerDialog.OnDateSetListener) getActivity();
        // Only IllegalFormatConversionException triggers the themed retry in this builder.
        try {
            dialog = new DateTimePickerDialog(context, listener, year, month, day);
        } catch (IllegalFormatConversionException e) {
            //Theme
            ContextThemeWrapper wrapper = new ContextThemeWrapper(context, getDialogTheme());
            dialog = new DateTimePickerDialog(wrapper, listener, year, month, day);
        }
        // The calendar view's first weekday is set only on API 21+ and only when that view is
        // shown.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP
                && dialog.getDatePicker() != null
                && dialog.getDatePicker().getCalendarViewShown()) {
            dialog.getDatePicker().setFirstDayOfWeek(AppSettings.weekStart);
        }
        return dialog;
    }

    private Dialog createTimeDialog() {
        Dialog dialog;
        if (getArguments() != null) {
            hour = getArguments().getInt("com.mg.smplan.hur");
            minute = getArguments().getInt("com.mg.smplan.min");
        }

        TimePickerDialog.OnTimeSetListener listener = (TimePickerDialog.OnTimeSetListener) getActivity();
        // A zero sum means no preset time. For example, hour 0 and minute 0 open at the current
        // hour with minute 59, while hour 0 and minute 30 open at 0:30.
        int initialHour = (hour + minute != 0)
                ? hour : Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
        int initialMinute = (hour + minute != 0) ? minute : 59;
        try {
            dialog = new DateTimePickerDialog(
                    context,
                    listener, initialHour, initialMinute,
                    AppSettings.hourFormat == 24);
        } catch (IllegalFormatConversionException e) {
            //Theme
            ContextThemeWrapper wrapper = new ContextThemeWrapper(context, getDialogTheme());
            dialog = new DateTimePickerDialog(
                    wrapper,
                    listener, initialHour, initialMinute,
                    AppSettings.hourFormat == 24);
        }
        return dialog;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            dialogType = getArguments().getInt("com.mg.smplan.dialog_type");
        }

        // Formats with %s when a string's format conversion does not match its arguments.
        context = new ContextWrapper(getActivity()) {
            // Built once per wrapper and reused, so each getResources call returns the same
            // overriding instance.
            private Resources cachedResources;

            @Override
            public Resources getResources() {
                Resources res = super.getResources();
                if (cachedResources == null) {
                    cachedResources = new Resources(res.getAssets(), res.getDisplayMetrics(), res.getConfiguration()) {
                        @Override
                        public String getString(int id, Object... args) {
                            try {
                                return super.getString(id, args);
                            } catch (IllegalFormatConversionException e) {
                                // For example, if "%d left" gets a String argument, the exception
                                // reports conversion 'd'. "%d" becomes "%s", and the text is
                                // formatted again with LocaleHelper's locale.
                                String fmt = super.getString(id).replaceAll("%" + e.getConversion(), "%s");
                                return String.format(LocaleHelper.getLocale(), fmt, args);
                            }
                        }
                    };
                }
                return cachedResources;
            }
        };
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Values 1 and 2 pick the date or time builder, and everything else falls to the date-time
        // builder.
        switch (dialogType) {
            case 1:
                return createDateDialog();
            case 2:
                return createTimeDialog();
            default:
                return createDateTimeDialog();
        }
    }
}

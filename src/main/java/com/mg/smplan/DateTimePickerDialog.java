/*
 * Builds an AlertDialog that shows a date picker, a time picker, or both, and reports the pick
 * through whichever of three listener kinds the chosen constructor stored. Each constructor stores
 * its listener first and then calls createView. createView reads those fields to build one of two
 * containers: a flipper that shows one picker at a time behind two tabs, or a side-by-side layout
 * used for landscape spinner mode. The setup methods then inflate the pickers into that container.
 * Picker change listeners and the no-time box refresh the tab labels through updateTab, and
 * getSelectedCalendar merges both pickers and the no-time flag into the Calendar that the OK
 * handler and the mode-switch handler pass on; tab 0 and flipper child 0 hold the time, tab 1 and
 * child 1 the date.
 */
package com.mg.smplan;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.TabLayout;
import android.support.v4.content.ContextCompat;
import android.text.format.DateUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.ViewFlipper;

import com.qb.ad.sdk.R;

import java.util.Calendar;

// Combined date and time picker dialog with tabs switching between the two pickers
class DateTimePickerDialog extends AlertDialog {
    /**
     * Receives the combined result: the picked Calendar and whether the no-time box was checked,
     * in which case the calendar holds 23:59; a mode switch instead sends a null calendar and
     * false.
     */
    public interface OnPickedListener {
        void onPicked(Calendar calendar, boolean noTime);
    }
    /**
     * Each constructor sets at most one of the three listener fields, and which one is non-null
     * decides the mode everywhere: the date-only and time-only flags, the layout choice in
     * createView and the dispatch on OK.
     */
    @Nullable private DatePickerDialog.OnDateSetListener dateSetListener;
    @Nullable private TimePickerDialog.OnTimeSetListener timeSetListener;

    @Nullable private OnPickedListener callback;
    /**
     * createView sets exactly one of spPickerLayout and pickerFlipper; the other stays null, and
     * the setup methods test pickerFlipper to know which layout they inflate into.
     */
    @Nullable private LinearLayout spPickerLayout;
    @Nullable private ViewFlipper pickerFlipper;
    @Nullable private TabLayout tabLayout;
    @Nullable private TimePicker timePicker;
    /**
     * Mirrors the no-time checkbox; while true the selected time is forced to 23:59 and the time
     * label shows a fixed string.
     */
    private boolean noTimeChecked;
    @Nullable private DatePicker datePicker;
    /**
     * Read from a boolean resource in createView; it also sets the label line limit in updateLabel
     * and whether the no-time box is widened.
     */
    private boolean isLandscape;

    /**
     * Date-only mode: setupTimePicker and setupTabs never run, so timePicker and tabLayout stay
     * null.
     */
    DateTimePickerDialog(@NonNull Context context, @Nullable DatePickerDialog.OnDateSetListener callBack, int year, int monthOfYear, int dayOfMonth) {
        super(context, getThemeResId(context, 0));
        dateSetListener = callBack;
        // createView must come after the listener field is stored, because it reads the listener
        // fields to choose the layout.
        createView();
        setupDatePicker(year, monthOfYear, dayOfMonth);
    }

    /**
     * Time-only mode: no date picker is set up, so getSelectedCalendar keeps today's date.
     */
    DateTimePickerDialog(@NonNull Context context, @Nullable TimePickerDialog.OnTimeSetListener callBack, int hourOfDay, int minute, boolean is24HourView) {
        super(context, getThemeResId(context, 0));
        timeSetListener = callBack;
        View view = createView();
        setupTimePicker(view, hourOfDay, minute, is24HourView);
    }

    DateTimePickerDialog(@NonNull Context context, @Nullable OnPickedListener callBack, int year, int monthOfYear, int dayOfMonth,
                         int hourOfDay, int minute, boolean is24HourView, int themeResId) {
        // A non-zero themeResId is used directly as the dialog theme.
        super(context, getThemeResId(context, themeResId));
        callback = callBack;
        timeSetListener = null;
        dateSetListener = null;
        View view = createView();
        // The time picker is set up before the date picker and the tabs; any label update fired in
        // the meantime is skipped because updateTab returns while tabLayout is still null.
        setupTimePicker(view, hourOfDay, minute, is24HourView);
        setupDatePicker(year, monthOfYear, dayOfMonth);
        setupTabs(view);
    }

    /**
     * With themeId 0 on Lollipop and later, both theme attributes are resolved into the same
     * TypedValue, so the value left by the later timePickerDialogTheme lookup is returned; before
     * Lollipop the untouched TypedValue gives resource id 0.
     */
    private static int getThemeResId(@NonNull Context context, int themeId) {
        if (themeId == 0) {
            TypedValue outValue = new TypedValue();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                context.getTheme().resolveAttribute(android.R.attr.datePickerDialogTheme, outValue, true);
                context.getTheme().resolveAttribute(android.R.attr.timePickerDialogTheme, outValue, true);
            }
            return outValue.resourceId;
        } else {
            return themeId;
        }
    }

    /**
     * Text for the time tab: a fixed string while no-time is checked, otherwise the given millis
     * formatted by CalendarUtils.
     */
    @NonNull
    private String formatTimeLabel(long time) {
        if (noTimeChecked) {
            return getContext().getString(R.string._4);
        }
        return CalendarUtils.formatDateTime(time);
    }

    /**
     * Recomputes one tab's label from the current selection, with index 1 getting the relative
     * date and index 0 the time label. It does nothing before setupTabs has run or when the tab
     * has no custom view, which also covers the modes without tabs.
     */
    private void updateTab(int idx) {
        TabLayout.Tab tab = tabLayout != null ? tabLayout.getTabAt(idx) : null;
        if (tab != null && tab.getCustomView() != null) {
            updateLabel(idx == 1, getSelectedCalendar().getTimeInMillis(), (TextView) tab.getCustomView());
        }
    }

    /**
     * Inflates the date picker from nested stubs. The outer stub lives in the flipper or in the
     * side-by-side layout, and the spinner setting chooses the inner one. In date-only mode it
     * flips to the date child; in combined mode it bars earlier dates.
     */
    private void setupDatePicker(int yearStart, int monthOfYear, int dayOfMonth) {
        final boolean dateOnly = dateSetListener != null;
        View pickerRoot = ((ViewStub) (pickerFlipper != null ? pickerFlipper.findViewById(R.id.d_picker_stub) : spPickerLayout.findViewById(R.id.d_picker_stub))).inflate();
        datePicker = (DatePicker) ((ViewStub) pickerRoot.findViewById(AppSettings.spinnerMode ? R.id.stub_date_picker_view_sp : R.id.stub_date_picker_view)).inflate();
        if (AppSettings.spinnerMode && datePicker != null) {
            PlannerUtils.disableEditing(datePicker);
        }
        datePicker.init(yearStart, monthOfYear, dayOfMonth, new DatePicker.OnDateChangedListener() {
            public void onDateChanged(@NonNull DatePicker view, int year, int month, int day) {
                // Date-only mode has no tabs, so the label refresh is skipped.
                if (!dateOnly) {
                    updateTab(1);
                }
            }
        });
        datePicker.setCalendarViewShown(false);
        datePicker.setSpinnersShown(true);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            datePicker.setFirstDayOfWeek(AppSettings.weekStart);
        }
        if (dateOnly) {
            // pickerFlipper is always set in date-only mode, because createView builds the
            // side-by-side layout only when callback is set.
            pickerFlipper.setDisplayedChild(1);
        } else {
            // The minimum is one second before the current time, so today stays selectable and
            // earlier days do not.
            datePicker.setMinDate(System.currentTimeMillis() - DateUtils.SECOND_IN_MILLIS);
        }
    }

    /**
     * Marks the active tab with a bold face and a white end icon, or the secondary text colour in
     * night mode, and gives the other tab a plain face and a muted icon; timeBold true makes the
     * time tab the active one.
     */
    private void updateTabStyles(@Nullable TabLayout.Tab time, @Nullable TabLayout.Tab date, boolean timeBold) {

        if (timeBold) {
            if (time != null) {
                // Night mode uses the secondary text colour instead of white.
                int color = AppSettings.nightMode ? ContextCompat.getColor(getContext(), R.color.colorSecondaryText) : Color.WHITE;
                PlannerUtils.setTintedEndIcon((TextView) time.getCustomView(), R.drawable.ic_alarm_black_24dp, color);
                if (time.getCustomView() != null) {
                    ((TextView) time.getCustomView()).setTypeface(Typeface.DEFAULT_BOLD);
                }
            }
            if (date != null) {
                PlannerUtils.setTintedEndIcon((TextView) date.getCustomView(), R.drawable.ic_today_black_24dp, ContextCompat.getColor(getContext(), R.color.colorTextMuted));
                if (date.getCustomView() != null) {
                    ((TextView) date.getCustomView()).setTypeface(Typeface.DEFAULT);
                }
            }
        } else {
            if (time != null) {
                PlannerUtils.setTintedEndIcon((TextView) time.getCustomView(), R.drawable.ic_alarm_black_24dp, ContextCompat.getColor(getContext(), R.color.colorTextMuted));
                if (time.getCustomView() != null) {
                    ((TextView) time.getCustomView()).setTypeface(Typeface.DEFAULT);
                }
            }
            if (date != null) {
                int color = AppSettings.nightMode ? ContextCompat.getColor(getContext(), R.color.colorSecondaryText) : Color.WHITE;
                PlannerUtils.setTintedEndIcon((TextView) date.getCustomView(), R.drawable.ic_today_black_24dp, color);
                if (date.getCustomView() != null) {
                    ((TextView) date.getCustomView()).setTypeface(Typeface.DEFAULT_BOLD);
                }
            }
        }
    }

    /**
     * Inflates the tab strip and fills both labels. With the flipper, selecting a tab flips to its
     * picker, refreshes the other tab's label and restyles both. In the side-by-side layout both
     * pickers are already visible, so the strip is hidden.
     */
    private void setupTabs(@NonNull View view) {
        tabLayout = (TabLayout) ((ViewStub) view.findViewById(R.id.tabs_stub)).inflate().findViewById(R.id.tabs);
        if (pickerFlipper != null) {
            pickerFlipper.setInAnimation(getContext(), android.R.anim.slide_in_left);
            pickerFlipper.setOutAnimation(getContext(), android.R.anim.slide_out_right);
        }

        final TabLayout.Tab firstTab = tabLayout.getTabAt(0);
        final TabLayout.Tab secondTab = tabLayout.getTabAt(1);

        // The time tab starts as the active one: the flipper layout marks its view selected, while
        // the side-by-side layout only recolours its text.
        if (firstTab != null && firstTab.getCustomView() != null) {
            if (pickerFlipper != null) {
                firstTab.getCustomView().setSelected(true);
            } else {
                ((TextView) firstTab.getCustomView()).setTextColor(ThemeColors.getSecondaryTextColor(getContext().getApplicationContext()));
            }
            updateTab(0);
        }

        updateTab(1);
        updateTabStyles(firstTab, secondTab, true);

        if (pickerFlipper != null) {
            tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
                @Override
                public void onTabSelected(TabLayout.Tab tab) {
                    switch (tab.getPosition()) {
                        case 0:
                            // Switching to the time picker refreshes the label of the date tab
                            // being left; case 1 does the reverse.
                            pickerFlipper.setDisplayedChild(0);
                            updateTab(1);
                            updateTabStyles(firstTab, secondTab, true);
                            break;
                        case 1:
                            pickerFlipper.setDisplayedChild(1);
                            updateTab(0);
                            updateTabStyles(firstTab, secondTab, false);
                            break;
                    }
                }
                @Override
                public void onTabUnselected(TabLayout.Tab tab) {
                }
                @Override
                public void onTabReselected(TabLayout.Tab tab) {
                }
            });
        } else {
            tabLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Inflates the time picker, wires the no-time checkbox and sets the initial time. With the
     * flipper, the time stub is found directly in the root view; otherwise its outer stub is
     * inflated first.
     */
    private void setupTimePicker(@NonNull View view, int hour, int minute, boolean is24Hour) {
        View pickerRoot = pickerFlipper == null ? ((ViewStub) view.findViewById(R.id.t_picker_stub)).inflate() : view;

        final boolean timeOnly = timeSetListener != null;

        // time picker stub view inflate
        ViewStub pickerStub = (ViewStub) pickerRoot.findViewById(AppSettings.spinnerMode ? R.id.stub_time_picker_view_sp : R.id.stub_time_picker_view);
        timePicker = (TimePicker) pickerStub.inflate();
        if (AppSettings.spinnerMode && timePicker != null) {
            PlannerUtils.disableEditing(timePicker);
        }

        CheckBox noTimeBox = (CheckBox) view.findViewById(R.id.calander_no_time_check);

        // Time-only mode hides the no-time box, so noTimeChecked stays false there.
        if (timeOnly) {
            noTimeBox.setVisibility(View.GONE);
        } else {
            final TextView noTimeText = (TextView) view.findViewById(R.id.cal_no_time_tv);
            // The placeholder text shown in place of the picker depends on the 24-hour setting.
            noTimeText.setText(AppSettings.hourFormat == 24 ? R.string.no_snooze_00_00 : R.string.no_time_00_00_00);

            if (pickerFlipper == null && isLandscape) {
                ViewGroup.LayoutParams lp = noTimeBox.getLayoutParams();
                // The box spans the full width of the landscape split layout.
                lp.width = ViewGroup.LayoutParams.MATCH_PARENT;
                noTimeBox.setLayoutParams(lp);
            }

            noTimeBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                public void onCheckedChanged(@NonNull CompoundButton btn, boolean value) {
                    if (value) {
                        // INVISIBLE rather than GONE keeps the picker's space in the layout, so
                        // the placeholder text takes its place without resizing the dialog.
                        timePicker.setVisibility(View.INVISIBLE);
                        noTimeText.setVisibility(View.VISIBLE);
                    } else {
                        noTimeText.setVisibility(View.INVISIBLE);
                        timePicker.setVisibility(View.VISIBLE);
                    }
                    // This flag is read by getSelectedCalendar and formatTimeLabel, so it must be
                    // set before updateTab recomputes the label.
                    noTimeChecked = value;
                    updateTab(0);
                }
            });
        }

        timePicker.setOnTimeChangedListener(new TimePicker.OnTimeChangedListener() {
            public void onTimeChanged(@NonNull TimePicker view, int hour, int minute) {
                if (!timeOnly) {
                    updateTab(0);
                }
            }
        });

        // Initial values are set after the change listener is registered, so the listener may run
        // here; updateTab copes because tabLayout is still null during construction.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M) {
            timePicker.setHour(hour);
            timePicker.setMinute(minute);
        } else {
            //noinspection deprecation
            timePicker.setCurrentHour(hour);
            //noinspection deprecation
            timePicker.setCurrentMinute(minute);
        }
        timePicker.setIs24HourView(is24Hour);
    }

    /**
     * OK and Cancel share this listener. Only OK reports a result, sent to the first non-null of
     * callback, dateSetListener or timeSetListener in that order. Either button dismisses the
     * dialog.
     */
    private void bindOkCancel(View root, boolean spModeEnabled) {
        bindOkCancel(root, spModeEnabled, new View.OnClickListener() {
            public void onClick(@NonNull View view) {
                if (view.getId() == R.id.btn_ok) {
                    if (callback != null) {
                        callback.onPicked(getSelectedCalendar(), noTimeChecked);
                    } else if (dateSetListener != null && datePicker != null) {
                        // Date-only mode reports year, zero-based month and day taken back out of
                        // the merged calendar, and its 23:59 time is dropped.
                        Calendar calendar = getSelectedCalendar();
                        datePicker.clearFocus();
                        dateSetListener.onDateSet(datePicker, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
                    } else if (timePicker != null && timeSetListener != null) {
                        Calendar calendar = getSelectedCalendar();
                        timePicker.clearFocus();
                        timeSetListener.onTimeSet(timePicker, calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE));
                    }
                }
                dismiss();
            }
        });
    }

    /**
     * Attaches the given listener to both buttons. When spModeEnabled, it also shows the
     * spinner-mode checkbox, ticked to match the current global setting.
     */
    private void bindOkCancel(@NonNull View root, boolean spModeEnabled, @Nullable View.OnClickListener listener) {
        Button ok = (Button) root.findViewById(R.id.btn_ok);
        Button cancel = (Button) root.findViewById(R.id.btn_cancel);
        ok.setOnClickListener(listener);
        cancel.setOnClickListener(listener);

        if (spModeEnabled) {
            CheckBox checkBox = (CheckBox) root.findViewById(R.id.sp_mode_chk);
            checkBox.setVisibility(View.VISIBLE);
            checkBox.setChecked(AppSettings.spinnerMode);

            // Toggling the mode closes the dialog and reports negated values so the caller can reopen it
            ((ViewGroup) checkBox.getParent()).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The click is taken on the checkbox's parent. The global setting is flipped
                    // before any listener runs, so a listener that builds a new dialog reads the
                    // new mode.
                    dismiss();
                    AppSettings.spinnerMode = ! AppSettings.spinnerMode;
                    if (callback != null) {
                        // The combined listener gets a null calendar as its mode-switch signal.
                        callback.onPicked(null, false);
                    } else if (timeSetListener != null) {
                        Calendar calendar = getSelectedCalendar();
                        // Negating every field less one lets the caller tell a mode switch from a
                        // normal pick: 14:30 arrives as hour -15, minute -31, and midnight as -1, -1.
                        timeSetListener.onTimeSet(null, calendar.get(Calendar.HOUR_OF_DAY) * -1 - 1, calendar.get(Calendar.MINUTE) * -1 - 1);
                    } else if (dateSetListener != null) {
                        Calendar calendar = getSelectedCalendar();
                        // Here every field is only negated, so day 15 of month index 3 arrives as
                        // -15 and -3. Month index 0 stays 0.
                        dateSetListener.onDateSet(null, calendar.get(Calendar.YEAR) * -1, calendar.get(Calendar.MONTH) * -1,
                                calendar.get(Calendar.DAY_OF_MONTH) * -1);
                    }
                }
            });
        }
    }

    /**
     * Sets the label text. After layout it checks the line count and sets the text again if it
     * runs past one line in landscape or two in portrait. A null label is ignored.
     */
    private void updateLabel(final boolean isDate, final long millis, @Nullable final TextView label) {
        if (label == null) {
            return;
        }

        // A one-element array lets the posted Runnable assign the text, since captured locals must
        // be final.
        final String[] text = new String[1];

        if (isDate) {
            text[0] = formatRelativeDate(millis);
        } else {
            text[0] = formatTimeLabel(millis);
        }
        label.setText(text[0]);

        label.post(new Runnable() {
            @Override
            public void run() {
                if (label.getLineCount() > (isLandscape ? 1 : 2)) {
                    text[0] = isDate ? formatRelativeDate(millis) : formatTimeLabel(millis);
                    label.setText(text[0]);
                }
            }
        });
    }

    /**
     * Inflates the dialog layout, reads the landscape flag and builds exactly one picker
     * container. The side-by-side layout is used only for combined mode in landscape with
     * spinners, meaning spinner mode on Lollipop and later or any pre-Lollipop device; every other
     * case gets the flipper.
     */
    private View createView() {
        View root = LayoutInflater.from(getContext()).inflate(R.layout.date_time_view_new, null);
        isLandscape = getContext().getResources().getBoolean(R.bool.my_is_land);
        if (isLandscape && callback != null && dateSetListener == null && timeSetListener == null &&
                ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && AppSettings.spinnerMode) || Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)) {
            ViewStub stub = (ViewStub) root.findViewById(R.id.dt_picker_stub_sp);
            spPickerLayout = (LinearLayout) stub.inflate();
        } else {
            ViewStub stub = (ViewStub) root.findViewById(R.id.dt_picker_stub);
            pickerFlipper = (ViewFlipper) stub.inflate();
        }

        setView(root);
        // The spinner-mode toggle is offered only on Lollipop and later.
        bindOkCancel(root, Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP);
        return root;
    }

    /**
     * Today gets a fixed string. A date less than eight whole days away in either direction gets a
     * day-resolution relative phrase, and anything further gets a numeric date. For example, 3
     * days ahead divides to 3 and gets a relative phrase, while 8 days and an hour away divides to
     * 8 by integer division and gets a numeric date.
     */
    @NonNull
    private String formatRelativeDate(long millis) {
        if (DateUtils.isToday(millis)) {
            return getContext().getString(R.string._2);
        }

        CharSequence value;
        long absoluteDiff = Math.abs(System.currentTimeMillis() - millis);

        if (absoluteDiff / DateUtils.DAY_IN_MILLIS < 8) {
            value = DateUtils.getRelativeTimeSpanString(millis, System.currentTimeMillis(), DateUtils.DAY_IN_MILLIS);
        } else {
            value = DateUtils.formatDateTime(getContext(), millis, DateUtils.FORMAT_NUMERIC_DATE);
        }

        return value.toString();
    }

    /**
     * Starts from the current time and overlays the picked date if there is a date picker. It then
     * sets the picked time, or 23:59 when there is no time picker or no-time is checked, and
     * zeroes seconds and milliseconds. For example, no-time on the 15th yields the 15th at
     * 23:59:00.000.
     */
    @NonNull
    private Calendar getSelectedCalendar() {
        Calendar calendar = Calendar.getInstance();
        if (datePicker != null) {
            calendar.set(Calendar.YEAR, datePicker.getYear());
            calendar.set(Calendar.MONTH, datePicker.getMonth());
            calendar.set(Calendar.DAY_OF_MONTH, datePicker.getDayOfMonth());
        }

        int hour = 23, minute = 59;

        if (timePicker != null && ! noTimeChecked) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                hour = timePicker.getHour();
                minute = timePicker.getMinute();
            } else {
                //noinspection deprecation
                hour = timePicker.getCurrentHour();
                //noinspection deprecation
                minute = timePicker.getCurrentMinute();
            }
        }

        calendar.set(Calendar.HOUR_OF_DAY, hour);
        calendar.set(Calendar.MINUTE, minute);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar;
    }

    /**
     * Returns null in time-only mode, where the date picker is never set up.
     */
    public DatePicker getDatePicker() {
        return datePicker;
    }
}

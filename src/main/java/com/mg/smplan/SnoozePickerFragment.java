/*
 * Dialog fragment that lets the user pick a snooze period from one wheel and a count from another,
 * or switch snooze off with a checkbox. The starting pair arrives through arguments read in
 * onCreate. onCreateView turns that pair into wheel positions within the PlannerUtils option
 * arrays. Both buttons report a (period, count) pair to the hosting activity, which must implement
 * SnoozeListener, and then dismiss the dialog. A pair of 0, 0 stands for no snooze, both on input
 * and on output.
 */
package com.mg.smplan;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.support.v7.app.AppCompatDialog;
import android.support.v7.app.AppCompatDialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.qb.ad.sdk.R;

import java.util.Arrays;

public class SnoozePickerFragment extends AppCompatDialogFragment {

    private NumberPicker periodPicker;
    private NumberPicker countPicker;
    private CheckBox noSnoozeCheck;
    private TextView noSnoozeText;
    /**
     * Starting count read from the arguments, 0 if absent; Cancel hands it back unchanged unless
     * the dialog came from a notification.
     */
    private int selectedCount = 0;
    /**
     * Starting period, paired with selectedCount: when both are 0 the dialog opens with the
     * no-snooze box checked.
     */
    private int selectedPeriod = 0;
    private ViewGroup snoozeView;
    private SnoozeListener listener;
    /**
     * When true, the no-snooze box is hidden and Cancel reports 0, 0 instead of the starting pair.
     */
    private boolean fromNotification = false;


    /**
     * Both wheels receive the same LayoutParams object, so they always share one height. Landscape
     * uses half the screen height; portrait uses height / 2.8, truncated, so a 1920 px screen
     * gives 685 px.
     */
    private void updatePickerHeight() {

        int screenHeight = PlannerUtils.getScreenHeight();
        LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) periodPicker.getLayoutParams();
        boolean orientationLand = getResources().getBoolean(R.bool.my_is_land);
        lp.height = orientationLand ? PlannerUtils.getScreenHeight() * 50 / 100 : (int) (screenHeight / 2.8);
        periodPicker.setLayoutParams(lp);
        countPicker.setLayoutParams(lp);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                         Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        final View view = inflater.inflate(R.layout.fragment_set_snooze, container, false);
        snoozeView = (ViewGroup) view.findViewById(R.id.snooze_view);
        noSnoozeCheck = (CheckBox) view.findViewById(R.id.no_snooze_cb);
        noSnoozeText = (TextView) view.findViewById(R.id.no_snooze_tv);
        periodPicker = (NumberPicker) view.findViewById(R.id.snooze_periods_np);
        countPicker = (NumberPicker) view.findViewById(R.id.snooze_count_np);

        // Must run after the wheels are looked up, since it reads and writes their layout params.
        updatePickerHeight();

        PlannerUtils.disableEditing(periodPicker);
        PlannerUtils.disableEditing(countPicker);
        noSnoozeCheck.setVisibility(fromNotification ? View.GONE : View.VISIBLE);
        // Checking the box hides the wheel area but keeps its space (INVISIBLE), so the dialog
        // does not change size while the no-snooze text is shown.
        noSnoozeCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                snoozeView.setVisibility(isChecked ? View.INVISIBLE : View.VISIBLE);
                noSnoozeText.setVisibility(isChecked ? View.VISIBLE : View.GONE);
            }
        });


        String[] values = PlannerUtils.getMinuteLabels(getContext());
        // Wheel positions 0 to length - 1 index minuteOptions directly; the OK handler reads the
        // same array back with getValue().
        periodPicker.setDisplayedValues(values);
        periodPicker.setMinValue(0);
        periodPicker.setMaxValue(PlannerUtils.minuteOptions.length - 1);
        // With wrapping off, the wheel stops at the first and last option instead of cycling
        // round.
        periodPicker.setWrapSelectorWheel(false);


        values = PlannerUtils.getHourLabels(getActivity());
        countPicker.setDisplayedValues(values);

        countPicker.setMinValue(0);
        countPicker.setMaxValue(PlannerUtils.hourOptions.length - 1);

        countPicker.setWrapSelectorWheel(false);


        // Starts unchecked so a dialog with a real snooze never shows the box checked; the branch
        // below re-checks it for the no-snooze case.
        noSnoozeCheck.setChecked(false);
        // No snooze: the box is checked and the pickers are preset from getDefaultTimes(). Its
        // first two entries are minutes and times, looked up in the (ascending) option arrays; a
        // value not offered, such as "0", leaves the first position.
        if (selectedPeriod + selectedCount == 0) {
            noSnoozeCheck.setChecked(true);
            String[] defVals = PlannerUtils.getDefaultTimes();
            // binarySearch returns a negative number for a value not in the array, and Math.max
            // clamps it to 0. For example, a default of 10 in {5, 10, 15} selects position 1.
            periodPicker.setValue(Math.max(0, Arrays.binarySearch(PlannerUtils.minuteOptions, Integer.valueOf(defVals[0]))));
            countPicker.setValue(Math.max(0, Arrays.binarySearch(PlannerUtils.hourOptions, Integer.valueOf(defVals[1]))));
        } else {
            // find the position of given selection
            int position = 0;
            // Linear search for the exact starting value. If the value is not offered, the wheel
            // keeps its current position, which is 0 after setMinValue.
            for (int point : PlannerUtils.minuteOptions) {
                if (point == selectedPeriod) {
                    periodPicker.setValue(position);
                    break;
                }
                position++;
            }

            position = 0;
            for (int point : PlannerUtils.hourOptions) {
                if (point == selectedCount) {
                    countPicker.setValue(position);
                    break;
                }
                position++;
            }
        }


        Button okBtn = (Button) view.findViewById(R.id.btn_ok);
        Button cnclBtn = (Button) view.findViewById(R.id.btn_cancel);

        // This local listener hides the field of the same name, which is why the calls below go
        // through SnoozePickerFragment.this.
        View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switch (v.getId()) {
                    case R.id.btn_ok:
                        // A checked box overrides whatever the wheels show and reports no snooze.
                        if (noSnoozeCheck.isChecked()) {
                            SnoozePickerFragment.this.listener.onSnoozeSelected(0, 0);
                            break;
                        }

                        // Wheel positions are mapped back to the actual option values, not
                        // reported as indexes.
                        SnoozePickerFragment.this.listener.onSnoozeSelected(
                                PlannerUtils.minuteOptions[periodPicker.getValue()],
                                PlannerUtils.hourOptions[countPicker.getValue()]);

                        break;

                    case R.id.btn_cancel:
                        if (fromNotification) {
                            SnoozePickerFragment.this.listener.onSnoozeSelected(0, 0); // cancel snooze and set to normal
                            break;
                        }
                        SnoozePickerFragment.this.listener.onSnoozeSelected(selectedPeriod, selectedCount); // return selection to initial value
                        break;
                }

                // Reached after either button, so each click closes the dialog once the host has
                // been told.
                getDialog().dismiss();
            }
        };

        okBtn.setOnClickListener(listener);
        cnclBtn.setOnClickListener(listener);

        return view;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host activity receives the results; attaching to any other context fails
        // immediately.
        if (context instanceof SnoozeListener) {
            listener = (SnoozeListener) context;
        } else {
            throw new RuntimeException(context + " must implement SnoozeListener");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // getInt yields 0 for a missing key, so absent arguments mean no snooze. The notification
        // flag is read only when present and otherwise stays false.
        if (getArguments() != null) {
            selectedPeriod = getArguments().getInt("com.mg.smplan.sel_snz_pr");
            selectedCount = getArguments().getInt("com.mg.smplan.sel_snz_count");
            if (getArguments().containsKey("com.mg.smplan.from_notif"))
                fromNotification = getArguments().getBoolean("com.mg.smplan.from_notif");
        }
    }


    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // A bare styled dialog; all of its content comes from onCreateView.
        return new AppCompatDialog(getActivity(), R.style.RepeatTypePickerStyle);
    }


    @Override
    public void onDetach() {
        super.onDetach();
        // Drops the activity reference once the fragment is detached.
        listener = null;
    }

    /**
     * period is a minuteOptions value and count an hourOptions value, or both are 0 for no snooze.
     */
    public interface SnoozeListener {
        void onSnoozeSelected(int period, int count);
    }
}

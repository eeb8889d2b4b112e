/*
 * Shows a dialog with two number pickers, one for a count (the period) and one for a unit chosen
 * from six plural resources, and reports the choice to the host activity. onCreate reads an
 * optional preselection from the arguments into selectedType and selectedPeriod. onCreateView sets
 * up the pickers from those values, and one change listener keeps three things in step: the plural
 * form of the unit labels, the period range and the summary text. OK sends "_" followed by the
 * type and the period, while Cancel sends null. Leaving without a button also sends null, and
 * callbackSent stops onDetach from reporting a second time.
 */
package com.mg.smplan;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.support.v7.app.AppCompatDialog;
import android.support.v7.app.AppCompatDialogFragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.qb.ad.sdk.R;

public class RepeatTypeDialogFragment extends AppCompatDialogFragment {
    /**
     * Indexed by the type picker value minus one, so type 1 is year and type 6 is minute. This
     * order must match the cases in maxPeriodForType.
     */
    static final int[] unitPluralIds = {
            R.plurals.lbl_year,
            R.plurals.lbl_month,
            R.plurals.lbl_week,
            R.plurals.lbl_day,
            R.plurals.lbl_hour,
            R.plurals.lbl_minute
    };

    private NumberPicker periodPicker;
    private NumberPicker typePicker;
    private TextView summaryText;
    private OnRepeatSelectedListener listener;

    /**
     * These defaults apply when there is no usable preselection: type 5 (hour in unitPluralIds
     * order) and period 1.
     */
    private int selectedType = 5;
    private int selectedPeriod = 1;
    private boolean callbackSent = false;

    public interface OnRepeatSelectedListener {
        void onRepeatSelected(String repString);
    }

    /**
     * Joins the decimal picker values. For example, type 5 and period 12 give "_512". The type is
     * always one digit because the type picker range is 1 to 6.
     */
    private String buildRepeatValue() {
        return "_" + typePicker.getValue() + periodPicker.getValue();
    }

    /**
     * Both pickers get the same LayoutParams object and so the same height. In landscape it is 65%
     * of the screen height; otherwise it is the screen height divided by 2.4, so 1920 px gives 800
     * px.
     */
    private void adjustPickerHeight() {
        LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) periodPicker.getLayoutParams();

        if (getResources().getBoolean(R.bool.my_is_land)) {
            lp.height = PlannerUtils.getScreenHeight() * 65 / 100;
        } else {
            lp.height = (int) (PlannerUtils.getScreenHeight() / 2.4);
        }
        periodPicker.setLayoutParams(lp);
        typePicker.setLayoutParams(lp);
    }

    /**
     * The period is both the plural quantity and the format argument. For example, type 4 and
     * period 3 format the day plural with 3.
     */
    private void updateSummaryText() {
        summaryText.setText(getResources().getQuantityString(unitPluralIds[typePicker.getValue() - 1],
                periodPicker.getValue(), periodPicker.getValue()));
    }

    /**
     * Relabels the unit picker in the plural form that matches the new period. When oldVal is 0
     * (the first call), the labels are built from newVal capped at the limit for selectedType.
     * Otherwise the old and new labels are compared with their digits removed, and the method
     * returns early if they match. In English, 2 → 3 returns early, and only a change such as 1 →
     * 2 rebuilds all six labels.
     */
    private void updateTypeLabels(int oldVal, int newVal) {
        if (oldVal != 0) {
            String oldUnit = getResources().getQuantityString(unitPluralIds[typePicker.getValue() - 1], oldVal, oldVal).replaceAll("\\d", "");
            String newUnit = getResources().getQuantityString(unitPluralIds[typePicker.getValue() - 1], newVal, newVal).replaceAll("\\d", "");

            if (TextUtils.equals(oldUnit, newUnit)) {
                return;
            } else {
                newVal = newVal > periodPicker.getMaxValue() ? periodPicker.getMaxValue() : newVal;
            }
        } else {
            newVal = newVal > maxPeriodForType(selectedType) ? maxPeriodForType(selectedType) : newVal;
        }

        // Digits are removed so each label shows only the unit word, while the quantity still
        // selects the plural form.
        String[] displayedValues = new String[unitPluralIds.length];

        for (int i = 0; i < unitPluralIds.length; i++) {
            displayedValues[i] = getResources().getQuantityString(unitPluralIds[i], newVal, newVal).replaceAll("\\d", "");
        }
        typePicker.setDisplayedValues(displayedValues);
        // The range 1..6 is set after the labels so that each label maps to one type value.
        // Wrapping is off, so the wheel stops at year and at minute.
        typePicker.setMinValue(1);
        typePicker.setMaxValue(displayedValues.length);
        typePicker.setWrapSelectorWheel(false);
    }

    /**
     * The displayed values are cleared first so the period picker shows plain numbers from 1 up to
     * the limit for the unit.
     */
    private void updatePeriodMax(int type) {
        int max = maxPeriodForType(type);

        periodPicker.setDisplayedValues(null);
        periodPicker.setMinValue(1);
        periodPicker.setMaxValue(max);
        periodPicker.setWrapSelectorWheel(true);
    }

    /**
     * The largest period for each unit: 6 for type 1 (year), 120 for type 6 (minute) and 60 for
     * every other type.
     */
    private int maxPeriodForType(int type) {
        switch (type) {
            case 1:
                return 6;
            case 6:
                return 120;
            default:
                return 60;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_set_custom_rep, container, false);

        periodPicker = (NumberPicker) view.findViewById(R.id.snooze_period_numberPicker);
        typePicker = (NumberPicker) view.findViewById(R.id.snooze_period_type_np);
        PlannerUtils.disableEditing(periodPicker);
        PlannerUtils.disableEditing(typePicker);
        adjustPickerHeight();
        // The long-press step is 80 ms, which speeds scrolling through as many as 120 values.
        periodPicker.setOnLongPressUpdateInterval(80);

        summaryText = (TextView) view.findViewById(R.id.selected_snooze_tv);

        // One listener serves both pickers and tells them apart by id. A unit change resets the
        // period range, and a period change relabels the units. In both cases the summary is then
        // refreshed.
        NumberPicker.OnValueChangeListener valChanges = new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker numberPicker, int oldVal, int newVal) {

                if (numberPicker.getId() == R.id.snooze_period_type_np) {
                    updatePeriodMax(newVal);
                } else {
                    updateTypeLabels(oldVal, newVal);
                }
                updateSummaryText();
            }
        };

        // An oldVal of 0 forces a full label build. This call also sets the type range, which must
        // exist before setValue(selectedType) is called.
        updateTypeLabels(0, selectedPeriod);
        updatePeriodMax(selectedType);
        typePicker.setValue(selectedType);
        // The preselected period may exceed the unit's limit, so it is clamped. For example, type
        // 1 with period 10 shows 6.
        periodPicker.setValue(selectedPeriod > maxPeriodForType(selectedType) ? maxPeriodForType(selectedType) : selectedPeriod);

        periodPicker.setOnValueChangedListener(valChanges);
        typePicker.setOnValueChangedListener(valChanges);

        updateSummaryText();

        Button btnOk = (Button) view.findViewById(R.id.btn_ok);
        Button btnCancel = (Button) view.findViewById(R.id.btn_cancel);
        View.OnClickListener btnClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                switch (view.getId()) {
                    case R.id.btn_ok:
                        // The report uses the current picker values. selectedType and
                        // selectedPeriod only hold the starting values.
                        listener.onRepeatSelected(buildRepeatValue());
                        break;
                    case R.id.btn_cancel:
                        listener.onRepeatSelected(null);
                }
                // The flag is set for both buttons, so the null report in onDetach() is not sent a second
                // time.
                callbackSent = true;

                // Dismissing the dialog leads to onDetach, where callbackSent suppresses the null
                // report.
                RepeatTypeDialogFragment.this.getDialog().dismiss();
            }
        };

        btnOk.setOnClickListener(btnClickListener);
        btnCancel.setOnClickListener(btnClickListener);

        return view;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host must implement the listener or attaching throws. This keeps listener non-null
        // from attach until onDetach clears it.
        if (context instanceof OnRepeatSelectedListener) {
            listener = (OnRepeatSelectedListener) context;
        } else {
            throw new RuntimeException(context
                    + " must implement OnRepeatSelectedListener");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        String selectedRepeatString = null;

        // The preselection is read only when getArguments() returns a bundle.
        if (getArguments() != null) {
            selectedRepeatString = getArguments().getString("com.mg.smplan.sel_rep");
        }

        // A missing or empty string keeps the defaults. From parseCountPair, index 0 is taken as
        // the type and index 1 as the period.
        if (selectedRepeatString != null && !selectedRepeatString.isEmpty()) {
            int[] typeAndPeriod = PlannerUtils.parseCountPair(selectedRepeatString);
            selectedType = typeAndPeriod[0];
            selectedPeriod = typeAndPeriod[1];
        }

        // Values below 1 are reset: the period to 1 and the type to the default 5.
        selectedPeriod = selectedPeriod < 1 ? 1 : selectedPeriod;
        selectedType = selectedType < 1 ? 5 : selectedType;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AppCompatDialog(getActivity(), R.style.RepeatTypePickerStyle);
    }

    @Override
    public void onDetach() {
        super.onDetach();

        // This reports null only when neither button has already reported.
        if (!callbackSent) {
            listener.onRepeatSelected(null);
        }
        listener = null;
    }
}

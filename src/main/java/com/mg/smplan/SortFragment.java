/*
 * Sort dialog with two radio groups, one for the sort field and one for the direction. Every
 * change writes directly into the static AppSettings fields and then calls the host's
 * onSortChanged, so the list can re-sort while the dialog is open. The host activity must
 * implement SortChangeListener. Saving happens in onPause: the pair held in the sortBy and order
 * fields goes to AppPreferences, and those fields are then refreshed from AppSettings.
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
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.qb.ad.sdk.R;

/**
 * Dialog that writes the sort field into AppSettings.sortBy (0 alphabetical, 1 creation time, 2
 * the third option) and the direction into AppSettings.sortOrder (0 ascending, 1 descending).
 */
public class SortFragment extends AppCompatDialogFragment {

    /**
     * Captured from AppSettings when the fragment object is constructed, not when its view is
     * created.
     */
    private int sortBy = AppSettings.sortBy;
    private int order = AppSettings.sortOrder;
    private RadioButton ascRadio;
    private RadioButton descRadio;
    private SortChangeListener listener;

    /**
     * Only field 0 gets A–Z / Z–A labels; fields 1 and 2 both get older-first / newer-first
     * labels.
     */
    private void updateOrderLabels() {
        if (AppSettings.sortBy == 0) {
            ascRadio.setText(R.string.a_z_order);
            descRadio.setText(R.string.z_a_order);
        } else {
            ascRadio.setText(R.string.older_first_order);
            descRadio.setText(R.string.newer_first_order);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                         Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        final View view = inflater.inflate(R.layout.fragment_sort, container, false);

        RadioGroup sortByGrp = (RadioGroup) view.findViewById(R.id.radio_grp_sort_by);
        RadioGroup orderGrp = (RadioGroup) view.findViewById(R.id.radio_grp_order);

        ascRadio = (RadioButton) view.findViewById(R.id.rb_asc_order);
        descRadio = (RadioButton) view.findViewById(R.id.rb_desc_order);
        updateOrderLabels();


        // A single listener serves both groups and tells them apart by group id.
        RadioGroup.OnCheckedChangeListener grpListener = new RadioGroup.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                switch (group.getId()) {
                    case R.id.radio_grp_order:

                        switch (checkedId) {
                            case R.id.rb_asc_order:
                                AppSettings.sortOrder = 0;
                                break;
                            // Any checked button other than ascending sets descending.
                            default:
                                AppSettings.sortOrder = 1;
                                break;
                        }

                        break;

                    case R.id.radio_grp_sort_by:

                        switch (checkedId) {
                            case R.id.rb_alpha_order: // alphabetic
                                AppSettings.sortBy = 0;
                                break;
                            case R.id.rb_cr_time_order:
                                AppSettings.sortBy = 1;
                                break;
                            // Any id other than the first two options maps to field 2.
                            default:
                                AppSettings.sortBy = 2;
                                break;
                        }

                        // The direction labels depend on the field, so they are refreshed right
                        // after it changes.
                        updateOrderLabels();
                        break;
                }

                // Fires after every change in either group, once the new value is already in
                // AppSettings.
                listener.onSortChanged();

            }

        };
        ((RadioButton) (sortByGrp.getChildAt(AppSettings.sortBy))).setChecked(true);
        ((RadioButton) (orderGrp.getChildAt(AppSettings.sortOrder))).setChecked(true);

        // The listeners are attached only after the saved choices are pre-checked. Otherwise
        // pre-checking would write settings and notify the host. The pre-check relies on child
        // index N of each group matching setting value N.
        sortByGrp.setOnCheckedChangeListener(grpListener);

        orderGrp.setOnCheckedChangeListener(grpListener);

        return view;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof SortChangeListener) {
            listener = (SortChangeListener) context;
        } else {
            throw new RuntimeException(context + " must implement SortChangeListener");
        }
    }


    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The dialog closes on back press or on a touch outside it; there are no buttons, since
        // each choice applies at once.
        AppCompatDialog builder = new AppCompatDialog(getActivity(), R.style.SortPickerStyle);
        builder.setTitle(R.string.sort_lbl);
        builder.setCancelable(true);
        builder.setCanceledOnTouchOutside(true);


        return builder;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    @Override
    public void onPause() {
        super.onPause();

        // Saves the sortBy/order fields as they stand, then copies the current AppSettings values
        // into them for the next pause.
        new AppPreferences(getContext())
                .setSortAndOrder(sortBy, order);
        sortBy = AppSettings.sortBy;
        order = AppSettings.sortOrder;
    }

    /**
     * Called after each radio change so the host can reload or re-sort its list.
     */
    public interface SortChangeListener {
        void onSortChanged();
    }
}

package com.mg.smplan;

import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatDialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.qb.ad.sdk.R;

/**
 * Adds a list, or, given the argument "com.mg.smplan.CAT_URI" (CAT_URI/<id>), edits its name and
 * colour. Colours are stored in Cat._c_clr as "#rrggbb", or "0" for none. The default list (id 0)
 * has no Cat row: its name stays and its colour is kept in the preferences.
 */
public class AddCategoryDialog extends AppCompatDialogFragment {

    /**
     * Told about the list the dialog added or changed, when the host activity implements it.
     */
    public interface OnCategoryChangedListener {
        void onCategoryAdded(int id);

        void onCategoryUpdated(int id);
    }

    private EditText nameEdit;
    private RadioGroup colorGroup;
    private String[] colors;
    /** The colour the list had, kept when none of the offered colours is picked. */
    private String oldColor = "0";
    /** -1 while adding a list. */
    private int catId = -1;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final Context context = getActivity();
        View view = LayoutInflater.from(context).inflate(R.layout.add_category_dialog, null);
        nameEdit = (EditText) view.findViewById(R.id.cat_name_et);
        colorGroup = (RadioGroup) view.findViewById(R.id.cat_color_grp);
        colors = getResources().getStringArray(R.array.lst_colors);

        Uri catUri = getArguments() != null ? (Uri) getArguments().getParcelable("com.mg.smplan.CAT_URI") : null;
        if (catUri != null) {
            catId = Integer.parseInt(catUri.getLastPathSegment());
            if (catId == 0) {
                nameEdit.setText(R.string.name_default_list);
                nameEdit.setEnabled(false);
                oldColor = AppSettings.defaultListColor;
            } else {
                Cursor cursor = context.getContentResolver().query(catUri, new String[]{"_n", "_c_clr"}, null, null, null);
                if (cursor != null) {
                    if (cursor.moveToFirst()) {
                        nameEdit.setText(cursor.getString(0));
                        oldColor = cursor.isNull(1) ? "0" : cursor.getString(1);
                    }
                    cursor.close();
                }
            }
        }

        // One button per colour; button ids are the colour's index plus 1.
        for (int i = 0; i < colors.length; i++) {
            RadioButton button = new RadioButton(context);
            button.setId(i + 1);
            button.setBackgroundColor(PlannerUtils.getStoredCardColor(context, colors[i]));
            colorGroup.addView(button);
            if (colors[i].equalsIgnoreCase(oldColor)) {
                colorGroup.check(i + 1);
            }
        }

        return new AlertDialog.Builder(context)
                .setTitle(catId < 0 ? R.string.lst_new_list : R.string.lst_edit_list)
                .setView(view)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        save();
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .create();
    }

    /**
     * Writes the list as the other Cat writes do (stamping _c_upd_dt and clearing _c_min_upd so
     * that sync sees the change), then tells the host. An empty name saves nothing, and so does a
     * name another list already has (the table ignores it).
     */
    private void save() {
        final Context context = getActivity();
        final int checked = colorGroup.getCheckedRadioButtonId();
        final String color = checked > 0 ? colors[checked - 1] : oldColor;
        final String name = nameEdit.getText().toString().trim();
        final boolean isNew = catId < 0;

        if (catId == 0) {
            new AppPreferences(context).setDefaultListColor(color);
        } else {
            if (name.isEmpty()) {
                return;
            }
            ContentValues values = new ContentValues();
            values.put("_n", name);
            values.put("_c_clr", color);
            values.put("_c_upd_dt", System.currentTimeMillis());
            values.putNull("_c_min_upd");
            if (isNew) {
                Uri uri = context.getContentResolver().insert(AppContProvider.CAT_URI, values);
                catId = uri == null ? -1 : Integer.parseInt(uri.getLastPathSegment());
                if (catId < 0) {
                    return;
                }
            } else {
                context.getContentResolver().update(Uri.withAppendedPath(AppContProvider.CAT_URI, "" + catId), values, null, null);
            }
        }

        if (context instanceof OnCategoryChangedListener) {
            if (isNew) {
                ((OnCategoryChangedListener) context).onCategoryAdded(catId);
            } else {
                ((OnCategoryChangedListener) context).onCategoryUpdated(catId);
            }
        }
    }
}

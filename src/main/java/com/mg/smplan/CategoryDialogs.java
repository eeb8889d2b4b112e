/*
 * Shows the add-category dialog for an activity, reusing any instance already found under the
 * fragment tag. A new dialog is made non-cancelable and receives the optional category URI as an
 * argument.
 */
package com.mg.smplan;

import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

class CategoryDialogs {


    public static void showAddCategoryDialog(AppCompatActivity activity, Uri selectedCat) {
        // Create the fragment and show it as a dialog.
        AddCategoryDialog dialog = (AddCategoryDialog)
                activity.getSupportFragmentManager().findFragmentByTag(
                        "ADD_CAT_DIALOG");
        if (dialog == null) {
            dialog = new AddCategoryDialog();
            if (selectedCat != null) {
                Bundle args = new Bundle();
                args.putParcelable("com.mg.smplan.CAT_URI", selectedCat);
                dialog.setArguments(args);
            }
            dialog.setCancelable(false);
        }
        // Calling show on a fragment that is already added would add it a second time, so a dialog
        // still on screen is left alone.
        if (!dialog.isAdded()) {
            dialog.show(activity.getSupportFragmentManager(),
                    "ADD_CAT_DIALOG");
        }
    }

}

package com.mg.smplan;

import android.net.Uri;
import android.os.Bundle;

class CategoryDialogs {


    /**
     * Reuses a dialog already registered under the tag. A new one receives the category URI only
     * when one is given, and is made non-cancelable.
     */
    public static void showAddCategoryDialog(android.support.v7.app.e context, Uri selectedCat) {
        // Create the fragment and show it as a dialog.
        AddCategoryDialog dialog = (AddCategoryDialog)
                context.g().a(
                        "ADD_CAT_DIALOG");
        if (dialog == null) {
            dialog = new AddCategoryDialog();
            if (selectedCat != null) {
                Bundle args = new Bundle();
                args.putParcelable("com.mg.smplan.CAT_URI", selectedCat);
                dialog.g(args);
            }
            dialog.b(false);
        }
        if (!dialog.d()) {
            dialog.a(context.g(),
                    "ADD_CAT_DIALOG");
        }
    }

}

/*
 * Loads every category row, ordered by the "_cd" column, through a DataQueryHandler and turns it
 * into a CatSpinnerAdapter for the caller. The query callback walks the cursor once, filling three
 * parallel lists of names, ids and colors, closes the cursor, and then hands the adapter to the
 * listener.
 */
package com.mg.smplan;

import android.content.Context;
import android.database.Cursor;

import com.qb.ad.sdk.R;

import java.util.ArrayList;

class CatLoader {
    interface OnCategoriesLoadedListener {
        /**
         * Receives the populated category spinner adapter.
         *
         * @param adapter loaded category adapter
         */
        void onCategoriesLoaded(CatSpinnerAdapter adapter);
    }

    /**
     * Loads category names, identifiers, and stored tint colors from the categories table.
     *
     * @param context  active context
     * @param listener callback invoked with the loaded adapter
     */
    public void loadCategories(Context context, final OnCategoriesLoadedListener listener) {
        final DataQueryHandler queryHandler = new DataQueryHandler(context, new DataQueryHandler.QueryListener() {
            @Override
            public void onCursorLoaded(Cursor cursor) {
                // These three lists stay index-aligned, since CatSpinnerAdapter maps a position to
                // its id and color by the same index.
                final ArrayList<String> nms = new ArrayList<>();
                final ArrayList<Integer> colors = new ArrayList<>();
                final ArrayList<Integer> ids = new ArrayList<>();
                try {
                    if (cursor != null) {
                        if (cursor.moveToFirst()) {
                            while (!cursor.isAfterLast()) {
                                String name = cursor.getString(cursor.getColumnIndex("_n"));
                                // The row with id 0 always shows the localized default-list name
                                // in place of its stored name.
                                if(cursor.getInt(cursor.getColumnIndex("_id"))==0){
                                    name=context.getString(R.string.name_default_list);
                                }
                                // A row with a null or empty name is skipped in all three lists at
                                // once, so their indexes stay aligned.
                                if (name != null && !name.isEmpty()) {
                                    nms.add(name);
                                    ids.add(cursor.getInt(cursor.getColumnIndex("_id")));
                                    final int color = PlannerUtils.getStoredCardColor(context, cursor.getString(cursor.getColumnIndex("_c_clr")));
                                    colors.add(color);
                                }
                                cursor.moveToNext();
                            }
                        }
                    }
                }finally {
                    if (cursor != null) {
                        cursor.close();
                    }
                }
                if(listener!=null){
                    listener.onCategoriesLoaded(new CatSpinnerAdapter(context, nms, ids, colors));
                }
            }
        });
        // A null projection requests all columns; the "_cd ASC" order becomes the spinner order.
        queryHandler.query(AppContProvider.CAT_URI, null, null, null, "_cd ASC");
    }
}

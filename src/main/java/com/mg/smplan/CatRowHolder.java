package com.mg.smplan;

import android.support.v7.widget.RecyclerView;
import android.util.TypedValue;
import android.view.View;
import android.widget.TextView;

import com.qb.ad.sdk.R;

/**
 * ViewHolder for one category row with its name, task count and indicator.
 */
class CatRowHolder extends RecyclerView.ViewHolder {
    final TextView nameView;
    final TextView countView;
    final View indicatorView;

    /**
     * Binds a category row view and wires category selection through {@code selectionController}.
     *
     * @param itemView             adapter row view
     * @param selectionController controller notified when this category is selected
     */
    CatRowHolder(View itemView, final CatSelectionController selectionController) {
        super(itemView);
        nameView = itemView.findViewById(R.id.tv_cat_name);
        countView = itemView.findViewById(R.id.tv_cat_task_count);
        indicatorView=itemView.findViewById(R.id.row_indct);
        // Text is 5% above the medium size. For example, a 40 px medium size becomes 42 px.
        final float size= TextSizes.getMediumTextSize(itemView.getContext().getApplicationContext())*1.05f;
        nameView.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
        countView.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
        itemView.setOnClickListener(new View.OnClickListener() {
            /**
             * Forwards row clicks as an explicit category selection request.
             *
             * @param v clicked category row (unused)
             */
            @Override
            public void onClick(View v) {
                // A row tap always passes true for both flags to the controller.
                selectionController.onCatSelected(CatRowHolder.this, true, true);
            }
        });
    }
}

package com.mg.smplan;

import android.support.v7.widget.RecyclerView;

/**
 * Receives dismiss, move, insert, selection and range-change events for list items.
 */
interface ItemChangeListener {
    void onItemDismissed(int position);

    void onItemMoved(int fromPosition, int toPosition, int viewMode);

    void onItemInserted(int position, String message, int msgId);

    void onViewHolderSelected(RecyclerView.ViewHolder viewHolder);

    void onItemRangeChanged(int positionStart, int itemCount);
}

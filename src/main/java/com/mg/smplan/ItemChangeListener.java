package com.mg.smplan;

import android.support.v7.widget.RecyclerView;

/**
 * Receives edit, click, share, drag and delete requests for list items.
 */
interface ItemChangeListener {
    void onEditClicked(int position);

    void onItemClicked(int position, int taskCount, int doneCount);

    void onShareClicked(int position, String name, int taskCount);

    void onStartDrag(RecyclerView.ViewHolder viewHolder);

    void onDeleteClicked(int position, int count);
}

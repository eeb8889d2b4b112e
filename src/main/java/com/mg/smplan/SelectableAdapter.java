package com.mg.smplan;

import android.support.v7.widget.RecyclerView;
import android.util.SparseBooleanArray;

import java.util.ArrayList;
import java.util.List;

/**
 * Classes which would like to handle their selection internally
 * can extend SelectableAdapter which internally handles
 * three basic features
 *
 * - Selecting an item
 * - Toggle the selection of an item
 * - Deselecting all items
 *
 * Changed items are refreshed through notifyItemChanged(..)
 *
 * Please keep in mind we are not overriding any method here
 */
abstract class SelectableAdapter<VH extends RecyclerView.ViewHolder> extends RecyclerView.Adapter<VH> {

    /**
     * Keys are adapter positions, not row ids. Deselecting deletes the key instead of storing
     * false, so size() equals the selected count.
     */
    private final SparseBooleanArray selectedPositions;

    /**
     * Constructor
     */
    SelectableAdapter() {
        selectedPositions = new SparseBooleanArray();
    }

    /**
     * Indicates if the item at position position is selected
     *
     * @param position Position of the item to check
     * @return true if the item is selected, false otherwise
     */
    boolean isSelected(int position) {
        // This runs a linear scan over a fresh copy of the selected positions.
        return getSelectedPositions().contains(position);
    }

    public void clearSelection() {
        // The snapshot is taken before clear() so that each formerly selected position can still
        // be refreshed.
        List<Integer> selection = getSelectedPositions();
        selectedPositions.clear();
        for (Integer i : selection) {
            notifyItemChanged(i);
        }
    }

    /**
     * Toggle the selection status of the item at
     * a given position
     *
     * @param position Position of the item to toggle the selection status for
     */
    public void toggleSelection(int position) {
        if (selectedPositions.get(position, false)) {
            selectedPositions.delete(position);
        } else {
            selectedPositions.put(position, true);
        }

        notifyItemChanged(position);
    }

    /**
     * Count the selected items
     *
     * @return Selected items count
     */
    public int getSelectedCount() {
        return selectedPositions.size();
    }

    public List<Integer> getSelectedPositions() {
        // The result is a new list with positions in ascending order, and changing it leaves the
        // selection untouched.
        List<Integer> items = new ArrayList<>(selectedPositions.size());
        for (int i = 0; i < selectedPositions.size(); i++) {
            items.add(selectedPositions.keyAt(i));
        }
        return items;
    }
}

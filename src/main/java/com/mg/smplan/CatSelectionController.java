package com.mg.smplan;

/**
 * Lets the category rows report a selection to the panel that shows them.
 */
interface CatSelectionController {
    /**
     * @param holder      the row
     * @param isClick     true for a tap on the row
     * @param isFirstLoad true to highlight the row, false to reset its look
     */
    void onCatSelected(CatRowHolder holder, boolean isClick, boolean isFirstLoad);

    /** The id of the selected list, compared with each row's id while binding. */
    int getSelectedCatId();
}

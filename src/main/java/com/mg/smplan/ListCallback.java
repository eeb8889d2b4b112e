package com.mg.smplan;

/**
 * Callbacks for the list panel's show-lists, add-list and layout cards.
 */
interface ListCallback {
    void onShowListsClicked();
    void onAddListClicked();
    void onLayoutToggled();
}

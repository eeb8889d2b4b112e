package com.mg.smplan;

/**
 * Callbacks for list selection changes, clearing and refresh requests.
 */
interface ListCallback {
    void onSelectionChanged();
    void onClear();
    void onRefresh();
}

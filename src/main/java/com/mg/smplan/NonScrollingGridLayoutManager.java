package com.mg.smplan;

import android.support.v7.widget.StaggeredGridLayoutManager;

/**
 * Staggered grid layout manager whose isAutoMeasureEnabled() always returns true
 */
class NonScrollingGridLayoutManager extends StaggeredGridLayoutManager {

    /**
     * The span count and orientation are passed to the parent unchanged.
     */
    NonScrollingGridLayoutManager(int spancount, int orientation) {
        super(spancount, orientation);
    }
    @Override
    public boolean isAutoMeasureEnabled() {
        return true;
    }
}

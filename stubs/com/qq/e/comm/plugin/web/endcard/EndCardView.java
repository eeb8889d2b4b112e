package com.qq.e.comm.plugin.web.endcard;

import android.view.View;

/**
 * Stand-in for the ad SDK's end card (Tencent GDT SDK), the page shown when the video ends.
 */
public class EndCardView {

    private final View view;

    EndCardView(View view) {
        this.view = view;
    }

    public View getView() {
        return view;
    }
}

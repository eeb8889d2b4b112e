package com.qq.e.comm.plugin.web.endcard;

import android.content.Context;
import android.widget.FrameLayout;

/**
 * Stand-in for the ad SDK's end-card builder (Tencent GDT SDK). The real card is a web page of
 * the ad; this one is an empty layer.
 */
public class EndCardViewBuilder {

    private final Context context;

    /** adData: the ad whose end card is shown, unused here. */
    public EndCardViewBuilder(Context context, Object adData) {
        this.context = context;
    }

    public EndCardView build() {
        return new EndCardView(new FrameLayout(context));
    }
}

package com.qq.e.comm.plugin.media.video;

import android.content.Context;
import android.widget.ImageView;

/**
 * Stand-in for the ad SDK's video cover (Tencent GDT SDK): an image shown over the video.
 */
public class CoverView extends ImageView {

    public CoverView(Context context) {
        super(context);
        setScaleType(ScaleType.FIT_CENTER);
    }
}

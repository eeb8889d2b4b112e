package com.qq.e.comm.plugin.util;

import android.content.Context;

/**
 * Stand-in for the ad SDK's size helper (Tencent GDT SDK).
 */
public final class DimensionUtil {

    public static int dpToPx(Context context, int dp) {
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }
}

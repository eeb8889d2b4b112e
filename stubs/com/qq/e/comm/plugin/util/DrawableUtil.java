package com.qq.e.comm.plugin.util;

import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;

/**
 * Stand-in for the ad SDK's drawable helper (Tencent GDT SDK).
 */
public final class DrawableUtil {

    /** A filled rounded rectangle; radius in px, alpha 0 (clear) to 255 (opaque). */
    public static Drawable createRoundRectDrawable(int radius, int color, int alpha) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setCornerRadius(radius);
        drawable.setColor(color);
        drawable.setAlpha(alpha);
        return drawable;
    }
}

package com.mg.smplan;

import android.content.Context;

import com.qb.ad.sdk.R;

/**
 * Pixel sizes are read once and cached, with 0 meaning not loaded yet. The current
 * AppSettings.textScale is applied on every call. For example, 12 px at scale 1.5 gives 18.0.
 */
class TextSizes {

    private static int smallSize = 0;
    private static int mediumSize = 0;
    private static int largeSize = 0;
    private static int tinySize = 0;


    /**
     * This clears every cache so that the next call to each getter reads the dimension resource
     * again.
     */
    public static void resetCache(Context context) {
        smallSize = 0;
        mediumSize = 0;
        largeSize = 0;
        tinySize = 0;
    }

    /**
     * Tiny text size
     * @param context Context
     * @return Font size in PX
     */
    public static float getTinyTextSize(Context context){
        // A dimension that resolves to 0 px is never cached and is read again on every call.
        if (tinySize == 0){
            tinySize = context.getResources().getDimensionPixelSize(R.dimen.tiny_text_size);
        }
        return AppSettings.textScale * tinySize;
    }

    /**
     * Small text size
     * @param context Context
     * @return Font size in PX
     */
    public static float getSmallTextSize(Context context){
        if (smallSize == 0){
            smallSize = context.getResources().getDimensionPixelSize(R.dimen.small_text_size);
        }
        return AppSettings.textScale * smallSize;
    }

    /**
     * Medium text size
     * @param context Context
     * @return Font size in PX
     */
    public static float getMediumTextSize(Context context){
        if (mediumSize == 0){
            mediumSize = context.getResources().getDimensionPixelSize(R.dimen.midum_text_size);
        }
        return AppSettings.textScale * mediumSize;
    }

    /**
     * Large text size
     * @param context Context
     * @return Font size in PX
     */
    public static float getLargeTextSize(Context context){
        if (largeSize == 0){
            largeSize = context.getResources().getDimensionPixelSize(R.dimen.large_text_size);
        }
        return AppSettings.textScale * largeSize;
    }

}

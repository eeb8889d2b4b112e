/*
 * Resolves the app's named colour resources to ARGB ints through ContextCompat, which also works
 * before API 23. No value is cached, so each call reads the resource again for the given Context's
 * theme and configuration.
 */
package com.mg.smplan;

import android.content.Context;
import android.support.v4.content.ContextCompat;

import com.qb.ad.sdk.R;

class ThemeColors {

    /**
     * Colours for a task's due state, one for each of overdue, today, tomorrow, later, no time and
     * done.
     */
    public static int getOverdueColor(Context context){
        return ContextCompat.getColor(context, R.color.colorOverdue);
    }
    public static int getTodayColor(Context context){
        return ContextCompat.getColor(context, R.color.colorToday);
    }
    public static int getTomorrowColor(Context context){
        return ContextCompat.getColor(context, R.color.colorTomorrow);
    }

    public static int getLaterColor(Context context){
        return ContextCompat.getColor(context, R.color.colorLater);
    }
    public static int getNoTimeColor(Context context){
        return ContextCompat.getColor(context, R.color.colorNoTime);
    }
    public static int getDoneColor(Context context){
        return ContextCompat.getColor(context, R.color.colorDone);
    }


    /**
     * Text colours for primary and secondary text, kept apart from the due-state colours above.
     */
    public static int getPrimaryTextColor(Context context){
        return ContextCompat.getColor(context, R.color.colorPrimaryText);
    }
    public static int getSecondaryTextColor(Context context){
        return ContextCompat.getColor(context, R.color.colorSecondaryText);
    }
}

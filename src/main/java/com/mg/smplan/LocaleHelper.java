package com.mg.smplan;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Build;

import java.util.Locale;

/**
 * Holds the UI locale chosen in the settings (see SmPlanApp.applyLocale) and applies it to the
 * base context of each activity.
 */
class LocaleHelper {

    private static Locale locale;

    static void setLocale(Locale newLocale) {
        locale = newLocale;
    }

    static Locale getLocale() {
        return locale != null ? locale : Locale.getDefault();
    }

    static Context wrap(Context context) {
        if (locale == null) {
            return context;
        }
        Configuration config = new Configuration(context.getResources().getConfiguration());
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            config.setLocale(locale);
            return context.createConfigurationContext(config);
        }
        config.locale = locale;
        context.getResources().updateConfiguration(config, context.getResources().getDisplayMetrics());
        return context;
    }
}

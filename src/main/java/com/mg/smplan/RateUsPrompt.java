/*
 * Decides in its constructor whether to show a rating dialog, and shows it at once when every
 * check passes. The install must be at least two days old, the user must not have rated or
 * declined, Wi-Fi must be connected, and the current ask interval in days must have passed since
 * the last ask. The rate and never buttons set a flag that stops all later prompts. The later
 * button records the time and lengthens the interval by a day. A weak reference holds the activity
 * so this object does not keep it alive.
 */
package com.mg.smplan;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.text.format.DateUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;

import com.qb.ad.sdk.R;

import java.lang.ref.WeakReference;

class RateUsPrompt {
    /**
     * Days to wait between asks, read from next_ask_interval; the default is 6.
     */
    private int askInterval;
    private SharedPreferences prefs;
    /**
     * Stays null when the constructor returns at the install-age check.
     */
    private WeakReference<Activity> activityRef;

    RateUsPrompt(Activity activity) {
        // let's show the rateUs prompt after 2 days
        long days = 172800000L; //two days in millis
        // firstRunTime is read from pref_app_age. abs() makes a clock moved
        // backwards still count as elapsed time.
        long millis = Math.abs(System.currentTimeMillis() - AppSettings.firstRunTime);    //nr millis since first run
        // Returns before prefs and activityRef are set, so on this path the object holds no state.
        if (millis < days) {
            return;
        }

        this.activityRef = new WeakReference<>(activity);
        prefs = PreferenceManager.getDefaultSharedPreferences(activity);
        boolean isCancelled = prefs.getBoolean("canceled_or_rated", false);
        // Both checks skip the dialog without recording an ask, so the next construction checks
        // again.
        if (isCancelled || !NetworkUtils.isWifiConnected(activity.getApplicationContext())) {
            return;
        }
        askInterval = prefs.getInt("next_ask_interval", 6);
        long lastAsk = prefs.getLong("last_rate_ask", 0L);
        //time since last ask
        millis = Math.abs(System.currentTimeMillis() - lastAsk);
        // Example: with the default interval of 6, a last ask 5 days ago returns here. With no
        // earlier ask, lastAsk is 0 and the elapsed time far exceeds the interval.
        if (millis < (askInterval * DateUtils.DAY_IN_MILLIS)) {
            return;
        }
        showRateDialog();
    }

    private void showRateDialog() {
        if (activityRef == null) {
            return;
        }

        final AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(activityRef.get());
        // Not cancelable, so the dialog closes only through one of its three buttons.
        alertDialogBuilder.setCancelable(false);

        alertDialogBuilder.setPositiveButton(R.string.rate_now, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                disableRatePrompt();
                dialog.dismiss();
                ShareHelper.openRatePage(activityRef.get());
            }
        });

        alertDialogBuilder.setNeutralButton(R.string.rate_never, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                disableRatePrompt();
                dialog.dismiss();
            }
        });

        // Each postponement adds one day to the interval: 6, then 7, then 8 days.
        alertDialogBuilder.setNegativeButton(R.string.rate_later, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // ask Again later
                final SharedPreferences.Editor e = prefs.edit();
                // prevent asking immediately
                e.putLong("last_rate_ask", System.currentTimeMillis()).apply();
                //increase the interval by one day
                e.putInt("next_ask_interval", askInterval + 1).apply();
                dialog.dismiss();
            }
        });


        final View view = activityRef.get().getLayoutInflater().inflate(R.layout.rate_us_dialog, null);
        final ViewGroup parent = (ViewGroup) view.findViewById(R.id.str_view);
        // Each star is a square of this size, followed by a spacer delta pixels wide.
        int resize = activityRef.get().getResources().getDimensionPixelSize(R.dimen.add_time_card_icon_size);
        int delta = activityRef.get().getResources().getDimensionPixelSize(R.dimen.activity_margin_mid);

        // Adds five stars with a spacer after each one, including the last.
        for (int i = 0; i < 5; i++) {
            ImageView star = new ImageView(activityRef.get());
            star.setImageResource(R.drawable.ic_star_black_24dp);
            ViewGroup.LayoutParams param = new ViewGroup.LayoutParams(resize, resize);
            star.setLayoutParams(param);
            star.setColorFilter(ContextCompat.getColor(activityRef.get(), R.color.colorAccent));
            parent.addView(star);

            View separator = new View(activityRef.get());
            param = new ViewGroup.LayoutParams(delta, ViewGroup.LayoutParams.WRAP_CONTENT);
            separator.setLayoutParams(param);
            parent.addView(separator);
        }

        alertDialogBuilder.setView(view);
        final AlertDialog alertDialog = alertDialogBuilder.create();
        // Called before show(), since window features must be requested before the dialog's
        // content is created.
        alertDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        //show it
        alertDialog.show();
    }

    /**
     * Sets the flag the constructor checks, so no later construction shows the dialog.
     */
    private void disableRatePrompt() {
        prefs.edit().putBoolean("canceled_or_rated", true).apply();
    }
}

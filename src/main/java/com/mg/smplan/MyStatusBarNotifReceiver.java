/*
 * Schedules, cancels and handles a one-shot wake-up alarm that refreshes the status bar
 * notification, through the app instance on Android O and later and through a started service on
 * earlier versions.
 */
package com.mg.smplan;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

public class MyStatusBarNotifReceiver extends BroadcastReceiver {
    /**
     * Both paths build the same broadcast to this receiver with request code 78, so cancelling
     * matches the alarm scheduleAlarm set, and a new schedule replaces the old one.
     */
    private void setAlarmOrCancel(Context context, Long timeInMillis, boolean cancel) {
        PendingIntent pi = PendingIntent.getBroadcast(context, 78, new Intent(context, MyStatusBarNotifReceiver.class), PendingIntent.FLAG_UPDATE_CURRENT);
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        if (am != null) {
            if (cancel) {
                am.cancel(pi);
                return;
            }
            // Fires once at the given wall-clock time and wakes the device if it is asleep.
            am.set(AlarmManager.RTC_WAKEUP, timeInMillis, pi);
        }
    }

    public final void cancelAlarm(Context context) {
        setAlarmOrCancel(context, 0L, true);
    }

    public final void scheduleAlarm(Context context, Long timeInMillis) {
        setAlarmOrCancel(context, timeInMillis, false);
    }

    @Override
    public final void onReceive(Context context, Intent intent) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            SmPlanApp.getInstance().refreshStatusBar(true);
        } else {
            context.startService(new Intent(context, SmPlanStatusBarNotification.class));
        }
    }
}

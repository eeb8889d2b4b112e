/*
 * Schedules or cancels one alarm-clock broadcast aimed back at this receiver, and when it fires
 * asks the app instance to stop the alarm.
 */
package com.mg.smplan;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.AlarmManagerCompat;
import android.support.v4.content.WakefulBroadcastReceiver;

public class AlarmMuteReceiver extends WakefulBroadcastReceiver {
	/**
	 * Request code 8008 and an intent without data give every call the same PendingIntent, so a
	 * new schedule replaces the previous one and cancelling needs no time; forTime is ignored when
	 * cancel is true.
	 */
	private void setMuteAlarm(Context context, long forTime, boolean cancel) {
		PendingIntent pi = PendingIntent.getBroadcast(context, 8008,
				new Intent(context, AlarmMuteReceiver.class),
				PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT);

		AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		if (alarmManager != null) {
			if (cancel) {
				alarmManager.cancel(pi);
			} else {
				AlarmManagerCompat.setAlarmClock(alarmManager, forTime, pi, pi);
			}
		}
	}
	
	public void cancelMuteAlarm(Context context) {
		setMuteAlarm(context, 0, true);
	}

	public final void scheduleMuteAlarm(Context context, long forTime) {
		setMuteAlarm(context, forTime, false);
	}

	@Override
	public final void onReceive(Context context, Intent intent) {
		SmPlanApp.getInstance().stopAlarm();
	}
}

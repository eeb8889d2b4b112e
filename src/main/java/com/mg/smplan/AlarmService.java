/*
 * Handles the alarm broadcasts forwarded below API 26: reads the task id, dispatches it through
 * TaskNotifier, then releases the wake lock taken by startWakefulService.
 */
package com.mg.smplan;

import android.app.IntentService;
import android.content.Intent;
import android.os.Bundle;

public class AlarmService extends IntentService {

	public AlarmService() {
		super("AlarmService");
	}
	
	@Override
	public final void onHandleIntent(Intent intent) {
        Bundle bundle = intent.getExtras();
        int taskId = 0;
		if (bundle != null) {
			try {
				taskId = bundle.getInt("com.mg.smplan.ID");
				// A missing or zero com.mg.smplan.ID falls back to the plain id extra; 0 is passed
				// on when both are absent.
				if (taskId == 0) taskId = bundle.getInt("id");
			} catch (Exception ignored) {
				// fall back to the plain "id" extra
				try {
					taskId = bundle.getInt("id");
				} catch (Exception ignoredAgain) { }
			}
		}
        TaskNotifier.dispatchAlarm(this, taskId);
        try {
			AlarmReceiver.completeWakefulIntent(intent);
		} catch (Exception ignored) {
            stopSelf();
        }
	}
}

/*
 * Worker service that rebuilds the status bar synchronously on its background thread and refreshes
 * the widget through the application instance.
 */
package com.mg.smplan;

import android.app.IntentService;
import android.content.Intent;

public class SmPlanStatusBarNotification extends IntentService {

    public SmPlanStatusBarNotification() {
        super("SmPlanStatusBarNotification");
    }

    @Override
    public final void onHandleIntent(Intent intent) {
        SmPlanApp.getInstance().refreshStatusBar(true);
        stopSelf();
    }
}

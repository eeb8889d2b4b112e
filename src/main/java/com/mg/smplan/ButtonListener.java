/*
 * Handles the broadcasts sent by notification buttons. Each broadcast first closes the
 * notification panel, then the action decides what happens: add-task and settings open screens,
 * done and repeat act on the task whose id is in the extra com.mg.smplan.T_ID, stop-snooze cancels
 * that task's notification, alarm and snooze, and add-snooze opens SetSnoozeActivity for it. An
 * unknown action does nothing more.
 */
package com.mg.smplan;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.Toast;

import com.qb.ad.sdk.R;

public class ButtonListener extends BroadcastReceiver

    {

    private int getTaskIdFromIntent(Intent intent) {
        return getTaskIdFromExtras(extractExtras(intent));
    }

    /**
     * Bundle.getInt returns 0 when the key is missing, and a null bundle also gives 0, so 0 means
     * no task.
     */
    private int getTaskIdFromExtras(Bundle bundle) {
        if (bundle != null)
            return bundle.getInt("com.mg.smplan.T_ID");
        return 0;
    }

    private void cancelNotification(Context context, int taskId) {
        // Cancels the notification whose id equals the task id; stopAlarm runs even when no
        // manager is available.
        NotificationManager mNotifyMgr = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (mNotifyMgr != null)
            mNotifyMgr.cancel(taskId);
        SmPlanApp.getInstance().stopAlarm();
    }

    private void handleTaskAction(Context context, Intent intent, int status) {

        int taskId = getTaskIdFromIntent(intent);
        // An intent without a task id does nothing.
        if (taskId != 0) {
            cancelNotification(context, taskId);
            // Status 8 goes to TaskAlarms.completeTask; any other value (here only 6) re-arms the
            // task's alarm and shows the repeat toast.
            if (status == 8) {
                TaskAlarms.completeTask(context, taskId);
            } else {
                TaskAlarms.refreshTaskAlarm(context, taskId);
                PlannerUtils.showToast(context, R.string.msg_task_repeat, R.drawable.ic_repeat_black_24dp, Toast.LENGTH_SHORT);
            }
            // The status bar service is started again after the change, only while AppSettings
            // enables it.
            if (AppSettings.statusBarEnabled) {
                context.startService(new Intent(context, SmPlanStatusBarNotification.class));
            }
        }
    }

    private Bundle extractExtras(Intent intent) {
        return intent.getExtras();
    }

    @Override
    public final void onReceive(Context context, Intent intent) {
        // This intent is needed to close the notification panel.
        Intent closeNotificationIntent = new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
        context.sendBroadcast(closeNotificationIntent);
        if (TextUtils.equals("com.mg.smplan.add_task_button_clicked", intent.getAction())) {
            // FLAG_ACTIVITY_NEW_TASK is required to start an activity from a receiver's
            // non-activity context.
            context.startActivity(new Intent(context, NewTaskActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        } else if (TextUtils.equals("com.mg.smplan.setting_button_clicked", intent.getAction())) {
            PlannerUtils.openSettings(context, true);
            Toast.makeText(context, R.string.msg_disable_status_bar, Toast.LENGTH_LONG).show();
        } else {
            if (TextUtils.equals("com.mg.smplan.done_task_button_clicked", intent.getAction())) {
                handleTaskAction(context, intent, 8);
            } else if (TextUtils.equals("com.mg.smplan.repeat_task_button_clicked", intent.getAction())) {
                handleTaskAction(context, intent, 6);
            } else if (TextUtils.equals("com.mg.smplan.stop_snooze_button_clicked", intent.getAction())) {
                // Unlike done and repeat, this path acts even when the id is 0.
                int id = getTaskIdFromExtras(extractExtras(intent));
                SmPlanApp.getInstance().stopAlarm();
                cancelNotification(context, id);
                PlannerUtils.cancelSnooze(context, id);
            } else if (TextUtils.equals("com.mg.smplan.add_snooze_button_clicked", intent.getAction())) {
                Bundle resultExtras = extractExtras(intent);
                Intent addSnoozeIntent = new Intent(context, SetSnoozeActivity.class);
                // CLEAR_TASK with NEW_TASK clears any existing task of the activity before it
                // starts.
                addSnoozeIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                addSnoozeIntent.putExtra("com.mg.smplan.t_id", getTaskIdFromExtras(resultExtras));
                context.startActivity(addSnoozeIntent);
            }
        }
    }
}

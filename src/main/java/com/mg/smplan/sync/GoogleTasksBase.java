package com.mg.smplan.sync;

import android.os.AsyncTask;
import android.util.Log;
import android.widget.Toast;

import com.google.api.services.tasks.Tasks;
import com.mg.smplan.AppPreferences;
import com.mg.smplan.MainActivity;
import com.qb.ad.sdk.R;

import java.io.IOException;
import java.lang.ref.WeakReference;

/**
 * Runs a sync with Google Tasks off the main thread through MainActivity's client. execute() must
 * be called on the main thread. After a run without errors the time it started is saved as the
 * last sync time; a failed run is logged and shown as a toast.
 */
abstract class GoogleTasksBase extends AsyncTask<Void, Void, Boolean> {

    /** Opens the reminder fields written at the start of a task's notes. One word, no spaces. */
    protected final String marker = "#smplan";
    protected final WeakReference<MainActivity> activityRef;
    /** Nothing was synced before: every local list and task is pushed, every remote one taken. */
    protected final boolean firstSync;
    /** Epoch ms of the start of the last good run, 0 before the first. */
    protected final long lastSyncTime;
    private long startTime;

    GoogleTasksBase(MainActivity activity) {
        activityRef = new WeakReference<>(activity);
        lastSyncTime = new AppPreferences(activity).getLastSyncTime();
        firstSync = lastSyncTime == 0;
    }

    protected abstract void doInBackground() throws IOException;

    protected Tasks.Tasklists taskLists() {
        return activityRef.get().tasksService.tasklists();
    }

    protected Tasks.TasksOperations tasks() {
        return activityRef.get().tasksService.tasks();
    }

    @Override
    protected final Boolean doInBackground(Void... params) {
        startTime = System.currentTimeMillis();
        try {
            doInBackground();
            return true;
        } catch (IOException | RuntimeException e) {
            Log.w("GoogleTasksBase", "sync failed", e);
            return false;
        }
    }

    @Override
    protected void onPostExecute(Boolean ok) {
        MainActivity activity = activityRef.get();
        if (activity == null)
            return;
        if (ok)
            new AppPreferences(activity).setLastSyncTime(startTime);
        else
            Toast.makeText(activity, R.string.error_msg, Toast.LENGTH_LONG).show();
    }
}

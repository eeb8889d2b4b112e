package com.mg.smplan;

import android.os.AsyncTask;
import android.os.Handler;

/**
 * Runs TaskAlarms.updateAlarmsForAction off the UI thread and hands the result
 * to a ResultListener on the UI thread.
 */
class ResultTask extends AsyncTask<Integer, Void, Integer> {
    private final ResultListener listener;
    private final String where;

    ResultTask(ResultListener resultListener, String where) {
        listener = resultListener;
        this.where = where;
    }

    /**
     * Calls TaskAlarms.updateAlarmsForAction with the first argument and the where clause.
     *
     * @return its result, or -1 if it throws
     */
    protected Integer runInBackground(Integer... actions) {
        try {
            // Only the first action is used. An empty array throws and is reported as -1.
            return TaskAlarms.updateAlarmsForAction(actions[0], where);
        } catch (Exception e) {
            return -1;
        }
    }

    protected void deliverResult(Integer result) {
        super.onPostExecute(result);
        // The listener runs first. The status bar refresh follows 2000 ms later on the thread
        // running onPostExecute.
        listener.onResult(result);
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                SmPlanApp.getInstance().refreshStatusBar(false);
            }
        }, 2000);
    }

    @Override
    protected Integer doInBackground(Integer... params) {
        return runInBackground(params);
    }

    @Override
    protected void onPostExecute(Integer result) {
        deliverResult(result);
    }

    /**
     * Receives the result of the operation.
     */
    public interface ResultListener {
        void onResult(Integer res);
    }
}

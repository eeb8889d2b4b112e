/*
 * Runs after device boot only. goAsync keeps the broadcast open while an AsyncTask works off the
 * main thread. On API 26 and above it first deletes every t_wi row through AppContProvider, then
 * TaskNotifier.refreshAll runs for all versions.
 */
package com.mg.smplan;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.text.TextUtils;

public class BootReceiver extends BroadcastReceiver

    {


    @Override
    public void onReceive(Context context, Intent intent) {

        if (TextUtils.equals(Intent.ACTION_BOOT_COMPLETED, intent.getAction())) {
            final BootReceiver.PendingResult pendingResult = goAsync();
            new AsyncTask<Context, Void, Void>() {
                @Override
                protected Void doInBackground(Context... params) {
                    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
                        params[0].getContentResolver().delete(AppContProvider.T_WI_URI,null,null);
                    }

                    new TaskNotifier().refreshAll(params[0]);
                    return null;

                }

                @Override
                protected void onPostExecute(Void result) {

                    // finish must be called once the work is done, or the broadcast stays pending.
                    pendingResult.finish();
                }
            }.execute(context);
        }
    }
}

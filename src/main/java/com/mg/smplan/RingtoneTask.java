/*
 * Looks up a ringtone title on a background thread and reports the title and URI to a callback on
 * the UI thread. One constructor takes the URI as the first execute argument, treating a null or
 * empty value as silent; the other takes a fixed URI but still returns the first execute argument
 * as the URI. Any failure yields the silent title with a null URI, a toast, and a true fallback
 * flag.
 */
package com.mg.smplan;

import android.content.Context;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.widget.Toast;

import com.qb.ad.sdk.R;

import java.lang.ref.WeakReference;

class RingtoneTask extends AsyncTask<String, Void, String[]> {
	private final WeakReference<Context> contextRef;
	private final RingtoneCallback callback;
	private final Uri ringtoneUri;
	private Exception lastError =null;
	/**
	 * Defaults for the second constructor; the first one replaces both with the single message it
	 * is given.
	 */
	private int storageErrorRes=R.string.error_ring_tone_in_user_storage;
	private int unknownErrorRes=R.string.error_ring_tone_unknown_error;
	public interface  RingtoneCallback{
		void onRingtoneSelected(String ringToneTitle,String ringToneUri,boolean fallbackToSilent);
	}
	/**
	 * ringtoneUri is null here, which makes doInBackground read the URI from its first argument.
	 */
	RingtoneTask(Context context, int errorRes, RingtoneCallback cb) {
		contextRef = new WeakReference<>(context);
		callback = cb;
		storageErrorRes=errorRes;
		unknownErrorRes=storageErrorRes;
		ringtoneUri=null;
	}
	RingtoneTask(Context context, Uri uri, RingtoneCallback cb) {
		contextRef = new WeakReference<>(context);
		callback = cb;
		ringtoneUri=uri;
	}
	@Override
	protected String[] doInBackground(String... uris) {
		try {
			// Null or empty input is not an error: the result is the silent title with a null URI,
			// and fallbackToSilent stays false.
			if(ringtoneUri==null) {
				if(uris[0]==null || uris[0].isEmpty())
					return new String[]{contextRef.get().getString(R.string.silent), null};
				Ringtone ringtone = RingtoneManager.getRingtone(contextRef.get(), Uri.parse(uris[0]));
				return new String[]{ringtone.getTitle(contextRef.get()), uris[0]};
			}
			Ringtone ringtone = RingtoneManager.getRingtone(contextRef.get(), ringtoneUri);
			return new String[]{ringtone.getTitle(contextRef.get()), uris[0]};
		} catch (SecurityException securityEx) {
			lastError=securityEx;
			return  new String[]{contextRef.get().getString(R.string.silent),null};
		} catch (Exception exception) {
			lastError=exception;
			return  new String[]{contextRef.get().getString(R.string.silent),null};
		}
	}
	@Override
	protected void onPostExecute(String[] result) {
		super.onPostExecute(result);
		// A security failure shows the storage message and any other failure the unknown-error
		// message; both differ only when the second constructor was used.
		if (lastError instanceof SecurityException) 
			Toast.makeText(contextRef.get(), storageErrorRes, Toast.LENGTH_LONG ).show();
		else if (lastError!=null)
			Toast.makeText(contextRef.get(), unknownErrorRes, Toast.LENGTH_LONG ).show();
		// The callback always runs, with true as its third argument exactly when an exception was
		// caught.
		callback.onRingtoneSelected(result[0], result[1],lastError != null);
	}
}

/*
 * Base for AsyncTask subclasses that start through executeCompat, which uses the pooled parallel
 * executor on Honeycomb and later and plain execute on older releases.
 */
package com.zalvitec.android.common;

import android.annotation.TargetApi;
import android.os.AsyncTask;
import android.os.Build;

@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public abstract class CompatAsyncTask extends AsyncTask {
	public final AsyncTask executeCompat(Object... params) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			return executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);
		}

		return execute(params);
	}
}

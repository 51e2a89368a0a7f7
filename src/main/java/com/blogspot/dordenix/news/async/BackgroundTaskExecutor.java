/*
 * Runs the first AsyncCallback passed to execute on a background thread: its task, then its
 * completion hook, and returns 0.
 */
package com.blogspot.dordenix.news.async;

import android.os.AsyncTask;

/**
 * Async task executor
 */

public final class BackgroundTaskExecutor extends AsyncTask<AsyncCallback, Long, Long> {
	
	/* (non-Javadoc)
	 * @see android.os.AsyncTask#doInBackground(Params[])
	 */
	@Override
	protected Long doInBackground(AsyncCallback... data) {
			data[0].executeBackgroundTask();
			data[0].onBackgroundTaskComplete();
		    return 0L;		
	}
}

package com.blogspot.dordenix.news.async;

/**
 * Callback in async task execution
 */

public interface AsyncCallback {
	/**
	 * Runs on the background thread of BackgroundTaskExecutor.
	 */
	public void executeBackgroundTask();	

    /**
     * Called on the same background thread right after executeBackgroundTask returns.
     */
    public void onBackgroundTaskComplete();
}

package com.blogspot.dordenix.news.async;

/**
 * Callback interface for progress.
 */

public interface ProgressListener {
	
	/**
	 * Receives the new progress value each time it changes.
	 */
	public void onProgressChanged(int progress);

}

/*
 * Keeps the application-wide list of news sources, read from the database once at startup, and two
 * flags that say whether the sources and the news are stale. When the topics change,
 * onNewsThemesChanged raises both flags. getAllSources then throws until updateNewsSources reloads
 * the list from the database. That reload clears the topic flag but leaves the news flag set, so
 * the next getNews asks the loader to refresh. isOnWiFi and isOnline are connectivity checks that
 * need no instance state.
 */
package com.blogspot.dordenix.news;

import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.blogspot.dordenix.news.commons.Scheduler;
import com.blogspot.dordenix.news.database.DatabaseChanges;
import com.blogspot.dordenix.news.database.NewsDatabase;
import com.blogspot.dordenix.news.dto.NewsSource;
import com.blogspot.dordenix.news.dto.OfflineFeed;
import com.blogspot.dordenix.news.exception.AppException;
import com.blogspot.dordenix.news.exception.OutOfDateException;
import com.blogspot.dordenix.news.task.RssLoader;

import java.util.List;

public final class App extends Application implements DatabaseChanges {

	/**
	 * Source list cached from the database; reset to null in onTerminate.
	 */
	private List<NewsSource> allSources = null;
	/**
	 * True after a topic change until updateNewsSources runs; while set, getAllSources refuses to
	 * return the cached list.
	 */
	private boolean topicsAreOutOfDate = false;
	/**
	 * Passed to the loader on the next getNews call so it knows the cached feeds no longer match
	 * the sources.
	 */
	private boolean newsAreOutOfDate = false;

	public App() {
	}

	@Override
	public synchronized void onCreate() {
		super.onCreate();
		this.topicsAreOutOfDate = false;
		this.newsAreOutOfDate = false;
		// Each call builds a new database object, so it is closed right after the single read.
		final NewsDatabase db = this.getNewsDatabase();
		this.allSources = db.getAllNewsList();
		db.close();
		Scheduler.scheduleNewsLoad(this.getApplicationContext(), false);
	}
	
	@Override
	public void onTerminate() {
		this.allSources = null;
		this.topicsAreOutOfDate = false;
		this.newsAreOutOfDate = false;
		super.onTerminate();
	}

	@Override
	public void onNewsThemesChanged() {
		this.topicsAreOutOfDate = true;
		this.newsAreOutOfDate = true;
	}
	
	public synchronized NewsDatabase getNewsDatabase() {
		// The application itself, which implements DatabaseChanges, is the first argument; callers
		// own the returned object and must close it.
		return new NewsDatabase(this, this.getApplicationContext());
	}

	/**
	 * Throws rather than hand back a list built from old topics; callers are expected to call
	 * updateNewsSources and retry.
	 */
	public List<NewsSource> getAllSources() throws OutOfDateException {
		if (this.topicsAreOutOfDate) {
			throw new OutOfDateException("News topics are out of date!");
		}
		return this.allSources;
	}
	
	public synchronized void updateNewsSources() {
		final NewsDatabase db = this.getNewsDatabase();
		this.allSources = db.getAllNewsList();
		db.close();
		this.topicsAreOutOfDate = false;
		this.newsAreOutOfDate = true;
	}

	public List<OfflineFeed> getNews(final RssLoader rssLoader) throws AppException {
		// The flag is cleared only after getFeeds returns, so if it throws, the next call still
		// asks for a refresh.
		final List<OfflineFeed> rv = rssLoader.getFeeds(this.newsAreOutOfDate);
		this.newsAreOutOfDate = false;
		return rv;
	}
	
	public static boolean isOnWiFi(final Context ctx) {
		final ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
		final NetworkInfo netInfo = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		// No WiFi network info, or one that is not connected, gives false.
		return (netInfo != null) && netInfo.isConnected();
	}
	
	public static boolean isOnline(final Context ctx) {
		final ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Unlike isOnWiFi, this accepts whichever network is active; null means no network at all.
		final NetworkInfo netInfo = cm.getActiveNetworkInfo();
		return (netInfo != null) && netInfo.isConnected();
	}
	
}

/*
 * Loads news items from every enabled RSS source, stores them in the offline-feed table and
 * returns the stored list, or returns the list read from the database at construction when no
 * refresh is needed. The constructor fills one shared list that getFeeds then clears, refills from
 * the network, writes inside a transaction and reloads from the database. A volatile cancel flag,
 * set through setCanceled, is checked between sources and items, so a running load stops by
 * throwing AppException. A static helper fetches a page's full text over HTTP with gzip requested.
 */
package com.blogspot.dordenix.news.task;

import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.preference.PreferenceManager;

import com.blogspot.dordenix.news.App;
import com.blogspot.dordenix.news.async.ProgressListener;
import com.blogspot.dordenix.news.commons.Prefs;
import com.blogspot.dordenix.news.commons.Strings;
import com.blogspot.dordenix.news.database.NewsDatabase;
import com.blogspot.dordenix.news.dto.NewsSource;
import com.blogspot.dordenix.news.dto.OfflineFeed;
import com.blogspot.dordenix.news.enums.Pref;
import com.blogspot.dordenix.news.enums.UIStyle;
import com.blogspot.dordenix.news.exception.AppException;
import com.blogspot.dordenix.news.rss.RSSFeed;
import com.blogspot.dordenix.news.rss.RSSItem;
import com.blogspot.dordenix.news.rss.RSSReader;
import com.blogspot.dordenix.news.rss.RSSReaderException;
import com.blogspot.dordenix.news.rss.RSSRuntimeException;
import com.blogspot.dordenix.news.service.NewsUpdaterService;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.Date;
import java.util.List;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpRequest;
import org.apache.http.HttpRequestInterceptor;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.params.HttpClientParams;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.protocol.HttpContext;

/**
 * Helper to load all feeds
 * 
 */
public final class RssLoader {
	
	/**
	 * Is loading aborted
	 */
	private volatile boolean	canceled	= false;
	
	/**
	 * Is images must be downloaded
	 */
	private final boolean	loadImages;
	
	/**
	 * User prefered language
	 */
	private final String	lang;
	
	/**
	 * Application object
	 */
	private final App		app;
	
	/**
	 * progress listner
	 */
	private final ProgressListener	progressListener;
	
	/**
	 * Shared result list: filled at construction from getOfflineFeedsList(true), refilled in place
	 * by getFeeds and returned to callers as this same object, so a later refresh changes what
	 * earlier callers hold.
	 */
	private final List<OfflineFeed>	feeds;
	
	/**
	 * Main constructor
	 * 
	 * @param application
	 * @param prgsListener
	 * @param langName
	 * @param loadImage
	 */
	public RssLoader(App application, ProgressListener prgsListener, String langName, boolean loadImage) {
		loadImages = loadImage;
		lang = langName;
		app = application;
		progressListener = prgsListener;
				
		// Reads the stored feeds once, so getFeeds can answer without a refresh; the database
		// handle is closed straight after the read.
		final NewsDatabase db = app.getNewsDatabase();
		feeds = db.getOfflineFeedsList(true);
		db.close();
		
	}
	
	/**
	 * Load feeds from website
	 *         OR return preloaded list of feeds from NewsDatabase
	 * 
	 * @param forceUpdate force update from website
	 * @return the feeds
	 * @throws AppException
	 */
	public List<OfflineFeed> getFeeds(boolean forceUpdate) throws AppException {
		// Checked before any progress is reported, so a canceled loader neither reports progress
		// nor touches the network.
		if (canceled) {
			throw new AppException("Process has been canceled!");
		}
		if (progressListener != null) {
			progressListener.onProgressChanged(0);
		}
		// The network path runs when forced, or when the list is empty because the database held
		// no feeds at construction or an earlier refresh stored none.
		if (forceUpdate || feeds.isEmpty()) {
			app.stopService(new Intent(app.getApplicationContext(), NewsUpdaterService.class));
			// first of all stop automatic background Service! 
			
			if (!App.isOnline(app.getApplicationContext())) {
				throw new AppException("No internet access!");
			}
			
			// read display styles and the current list of sources
			final UIStyle widgetStyle = UIStyle.fromValue(Prefs.readString(Pref.WIDGET_THEME, app.getApplicationContext()));
			// Both themes are read once; NEWSPAPER in either one sets the flag passed to
			// getParsedImage for every item.
			final UIStyle uiStyle = UIStyle.fromValue(Prefs.readString(Pref.UI_THEME, app.getApplicationContext()));
			
			final NewsDatabase db = app.getNewsDatabase();
			final List<NewsSource> parseList = db.getAllNewsList();
			db.close();
			
			// From here the old list is gone: a cancel exception leaves only the items fetched so
			// far, and an HTTP error leaves it empty.
			feeds.clear();
			
			// here we must load every prefered RSS source
			if ((parseList != null) && (!parseList.isEmpty())) {
				// i counts every source, enabled or not, so progress tracks position in the full
				// list scaled to 90; source 2 of 4 reports (int)(90*2/4f) = 45.
				int i = 1;
				for (NewsSource rssSrc : parseList) {
					if (canceled) {
						throw new AppException("Process has been canceled!");
					}
					if (rssSrc.getEnabled()) { // if user needs...
						final RSSReader rssReader = new RSSReader();
						try {
							// replaceAll takes a regex, so the asterisks in the placeholder are
							// escaped; every match in the category URL becomes the user language.
							final RSSFeed rss = rssReader.load(rssSrc.getCatUrl().toString().replaceAll("\\*#\\*#LANG#\\*#\\*", lang));
							rssReader.close();
							final List<RSSItem> items = rss.getItems();
							
							for (RSSItem item : items) {
								
								app.stopService(new Intent(app.getApplicationContext(), NewsUpdaterService.class));
								OfflineFeed feed = new OfflineFeed();
								
								feed.setFeedId(null);
								feed.setCatId(rssSrc.getCatId());
								
								feed.setFeedHeader(item.getTitle());
								
								if (loadImages) {
									feed.setFeedPic(item.getParsedImage((widgetStyle == UIStyle.NEWSPAPER || uiStyle == UIStyle.NEWSPAPER)));
								} else {
									feed.setFeedPic(null);
								}
								
								try {
									feed.setFeedSourceUrl(new URL(item.getLink().toString()));
								} catch (MalformedURLException e) {
									// The continue also skips the cancel check below for this
									// item, so cancellation is then noticed on the next item or
									// source.
									continue; // skip items with a malformed link
								}
								feed.setFullOfflineTxt(null);
								feed.setFeedText(item.getDescription());
								
								feed.setOriginalFeedTime(item.getPubDate());
								feed.setLastUpdateTime(new Date());
								
								feeds.add(feed);
								if (canceled) {
									throw new AppException("Process has been canceled!");
								}
							}
						} catch (final RSSReaderException e) {
							// A reader error aborts the whole load and drops items from earlier
							// sources, while an RSSRuntimeException only ends this source, keeping
							// any of its items already added.
							feeds.clear();
							throw new AppException("HTTP Error", e);
						} catch (final RSSRuntimeException e) { // ignore this source and go on with the next one
						} finally {
							rssReader.close();
						}
						if (progressListener != null) {
							progressListener.onProgressChanged((int) (90 * i / (float) parseList.size()));
						}
					}
					i++;
					if (canceled) {
						throw new AppException("Process has been canceled!");
					}
					
				}
			}
			
			// update NewsDatabase, skipping feeds whose URL is already kept in the non-offline list
			
			synchronized (NewsDatabase.class) {
				final NewsDatabase database = app.getNewsDatabase();
				// The non-offline list is read before deleteOfflineFeeds runs; each fetched item
				// is compared with every row by URL string, so n items against m rows costs n*m
				// comparisons.
				final List<OfflineFeed> tmpList = database.getOfflineFeedsList(false);
				final SQLiteDatabase dbx = database.getDatabase();
				dbx.beginTransaction();
				try {
					database.deleteOfflineFeeds();
					for (final OfflineFeed row : feeds) {
						boolean isOk = true;
						for (final OfflineFeed cached : tmpList) {
							if (row.getFeedSourceUrl().toString().equals(cached.getFeedSourceUrl().toString())) {
								isOk = false;
								break;
							}
						}
						if (isOk) {
							database.putOfflineFeed(row);
						}
					}
					// Reached only if every insert succeeds; otherwise endTransaction rolls back,
					// so the delete is undone and the old rows stay.
					dbx.setTransactionSuccessful();
				} finally {
					dbx.endTransaction();
					feeds.clear();
					// Runs even when an insert throws, so the field always ends up holding exactly
					// what the database holds, either the new rows or the rolled-back old ones.
					feeds.addAll(database.getOfflineFeedsList(true));
					database.close();
				}
			}
			
			// set last update time
			final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(app.getApplicationContext());
			final SharedPreferences.Editor editor = preferences.edit();
			// commit writes synchronously; the time is stored even when no source was enabled and
			// nothing was fetched.
			editor.putLong(Pref.NEWS_LAST_UPDATE_TIME.getValue(), System.currentTimeMillis()).commit();
			
			if (progressListener != null) {
				progressListener.onProgressChanged(90);
			}
			if (!Prefs.readBoolean(Pref.DISABLE_WEATHER, app.getApplicationContext())) {
				
				// Weather sync runs between the 90 and 100 progress reports, so its time shows as
				// the last tenth of the bar.
				WeatherLoader.synchronizeWeather(app.getApplicationContext());
				
			}
		}
		if (progressListener != null) {
			progressListener.onProgressChanged(100);
		}
		// Returns the field itself, not a copy.
		return feeds;
	}
	
	/**
	 * Is process canceled?
	 * 
	 * @return canceled
	 */
	public boolean isCanceled() {
		return canceled;
	}
	
	/**
	 * Cancel longRunProcess
	 * 
	 * @param canceled
	 */
	public void setCanceled(boolean canceled) {
		// The field is volatile, so a value set from another thread is seen by the running loop;
		// setting false lets the loader be used again.
		this.canceled = canceled;
	}
	
	/**
	 * Download whole text from URL
	 * 
	 * @param url
	 * @return the downloaded text, or null on failure
	 */
	public static String downloadOfflineText(URL url) {
		String result = null;
		// Each call builds its own client and shuts its connection manager down in finally, so no
		// connection outlives the call.
		final DefaultHttpClient httpclient = new DefaultHttpClient();
		try {
			final HttpUriRequest httpGet = new HttpGet(url.toURI());
			
			final HttpParams clientParams = httpclient.getParams();
			if (clientParams != null) {
				// Redirects are enabled and Expect: 100-continue is turned off on both the client
				// and the request parameters.
				HttpClientParams.setRedirecting(clientParams, true);
				HttpProtocolParams.setUseExpectContinue(clientParams, false);
			}
			
			final HttpParams requestParams = httpGet.getParams();
			if (requestParams != null) {
				HttpClientParams.setRedirecting(requestParams, true);
				HttpProtocolParams.setUseExpectContinue(requestParams, false);
			}
			
			final HttpResponse response;
			try {
				httpclient.addRequestInterceptor(new HttpRequestInterceptor() {
					@Override
					public void process(HttpRequest request, HttpContext context) {
						if (!request.containsHeader("Accept-Encoding")) {
							// Adds gzip only when the request has no Accept-Encoding header; the
							// response's Content-Encoding and Content-Type headers are later
							// passed to Strings.httpEntityToString.
							request.addHeader("Accept-Encoding", "gzip");
						}
					}
				});
				
				// Execute the method.
				response = httpclient.execute(httpGet);
			} catch (Exception e) {
				// request failed, nothing downloaded
				return result;
			}
			
			final StatusLine statusLine = response.getStatusLine();
			final Header contentEncoding = response.getFirstHeader("Content-Encoding");
			final Header contentType = response.getFirstHeader("Content-Type");
			
			// Stays -1 when there is no status line, so text is read only on a 200; any other
			// status, a failed execute or a bad URI returns null.
			int statusCode = -1;
			if (statusLine != null) {
				statusCode = statusLine.getStatusCode();
			}
			
			if (statusCode == HttpStatus.SC_OK) {
				final HttpEntity responseEntity = response.getEntity();
				result = Strings.httpEntityToString(responseEntity, contentEncoding, contentType);
			}
			
		} catch (final ClientProtocolException e) {
		} catch (final IOException e) {
		} catch (final URISyntaxException e) {
		} finally {
			httpclient.getConnectionManager().shutdown();
		}
		return result;
	}

}

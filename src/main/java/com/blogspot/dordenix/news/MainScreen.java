/*
 * Shows news feeds as a row of category tabs over a swipeable set of pages: one page for
 * favourites, one for weather when it is enabled, and one for each enabled news source. onCreate
 * picks the layout and theme and builds the tabs. The first window focus starts asyncNewsLoad 250
 * ms later, which shows a progress window and runs executeBackgroundTask off the UI thread to
 * fetch news (falling back to the offline database) and cached weather. onBackgroundTaskComplete
 * then rebuilds the tabs and pages on the UI thread and schedules the next load. Page n is paired
 * with tab child 2n because a separator follows every tab, and the alive, updateInProgress and
 * buildingNewsPages flags keep callbacks from touching the UI after onStop or starting overlapping
 * work.
 */
package com.blogspot.dordenix.news;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteException;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.Checkable;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.blogspot.dordenix.news.adapters.NewsAdapter;
import com.blogspot.dordenix.news.adapters.WeatherAdapter;
import com.blogspot.dordenix.news.async.AsyncCallback;
import com.blogspot.dordenix.news.async.BackgroundTaskExecutor;
import com.blogspot.dordenix.news.async.ProgressListener;
import com.blogspot.dordenix.news.commons.ContextMenuBuilder;
import com.blogspot.dordenix.news.commons.CustomWaitWindow;
import com.blogspot.dordenix.news.commons.Prefs;
import com.blogspot.dordenix.news.commons.Scheduler;
import com.blogspot.dordenix.news.commons.Strings;
import com.blogspot.dordenix.news.commons.UICommons;
import com.blogspot.dordenix.news.compatability.SwipeView;
import com.blogspot.dordenix.news.database.NewsDatabase;
import com.blogspot.dordenix.news.dto.NewsSource;
import com.blogspot.dordenix.news.dto.OfflineFeed;
import com.blogspot.dordenix.news.dto.WeatherItem;
import com.blogspot.dordenix.news.enums.Pref;
import com.blogspot.dordenix.news.enums.UIStyle;
import com.blogspot.dordenix.news.exception.AppException;
import com.blogspot.dordenix.news.exception.OutOfDateException;
import com.blogspot.dordenix.news.service.NewsUpdaterService;
import com.blogspot.dordenix.news.task.RssLoader;
import com.blogspot.dordenix.news.task.WeatherLoader;

import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class MainScreen extends Activity implements AsyncCallback, ProgressListener {
	
	/**
	 * Progress window. It is null until showProgressDlg first runs, and callers test isOnScreen to
	 * tell whether a load is still shown as running.
	 */
	CustomWaitWindow dlg = null;
	
	/**
	 * Root view of the inflated layout. It gets the theme background, anchors the progress window
	 * and posts the delayed first load.
	 */
	View newsScreenRoot = null;
	
	/**
	 * Every feed item from the last load, sorted. Each page keeps the items whose category id
	 * matches its source, and the favourites page keeps items flagged favourite. The background
	 * task writes it and the UI thread reads it.
	 */
	List<OfflineFeed> offlineFeeds = null;
	
	/**
	 * Forecast rows read from the database. The weather page adapter and its click handlers index
	 * straight into this list.
	 */
	List<WeatherItem> weather = null;
	
	/**
	 * Loader from the latest updateNews run, kept so the back key and onDestroy can cancel it.
	 */
	RssLoader rssLoader = null;
	
	/**
	 * Read on the UI thread in asyncNewsLoad before the task starts, then handed to the RssLoader.
	 */
	String newsLang = null;
	
	/**
	 * Pager that holds one FrameLayout per page. It stays null until initNewsPages first runs, so
	 * the tab listener and onSaveInstanceState check it first.
	 */
	SwipeView root = null;
	
	/**
	 * Number of tabs added by initTabs. A tab and its separator count as one.
	 */
	int tabsCount = 1;
	
	/**
	 * Tab strip whose children alternate radio button and separator, so tab k is child 2k.
	 */
	RadioGroup allTabs = null;
	
	/**
	 * One-based position of the last checked tab, set by the tab listener; 1 means the favourites
	 * tab.
	 */
	int curTab = 1;
    
	/**
	 * Makes the first-focus load run once for each onCreate.
	 */
	boolean firstTimeInited = false;
	
	/**
	 * True from onStart to onStop. Delayed and background callbacks skip UI work while it is
	 * false.
	 */
	boolean alive = false;
	
	/**
	 * Scroll view around the tab strip, moved so the selected tab sits near the screen centre.
	 */
	HorizontalScrollView hScroll = null;

	/**
	 * Page index from saved state, or -1 when there is none. initNewsPages uses it once and then
	 * resets it.
	 */
	private int restoredPageNum = -1;
	private UIStyle uiTheme = UIStyle.CLASSIC_WHITE;
	/**
	 * Tab label taken from the "catName" launch extra. A saved page number clears it.
	 */
	private String restoredPageName = null;
	/**
	 * Favourites list and adapter from the last page build, kept so refreshFavs can swap the
	 * adapter without a rebuild. Each rebuild first resets them to null.
	 */
	private ListView favsListView = null;
	private NewsAdapter favsListAdapter = null;
	/**
	 * Set by the background task and cleared in onBackgroundTaskComplete. While it is true,
	 * asyncNewsLoad starts no new task and focus changes do not rebuild.
	 */
	private boolean updateInProgress = false;
	/**
	 * Re-entry guard for initNewsPages.
	 */
	private boolean buildingNewsPages = false;
	/**
	 * Recomputed from DISABLE_WEATHER in every initTabs call. It decides whether the weather tab,
	 * the weather page and the weather read exist.
	 */
	boolean weatherEnabled = true;
	/**
	 * Set in onDestroy so the error toast from the background task is not shown on a dying
	 * activity.
	 */
	boolean destroying = false;
	
    /** Called when the activity is first created. */
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        destroying = false;
        UICommons.initUILanguage(this);
        
        favsListView = null;
        favsListAdapter = null;
        
        // check for parameters
        if (getIntent().getExtras() != null) {
        	// The category name is matched against tab labels in initNewsPages to open that page
        	// first.
        	restoredPageName = getIntent().getExtras().getString("catName");
        } // if
        // end, check for parameters
        
        firstTimeInited = false;
        buildingNewsPages = false;
        
        // First-start detection: while SECOND_START is missing or false, this stores true and
        // records FIRST_START_DATE as now, so the block runs only until that commit lands.
        if (!Prefs.isPrefExist(Pref.SECOND_START, getApplicationContext()) ||
        	!Prefs.readBoolean(Pref.SECOND_START, getApplicationContext())) {
        	        	
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());        
            // set value
            prefs.edit().putBoolean(Pref.SECOND_START.getValue(), true).putLong(Pref.FIRST_START_DATE.getValue(),
            		System.currentTimeMillis()).commit();
        } // if
        
    	// NAV_BOTTOM chooses between two layouts. Both must define the view ids looked up below
    	// and in initTabs and initNewsPages.
    	setContentView(Prefs.readBoolean(Pref.NAV_BOTTOM, getApplicationContext()) ? R.layout.news_screen_nav_bottom : R.layout.news_screen);
    	this.newsScreenRoot = this.findViewById(R.id.id_news_list_scr);
        
        // The two dark themes (CLASSIC_BLACK, ANDROID_ICS) get black backgrounds and every other
        // theme white. constructNewsList and constructNewsListEmpty repeat the same split.
        uiTheme = UIStyle.fromValue(Prefs.readString(Pref.UI_THEME, getApplicationContext()));
        if ((uiTheme == UIStyle.CLASSIC_BLACK) || (uiTheme == UIStyle.ANDROID_ICS))
        	this.newsScreenRoot.setBackgroundColor(Color.BLACK);
        else
        	this.newsScreenRoot.setBackgroundColor(Color.WHITE);
        dlg = null;
        offlineFeeds = null;
        weather = null;
        // Separator colour: a light blue for ANDROID_ICS, dark grey for NEWSPAPER and black
        // otherwise.
        findViewById(R.id.id_sepo).setBackgroundColor((uiTheme == UIStyle.ANDROID_ICS) ? 0xff00D0FF :
        		(uiTheme == UIStyle.NEWSPAPER) ? 0xff333333 : Color.BLACK);
        // Tabs are built from the stored sources right away. The pages wait until feeds have been
        // loaded.
        initTabs();
    } // onCreate
    
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
    	super.onWindowFocusChanged(hasFocus);
    	// On the first focus the load is posted 250 ms later and skipped if the activity has
    	// stopped by then. The else branch handles focus coming back while a progress window from
    	// a finished load is still shown: it dismisses the window, rebuilds the screen and
    	// schedules the next load.
    	if ((firstTimeInited == false) && hasFocus && (this.newsScreenRoot != null)) {
    		firstTimeInited = true;
    		this.newsScreenRoot.postDelayed(new Runnable() {

				public void run() {
					if (alive)
						asyncNewsLoad();					
				} // run
    			
    		}, 250L);
    	} else if (hasFocus && (alive == true) && (updateInProgress == false) &&
    			(dlg != null) && dlg.isOnScreen()) {
    		dlg.dismiss();
    		initTabs();
            initNewsPages();
    		Scheduler.scheduleNewsLoad(getApplicationContext(), false);
    	} // if
    } // onWindowFocusChanged
    
    /**
     * The progress window is shown even when a task is already running. In that case no second
     * task starts and the running one's completion dismisses the window.
     */
    void asyncNewsLoad() {
        newsLang = Prefs.readString(Pref.NEWS_LANG, getApplicationContext());
        showProgressDlg(R.string.progress_dialog_msg);
		if (updateInProgress == false) {
			AsyncTask<AsyncCallback, Long, Long> backgroundExecutor = 
					new BackgroundTaskExecutor();

			// Passes this activity as the AsyncCallback whose executeBackgroundTask runs in the
			// background.
			backgroundExecutor.execute(MainScreen.this); 
		} // if        
    } // asyncNewsLoad()
    
    @Override
    public void onProgressChanged(final int progress) {
    	// Progress can be reported from a non-UI thread, so the update is posted to the UI thread.
    	if (dlg != null) {
			runOnUiThread(new Runnable() {

				public void run() {
			    	dlg.updateProgress(progress);
				} // run
			});
    	} // if    	
    } // onProgressChanged
    
    /**
     * Invoked when saved instance state must be saved (e.g. when
     * orientation changes)
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
    	// Saved only once pages exist, so a rotation can return to the same page through
    	// onRestoreInstanceState.
    	if (root != null) {
            outState.putInt("cur_page", root.getCurrentPage());
    	} // if
        super.onSaveInstanceState(outState);
    } // onSaveInstanceState
    
    @Override
		protected void onStart() {
			super.onStart();
			this.alive = true;
		}
    
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // getInt gives 0 when the key is absent, so restoredPageNum becomes 0 rather than -1 in
        // that case. When the key is present (say 3), page 3 wins over any "catName" extra because
        // the name is cleared.
        restoredPageNum = savedInstanceState.getInt("cur_page");
        if (savedInstanceState.containsKey("cur_page")) {
        	restoredPageName = null;
        } // if
    } // onRestoreInstanceState

	@Override
	public void executeBackgroundTask() {
		// This runs off the UI thread. The flag stops asyncNewsLoad from starting a second task,
		// and onBackgroundTaskComplete clears it.
		updateInProgress = true;
		// Raises the priority of the worker thread that runs the load.
		Thread.currentThread().setPriority(Thread.MAX_PRIORITY);
		App app = (App) this.getApplication();

		try {
			updateNews();
		} catch (AppException e) {
			// show error message
			runOnUiThread(new Runnable() {

				public void run() {
					if (destroying == false) {
						// show message on the screen
						UICommons.showErrToast(
								MainScreen.this,
								getResources().getString(
										R.string.load_news_network_unreacheable),
								Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 95);
					}
				}

			});

			// updateNews assigns offlineFeeds only after getNews returns, so a failed load keeps
			// the feeds already in memory. The offline database is read only when there are none.
			if ((offlineFeeds == null) || offlineFeeds.isEmpty()) {
				// load news feeds from offline DB
				NewsDatabase db = app.getNewsDatabase();
				offlineFeeds = db.getOfflineFeedsList(true);
				db.close();
				Collections.sort(offlineFeeds);
			} // if
		}

		// The cached forecast is reread after every load, whether or not the news part failed.
		if (weatherEnabled) {
			updateWeather();
		}
	}

	private void updateNews() throws AppException {
		// Start time of the load, compared below to decide whether to start the updater service.
		long startupTime = System.currentTimeMillis();
		App app = (App) this.getApplication();
		
		// Because && binds tighter than ||, this is LOAD_IMAGES and (wifi-only off, or on Wi-Fi).
		// For example, LOAD_IMAGES on, wifi-only on and a mobile connection gives false.
		boolean loadImages = (Prefs.readBoolean(Pref.LOAD_IMAGES,
						getApplicationContext()) == true) && 
				((Prefs.readBoolean(Pref.IMAGE_ON_WIFI_ONLY,
						getApplicationContext()) == true) && 
						(App.isOnWiFi(getApplicationContext()) == true) || 
				(Prefs.readBoolean(Pref.IMAGE_ON_WIFI_ONLY,
						getApplicationContext()) == false));
		
		// A new loader is made for each run and kept in a field so it can be cancelled from the UI
		// thread.
		rssLoader = new RssLoader(app, this, newsLang, loadImages);
		offlineFeeds = app.getNews(rssLoader);
		Collections.sort(offlineFeeds);

		// The updater service starts only with SAVE_OFFLINE_CACHE on, on Wi-Fi, and when the load
		// took longer than 6.5 s. A load that finished after 4 s skips it, one that took 7 s
		// starts it.
		if (Prefs.readBoolean(Pref.SAVE_OFFLINE_CACHE,
				getApplicationContext()) == true
				&& App.isOnWiFi(getApplicationContext()) == true
				// do not start service now, if not enough time passed
				// after method start
				&& (startupTime + 6500L < System.currentTimeMillis())) {
			// start background service now
			forceStartUpdaterService();
		} // if
	}

	/**
	 * Reads only what is already stored in the database. updateWeatherForce synchronises first and
	 * then reads.
	 */
	private void updateWeather() {
		App app = (App) this.getApplication();
		NewsDatabase db = app.getNewsDatabase();
		weather = db.getWeatherList();
		db.close();
	}

	/**
	 * Synchronises weather on demand. It leaves updateInProgress and the progress window alone and
	 * tells the user through toasts.
	 */
	public void updateWeatherForce() {
		UICommons.showInfoToast(this, this.getString(R.string.progress_weather_msg),
				Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 50);

		AsyncTask<AsyncCallback, Void, Void> tmp = new AsyncTask<AsyncCallback, Void, Void>() {

			@Override
			protected Void doInBackground(AsyncCallback... pars) {

				// The background thread runs the callback's work and then its (empty) completion
				// hook, in that order.
				pars[0].executeBackgroundTask();
				pars[0].onBackgroundTaskComplete();
				return null;
			}

		};
		tmp.execute(new AsyncCallback() {

			@Override
			public void executeBackgroundTask() {
				App app = (App) MainScreen.this.getApplication();
				// The sync runs first so the list read right after it holds fresh rows.
				WeatherLoader.synchronizeWeather(app.getApplicationContext());
				NewsDatabase db = app.getNewsDatabase();
				weather = db.getWeatherList();
				db.close();
				runOnUiThread(new Runnable() {

					public void run() {
						// Pages are rebuilt only if the activity is still started when the sync
						// ends.
						if (alive) {
							initNewsPages();
							UICommons.showWarnToast(MainScreen.this, MainScreen.this.getString(R.string.completed),
									Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 50);
						}
					}

				});
			}

			@Override
			public void onBackgroundTaskComplete() {
			}
		});
	}
    
    @Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back while a load is shown cancels the loader and finishes at once: the screen is
		// rebuilt from whatever feeds are in memory. The key is consumed, so the activity stays
		// open.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && (dlg != null) && (dlg.isOnScreen()) && (rssLoader != null)) {
			rssLoader.setCanceled(true);
			dlg.dismiss();
			onBackgroundTaskComplete();				
			return true;
		} else {
			return super.onKeyDown(keyCode, event);
		} // if
	} // onKeyDown

    
    @Override
    public void onBackgroundTaskComplete() {
    	// Can be called from any thread, because all view work goes through runOnUiThread. When
    	// the activity is stopped, the window stays up and the rebuild is skipped, and
    	// onWindowFocusChanged cleans up on the next focus.
    	if (alive && (dlg != null) && (dlg.isOnScreen())) {
			runOnUiThread(new Runnable() {

				public void run() {
					dlg.dismiss();
				} // run
			});
    	} // if
		if (alive) {
			runOnUiThread(new Runnable() {

				public void run() {
					initTabs();
					initNewsPages();
				} // run
			});
			Scheduler.scheduleNewsLoad(getApplicationContext(), false);
		} // if
		// Cleared in every case, even when the activity is stopped, so the next asyncNewsLoad can
		// start a task.
		updateInProgress = false;
    } // onBackgroundTaskComplete
    
    public void showProgressDlg(int msgResId) {
    	// Each call makes a new window and replaces the reference. CLASSIC_BLACK, CLASSIC_WHITE
    	// and NEWSPAPER have their own layouts, and any other theme gets the ICS one.
    	dlg = new CustomWaitWindow(newsScreenRoot);
    	dlg.setText(getResources().getString(msgResId));
		dlg.setContentView((uiTheme == UIStyle.CLASSIC_BLACK) ? R.layout.custom_progress_bar_black :
			(uiTheme == UIStyle.CLASSIC_WHITE) ? R.layout.custom_progress_bar : (uiTheme == UIStyle.NEWSPAPER) ?
					R.layout.custom_progress_bar_np : R.layout.custom_progress_bar_ics);
		dlg.setBackgroundDrawable(getResources().getDrawable(R.drawable.dim_triangle));
		dlg.show();
    } // showProgressDlg
    
    /**
     * Rebuilds the tab strip: favourites, then weather when it is enabled, then the enabled
     * sources. Custom sources come before or after standard ones depending on MY_NEWS_FIRST, and
     * custom ones with category id -1 are left out. For example, weather on, two standard sources,
     * one custom and MY_NEWS_FIRST off gives ten children and tabsCount 5.
     */
    void initTabs() {
		// show tabs 
    	weatherEnabled = !Prefs.readBoolean(Pref.DISABLE_WEATHER, getApplicationContext());
		App app = (App) this.getApplication();
		allTabs = ((RadioGroup) findViewById(R.id.tabs_all));
		hScroll = ((HorizontalScrollView) findViewById(R.id.h_scroll));
		// Resets the strip to its left edge before it is rebuilt.
		hScroll.scrollTo(0, 0);
		// use existing radiobutton as template
		RadioButton rb = ((RadioButton) this.allTabs.getChildAt(0));
		TextView sep = ((TextView) this.allTabs.getChildAt(1));
		// remove tabs
		this.allTabs.removeAllViews();
		// add new tabs
		tabsCount = 0;
		
		boolean myNewsFirst = Prefs.readBoolean(Pref.MY_NEWS_FIRST, getApplicationContext());
		List<NewsSource> stdNews = getAllStdNewsSources(app);
		List<NewsSource> customNews = getAllCustomNewsSources(app);

		// this is fake news source, for favourites tab only
		NewsSource favTab = new NewsSource(346770L, this.getString(R.string.fav_tab_name), null, true, true);

		this.allTabs.addView(cloneRadioButton(rb, favTab, false));
		this.allTabs.addView(cloneTextView(sep));
		tabsCount++;

		if (weatherEnabled) {
			// this is fake news source, for weather forecast tab only
			NewsSource weatherTab = new NewsSource(346771L, this
					.getString(R.string.weather), null, true, true);

			this.allTabs
					.addView(cloneRadioButton(rb, weatherTab, false));
			this.allTabs.addView(cloneTextView(sep));
			tabsCount++;
		} // if
		
		if (myNewsFirst) {
			if (customNews != null) {			
				for (NewsSource news : customNews) {
					if (news.getEnabled()) {
						if (news.getCatId() != -1) {
							this.allTabs.addView(cloneRadioButton(rb, news, false));
							this.allTabs.addView(cloneTextView(sep));
							tabsCount++;
						} // if
					} // if
				} // for
			} // if

			if (stdNews != null) {
				for (NewsSource news : stdNews) {
					if (news.getEnabled()) {
						// A standard source is created checked when its category id equals that of
						// the first standard source.
						this.allTabs.addView(cloneRadioButton(rb, news,
								news.getCatId().equals(stdNews.get(0).getCatId())));
						this.allTabs.addView(cloneTextView(sep));
						tabsCount++;
					} // if
				}
			} // if
		} else {
			if (stdNews != null) {
				for (NewsSource news : stdNews) {
					if (news.getEnabled()) {
						this.allTabs.addView(cloneRadioButton(rb, news,
								news.getCatId().equals(stdNews.get(0).getCatId())));
						this.allTabs.addView(cloneTextView(sep));
						tabsCount++;
					} // if
				}
			} // if
			
			if (customNews != null) {			
				for (NewsSource news : customNews) {
					if (news.getEnabled()) {
						if (news.getCatId() != -1) {
							this.allTabs.addView(cloneRadioButton(rb, news, false));
							this.allTabs.addView(cloneTextView(sep));
							tabsCount++;
						} // if
					} // if
				} // for
			} // if
		}
				
		// Checks child 2, which is the second tab: weather when it is enabled, otherwise the first
		// source after favourites. When favourites is the only tab, child 2 is null and nothing is
		// checked.
		if ((allTabs != null) && (allTabs.getChildAt(2) != null))
			((Checkable) allTabs.getChildAt(2)).setChecked(true);
    } // initTabs

    private RadioButton cloneRadioButton(RadioButton from, NewsSource news, boolean selected) {
    	final RadioButton rv = new RadioButton(this);
    	// The view id is the category id cast to int, so the placeholder tabs get 346770 and
    	// 346771.
    	rv.setId(news.getCatId().intValue());
    	rv.setChecked(selected);
    	rv.setText(news.getCatName());
    	rv.setLayoutParams(from.getLayoutParams());
    	rv.setLines(1);
    	rv.setSoundEffectsEnabled(true);
    	rv.setEllipsize(from.getEllipsize());
    	rv.setMaxLines(1);
    	rv.setSingleLine(true);
    	rv.setGravity(from.getGravity());
    	rv.setHapticFeedbackEnabled(true);
    	rv.setTextColor(from.getTextColors());
    	if (uiTheme == UIStyle.CLASSIC_BLACK)
    		rv.setBackgroundResource(R.drawable.btn_tab_black);
    	else if (uiTheme == UIStyle.CLASSIC_WHITE)
    		rv.setBackgroundResource(R.drawable.btn_tab);
    	else if (uiTheme == UIStyle.NEWSPAPER) {
    		rv.setBackgroundResource(R.drawable.btn_tab_np);
    		rv.setTypeface(Typeface.SERIF);
    	} else
    		rv.setBackgroundResource(R.drawable.btn_tab_ics);
    	rv.setVisibility(View.VISIBLE);
    	rv.setButtonDrawable(R.drawable.transparent);
    	rv.setPadding(10, 10, 10, 10);
    	rv.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// Works out the one-based tab position by counting even-indexed children up to
				// this button. For a button at child 4: i=0 gives 1, i=2 gives 2, i=4 gives 3 and
				// stops, so curTab is 3 and the pager moves to page 2.
				if ((isChecked == false) || (allTabs == null) || (root == null))
					return;
				curTab = 0;
		    	int allChildenCount = allTabs.getChildCount();
		    	for (int i = 0; i < allChildenCount; i++) {
	    			if ((i % 2) == 0)
	    				curTab++;
	    			View vi = allTabs.getChildAt(i);
	    			if (vi.equals(rv))
	    				break;
		    	} // for
		    	root.smoothScrollToPage(curTab - 1);
			} // onCheckedChanged
			
		});
    	rv.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				// On the first tap ever, NAV_BOTTOM does not exist yet. It is stored as false and
				// a tip is shown once, and after that the pref exists so the tip never returns.
				if (!Prefs.isPrefExist(Pref.NAV_BOTTOM, getApplicationContext())) {
		            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());        
		            // set value
		            prefs.edit().putBoolean(Pref.NAV_BOTTOM.getValue(), false).commit();
					UICommons.showInfoToast(MainScreen.this, MainScreen.this.getString(R.string.tab_menu_tip),
							Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 50);
				} // if
			}
    		
    	});
    	rv.setOnLongClickListener(new View.OnLongClickListener() {
			
			public boolean onLongClick(View view) {
				ContextMenuBuilder.showNavTabPositionCtxMenu(MainScreen.this);
				return true;
			}
		});
    	// Placeholder ids choose the icon: a star for favourites, the weather icon for weather,
    	// and none for real sources.
    	if ((news.getCatId() != null) && (news.getCatId().longValue() == 346770L)) {
    		rv.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(android.R.drawable.star_on), null, null, null);
    	} else if ((news.getCatId() != null) && (news.getCatId().longValue() == 346771L)) {
    		rv.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.ic_list_weather), null, null, null);    		
    	} else {
    		rv.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);    		    		
    	} // if
    	return rv;    	
    } // cloneRadioButton
    
    /**
     * Separator placed after each tab: a single space whose background is a themed gradient, sized
     * like the template.
     */
    private TextView cloneTextView(TextView from) {
    	TextView rv = new TextView(this);
    	rv.setLayoutParams(from.getLayoutParams());
    	rv.setText(" ");
		if (uiTheme == UIStyle.CLASSIC_BLACK)
			rv.setBackgroundResource(R.drawable.v_separator_gradient_black);
		else if (uiTheme == UIStyle.ANDROID_ICS)
			rv.setBackgroundResource(R.drawable.v_separator_gradient_ics);
		else if (uiTheme == UIStyle.NEWSPAPER)
			rv.setBackgroundResource(R.drawable.v_separator_gradient_np);
		else
			rv.setBackgroundResource(R.drawable.v_separator_gradient);
		rv.setVisibility(View.VISIBLE);
    	return rv;    	
    } // cloneTextView
    
    private List<NewsSource> getNewsSources(App appLink) {
		// Each OutOfDateException refreshes the sources and tries again. The loop ends only when
		// getAllSources returns without throwing, and a null result becomes an empty list.
		while (true) {
			List<NewsSource> allSources = null;
			try {
				allSources = appLink.getAllSources();
			} catch (OutOfDateException e) {
				appLink.updateNewsSources();
				continue;
			}
			return (allSources == null) ? new ArrayList<NewsSource>() : allSources;
		} // while
    } // getNewsSources
    
    private List<NewsSource> getAllStdNewsSources(App appLink) {
    	// Keeps the sources flagged as system; the next method keeps the rest. Each does its own
    	// fetch, so initTabs fetches the sources twice.
    	List<NewsSource> allSources = getNewsSources(appLink);
		List<NewsSource> rv = new ArrayList<NewsSource>();
		for (NewsSource source : allSources) {
			if (source.getSystem()) {
				rv.add(source);
			} // if
		} // for
		return rv;
    } // getAllStdNewsSources()
    
    private List<NewsSource> getAllCustomNewsSources(App appLink) {
    	List<NewsSource> allSources = getNewsSources(appLink);
		List<NewsSource> rv = new ArrayList<NewsSource>();
		for (NewsSource source : allSources) {
			if (source.getSystem() == false) {
				rv.add(source);
			} // if
		} // for
		return rv;
    } // getAllCustomNewsSources()
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
    	MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.main_menu, menu);
        return true;
    } // onCreateOptionsMenu
    
    /**
     * Returning false keeps the options menu from opening while a load is shown.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
    	// if progress dlg is opened, do not show 
    	// options menu
    	if ((dlg != null) && dlg.isOnScreen())
    		return false;
    	else
    		return super.onPrepareOptionsMenu(menu);
    } // onPrepareOptionsMenu
  
    @Override
    public boolean onOptionsItemSelected(MenuItem aItem) {
    	boolean rv = true;
    	App app = (App) this.getApplication();
    	switch (aItem.getItemId()) {
		case R.id.main_menu_settings:
			// launch settings window
		    final Intent settings = new Intent(this, StartupWizard.class);
		    // The wizard opens on screen 4 here and screen 2 below. finish removes this screen
		    // from the back stack.
		    settings.putExtra("screen_num", 4);
	    	this.startActivity(settings);
	    	this.finish();
			break;
		case R.id.main_menu_settings2:
			// launch settings window2
		    final Intent settings2 = new Intent(this, StartupWizard.class);
		    settings2.putExtra("screen_num", 2);
	    	this.startActivity(settings2);
	    	this.finish();
			break;
		case R.id.main_menu_about:
			// show application info
			LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
			View layout = inflater.inflate(R.layout.about, (ViewGroup) findViewById(R.id.id_about_wnd));

			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setView(layout);
			builder.setInverseBackgroundForced(true);
			builder.setTitle(R.string.app_label);
			builder.setIcon(R.drawable.icon);
			builder.setCancelable(true);
			builder.setOnCancelListener(new DialogInterface.OnCancelListener() {

				public void onCancel(DialogInterface dlg) {
					// nothing to do here now
				} // onCancel
			});
			// listener
			builder.setPositiveButton(R.string.about_rate_btn_txt,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							// open market here
							Uri marketUri = Uri.parse("market://details?id=" + getPackageName());
							Intent intent = new Intent(Intent.ACTION_VIEW, marketUri);

							try {
								startActivity(intent);
							} catch (ActivityNotFoundException e) {
								UICommons.showErrToast(MainScreen.this, MainScreen.this.getResources()
										.getString(R.string.market_not_found_msg), Gravity.BOTTOM | 
										Gravity.CENTER_HORIZONTAL, 0, 35);
							}
						} // onClick
					});
			// listener
			builder.setNegativeButton(R.string.about_other_apps_txt,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							// open market here
							Uri marketUri = Uri.parse("market://search?q=pub:\"Example Publisher\"");
							Intent intent = new Intent(Intent.ACTION_VIEW, marketUri);

							try {
								startActivity(intent);
							} catch (ActivityNotFoundException e) {
								UICommons.showErrToast(MainScreen.this, MainScreen.this.getResources()
										.getString(R.string.market_not_found_msg), Gravity.BOTTOM | 
										Gravity.CENTER_HORIZONTAL, 0, 35);
							}
						} // onClick
					});

			AlertDialog alert = builder.create();
			alert.show();
			break;
		case R.id.main_menu_refresh:
			try {
				// Refreshes the sources before rebuilding the tabs, so new or removed categories
				// appear before the reload. A database error only shows a toast.
				app.updateNewsSources();
				initTabs();
		        asyncNewsLoad();
			} 
			catch (SQLiteException e) {
				UICommons.showErrToast(this, getResources().getString(R.string.noNews),
						Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 35);
			} // catch
			break;
    	default:    		
    		rv = super.onOptionsItemSelected(aItem);
    	} // switch
    	return rv;
    } // onOptionsItemSelected

    @Override
    protected void onStop() {
	// Cleared before super.onStop so pending callbacks stop touching the UI.
	this.alive = false;
	super.onStop();    	
    }
    
    @Override
    protected void onDestroy() {
    	destroying = true;
    	if (rssLoader != null) {
    		// Cancels an unfinished load.
    		rssLoader.setCanceled(true);
    	} // if
    	
    	super.onDestroy();
    }
    
    /**
     * With no app to handle the URL, the error is rethrown as an unchecked IllegalStateException
     * that carries the URL. The list handlers in this class do not catch it.
     */
    public void openInBrowser(URL url) {
    	Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url.toString()));
    	// Asks for the browser activity to be cleared when the task is reset.
    	browserIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
    	try {
    		startActivity(browserIntent);
    	} catch (ActivityNotFoundException e) {
			throw new IllegalStateException("Bad URL: " + url.toString(), e);
    	}    	
    } // openInBrowser
    
	ListView constructNewsList(int id) {
		// List that fills its FrameLayout page. Callers pass category id + 1000 as its id, which
		// gives 347770 for favourites. The theme colour set below overrides the resource
		// background, and the drawing caches are turned off.
		ListView newsUIList = new ListView(this, null, R.style.WizardList);
		newsUIList.setId(id);
		newsUIList.setVisibility(View.VISIBLE);
		FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.FILL_PARENT,
				FrameLayout.LayoutParams.FILL_PARENT);
		lp.setMargins(0, 0, 0, 0);
		newsUIList.setLayoutParams(lp);
		newsUIList.setBackgroundResource(R.color.screenBackgroundColor);
		newsUIList.setCacheColorHint(getResources().getColor(R.color.screenBackgroundColor));
		newsUIList.setScrollbarFadingEnabled(true);
		newsUIList.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
		if ((uiTheme == UIStyle.CLASSIC_BLACK) || (uiTheme == UIStyle.ANDROID_ICS)) {
			newsUIList.setBackgroundColor(Color.BLACK);
			newsUIList.setCacheColorHint(Color.BLACK);
		} else {
			newsUIList.setBackgroundColor(Color.WHITE);
			newsUIList.setCacheColorHint(Color.WHITE);
		} // if
		newsUIList.setWillNotDraw(true);
		newsUIList.setAlwaysDrawnWithCacheEnabled(false);
		newsUIList.setPersistentDrawingCache(ViewGroup.PERSISTENT_NO_CACHE);
		newsUIList.setDrawingCacheEnabled(false);
		newsUIList.setAnimationCacheEnabled(false);
		newsUIList.setScrollingCacheEnabled(false);
		return newsUIList;		
	} // constructNewsList
	
	/**
	 * Centred "no news" text that fills the page, with theme-dependent colours.
	 */
	TextView constructNewsListEmpty() {
		TextView newsUIListEmpty = new TextView(this, null, R.style.EmptyList);
		newsUIListEmpty.setVisibility(View.VISIBLE);
		FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.FILL_PARENT,
				FrameLayout.LayoutParams.FILL_PARENT);
		lp.setMargins(0, 0, 0, 0);
		lp.gravity = Gravity.CENTER;
		newsUIListEmpty.setLayoutParams(lp);
		newsUIListEmpty.setText(R.string.news_list_empty_msg);
		newsUIListEmpty.setBackgroundColor(getResources().getColor(R.color.transparentColor));
		newsUIListEmpty.setGravity(Gravity.CENTER);
		if ((uiTheme == UIStyle.CLASSIC_BLACK) || (uiTheme == UIStyle.ANDROID_ICS)) {
			newsUIListEmpty.setBackgroundColor(Color.BLACK);
			newsUIListEmpty.setTextColor(Color.WHITE);
		} else {
			newsUIListEmpty.setBackgroundColor(Color.WHITE);
			newsUIListEmpty.setTextColor(Color.BLACK);
		} // if
		return newsUIListEmpty;		
	} // constructNewsListEmpty
	
	public void refreshFavs() {
		// When favourites is the current tab, every page is rebuilt 250 ms later. restoredPageNum
		// 0 makes initNewsPages reselect the favourites page.
		if (curTab == 1) {
			// reinit all news with totally new favourites feed
			restoredPageNum = 0;
			root.postDelayed(new Runnable() {

				public void run() {
					initNewsPages();						
				} // run
			}, 250L);
		} else {
			// Otherwise only the favourites list gets a new adapter built from the current
			// favourite flags. Its handlers are replaced too, so positions index the new list.
			if ((favsListView != null) && (favsListAdapter != null)) {
        		final List<OfflineFeed> curFeeds = new ArrayList<OfflineFeed>();         		
        		
        		// peek all favourite items
        		for (OfflineFeed of : offlineFeeds) {
        			if (of.isFavorite())
        				
        				curFeeds.add(of);
        		} // for	    						
						// 347770 is the favourites category id 346770 + 1000, the same value
						// initNewsPages uses.
						favsListAdapter = new NewsAdapter(this, 347770, curFeeds);
        		favsListView.setAdapter(favsListAdapter);

        		favsListView.setOnItemClickListener(new OnItemClickListener() {

							@Override
							public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
	    	    				final OfflineFeed feed = curFeeds.get(position);
		    					if (Prefs.readBoolean(Pref.OPEN_IN_BROWSER, getApplicationContext()) == true) {
		    						openInBrowser(feed.getFeedSourceUrl());
		    					} else {
		    						final Intent insideViewIntent = new Intent(MainScreen.this, NewsReadActivity.class);
		    						// Treated as custom when the feed URL does not start with the
		    						// hard-coded prefix. The per-category handler below checks the
		    						// source's category URL instead.
		    						boolean isCustom=(feed!=null && feed.getFeedSourceUrl() != null && !feed.getFeedSourceUrl().toString().startsWith("http://news.google.com"));
		    						insideViewIntent.putExtra("customFeed", isCustom);
		    						insideViewIntent.putExtra("url", feed.getFeedSourceUrl().toString());
		    						
		    				        // Passes the full offline text when it exists, and the feed
		    				        // text otherwise.
		    				        if(feed.getFullOfflineTxt()==null){
		    				        	insideViewIntent.putExtra("offileTxt", feed.getFeedText());
		    				        }else{
		    				        	insideViewIntent.putExtra("offileTxt", feed.getFullOfflineTxt());
		    				        }

		    						
		    						insideViewIntent.putExtra("title", feed.getParsedTitle());
		    						insideViewIntent.putExtra("catName",
		    								MainScreen.this.getString(R.string.fav_tab_name));
		    						MainScreen.this.startActivity(insideViewIntent);
		    					} // if
		    				
		    			} // onItemClick
		    				
		    		});
		    		favsListView.setOnItemLongClickListener(new OnItemLongClickListener() {

		    			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
		    				final OfflineFeed feed = curFeeds.get(position);
	    					// Shares plain text made of the title, link, formatted time and source
	    					// name.
	    					Intent shareIntent = new Intent(Intent.ACTION_SEND);
	    					shareIntent.setType("text/plain");
	    					shareIntent.putExtra(Intent.EXTRA_SUBJECT, feed.getParsedTitle());
	    					shareIntent.putExtra(Intent.EXTRA_TEXT,
	    							feed.getParsedTitle() + "\n\n" + 
	    									feed.getFeedSourceUrl().toString() + "\n\n" + 
	    											Strings.formatDateMmDdHhMm(feed.getOriginalFeedTime()) + 
	    													" (" + feed.getParsedSource() + ") ");
	    					MainScreen.this.startActivity(Intent.createChooser(shareIntent, MainScreen.this.getString(R.string.share_with)));
	    					return true;
		    			} // onItemLongClick
		    		});
			} // if
		} // if		
	} // refreshFavs
	
	/**
	 * Rebuilds every page from offlineFeeds and weather, then chooses which tab to select. The
	 * flag stops a nested call from starting a second build.
	 */
	public void initNewsPages() {
		if (buildingNewsPages == false) {
			buildingNewsPages = true;
			
			boolean myNewsFirst = Prefs.readBoolean(Pref.MY_NEWS_FIRST, getApplicationContext());
        	App app = (App) this.getApplication();
        	List<NewsSource> nss = new ArrayList<NewsSource>();
        	// With MY_NEWS_FIRST on, custom sources come first. Otherwise the sources keep the
        	// order getNewsSources returns.
        	if (myNewsFirst) {
            	nss.addAll(getAllCustomNewsSources(app));
            	nss.addAll(getAllStdNewsSources(app));
        	} else  {
            	nss.addAll(getNewsSources(app));
        	} // if

        	// build actual list here
        	root = (SwipeView) findViewById(R.id.populator_news_id);
        	// Old pages and favourites references are dropped before the rebuild.
        	root.getChildContainer().removeAllViews();
        	favsListView = null;
        	favsListAdapter = null;
        	root.setOnPageChangedListener(new SwipeView.OnPageChangedListener() {
				public void onPageChanged(int oldPage, int newPage) {
					// update tab as well
					((Checkable) allTabs.getChildAt(newPage << 1)).setChecked(true);
			    	// try to scroll tabs
					int screenWidth = getResources().getDisplayMetrics().widthPixels;
					float displayDensity = getResources().getDisplayMetrics().density; 					
					int tabWidthInPixels = (int) (200 * displayDensity);
					int tabCenterPosition = 
							(newPage * tabWidthInPixels) - (screenWidth / 2) + (tabWidthInPixels / 2);
			    	hScroll.smoothScrollTo(tabCenterPosition, 0);
				} // onPageChanged
        	}); // 
        	// Counts the pages added so far. getChildAt(i) is therefore the FrameLayout just added
        	// for the current source.
        	int i = 0;
        	NewsSource favTab = new NewsSource(346770L, this.getString(R.string.fav_tab_name),
    				null, true, true);
        	// Favourites goes to index 0 and weather to index 1, in the same order as the tabs.
        	nss.add(0, favTab);
        	if (weatherEnabled) {
            	NewsSource weatherTab = new NewsSource(346771L, this.getString(R.string.weather),
    				null, true, true);
            	nss.add(1, weatherTab);
        	} // if
			for (final NewsSource ns : nss) {
				if (ns.getEnabled()) {
					final long curCatId = ns.getCatId().longValue();
					final boolean isFavTab = (curCatId == 346770L);
					final boolean isWeatherTab = (curCatId == 346771L);
					// With no feeds loaded at all, every enabled source gets the placeholder, the
					// favourites and weather pages included.
					if ((offlineFeeds != null) && !offlineFeeds.isEmpty()) {
						final List<OfflineFeed> curFeeds = new ArrayList<OfflineFeed>();
						
						// peek category items
						for (OfflineFeed of : offlineFeeds) {
							if ((of.getCatId().equals(curCatId)) || (of.isFavorite() && isFavTab))
								curFeeds.add(of);
						} // for
						
						// empty news category: show placeholder text
						if (curFeeds.isEmpty() && !isFavTab && !isWeatherTab) {
							// not result
							root.addView(new FrameLayout(this));
							((ViewGroup) root.getChildContainer().getChildAt(i)).addView(
									constructNewsListEmpty());
							i++;
							continue;
						} // if
						
						if (isWeatherTab) {
							// weather forecast list
							final ListView newsUIList = constructNewsList(ns.getCatId().intValue() + 1000);
							WeatherAdapter wad = new WeatherAdapter(this, (ns.getCatId().intValue() + 1000),
									weather);
							newsUIList.setAdapter(wad);
							newsUIList.setOnItemClickListener(new OnItemClickListener() {
					
								public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
									WeatherItem selItem = weather.get(position);
									ContextMenuBuilder.showWeatherCtxMenu(MainScreen.this, selItem);
								} // onItemClick
								
							});
							newsUIList.setOnItemLongClickListener(new OnItemLongClickListener() {

								public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
									WeatherItem selItem = weather.get(position);
									ContextMenuBuilder.showWeatherCtxMenu(MainScreen.this, selItem);
									return true;
								}
							});
							// With no forecast, a background image is shown and each touch release
							// opens the no-weather menu. Only ACTION_UP reports the touch as
							// handled.
							if ((weather == null) || weather.isEmpty()) {
								// show special message
								newsUIList.setBackgroundResource(R.drawable.del_me);
								newsUIList.setOnTouchListener(new View.OnTouchListener() {
									
									@Override
									public boolean onTouch(View view, MotionEvent e) {
										boolean rv = e.getAction() == MotionEvent.ACTION_UP;
										if (rv) {
											ContextMenuBuilder.showNoWeatherCtxMenu(MainScreen.this);
										}
										return rv;
									}
								});
							}
							
							// build weather forecasts list							
							root.addView(new FrameLayout(this));
							((ViewGroup) root.getChildContainer().getChildAt(i)).addView(newsUIList);					
							i++;			
						} else {
						    // show news list						
							final ListView newsUIList = constructNewsList(ns.getCatId().intValue() + 1000);
							NewsAdapter nad = new NewsAdapter(this,
									(ns.getCatId().intValue() + 1000), curFeeds);
							// Kept so refreshFavs can update this page without a full rebuild.
							if (isFavTab) {
								favsListView = newsUIList;
								favsListAdapter = nad;
							} // if
							newsUIList.setAdapter(nad);
			    			newsUIList.setOnItemClickListener(new OnItemClickListener() {

								@Override
								public void onItemClick(AdapterView<?> parent, View view,
										int position, long id) {
	    	    				final OfflineFeed feed = curFeeds.get(position);
		    					if (Prefs.readBoolean(Pref.OPEN_IN_BROWSER, getApplicationContext()) == true) {
		    						openInBrowser(feed.getFeedSourceUrl());
		    					} else {
		    						final Intent insideViewIntent = new Intent(MainScreen.this, NewsReadActivity.class);
		    						// Custom is decided by the source's category URL, unlike in
		    						// refreshFavs.
		    						boolean isCustom=(ns != null && ns.getCatUrl() != null && !ns.getCatUrl().toString().startsWith("http://news.google.com"));
		    						insideViewIntent.putExtra("customFeed", isCustom);
		    						insideViewIntent.putExtra("url", feed.getFeedSourceUrl().toString());

		    				        if(feed.getFullOfflineTxt()==null){
		    				        	insideViewIntent.putExtra("offileTxt", feed.getFeedText());
		    				        }else{
		    				        	insideViewIntent.putExtra("offileTxt", feed.getFullOfflineTxt());
		    				        }

		    						insideViewIntent.putExtra("title", feed.getParsedTitle());
		    						insideViewIntent.putExtra("catName",
		    								ns.getCatName());
		    						MainScreen.this.startActivity(insideViewIntent);
		    					} // if
								}
			    				
			    			});
			    			newsUIList.setOnItemLongClickListener(new OnItemLongClickListener() {

								@Override
								public boolean onItemLongClick(AdapterView<?> parent,
										View view, int position, long id) {
	    	    				final OfflineFeed feed = curFeeds.get(position);
		    					Intent shareIntent = new Intent(Intent.ACTION_SEND);
		    					shareIntent.setType("text/plain");
		    					shareIntent.putExtra(Intent.EXTRA_SUBJECT, feed.getParsedTitle());
		    					shareIntent.putExtra(Intent.EXTRA_TEXT,
		    							feed.getParsedTitle() + "\n\n" + 
		    									feed.getFeedSourceUrl().toString() + "\n\n" + 
		    											Strings.formatDateMmDdHhMm(feed.getOriginalFeedTime()) + 
		    													" (" + feed.getParsedSource() + ") ");
		    					MainScreen.this.startActivity(Intent.createChooser(shareIntent, MainScreen.this.getString(R.string.share_with)));
		    					return true;
								}
			    				
			    			});
			    			
							root.addView(new FrameLayout(this));
							((ViewGroup) root.getChildContainer().getChildAt(i)).addView(newsUIList);					
							i++;
						} // if
					} else {
						// not result
						root.addView(new FrameLayout(this));
						((ViewGroup) root.getChildContainer().getChildAt(i)).addView(
								constructNewsListEmpty());				
						i++;
					} // if
				} // if
			} // for
    		// have to do this in order
    		// first scroll all pages into view
    		root.scrollToPage(tabsCount - 1);
    		// now open first page
    		root.scrollToPage(0);
	    	// select default or restored page
	    	if ((restoredPageNum < 0) && (restoredPageName == null)) {
	        	// With only the favourites tab there is no child 2 and nothing is checked.
	        	if (allTabs.getChildAt(2) != null)
	        		((Checkable) allTabs.getChildAt(2)).setChecked(true);
	        	int screenWidth = getResources().getDisplayMetrics().widthPixels;
				float displayDensity = getResources().getDisplayMetrics().density; 					
				int tabWidthInPixels = (int) (200 * displayDensity);
				int tabCenterPosition = 
						tabWidthInPixels - (screenWidth / 2) + (tabWidthInPixels / 2);
				hScroll.scrollTo(tabCenterPosition, 0);
	    	} else {
	    		// A saved page within range checks its tab, and the tab listener then moves the
	    		// pager there. An index beyond the rebuilt page count falls back to page 0. The
	    		// value is used once either way.
	    		if (restoredPageNum >= 0) {
		        	if (restoredPageNum < root.getPageCount()) {
			        	((Checkable) allTabs.getChildAt(restoredPageNum << 1)).setChecked(true);
			        	int screenWidth = getResources().getDisplayMetrics().widthPixels;
						float displayDensity = getResources().getDisplayMetrics().density; 					
						int tabWidthInPixels = (int) (200 * displayDensity);
						int tabCenterPosition = 
								(restoredPageNum * tabWidthInPixels) - (screenWidth / 2) + (tabWidthInPixels / 2);
						hScroll.scrollTo(tabCenterPosition, 0);
		        	} else {
		        		// open very first page
		        		root.scrollToPage(0);
		        	} // if
		        	restoredPageNum = -1;
	    		} // if

	    		// Selects the first tab whose label equals the launch extra, then forgets the
	    		// name. When no label matches, the first page stays.
	    		if (restoredPageName != null) {
	    			for (int p = 0; p < root.getPageCount(); p++) {
	    				if (((RadioButton) allTabs.getChildAt(p << 1)).getText().equals(restoredPageName)) {
				        	((Checkable) allTabs.getChildAt(p << 1)).setChecked(true);
				        	int screenWidth = getResources().getDisplayMetrics().widthPixels;
							float displayDensity = getResources().getDisplayMetrics().density; 					
							int tabWidthInPixels = (int) (200 * displayDensity);
							int tabCenterPosition = 
									(p * tabWidthInPixels) - (screenWidth / 2) + (tabWidthInPixels / 2);
							hScroll.scrollTo(tabCenterPosition, 0);
				        	break;	    					
	    				} // if
	    			} // for
		        	restoredPageName = null;
	    		} // if
			} // if
    		// Only reached when the build finishes; the next call may then rebuild.
    		buildingNewsPages = false;
		} // if
	} // initNewsPages
	
	/**
	 * Returns the shared list itself, which a later load or sync may replace.
	 */
	public List<WeatherItem> getWeather() {
		return weather;
	} // getWeather	
	
    /**
     * Starts the offline updater service after storing 1 as the last update time. Only updateNews
     * calls it, from the background thread.
     */
    private void forceStartUpdaterService() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());        
        // set last updated time to a very small value
        prefs.edit().putLong(Pref.NEWS_LAST_UPDATE_TIME.getValue(), 1).commit();
        
    	startService(new Intent(this, NewsUpdaterService.class));
    } // forceStartUpdaterService    
    
} // class MainScreen

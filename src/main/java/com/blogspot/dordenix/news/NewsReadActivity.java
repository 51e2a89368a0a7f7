/*
 * Shows one news item in a web view, taking the URL, item text, title and category from the
 * launching intent. By default it fills an HTML template from the app assets with the title and a
 * reworked copy of the item text. If offline caching is on and a saved copy of the page exists, it
 * shows that copy instead. The full-page button loads the live URL, and other buttons share the
 * link or open it in a browser. The menu key slides the bottom controls in or out, volume keys
 * scroll the page, and back returns to MainScreen with the same category. The activity finishes
 * itself whenever it stops.
 */
package com.blogspot.dordenix.news;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.res.AssetManager;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.blogspot.dordenix.news.commons.Prefs;
import com.blogspot.dordenix.news.commons.Scheduler;
import com.blogspot.dordenix.news.commons.UICommons;
import com.blogspot.dordenix.news.compatability.NonLeakingWebView;
import com.blogspot.dordenix.news.enums.Pref;
import com.blogspot.dordenix.news.enums.UIStyle;
import com.blogspot.dordenix.news.task.OfflineLoader;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.net.MalformedURLException;
import java.net.URL;

public final class NewsReadActivity extends Activity {

	@SuppressWarnings("deprecation")
	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		UICommons.initUILanguage(this);
		
		// The theme is chosen before setContentView, and the progress feature is requested first,
		// because Android accepts window features only before content is set.
		final UIStyle uiTheme = UIStyle.fromValue(Prefs.readString(Pref.UI_THEME, this.getApplicationContext()));
		this.getWindow().requestFeature(Window.FEATURE_PROGRESS);
		if (uiTheme == UIStyle.CLASSIC_BLACK) {
			this.setTheme(R.style.CustomTitleBarGrey);
			this.setContentView(R.layout.news_read_black);
		} else if (uiTheme == UIStyle.ANDROID_ICS) {
			this.setTheme(R.style.CustomTitleBarIcs);
			this.setContentView(R.layout.news_read_ics);
		} else if (uiTheme == UIStyle.NEWSPAPER) {
			this.setTheme(R.style.CustomTitleBarNp);
			this.setContentView(R.layout.news_read_np);
		} else {
			this.setTheme(R.style.CustomTitleBar);
			this.setContentView(R.layout.news_read);
		}
		
		this.parent = this.findViewById(R.id.read_news_wnd);
		this.web = (NonLeakingWebView) this.findViewById(R.id.read_news_web);
		// Keeps the layout params from the XML layout; switchControls puts them back once the
		// controls are shown again after hiding made the web view full-size.
		this.defaultParams = this.web.getLayoutParams();
		this.controls = (LinearLayout) this.findViewById(R.id.bottom_controls);
		
		final View backButton = this.findViewById(R.id.read_news_back_btn);
		backButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(final View view) {
				// Loading is stopped before MainScreen is started with the category name, so the
				// list reopens on the category the item came from.
				if (NewsReadActivity.this.web != null) {
					NewsReadActivity.this.web.stopLoading();
				}
				final Intent mainAct = new Intent(NewsReadActivity.this, MainScreen.class);
				mainAct.putExtra("catName", NewsReadActivity.this.catName);
				NewsReadActivity.this.startActivity(mainAct);
				NewsReadActivity.this.finish();
			}
			
		});
		
		final View fullButton = this.findViewById(R.id.read_news_full_btn);
		fullButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(final View view) {
				// The controls slide away at normal speed while the live page starts loading.
				NewsReadActivity.this.initControlsTimer(false);
				NewsReadActivity.this.loadPage();
			}
			
		});
		
		final View shareButton = this.findViewById(R.id.read_news_share);
		shareButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(final View view) {
				final Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(Intent.EXTRA_SUBJECT, NewsReadActivity.this.getString(R.string.read_news_activity_title));
				shareIntent.putExtra(Intent.EXTRA_TEXT, NewsReadActivity.this.newsUrl);
				NewsReadActivity.this.startActivity(Intent.createChooser(shareIntent, NewsReadActivity.this.getString(R.string.share_with)));
			}
			
		});
		
		final View browserButton = this.findViewById(R.id.read_news_open_in_browser);
		browserButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(final View view) {
				NewsReadActivity.this.openInBrowser();
			}
		
		});
		
		this.web.getSettings().setRenderPriority(WebSettings.RenderPriority.HIGH);
		this.web.getSettings().setSupportMultipleWindows(false);
		this.web.getSettings().setGeolocationEnabled(false);
		this.web.getSettings().setJavaScriptCanOpenWindowsAutomatically(false);
		this.web.getSettings().setSaveFormData(false);
		this.web.getSettings().setSavePassword(false);
		this.web.getSettings().setJavaScriptEnabled(true);
		this.web.getSettings().setBuiltInZoomControls(false);
		// Zoom is allowed only while a second pointer is down, which makes a pinch zoom. A
		// single-finger press or any release or cancel turns it back off. Returning false lets the
		// web view still handle the touch for scrolling.
		this.web.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(final View view, final MotionEvent motionEvent) {
				if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
					NewsReadActivity.this.web.getSettings().setSupportZoom(false);
					NewsReadActivity.this.web.getSettings().setBuiltInZoomControls(false);
				}
				if ((motionEvent.getAction() == MotionEvent.ACTION_POINTER_DOWN)
						|| (motionEvent.getAction() == MotionEvent.ACTION_POINTER_2_DOWN)
						|| (motionEvent.getAction() == MotionEvent.ACTION_POINTER_3_DOWN)) {
					NewsReadActivity.this.web.getSettings().setSupportZoom(true);
					NewsReadActivity.this.web.getSettings().setBuiltInZoomControls(true);
				}
				if ((motionEvent.getAction() == MotionEvent.ACTION_UP)
						|| (motionEvent.getAction() == MotionEvent.ACTION_CANCEL)
						|| (motionEvent.getAction() == MotionEvent.ACTION_POINTER_2_UP)
						|| (motionEvent.getAction() == MotionEvent.ACTION_POINTER_3_UP)
						|| (motionEvent.getAction() == MotionEvent.ACTION_POINTER_UP)
						|| (motionEvent.getAction() == MotionEvent.ACTION_OUTSIDE)) {
					NewsReadActivity.this.web.getSettings().setSupportZoom(false);
					NewsReadActivity.this.web.getSettings().setBuiltInZoomControls(false);
				}
				return false;
			}
			
		});
		this.web.getSettings().setLightTouchEnabled(true);
		this.web.getSettings().setSupportZoom(false);
		this.web.getSettings().setPluginsEnabled(false);
		// Plugins are turned off through the older boolean setting and, from Froyo on, through the
		// plugin-state setting as well.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
			this.web.getSettings().setPluginState(WebSettings.PluginState.OFF);
		}
		this.web.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
		this.web.setScrollbarFadingEnabled(true);
		this.web.setWebViewClient(new InsideWebViewClient());
		this.web.setWebChromeClient(new WebChromeClient() {

			@Override
			public void onProgressChanged(final WebView view, final int newProgress) {
				super.onProgressChanged(view, newProgress);
				// Web view progress runs 0 to 100 and the window progress bar runs 0 to 10000, so
				// 50 percent becomes 5000, half the bar.
				NewsReadActivity.this.setProgress(newProgress * 100);
			}
			
			@Override
            public void onShowCustomView(final View view, final CustomViewCallback callback) { }

            @Override
            public void onHideCustomView() { }
            
	        @Override
	        public boolean onCreateWindow(final WebView view, final boolean dialog, final boolean userGesture, final Message resultMsg) {
	            // Returning true without sending resultMsg means no new window is ever created for
	            // the page.
	            return true;
	        }

	        // JavaScript dialogs never appear: alerts and before-unload prompts are confirmed,
	        // while confirms and prompts are cancelled, each answered at once.
	        @Override
	        public boolean onJsAlert(final WebView view, final String url, final String message, final JsResult result) {
	            result.confirm();
	            return true;
	        }

	        @Override
	        public boolean onJsConfirm(final WebView view, final String url, final String message, final JsResult result) {
	            result.cancel();
	            return true;
	        }

	        @Override
	        public boolean onJsPrompt(final WebView view, final String url, final String message, final String defaultValue, final JsPromptResult result) {
	            result.cancel();
	            return true;
	        }

	        @Override
	        public boolean onJsBeforeUnload(final WebView view, final String url, final String message, final JsResult result) {
	            result.confirm();
	            return true;
	        }
			
		});
		// Volume keys change media volume when onKeyDown does not use them for scrolling.
		this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
		this.reinitActivity(this.getIntent());
	}
	
	/**
	 * The live page uses a wide viewport and starts at the saved font size pref, used as the
	 * initial scale percent.
	 */
	void loadPage() {
		this.web.getSettings().setUseWideViewPort(true);
		this.web.getSettings().setLoadWithOverviewMode(false);
		this.web.loadUrl(this.newsUrl);
		this.web.setInitialScale(Prefs.readLong(Pref.FONT_SIZE, this.getApplicationContext()).intValue());
	}
	
	/**
	 * Every one of url, offileTxt, title and catName must be present; if the extras or any of
	 * these is missing, the activity finishes without loading anything. A missing customFeed reads
	 * as false.
	 */
	private void reinitActivity(final Intent intent) {
		final Bundle bun = intent.getExtras();
		if (bun == null) {
			this.finish();
			return;
		}
		
		this.newsUrl = bun.getString("url");
		if (this.newsUrl == null) {
			this.finish();
			return;
		}
		
		this.offlineTxt = bun.getString("offileTxt");
		if (this.offlineTxt == null) {
			this.finish();
			return;
		}
		
		this.title = bun.getString("title");
		if (this.title == null) {
			this.finish();
			return;
		}
		
		this.catName = bun.getString("catName");
		if (this.catName == null) {
			this.finish();
			return;
		}
		
		this.customFeed = bun.getBoolean("customFeed");
		
		final boolean isUpdateWidget = bun.getBoolean("updateWidget");
		if (isUpdateWidget) {
			Scheduler.sendWidgetUpdateBroadcast(this);
		}
		
		this.setTitle(this.title);
		
		this.loadCachedNews();
	}
	
	void openInBrowser() {
		final Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(this.newsUrl));
		// The flag marks the browser activity to be cleared from this task when the task is reset
		// from the launcher.
		browserIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
		try {
			this.startActivity(browserIntent);
		} catch (final ActivityNotFoundException e) {
			throw new IllegalStateException("Bad URL: " + this.newsUrl, e);
		}
	}
	
	/**
	 * Reads the template asset as UTF-8 in 1024-character chunks and fills in its two
	 * placeholders. The title is HTML-escaped, while the body is inserted as HTML. The cached page
	 * is shown only when the URL parses, the offline-cache pref is on and a cached path exists;
	 * otherwise the filled template is shown.
	 */
	void loadCachedNews() {
		String html = null;
		final AssetManager assets = this.getAssets();
		InputStream inputStream = null;
		try {
			inputStream = assets.open("news_read.html");
			final Writer writer = new StringWriter();
			final char[] buffer = new char[1024];
			final Reader reader = new BufferedReader(new InputStreamReader(
					inputStream, "UTF-8"));
			int n;
			while ((n = reader.read(buffer)) != -1) {
				writer.write(buffer, 0, n);
			}
			html = writer.toString();
		} catch (final UnsupportedEncodingException e) {
		} catch (final IOException e) {
		} finally {
			if (inputStream != null) {
				try {
					inputStream.close();
				} catch (final IOException e) {
				}
			}
		}
		html = html.replace("*#*#TITLE#*#*", TextUtils.htmlEncode(this.title));
		html = html.replace("*#*#BODY#*#*", this.reformatRawTxt(this.offlineTxt));
		
		URL sourceUrl = null;
		// A malformed URL leaves sourceUrl null, which routes the method to the template branch.
		try {
			sourceUrl = new URL(this.newsUrl);
		} catch (final MalformedURLException e) {
		}
		if ((sourceUrl != null)
				&& Prefs.readBoolean(Pref.SAVE_OFFLINE_CACHE, this.getApplicationContext())
				&& (OfflineLoader.getCachedPagePath(sourceUrl) != null)) {
			final String data = OfflineLoader.loadFileAsString(OfflineLoader.getCachedPagePath(sourceUrl));
			this.web.getSettings().setUseWideViewPort(false);
			// Overview mode fits the saved full page to the screen width.
			this.web.getSettings().setLoadWithOverviewMode(true);
			this.web.loadDataWithBaseURL("http://news.google.com/news", data, "text/html", "utf-8", "http://news.google.com/news");
		} else {
			this.web.getSettings().setUseWideViewPort(false);
			this.web.getSettings().setLoadWithOverviewMode(false);
			this.web.loadDataWithBaseURL("http://news.google.com/news", html, "text/html", "utf-8", "http://news.google.com/news");
			// The template is shown 30 points larger than the font size pref, for example 100
			// becomes 130.
			this.web.setInitialScale(Prefs.readLong(Pref.FONT_SIZE, this.getApplicationContext()).intValue() + 30);
		}
	}
	
	/**
	 * For non-custom feeds, moves the first table cell, the picture, into its own row before the
	 * first row of the rest of the text, and switches its centre alignment to left. For example,
	 * "<table><tr><td align="center"><img/></td><td>t</td></tr></table>" becomes "<table><tr><td
	 * align="left"><img/></td></tr><tr><td>t</td></tr></table>". Text without a cell or a row
	 * comes back unchanged.
	 */
	private String reformatRawTxt(final String rawTxt) {
		if (this.customFeed) {
			return rawTxt;
		}
		
		if (rawTxt == null) {
			return null;
		}
		
		// moving picture one big line higher
		final int tdFirstIdx = rawTxt.indexOf("<td ");
		// A missing "</td>" makes indexOf return -1, and adding 5 gives 4, which is why the check
		// below tests for 4.
		final int tdLastIdx = rawTxt.indexOf("</td>", tdFirstIdx) + 5;
		if ((tdFirstIdx == -1) || (tdLastIdx == 4)) {
			return rawTxt;
		}
		final String picTd = rawTxt.substring(tdFirstIdx, tdLastIdx).replaceAll("align=\"center\"", "align=\"left\"");
		final String rawWithoutTd = rawTxt.substring(0, tdFirstIdx) + rawTxt.substring(tdLastIdx);
		final int trIdx = rawWithoutTd.indexOf("<tr>");
		if (trIdx == -1) {
			return rawTxt;
		}
		
		return rawWithoutTd.substring(0, trIdx) + "<tr>" + picTd + "</tr>" + rawWithoutTd.substring(trIdx);
	}

	@SuppressWarnings("deprecation")
	@Override
	public boolean onKeyDown(final int keyCode, final KeyEvent event) {
		boolean handled = false;
		if ((keyCode == KeyEvent.KEYCODE_VOLUME_UP)
				&& Prefs.readBooleanOrTrue(Pref.SCROLL_BY_VOL_KEYS, this)) {
			this.web.scrollTo(this.web.getScrollX(), (this.web.getScrollY() - 50 < 0 ? 0 : this.web.getScrollY() - 50));
			handled = true;
		} else if ((keyCode == KeyEvent.KEYCODE_VOLUME_DOWN)
				&& Prefs.readBooleanOrTrue(Pref.SCROLL_BY_VOL_KEYS, this)) {
			this.web.scrollTo(this.web.getScrollX(), this.web.getScrollY() + 50);
			handled = true;
		} else {
			if ((keyCode == KeyEvent.KEYCODE_BACK) && (this.web != null)) {
				this.web.stopLoading();
			}
			handled = super.onKeyDown(keyCode, event);
		}
		return handled;
	}
	
	/**
	 * hideNow picks the faster hide animation. When it ends, the controls are removed from the
	 * layout and the web view gets full-parent params with zero margins, so it takes the freed
	 * space.
	 */
	void initControlsTimer(final boolean hideNow) {
		if (this.controls != null) {
			final Animation hideAnim = AnimationUtils.loadAnimation(this, (hideNow ? R.anim.hide_down_now : R.anim.hide_down));
			hideAnim.setAnimationListener(new Animation.AnimationListener() {
				
				@Override
				public void onAnimationStart(final Animation animation) { }
				
				@SuppressLint("NewApi")
				@SuppressWarnings("deprecation")
				@Override
				public void onAnimationEnd(final Animation animation) {
					if ((NewsReadActivity.this.controls != null) && (NewsReadActivity.this.web != null)) {
						NewsReadActivity.this.controls.setVisibility(View.GONE);
						
						@SuppressWarnings("deprecation")
						final RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
								android.view.ViewGroup.LayoutParams.FILL_PARENT,
								android.view.ViewGroup.LayoutParams.FILL_PARENT);
						params.setMargins(0, 0, 0, 0);
						NewsReadActivity.this.web.setLayoutParams(params);
					}
				}
				
				@Override
				public void onAnimationRepeat(final Animation animation) { }
			});
			// Clearing first cancels any show or hide animation still running, so two listeners
			// never both change the layout.
			this.controls.clearAnimation();
			this.controls.startAnimation(hideAnim);
		}
	}
	
	/**
	 * Toggles the controls: visible ones hide at once, hidden ones slide up.
	 */
	void switchControls() {
		if (this.controls != null) {
			if (this.controls.getVisibility() == View.VISIBLE) {
				this.initControlsTimer(true);
			} else {
				final Animation showAnim = AnimationUtils.loadAnimation(this, R.anim.show_up);
				showAnim.setAnimationListener(new Animation.AnimationListener() {
					
					@Override
					public void onAnimationStart(final Animation animation) {
						if (NewsReadActivity.this.controls != null) {
							// Visibility is set when the animation starts, so the controls are
							// seen as they slide in.
							NewsReadActivity.this.controls.setVisibility(View.VISIBLE);
						}
					}
					
					@SuppressLint("NewApi")
					@Override
					public void onAnimationEnd(final Animation animation) {
						if ((NewsReadActivity.this.defaultParams != null) && (NewsReadActivity.this.web != null)) {
							NewsReadActivity.this.web.setLayoutParams(NewsReadActivity.this.defaultParams);
						}
					}
					
					@Override
					public void onAnimationRepeat(final Animation animation) { }
					
				});
				this.controls.clearAnimation();
				this.controls.startAnimation(showAnim);
			}
		}
	}
	
	@Override
	public boolean onPrepareOptionsMenu(final Menu menu) {
		// The menu key is used to toggle the controls; the default menu preparation still runs.
		this.switchControls();
		return super.onPrepareOptionsMenu(menu);
	}
	
	@Override
	protected void onDestroy() {
		// The web view is stopped and destroyed, then the fields are cleared so the destroyed view
		// and the root view are no longer referenced by the activity.
		if (this.web != null) {
			this.web.stopLoading();
			this.web.destroyDrawingCache();
			this.web.destroy();
			this.web = null;
		}
		this.parent = null;
		System.gc();
		System.runFinalization();
		System.gc();
		super.onDestroy();
	}

	@Override
	protected void onStop() {
		super.onStop();
		// Finishing on every stop means leaving the screen, for example to the browser, always
		// ends this activity; coming back needs a new intent.
		this.finish();
	}
	
	static final class InsideWebViewClient extends WebViewClient {

		/**
		 * Links are loaded inside the same web view, and returning true keeps WebView from handing
		 * them to another app.
		 */
		@Override
		public boolean shouldOverrideUrlLoading(final WebView view, final String url) {
			view.loadUrl(url);
			return true;
		}
			
		@Override
		public void onPageFinished(final WebView view, final String url) {
			super.onPageFinished(view, url);
		}
		
	}
	
	/**
	 * The item's URL from the intent, used by loadPage, sharing, opening in the browser and the
	 * cache lookup.
	 */
	String newsUrl = null;
	NonLeakingWebView web = null;
	LinearLayout controls = null;
	/**
	 * Original web view layout params saved in onCreate and restored in switchControls.
	 */
	ViewGroup.LayoutParams defaultParams = null;
	View parent = null;
	String offlineTxt = null;
	String title = null;
	String catName = null;
	/**
	 * When true, reformatRawTxt leaves the item text untouched.
	 */
	boolean customFeed = false;
	
}

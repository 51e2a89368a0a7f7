package com.blogspot.dordenix.news.compatability;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.webkit.WebView;

/**
 * The reader's WebView. It is built on the application context, not on the activity that
 * inflates it, so what the web engine keeps after the reader closes does not hold that activity.
 */
public class NonLeakingWebView extends WebView {

	public NonLeakingWebView(final Context context, final AttributeSet attrs) {
		super(context.getApplicationContext(), attrs);
	}

	/**
	 * Drops the activity's chrome client and touch listener (both hold the activity) and leaves
	 * the view tree before the engine is destroyed.
	 */
	@Override
	public void destroy() {
		setWebChromeClient(null);
		setOnTouchListener(null);
		if (getParent() instanceof ViewGroup)
			((ViewGroup) getParent()).removeView(this);
		super.destroy();
	} // destroy

} // class NonLeakingWebView

package com.blogspot.dordenix.news.compatability;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;

/**
 * Horizontal pager: the views handed to addView are its pages, held side by side in the child
 * container, each one as wide as this view. A swipe snaps to the next or previous page; every
 * change of the current page (swipe or scrollToPage / smoothScrollToPage) is reported to the
 * OnPageChangedListener.
 */
public class SwipeView extends HorizontalScrollView {

	/**
	 * Told of each change of the current page.
	 */
	public interface OnPageChangedListener {
		void onPageChanged(int oldPage, int newPage);
	} // interface OnPageChangedListener

	/**
	 * A swipe longer than this part of the page width turns the page.
	 */
	private static final int SWIPE_PAGE_PART = 6;

	private final LinearLayout childContainer;

	private OnPageChangedListener onPageChangedListener = null;

	private int currentPage = 0;

	private int pageWidth;

	/**
	 * Set when a page was chosen before the pages were laid out; the next layout scrolls to it.
	 */
	private boolean scrollPending = false;

	private float downX = 0f;

	private int downPage = 0;

	public SwipeView(final Context context, final AttributeSet attrs) {
		super(context, attrs);
		pageWidth = context.getResources().getDisplayMetrics().widthPixels;
		setHorizontalScrollBarEnabled(false);
		setHorizontalFadingEdgeEnabled(false);
		setSmoothScrollingEnabled(true);
		childContainer = new LinearLayout(context);
		childContainer.setOrientation(LinearLayout.HORIZONTAL);
		super.addView(childContainer, new HorizontalScrollView.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));
	}

	public LinearLayout getChildContainer() {
		return childContainer;
	}

	public void setOnPageChangedListener(final OnPageChangedListener listener) {
		this.onPageChangedListener = listener;
	}

	/**
	 * Adds a page after the last one.
	 */
	@Override
	public void addView(final View page) {
		childContainer.addView(page, new LinearLayout.LayoutParams(pageWidth, ViewGroup.LayoutParams.MATCH_PARENT));
	} // addView

	public int getPageCount() {
		return childContainer.getChildCount();
	}

	public int getCurrentPage() {
		return currentPage;
	}

	public void scrollToPage(final int page) {
		final int target = limitPage(page);
		if (isLaidOutNow())
			scrollTo(target * pageWidth, 0);
		else
			scrollPending = true;
		changePage(target);
	} // scrollToPage

	public void smoothScrollToPage(final int page) {
		final int target = limitPage(page);
		if (isLaidOutNow())
			smoothScrollTo(target * pageWidth, 0);
		else
			scrollPending = true;
		changePage(target);
	} // smoothScrollToPage

	@Override
	protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
		final int width = MeasureSpec.getSize(widthMeasureSpec);
		if ((width > 0) && (width != pageWidth)) {
			pageWidth = width;
			scrollPending = true;
		} // if
		// every page is one screen (this view) wide
		for (int i = 0; i < childContainer.getChildCount(); i++)
			childContainer.getChildAt(i).getLayoutParams().width = pageWidth;
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	} // onMeasure

	@Override
	protected void onLayout(final boolean changed, final int l, final int t, final int r, final int b) {
		super.onLayout(changed, l, t, r, b);
		if (scrollPending) {
			scrollPending = false;
			scrollTo(currentPage * pageWidth, 0);
		} // if
	} // onLayout

	@Override
	public boolean dispatchTouchEvent(final MotionEvent ev) {
		// The start of a gesture is noted here, as a page's own views may take the down event.
		if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
			downX = ev.getX();
			downPage = currentPage;
		} // if
		return super.dispatchTouchEvent(ev);
	} // dispatchTouchEvent

	@Override
	public boolean onTouchEvent(final MotionEvent ev) {
		final boolean rv = super.onTouchEvent(ev);
		final int action = ev.getActionMasked();
		if ((action == MotionEvent.ACTION_UP) || (action == MotionEvent.ACTION_CANCEL)) {
			// snap to the nearest page; a swipe long enough turns at least one page its way
			int target = Math.round(getScrollX() / (float) pageWidth);
			final float dx = downX - ev.getX();
			if ((target == downPage) && (dx > pageWidth / SWIPE_PAGE_PART))
				target = downPage + 1;
			else if ((target == downPage) && (-dx > pageWidth / SWIPE_PAGE_PART))
				target = downPage - 1;
			smoothScrollToPage(target);
			return true;
		} // if
		return rv;
	} // onTouchEvent

	/**
	 * Pages snap; the scroll view's own fling is not used.
	 */
	@Override
	public void fling(final int velocityX) {
	}

	private boolean isLaidOutNow() {
		return (getWidth() > 0) && !isLayoutRequested() && !childContainer.isLayoutRequested();
	}

	private int limitPage(final int page) {
		return Math.max(0, Math.min(page, getPageCount() - 1));
	}

	private void changePage(final int newPage) {
		final int oldPage = currentPage;
		currentPage = newPage;
		if ((oldPage != newPage) && (onPageChangedListener != null))
			onPageChangedListener.onPageChanged(oldPage, newPage);
	} // changePage

} // class SwipeView

/*
 * Wraps a PopupWindow that covers the anchor's window with an inflated layout: a looping rotation
 * animation, a text label and a linear progress bar. setContentView must be called with a layout
 * resource before show, because preShow throws IllegalStateException while no root view is set.
 * setText must come before setContentView to affect the first label. updateProgress rewrites the
 * label as the text plus a percentage and moves the bar. dismiss swallows any exception thrown by
 * the popup.
 */
package com.blogspot.dordenix.news.commons;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.blogspot.dordenix.news.R;

/**
 * Full-screen popup wait window with a rotating image and a progress bar.
 */

public final class CustomWaitWindow {
	
	private final View   anchor;
	
	private final PopupWindow window;
	
	private View root         = null;
	
	private Drawable background = null;
	
	private String text       = null;
	
	private TextView  pbText  = null;
	
	private ProgressBar pbLinear = null;
		
	
	
	public CustomWaitWindow(final View anchr) {
		anchor = anchr;
		window = new PopupWindow(anchor.getContext());
	}
	
	
	private void preShow() {
		if(root == null) {
			throw new IllegalStateException("Root must not be null!");
		}   		
   		// Without a background set by the caller, an empty BitmapDrawable is used.
   		if (background == null) {
   			window.setBackgroundDrawable(new BitmapDrawable(anchor.getResources()));
   		} else {
   			window.setBackgroundDrawable(background);
   		}
   			
		// The popup fills its parent and takes touches, but is neither focusable nor dismissed by
		// outside touches.
		window.setWidth(LayoutParams.FILL_PARENT);
		window.setHeight(LayoutParams.FILL_PARENT);
		window.setTouchable(true);
		window.setFocusable(false);
		window.setOutsideTouchable(false);
		window.setContentView(root);

	}
	
	public void setBackgroundDrawable(final Drawable bg) {
		   background = bg;
	}
	
	private void setContentView(final View rootView) {
		root = rootView;
		window.setContentView(root);
	}
	
	public void setText(final String txt) {
		text = txt;
	}
	
	public void setContentView(final int layoutResID) {
	    final LayoutInflater inflater = (LayoutInflater) anchor.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	    final View view = inflater.inflate(layoutResID, null);
	    final View progressBarImage = view.findViewById(R.id.pb_rotator_img);
	    pbText = (TextView) view.findViewById(R.id.custom_pb_text);
	    if (text != null) {
	    	pbText.setText(text);
	    } else {
	    	// Without caller text, a fixed default label is shown.
	    	pbText.setText("Please, wait..\nLoading: ");
	    }
	    pbLinear = (ProgressBar) view.findViewById(R.id.pb_line_vis);
	    pbLinear.setProgress(0);
	    final Animation rotation = AnimationUtils.loadAnimation(anchor.getContext(), R.anim.rotate_infinity);
	    rotation.setRepeatCount(Animation.INFINITE);
	    progressBarImage.startAnimation(rotation);
	    setContentView(view);
	}
	
	public void show() {
		preShow();		
		window.setAnimationStyle(R.style.PopupWaitDialog);
		window.showAtLocation(anchor, Gravity.CENTER, 0, 0);     
	}
	
	public void dismiss() {
		try {
			if(window != null ) {
				window.dismiss();	
			}
			
		} catch(Exception ex) {}
		
	}
	
	/**
	 * Example: text "Loading: " and progress 40 give "Loading: 40% ". With no text set, the label
	 * returns to the default and no percentage is shown.
	 */
	public void updateProgress(final int progress) {
		if (text != null) {
	    	pbText.setText(text + progress + "% ");
	    } else {
	    	pbText.setText("Please, wait..\nLoading: ");
	    }
		pbLinear.setProgress(progress);
	}
	
	public boolean isOnScreen() {
		return window.isShowing();
	}
}

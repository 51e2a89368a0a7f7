package com.blogspot.dordenix.news.ctxmenu;

import android.content.DialogInterface;
import android.graphics.drawable.Drawable;

/**
 * One entry of an {@link IconContextMenu}: its id, text, icon and what choosing it does.
 */
public final class IconContextMenuItem {

	final int id;

	final String text;

	final Drawable icon;

	final DialogInterface.OnClickListener listener;

	public IconContextMenuItem(final int id, final String text, final Drawable icon,
			final DialogInterface.OnClickListener listener) {
		this.id = id;
		this.text = text;
		this.icon = icon;
		this.listener = listener;
	}

} // class IconContextMenuItem

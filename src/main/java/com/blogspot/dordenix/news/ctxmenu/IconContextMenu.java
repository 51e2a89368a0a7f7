package com.blogspot.dordenix.news.ctxmenu;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.List;

/**
 * A context menu dialog that lists each item's icon and text.
 */
public final class IconContextMenu {

	/**
	 * Static helpers only; not meant to be instantiated.
	 */
	private IconContextMenu() {
	}

	/**
	 * Builds (does not show) the menu. Choosing an item closes the menu and runs that item's
	 * listener with the item's id.
	 */
	public static Dialog createMenu(final Activity ctx, final String title, final List<IconContextMenuItem> items,
			final Drawable icon) {
		final AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
		builder.setTitle(title);
		builder.setIcon(icon);
		builder.setCancelable(true);
		builder.setAdapter(new ItemsAdapter(builder.getContext(), items), new DialogInterface.OnClickListener() {

			public void onClick(final DialogInterface dialog, final int which) {
				final IconContextMenuItem item = items.get(which);
				dialog.dismiss();
				if (item.listener != null)
					item.listener.onClick(dialog, item.id);
			} // onClick
		});
		return builder.create();
	} // createMenu

	private static final class ItemsAdapter extends BaseAdapter {

		private final LayoutInflater inflater;

		private final List<IconContextMenuItem> items;

		ItemsAdapter(final Context ctx, final List<IconContextMenuItem> items) {
			this.inflater = LayoutInflater.from(ctx);
			this.items = items;
		}

		public int getCount() {
			return items.size();
		}

		public Object getItem(final int position) {
			return items.get(position);
		}

		public long getItemId(final int position) {
			return items.get(position).id;
		}

		public View getView(final int position, final View convertView, final ViewGroup parent) {
			// The dialog's own list row, so the text has the dialog theme's colours.
			final TextView row = (TextView) ((convertView != null) ? convertView :
				inflater.inflate(android.R.layout.select_dialog_item, parent, false));
			final IconContextMenuItem item = items.get(position);
			row.setText(item.text);
			row.setCompoundDrawablesWithIntrinsicBounds(item.icon, null, null, null);
			row.setCompoundDrawablePadding(12);
			return row;
		}

	} // class ItemsAdapter

} // class IconContextMenu

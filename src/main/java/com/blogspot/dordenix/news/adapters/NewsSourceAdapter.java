/*
 * Builds rows for a list of NewsSource entries, each with a header, a name, an enabled checkbox
 * and an icon. It inflates custom_list_row only when no recycled view is given and looks up the
 * child views on every call. The isStdNews flag passed to the constructor chooses between the same
 * icon on every row and a mode with add and close decorations.
 */
package com.blogspot.dordenix.news.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.blogspot.dordenix.news.R;
import com.blogspot.dordenix.news.dto.NewsSource;

import java.util.List;

public final class NewsSourceAdapter extends ArrayAdapter<NewsSource> {
    private final List<NewsSource> items;
    private final Context ctx;
    private final boolean stdNews;

    public NewsSourceAdapter(final Context ctx, final int textViewResourceId, final List<NewsSource> items, final boolean isStdNews) {
        super(ctx, textViewResourceId, items);
        this.items   = items;
        this.ctx     = ctx;
        this.stdNews = isStdNews;
    }

    @Override
    public View getView(final int position, View convertView, final ViewGroup parent) {
        View v = convertView;
        if (v == null) {
            final LayoutInflater vi =
                    (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            v = vi.inflate(R.layout.custom_list_row, null);
        }
        final NewsSource item = items.get(position);
        // The previous item lets Google News rows show their header only once per consecutive run.
        final NewsSource prevItem = (position == 0 ? null : items.get(position-1));
        if (item != null) {
            final TextView textView = (TextView) v.findViewById(R.id.custom_list_row_text);
            final CheckBox enabledChk     = (CheckBox) v.findViewById(R.id.custom_list_row_chkbox);
            final ImageView img     = (ImageView)v.findViewById(R.id.custom_list_icon);
            final TextView headerLink = (TextView) v.findViewById(R.id.id_custom_list_header);
            // For items [G, G, X, G], where G has a news.google. URL, the header shows Google News
            // at 0, is hidden at 1, shows X's URL at 2 and shows Google News again at 3. A null
            // URL always hides the header.
            if(item.getCatUrl() != null) {
                if(item.getCatUrl().toString().contains("news.google.")) {
                    if(prevItem != null && prevItem.getCatUrl() != null && prevItem.getCatUrl().toString().contains("news.google.")) {
                        headerLink.setVisibility(View.GONE);
                    } else {
                        headerLink.setVisibility(View.VISIBLE);
                        headerLink.setBackgroundResource(R.drawable.wizard_bg_gradient);
                        headerLink.setText("Google News");
                    }
                } else {
                    headerLink.setVisibility(View.VISIBLE);
                    headerLink.setText(item.getCatUrl().toString());
                    headerLink.setBackgroundResource(R.drawable.wizard_bg_gradient2);
                }
            } else {
                headerLink.setVisibility(View.GONE);
            }
            textView.setText(item.getCatName());
            if(item.getEnabled()) {
                enabledChk.setChecked(true);
            } else {
                enabledChk.setChecked(false);
            }
            if(this.stdNews) {
                img.setImageDrawable(ctx.getResources().getDrawable(R.drawable.ic_list_news_source));
            } else {
                // Outside standard mode, a category id of -1 marks the add entry, which gets the
                // add icon and a transparent checkbox button. Every other row gets a close-button
                // drawable in place of the checkbox.
                if (item.getCatId() == -1) {
                    img.setImageDrawable(ctx.getResources().getDrawable(android.R.drawable.ic_input_add)); // <-- add
                    enabledChk.setButtonDrawable(R.drawable.transparent);
                } else {
                    enabledChk.setButtonDrawable(R.drawable.btn_close_normal);
                    img.setImageDrawable(ctx.getResources().getDrawable(R.drawable.ic_list_news_source));
                }
            }
        }
        return v;
    }

}

/*
 * Builds the rows of a news list from OfflineFeed items, picking one of four row layouts from the
 * UI theme preference read once in the constructor. getView inflates a row only when no recycled
 * view is given, keeps the row's child views in a ViewHolder stored as the view's tag, and then
 * fills in the star, elapsed time, title, subtitle, source, timestamp and picture from the item at
 * that position. Derived texts and the decoded bitmap are cached on the item itself, so each is
 * computed at most once per item. Tapping the star flips the favorite flag, writes the item to
 * NewsDatabase and asks the MainScreen to refresh its favorites.
 */
package com.blogspot.dordenix.news.adapters;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.BitmapFactory;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.blogspot.dordenix.news.App;
import com.blogspot.dordenix.news.MainScreen;
import com.blogspot.dordenix.news.R;
import com.blogspot.dordenix.news.commons.Prefs;
import com.blogspot.dordenix.news.commons.Strings;
import com.blogspot.dordenix.news.database.NewsDatabase;
import com.blogspot.dordenix.news.dto.OfflineFeed;
import com.blogspot.dordenix.news.enums.Pref;
import com.blogspot.dordenix.news.enums.UIStyle;

import java.util.Calendar;
import java.util.List;

public final class NewsAdapter extends ArrayAdapter<OfflineFeed> {

    /**
     * The same list given to the ArrayAdapter constructor; getView reads each row's item from it
     * by position.
     */
    private final List<OfflineFeed> items;
    /**
     * Replaced in the constructor by the UI_THEME preference, so a theme change only affects rows
     * of a newly created adapter.
     */
    private UIStyle uiTheme = UIStyle.CLASSIC_WHITE;

    public NewsAdapter(final MainScreen ctx, final int textViewResourceId, final List<OfflineFeed> items) {
        super(ctx, textViewResourceId, items);
        this.items = items;
        this.ctx   = ctx;
        this.uiTheme  = UIStyle.fromValue(
                Prefs.readString(Pref.UI_THEME, ctx.getApplicationContext()));
    }

    /**
     * Holds a row's child views so a recycled row skips findViewById. newsSubTitle stays a plain
     * View and is null-checked before use, because findViewById returns null when the inflated
     * layout has no id_news_header_sub.
     */
    public static class ViewHolder {
        TextView newsTimeAgo = null;
        TextView newsTitle   = null;
        View  newsSubTitle   = null;
        TextView newsSource  = null;
        TextView newsRealTime= null;
        ImageView newsPic    = null;
        ImageView rateStarPic= null;
    };

    /**
     * Used for the inflater, resources, the App instance and refreshFavs, so it has to be a
     * MainScreen rather than any Context.
     */
    final MainScreen ctx;

    @Override
    public View getView(final int position, View convertView, final ViewGroup parent) {
        View v         = convertView;
        ViewHolder vh  = null;
        if (v == null) {
            final LayoutInflater vi =
                    (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // CLASSIC_BLACK, ANDROID_ICS and NEWSPAPER each have their own row layout; every other
            // theme falls back to news_item.
            v = vi.inflate(uiTheme == UIStyle.CLASSIC_BLACK ? R.layout.news_item_black : uiTheme == UIStyle.ANDROID_ICS ? R.layout.news_item_ics : uiTheme == UIStyle.NEWSPAPER ? R.layout.newspaper_item : R.layout.news_item, null);

            vh = new ViewHolder();
            vh.newsTimeAgo = (TextView)v.findViewById(R.id.id_news_time_ago);
            vh.newsTitle   = (TextView)v.findViewById(R.id.id_news_header);
            vh.newsSubTitle= v.findViewById(R.id.id_news_header_sub);
            vh.newsSource  = (TextView)v.findViewById(R.id.id_news_source);
            vh.newsRealTime= (TextView)v.findViewById(R.id.id_news_real_time);
            vh.newsPic     = (ImageView)v.findViewById(R.id.news_pic);
            vh.rateStarPic = (ImageView)v.findViewById(R.id.rate_star);
            // The tag ties the holder to the view, so the else branch can reuse it when the list
            // hands this view back.
            v.setTag(vh);
        } else {
            vh = (ViewHolder)v.getTag();
        }
        final OfflineFeed item = items.get(position);
        if (item != null) {

        //set star state
        if(item.isFavorite() && item.getFeedId() != null) {
            vh.rateStarPic.setImageResource(android.R.drawable.star_big_on);
        } else {
            vh.rateStarPic.setImageResource(android.R.drawable.star_big_off);
        }
        final ViewHolder finalVh = vh;
        // A new listener is set on every bind, so a recycled row's star always acts on the item it
        // now shows, not the one it was first built for.
        vh.rateStarPic.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // Unfavoriting works without a feed id, but both setting a favorite and saving
                // need one; with no id only the in-memory flag changes.
                if(item.isFavorite()) {
                    finalVh.rateStarPic.setImageResource(android.R.drawable.star_big_off);
                    item.setFavorite(false);
                } else if(item.getFeedId() != null) {
                    finalVh.rateStarPic.setImageResource(android.R.drawable.star_big_on);
                    item.setFavorite(true);
                }
                if(item.getFeedId() != null) {
                    final App gApp = (App)ctx.getApplication();
                    // Writes are serialized on the NewsDatabase class. The transaction is ended
                    // and the database closed in finally even if putOfflineFeed throws, while
                    // refreshFavs below runs only after a normal return.
                    synchronized (NewsDatabase.class) {
                        final NewsDatabase db = gApp.getNewsDatabase();
                        final SQLiteDatabase database = db.getDatabase();
                        database.beginTransaction();
                        try {
                            db.putOfflineFeed(item);
                            database.setTransactionSuccessful();
                        } finally {
                            database.endTransaction();
                            db.close();
                        }
                    }
                    ctx.refreshFavs();
                }
            }
        });

        //show time ago:

        final long diffTime = System.currentTimeMillis() - item.getOriginalFeedTime().getTime();
        // Elapsed time uses one unit: under an hour gives whole minutes, under a day gives whole
        // hours, otherwise whole days, each followed by a suffix that Strings.getResIdByNum picks
        // from the unit and the count. For example 5,400,000 ms (90 minutes) fails the first test
        // and shows 1 in hours, and 150,000 ms shows 2 in minutes. Division truncates, so anything
        // under a minute shows 0.
        if(diffTime < 1000 * 60 * 60) {
            vh.newsTimeAgo.setText(String.valueOf(diffTime / 60 / 1000) + ctx.getResources().getString(Strings.getResIdByNum(Calendar.MINUTE, (diffTime / 60 / 1000))));
        } else if(diffTime < 1000 * 60 * 60 * 24) {
            vh.newsTimeAgo.setText(String.valueOf(diffTime / 60 / 60 / 1000) + ctx.getResources().getString(Strings.getResIdByNum(Calendar.HOUR_OF_DAY, (diffTime / 60 / 60 / 1000))));
        } else {
            vh.newsTimeAgo.setText(String.valueOf(diffTime / 24 / 60 / 60 / 1000) + ctx.getResources().getString(Strings.getResIdByNum(Calendar.DAY_OF_YEAR, (diffTime / 24 / 60 / 60 / 1000))));
        }

        // Title, source and formatted time are derived once and stored on the item, so later binds
        // of the same item skip the parsing.
        if(item.getCachedTitle() == null)
            item.setCachedTitle(item.getParsedTitle());
        vh.newsTitle.setText(item.getCachedTitle());

        if (vh.newsSubTitle != null && item.getFeedText() != null) {
            if(item.getCachedSubtitle() == null) {
                // Renaming img tags keeps Html.fromHtml below from treating them as images. The
                // block then keeps only the text from after the second </b> through the last ...,
                // inclusive, and only when that range is non-empty. Example: in
                // <b>A</b>x<b>B</b>Hi...z the first </b> is at 4, the search from 9 finds the
                // second at 13, the ellipsis is at 19, and substring(17, 22) gives Hi....
                String txt = item.getFeedText().replaceAll("<img", "<ggg");
                int idxB = txt.indexOf("</b>");
                if(idxB != -1) {
                    int idxB2 = txt.indexOf("</b>", idxB + 5);
                    if(idxB2 != -1) {
                        int ellipsisIdx = txt.lastIndexOf("...");
                        if(ellipsisIdx != -1) {
                            int length = txt.length();
                            if( (idxB2 + 4 < length) && (ellipsisIdx + 3 <= length) && ((idxB2+4) < (ellipsisIdx + 3) )) {
                                txt = txt.substring(idxB2 + 4, ellipsisIdx + 3);
                            }
                        }
                    }
                }

                //remove any clickable data:
                boolean restart = true;
                // Each pass removes one anchor: a complete <a ... </a> span is cut out, an
                // unclosed <a cuts off the rest of the text, and when the text has no <a,
                // everything up to and including the first </a> is dropped. The loop ends once
                // neither marker is found.
                while (restart) {
                    restart = false;
                    int linkStart = txt.indexOf("<a ");
                    // When there is no "<a ", linkStart is -1 and the search starts at index 2.
                    int linkEnd   = txt.indexOf("</a>", linkStart + 3);
                    if( (linkStart != -1) && (linkEnd != -1)) {
                        txt = txt.substring(0, linkStart) + txt.substring(linkEnd + 4);
                        restart = true;
                        continue;
                    } else if ( (linkStart != -1) && (linkEnd == -1)) {
                        //end of sub-title
                        txt = txt.substring(0, linkStart);
                        restart = true;
                        continue;
                    } else if ( (linkStart == -1) && (linkEnd != -1)) {
                        //begin of sub-title
                        txt = txt.substring(linkEnd + 4);
                        restart = true;
                        continue;
                    }
                }
                // Everything from the first <nobr onward is dropped.
                int nobrIdx =  txt.indexOf("<nobr");
                if(nobrIdx != -1) {
                    txt = txt.substring(0, nobrIdx);
                }

                // 24 is the length of the marker string, so only the text after it is kept.
                int fontEndIdx = txt.indexOf("</font></b></font><br />");
                if(fontEndIdx != -1) {
                    txt = txt.substring(fontEndIdx + 24);
                }

                // Line-break tags are removed before conversion to plain text, and the result is
                // cached on the item with .. appended.
                final String s = Html.fromHtml(txt.replaceAll("<br />", "")).toString();
                item.setCachedSubtitle(s + "..");
            }
            ((TextView)vh.newsSubTitle).setText(item.getCachedSubtitle());
        } else if (vh.newsSubTitle != null) {
            ((TextView)vh.newsSubTitle).setText(" ");
        }

        if(item.getCachedSource() == null)
            item.setCachedSource(item.getParsedSource());
        vh.newsSource.setText(item.getCachedSource());
        if(item.getCachedFeedTime() == null) {
            item.setCachedFeedTime(Strings.formatDateMmDdHhMm(item.getOriginalFeedTime()));
        }
        vh.newsRealTime.setText(item.getCachedFeedTime());
        // The picture is decoded once with purgeable, input-shareable options and cached on the
        // item. A row whose item has no picture clears and hides the ImageView, so a recycled row
        // does not keep the previous item's image.
        if (item.getFeedPic() != null) {
            if(item.getCachedBitmap() == null) {
                final BitmapFactory.Options opt = new BitmapFactory.Options();
                opt.inPurgeable = true;
                opt.inInputShareable = true;
                opt.inDither = false;
                item.setCachedBitmap(BitmapFactory.decodeByteArray(item.getFeedPic(), 0, item.getFeedPic().length, opt));
            }
            vh.newsPic.setImageBitmap(item.getCachedBitmap());
            vh.newsPic.setVisibility(View.VISIBLE);
        } else {
            vh.newsPic.setImageBitmap(null);
            vh.newsPic.setVisibility(View.GONE);
        }
        }
        return v;
    }

}

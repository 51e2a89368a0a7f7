/*
 * Draws the home-screen news widgets. For each widget id it picks a random stored feed item, that
 * item's news source and a random weather entry from NewsDatabase. It then builds RemoteViews that
 * show either the news, with an optional weather row, an age label, cleaned text and a picture, or
 * a placeholder. The two size subclasses share all of this code, and onReceive sends the custom
 * UPDATE_NEWS_WIDGET action to onUpdate only for the ids of the receiving subclass. Database reads
 * happen under a lock on NewsDatabase.class, the same lock StartupActivity takes while it seeds
 * data.
 */
package com.blogspot.dordenix.news;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.preference.PreferenceManager;
import android.text.Html;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;

import com.blogspot.dordenix.news.commons.Images;
import com.blogspot.dordenix.news.commons.Prefs;
import com.blogspot.dordenix.news.commons.Scheduler;
import com.blogspot.dordenix.news.commons.Strings;
import com.blogspot.dordenix.news.database.NewsDatabase;
import com.blogspot.dordenix.news.dto.NewsSource;
import com.blogspot.dordenix.news.dto.OfflineFeed;
import com.blogspot.dordenix.news.dto.WeatherItem;
import com.blogspot.dordenix.news.enums.Pref;
import com.blogspot.dordenix.news.enums.UIStyle;
import com.blogspot.dordenix.news.tasks.WidgetUpdater;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class NewsWidget extends AppWidgetProvider {

  /**
   * Custom broadcast action that forces a redraw; it is also the action of the intent fired when
   * the news picture is tapped.
   */
  public static final String UPDATE_NEWS_WIDGET = "com.blogspot.dordenix.news.UPDATE_NEWS_WIDGET";

  @Override
  public void onReceive(Context context, Intent intent) {
    // Only the custom action is handled here; every other intent, including the framework's own
    // widget broadcasts, goes to the base class, which dispatches to onUpdate, onEnabled and the
    // rest.
    if (intent.getAction() != null && intent.getAction().equalsIgnoreCase(UPDATE_NEWS_WIDGET)) {
      AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
      int[] appWidgetIds4x1 = appWidgetManager.getAppWidgetIds(new ComponentName(context, NewsWidget4x1.class));
      int[] appWidgetIds4x2 = appWidgetManager.getAppWidgetIds(new ComponentName(context, NewsWidget4x2.class));
      // Both id sets are looked up, but the instanceof checks make a NewsWidget4x1 receiver redraw
      // only 4x1 ids and a NewsWidget4x2 receiver only 4x2 ids.
      if (appWidgetIds4x1 != null && appWidgetIds4x1.length > 0 && this instanceof NewsWidget4x1) {
        onUpdate(context, appWidgetManager, appWidgetIds4x1);
      }
      if (appWidgetIds4x2 != null && appWidgetIds4x2.length > 0 && this instanceof NewsWidget4x2) {
        onUpdate(context, appWidgetManager, appWidgetIds4x2);
      }
    } else {
      super.onReceive(context, intent);
    }
  }

  @Override
  public synchronized void onUpdate(final Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
    // This path returns without scheduling a further update, unlike the success and failure paths
    // below.
    if (appWidgetIds == null || appWidgetIds.length == 0) {
      super.onUpdate(context, appWidgetManager, appWidgetIds);
      return;
    }
    final int N = appWidgetIds.length;
    // The three lists are filled in step with one entry per widget index, null where nothing was
    // found, so entry i belongs to appWidgetIds[i] in the drawing loop.
    List<NewsSource> rndTheme = new ArrayList<NewsSource>(N);
    List<OfflineFeed> rndFeed = new ArrayList<OfflineFeed>(N);
    List<WeatherItem> rndWeather = new ArrayList<WeatherItem>(N);

    // Class-level lock also taken by StartupActivity's seeding, so these reads do not interleave
    // with those writes.
    synchronized (NewsDatabase.class) {
      NewsDatabase database = null;
      try {
        database = new NewsDatabase(null, context);
        // get random theme and feed
        for (int i = 0; i < N; i++) {
          // Each widget gets its own random pick, so two widgets can show different items; a feed
          // whose category has no matching source is stored as null, the same as no feed.
          OfflineFeed tmpFeed = database.getRandomFeed();
          if (tmpFeed != null) {
            NewsSource tmpTheme = database.getNewsSourceByCatId(tmpFeed.getCatId());
            if (tmpTheme != null) {
              rndFeed.add(tmpFeed);
              rndTheme.add(tmpTheme);
            } else {
              rndFeed.add(null);
              rndTheme.add(null);
            }
          } else {
            rndFeed.add(null);
            rndTheme.add(null);
          }
          // get random weather
          WeatherItem tmpWeather = database.getRandomWeather();
          if (tmpWeather != null) {
            rndWeather.add(tmpWeather);
          } else {
            rndWeather.add(null);
          }
        }
        // Closed here on success; if any step above throws, the catch closes it instead.
        database.close();
      } catch (Exception e) {
        // On any database failure the database is closed and no widget is redrawn; the next
        // update is still scheduled.
        Log.e("AI_NEWS", "Widget update failed", e);
        if (database != null) {
          database.close();
        }
        Scheduler.scheduleWidgetUpdate(context);
        super.onUpdate(context, appWidgetManager, appWidgetIds);
        return;
      }
    }
    // load widget preferences
    UIStyle widgetStyle = UIStyle.fromValue(Prefs.readString(Pref.WIDGET_THEME, context.getApplicationContext()));
    // Opacity is stored as text with a trailing percent sign and defaults to "100%"; dropping the
    // last character and parsing gives the number, e.g. "75%" becomes 75, which the theme maps to
    // a background layout.
    String strOpacity = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext())
        .getString(Pref.WIDGET_OPACITY.getValue(), "100%");
    int widgetOpacity = Integer.valueOf(strOpacity.substring(0, strOpacity.length() - 1));

    final int bgLayout = widgetStyle.getLayoutId(widgetOpacity);

    boolean disableWeatherSet = Prefs.readBoolean(Pref.DISABLE_WEATHER, context);
    // For every widget
    for (int i = 0; i < N; i++) {
      final boolean hasNews;
      // A widget shows news only when both the feed item and its source were found; weather also
      // needs the user not to have disabled it.
      if (rndFeed.get(i) == null || rndTheme.get(i) == null) {
        hasNews = false;
      } else {
        hasNews = true;
      }
      final boolean hasWeather;
      if (disableWeatherSet || rndWeather.get(i) == null) {
        hasWeather = false;
      } else {
        hasWeather = true;
      }
      final int appWidgetId = appWidgetIds[i];
      Intent mainScr = new Intent(context, StartupActivity.class);
      mainScr.putExtra("updateWidget", true);
      // The widget id is the request code, so each widget keeps its own PendingIntent; with
      // several widgets FLAG_UPDATE_CURRENT replaces the extras of an existing one, while a single
      // widget cancels and recreates it.
      final PendingIntent mainScreenIntent = PendingIntent.getActivity(context, appWidgetId, mainScr,
          N > 1 ? PendingIntent.FLAG_UPDATE_CURRENT : PendingIntent.FLAG_CANCEL_CURRENT);
      final RemoteViews views = new RemoteViews(context.getPackageName(), bgLayout);
      // The placeholder opens the startup flow, which ends by sending a widget update broadcast.
      views.setOnClickPendingIntent(R.id.has_not_news_id, mainScreenIntent);
      // weather
      if (hasWeather && hasNews) {
        views.setViewVisibility(R.id.weather_layout, View.VISIBLE);
        // While the weather row is shown the headline is pinned to exactly two lines; every other
        // news case pins it to three.
        views.setInt(R.id.id_news_header, "setMaxLines", 2);
        views.setInt(R.id.id_news_header, "setMinLines", 2);
        views.setInt(R.id.id_news_header, "setLines", 2);
        // The weather text needs temperature, condition and place all present; if any is missing,
        // the row is hidden again and the headline returns to three lines.
        if (rndWeather.get(i).getNowTemp() != null && rndWeather.get(i).getNowCondition() != null
            && rndWeather.get(i).getPlaceFullName() != null) {
          // Non-negative temperatures get an explicit plus sign: "5" renders as "+5, condition -
          // place", while "-3" keeps its own sign.
          views.setViewVisibility(R.id.weather_text, View.VISIBLE);
          // set temprature
          views.setTextViewText(
              R.id.weather_text,
              (rndWeather.get(i).getNowTemp().startsWith("-") ? rndWeather.get(i).getNowTemp() : "+"
                  + rndWeather.get(i).getNowTemp()) + ", " + rndWeather.get(i).getNowCondition() + " - "
                  + rndWeather.get(i).getPlaceFullName());
          // A missing icon is made invisible rather than gone, so it still holds its space in the
          // row.
          if (rndWeather.get(i).getFeedPic() == null) {
            views.setViewVisibility(R.id.weather_image, View.INVISIBLE);
          } else {
            views.setViewVisibility(R.id.weather_image, View.VISIBLE);
            views.setImageViewBitmap(R.id.weather_image,
                BitmapFactory.decodeByteArray(rndWeather.get(i).getFeedPic(), 0, rndWeather.get(i).getFeedPic().length));
          }
        } else {
          views.setViewVisibility(R.id.weather_layout, View.GONE);
          views.setInt(R.id.id_news_header, "setMaxLines", 3);
          views.setInt(R.id.id_news_header, "setMinLines", 3);
          views.setInt(R.id.id_news_header, "setLines", 3);
        }
      } else if (hasNews) {
        // all for news
        views.setViewVisibility(R.id.weather_layout, View.GONE);
        views.setInt(R.id.id_news_header, "setMaxLines", 3);
        views.setInt(R.id.id_news_header, "setMinLines", 3);
        views.setInt(R.id.id_news_header, "setLines", 3);
      } else {
        // Without news the weather row is hidden even when weather exists, since only the
        // placeholder is shown.
        views.setViewVisibility(R.id.weather_layout, View.GONE);
      }

      if (!hasNews) {
        // hide info about news
        views.setViewVisibility(R.id.has_not_news_id, View.VISIBLE);
        views.setViewVisibility(R.id.has_news_id, View.GONE);
      } else {
        // prepare intent for startup app and reading current news or next
        Intent newsScr = new Intent(context, NewsReadActivity.class);
        newsScr.putExtra("url", rndFeed.get(i).getFeedSourceUrl().toString());
        // The reader receives the full offline text when one was stored, otherwise the feed
        // summary.
        if (rndFeed.get(i).getFullOfflineTxt() == null) {
          newsScr.putExtra("offileTxt", rndFeed.get(i).getFeedText());
        } else {
          newsScr.putExtra("offileTxt", rndFeed.get(i).getFullOfflineTxt());
        }
        final boolean isCustom;
        // A source counts as custom when its URL exists and does not start with the Google News
        // prefix; StartupActivity.buildFeed generates URLs with that prefix for sources without
        // their own address.
        if (rndTheme.get(i).getCatUrl() != null && !rndTheme.get(i).getCatUrl().toString().startsWith("http://news.google.com")) {
          isCustom = true;
        } else {
          isCustom = false;
        }
        newsScr.putExtra("customFeed", isCustom);
        newsScr.putExtra("title", rndFeed.get(i).getParsedTitle());
        newsScr.putExtra("catName", rndTheme.get(i).getCatName());
        newsScr.putExtra("updateWidget", true);
        // Same request code as the placeholder intent but a different target activity, so the two
        // stay separate PendingIntents.
        final PendingIntent newsScreenIntent = PendingIntent.getActivity(context, appWidgetId, newsScr,
            N > 1 ? PendingIntent.FLAG_UPDATE_CURRENT : PendingIntent.FLAG_CANCEL_CURRENT);
        views.setOnClickPendingIntent(R.id.has_news_id, newsScreenIntent);
        // hide info about buffered refreshing
        views.setViewVisibility(R.id.has_not_news_id, View.GONE);
        views.setViewVisibility(R.id.has_news_id, View.VISIBLE);
        // update views, set news category
        views.setTextViewText(R.id.id_news_theme, rndTheme.get(i).getCatName());
        // compute/format/set news time
        long diffTime = (System.currentTimeMillis() - rndFeed.get(i).getOriginalFeedTime().getTime());
        if (diffTime < DateUtils.HOUR_IN_MILLIS) {
          views.setTextViewText(R.id.id_news_time_ago, String.valueOf(diffTime / 60L / 1000L)
              + context.getResources().getString(Strings.getResIdByNum(Calendar.MINUTE, diffTime / 60L / 1000L)));
        } else if (diffTime < DateUtils.DAY_IN_MILLIS) {
          views.setTextViewText(
              R.id.id_news_time_ago,
              String.valueOf(diffTime / 60L / 60L / 1000L)
                  + context.getResources().getString(
                      Strings.getResIdByNum(Calendar.HOUR_OF_DAY, diffTime / 60L / 60L / 1000L)));
        } else {
          views.setTextViewText(
              R.id.id_news_time_ago,
              String.valueOf(diffTime / 24L / 60L / 60L / 1000L)
                  + context.getResources()
                      .getString(
                          Strings.getResIdByNum(Calendar.DAY_OF_YEAR,
                              diffTime / 24L / 60L / 60L / 1000L)));
        }
        // set news header title
        views.setTextViewText(R.id.id_news_header, rndFeed.get(i).getParsedTitle());
        // set news text
        if (rndFeed.get(i).getFeedText() != null) {
          // Image tags are renamed so that Html.fromHtml below no longer reads them as images.
          String fullTxt = rndFeed.get(i).getFeedText().replaceAll("<img", "<ggg");
          // With two "</b>" markers and a later "...", the text is cut to the part after the
          // second marker through the last "..." inclusive, e.g. "<b>a</b><b>b</b> text..."
          // becomes " text...".
          int startTitle = fullTxt.indexOf("</b>");
          if (startTitle != -1) {
            int endTitle = fullTxt.indexOf("</b>", startTitle + 5);
            if (endTitle != -1) {
              int trimStart = fullTxt.lastIndexOf("...");
              if (trimStart != -1 && fullTxt.length() > endTitle + 4 && fullTxt.length() >= trimStart + 3 && endTitle + 4 < trimStart + 3) {
                fullTxt = fullTxt.substring(endTitle + 4, trimStart + 3);
              }
            }
          }
          boolean needFurtherClean = true;
          // Each pass removes one anchor: a complete "<a ...</a>" span is cut out, an unclosed "<a
          // " cuts off the rest, and a stray "</a>" drops everything up to and including it; every
          // pass shortens the text, and the loop stops once neither marker is found.
          while (needFurtherClean) {
            needFurtherClean = false;
            int lostUrlIndex = fullTxt.indexOf("<a ");
            int lostUrlEndIndex = fullTxt.indexOf("</a>", lostUrlIndex + 3);
            if (lostUrlIndex != -1 && lostUrlEndIndex != -1) {
              fullTxt = fullTxt.substring(0, lostUrlIndex) + fullTxt.substring(lostUrlEndIndex + 4);
              needFurtherClean = true;
            } else if (lostUrlIndex != -1 && lostUrlEndIndex == -1) {
              fullTxt = fullTxt.substring(0, lostUrlIndex);
              needFurtherClean = true;
            } else if (lostUrlIndex == -1 && lostUrlEndIndex != -1) {
              fullTxt = fullTxt.substring(lostUrlEndIndex + 4);
              needFurtherClean = true;
            }
          }
          // Everything from "<nobr" on is dropped; after that, only the text following the
          // 24-character "</font></b></font><br />" marker is kept, when that marker is present.
          int nobrIdx = fullTxt.indexOf("<nobr");
          if (nobrIdx != -1) {
            fullTxt = fullTxt.substring(0, nobrIdx);
          }
          int fontEndIdx = fullTxt.indexOf("</font></b></font><br />");
          if (fontEndIdx != -1) {
            fullTxt = fullTxt.substring(fontEndIdx + 24);
          }
          // Line-break tags are removed before parsing, so the markup flattens to one run of plain
          // text, to which ".." is appended.
          String displayTxt = Html.fromHtml(fullTxt.replaceAll("<br />", "")).toString();
          views.setTextViewText(R.id.id_news_header_xlarge, new StringBuilder().append(displayTxt != null ? displayTxt : "").append("..")
              .toString());
        }
        // set news pic
        if (rndFeed.get(i).getFeedPic() != null) {
          views.setImageViewBitmap(R.id.news_pic,
              BitmapFactory.decodeByteArray(rndFeed.get(i).getFeedPic(), 0, rndFeed.get(i).getFeedPic().length));
          views.setViewVisibility(R.id.news_pic, View.VISIBLE);
        } else {
          // Without a feed picture a bundled image is shown, turned grey for the NEWSPAPER style.
          views.setImageViewBitmap(
              R.id.news_pic,
              widgetStyle == UIStyle.NEWSPAPER ? Images.toGreyScale(BitmapFactory.decodeResource(context.getResources(),
                  R.drawable.hello_droid)) : BitmapFactory.decodeResource(context.getResources(), R.drawable.hello_droid));
          views.setViewVisibility(R.id.news_pic, View.VISIBLE);
        }
        // set broadcast update receiver
        Intent widgetUpdateIntent = new Intent(context, WidgetUpdater.class);
        widgetUpdateIntent.setAction(UPDATE_NEWS_WIDGET);
        final PendingIntent refreshIntent = PendingIntent.getBroadcast(context, appWidgetId, widgetUpdateIntent,
            N > 1 ? PendingIntent.FLAG_UPDATE_CURRENT : PendingIntent.FLAG_CANCEL_CURRENT);
        views.setOnClickPendingIntent(R.id.news_pic, refreshIntent);
      }
      // update widget
      if (appWidgetManager != null) {
        appWidgetManager.updateAppWidget(appWidgetId, views);
      }
    }
    // schedule next update
    Scheduler.scheduleWidgetUpdate(context);
    super.onUpdate(context, appWidgetManager, appWidgetIds);
  }

  @Override
  public void onEnabled(Context context) {
    // Runs when the first widget of this provider is placed and starts the scheduled update cycle;
    // onDisabled and onDeleted only log and defer to the base class.
    Log.d("AI_NEWS", "First widget installed.. Autoupdate started in background for every 15secs.");
    Scheduler.scheduleWidgetUpdate(context);
    super.onEnabled(context);
  }

  @Override
  public void onDisabled(Context context) {
    Log.d("AI_NEWS", "Last widget removed..");
    super.onDisabled(context);
  }

  @Override
  public void onDeleted(Context context, int[] appWidgetIds) {
    Log.d("AI_NEWS", "onDeleted()");
    super.onDeleted(context, appWidgetIds);
  }

}

/*
 * Exercises both home-screen widget sizes through Robolectric's AppWidgetManager shadow, which
 * builds each provider and hands back the view it drew. Tests seed the database with one topic,
 * one offline item with a picture and one weather reading, and set the widget style and opacity
 * preferences. They then read texts, visibilities, background and picture off the drawn views, and
 * click them to check the started activity or sent broadcast. The widget alarm's debounce time is
 * a static on Scheduler, so each test resets it first. The update test resets it again after
 * placing its widgets, so that its broadcast falls outside the debounce.
 */
package com.blogspot.dordenix.news;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.blogspot.dordenix.news.commons.Scheduler;
import com.blogspot.dordenix.news.commons.Strings;
import com.blogspot.dordenix.news.database.NewsDatabase;
import com.blogspot.dordenix.news.dto.NewsSource;
import com.blogspot.dordenix.news.dto.OfflineFeed;
import com.blogspot.dordenix.news.dto.WeatherItem;
import com.blogspot.dordenix.news.enums.Pref;
import com.blogspot.dordenix.news.enums.UIStyle;
import com.blogspot.dordenix.news.tasks.WidgetUpdater;

import java.io.ByteArrayOutputStream;
import java.net.URL;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.util.ReflectionHelpers;

/** The home-screen widgets, placed on Robolectric's widget host. */
@RunWith(RobolectricTestRunner.class)
public class NewsWidgetTest {

    /**
     * Two hours in milliseconds: 2 × 60 × 60 × 1000 = 7,200,000. The stored item's time is set
     * this far back, plus one minute, so the widget reports an age of two hours.
     */
    private static final long TWO_HOURS = 2 * 60 * 60 * 1000L;

    /**
     * Robolectric's application for this test; the database, preferences and shadows used below
     * all hang off it.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private ShadowAppWidgetManager host;

    @Before
    public void freshProcess() {
        // createWidget on this shadow instantiates the provider class and runs its update, and
        // getViewFor returns the view it drew, so the assertions read real widget content.
        host = shadowOf(AppWidgetManager.getInstance(app));
        // The widget alarm's 4 s debounce is a static: start each test as a fresh process would.
        ReflectionHelpers.setStaticField(Scheduler.class, "widgetTime", 0L);
    }

    /**
     * Encodes a blank bitmap of the given size as a lossless PNG. The distinct sizes (7×5 for the
     * item, 3×3 for weather) let the test tell which stored picture reached the news image.
     */
    private static byte[] picture(final int width, final int height) {
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }

    /**
     * Writes through its own NewsDatabase and closes it before any widget is drawn. The source
     * must be put first, because its generated id becomes the feed's category.
     */
    private void storeItemAndWeather() throws Exception {
        final NewsDatabase db = new NewsDatabase(null, app);
        db.putNewsSource(new NewsSource(null, "Science", new URL("http://news.google.com/news?topic=snc"), true, false), false);
        Long catId = null;
        // The generated id is only known after the insert, so it is found by scanning for the
        // name; if no row matches, catId stays null.
        for (final NewsSource source : db.getAllNewsList()) {
            if ("Science".equals(source.getCatName())) {
                catId = source.getCatId();
            }
        }
        final long now = System.currentTimeMillis();
        // The title joins headline and source with " - ", and the description carries two bold
        // runs (source, then headline) before the body. The second date is two hours and one
        // minute before now, which gives the expected age text.
        db.putOfflineFeed(new OfflineFeed(catId, "Comet seen tonight - Daily Star", null, picture(7, 5),
                new URL("http://news.google.com/news/comet"), "<b>Daily Star</b><b>Comet seen tonight</b>A bright comet is visible...", new Date(now),
                new Date(now - TWO_HOURS - 60000L), null, false));
        // The weather reading drawn under the item; its temperature, condition and place make up
        // the expected "+21, Sunny - Oslo, Norway".
        final WeatherItem weather = new WeatherItem();
        weather.setNowTemp("21");
        weather.setNowCondition("Sunny");
        weather.setPlaceFullName("Oslo, Norway");
        weather.setFeedPic(picture(3, 3));
        db.putWeather(weather);
        db.close();
    }

    /**
     * Reads a TextView's text by id; a ClassCastException here means the id names a view that is
     * not a TextView.
     */
    private static String text(final View widget, final int id) {
        return ((TextView) widget.findViewById(id)).getText().toString();
    }

    @Test
    public void placedWidgetsShowAStoredItemAndWeatherInTheChosenStyle() throws Exception {
        storeItemAndWeather();
        // commit, unlike apply, writes synchronously, so the providers see the style and the 40%
        // opacity when createWidget draws them below.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString(Pref.WIDGET_THEME.getValue(), UIStyle.NEWSPAPER.getValue())
                .putString(Pref.WIDGET_OPACITY.getValue(), "40%").commit();
        // Expected age text: the count 2 followed by the string Strings picks for two units of
        // HOUR_OF_DAY. The item is 2 h 1 min old, so this is "2" plus that suffix.
        final String age = "2" + app.getString(Strings.getResIdByNum(Calendar.HOUR_OF_DAY, 2));
        // Both sizes use the same layout and must pass the same checks.
        for (final int id : new int[] {host.createWidget(NewsWidget4x1.class, R.layout.alt_news_widget),
                host.createWidget(NewsWidget4x2.class, R.layout.alt_news_widget)}) {
            final View widget = host.getViewFor(id);
            // The alpha byte 0x66 is 102, which is 40% of 255 (0.4 × 255 = 102), matching the
            // opacity preference.
            assertEquals(0x66F2EBD9, ((ColorDrawable) widget.getBackground()).getColor());
            assertEquals(View.VISIBLE, widget.findViewById(R.id.has_news_id).getVisibility());
            assertEquals(View.GONE, widget.findViewById(R.id.has_not_news_id).getVisibility());
            // The theme text is the category name. The header is the second bold run of the
            // description, not the title with its source suffix.
            assertEquals("Science", text(widget, R.id.id_news_theme));
            assertEquals(age, text(widget, R.id.id_news_time_ago));
            assertEquals("Comet seen tonight", text(widget, R.id.id_news_header));
            // The body is the text after the bold runs, shown with five dots where the stored text
            // has three.
            assertEquals("A bright comet is visible.....", text(widget, R.id.id_news_header_xlarge));
            // The news picture must be the 7×5 item image, not the 3×3 weather icon.
            final Bitmap pic = ((BitmapDrawable) ((ImageView) widget.findViewById(R.id.news_pic)).getDrawable()).getBitmap();
            assertEquals(7, pic.getWidth());
            assertEquals(5, pic.getHeight());
            assertEquals(View.VISIBLE, widget.findViewById(R.id.weather_layout).getVisibility());
            assertEquals("+21, Sunny - Oslo, Norway", text(widget, R.id.weather_text));

            // Tapping the item area opens the reader at the item's link, which is passed in the
            // "url" extra.
            widget.findViewById(R.id.has_news_id).performClick();
            final Intent read = shadowOf(app).getNextStartedActivity();
            assertEquals(NewsReadActivity.class.getName(), read.getComponent().getClassName());
            assertEquals("http://news.google.com/news/comet", read.getStringExtra("url"));
            // Tapping the picture sends a broadcast to WidgetUpdater; only the most recent
            // broadcast is checked.
            widget.findViewById(R.id.news_pic).performClick();
            final List<Intent> sent = shadowOf(app).getBroadcastIntents();
            assertEquals(WidgetUpdater.class.getName(), sent.get(sent.size() - 1).getComponent().getClassName());
        }
    }

    @Test
    public void withoutStoredNewsTheWidgetShowsTheNoNewsText() {
        // With an empty database, the no-news text replaces the item area and the weather row is
        // hidden.
        final View widget = host.getViewFor(host.createWidget(NewsWidget4x2.class, R.layout.alt_news_widget));
        assertEquals(View.VISIBLE, widget.findViewById(R.id.has_not_news_id).getVisibility());
        assertEquals(app.getString(R.string.noNews), text(widget, R.id.has_not_news_id));
        assertEquals(View.GONE, widget.findViewById(R.id.has_news_id).getVisibility());
        assertEquals(View.GONE, widget.findViewById(R.id.weather_layout).getVisibility());
    }

    @Test
    public void updateBroadcastRedrawsOnlyItsOwnSizeAndSchedulesTheNextRedraw() throws Exception {
        // Both widgets are placed before anything is stored, so both first draw the no-news state.
        final int small = host.createWidget(NewsWidget4x1.class, R.layout.alt_news_widget);
        final int big = host.createWidget(NewsWidget4x2.class, R.layout.alt_news_widget);
        storeItemAndWeather();
        // More than the 4 s debounce has passed since the widgets were placed.
        ReflectionHelpers.setStaticField(Scheduler.class, "widgetTime", 0L);

        // The clock readings taken before and after the broadcast bound the moment the next alarm
        // was scheduled.
        final long sent = System.currentTimeMillis();
        // The update action is addressed to the 4x1 provider only.
        app.sendBroadcast(new Intent(app, NewsWidget4x1.class).setAction(NewsWidget.UPDATE_NEWS_WIDGET));
        // Runs the broadcast delivery, and the redraw it triggers, on the main looper.
        shadowOf(Looper.getMainLooper()).idle();
        final long done = System.currentTimeMillis();

        assertEquals("Comet seen tonight", text(host.getViewFor(small), R.id.id_news_header));
        // The 4x2 widget was not redrawn, so it still shows the no-news text although data now
        // exists.
        assertEquals(View.VISIBLE, host.getViewFor(big).findViewById(R.id.has_not_news_id).getVisibility());
        final ShadowAlarmManager.ScheduledAlarm next = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE))
                .getNextScheduledAlarm();
        assertNotNull(next);
        // The next redraw is due 12,500 ms after scheduling. That moment lies between sent and
        // done, so the trigger must fall within [sent + 12500, done + 12500].
        assertTrue(next.getTriggerAtMs() >= sent + 12500 && next.getTriggerAtMs() <= done + 12500);
        // The alarm's pending intent targets WidgetUpdater.
        assertEquals(WidgetUpdater.class.getName(), shadowOf(next.operation).getSavedIntent().getComponent().getClassName());
    }
}

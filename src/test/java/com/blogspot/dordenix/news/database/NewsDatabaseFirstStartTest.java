/*
 * Checks NewsDatabase content and rules under Robolectric. One test runs StartupActivity's first
 * start and reads back the seeded topics and weather places. The others open the database straight
 * from App without that start, and exercise topic edits and refusals, offline-feed cleanup and
 * weather storage. The db field holds whichever connection a test opened, so the After method can
 * close it if the test did not.
 */
package com.blogspot.dordenix.news.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.blogspot.dordenix.news.App;
import com.blogspot.dordenix.news.R;
import com.blogspot.dordenix.news.StartupActivity;
import com.blogspot.dordenix.news.StartupWizard;
import com.blogspot.dordenix.news.dto.NewsSource;
import com.blogspot.dordenix.news.dto.OfflineFeed;
import com.blogspot.dordenix.news.dto.WeatherItem;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.URL;
import java.util.Date;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class NewsDatabaseFirstStartTest {

    /**
     * Topic codes of the nine standard topics, in list order, as they appear in the feed URLs.
     */
    private static final String[] TOPIC_CODES = {"h", "w", "n", "b", "tc", "e", "s", "snc", "m"};

    private final App app = (App) RuntimeEnvironment.getApplication();
    private NewsDatabase db;

    @After
    public void closeDb() {
        // Skips a connection that is null or already closed.
        if (db != null && !db.isClosed()) {
            db.close();
        }
    }

    @Test
    public void firstStartSeedsTopicsAndWeatherThenOpensWizard() {
        StartupActivity start = Robolectric.buildActivity(StartupActivity.class).setup().get();
        // The first start opens the wizard next.
        Intent next = shadowOf(start).getNextStartedActivity();
        assertEquals(StartupWizard.class.getName(), next.getComponent().getClassName());

        db = app.getNewsDatabase();
        // The version is the piece count of the script that aapt packed: 3 tables + 9 topics.
        assertEquals(12, db.getDatabase().getVersion());
        String[] themes = app.getResources().getStringArray(R.array.main_themes);
        List<NewsSource> all = db.getAllNewsList();
        // 9 standard topics + 4 custom ones = 13.
        assertEquals(13, all.size());
        // Standard topics come first, named from R.array.main_themes, all system and enabled.
        for (int i = 0; i < 9; i++) {
            NewsSource std = all.get(i);
            assertEquals(themes[i], std.getCatName());
            assertTrue(std.getSystem() && std.getEnabled());
            // The *#*#LANG#*#* placeholder stays literal in the stored URL.
            assertEquals("http://news.google.com/news?ned=*#*#LANG#*#*&topic=" + TOPIC_CODES[i] + "&output=rss",
                    std.getCatUrl().toString());
        }
        // The four custom topics follow the standard ones, in this order.
        String[] custom = {"Android", "Space", "Football", "BBC Technology"};
        for (int i = 0; i < 4; i++) {
            NewsSource own = all.get(9 + i);
            assertEquals(custom[i], own.getCatName());
            assertFalse(own.getSystem());
            assertTrue(own.getEnabled());
        }
        // A custom topic given by name gets a search URL; a feed topic keeps its own address.
        assertEquals("http://news.google.com/news?q=Space&ned=*#*#LANG#*#*&output=rss", all.get(10).getCatUrl().toString());
        assertEquals("http://feeds.bbci.co.uk/news/technology/rss.xml", all.get(12).getCatUrl().toString());

        List<WeatherItem> weather = db.getWeatherList();
        // Two places: the autodetected current location first, then a fixed place.
        assertEquals(2, weather.size());
        assertEquals("My current location", weather.get(0).getPlaceFullName());
        assertTrue(weather.get(0).getForecastAutodetectCurrentPlace());
        assertEquals("Moscow", weather.get(1).getPlaceFullName());
        assertFalse(weather.get(1).getForecastAutodetectCurrentPlace());
    }

    @Test
    public void customTopicChangesFreelyWhileStandardOneRefusesDeletion() throws Exception {
        db = app.getNewsDatabase();
        // Without the start activity, the list holds only the nine standard topics, so the new row
        // lands last.
        NewsSource own = new NewsSource(null, "Chess", new URL("http://example.org/chess.xml"), true, false);
        db.putNewsSource(own, true);
        List<NewsSource> all = db.getAllNewsList();
        long id = all.get(all.size() - 1).getCatId();
        // Putting a source with an existing id updates that row in place.
        db.putNewsSource(new NewsSource(id, "Go", new URL("http://example.org/go.xml"), true, false), true);
        assertEquals("Go", db.getNewsSourceByCatId(id).getCatName());
        db.deleteNewsSource(id);
        assertNull(db.getNewsSourceByCatId(id));

        NewsSource std = db.getAllNewsList().get(0);
        try {
            // Deleting a standard topic throws IllegalArgumentException.
            db.deleteNewsSource(std.getCatId());
            fail("a standard topic was deleted");
        } catch (IllegalArgumentException expected) {
            // refused
        }
        try {
            // Turning a standard topic into a non-system one is refused the same way.
            db.putNewsSource(new NewsSource(std.getCatId(), "Mine", std.getCatUrl(), true, false), true);
            fail("a standard topic became a custom one");
        } catch (IllegalArgumentException expected) {
            // refused
        }
        // Switching it off is allowed and keeps the row.
        std.setEnabled(false);
        db.putNewsSource(std, true);
        assertFalse(db.getNewsSourceByCatId(std.getCatId()).getEnabled());
        // Nine rows: the standard topics, with Chess gone.
        assertEquals(9, db.getAllNewsList().size());
    }

    @Test
    public void favouriteFeedsSurviveCleanupAndWeatherSurvivesStore() throws Exception {
        db = app.getNewsDatabase();
        long catId = db.getAllNewsList().get(0).getCatId();
        // A favourite item with a picture and full text, then a plain item without either.
        db.putOfflineFeed(new OfflineFeed(catId, "Kept", null, new byte[] {1, 2}, new URL("http://example.org/kept"),
                "text", new Date(1000L), new Date(2000L), "<p>full</p>", true));
        db.putOfflineFeed(new OfflineFeed(catId, "Dropped", null, null, new URL("http://example.org/dropped"),
                "text", new Date(1000L), new Date(2000L), null, false));
        // With the flag true both rows come back; with false, just one.
        assertEquals(2, db.getOfflineFeedsList(true).size());
        assertEquals(1, db.getOfflineFeedsList(false).size());
        // Cleanup removes the plain item. The favourite survives with its id, full text, original
        // time and two-byte picture intact.
        db.deleteOfflineFeeds();
        List<OfflineFeed> left = db.getOfflineFeedsList(true);
        assertEquals(1, left.size());
        OfflineFeed kept = left.get(0);
        assertEquals("Kept", kept.getFeedHeader());
        assertTrue(kept.isFavorite());
        assertNotNull(kept.getFeedId());
        assertEquals("<p>full</p>", kept.getFullOfflineTxt());
        assertEquals(2000L, kept.getOriginalFeedTime().getTime());
        assertEquals(2, kept.getFeedPic().length);

        WeatherItem item = new WeatherItem();
        item.setPlaceFullName("Oslo, Norway");
        item.setPlaceWoeId("862592");
        item.setForecastAutodetectCurrentPlace(false);
        // Stored weather reads back as a single row with its place, place id and a forecast id
        // assigned on store.
        db.putWeather(item);
        List<WeatherItem> read = db.getWeatherList();
        assertEquals(1, read.size());
        assertEquals("Oslo, Norway", read.get(0).getPlaceFullName());
        assertEquals("862592", read.get(0).getPlaceWoeId());
        assertNotNull(read.get(0).getForecastId());
    }
}

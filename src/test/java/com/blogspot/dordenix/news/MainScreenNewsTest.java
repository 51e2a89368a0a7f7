/*
 * Runs the main screen end to end with the helpers in MainScreenRig and checks what the user sees
 * and what gets stored. Each test first seeds preferences and topics and runs StartupActivity to
 * get the intent it starts next. It then opens the main screen with window focus and runs the main
 * looper until the loading dialog is gone and the pages are built. Rows are read only after a
 * forced layout, because a ListView has no child views before one. Every database handle the tests
 * open is closed as soon as its check is done.
 */
package com.blogspot.dordenix.news;

import static com.blogspot.dordenix.news.MainScreenRig.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.blogspot.dordenix.news.adapters.NewsAdapter;
import com.blogspot.dordenix.news.commons.Strings;
import com.blogspot.dordenix.news.database.NewsDatabase;
import com.blogspot.dordenix.news.dto.NewsSource;
import com.blogspot.dordenix.news.dto.OfflineFeed;
import com.blogspot.dordenix.news.enums.Pref;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.net.URL;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/**
 * Main screen with the stand-in's feeds (run under stubs/server.py): tabs and news pages, the star,
 * sharing a news item, Back during the load.
 */
@RunWith(RobolectricTestRunner.class)
public class MainScreenNewsTest {

    /**
     * Runs before each test, so the device state is already set when any activity is built.
     */
    @Before
    public void device() {
        Device.onWiFi();
    }

    /**
     * The first entry of the main_themes array is the label of the top stories tab, and the tests
     * find that page by matching this label exactly.
     */
    private static String topStories() {
        return app().getResources().getStringArray(R.array.main_themes)[0];
    }

    @Test
    public void showsFavouritesWeatherAndTopicPagesWithTheirItems() throws Exception {
        // Weather is on here, so the weather tab sits at index 1, between favourites and the topic
        // tabs.
        afterWizard(true);
        Intent next = startup();
        // a custom topic that no story matches, added as the wizard adds one by name
        addTopic("Curling", new URL("http://news.google.com/news?q=" + Uri.encode("Curling") + "&ned=*#*#LANG#*#*&output=rss"));
        // loaded() waits for at least three pages, which favourites, weather and top stories
        // already make, so the other pages are checked only after it returns.
        MainScreen main = loaded(open(next));

        // tabs() reads every second child of the tab bar as a radio button, so the list holds
        // labels only.
        List<String> tabs = tabs(main);
        assertEquals(app().getString(R.string.fav_tab_name), tabs.get(0));
        assertEquals(app().getString(R.string.weather), tabs.get(1));
        assertEquals(topStories(), tabs.get(2));
        assertTrue(tabs.toString(), tabs.contains("Android"));
        // There is one page per tab, so page() can map a tab's index straight to a child of the
        // pager's container.
        assertEquals(tabs.size(), main.root.getPageCount());

        // page() returns the first child of the container at the tab's index: a ListView when the
        // topic has items.
        ListView top = (ListView) page(main, topStories());
        assertTrue(top.getAdapter() instanceof NewsAdapter);
        OfflineFeed first = (OfflineFeed) top.getAdapter().getItem(0);
        // row() lays the list out at 480 by 4000 pixels, so row 0 exists as a child view.
        View row = row(top, 0);
        assertEquals("New Android release brings longer battery life to older phones", text(row, R.id.id_news_header));
        assertEquals("Example Times", text(row, R.id.id_news_source));
        // The relative time may read 12 or 13 minutes, which allows for a minute passing between
        // serving the feed and reading the row.
        assertTrue(text(row, R.id.id_news_time_ago), text(row, R.id.id_news_time_ago).matches("1[23] min ago"));
        // The absolute time column is the item's original feed time, put through
        // Strings.formatDateMmDdHhMm.
        assertEquals(Strings.formatDateMmDdHhMm(first.getOriginalFeedTime()), text(row, R.id.id_news_real_time));

        // the custom topics, by name and by feed URL, load their items too
        assertTrue(((ListView) page(main, "Android")).getAdapter().getCount() > 0);
        // This seeded topic's tab label comes from the default_custom_news4 string, so the lookup
        // uses the resource rather than a literal.
        assertTrue(((ListView) page(main, app().getString(R.string.default_custom_news4))).getAdapter().getCount() > 0);

        // A topic with no items shows a TextView with the empty message in place of a ListView,
        // hence the cast.
        TextView empty = (TextView) page(main, "Curling");
        assertEquals(app().getString(R.string.news_list_empty_msg), empty.getText().toString());
    }

    @Test
    public void starPutsTheItemOnTheFavouritesPage() throws Exception {
        // Weather is off, so top stories is the third tab after favourites and weather are
        // accounted for.
        MainScreen main = launch(false);
        ListView top = (ListView) page(main, topStories());
        String title = text(row(top, 1), R.id.id_news_header);

        // The star is clicked on row 1. The 300 ms idle lets the work posted to the main looper
        // rebuild the favourites page before it is read.
        row(top, 1).findViewById(R.id.rate_star).performClick();
        idle(300);

        ListView favs = (ListView) page(main, app().getString(R.string.fav_tab_name));
        assertEquals(1, favs.getAdapter().getCount());
        assertEquals(title, text(row(favs, 0), R.id.id_news_header));
        // The starred item is also stored: the list read with false has exactly one entry.
        NewsDatabase db = app().getNewsDatabase();
        assertEquals(1, db.getOfflineFeedsList(false).size());
        db.close();
    }

    @Test
    public void tapOpensTheItemInTheReaderOrByTheSettingInTheBrowser() throws Exception {
        MainScreen main = launch(false);
        ListView top = (ListView) page(main, topStories());
        OfflineFeed feed = (OfflineFeed) top.getAdapter().getItem(0);

        // A tap on row 0 starts NewsReadActivity, with the item's link, title and tab name as the
        // url, title and catName extras.
        top.performItemClick(row(top, 0), 0, top.getAdapter().getItemId(0));
        Intent read = shadowOf(main).getNextStartedActivity();
        assertEquals(NewsReadActivity.class.getName(), read.getComponent().getClassName());
        assertEquals(feed.getFeedSourceUrl().toString(), read.getStringExtra("url"));
        assertEquals(feed.getParsedTitle(), read.getStringExtra("title"));
        assertEquals(topStories(), read.getStringExtra("catName"));

        // commit() writes the setting synchronously, so the second tap below already reads it.
        PreferenceManager.getDefaultSharedPreferences(main).edit()
                .putBoolean(Pref.OPEN_IN_BROWSER.getValue(), true).commit();
        top.performItemClick(row(top, 0), 0, top.getAdapter().getItemId(0));
        // getNextStartedActivity removes the intent it returns, so this one comes from the second
        // tap only.
        Intent browse = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browse.getAction());
        assertEquals(feed.getFeedSourceUrl().toString(), browse.getDataString());
    }

    @Test
    public void longPressSharesTitleLinkTimeAndSource() throws Exception {
        MainScreen main = launch(false);
        ListView top = (ListView) page(main, topStories());
        View row = row(top, 0);
        OfflineFeed feed = (OfflineFeed) top.getAdapter().getItem(0);

        // The long-click listener is called directly. Its true result means it consumed the press.
        assertTrue(top.getOnItemLongClickListener().onItemLongClick(top, row, 0, top.getAdapter().getItemId(0)));

        Intent chooser = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        // The shared text is the header, a blank line, the link, a blank line, the absolute time,
        // and the source in parentheses followed by one space.
        assertEquals(text(row, R.id.id_news_header) + "\n\n" + feed.getFeedSourceUrl() + "\n\n"
                + text(row, R.id.id_news_real_time) + " (" + text(row, R.id.id_news_source) + ") ",
                send.getStringExtra(Intent.EXTRA_TEXT));
        // The link shared is the item's feed source URL as served, which starts with the
        // /news/url? redirect path.
        assertTrue(feed.getFeedSourceUrl().toString().startsWith("http://news.google.com/news/url?"));
    }

    @Test
    public void backDuringTheLoadCancelsIt() throws Exception {
        // a feed that answers only after Back, so that Back comes while the load runs
        CountDownLatch asked = new CountDownLatch(1);
        // asked opens when the request reaches the server, and back opens once Back has been
        // pressed. Together they make the load run while Back arrives.
        CountDownLatch back = new CountDownLatch(1);
        // Port 0 lets the system pick a free port, which is read back from getAddress() when the
        // topic is added.
        HttpServer slow = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        slow.createContext("/", exchange -> {
            asked.countDown();
            try {
                // The handler holds the response for up to 20 seconds waiting for Back. It then
                // answers anyway, so its thread always ends.
                back.await(20, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                // Restores the interrupt flag that catching the exception cleared.
                Thread.currentThread().interrupt();
            }
            // An RSS channel with no items. Its byte length is sent as the Content-Length.
            byte[] empty = "<rss><channel></channel></rss>".getBytes("UTF-8");
            exchange.sendResponseHeaders(200, empty.length);
            exchange.getResponseBody().write(empty);
            exchange.close();
        });
        slow.start();
        try {
            // Weather is off, so the only feeds loaded are the seeded topics and the slow one.
            afterWizard(false);
            Intent next = startup();
            addTopic("Slow", new URL("http://localhost:" + slow.getAddress().getPort() + "/rss"));
            // open() rather than loaded(), because the dialog must still be showing when Back is
            // pressed.
            MainScreen main = open(next);
            assertTrue(main.dlg.isOnScreen());
            // Back is sent only after the server has been asked, so the request is in flight.
            assertTrue(asked.await(20, TimeUnit.SECONDS));

            main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
            // The server is released only after Back, so its answer reaches a loader that is
            // already cancelled.
            back.countDown();

            // Back cancels the load and closes the dialog, but the activity is not finishing, so
            // the screen stays open.
            assertTrue(main.rssLoader.isCanceled());
            assertFalse(main.dlg.isOnScreen());
            assertFalse(main.isFinishing());
            // the cancelled load ends as a failed one: its toast, and nothing stored
            waitFor(() -> ShadowToast.getLatestToast() != null);
            assertEquals(app().getString(R.string.load_news_network_unreacheable),
                    ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.err_toast_text)).getText());
            NewsDatabase db = app().getNewsDatabase();
            // Nothing is stored: the list read with true is empty.
            assertTrue(db.getOfflineFeedsList(true).isEmpty());
            db.close();
            // Top stories got no items, so its page is the empty-message TextView.
            assertTrue(page(main, topStories()) instanceof TextView);
        } finally {
            // Stops the server immediately, even when an assertion failed, so its port and thread
            // do not outlive the test.
            slow.stop(0);
        }
    }

    @Test
    public void subtitleIsTheTextAfterTheSecondBoldPartThroughTheLastEllipsis() throws Exception {
        MainScreen main = launch(false);
        ListView top = (ListView) page(main, topStories());
        OfflineFeed feed = (OfflineFeed) top.getAdapter().getItem(0);
        // Two bold parts followed by text that ends in an ellipsis. Clearing the cached subtitle
        // makes getView compute it again from this text.
        feed.setFeedText("<b>Example Times</b><b>Rain ends</b>Sunny days ahead...");
        feed.setCachedSubtitle(null);

        // Passing a null convertView makes the adapter build a fresh row from the changed item.
        View row = top.getAdapter().getView(0, null, top);
        // The expected value is the text after the second bold part, ending in five dots where the
        // source has three.
        assertEquals("Sunny days ahead.....", text(row, R.id.id_news_header_sub));
    }

    @Test
    public void savedLastPageBeyondTheRebuiltPagesOpensTheFirstPage() throws Exception {
        afterWizard(false);
        Intent next = startup();
        addTopic("Curling", new URL("http://news.google.com/news?q=Curling&ned=*#*#LANG#*#*&output=rss"));
        MainScreen main = loaded(open(next));
        // The page count and the saved state are taken with the last page current, so the saved
        // index points past the pages that remain later.
        int pages = main.root.getPageCount();
        main.root.scrollToPage(pages - 1);
        Bundle saved = new Bundle();
        main.onSaveInstanceState(saved);

        // the topic on the last page is deleted, then the screen comes back with its saved state
        NewsDatabase db = app().getNewsDatabase();
        for (NewsSource topic : db.getAllNewsList()) {
            if ("Curling".equals(topic.getCatName())) {
                // Every row named Curling is deleted by its category id.
                db.deleteNewsSource(topic.getCatId());
            }
        }
        db.close();
        // The rebuilt screen gets the saved bundle and window focus, which starts its load as
        // open() does.
        MainScreen again = Robolectric.buildActivity(MainScreen.class, next).setup(saved).windowFocusChanged(true).get();
        idle(300);
        loaded(again);
        // One page fewer after the deletion, and the screen falls back to page 0 instead of the
        // saved last index.
        assertEquals(pages - 1, again.root.getPageCount());
        assertEquals(0, again.root.getCurrentPage());
    }

    @Test
    public void withoutWeatherAndTopicsOnlyTheFavouritesPageIsBuilt() throws Exception {
        afterWizard(false);
        Intent next = startup();
        NewsDatabase db = app().getNewsDatabase();
        for (NewsSource topic : db.getAllNewsList()) {
            // Every topic is disabled and written back. With weather off as well, no topic page is
            // left.
            topic.setEnabled(false);
            db.putNewsSource(topic, true);
        }
        db.close();
        MainScreen main = open(next);
        // loaded() needs three pages, so this test waits for exactly one page with the dialog
        // gone.
        waitFor(() -> !main.dlg.isOnScreen() && main.root != null && main.root.getPageCount() == 1);
        idle(300);
        assertEquals(List.of(app().getString(R.string.fav_tab_name)), tabs(main));
    }
}

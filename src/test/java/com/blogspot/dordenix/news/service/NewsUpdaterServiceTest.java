/*
 * Drives the full background update the way an alarm does: a broadcast to AlarmReceiver, the
 * NewsUpdaterService it starts, then a wait on the service's worker thread, found by its name.
 * setUp turns autoupdate on with a 3 h interval, marks the last update 4 h old so news is due, and
 * clears Scheduler's static newsTime so the alarm request is not swallowed. The tests read the
 * results back through NewsDatabase, the shadowed broadcasts, alarms and notifications, and a
 * NewsReadActivity's WebView. The last test serves its own feed from a local HTTP server whose
 * page requests block on a latch until the stop is clicked.
 */
package com.blogspot.dordenix.news.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.webkit.WebView;

import com.blogspot.dordenix.news.App;
import com.blogspot.dordenix.news.Device;
import com.blogspot.dordenix.news.MainScreenRig;
import com.blogspot.dordenix.news.NewsReadActivity;
import com.blogspot.dordenix.news.NewsWidget4x1;
import com.blogspot.dordenix.news.R;
import com.blogspot.dordenix.news.StartupActivity;
import com.blogspot.dordenix.news.commons.Scheduler;
import com.blogspot.dordenix.news.database.NewsDatabase;
import com.blogspot.dordenix.news.dto.NewsSource;
import com.blogspot.dordenix.news.dto.OfflineFeed;
import com.blogspot.dordenix.news.enums.Pref;
import com.blogspot.dordenix.news.task.OfflineLoader;
import com.blogspot.dordenix.news.tasks.AlarmReceiver;

import com.sun.net.httpserver.HttpServer;

import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.net.URL;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The background update as the alarm starts it, against the stand-in feeds (run under
 * stubs/server.py): news due -> new items stored, widgets told, next alarm set; with the offline
 * cache on and Wi-Fi, the reader shows the cached page of an item, and "Stop it" on the
 * notification's dialog ends the caching.
 */
@RunWith(RobolectricTestRunner.class)
public class NewsUpdaterServiceTest {

    /**
     * Compared with equals against each stored item's header, so it must match the whole title,
     * including the source suffix.
     */
    private static final String SPACE_STORY = "Space telescope spots water vapour around a distant planet - Example Daily";

    private App app;

    @Before
    public void setUp() throws Exception {
        app = (App) RuntimeEnvironment.getApplication();
        Device.onWiFi();
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putBoolean(Pref.AUTOUPDATE_NEWS.getValue(), true)
                .putLong(Pref.AUTOREFRESH_INTERVAL_HOURS.getValue(), 3)
                .putLong(Pref.NEWS_LAST_UPDATE_TIME.getValue(), System.currentTimeMillis() - 4 * 3600 * 1000L)
                .putString(Pref.NEWS_LANG.getValue(), "us")
                .putBoolean(Pref.LOAD_IMAGES.getValue(), true)
                .commit();
        // App.onCreate has just asked for an alarm (autoupdate was still off); on a device the
        // alarm fires long after that, past Scheduler's 60 s guard against repeated requests
        Field newsTime = Scheduler.class.getDeclaredField("newsTime");
        newsTime.setAccessible(true);
        // newsTime is static, hence the null target; 0 makes the last request look far in the
        // past.
        newsTime.setLong(null, 0L);
    }

    @Test
    public void alarmLoadsDueNewsUpdatesWidgetsAndSetsNextAlarm() throws Exception {
        // Taken before the update, so the stored last-update time can be checked as no older than
        // this test.
        final long before = System.currentTimeMillis();
        startAlarmUpdate();
        waitUntilTheUpdateEnds();

        OfflineFeed space = storedItem(SPACE_STORY);
        assertNotNull("the stand-in's story is stored", space);
        assertNotNull("pictures load on Wi-Fi", space.getFeedPic());
        assertTrue(PreferenceManager.getDefaultSharedPreferences(app)
                .getLong(Pref.NEWS_LAST_UPDATE_TIME.getValue(), 0) >= before);

        boolean widgetsTold = false;
        // The |= keeps the flag true once any broadcast both has the widget action and targets
        // NewsWidget4x1; all other broadcasts leave it unchanged.
        for (Intent sent : shadowOf(app).getBroadcastIntents()) {
            widgetsTold |= "com.blogspot.dordenix.news.UPDATE_NEWS_WIDGET".equals(sent.getAction())
                    && NewsWidget4x1.class.getName().equals(sent.getComponent().getClassName());
        }
        assertTrue(widgetsTold);

        ShadowAlarmManager.ScheduledAlarm next = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE))
                .getNextScheduledAlarm();
        assertNotNull(next);
        assertEquals(AlarmReceiver.class.getName(),
                shadowOf(next.operation).getSavedIntent().getComponent().getClassName());
        // just updated: the next load is one interval (3 h) away
        assertTrue(next.triggerAtTime > System.currentTimeMillis() + 2 * 3600 * 1000L);
    }

    @Test
    public void offlineCacheOnWifiGivesTheReaderTheCachedPage() throws Exception {
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putBoolean(Pref.SAVE_OFFLINE_CACHE.getValue(), true).commit();
        startAlarmUpdate();
        waitUntilTheUpdateEnds();

        OfflineFeed space = storedItem(SPACE_STORY);
        // Extras are keyed the way NewsReadActivity reads them, including offileTxt; the feed text
        // is passed so the assert can tell the cached page apart from this text.
        Intent read = new Intent(app, NewsReadActivity.class)
                .putExtra("customFeed", false)
                .putExtra("url", space.getFeedSourceUrl().toString())
                .putExtra("offileTxt", space.getFeedText())
                .putExtra("title", space.getParsedTitle())
                .putExtra("catName", "Science");
        NewsReadActivity reader = Robolectric.buildActivity(NewsReadActivity.class, read).setup().get();
        // Runs what the activity posted to the main looper, so the WebView has been given its
        // content before it is read.
        shadowOf(Looper.getMainLooper()).idle();

        WebView web = (WebView) reader.findViewById(R.id.read_news_web);
        // The data of the last loadDataWithBaseURL call on the shadowed WebView, which is what the
        // reader displayed.
        String shown = shadowOf(web).getLastLoadDataWithBaseURL().data;
        // the article page the stand-in serves (through its page proxy), not the feed's text
        assertTrue(shown, shown.contains("<p><i>Example Daily</i></p>"));
    }

    @Test
    public void stopItOnTheNotificationsDialogEndsThePagesCaching() throws Exception {
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putBoolean(Pref.SAVE_OFFLINE_CACHE.getValue(), true).commit();
        // one topic, whose two pages answer only after the stop
        CountDownLatch stopped = new CountDownLatch(1);
        AtomicInteger pagesAsked = new AtomicInteger();
        // No executor is set, so the server handles requests one at a time on its own thread;
        // while one page request waits on the latch, no other request is answered.
        HttpServer local = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        String base = "http://localhost:" + local.getAddress().getPort();
        local.createContext("/", exchange -> {
            String body;
            // The feed path answers at once; any other path is a page, counted and then held until
            // the latch opens or 20 s pass.
            if (exchange.getRequestURI().getPath().equals("/rss")) {
                body = "<rss version=\"2.0\"><channel><title>Local</title>"
                        + "<item><title>One</title><link>" + base + "/one</link><description>One</description></item>"
                        + "<item><title>Two</title><link>" + base + "/two</link><description>Two</description></item>"
                        + "</channel></rss>";
            } else {
                pagesAsked.incrementAndGet();
                try {
                    stopped.await(20, TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                    // Restores the interrupt flag, then still answers so the client is not left
                    // waiting.
                    Thread.currentThread().interrupt();
                }
                body = "<html><body><p>Page</p></body></html>";
            }
            byte[] bytes = body.getBytes("UTF-8");
            exchange.sendResponseHeaders(200, bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        local.start();
        try {
            NewsDatabase db = app.getNewsDatabase();
            // Every existing topic is disabled so the update loads only the local topic added
            // next.
            for (NewsSource topic : db.getAllNewsList()) {
                topic.setEnabled(false);
                db.putNewsSource(topic, false);
            }
            db.close();
            MainScreenRig.addTopic("Local", new URL(base + "/rss"));

            startAlarmUpdate();
            NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
            // Polls up to 600 times at 50 ms, about 30 s, idling the main looper each turn so work
            // the service posts there can run.
            for (int i = 0; i < 600 && shadowOf(nm).getAllNotifications().isEmpty(); i++) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(50);
            }
            // the notification, which offers the stop, shows once the news are loaded and the
            // service is started again for the pages' caching
            Intent again = shadowOf(app).getNextStartedService();
            assertNotNull("started again before the notification shows", again);
            assertEquals(NewsUpdaterService.class.getName(), again.getComponent().getClassName());
            ServiceController<NewsUpdaterService> caching =
                    Robolectric.buildService(NewsUpdaterService.class, again).create().startCommand(0, 2);
            List<Notification> shown = shadowOf(nm).getAllNotifications();
            assertEquals(1, shown.size());
            assertEquals(app.getString(R.string.updaterSrvNfTitle), shown.get(0).extras.getString(Notification.EXTRA_TITLE));

            // The notification's tap intent opens StartupActivity, and the dialog the test clicks
            // next is the latest one shown after that.
            Intent tap = shadowOf(shown.get(0).contentIntent).getSavedIntent();
            Robolectric.buildActivity(StartupActivity.class, tap).setup();
            while (shadowOf(app).getNextStoppedService() != null) {
                // the stops RssLoader made during the load
            }
            // The positive button is the one that must stop the service, as the assert after it
            // checks.
            ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(NewsUpdaterService.class.getName(),
                    shadowOf(app).getNextStoppedService().getComponent().getClassName());
            // The service is destroyed first and the latch opened after, so the held page request
            // returns only once the caching has been stopped.
            caching.destroy();
            stopped.countDown();
            waitUntilTheUpdateEnds();

            // At most one page can have been asked for, since the server answers one request at a
            // time and the first was held until after the stop.
            assertTrue("no page after the stop is asked for", pagesAsked.get() <= 1);
            assertNull(OfflineLoader.getCachedPagePath(new URL(base + "/one")));
            assertNull(OfflineLoader.getCachedPagePath(new URL(base + "/two")));
            // The caching notification must be gone after the stop.
            assertTrue(shadowOf(nm).getAllNotifications().isEmpty());
        } finally {
            local.stop(0);
        }
    }

    /** Sends the alarm's broadcast and runs the service that AlarmReceiver starts. */
    private void startAlarmUpdate() {
        // An explicit intent, so it reaches AlarmReceiver without any action.
        app.sendBroadcast(new Intent(app, AlarmReceiver.class));
        shadowOf(Looper.getMainLooper()).idle();
        Intent started = shadowOf(app).getNextStartedService();
        // AlarmReceiver must have started NewsUpdaterService; start id 1 marks the first start.
        assertEquals(NewsUpdaterService.class.getName(), started.getComponent().getClassName());
        Robolectric.buildService(NewsUpdaterService.class, started).create().startCommand(0, 1);
    }

    /** Runs the main looper until the service's update thread has finished. */
    private static void waitUntilTheUpdateEnds() throws InterruptedException {
        // The thread is found by name; if it has already ended, no thread matches and only the
        // final idle runs.
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if ("NewsUpdaterService".equals(thread.getName())) {
                // Up to 600 waits of 100 ms, about 60 s, idling the main looper each time so work
                // the thread posts there runs while it is waited on.
                for (int i = 0; i < 600 && thread.isAlive(); i++) {
                    shadowOf(Looper.getMainLooper()).idle();
                    Thread.sleep(100);
                }
                assertFalse("the update ends", thread.isAlive());
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Scans the stored offline items in order and returns the first whose header equals the given
     * text, or null; the database is closed in finally on both paths.
     */
    private OfflineFeed storedItem(String header) {
        NewsDatabase db = app.getNewsDatabase();
        try {
            for (OfflineFeed feed : db.getOfflineFeedsList(true)) {
                if (header.equals(feed.getFeedHeader())) {
                    return feed;
                }
            }
            return null;
        } finally {
            db.close();
        }
    }
}

package com.blogspot.dordenix.news.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.webkit.WebView;

import com.blogspot.dordenix.news.App;
import com.blogspot.dordenix.news.Device;
import com.blogspot.dordenix.news.NewsReadActivity;
import com.blogspot.dordenix.news.NewsWidget4x1;
import com.blogspot.dordenix.news.R;
import com.blogspot.dordenix.news.StartupActivity;
import com.blogspot.dordenix.news.commons.Scheduler;
import com.blogspot.dordenix.news.database.NewsDatabase;
import com.blogspot.dordenix.news.dto.OfflineFeed;
import com.blogspot.dordenix.news.enums.Pref;
import com.blogspot.dordenix.news.tasks.AlarmReceiver;

import java.lang.reflect.Field;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

/**
 * The background update as the alarm starts it, against the stand-in feeds (run under
 * stubs/server.py): news due -> new items stored, widgets told, next alarm set; with the offline
 * cache on and Wi-Fi, the reader shows the cached page of an item.
 */
@RunWith(RobolectricTestRunner.class)
public class NewsUpdaterServiceTest {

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
        newsTime.setLong(null, 0L);
    }

    @Test
    public void alarmLoadsDueNewsUpdatesWidgetsAndSetsNextAlarm() throws Exception {
        final long before = System.currentTimeMillis();
        final Notification shown = runAlarmUpdate();

        assertEquals(app.getString(R.string.updaterSrvNfTitle), shown.extras.getString(Notification.EXTRA_TITLE));
        Intent tap = shadowOf(shown.contentIntent).getSavedIntent();
        assertEquals(StartupActivity.class.getName(), tap.getComponent().getClassName());
        assertTrue(tap.getBooleanExtra("EXTRA_SERVICE_ACTIVE", false));

        OfflineFeed space = storedItem(SPACE_STORY);
        assertNotNull("the stand-in's story is stored", space);
        assertNotNull("pictures load on Wi-Fi", space.getFeedPic());
        assertTrue(PreferenceManager.getDefaultSharedPreferences(app)
                .getLong(Pref.NEWS_LAST_UPDATE_TIME.getValue(), 0) >= before);

        boolean widgetsTold = false;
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
        runAlarmUpdate();

        OfflineFeed space = storedItem(SPACE_STORY);
        Intent read = new Intent(app, NewsReadActivity.class)
                .putExtra("customFeed", false)
                .putExtra("url", space.getFeedSourceUrl().toString())
                .putExtra("offileTxt", space.getFeedText())
                .putExtra("title", space.getParsedTitle())
                .putExtra("catName", "Science");
        NewsReadActivity reader = Robolectric.buildActivity(NewsReadActivity.class, read).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        WebView web = (WebView) reader.findViewById(R.id.read_news_web);
        String shown = shadowOf(web).getLastLoadDataWithBaseURL().data;
        // the article page the stand-in serves (through its page proxy), not the feed's text
        assertTrue(shown, shown.contains("<p><i>Example Daily</i></p>"));
    }

    /**
     * Sends the alarm's broadcast, runs the service that AlarmReceiver starts and waits until it has
     * finished; returns the notification shown while it worked.
     */
    private Notification runAlarmUpdate() throws InterruptedException {
        app.sendBroadcast(new Intent(app, AlarmReceiver.class));
        shadowOf(Looper.getMainLooper()).idle();
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(NewsUpdaterService.class.getName(), started.getComponent().getClassName());

        Robolectric.buildService(NewsUpdaterService.class, started).create().startCommand(0, 1);
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        List<Notification> shown = shadowOf(nm).getAllNotifications();
        assertEquals(1, shown.size());
        for (int i = 0; i < 600 && !shadowOf(nm).getAllNotifications().isEmpty(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(100);
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse("the update ends", !shadowOf(nm).getAllNotifications().isEmpty());
        return shown.get(0);
    }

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

package com.blogspot.dordenix.news.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import com.blogspot.dordenix.news.App;
import com.blogspot.dordenix.news.R;
import com.blogspot.dordenix.news.StartupActivity;
import com.blogspot.dordenix.news.commons.Prefs;
import com.blogspot.dordenix.news.commons.Scheduler;
import com.blogspot.dordenix.news.database.NewsDatabase;
import com.blogspot.dordenix.news.dto.OfflineFeed;
import com.blogspot.dordenix.news.enums.Pref;
import com.blogspot.dordenix.news.exception.AppException;
import com.blogspot.dordenix.news.task.OfflineLoader;
import com.blogspot.dordenix.news.task.RssLoader;

import java.io.File;
import java.util.List;

/**
 * Background news updater, started by AlarmReceiver (alarm set by Scheduler.scheduleNewsLoad) and
 * by MainScreen.forceStartUpdaterService. On its own thread it loads the news when an update is
 * due, caches the items' pages for offline reading (setting on, Wi-Fi), updates the widgets,
 * schedules the next load and stops itself. While it caches the pages (the part of the update
 * that a stop can end) a notification is shown; its tap opens StartupActivity, which offers to stop
 * the service.
 */
public class NewsUpdaterService extends Service {

    private static final int NOTIFICATION_ID = 346701;

    /**
     * The running update. Static, because RssLoader stops this service as it begins (also the
     * service's own load), and a later start makes a new instance that must find the update still
     * running.
     */
    private static Updater updater = null;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        synchronized (NewsUpdaterService.class) {
            if (updater == null) {
                updater = new Updater((App) getApplication());
                updater.start();
            }
        }
        return START_NOT_STICKY;
    }

    /**
     * A stop while the news are loading is RssLoader's own and is let pass. Any other stop (the
     * "update running" dialog, a foreground load) ends the update: no more pages are cached, and
     * the notification goes.
     */
    @Override
    public void onDestroy() {
        synchronized (NewsUpdaterService.class) {
            if (updater == null || !updater.loadingNews) {
                if (updater != null) {
                    updater.canceled = true;
                }
                hideNotification(this);
            }
        }
        super.onDestroy();
    }

    @SuppressWarnings("deprecation")
    private static void showNotification(Context ctx) {
        final Intent startup = new Intent(ctx, StartupActivity.class);
        startup.putExtra("EXTRA_SERVICE_ACTIVE", true);
        startup.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        final PendingIntent contentIntent = PendingIntent.getActivity(ctx, 0, startup,
                PendingIntent.FLAG_UPDATE_CURRENT);
        final Notification notification = new Notification.Builder(ctx)
                .setSmallIcon(R.drawable.icon)
                .setTicker(ctx.getString(R.string.updaterSrvNfHeader))
                .setContentTitle(ctx.getString(R.string.updaterSrvNfTitle))
                .setContentText(ctx.getString(R.string.updaterSrvNfText))
                .setContentIntent(contentIntent)
                .setOngoing(true)
                .getNotification();
        ((NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE)).notify(NOTIFICATION_ID, notification);
    }

    private static void hideNotification(Context ctx) {
        ((NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE)).cancel(NOTIFICATION_ID);
    }

    /**
     * The update's work, off the main thread.
     */
    private static final class Updater extends Thread {
        private final App app;
        private volatile boolean loadingNews = false;
        private volatile boolean canceled = false;

        Updater(App app) {
            super("NewsUpdaterService");
            this.app = app;
        }

        @Override
        public void run() {
            final Context ctx = app.getApplicationContext();
            try {
                final long intervalMs = Prefs.readLong(Pref.AUTOREFRESH_INTERVAL_HOURS, ctx) * 60 * 60 * 1000;
                // MainScreen.forceStartUpdaterService sets the last update time to 1 to make it due
                if (Prefs.readLong(Pref.NEWS_LAST_UPDATE_TIME, ctx) + intervalMs <= System.currentTimeMillis()) {
                    // the same image rule as the main screen
                    final boolean loadImages = Prefs.readBoolean(Pref.LOAD_IMAGES, ctx)
                            && (!Prefs.readBoolean(Pref.IMAGE_ON_WIFI_ONLY, ctx) || App.isOnWiFi(ctx));
                    loadingNews = true;
                    try {
                        new RssLoader(app, null, Prefs.readString(Pref.NEWS_LANG, ctx), loadImages).getFeeds(true);
                    } catch (AppException e) {
                        // no news this time: the stored ones stay
                    }
                    if (Prefs.readBoolean(Pref.SAVE_OFFLINE_CACHE, ctx) && App.isOnWiFi(ctx)) {
                        resumeService();
                        cachePages();
                    } else {
                        loadingNews = false;
                    }
                }
                Scheduler.sendWidgetUpdateBroadcast(ctx);
                Scheduler.scheduleNewsLoad(ctx, false);
            } finally {
                synchronized (NewsUpdaterService.class) {
                    updater = null;
                    hideNotification(ctx);
                }
                app.stopService(new Intent(ctx, NewsUpdaterService.class));
            }
        }

        /**
         * RssLoader has stopped the service: the load over, it is started again (on the main
         * thread, after the loader's stop) and the notification shown, so that the pages' caching
         * can be stopped by the user.
         */
        private void resumeService() {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    synchronized (NewsUpdaterService.class) {
                        loadingNews = false;
                        if (updater == Updater.this && !canceled) {
                            app.startService(new Intent(app.getApplicationContext(), NewsUpdaterService.class));
                            showNotification(app);
                        }
                    }
                }
            });
        }

        private void cachePages() {
            // an over-full cache is cleared first
            OfflineLoader.isClearedPagesCache(false);
            final List<OfflineFeed> feeds;
            synchronized (NewsDatabase.class) {
                final NewsDatabase db = app.getNewsDatabase();
                feeds = db.getOfflineFeedsList(true);
                db.close();
            }
            for (final OfflineFeed feed : feeds) {
                if (canceled) {
                    break;
                }
                final boolean cached = OfflineLoader.getCachedPagePath(feed.getFeedSourceUrl()) != null;
                if (OfflineLoader.isDownloadedPageToCache(feed.getFeedSourceUrl()) && canceled && !cached) {
                    // the stop came while this page loaded: it is not kept
                    new File(OfflineLoader.getCachedPagePath(feed.getFeedSourceUrl())).delete();
                }
            }
        }
    }
}

/*
 * Schedules two one-shot alarms with AlarmManager, one for a delayed widget refresh delivered to
 * WidgetUpdater and one for a news load delivered to AlarmReceiver, and sends an immediate update
 * broadcast to both widget providers. The two scheduling methods are synchronized on the class and
 * share its static timestamps, so a burst of calls inside a short window is reduced to one alarm.
 * Each scheduled alarm first cancels any pending alarm for the same PendingIntent, so only the
 * latest one stays set.
 */
package com.blogspot.dordenix.news.commons;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.blogspot.dordenix.news.NewsWidget4x1;
import com.blogspot.dordenix.news.NewsWidget4x2;
import com.blogspot.dordenix.news.enums.Pref;
import com.blogspot.dordenix.news.tasks.AlarmReceiver;
import com.blogspot.dordenix.news.tasks.WidgetUpdater;

/**
 * Used to schedule alarms (in other words widgets and news updaters).
 */
public final class Scheduler {

    /**
     * Time of the last news-scheduling call that got past the 60-second throttle; zero lets the
     * first call through.
     */
    private static long newsTime = 0;
    /**
     * Time of the last widget-scheduling call that got past the 4-second throttle; zero lets the
     * first call through.
     */
    private static long widgetTime = 0;

    private Scheduler() {
    };

    public synchronized static void scheduleWidgetUpdate(Context ctx) {
        long curTimeMs = System.currentTimeMillis();
        // Calls within 4 seconds of the last accepted one are dropped. E.g. if the last call was
        // accepted at t=10,000 ms, a call at 13,999 returns and a call at 14,000 proceeds.
        if (widgetTime + 4000 > curTimeMs) {
            return;
        }
        widgetTime = curTimeMs;

        ctx = ctx.getApplicationContext();
        long nextUpdaterStartTimeMs = curTimeMs + 12500;

        Intent alarmReceiverIntent = new Intent(ctx, WidgetUpdater.class);
        // FLAG_CANCEL_CURRENT replaces any existing PendingIntent for this intent. The RTC alarm
        // type does not wake the device, so the refresh may be delivered only once the device is
        // awake.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(ctx, 346707, alarmReceiverIntent,
                PendingIntent.FLAG_CANCEL_CURRENT);
        AlarmManager alarmManager = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
        alarmManager.cancel(pendingIntent);
        alarmManager.set(AlarmManager.RTC, nextUpdaterStartTimeMs, pendingIntent);
        Log.d("AI_NEWS", "Widget alarm seted after MS: " + (nextUpdaterStartTimeMs - curTimeMs));
    }

    public synchronized static void scheduleNewsLoad(Context ctx, boolean forceEarly) {
        long curTimeMs = System.currentTimeMillis();
        if (newsTime + 60 * 1000 > curTimeMs) {
            return;
        }
        // The timestamp is recorded before the auto-update check, so a call that finds auto-update
        // off still blocks further calls for a minute.
        newsTime = curTimeMs;

        ctx = ctx.getApplicationContext();
        boolean isEnabled = Prefs.readBoolean(Pref.AUTOUPDATE_NEWS, ctx);
        Log.d("AI_NEWS", "init autoupdate: isEnabled = " + isEnabled);
        if (!isEnabled) {
            return;
        }

        long lastNewsUpdateTimeMs = Prefs.readLong(Pref.NEWS_LAST_UPDATE_TIME, ctx);
        long autoupdateIntervalMs = Prefs.readLong(Pref.AUTOREFRESH_INTERVAL_HOURS, ctx) * 60 * 60 * 1000;
        long lastUpdateAgoMs = curTimeMs - lastNewsUpdateTimeMs;

        long nextUpdaterStartTimeMs = curTimeMs;
        // Example with a 3-hour interval (10,800,000 ms): a last update 1 hour ago gives now + 2
        // hours, while a last update 2 h 58 min ago fails the 3-minute margin and gives now + 3
        // minutes. forceEarly gives now + 1 hour whatever the last update time.
        if (lastUpdateAgoMs + 3 * 60 * 1000 <= autoupdateIntervalMs && !forceEarly) {
            nextUpdaterStartTimeMs += (autoupdateIntervalMs - lastUpdateAgoMs);
        } else if (forceEarly) {
            nextUpdaterStartTimeMs += (60 * 60 * 1000);
        } else {
            nextUpdaterStartTimeMs += (3 * 60 * 1000);
        }

        Intent alarmReceiverIntent = new Intent(ctx, AlarmReceiver.class);
        PendingIntent pendingIntent = PendingIntent.getBroadcast(ctx, 346700, alarmReceiverIntent,
                PendingIntent.FLAG_UPDATE_CURRENT);
        AlarmManager alarmManager = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
        alarmManager.cancel(pendingIntent);
        alarmManager.set(AlarmManager.RTC_WAKEUP, nextUpdaterStartTimeMs, pendingIntent);

        Log.d("AI_NEWS", "Alarm seted after MS: " + (nextUpdaterStartTimeMs - curTimeMs));

    }

    /**
     * Sends the custom update action explicitly to each of the two widget provider classes, one
     * broadcast per class, with no throttling or alarm.
     */
    public static void sendWidgetUpdateBroadcast(Context ctx) {
        ctx = ctx.getApplicationContext();
        Intent intent = new Intent(ctx, NewsWidget4x1.class);
        intent.setAction("com.blogspot.dordenix.news.UPDATE_NEWS_WIDGET");
        ctx.sendBroadcast(intent);

        intent = new Intent(ctx, NewsWidget4x2.class);
        intent.setAction("com.blogspot.dordenix.news.UPDATE_NEWS_WIDGET");
        ctx.sendBroadcast(intent);
    }

}

package com.blogspot.dordenix.news.tasks;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;
import android.util.Log;

import com.blogspot.dordenix.news.service.NewsUpdaterService;

/**
 * The broadcast receiver will run with every scheduled alarm
 * and starts the news updater service.
 */
public final class AlarmReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d("AI_NEWS", "Alarm started");
        // Get the power manager.
        PowerManager powerManager = (PowerManager)context.getSystemService(Context.POWER_SERVICE);

        // Acquire a partial wake lock for 10 seconds while the service starts.
        PowerManager.WakeLock wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, context.getPackageName());
        // The timeout releases the lock by itself, since no reference is kept to release it later.
        // The CPU is held awake for at most 10 seconds.
        wakeLock.acquire(10000L);

        // Start the service.
        context.startService(new Intent(context, NewsUpdaterService.class));
    }
}

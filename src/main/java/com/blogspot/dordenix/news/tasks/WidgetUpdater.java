package com.blogspot.dordenix.news.tasks;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.blogspot.dordenix.news.commons.Scheduler;

/**
 * Small broadcast receiver.
 * This will simply send a broadcast to update the widgets.
 */
public final class WidgetUpdater extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d("AI_NEWS", "Widget updater started");
        // This receiver does no work itself and only forwards to the scheduler's widget update
        // broadcast.
        Scheduler.sendWidgetUpdateBroadcast(context);
    }
}

package com.blogspot.dordenix.news.tasks;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.blogspot.dordenix.news.commons.Scheduler;

/**
 * Broadcast should be called when the boot has completed.
 * Schedules the news loading.
 */
public final class BootCompletedReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d("AI_NEWS", "Boot completed");
        // Alarms do not survive a reboot, so the news load has to be scheduled again here.
        Scheduler.scheduleNewsLoad(context, false);
    }
}

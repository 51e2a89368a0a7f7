package com.blogspot.dordenix.news;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.blogspot.dordenix.news.compatability.SwipeView;
import com.blogspot.dordenix.news.enums.Pref;

import java.time.Duration;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

/**
 * For the views tests (swipe, tab menu): starts the app through StartupActivity on a later start (SECOND_START set),
 * follows it to the main screen and waits until the first load has built the pages.
 */
public final class ViewsMainScreenStart {

    private ViewsMainScreenStart() {
    }

    /**
     * The launcher's start: StartupActivity, then the activity it opens, on a phone with no
     * connection (the load fails at once and the pages are built from the stored feeds).
     */
    public static MainScreen launch() throws InterruptedException {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.DISCONNECTED));
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean(Pref.SECOND_START.getValue(), true).commit();
        return follow(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(RuntimeEnvironment.getApplication(), StartupActivity.class));
    }

    /** Runs the StartupActivity intent and the main screen it opens, until the pages are built. */
    public static MainScreen follow(Intent startup) throws InterruptedException {
        Activity start = Robolectric.buildActivity(StartupActivity.class, startup).setup().get();
        Intent next = shadowOf(start).getNextStartedActivity();
        MainScreen main = Robolectric.buildActivity(MainScreen.class, next).setup().windowFocusChanged(true).get();
        // the window's first focus starts the load 250 ms later; the load runs on its own thread
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        for (int i = 0; i < 200 && !(main.root != null && main.root.getPageCount() > 2 && !main.dlg.isOnScreen()); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
        SwipeView pages = main.findViewById(R.id.populator_news_id);
        if (pages.getPageCount() <= 2) {
            throw new AssertionError("main screen built " + pages.getPageCount() + " pages");
        }
        return main;
    }
}

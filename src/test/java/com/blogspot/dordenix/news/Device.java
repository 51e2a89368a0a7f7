/*
 * Sets the Robolectric test device's network and external storage state for tests that run app
 * code checking for Wi-Fi or a mounted card. onWiFi makes a connected Wi-Fi network current and
 * mounts the storage; offline makes a disconnected mobile network current. Both work on the shared
 * test application, so each test calls the one it needs.
 */
package com.blogspot.dordenix.news;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

/**
 * Sets the Robolectric device as a phone on Wi-Fi with its SD card mounted, or offline, would be.
 */
public final class Device {

    private Device() {
    }

    public static void onWiFi() {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        // Set both as the Wi-Fi entry and as the active network, so a lookup by type and a lookup
        // of the active network both see it connected.
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, wifi);
        shadowOf(cm).setActiveNetworkInfo(wifi);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    public static void offline() {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // Only the active network changes; a Wi-Fi entry set earlier by onWiFi and the storage
        // state stay as they were.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.DISCONNECTED));
    }
}

/*
 * Answers two separate questions from the application context: whether cache storage is writable,
 * and whether a network is connected. isAllowed() checks only the first.
 */
package com.evtedor.tamilsongs;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Whether the audio cache may keep files and whether tracks may be fetched over the network.
 */
public class NetworkPolicy {

    // The cache folder lives in the app's own cache storage, so caching is allowed while that
    // storage can be written.
    public static boolean isCachingAllowed() {
        return AndromoApplication.getAppContext().getCacheDir().canWrite();
    }

    // Streaming and downloading need a connected network.
    public static boolean isStreamingAllowed() {
        ConnectivityManager connectivity = (ConnectivityManager) AndromoApplication.getAppContext()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = connectivity.getActiveNetworkInfo();
        // getActiveNetworkInfo() is null when no network is active, which counts as not allowed.
        return network != null && network.isConnected();
    }

    // The cache service's test before it downloads or deletes a cached file.
    public static boolean isAllowed() {
        // Network state plays no part here, so this test can pass while the device is offline.
        return isCachingAllowed();
    }
}

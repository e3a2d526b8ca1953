/*
 * Records one finished download: it picks a cache map, marks the key's new file as saved and
 * DOWNLOADED, writes the map to its file and broadcasts the outcome. The broadcast copies every
 * extra of the request, so data such as the autoplay extras reaches whoever listens for SAVED.
 * Requests run one after another on the IntentService worker thread.
 */
package com.evtedor.tamilsongs;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.File;
import java.io.IOException;

/**
 * SET_DOWNLOADED: marks KEY as downloaded at PATH in the cache map of AUDIO_CACHE_FILENAME (the
 * registered map, else the one in that file, else a new one) and writes that map to its file.
 * Tells SAVED with the request's extras (KEY, PATH, AUTOPLAY, AUTOPLAY_INTENT ...), or ERROR.
 * Started as a foreground service.
 */
public class AudioCacheUpdater extends IntentService {
    private static final String EXTRA = "com.evtedor.tamilsongs.extra.";

    public AudioCacheUpdater() {
        super(AudioCacheUpdater.class.getSimpleName());
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Id 2 differs from AudioCacheSaver's id 1, so the two services post separate
        // notifications.
        startForeground(2, new NotificationCompat.Builder(this, "audio_cache")
                .setContentTitle(getString(R.string.audio_manager_notification_channel))
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .build());
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent request) {
        String filename = request.getStringExtra(EXTRA + "AUDIO_CACHE_FILENAME");
        String key = request.getStringExtra(EXTRA + "KEY");
        File file = getFileStreamPath(filename);
        String result = "SAVED";
        try {
            AudioCacheMap cacheMap = AudioCacheService.getCacheMap(filename);
            if (cacheMap == null) {
                // With no registered map and no file, a new empty map is used, so the first
                // finished download creates the file.
                cacheMap = file.exists() ? AudioCacheMap.read(file) : new AudioCacheMap(null);
            }
            // setPath runs first: it stores the file name and deletes the key's previous file if
            // that file differs. A map read from the file or created here has no delete listener,
            // so that deletion is not reported.
            cacheMap.setPath(key, request.getStringExtra(EXTRA + "PATH"));
            cacheMap.setSaved(key, true);
            // Each of the three setters notifies the map's status listener, if it has one, so it
            // hears three changes.
            cacheMap.setState(key, CacheItem.CacheState.DOWNLOADED);
            cacheMap.write(file);
        } catch (IOException | JSONException e) {
            result = "ERROR";
        }
        Intent intent = new Intent("com.evtedor.tamilsongs.AudioCacheUpdater.broadcast." + result);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // putExtras copies every extra of the request, including KEY, PATH and
        // AUDIO_CACHE_FILENAME.
        intent.putExtras(request);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}

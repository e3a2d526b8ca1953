/*
 * Foreground service that writes one registered cache map to the file of the same name and reports
 * the outcome with a local broadcast ending in SAVED or ERROR, carrying FILENAME. Requests run one
 * at a time on the IntentService worker thread, so two saves of the same file never overlap.
 */
package com.evtedor.tamilsongs;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.IOException;

/**
 * Writes the cache map registered under FILENAME (AudioCacheService.getCacheMap) to that file in
 * the app's files folder, and tells SAVED, or ERROR when there is no such map or it can't be
 * written. Started as a foreground service.
 */
public class AudioCacheSaver extends IntentService {
    private static final String EXTRA = "com.evtedor.tamilsongs.extra.";

    public AudioCacheSaver() {
        super(AudioCacheSaver.class.getSimpleName());
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // startForeground runs on every start command, before the request is queued, with id 1 on
        // the "audio_cache" channel; later requests reuse the same notification id.
        startForeground(1, new NotificationCompat.Builder(this, "audio_cache")
                .setContentTitle(getString(R.string.audio_manager_notification_channel))
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .build());
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent request) {
        String filename = request.getStringExtra(EXTRA + "FILENAME");
        // If no map is registered under that name, the result stays ERROR and the file is not
        // touched.
        AudioCacheMap cacheMap = AudioCacheService.getCacheMap(filename);
        String result = "ERROR";
        try {
            if (cacheMap != null) {
                cacheMap.write(getFileStreamPath(filename));
                // Reached only if write returned without throwing.
                result = "SAVED";
            }
        } catch (IOException | JSONException e) {
            // told as ERROR
        }
        Intent intent = new Intent("com.evtedor.tamilsongs.AudioCacheSaver.broadcast." + result);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA + "FILENAME", filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}

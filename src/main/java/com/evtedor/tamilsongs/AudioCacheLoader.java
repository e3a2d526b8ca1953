/*
 * Turns a cache map file into a map registered in memory and reports the outcome with a local
 * broadcast whose action ends in LOADED, FILE_NOT_FOUND or ERROR. Receivers match on that suffix
 * and read FILENAME to learn which map the broadcast is about. Requests run one at a time on the
 * IntentService worker thread.
 */
package com.evtedor.tamilsongs;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.File;
import java.io.IOException;

/**
 * Reads the cache map kept in FILENAME in the app's files folder and registers it with
 * AudioCacheService.putCacheMap under that name before telling LOADED. A missing file is told as
 * FILE_NOT_FOUND, an unreadable one as ERROR. Each broadcast carries FILENAME and echoes
 * MERGE_AND_DELETE.
 */
public class AudioCacheLoader extends IntentService {
    private static final String EXTRA = "com.evtedor.tamilsongs.extra.";

    public AudioCacheLoader() {
        super(AudioCacheLoader.class.getSimpleName());
    }

    @Override
    protected void onHandleIntent(Intent request) {
        String filename = request.getStringExtra(EXTRA + "FILENAME");
        // getFileStreamPath resolves the name inside the app's private files folder, so FILENAME
        // must be a bare file name without separators.
        File file = getFileStreamPath(filename);
        String result = "LOADED";
        if (!file.exists()) {
            result = "FILE_NOT_FOUND";
        } else {
            try {
                // If reading or parsing throws, putCacheMap is never reached, so this call
                // registers nothing.
                AudioCacheService.putCacheMap(filename, AudioCacheMap.read(file));
            } catch (IOException | JSONException e) {
                result = "ERROR";
            }
        }
        Intent intent = new Intent("com.evtedor.tamilsongs.AudioCacheLoader.broadcast." + result);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA + "FILENAME", filename);
        // MERGE_AND_DELETE is only passed back; this service neither merges nor deletes, and
        // leaves that to the receiver.
        intent.putExtra(EXTRA + "MERGE_AND_DELETE", request.getBooleanExtra(EXTRA + "MERGE_AND_DELETE", false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}

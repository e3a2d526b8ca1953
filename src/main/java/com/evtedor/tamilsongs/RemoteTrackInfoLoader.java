/*
 * Reads the artist, album and year of a remote file on a background thread and hands the result to
 * the callback on the UI thread, or hands it null when the file cannot be read.
 */
package com.evtedor.tamilsongs;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/**
 * Reads the tags of a file at a URL.
 */
public class RemoteTrackInfoLoader extends TrackInfoTask<String, TrackInfo> {
    private final TrackInfoCallback callback;

    public RemoteTrackInfoLoader(TrackInfoCallback callback) {
        this.callback = callback;
    }

    @Override
    protected TrackInfo doInBackground(String... uris) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // Only the first URL is read; the empty header map adds no request headers.
            retriever.setDataSource(uris[0], new HashMap<String, String>());
            return TrackInfo.read(retriever);
        } catch (RuntimeException unreadable) {
            return null;
        } finally {
            try {
                retriever.release();
            } catch (IOException ignored) {
                // nothing more to free
            }
        }
    }

    @Override
    protected void onPostExecute(TrackInfo trackInfo) {
        callback.onTrackInfo(trackInfo);
    }
}

/*
 * Reads a track's tags from a range of a packed asset on the task's background thread, using
 * MediaMetadataRetriever and TrackInfo.read. The result, or null when the data can't be read, goes
 * to the callback once the task finishes.
 */
package com.evtedor.tamilsongs;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of an asset file, given as an AssetFileDescriptor that the task closes.
 */
public class AssetTrackInfoLoader extends TrackInfoTask<AssetFileDescriptor, TrackInfo> {
    private final TrackInfoCallback callback;

    public AssetTrackInfoLoader(TrackInfoCallback callback) {
        this.callback = callback;
    }

    @Override
    protected TrackInfo doInBackground(AssetFileDescriptor... files) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // The offset and length limit the retriever to this asset's bytes within the
            // descriptor; only the first descriptor passed to execute is read.
            retriever.setDataSource(files[0].getFileDescriptor(), files[0].getStartOffset(), files[0].getLength());
            return TrackInfo.read(retriever);
        } catch (RuntimeException unreadable) {
            return null;
        } finally {
            // The retriever is released and the descriptor closed on both the success path and the
            // null path.
            try {
                retriever.release();
                files[0].close();
            } catch (IOException ignored) {
                // nothing more to free
            }
        }
    }

    @Override
    protected void onPostExecute(TrackInfo trackInfo) {
        // A null trackInfo is delivered too, so callbacks must handle it.
        callback.onTrackInfo(trackInfo);
    }
}

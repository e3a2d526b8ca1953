package com.evtedor.tamilsongs;

/**
 * Receives a file's tags from AssetTrackInfoLoader or RemoteTrackInfoLoader, on the UI thread.
 */
public interface TrackInfoCallback {
    /**
     * @param trackInfo the tags, or null when the file could not be read
     */
    void onTrackInfo(TrackInfo trackInfo);
}

/*
 * Holds a track's cache data in public mutable fields that the cache code reads and sets directly;
 * empty() returns a new, unshared entry in state NONE with nothing saved.
 */
package com.evtedor.tamilsongs;

/**
 * The audio cache's entry for one track uri: its state, whether its file is downloaded (saved),
 * the name of that file in the cache folder, the download progress and the saved play position.
 */
public class CacheItem {
    public enum CacheState {
        NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, STOPPED, PAUSED
    }

    public CacheState state = CacheState.NONE;
    public boolean saved;
    public String fileName = "";
    public int progress;
    public int position;

    public static CacheItem empty() {
        return new CacheItem();
    }
}

/*
 * Receives item updates for the cache map: download progress, cache state and whether the file is
 * saved, each for one key.
 */
package com.evtedor.tamilsongs;

/**
 * The item updates AudioCacheService takes for its current cache map.
 */
public interface AudioCacheCallbacks {
    void setProgress(String key, int progress);

    void setItemStatus(String key, CacheItem.CacheState status);

    void setItemSaved(String key, boolean isDownloaded);
}

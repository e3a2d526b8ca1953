/*
 * Callback that receives a source URI and the cache state it has reached.
 */
package com.evtedor.tamilsongs;

/**
 * Told by an AudioCacheMap whenever one of its items changes.
 */
public interface StatusListener {
    void onStatusChanged(String fromUri, CacheItem.CacheState state);
}

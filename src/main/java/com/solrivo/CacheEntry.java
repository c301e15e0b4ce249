/*
 * Declares the callback through which a cache reports state changes of items, keyed by a string.
 */
package com.solrivo;

/**
 * Something that keeps cached audio, such as AudioCacheService.
 */
public interface CacheEntry {

    /**
     * Told of every state change of a cached item.
     */
    interface CacheStatusListener {
        void onStatusChanged(String key, CacheItem.CacheState state);
    }
}

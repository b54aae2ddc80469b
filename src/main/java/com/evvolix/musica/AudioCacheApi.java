package com.evvolix.musica;

/**
 * The calls through which the screens change single entries of the audio cache.
 */
public interface AudioCacheApi {

    /**
     * Told of every status change of a cache entry.
     */
    interface StatusListener {
        void onStatusChanged(String key, CacheItem.CacheStatus status);
    }

    void updateProgress(String key, int progress);

    void setStatus(String key, CacheItem.CacheStatus status);

    void setSaved(String key, boolean saved);
}

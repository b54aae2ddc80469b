package com.evvolix.musica;

/**
 * One entry of the audio cache: the state of one track's download and the name of its file in the
 * cache folder.
 */
public class CacheItem {

    public enum CacheStatus { NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED }

    // True while the downloaded file is kept in the cache
    public boolean saved;
    public CacheStatus status = CacheStatus.NONE;
    // Name of the file in the cache folder, null until a download is started
    public String fileName;
    // Playback position in ms
    public int progress;

    public static CacheItem empty() {
        return new CacheItem();
    }
}

package com.evvolix.musica;

/**
 * Whether the offline cache may be used and whether downloads may run now.
 */
public final class CacheSettings {
    private static volatile boolean cacheEnabled = true;
    private static volatile boolean downloadAllowed = true;

    private CacheSettings() {
    }

    public static boolean isCacheEnabled() {
        return cacheEnabled;
    }

    public static boolean isDownloadAllowed() {
        return downloadAllowed;
    }
}

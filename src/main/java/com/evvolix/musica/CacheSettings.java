package com.evvolix.musica;

/**
 * Whether the offline cache may be used and whether downloads may run now.
 */
public final class CacheSettings {
    private CacheSettings() {
    }

    public static boolean isCacheEnabled() {
        return true;
    }

    public static boolean isDownloadAllowed() {
        return true;
    }
}

package com.evvolix.musica;

/**
 * Receives the tags found by AssetInfoTask or ShoutcastInfoTask on the main thread, or null.
 */
public interface TrackInfoCallback {
    void onTrackInfo(TrackInfo trackInfo);
}

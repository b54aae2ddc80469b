package com.evvolix.musica;

import android.content.Context;

/**
 * The player settings that the audio screens read when they start.
 */
public class PodcastPreferences {

    /**
     * The player type; STREAM is the only one there is.
     */
    public static PlayerType getPlayerType(Context context) {
        return PlayerType.STREAM;
    }
}

package com.evvolix.musica;

/**
 * How the audio service plays a playlist.
 */
public enum PlayerType {
    STREAM
}

package com.evvolix.musica;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * The playback service; only its states so far (the service itself lands with the playback issue).
 */
public class AudioService extends Service {
    public enum PlaybackState { Stopped, Preparing, Playing, Paused }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}

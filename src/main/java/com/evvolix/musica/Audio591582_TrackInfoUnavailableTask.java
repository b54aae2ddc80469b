/*
 * Closes the progress dialog of audio and shows the unable_to_get_track_info string as a long
 * toast, with no track info dialog.
 */
package com.evvolix.musica;

import android.widget.Toast;

final class Audio591582_TrackInfoUnavailableTask implements Runnable {

    final Audio591582 audio;

    Audio591582_TrackInfoUnavailableTask(Audio591582 audio) {
        super();
        this.audio = audio;
    }

    @Override
    public final void run()
    {
        audio.removeDialog(Audio591582.DIALOG_PROGRESS_ID);
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}

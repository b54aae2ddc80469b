/*
 * Closes the owner's progress dialog and shows a long toast saying track info could not be
 * fetched.
 */
package com.evvolix.musica;

import android.widget.Toast;

final class Audio591592_TrackInfoUnavailableTask implements Runnable {
    final Audio591592 owner;

    Audio591592_TrackInfoUnavailableTask(Audio591592 owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        this.owner.removeDialog(Audio591592.PROGRESS_DIALOG);
        Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}

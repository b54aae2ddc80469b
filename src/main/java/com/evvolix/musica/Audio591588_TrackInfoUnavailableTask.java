/*
 * Closes the progress dialog and shows a toast saying track info could not be retrieved; no
 * track-info fields are touched.
 */
package com.evvolix.musica;

import android.widget.Toast;

final class Audio591588_TrackInfoUnavailableTask implements Runnable {
	final Audio591588 owner;

	Audio591588_TrackInfoUnavailableTask(Audio591588 audio) {
		this.owner = audio;
	}

	@Override
	public final void run() {
		this.owner.removeDialog(Audio591588.DIALOG_PROGRESS_ID);
		Toast.makeText(this.owner,
				R.string.unable_to_get_track_info, 1).show();
	}
}

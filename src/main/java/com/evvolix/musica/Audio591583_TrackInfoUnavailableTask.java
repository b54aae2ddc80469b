/*
 * Closes the progress dialog and shows a long toast saying track info could not be fetched, using
 * outer as the Context.
 */
package com.evvolix.musica;

import android.widget.Toast;

final class Audio591583_TrackInfoUnavailableTask implements Runnable {
	private final Audio591583 outer;

	Audio591583_TrackInfoUnavailableTask(Audio591583 outer) {
		this.outer = outer;
	}

	@Override
	public void run() {
		outer.removeDialog(Audio591583.PROGRESS_DIALOG);
		Toast
			.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG)
			.show();
	}

}

package com.evvolix.musica;

final class Audio591588_TrackInfoActionCallback implements ActionListener.ActionCallback {
	final Audio591588 owner;
	final AudioItem item;

	Audio591588_TrackInfoActionCallback(Audio591588 audio, AudioItem audioItem) {
		this.owner = audio;
		this.item = audioItem;
	}

	@Override
	public final void onResult(ActionResult result) {
		// Passes the item captured at construction along with the result.
		this.owner.showTrackInfo(this.item, result);
	}

	@Override
	public final void onError(String html, int responseCode) {
		// Only response codes -1 and -3 keep the returned HTML in lastBadHtml. Every other error
		// is ignored.
		switch (responseCode) {
		case -1:
		case -3:
			this.owner.lastBadHtml = html;
		}
	}
}

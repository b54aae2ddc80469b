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
	public final void onError(String url, int code) {
		// Only codes -1 and -3 keep the url in lastBadHtml. Every other error is ignored.
		switch (code) {
		case ActionListener.ERROR_IO:
		case ActionListener.ERROR_NOT_STATUS_PAGE:
			this.owner.lastBadHtml = url;
		}
	}
}

package com.evvolix.musica;

final class Audio591588$16 implements ActionRequest.ActionCallback {
	final Audio591588 owner;
	final AudioItem item;

	Audio591588$16(Audio591588 audio, AudioItem audioItem) {
		this.owner = audio;
		this.item = audioItem;
	}

	@Override
	public final void onDataReady(ActionResult result) {
		// Passes the item captured at construction along with the result.
		Audio591588.access$3300(this.owner, this.item, result);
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

package com.evvolix.musica;

final class Audio591588_TrackInfoAssetErrorTask implements Runnable {
	final Audio591588 owner;
	final AudioItem item;

	Audio591588_TrackInfoAssetErrorTask(Audio591588 audio, AudioItem audioItem) {
		this.owner = audio;
		this.item = audioItem;
	}

	@Override
	public final void run() {
		// Same steps as Audio591588_TrackInfoShoutcastCallback without track info: only title and
		// description come from the item, and every other field is blanked.
		this.owner.removeDialog(Audio591588.DIALOG_PROGRESS_ID);
		this.owner.trackInfoTask = null;
		this.owner.pendingItem = null;
		this.owner.trackInfoTitle = this.item.title;
		this.owner.trackInfoArtist = "";
		this.owner.trackInfoAlbum = "";
		this.owner.trackInfoYear = "";
		this.owner.trackInfoShoutcast = "";
		this.owner.trackInfoDescription = this.item.description;
		this.owner.trackInfoScrollY = 0;
		this.owner.showingTrackInfo = true;
		this.owner.showDialog(Audio591588.DIALOG_TRACK_INFO_ID);
	}
}

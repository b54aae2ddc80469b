/*
 * Fills the owner's track-info fields from the item and from any TrackInfo received, then swaps
 * the progress dialog for the track-info dialog. The Shoutcast field is always blanked, and the
 * task reference and pending item are cleared.
 */
package com.evvolix.musica;

final class Audio591588_TrackInfoShoutcastCallback implements TrackInfoCallback {
	final Audio591588 owner;
	final AudioItem item;

	Audio591588_TrackInfoShoutcastCallback(Audio591588 audio, AudioItem audioItem) {
		this.owner = audio;
		this.item = audioItem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		// Dialog 3 is removed first, and all trackInfo fields are set before showingTrackInfo and
		// showDialog(Audio591588.DIALOG_TRACK_INFO_ID).
		this.owner.removeDialog(Audio591588.DIALOG_PROGRESS_ID);
		this.owner.trackInfoTask = null;
		this.owner.trackInfoTitle = this.item.title;
		// A null trackInfo blanks artist, album and year instead of keeping the values from an
		// earlier track.
		if (trackInfo != null) {
			this.owner.trackInfoArtist = trackInfo.artist;
			this.owner.trackInfoAlbum = trackInfo.album;
			this.owner.trackInfoYear = trackInfo.year;
		}
		else {
			this.owner.trackInfoArtist = "";
			this.owner.trackInfoAlbum = "";
			this.owner.trackInfoYear = "";
		}
		this.owner.trackInfoShoutcast = "";
		this.owner.trackInfoDescription = this.item.description;
		this.owner.trackInfoScrollY = 0;
		this.owner.showingTrackInfo = true;
		this.owner.pendingItem = null;
		this.owner.showDialog(Audio591588.DIALOG_TRACK_INFO_ID);
	}
}

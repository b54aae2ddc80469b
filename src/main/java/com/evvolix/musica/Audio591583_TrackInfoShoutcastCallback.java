/*
 * Handles a track-info lookup for one AudioItem. It closes the progress dialog, stops the
 * blinking, fills outer's trackInfo fields and opens the info dialog. When info is null the
 * artist, album and year are blanked, the title and description always come from the item, and
 * trackInfoShoutcast is always empty.
 */
package com.evvolix.musica;

final class Audio591583_TrackInfoShoutcastCallback implements TrackInfoCallback {
	private final Audio591583 outer;
	private final AudioItem item;

	Audio591583_TrackInfoShoutcastCallback(Audio591583 outer,
			AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

	@Override
	public void onTrackInfo(final TrackInfo info) {
		outer.removeDialog(Audio591583.PROGRESS_DIALOG);
		outer.stopBlinking();
		outer.trackInfoTitle = item.title;
		if (null != info) {
			outer.trackInfoArtist = info.artist;
			outer.trackInfoAlbum = info.album;
			outer.trackInfoYear = info.year;
		} else {
			outer.trackInfoArtist = "";
			outer.trackInfoAlbum = "";
			outer.trackInfoYear = "";
		}
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		outer.refreshPlaylistAdapter();
		outer.showingTrackInfo = true;
		outer.startRefreshAnimation();
		outer.showDialog(Audio591583.INFO_DIALOG);
	}

}

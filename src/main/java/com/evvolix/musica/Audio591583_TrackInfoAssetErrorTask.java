package com.evvolix.musica;

final class Audio591583_TrackInfoAssetErrorTask implements Runnable {
	private final Audio591583 outer;
	final AudioItem item;

	Audio591583_TrackInfoAssetErrorTask(Audio591583 outer,
			AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

	@Override
	public void run() {
		// Same steps as the TrackInfoCallback path with no info, except that the refresh animation
		// starts before the fields are set.
		outer.removeDialog(Audio591583.PROGRESS_DIALOG);
		outer.stopBlinking();
		outer.startRefreshAnimation();
		outer.trackInfoTitle = item.title;
		// No track info here, so these are blanked and not left from an earlier track.
		outer.trackInfoArtist = "";
		outer.trackInfoAlbum = "";
		outer.trackInfoYear = "";
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		outer.refreshPlaylistAdapter();
		outer.showingTrackInfo = true;
		outer.showDialog(Audio591583.INFO_DIALOG);
	}

}

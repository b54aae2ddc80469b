/*
 * Fills the owning screen's track-info fields when track details arrive, then closes the progress
 * dialog, stops the blinking indicator and shows the details in the info dialog.
 */
package com.evvolix.musica;

final class Audio591592_TrackInfoShoutcastCallback implements TrackInfoCallback {
    final AudioItem item;
    final Audio591592 owner;

    Audio591592_TrackInfoShoutcastCallback(Audio591592 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.owner.removeDialog(Audio591592.PROGRESS_DIALOG);
        this.owner.resetBlinking();
        this.owner.trackInfoTitle = this.item.title;
        // A null result still opens the dialog, with artist, album and year blank; title and
        // description always come from the audio item.
        if (trackInfo != null) {
            this.owner.trackInfoArtist = trackInfo.artist;
            this.owner.trackInfoAlbum = trackInfo.album;
            this.owner.trackInfoYear = trackInfo.year;
        } else {
            this.owner.trackInfoArtist = "";
            this.owner.trackInfoAlbum = "";
            this.owner.trackInfoYear = "";
        }
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.item.description;
        this.owner.refreshPlaylistAdapter();
        this.owner.showingTrackInfo = true;
        this.owner.showRefreshItem();
        // Called last, so the dialog opens with every field already set.
        this.owner.showDialog(Audio591592.INFO_DIALOG);
    }
}

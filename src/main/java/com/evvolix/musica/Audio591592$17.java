package com.evvolix.musica;

final class Audio591592$17 implements TrackInfoCallback {
    final AudioItem item;
    final Audio591592 owner;

    Audio591592$17(Audio591592 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onTrackInfoLoaded(TrackInfo trackInfo) {
        // Dialog 3 is removed before dialog 2 is shown.
        this.owner.removeDialog(3);
        Audio591592.access$5300(this.owner);
        this.owner.trackInfoTitle = this.item.title;
        // A null trackInfo blanks artist, album and year so values from an earlier track are not
        // shown.
        if (trackInfo != null) {
            this.owner.trackInfoArtist = trackInfo.artist;
            this.owner.trackInfoAlbum = trackInfo.album;
            this.owner.trackInfoYear = trackInfo.year;
        } else {
            this.owner.trackInfoArtist = "";
            this.owner.trackInfoAlbum = "";
            this.owner.trackInfoYear = "";
        }
        // Always cleared for items, whatever trackInfo holds.
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.item.description;
        Audio591592.access$5100(this.owner);
        this.owner.showingTrackInfo = true;
        Audio591592.access$5500(this.owner);
        this.owner.showDialog(2);
    }
}

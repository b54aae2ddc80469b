/*
 * Fills the track info fields of audio from a TrackInfo result and opens the track info dialog
 * after removing the progress dialog. Title and description always come from the item, and the
 * Shoutcast field is always blank.
 */
package com.evvolix.musica;

final class Audio591582_TrackInfoShoutcastCallback implements TrackInfoCallback {

    final Audio591582 audio;
    final AudioItem item;

    Audio591582_TrackInfoShoutcastCallback(Audio591582 audio, AudioItem item)
    {
        super();
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        audio.removeDialog(Audio591582.DIALOG_PROGRESS_ID);
        audio.stopBlinking();
        audio.trackInfoTitle = item.title;
        // A null result still opens the dialog, with artist, album and year left empty.
        if (null != trackinfo) {
            audio.trackInfoArtist = trackinfo.artist;
            audio.trackInfoAlbum = trackinfo.album;
            audio.trackInfoYear = trackinfo.year;
        } else {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.refreshPlaylistAdapter();
        audio.showingTrackInfo = true;
        audio.startRefreshAnimation();
        audio.showDialog(Audio591582.DIALOG_TRACK_INFO_ID);
    }
}

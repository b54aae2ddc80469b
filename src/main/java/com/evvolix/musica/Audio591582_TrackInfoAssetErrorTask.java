package com.evvolix.musica;

/**
 * Same fields as Audio591582_TrackInfoShoutcastCallback with no track info. Here the refresh animation starts before the
 * fields are set.
 */
final class Audio591582_TrackInfoAssetErrorTask implements Runnable {

    final Audio591582 audio;
    final AudioItem item;

    Audio591582_TrackInfoAssetErrorTask(Audio591582 audio, AudioItem item)
    {
        super();
        this.audio = audio;
        this.item = item;
    }

    // Show the track info dialog with only the item's title and description
    @Override
    public final void run()
    {
        audio.removeDialog(Audio591582.DIALOG_PROGRESS_ID);
        audio.stopBlinking();
        audio.startRefreshAnimation();
        audio.trackInfoTitle = item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.refreshPlaylistAdapter();
        audio.showingTrackInfo = true;
        audio.showDialog(Audio591582.DIALOG_TRACK_INFO_ID);
    }
}

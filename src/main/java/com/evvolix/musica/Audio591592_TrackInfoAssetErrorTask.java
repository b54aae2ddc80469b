/*
 * Ends a track-info request for one item on the owner: it closes the progress dialog, resets
 * blinking and the refresh item, and then shows the info dialog.
 */
package com.evvolix.musica;

final class Audio591592_TrackInfoAssetErrorTask implements Runnable {
    final AudioItem item;
    final Audio591592 owner;

    Audio591592_TrackInfoAssetErrorTask(Audio591592 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run() {
        // Shows dialog 2 without track info: title and description come from the item, and every
        // other field is blank.
        this.owner.removeDialog(Audio591592.PROGRESS_DIALOG);
        this.owner.resetBlinking();
        this.owner.showRefreshItem();
        this.owner.trackInfoTitle = this.item.title;
        this.owner.trackInfoArtist = "";
        this.owner.trackInfoAlbum = "";
        this.owner.trackInfoYear = "";
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.item.description;
        // The playlist adapter is refreshed after the fields are set and before showingTrackInfo
        // turns true and the dialog opens.
        this.owner.refreshPlaylistAdapter();
        this.owner.showingTrackInfo = true;
        this.owner.showDialog(Audio591592.INFO_DIALOG);
    }
}

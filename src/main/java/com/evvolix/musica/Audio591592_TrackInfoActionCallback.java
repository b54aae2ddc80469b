/*
 * Forwards the outcome of a track-info action for one fixed item to the owner: results go to
 * showTrackInfo, and only IO or not-status-page errors are kept.
 */
package com.evvolix.musica;

final class Audio591592_TrackInfoActionCallback implements ActionListener.ActionCallback {
    final AudioItem item;
    final Audio591592 owner;

    Audio591592_TrackInfoActionCallback(Audio591592 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onResult(ActionResult actionResult) {
        // Passes null as the third argument, so showTrackInfo gets only the item and the result.
        this.owner.showTrackInfo(this.item, actionResult, null);
    }

    @Override
    public final void onError(String url, int code) {
        // Only -3 and -1 record the url in lastBadHtml; other values leave it unchanged.
        switch (code) {
            case ActionListener.ERROR_NOT_STATUS_PAGE:
            case ActionListener.ERROR_IO:
                this.owner.lastBadHtml = url;
                return;
            default:
                return;
        }
    }
}

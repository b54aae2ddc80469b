package com.evvolix.musica;

// Callback for the item request that leads to the track info
final class Audio591582_TrackInfoActionCallback implements ActionListener.ActionCallback {

    final Audio591582 audio;
    final AudioItem item;

    Audio591582_TrackInfoActionCallback(Audio591582 audio, AudioItem item)
    {
        super();
        this.audio = audio;
        this.item = item;
    }

    // Got the result, now show the track info
    @Override
    public final void onResult(ActionResult result)
    {
        audio.showTrackInfo(item, result);
    }

    // Error; the url is kept for codes -3 and -1
    @Override
    public final void onError(String url, int code)
    {
        // Only codes -3 and -1 keep the url in lastBadHtml. Every other code is ignored.
        switch (code) {
            case ActionListener.ERROR_NOT_STATUS_PAGE:
            case ActionListener.ERROR_IO:
                audio.lastBadHtml = url;
                return;
        }
    }
}

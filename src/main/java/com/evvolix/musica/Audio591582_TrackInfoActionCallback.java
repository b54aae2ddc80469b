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

    // Error; the text is kept for codes -3 and -1
    @Override
    public final void onError(String s, int i)
    {
        // Only codes -3 and -1 keep the text in lastBadHtml. Every other code is ignored.
        switch (i) {
            case -3:
            case -1:
                audio.lastBadHtml = s;
                return;
        }
    }
}

package com.evvolix.musica;

final class Audio591592$16 implements ActionTask.ActionCallback {
    final AudioItem item;
    final Audio591592 owner;

    Audio591592$16(Audio591592 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onActionResult(ActionResult actionResult) {
        Audio591592.access$3300(this.owner, this.item, actionResult);
    }

    @Override
    public final void onLabelChanged(String html, int whole) {
        // Only -3 and -1 record the html in lastBadHtml; other values leave it unchanged.
        switch (whole) {
            case -3:
            case -1:
                this.owner.lastBadHtml = html;
                return;
            default:
                return;
        }
    }
}

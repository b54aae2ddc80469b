/*
 * Forwards an action result for one AudioItem to outer.showTrackInfo, records the failing URL in
 * outer.lastBadHtml on a not-status-page or I/O error, and ignores any other error code.
 */
package com.evvolix.musica;

final class Audio591583_TrackInfoActionCallback implements ActionListener.ActionCallback {
	private final Audio591583 outer;
	private final AudioItem item;

	Audio591583_TrackInfoActionCallback(Audio591583 outer, AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

	@Override
	public void onResult(ActionResult result) {
		outer.showTrackInfo(item, result);
	}
	
	@Override
	public void onError(final String url, int code) {
		switch (code) {
		case ActionListener.ERROR_NOT_STATUS_PAGE:
		case ActionListener.ERROR_IO:
			outer.lastBadHtml = url;
			break;
		default:
			// do nothing.
		}
	}
}

package net.mivorio.dev260045.app790948;

import android.content.DialogInterface;

/** Receives the metadata fetch result for a track and keeps the response text for the neutral and positive codes. */
final class TrackInfoListener implements MetadataFetchTask.ResultListener {
	final Radio231685 radio;
	final AudioItem item;

	TrackInfoListener(Radio231685 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onError(String response, int which) {
		// Non-short-circuit OR; both comparisons are cheap, so the result matches ||.
		if (which == DialogInterface.BUTTON_NEUTRAL | which == DialogInterface.BUTTON_POSITIVE) {
			// Kept for the neutral and positive buttons only; other buttons leave the previous
			// value in place.
			radio.lastBadHtml = response;
		}
	}

	@Override
	public final void onResult(TrackInfo2 result) {
		radio.showTrackInfoDialog(item, result);
	}

}

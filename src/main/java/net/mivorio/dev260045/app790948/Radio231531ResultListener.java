/*
 * Bridges MetadataFetchTask to Radio231531: results go to showTrackInfoDialog with the bound item.
 * Errors are ignored except codes -3 and -1, whose response is kept in lastBadHtml.
 */
package net.mivorio.dev260045.app790948;

final class Radio231531ResultListener implements MetadataFetchTask.ResultListener {
	final Radio231531 radio;
	final AudioItem item;

	Radio231531ResultListener(Radio231531 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onError(String response, int resultCode) {
		switch (resultCode) {
		default:
			break;
		case -3:
		case -1:
			// keep the raw response for these result codes
			radio.lastBadHtml = response;
		}
	}

	@Override
	public final void onResult(final TrackInfo2 trackInfo2) {
		radio.showTrackInfoDialog(item, trackInfo2);
	}
}

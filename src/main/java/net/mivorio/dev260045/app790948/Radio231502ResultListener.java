/*
 * Bridges MetadataFetchTask to Radio231502: results go to showTrackInfo with the bound item, and
 * error HTML is kept in lastHtml only for codes -3 and -1.
 */
package net.mivorio.dev260045.app790948;

final class Radio231502ResultListener implements MetadataFetchTask.ResultListener {

    Radio231502ResultListener(Radio231502 radio231502, AudioItem item) {
		radio = radio231502;
		this.item = item;
	}

	@Override
	public final void onError(String html, int metadataError) {
		if (metadataError != -3 && metadataError != -1) {
			return;
		}
		radio.lastHtml = html;
	}

	@Override
	public final void onResult(TrackInfo2 trackInfo) {
		radio.showTrackInfo(item, trackInfo);
	}

    final Radio231502 radio;
    final AudioItem item;
}

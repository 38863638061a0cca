/*
 * Bridges MetadataFetchTask to Radio231523: results go to showTrackInfo with the bound item, and
 * error HTML is kept in lastBad7Html only for codes -3 and -1.
 */
package net.mivorio.dev260045.app790948;

final class Radio231523ResultListener implements MetadataFetchTask.ResultListener {
	
	final Radio231523 radio;
	final AudioItem item;
	
	Radio231523ResultListener(Radio231523 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onError(String html, int code) {
			if (code == -3
					||  code == -1) {
				this.radio.lastBad7Html = html;
			}
		}

	@Override
	public final void onResult(TrackInfo2 trackInfo) {
		this.radio.showTrackInfo(this.item, trackInfo);
		}
}

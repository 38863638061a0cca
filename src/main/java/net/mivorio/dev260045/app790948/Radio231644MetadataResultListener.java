package net.mivorio.dev260045.app790948;

/**
 * Passes metadata fetch results for one AudioItem to Radio231644: a result shows its track info,
 * and error codes -3 or -1 store the error string in lastBadHtml.
 */
final class Radio231644MetadataResultListener implements MetadataFetchTask.ResultListener {
	final Radio231644 radio;
	final AudioItem item;

	Radio231644MetadataResultListener(Radio231644 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onError(String s, int i) {
		if (i == -3 || i == -1) {
			radio.lastBadHtml = s;
		}
	}

	@Override
	public final void onResult(TrackInfo2 trackinfo) {
		radio.showTrackInfo(item, trackinfo);
	}
}

/*
 * Receives the outcome of a MetadataFetchTask for one AudioItem. A result is forwarded with that
 * item to showTrackInfoAsync; error codes -3 and -1 record the failing URL in lastFailedUrl, and
 * other codes are ignored.
 */
package net.mivorio.dev260045.app790948;

final class Radio231580ResultListener implements MetadataFetchTask.ResultListener {
	Radio231580ResultListener(final Radio231580 radio, final AudioItem audioItem) {
		this.radio = radio;
		this.item = audioItem;
	}

	@Override
	public final void onError(final String url, final int message) {
		switch (message) {
		case -3:
		case -1:
			radio.lastFailedUrl = url;
			break;
		}
	}

	@Override
	public final void onResult(final TrackInfo2 shoutCastInfo) {
		radio.showTrackInfoAsync(item, shoutCastInfo);
	}

	final Radio231580 radio;

	final AudioItem item;
}

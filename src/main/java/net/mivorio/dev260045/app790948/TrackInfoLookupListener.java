/*
 * Receives the outcome of a metadata fetch for one item: a result is handed to the owner's
 * startTrackInfoLookup, and some errors store their message on the owner.
 */
package net.mivorio.dev260045.app790948;

final class TrackInfoLookupListener implements MetadataFetchTask.ResultListener {
	final AudioItem item;
	final Radio231699 owner;

	TrackInfoLookupListener(Radio231699 radio231699, AudioItem audioItem) {
		this.owner = radio231699;
		this.item = audioItem;
	}

	@Override
	public final void onError(String errorMessage, int statusCode) {
		// Only status codes -1 and -3 store the message; any other error is ignored.
		if (statusCode == -1 || statusCode == -3) {
			this.owner.lookupMessage = errorMessage;
		}
	}

	@Override
	public final void onResult(TrackInfo2 trackInfo) {
		this.owner.startTrackInfoLookup(this.item, trackInfo);
	}
}

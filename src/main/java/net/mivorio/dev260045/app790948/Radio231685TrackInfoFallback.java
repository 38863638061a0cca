package net.mivorio.dev260045.app790948;

/** Shows the track info dialog with only the track's own title and description. */
final class Radio231685TrackInfoFallback implements Runnable {
	final Radio231685 radio;
	final AudioItem item;

	Radio231685TrackInfoFallback(Radio231685 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	/**
	 * Same dialog as TrackInfoResponder, but the ad is loaded before the fields are filled rather
	 * than after.
	 */
	@Override
	public final void run() {
		radio.removeDialog(3);
		// Both pending fields are cleared because the lookup is over. Dialog 3 has already been
		// removed above.
		radio.infoTask = null; radio.pendingTrackItem = null;
		radio.onDelayedAdLoad();
		radio.trackInfoTitle = item.title;
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		// Scroll is reset so the dialog opens at the top instead of at an earlier offset.
		radio.trackInfoScrollY = 0;
		radio.showingTrackInfo = true;
		radio.showDialog(2);
	}
}

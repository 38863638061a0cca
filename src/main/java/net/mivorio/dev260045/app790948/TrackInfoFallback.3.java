package net.mivorio.dev260045.app790948;

/** Shows the track info dialog with only the track's own title and description. */
final class TrackInfoFallback implements Runnable {
	final Radio231685 radio;
	final AudioItem item;

	TrackInfoFallback(Radio231685 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	/**
	 * Same dialog as TrackInfoResponder, but views are reset before the fields are filled rather
	 * than after.
	 */
	@Override
	public final void run() {
		radio.removeDialog(3);
		radio.hideLoadingDialog();
		radio.resetTrackInfoViews();
		radio.trackInfoTitle = item.title;
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		radio.updateTrackInfoViews();
		radio.showingTrackInfo = true;
		radio.showDialog(2);
	}
}

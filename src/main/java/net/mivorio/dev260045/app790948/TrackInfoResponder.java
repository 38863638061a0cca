package net.mivorio.dev260045.app790948;

/**
 * Shows the track info dialog for a track, filling in the metadata from {@code trackInfo}
 * or blank strings when it is {@code null}.
 */
final class TrackInfoResponder implements TrackInfoCallback {
	final Radio231685 radio;
	final AudioItem item;

	TrackInfoResponder(Radio231685 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		// Remove metadata load task dialog.
		radio.removeDialog(3);
		radio.infoTask = null; radio.pendingTrackItem = null;
		radio.trackInfoTitle = item.title;
		if (trackInfo != null) {
			radio.trackInfoArtist = trackInfo.artist;
			radio.trackInfoAlbum = trackInfo.album;
			radio.trackInfoYear = trackInfo.year;
		}
		else {
			radio.trackInfoArtist = "";
			radio.trackInfoAlbum = "";
			radio.trackInfoYear = "";
		}
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		radio.trackInfoScrollY = 0;
		radio.showingTrackInfo = true;
		radio.onDelayedAdLoad();
		radio.showDialog(2);
	}

}

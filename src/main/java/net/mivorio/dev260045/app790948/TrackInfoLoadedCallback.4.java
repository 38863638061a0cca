package net.mivorio.dev260045.app790948;

final class TrackInfoLoadedCallback implements TrackInfoCallback {
	final Radio231644 radio;
	final AudioItem item;

	TrackInfoLoadedCallback(Radio231644 radio, AudioItem item) {
		super();
		this.radio = radio;
		this.item = item;
	}

	/**
	 * The track info fields are filled from the item. Artist, album and year are filled from the
	 * result, or set to empty strings when no result was found, before the flag is set and dialog
	 * 2 is shown.
	 */
	@Override
	public final void onTrackInfoLoaded(TrackInfo trackinfo) {
		// Dialog 3 is removed first so that it is not still displayed when dialog 2 opens below.
		radio.removeDialog(3);
		Radio231644.access$5300(radio);
		radio.trackInfoTitle = item.title;
		if (trackinfo != null) {
			radio.trackInfoArtist = trackinfo.artist;
			radio.trackInfoAlbum = trackinfo.album;
			radio.trackInfoYear = trackinfo.year;
		} else {
			radio.trackInfoArtist = "";
			radio.trackInfoAlbum = "";
			radio.trackInfoYear = "";
		}
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		Radio231644.access$5000(radio);
		radio.showingTrackInfo = true;
		Radio231644.access$5500(radio);
		radio.showDialog(2);
	}
}

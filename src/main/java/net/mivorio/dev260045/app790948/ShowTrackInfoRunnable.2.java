package net.mivorio.dev260045.app790948;

final class ShowTrackInfoRunnable implements Runnable {
	final Radio231644 radio;
	final AudioItem item;

	ShowTrackInfoRunnable(Radio231644 radio, AudioItem item) {
		super();
		this.radio = radio;
		this.item = item;
	}

	/**
	 * This is the same display sequence as TrackInfoLoadedCallback but with no track info result:
	 * artist, album and year are always empty.
	 */
	@Override
	public final void run() {
		radio.removeDialog(3);
		Radio231644.access$5300(radio);
		Radio231644.access$5500(radio);
		radio.trackInfoTitle = item.title;
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		Radio231644.access$5000(radio);
		radio.showingTrackInfo = true;
		radio.showDialog(2);
	}
}

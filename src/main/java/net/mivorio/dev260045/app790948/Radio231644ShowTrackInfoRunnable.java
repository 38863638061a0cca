package net.mivorio.dev260045.app790948;

final class Radio231644ShowTrackInfoRunnable implements Runnable {
	final Radio231644 radio;
	final AudioItem item;

	Radio231644ShowTrackInfoRunnable(Radio231644 radio, AudioItem item) {
		super();
		this.radio = radio;
		this.item = item;
	}

	/**
	 * This is the same display sequence as Radio231644TrackInfoLoadedCallback but with no track info result:
	 * artist, album and year are always empty.
	 */
	@Override
	public final void run() {
		radio.removeDialog(3);
		radio.trackInfoTask = null; radio.trackInfoItem = null;
		// Called before the fields are set. Radio231644TrackInfoLoadedCallback calls it after
		// setting them.
		radio.onDelayedAdLoad();
		radio.trackInfoTitle = item.title;
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		// This path never sets Shoutcast text. It is cleared so that text from an earlier item
		// does not show.
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		// Each newly shown item opens scrolled to the top.
		radio.trackInfoScrollY = 0;
		radio.showingTrackInfo = true;
		radio.showDialog(2);
	}
}

package net.mivorio.dev260045.app790948;

final class Radio231587$17 implements Runnable {
	/**
	 * Fallback that opens the track info dialog with just the item's title and description, with
	 * every looked-up field left empty.
	 */
	final Radio231587 radio;
	final AudioItem item;
	Radio231587$17(Radio231587 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}
	
	@Override
	public final void run() {
		radio.removeDialog(3);
		Radio231587.access$5300(radio);
		Radio231587.access$5500(radio);
        radio.trackInfoTitle = item.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        Radio231587.access$5000(radio);
        radio.showingTrackInfo = true;
        radio.showDialog(2);
	}
}

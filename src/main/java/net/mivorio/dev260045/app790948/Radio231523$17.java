package net.mivorio.dev260045.app790948;

final class Radio231523$17 implements Runnable {
	
	final Radio231523 radio;
	final AudioItem item;
	
	Radio231523$17(Radio231523 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}
	
	@Override
	public final void run() {
		// Fallback when lookup is not possible: only the item's own title and description are
		// shown, and the other fields are cleared.
		this.radio.removeDialog(3);
		Radio231523.access$5300(this.radio);
		Radio231523.access$5500(this.radio);
		this.radio.trackInfoTitle = this.item.title;
		this.radio.trackInfoArtist = "";
		this.radio.trackInfoAlbum = "";
		this.radio.trackInfoYear = "";
		this.radio.trackInfoShoutcast = "";
		this.radio.trackInfoDescription = this.item.description;
		Radio231523.access$5000(this.radio);
		this.radio.showingTrackInfo = true;
		this.radio.showDialog(2);
	}
	
}

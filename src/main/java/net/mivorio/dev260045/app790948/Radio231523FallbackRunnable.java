/*
 * Shows track info for one item without metadata. It removes dialog 3, clears trackInfoTask and
 * trackInfoItem, calls onDelayedAdLoad, uses the item's title and description, empties the
 * remaining fields, resets the scroll and opens dialog 2.
 */
package net.mivorio.dev260045.app790948;

final class Radio231523FallbackRunnable implements Runnable {
	
	final Radio231523 radio;
	final AudioItem item;
	
	Radio231523FallbackRunnable(Radio231523 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}
	
	@Override
	public final void run() {
		this.radio.removeDialog(3);
		this.radio.trackInfoTask = null;
		this.radio.trackInfoItem = null;
		this.radio.onDelayedAdLoad();
		this.radio.trackInfoTitle = this.item.title;
		this.radio.trackInfoArtist = "";
		this.radio.trackInfoAlbum = "";
		this.radio.trackInfoYear = "";
		this.radio.trackInfoShoutcast = "";
		this.radio.trackInfoDescription = this.item.description;
		this.radio.trackInfoScrollY = 0;
		this.radio.showingTrackInfo = true;
		this.radio.showDialog(2);
	}
	
}

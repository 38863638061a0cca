/*
 * Shows track info without metadata. It removes dialog 3, clears trackInfoTask and
 * gettingTrackInfoItem, calls onDelayedAdLoad, uses the item's title and description, empties the
 * other fields, resets the scroll and opens dialog 2.
 */
package net.mivorio.dev260045.app790948;

final class Radio231531FallbackRunnable implements Runnable {
	final Radio231531 radio;
	final AudioItem item;

	Radio231531FallbackRunnable(Radio231531 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void run() {
		radio.removeDialog(3);
		radio.trackInfoTask = null;
		radio.gettingTrackInfoItem = null;
		radio.onDelayedAdLoad();
		radio.trackInfoTitle = item.title;
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		radio.trackInfoScrollY = 0;
		radio.showingTrackInfo = true;
		radio.showDialog(2);
	}
}

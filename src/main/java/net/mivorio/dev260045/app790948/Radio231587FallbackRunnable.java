/*
 * Runnable that clears the activity's pending track-info task and item, triggers a delayed ad
 * load, and fills the track-info fields from the captured item. Title and description come from
 * the item, and artist, album, year and shoutcast are set to empty strings. It then resets the
 * scroll position, marks the info as showing and opens dialog 2.
 */
package net.mivorio.dev260045.app790948;

final class Radio231587FallbackRunnable implements Runnable {
	final Radio231587 radio;
	final AudioItem item;
	Radio231587FallbackRunnable(Radio231587 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}
	
	@Override
	public final void run() {
		radio.removeDialog(3);
		radio.trackInfoTask = null; radio.trackInfoItem = null;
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

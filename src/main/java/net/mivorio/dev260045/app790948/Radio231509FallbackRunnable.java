/*
 * Shows track info for one item without metadata. It removes dialog 3, clears pendingTask and
 * pendingItem, and calls onDelayedAdLoad. It copies title and description from the item and
 * empties artist, album, year and stream status. Then it marks the info as showing and opens
 * dialog 2.
 */
package net.mivorio.dev260045.app790948;

final class Radio231509FallbackRunnable implements Runnable {

	final Radio231509 radio;
	final AudioItem item;

	Radio231509FallbackRunnable(Radio231509 radio, AudioItem item) {
        this.radio = radio;
		this.item = item;
    }
    
	@Override
    public final void run() {
        radio.removeDialog(3);
        radio.pendingTask = null; radio.pendingItem = null;
        radio.onDelayedAdLoad();
        radio.trackInfoTitle = item.title;
        radio.trackInfoArtist = ""; //$NON-NLS-1$
        radio.trackInfoAlbum = ""; //$NON-NLS-1$
        radio.trackInfoYear = ""; //$NON-NLS-1$
        radio.trackInfoShoutcast = ""; //$NON-NLS-1$
        radio.trackInfoDescription = item.description;
        // The dialog opens scrolled to the top once all fields are set.
        radio.trackInfoScrollY = 0;
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }

}

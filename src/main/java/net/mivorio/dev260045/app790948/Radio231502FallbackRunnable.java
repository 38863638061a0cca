/*
 * Shows track info without metadata: removes dialog 3, clears the metadata task and pending item,
 * calls onDelayedAdLoad, takes title and description from the item, blanks every other field,
 * resets the scroll to 0 and shows dialog 2.
 */
package net.mivorio.dev260045.app790948;

final class Radio231502FallbackRunnable implements Runnable {
    final Radio231502 radio;
    final AudioItem item;

    Radio231502FallbackRunnable(Radio231502 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        radio.metadataTask = null;
        radio.pendingTrackItem = null;
        // Unable to get info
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

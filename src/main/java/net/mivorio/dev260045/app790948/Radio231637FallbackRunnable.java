/*
 * Fills the radio's track-info fields from the item alone, with no fetched metadata, and opens
 * dialog 2 after closing dialog 3 and clearing the pending item and task.
 */
package net.mivorio.dev260045.app790948;

final class Radio231637FallbackRunnable implements Runnable {
    final /* synthetic */ Radio231637 radio;
    final /* synthetic */ AudioItem item;

    Radio231637FallbackRunnable(Radio231637 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void run() {
        this.radio.removeDialog(3);
        this.radio.pendingItem = null; this.radio.currentTask = null;
        // The ad reload runs before any field is written, and artist, album, year and the
        // shoutcast text are blanked so no earlier track's values remain.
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

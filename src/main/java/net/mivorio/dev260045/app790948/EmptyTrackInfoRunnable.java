/*
 * Fills the radio's track-info fields from one audio item when no extra metadata is available, and
 * then shows dialog 2. Artist, album, year and the shoutcast field are blanked, and the scroll
 * position is reset.
 */
package net.mivorio.dev260045.app790948;

final class EmptyTrackInfoRunnable implements Runnable {
    final Radio231658 radio;
    final AudioItem item;

    EmptyTrackInfoRunnable(Radio231658 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void run() {
        this.radio.removeDialog(3);
        // Clearing both references first marks the metadata fetch for this item as finished before
        // the info dialog replaces dialog 3.
        this.radio.metadataTask = null; this.radio.pendingTrack = null;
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

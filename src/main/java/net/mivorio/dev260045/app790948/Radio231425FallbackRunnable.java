/*
 * Shows track info built only from the AudioItem. It clears the pending fetch, takes the title and
 * description from the item, blanks artist, album, year and shoutcast, resets the scroll position
 * and opens dialog 2.
 */
package net.mivorio.dev260045.app790948;

final class Radio231425FallbackRunnable implements Runnable {

    private final Radio231425 radio;
    private final AudioItem item;

    Radio231425FallbackRunnable(Radio231425 radio, AudioItem audioItem) {
        this.radio = radio;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        this.radio.removeDialog(3);
        // onDelayedAdLoad runs here before the fields are filled, whereas
        // Radio231425TrackInfoCallback calls it after filling them.
        this.radio.metadataTask = null; this.radio.pendingTrackInfoItem = null;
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

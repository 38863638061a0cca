/*
 * Runnable that clears the activity's pending track-info request and fills its track-info fields
 * from the AudioItem alone. Artist, album, year and shoutcast are left blank, and dialog 3 is
 * replaced by dialog 2.
 */
package net.mivorio.dev260045.app790948;

/**
 * Fallback that shows the track dialog with only the item's title and description.
 */
final class Radio231488TrackInfoFallback implements Runnable {
    final Radio231488 radio;
    final AudioItem item;

    Radio231488TrackInfoFallback(Radio231488 demolivedatabase, AudioItem audioItem) {
        this.radio = demolivedatabase;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        // Dialog 3 is removed first, and dialog 2 is shown only after every field is set and the
        // scroll position is reset to the top.
        this.radio.removeDialog(3);
        this.radio.infoTask = null; this.radio.pendingItem = null;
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

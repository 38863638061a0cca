/*
 * Shows dialog 2 with only the AudioItem's title and description, after dismissing dialog 3 and
 * dropping the activity's infoTask and trackInfoItem references.
 */
package net.mivorio.dev260045.app790948;

final class Radio231608FallbackRunnable implements Runnable {
    final Radio231608 radio;
    final AudioItem audioItem;

    Radio231608FallbackRunnable(Radio231608 radio, AudioItem item) {
        this.radio = radio;
        audioItem = item;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        radio.infoTask = null;
        radio.trackInfoItem = null;
        // Unlike Radio231608TrackInfoCallback, onDelayedAdLoad runs here before any track info
        // field is filled.
        radio.onDelayedAdLoad();
        radio.trackInfoTitle = audioItem.title;
        // Artist, album, year and shoutcast are set to empty strings rather than left holding an
        // earlier track's values.
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = audioItem.description;
        radio.trackInfoScrollY = 0;
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }
}

/*
 * Runnable that shows dialog 2 for an item using only the item's own title and description,
 * leaving artist, album, year and shoutcast blank.
 */
package net.mivorio.dev260045.app790948;

final class TrackInfoFallbackTask implements Runnable {
    final Radio231706 radio;
    final net.mivorio.dev260045.app790948.AudioItem item;
    TrackInfoFallbackTask(Radio231706 radio, net.mivorio.dev260045.app790948.AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        radio.metadataTask = null; radio.pendingItem = null;
        // Unlike the loaded callback, this calls onDelayedAdLoad before the fields are set; the
        // dialog is still shown last, after every field is assigned.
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

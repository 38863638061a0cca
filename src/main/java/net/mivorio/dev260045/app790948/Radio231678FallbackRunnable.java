/*
 * Shows dialog 2 on Radio231678 with only the item's own title and description, after closing
 * dialog 3 and dropping the pending task and item.
 */
package net.mivorio.dev260045.app790948;

final class Radio231678FallbackRunnable implements Runnable {
    final Radio231678 radio;
    final AudioItem item;

    @Override
    public final void run() {
        radio.removeDialog(3);
        radio.infoTask = null;
        radio.trackInfoItem = null;
        radio.onDelayedAdLoad();
        radio.trackInfoTitle = item.title;
        // Blank tag fields replace whatever an earlier lookup left in them.
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        radio.trackInfoScrollY = 0;
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }

    Radio231678FallbackRunnable(Radio231678 radio1, AudioItem audioitem) {
        radio = radio1;
        item = audioitem;
    }
}

/*
 * Runnable that shows track info built from the AudioItem alone. It removes dialog 3, clears the
 * pending fetch fields, triggers the delayed ad load, copies the item's title and description with
 * every other field blanked, and opens dialog 2.
 */
package net.mivorio.dev260045.app790948;

final class Radio231580FallbackRunnable implements Runnable {
    Radio231580FallbackRunnable(final Radio231580 radio, final AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        radio.trackInfoTask = null; radio.pendingTrackInfoItem = null;
        radio.onDelayedAdLoad();
        radio.trackInfoTitle = item.title;
        radio.trackInfoYear = "";
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        // The scroll offset is reset so the dialog opens at the top.
        radio.trackInfoScrollY = 0;
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }

    final Radio231580 radio;
    final AudioItem item;
}

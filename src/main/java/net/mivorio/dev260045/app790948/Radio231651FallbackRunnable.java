/*
 * Opens dialog 2 with only the item's own title and description when no metadata is available,
 * after closing dialog 3 and clearing the pending item and info task.
 */
package net.mivorio.dev260045.app790948;

final class Radio231651FallbackRunnable implements Runnable {

    final Radio231651 outer;
    final AudioItem item;

    Radio231651FallbackRunnable(Radio231651 activity, AudioItem item) {
        this.outer = activity;
        this.item = item;
    }

    @Override
    public final void run() {
        this.outer.removeDialog(3);
        this.outer.pendingItem = null; this.outer.infoTask = null;
        // The display is reset before the fields are set and bound, the reverse of the order
        // Radio231651TrackInfoCallback uses.
        this.outer.onDelayedAdLoad();
        this.outer.trackInfoTitle = item.title;
        this.outer.trackInfoArtist = "";
        this.outer.trackInfoAlbum = "";
        this.outer.trackInfoYear = "";
        // Artist, album, year and the shoutcast text are set to empty strings rather than left
        // alone, so values from a previously shown track never leak in.
        this.outer.trackInfoShoutcast = "";
        this.outer.trackInfoDescription = item.description;
        this.outer.trackInfoScrollY = 0;
        this.outer.showingTrackInfo = true;
        this.outer.showDialog(2);
    }
}

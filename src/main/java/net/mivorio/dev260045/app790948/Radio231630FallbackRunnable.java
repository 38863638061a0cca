/*
 * Shows dialog 2 with only the AudioItem's title and description, after dismissing dialog 3 and
 * clearing the activity's pendingTask and pendingTrack.
 */
package net.mivorio.dev260045.app790948;

final class Radio231630FallbackRunnable implements Runnable {
    final Radio231630 outer;
    final AudioItem item;

    Radio231630FallbackRunnable(Radio231630 outer, AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        outer.pendingTask = null;
        outer.pendingTrack = null;
        outer.onDelayedAdLoad();
        outer.trackInfoTitle = this.item.title;
        // Artist, album, year and shoutcast are set to empty strings so nothing from an earlier
        // track is displayed.
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = this.item.description;
        outer.trackInfoScrollY = 0;
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }
}

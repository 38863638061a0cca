/*
 * Opens track-info dialog 2 for an item using only its title and description, with the other
 * fields blank, after closing dialog 3 and clearing the pending request.
 */
package net.mivorio.dev260045.app790948;

final class TrackInfoRunnable implements Runnable {
    private final AudioItem item;

    TrackInfoRunnable(Radio231594 radio, AudioItem audioitem) {
        super();
        activity = radio;
        item = audioitem;
    }

    public void run() {
        activity.removeDialog(3);
        activity.trackInfoTask = null; activity.pendingTrackItem = null;

        // Unlike TrackInfoLoadCallback, the delayed ad load here runs before the fields are
        // filled.
        activity.onDelayedAdLoad();
        activity.trackInfoTitle = item.title;
        activity.trackInfoArtist = "";
        activity.trackInfoYear = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;

        activity.trackInfoScrollY = 0;
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }

    final Radio231594 activity;
}

/*
 * Shows dialog 2 with track info built from the AudioItem alone. Title and description come from
 * the item, and every other field is set to an empty string. It first removes dialog 3, clears
 * infoTask and pendingItem, and calls onDelayedAdLoad before any field is set.
 */
package net.mivorio.dev260045.app790948;

final class Radio231481FallbackRunnable implements Runnable {
    final Radio231481 activity;
    final AudioItem item;

    Radio231481FallbackRunnable(Radio231481 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        activity.infoTask = null; activity.pendingItem = null;
        activity.onDelayedAdLoad();
        activity.trackInfoTitle = item.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.trackInfoScrollY = 0;
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }
}

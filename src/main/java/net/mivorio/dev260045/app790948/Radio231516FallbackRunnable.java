/*
 * Shows track info for one item when none could be fetched. It removes dialog 3, clears infoTask
 * and trackInfoItem, calls onDelayedAdLoad, takes title and description from the item, empties the
 * other fields, resets the scroll and opens dialog 2.
 */
package net.mivorio.dev260045.app790948;

final class Radio231516FallbackRunnable implements Runnable {
    final Radio231516 activity;
    final AudioItem item;

    Radio231516FallbackRunnable(Radio231516 radio231516, AudioItem audioitem) {
        activity = radio231516;
        item = audioitem;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        activity.infoTask = null;
        activity.trackInfoItem = null;
        activity.onDelayedAdLoad();
        activity.trackTitle = item.title;
        activity.trackArtist = "";
        activity.trackAlbum = "";
        activity.trackYear = "";
        activity.trackShoutcast = "";
        activity.trackDescription = item.description;
        activity.trackInfoScrollY = 0;
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }
}

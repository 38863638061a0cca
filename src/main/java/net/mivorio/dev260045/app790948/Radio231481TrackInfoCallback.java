/*
 * Handles a finished track-info lookup for one AudioItem. It removes dialog 3, clears infoTask and
 * pendingItem, copies title and description from the item and artist, album and year from the
 * TrackInfo, calls onDelayedAdLoad and shows dialog 2.
 */
package net.mivorio.dev260045.app790948;

final class Radio231481TrackInfoCallback implements TrackInfoCallback {
    final Radio231481 activity;
    final AudioItem item;

    Radio231481TrackInfoCallback(Radio231481 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        activity.removeDialog(3);
        activity.infoTask = null; activity.pendingItem = null;
        activity.trackInfoTitle = item.title;
        // A null TrackInfo still shows the dialog, with artist, album and year set to empty
        // strings.
        if (info != null) {
            activity.trackInfoArtist = info.artist;
            activity.trackInfoAlbum = info.album;
            activity.trackInfoYear = info.year;
        } else {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.trackInfoScrollY = 0;
        activity.showingTrackInfo = true;
        activity.onDelayedAdLoad();
        activity.showDialog(2);
    }
}

/*
 * Copies a fetched TrackInfo into the activity's track-info fields, clears the pending request,
 * closes dialog 3 and opens dialog 2.
 */
package net.mivorio.dev260045.app790948;

final class TrackInfoLoadCallback implements TrackInfoCallback {
    private final AudioItem item;

    final Radio231594 activity;

    TrackInfoLoadCallback(Radio231594 radio, AudioItem audioItem) {
        super();
        activity = radio;
        item = audioItem;
    }

    @Override
    public void onTrackInfo(TrackInfo trackInfo) {
        activity.removeDialog(3);
        activity.trackInfoTask = null; activity.pendingTrackItem = null;

        activity.trackInfoTitle = item.title;
        // A null TrackInfo still opens the dialog, with artist, year and album blank. Title and
        // description always come from the item, and the shoutcast field is always cleared.
        if (trackInfo != null) {
            activity.trackInfoArtist = trackInfo.artist;
            activity.trackInfoYear = trackInfo.year;
            activity.trackInfoAlbum = trackInfo.album;
        } else {
            activity.trackInfoArtist = "";
            activity.trackInfoYear = "";
            activity.trackInfoAlbum = "";
        }
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;

        activity.trackInfoScrollY = 0;
        activity.showingTrackInfo = true;
        // The delayed ad load runs just before the dialog is shown.
        activity.onDelayedAdLoad();
        activity.showDialog(2);
    }
}

package net.mivorio.dev260045.app790948;

/**
 * Fallback that shows dialog 2 with only the item's title and URL, with all track fields blanked.
 */
final class TrackInfoRunnable implements Runnable {
    private final AudioItem item;

    TrackInfoRunnable(Radio231594 radio, AudioItem audioitem) {
        super();
        activity = radio;
        item = audioitem;
    }

    public void run() {
        activity.removeDialog(3);
        Radio231594.finishTrackInfoLookup(activity);

        Radio231594.clearTrackInfoRequest(activity);
        activity.infoItemTitle = item.title;
        activity.infoArtist = "";
        activity.infoTitle = "";
        activity.infoAlbum = "";
        activity.infoDetails = "";
        activity.infoItemUrl = item.url;

        Radio231594.updateTrackInfoDialog(activity);
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }

    final Radio231594 activity;
}

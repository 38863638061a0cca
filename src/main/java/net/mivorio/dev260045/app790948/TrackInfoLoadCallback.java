package net.mivorio.dev260045.app790948;

final class TrackInfoLoadCallback implements TrackInfoCallback {
    private final AudioItem item;

    final Radio231594 activity;

    TrackInfoLoadCallback(Radio231594 radio, AudioItem audioItem) {
        super();
        activity = radio;
        item = audioItem;
    }

    /**
     * Closes dialog 3 before showing dialog 2, filling the fields that the dialog displays.
     */
    @Override
    public void onTrackInfo(TrackInfo trackInfo) {
        activity.removeDialog(3);
        Radio231594.finishTrackInfoLookup(activity);

        activity.infoItemTitle = item.title;
        if (trackInfo != null) {
            activity.infoArtist = trackInfo.artist;
            activity.infoTitle = trackInfo.title;
            activity.infoAlbum = trackInfo.album;
        } else {
            // Empty strings rather than null so the dialog shows blank fields when no info came
            // back.
            activity.infoArtist = "";
            activity.infoTitle = "";
            activity.infoAlbum = "";
        }
        activity.infoDetails = "";
        activity.infoItemUrl = item.url;

        Radio231594.updateTrackInfoDialog(activity);
        activity.showingTrackInfo = true;
        Radio231594.clearTrackInfoRequest(activity);
        activity.showDialog(2);
    }
}

/*
 * Applies a finished track-info lookup to the activity: dialog 3 is removed, the pending item and
 * info task are cleared, the trackInfo fields are filled, an ad reload runs, and dialog 2 is shown
 * last so it sees the filled fields.
 */
package net.mivorio.dev260045.app790948;

final class Radio231651TrackInfoCallback implements TrackInfoCallback {

    final Radio231651 outer;
    final AudioItem item;

    Radio231651TrackInfoCallback(Radio231651 activity, AudioItem item) {
        this.outer = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.outer.removeDialog(3);
        this.outer.pendingItem = null; this.outer.infoTask = null;
        this.outer.trackInfoTitle = item.title;
        // With a null trackInfo, artist, album and year fall back to empty strings.
        if (trackInfo != null) {
            this.outer.trackInfoArtist = trackInfo.artist;
            this.outer.trackInfoAlbum = trackInfo.album;
            this.outer.trackInfoYear = trackInfo.year;
        } else {
            this.outer.trackInfoArtist = "";
            this.outer.trackInfoAlbum = "";
            this.outer.trackInfoYear = "";
        }
        this.outer.trackInfoShoutcast = "";
        this.outer.trackInfoDescription = item.description;
        this.outer.trackInfoScrollY = 0;
        this.outer.showingTrackInfo = true;
        this.outer.onDelayedAdLoad();
        this.outer.showDialog(2);
    }
}

/*
 * Fills the Radio231630 track info fields from a TrackInfo for one AudioItem and shows dialog 2,
 * after dismissing dialog 3 and clearing pendingTask and pendingTrack.
 */
package net.mivorio.dev260045.app790948;

final class Radio231630TrackInfoCallback implements TrackInfoCallback {
    final Radio231630 outer;
    final AudioItem item;

    Radio231630TrackInfoCallback(Radio231630 outer, AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        outer.removeDialog(3);
        outer.pendingTask = null;
        outer.pendingTrack = null;
        outer.trackInfoTitle = this.item.title;
        // When trackInfo is null, artist, album and year become empty strings. Title and
        // description come from the item either way.
        if (trackInfo != null) {
            outer.trackInfoArtist = trackInfo.artist;
            outer.trackInfoAlbum = trackInfo.album;
            outer.trackInfoYear = trackInfo.year;
        } else {
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
        }
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = this.item.description;
        // The display is refreshed before showingTrackInfo is set, the reverse of the order in
        // Radio231630FallbackRunnable.
        outer.trackInfoScrollY = 0;
        outer.showingTrackInfo = true;
        // This call comes after showingTrackInfo is set, whereas Radio231630FallbackRunnable calls
        // onDelayedAdLoad right after clearing pendingTrack.
        outer.onDelayedAdLoad();
        outer.showDialog(2);
    }
}

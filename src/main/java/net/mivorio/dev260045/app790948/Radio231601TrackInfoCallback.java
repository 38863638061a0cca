/*
 * Track-info callback for Radio231601. It removes dialog 3 and nulls metadataTask and pendingItem
 * so no lookup is left pending. It then copies the captured track's title and description into the
 * track-info fields. Artist, album and year are taken from the result, or become empty strings
 * when the result is null. The shoutcast text is cleared, the scroll offset is reset, the info is
 * marked as showing, a delayed ad load runs, and dialog 2 opens last.
 */
package net.mivorio.dev260045.app790948;

final class Radio231601TrackInfoCallback implements TrackInfoCallback {
    final Radio231601 outer;
    final AudioItem lastHeardTrack;

    Radio231601TrackInfoCallback(Radio231601 radio231601, AudioItem audioItem) {
        outer = radio231601;
        lastHeardTrack = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        outer.removeDialog(3);
        outer.metadataTask = null;
        outer.pendingItem = null;
        outer.trackInfoTitle = lastHeardTrack.title;
        // With a null result the dialog still opens, listing only the title and description.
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
        outer.trackInfoDescription = lastHeardTrack.description;
        outer.trackInfoScrollY = 0;
        outer.showingTrackInfo = true;
        outer.onDelayedAdLoad();
        outer.showDialog(2);
    }
}

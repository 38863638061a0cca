/*
 * Fills the activity's track-info fields once track information for an item arrives, then shows
 * dialog 2.
 */
package net.mivorio.dev260045.app790948;

final class Radio231706TrackInfoLoadedCallback implements TrackInfoCallback {
    final Radio231706 radio;
    final net.mivorio.dev260045.app790948.AudioItem item;
    Radio231706TrackInfoLoadedCallback(Radio231706 radio, net.mivorio.dev260045.app790948.AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        // Dialog 3 is removed, and metadataTask and pendingItem are cleared, before any field is
        // filled.
        radio.removeDialog(3);
        radio.metadataTask = null; radio.pendingItem = null;
        radio.trackInfoTitle = item.title;
        // A null result still opens the dialog, with artist, album and year blank; the title and
        // description always come from the item.
        if (trackInfo != null) {
            radio.trackInfoArtist = trackInfo.artist;
            radio.trackInfoAlbum = trackInfo.album;
            radio.trackInfoYear = trackInfo.year;
        } else {
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";
        }
        // The shoutcast field and trackInfoScrollY are reset on every call, whatever the previous
        // item left there.
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        radio.trackInfoScrollY = 0;
        radio.showingTrackInfo = true;
        radio.onDelayedAdLoad();
        radio.showDialog(2);
    }
}

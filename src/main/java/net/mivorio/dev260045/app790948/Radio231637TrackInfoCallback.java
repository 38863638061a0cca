/*
 * Turns a finished track-info lookup into the radio's dialog state: it closes dialog 3, clears the
 * pending item and task, copies title, description and any metadata into the trackInfo fields,
 * then shows dialog 2.
 */
package net.mivorio.dev260045.app790948;

final class Radio231637TrackInfoCallback implements TrackInfoCallback {
    final /* synthetic */ Radio231637 radio;
    final /* synthetic */ AudioItem item;

    Radio231637TrackInfoCallback(Radio231637 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.radio.removeDialog(3);
        this.radio.pendingItem = null; this.radio.currentTask = null;
        this.radio.trackInfoTitle = this.item.title;
        // A null trackInfo is accepted; artist, album and year then become empty strings, while
        // title and description still come from the item.
        if (trackInfo != null) {
            this.radio.trackInfoArtist = trackInfo.artist;
            this.radio.trackInfoAlbum = trackInfo.album;
            this.radio.trackInfoYear = trackInfo.year;
        } else {
            this.radio.trackInfoArtist = "";
            this.radio.trackInfoAlbum = "";
            this.radio.trackInfoYear = "";
        }
        this.radio.trackInfoShoutcast = "";
        this.radio.trackInfoDescription = this.item.description;
        this.radio.trackInfoScrollY = 0;
        this.radio.showingTrackInfo = true;
        this.radio.onDelayedAdLoad();
        this.radio.showDialog(2);
    }
}

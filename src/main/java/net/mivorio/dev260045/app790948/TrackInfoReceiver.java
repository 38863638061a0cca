/*
 * Fills the radio's track-info fields when a lookup for one audio item completes, then shows
 * dialog 2. It first clears the pending fetch references and closes dialog 3. Title and
 * description always come from the item.
 */
package net.mivorio.dev260045.app790948;

final class TrackInfoReceiver implements TrackInfoCallback {
    final Radio231658 radio;
    final AudioItem item;

    TrackInfoReceiver(Radio231658 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.radio.removeDialog(3);
        this.radio.metadataTask = null; this.radio.pendingTrack = null;
        this.radio.trackInfoTitle = this.item.title;
        // A null result still opens the dialog, with artist, album and year left blank.
        if(trackInfo != null) {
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
        // Called only after the fields are set, unlike the empty-info path, which calls it before
        // filling them.
        this.radio.onDelayedAdLoad();
        this.radio.showDialog(2);
    }
}

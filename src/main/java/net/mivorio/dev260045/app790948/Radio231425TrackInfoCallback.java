/*
 * Receives the result of a track-info lookup for one AudioItem. It closes dialog 3, clears the
 * pending fetch, fills the track-info fields of Radio231425 and opens dialog 2.
 */
package net.mivorio.dev260045.app790948;

final class Radio231425TrackInfoCallback implements TrackInfoCallback {

    private final Radio231425 radio;
    private final AudioItem item;

    Radio231425TrackInfoCallback(Radio231425 radio, AudioItem audioItem) {
        this.radio = radio;
        this.item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        this.radio.removeDialog(3);
        this.radio.metadataTask = null; this.radio.pendingTrackInfoItem = null;
        // A null result still shows the dialog, with artist, album and year blank. Title and
        // description come from the item in both branches.
        if (info != null) {
            this.radio.trackInfoTitle = this.item.title;
            this.radio.trackInfoArtist = info.artist;
            this.radio.trackInfoAlbum = info.album;
            this.radio.trackInfoYear = info.year;
        } else {
            this.radio.trackInfoTitle = this.item.title;
            this.radio.trackInfoArtist = "";
            this.radio.trackInfoAlbum = "";
            this.radio.trackInfoYear = "";
        }
        // Shoutcast text is blanked and the scroll position is reset whatever the lookup returned.
        // onDelayedAdLoad runs only after every field is set, just before the dialog opens.
        this.radio.trackInfoShoutcast = "";
        this.radio.trackInfoDescription = this.item.description;
        this.radio.trackInfoScrollY = 0;
        this.radio.showingTrackInfo = true;
        this.radio.onDelayedAdLoad();
        this.radio.showDialog(2);
    }
}

package net.mivorio.dev260045.app790948;

/**
 * Fills the track fields of the activity from the fetched info and opens dialog 2.
 */
final class TrackInfoReceiver implements TrackInfoCallback {
    final Radio231658 radio;
    final AudioItem item;

    TrackInfoReceiver(Radio231658 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        // Dialog 3 is removed before dialog 2 is shown.
        this.radio.removeDialog(3);
        this.radio.resetTrackInfo();
        this.radio.trackTitle = this.item.title;
        // A null result leaves artist, album and year blank rather than keeping the previous
        // track's values.
        if(trackInfo != null) {
            this.radio.trackArtist = trackInfo.artist;
            this.radio.trackAlbum = trackInfo.album;
            this.radio.trackYear = trackInfo.year;
        } else {
            this.radio.trackArtist = "";
            this.radio.trackAlbum = "";
            this.radio.trackYear = "";
        }

        this.radio.trackShoutcast = "";
        this.radio.trackDescription = this.item.description;
        this.radio.updateTrackInfoText();
        this.radio.showingTrackInfo = true;
        this.radio.hideProgressBar();
        this.radio.showDialog(2);
    }
}

/*
 * Callback that, once track info arrives, closes dialog 3, clears the activity's pending request
 * and shows dialog 2. The dialog gets the item's title and description plus artist, album and year
 * from the result.
 */
package net.mivorio.dev260045.app790948;

final class Radio231488TrackInfoLoadedCallback implements TrackInfoCallback {
    final Radio231488 radio;
    final AudioItem item;


    Radio231488TrackInfoLoadedCallback(Radio231488 demolivedatabase, AudioItem audioItem) {
        this.radio = demolivedatabase;
        this.item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.radio.removeDialog(3);
        this.radio.infoTask = null; this.radio.pendingItem = null;
        this.radio.trackInfoTitle = this.item.title;
        // A null result leaves artist, album and year as empty strings rather than null, the same
        // values the fallback sets.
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

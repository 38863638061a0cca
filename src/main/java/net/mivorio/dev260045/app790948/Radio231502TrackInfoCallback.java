/*
 * Loads a TrackInfo for one item into Radio231502. It removes dialog 3 and clears the task and
 * pending item. Title and description come from the item, and artist, album and year from the
 * result. It then blanks the stream status, resets the scroll, calls onDelayedAdLoad and shows
 * dialog 2.
 */
package net.mivorio.dev260045.app790948;

final class Radio231502TrackInfoCallback implements TrackInfoCallback {
    final Radio231502 radio;
    final AudioItem item;

    Radio231502TrackInfoCallback(Radio231502 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo1) {
        radio.removeDialog(3);
        radio.metadataTask = null;
        radio.pendingTrackItem = null;
        radio.trackInfoTitle = item.title;
        // A null result blanks artist, album and year instead.
        if (trackInfo1 != null) {
            radio.trackInfoArtist = trackInfo1.artist;
            radio.trackInfoAlbum = trackInfo1.album;
            radio.trackInfoYear = trackInfo1.year;
        } else {
            // Unable to get info
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";
        }
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        radio.trackInfoScrollY = 0;
        radio.showingTrackInfo = true;
        radio.onDelayedAdLoad();
        radio.showDialog(2);
    }
}

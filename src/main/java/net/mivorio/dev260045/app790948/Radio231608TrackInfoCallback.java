/*
 * Fills the Radio231608 track info fields from a TrackInfo for one AudioItem and shows dialog 2.
 * It first dismisses dialog 3 and clears infoTask and trackInfoItem.
 */
package net.mivorio.dev260045.app790948;

final class Radio231608TrackInfoCallback implements TrackInfoCallback {
    final Radio231608 radio;
    final AudioItem audioItem;

    Radio231608TrackInfoCallback(Radio231608 radio, AudioItem item) {
        this.radio = radio;
        audioItem = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo) {
        radio.removeDialog(3);
        radio.infoTask = null;
        radio.trackInfoItem = null;
        radio.trackInfoTitle = audioItem.title;
        // A null trackinfo gives empty artist, album and year, so no earlier track's values
        // remain. Title and description always come from the AudioItem.
        if (trackinfo != null) {
            radio.trackInfoArtist = trackinfo.artist;
            radio.trackInfoAlbum = trackinfo.album;
            radio.trackInfoYear = trackinfo.year;
        } else {
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";
        }
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = audioItem.description;
        radio.trackInfoScrollY = 0;
        radio.showingTrackInfo = true;
        // onDelayedAdLoad is called after showingTrackInfo becomes true and just before
        // showDialog(2).
        radio.onDelayedAdLoad();
        radio.showDialog(2);
    }
}

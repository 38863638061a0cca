/*
 * Fills Radio231678's track-info fields from a tag lookup for one item and shows dialog 2, after
 * closing dialog 3 and clearing the pending task and item.
 */
package net.mivorio.dev260045.app790948;

final class Radio231678TrackInfoCallback implements TrackInfoCallback {
    final Radio231678 radio;
    final AudioItem item;

    @Override
    public final void onTrackInfo(final TrackInfo i) {
        radio.removeDialog(3);
        radio.infoTask = null;
        radio.trackInfoItem = null;
        // The title comes from the item, never from the tags.
        radio.trackInfoTitle = item.title;
        if (i != null) {
            radio.trackInfoArtist = i.artist;
            radio.trackInfoAlbum = i.album;
            radio.trackInfoYear = i.year;
        } else {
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

    Radio231678TrackInfoCallback(Radio231678 radio1, AudioItem audioitem) {
        radio = radio1;
        item = audioitem;
    }
}

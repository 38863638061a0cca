/*
 * Loads a TrackInfo for one item into the Radio231509 track info fields, then calls
 * onDelayedAdLoad and shows dialog 2. Before that it removes dialog 3 and clears pendingTask and
 * pendingItem. Title and description always come from the item.
 */
package net.mivorio.dev260045.app790948;

final class Radio231509TrackInfoCallback implements TrackInfoCallback {

	final Radio231509 radio;
	final AudioItem item;

	Radio231509TrackInfoCallback(Radio231509 radio, AudioItem item) {
        this.radio = radio;
		this.item = item;
    }
    
    @Override
    public final void onTrackInfo(TrackInfo info) {
        radio.removeDialog(3);
        radio.pendingTask = null; radio.pendingItem = null;
        radio.trackInfoTitle = item.title;
        // Only a non-null result supplies artist, album and year; otherwise they are empty
        // strings.
        if (info != null) {
            radio.trackInfoArtist = info.artist;
            radio.trackInfoAlbum = info.album;
            radio.trackInfoYear = info.year;
        } else {
            radio.trackInfoArtist = ""; //$NON-NLS-1$
            radio.trackInfoAlbum = ""; //$NON-NLS-1$
            radio.trackInfoYear = ""; //$NON-NLS-1$
        }
        radio.trackInfoShoutcast = ""; //$NON-NLS-1$
        radio.trackInfoDescription = item.description;
        radio.trackInfoScrollY = 0;
        radio.showingTrackInfo = true;
        radio.onDelayedAdLoad();
        radio.showDialog(2);
    }
}

/*
 * Track-info callback for Radio231587. It removes dialog 3, clears the pending task and item, and
 * fills the activity's track-info fields before showing dialog 2. Title and description always
 * come from the captured item. Artist, album and year come from the result, or are set to empty
 * strings when the result is null. The shoutcast text is cleared, the scroll position is reset,
 * the info is marked as showing, and a delayed ad load runs just before dialog 2 is opened.
 */
package net.mivorio.dev260045.app790948;

// anonymous inner class
final class Radio231587TrackInfoCallback implements TrackInfoCallback {
    final Radio231587 radio;
    final AudioItem item;
    Radio231587TrackInfoCallback(Radio231587 radio, AudioItem item) {
        this.radio = radio;
		this.item = item;
	}
	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		radio.removeDialog(3);
		radio.trackInfoTask = null; radio.trackInfoItem = null;
        radio.trackInfoTitle = item.title;
        // A null result still opens the info dialog, showing only the item's own title and
        // description.
        if (trackInfo != null) {
            radio.trackInfoArtist = trackInfo.artist;
            radio.trackInfoAlbum = trackInfo.album;
            radio.trackInfoYear = trackInfo.year;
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
}

/*
 * Loads a TrackInfo for one item into Radio231531. It removes dialog 3 and clears trackInfoTask
 * and gettingTrackInfoItem. Title and description come from the item, and artist, album and year
 * from the result, or empty strings when it is null. It then calls onDelayedAdLoad and shows
 * dialog 2.
 */
package net.mivorio.dev260045.app790948;

final class Radio231531TrackInfoCallback implements TrackInfoCallback {
	final Radio231531 radio;
	final AudioItem item;

	Radio231531TrackInfoCallback(Radio231531 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		radio.removeDialog(3);
		radio.trackInfoTask = null;
		radio.gettingTrackInfoItem = null;
		radio.trackInfoTitle = item.title;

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

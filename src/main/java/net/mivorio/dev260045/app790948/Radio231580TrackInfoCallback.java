/*
 * Turns a TrackInfo result for one AudioItem into the activity's track-info fields and swaps
 * dialog 3 for dialog 2. A null TrackInfo leaves artist, album and year as empty strings; the
 * title and description always come from the item.
 */
package net.mivorio.dev260045.app790948;

final class Radio231580TrackInfoCallback implements TrackInfoCallback {
	Radio231580TrackInfoCallback(final Radio231580 radio, final AudioItem audioItem) {
		this.radio = radio;
		this.item = audioItem;
	}

	@Override
	public final void onTrackInfo(final TrackInfo icyInfo) {
		radio.removeDialog(3);
		radio.trackInfoTask = null; radio.pendingTrackInfoItem = null;
		radio.trackInfoTitle = item.title;
		if (icyInfo != null) {
			radio.trackInfoArtist = icyInfo.artist;
			radio.trackInfoAlbum = icyInfo.album;
			radio.trackInfoYear = icyInfo.year;
		} else {
			radio.trackInfoYear = "";
			radio.trackInfoArtist = "";
			radio.trackInfoAlbum = "";
		}
		// The stream block is never filled on this path; only the metadata callback fills it.
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		radio.trackInfoScrollY = 0;
		radio.showingTrackInfo = true;
		radio.onDelayedAdLoad();
		radio.showDialog(2);
	}

	final Radio231580 radio;

	final AudioItem item;
}

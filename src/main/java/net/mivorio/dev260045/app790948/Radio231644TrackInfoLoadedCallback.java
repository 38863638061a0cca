/*
 * Shows track info for one AudioItem once lookup finishes. It removes dialog 3, clears the pending
 * task, fills the Radio231644 fields from the item and the result, and opens dialog 2. A null
 * result leaves artist, album and year empty.
 */
package net.mivorio.dev260045.app790948;

final class Radio231644TrackInfoLoadedCallback implements TrackInfoCallback {
	final Radio231644 radio;
	final AudioItem item;

	Radio231644TrackInfoLoadedCallback(Radio231644 radio, AudioItem item) {
		super();
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackinfo) {
		radio.removeDialog(3);
		radio.trackInfoTask = null; radio.trackInfoItem = null;
		radio.trackInfoTitle = item.title;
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
		radio.trackInfoDescription = item.description;
		radio.trackInfoScrollY = 0;
		radio.showingTrackInfo = true;
		radio.onDelayedAdLoad();
		radio.showDialog(2);
	}
}

/*
 * Loads a TrackInfo for one item into the Radio231523 info fields, then calls onDelayedAdLoad and
 * shows dialog 2. Before that it removes dialog 3 and clears trackInfoTask and trackInfoItem. A
 * null result gives empty artist, album and year.
 */
package net.mivorio.dev260045.app790948;

final class Radio231523TrackInfoCallback implements TrackInfoCallback  {
	
	final Radio231523 radio;
	final AudioItem item;
	
	Radio231523TrackInfoCallback(Radio231523 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}
	
	@Override
	public final  void onTrackInfo(TrackInfo trackInfo) {
		this.radio.removeDialog(3);
		this.radio.trackInfoTask = null;
		this.radio.trackInfoItem = null;
		this.radio.trackInfoTitle = this.item.title;
		if(trackInfo != null) {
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

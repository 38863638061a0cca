/*
 * Handles a finished track-info lookup for one AudioItem. It removes dialog 3, clears metadataTask
 * and pendingTrack, fills the activity's trackInfo fields, calls onDelayedAdLoad and shows dialog
 * 2.
 */
package net.mivorio.dev260045.app790948;

final class Radio231468TrackInfoCallback implements TrackInfoCallback {

	final Radio231468 activity;
	final AudioItem item;
	
	Radio231468TrackInfoCallback(Radio231468 radio, AudioItem audioItem) {
		
		this.activity = radio;
		this.item = audioItem;
		
		
	}
	
		@Override
		public final void onTrackInfo(net.mivorio.dev260045.app790948.TrackInfo info) {

		activity.removeDialog(3);
	
		activity.metadataTask = null; activity.pendingTrack = null;

		activity.trackInfoTitle = item.title;
		// Without a TrackInfo, artist, album and year become empty strings rather than null. The
		// title, the description and the empty shoutcast text are set in either case.
		if(info != null) {
			activity.trackInfoArtist = info.artist;
			activity.trackInfoAlbum = info.album;
			activity.trackInfoYear = info.year;
		}else{
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
		}
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		
		activity.trackInfoScrollY = 0;
		
		activity.showingTrackInfo = true;

		activity.onDelayedAdLoad();
		activity.showDialog(2);
	
		return;
	
	}

}

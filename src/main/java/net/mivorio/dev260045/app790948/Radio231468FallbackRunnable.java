package net.mivorio.dev260045.app790948;

/**
 * Fallback that shows the track info dialog with only the item's title and description. Every
 * other field is cleared.
 */
final class Radio231468FallbackRunnable implements Runnable {

	final Radio231468 activity;
	final AudioItem item;

	Radio231468FallbackRunnable(Radio231468 radio, AudioItem audioItem) {
		
		this.activity = radio;
		this.item = audioItem;

	}
	
		@Override
		public final void run() {

		activity.removeDialog(3);
	
		// Both references are cleared so the lookup counts as finished before the dialog changes.
		activity.metadataTask = null; activity.pendingTrack = null;

		// Here the dialog is prepared before the fields are filled, the reverse of the order used
		// in Radio231468TrackInfoCallback.
		activity.onDelayedAdLoad();
	
		activity.trackInfoTitle = item.title;
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		// Reset to 0 so the dialog opens at the top.
		activity.trackInfoScrollY = 0;
		
		// Set before showDialog(2) so the flag is already true when the dialog is prepared.
		activity.showingTrackInfo = true;
	
		activity.showDialog(2);
	
		return;
	
	}

}

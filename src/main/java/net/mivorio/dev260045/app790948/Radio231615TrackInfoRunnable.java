/*
 * Shows track info with no lookup result: it dismisses dialog 3, clears the pending task and item,
 * and triggers the delayed ad load. It then sets the item's title and description with empty
 * artist, album, year and shoutcast fields, resets the scroll position and shows dialog 2.
 */
package net.mivorio.dev260045.app790948;

final class Radio231615TrackInfoRunnable implements Runnable {

	private final Radio231615 radio;
	private final AudioItem item;

	Radio231615TrackInfoRunnable(final Radio231615 p_Radio, final AudioItem p_AudioItem)
	{
		radio = p_Radio;
		item = p_AudioItem;
	}

	@Override
	public final void run()
	{
		radio.removeDialog(3);
		radio.pendingTask = null;
		radio.pendingTrackItem = null;
		radio.onDelayedAdLoad();
		radio.trackInfoTitle = item.title;
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		radio.trackInfoScrollY = 0;
		radio.showingTrackInfo = true;
		radio.showDialog(2);
	}

}

/*
 * Applies a track info lookup for one audio item to the activity. It dismisses dialog 3, clears
 * the pending task and item, and fills artist, album and year from the result, or with empty
 * strings when the result is null. The title and description always come from the item, and it
 * then triggers the delayed ad load and shows dialog 2.
 */
package net.mivorio.dev260045.app790948;

final class Radio231615TrackInfoCallback implements TrackInfoCallback {

	private final Radio231615 radio;
	private final AudioItem item;

	Radio231615TrackInfoCallback(final Radio231615 p_Radio, final AudioItem p_AudioItem)
	{
		radio = p_Radio;
		item = p_AudioItem;
	}

	@Override
	public final void onTrackInfo(final TrackInfo p_TrackInfo)
	{
		radio.removeDialog(3);
		radio.pendingTask = null;
		radio.pendingTrackItem = null;
		radio.trackInfoTitle = item.title;
		if (p_TrackInfo != null)
		{
			radio.trackInfoArtist = p_TrackInfo.artist;
			radio.trackInfoAlbum = p_TrackInfo.album;
			radio.trackInfoYear = p_TrackInfo.year;
		}
		else
		{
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

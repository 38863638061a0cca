/*
 * Fills the activity's track-info fields once lookup finishes: it closes dialog 3, drops the
 * pending task and item, takes title and description from the audio item and artist, album and
 * year from the result, then loads the delayed ad and opens dialog 2.
 */
package net.mivorio.dev260045.app790948;

final class RadioActivityTrackInfoCallback
	implements TrackInfoCallback
	{
	final Radio231432	activity;
	final AudioItem audioItem;

	RadioActivityTrackInfoCallback(Radio231432 caller, AudioItem item)
		{
		activity = caller;
		audioItem = item;
		}

	@Override
	public final void onTrackInfo(TrackInfo info)
		{
		activity.removeDialog(3);
		activity.pendingTask = null; activity.pendingItem = null;
		activity.trackInfoTitle = audioItem.title;
		// A null result leaves artist, album and year as empty strings, so the dialog still opens
		// with the item's own title and description.
		if (info != null)
			{
			activity.trackInfoArtist = info.artist;
			activity.trackInfoAlbum = info.album;
			activity.trackInfoYear = info.year;
		} else
			{
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
			}
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = audioItem.description;
		activity.trackInfoScrollY = 0;
		activity.showingTrackInfo = true;
		activity.onDelayedAdLoad();
		activity.showDialog(2);
		}
	}

/*
 * Shows track info from the audio item alone: closes dialog 3, clears the pending task and item,
 * loads the delayed ad, fills title and description from the item with empty artist, album, year
 * and shoutcast fields, and opens dialog 2 scrolled to the top.
 */
package net.mivorio.dev260045.app790948;

final class RadioActivityTrackRunnable
	implements Runnable
	{
	final Radio231432	activity;
	final AudioItem audioItem;

	RadioActivityTrackRunnable(Radio231432 caller, AudioItem item)
		{
		activity = caller;
		audioItem = item;
		}

	@Override
	public final void run()
		{
		activity.removeDialog(3);
		activity.pendingTask = null; activity.pendingItem = null;
		activity.onDelayedAdLoad();
		activity.trackInfoTitle = audioItem.title;
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = audioItem.description;
		activity.trackInfoScrollY = 0;
		activity.showingTrackInfo = true;
		activity.showDialog(2);
		}
	}

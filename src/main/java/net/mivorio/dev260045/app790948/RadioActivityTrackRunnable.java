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
		// Fallback with only the item's own title and description; other fields are blanked so
		// values from an earlier track do not show.
		activity.removeDialog(3);
		Radio231432.access$5300(activity);
		Radio231432.access$5500(activity);
		activity.trackInfoTitle = audioItem.title;
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = audioItem.description;
		Radio231432.access$5000(activity);
		activity.showingTrackInfo = true;
		activity.showDialog(2);
		}
	}

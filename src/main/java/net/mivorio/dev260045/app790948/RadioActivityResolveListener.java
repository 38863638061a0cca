/*
 * Receives MetadataFetchTask results for one audio item: a result is passed with that item to the
 * activity's showTrackInfo, and for error codes -3 and -1 the detail goes to lastBadHtml; other
 * codes are ignored.
 */
package net.mivorio.dev260045.app790948;

final class RadioActivityResolveListener
	implements MetadataFetchTask.ResultListener
	{
	final Radio231432	activity;
	final AudioItem audioItem;

	RadioActivityResolveListener(Radio231432 caller, AudioItem item)
		{
		activity = caller;
		audioItem = item;
		}

	@Override
	public final void onError(String detail, int code)
		{
		switch (code)
			{
			case -3:
			case -1:
				activity.lastBadHtml = detail;
				break;
			}
		}

	@Override
	public final void onResult(TrackInfo2 trackInfo)
		{
		activity.showTrackInfo(audioItem, trackInfo);
		}
	}

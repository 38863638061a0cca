/*
 * Passes metadata fetch results for one audio item to the activity: a result goes to
 * showTrackInfo, while an error with status code -3 or -1 stores the returned HTML in lastBadHtml,
 * and other codes are ignored.
 */
package net.mivorio.dev260045.app790948;

final class Radio231615MetadataListener implements MetadataFetchTask.ResultListener {

	private final Radio231615 radio;
	private final AudioItem item;

	Radio231615MetadataListener(final Radio231615 p_Radio, final AudioItem p_AudioItem)
	{
		radio = p_Radio;
		item = p_AudioItem;
	}

	@Override
	public final void onResult(final TrackInfo2 p_TrackInfo)
	{
		radio.showTrackInfo(item, p_TrackInfo);
	}

	@Override
	public final void onError(final String p_cHtml, final int p_nStatusCode)
	{
		switch (p_nStatusCode)
		{
			case -3:
			case -1:
		        radio.lastBadHtml = p_cHtml;
		}
	}

}

/*
 * Result listener for a MetadataFetchTask: a result is handed to radio.showTrackInfo along with
 * the item, and some errors keep the returned HTML.
 */
package net.mivorio.dev260045.app790948;

final class TrackLoadCallback implements MetadataFetchTask.ResultListener
{
    final Radio231573 radio;
    final AudioItem item;
    
    TrackLoadCallback (Radio231573 radio231573, AudioItem audioitem)
    {
        radio = radio231573;
        item = audioitem;
    }

    
    @Override
    public final void onError (String html, int status)
    {
        // Only statuses -3 and -1 keep the HTML in lastBadHtml; any other error status is dropped.
        if (status == -3 || status == -1)
        {
            radio.lastBadHtml = html;
        }
    }

    
    @Override
    public final void onResult (TrackInfo2 trackinfo2)
    {
        radio.showTrackInfo(item, trackinfo2);
    }
}

/*
 * Receives the outcome of a metadata fetch for one audio item. A result goes to the activity's
 * showTrackInfo together with that item, while an error is only recorded on the activity.
 */
package net.mivorio.dev260045.app790948;

final class Radio231560ResultListener
    implements MetadataFetchTask.ResultListener
{

    @Override
    public final void onError(String error, int errorCode)
    {
        // Only codes -3 and -1 store the error text in lastFailedHtml; any other code returns
        // without touching the activity.
        switch(errorCode)
        {
        default:
            return;

        case -3: 
        case -1: 
            activity.lastFailedHtml = error;
            break;
        }
    }

    @Override
    public final void onResult(TrackInfo2 info)
    {
        // The fetched info is shown for the item it was fetched for.
        activity.showTrackInfo(item, info);
    }

    Radio231560ResultListener(Radio231560 radio231560, AudioItem audioitem)
    {
        activity = radio231560;
        item = audioitem;
    }

    final Radio231560 activity;
    final AudioItem item;
}

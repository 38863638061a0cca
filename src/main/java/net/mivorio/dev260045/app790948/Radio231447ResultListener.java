/*
 * Listens to a MetadataFetchTask for one AudioItem. A result is passed to the activity's
 * loadTrackInfo together with that item. An error stores its text in the activity's lastHtml only
 * when the status is -3 or -1; any other status is dropped.
 */
package net.mivorio.dev260045.app790948;

final class Radio231447ResultListener implements MetadataFetchTask.ResultListener {

    final Radio231447 activity;
    final AudioItem currentItem;
    
    Radio231447ResultListener(Radio231447 this0, AudioItem audioitem)
    {
        activity = this0;
        currentItem = audioitem;
    }
    
    @Override
    public final void onError(String s, int status)
    {
        if (status == -3 || status == -1) {
            activity.lastHtml = s;
            return;
        } else {
            return;
        }
        
    }
    
    @Override
    public final void onResult(TrackInfo2 trackinfo2)
    {
        activity.loadTrackInfo(currentItem, trackinfo2);
    }
    
}

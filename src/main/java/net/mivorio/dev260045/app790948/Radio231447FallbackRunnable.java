/*
 * Fills the activity's track-info fields from the AudioItem alone and then shows dialog 2. The
 * title and description come from the item, while artist, album, year and shoutcast text are set
 * to empty strings. Before that, it removes dialog 3 and clears the running task and the pending
 * item.
 */
package net.mivorio.dev260045.app790948;

final class Radio231447FallbackRunnable
    implements Runnable
{

    final Radio231447 activity;
    final AudioItem currentItem;

    Radio231447FallbackRunnable(Radio231447 radio231447, AudioItem audioitem)
    {
        activity = radio231447;
        currentItem = audioitem;
    }

    @Override
    public final void run()
    {
        activity.removeDialog(3);
        activity.runningTask = null; activity.pendingItem = null;
        // Called before the fields are set here, unlike the callback in Radio231447TrackInfoCallback, which
        // calls it after.
        activity.onDelayedAdLoad();
        activity.trackTitle = currentItem.title;
        activity.trackArtist = "";
        activity.trackAlbum = "";
        activity.trackYear = "";
        activity.trackShoutcast = "";
        activity.trackDescription = currentItem.description;
        activity.trackInfoScrollY = 0;
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }
}

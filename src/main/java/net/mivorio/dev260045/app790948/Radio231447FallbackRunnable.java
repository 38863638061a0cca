package net.mivorio.dev260045.app790948;

/**
 * Fallback that shows dialog 2 with only the item's title and description, clearing the other
 * fields.
 */
final class Radio231447FallbackRunnable
    implements Runnable
{

    final Radio231447 this$0;
    final AudioItem val$currentItem;

    Radio231447FallbackRunnable(Radio231447 radio231447, AudioItem audioitem)
    {
        this$0 = radio231447;
        val$currentItem = audioitem;
    }

    @Override
    public final void run()
    {
        this$0.removeDialog(3);
        this$0.runningTask = null; this$0.pendingItem = null;
        // Called before the fields are set here, unlike the callback in Radio231447TrackInfoCallback, which
        // calls it after.
        this$0.onDelayedAdLoad();
        this$0.trackTitle = val$currentItem.title;
        this$0.trackArtist = "";
        this$0.trackAlbum = "";
        this$0.trackYear = "";
        this$0.trackShoutcast = "";
        this$0.trackDescription = val$currentItem.description;
        this$0.trackInfoScrollY = 0;
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
    }
}

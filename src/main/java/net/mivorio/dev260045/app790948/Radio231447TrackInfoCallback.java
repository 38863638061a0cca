package net.mivorio.dev260045.app790948;

/**
 * Fills the activity's track fields from the fetched info for the current item and switches from
 * dialog 3 to dialog 2.
 */
final class Radio231447TrackInfoCallback
    implements TrackInfoCallback
{

    final Radio231447 this$0;
    final AudioItem val$currentItem;

    Radio231447TrackInfoCallback(Radio231447 radio231447, AudioItem audioitem)
    {
        this$0 = radio231447;
        val$currentItem = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        this$0.removeDialog(3);
        this$0.runningTask = null; this$0.pendingItem = null;
        this$0.trackTitle = val$currentItem.title;
        // With no info, artist, album and year are cleared so stale values from an earlier track
        // are not shown.
        if(trackinfo != null)
        {
            this$0.trackArtist = trackinfo.artist;
            this$0.trackAlbum = trackinfo.album;
            this$0.trackYear = trackinfo.year;
        } else
        {
            this$0.trackArtist = "";
            this$0.trackAlbum = "";
            this$0.trackYear = "";
        }
        this$0.trackShoutcast = "";
        this$0.trackDescription = val$currentItem.description;
        this$0.trackInfoScrollY = 0;
        this$0.showingTrackInfo = true;
        this$0.onDelayedAdLoad();
        this$0.showDialog(2);
    }
}

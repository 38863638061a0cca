package net.mivorio.dev260045.app790948;

final class Radio231560FallbackRunnable
    implements Runnable
{

    @Override
    public final void run()
    {
        // This path fills the track info dialog with only the item's title and description; every
        // metadata field is blanked.
        this$0.removeDialog(3);
        this$0.infoTask = null;
        this$0.trackInfoItem = null;
        this$0.onDelayedAdLoad();
        this$0.trackInfoTitle = item.title;
        this$0.trackInfoArtist = "";
        this$0.trackInfoAlbum = "";
        this$0.trackInfoYear = "";
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = item.description;
        this$0.trackInfoScrollY = 0;
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
    }

    Radio231560FallbackRunnable(Radio231560 radio231560, AudioItem audioitem)
    {
        this$0 = radio231560;
        item = audioitem;
    }

    final Radio231560 this$0;
    final AudioItem item;
}

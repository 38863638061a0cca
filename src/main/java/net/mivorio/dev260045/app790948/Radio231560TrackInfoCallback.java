package net.mivorio.dev260045.app790948;

final class Radio231560TrackInfoCallback
    implements TrackInfoCallback
{

    @Override
    public final void onTrackInfo(TrackInfo info)
    {
        // Dialog 3 is dismissed before dialog 2 is shown with the collected fields.
        this$0.removeDialog(3);
        this$0.infoTask = null;
        this$0.trackInfoItem = null;
        this$0.trackInfoTitle = item.title;
        // With a null info, the artist, album and year fields become empty strings, so
        // the dialog never shows null for them.
        if (info != null)
        {
            this$0.trackInfoArtist = info.artist;
            this$0.trackInfoAlbum = info.album;
            this$0.trackInfoYear = info.year;
        } else
        {
            this$0.trackInfoArtist = "";
            this$0.trackInfoAlbum = "";
            this$0.trackInfoYear = "";
        }
        // The Shoutcast field is always cleared on this path, whether or not info was found.
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = item.description;
        this$0.trackInfoScrollY = 0;
        this$0.showingTrackInfo = true;
        this$0.onDelayedAdLoad();
        this$0.showDialog(2);
    }

    Radio231560TrackInfoCallback(Radio231560 radio231560, AudioItem audioitem)
    {
        this$0 = radio231560;
        item = audioitem;
    }

    final Radio231560 this$0;
    final AudioItem item;
}

package net.mivorio.dev260045.app790948;

final class Radio231516TrackInfoCallback implements TrackInfoCallback {
    final Radio231516 this$0;
    final AudioItem val$a;

    Radio231516TrackInfoCallback(Radio231516 radio231516, AudioItem audioitem) {
        this$0 = radio231516;
        val$a = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo) {
        // Dialog 3 is removed before dialog 2 is shown with the results.
        this$0.removeDialog(3);
        this$0.infoTask = null;
        this$0.trackInfoItem = null;
        this$0.trackTitle = val$a.title;
        // Without track info the artist, album and year are cleared so values from an earlier
        // track are not shown.
        if (trackinfo != null) {
            this$0.trackArtist = trackinfo.artist;
            this$0.trackAlbum = trackinfo.album;
            this$0.trackYear = trackinfo.year;
        } 
        else {
            this$0.trackArtist = "";
            this$0.trackAlbum = "";
            this$0.trackYear = "";
        }
        this$0.trackShoutcast = "";
        this$0.trackDescription = val$a.description;
        this$0.trackInfoScrollY = 0;
        this$0.showingTrackInfo = true;
        this$0.onDelayedAdLoad();
        this$0.showDialog(2);
    }
}

package net.mivorio.dev260045.app790948;

// Fills in the track info fields and shows the track info dialog once
// the track info has been fetched.
final class TrackInfoReadyCallback implements
    TrackInfoCallback
{
    private final Radio231553 radio;
    private final AudioItem item;

    TrackInfoReadyCallback(Radio231553 radio, AudioItem item)
    {
        this.radio = radio;
        this.item = item;
    }

    // TrackInfoCallback
    @Override
    public final void onTrackInfo(TrackInfo trackInfo)
    {
        // Dialog 3 is the wait progress dialog and is removed before dialog 2 opens.
        this.radio.removeDialog(3); // wait progress dialog
        this.radio.metadataTask = null; this.radio.gettingTrackInfo = null;
        this.radio.trackInfoTitle = item.title;
        // A null trackInfo still shows the dialog, with the artist, album and year left blank.
        if(trackInfo != null)
        {
            this.radio.trackInfoArtist = trackInfo.artist;
            this.radio.trackInfoAlbum = trackInfo.album;
            this.radio.trackInfoYear = trackInfo.year;
        }
        else
        {
            this.radio.trackInfoArtist = "";
            this.radio.trackInfoAlbum = "";
            this.radio.trackInfoYear = "";
        }
        // The Shoutcast field is always cleared because this path shows fetched metadata only.
        this.radio.trackInfoShoutcast = "";
        this.radio.trackInfoDescription = item.description;
        this.radio.trackInfoScrollY = 0;
        this.radio.showingTrackInfo = true;
        this.radio.onDelayedAdLoad();
        this.radio.showDialog(2); // track info dialog
    }
}

/*
 * Shows the track info dialog for an item using only the item's own title and description: it
 * closes dialog 3, clears the fetch task fields, triggers the delayed ad load, blanks the artist,
 * album, year and shoutcast fields, and opens dialog 2 at scroll offset 0.
 */
package net.mivorio.dev260045.app790948;

final class ShowTrackInfoRunnable implements Runnable
{
    private final Radio231553 radio;
    private final AudioItem item;
    
    ShowTrackInfoRunnable(Radio231553 radio, AudioItem item)
    {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void run()
    {
            this.radio.removeDialog(3); // wait progress dialog
            this.radio.metadataTask = null; this.radio.gettingTrackInfo = null;
            this.radio.onDelayedAdLoad();
            this.radio.trackInfoTitle = item.title;
            this.radio.trackInfoArtist = "";
            this.radio.trackInfoAlbum = "";
            this.radio.trackInfoYear = "";
            this.radio.trackInfoShoutcast = "";
            this.radio.trackInfoDescription = item.description;
            this.radio.trackInfoScrollY = 0;
            this.radio.showingTrackInfo = true;
            this.radio.showDialog(2); // track info dialog
    }
}

/*
 * Called with the outcome of a track-info lookup. It clears the pending request, fills the radio's
 * track-info fields from the AudioItem and the result, resets the scroll position, removes dialog
 * 3 and shows dialog 2.
 */
package net.mivorio.dev260045.app790948;

final class TrackInfoDialogCallback implements TrackInfoCallback
{
    final Radio231573 radio;
    final AudioItem item;
    
    TrackInfoDialogCallback (Radio231573 radio231573, AudioItem audioitem)
    {
        radio = radio231573;
        item = audioitem;
    }
  
    
    @Override
    public final void onTrackInfo (TrackInfo trackinfo)
    {
        radio.removeDialog(3);
        radio.infoTask = null; radio.pendingItem = null;
        radio.trackInfoTitle = item.title;
        // A null result leaves artist, album and year empty, giving the same fields that
        // TrackInfoApplier sets.
        if (trackinfo != null)
        {
            radio.trackInfoArtist = trackinfo.artist;
            radio.trackInfoAlbum = trackinfo.album;
            radio.trackInfoYear = trackinfo.year;
        } 
        else
        {
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";
        }
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        radio.trackInfoScrollY = 0;
        radio.showingTrackInfo = true;
        radio.onDelayedAdLoad();
        radio.showDialog(2);
    }
}

/*
 * Fills the radio's track-info fields from an AudioItem alone: the item supplies title and
 * description, and artist, album, year and shoutcast are left blank. It then resets the scroll
 * position, removes dialog 3 and shows dialog 2.
 */
package net.mivorio.dev260045.app790948;

final class TrackInfoApplier implements Runnable
{
    final Radio231573 radio;
    final AudioItem item;
    
    TrackInfoApplier (Radio231573 radio231573, AudioItem audioitem)
    {
        radio = radio231573;
        item = audioitem;
    }

    
    @Override
    public final void run ()
    {
        radio.removeDialog(3);
        // Clearing both fields marks that no track-info request is still pending.
        radio.infoTask = null; radio.pendingItem = null;
        radio.onDelayedAdLoad();
        radio.trackInfoTitle = item.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        radio.trackInfoScrollY = 0;
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }
    
}

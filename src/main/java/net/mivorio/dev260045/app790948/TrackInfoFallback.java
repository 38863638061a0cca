/*
 * Shows track info built only from the item: it closes dialog 3, clears the owner's pending task
 * and item, calls onDelayedAdLoad, then sets the title and description from the item, blanks
 * artist, album, year and shoutcast, resets the scroll to 0 and opens dialog 2.
 */
package net.mivorio.dev260045.app790948;

final class TrackInfoFallback implements Runnable
{

    final Radio231461 owner;
    final AudioItem item;

    TrackInfoFallback(Radio231461 owner, AudioItem item)
    {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run()
    {
        owner.removeDialog(3);
        owner.pendingTask = null; owner.pendingItem = null;
        owner.onDelayedAdLoad();
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.trackInfoScrollY = 0;
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}

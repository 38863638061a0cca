/*
 * Shows track info for one AudioItem using only the item's own data: it removes dialog 3, clears
 * infoTask and pendingItem, takes title and description from the item, leaves artist, album, year
 * and shoutcast empty, and shows dialog 2 with the scroll position reset to 0.
 */
package net.mivorio.dev260045.app790948;

final class TrackInfoFallbackRunnable implements Runnable {
    final Radio231538 owner;
    final AudioItem item;

     TrackInfoFallbackRunnable(final Radio231538 owner1, final AudioItem item1) {
        owner = owner1;
        item = item1;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        owner.infoTask = null;
        owner.pendingItem = null;
        // Here the dialog is prepared before the fields are filled, the reverse of
        // Radio231538TrackInfoLoadedCallback.
        owner.onDelayedAdLoad();

        owner.trackInfoTitle=item.title;
        owner.trackInfoArtist="";
        owner.trackInfoAlbum="";
        owner.trackInfoYear="";
        owner.trackInfoShoutcast="";
        owner.trackInfoDescription=item.description;

        owner.trackInfoScrollY = 0;
        owner.showingTrackInfo= true;
        owner.showDialog(2);
    }
}

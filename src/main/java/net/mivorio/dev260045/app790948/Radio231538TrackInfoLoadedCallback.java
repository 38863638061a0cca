/*
 * Applies a finished track-info fetch for one AudioItem to its owning Radio231538: it removes
 * dialog 3, clears infoTask and pendingItem, fills the trackInfo fields, resets the scroll
 * position to 0 and shows dialog 2.
 */
package net.mivorio.dev260045.app790948;

final class Radio231538TrackInfoLoadedCallback implements TrackInfoCallback {
    final Radio231538 owner;
    final AudioItem item;

     Radio231538TrackInfoLoadedCallback(final Radio231538 owner1, final AudioItem item1) {
        owner = owner1;
        item = item1;
    }

    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        owner.removeDialog(3);
        owner.infoTask = null;
        owner.pendingItem = null;
        owner.trackInfoTitle = item.title;
        // A null result still shows the dialog, with empty artist, album and year beside the
        // item's own title and description.
        if (trackInfo != null) {
            owner.trackInfoArtist = trackInfo.artist;
            owner.trackInfoAlbum = trackInfo.album;
            owner.trackInfoYear = trackInfo.year;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.trackInfoScrollY = 0;
        owner.showingTrackInfo = true;
        owner.onDelayedAdLoad();
        owner.showDialog(2);
    }
}

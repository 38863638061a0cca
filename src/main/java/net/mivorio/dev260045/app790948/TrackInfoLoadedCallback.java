/*
 * Fills the owner's track-info fields from a fetch result for one item, then opens dialog 2. It
 * first closes dialog 3 and clears the pending task and item. Title and description always come
 * from the item; artist, album and year come from trackInfo, or become empty strings when it is
 * null. The shoutcast field is blanked and the scroll reset to 0, and onDelayedAdLoad runs just
 * before the dialog is shown.
 */
package net.mivorio.dev260045.app790948;

final class TrackInfoLoadedCallback implements TrackInfoCallback
{
    final AudioItem item;
    final Radio231461 owner;

    TrackInfoLoadedCallback(Radio231461 owner, AudioItem item)
    {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo)
    {
        owner.removeDialog(3);
        owner.pendingTask = null; owner.pendingItem = null;
        owner.trackInfoTitle = item.title;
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

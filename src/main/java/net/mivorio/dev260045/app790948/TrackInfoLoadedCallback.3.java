package net.mivorio.dev260045.app790948;

final class TrackInfoLoadedCallback implements TrackInfoCallback {
    final Radio231538 owner;
    final AudioItem item;

     TrackInfoLoadedCallback(final Radio231538 owner1, final AudioItem item1) {
        owner = owner1;
        item = item1;
    }

    @Override
    public final void onTrackInfoLoaded(final TrackInfo trackInfo) {
        // Dialog 3 is removed before dialog 2 is shown, so both dialogs never appear together.
        owner.removeDialog(3);
        // The old track info is cleared first so nothing from a previous track remains.
        Radio231538.clearTrackInfoState(owner);
        owner.trackInfoTitle = item.title;
        if (trackInfo != null) {
            owner.trackInfoArtist = trackInfo.artist;
            owner.trackInfoAlbum = trackInfo.album;
            owner.trackInfoYear = trackInfo.year;
        } else {
            // Empty strings are used rather than null when no track info is available, and the
            // title and description still come from the item.
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        Radio231538.applyTrackInfoToViews(owner);
        owner.showingTrackInfo = true;
        Radio231538.prepareTrackInfoDialog(owner);
        owner.showDialog(2);
    }
}

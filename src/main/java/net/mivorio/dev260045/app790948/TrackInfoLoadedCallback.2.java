package net.mivorio.dev260045.app790948;

final class TrackInfoLoadedCallback implements TrackInfoCallback {
    final Radio231488 radio;
    final AudioItem item;


    TrackInfoLoadedCallback(Radio231488 demolivedatabase, AudioItem audioItem) {
        this.radio = demolivedatabase;
        this.item = audioItem;
    }

    /**
     * Shows dialog 2 with whatever track info was loaded. When trackInfo is null the artist, album
     * and year are left empty, but the title and description still come from the item.
     */
    @Override
    public final void onTrackInfoLoaded(TrackInfo trackInfo) {
        this.radio.removeDialog(3);
        this.radio.initTrackInfoDialog();
        this.radio.trackInfoTitle = this.item.title;
        if (trackInfo != null) {
            this.radio.trackInfoArtist = trackInfo.artist;
            this.radio.trackInfoAlbum = trackInfo.album;
            this.radio.trackInfoYear = trackInfo.year;
        } else {
            this.radio.trackInfoArtist = "";
            this.radio.trackInfoAlbum = "";
            this.radio.trackInfoYear = "";
        }
        this.radio.trackInfoShoutcast = "";
        this.radio.trackInfoDescription = this.item.description;
        this.radio.updateTrackInfoDialog();
        this.radio.showingTrackInfo = true;
        // Pending track-info runnables are cleared before the dialog is shown, so a later fallback
        // or failure runnable cannot replace it.
        this.radio.dismissTrackInfoRunnables();
        this.radio.showDialog(2);
    }
}

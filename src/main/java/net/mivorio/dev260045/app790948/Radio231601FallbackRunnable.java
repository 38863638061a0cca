/*
 * Runnable that cancels the pending lookup state of Radio231601 by nulling metadataTask and
 * pendingItem, then triggers a delayed ad load. It fills the track-info fields from the last heard
 * track: its title and description are used, and artist, album, year and shoutcast are set to
 * empty strings. Finally it resets the scroll offset, marks the info as showing and opens dialog
 * 2.
 */
package net.mivorio.dev260045.app790948;

final class Radio231601FallbackRunnable implements Runnable {
    final Radio231601 outer;
    final AudioItem lastHeardTrack;

    Radio231601FallbackRunnable(Radio231601 radio231601, AudioItem audioItem) {
        outer = radio231601;
        lastHeardTrack = audioItem;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        outer.metadataTask = null;
        outer.pendingItem = null;
        outer.onDelayedAdLoad();
        outer.trackInfoTitle = lastHeardTrack.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = lastHeardTrack.description;
        outer.trackInfoScrollY = 0;
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }
}

/*
 * Receives a track info result for one item, closes dialog 3 and clears the pending request, then
 * fills the radio's track info fields from the item and result and opens dialog 2 at the top.
 */
package net.mivorio.dev260045.app790948;

final class Radio231454TrackInfoHandler implements TrackInfoCallback {
    final Radio231454 radio;
    final AudioItem item;
    @Override
    public final void onTrackInfo(TrackInfo result) {
      radio.removeDialog(3);
      radio.pendingInfoTask = null; radio.pendingTrackItem = null;
      radio.trackInfoTitle = item.title;

      // A null result still shows the dialog, with artist, album and year set empty rather than
      // kept from the previous track.
      if(result != null) {
        radio.trackInfoArtist = result.artist;
        radio.trackInfoAlbum = result.album;
        radio.trackInfoYear = result.year;
      } else {
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
      }
      radio.trackInfoShoutcast = "";
      radio.trackInfoDescription = item.description;

      radio.trackInfoScrollY = 0;

      radio.trackInfoShowing = true;
      // The delayed ad load runs after the views are updated and before the dialog is shown.
      radio.onDelayedAdLoad();
      radio.showDialog(2);
    }
    Radio231454TrackInfoHandler(Radio231454 radio, AudioItem item) {
      this.radio = radio;
      this.item = item;
    }
  }

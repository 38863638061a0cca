/*
 * Applies a track-info lookup result to the radio activity: it closes dialog 3, clears the pending
 * task and item, fills the trackInfo fields, reloads ads and finally shows dialog 2.
 */
package net.mivorio.dev260045.app790948;

final class Radio231671TrackInfoCallback implements TrackInfoCallback {
  
  final Radio231671 radio;
  final AudioItem item;
  
  Radio231671TrackInfoCallback(final Radio231671 radio, final AudioItem audioitem) {
    this.radio = radio;
    item = audioitem;
  }
  
  @Override
  public final void onTrackInfo(final TrackInfo trackinfo) {
    this.radio.removeDialog(3);
    this.radio.pendingTask = null; this.radio.pendingItem = null;
    this.radio.trackInfoTitle = this.item.title;
    // A null trackinfo is allowed; artist, album and year then become empty strings, while title
    // and description always come from the item.
    if (trackinfo != null) {
      this.radio.trackInfoArtist = trackinfo.artist;
      this.radio.trackInfoAlbum = trackinfo.album;
      this.radio.trackInfoYear = trackinfo.year;
    } else {
      this.radio.trackInfoArtist = "";
      this.radio.trackInfoAlbum = "";
      this.radio.trackInfoYear = "";
    }
    this.radio.trackInfoShoutcast = "";
    this.radio.trackInfoDescription = this.item.description;
    this.radio.trackInfoScrollY = 0;
    this.radio.showingTrackInfo = true;
    this.radio.onDelayedAdLoad();
    this.radio.showDialog(2);
  }
}

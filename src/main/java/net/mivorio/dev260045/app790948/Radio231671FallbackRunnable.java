/*
 * Shows dialog 2 for an item without fetched metadata: it closes dialog 3, clears the pending task
 * and item, reloads ads, then fills the trackInfo fields from the item.
 */
package net.mivorio.dev260045.app790948;

final class Radio231671FallbackRunnable implements Runnable {
  
  final Radio231671 radio;
  final AudioItem item;
  
  Radio231671FallbackRunnable(final Radio231671 radio, final AudioItem audioitem) {
    this.radio = radio;
    item = audioitem;
  }
  
  @Override
  public final void run() {
    this.radio.removeDialog(3);
    this.radio.pendingTask = null; this.radio.pendingItem = null;
    this.radio.onDelayedAdLoad();
    this.radio.trackInfoTitle = this.item.title;
    // Metadata-only fields are blanked so nothing from an earlier track remains.
    this.radio.trackInfoArtist = "";
    this.radio.trackInfoAlbum = "";
    this.radio.trackInfoYear = "";
    this.radio.trackInfoShoutcast = "";
    this.radio.trackInfoDescription = this.item.description;
    this.radio.trackInfoScrollY = 0;
    this.radio.showingTrackInfo = true;
    this.radio.showDialog(2);
  }
}

/*
 * Shows the track info dialog for an item without fetched metadata: it closes dialog 3, clears the
 * pending task and item, runs the delayed ad load, fills title and description from the item,
 * blanks the other fields and opens dialog 2.
 */
package net.mivorio.dev260045.app790948;

final class Radio231454ShowInfoRunnable implements Runnable {
    final Radio231454 radio;
    final AudioItem item;
    @Override
    public final void run() {
      radio.removeDialog(3);
      radio.pendingInfoTask = null; radio.pendingTrackItem = null;
      radio.onDelayedAdLoad();
      radio.trackInfoTitle = item.title;
      radio.trackInfoArtist = "";
      radio.trackInfoAlbum = "";
      radio.trackInfoYear = "";
      radio.trackInfoShoutcast = "";
      radio.trackInfoDescription = item.description;
      radio.trackInfoScrollY = 0;
      radio.trackInfoShowing = true;
      radio.showDialog(2);
    }
    Radio231454ShowInfoRunnable(Radio231454 radio, AudioItem item) {
      this.radio = radio;
      this.item = item;
    }
  }

/*
 * Runnable that switches the Radio231623 screen from dialog 3 to dialog 2, showing track info
 * built from the AudioItem alone. It clears the pending metadata task and item, triggers the
 * delayed ad load, and fills the title and description from the item.
 */
package net.mivorio.dev260045.app790948;

final class Radio231623ShowTrackInfoTask implements Runnable {
   final Radio231623 radio;
   final AudioItem item;

   Radio231623ShowTrackInfoTask(Radio231623 radio, AudioItem item) {
      this.radio = radio;
      this.item = item;
   }

   @Override
   public final void run() {
      radio.removeDialog(3);
      radio.metadataTask = null;
      radio.pendingTrackItem = null;
      radio.onDelayedAdLoad();

      radio.trackInfoTitle = item.title;
      // With no fetched metadata, artist, album, year and shoutcast fields are blank, and
      // scrolling restarts at the top.
      radio.trackInfoArtist = "";
      radio.trackInfoAlbum = "";
      radio.trackInfoYear = "";
      radio.trackInfoShoutcast = "";
      radio.trackInfoDescription = item.description;
      radio.trackInfoScrollY = 0;
      radio.showingTrackInfo = true;
      radio.showDialog(2);
   }
}

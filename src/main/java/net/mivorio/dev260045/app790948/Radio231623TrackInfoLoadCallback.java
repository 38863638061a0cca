/*
 * TrackInfoCallback that ends a pending track-info lookup on Radio231623: it closes dialog 3,
 * clears the metadata task and pending item, fills the track-info fields, triggers the delayed ad
 * load and opens dialog 2.
 */
package net.mivorio.dev260045.app790948;

final class Radio231623TrackInfoLoadCallback implements TrackInfoCallback {
   final Radio231623 radio;
   final AudioItem item;

   Radio231623TrackInfoLoadCallback(Radio231623 radio, AudioItem item) {
      this.radio = radio;
      this.item = item;
   }

   @Override
   public final void onTrackInfo(TrackInfo info) {
      radio.removeDialog(3);
      radio.metadataTask = null;
      radio.pendingTrackItem = null;
      radio.trackInfoTitle = item.title;
      // A null result still opens the dialog, just with blank artist, album and year; the title
      // and description always come from the item.
      if (info != null) {
         radio.trackInfoArtist = info.artist;
         radio.trackInfoAlbum = info.album;
         radio.trackInfoYear = info.year;
      } else {
         radio.trackInfoArtist = "";
         radio.trackInfoAlbum = "";
         radio.trackInfoYear = "";
      }
      radio.trackInfoShoutcast = "";
      radio.trackInfoDescription = item.description;
      radio.trackInfoScrollY = 0;
      radio.showingTrackInfo = true;
      radio.onDelayedAdLoad();
      radio.showDialog(2);
   }
}

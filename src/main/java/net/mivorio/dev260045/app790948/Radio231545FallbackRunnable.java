/*
 * Ends a track-info lookup for one item without fetched metadata. It dismisses dialog 3, clears
 * the activity's pending task and item, and reloads the ad. It then fills the info fields from the
 * item's title and description only, blanking artist, album, year and stream text, and opens
 * dialog 2 scrolled to the top.
 */
package net.mivorio.dev260045.app790948;

final class Radio231545FallbackRunnable implements Runnable {

   final Radio231545 activity;
   final AudioItem item;


   Radio231545FallbackRunnable(Radio231545 activity, AudioItem item) {
      this.activity = activity;
      this.item = item;
   }

   @Override
   public final void run() {
      this.activity.removeDialog(3);
      this.activity.trackInfoTask = null;
      this.activity.gettingTrackInfoItem = null;
      this.activity.onDelayedAdLoad();
      this.activity.trackInfoTitle = this.item.title;
      this.activity.trackInfoArtist = "";
      this.activity.trackInfoAlbum = "";
      this.activity.trackInfoYear = "";
      this.activity.trackInfoShoutcast = "";
      this.activity.trackInfoDescription = this.item.description;
      this.activity.trackInfoScrollY = 0;
      this.activity.showingTrackInfo = true;
      this.activity.showDialog(2);
   }
}

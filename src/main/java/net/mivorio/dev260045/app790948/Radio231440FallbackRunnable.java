/*
 * Shows track details built only from the AudioItem: it dismisses dialog 3, clears the pending
 * track-info task and item, runs the delayed ad load, fills the activity's track fields and then
 * shows dialog 2.
 */
package net.mivorio.dev260045.app790948;

final class Radio231440FallbackRunnable implements Runnable {
   private final Radio231440 activity;
   private final AudioItem item;

   Radio231440FallbackRunnable(Radio231440 activity, AudioItem item) {
      this.activity = activity;
      this.item = item;
   }

   @Override
   public final void run() {
      this.activity.removeDialog(3);
      this.activity.trackInfoTask = null;
      this.activity.trackInfoItem = null;
      this.activity.onDelayedAdLoad();
      String title = this.item.title;
      this.activity.trackTitle = title;
      // Artist, album, year and shoutcast have no source here, so they are set to empty strings
      // and no earlier track's values remain.
      String artist = "";
      this.activity.trackArtist = artist;
      String album = "";
      this.activity.trackAlbum = album;
      String year = "";
      this.activity.trackYear = year;
      String shoutcast = "";
      this.activity.trackShoutcast = shoutcast;
      String description = this.item.description;
      this.activity.trackDescription = description;
      this.activity.trackInfoScrollY = 0;
      this.activity.showingTrackInfo = true;
      this.activity.showDialog(2);
   }
}

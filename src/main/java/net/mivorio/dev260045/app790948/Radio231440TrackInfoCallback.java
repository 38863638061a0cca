/*
 * Copies the result of a track-info lookup for one AudioItem into the activity's track-info
 * fields, then shows dialog 2. The title and description always come from the stored item, and the
 * shoutcast text is always empty. Artist, album and year come from the TrackInfo.
 */
package net.mivorio.dev260045.app790948;

final class Radio231440TrackInfoCallback implements TrackInfoCallback {
   private final Radio231440 activity;
   private final AudioItem item;

   Radio231440TrackInfoCallback(Radio231440 activity, AudioItem item) {
      this.activity = activity;
      this.item = item;
   }

   @Override
   public final void onTrackInfo(TrackInfo info) {
      // Dismisses dialog 3, which is also removed by the other track-info callbacks, before the
      // lookup task is cleared.
      this.activity.removeDialog(3);
      this.activity.trackInfoTask = null;
      this.activity.trackInfoItem = null;
      String title = this.item.title;
      this.activity.trackTitle = title;
      // A null TrackInfo still opens dialog 2, but artist, album and year become empty strings
      // instead of being copied.
      if(info != null) {
         String artist = info.artist;
         this.activity.trackArtist = artist;
         String album = info.album;
         this.activity.trackAlbum = album;
         String year = info.year;
         this.activity.trackYear = year;
      } else {
         String artist = "";
         this.activity.trackArtist = artist;
         String album = "";
         this.activity.trackAlbum = album;
         String year = "";
         this.activity.trackYear = year;
      }

      String shoutcast = "";
      this.activity.trackShoutcast = shoutcast;
      String description = this.item.description;
      this.activity.trackDescription = description;
      // The scroll offset is reset to 0 and the showing flag is set before showDialog(2), so every
      // field is in place when the dialog opens.
      this.activity.trackInfoScrollY = 0;
      this.activity.showingTrackInfo = true;
      this.activity.onDelayedAdLoad();
      this.activity.showDialog(2);
   }
}

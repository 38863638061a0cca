/*
 * Receives a finished track-info lookup for one item. It dismisses dialog 3, clears the activity's
 * pending task and item, and fills the info fields. It then resets the scroll position, reloads
 * the ad and opens dialog 2.
 */
package net.mivorio.dev260045.app790948;

final class Radio231545TrackInfoCallback implements TrackInfoCallback {

   final Radio231545 activity;
   final AudioItem item;


   Radio231545TrackInfoCallback(Radio231545 activity, AudioItem item) {
      this.activity = activity;
      this.item = item;
   }

   @Override
   public final void onTrackInfo(TrackInfo info) {
      this.activity.removeDialog(3);
      this.activity.trackInfoTask = null;
      this.activity.gettingTrackInfoItem = null;
      this.activity.trackInfoTitle = this.item.title;
      // A null info still opens the dialog: artist, album and year are blanked, so only the item's
      // title and description are filled in, and the stream text is cleared in both cases.
      if(info != null) {
         this.activity.trackInfoArtist = info.artist;
         this.activity.trackInfoAlbum = info.album;
         this.activity.trackInfoYear = info.year;
      } else {
         this.activity.trackInfoArtist = "";
         this.activity.trackInfoAlbum = "";
         this.activity.trackInfoYear = "";
      }

      this.activity.trackInfoShoutcast = "";
      this.activity.trackInfoDescription = this.item.description;
      this.activity.trackInfoScrollY = 0;
      this.activity.showingTrackInfo = true;
      this.activity.onDelayedAdLoad();
      this.activity.showDialog(2);
   }
}

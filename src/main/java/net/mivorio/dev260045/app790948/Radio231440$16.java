package net.mivorio.dev260045.app790948;

final class Radio231440$16 implements TrackInfoCallback {
   private final Radio231440 activity;
   private final AudioItem item;

   Radio231440$16(Radio231440 activity, AudioItem item) {
      this.activity = activity;
      this.item = item;
   }

   @Override
   public final void onTrackInfo(TrackInfo info) {
      // Dismisses dialog 3, which is also removed by the other track-info callbacks, before the
      // lookup task is cancelled.
      this.activity.removeDialog(3);
      Radio231440.cancelTrackInfoTask(this.activity);
      // The title and description always come from the item; only the artist, album and year come
      // from the lookup.
      String title = this.item.title;
      this.activity.trackTitle = title;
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
      Radio231440.prepareTrackInfo(this.activity);
      this.activity.showingTrackInfo = true;
      // The display is refreshed after the fields are filled, and then dialog 2 shows the result.
      Radio231440.updateTrackInfoDisplay(this.activity);
      this.activity.showDialog(2);
   }
}

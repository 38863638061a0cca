/*
 * Passes a metadata fetch's outcome for one AudioItem back to the activity: a result goes to
 * showTrackInfo, and an error's message is stored only for codes -1 and -3.
 */
package net.mivorio.dev260045.app790948;

final class Radio231440ResultListener implements MetadataFetchTask.ResultListener {
   private final Radio231440 activity;
   private final AudioItem item;

   Radio231440ResultListener(Radio231440 activity, AudioItem item) {
      this.activity = activity;
      this.item = item;
   }

   @Override
   public final void onError(String message, int code) {
      if(code == -3 || code == -1) {
         this.activity.metadataErrorMessage = message;
      }

   }

   @Override
   public final void onResult(TrackInfo2 info) {
      this.activity.showTrackInfo(this.item, info);
   }
}

/*
 * Receives the outcome of a metadata fetch for one item. A result is passed, together with that
 * item, to the activity's showTrackInfo. An error records the returned html on the activity only
 * when its code is -3 or -1, and is otherwise ignored.
 */
package net.mivorio.dev260045.app790948;

final class Radio231545ResultListener implements MetadataFetchTask.ResultListener {

   final Radio231545 activity;
   final AudioItem item;


   Radio231545ResultListener(Radio231545 activity, AudioItem item) {
      this.activity = activity;
      this.item = item;
   }

   @Override
   public final void onError(String html, int errorCode) {
      if(errorCode == -3 || errorCode == -1) {
         this.activity.lastBadHtml = html;
      }

   }

   @Override
   public final void onResult(TrackInfo2 info) {
      this.activity.showTrackInfo(this.item, info);
   }
}

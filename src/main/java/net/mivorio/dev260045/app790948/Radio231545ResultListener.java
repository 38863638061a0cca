package net.mivorio.dev260045.app790948;

/**
 * Listener for a metadata fetch of one AudioItem, holding the activity and that item.
 */
final class Radio231545ResultListener implements MetadataFetchTask.ResultListener {

   final Radio231545 this$0;
   final AudioItem val$item;


   Radio231545ResultListener(Radio231545 activity, AudioItem item) {
      this.this$0 = activity;
      this.val$item = item;
   }

   @Override
   public final void onError(String html, int errorCode) {
      // Only for error codes -3 and -1 is the returned HTML kept on the activity.
      if(errorCode == -3 || errorCode == -1) {
         this.this$0.lastBadHtml = html;
      }

   }

   @Override
   public final void onResult(TrackInfo2 info) {
      this.this$0.showTrackInfo(this.val$item, info);
   }
}

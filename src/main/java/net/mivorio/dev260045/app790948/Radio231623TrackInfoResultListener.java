/*
 * MetadataFetchTask listener that passes a successful TrackInfo2 result to
 * Radio231623.showTrackInfo together with the item.
 */
package net.mivorio.dev260045.app790948;

final class Radio231623TrackInfoResultListener implements MetadataFetchTask.ResultListener {
   final Radio231623 radio;
   final AudioItem item;

   Radio231623TrackInfoResultListener(Radio231623 radio, AudioItem item) {
      this.radio = radio;
      this.item = item;
   }

   @Override
   public final void onError(String html, int error) {
      // Only error codes -3 and -1 keep the returned html in lastBad7Html; any other code is
      // ignored.
      switch (error) {
         case -3:
         case -1:
            radio.lastBad7Html = html;
            break;

         default:
            break;
      }
   }

   @Override
   public final void onResult(TrackInfo2 trackInfo) {
      radio.showTrackInfo(item, trackInfo);
   }
}

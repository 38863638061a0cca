/*
 * Receives one item's metadata fetch outcome: a result goes with the item to radio.fetchTrackInfo,
 * and some errors record the html.
 */
package net.mivorio.dev260045.app790948;

final class Radio231671ResultListener implements MetadataFetchTask.ResultListener {
  
  final Radio231671 radio;
  final AudioItem item;
  
  Radio231671ResultListener(final Radio231671 radio, final AudioItem audioitem) {
    this.radio = radio;
    item = audioitem;
  }
  
  @Override
  public final void onError(final String html, final int code) {
    // -3 and -1 both record the html; the leading default label changes nothing, and every other
    // code just breaks.
    switch (code) {
    default:
    	break;
      case -3: 
      case -1: 
        this.radio.lastBadHtml = html;
    }
  }
  
  @Override
  public final void onResult(final TrackInfo2 trackinfo2) {
    this.radio.fetchTrackInfo(this.item, trackinfo2);
  }
}

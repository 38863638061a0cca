package net.mivorio.dev260045.app790948;

/**
 * Listener that receives metadata fetch results for an audio item.
 */
final class Radio231454MetadataListener implements MetadataFetchTask.ResultListener {

  /**
   * Keeps the response text as the last HTML for status codes -3 and -1.
   * @param response
   * @param status
   */
  @Override
  public final void onError(java.lang.String response, int status) {

    // Only codes -3 and -1 keep the response; every other status is ignored.
    switch(status) {
      case -3:
      case -1:
        radio.lastHtml = response;
        break;
      default:
    }
  }

  @Override
  public final void onResult(TrackInfo2 ti) {
    // Hands the fetched track info to the activity for the item this listener was created with.
    radio.showTrackInfo(item, ti);
  }

  final Radio231454 radio;
  final AudioItem item;
  
  Radio231454MetadataListener(Radio231454 radio, AudioItem item) {
    this.radio = radio;
    this.item = item;
  }
}

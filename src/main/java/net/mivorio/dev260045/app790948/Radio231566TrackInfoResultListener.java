/*
 * Callback for a metadata fetch for one AudioItem. A result is passed to radio.showTrackInfo for
 * that item. For error codes -3 and -1 the returned HTML is stored in radio.lastBadHtml, and any
 * other error code is ignored.
 */
package net.mivorio.dev260045.app790948;

import net.mivorio.dev260045.app790948.MetadataFetchTask.ResultListener;

final class Radio231566TrackInfoResultListener implements ResultListener {
  final Radio231566 radio;
  final AudioItem item;

  Radio231566TrackInfoResultListener(Radio231566 radio, AudioItem item)
  {
    this.radio = radio;
    this.item = item;
  }

  @Override
  public void onError(String html, int code)
  {
    if (code == -3
    || code == -1)
    {
      radio.lastBadHtml = html;
    }
  }

  @Override
  public void onResult(TrackInfo2 trackInfo)
  {
    radio.showTrackInfo(item, trackInfo);
  }
}

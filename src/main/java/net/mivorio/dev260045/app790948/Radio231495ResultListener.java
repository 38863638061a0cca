/*
 * Receives a MetadataFetchTask result for one AudioItem and passes the found track info to
 * Radio231495.showTrackInfo; for error codes -3 or -1 it keeps the response in lastBadHtml.
 */
package net.mivorio.dev260045.app790948;

final class Radio231495ResultListener
  implements MetadataFetchTask.ResultListener
{
  private final Radio231495 outer;
  private final AudioItem item;

  Radio231495ResultListener(Radio231495 radio, AudioItem item)
  {
    this.outer = radio;
    this.item = item;
  }

  @Override
  public final void onError(String response, int code)
  {
    if ((code == -3) || (code == -1))
      outer.lastBadHtml = response;
  }

  @Override
  public final void onResult(TrackInfo2 trackInfo)
  {
    outer.showTrackInfo(item, trackInfo);
  }
}

/*
 * Callback that, when track info arrives, removes dialog 3, clears the pending task and item,
 * fills the radio's track-info fields from the AudioItem and the TrackInfo, then calls
 * onDelayedAdLoad and opens dialog 2.
 */
package net.mivorio.dev260045.app790948;

final class TrackInfoCallbackHandler implements TrackInfoCallback {
  final Radio231566 radio;
  final AudioItem item;

  TrackInfoCallbackHandler(Radio231566 radio, AudioItem item)
  {
    this.radio = radio;
    this.item = item;
  }

  @Override
  public void onTrackInfo(TrackInfo trackInfo)
  {
    radio.removeDialog(3);

    radio.trackInfoTask = null; radio.trackInfoItem = null;

    radio.trackInfoTitle = item.title;
    // A null trackInfo gives empty strings rather than nulls, so the dialog still shows the item's
    // title and description.
    if (trackInfo != null)
    {
      radio.trackInfoArtist = trackInfo.artist;
      radio.trackInfoAlbum = trackInfo.album;
      radio.trackInfoYear = trackInfo.year;
    }
    else
    {
      radio.trackInfoArtist = "";
      radio.trackInfoAlbum = "";
      radio.trackInfoYear = "";
    }
    radio.trackInfoShoutcast = "";
    radio.trackInfoDescription = item.description;
    radio.trackInfoScrollY = 0;
    radio.showingTrackInfo = true;
    radio.onDelayedAdLoad();
    radio.showDialog(2);
  }
}

/*
 * Fills Radio231495's track-info fields from a TrackInfo lookup for one AudioItem and opens dialog
 * 2, after closing dialog 3 and clearing the pending request. The title and description always
 * come from the item, not from the lookup.
 */
package net.mivorio.dev260045.app790948;

final class Radio231495TrackInfoCallback
  implements TrackInfoCallback
{
  private final Radio231495 outer;
  private final AudioItem item;

  Radio231495TrackInfoCallback(Radio231495 radio, AudioItem item)
  {
    this.outer = radio;
    this.item = item;
  }

  @Override
  public final void onTrackInfo(TrackInfo trackInfo)
  {
    outer.removeDialog(3);
    outer.metadataTask = null; outer.pendingTrack = null;
    outer.trackInfoTitle = item.title;
    // A null result still opens the dialog, with artist, album and year set to empty strings
    // rather than null.
    if (trackInfo != null)
    {
      outer.trackInfoArtist = trackInfo.artist;
      outer.trackInfoAlbum = trackInfo.album;
      outer.trackInfoYear = trackInfo.year;
    }
    else
    {
      outer.trackInfoArtist = "";
      outer.trackInfoAlbum = "";
      outer.trackInfoYear = "";
    }
    outer.trackInfoShoutcast = "";
    outer.trackInfoDescription = item.description;
    outer.trackInfoScrollY = 0;
    outer.showingTrackInfo = true;
    outer.onDelayedAdLoad();
    outer.showDialog(2);
  }
}

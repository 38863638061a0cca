/*
 * Opens dialog 2 with track info taken only from the AudioItem's title and description, leaving
 * artist, album, year and shoutcast blank, after closing dialog 3, clearing the pending metadata
 * request and running onDelayedAdLoad.
 */
package net.mivorio.dev260045.app790948;

final class Radio231495ShowInfoTask
  implements Runnable
{
  private final Radio231495 outer;
  private final AudioItem item;

  Radio231495ShowInfoTask(Radio231495 radio, AudioItem item)
  {
    this.outer = radio;
    this.item = item;
  }

  @Override
  public final void run()
  {
    outer.removeDialog(3);
    outer.metadataTask = null; outer.pendingTrack = null;
    outer.onDelayedAdLoad();
    outer.trackInfoTitle = item.title;
    outer.trackInfoArtist = "";
    outer.trackInfoAlbum = "";
    outer.trackInfoYear = "";
    outer.trackInfoShoutcast = "";
    outer.trackInfoDescription = item.description;
    outer.trackInfoScrollY = 0;
    outer.showingTrackInfo = true;
    outer.showDialog(2);
  }
}

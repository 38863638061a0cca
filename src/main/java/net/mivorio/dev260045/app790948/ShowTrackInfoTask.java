/*
 * A Runnable that removes dialog 3, clears the radio's pending track-info task and item, and calls
 * onDelayedAdLoad. It then opens dialog 2 with the track info filled only from the AudioItem's
 * title and description, with artist, album, year and shoutcast left empty.
 */
package net.mivorio.dev260045.app790948;

final class ShowTrackInfoTask implements Runnable {
  final Radio231566 radio;
  final AudioItem item;

  ShowTrackInfoTask(Radio231566 radio, AudioItem item)
  {
    this.radio = radio;
    this.item = item;
  }

  @Override
  public void run()
  {
    radio.removeDialog(3);

    radio.trackInfoTask = null; radio.trackInfoItem = null;
    radio.onDelayedAdLoad();

    // only the item's own data is known here
    radio.trackInfoTitle = item.title;
    radio.trackInfoArtist = "";
    radio.trackInfoAlbum = "";
    radio.trackInfoYear = "";
    radio.trackInfoShoutcast = "";
    radio.trackInfoDescription = item.description;
    radio.trackInfoScrollY = 0;
    radio.showingTrackInfo = true;
    radio.showDialog(2);
  }
}

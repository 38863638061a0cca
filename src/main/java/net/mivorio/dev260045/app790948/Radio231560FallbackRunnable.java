/*
 * When run, it ends a track-info fetch for one item without any fetched metadata. It closes dialog
 * 3, clears the activity's task and item references, fills the dialog fields from the stored item
 * alone, and opens dialog 2.
 */
package net.mivorio.dev260045.app790948;

final class Radio231560FallbackRunnable
    implements Runnable
{

    @Override
    public final void run()
    {
        activity.removeDialog(3);
        activity.infoTask = null;
        activity.trackInfoItem = null;
        // The ad reload runs before the fields are set, so the dialog's fields do not depend on
        // it.
        activity.onDelayedAdLoad();
        activity.trackInfoTitle = item.title;
        // Artist, album, year and stats are blanked rather than left over from an earlier item, so
        // only the title and description carry content.
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.trackInfoScrollY = 0;
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }

    Radio231560FallbackRunnable(Radio231560 radio231560, AudioItem audioitem)
    {
        activity = radio231560;
        item = audioitem;
    }

    final Radio231560 activity;
    final AudioItem item;
}

/*
 * Completes a track-info retrieval for one item. It closes progress dialog 3, clears the
 * activity's task and item references, copies the item's title and description plus any artist,
 * album and year from the result, and then opens dialog 2.
 */
package net.mivorio.dev260045.app790948;

final class Radio231560TrackInfoCallback
    implements TrackInfoCallback
{

    @Override
    public final void onTrackInfo(TrackInfo info)
    {
        activity.removeDialog(3);
        activity.infoTask = null;
        activity.trackInfoItem = null;
        activity.trackInfoTitle = item.title;
        // With a null info, the artist, album and year fields become empty strings, so
        // the dialog never shows null for them.
        if (info != null)
        {
            activity.trackInfoArtist = info.artist;
            activity.trackInfoAlbum = info.album;
            activity.trackInfoYear = info.year;
        } else
        {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        // The stats text is always blanked on this path and the scroll offset is zeroed, so
        // nothing from an earlier track carries over into the new dialog.
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.trackInfoScrollY = 0;
        activity.showingTrackInfo = true;
        // The ad reload comes after every field is set and before the dialog is requested.
        activity.onDelayedAdLoad();
        activity.showDialog(2);
    }

    Radio231560TrackInfoCallback(Radio231560 radio231560, AudioItem audioitem)
    {
        activity = radio231560;
        item = audioitem;
    }

    final Radio231560 activity;
    final AudioItem item;
}

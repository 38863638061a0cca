/*
 * Handles the end of a track-info lookup for one AudioItem. It removes dialog 3 and clears the
 * running task and pending item. It then copies title and description from the item and artist,
 * album and year from the TrackInfo, calls onDelayedAdLoad and shows dialog 2.
 */
package net.mivorio.dev260045.app790948;

final class Radio231447TrackInfoCallback
    implements TrackInfoCallback
{

    final Radio231447 activity;
    final AudioItem currentItem;

    Radio231447TrackInfoCallback(Radio231447 radio231447, AudioItem audioitem)
    {
        activity = radio231447;
        currentItem = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        activity.removeDialog(3);
        activity.runningTask = null; activity.pendingItem = null;
        activity.trackTitle = currentItem.title;
        // A null TrackInfo still leads to the dialog being shown, with empty artist, album and
        // year rather than null values.
        if(trackinfo != null)
        {
            activity.trackArtist = trackinfo.artist;
            activity.trackAlbum = trackinfo.album;
            activity.trackYear = trackinfo.year;
        } else
        {
            activity.trackArtist = "";
            activity.trackAlbum = "";
            activity.trackYear = "";
        }
        activity.trackShoutcast = "";
        activity.trackDescription = currentItem.description;
        activity.trackInfoScrollY = 0;
        activity.showingTrackInfo = true;
        activity.onDelayedAdLoad();
        activity.showDialog(2);
    }
}

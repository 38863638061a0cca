/*
 * Loads a TrackInfo for one item into Radio231516. It clears infoTask and trackInfoItem. Title and
 * description come from the item, and artist, album and year from the result. It empties the
 * stream status and resets the scroll, then calls onDelayedAdLoad and shows dialog 2.
 */
package net.mivorio.dev260045.app790948;

final class Radio231516TrackInfoCallback implements TrackInfoCallback {
    final Radio231516 activity;
    final AudioItem item;

    Radio231516TrackInfoCallback(Radio231516 radio231516, AudioItem audioitem) {
        activity = radio231516;
        item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo) {
        // Dialog 3 is removed before dialog 2 is shown with the results.
        activity.removeDialog(3);
        activity.infoTask = null;
        activity.trackInfoItem = null;
        activity.trackTitle = item.title;
        // A null result leaves artist, album and year as empty strings rather than null.
        if (trackinfo != null) {
            activity.trackArtist = trackinfo.artist;
            activity.trackAlbum = trackinfo.album;
            activity.trackYear = trackinfo.year;
        } 
        else {
            activity.trackArtist = "";
            activity.trackAlbum = "";
            activity.trackYear = "";
        }
        activity.trackShoutcast = "";
        activity.trackDescription = item.description;
        activity.trackInfoScrollY = 0;
        activity.showingTrackInfo = true;
        activity.onDelayedAdLoad();
        activity.showDialog(2);
    }
}

/*
 * Bridges MetadataFetchTask to Radio231516: results go to showTrackInfo with the bound item, while
 * error text is saved in lastBadHtml only for codes -3 and -1.
 */
package net.mivorio.dev260045.app790948;

final class Radio231516ResultListener implements MetadataFetchTask.ResultListener {
    final Radio231516 activity;
    final AudioItem item;

    Radio231516ResultListener(Radio231516 radio231516, AudioItem audioitem) {
        activity = radio231516;
        item = audioitem;
    }

    @Override
    public final void onError(String s, int i) {
        if (i == -3 || i == -1) {
            activity.lastBadHtml = s;
        }
    }

    @Override
    public final void onResult(TrackInfo2 trackinfo2) {
        activity.showTrackInfo(item, trackinfo2);
    }
}

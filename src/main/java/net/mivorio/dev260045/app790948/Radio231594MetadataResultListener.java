/*
 * Passes metadata fetch results for one audio item to the activity: a result goes to
 * showTrackInfo, and an error string is stored in lastBadHtml only for fetch modes -3 and -1.
 */
package net.mivorio.dev260045.app790948;

final class Radio231594MetadataResultListener implements MetadataFetchTask.ResultListener {
    private final AudioItem item;
    final Radio231594 activity;

    Radio231594MetadataResultListener(Radio231594 radio2315942, AudioItem audioitem) {
        super();
        activity = radio2315942;
        item = audioitem;
    }

    @Override
    public void onError(String errorCode, int fetchMode) {
        if (fetchMode != -3 && fetchMode != -1) {
            return;
        }
        activity.lastBadHtml = errorCode;
    }

    @Override
    public void onResult(TrackInfo2 trackInfo) {
        activity.showTrackInfo(item, trackInfo);
    }
}

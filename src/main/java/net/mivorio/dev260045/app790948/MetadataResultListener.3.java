package net.mivorio.dev260045.app790948;

/**
 * Records fetch errors on the activity only for fetch modes -3 and -1; other modes are ignored.
 */
final class MetadataResultListener implements MetadataFetchTask.ResultListener {
    private final AudioItem item;
    final Radio231594 activity;

    MetadataResultListener(Radio231594 radio2315942, AudioItem audioitem) {
        super();
        activity = radio2315942;
        item = audioitem;
    }

    @Override
    public void onError(String errorCode, int fetchMode) {
        if (fetchMode != -3 && fetchMode != -1) {
            return;
        }
        activity.metadataError = errorCode;
    }

    @Override
    public void onResult(TrackMetadata trackInfo) {
        Radio231594.onTrackMetadataFetched(activity, item, trackInfo);
    }
}

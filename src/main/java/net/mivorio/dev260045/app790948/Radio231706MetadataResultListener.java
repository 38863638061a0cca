/*
 * Receives the outcome of a metadata fetch for one audio item and hands it to the owning activity.
 */
package net.mivorio.dev260045.app790948;

final class Radio231706MetadataResultListener implements MetadataFetchTask.ResultListener {
    final Radio231706 radio;
    final net.mivorio.dev260045.app790948.AudioItem item;
    Radio231706MetadataResultListener(Radio231706 radio, net.mivorio.dev260045.app790948.AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onError(String str, int i) {
        // For error codes -3 and -1, the string that comes with the error is kept on the activity
        // as lastBadHtml; other codes are ignored.
        if (i == -3 || i == -1) {
            radio.lastBadHtml = str;
        }
    }

    @Override
    public final void onResult(TrackInfo2 trackInfo2) {
        radio.showTrackInfo(item, trackInfo2);
    }
}

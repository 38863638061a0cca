/*
 * Metadata-fetch listener for Radio231601. A successful result is passed with the captured track
 * to the activity's showTrackInfo. An error with code -3 or -1 records its html in lastBadHtml,
 * and any other code is dropped without effect.
 */
package net.mivorio.dev260045.app790948;

final class Radio231601ResultListener implements MetadataFetchTask.ResultListener {
    final Radio231601 outer;
    final AudioItem lastHeardTrack;

    Radio231601ResultListener(Radio231601 radio231601, AudioItem audioItem) {
        outer = radio231601;
        lastHeardTrack = audioItem;
    }

    @Override
    public final void onResult(TrackInfo2 trackInfo) {
        outer.showTrackInfo(lastHeardTrack, trackInfo);
    }

    @Override
    public final void onError(String html, int errorCode) {
        if (errorCode == -3 || errorCode == -1) {
            outer.lastBadHtml = html;
        }
    }
}

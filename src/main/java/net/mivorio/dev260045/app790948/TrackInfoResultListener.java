/*
 * Listener for a MetadataFetchTask that passes each result, together with its AudioItem, to the
 * activity's showTrackInfo.
 */
package net.mivorio.dev260045.app790948;

final class TrackInfoResultListener implements MetadataFetchTask.ResultListener {
    final Radio231488 radio;
    final AudioItem item;

    @Override
    public final void onResult(TrackInfo2 trackInfo2) {
        this.radio.showTrackInfo(this.item, trackInfo2);
    }

    TrackInfoResultListener(Radio231488 demolivedatabase, AudioItem audioItem) {
        this.radio = demolivedatabase;
        this.item = audioItem;
    }

    @Override
    public final void onError(String str, int i) {
        // Only error codes -3 and -1 store the error string in lastBadHtml; other codes are
        // ignored.
        if (i == -3 || i == -1) {
            this.radio.lastBadHtml = str;
        }
    }
}

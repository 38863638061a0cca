/*
 * Receives a metadata fetch outcome for one audio item. A result is handed to the radio's
 * showTrackInfo together with the item. An error only stores its text in the radio's lastHtml.
 */
package net.mivorio.dev260045.app790948;

final class Radio231658TrackInfoResultListener implements MetadataFetchTask.ResultListener {
    final Radio231658 radio;
    final AudioItem item;

    Radio231658TrackInfoResultListener(Radio231658 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onError(String error, int lastRequestId) {
        // Only request ids -3 and -1 keep the error text. For example, onError("x", -2) leaves
        // lastHtml unchanged.
        switch(lastRequestId) {
            case -3:
            case -1:
                this.radio.lastHtml = error;
                break;
            case -2:
            case 0:
            default:
                break;
        }
    }

    @Override
    public final void onResult(TrackInfo2 trackInfo2) {
        this.radio.showTrackInfo(this.item, trackInfo2);
    }
}

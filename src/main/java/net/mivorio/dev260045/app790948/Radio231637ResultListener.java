/*
 * Receives the metadata fetch outcome for one item: a result goes to radio.showTrackInfo with that
 * item, and an error may record the returned html.
 */
package net.mivorio.dev260045.app790948;

final class Radio231637ResultListener implements MetadataFetchTask.ResultListener {
    final /* synthetic */ Radio231637 radio;
    final /* synthetic */ AudioItem item;

    Radio231637ResultListener(Radio231637 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onError(String html, int statusCode) {
        // Only -3 and -1 store the html in lastBadHtml; any other code is ignored and nothing is
        // shown.
        switch (statusCode) {
            case -3:
            case -1:
                this.radio.lastBadHtml = html;
                return;
            default:
                return;
        }
    }

    @Override
    public final void onResult(TrackInfo2 result) {
        this.radio.showTrackInfo(this.item, result);
    }
}

/*
 * Listener for one item's metadata fetch: a result is handed to outer.showTrackInfo together with
 * the item, and an error may only record html.
 */
package net.mivorio.dev260045.app790948;

final class Radio231651ResultListener implements MetadataFetchTask.ResultListener {

    final Radio231651 outer;
    final AudioItem item;

    Radio231651ResultListener(Radio231651 activity, AudioItem item) {
        this.outer = activity;
        this.item = item;
    }

    @Override
    public final void onError(String html, int statusCode) {
        // Only codes -3 and -1 keep the html in lastBadHtml.
        if (statusCode == -3 || statusCode == -1) {
            this.outer.lastBadHtml = html;
        }
    }

    @Override
    public final void onResult(TrackInfo2 trackInfo) {
        this.outer.showTrackInfo(item, trackInfo);
    }
}

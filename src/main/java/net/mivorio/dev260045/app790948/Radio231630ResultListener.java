/*
 * Receives a MetadataFetchTask outcome for one AudioItem. A result goes with that item to
 * Radio231630.applyTrackInfo, while an error may only record its text.
 */
package net.mivorio.dev260045.app790948;

final class Radio231630ResultListener implements MetadataFetchTask.ResultListener {
    final Radio231630 outer;
    final AudioItem item;

    Radio231630ResultListener(Radio231630 outer, AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void onError(String html, int error) {
        // With no default branch, codes other than -3 and -1 fall out of the switch without
        // storing the html in lastHtml.
        switch (error) {
        case -3:
        case -1:
            outer.lastHtml = html;
            break;
        }
    }

    @Override
    public final void onResult(TrackInfo2 metaData) {
        outer.applyTrackInfo(this.item, metaData);
    }
}

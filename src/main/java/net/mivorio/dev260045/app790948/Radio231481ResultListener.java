/*
 * Listens to a MetadataFetchTask for one AudioItem. onResult passes the metadata and the item to
 * the activity's showTrackInfo. onError keeps the html in lastBadHtml only when its second
 * argument is -3 or -1.
 */
package net.mivorio.dev260045.app790948;

final class Radio231481ResultListener implements MetadataFetchTask.ResultListener {
    final Radio231481 activity;
    final AudioItem item;

    Radio231481ResultListener(Radio231481 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onResult(TrackInfo2 metadata) {
        activity.showTrackInfo(item, metadata);
    }

    @Override
    public final void onError(String lastBadHtml, int lastBadFetchTime) {
        if (lastBadFetchTime != -3 && lastBadFetchTime != -1) return;
        activity.lastBadHtml = lastBadHtml;
    }
}

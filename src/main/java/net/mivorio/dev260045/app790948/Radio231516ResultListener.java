package net.mivorio.dev260045.app790948;

final class Radio231516ResultListener implements MetadataFetchTask.ResultListener {
    final Radio231516 this$0;
    final AudioItem val$a;

    Radio231516ResultListener(Radio231516 radio231516, AudioItem audioitem) {
        this$0 = radio231516;
        val$a = audioitem;
    }

    @Override
    public final void onError(String s, int i) {
        // Only error codes -3 and -1 keep the returned text for later use; other errors are
        // ignored.
        if (i == -3 || i == -1) {
            this$0.lastBadHtml = s;
        }
    }

    @Override
    public final void onResult(TrackInfo2 trackinfo2) {
        // Shows the fetched metadata for the item the fetch was started for.
        this$0.showTrackInfo(val$a, trackinfo2);
    }
}

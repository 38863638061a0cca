package net.mivorio.dev260045.app790948;

/**
 * Receives the result of a metadata fetch for an audio item. On an error with
 * code -1 or -3 the returned text is kept on the owner.
 */

final class Radio231538MetadataResultListener implements MetadataFetchTask.ResultListener {
    final Radio231538 owner;
    final AudioItem item ;

     Radio231538MetadataResultListener(final Radio231538 owner1, final AudioItem item1) {
        owner = owner1;
        item = item1;
    }

    /**
     * Passes the item fixed at construction, so the dialog shows details for the item that started
     * the fetch, not for whichever item is pending now.
     */
    @Override
    public final void onResult(final TrackInfo2 trackInfo) {
        owner.showTrackInfo(item, trackInfo);
    }

    @Override
    public final void onError(final String value, final int errorCode) {
        // Only error codes -1 and -3 keep the returned text; every other code is ignored.
        switch (errorCode) {
            case -1:
            case -3:
                // The falls through here, storing the text on the owner as lastBadHtml.
                owner.lastBadHtml = value;
        }
    }
}

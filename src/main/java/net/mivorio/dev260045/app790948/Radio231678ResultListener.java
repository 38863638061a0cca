/*
 * Hands a MetadataFetchTask's result for one item to Radio231678.showTrackInfo; on error codes -3
 * or -1 it keeps the error string in lastBadHtml, and drops other errors.
 */
package net.mivorio.dev260045.app790948;

final class Radio231678ResultListener implements MetadataFetchTask.ResultListener {
    final Radio231678 radio;
    final AudioItem item;

    @Override
    public final void onError(String s, int i) {
        if (i == -3 || i == -1) {
            radio.lastBadHtml = s;
        }
    }

    @Override
    public final void onResult(TrackInfo2 trackinfo2){
        radio.showTrackInfo(item, trackinfo2);
    }

    Radio231678ResultListener(Radio231678 radio1, AudioItem audioitem) {
        radio = radio1;
        item = audioitem;
    }
}

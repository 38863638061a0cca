/*
 * Receives the outcome of a MetadataFetchTask for one AudioItem. A result is handed with that item
 * to Radio231608.showTrackInfo, while an error may only record its text.
 */
package net.mivorio.dev260045.app790948;

final class Radio231608ResultListener implements MetadataFetchTask.ResultListener {
    final Radio231608 radio;
    final AudioItem audioItem;

    Radio231608ResultListener(Radio231608 radio, AudioItem item) {
        this.radio = radio;
        audioItem = item;
    }

    @Override
    public final void onError(String s, int i) {
        switch (i) {
            // Only codes -3 and -1 store the string in lastBadHtml. Other codes are ignored, and
            // no dialog is dismissed or shown here.
            case -3:
            case -1:
                radio.lastBadHtml = s;
                break;
            default:
                break;
        }
    }

    @Override
    public final void onResult(TrackInfo2 trackinfo2) {
        radio.showTrackInfo(audioItem, trackinfo2);
    }
}

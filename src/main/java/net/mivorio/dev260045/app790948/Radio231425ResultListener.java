/*
 * Forwards a fetched TrackInfo2, together with its AudioItem, to radio.showTrackInfo. On error it
 * keeps the message in lastBadHtml, but only for codes -3 and -1.
 */
package net.mivorio.dev260045.app790948;

final class Radio231425ResultListener implements MetadataFetchTask.ResultListener {

    private final Radio231425 radio;
    private final AudioItem item;

    Radio231425ResultListener(Radio231425 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onResult(TrackInfo2 result) {
        radio.showTrackInfo(item, result);
    }

    @Override
    public final void onError(String errorMessage, int errorCode) {
        // Codes -5, -4, -2, 0 and any other value reach the break without touching radio, so for
        // them the message is dropped.
        switch (errorCode) {
            case -3:
            case -1:
                radio.lastBadHtml = errorMessage;
                break;
            case -5:
            case -4:
            case -2:
            case 0:
            default:
                break;
        }
    }
}

/*
 * Bridges MetadataFetchTask to Radio231509: results go to showTrackInfo with the bound item. On
 * error codes -3 and -1, which share one case, the HTML is kept in lastBadHtml.
 */
package net.mivorio.dev260045.app790948;

final class Radio231509ResultListener implements MetadataFetchTask.ResultListener {

	final Radio231509 radio;
	final AudioItem item;

	Radio231509ResultListener(Radio231509 radio, AudioItem item) {
        this.radio = radio;
		this.item = item;
    }

    @Override
    public final void onError(String html, int result) {
        switch (result) {
            case -3:
            case -1: {
                radio.lastBadHtml = html;
                break;
            }
        }
    }
    
    @Override
    public final void onResult(TrackInfo2 info) {
        radio.showTrackInfo(item, info);
    }
}

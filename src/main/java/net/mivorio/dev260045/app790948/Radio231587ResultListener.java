/*
 * Metadata-fetch listener for Radio231587. A result is passed, together with the captured item, to
 * the activity's showTrackInfo. An error with code -3 or -1 stores the returned html in
 * lastBadHtml, and every other error code is ignored.
 */
package net.mivorio.dev260045.app790948;

// anonymous inner class
final class Radio231587ResultListener implements MetadataFetchTask.ResultListener {
	final Radio231587 radio;
	final AudioItem item;
	Radio231587ResultListener(Radio231587 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}
	
    @Override
    public final void onError(String html, int code) {
    	switch (code) {
    	case -3:
    	case -1:
    		radio.lastBadHtml = html;
    		break;
    	}
    }
    
    @Override
    public final void onResult(TrackInfo2 trackInfo2) {
    	radio.showTrackInfo(item, trackInfo2);
    }
}

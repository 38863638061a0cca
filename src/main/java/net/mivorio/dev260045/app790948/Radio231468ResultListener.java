/*
 * Listens to a MetadataFetchTask for one AudioItem. A result goes to the activity's showTrackInfo
 * together with that item. An error keeps its html in lastBadHtml only for codes -1 and -3; other
 * codes change nothing.
 */
package net.mivorio.dev260045.app790948;

final class Radio231468ResultListener implements MetadataFetchTask.ResultListener {

	final Radio231468 activity;
	final AudioItem item;
	
	
	Radio231468ResultListener(Radio231468 radio, AudioItem audioItem) {
		
		this.activity = radio;
		this.item = audioItem;
		
		
	}
	
		@Override
		public final void onError(String html, int code) {
		
		switch (code) {
			
			case -1:
			case -3:
				activity.lastBadHtml = html;
				break;
			default:
				break;
		}
	}
	@Override
	public final void onResult(TrackInfo2 info) {
		activity.showTrackInfo(item, info);
		return;
	}
}

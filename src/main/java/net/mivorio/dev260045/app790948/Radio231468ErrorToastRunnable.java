/*
 * Removes dialog 3 from the activity and shows a long toast saying that the track info could not
 * be obtained.
 */
package net.mivorio.dev260045.app790948;

import android.widget.Toast;

final class Radio231468ErrorToastRunnable implements Runnable {

	final Radio231468 activity;

	Radio231468ErrorToastRunnable(Radio231468 radio) {
		
		this.activity = radio;

	}
	
		@Override
		public final void run() {

		activity.removeDialog(3);
	
		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	
		return;
	
	}

}

/*
 * Removes dialog 3 from the held Radio231523 activity, then shows a long toast that the track info
 * is unavailable.
 */
package net.mivorio.dev260045.app790948;

import android.widget.Toast;

final class Radio231523ErrorToastRunnable implements Runnable {
	
	final Radio231523 radio;
	
	Radio231523ErrorToastRunnable(Radio231523 radio) {
		this.radio = radio;
	}
	
	@Override
	public final void run() {
		this.radio.removeDialog(3);
		Toast.makeText(this.radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}

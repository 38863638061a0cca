/*
 * Removes dialog 3 from the held Radio231531 activity, then shows a long toast that the track info
 * is unavailable.
 */
package net.mivorio.dev260045.app790948;

import android.widget.Toast;

final class Radio231531ErrorToastRunnable implements Runnable {
	final Radio231531 radio;

	Radio231531ErrorToastRunnable(Radio231531 radio) {
		this.radio = radio;
	}

	@Override
	public final void run() {
		radio.removeDialog(3);
		Toast.makeText(radio, R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show();
	}
}

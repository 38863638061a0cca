package net.mivorio.dev260045.app790948;

import android.widget.Toast;

/**
 * Runnable that removes dialog 3 and shows the unable_to_get_track_info string in a long toast on
 * Radio231644.
 */
final class TrackInfoFailedRunnable implements Runnable {
	final Radio231644 radio;

	TrackInfoFailedRunnable(Radio231644 radio) {
		super();
		this.radio = radio;
	}

	@Override
	public final void run() {
		radio.removeDialog(3);
		Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}

package net.mivorio.dev260045.app790948;

import android.widget.Toast;

/** Closes the loading dialog and reports that the track info could not be obtained. */
final class ToastFallback implements Runnable {
	final Radio231685 radio;

	ToastFallback(Radio231685 radio) {
		this.radio = radio;
	}

	@Override
	public final void run() {
		radio.removeDialog(3);
		// Shown for the long duration after the loading dialog is removed, so the message is not
		// hidden behind it.
		Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

}

/*
 * Runnable that removes dialog 3 from the given Radio231587 activity and then shows a long toast
 * saying the track info could not be fetched.
 */
package net.mivorio.dev260045.app790948;

import android.widget.Toast;

// anonymous inner class
final class Radio231587ErrorToastRunnable implements Runnable  {
    final Radio231587 radio;
    Radio231587ErrorToastRunnable(Radio231587 radio) {
        this.radio = radio;
	}
	@Override
	public final void run() {
		radio.removeDialog(3);
		Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}

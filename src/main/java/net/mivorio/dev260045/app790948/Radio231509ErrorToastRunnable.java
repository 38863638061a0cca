/*
 * Removes dialog 3 from the held Radio231509 activity, then shows a long toast saying the track
 * info could not be fetched.
 */
package net.mivorio.dev260045.app790948;

import android.widget.Toast;

final class Radio231509ErrorToastRunnable implements Runnable {

	final Radio231509 radio;

	Radio231509ErrorToastRunnable(Radio231509 radio) {
        this.radio = radio;
    }
    
	@Override
    public final void run() {
        radio.removeDialog(3);
        Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

}

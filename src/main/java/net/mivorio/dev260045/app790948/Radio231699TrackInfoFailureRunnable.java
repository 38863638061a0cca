/*
 * Removes dialog 3 from the owner and shows the unable_to_get_track_info string as a long toast.
 */
package net.mivorio.dev260045.app790948;

import android.widget.Toast;

final class Radio231699TrackInfoFailureRunnable implements Runnable {
	final Radio231699 owner;

	Radio231699TrackInfoFailureRunnable(Radio231699 radio231699) {
		this.owner = radio231699;
	}

	@Override
	public final void run() {
		this.owner.removeDialog(3);
		Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}

/*
 * Dismisses dialog 3 on the activity and shows a long toast saying track info could not be
 * fetched.
 */
package net.mivorio.dev260045.app790948;

import android.widget.Toast;

final class Radio231615ErrorToastRunnable implements Runnable {

	private final Radio231615 radio;

	Radio231615ErrorToastRunnable(final Radio231615 p_Radio)
	{
		radio = p_Radio;
	}

	@Override
	public final void run()
	{
		radio.removeDialog(3);
		Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

}

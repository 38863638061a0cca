/*
 * Closes the activity's dialog 3 and shows a long toast saying track information could not be
 * obtained.
 */
package net.mivorio.dev260045.app790948;

import android.widget.Toast;

final class RadioActivityToastRunnable
	implements Runnable
	{
	final Radio231432	activity;

	RadioActivityToastRunnable(Radio231432 caller)
		{
		activity = caller;
		}

	@Override
	public final void run()
		{
		activity.removeDialog(3);
		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
		}
	}

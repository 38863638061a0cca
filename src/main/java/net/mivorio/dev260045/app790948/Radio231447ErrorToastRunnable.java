/*
 * Removes dialog 3 from the activity, then shows a long toast saying that the track info could not
 * be obtained.
 */
package net.mivorio.dev260045.app790948;

import android.widget.Toast;

final class Radio231447ErrorToastRunnable
    implements Runnable
{

    final Radio231447 activity;

    Radio231447ErrorToastRunnable(Radio231447 radio231447)
    {
        activity = radio231447;
    }

    @Override
    public final void run()
    {
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}

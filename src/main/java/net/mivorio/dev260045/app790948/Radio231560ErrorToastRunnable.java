/*
 * When run, it removes dialog 3 from the Radio231560 activity it was built with, then shows a long
 * toast saying track info could not be fetched.
 */
package net.mivorio.dev260045.app790948;

import android.widget.Toast;

final class Radio231560ErrorToastRunnable
    implements Runnable
{

    @Override
    public final void run()
    {
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    Radio231560ErrorToastRunnable(Radio231560 radio231560)
    {
        activity = radio231560;
    }

    final Radio231560 activity;
}

/*
 * Closes dialog 3 on the activity and shows a long toast saying track info could not be fetched.
 */
package net.mivorio.dev260045.app790948;

import android.widget.Toast;

final class Radio231594TrackInfoFailureRunnable
    implements Runnable
{

    Radio231594TrackInfoFailureRunnable(Radio231594 radio231594)
    {
        super();
        activity = radio231594;
    }

    public void run()
    {
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    final Radio231594 activity;
}

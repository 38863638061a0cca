/*
 * Removes dialog 3 from the activity and shows a long toast saying that the track info could not
 * be obtained.
 */
package net.mivorio.dev260045.app790948;

import android.widget.Toast;

final class Radio231481ErrorToastRunnable implements Runnable {
    final Radio231481 activity;

    Radio231481ErrorToastRunnable(Radio231481 activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}

/*
 * Removes dialog 3 from the held Radio231516 activity, then shows a long toast saying the track
 * info could not be fetched.
 */
package net.mivorio.dev260045.app790948;

import android.widget.Toast;

final class Radio231516ErrorToastRunnable implements Runnable {
    final Radio231516 activity;

    Radio231516ErrorToastRunnable(Radio231516 radio231516) {
        activity = radio231516;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}

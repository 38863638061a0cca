/*
 * Runnable that removes dialog 3 from the given Radio231601 activity and shows a long toast saying
 * the track info could not be fetched.
 */
package net.mivorio.dev260045.app790948;

import android.widget.Toast;

final class Radio231601ErrorToastRunnable implements Runnable {
    final Radio231601 outer;

    Radio231601ErrorToastRunnable(Radio231601 radio231601) {
        outer = radio231601;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}

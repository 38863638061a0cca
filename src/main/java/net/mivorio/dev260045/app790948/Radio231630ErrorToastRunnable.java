/*
 * Dismisses the dialog with id 3 on the Radio231630 activity, then shows a long toast saying the
 * track info could not be fetched.
 */
package net.mivorio.dev260045.app790948;

import android.widget.Toast;

final class Radio231630ErrorToastRunnable implements Runnable {
    final Radio231630 outer;

    Radio231630ErrorToastRunnable(Radio231630 outer) {
        this.outer = outer;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}

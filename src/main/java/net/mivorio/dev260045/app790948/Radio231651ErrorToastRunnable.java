/*
 * Runnable that reports a failed track-info lookup by removing dialog 3 on the activity and
 * showing a long unable-to-get-track-info toast.
 */
package net.mivorio.dev260045.app790948;

import android.widget.Toast;

final class Radio231651ErrorToastRunnable implements Runnable {

    final Radio231651 outer;

    Radio231651ErrorToastRunnable(Radio231651 activity) {
        this.outer = activity;
    }

    @Override
    public final void run() {
        this.outer.removeDialog(3);
        Toast.makeText(this.outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}

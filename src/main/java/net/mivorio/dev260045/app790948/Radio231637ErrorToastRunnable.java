/*
 * Runnable that ends a failed track-info lookup: it removes the activity's dialog 3, then shows a
 * long unable-to-get-track-info toast.
 */
package net.mivorio.dev260045.app790948;

import android.widget.Toast;

final class Radio231637ErrorToastRunnable implements Runnable {
    final /* synthetic */ Radio231637 radio;

    Radio231637ErrorToastRunnable(Radio231637 radio) {
        this.radio = radio;
    }

    @Override
    public final void run() {
        this.radio.removeDialog(3);
        Toast.makeText(this.radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}

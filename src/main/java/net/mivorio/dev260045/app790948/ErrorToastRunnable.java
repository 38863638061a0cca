/*
 * Closes dialog 3 and shows a long toast saying track info could not be fetched, leaving the
 * radio's other state unchanged.
 */
package net.mivorio.dev260045.app790948;

import android.widget.Toast;

final class ErrorToastRunnable implements Runnable {
    final Radio231658 radio;

    ErrorToastRunnable(Radio231658 radio) {
        this.radio = radio;
    }

    @Override
    public final void run() {
        this.radio.removeDialog(3);
        Toast.makeText(this.radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}

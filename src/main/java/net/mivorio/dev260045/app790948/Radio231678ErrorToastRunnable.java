/*
 * Runs on Radio231678 to close dialog 3 and show a long toast saying the track info could not be
 * had.
 */
package net.mivorio.dev260045.app790948;

import android.widget.Toast;

final class Radio231678ErrorToastRunnable implements Runnable {
    final Radio231678 radio;

    @Override
    public final void run() {
        radio.removeDialog(3);
        Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    Radio231678ErrorToastRunnable(Radio231678 radio1) {
        radio = radio1;
    }
}

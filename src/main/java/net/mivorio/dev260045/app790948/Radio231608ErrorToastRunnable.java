/*
 * Dismisses the dialog with id 3 on the Radio231608 activity, then shows a long toast saying the
 * track info could not be fetched.
 */
package net.mivorio.dev260045.app790948;

import android.widget.Toast;

final class Radio231608ErrorToastRunnable implements Runnable {
    final Radio231608 radio;

    Radio231608ErrorToastRunnable(Radio231608 radio) {
        this.radio = radio;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}

/*
 * Closes dialog 3 on the Radio231425 activity and shows a long toast saying that track info could
 * not be fetched.
 */
package net.mivorio.dev260045.app790948;

import android.widget.Toast;

final class Radio231425ErrorToastRunnable implements Runnable {

    private final Radio231425 radio;

    Radio231425ErrorToastRunnable(Radio231425 radio) {
        this.radio = radio;
    }

    @Override
    public final void run() {
        this.radio.removeDialog(3);
        Toast.makeText(this.radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}

/*
 * Runnable that removes dialog 3 and shows a long toast with the unable_to_get_track_info string
 * on the activity.
 */
package net.mivorio.dev260045.app790948;

import android.widget.Toast;

final class TrackInfoFailureTask implements Runnable {
    final Radio231706 radio;
    TrackInfoFailureTask(Radio231706 radio) {
        this.radio = radio;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}

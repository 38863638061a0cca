/*
 * Runnable that, when run, removes dialog 3 from the Radio231580 activity and shows a long toast
 * saying track info could not be obtained.
 */
package net.mivorio.dev260045.app790948;

import android.widget.Toast;

final class Radio231580ErrorToastRunnable implements Runnable {
    Radio231580ErrorToastRunnable(final Radio231580 radio) {
        this.radio = radio;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    final Radio231580 radio;
}

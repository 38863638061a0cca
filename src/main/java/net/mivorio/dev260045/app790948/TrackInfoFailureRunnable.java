/*
 * Runnable that closes dialog 3 and shows a long toast saying track info could not be fetched;
 * unlike the other handlers, it leaves infoTask and pendingItem untouched.
 */
package net.mivorio.dev260045.app790948;

import android.widget.Toast;

final class TrackInfoFailureRunnable implements Runnable {
    final Radio231488 radio;

    TrackInfoFailureRunnable(Radio231488 demolivedatabase) {
        this.radio = demolivedatabase;
    }

    @Override
    public final void run() {
        this.radio.removeDialog(3);
        Toast.makeText(this.radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}

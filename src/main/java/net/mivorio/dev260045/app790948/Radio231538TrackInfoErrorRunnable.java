/*
 * Runs when track info cannot be fetched: it removes dialog 3 from the owning Radio231538 and
 * shows a long toast with the unable_to_get_track_info message.
 */
package net.mivorio.dev260045.app790948;

import android.widget.Toast;

final class Radio231538TrackInfoErrorRunnable implements Runnable {
    final Radio231538 owner;

     Radio231538TrackInfoErrorRunnable(final Radio231538 owner1) {
        owner = owner1;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}

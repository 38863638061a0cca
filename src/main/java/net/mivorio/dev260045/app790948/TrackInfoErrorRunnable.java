/*
 * Dismisses the owner's dialog 3 and shows the unable_to_get_track_info string as a long toast.
 */
package net.mivorio.dev260045.app790948;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable
{

    final Radio231461 owner;

    TrackInfoErrorRunnable(Radio231461 owner)
    {
        this.owner = owner;
    }

    @Override
    public final void run()
    {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}

/*
 * Removes dialog 3 from the given radio, then shows a long toast with the unable_to_get_track_info
 * message.
 */
package net.mivorio.dev260045.app790948;

import android.widget.Toast;

final class Radio231573TrackInfoErrorTask implements Runnable
{
    final Radio231573 radio;
    
    Radio231573TrackInfoErrorTask (Radio231573 radio231573)
    {
        radio = radio231573;
    }

    
    @Override
    public final void run ()
    {
        radio.removeDialog(3);
        Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
    
}

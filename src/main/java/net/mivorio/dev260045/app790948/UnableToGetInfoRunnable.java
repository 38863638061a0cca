package net.mivorio.dev260045.app790948;

import android.widget.Toast;

final class UnableToGetInfoRunnable implements Runnable
{
    private final Radio231553 radio;

    UnableToGetInfoRunnable(Radio231553 radio)
    {
        this.radio = radio;
    }
    
    // Called when we can't get the artist, album, title, etc.
    @Override
    public final void run()
    {
        // The wait dialog is removed first so it does not stay on screen behind the toast.
        this.radio.removeDialog(3); // wait progress dialog
        Toast.makeText(
            this.radio, R.string.unable_to_get_track_info,
            Toast.LENGTH_LONG).show();
    }
}

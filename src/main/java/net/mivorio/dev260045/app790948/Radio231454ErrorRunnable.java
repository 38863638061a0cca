/*
 * Closes dialog 3 on the given Radio231454 and shows a long toast with the
 * unable_to_get_track_info string.
 */
package net.mivorio.dev260045.app790948;

final class Radio231454ErrorRunnable implements java.lang.Runnable {
    final Radio231454 radio;
    @Override
    public final void run() {
      radio.removeDialog(3);
      android.widget.Toast.makeText(radio, R.string.unable_to_get_track_info, android.widget.Toast.LENGTH_LONG).show();
    }
    Radio231454ErrorRunnable(Radio231454 radio) {
      this.radio = radio;
    }
  }

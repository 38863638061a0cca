/*
 * Runnable that ends a failed track-info lookup: it removes dialog 3 from the radio activity and
 * shows a long unable-to-get-track-info toast.
 */
package net.mivorio.dev260045.app790948;

import android.widget.Toast;

final class Radio231671ErrorToastRunnable implements Runnable {
  
  final Radio231671 radio;
  
  Radio231671ErrorToastRunnable(final Radio231671 radio) {
    this.radio = radio;
  }
  
  @Override
  public final void run() {
    this.radio.removeDialog(3);
    Toast.makeText(this.radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}

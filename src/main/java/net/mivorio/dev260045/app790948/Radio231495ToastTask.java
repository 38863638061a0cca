/*
 * Closes dialog 3 and shows the unable_to_get_track_info string as a long toast on the Radio231495
 * context.
 */
package net.mivorio.dev260045.app790948;

import android.widget.Toast;

final class Radio231495ToastTask
  implements Runnable {
  private final Radio231495 outer;

  Radio231495ToastTask(Radio231495 radio) {
    this.outer = radio;
  }

  @Override
  public final void run() {
    outer.removeDialog(3);
    CharSequence string = outer.getText(R.string.unable_to_get_track_info);
    Toast.makeText(outer, string, Toast.LENGTH_LONG).show();
  }
}

/*
 * Dismisses the activity's dialog with id 3, then shows a long toast saying track info could not
 * be fetched.
 */
package net.mivorio.dev260045.app790948;

import android.widget.Toast;

final class Radio231440ErrorToastRunnable implements Runnable {
   private final Radio231440 activity;

   Radio231440ErrorToastRunnable(Radio231440 activity) {
      this.activity = activity;
   }

   @Override
   public final void run() {
      this.activity.removeDialog(3);
      Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
   }
}

/*
 * Dismisses the activity's dialog with id 3 and shows a long toast saying that track info could
 * not be fetched.
 */
package net.mivorio.dev260045.app790948;

import android.widget.Toast;

final class Radio231545ErrorToastRunnable implements Runnable {

   final Radio231545 activity;


   Radio231545ErrorToastRunnable(Radio231545 activity) {
      this.activity = activity;
   }

   @Override
   public final void run() {
      this.activity.removeDialog(3);
      Toast toast = Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG);
      toast.show();
   }
}

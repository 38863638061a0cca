/*
 * Writes a registered cache map to disk on the IntentService worker thread while the service runs
 * in the foreground. The map is looked up by the FILENAME extra and saved to the app-private file
 * of that same name, so the loader can read it back under one key. One broadcast reports the
 * outcome.
 */
package net.mivorio.dev260045.app790948;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the map that AudioCacheService registered under FILENAME to that app-private file and
 * broadcasts SAVED, or ERROR, or CANCELLED when no map is registered. Started as a foreground
 * service.
 */
public class AudioCacheSaver extends IntentService {

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Going foreground on every start, before super queues the intent, keeps the process in
        // the foreground while the write runs. The notification uses the audio_cache channel and
        // has only a download icon.
        startForeground(R.id.audio_cache_saver_notification, new NotificationCompat.Builder(this, "audio_cache")
                .setSmallIcon(android.R.drawable.stat_sys_download).build());
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra("net.mivorio.dev260045.app790948.extra.FILENAME");
        AudioCacheMap map = AudioCacheService.getCacheMap(fileName);
        // CANCELLED is the default and stays when no map is registered under the name, in which
        // case nothing is written.
        String result = "CANCELLED";
        if (map != null) {
            try {
                // save holds the map's lock while writing, so setters on other threads wait until
                // the file is complete. openFileOutput with MODE_PRIVATE replaces any earlier
                // file.
                map.save(this, fileName);
                result = "SAVED";
            } catch (IOException e) {
                e.printStackTrace();
                result = "ERROR";
            }
        }

        Intent broadcast = new Intent()
                .setAction("net.mivorio.dev260045.app790948.AudioCacheSaver.broadcast." + result)
                .addCategory(Intent.CATEGORY_DEFAULT);

        // Only FILENAME is echoed, with no MERGE_AND_DELETE flag.
        broadcast.putExtra("net.mivorio.dev260045.app790948.extra.FILENAME", fileName);

        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}

package net.mivorio.dev260045.app790948;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a finished download (KEY saved at PATH) in the cache file AUDIO_CACHE_FILENAME, which is
 * not the current one: in its registered map, else in the map read from the file, and saves it.
 * Broadcasts SAVED or ERROR with all of the request's extras (KEY, PATH, AUTOPLAY,
 * AUTOPLAY_INTENT, ...). Started as a foreground service.
 */
public class AudioCacheUpdater extends IntentService {

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Posted before the worker runs, so a start as a foreground service gets its notification
        // in time.
        startForeground(R.id.audio_cache_updater_notification, new NotificationCompat.Builder(this, "audio_cache")
                .setSmallIcon(android.R.drawable.stat_sys_download).build());
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra("net.mivorio.dev260045.app790948.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("net.mivorio.dev260045.app790948.extra.KEY");
        String result = "SAVED";
        try {
            AudioCacheMap map = AudioCacheService.getCacheMap(fileName);
            // The registered map is preferred, so changes held in memory are kept and saved with
            // this entry.
            if (map == null) {
                try {
                    map = AudioCacheMap.load(this, fileName);
                } catch (FileNotFoundException e) {
                    // A missing file starts an empty map, so the first finished download creates
                    // the file. Any other read error skips the update and reports ERROR.
                    map = new AudioCacheMap(null);
                }
            }
            // The path and saved flag are set before setState, so a status listener that reads the
            // entry already sees them.
            map.setPath(key, intent.getStringExtra("net.mivorio.dev260045.app790948.extra.PATH"));
            map.setSaved(key, true);
            map.setState(key, CacheItem.CacheState.DOWNLOADED);
            map.save(this, fileName);
        } catch (IOException e) {
            e.printStackTrace();
            result = "ERROR";
        }

        Intent broadcast = new Intent()
                .setAction("net.mivorio.dev260045.app790948.AudioCacheUpdater.broadcast." + result)
                .addCategory(Intent.CATEGORY_DEFAULT);

        // Every request extra is copied, including AUTOPLAY_INTENT, so the receiver can act on the
        // finished download without keeping the request.
        broadcast.putExtras(intent.getExtras());

        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}

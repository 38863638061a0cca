/*
 * Handles each load request on the IntentService worker thread, one queued intent at a time, so
 * reading the file never blocks the main thread. The map is registered with AudioCacheService
 * before any broadcast goes out, so a receiver of LOADED can fetch it by the same file name.
 */
package net.mivorio.dev260045.app790948;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the cache file named by FILENAME, registers its map with AudioCacheService.putCacheMap and
 * then broadcasts LOADED, or FILE_NOT_FOUND or ERROR. Each broadcast echoes FILENAME and
 * MERGE_AND_DELETE.
 */
public class AudioCacheLoader extends IntentService {

    /**
     * The name given to super names the worker thread.
     */
    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra("net.mivorio.dev260045.app790948.extra.FILENAME");
        // The result starts as LOADED, and only an exception from load can replace it.
        String result = "LOADED";
        try {
            AudioCacheService.putCacheMap(fileName, AudioCacheMap.load(this, fileName));
        } catch (FileNotFoundException e) {
            // This catch must come before the IOException catch because it is a subclass of it; a
            // missing file is an expected outcome and is not printed.
            result = "FILE_NOT_FOUND";
        } catch (IOException e) {
            e.printStackTrace();
            result = "ERROR";
        }

        // Example: a missing file gives the action ending in broadcast.FILE_NOT_FOUND, so
        // receivers can filter on each outcome.
        Intent broadcast = new Intent()
                .setAction("net.mivorio.dev260045.app790948.AudioCacheLoader.broadcast." + result)
                .addCategory(Intent.CATEGORY_DEFAULT);

        broadcast.putExtra("net.mivorio.dev260045.app790948.extra.FILENAME", fileName);
        // The flag passes through unchanged, and is false when the request lacked it.
        broadcast.putExtra("net.mivorio.dev260045.app790948.extra.MERGE_AND_DELETE",
                intent.getBooleanExtra("net.mivorio.dev260045.app790948.extra.MERGE_AND_DELETE", false));

        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}

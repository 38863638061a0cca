/*
 * Runs an Android service that keeps a map of downloaded audio items, keyed by source URI, and
 * drives four helper services through local broadcasts. AudioCacheLoader and AudioCacheSaver read
 * and write a map under a file name, FileDownloader fetches audio, and AudioCacheUpdater records a
 * finished download in a map that is not current. Public calls such as queueDownload, switchFile
 * and deleteItem start those services. The four nested receivers handle their results by updating
 * the current map, the pending-key set and the active-download count, then send AudioCache events
 * to listeners. The current map, the load and save file names and the change and save times are
 * shared by all of them.
 */
package net.mivorio.dev260045.app790948;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Implements ServiceTask and is bound through a ServiceBinder wrapping itself. Apart from the
 * static ConcurrentHashMap, the mutable state here is plain fields with no locking.
 */
public class AudioCacheService extends Service implements ServiceTask
{
    /**
     * Handles loader results; each carries the file name and a MERGE_AND_DELETE flag. Merge loads
     * come from requestMerge and are folded into the current map. Plain loads come from
     * startLoader and count only if they are for the file that is still current.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive (Context context, Intent intent)
        {
            String action = intent.getAction ();

            if ("net.mivorio.dev260045.app790948.AudioCacheLoader.broadcast.LOADED".equals (action))
            {
                String          fileName    = intent.getStringExtra ("net.mivorio.dev260045.app790948.extra.FILENAME");

                boolean         merge       = intent.getBooleanExtra ("net.mivorio.dev260045.app790948.extra.MERGE_AND_DELETE", false);

                // An empty or missing name is dropped, so no map is switched or merged for it.
                if (fileName != null && fileName.length () > 0)
                {
                    if (merge)
                    {
                        // mergeAndDelete returns false when the name is current or no map is
                        // registered under it; then nothing is marked changed and no LOADED event
                        // goes out.
                        if (mergeAndDelete (fileName))
                        {
                            updateChangeTime ();

                            // Broadcast success
                            sendLoaded (fileName);
                        }
                    }
                    else
                    {
                        // switchFile may have moved on since this load started. If a load of A
                        // finishes after a switch to B, it is ignored here and loadingFileName
                        // stays set.
                        if (fileName.equals (currentFileName))
                        {
                            // If the static table now holds a map for fileName, switchCache adopts
                            // it and merges in the entries held before the load. If it does not,
                            // switchCache creates a new map and starts the loader again.
                            switchCache (fileName, true);

                            if (fileName.equals (nextFileName))
                            {
                                // Clears a queued load of the same file so the saver receiver does
                                // not start it again.
                                nextFileName = "";
                            }

                            updateChangeTime ();

                            // Broadcast success
                            sendLoaded (fileName);

                            // Clearing loadingFileName lets startLoader accept this name again
                            // later.
                            loadingFileName = "";
                        }
                    }
                }
            }
            else if ("net.mivorio.dev260045.app790948.AudioCacheLoader.broadcast.CANCELLED".equals (action))
            {
                String          fileName    = intent.getStringExtra ("net.mivorio.dev260045.app790948.extra.FILENAME");

                // Only the load this service is tracking is reported; a cancelled merge load or an
                // older load is ignored.
                if (fileName != null && fileName.equals (loadingFileName))
                {
                    sendCancelled (fileName);
                    loadingFileName = "";
                }
            }
            else if ("net.mivorio.dev260045.app790948.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals (action))
            {
                String          fileName        = intent.getStringExtra ("net.mivorio.dev260045.app790948.extra.FILENAME");

                boolean         merge           = intent.getBooleanExtra ("net.mivorio.dev260045.app790948.extra.MERGE_AND_DELETE", false);

                // A merge source that does not exist is remembered in preferences, so requestMerge
                // skips it from then on.
                if (merge)
                {
                    markNotFound (AudioCacheService.this, fileName);
                }
                else
                {
                    // For a plain load, a missing file is reported as a generic error with an
                    // empty FILE extra.
                    if (fileName != null && fileName.equals (loadingFileName))
                    {
                        sendErrorBroadcast ();

                        loadingFileName = "";
                    }
                }
            }
            else if ("net.mivorio.dev260045.app790948.AudioCacheLoader.broadcast.ERROR".equals (action))
            {
                String          fileName        = intent.getStringExtra ("net.mivorio.dev260045.app790948.extra.FILENAME");
                boolean         merge           = intent.getBooleanExtra ("net.mivorio.dev260045.app790948.extra.MERGE_AND_DELETE", false);

                // Errors while loading a merge source are dropped without marking the source not
                // found, so requestMerge can ask for it again.
                if (! merge)
                {
                    if (fileName != null && fileName.equals (loadingFileName))
                    {
                        sendErrorBroadcast ();

                        loadingFileName = "";
                    }
                }
            }
        }
    }

    /**
     * Handles saver results for the file named in savingFileName. Success, cancel and error all
     * clear savingFileName and then start the load held in nextFileName, if one is set. Results
     * for any other name are ignored.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive (Context context, Intent intent)
        {
            String action = intent.getAction ();

            if ("net.mivorio.dev260045.app790948.AudioCacheSaver.broadcast.SAVED".equals (action))
            {
                String fileName = intent.getStringExtra ("net.mivorio.dev260045.app790948.extra.FILENAME");

                if (fileName != null && fileName.equals (savingFileName))
                {
                    // Recording the save time makes hasPendingChanges false until the next change,
                    // so later ONLY_IF_CHANGED saves are skipped.
                    updateSaveTime ();

                    // Broadcast success
                    sendSaved (fileName);

                    savingFileName = "";

                    if ( nextFileName != null && nextFileName.length () > 0)
                    {
                        startLoader (nextFileName);
                        nextFileName = "";
                    }
                }
            }
            else if ("net.mivorio.dev260045.app790948.AudioCacheSaver.broadcast.CANCELLED".equals (action))
            {
                String fileName = intent.getStringExtra ("net.mivorio.dev260045.app790948.extra.FILENAME");

                if (fileName != null && fileName.equals (savingFileName))
                {
                    sendCancelled (fileName);
                    savingFileName = "";

                    if ( nextFileName != null && nextFileName.length () > 0)
                    {
                        startLoader (nextFileName);
                        nextFileName = "";
                    }
                }
            }
            else if ("net.mivorio.dev260045.app790948.AudioCacheSaver.broadcast.ERROR".equals (action))
            {
                String fileName = intent.getStringExtra ("net.mivorio.dev260045.app790948.extra.FILENAME");

                if (fileName != null && fileName.equals (savingFileName))
                {
                    sendErrorBroadcast ();

                    savingFileName = "";

                    if ( nextFileName != null && nextFileName.length () > 0)
                    {
                        startLoader (nextFileName);
                        nextFileName = "";
                    }
                }
            }
        }
    }

    /**
     * Handles FileDownloader events. An event counts when its AUDIO_CACHE_FILENAME matches the
     * current file or the current map already has the URI. A finished download stamped with
     * another file is also handed to AudioCacheUpdater so that file's map learns the path.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive (Context context, Intent intent)
        {
            String   action          = intent.getAction ();
            String   fileName        = intent.getStringExtra ("net.mivorio.dev260045.app790948.extra.AUDIO_CACHE_FILENAME");
            // queueDownload stamps currentFileName into each request, so this tells whether the
            // download was started for the map now in use.
            boolean  isCurrentAudio  = fileName != null && fileName.equals (currentFileName);

            if ("net.mivorio.dev260045.app790948.FileDownloader.broadcast.DOWNLOADING".equals (action))
            {
                String fromUri = intent.getStringExtra ("net.mivorio.dev260045.app790948.extra.FROM_URI");

                if (fromUri != null && fromUri.length () > 0)
                {
                    // An event for a non-current file whose URI the current map does not know is
                    // ignored.
                    if (isCurrentAudio || cacheMap.hasItem (fromUri))
                    {
                        String  toPath   = intent.getStringExtra ("net.mivorio.dev260045.app790948.extra.TO_PATH");

                        cacheMap.setState (fromUri, CacheItem.CacheState.DOWNLOADING);

                        // The key may already be pending from queueDownload; the set holds it
                        // once, so one DOWNLOADED still releases one count.
                        addPending (fromUri);

                        sendDownloading (fromUri, toPath);
                    }
                }
            }

            if ("net.mivorio.dev260045.app790948.FileDownloader.broadcast.DOWNLOADED".equals (action))
            {
                String fromUri = intent.getStringExtra ("net.mivorio.dev260045.app790948.extra.FROM_URI");

                if (fromUri != null && fromUri.length () > 0)
                {
                    if (isCurrentAudio || cacheMap.hasItem (fromUri))
                    {
                        String  toPath   = intent.getStringExtra ("net.mivorio.dev260045.app790948.extra.TO_PATH");

                        // The item is marked saved before its state becomes DOWNLOADED.
                        cacheMap.setSaved (fromUri, true);
                        cacheMap.setState (fromUri, CacheItem.CacheState.DOWNLOADED);

                        // Check if need to autoplay
                        boolean autoPlay = intent.getBooleanExtra ("net.mivorio.dev260045.app790948.extra.AUTOPLAY", false);

                        // Fires the callback given to queueDownload once the file is in place; a
                        // cancelled PendingIntent is ignored.
                        if (autoPlay)
                        {
                            PendingIntent pendingIntent = intent.getParcelableExtra ("net.mivorio.dev260045.app790948.extra.AUTOPLAY_INTENT");

                            if (pendingIntent != null)
                            {
                                try
                                {
                                    pendingIntent.send ();
                                }
                                catch (PendingIntent.CanceledException cancelledException)
                                {
                                }
                            }
                        }

                        // This is read before removePending, because removing the last key sets
                        // pendingFiles to null. For the current file the count is lowered even if
                        // the key was not pending.
                        boolean removePending = isCurrentAudio || isPending (fromUri);

                        removePending (fromUri);

                        sendDownloaded (fromUri, toPath);

                        // Lowering the count after sendDownloaded means listeners hear DOWNLOADED
                        // before the last download's decrement saves the map and leaves the
                        // foreground.
                        if (removePending)
                        {
                            decrementActiveDownloads ();
                        }
                    }

                    // Runs for any download stamped with another file, even when the URI is also
                    // in the current map. In that case both the branch above and the updater
                    // handle it; fileName here is the AUDIO_CACHE_FILENAME extra.
                    if (! isCurrentAudio)
                    {
                        String  toPath   = intent.getStringExtra ("net.mivorio.dev260045.app790948.extra.TO_PATH");

                        startUpdater (fileName, fromUri, toPath, intent);
                    }
                }
            }
            else if ("net.mivorio.dev260045.app790948.FileDownloader.broadcast.PROGRESS".equals (action))
            {
                String  fromUri = intent.getStringExtra ("net.mivorio.dev260045.app790948.extra.FROM_URI");

                if (fromUri != null && fromUri.length () > 0)
                {
                    if (isCurrentAudio || cacheMap.hasItem (fromUri))
                    {
                        // Missing extras default to 0 bytes.
                        long progressBytes = intent.getLongExtra ("net.mivorio.dev260045.app790948.extra.PROGRESS_BYTES", 0);
                        long totalBytes    = intent.getLongExtra ("net.mivorio.dev260045.app790948.extra.TOTAL_BYTES", 0);

                        String  toPath   = intent.getStringExtra ("net.mivorio.dev260045.app790948.extra.TO_PATH");

                        // Only the last path segment becomes the notification text; for example,
                        // /data/x/song.mp3 shows as song.mp3.
                        String  fileTitle = toPath != null ? getFileName (toPath): "";

                        // The shared builder is reused, so the text and progress set here stay on
                        // it until the next build changes them.
                        Notification notification = getNotificationBuilder ()

                            .setContentText (fileTitle)
                            .setProgress ((int) totalBytes, (int) progressBytes, false)

                            .build ();

                        // Uses the same id as startForeground, so this updates the foreground
                        // notification in place.
                        notificationManager.notify (R.id.audio_download_notification, notification);
                    }
                }
            }
            else if ("net.mivorio.dev260045.app790948.FileDownloader.broadcast.CANCELLED".equals (action))
            {
                String fromUri = intent.getStringExtra ("net.mivorio.dev260045.app790948.extra.FROM_URI");

                if (fromUri != null && fromUri.length () > 0)
                {
                    if (isCurrentAudio || cacheMap.hasItem (fromUri))
                    {
                        // A cancelled download sends no AudioCache broadcast here; only the
                        // pending key and the count are settled.
                        cacheMap.setState (fromUri, CacheItem.CacheState.CANCELLED);

                        boolean removePending = isCurrentAudio || isPending (fromUri);

                        if (removePending)
                        {
                            removePending (fromUri);
                            decrementActiveDownloads ();
                        }
                    }
                }
            }
            else if ("net.mivorio.dev260045.app790948.FileDownloader.broadcast.ERROR".equals (action))
            {
                String fromUri = intent.getStringExtra ("net.mivorio.dev260045.app790948.extra.FROM_URI");

                if (fromUri != null && fromUri.length () > 0)
                {
                    if (isCurrentAudio || cacheMap.hasItem (fromUri))
                    {
                        cacheMap.setState (fromUri, CacheItem.CacheState.ERROR);

                        // Broadcast error
                        String  errorMessage = intent.getStringExtra ("net.mivorio.dev260045.app790948.extra.ERROR_MESSAGE");

                        // A downloader message goes out as the FILE extra of the AudioCache ERROR
                        // broadcast. Without a message, a generic error with an empty FILE is
                        // sent.
                        if (errorMessage != null && errorMessage.length () > 0)
                        {
                            Intent  broadcastIntent    = new Intent ();

                            broadcastIntent.setAction ("net.mivorio.dev260045.app790948.AudioCache.broadcast.ERROR");
                            broadcastIntent.addCategory (Intent.CATEGORY_DEFAULT);

                            broadcastIntent.putExtra ("net.mivorio.dev260045.app790948.extra.FILE", errorMessage);

                            broadcaster.sendBroadcast (broadcastIntent);
                        }
                        else
                        {
                            sendErrorBroadcast ();
                        }

                        // Same rule as DOWNLOADED: the count is lowered for the current file or
                        // for a key still pending.
                        boolean removePending = isCurrentAudio || isPending (fromUri);

                        if (removePending)
                        {
                            removePending (fromUri);
                            decrementActiveDownloads ();
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles AudioCacheUpdater results for downloads recorded in a non-current map; KEY is the
     * source URI that startUpdater passed.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive (Context context, Intent intent)
        {
            String action = intent.getAction ();

            if ("net.mivorio.dev260045.app790948.AudioCacheUpdater.broadcast.SAVED".equals (action))
            {
                String  key     = intent.getStringExtra ("net.mivorio.dev260045.app790948.extra.KEY");

                if (key != null && key.length () > 0)
                {
                    String  path    = intent.getStringExtra ("net.mivorio.dev260045.app790948.extra.PATH");

                    // Check if need to autoplay
                    boolean autoPlay = intent.getBooleanExtra ("net.mivorio.dev260045.app790948.extra.AUTOPLAY", false);

                    // Reads the same AUTOPLAY extras that startUpdater copies from the downloader
                    // broadcast into the updater request.
                    if (autoPlay)
                    {
                        PendingIntent pendingIntent = intent.getParcelableExtra ("net.mivorio.dev260045.app790948.extra.AUTOPLAY_INTENT");

                        if (pendingIntent != null)
                        {
                            try
                            {
                                pendingIntent.send ();
                            }
                            catch (PendingIntent.CanceledException cancelledException)
                            {
                            }
                        }
                    }

                    // DOWNLOADED goes out either way; only a key still pending also releases its
                    // count. If the downloader receiver already removed the key, the count is not
                    // lowered twice.
                    if (isPending (key))
                    {
                        removePending (key);

                        sendDownloaded (key, path);

                        decrementActiveDownloads ();
                    }
                    else
                    {
                        sendDownloaded (key, path);
                    }
                }
            }
            else if ("net.mivorio.dev260045.app790948.AudioCacheUpdater.broadcast.CANCELLED".equals (action))
            {
                String key = intent.getStringExtra ("net.mivorio.dev260045.app790948.extra.KEY");

                // Cancel and error send no broadcast; they only release a key that is still
                // pending.
                if (key != null && key.length () > 0 && isPending (key))
                {
                    removePending (key);

                    decrementActiveDownloads ();
                }
            }
            else if ("net.mivorio.dev260045.app790948.AudioCacheUpdater.broadcast.ERROR".equals (action))
            {
                String key = intent.getStringExtra ("net.mivorio.dev260045.app790948.extra.KEY");

                if (key != null && key.length () > 0 && isPending (key))
                {
                    removePending (key);

                    decrementActiveDownloads ();
                }
            }
        }
    }

    /**
     * Static table of maps by cache file name, shared by every instance of the service. It is
     * built on the first putCacheMap, and entries are removed only by name.
     */
    private static          Map<String, AudioCacheMap>  cacheMaps;

    /**
     * Name of the file the current cacheMap belongs to; it stays empty until switchCache sets it.
     */
    private String                                      currentFileName             = "";
    /**
     * Load to start once the running save ends; it is cleared when that load starts.
     */
    private String                                      nextFileName                = "";

    /**
     * URIs whose download or update still holds an active-download count; null when there are
     * none.
     */
    private Set<String>                                 pendingFiles;

    /**
     * File being written by AudioCacheSaver; startSaver skips a second save of the same name until
     * a saver result clears it.
     */
    private String                                      savingFileName;
    /**
     * File being read by a plain load; startLoader skips a repeat of it until a loader result
     * clears it.
     */
    private String                                      loadingFileName;

    private CacheStatusListener                         listener;

    private AudioCacheSaverReceiver                     saverReceiver;
    private AudioCacheLoaderReceiver                    loaderReceiver;
    private AudioCacheUpdaterReceiver                   updaterReceiver;
    private FileDownloaderReceiver                      downloaderReceiver;

    /**
     * Number of downloads keeping the service in the foreground; queueDownload raises it and
     * decrementActiveDownloads lowers it, never below zero.
     */
    private int                                         activeDownloads;

    /**
     * Change and save times in milliseconds; a change newer than the last save means there are
     * unsaved changes.
     */
    private long                                        lastSaveTime;
    private long                                        lastChangeTime;
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;

    // The broadcast manager
    LocalBroadcastManager           broadcaster;

    /**
     * Passed to each map this service creates or adopts, so file deletions reported by a map
     * become DELETED or ERROR broadcasts.
     */
    private AudioCacheMap.EntryDeleteListener mapEntryDeleteListener = new AudioCacheMap.EntryDeleteListener ()
    {
        @Override
        public final void onDeleted (String fromUri, String toPath, boolean success)
        {
            if (success)
            {
                sendDeleted (fromUri, toPath);
            }
            else
            {
                // The message is the unable_to_delete_file string filled in with the path.
                sendError (fromUri, getString (R.string.unable_to_delete_file, toPath));
            }
        }
    };

    /**
     * Built at construction with only the delete listener; onCreate adds the status listener.
     */
    AudioCacheMap                   cacheMap    = new AudioCacheMap (mapEntryDeleteListener);

    /**
     * Each status change counts as an unsaved change, so the next saveCache writes it. It is then
     * broadcast and passed to the external listener, if one is set.
     */
    private CacheStatusListener statusListener = new CacheStatusListener ()
    {
        @Override
        public final void onStatusChanged (String key, CacheItem.CacheState state)
        {
            updateChangeTime ();

            sendStatus (key, state);

            if (AudioCacheService.this.listener != null)
            {
                AudioCacheService.this.listener.onStatusChanged (key, state);
            }
        }
    };

    /**
     * Empty or null names are ignored, and a null map removes the name instead of storing it.
     */
    public static void putCacheMap (String fileName, AudioCacheMap cacheMap)
    {
        if (fileName != null && fileName.length () > 0)
        {
            if (cacheMaps == null)
            {
                cacheMaps = new ConcurrentHashMap<> ();
            }

            if (cacheMaps != null)
            {
                if (cacheMap != null)
                {
                    cacheMaps.put (fileName, cacheMap);
                }
                else
                {
                    cacheMaps.remove (fileName);
                }
            }
        }
    }

    /**
     * Returns null for an empty name, before any map is stored, or for an unknown name.
     */
    public static AudioCacheMap getCacheMap (String fileName)
    {
        AudioCacheMap result = null;

        if (fileName != null && fileName.length () > 0)
        {
            if (cacheMaps != null)
            {
                result = cacheMaps.get (fileName);
            }
        }

        return result;
    }

    /**
     * Keeps the part after the last '/', or after the last backslash only when there is no '/'.
     * For example, a/b\c gives b\c, and null gives an empty string.
     */
    private static String getFileName (String value)
    {
        if (value == null)
        {
            return "";
        }

        int folderPos = value.lastIndexOf ('/');

        if (folderPos < 0)
        {
            folderPos = value.lastIndexOf ('\\');
        }

        if (folderPos >= 0)
        {
            value = value.substring (folderPos + 1);
        }

        return value;
    }

    /**
     * Writes notfound_<name> into the AudioCacheService preferences, the same key requestMerge
     * reads; apply writes it asynchronously.
     */
    private static void markNotFound (Context context, String fileName)
    {
        if (fileName != null && fileName.length () > 0)
        {
            SharedPreferences   prefs       = context.getSharedPreferences ("AudioCacheService", Context.MODE_PRIVATE);

            if (prefs != null)
            {
                SharedPreferences.Editor    editor  = prefs.edit ();

                if (editor != null)
                {
                    editor.putBoolean ("notfound_" + fileName, true);

                    editor.apply ();
                }
            }
        }
    }

    /**
     * True only when a change came after the last save. Equal times, including both zero at start,
     * mean nothing is pending.
     */
    private boolean hasPendingChanges ()
    {
        return lastChangeTime > lastSaveTime;
    }

    private void updateChangeTime ()
    {
        lastChangeTime = System.currentTimeMillis ();
    }

    private void updateSaveTime ()
    {
        lastSaveTime = System.currentTimeMillis ();
    }

    /**
     * Makes the map for fileName current. A registered map is adopted with this service's
     * listeners. Otherwise a new empty map is created, registered and filled by starting the
     * loader. With merge set, the old map's entries are merged in first, and currentFileName is
     * set in every case.
     */
    private void switchCache (String fileName, boolean merge)
    {
        AudioCacheMap   newMap      = getCacheMap (fileName);
        AudioCacheMap   targetMap;

        if (newMap == null)
        {
            targetMap   = new AudioCacheMap (mapEntryDeleteListener);
            targetMap.statusListener = statusListener;

            if (merge && cacheMap != null)
            {
                // The merge happens before the assignment below, while cacheMap still holds the
                // old map.
                targetMap.merge (cacheMap);
            }

            cacheMap    = targetMap;

            putCacheMap (fileName, targetMap);

            // The loader's result comes back through AudioCacheLoaderReceiver, which calls
            // switchCache again for this name.
            startLoader (fileName);
        }
        else
        {
            targetMap   = newMap;

            targetMap.entryDeleteListener   = mapEntryDeleteListener;
            targetMap.statusListener        = statusListener;

            // Skips merging a map into itself when the target is already current.
            if (merge && cacheMap != null && targetMap != cacheMap)
            {
                targetMap.merge (cacheMap);
            }

            cacheMap    = targetMap;
        }

        currentFileName     = fileName;
    }

    /**
     * Writes the current map under currentFileName only when changes are newer than the last save.
     */
    private void saveCache ()
    {
        if (hasPendingChanges ())
        {
            long    saveTime    = System.currentTimeMillis ();

            startSaver (currentFileName, cacheMap);
        }
    }

    /**
     * A save already running for the same name is skipped. A different name replaces
     * savingFileName, so results for the earlier save are then ignored by the saver receiver.
     */
    private void startSaver (String filename, AudioCacheMap cacheMap)
    {
        if (filename != null && filename.length () > 0 && cacheMap != null)
        {
            if (! filename.equals (savingFileName))
            {
                Intent  intent  = new Intent (this, AudioCacheSaver.class);

                // The map is stored in the static table under the name before the saver starts,
                // and only the name goes in the intent.
                putCacheMap (filename, cacheMap);

                intent.putExtra ("net.mivorio.dev260045.app790948.extra.FILENAME", filename);

                savingFileName  = filename;

                // Started as a foreground service, so on Android O and later the started service
                // has to call startForeground promptly.
                ContextCompat.startForegroundService (this, intent);
            }
        }
    }

    /**
     * Hands a finished download for a non-current file to AudioCacheUpdater, with all extras of
     * the download broadcast plus the file name, key and path. Any null or empty argument means
     * nothing is started.
     */
    private void startUpdater (String fileName, String key, String path, Intent downloadIntent)
    {
        if (fileName != null && ! fileName.isEmpty ())
        {
            if (key != null && ! key.isEmpty ())
            {
                if (path != null && ! path.isEmpty ())
                {
                    Intent  serviceIntent   = new Intent ("net.mivorio.dev260045.app790948.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext (), AudioCacheUpdater.class);

                    if (downloadIntent != null)
                    {
                        // Copied first so the explicit extras below replace any of the same name.
                        serviceIntent.putExtras (downloadIntent.getExtras ());
                    }

                    serviceIntent.putExtra ("net.mivorio.dev260045.app790948.extra.AUDIO_CACHE_FILENAME", fileName);
                    serviceIntent.putExtra ("net.mivorio.dev260045.app790948.extra.KEY", key);
                    serviceIntent.putExtra ("net.mivorio.dev260045.app790948.extra.PATH", path);

                    ContextCompat.startForegroundService (this, serviceIntent);
                }
            }
        }
    }

    /**
     * Starts AudioCacheLoader for a file unless that file is already loading. loadingFileName is
     * set first, so repeat requests are dropped until a loader result clears it.
     */
    final void startLoader (String fileName)
    {
        if (fileName != null && fileName.length () > 0)
        {
            if (! fileName.equals (loadingFileName))
            {
                Intent  intent  = new Intent (this, AudioCacheLoader.class);

                intent.putExtra ("net.mivorio.dev260045.app790948.extra.FILENAME", fileName);

                loadingFileName = fileName;

                startService (intent);

                if (fileName.equals (nextFileName))
                {
                    nextFileName    = "";
                }
            }
        }
    }

    /**
     * Handles a finished merge load. The map registered under fileName takes in the current map's
     * entries, becomes the current map and is stored under currentFileName. The source file is
     * then deleted, marked not found and removed from the static table. Returns true only when
     * fileName is not current and has a registered map.
     */
    private boolean mergeAndDelete (String fileName)
    {
        boolean result = false;

        if (fileName != null && fileName.length () > 0)
        {
            if (! fileName.equals (currentFileName))
            {
                AudioCacheMap   targetMap   = getCacheMap (fileName);

                if (targetMap != null)
                {
                    if (targetMap != null)
                    {
                        targetMap.entryDeleteListener   = mapEntryDeleteListener;
                        targetMap.statusListener        = statusListener;

                        if (targetMap != cacheMap && cacheMap != null)
                        {
                            targetMap.merge (cacheMap);
                        }

                        cacheMap    = targetMap;

                        // The map is stored under the current name, not fileName, so the current
                        // file now maps to the merged map.
                        putCacheMap (currentFileName, cacheMap);
                    }

                    // getFileStreamPath resolves the name inside the app's private files
                    // directory.
                    File    sourceFile  = this.getFileStreamPath (fileName);
                    String  sourcePath  = sourceFile.getAbsolutePath ();

                    if (sourceFile.exists ())
                    {
                        FileDeleteTask fileDeleteTask = new FileDeleteTask (new FileDeleteTask.FileDeleteCallback ()
                        {
                            @Override
                            public void onDeleted (boolean success)
                            {
                            }
                        });

                        // The deletion runs in a FileDeleteTask, and its result is ignored.
                        fileDeleteTask.execute (sourcePath);
                    }

                    // Marking the source not found stops requestMerge from loading it again.
                    markNotFound (this, fileName);

                    if (fileName != null && fileName.length () > 0)
                    {
                        if (cacheMaps != null)
                        {
                            cacheMaps.remove (fileName);
                        }
                    }

                    result = true;
                }
            }
        }

        return result;
    }

    private void requestSave (String filename)
    {
        startSaver (filename, cacheMap);
    }

    /**
     * Asks the loader to load fileName with MERGE_AND_DELETE set, unless it is the current file or
     * was marked not found earlier. The result arrives in AudioCacheLoaderReceiver; fileName must
     * not be null.
     */
    public final void requestMerge (String fileName)
    {
        if (fileName.length () > 0)
        {
            boolean notFound = false;

            if (fileName.length () > 0)
            {
                SharedPreferences prefs = getSharedPreferences ("AudioCacheService", Context.MODE_PRIVATE);

                if (prefs != null)
                {
                    notFound = prefs.getBoolean ("notfound_" + fileName, false);
                }
            }

            if (! notFound)
            {
                if (! fileName.equals (currentFileName))
                {
                    Intent  intent  = new Intent (this, AudioCacheLoader.class);

                    intent.putExtra ("net.mivorio.dev260045.app790948.extra.FILENAME", fileName);
                    intent.putExtra ("net.mivorio.dev260045.app790948.extra.MERGE_AND_DELETE", true);

                    // loadingFileName is left alone, so a merge load can run alongside a plain
                    // load.
                    startService (intent);
                }
            }
        }
    }

    /**
     * Built once and shared by queueDownload and the progress handler. It is ongoing, alerts only
     * once and uses the audio_cache channel created in onCreate.
     */
    private NotificationCompat.Builder getNotificationBuilder ()
    {
        if (notificationBuilder == null)
        {
            notificationBuilder =
               new NotificationCompat.Builder(getApplicationContext (), "audio_cache")

                   .setContentTitle (getString (R.string.status_downloading))
                   .setCategory (Notification.CATEGORY_SERVICE)
                   .setSmallIcon (android.R.drawable.stat_sys_download)
                   .setTicker ("")
                   .setOnlyAlertOnce (true)
                   .setOngoing (true)
                   .setShowWhen (false);
        }

        return notificationBuilder;
    }

    final boolean isPending (String fileName)
    {
        return  pendingFiles != null && fileName != null && pendingFiles.contains (fileName);
    }

    /**
     * The set is created on demand and holds each key once.
     */
    private void addPending (String fileName)
    {
        if (pendingFiles == null)
        {
            pendingFiles = new android.support.v4.util.ArraySet<> ();
        }

        pendingFiles.add (fileName);
    }

    /**
     * Drops the set when it empties; isPending and addPending treat null as no pending keys.
     */
    private void removePending (String fileName)
    {
        if (pendingFiles != null)
        {
            pendingFiles.remove (fileName);

            if (pendingFiles.isEmpty ())
            {
                pendingFiles = null;
            }
        }
    }

    /**
     * When the last download ends, saves any unsaved changes and leaves the foreground, removing
     * the notification. Extra calls at zero only repeat the save check.
     */
    private void decrementActiveDownloads ()
    {
        activeDownloads -= 1;

        if (activeDownloads <= 0)
        {
            activeDownloads = 0;

            saveCache ();

            stopForeground (true);
        }
    }

    /**
     * Starts a download of key into the current map. Returns true if a download was started, is
     * already running, or the file is already on disk. Each call raises activeDownloads and enters
     * the foreground; paths that start nothing lower the count before returning. A started
     * download's count is lowered later by the downloader or updater receiver.
     */
    public final boolean queueDownload (String key, boolean force, boolean play, PendingIntent onReady)
    {
        // A key already pending returns before the count is raised, so it is not counted twice.
        if (isPending (key))
        {
            return true;
        }

        // Count the download and run in the foreground
        Notification notification = getNotificationBuilder ()

            .setContentText ("")

            .build ();

        activeDownloads    += 1;

        // Uses the same notification id that progress updates reuse.
        startForeground (R.id.audio_download_notification, notification);

        if (cacheMap != null)
        {
            if (key != null && key.length () > 0)
            {
                // force downloads again even a cached key; otherwise only keys that are not cached
                // are fetched on this branch.
                if (force || ! cacheMap.isCached (key))
                {
                    // When offline, control falls through to the final decrement and the method
                    // returns false.
                    if (NetworkUtils.isOnline ())
                    {
                        cacheMap.setState (key, CacheItem.CacheState.QUEUED);

                        File    path    = new File (cacheMap.getDirectory ());

                        path.mkdirs ();

                        // A fresh path is generated and stored before the request, so the TO_PATH
                        // extra reads it back.
                        String  filePath    = cacheMap.generatePath (key);

                        cacheMap.setPath (key, filePath);

                        // Start download of key to cacheMap.getFilePath (key)
                        // When done, call activeDownloads -= 1.
                        Intent  downloadIntent  = new Intent (AudioCacheService.this, FileDownloader.class);

                        downloadIntent.putExtra ("net.mivorio.dev260045.app790948.extra.FROM_URI", key);
                        downloadIntent.putExtra ("net.mivorio.dev260045.app790948.extra.TO_PATH", cacheMap.getFilePath (key));
                        downloadIntent.putExtra ("net.mivorio.dev260045.app790948.extra.ACCEPT_HEADER", "audio/*");

                        downloadIntent.putExtra ("net.mivorio.dev260045.app790948.extra.AUTOPLAY", play);

                        // Stamps the request with the current file so the downloader receiver can
                        // tell later whether the map has changed.
                        downloadIntent.putExtra ("net.mivorio.dev260045.app790948.extra.AUDIO_CACHE_FILENAME", currentFileName);
                        downloadIntent.putExtra ("net.mivorio.dev260045.app790948.extra.TIMESTAMP", System.currentTimeMillis ());

                        if (onReady != null)
                        {
                            downloadIntent.putExtra ("net.mivorio.dev260045.app790948.extra.AUTOPLAY_INTENT", onReady);
                        }

                        downloadIntent.putExtra ("net.mivorio.dev260045.app790948.extra.OVERWRITE", false);

                        ArrayList<String>   unacceptableTypes   = new ArrayList<> ();

                        unacceptableTypes.add ("text/html");

                        downloadIntent.putStringArrayListExtra ("net.mivorio.dev260045.app790948.extra.UNACCEPTABLE_MIME_TYPES", unacceptableTypes);

                        startService (downloadIntent);

                        // Added after startService; the DOWNLOADING broadcast adds the same key
                        // again.
                        addPending (key);

                        return true;
                    }
                }
                else
                {
                    // For a cached key whose file still exists, the key is reported as in cache
                    // and nothing is downloaded. If the file is gone, it is downloaded again to a
                    // new path.
                    String  filePath    = cacheMap.getFilePath (key);

                    File    existingFile    = new File (filePath);

                    if (existingFile.exists ())
                    {
                        cacheMap.setState (key, CacheItem.CacheState.READY);

                        sendInCache (key, filePath);

                        // The count raised above is released at once, which may save the map and
                        // leave the foreground.
                        decrementActiveDownloads ();

                        return true;
                    }
                    else
                    {
                        if (NetworkUtils.isOnline ())
                        {
                            cacheMap.setState (key, CacheItem.CacheState.QUEUED);

                            File    path    = new File (cacheMap.getDirectory ());

                            path.mkdirs ();

                            String  filePath2    = cacheMap.generatePath (key);

                            cacheMap.setPath (key, filePath2);

                            // Start download of key to cacheMap.getFilePath (key)
                            // When done, call activeDownloads -= 1.
                            Intent  downloadIntent  = new Intent (AudioCacheService.this, FileDownloader.class);

                            downloadIntent.putExtra ("net.mivorio.dev260045.app790948.extra.FROM_URI", key);
                            downloadIntent.putExtra ("net.mivorio.dev260045.app790948.extra.TO_PATH", cacheMap.getFilePath (key));
                            downloadIntent.putExtra ("net.mivorio.dev260045.app790948.extra.ACCEPT_HEADER", "audio/*");

                            downloadIntent.putExtra ("net.mivorio.dev260045.app790948.extra.AUTOPLAY", play);

                            downloadIntent.putExtra ("net.mivorio.dev260045.app790948.extra.AUDIO_CACHE_FILENAME", currentFileName);
                            downloadIntent.putExtra ("net.mivorio.dev260045.app790948.extra.TIMESTAMP", System.currentTimeMillis ());

                            if (onReady != null)
                            {
                                downloadIntent.putExtra ("net.mivorio.dev260045.app790948.extra.AUTOPLAY_INTENT", onReady);
                            }

                            downloadIntent.putExtra ("net.mivorio.dev260045.app790948.extra.OVERWRITE", false);

                            ArrayList<String>   unacceptableTypes   = new ArrayList<> ();

                            unacceptableTypes.add ("text/html");

                            downloadIntent.putStringArrayListExtra ("net.mivorio.dev260045.app790948.extra.UNACCEPTABLE_MIME_TYPES", unacceptableTypes);

                            startService (downloadIntent);

                            addPending (key);

                            return true;
                        }
                    }
                }
            }
        }

        decrementActiveDownloads ();

        return false;
    }

    /**
     * Makes fileName the current cache. Leaving a named file stores and saves its map, and the new
     * map starts without merging. When no file was current, the unnamed map's entries are merged
     * into the new one so they are kept. fileName must not be null.
     */
    public final void switchFile (String fileName)
    {
        if (fileName.length () > 0)
        {
            if (cacheMap != null)
            {
                if (! fileName.equals (currentFileName))
                {
                    if (currentFileName != null && currentFileName.length () > 0)
                    {
                        AudioCacheService.putCacheMap (currentFileName, cacheMap);

                        requestSave (currentFileName);

                        switchCache (fileName, false);
                    }
                    else
                    {
                        switchCache (fileName, true);
                    }
                }
            }
            else
            {
                switchCache (fileName, false);
            }
        }
    }

    @Override
    public IBinder onBind (Intent intent)
    {
        // Each bind returns a new ServiceBinder wrapping this service.
        return new ServiceBinder<> (this);
    }

    @Override
    public void onCreate ()
    {
        super.onCreate ();

        // Create the broadcaster
        broadcaster = LocalBroadcastManager.getInstance (this);

        notificationManager = (NotificationManager) getSystemService (Context.NOTIFICATION_SERVICE);

        // Notification channels exist only from Android O on; this low-importance, silent,
        // badge-free channel carries the download notification.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            NotificationChannel channel =
                new NotificationChannel ("audio_cache", getString (R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);

            channel.setLockscreenVisibility (Notification.VISIBILITY_SECRET);
            channel.setShowBadge (false);
            channel.enableLights (false);
            channel.enableVibration (false);

            notificationManager.createNotificationChannel (channel);
        }

        // Replaces a missing map or the shared EMPTY map with a fresh one.
        if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY)
        {
            cacheMap  = new AudioCacheMap (mapEntryDeleteListener);
        }

        // The status listener is attached here rather than at construction, so status changes
        // start counting once the service is created.
        cacheMap.statusListener = statusListener;

        if (downloaderReceiver == null)
        {
            // All four receivers are registered with LocalBroadcastManager, so they only see
            // broadcasts sent within this process.
            IntentFilter filter = new IntentFilter ("net.mivorio.dev260045.app790948.FileDownloader.broadcast.DOWNLOADED");

            filter.addAction ("net.mivorio.dev260045.app790948.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction ("net.mivorio.dev260045.app790948.FileDownloader.broadcast.PROGRESS");
            filter.addAction ("net.mivorio.dev260045.app790948.FileDownloader.broadcast.CANCELLED");
            filter.addAction ("net.mivorio.dev260045.app790948.FileDownloader.broadcast.ERROR");

            filter.addCategory (Intent.CATEGORY_DEFAULT);

            downloaderReceiver = new FileDownloaderReceiver ();

            if (downloaderReceiver != null)
            {
                broadcaster.registerReceiver (downloaderReceiver, filter);
            }
        }

        if (saverReceiver  == null)
        {
            IntentFilter filter = new IntentFilter ("net.mivorio.dev260045.app790948.AudioCacheSaver.broadcast.SAVED");

            filter.addAction ("net.mivorio.dev260045.app790948.AudioCacheSaver.broadcast.CANCELLED");

            filter.addAction ("net.mivorio.dev260045.app790948.AudioCacheSaver.broadcast.ERROR");

            filter.addCategory (Intent.CATEGORY_DEFAULT);

            saverReceiver = new AudioCacheSaverReceiver ();

            if (saverReceiver != null)
            {
                broadcaster.registerReceiver (saverReceiver, filter);

                // Reset so that no leftover name blocks the first save.
                savingFileName = "";
            }
        }

        if (loaderReceiver  == null)
        {
            IntentFilter filter = new IntentFilter ("net.mivorio.dev260045.app790948.AudioCacheLoader.broadcast.LOADED");

            filter.addAction ("net.mivorio.dev260045.app790948.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction ("net.mivorio.dev260045.app790948.AudioCacheLoader.broadcast.CANCELLED");

            filter.addAction ("net.mivorio.dev260045.app790948.AudioCacheLoader.broadcast.ERROR");

            filter.addCategory (Intent.CATEGORY_DEFAULT);

            loaderReceiver = new AudioCacheLoaderReceiver ();

            if (loaderReceiver != null)
            {
                broadcaster.registerReceiver (loaderReceiver, filter);

                loadingFileName = "";
            }
        }

        if (updaterReceiver  == null)
        {
            IntentFilter filter = new IntentFilter ("net.mivorio.dev260045.app790948.AudioCacheUpdater.broadcast.SAVED");

            filter.addAction ("net.mivorio.dev260045.app790948.AudioCacheUpdater.broadcast.CANCELLED");

            filter.addAction ("net.mivorio.dev260045.app790948.AudioCacheUpdater.broadcast.ERROR");

            filter.addCategory (Intent.CATEGORY_DEFAULT);

            updaterReceiver = new AudioCacheUpdaterReceiver ();

            if (updaterReceiver != null)
            {
                broadcaster.registerReceiver (updaterReceiver, filter);
            }
        }
    }

    @Override
    public void onDestroy ()
    {
        // Receivers are removed before the final saveCache, so no result of that save is received
        // by this service.
        if (downloaderReceiver  != null)
        {
            broadcaster.unregisterReceiver (downloaderReceiver);
            downloaderReceiver = null;
        }

        if (saverReceiver  != null)
        {
            broadcaster.unregisterReceiver (saverReceiver);
            saverReceiver = null;
            savingFileName = "";
        }

        if (loaderReceiver  != null)
        {
            broadcaster.unregisterReceiver (loaderReceiver);
            loaderReceiver = null;
            loadingFileName = "";
        }

        if (updaterReceiver  != null)
        {
            broadcaster.unregisterReceiver (updaterReceiver);
            updaterReceiver = null;
        }

        // Starts a last save of unsaved changes; startSaver also stores the map in the static
        // table.
        saveCache ();

        // Detaching the listeners stops a map kept in the static table from calling back into this
        // destroyed service.
        if (cacheMap != null)
        {
            cacheMap.statusListener         = null;
            cacheMap.entryDeleteListener    = null;
        }

        cacheMap  = null;

        super.onDestroy ();
    }

    @Override
    public void onLowMemory ()
    {
        super.onLowMemory ();
    }

    /**
     * Dispatches started intents by action; START and SET_ITEM do nothing beyond starting the
     * service. The intent and its action must not be null, and START_NOT_STICKY means the system
     * does not restart the service after killing it.
     */
    @Override
    public int onStartCommand (Intent intent, int flags, int startId)
    {
        // Extract the action from the intent
        String action = intent.getAction ();

        if (action.equals ("net.mivorio.dev260045.app790948.AudioCache.action.START"))
        {
        }
        else if (action.equals ("net.mivorio.dev260045.app790948.AudioCache.action.SAVE_CACHE"))
        {
            String  filename    = intent.getStringExtra ("net.mivorio.dev260045.app790948.extra.FILENAME");

            // An empty FILENAME falls back to the current file; if both are empty, startSaver
            // ignores the request.
            if (filename == null || filename.length () == 0)
            {
                if ( currentFileName != null && currentFileName.length () > 0)
                {
                    filename    = currentFileName;
                }
            }

            boolean onlyIfChanged   = intent.getBooleanExtra ("net.mivorio.dev260045.app790948.extra.ONLY_IF_CHANGED", false);

            // If there are changes to be saved
            if (! onlyIfChanged || hasPendingChanges ())
            {
                requestSave (filename);
            }
        }
        else if (action.equals ("net.mivorio.dev260045.app790948.AudioCache.action.LOAD_CACHE"))
        {
            String      filename    = intent.getStringExtra ("net.mivorio.dev260045.app790948.extra.FILENAME");

            if (filename == null || filename.length () == 0)
            {
                if ( currentFileName != null && currentFileName.length () > 0)
                {
                    filename    = currentFileName;
                }
            }

            // startLoader ignores an empty name or one that is already loading.
            startLoader (filename);
        }
        else if (action.equals ("net.mivorio.dev260045.app790948.AudioCache.action.SET_ITEM"))
        {
        }
        else if (action.equals ("net.mivorio.dev260045.app790948.AudioCache.action.DOWNLOAD"))
        {
            String      key         = intent.getStringExtra ("net.mivorio.dev260045.app790948.extra.FROM_URI");
            boolean     force       = intent.getBooleanExtra ("net.mivorio.dev260045.app790948.extra.OVERWRITE", false);
            boolean     play        = intent.getBooleanExtra ("net.mivorio.dev260045.app790948.extra.AUTOPLAY", false);
            PendingIntent   onReady = intent.getParcelableExtra ("net.mivorio.dev260045.app790948.extra.AUTOPLAY_INTENT");

            // OVERWRITE becomes force, and the result of queueDownload is ignored.
            queueDownload (key, force, play, onReady);
        }
        else if (action.equals ("net.mivorio.dev260045.app790948.AudioCache.action.DELETE"))
        {
            String      key         = intent.getStringExtra ("net.mivorio.dev260045.app790948.extra.FROM_URI");

            deleteItem (key);
        }

        return Service.START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved (Intent rootIntent)
    {
        super.onTaskRemoved (rootIntent);
    }

    @Override
    public boolean onUnbind (Intent intent)
    {
        // Returning true asks the system to call onRebind on the next bind.
        return true;
    }

    void sendDownloading (String fromUri, String toPath)
    {
        // Broadcast download
        Intent  broadcastIntent    = new Intent ();

        broadcastIntent.setAction ("net.mivorio.dev260045.app790948.AudioCache.broadcast.DOWNLOADING");
        broadcastIntent.addCategory (Intent.CATEGORY_DEFAULT);

        broadcastIntent.putExtra ("net.mivorio.dev260045.app790948.extra.FROM_URI", fromUri);
        broadcastIntent.putExtra ("net.mivorio.dev260045.app790948.extra.TO_PATH", toPath);

        broadcaster.sendBroadcast (broadcastIntent);
    }

    /**
     * Like every AudioCache event here, this uses the default category and the local broadcaster,
     * so only receivers registered with LocalBroadcastManager get it.
     */
    final void sendDownloaded (String fromUri, String toPath)
    {
        // Broadcast download
        Intent  broadcastIntent    = new Intent ();

        broadcastIntent.setAction ("net.mivorio.dev260045.app790948.AudioCache.broadcast.DOWNLOADED");
        broadcastIntent.addCategory (Intent.CATEGORY_DEFAULT);

        broadcastIntent.putExtra ("net.mivorio.dev260045.app790948.extra.FROM_URI", fromUri);
        broadcastIntent.putExtra ("net.mivorio.dev260045.app790948.extra.TO_PATH", toPath);

        broadcaster.sendBroadcast (broadcastIntent);
    }

    /**
     * Sent instead of DOWNLOADED when queueDownload finds the cached file already on disk.
     */
    void sendInCache (String fromUri, String toPath)
    {
        // Broadcast already in cache
        Intent  broadcastIntent    = new Intent ();

        broadcastIntent.setAction ("net.mivorio.dev260045.app790948.AudioCache.broadcast.ALREADY_IN_CACHE");
        broadcastIntent.addCategory (Intent.CATEGORY_DEFAULT);

        broadcastIntent.putExtra ("net.mivorio.dev260045.app790948.extra.FROM_URI", fromUri);
        broadcastIntent.putExtra ("net.mivorio.dev260045.app790948.extra.TO_PATH", toPath);

        broadcaster.sendBroadcast (broadcastIntent);
    }

    final void sendDeleted (String fromUri, String toPath)
    {
        // Broadcast delete
        Intent  broadcastIntent    = new Intent ();

        broadcastIntent.setAction ("net.mivorio.dev260045.app790948.AudioCache.broadcast.DELETED");
        broadcastIntent.addCategory (Intent.CATEGORY_DEFAULT);

        broadcastIntent.putExtra ("net.mivorio.dev260045.app790948.extra.FROM_URI", fromUri);
        broadcastIntent.putExtra ("net.mivorio.dev260045.app790948.extra.TO_PATH", toPath);

        broadcaster.sendBroadcast (broadcastIntent);
    }

    final void sendLoaded (String fileName)
    {
        // Broadcast load
        Intent  broadcastIntent    = new Intent ();

        broadcastIntent.setAction ("net.mivorio.dev260045.app790948.AudioCache.broadcast.LOADED");
        broadcastIntent.addCategory (Intent.CATEGORY_DEFAULT);

        broadcastIntent.putExtra ("net.mivorio.dev260045.app790948.extra.FILENAME", fileName);

        broadcaster.sendBroadcast (broadcastIntent);
    }

    void sendSaved (String fileName)
    {
        // Broadcast save
        Intent  broadcastIntent    = new Intent ();

        broadcastIntent.setAction ("net.mivorio.dev260045.app790948.AudioCache.broadcast.SAVED");
        broadcastIntent.addCategory (Intent.CATEGORY_DEFAULT);

        broadcastIntent.putExtra ("net.mivorio.dev260045.app790948.extra.FILENAME", fileName);

        broadcaster.sendBroadcast (broadcastIntent);
    }

    final void sendCancelled (String fileName)
    {
        // Broadcast cancel
        Intent  broadcastIntent    = new Intent ();

        broadcastIntent.setAction ("net.mivorio.dev260045.app790948.AudioCache.broadcast.CANCELLED");
        broadcastIntent.addCategory (Intent.CATEGORY_DEFAULT);

        broadcastIntent.putExtra ("net.mivorio.dev260045.app790948.extra.FILENAME", fileName);

        broadcaster.sendBroadcast (broadcastIntent);
    }

    /**
     * The state goes out as its enum name in STATUS, and the key goes in FILE.
     */
    void sendStatus (String fileName, CacheItem.CacheState cacheStateStr)
    {
        // Broadcast status change
        Intent  broadcastIntent    = new Intent ();

        broadcastIntent.setAction ("net.mivorio.dev260045.app790948.AudioCache.broadcast.STATUS_CHANGE");
        broadcastIntent.addCategory (Intent.CATEGORY_DEFAULT);

        broadcastIntent.putExtra ("net.mivorio.dev260045.app790948.extra.STATUS", cacheStateStr.name ());

        broadcastIntent.putExtra ("net.mivorio.dev260045.app790948.extra.FILE", fileName);

        broadcaster.sendBroadcast (broadcastIntent);
    }

    /**
     * Carries the message in ERROR_MESSAGE and the key in FILE.
     */
    final void sendError (String fileName, String errorMessage)
    {
        // Broadcast error
        Intent  broadcastIntent    = new Intent ();

        broadcastIntent.setAction ("net.mivorio.dev260045.app790948.AudioCache.broadcast.ERROR");
        broadcastIntent.addCategory (Intent.CATEGORY_DEFAULT);

        broadcastIntent.putExtra ("net.mivorio.dev260045.app790948.extra.ERROR_MESSAGE", errorMessage);
        broadcastIntent.putExtra ("net.mivorio.dev260045.app790948.extra.FILE", fileName);

        broadcaster.sendBroadcast (broadcastIntent);
    }

    /**
     * Generic error with an empty FILE extra and no message.
     */
    final void sendErrorBroadcast ()
    {
        // Broadcast error
        Intent  broadcastIntent    = new Intent ();

        broadcastIntent.setAction ("net.mivorio.dev260045.app790948.AudioCache.broadcast.ERROR");
        broadcastIntent.addCategory (Intent.CATEGORY_DEFAULT);

        broadcastIntent.putExtra ("net.mivorio.dev260045.app790948.extra.FILE", "");

        broadcaster.sendBroadcast (broadcastIntent);
    }

    /**
     * These accessors fall back when there is no current map, as after onDestroy: an empty item,
     * false, or an empty path.
     */
    public final CacheItem getItem (String key)
    {
        return cacheMap != null ? cacheMap.getItem (key) : CacheItem.empty ();
    }

    public final boolean hasItem (String key)
    {
        return cacheMap != null ? cacheMap.hasItem (key) : false;
    }

    public final boolean isCached (String key)
    {
        return cacheMap != null ? cacheMap.isCached (key) : false;
    }

    public final String getFilePath (String key)
    {
        return cacheMap != null ? cacheMap.getFilePath (key) : "";
    }

    /**
     * A plain download with no force, no autoplay and no callback.
     */
    public final boolean download (String key)
    {
        return queueDownload (key, false, false, null);
    }

    /**
     * Only a QUEUED or DOWNLOADING item gets a CANCEL request. The downloader's CANCELLED
     * broadcast then releases its count.
     */
    public final void cancelDownload (String key)
    {
        if (cacheMap != null)
        {
            if (key != null && key.length () > 0)
            {
                CacheItem.CacheState  state   = cacheMap.getState (key);

                if (state == CacheItem.CacheState.QUEUED ||
                    state == CacheItem.CacheState.DOWNLOADING)
                {
                    Intent  cancelDownloadIntent    = new Intent ("net.mivorio.dev260045.app790948.FileDownloader.action.CANCEL", null, getApplicationContext (), FileDownloader.class);

                    cancelDownloadIntent.putExtra ("net.mivorio.dev260045.app790948.extra.FROM_URI", key);
                    cancelDownloadIntent.putExtra ("net.mivorio.dev260045.app790948.extra.TIMESTAMP", System.currentTimeMillis ());
                    cancelDownloadIntent.putExtra ("net.mivorio.dev260045.app790948.extra.AUDIO_CACHE_FILENAME", currentFileName);

                    startService (cancelDownloadIntent);
                }
            }
        }
    }

    /**
     * Deletes the downloaded file of a cached key and resets the item to READY and not saved.
     * Works only when online. Returns true once a cached key is handled, although the deletion
     * finishes later in a FileDeleteTask; an empty stored path changes nothing but still returns
     * true.
     */
    public final boolean deleteItem (final String key)
    {
        if (this.cacheMap != null)
        {
            if (key != null && key.length () > 0)
            {
                if (NetworkUtils.isOnline ())
                {
                    if (this.cacheMap.isCached (key))
                    {
                        final String filePath = this.cacheMap.getFilePath (key);

                        if (filePath != null && filePath.length () > 0)
                        {
                            File fileItem = new File (filePath);

                            if (fileItem.exists ())
                            {
                                FileDeleteTask fileDeleteTask = new FileDeleteTask (new FileDeleteTask.FileDeleteCallback () {
                                    @Override
                                    public final void onDeleted (boolean success) {
                                        if (success) {
                                            // Runs when the task reports back and uses whichever
                                            // map is current at that time.
                                            AudioCacheService.this.cacheMap.setSaved (key, false);
                                            AudioCacheService.this.cacheMap.setState (key, CacheItem.CacheState.READY);

                                            sendDeleted (key, filePath);
                                        } else {
                                            sendError (key, getString (R.string.unable_to_delete_file, filePath));
                                        }
                                    }
                                });

                                fileDeleteTask.execute (filePath);
                            }
                            else
                            {
                                // A missing file counts as deleted, but no DELETED broadcast is
                                // sent.
                                this.cacheMap.setSaved (key, false);
                                this.cacheMap.setState (key, CacheItem.CacheState.READY);
                            }
                        }

                        return true;
                    }
                }
            }
        }

        return false;
    }

    /**
     * Forwards to the current map; ignored when there is no map.
     */
    public final void setItemSaved (String key, boolean saved)
    {
        if (cacheMap != null)
        {
            cacheMap.setSaved (key, saved);
        }
    }

    /**
     * Forwards the state to the current map; ignored when there is no map.
     */
    public final void setItemStatus (String key, CacheItem.CacheState state)
    {
        if (cacheMap != null)
        {
            cacheMap.setState (key, state);
        }
    }

    /**
     * Forwards progress to the current map; ignored when there is no map.
     */
    public final void updateProgress (String key, int progress)
    {
        if (cacheMap != null)
        {
            cacheMap.setProgress (key, progress);
        }
    }
}

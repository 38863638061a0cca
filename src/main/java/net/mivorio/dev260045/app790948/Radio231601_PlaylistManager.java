/*
 * Runs playlist load, expand and save requests one at a time on a background worker thread, and
 * reports each outcome as a local broadcast. Every step writes a PlaylistStatus both to a field
 * and to a private preferences file, so the static helpers can report progress from any component
 * without holding this service. The static currentPlaylist links the requests: a successful load
 * or expand stores its result there, and later expand and save requests read it. Before a request
 * is queued, onStartCommand handles cancel requests on the main thread by flagging the live loader
 * and expander, which the worker then sees.
 */
package net.mivorio.dev260045.app790948;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * This service manages playlists.
 */

public class Radio231601_PlaylistManager extends IntentService {

    // Actions for clients to use when making requests:
    private static final String ACTION_PREFIX =
            "net.mivorio.dev260045.app790948.Radio231601.PlaylistManager.";
    public static final String ACTION_LOAD_PLAYLIST = ACTION_PREFIX + "action.LOAD";
    public static final String ACTION_EXPAND_PLAYLIST = ACTION_PREFIX + "action.EXPAND";
    public static final String ACTION_SAVE_PLAYLIST = ACTION_PREFIX + "action.SAVE";
    /**
     * A cancel request takes effect in onStartCommand, before it is queued, so it can interrupt a
     * request that is already running on the worker thread.
     */
    public static final String ACTION_CANCEL_REQUEST = ACTION_PREFIX + "action.CANCEL";

    // Actions to send notifications of playlist events:
    public static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    /**
     * Carries the status name under DATA_KEY_STATUS, such as NOT_FOUND, STALE or ERROR_LOADING, so
     * receivers can tell why the load produced nothing.
     */
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    /**
     * broadcastError sends this action for load, expand and save failures and cancellations, not
     * only expansion errors.
     */
    public static final String BROADCAST_PLAYLIST_EXPANSION_ERROR = ACTION_PREFIX + "broadcast.ERROR";
    public static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";

    // Name of preferences file for storing and retrieving status:
    public static final String PLAYLIST_MANAGER_PREFERENCES_FILENAME =
            "net.mivorio.dev260045.app790948.Radio231601.PlaylistManager";

    // String keys for passing data into the service and returning results:
    private static final String EXTRA_PREFIX = "net.mivorio.dev260045.app790948.PlaylistManager.";
    public static final String DATA_KEY_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
    public static final String DATA_KEY_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
    /**
     * This key and the next three hold resource ids of string arrays that the expand request
     * reads; a missing extra reads as 0.
     */
    public static final String DATA_KEY_FILES = EXTRA_PREFIX + "extra.FILES_RES_ID";
    public static final String DATA_KEY_TITLES = EXTRA_PREFIX + "extra.TITLES_RES_ID";
    public static final String DATA_KEY_DESCRIPTIONS = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    public static final String DATA_KEY_TRACK_TYPES = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
    /**
     * A value of 0 or less turns the age check off; when the extra is absent, load requests use
     * one day (86400000 ms).
     */
    public static final String DATA_KEY_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
    /**
     * Honoured only when the expand request also has a filename that is not the empty string.
     */
    public static final String DATA_KEY_SAVE = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
    public static final String DATA_KEY_STATUS = EXTRA_PREFIX + "extra.STATUS";

    // Key for storing status in the preferences file:
    private static final String DATA_KEY_SERVICE_STATUS = "STATUS";

    // Singular member field for result:
    private static Playlist currentPlaylist;

    // Member fields to support multithreading:
    private volatile boolean cancelled;
    /**
     * Written on the worker thread and read in onDestroy on the main thread, hence volatile; it
     * mirrors the last value persisted by setStatus.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Replaced by each request so that onStartCommand and onDestroy can reach the instance
     * currently running and cancel it.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistExpander playlistExpander;
    /**
     * Set in onCreate, which runs before any intent is handled, so the broadcast helpers can use
     * it without a null check.
     */
    private LocalBroadcastManager broadcastManager;

    public Radio231601_PlaylistManager() {
        super("Radio231601_PlaylistManager");
    }

    /**
     * Creates an intent that asks this service to load the given playlist file
     * regardless of its age.
     *
     * @see IntentService
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD_PLAYLIST, null, context, Radio231601_PlaylistManager.class);
        intent.putExtra(DATA_KEY_FILENAME, filename);
        // A max age of 0 skips the staleness check in loadPlaylist, so any readable file is
        // accepted.
        intent.putExtra(DATA_KEY_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    /**
     * Returns the playlist only when the file loads, is not cancelled or failed, and is young
     * enough; every other path returns null. All paths except cancellation leave a status behind.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist loadedPlaylist = null;
        playlistLoader = new Playlist.PlaylistLoader();
        if (playlistLoader != null) {
            // Load the raw version
            try {
                // The time is taken before loading, so the age is measured against when the
                // request started rather than when reading finished.
                long now = System.currentTimeMillis();
                playlistLoader.load(this, filename);
                // A cancelled load returns without setting a status; onHandleIntent then reports
                // the cancellation. A failed load is recorded as ERROR_LOADING.
                if (playlistLoader.isCancelled()) return null;
                if (playlistLoader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    return null;
                }
                long ageInMillis = now - playlistLoader.timestamp;
                // Example: with maxAgeMillis 86400000 and a file timestamp 90000000 ms before now,
                // the age exceeds the limit and the result is STALE. A timestamp in the future
                // gives a negative age, which is also treated as stale.
                if (maxAgeMillis > 0 && (ageInMillis < 0 || ageInMillis > maxAgeMillis)) {
                    // Too old
                    setStatus(PlaylistStatus.STALE);
                    return null;
                }
                loadedPlaylist = playlistLoader.getPlaylist(this);
                setStatus(PlaylistStatus.FRESH);
                // AudioService gets the playlist before onHandleIntent sends the loaded broadcast.
                AudioService.onPlaylistLoaded(loadedPlaylist);
            } catch (FileNotFoundException fnfe) {
                // This catch has to come before the IOException one, because FileNotFoundException
                // is a subclass of IOException.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ioe) {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return loadedPlaylist;
    }

    /**
     * Reads the status persisted by setStatus, falling back to UNKNOWN when nothing was stored
     * yet; Enum.valueOf throws if the stored name is not a PlaylistStatus constant.
     */
    static PlaylistStatus readStatus(ContextWrapper app) {
        PlaylistStatus s = PlaylistStatus.UNKNOWN;
        SharedPreferences pref = app.getSharedPreferences(PLAYLIST_MANAGER_PREFERENCES_FILENAME, MODE_PRIVATE);
        if (pref != null && pref.contains(DATA_KEY_SERVICE_STATUS))
            s = PlaylistStatus.valueOf(
                    pref.getString(DATA_KEY_SERVICE_STATUS, PlaylistStatus.UNKNOWN.name()));
        return s;
    }

    private void broadcastError(String fileName, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_EXPANSION_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Receivers read the cause from the status name, so callers set the status before calling
        // this.
        intent.putExtra(DATA_KEY_STATUS, status.name());
        if (fileName != null) intent.putExtra(DATA_KEY_FILENAME, fileName);
        if (playlistId != null) intent.putExtra(DATA_KEY_PLAYLIST_ID, playlistId);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Lets other code provide the playlist that later expand and save requests work on, without a
     * load request.
     */
    static void setCurrentPlaylist(Playlist l) {
        currentPlaylist = l;
    }

    private void savePlaylist(Playlist playlist, String fileName) {
        // A null playlist, for example a save request with no current playlist, ends here with
        // ERROR_SAVING.
        if (playlist == null || fileName == null || "".equals(fileName)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileName, null);
            return;
        }

        // Notify that we're about to save
        setStatus(PlaylistStatus.SAVING);

        // Wrap the playlist in a loader so it can be written out
        playlistLoader = new Playlist.PlaylistLoader(playlist);
        if (playlistLoader != null) {
            try {
                // The status stays SAVING while the write runs, which isSavingOrExpanding reports
                // and onDestroy uses to leave the loader alone.
                playlistLoader.save(this, fileName);
                setStatus(PlaylistStatus.SAVED);

                Intent intent = new Intent();
                intent.setAction(BROADCAST_PLAYLIST_SAVED);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra(DATA_KEY_FILENAME, fileName);
                broadcastManager.sendBroadcast(intent);

            } catch (IOException ioe) {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(fileName, null);
            }
        }
    }

    private void setStatus(PlaylistStatus status) {
        this.status = status;
        // commit writes synchronously, so readStatus in another component sees the new value once
        // this returns; blocking is acceptable because this runs on the worker thread.
        SharedPreferences pref = getSharedPreferences(PLAYLIST_MANAGER_PREFERENCES_FILENAME, MODE_PRIVATE);
        if (pref != null) {
            SharedPreferences.Editor editor = pref.edit();
            if (editor != null) {
                editor.putString(DATA_KEY_SERVICE_STATUS, status.name());
                editor.commit();
            }
        }
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Like the helpers below, this reflects the last persisted status, which stays set after the
     * service stops.
     */
    static boolean isExpanding(ContextWrapper ctx) {
        return (readStatus(ctx) == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper ctx) {
        PlaylistStatus s = readStatus(ctx);
        return (s == PlaylistStatus.LOADING || s == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper ctx) {
        PlaylistStatus s = readStatus(ctx);
        return (s == PlaylistStatus.SAVING || s == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader that is saving is left running; only a loader still loading, or one not yet
        // started, is cancelled.
        if (status != PlaylistStatus.SAVING &&
                playlistLoader != null &&
                (playlistLoader.isRunning() || playlistLoader.isPending()))
            playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        // The expander is cancelled whatever the status, if it is running or pending.
        if (playlistExpander != null &&
                (playlistExpander.isRunning() || playlistExpander.isPending()))
            playlistExpander.cancel();
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent is ignored without touching the status.
        if (intent == null) return;
        final String action = intent.getAction();
        if (ACTION_LOAD_PLAYLIST.equals(action)) {
            String fileName;
            long maxAgeMillis;
            // Notify that we've started loading
            setStatus(PlaylistStatus.LOADING);
            fileName = intent.getStringExtra(DATA_KEY_FILENAME);
            maxAgeMillis = intent.getLongExtra(DATA_KEY_MAX_AGE_MILLISECS, 86400000L); // One day
            if (fileName == null || "".equals(fileName)) {
                // Notify that there was an error
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(fileName, null);
                return;
            }

            // Try loading the playlist
            Playlist playlist = loadPlaylist(fileName, maxAgeMillis);
            // Any of the three cancellation signals takes precedence over a loaded playlist.
            if (cancelled ||
                    (playlistLoader != null && playlistLoader.isCancelled()) ||
                    (playlistExpander != null && playlistExpander.isCancelled())) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(fileName, null);
            } else if (playlist != null) {
                if (playlist != null) {
                    Intent i2 = new Intent();
                    i2.setAction(BROADCAST_PLAYLIST_LOADED);
                    i2.addCategory(Intent.CATEGORY_DEFAULT);
                    // The playlist becomes current only on success, so a failed load keeps the
                    // previous one for later expand and save requests.
                    currentPlaylist = playlist;
                    i2.putExtra(DATA_KEY_FILENAME, fileName);
                    i2.putExtra(DATA_KEY_PLAYLIST_ID, playlist.id);
                    broadcastManager.sendBroadcast(i2);
                }
            } else {
                Intent i2 = new Intent();
                i2.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                i2.addCategory(Intent.CATEGORY_DEFAULT);
                i2.putExtra(DATA_KEY_STATUS, status.name());
                i2.putExtra(DATA_KEY_FILENAME, fileName);
                broadcastManager.sendBroadcast(i2);
            }
        } else if (ACTION_EXPAND_PLAYLIST.equals(action)) {
            String fileName;
            int filesResId, titlesResId, descriptionsResId, trackTypesResId;
            // Notify that we've started expanding
            setStatus(PlaylistStatus.EXPANDING);
            // The current playlist is read once, so a concurrent setCurrentPlaylist cannot change
            // the source halfway through expansion.
            Playlist playlist = null, l = currentPlaylist;
            String originalPlaylistId = null, playlistId = null;
            if (l != null) {
                originalPlaylistId = l.id;
                // Try expanding the playlist
                filesResId = intent.getIntExtra(DATA_KEY_FILES, 0);
                titlesResId = intent.getIntExtra(DATA_KEY_TITLES, 0);
                descriptionsResId = intent.getIntExtra(DATA_KEY_DESCRIPTIONS, 0);
                trackTypesResId = intent.getIntExtra(DATA_KEY_TRACK_TYPES, 0);
                fileName = intent.getStringExtra(DATA_KEY_FILENAME);
                // Example: a filename of "" disables saving; a null filename with the save flag
                // set still gives true, and savePlaylist then reports ERROR_SAVING.
                boolean save = (!"".equals(fileName) &&
                        intent.getBooleanExtra(DATA_KEY_SAVE, false));
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, l.id);
                    return;
                } else if (l != null) {
                    Resources res = getResources();
                    if (res != null) {
                        playlistExpander = new Playlist.PlaylistExpander(l.id, l.title);
                        if (playlistExpander != null) {
                            // All four resource ids must name string arrays, because
                            // getStringArray throws Resources.NotFoundException for an id that
                            // does not exist, such as the default 0.
                            String[] files = res.getStringArray(filesResId);
                            String[] titles = res.getStringArray(titlesResId);
                            String[] descriptions = res.getStringArray(descriptionsResId);
                            String[] trackTypes = res.getStringArray(trackTypesResId);
                            // The expander gets the source playlist's metadata so that the
                            // expanded playlist keeps its description, genre, author and image.
                            playlistExpander.description = l.description;
                            playlistExpander.genre = l.genre;
                            playlistExpander.author = l.author;
                            playlistExpander.imageUrl = l.imageUrl;
                            playlist = playlistExpander.expand(
                                    files, titles, descriptions, trackTypes).build();
                            if (playlist != null) {
                                playlistId = playlist.id;
                            }
                        }
                    }
                }
                // A cancelled expander discards any result; the error broadcast names the original
                // playlist id.
                if (playlistExpander != null && playlistExpander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, originalPlaylistId);
                } else if (playlist != null) {
                    // Expansion successful. Notify that we're done.
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService is told before receivers get the expanded broadcast, and before
                    // the optional save.
                    AudioService.onPlaylistExpanded(playlist);
                    if (playlist != null) {
                        Intent i2 = new Intent();
                        i2.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        i2.addCategory(Intent.CATEGORY_DEFAULT);
                        // The expanded playlist replaces the current one, so a later save request
                        // writes the expanded version.
                        currentPlaylist = playlist;
                        i2.putExtra(DATA_KEY_PLAYLIST_ID, playlistId);
                        broadcastManager.sendBroadcast(i2);
                    }
                    // Save if that was requested
                    if (save) {
                        // The status moves from EXPANDED to SAVING and then to SAVED or
                        // ERROR_SAVING, and a separate broadcast follows.
                        savePlaylist(playlist, fileName);
                    }
                } else {
                    // Notify that there was an error
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, originalPlaylistId);
                }
            } else {
                // Reached when no playlist was loaded or set beforehand; the error broadcast
                // carries neither a filename nor an id.
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
            }
        } else if (ACTION_SAVE_PLAYLIST.equals(action)) {
            Playlist playlist = currentPlaylist;
            String fileName;
            setStatus(PlaylistStatus.SAVING);
            fileName = intent.getStringExtra(DATA_KEY_FILENAME);
            // Writes whatever playlist is current; with none, savePlaylist reports ERROR_SAVING.
            savePlaylist(playlist, fileName);
        } else if (ACTION_CANCEL_REQUEST.equals(action)) {
            // Cancellation is handled in onStartCommand
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread each time the service is started, before the intent is queued
        // for onHandleIntent.
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_CANCEL_REQUEST.equals(action)) {
                // The flag stays set for the rest of this service instance, and stopSelf ends the
                // service once the queue has been handled.
                cancelled = true;
                if (playlistLoader != null)
                    playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                if (playlistExpander != null)
                    playlistExpander.cancel();
                stopSelf();
            }
        }
        // Cancel intents are also passed to the superclass, which queues them, and onHandleIntent
        // then receives them with nothing to do.
        return super.onStartCommand(intent, flags, startId);
    }
}

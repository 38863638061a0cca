/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread and
 * reports each outcome as a local broadcast whose action and extras are the constants below. A
 * load reads a file through Playlist.PlaylistLoader, rejects it when it is older than the given
 * maximum age, and stores the result in the static currentPlaylist. An expand builds a new
 * playlist from that one plus four string-array resources, and a save writes currentPlaylist back
 * to a file. Each step records a PlaylistStatus both in a volatile field and in shared
 * preferences, so static helpers such as getStatus and isLoadingOrExpanding can answer without a
 * service instance. A cancel intent is handled in onStartCommand on the main thread, where it
 * flags the running loader and expander so the worker stops early.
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
 * Playlist manager service.
 * Loads, expands and saves playlists in the background and broadcasts the results.
 */
public class Radio231531_PlaylistManager extends IntentService {

    /**
     * Action and broadcast names use this prefix, which differs from EXTRA_PREFIX, so receivers
     * must compare against the full constants.
     */
    public static final String ACTION_PREFIX = "net.mivorio.dev260045.app790948" + ".Radio231531.PlaylistManager.";
    public static final String EXTRA_PREFIX = "net.mivorio.dev260045.app790948" + ".PlaylistManager.";
    public static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
    public static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
    public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
    public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";

    /**
     * Actions named action.* are requests sent to this service; those named broadcast.* are
     * replies sent through LocalBroadcastManager, so they reach only receivers in this app's
     * process.
     */
    public static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    public static final String ACTION_ERROR_LOADING = ACTION_PREFIX + "broadcast.ERROR";
    public static final String ACTION_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    public static final String ACTION_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";

    public static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
    public static final String ACTION_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";

    public static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    public static final String ACTION_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";

    public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    /**
     * Name of the shared-preferences file that holds the last status under PREFS_KEY_STATUS, so
     * the status outlives the service and getStatus can read it from any component.
     */
    private static final String PREFS_KEY = "net.mivorio.dev260045.app790948.Radio231531.PlaylistManager";
    private static final String PREFS_KEY_STATUS = "STATUS";

    /**
     * Equals 86,400,000 ms; it is the maximum age used for ACTION_LOAD when the intent carries no
     * EXTRA_MAX_AGE_MILLISECS.
     */
    public static final long A_DAY = 24 * 60 * 60 * 1000L; /* In milliseconds. */

    /**
     * These four fields are shared between the main thread (onStartCommand, onDestroy) and the
     * worker thread running onHandleIntent, so volatile makes each write visible to the other
     * thread without locking.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set when a cancel intent arrives; this class never sets it back to false, so it holds for
     * the rest of this service instance's life.
     */
    private volatile boolean cancelled;

    /**
     * Static so the loaded or expanded playlist outlives this IntentService instance, which stops
     * once its queue is empty; load and expand write it, and expand and save read it.
     */
    private static Playlist currentPlaylist;
    /**
     * Created in onCreate, which runs before any intent is handled, so every send in this class
     * finds it set.
     */
    private LocalBroadcastManager broadcaster;

    public Radio231531_PlaylistManager() {
        super("Radio231531_PlaylistManager");
    }

    /** Return a new intent to load the given filename. Will load without concern for the age of the file. */
    static Intent createLoadIntent(Context context, String localFilename) {
        Intent intent = new Intent(Radio231531_PlaylistManager.ACTION_LOAD, null, context, Radio231531_PlaylistManager.class);
        intent.putExtra(Radio231531_PlaylistManager.EXTRA_FILENAME, localFilename);
        // Zero turns off the age test, because loadPlaylist compares ages only when maxAge is
        // greater than zero.
        intent.putExtra(Radio231531_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);
        return (intent);
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    /**
     * Returns the playlist only when the loader succeeded and the file is fresh enough; every
     * other path returns null and leaves a status explaining why, except a cancellation, which
     * keeps LOADING for onHandleIntent to replace.
     */
    private Playlist loadPlaylist(final String filename, final long maxAge) {
        Playlist playlist = null;
        // Kept in the field rather than a local so onStartCommand and onDestroy can mark it
        // cancelled while the load runs on this worker thread.
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // Taken before loading, so time spent reading the file does not count toward the
                // file's age.
                final long now = System.currentTimeMillis();
                loader.load(this, filename);
                if (loader.isCancelled() || loader.hasFailed()) {
                    if (!loader.isCancelled()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                    return (null /* playlist, which is currently null */);
                }
                // Example: with maxAge of A_DAY (86,400,000) and a timestamp 25 hours before now,
                // age is 90,000,000, which exceeds maxAge, so the result is STALE; a timestamp
                // later than now gives a negative age and is also treated as stale.
                final long age = now - loader.timestamp;
                if (maxAge > 0L && (age < 0L || age > maxAge)) {
                    // The cached file is too old.
                    setStatus(PlaylistStatus.STALE);
                    return (null /* playlist, which is currently null */);
                }
                playlist = loader.getPlaylist(this);
                setStatus(PlaylistStatus.FRESH);
                // Hand the loaded playlist to the audio service.
                AudioService.onPlaylistLoaded(playlist);
            } catch (FileNotFoundException fnfe) {
                // FileNotFoundException is a subclass of IOException, so this catch must come
                // first; it yields NOT_FOUND instead of the general ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ioe) {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return (playlist);
    }

    /** Get the playlist manager's current status. */
    static PlaylistStatus getStatus(ContextWrapper context) {
        // Reads the value persisted by setStatus, so it works from any ContextWrapper even when no
        // service instance exists; with no stored key the result is UNKNOWN.
        SharedPreferences prefs = context.getSharedPreferences(PREFS_KEY, Context.MODE_PRIVATE);
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        if (prefs != null && prefs.contains(PREFS_KEY_STATUS)) {
            final String statusName = prefs.getString(PREFS_KEY_STATUS, PlaylistStatus.UNKNOWN.name());
            // valueOf maps the stored name back to its constant; a name that matches no constant
            // makes it throw IllegalArgumentException.
            status = PlaylistStatus.valueOf(statusName);
        }
        return (status);
    }

    /** Broadcast that an error occurred while busy saving or loading. */
    private void broadcastError(final String filename, final String playlistId) {
        Intent broadcast = new Intent();
        broadcast.setAction(Radio231531_PlaylistManager.ACTION_ERROR_LOADING);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // Carries the current status name so a receiver can tell which failure happened, for
        // example ERROR_SAVING or CANCELLED_EXPANDING.
        broadcast.putExtra(Radio231531_PlaylistManager.EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcast.putExtra(Radio231531_PlaylistManager.EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcast.putExtra(Radio231531_PlaylistManager.EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcaster.sendBroadcast(broadcast);
    }

    /**
     * Replaces the shared playlist that ACTION_EXPAND and ACTION_SAVE work on, without changing
     * the status or sending a broadcast.
     */
    static void setCurrentPlaylist(final Playlist playlist) {
        currentPlaylist = playlist;
    }

    private void savePlaylist(final Playlist playlist, final String filename) {

        // Check inputs and issue error broadcast and set status if there is nothing to save.
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        // The loader field now wraps the playlist being written; onDestroy leaves the loader alone
        // while the status is SAVING.
        setStatus(PlaylistStatus.SAVING);
        loader = new Playlist.PlaylistLoader(playlist);
        if (loader == null) {
            return;
        }

        // Save the playlist and update the status.
        try {
            // On an IOException the status becomes ERROR_SAVING and an error broadcast is sent
            // instead of ACTION_PLAYLIST_SAVED.
            loader.save(this, filename);
            setStatus(PlaylistStatus.SAVED);
            // Send back an intent broadcast about the save success.
            Intent broadcast = new Intent();
            broadcast.setAction(Radio231531_PlaylistManager.ACTION_PLAYLIST_SAVED);
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            broadcast.putExtra(Radio231531_PlaylistManager.EXTRA_FILENAME, filename);
            broadcaster.sendBroadcast(broadcast);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /* Sets the status locally and persists it to the shared preferences. */
    private void setStatus(final PlaylistStatus newStatus) {
        status = newStatus;
        // commit() writes synchronously, so a getStatus call made after this returns sees the new
        // value.
        SharedPreferences prefs = this.getSharedPreferences(PREFS_KEY, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                final String statusName = newStatus.name();
                editor.putString(PREFS_KEY_STATUS, statusName);
                editor.commit();
            }
        }
    }

    static Playlist getCurrentPlaylist() {
        return (currentPlaylist);
    }

    /**
     * Like the two helpers below, this reads the persisted status, so it reflects the last status
     * written by any instance of the service.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        return (Radio231531_PlaylistManager.getStatus(contextWrapper) == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = Radio231531_PlaylistManager.getStatus(contextWrapper);
        return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = Radio231531_PlaylistManager.getStatus(contextWrapper);
        return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While a save runs, the loader is left to finish; otherwise a pending or running loader
        // is marked CANCELLED, which loadPlaylist treats as a cancellation rather than a failure.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null) {
                if (loader.isPending() || loader.isRunning()) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
            }
        }
        // Unlike the loader, the expander is cancelled whatever the current status is.
        if (expander != null) {
            if (expander.isRunning() || expander.isPending()) {
                expander.cancel();
            }
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        final String action = intent.getAction();
        Playlist playlist = null;

        // Determine which action was intended and execute it.
        if (ACTION_LOAD.equals(action)) {
            // The status stays LOADING for the whole load, so isLoadingOrExpanding reports true
            // while it runs.
            setStatus(PlaylistStatus.LOADING);
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            // When the extra is missing the limit is one day; createLoadIntent passes 0 to skip
            // the age test.
            final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, A_DAY);
            if (filename != null && !"".equals(filename)) {
                playlist = loadPlaylist(filename, maxAge);
                // Checked before the result is examined, so a cancelled load reports
                // CANCELLED_LOADING even though loadPlaylist already returned null.
                if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                    // If it was cancelled, set the status, broadcast about the error, and return.
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    // Send back an intent broadcast about the cancelled load.
                    broadcastError(filename, null);
                    return;
                }

                if (playlist != null) {
                    // Broadcast that playlist has been loaded.
                    if (playlist != null) {
                        Intent broadcast = new Intent();
                        broadcast.setAction(Radio231531_PlaylistManager.ACTION_PLAYLIST_LOADED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // Only a successful load replaces currentPlaylist; a failed or stale load
                        // leaves the previous playlist in place.
                        currentPlaylist = playlist;
                        broadcast.putExtra(Radio231531_PlaylistManager.EXTRA_FILENAME, filename);
                        broadcast.putExtra(Radio231531_PlaylistManager.EXTRA_PLAYLIST_ID, playlist.id);
                        broadcaster.sendBroadcast(broadcast);
                    }

                } else {
                    // Broadcast that playlist did not load.
                    Intent broadcast = new Intent();
                    broadcast.setAction(Radio231531_PlaylistManager.ACTION_PLAYLIST_NOT_LOADED);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    // Carries the status left by loadPlaylist, such as STALE or NOT_FOUND, so
                    // receivers can tell why nothing loaded.
                    broadcast.putExtra(Radio231531_PlaylistManager.EXTRA_STATUS, status.name());
                    broadcast.putExtra(Radio231531_PlaylistManager.EXTRA_FILENAME, filename);
                    broadcaster.sendBroadcast(broadcast);
                }
                return;

            } else {
                // A null or empty filename fails at once with ERROR_LOADING and an error
                // broadcast.
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
            }

        } else if (ACTION_EXPAND.equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);
            // Expansion starts from the playlist stored by an earlier load or expand; without one
            // it fails with ERROR_EXPANDING.
            playlist = currentPlaylist;
            if (playlist == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }
            final Playlist basePlaylist = playlist;
            // Kept because playlist is later reassigned to the expanded result, while the error
            // broadcasts below must still name the base playlist's id.
            final String basePlaylistId = playlist.id;

            // Each id defaults to 0, which names no resource; getStringArray throws
            // Resources.NotFoundException for an id it cannot find, so callers must supply all
            // four.
            final int filesArrayResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            final int titlesArrayResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            final int descsArrayResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            final int typesArrayResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            // Saving needs both the flag and a filename other than the empty string; a null
            // filename passes this test and then fails in savePlaylist with ERROR_SAVING.
            final boolean save = !"".equals(filename)
                    && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
            if (cancelled) {
                // If it was cancelled, set the status and broadcast about the error; nothing gets expanded.
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError((String) null, playlist.id);
                return;
            }

            if (playlist != null) {
                Resources resources = this.getResources();
                if (resources != null) {
                    expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
                    if (expander != null) {
                        String[] filesArray = resources.getStringArray(filesArrayResId);
                        String[] titlesArray = resources.getStringArray(titlesArrayResId);
                        String[] descsArray = resources.getStringArray(descsArrayResId);
                        String[] typesArray = resources.getStringArray(typesArrayResId);
                        // Besides the id and title passed to the constructor, the expander
                        // receives these four fields from the base playlist.
                        expander.author = playlist.author;
                        expander.genre = playlist.genre;
                        expander.description = playlist.description;
                        expander.imageUrl = playlist.imageUrl;
                        playlist = expander.expand(
                                filesArray,
                                titlesArray,
                                descsArray,
                                typesArray)
                                .build();
                    } else {
                        playlist = null;
                    }
                } else {
                    playlist = null;
                }
            }

            // Cancellation is tested before success, so a playlist built after a cancel is
            // discarded and currentPlaylist keeps the base playlist.
            if ((expander != null) && expander.isCancelled()) {
                // If it was cancelled, set the status, broadcast about the error, and return.
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError((String) null, basePlaylistId);
                return;
            } else if (playlist != null) {
                setStatus(PlaylistStatus.EXPANDED);
                // The audio service is given the expanded playlist, which also becomes
                // currentPlaylist.
                AudioService.onPlaylistExpanded(playlist);
                // Broadcast that playlist has been expanded.
                if (playlist != null) {
                    Intent broadcast = new Intent();
                    broadcast.setAction(Radio231531_PlaylistManager.ACTION_PLAYLIST_EXPANDED);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    // From here a later ACTION_SAVE or ACTION_EXPAND works on the expanded
                    // playlist instead of the base one.
                    currentPlaylist = playlist;
                    broadcast.putExtra(Radio231531_PlaylistManager.EXTRA_PLAYLIST_ID, playlist.id);
                    broadcaster.sendBroadcast(broadcast);
                }
                // The save runs after the expanded broadcast, so the status moves on from EXPANDED
                // to SAVING and then to SAVED or ERROR_SAVING.
                if (save) {
                    savePlaylist(playlist, filename);
                }
                return;
            } else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError((String) null, basePlaylistId);
            }

        } else if (ACTION_SAVE.equals(action)) {
            setStatus(PlaylistStatus.SAVING);
            // Saves whatever currentPlaylist holds at this moment; a null playlist or a null or
            // empty filename ends in ERROR_SAVING.
            savePlaylist(Radio231531_PlaylistManager.currentPlaylist, intent.getStringExtra(Radio231531_PlaylistManager.EXTRA_FILENAME));
            return;

        } else if (ACTION_CANCEL.equals(action)) {
            // Nothing to do, cancelling is handled in onStartCommand().
            return;

        } else {
            // Unknown action; ignored.
            return;
        }
        return;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            // onStartCommand runs on the main thread before IntentService queues the intent, so a
            // cancel takes effect while an earlier request is still running on the worker thread
            // instead of waiting its turn.
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // Stopping the service also makes IntentService quit its worker queue, so requests
                // still waiting behind the running one are dropped.
                this.stopSelf();
            }
        }
        // The cancel intent is still passed on and queued, and onHandleIntent ignores it.
        return super.onStartCommand(intent, flags, startId);
    }
}

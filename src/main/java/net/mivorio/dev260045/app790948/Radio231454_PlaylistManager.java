/*
 * Runs playlist load, expand and save requests on the IntentService worker thread, one at a time,
 * and reports each outcome as a local broadcast. Every step records a PlaylistStatus both in a
 * volatile field and in a private SharedPreferences file, so the static helpers can query progress
 * from any Context without a service instance. The static currentPlaylist hands playlists between
 * requests: a successful load or expand replaces it, and EXPAND and SAVE read it, so a load or
 * setCurrentPlaylist must come first. CANCEL is acted on in onStartCommand on the main thread,
 * which flags the running loader or expander; onHandleIntent checks those flags after each long
 * step.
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

public class Radio231454_PlaylistManager extends IntentService {
    /**
     * Obtained in onCreate, before any request is handled, so every result goes only to receivers
     * registered in this process.
     */
    private LocalBroadcastManager broadcaster;

    /**
     * Volatile because the worker thread writes it while onDestroy reads it on the main thread;
     * setStatus keeps it in step with the preferences copy.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set by onStartCommand on the main thread and read by the worker in onHandleIntent, hence
     * volatile.
     */
    private volatile boolean cancelled;
    /**
     * Held in a field while reading or writing, so onStartCommand and onDestroy can mark it
     * CANCELLED in the middle of a request.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistExpander playlistExpander;
    /**
     * Static, so it outlives a single service instance and is shared by later requests and by
     * callers of getCurrentPlaylist.
     */
    private static Playlist currentPlaylist;

    /** @noinspection UnusedDeclaration*/
    public Radio231454_PlaylistManager() {
        // The name given to super becomes the name of the worker thread.
        super(Radio231454_PlaylistManager.class.getSimpleName());
    }

    /**
     * Ends with a dot so names can be appended directly; with the dot removed it also names the
     * preferences file.
     */
    public static String getActionPrefix() {
        return ("net.mivorio.dev260045.app790948" + ".Radio231454" + ".PlaylistManager.");

    }

    /**
     * Static fields initialise in textual order, so this must be declared before the action and
     * broadcast names built from it.
     */
    private static final String ACTION_PREFIX = getActionPrefix();

    // Actions for intents sent to this service
    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    // Broadcast actions/categories
    private static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";
    public static final String ACTION_PLAYLIST_FAILED = BROADCAST_PREFIX + "ERROR";
    public static final String ACTION_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
    public static final String ACTION_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    public static final String ACTION_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    public static final String ACTION_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";

    // Keys for extra data added to intents
    private static final String EXTRA_PREFIX = "net.mivorio.dev260045.app790948" + ".PlaylistManager." + "extra.";
    /**
     * Extra keys use their own prefix, which lacks the Radio231454 segment, so they do not start
     * with ACTION_PREFIX.
     */
    public static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    /**
     * These four resource ids are read only by the EXPAND branch, which falls back to 0 when one
     * is absent.
     */
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
    public static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";

    // SharedPreferences file
    private static final String PREFERENCES_FILENAME = ACTION_PREFIX.substring(0, ACTION_PREFIX.length() - 1);
    /**
     * The status lives under this key in the file named by PREFERENCES_FILENAME, i.e.
     * ACTION_PREFIX without its trailing dot.
     */
    private static final String PREF_KEY_STATUS = "STATUS";

    /**
     * Create an Intent with ACTION_LOAD for starting this service
     */
    static Intent createLoadIntent(Context context, String filename) {
        // A max age of 0 turns off the staleness check in loadPlaylist, which only applies when
        // maxAgeMillis is above 0; the 24-hour default in onHandleIntent is used only when the
        // extra is missing.
        Intent intent = new Intent(ACTION_LOAD, null, context, Radio231454_PlaylistManager.class);
        intent.putExtra(Radio231454_PlaylistManager.EXTRA_FILENAME, filename);
        intent.putExtra(Radio231454_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Load a saved playlist
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        // Storing the loader before reading lets a cancel request reach this read. Returns null on
        // cancel, failure, staleness or a missing file; only the cancel path leaves the status
        // unchanged.
        playlistLoader = new Playlist.PlaylistLoader();
        if (playlistLoader == null) {
            return null;
        }
        Playlist result = null;
        try {
            // The time is taken before the read, so the age is measured from the start of the
            // load.
            long now = System.currentTimeMillis();
            playlistLoader.load(this, filename);
            // Cancelled reads return null without setting a status, so the status stays LOADING
            // and the caller decides what to broadcast; failed reads set ERROR_LOADING.
            if (playlistLoader.isCancelled()) {
                return null;
            }
            if (playlistLoader.hasFailed()) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                return null;
            }
            // Example: timestamp 1000, now 5000 gives age 4000; with maxAgeMillis 3000 the
            // playlist is STALE. A negative age, meaning a timestamp later than now, also counts
            // as stale.
            long age = now - playlistLoader.timestamp;
            if (maxAgeMillis > 0L && (age < 0 || age > maxAgeMillis)) {
                setStatus(PlaylistStatus.STALE);
                return null;
            }
            result = playlistLoader.getPlaylist(this);
            setStatus(PlaylistStatus.FRESH);
            AudioService.onPlaylistLoaded(result);
        } catch (FileNotFoundException e) {
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return result;
    }

    /**
     * Retrieve the current status of the playlist service
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        // Returns UNKNOWN until setStatus has written the key; setStatus stores enum names, which
        // valueOf maps back to constants.
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences prefsFile = context.getSharedPreferences(PREFERENCES_FILENAME, Context.MODE_PRIVATE);
        if (prefsFile != null) {
            if (prefsFile.contains(PREF_KEY_STATUS)) {
                String sStatus = prefsFile.getString(PREF_KEY_STATUS, PlaylistStatus.UNKNOWN.name());
                result = PlaylistStatus.valueOf(sStatus);
            }
        }
        return result;
    }

    /**
     * Notify of an error
     */
    private void broadcastError(String filename, String playlistId) {
        // The current status name goes into the broadcast so receivers can tell which step failed,
        // so the status must be set before this call, as every caller here does.
        Intent broadcastIntnet = new Intent();
        broadcastIntnet.setAction(ACTION_PLAYLIST_FAILED);
        broadcastIntnet.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntnet.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) broadcastIntnet.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null) broadcastIntnet.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcaster.sendBroadcast(broadcastIntnet);
    }

    /**
     * Cache a reference to the current playlist, for saving or expanding
     */
    static void setCurrentPlaylist(Playlist playlist) {
        // Lets other components seed the playlist that a later EXPAND or SAVE request will use.
        currentPlaylist = playlist;
    }

    /**
     * Determine whether an expansion is in progress
     */
    static boolean isExpanding(ContextWrapper context) {
        // Reads the persisted status, not the field, so it works without a running service
        // instance.
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.EXPANDING);
    }

    /**
     * Determine whether a load or expansion is in progress
      */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    /**
     * Determine whether a save or expansion is in progress
      */
    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    /**
     * Save a playlist
     */
    private void savePlaylist(Playlist playlist, String filename) {
        // Starts as true so that a null playlist or a null or empty filename falls through to the
        // ERROR_SAVING broadcast.
        boolean error = true;
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // The save runs through a loader wrapping the playlist; while status is SAVING,
            // onDestroy leaves it uncancelled so the write can finish.
            playlistLoader = new Playlist.PlaylistLoader(playlist);
            if (playlistLoader != null) {
                error = false;
                try {
                    playlistLoader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    Intent broadcastIntnet = new Intent();
                    broadcastIntnet.setAction(ACTION_PLAYLIST_SAVED);
                    broadcastIntnet.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntnet.putExtra(EXTRA_FILENAME, filename);
                    broadcaster.sendBroadcast(broadcastIntnet);
                } catch (IOException e) {
                    e.printStackTrace();
                    // An IOException skips SAVED and the saved broadcast, and the block below
                    // reports ERROR_SAVING instead.
                    error = true;
                }
            }
        }
        if (error) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Update the status of the playlist service
     */
    private void setStatus(PlaylistStatus newStatus) {
        // The field is set first, then persisted with commit(), which writes synchronously, so
        // readStatus sees the new value as soon as this returns.
        status = newStatus;
        SharedPreferences prefsFile = getSharedPreferences(PREFERENCES_FILENAME, Context.MODE_PRIVATE);
        if (prefsFile != null) {
            SharedPreferences.Editor prefsFileEditor = prefsFile.edit();
            if (prefsFileEditor != null) {
                prefsFileEditor.putString(PREF_KEY_STATUS, newStatus.name());
                prefsFileEditor.commit();
            }
        }
    }

    /**
     * Retrieve a reference to the current playlist
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Allocate resources
     */
    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    /**
     * Free up resources
     */
    @Override
    public void onDestroy() {
        // Cancel any pending actions
        if (status != PlaylistStatus.SAVING) {
            // While a save is in progress the loader is not cancelled, so only pending or running
            // loads are stopped here.
            if (playlistLoader != null && (playlistLoader.isPending() || playlistLoader.isRunning())) {
                playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        // Unlike the loader, an expander is cancelled whatever the status is.
        if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning())) {
            playlistExpander.cancel();
        }
        super.onDestroy();
    }

    /**
     * Handle incoming task requests
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            // Setting LOADING first makes isLoadingOrExpanding true for the whole read.
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // 86400000 ms is 24 hours; this default applies only when the extra is absent.
                long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
                // A null or empty filename fails at once; broadcastError leaves out a null
                // filename but includes an empty one.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                // Load the saved playlist
                Playlist playlist = loadPlaylist(filename, maxAgeMillis);

                // Cancellation is checked after the load and wins over any status loadPlaylist
                // set, so even a loaded playlist is dropped and the broadcast reports
                // CANCELLED_LOADING.
                if (cancelled ||
                        (playlistLoader != null && playlistLoader.isCancelled()) ||
                        (playlistExpander != null && playlistExpander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                // currentPlaylist is replaced before the broadcast, so receivers that call
                // getCurrentPlaylist get the new playlist.
                if (playlist != null) {
                    if (playlist != null) {
                        Intent broadcastIntnet = new Intent();
                        broadcastIntnet.setAction(ACTION_PLAYLIST_LOADED);
                        broadcastIntnet.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = playlist;
                        broadcastIntnet.putExtra(EXTRA_FILENAME, filename);
                        broadcastIntnet.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcaster.sendBroadcast(broadcastIntnet);
                    }
                } else {
                    // Reached for STALE, NOT_FOUND or ERROR_LOADING; the status extra tells
                    // receivers which one.
                    Intent broadcastIntnet = new Intent();
                    broadcastIntnet.setAction(ACTION_PLAYLIST_NOT_LOADED);
                    broadcastIntnet.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntnet.putExtra(EXTRA_STATUS, status.name());
                    broadcastIntnet.putExtra(EXTRA_FILENAME, filename);
                    broadcaster.sendBroadcast(broadcastIntnet);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                // EXPANDING is recorded first so isExpanding and the other helpers report it
                // during the build.
                setStatus(PlaylistStatus.EXPANDING);

                // Create the expanded playlist
                final Playlist base_playlist = currentPlaylist;
                String playlistId = null;
                Playlist playlist = null;
                if (base_playlist != null) {
                    playlistId = base_playlist.id;
                    // Get the arrays of playlist data from the app's resources
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // An empty filename disables saving. A null filename passes this test, so with
                    // the flag set savePlaylist rejects it and reports ERROR_SAVING.
                    boolean saveAfterExpanding = !"".equals(filename)
                            && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    // Checked before the resource arrays are read, so a cancel that arrived
                    // earlier skips the expansion entirely.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, base_playlist.id);
                        return;
                    } else if (base_playlist != null) {
                        final Resources resources = getResources();
                        if (resources != null) {
                            // The expander is stored in the field so onStartCommand or onDestroy
                            // can cancel it while expand runs.
                            playlistExpander = new Playlist.PlaylistExpander(base_playlist.id, base_playlist.title);
                            if (playlistExpander != null) {
                                final String[] files = resources.getStringArray(filesResId);
                                final String[] titles = resources.getStringArray(titlesResId);
                                final String[] descriptions = resources.getStringArray(descriptionsResId);
                                final String[] trackTypes = resources.getStringArray(trackTypesResId);
                                // Reuse the existing settings
                                playlistExpander.description = base_playlist.description;
                                playlistExpander.author = base_playlist.author;
                                playlistExpander.genre = base_playlist.genre;
                                playlistExpander.imageUrl = base_playlist.imageUrl;
                                // Generate a full playlist from a list of files
                                playlist = playlistExpander.expand(files,
                                        titles, descriptions, trackTypes).build();
                            }
                        }
                    }

                    // A cancel during expand discards any built result and reports
                    // CANCELLED_EXPANDING.
                    if (playlistExpander != null && playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                    }
                    // On success the status goes EXPANDED, AudioService is told, currentPlaylist
                    // is replaced and the broadcast sent; an optional save then moves the status
                    // on through SAVING to SAVED or ERROR_SAVING.
                    if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // Passed the expanded playlist, not the base one.
                        AudioService.onPlaylistExpanded(playlist);
                        if (playlist != null) {
                            Intent broadcastIntnet = new Intent();
                            broadcastIntnet.setAction(ACTION_PLAYLIST_EXPANDED);
                            broadcastIntnet.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = playlist;
                            broadcastIntnet.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcaster.sendBroadcast(broadcastIntnet);
                        }
                        if (saveAfterExpanding) {
                            savePlaylist(playlist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                    // Returning here keeps the trailing ERROR_EXPANDING, which is meant only for
                    // the case with no base playlist, from running.
                    return;
                }
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, playlistId);
            } else if (ACTION_SAVE.equals(action)) {
                // SAVE writes currentPlaylist; if none is set, savePlaylist reports ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(currentPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand()
            }
        }
    }

    /**
     * Allow calling clients to cancel pending actions
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread as each start request arrives, before the intent is queued, so a
        // CANCEL reaches a request already running in onHandleIntent.
        if (intent != null) {
            if (ACTION_CANCEL.equals(intent.getAction())) {
                cancelled = true;
                if (playlistLoader != null) {
                    playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }
                stopSelf();
            }
        }
        // super still queues the intent, so CANCEL also reaches onHandleIntent, where it does
        // nothing.
        return super.onStartCommand(intent, flags, startId);
    }
}

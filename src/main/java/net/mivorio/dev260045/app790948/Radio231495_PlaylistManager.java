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
 * Exposes Playlist management operations. Supports asynchronous operations that are started
 * through Intents sent to this service. This class may also broadcast updates which other
 * components may register for. The following method should be used to create a load
 * Intent:
 *   <ul>
 *     <li>createLoadIntent</li>
 *   </ul>
 *
 * This class also provides utility methods for obtaining the status of the last requested asynchronous
 * operation.
 */
public class Radio231495_PlaylistManager extends IntentService {
    /** The last loaded or expanded Playlist. */
    private static Playlist lastPlaylist = null;

    /** The current status of the last operation. Marked as volatile because it is accessed by
        multiple threads. */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /** The PlaylistLoader or PlaylistExpander of the current operation, kept so that the operation
        can be cancelled. Marked as volatile because it is accessed by multiple threads. */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;

    /** True if the current operation has been cancelled. Marked as volatile because it is accessed
        by multiple threads. */
    private volatile boolean cancelled;

    /** Manager to enable broadcasting updates to interested receivers. */
    private LocalBroadcastManager broadcastManager;

    /** Creates a properly parameterized Intent for loading a playlist using this service. No
        maximum age is applied to the playlist file.
        @param context the Context used to construct the Intent.
        @param filename the name of the file to load.
        @return the Intent.
    */
    static Intent createLoadIntent(Context context, String filename) {
        // The action string must match the LOAD constant tested in onHandleIntent; the filename
        // extra key has no Radio231495 segment, so it must be read back with that exact key.
        Intent intent = new Intent("net.mivorio.dev260045.app790948.Radio231495.PlaylistManager.action.LOAD", null, context, Radio231495_PlaylistManager.class);
        intent.putExtra("net.mivorio.dev260045.app790948.PlaylistManager.extra.FILENAME", filename);
        // A max age of 0 disables the age check in loadPlaylist; omitting this extra would fall
        // back to the one-day default applied in onHandleIntent.
        intent.putExtra("net.mivorio.dev260045.app790948.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    /**
     * Returns the Intent Action string prefix for identifying actions, or broadcasts related to
     * this class.
     */
    public static String getActionPrefix() {
        // Every action and broadcast string in this class starts with this prefix, so receivers
        // can filter on it.
        return "net.mivorio.dev260045.app790948.Radio231495.PlaylistManager.";
    }

    /**
     * Non-asynchronously loads a playlist, with optional ability to filter by max age.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist result = null;
        PlaylistStatus playlistStatus;
        // The loader is stored in a field rather than a local so that onStartCommand and onDestroy
        // can mark it cancelled from another thread.
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                long startTime = System.currentTimeMillis();
                loader.load(this, filename);
                // Have we been cancelled?
                if (loader.isCancelled() || loader.hasFailed()) {
                    // A failure without cancellation is recorded as ERROR_LOADING; on cancellation
                    // the LOADING status stays in place and the caller then checks the cancel flags.
                    if (!loader.isCancelled()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                    return result;
                }
                // A negative age means the file's modification time is later than the start time,
                // and that counts as stale too. Example: a max age of 86400000 with an age of
                // 90000000 gives STALE.
                long fileAge = startTime - loader.timestamp;
                if (maxAgeMillis > 0 && (fileAge < 0 || fileAge > maxAgeMillis)) {
                    // Note that the file is too old.
                    setStatus(PlaylistStatus.STALE);
                    return null;
                }
                result = loader.getPlaylist(this);
                setStatus(PlaylistStatus.FRESH);
                // Set the playlist as the playlist which is currently loaded into the AudioService.
                AudioService.onPlaylistLoaded(result);
                return result;
            } catch (FileNotFoundException e) {
                playlistStatus = PlaylistStatus.NOT_FOUND;
            } catch (IOException e) {
                e.printStackTrace();
                playlistStatus = PlaylistStatus.ERROR_LOADING;
            }
            // Reached only through the catch blocks, so playlistStatus is always assigned at this
            // point.
            setStatus(playlistStatus);
        }
        return result;
    }

    /**
     * Obtains the current cached state of the last operation (load, save, expand).
     * @param contextWrapper the ContextWrapper to use when accessing SharedPreferences.
     * @return the PlaylistStatus indicating the last status, or UNKNOWN if none was stored.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences("net.mivorio.dev260045.app790948.Radio231495.PlaylistManager", Context.MODE_PRIVATE);
        if (sharedPreferences != null && sharedPreferences.contains("STATUS")) {
            // valueOf throws if the stored string no longer names a PlaylistStatus constant.
            result = PlaylistStatus.valueOf(sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return result;
    }

    /** Broadcasts a message to registered broadcast receivers that an error has occurred. Note that
        status has already been set at this point.
        @param filename the name of the file being loaded or saved, or null if no file name is applicable.
        @param playlistId id of the playlist concerned, or null if not applicable.
    */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("net.mivorio.dev260045.app790948.Radio231495.PlaylistManager.broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // This reads the in-memory status, so setStatus must be called before this method.
        broadcastIntent.putExtra("net.mivorio.dev260045.app790948.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
            broadcastIntent.putExtra("net.mivorio.dev260045.app790948.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra("net.mivorio.dev260045.app790948.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /** Sets the last playlist. */
    static void setLastPlaylist(Playlist playlist) {
        Radio231495_PlaylistManager.lastPlaylist = playlist;
    }

    /** Saves a Playlist to a file. */
    private void savePlaylist(Playlist playlist, String filename) {
        boolean saved = false;
        // A null playlist or an empty filename skips the save and falls through to the
        // ERROR_SAVING broadcast below.
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // Overwriting the loader field means a later cancel targets this save loader, but
            // onDestroy skips the cancel while the status is SAVING.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) {
                return;
            }
            try {
                loader.save(this, filename);
                saved = true;
                setStatus(PlaylistStatus.SAVED);
            } catch (IOException e) {
                e.printStackTrace();
            }
            if (saved) {
                // Send broadcast which playlist was saved.
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction("net.mivorio.dev260045.app790948.Radio231495.PlaylistManager.broadcast.PLAYLIST_SAVED");
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                broadcastIntent.putExtra("net.mivorio.dev260045.app790948.PlaylistManager.extra.FILENAME", filename);
                broadcastManager.sendBroadcast(broadcastIntent);
            }
        }
        // An IOException from save also lands here, because saved stays false.
        if (!saved) {
            // An error occurred.
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /** Writes the playlist state to shared preferences. */
    private void setStatus(PlaylistStatus status) {
        // Archive the state both in memory and in shared preferences.
        this.status = status;
        SharedPreferences sharedPreferences = getSharedPreferences("net.mivorio.dev260045.app790948.Radio231495.PlaylistManager", Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                // commit writes synchronously, so readStatus called from another component sees
                // the new value as soon as this returns.
                editor.commit();
            }
        }
    }

    /** Obtains the last loaded or expanded playlist. Returns null if no playlist has been loaded. */
    static Playlist getLastPlaylist() {
        return lastPlaylist;
    }

    /** Obtains a value indicating whether the last recorded status is an expansion. */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus playlistStatus = readStatus(contextWrapper);
        return (playlistStatus == PlaylistStatus.EXPANDING);
    }

    /** Obtains a value indicating whether the last recorded status is a load or an expansion. */
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus playlistStatus = readStatus(contextWrapper);
        return (playlistStatus == PlaylistStatus.LOADING || playlistStatus == PlaylistStatus.EXPANDING);
    }

    /** Obtains a value indicating whether the last recorded status is a save or an expansion. */
    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus playlistStatus = readStatus(contextWrapper);
        return (playlistStatus == PlaylistStatus.SAVING || playlistStatus == PlaylistStatus.EXPANDING);
    }

    /**
     * Constructor.
     */
    public Radio231495_PlaylistManager() {
        super("Radio231495_PlaylistManager");
    }

    /**
     * Called when the service is created. Initializes required fields.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * Clean up when the service is destroyed.
     */
    @Override
    public void onDestroy() {
        // An in-progress save is not cancelled on destroy, so the file is not left half written.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null && (loader.isRunning() || loader.isPending())) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    /**
     * Handles an Intent which was delivered to this service. Expands, loads or saves,
     * depending on the Intent action.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if ("net.mivorio.dev260045.app790948.Radio231495.PlaylistManager.action.LOAD".equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra("net.mivorio.dev260045.app790948.PlaylistManager.extra.FILENAME");
                // Defaults to one day.
                long maxAgeMillisecs = intent.getLongExtra("net.mivorio.dev260045.app790948.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
                if (filename != null && !"".equals(filename)) {
                    Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
                    // Was the load cancelled?
                    boolean loadCancelled = cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled());
                    if (!loadCancelled) {
                        if (playlist != null) {
                            // Send broadcast which playlist was loaded.
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction("net.mivorio.dev260045.app790948.Radio231495.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // lastPlaylist is updated only on a successful, uncancelled load, so
                            // EXPAND and SAVE act on this playlist.
                            lastPlaylist = playlist;
                            broadcastIntent.putExtra("net.mivorio.dev260045.app790948.PlaylistManager.extra.FILENAME", filename);
                            broadcastIntent.putExtra("net.mivorio.dev260045.app790948.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        } else {
                            // Send a broadcast that no playlist was loaded.
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction("net.mivorio.dev260045.app790948.Radio231495.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The status here is whatever loadPlaylist left, for example STALE or
                            // NOT_FOUND, or ERROR_LOADING if the loader failed.
                            broadcastIntent.putExtra("net.mivorio.dev260045.app790948.PlaylistManager.extra.STATUS", status.name());
                            broadcastIntent.putExtra("net.mivorio.dev260045.app790948.PlaylistManager.extra.FILENAME", filename);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                    } else {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if ("net.mivorio.dev260045.app790948.Radio231495.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // Obtain the playlist that is currently loaded.
                Playlist playlist = lastPlaylist;
                // Is a playlist loaded?
                String playlistId = null;
                Playlist newPlaylist = null;
                if (playlist != null) {
                    playlistId = playlist.id;
                    // A resource id of 0 is passed straight to getStringArray below, which throws
                    // if no array has that id.
                    int filesResId = intent.getIntExtra("net.mivorio.dev260045.app790948.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesResId = intent.getIntExtra("net.mivorio.dev260045.app790948.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descriptionsResId = intent.getIntExtra("net.mivorio.dev260045.app790948.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int trackTypesResId = intent.getIntExtra("net.mivorio.dev260045.app790948.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    String filename = intent.getStringExtra("net.mivorio.dev260045.app790948.PlaylistManager.extra.FILENAME");
                    // A null filename passes this check, so saving can still be requested and
                    // savePlaylist then reports ERROR_SAVING.
                    boolean save = !"".equals(filename) && intent.getBooleanExtra("net.mivorio.dev260045.app790948.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                    // Check for cancellation.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    } else {
                        if (playlist != null) {
                            Resources res = getResources();
                            if (res != null) {
                                expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
                                // Was the expander obtained ok?
                                if (expander != null) {
                                    String[] filesArray = res.getStringArray(filesResId);
                                    String[] titlesArray = res.getStringArray(titlesResId);
                                    String[] descriptionsArray = res.getStringArray(descriptionsResId);
                                    String[] decodeArray = res.getStringArray(trackTypesResId);
                                    expander.author = playlist.author;
                                    expander.description = playlist.description;
                                    expander.genre = playlist.genre;
                                    expander.imageUrl = playlist.imageUrl;
                                    // Add the tracks and build the expanded playlist.
                                    newPlaylist = expander.expand(filesArray, titlesArray, descriptionsArray, decodeArray).build();
                                }
                            }
                        }
                    }

                    if (expander != null && expander.isCancelled()) {
                        // Cancelled.
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (newPlaylist != null) {
                        // Expanded.
                        setStatus(PlaylistStatus.EXPANDED);
                        // Mark the playlist as expanded in the AudioService.
                        AudioService.onPlaylistExpanded(newPlaylist);
                        // Send broadcast which playlist was expanded.
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction("net.mivorio.dev260045.app790948.Radio231495.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The expanded playlist replaces lastPlaylist, so a later SAVE writes the
                        // expanded version.
                        lastPlaylist = newPlaylist;
                        broadcastIntent.putExtra("net.mivorio.dev260045.app790948.PlaylistManager.extra.PLAYLIST_ID", newPlaylist.id);
                        broadcastManager.sendBroadcast(broadcastIntent);
                        if (save) {
                            savePlaylist(newPlaylist, filename);
                        }
                    } else {
                        // Report an error.
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    // Report an error.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if ("net.mivorio.dev260045.app790948.Radio231495.PlaylistManager.action.SAVE".equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever lastPlaylist holds; if nothing was loaded, savePlaylist reports
                // ERROR_SAVING.
                savePlaylist(lastPlaylist, intent.getStringExtra("net.mivorio.dev260045.app790948.PlaylistManager.extra.FILENAME"));
            } else if ("net.mivorio.dev260045.app790948.Radio231495.PlaylistManager.action.CANCEL".equals(action)) {
                // Cancellation is handled in onStartCommand.
            }
        }
    }

    /**
     * Called when the service is started. Handles cancel requests immediately, before the
     * Intent is queued.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            // Is this an action to cancel an operation?
            if ("net.mivorio.dev260045.app790948.Radio231495.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
                // Mark the load and expand operations as cancelled.
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }

                stopSelf();
            }
        }

        // The CANCEL intent is still queued; onHandleIntent ignores it.
        return super.onStartCommand(intent, flags, startId);
    }
}

/*
 * Loads, expands and saves a playlist on an IntentService worker thread, handing results to the
 * rest of the app through one static Playlist and local broadcasts. Each request records a status
 * that is mirrored into private SharedPreferences, so the static helpers can read it from any
 * context. The LOAD, EXPAND and SAVE branches of onHandleIntent each end with a success broadcast,
 * or an error broadcast that carries the status name. EXPAND works on the playlist left by an
 * earlier load or by setSharedPlaylist, and may chain into a save. A cancel request is handled in
 * onStartCommand on the main thread, which flags the current loader and expander without waiting
 * behind queued work.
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

public class Radio231644_PlaylistManager extends IntentService {
    private static final String ACTION_PREFIX          = "net.mivorio.dev260045.app790948.Radio231644.PlaylistManager.";
    private static final String ACTION_BASE            = ACTION_PREFIX + "action.";
    private static final String ACTION_BROADCAST_BASE  = ACTION_PREFIX + "broadcast.";
    private static final String EXTRA_BASE             = "net.mivorio.dev260045.app790948.PlaylistManager.extra.";
    private static final String PREFS_NAME             = "net.mivorio.dev260045.app790948.Radio231644.PlaylistManager";
    /**
     * Preferences key under which the status enum name is stored.
     */
    private static final String PLAYLIST_STATUS        = "STATUS";

    private static final String ACTION_LOAD                 = ACTION_BASE + "LOAD";
    private static final String ACTION_EXPAND               = ACTION_BASE + "EXPAND";
    private static final String ACTION_SAVE                 = ACTION_BASE + "SAVE";
    private static final String ACTION_CANCEL               = ACTION_BASE + "CANCEL";

    private static final String BROADCAST_PLAYLIST_LOADED        = ACTION_BROADCAST_BASE + "PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED    = ACTION_BROADCAST_BASE + "PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED      = ACTION_BROADCAST_BASE + "PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED         = ACTION_BROADCAST_BASE + "PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR                  = ACTION_BROADCAST_BASE + "ERROR";

    private static final String EXTRA_FILENAME                   = EXTRA_BASE + "FILENAME";
    private static final String EXTRA_FILES_RES_ID               = EXTRA_BASE + "FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID              = EXTRA_BASE + "TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID        = EXTRA_BASE + "DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID         = EXTRA_BASE + "TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING       = EXTRA_BASE + "SAVE_AFTER_EXPANDING";
    private static final String EXTRA_PLAYLIST_ID                = EXTRA_BASE + "PLAYLIST_ID";
    private static final String EXTRA_MAX_AGE_MILLISECS          = EXTRA_BASE + "MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS                     = EXTRA_BASE + "STATUS";

    /**
     * Written by onStartCommand on the main thread and read by onHandleIntent on the worker
     * thread, so it must be volatile for the write to be seen.
     */
    private volatile boolean cancelled;
    /**
     * The loader for the current load or save, replaced by each one; volatile so onStartCommand
     * and onDestroy can mark the newest instance from the main thread.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;

    /**
     * In-memory copy of the last status set; broadcastError and the NOT_LOADED broadcast read
     * their status extra from here.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Static so it outlives a service instance: it is the output of LOAD and EXPAND and the input
     * of EXPAND and SAVE.
     */
    private static Playlist sharedPlaylist;

    private LocalBroadcastManager broadcastManager;

    public Radio231644_PlaylistManager() {
        super("Radio231644_PlaylistManager");
    }

    /**
     * EXPANDING also counts as loading, so callers waiting for a usable playlist keep waiting
     * through an expansion.
     */
    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    /**
     * Reads the persisted name, so it reflects the last setStatus even after the service has
     * stopped; it is UNKNOWN if no status was ever saved, and Enum.valueOf throws if the stored
     * string names no constant.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(PLAYLIST_STATUS)) {
            status = PlaylistStatus.valueOf(prefs.getString(PLAYLIST_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * commit writes synchronously, so by the time the following broadcast is sent, getStatus from
     * another component already returns the new value.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PLAYLIST_STATUS, status.name());
                editor.commit();
            }
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While saving, the loader is doing the save and is left alone; otherwise a pending or
        // running load is marked cancelled.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null && (loader.isPending() || loader.isRunning())) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        // An expander is cancelled whatever the status.
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // With no max-age extra the default is 24 h (24 × 60 × 60 × 1000 = 86,400,000 ms);
                // createLoadIntent passes 0 instead, which turns the age check off.
                long maxAgeMilliseconds = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000);
                // A missing filename extra gives null here; both null and empty fail at once with
                // ERROR_LOADING and an error broadcast naming no file.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    Playlist p = loadPlaylist(filename, maxAgeMilliseconds);
                    boolean success = false;
                    // Cancellation can come from the flag, the loader or an expander, and wins
                    // over any playlist that loadPlaylist returned.
                    if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else {
                        // A null playlist means loadPlaylist already set STALE, NOT_FOUND or
                        // ERROR_LOADING, and the NOT_LOADED broadcast passes that status on.
                        if (p != null) {
                            success = true;
                        }
                        if (success) {
                            if (p != null) {
                                Intent i = new Intent();
                                i.setAction(BROADCAST_PLAYLIST_LOADED);
                                i.addCategory(Intent.CATEGORY_DEFAULT);
                                // The playlist is published before the broadcast so receivers can
                                // fetch it through getSharedPlaylist.
                                sharedPlaylist = p;
                                i.putExtra(EXTRA_FILENAME, filename);
                                i.putExtra(EXTRA_PLAYLIST_ID, p.id);
                                broadcastManager.sendBroadcast(i);
                            }
                        } else {
                            Intent i = new Intent();
                            i.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            i.addCategory(Intent.CATEGORY_DEFAULT);
                            i.putExtra(EXTRA_STATUS, status.name());
                            i.putExtra(EXTRA_FILENAME, filename);
                            broadcastManager.sendBroadcast(i);
                        }
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // EXPAND needs a playlist already published; without one it ends at the last else
                // with ERROR_EXPANDING.
                Playlist p = sharedPlaylist;
                boolean error = true;
                if (p != null) {
                    Playlist playlistNew = null;
                    String playlistId = p.id;
                    // Each of the four ids must name a string-array resource; the default 0 does
                    // not, and getStringArray would throw Resources.NotFoundException, which is
                    // not caught here.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Only an empty filename blocks saving; a missing one is null, keeps the
                    // extra's value, and if that is true savePlaylist then rejects the null name
                    // with ERROR_SAVING.
                    boolean saveAfter = (!"".equals(filename)) ? intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false) : false;
                    // A cancel received before expansion starts ends the request with no playlist
                    // built.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, p.id);
                        return;
                    } else {
                        if (p != null) {
                            Resources res = getResources();
                            if (res != null) {
                                // The expander takes the id and title, and the next lines copy the
                                // remaining metadata so the expanded playlist keeps it.
                                expander = new Playlist.PlaylistExpander(p.id, p.title);
                                if (expander != null) {
                                    String[] files = res.getStringArray(filesResId);
                                    String[] titles = res.getStringArray(titlesResId);
                                    String[] descriptions = res.getStringArray(descriptionsResId);
                                    String[] trackTypes = res.getStringArray(trackTypesResId);

                                    expander.description = p.description;
                                    expander.author = p.author;
                                    expander.genre = p.genre;
                                    expander.imageUrl = p.imageUrl;
                                    playlistNew = expander.expand(files, titles, descriptions, trackTypes).build();
                                }
                            }
                        }
                    }
                    // The expander may be cancelled during expand, for example by onStartCommand
                    // or onDestroy; the partial result is then dropped.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else {
                        if (playlistNew != null) {
                            setStatus(PlaylistStatus.EXPANDED);
                            // AudioService is told about the expanded playlist before sharedPlaylist
                            // is replaced.
                            AudioService.onPlaylistExpanded(playlistNew);
                            sharedPlaylist = playlistNew;
                            error = false;
                        }
                        // error stays true only when no new playlist was built.
                        if (error) {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, playlistId);
                        } else {
                            if (playlistNew != null) {
                                Intent i = new Intent();
                                i.setAction(BROADCAST_PLAYLIST_EXPANDED);
                                i.addCategory(Intent.CATEGORY_DEFAULT);
                                sharedPlaylist = playlistNew;
                                i.putExtra(EXTRA_PLAYLIST_ID, playlistNew.id);
                                broadcastManager.sendBroadcast(i);
                            }
                            // The save runs after the EXPANDED broadcast, so receivers see
                            // EXPANDED first and then SAVED or an error.
                            if (saveAfter) {
                                savePlaylist(playlistNew, filename);
                            }
                        }
                    }
                } else {
                    // No shared playlist: the error broadcast has neither a filename nor a
                    // playlist id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // SAVING is set first so that onDestroy leaves the saving loader running; a null
                // shared playlist or filename ends in ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(sharedPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // ignore - should be handled in onStartCommand
            }
        }
    }

    /**
     * Lets a caller seed the playlist used by EXPAND and SAVE without a LOAD.
     */
    static void setSharedPlaylist(Playlist playlist) {
        sharedPlaylist = playlist;
    }

    static Playlist getSharedPlaylist() {
        return sharedPlaylist;
    }

    /**
     * Returns null on cancellation, failure, a stale file or a read error, and sets the matching
     * status in each case except cancellation inside open.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMilliseconds) {
        Playlist playlist = null;
        // Starts as the generic error and becomes NOT_FOUND only when the file is missing.
        PlaylistStatus errorStatus = PlaylistStatus.ERROR_LOADING;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // The age is measured from before the load, so the time spent reading does not
                // count.
                long t1 = System.currentTimeMillis();
                loader.load(this, filename);
                // A cancelled load returns null without a status change; onHandleIntent then
                // reports CANCELLED_LOADING.
                if (loader.isCancelled() || loader.hasFailed()) {
                    if (!loader.isCancelled()) {
                        setStatus(errorStatus);
                    }
                    return playlist;
                } else {
                    // For example, with a max age of 86,400,000 ms and a stored timestamp
                    // 90,000,000 ms before t1, the age exceeds the limit and the result is STALE;
                    // a timestamp later than t1 gives a negative age, also STALE; a max age of 0
                    // skips the check.
                    long playlistAge = (t1 - loader.timestamp);
                    if (maxAgeMilliseconds > 0 && (playlistAge < 0 || playlistAge > maxAgeMilliseconds)) {
                        setStatus(PlaylistStatus.STALE);
                        return null;
                    }
                    playlist = loader.getPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    // AudioService receives the playlist here, before the LOADED broadcast is sent
                    // by onHandleIntent.
                    AudioService.onPlaylistLoaded(playlist);
                    return playlist;
                }
            } catch (FileNotFoundException fnfe) {
                errorStatus = PlaylistStatus.NOT_FOUND;
            } catch (IOException ioe) {
                ioe.printStackTrace();
            }
            // Reached only after an exception; the success and failure paths above return earlier.
            setStatus(errorStatus);
        }
        return playlist;
    }

    /**
     * Writes the playlist through a loader wrapping it, then broadcasts SAVED with the filename or
     * an ERROR_SAVING error; it replaces the loader field, so a cancel arriving now targets this
     * save.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        boolean success = true;
        if (playlist == null || filename == null || "".equals(filename)) {
            success = false;
        } else {
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    loader.save(this, filename);
                } catch (IOException ioe) {
                    success = false;
                    ioe.printStackTrace();
                }
            } else {
                return;
            }
        }
        if (success) {
            setStatus(PlaylistStatus.SAVED);
            Intent i = new Intent();
            i.setAction(BROADCAST_PLAYLIST_SAVED);
            i.addCategory(Intent.CATEGORY_DEFAULT);
            i.putExtra(EXTRA_FILENAME, filename);
            broadcastManager.sendBroadcast(i);
        } else {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Reads the status field rather than taking one, so every caller sets the status first;
     * filename and id extras are added only when non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent i = new Intent();
        i.setAction(BROADCAST_ERROR);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            i.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            i.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(i);
    }

    /**
     * Runs on the main thread for every start, so a cancel takes effect while a long request still
     * holds the worker thread; the intent still goes to super and is queued, where onHandleIntent
     * ignores CANCEL.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            if (ACTION_CANCEL.equals(intent.getAction())) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // Stopping leads to onDestroy, which cancels any pending or running expander and,
                // unless saving, the loader.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Radio231644_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 disables the staleness check, so any readable saved file is loaded as
        // FRESH.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Broadcast actions are this prefix plus "broadcast.", so receivers can use it to build or
     * match their filters.
     */
    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }
}

/*
 * Runs as an IntentService that loads, expands and saves playlists on its worker thread and
 * reports each outcome through local broadcasts. onHandleIntent dispatches on the intent action:
 * LOAD reads a file through a PlaylistLoader and checks its age, EXPAND builds a new playlist from
 * string-array resources on top of the shared current playlist, and SAVE writes the current
 * playlist to a file. The static currentPlaylist is shared by every instance and by callers, and a
 * successful load or expansion replaces it. Every status change is also written to a private
 * SharedPreferences file, so the static helpers can read progress from any context. Cancel
 * requests arrive on the main thread through onStartCommand, which flags and cancels the running
 * loader or expander while the worker is still busy.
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

public class Radio231432_PlaylistManager extends IntentService {
    /**
     * Passes a max age of 0, which turns off the staleness check in loadPlaylist because that
     * check needs maxAge > 0, so a file of any age is accepted.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent (ACTION_LOAD, null, context, Radio231432_PlaylistManager.class);
        intent.putExtra (EXTRA_FILENAME, filename);
        intent.putExtra (EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * The ACTION_ and BROADCAST_ constants begin with this prefix, but the EXTRA_ keys do not,
     * since they lack the Radio231432 segment.
     */
    public static String getActionPrefix() {
        return "net.mivorio.dev260045.app790948.Radio231432.PlaylistManager.";
    }

    /**
     * LOAD, EXPAND and SAVE are acted on in onHandleIntent; CANCEL takes effect in onStartCommand.
     */
    public static final String ACTION_LOAD = "net.mivorio.dev260045.app790948.Radio231432.PlaylistManager.action.LOAD";
    public static final String ACTION_EXPAND = "net.mivorio.dev260045.app790948.Radio231432.PlaylistManager.action.EXPAND";
    public static final String ACTION_CANCEL = "net.mivorio.dev260045.app790948.Radio231432.PlaylistManager.action.CANCEL";
    public static final String ACTION_SAVE = "net.mivorio.dev260045.app790948.Radio231432.PlaylistManager.action.SAVE";

    /**
     * Sent through LocalBroadcastManager, so only receivers registered with it in this process get
     * them.
     */
    public static final String BROADCAST_PLAYLIST_LOADED = "net.mivorio.dev260045.app790948.Radio231432.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = "net.mivorio.dev260045.app790948.Radio231432.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = "net.mivorio.dev260045.app790948.Radio231432.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_ERROR = "net.mivorio.dev260045.app790948.Radio231432.PlaylistManager.broadcast.ERROR";
    public static final String BROADCAST_PLAYLIST_SAVED = "net.mivorio.dev260045.app790948.Radio231432.PlaylistManager.broadcast.PLAYLIST_SAVED";

    public static final String EXTRA_FILENAME = "net.mivorio.dev260045.app790948.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_MAX_AGE_MILLISECS = "net.mivorio.dev260045.app790948.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_FILES_RES_ID = "net.mivorio.dev260045.app790948.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "net.mivorio.dev260045.app790948.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "net.mivorio.dev260045.app790948.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "net.mivorio.dev260045.app790948.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_PLAYLIST_ID = "net.mivorio.dev260045.app790948.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "net.mivorio.dev260045.app790948.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    public static final String EXTRA_STATUS = "net.mivorio.dev260045.app790948.PlaylistManager.extra.STATUS";

    //  preferences keys
    private static final String PLAYLIST_STATUS = "STATUS";

    /**
     * Static, so it outlives each service instance; EXPAND and SAVE read it, and successful LOAD
     * or EXPAND overwrite it.
     */
    private static Playlist currentPlaylist;
    /**
     * Volatile because the worker thread assigns these while onStartCommand and onDestroy read and
     * cancel them on the main thread.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private LocalBroadcastManager localBroadcaster;
    /**
     * Never reset in this instance, so once a cancel arrives, every later LOAD or EXPAND it
     * handles is reported as cancelled.
     */
    private volatile boolean cancelRequested;

    public Radio231432_PlaylistManager() {
        super ("Radio231432_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Must be set before any intent is handled, because every success and error path
        // broadcasts through it.
        localBroadcaster = LocalBroadcastManager.getInstance (this);
    }

    @Override
    public void onDestroy() {
        // special case if saving playlist don't mess with loader whatever state it is
        if (status != PlaylistStatus.SAVING) {
            if (loader != null && (loader.isPending() || loader.isRunning())) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent (Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals (action)) {
                setStatus (PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra (EXTRA_FILENAME);
                // A missing extra means one day (86400000 ms); createLoadIntent sends 0, which
                // disables the age check.
                final long maxAge = intent.getLongExtra (EXTRA_MAX_AGE_MILLISECS, 86400000L);
                // A null filename gives an error broadcast with no filename extra.
                if (filename == null || "".equals (filename)) {
                    setStatus (PlaylistStatus.ERROR_LOADING);
                    broadcastError (filename, null);
                }
                else {
                    // Returns null when the file is stale, missing, unreadable or cancelled, with
                    // status already set to say which.
                    final Playlist pl = loadPlaylist (filename, maxAge);
                    // Cancellation is tested before success, so a playlist that finished loading
                    // while a cancel arrived is dropped; the expander test also catches one
                    // cancelled during an earlier EXPAND in this instance.
                    if (cancelRequested || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                        setStatus (PlaylistStatus.CANCELLED_LOADING);
                        broadcastError (filename, null);
                    }
                    else if (pl != null) {
                        if (pl != null) {
                            final Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Set before the broadcast, so a receiver calling getCurrentPlaylist
                            // sees the new playlist.
                            currentPlaylist = pl;
                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, pl.id);
                            localBroadcaster.sendBroadcast(broadcastIntent);
                        }
                    } else {
                        final Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The status name lets receivers tell STALE, NOT_FOUND and ERROR_LOADING
                        // apart.
                        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        localBroadcaster.sendBroadcast(broadcastIntent);
                    }
                }
            }
            else if (ACTION_EXPAND.equals (action)) {
                setStatus (PlaylistStatus.EXPANDING);
                String playlistId = null;
                // expand the playlist
                final Playlist pl = currentPlaylist;
                Playlist expandedPctPlaylist = null;
                if (pl != null) {
                    playlistId = pl.id;
                    // Each id must name a string-array resource; a missing extra gives 0, which
                    // getStringArray rejects with Resources.NotFoundException.
                    final int filesArrayID = intent.getIntExtra (EXTRA_FILES_RES_ID, 0);
                    final int titlesArrayID = intent.getIntExtra (EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsArrayID =
                            intent.getIntExtra (EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesArrayID =
                            intent.getIntExtra (EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String saveFile = intent.getStringExtra (EXTRA_FILENAME);
                    // A null saveFile passes this test; savePlaylist then reports ERROR_SAVING.
                    final boolean saveAfterExpanding =
                            !"".equals (saveFile) && intent.getBooleanExtra (EXTRA_SAVE_AFTER_EXPANDING, false);
                    // Cancel checked before any work; returns early with the source playlist id in
                    // the error.
                    if (cancelRequested) {
                        setStatus (PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, pl.id);
                        return;
                    } else if (pl != null) {
                        final Resources res = getResources();
                        if (res != null) {
                            // The expander takes the source id and title, and the next lines copy
                            // the remaining metadata, so the expanded playlist keeps the same
                            // identity.
                            expander = new Playlist.PlaylistExpander (pl.id, pl.title);
                            if (expander != null) {
                                final String[] files = res.getStringArray(filesArrayID);
                                final String[] titles = res.getStringArray(titlesArrayID);
                                final String[] descriptions =
                                        res.getStringArray(descriptionsArrayID);
                                final String[] trackTypes =
                                        res.getStringArray(trackTypesArrayID);
                                expander.description = pl.description;
                                expander.author = pl.author;
                                expander.genre = pl.genre;
                                expander.imageUrl = pl.imageUrl;
                                final Playlist.PlaylistExpander pe =
                                        expander.expand(files, titles, descriptions, trackTypes);
                                expandedPctPlaylist = pe.build();
                            }
                        }
                    }
                    // Checked before the result, so an expander cancelled during expand reports
                    // CANCELLED_EXPANDING even if build produced a playlist.
                    if (expander != null && expander.isCancelled()) {
                        setStatus (PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError (null, pl.id);
                    }
                    else if (expandedPctPlaylist != null) {
                        // Status is EXPANDED before AudioService is told and before the broadcast,
                        // so receivers querying getStatus see it.
                        setStatus (PlaylistStatus.EXPANDED);
                        // AudioService is told about the expanded playlist, not the source one.
                        AudioService.onPlaylistExpanded (expandedPctPlaylist);
                        if (expandedPctPlaylist != null) {
                            final Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Replaces the source, so a later SAVE writes the expanded playlist.
                            currentPlaylist = expandedPctPlaylist;
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPctPlaylist.id);
                            localBroadcaster.sendBroadcast (broadcastIntent);
                        }
                        // Runs on the same worker thread after the expanded broadcast, moving
                        // status from EXPANDED through SAVING to SAVED or ERROR_SAVING.
                        if (saveAfterExpanding) {
                            savePlaylist (expandedPctPlaylist, saveFile);
                        }
                    } else {
                        setStatus (PlaylistStatus.ERROR_EXPANDING);
                        broadcastError (null, playlistId);
                    }
                }
                else {
                    // With no current playlist there is nothing to expand, so the error carries
                    // neither filename nor id.
                    setStatus (PlaylistStatus.ERROR_EXPANDING);
                    broadcastError (null, null);
                }
            }
            else if (ACTION_SAVE.equals (action)) {
                setStatus (PlaylistStatus.SAVING);
                // May be null if nothing was loaded or set; savePlaylist then reports
                // ERROR_SAVING.
                final Playlist pl = currentPlaylist;
                final String saveFile = intent.getStringExtra (EXTRA_FILENAME);
                savePlaylist (pl, saveFile);
            }
            else if (ACTION_CANCEL.equals (action)) {
                // cancelling is handled in onStartCommand
            }
        }
    }

    /**
     * Wraps the playlist in a new PlaylistLoader that replaces the loader field, so a cancel or
     * onDestroy during the save sees this loader rather than the last loading one.
     */
    private void savePlaylist (Playlist pl, String filename) {
        if (pl == null || filename == null || "".equals (filename)) {
            setStatus (PlaylistStatus.ERROR_SAVING);
            broadcastError (filename, null);
        }
        else {
            setStatus (PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader (pl);
            if (loader == null) {
                return;
            }
            try {
                // An IOException here leaves status ERROR_SAVING and sends BROADCAST_ERROR with
                // the filename instead of PLAYLIST_SAVED.
                loader.save (this, filename);
                setStatus (PlaylistStatus.SAVED);
                final Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                localBroadcaster.sendBroadcast(broadcastIntent);
            }
            catch (IOException e) {
                e.printStackTrace();
                setStatus (PlaylistStatus.ERROR_SAVING);
                broadcastError (filename, null);
            }
        }
    }

    private Playlist loadPlaylist (final String filename, final long maxAge) {
        Playlist result = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // Taken before load, so age is measured from the start of loading; for maxAge
                // 86400000 and a timestamp 90000000 ms earlier, age exceeds maxAge and the result
                // is STALE.
                long now = System.currentTimeMillis();
                loader.load (this, filename);
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    long age = now - loader.timestamp;
                    // A negative age, meaning a timestamp in the future, is treated as stale as
                    // well.
                    if (maxAge > 0 && (age < 0 || age > maxAge)) {
                        setStatus (PlaylistStatus.STALE);
                    }
                    else {
                        result = loader.getPlaylist (this);
                        setStatus (PlaylistStatus.FRESH);
                        // AudioService gets the playlist before onHandleIntent broadcasts
                        // PLAYLIST_LOADED.
                        AudioService.onPlaylistLoaded (result);
                    }
                }
                else if (!loader.isCancelled()) {
                    setStatus (PlaylistStatus.ERROR_LOADING);
                }
            }
            catch (FileNotFoundException e) {
                setStatus (PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e) {
                e.printStackTrace();
                setStatus (PlaylistStatus.ERROR_LOADING);
            }
        }
        return result;
    }

    @Override
    public int onStartCommand (Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals (action)) {
                cancelRequested = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        return super.onStartCommand (intent, flags, startId);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist (final Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Reads the status persisted by setStatus from the same preferences file name; UNKNOWN when
     * nothing has been stored. valueOf matches because setStatus stores enum names.
     */
    static PlaylistStatus getStatus (ContextWrapper context) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences
            ("net.mivorio.dev260045.app790948.Radio231432.PlaylistManager", MODE_PRIVATE);
        if (prefs != null && prefs.contains (PLAYLIST_STATUS)) {
            result = PlaylistStatus.valueOf (prefs.getString (PLAYLIST_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return result;
    }

    static boolean isExpanding (ContextWrapper context) {
        return getStatus (context) == PlaylistStatus.EXPANDING;
    }

    /**
     * True while either LOAD or EXPAND is in progress, as persisted across instances.
     */
    static boolean isLoadingOrExpanding (ContextWrapper context) {
        PlaylistStatus status = getStatus (context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Saving after expansion passes through both statuses, so this stays true across that whole
     * EXPAND request.
     */
    static boolean isSavingOrExpanding (ContextWrapper context) {
        PlaylistStatus status = getStatus (context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Reports the current status field, so callers set status before calling this; null filename
     * or id simply leaves that extra out.
     */
    private void broadcastError (String filename, String playlistId) {
        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction (BROADCAST_ERROR);
        broadcastIntent.addCategory (Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra (EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcastIntent.putExtra (EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra (EXTRA_PLAYLIST_ID, playlistId);
        }
        localBroadcaster.sendBroadcast (broadcastIntent);
    }

    /**
     * commit writes synchronously, so getStatus called after this returns, from any thread or
     * context, sees the new value.
     */
    private void setStatus (PlaylistStatus status) {
        this.status = status;
        SharedPreferences prefs = getSharedPreferences
            ("net.mivorio.dev260045.app790948.Radio231432.PlaylistManager", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString (PLAYLIST_STATUS, status.name());
                prefsEditor.commit();
            }
        }
    }
}

/*
 * Runs playlist work on an IntentService worker thread. A LOAD request reads a playlist file and
 * accepts it only if it is young enough. An EXPAND request rebuilds the held playlist with track
 * lists taken from string-array resources, and a SAVE request writes the held playlist to a file.
 * Each step records its status in private SharedPreferences, so the static checks can read it from
 * any context, and reports its outcome through local broadcasts. A CANCEL request is caught on the
 * main thread in onStartCommand, which flags the current loader and expander, and the worker
 * thread checks those flags once its work returns.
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
 * An {@link android.app.IntentService} subclass that loads, expands and saves playlists in a background thread.
 */

public class Radio231671_PlaylistManager extends IntentService {
    /**
     * Last status set by setStatus; volatile because the worker thread writes it while onDestroy
     * reads it on the main thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Playlist most recently loaded or expanded; static, so it outlives one service instance and
     * is read by the static getter and by the EXPAND and SAVE handlers.
     */
    private static Playlist loadedPlaylist;
    private LocalBroadcastManager broadcastManager;

    /**
     * Loader and expander of the current request, volatile so the main thread's cancel paths see
     * the object the worker thread just created; they keep pointing at the last one after the
     * request ends.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set by a CANCEL request and never reset, so afterwards every LOAD, and every EXPAND with a
     * held playlist, handled by this instance reports a cancelled status.
     */
    private volatile boolean cancelled;

    public Radio231671_PlaylistManager() {
        super("Radio231671_PlaylistManager");
    }

    /**
     * A max age of 0 turns the freshness check off, so any readable file is accepted instead of
     * being held to the 24-hour default (86400000 ms) used when the extra is missing.
     */
    static Intent buildLoadIntent(Context context, String filename) {
        Intent intent = new Intent("net.mivorio.dev260045.app790948.Radio231671.PlaylistManager.action.LOAD", null, context, Radio231671_PlaylistManager.class);
        intent.putExtra("net.mivorio.dev260045.app790948.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("net.mivorio.dev260045.app790948.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    /**
     * Common prefix of the action strings; with its trailing dot removed it also names the
     * preferences file that holds the status.
     */
    public static String getActionPrefix() {
        return "net.mivorio.dev260045.app790948.Radio231671.PlaylistManager.";
    }

    /**
     * Returns the playlist only when the file loads and is fresh enough. Each null return leaves a
     * status saying why, except a cancelled load, which leaves LOADING for the caller to replace
     * with CANCELLED_LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            Playlist playlist = null;
            try {
                // The time is taken before loading, so age is measured from when the request
                // started, not after a slow read.
                long now = System.currentTimeMillis();
                loader.load(this, filename);

                if (loader.isCancelled()) return null;
                if (loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    return null;
                }

                // Example: now 10000 and timestamp 4000 give age 6000; with maxAgeMillis 5000 the
                // file is STALE, and with 0 or less it is accepted. A timestamp later than now
                // gives a negative age, which is also STALE when a limit is set.
                long age = now - loader.timestamp;
                if (maxAgeMillis <= 0L || (age >= 0L && age <= maxAgeMillis)) {
                    playlist = loader.getPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                } else {
                    setStatus(PlaylistStatus.STALE);
                    return null;                                    //************ EXIT POINT **************
                }
                // AudioService hears of the playlist before the caller stores it in loadedPlaylist
                // and broadcasts PLAYLIST_LOADED.
                AudioService.onPlaylistLoaded(playlist);
                return playlist;
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return null;
    }

    /**
     * Reads the persisted status, not an instance field, so any component can ask while the
     * service runs or after it stops; with nothing stored it gives UNKNOWN.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus statusValue = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(getActionPrefix().substring(0, getActionPrefix().length() - 1), Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS")) {
            String statusString = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
            // valueOf needs the stored string to be the exact name of a constant, which setStatus
            // provides by storing status.name().
            statusValue = PlaylistStatus.valueOf(statusString);
        }
        return statusValue;
    }

    /**
     * The STATUS extra is taken from the status field, so callers must call setStatus first; the
     * filename and id extras are added only when not null.
     */
    private void broadcastError(String filename, String id) {
        Intent intent = new Intent();
        intent.setAction("net.mivorio.dev260045.app790948.Radio231671.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("net.mivorio.dev260045.app790948.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) intent.putExtra("net.mivorio.dev260045.app790948.PlaylistManager.extra.FILENAME", filename);
        if (id != null) intent.putExtra("net.mivorio.dev260045.app790948.PlaylistManager.extra.PLAYLIST_ID", id);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Lets other classes replace the held playlist that EXPAND and SAVE work from.
     */
    static void setLoadedPlaylist(Playlist playlist) {
        Radio231671_PlaylistManager.loadedPlaylist = playlist;
    }

    /**
     * Invalid input (a null playlist, or a null or empty filename) is reported as ERROR_SAVING
     * without creating a loader.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        // Kept in the shared field so onStartCommand and onDestroy can reach the save in progress.
        loader = new Playlist.PlaylistLoader(playlist);
        if (loader == null) return;
        try {
            loader.save(this, filename);
            setStatus(PlaylistStatus.SAVED);
            Intent intent = new Intent();
            intent.setAction("net.mivorio.dev260045.app790948.Radio231671.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("net.mivorio.dev260045.app790948.PlaylistManager.extra.FILENAME", filename);
            broadcastManager.sendBroadcast(intent);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Updates the field and persists the name with commit, which writes synchronously, so a
     * readStatus call made after this returns already sees the new value.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences prefs = getSharedPreferences(getActionPrefix().substring(0, getActionPrefix().length() - 1), Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString("STATUS", status.name());
                edit.commit();
            }
        }
    }

    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    /**
     * These checks read the persisted status, so a value written by an earlier run still counts
     * until something overwrites it.
     */
    static boolean isExpanding(ContextWrapper context) {
        return PlaylistStatus.EXPANDING == readStatus(context);
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return PlaylistStatus.LOADING == status || PlaylistStatus.EXPANDING == status;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return PlaylistStatus.SAVING == status || PlaylistStatus.EXPANDING == status;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Every handler sends broadcasts through this manager, and onCreate runs before any
        // request is handled.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While a save is in progress the loader is left alone, so the write is not marked
        // cancelled; the expander is cancelled whatever the status.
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
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if ("net.mivorio.dev260045.app790948.Radio231671.PlaylistManager.action.LOAD".equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra("net.mivorio.dev260045.app790948.PlaylistManager.extra.FILENAME");
                // The 24-hour default applies only when the extra is absent; buildLoadIntent
                // always sets 0.
                long maxAgeMillis = intent.getLongExtra("net.mivorio.dev260045.app790948.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);

                // A missing or empty filename fails at once with ERROR_LOADING, and no read is
                // tried.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                // Cancellation is checked first, so a cancelled request reports CANCELLED_LOADING
                // even if loadPlaylist returned a playlist. A cancelled expander left over from an
                // earlier EXPAND also counts here.
                if (cancelled || (loader != null && loader.isCancelled())
                        || (expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                } else if (playlist != null) {
                    if (playlist != null) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction("net.mivorio.dev260045.app790948.Radio231671.PlaylistManager.broadcast.PLAYLIST_LOADED");
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Stored before broadcasting so receivers that call getLoadedPlaylist get
                        // the new playlist.
                        loadedPlaylist = playlist;
                        broadcastIntent.putExtra("net.mivorio.dev260045.app790948.PlaylistManager.extra.FILENAME", filename);
                        broadcastIntent.putExtra("net.mivorio.dev260045.app790948.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                } else {
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction("net.mivorio.dev260045.app790948.Radio231671.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // STATUS tells receivers why loading failed: STALE, NOT_FOUND or ERROR_LOADING.
                    broadcastIntent.putExtra("net.mivorio.dev260045.app790948.PlaylistManager.extra.STATUS", status.name());
                    broadcastIntent.putExtra("net.mivorio.dev260045.app790948.PlaylistManager.extra.FILENAME", filename);
                    broadcastManager.sendBroadcast(broadcastIntent);
                }
            } else if ("net.mivorio.dev260045.app790948.Radio231671.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Copied to a local so a setLoadedPlaylist call during the expand cannot switch
                // the source midway.
                Playlist source = loadedPlaylist;
                if (source != null) {
                    final String filenameNone = "";
                    String id = source.id;
                    // Each resource id must name a string array; the four arrays are read and
                    // passed together to expand.
                    int filesResId = intent.getIntExtra("net.mivorio.dev260045.app790948.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesResId = intent.getIntExtra("net.mivorio.dev260045.app790948.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descriptionsResId = intent.getIntExtra("net.mivorio.dev260045.app790948.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int trackTypesResId = intent.getIntExtra("net.mivorio.dev260045.app790948.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    String filename = intent.getStringExtra("net.mivorio.dev260045.app790948.PlaylistManager.extra.FILENAME");
                    // Saving needs the SAVE_AFTER_EXPANDING flag and a filename other than empty.
                    // With no filename extra at all the flag still applies, and savePlaylist then
                    // reports ERROR_SAVING.
                    boolean saveAfterExpanding = !filenameNone.equals(filename)
                            && intent.getBooleanExtra("net.mivorio.dev260045.app790948.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

                    Playlist playlist = null;
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, source.id);
                        return;
                    } else if (source != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            // Id and title come through the constructor and the other descriptive
                            // fields are copied below, so the expanded playlist keeps the source's
                            // metadata.
                            expander = new Playlist.PlaylistExpander(source.id, source.title);
                            if (expander != null) {
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);
                                expander.author = source.author;
                                expander.description = source.description;
                                expander.genre = source.genre;
                                expander.imageUrl = source.imageUrl;
                                playlist = expander.expand(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // A cancel that arrived during expand is reported here as CANCELLED_EXPANDING
                    // rather than as ERROR_EXPANDING.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, id);
                        return;                                         //*************** EXIT POINT ***************
                    }
                    if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // This passes the expanded playlist, not the source one.
                        AudioService.onPlaylistExpanded(playlist);
                        if (playlist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction("net.mivorio.dev260045.app790948.Radio231671.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Replaces the held playlist, so a later SAVE writes the expanded
                            // version.
                            loadedPlaylist = playlist;
                            broadcastIntent.putExtra("net.mivorio.dev260045.app790948.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                        // Saving runs on the same worker thread after the EXPANDED broadcast, so
                        // receivers see PLAYLIST_EXPANDED before PLAYLIST_SAVED or the save error.
                        if (saveAfterExpanding) {
                            savePlaylist(playlist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, id);
                    }
                } else {
                    // With no held playlist there is nothing to expand, and the error carries
                    // neither filename nor id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if ("net.mivorio.dev260045.app790948.Radio231671.PlaylistManager.action.SAVE".equals(action)) {
                // SAVING is set before the held playlist is read; savePlaylist sets it again on
                // valid input.
                setStatus(PlaylistStatus.SAVING);
                Playlist loadedPlaylist1 = loadedPlaylist;
                String filename = intent.getStringExtra("net.mivorio.dev260045.app790948.PlaylistManager.extra.FILENAME");
                savePlaylist(loadedPlaylist1, filename);
            } else if ("net.mivorio.dev260045.app790948.Radio231671.PlaylistManager.action.CANCEL".equals(action)) {
                // Handled as a special case in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread before the request is queued, so a CANCEL reaches the loader and
        // expander while the worker thread is still busy with an earlier request.
        if (intent != null) {
            final String action = intent.getAction();
            if ("net.mivorio.dev260045.app790948.Radio231671.PlaylistManager.action.CANCEL".equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // Asks the service to stop; onDestroy then cancels any loader or expander still
                // pending or running.
                stopSelf();
            }
        }
        // CANCEL is still passed on to the queue, where onHandleIntent does nothing with it.
        return super.onStartCommand(intent, flags, startId);
    }
}

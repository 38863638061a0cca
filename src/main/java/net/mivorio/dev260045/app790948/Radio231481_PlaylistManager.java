/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome through local broadcasts whose actions start with ACTION_PREFIX. Each
 * step records its PlaylistStatus both in a volatile field and in SharedPreferences, so the static
 * readStatus helpers can check progress from other code. A successful load or expand stores the
 * result in the static currentPlaylist. A later EXPAND builds on that playlist, and SAVE writes it
 * out. CANCEL takes effect in onStartCommand, which runs on the main thread while the worker may
 * be busy, by flagging the live loader or expander.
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

public class Radio231481_PlaylistManager extends IntentService {

    /**
     * Creates an IntentService with the specified name.
     */
    public Radio231481_PlaylistManager() {
        super("Radio231481_PlaylistManager");
    }

    /**
     * Prefix shared by the four accepted actions (action.LOAD, action.EXPAND, action.SAVE,
     * action.CANCEL) and by every broadcast this service sends.
     */
    private static final String ACTION_PREFIX = "net.mivorio.dev260045.app790948.Radio231481.PlaylistManager.";

    /**
     * Volatile because onDestroy reads it on the main thread while onHandleIntent writes it on the
     * worker; readStatus reads the persisted copy instead.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private LocalBroadcastManager broadcastManager;

    /**
     * Static, so it outlives each service instance; onHandleIntent sets it after a successful load
     * or expand, and setCurrentPlaylist lets other code replace it.
     */
    private static Playlist currentPlaylist;

    /**
     * Replaced for every load, save and expand, and read from the main thread by onStartCommand
     * and onDestroy to cancel whichever one is live.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set only by a CANCEL intent; onHandleIntent checks it after loading and before expanding.
     */
    private volatile boolean cancelled;

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    /**
     * Returns UNKNOWN when no STATUS key is stored; valueOf throws IllegalArgumentException if the
     * stored name matches no constant.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        final SharedPreferences sp = context.getSharedPreferences(
                "net.mivorio.dev260045.app790948.Radio231481.PlaylistManager", 0);
        if (sp != null && sp.contains("STATUS")) {
            status = PlaylistStatus.valueOf(sp.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * Each of these three predicates re-reads the persisted status, so it reflects the last
     * setStatus call of any instance, even one already destroyed.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus playlistStatus = Radio231481_PlaylistManager.readStatus(context);
        return playlistStatus == PlaylistStatus.LOADING || playlistStatus == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus playlistStatus = Radio231481_PlaylistManager.readStatus(context);
        return playlistStatus == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus playlistStatus = Radio231481_PlaylistManager.readStatus(context);
        return playlistStatus == PlaylistStatus.SAVING || playlistStatus == PlaylistStatus.EXPANDING;
    }

    /**
     * Sets a max age of 0, which makes loadPlaylist skip the staleness check; without that extra,
     * onHandleIntent defaults to one day.
     */
    static Intent createLoadIntent(Context context, String path) {
        Intent loadIntent = new Intent(ACTION_PREFIX + "action.LOAD", null, context, Radio231481_PlaylistManager.class);
        loadIntent.putExtra("net.mivorio.dev260045.app790948.PlaylistManager.extra.FILENAME",path);
        loadIntent.putExtra("net.mivorio.dev260045.app790948.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return loadIntent;
    }

    private void setStatus(PlaylistStatus playlistStatus) {
        this.status = playlistStatus;
        // store the status to preferences
        final SharedPreferences sp = getSharedPreferences(
                "net.mivorio.dev260045.app790948.Radio231481.PlaylistManager", 0);
        if (sp != null) {
            SharedPreferences.Editor spEditor = sp.edit();
            if (spEditor != null) {
                spEditor.putString("STATUS", playlistStatus.name());
                // commit, unlike apply, blocks until the value is written to disk before setStatus
                // returns.
                spEditor.commit();
            }
        }
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist currentPlaylist) {
        Radio231481_PlaylistManager.currentPlaylist = currentPlaylist;
    }

    /**
     * Returns null on cancel, failure, staleness or IO error; the status tells which, except that
     * cancel leaves it at LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                long start = System.currentTimeMillis();
                loader.load(this, filename);
                if (loader.isCancelled()) return playlist;
                if (loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    return playlist;
                }

                // Age is measured from just before the load started; for example, start 1,000,000
                // and timestamp 940,000 give 60,000 ms, which is STALE when the max age is 50,000.
                // A negative age, from a timestamp in the future, is also stale.
                long age = start - loader.timestamp;
                if (maxAgeMillisecs > 0 && (age < 0 || age > maxAgeMillisecs)) {
                    setStatus(PlaylistStatus.STALE);
                    return playlist;
                }

                playlist = loader.getPlaylist(this);
                setStatus(PlaylistStatus.FRESH);

                // AudioService receives the playlist here, before onHandleIntent checks for
                // cancel, so it is notified even for a load that is later reported as cancelled.
                AudioService.onPlaylistLoaded(playlist);
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ioe) {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // cancel the loading if it's not saving
        if (status != PlaylistStatus.SAVING) {
            // Only a loader that is not saving is flagged, so a save in progress can finish; an
            // expander is cancelled in either case.
            if (loader != null && (loader.isPending() || loader.isRunning())) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    private void savePlaylist(Playlist playlist, String filename) {
        // A null playlist, or a null or empty filename, is reported as ERROR_SAVING with an error
        // broadcast before any loader is created.
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        // Replacing the loader field means a CANCEL during the save targets this save loader,
        // while onDestroy spares it because the status is SAVING.
        loader = new Playlist.PlaylistLoader(playlist);
        if (loader != null) {
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);

                // send a broadcast that the playlist was saved
                Intent i = new Intent();
                i.setAction(ACTION_PREFIX + "broadcast.PLAYLIST_SAVED");
                i.addCategory(Intent.CATEGORY_DEFAULT);
                i.putExtra("net.mivorio.dev260045.app790948.PlaylistManager.extra.FILENAME", filename);
                broadcastManager.sendBroadcast(i);

            } catch (IOException ioe) {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
    }

    /**
     * The broadcast carries the current status name, so each caller sets the error status first;
     * filename and playlist id are added only when non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent i = new Intent();
        i.setAction(ACTION_PREFIX + "broadcast.ERROR");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("net.mivorio.dev260045.app790948.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
            i.putExtra("net.mivorio.dev260045.app790948.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            i.putExtra("net.mivorio.dev260045.app790948.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        broadcastManager.sendBroadcast(i);
    }

    /**
     * The IntentService calls this method from the default worker thread with the intent that started
     * the service. When this method returns, IntentService stops the service, as appropriate.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if ((ACTION_PREFIX + "action.LOAD").equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra("net.mivorio.dev260045.app790948.PlaylistManager.extra.FILENAME");
                // Without this extra, a loaded file older than 86400000 ms (one day) is treated as
                // stale.
                final long maxAgeMillisecs = intent.getLongExtra("net.mivorio.dev260045.app790948.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                Playlist loadedPlaylist = loadPlaylist(filename, maxAgeMillisecs);
                // A flagged cancel overrides whatever loadPlaylist returned, even a valid
                // playlist, and is reported as an error broadcast instead of a loaded one.
                if (cancelled || ((loader != null) && loader.isCancelled()) || ((expander != null) && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                if (loadedPlaylist != null) {
                    if (loadedPlaylist != null) {
                        Intent i = new Intent();
                        i.setAction(ACTION_PREFIX + "broadcast.PLAYLIST_LOADED");
                        i.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = loadedPlaylist;
                        i.putExtra("net.mivorio.dev260045.app790948.PlaylistManager.extra.FILENAME", filename);
                        i.putExtra("net.mivorio.dev260045.app790948.PlaylistManager.extra.PLAYLIST_ID", loadedPlaylist.id);
                        broadcastManager.sendBroadcast(i);
                    }
                } else {
                    // PLAYLIST_NOT_LOADED carries the status loadPlaylist left, such as NOT_FOUND,
                    // STALE or ERROR_LOADING, so receivers can tell why the load failed.
                    Intent i = new Intent();
                    i.setAction(ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED");
                    i.addCategory(Intent.CATEGORY_DEFAULT);
                    i.putExtra("net.mivorio.dev260045.app790948.PlaylistManager.extra.STATUS", status.name());
                    i.putExtra("net.mivorio.dev260045.app790948.PlaylistManager.extra.FILENAME", filename);
                    broadcastManager.sendBroadcast(i);
                }
            } else if ((ACTION_PREFIX + "action.EXPAND").equals(action)) {
                // EXPAND builds a new playlist from the static currentPlaylist plus four
                // string-array resources whose ids come from the extras; with no base playlist it
                // fails with ERROR_EXPANDING and names no ids.
                setStatus(PlaylistStatus.EXPANDING);
                Playlist resultPlaylist = null;
                Playlist basePlaylist = Radio231481_PlaylistManager.currentPlaylist;
                if (basePlaylist != null) {
                    // Kept so that error broadcasts name the base playlist whatever happens to
                    // currentPlaylist later.
                    String originalPlaylistId = basePlaylist.id;
                    // get the string array resource ids
                    final int filesResId = intent.getIntExtra(
                            "net.mivorio.dev260045.app790948.PlaylistManager.extra.FILES_RES_ID", 0);
                    final int titlesResId = intent.getIntExtra(
                            "net.mivorio.dev260045.app790948.PlaylistManager.extra.TITLES_RES_ID", 0);
                    final int descriptionsResId = intent.getIntExtra(
                            "net.mivorio.dev260045.app790948.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    final int trackTypesResId = intent.getIntExtra(
                            "net.mivorio.dev260045.app790948.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    final String filename = intent.getStringExtra(
                            "net.mivorio.dev260045.app790948.PlaylistManager.extra.FILENAME");
                    // Saving needs an explicit flag; an empty filename turns it off, while a null
                    // filename passes this test and is rejected later by savePlaylist.
                    final boolean saveWhenExpanded = !"".equals(filename) &&
                            intent.getBooleanExtra(
                                    "net.mivorio.dev260045.app790948.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                                    false);

                    if (cancelled) {
                        resultPlaylist = null;
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, basePlaylist.id);
                        return;
                    } else if (basePlaylist != null) {
                        Resources res = getResources();
                        if (res != null) {
                            // The expander starts from the base playlist's id and title and is
                            // given its author, image URL, description and genre; the tracks come
                            // from the resource arrays.
                            expander = new Playlist.PlaylistExpander(basePlaylist.id, basePlaylist.title);
                            if (expander != null) {
                                // A resource-id extra that is missing defaults to 0, which is not
                                // a valid resource id, so getStringArray throws
                                // Resources.NotFoundException.
                                String[] files =               res.getStringArray(filesResId);
                                String[] titles =              res.getStringArray(titlesResId);
                                String[] subtitles =           res.getStringArray(descriptionsResId);
                                String[] trackTypes =          res.getStringArray(trackTypesResId);
                                expander.author = basePlaylist.author;
                                expander.imageUrl = basePlaylist.imageUrl;
                                expander.description = basePlaylist.description;
                                expander.genre = basePlaylist.genre;
                                resultPlaylist = expander.expand(files, titles, subtitles, trackTypes).build();
                            }
                        }
                    }
                    // Checked after expand returns because a CANCEL on the main thread can flag
                    // the expander while it runs.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, originalPlaylistId);
                        return;
                    }
                    if (resultPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);

                        // The audio service is given the expanded playlist.
                        AudioService.onPlaylistExpanded(resultPlaylist);

                        // broadcast that the playlist was expanded
                        if (resultPlaylist != null) {
                            Intent i = new Intent();
                            i.setAction(ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED");
                            i.addCategory(Intent.CATEGORY_DEFAULT);
                            // After this, a following EXPAND or SAVE works on the expanded
                            // playlist rather than the base one.
                            currentPlaylist = resultPlaylist;
                            i.putExtra("net.mivorio.dev260045.app790948.PlaylistManager.extra.PLAYLIST_ID", resultPlaylist.id);
                            broadcastManager.sendBroadcast(i);
                        }
                        // The save runs on this same worker call, after the expanded broadcast,
                        // and moves the status through SAVING to SAVED or ERROR_SAVING.
                        if (saveWhenExpanded) {
                            savePlaylist(resultPlaylist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, originalPlaylistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if ((ACTION_PREFIX + "action.SAVE").equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra("net.mivorio.dev260045.app790948.PlaylistManager.extra.FILENAME");

                // Saves whatever currentPlaylist holds; if nothing has been loaded or expanded,
                // savePlaylist reports ERROR_SAVING.
                savePlaylist(currentPlaylist, filename);
            } else if ((ACTION_PREFIX + "action.CANCEL").equals(action)) {

            }
        }
    }

    /**
     * Runs on the main thread for every start request, so a CANCEL reaches the live loader and
     * expander here instead of waiting in the queue behind the request they serve; the intent is
     * still passed to super.
     */
    @Override
    public int onStartCommand(final Intent intent, int flags, int startId) {
        if (intent != null) {
            if ((ACTION_PREFIX + "action.CANCEL").equals(intent.getAction())) {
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
        return super.onStartCommand(intent, flags, startId);
    }
}

/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome as a local broadcast whose action starts with actionPrefix(). Before
 * working, each of these requests records a PlaylistStatus both in the volatile field and in
 * private SharedPreferences, so readStatus and the isLoading/isExpanding/isSaving helpers can
 * query it from other components. A successful load or expand replaces the static currentPlaylist
 * and notifies AudioService; EXPAND and SAVE then read that playlist, and EXPAND can chain into a
 * save. CANCEL is caught in onStartCommand on the main thread, which flags the loader and expander
 * that the worker thread checks after each step.
 */
package net.mivorio.dev260045.app790948;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import net.mivorio.dev260045.app790948.Playlist.PlaylistExpander;
import net.mivorio.dev260045.app790948.Playlist.PlaylistLoader;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Radio231418_PlaylistManager extends IntentService 
{
    /**
     * Written by onStartCommand on the main thread and read on the worker thread, hence volatile.
     * Nothing resets it, so once set, every later LOAD or EXPAND handled by this instance ends as
     * cancelled.
     */
    private volatile boolean cancelled;
    /**
     * In-memory copy of the persisted status; broadcastError and the not-loaded broadcast send its
     * name as the STATUS extra.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Holds the loader of the most recent load or save so that onStartCommand and onDestroy can
     * mark it cancelled; each load or save replaces it.
     */
    private volatile PlaylistLoader loader;
    /**
     * Holds the expander of the most recent EXPAND so that cancellation can reach it, and LOAD
     * also checks it after loading.
     */
    private volatile PlaylistExpander expander;
    private LocalBroadcastManager broadcastManager;

    /**
     * Static, so it outlives a single service instance and is shared with package code through the
     * getter and setter below.
     */
    private static Playlist currentPlaylist;
    
    // Static convenience methods.
    
    static Intent createLoadIntent(Context context, String loadFilename) {
        // A max age of 0 turns off the age check in loadPlaylist, so a load started from this
        // intent accepts a file of any age.
        Intent loadIntent = new Intent(actionPrefix() + "action.LOAD", null, context, Radio231418_PlaylistManager.class);
        loadIntent.putExtra("net.mivorio.dev260045.app790948.PlaylistManager.extra.FILENAME", loadFilename);
        loadIntent.putExtra("net.mivorio.dev260045.app790948.PlaylistManager.extra.MAX_AGE_MILLISECS", (long) 0);
        return loadIntent;
    }

    public static String actionPrefix() {
        return "net.mivorio.dev260045.app790948.Radio231418.PlaylistManager.";
    }
    
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /* package */ static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }
    
    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }
    
    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }
    
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        // An absent key yields UNKNOWN. A present value is passed to valueOf, which throws
        // IllegalArgumentException unless it is an exact constant name, as setStatus writes it.
        SharedPreferences prefs = context.getSharedPreferences("net.mivorio.dev260045.app790948.Radio231418.PlaylistManager", MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS"))
            status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        return status;
    }
    
    // Constructor.
    
    public Radio231418_PlaylistManager() 
    {
        super("Radio231418_PlaylistManager");
    }

    // IntentService.

    @Override
    public void onCreate() 
    {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }
    
    @Override
    public void onDestroy() {
        // The loader is marked cancelled only when the status is not SAVING, so a save that is
        // still running keeps its loader state.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning()))
            loader.state = PlaylistLoader.LoaderState.CANCELLED;
        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null)
            return;
        
        final String action = intent.getAction();

        if (("" + actionPrefix() + "action.LOAD").equals(action)) {
            // The status is set before validation, so an error broadcast sent below carries
            // ERROR_LOADING rather than a status left over from an earlier request.
            setStatus(PlaylistStatus.LOADING);
            
            final String filename = 
                intent.getStringExtra("net.mivorio.dev260045.app790948.PlaylistManager.extra.FILENAME");
            // If the extra is missing, the age limit defaults to one day; intents from
            // createLoadIntent always carry 0, which disables the check.
            final long maxAgeMillis = 
                intent.getLongExtra("net.mivorio.dev260045.app790948.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);

            if (filename == null || "".equals(filename)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            } 
            
            final Playlist playlist = loadPlaylist(filename, maxAgeMillis);
            // Cancellation is checked only after loadPlaylist returns, so a cancel that arrives
            // mid-load is broadcast as an ERROR with CANCELLED_LOADING and no playlist is
            // installed.
            if (cancelled || (loader != null && loader.isCancelled()) 
                || (expander != null && expander.isCancelled())) 
            {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
                return;
            } 
            
            if (playlist != null) {
                if (playlist != null) {
                    Intent statusIntent = new Intent();
                    statusIntent.setAction("" + actionPrefix() + "broadcast.PLAYLIST_LOADED");
                    statusIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    currentPlaylist = playlist;
                    statusIntent.putExtra("net.mivorio.dev260045.app790948.PlaylistManager.extra.FILENAME", filename);
                    statusIntent.putExtra("net.mivorio.dev260045.app790948.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                    broadcastManager.sendBroadcast(statusIntent);
                }
            } else {
                // The STATUS extra carries what loadPlaylist set; for example STALE for a file
                // older than the limit, NOT_FOUND for a missing file, or ERROR_LOADING.
                Intent statusIntent = new Intent();
                statusIntent.setAction("" + actionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
                statusIntent.addCategory(Intent.CATEGORY_DEFAULT);
                statusIntent.putExtra("net.mivorio.dev260045.app790948.PlaylistManager.extra.STATUS", status.name());
                statusIntent.putExtra("net.mivorio.dev260045.app790948.PlaylistManager.extra.FILENAME", filename);
                broadcastManager.sendBroadcast(statusIntent);
            }
        } else if (("" + actionPrefix() + "action.EXPAND").equals(action)) {
            
            setStatus(PlaylistStatus.EXPANDING);
            
            final Playlist playlist = getCurrentPlaylist();
            if (playlist == null) {
                // nothing to expand.
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }
            final String playlistId = playlist.id;
            // All four array resource ids must be supplied. A missing extra leaves 0, and
            // getStringArray throws Resources.NotFoundException for an id that does not exist.
            final int filesResId = intent.getIntExtra("net.mivorio.dev260045.app790948.PlaylistManager.extra.FILES_RES_ID", 0);
            final int titlesResId = intent.getIntExtra("net.mivorio.dev260045.app790948.PlaylistManager.extra.TITLES_RES_ID", 0);
            final int descriptionsResId = intent.getIntExtra("net.mivorio.dev260045.app790948.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
            final int typesResId = intent.getIntExtra("net.mivorio.dev260045.app790948.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
            String saveFilename = 
                intent.getStringExtra("net.mivorio.dev260045.app790948.PlaylistManager.extra.FILENAME");
            // Saving needs both SAVE_AFTER_EXPANDING set to true and a non-empty name. A null
            // filename passes this test, and savePlaylist then reports ERROR_SAVING.
            final boolean savePlaylist = !"".equals(saveFilename) 
                && intent.getBooleanExtra("net.mivorio.dev260045.app790948.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

            Playlist expandedPlaylist = null;

            // This check comes before any expander is built, so a cancel that arrived earlier
            // skips the expansion.
            if (cancelled) {
                // cancelled.
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlist.id);
                return;
            } else if (playlist == null) {
                expandedPlaylist = null;
            } else {
                Resources res = getResources();
                if (res != null) {
                    // The expander starts with the current playlist's id and title. Its metadata
                    // fields are copied over before expand runs over the four parallel arrays.
                    expander = new PlaylistExpander(playlist.id, playlist.title);
                    if (expander != null) {
                        String[] allFiles = res.getStringArray(filesResId);
                        String[] allTitles = res.getStringArray(titlesResId);
                        String[] allDescs = res.getStringArray(descriptionsResId);
                        String[] allTypes = res.getStringArray(typesResId);
                        
                            expander.description = playlist.description;
                            expander.author = playlist.author;
                            expander.genre = playlist.genre;
                            expander.imageUrl = playlist.imageUrl;

                            expandedPlaylist = expander.expand(allFiles, allTitles, allDescs, allTypes)
                                .build();
                    }
                }
            }

            // onStartCommand can cancel the expander while expand runs on this thread. In that
            // case any result is dropped and currentPlaylist stays unchanged.
            if (expander != null && expander.isCancelled()) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlistId);
                return;
            }

            if (expandedPlaylist != null) {
                // Steps run in this order: the status becomes EXPANDED, AudioService is told, then
                // currentPlaylist is replaced and the broadcast is sent. An optional save comes
                // last and moves the status on to SAVING and then SAVED or ERROR_SAVING.
                setStatus(PlaylistStatus.EXPANDED);
                // The listener receives the expanded playlist, and it is called before
                // currentPlaylist is replaced below.
                AudioService.onPlaylistExpanded(expandedPlaylist);
                if (expandedPlaylist != null) {
                    final Intent statusIntent = new Intent();
                    statusIntent.setAction("" + actionPrefix() + "broadcast.PLAYLIST_EXPANDED");
                    statusIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    currentPlaylist = expandedPlaylist;
                    statusIntent.putExtra("net.mivorio.dev260045.app790948.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
                    broadcastManager.sendBroadcast(statusIntent);
                }

                if (savePlaylist) {
                    savePlaylist(expandedPlaylist, saveFilename);
                }
            } else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, playlistId);
            }

        } else if (("" + actionPrefix() + "action.SAVE").equals(action)) {
            // Saves whatever currentPlaylist holds at this moment. A null playlist or an empty or
            // missing filename ends as ERROR_SAVING inside savePlaylist.
            setStatus(PlaylistStatus.SAVING);
            final Playlist playlist = getCurrentPlaylist();
            final String filename = 
                intent.getStringExtra("net.mivorio.dev260045.app790948.PlaylistManager.extra.FILENAME");
            savePlaylist(playlist, filename);
        } else if (("" + actionPrefix() + "action.CANCEL").equals(action)) {
            // Cancelling is handled in onStartCommand.
        }
        
    }

/**
 * Wraps the playlist in a fresh loader stored in the shared field and sets SAVING first, so
 * onDestroy leaves that loader alone. An IOException from save becomes ERROR_SAVING plus an ERROR
 * broadcast with the filename.
 */
private void savePlaylist(final Playlist playlist, final String filename) 
{
    if (playlist == null || filename == null || "".equals(filename)) {
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
        return;
    } 

    setStatus(PlaylistStatus.SAVING);
    
    loader = new Playlist.PlaylistLoader(playlist);
    if (loader == null) {
        return;
    }

    try {
        loader.save(this, filename);
    
        setStatus(PlaylistStatus.SAVED);
        
        Intent statusIntent = new Intent();
        statusIntent.setAction("" + actionPrefix() + "broadcast.PLAYLIST_SAVED");
        statusIntent.addCategory(Intent.CATEGORY_DEFAULT);
        statusIntent.putExtra("net.mivorio.dev260045.app790948.PlaylistManager.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(statusIntent);
            
    } catch (IOException e) {
        e.printStackTrace();
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }
}
    
    /**
     * Sends the current status name, so callers must call setStatus before this. Filename and
     * playlist id are added only when they are non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent statusIntent = new Intent();
        statusIntent.setAction("" + actionPrefix() + "broadcast.ERROR");
        statusIntent.addCategory(Intent.CATEGORY_DEFAULT);
        statusIntent.putExtra("net.mivorio.dev260045.app790948.PlaylistManager.extra.STATUS", status.name());
        if (filename != null)
            statusIntent.putExtra("net.mivorio.dev260045.app790948.PlaylistManager.extra.FILENAME", filename);
        if (playlistId != null)
            statusIntent.putExtra("net.mivorio.dev260045.app790948.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        broadcastManager.sendBroadcast(statusIntent);
        
    }
    
    /**
     * commit writes synchronously on the calling thread, so the new status is stored before any
     * broadcast that follows it.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        SharedPreferences prefs = getSharedPreferences("net.mivorio.dev260045.app790948.Radio231418.PlaylistManager", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("STATUS", newStatus.name());
                editor.commit();
            }
        }
    }

    /**
     * Returns null on cancel, failure, missing file, I/O error or a stale file; a cancel leaves
     * the status at LOADING for the caller's check. The time is read before load, and age = now -
     * timestamp. For example, with a one-day limit (86,400,000 ms) and a file stamped two days
     * earlier, age is 172,800,000, which exceeds the limit, so the result is STALE and null. A
     * negative age, from a timestamp in the future, is also treated as stale.
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeMillis) 
    {
        Playlist playlist = null;

        loader = new PlaylistLoader();
        if (loader != null) {
            try {
                final long now = System.currentTimeMillis();
                loader.load(this, filename);
                
                if (loader.isCancelled() || loader.hasFailed()) {
                    playlist = null;
                    if (!loader.isCancelled())
                        setStatus(PlaylistStatus.ERROR_LOADING);
                } else {
                    long age = now - loader.timestamp;
                    if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
                        setStatus(PlaylistStatus.STALE);
                        return null; // playlist is too old.
                    } 
                    
                    playlist = loader.getPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    // AudioService sees the loaded playlist before onHandleIntent installs it as
                    // currentPlaylist.
                    AudioService.onPlaylistLoaded(playlist);
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Runs on the main thread before the intent is queued, so CANCEL can stop work that is already
     * in progress on the worker thread. The CANCEL intent is still passed to super, and
     * onHandleIntent ignores it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) 
    {
        if (intent != null) {
            final String action = intent.getAction();
            if (("" + actionPrefix() + "action.CANCEL").equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = PlaylistLoader.LoaderState.CANCELLED;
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

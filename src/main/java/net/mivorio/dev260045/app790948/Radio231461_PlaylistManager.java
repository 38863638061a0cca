/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * keeping one static current playlist that successful loads and expansions replace. Each step
 * records a PlaylistStatus both in a volatile field and in private shared preferences, so the
 * static status queries can read progress from any component without a service instance. Outcomes
 * go out as local broadcasts: a loaded, expanded or saved action on success, or an error or
 * not-loaded action carrying the status name. A CANCEL intent is caught in onStartCommand on the
 * main thread, which marks the loader and expander in use and stops the service, and
 * onHandleIntent reports the cancellation once the running step returns. An expansion can chain
 * into a save of its result.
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

public class Radio231461_PlaylistManager extends IntentService {

    public Radio231461_PlaylistManager() {
        super("Radio231461_PlaylistManager");
    }

    /**
     * Builds a LOAD request aimed at this service; the explicit zero overrides the default maximum
     * age that onHandleIntent applies when the extra is absent.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent("net.mivorio.dev260045.app790948.Radio231461.PlaylistManager.action.LOAD", null, context, Radio231461_PlaylistManager.class);
        intent.putExtra("net.mivorio.dev260045.app790948.PlaylistManager.extra.FILENAME", filename);

        // A maximum age of zero accepts a saved playlist of any age
        intent.putExtra("net.mivorio.dev260045.app790948.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);

        return intent;
    }

    /**
     * Common start of every action this service handles or broadcasts, so LOAD is this prefix plus
     * "action.LOAD"; the extra keys use a different prefix without the Radio231461 segment.
     */
    public static String getActionPrefix() {
        return "net.mivorio.dev260045.app790948.Radio231461.PlaylistManager.";
    }

    /**
     * Loader of the current load or save; volatile because onStartCommand and onDestroy, on the
     * main thread, set its state to CANCELLED while the worker thread runs it.
     */
    private volatile Playlist.PlaylistLoader loader;

    private LocalBroadcastManager broadcastManager;

    /**
     * Expander of the current expansion, volatile for the same reason as loader; it stays set
     * after the expansion ends, so the LOAD cancellation check also sees it.
     */
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set when a CANCEL intent arrives and not cleared anywhere in this class, so it holds for the
     * rest of this instance; onHandleIntent checks it after loading and before expanding.
     */
    private volatile boolean cancelled;



    /**
     * Reads the header first and checks the age against the moment taken before the read, then
     * reads the body. Returns null when stale, cancelled, failed, missing or unreadable. The
     * status is set in every case except cancellation.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {

        Playlist playlist = null;

        loader = new Playlist.PlaylistLoader();

        if (loader != null) {
            try {

                // Taking the time before the read keeps a slow read from counting toward the
                // file's age.
                long now = System.currentTimeMillis();
                loader.load(this, filename);

                // A cancelled load sets no status here; onHandleIntent records CANCELLED_LOADING
                // afterwards.
                if (!loader.isCancelled() && !loader.hasFailed()) {

                    long age = now - loader.timestamp;
                    // With maxAgeMillis 86400000 and a timestamp 90000000 ms before now, age is
                    // 90000000 and the playlist is stale; a negative age, from a timestamp ahead
                    // of the clock, is stale too, and a maxAgeMillis of zero or less skips the
                    // check.
                    if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
                        // This playlist is older than we want - so seen as not loaded
                        setStatus(PlaylistStatus.STALE);
                        return null;
                    }

                    playlist = loader.getPlaylist(this);

                    setStatus(PlaylistStatus.FRESH);
                    // AudioService hears of the playlist before onHandleIntent makes it current
                    // and broadcasts it.
                    AudioService.onPlaylistLoaded(playlist);
                } else if (!loader.isCancelled()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }

            } catch (FileNotFoundException e) {
                // FileNotFoundException extends IOException, so this catch must come first to
                // yield NOT_FOUND rather than ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Reads the status persisted by setStatus, so it shows the latest step recorded by any
     * instance, or UNKNOWN before anything was stored. The stored name must match a PlaylistStatus
     * constant, since valueOf rejects any other.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {

        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        final SharedPreferences prefs = context.getSharedPreferences("net.mivorio.dev260045.app790948.Radio231461.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS")) {
            status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }

        return status;
    }

    /**
     * Sends the ERROR broadcast with the instance status field, so every caller sets the status
     * first; a null filename or id is left out of the extras rather than sent.
     */
    private void broadcastError(String filename, String playlistId) {

        Intent intent = new Intent();
        intent.setAction("net.mivorio.dev260045.app790948.Radio231461.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("net.mivorio.dev260045.app790948.PlaylistManager.extra.STATUS", status.name());

        if (filename != null) {
            intent.putExtra("net.mivorio.dev260045.app790948.PlaylistManager.extra.FILENAME", filename);
        }

        if (playlistId != null) {
            intent.putExtra("net.mivorio.dev260045.app790948.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }

        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Shared by every instance and caller: successful loads and expansions replace it, EXPAND and
     * SAVE read it.
     */
    private static Playlist currentPlaylist;

    static void setCurrentPlaylist(Playlist currentPlaylist) {
        Radio231461_PlaylistManager.currentPlaylist = currentPlaylist;
    }

    /**
     * Writes the playlist through a loader built around it, ending in SAVED with a PLAYLIST_SAVED
     * broadcast or ERROR_SAVING with an ERROR broadcast. Storing that loader in the field lets a
     * later CANCEL mark it.
     */
    private void savePlaylist(Playlist playlist, String filename) {

        // If it looks like we're not set up to handle this request then
        // report an error
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        // SAVING is recorded before the loader exists, so onDestroy, seeing SAVING, leaves this
        // loader running.
        setStatus(PlaylistStatus.SAVING);
        loader = new Playlist.PlaylistLoader(playlist);

        if (loader == null) {
            return;
        }

        try {
            loader.save(this, filename);
            setStatus(PlaylistStatus.SAVED);

            // Only here on success
            Intent intent = new Intent();
            intent.setAction("net.mivorio.dev260045.app790948.Radio231461.PlaylistManager.broadcast.PLAYLIST_SAVED");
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
     * Updates the in-memory field read by broadcastError and onDestroy, and persists the name for
     * getStatus; commit writes synchronously, so a getStatus call right after sees the new value.
     */
    private void setStatus(PlaylistStatus status) {

        this.status = status;
        final SharedPreferences prefs = getSharedPreferences("net.mivorio.dev260045.app790948.Radio231461.PlaylistManager", Context.MODE_PRIVATE);

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Like the two helpers below, this reads the persisted status, so it reflects the last step
     * recorded, which may belong to a run that has already ended.
     */
    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    @Override
    public void onCreate() {

        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {

        // If saving, then don't cancel the loader
        if (status != PlaylistStatus.SAVING) {
            // Only a loader still pending or running is marked, by writing its state directly.
            if (loader != null && (loader.isPending() || loader.isRunning())) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }

        // An expander still pending or running is cancelled whether or not a save is in progress.
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    /**
     * Runs on the worker thread, one queued intent at a time, dispatching on the action.
     */
    @Override
    protected void onHandleIntent(Intent intent) {

        if (intent == null) {
            return;
        }

        String action = intent.getAction();

        if ("net.mivorio.dev260045.app790948.Radio231461.PlaylistManager.action.LOAD".equals(action)) {

            // LOADING is recorded before validation, so isLoadingOrExpanding reports true from
            // here until an outcome is set.
            setStatus(PlaylistStatus.LOADING);

            String filename = intent.getStringExtra("net.mivorio.dev260045.app790948.PlaylistManager.extra.FILENAME");
            // Used only when the extra is absent; 86400000 ms is 24 hours.
            long maxAgeMillis = intent.getLongExtra("net.mivorio.dev260045.app790948.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);

            if (filename == null || "".equals(filename)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }

            Playlist playlist = loadPlaylist(filename, maxAgeMillis);

            // If we've been cancelled while loading then report the cancellation
            // instead of success or failure
            if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                // The flag alone is enough, so a cancel arriving just after a successful read
                // still discards the result without a PLAYLIST_LOADED broadcast.
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
                return;
            }

            if (playlist != null) {

                // Only here on success
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction("net.mivorio.dev260045.app790948.Radio231461.PlaylistManager.broadcast.PLAYLIST_LOADED");
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                // The playlist becomes current before the broadcast, so receivers calling
                // getCurrentPlaylist get this one.
                currentPlaylist = playlist;
                broadcastIntent.putExtra("net.mivorio.dev260045.app790948.PlaylistManager.extra.FILENAME", filename);
                broadcastIntent.putExtra("net.mivorio.dev260045.app790948.PlaylistManager.extra.PLAYLIST_ID", playlist.id);

                broadcastManager.sendBroadcast(broadcastIntent);

            } else {
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction("net.mivorio.dev260045.app790948.Radio231461.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                // The STATUS extra carries whatever loadPlaylist left, such as STALE, NOT_FOUND or
                // ERROR_LOADING.
                broadcastIntent.putExtra("net.mivorio.dev260045.app790948.PlaylistManager.extra.STATUS", status.name());
                broadcastIntent.putExtra("net.mivorio.dev260045.app790948.PlaylistManager.extra.FILENAME", filename);

                broadcastManager.sendBroadcast(broadcastIntent);
            }
        } else if ("net.mivorio.dev260045.app790948.Radio231461.PlaylistManager.action.EXPAND".equals(action)) {

            setStatus(PlaylistStatus.EXPANDING);

            // Expansion works on the playlist from the last load or expansion; with none it fails
            // at once.
            Playlist playlist = getCurrentPlaylist();

            if (playlist == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }

            String playlistId = playlist.id;
            boolean saveAfterExpanding = false;

            int filesResId = intent.getIntExtra("net.mivorio.dev260045.app790948.PlaylistManager.extra.FILES_RES_ID", 0);
            int titlesResId = intent.getIntExtra("net.mivorio.dev260045.app790948.PlaylistManager.extra.TITLES_RES_ID", 0);
            int descriptionsResId = intent.getIntExtra("net.mivorio.dev260045.app790948.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
            int trackTypesResId = intent.getIntExtra("net.mivorio.dev260045.app790948.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
            String filename = intent.getStringExtra("net.mivorio.dev260045.app790948.PlaylistManager.extra.FILENAME");

            // A null filename passes this test, so the flag is still read and savePlaylist later
            // rejects the null name with ERROR_SAVING.
            if (!"".equals(filename)) {
                saveAfterExpanding = intent.getBooleanExtra("net.mivorio.dev260045.app790948.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
            }

            Playlist expandedPlaylist = null;

            // A cancel that came before expansion starts ends here, before any resources are read.
            if (cancelled) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlistId);
                return;
            } else if (playlist != null) {

                Resources resources = getResources();
                if (resources != null) {
                    // Id and title go through the constructor and the other metadata is copied
                    // onto the expander before expand, so the built playlist keeps the source
                    // playlist's details.
                    expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
                    if (expander != null) {
                        String[] files = resources.getStringArray(filesResId);
                        String[] titles = resources.getStringArray(titlesResId);
                        String[] descriptions = resources.getStringArray(descriptionsResId);
                        String[] trackTypes = resources.getStringArray(trackTypesResId);
                        
                        expander.description = playlist.description;
                        expander.imageUrl = playlist.imageUrl;
                        expander.author = playlist.author;
                        expander.genre = playlist.genre;
                        
                        expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
                    }
                }
            }

            // Checked after expand returns, since onStartCommand can call cancel on this expander
            // while expand runs; whatever was built is then dropped.
            if ((expander != null && expander.isCancelled())) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlistId);
                return;
            }

            if (expandedPlaylist != null) {
                setStatus(PlaylistStatus.EXPANDED);

                AudioService.onPlaylistExpanded(expandedPlaylist);

                // Only here on success
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction("net.mivorio.dev260045.app790948.Radio231461.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                // Replaced before the broadcast so receivers see the expanded playlist, and before
                // the optional save, which writes this same object.
                currentPlaylist = expandedPlaylist;
                broadcastIntent.putExtra("net.mivorio.dev260045.app790948.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);

                broadcastManager.sendBroadcast(broadcastIntent);


                // The save runs after the EXPANDED broadcast, moving the status on to SAVING and
                // then SAVED or ERROR_SAVING.
                if (saveAfterExpanding) {
                    savePlaylist(expandedPlaylist, filename);
                }
            } else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, playlistId);
            }
        } else if ("net.mivorio.dev260045.app790948.Radio231461.PlaylistManager.action.SAVE".equals(action)) {
            setStatus(PlaylistStatus.SAVING);
            // savePlaylist sets SAVING again, or ERROR_SAVING when there is no current playlist or
            // no filename.
            savePlaylist(currentPlaylist, intent.getStringExtra("net.mivorio.dev260045.app790948.PlaylistManager.extra.FILENAME"));
        } else if ("net.mivorio.dev260045.app790948.Radio231461.PlaylistManager.action.CANCEL".equals(action)) {
            // Cancellation is handled in onStartCommand
        }
    }

    /**
     * Runs on the main thread as each intent arrives, while onHandleIntent may still be busy on
     * the worker thread; the CANCEL intent is also handed to super, so it is queued and later
     * reaches onHandleIntent, which does nothing with it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // We need to intercept any cancel calls here, so we can quickly stop the loader and expander
        if (intent != null) {
            if ("net.mivorio.dev260045.app790948.Radio231461.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // Asks for the service to stop; its onDestroy repeats the cancellation of the
                // loader, unless the status is SAVING, and of the expander.
                stopSelf();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }
}

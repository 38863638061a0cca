/*
 * Runs playlist load, expand and save requests as a background intent service and reports each
 * outcome to the app through local broadcasts. onHandleIntent dispatches on the action. Loading
 * reads a named file through a PlaylistLoader and may reject it as stale. Expanding builds a new
 * playlist from the current one plus four string-array resources and can then save it, and saving
 * writes the current playlist. The shared static currentPlaylist is the input of expand and save,
 * so a load or expand must succeed first; every step records a PlaylistStatus in a field and in
 * private shared preferences, which the static query methods read.
 */
package net.mivorio.dev260045.app790948;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio231502_PlaylistManager extends IntentService {
    
	/**
	 * Last status set on this instance; broadcastError and the NOT_LOADED broadcast read it, so
	 * setStatus must run before them. It is volatile because onDestroy reads it on the main thread
	 * while onHandleIntent writes it on the worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Set only by a CANCEL intent and never cleared, so once set, every later load or expand in
	 * this service instance ends as cancelled.
	 */
	private volatile boolean cancelled;
    
    /**
     * Loader of the latest load or save, kept in a field so onStartCommand and onDestroy can mark
     * it cancelled from the main thread.
     */
    private volatile Playlist.PlaylistLoader fileHandler;
    /**
     * Expander of the latest expand request, kept for the same cancellation path.
     */
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Created in onCreate, so it is set before any intent is handled.
     */
    private android.support.v4.content.LocalBroadcastManager broadcaster;
    /**
     * Shared by all instances; set by a successful load or expand and by setCurrentPlaylist, and
     * read as the input of EXPAND and SAVE.
     */
    private static Playlist currentPlaylist;

	public Radio231502_PlaylistManager() {
	    super("Radio231502_PlaylistManager");
	}
	
    /**
     * The max age of 0 turns the staleness check in loadPlaylist off, so any successfully read
     * file is accepted.
     */
    static Intent createLoadIntent(Context context, String fileName) {
        Intent load = new Intent("net.mivorio.dev260045.app790948.Radio231502.PlaylistManager.action.LOAD", null,
            context, Radio231502_PlaylistManager.class);
        load.putExtra("net.mivorio.dev260045.app790948.PlaylistManager.extra.FILENAME", fileName);
        load.putExtra("net.mivorio.dev260045.app790948.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return load;
    }
    
    /**
     * Common prefix of this service's action strings.
     */
    public static String getActionPrefix() {
        return "net.mivorio.dev260045.app790948.Radio231502.PlaylistManager."; //$NON-NLS-1$
    }
 
    /**
     * Returns the loaded playlist or null; on null the status tells why, for example STALE,
     * NOT_FOUND or ERROR_LOADING, or it is still LOADING when the loader reports cancelled.
     */
    private Playlist loadPlaylist(String fileName, long maxAgeMilliSecs) {
        Playlist playlist = null;
        fileHandler = new Playlist.PlaylistLoader();
        if (fileHandler != null) {
            // This local shadows the field; setStatus below updates both.
            PlaylistStatus status;
            try {
                // The clock is read before loading, so the age compares the file timestamp with
                // the request start.
                long timeStarted = System.currentTimeMillis(); 
                fileHandler.load(this, fileName);
                // A cancelled open leaves playlist null and the status at LOADING, a failed one
                // sets ERROR_LOADING; the caller then reports cancellation or not-loaded.
                if (!fileHandler.isCancelled() && !fileHandler.hasFailed()) {
                    // With a 24-hour limit of 86,400,000 ms, a timestamp 25 hours old gives diff
                    // 90,000,000 and STALE; a timestamp later than the start gives a negative diff
                    // and is also STALE.
                    long diff = timeStarted - fileHandler.timestamp;
                    if (maxAgeMilliSecs > 0 && (diff < 0 || diff > maxAgeMilliSecs)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = fileHandler.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // The audio service gets the playlist before the LOADED broadcast goes
                        // out.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                } else if (fileHandler.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                // A missing file is reported as NOT_FOUND rather than as a general load error.
                status = PlaylistStatus.NOT_FOUND;
                setStatus(status);
            } catch (IOException e) {
                e.printStackTrace();
                status = PlaylistStatus.ERROR_LOADING;
                setStatus(status);
            }
        }
        return playlist;
    }
    
    /**
     * Writes the playlist and broadcasts PLAYLIST_SAVED, or sets ERROR_SAVING and broadcasts an
     * error when the playlist or name is missing or the write throws.
     */
    private void savePlaylist(Playlist playlist, String fileName) {
        if (playlist != null && fileName != null && !"".equals(fileName)) { //$NON-NLS-1$
            setStatus(PlaylistStatus.SAVING);
            fileHandler = new Playlist.PlaylistLoader(playlist);
            if (fileHandler != null) {
                try {
                    fileHandler.save(this, fileName);
                    setStatus(PlaylistStatus.SAVED);
                    Intent broadcast = new Intent();
                    broadcast.setAction("net.mivorio.dev260045.app790948.Radio231502.PlaylistManager.broadcast.PLAYLIST_SAVED");
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra("net.mivorio.dev260045.app790948.PlaylistManager.extra.FILENAME", fileName);
                    broadcaster.sendBroadcast(broadcast);
                    // Returning skips the error reporting below, which is reached only when the
                    // guard fails or an IOException is thrown.
                    return;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            } else {
                return;
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(fileName, null);
    }
    
    /**
     * Sends the ERROR broadcast with the current status name; the file name and playlist id extras
     * are added only when non-null.
     */
    private void broadcastError(String fileName, String playlistId) {
        Intent broadcast = new Intent();
        broadcast.setAction("net.mivorio.dev260045.app790948.Radio231502.PlaylistManager.broadcast.ERROR");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("net.mivorio.dev260045.app790948.PlaylistManager.extra.STATUS", status.name());
        if (fileName != null) {
            broadcast.putExtra("net.mivorio.dev260045.app790948.PlaylistManager.extra.FILENAME", fileName);
        }
        if (playlistId != null) {
            broadcast.putExtra("net.mivorio.dev260045.app790948.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        broadcaster.sendBroadcast(broadcast);
    }

    /**
     * Reads the status that setStatus stored, so callers need only a context, not this instance;
     * it is UNKNOWN when nothing has been stored yet.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences("net.mivorio.dev260045.app790948.Radio231502.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS")) {
            String s = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
            // valueOf needs an exact enum name; setStatus stores only status.name(), which meets
            // that.
            status = PlaylistStatus.valueOf(s);
        }
        return status;
    }

    /**
     * commit writes synchronously, so a getStatus right after this sees the new value.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences prefs = getSharedPreferences("net.mivorio.dev260045.app790948.Radio231502.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }

    /**
     * Lets other code supply the playlist that EXPAND and SAVE work on.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }
    
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * These checks see the stored status, which keeps its last value after the service stops.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.LOADING ||
                status == PlaylistStatus.EXPANDING);
    }

    static boolean isExpanding(ContextWrapper context) {
        return (getStatus(context) == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.SAVING ||
                status == PlaylistStatus.EXPANDING);
    }
    
	@Override
    public void onCreate() {
        super.onCreate();
        broadcaster = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A save in progress is left to finish; otherwise a running or pending loader is marked
        // cancelled.
        if (status != PlaylistStatus.SAVING && fileHandler != null) {
            if (fileHandler.isRunning() || fileHandler.isPending()) {
                // flag the unfinished load as cancelled
                fileHandler.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        // A running or pending expansion is cancelled as well.
        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }
        super.onDestroy();
    }
    
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) return;
        final String action = intent.getAction();
        if ("net.mivorio.dev260045.app790948.Radio231502.PlaylistManager.action.LOAD".equals(action)) {
            // LOADING is stored before the extras are read, so isLoadingOrExpanding reports it for
            // the whole request, including the empty-name error path.
            setStatus(PlaylistStatus.LOADING);
            String fileName = intent.getStringExtra("net.mivorio.dev260045.app790948.PlaylistManager.extra.FILENAME");
            // Without the extra, the age limit defaults to one day in milliseconds.
            long maxAgeMilliSecs = intent.getLongExtra("net.mivorio.dev260045.app790948.PlaylistManager.extra.MAX_AGE_MILLISECS", 24*60*60*1000);
            if (fileName != null && !"".equals(fileName)) { //$NON-NLS-1$
                Playlist playlist = loadPlaylist(fileName, maxAgeMilliSecs);
                // Cancellation wins over a result, so even a loaded playlist is dropped. An
                // expander left cancelled by an earlier expand also makes this load count as
                // cancelled.
                if (cancelled || (fileHandler != null && fileHandler.isCancelled()) ||
                        expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(fileName, null);
                } else if (playlist != null) {
                    if (playlist != null) {
                        Intent broadcast = new Intent();
                        broadcast.setAction("net.mivorio.dev260045.app790948.Radio231502.PlaylistManager.broadcast.PLAYLIST_LOADED");
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // Only a loaded playlist replaces the shared one; stale, missing or failed
                        // loads leave it unchanged.
                        currentPlaylist = playlist;
                        broadcast.putExtra("net.mivorio.dev260045.app790948.PlaylistManager.extra.FILENAME", fileName);
                        broadcast.putExtra("net.mivorio.dev260045.app790948.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                        broadcaster.sendBroadcast(broadcast);
                    }
            	} else {
                    Intent broadcast = new Intent();
                    broadcast.setAction("net.mivorio.dev260045.app790948.Radio231502.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    // Carries the reason left by loadPlaylist, such as STALE, NOT_FOUND or
                    // ERROR_LOADING.
                    broadcast.putExtra("net.mivorio.dev260045.app790948.PlaylistManager.extra.STATUS", status.name());
                    broadcast.putExtra("net.mivorio.dev260045.app790948.PlaylistManager.extra.FILENAME", fileName);
                    broadcaster.sendBroadcast(broadcast);
                }
            } else {
                // A missing or empty file name fails at once without creating a loader.
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(fileName, null);
            }
        } else if ("net.mivorio.dev260045.app790948.Radio231502.PlaylistManager.action.EXPAND".equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);
            // Read once, so a later change to the shared playlist does not affect this request.
            Playlist source = currentPlaylist;
            if (source != null) {
                // Kept so that the error broadcasts below name the source playlist.
                String playlistId = source.id;
                Playlist playlist = null;
                // Each array resource id defaults to 0 when its extra is absent.
                int filesResId = intent.getIntExtra("net.mivorio.dev260045.app790948.PlaylistManager.extra.FILES_RES_ID", 0);
                int titlesResId = intent.getIntExtra("net.mivorio.dev260045.app790948.PlaylistManager.extra.TITLES_RES_ID", 0);
                int descriptionsResId = intent.getIntExtra("net.mivorio.dev260045.app790948.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                int trackTypesResId = intent.getIntExtra("net.mivorio.dev260045.app790948.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                String fileName = intent.getStringExtra("net.mivorio.dev260045.app790948.PlaylistManager.extra.FILENAME");
                // A null file name passes this test, so with SAVE_AFTER_EXPANDING set,
                // savePlaylist gets null and reports ERROR_SAVING; an empty name turns saving off.
                boolean saveAfterExpanding = (!"".equals(fileName)) && //$NON-NLS-1$ 
                    intent.getBooleanExtra("net.mivorio.dev260045.app790948.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                // A CANCEL already received stops the expansion before any resources are read.
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, source.id);
                    return;
                } else if (source != null) {
                    Resources r = getResources();
                    if (r != null) {
                        // The expander starts from the source id and title; the four assignments
                        // below copy the rest of the source metadata onto it.
                        expander = new Playlist.PlaylistExpander(source.id, source.title);
                        if (expander != null) {
                            final String[] files = r.getStringArray(filesResId);
                            final String[] titles = r.getStringArray(titlesResId);
                            final String[] descriptions = r.getStringArray(descriptionsResId);
                            final String[] trackTypes = r.getStringArray(trackTypesResId);
                            expander.author = source.author;
                            expander.imageUrl = source.imageUrl;
                            expander.description = source.description;
                            expander.genre = source.genre;
                            // The arrays are passed in the order files, titles, descriptions,
                            // track types.
                            playlist = expander.expand(files, titles, descriptions, trackTypes).build();
                        }
                    }
                }
                // A cancel that arrived during expand discards the result.
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }
                if (playlist != null) {
                    // EXPANDED is stored first, then the audio service is told, then the shared
                    // playlist is replaced and broadcast. Saving starts only after that, moving
                    // the status on to SAVED or ERROR_SAVING.
                    setStatus(PlaylistStatus.EXPANDED);
                    // Receives the expanded result.
                    AudioService.onPlaylistExpanded(playlist);
                    if (playlist != null) {
                        Intent broadcast = new Intent();
                        broadcast.setAction("net.mivorio.dev260045.app790948.Radio231502.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = playlist;
                        broadcast.putExtra("net.mivorio.dev260045.app790948.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                        broadcaster.sendBroadcast(broadcast);
                    }
                    if (saveAfterExpanding) {
                        savePlaylist(playlist, fileName);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else {
                // With no current playlist there is nothing to expand from, so the error carries
                // neither id nor file name.
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
            }
        } else if ("net.mivorio.dev260045.app790948.Radio231502.PlaylistManager.action.SAVE".equals(action)) {
            // SAVING is stored before savePlaylist checks its inputs; a null current playlist
            // still ends as ERROR_SAVING.
            setStatus(PlaylistStatus.SAVING);
            String fileName = intent.getStringExtra("net.mivorio.dev260045.app790948.PlaylistManager.extra.FILENAME");
            savePlaylist(currentPlaylist, fileName);
        } else if ("net.mivorio.dev260045.app790948.Radio231502.PlaylistManager.action.CANCEL".equals(action)) {
            // cancellation is handled in onStartCommand
        }
    }

    /**
     * Runs on the main thread for each start request before the intent is queued, so CANCEL can
     * flag the loader and expander while onHandleIntent is busy on the worker thread.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && "net.mivorio.dev260045.app790948.Radio231502.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
            cancelled = true;
            if (fileHandler != null) {
                fileHandler.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            // Asks the service to stop, which leads to onDestroy cancelling any unfinished work.
            stopSelf();
        }
        // The superclass still queues the CANCEL intent; onHandleIntent does nothing with it.
        return super.onStartCommand(intent, flags, startId);
    }

}

/*
 * Runs playlist load, expand and save jobs one intent at a time on the IntentService worker thread
 * and reports each outcome through local broadcasts. A load reads a named file through
 * Playlist.PlaylistLoader, rejects it when older than a maximum age, and publishes it as the
 * static current playlist. An expand builds a new playlist from four string-array resources plus
 * the current playlist's metadata, and may then save it. A save writes the current playlist
 * through a loader. Each step records a PlaylistStatus both in a volatile field and in shared
 * preferences, which the static query methods read back. A cancel intent is acted on in
 * onStartCommand, before queueing, by flagging the running loader and expander.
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

public class Radio231545_PlaylistManager extends IntentService
{
    // Action strings
    private static final String BASE_ACTION =
        "net.mivorio.dev260045.app790948.Radio231545.PlaylistManager.";
    /**
     * Outgoing broadcast actions use this sub-prefix so receivers can tell them apart from the
     * request actions handled in onHandleIntent.
     */
    private static final String BROADCAST_BASE_ACTION = BASE_ACTION +
        "broadcast.";
    private static final String ACTION_LOAD = BASE_ACTION + "action.LOAD";
    private static final String ACTION_EXPAND = BASE_ACTION + "action.EXPAND";
    private static final String ACTION_SAVE = BASE_ACTION + "action.SAVE";
    private static final String ACTION_CANCEL = BASE_ACTION + "action.CANCEL";
    /**
     * Extras use their own prefix; intents built here and receivers reading the broadcasts must
     * agree on these keys.
     */
    private static final String EXTRA_BASE =
        "net.mivorio.dev260045.app790948.PlaylistManager.extra.";
    private static final String EXTRA_STATUS = EXTRA_BASE + "STATUS";
    private static final String EXTRA_FILENAME = EXTRA_BASE + "FILENAME";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_BASE +
        "PLAYLIST_ID";
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_BASE +
        "MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID = EXTRA_BASE +
        "FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_BASE +
        "TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_BASE +
        "DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_BASE +
        "TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_BASE +
        "SAVE_AFTER_EXPANDING";
    // Broadcast actions
    private static final String ACTION_PLAYLIST_LOADED = BROADCAST_BASE_ACTION +
        "PLAYLIST_LOADED";
    private static final String ACTION_PLAYLIST_NOT_LOADED = BROADCAST_BASE_ACTION +
        "PLAYLIST_NOT_LOADED";
    private static final String ACTION_PLAYLIST_EXPANDED = BROADCAST_BASE_ACTION +
        "PLAYLIST_EXPANDED";
    private static final String ACTION_PLAYLIST_SAVED = BROADCAST_BASE_ACTION +
        "PLAYLIST_SAVED";
    private static final String ACTION_ERROR = BROADCAST_BASE_ACTION +
        "ERROR";
    
    // Other constants
    private static final String PREF_FILE_NAME = BASE_ACTION.substring(0,
        BASE_ACTION.length() - 1);
    // Shared preference key for playlist status
    private static final String PLSTATUS = "STATUS";
    /**
     * One day: 24 h × 60 min × 60 s × 1000 ms = 86,400,000 ms, used when a load intent carries no
     * max-age extra.
     */
    private static final long DEFAULT_MAX_AGE_MILLIS = 24*60*60*1000L;
    
    // State
    private volatile boolean cancelled;
    /**
     * Written on the worker thread through setStatus and read in onDestroy on the main thread,
     * hence volatile; it is UNKNOWN until the first job runs.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Static so it outlives this service instance, which IntentService stops once its queue is
     * empty; other components read it through getCurrentPlaylist.
     */
    private static Playlist currentPlaylist;
    /**
     * Holds the loader for a load or for a save, since savePlaylist reuses this field; onDestroy
     * relies on status to tell which.
     */
    private volatile Playlist.PlaylistLoader loadTask;
    private volatile Playlist.PlaylistExpander expandTask;
    private LocalBroadcastManager localBroadcastManager;
    
    public static String getActionPrefix()
    {
        return BASE_ACTION;
    }
    
    /**
     * Builds a load request for the given file with a maximum age of 0, so any saved playlist is
     * accepted whatever its timestamp.
     */
    static Intent createLoadIntent(Context ctx, String playlistFileName)
    {
        Intent o = new Intent(ACTION_LOAD, null, ctx,
            Radio231545_PlaylistManager.class);
        o.putExtra(EXTRA_FILENAME, playlistFileName);
        // A maximum age of 0 disables the age check
        o.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return o;
    }

    /**
     * Reads the status last committed by setStatus, so it works from any component with a context
     * even when the service is not running, and returns UNKNOWN when nothing was stored. The
     * stored string must be a PlaylistStatus name, as valueOf throws IllegalArgumentException
     * otherwise.
     */
    static PlaylistStatus getStatus(ContextWrapper ctx)
    {
        PlaylistStatus o = PlaylistStatus.UNKNOWN;
        SharedPreferences sp = ctx.getSharedPreferences(PREF_FILE_NAME,
            Context.MODE_PRIVATE);
        if(sp != null && sp.contains(PLSTATUS))
        {
            String s = sp.getString(PLSTATUS, PlaylistStatus.UNKNOWN.name());
            o = PlaylistStatus.valueOf(s);
        }
        return o;
    }
    
    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }
    
    /**
     * This and the next two predicates each read the stored status afresh, so two checks in a row
     * can see different values while a job is running.
     */
    static boolean isExpanding(ContextWrapper ctx)
    {
        return getStatus(ctx) == PlaylistStatus.EXPANDING;
    }
    
    static boolean isLoadingOrExpanding(ContextWrapper ctx)
    {
        PlaylistStatus ps = getStatus(ctx);
        return ps == PlaylistStatus.LOADING || ps == PlaylistStatus.EXPANDING;
    }
    
    static boolean isSavingOrExpanding(ContextWrapper ctx)
    {
        PlaylistStatus ps = getStatus(ctx);
        return ps == PlaylistStatus.SAVING || ps == PlaylistStatus.EXPANDING;
    }
    
    public Radio231545_PlaylistManager()
    {
        // The name labels the worker thread that IntentService creates.
        super("Radio231545_PlaylistManager");
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        // Obtained here so every broadcast sent by the handlers below goes through one instance,
        // and broadcasts stay within this app's process.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy()
    {
        // A running save is allowed to finish when the service is destroyed, because loadTask then
        // refers to the saving loader.
        if(status != PlaylistStatus.SAVING)
        {
            // Don't cancel the task while a file is being saved
            if(loadTask != null && (loadTask.isPending() || loadTask.isRunning()))
                loadTask.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if(expandTask != null && (expandTask.isPending() || expandTask.isRunning()))
            expandTask.cancel();
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        // IntentService can deliver a null intent; it is ignored.
        if(intent != null)
        {
            final String action = intent.getAction();
            if(ACTION_LOAD.equals(action))
            {
                // LOADING is stored first so isLoadingOrExpanding reports the job while the file
                // is read.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Intents without the extra get the one-day default; createLoadIntent passes 0 to
                // turn the age check off.
                final long maxAgeMillis = intent.getLongExtra(
                    EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLIS);
                Playlist playlist = null;
                // A null or empty name skips loading entirely, leaving ERROR_LOADING and an error
                // broadcast.
                if(filename != null && !("".equals(filename)))
                {
                    playlist = loadPlaylist(filename, maxAgeMillis);
                }
                else
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
    
                // Any cancellation, by the flag or by either task, wins over the load result: even
                // a successfully loaded playlist is dropped and CANCELLED_LOADING is reported.
                if(!cancelled && (loadTask == null || ! loadTask.isCancelled())
                    && (expandTask == null || ! expandTask.isCancelled()))
                {
                    if(playlist != null)
                    {
                        // Broadcast we successfully loaded the playlist
                        if(playlist != null)
                        {
                            Intent i = new Intent();
                            i.setAction(ACTION_PLAYLIST_LOADED);
                            i.addCategory(Intent.CATEGORY_DEFAULT);
                            // currentPlaylist is set before the broadcast so a receiver calling
                            // getCurrentPlaylist sees the new playlist.
                            currentPlaylist = playlist;
                            i.putExtra(EXTRA_FILENAME, filename);
                            i.putExtra(EXTRA_PLAYLIST_ID,
                                playlist.id);
                            localBroadcastManager.sendBroadcast(i);
                        }
                    }
                    else // playlist == null - failure
                    {
                        // Broadcast we failed to load the playlist
                        Intent i = new Intent();
                        i.setAction(ACTION_PLAYLIST_NOT_LOADED);
                        i.addCategory(Intent.CATEGORY_DEFAULT);
                        // The status extra carries the reason loadPlaylist recorded, such as STALE
                        // or NOT_FOUND.
                        i.putExtra(EXTRA_STATUS, status.name());
                        i.putExtra(EXTRA_FILENAME, filename);
                        localBroadcastManager.sendBroadcast(i);
                    }
                }
                else // cancelled broadcast
                {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                }
            }
            else if(ACTION_EXPAND.equals(action))
            {
                setStatus(PlaylistStatus.EXPANDING);
                // The current playlist is captured once; failedId keeps its id for the error
                // broadcasts sent if a later step fails.
                final Playlist p = currentPlaylist;
                final String failedId = p != null ? p.id : null;
                if(p != null)
                {
                    Playlist o = null;
                    // Absent resource-id extras default to 0; all four arrays are read from the
                    // app's resources below.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID,
                        0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID,
                        0);
                    final int descriptionsResId = intent.getIntExtra(
                        EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(
                        EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String saveAfterExpandingFilename =
                        intent.getStringExtra(EXTRA_FILENAME);
                    // Saving needs the flag and a filename other than the empty string; a null
                    // filename passes this test and is then rejected by savePlaylist with
                    // ERROR_SAVING.
                    final boolean saveAfterExpanding =
                        ! "".equals(saveAfterExpandingFilename) &&
                        intent.getBooleanExtra(
                        EXTRA_SAVE_AFTER_EXPANDING, false);
                    // A cancel that arrived before this point ends the job before any resources
                    // are read.
                    if(cancelled)
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError((String) null, p.id);
                        return;
                    }
                    else if(p != null)
                    {
                        Resources res = getResources();
                        if(res != null)
                        {
                            // The expander starts from the current playlist's id and title, and
                            // its author, description, genre and image URL are copied onto it
                            // before expanding.
                            expandTask = new Playlist.PlaylistExpander(p.id, p.title);
                            if(expandTask != null)
                            {
                                final String[] files = res
                                    .getStringArray(filesResId);
                                final String[] titles = res
                                    .getStringArray(titlesResId);
                                final String[] descriptions = res
                                    .getStringArray(descriptionsResId);
                                final String[] trackTypes = res
                                    .getStringArray(trackTypesResId);
                                expandTask.author = p.author;
                                expandTask.description = p.description;
                                expandTask.genre = p.genre;
                                expandTask.imageUrl = p.imageUrl;
                                // The four arrays go to expand together, and build produces the
                                // expanded playlist held in o.
                                Playlist.PlaylistExpander expander = expandTask
                                    .expand(files, titles, descriptions,
                                        trackTypes);
                                o = expander.build();
                            }
                        }
                    }
                    // Cancellation is checked before the result, so a playlist built while a
                    // cancel arrived is discarded.
                    if(expandTask != null && expandTask.isCancelled())
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError((String) null, failedId);
                    }
                    else if(o != null) // expansion successful
                    {
                        // EXPANDED is stored before the audio service is notified and the
                        // broadcast sent; a requested save then moves the status on to SAVING and
                        // then SAVED or ERROR_SAVING.
                        setStatus(PlaylistStatus.EXPANDED);
                        // The audio service is told about the expanded result.
                        if(o != null) AudioService.onPlaylistExpanded(o);
                        // Broadcast that we successfully expanded the playlist
                        if(o != null)
                        {
                            Intent i = new Intent();
                            i.setAction(ACTION_PLAYLIST_EXPANDED);
                            i.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = o;
                            i.putExtra(EXTRA_PLAYLIST_ID,
                                o.id);
                            localBroadcastManager.sendBroadcast(i);
                        }
                        // Save the expanded playlist if requested
                        if(saveAfterExpanding)
                        {
                            // The save runs on this same worker thread, so the next queued intent
                            // waits until it finishes.
                            savePlaylist(o, saveAfterExpandingFilename);
                        }
                    }
                    else // expansion failed
                    {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError((String) null, failedId);
                    }
                }
                else
                {
                    // With no current playlist there is nothing to expand; failedId is null here,
                    // so the error broadcast has no playlist id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError((String) null, failedId);
                }
            }
            else if(ACTION_SAVE.equals(action))
            {
                // Saves whatever playlist is current when this intent is handled, which may be the
                // result of an earlier expand.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(currentPlaylist, intent.getStringExtra(
                    EXTRA_FILENAME));
            }
            else if(ACTION_CANCEL.equals(action))
            {
                // Cancelling is handled in onStartCommand
            }
        }
    }
    
    /**
     * Runs on the main thread as each intent arrives, before IntentService queues it, so a cancel
     * reaches the running job without waiting behind it in the queue.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        if(intent != null)
        {
            final String action = intent.getAction();
            if(ACTION_CANCEL.equals(action))
            {
                // The flag is checked by the load and expand handlers; the tasks are also flagged
                // directly so their own isCancelled checks report it.
                cancelled = true;
                if(loadTask != null)
                    loadTask.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                if(expandTask != null) expandTask.cancel();
                // stopSelf asks for the service to stop, which ends in onDestroy.
                stopSelf();
            }
        }
        // The intent is still passed on so IntentService queues it; a CANCEL then reaches
        // onHandleIntent as a no-op.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Returns the playlist or null, recording the reason for null in status; after a loader cancel
     * the status stays LOADING and the caller's cancellation check reports it.
     */
    private Playlist loadPlaylist(String filename,
        long maxAgeMillis)
    {
        Playlist p = null;
        loadTask = new Playlist.PlaylistLoader();
        if(loadTask != null)
        {
            try
            {
                // The time is taken before loading, so time spent reading the file does not count
                // toward the playlist's age.
                long now = System.currentTimeMillis();
                loadTask.load(this, filename);
                // Stop if the loader was cancelled or failed
                if(loadTask.isCancelled() || loadTask.hasFailed())
                {
                    if(loadTask.hasFailed()) setStatus(PlaylistStatus.ERROR_LOADING);
                    return p;
                }
                // Age is now minus the file's stored timestamp. With maxAgeMillis 86,400,000, a
                // timestamp 90,000,000 ms old is stale, a timestamp 1,000 ms in the future gives a
                // negative age and is also stale, and maxAgeMillis 0 skips the test.
                long maxAge = now - loadTask.timestamp;
                if(maxAgeMillis > 0 && (maxAge < 0 || maxAge > maxAgeMillis))
                {
                    setStatus(PlaylistStatus.STALE);
                    return null;
                }
                // FRESH is set and the audio service told only after the age test passes.
                p = loadTask.getPlaylist(this);
                setStatus(PlaylistStatus.FRESH);
                // Let the audio service know about the loaded playlist
                AudioService.onPlaylistLoaded(p);
            }
            catch(FileNotFoundException e)
            {
                // A file that cannot be found is reported apart from other I/O errors; this catch
                // must precede the IOException one, its superclass.
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch(IOException e)
            {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return p;
    }
    
    /**
     * Writes p to filename through a loader built from it, giving SAVED and a saved broadcast, or
     * ERROR_SAVING and an error broadcast carrying the filename when p or the name is null or
     * empty or the write throws.
     */
    private void savePlaylist(Playlist p, String filename)
    {
        String errorFilename = filename;
        String errorId = null;
        boolean error = true;
        if(p != null && filename != null && !"".equals(filename))
        {
            setStatus(PlaylistStatus.SAVING);
            // loadTask is reused for the saver so onDestroy, seeing SAVING, leaves it alone.
            loadTask = new Playlist.PlaylistLoader(p);
            if(loadTask != null)
            {
                try
                {
                    loadTask.save(this, filename);
                    // error is cleared only after save returns without throwing.
                    error = false;
                    setStatus(PlaylistStatus.SAVED);
                    Intent i = new Intent();
                    i.setAction(ACTION_PLAYLIST_SAVED);
                    i.addCategory(Intent.CATEGORY_DEFAULT);
                    i.putExtra(EXTRA_FILENAME, filename);
                    localBroadcastManager.sendBroadcast(i);
                }
                catch(IOException e)
                {
                    e.printStackTrace();
                }
            }
        }
        if(error)
        {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(errorFilename, errorId);
        }
    }
    
    /**
     * Keeps the field and the stored preference in step; commit writes synchronously, so getStatus
     * elsewhere sees the new value as soon as this returns.
     */
    private void setStatus(PlaylistStatus ps)
    {
        status = ps; // Set local status variable
        // Try to set shared preference
        SharedPreferences sp = getSharedPreferences(PREF_FILE_NAME, Context.MODE_PRIVATE);
        if(sp != null)
        {
            SharedPreferences.Editor ed = sp.edit();
            if(ed != null)
            {
                ed.putString(PLSTATUS, ps.name());
                ed.commit();
            }
        }
    }
    
    // Sends an intent to broadcast an error has occurred. Clients can
    // determine the type of the error based on the status extra.
    private void broadcastError(String filename, String playlistId)
    {
        Intent i = new Intent();
        i.setAction(ACTION_ERROR);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        // Reads the status field, so setStatus must be called first, as every caller here does.
        i.putExtra(EXTRA_STATUS, status.name());
        if(filename != null) i.putExtra(EXTRA_FILENAME, filename);
        if(playlistId != null) i.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        localBroadcastManager.sendBroadcast(i);
    }
    
    /**
     * Lets other components replace the playlist that later expand and save jobs use.
     */
    static void setCurrentPlaylist(Playlist p)
    {
        currentPlaylist = p;
    }
}

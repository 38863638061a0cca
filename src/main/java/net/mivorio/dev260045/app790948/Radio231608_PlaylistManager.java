/*
 * Runs playlist work on the IntentService worker thread, one intent at a time. A load request
 * reads a saved playlist file and checks its age. An expand request rebuilds the in-memory current
 * playlist from four string-array resources, and a save request writes the current playlist to a
 * file. Each outcome goes out as a local broadcast carrying a filename, a playlist id or a status
 * name, and every status change is also committed to private shared preferences so the static is*
 * helpers can query it from elsewhere. A cancel intent is caught in onStartCommand on the main
 * thread and flips the volatile flag, loader and expander that the worker checks afterwards.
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

public class Radio231608_PlaylistManager extends IntentService
{
    /**
     * Common start of the action and broadcast names, returned by getActionPrefix; the extra keys
     * below do not start with it.
     */
    private static final String PlaylistManagerActionPrefix = "net.mivorio.dev260045.app790948.Radio231608.PlaylistManager.";
    private static final String PlaylistManagerLoadAction = "net.mivorio.dev260045.app790948.Radio231608.PlaylistManager.action.LOAD";
    private static final String PlaylistManagerExpandAction = "net.mivorio.dev260045.app790948.Radio231608.PlaylistManager.action.EXPAND";
    private static final String PlaylistManagerSaveAction = "net.mivorio.dev260045.app790948.Radio231608.PlaylistManager.action.SAVE";
    private static final String PlaylistManagerCancelAction = "net.mivorio.dev260045.app790948.Radio231608.PlaylistManager.action.CANCEL";
    private static final String PlaylistManagerErrorAction = "net.mivorio.dev260045.app790948.Radio231608.PlaylistManager.broadcast.ERROR";
    private static final String PlaylistLoadedAction = "net.mivorio.dev260045.app790948.Radio231608.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String PlaylistNotLoadedAction = "net.mivorio.dev260045.app790948.Radio231608.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String PlaylistExpandedAction = "net.mivorio.dev260045.app790948.Radio231608.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String PlaylistSavedAction = "net.mivorio.dev260045.app790948.Radio231608.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String PlaylistManagerFilenameExtra = "net.mivorio.dev260045.app790948.PlaylistManager.extra.FILENAME";
    private static final String PlaylistManagerMaxAgeExtra = "net.mivorio.dev260045.app790948.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String PlaylistManagerStatusExtra = "net.mivorio.dev260045.app790948.PlaylistManager.extra.STATUS";
    private static final String PlaylistManagerPlaylistIdExtra = "net.mivorio.dev260045.app790948.PlaylistManager.extra.PLAYLIST_ID";
    private static final String PlaylistFilesResIdExtra = "net.mivorio.dev260045.app790948.PlaylistManager.extra.FILES_RES_ID";
    private static final String PlaylistTitlesResIdExtra = "net.mivorio.dev260045.app790948.PlaylistManager.extra.TITLES_RES_ID";
    private static final String PlaylistDescriptionsResIdExtra = "net.mivorio.dev260045.app790948.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String PlaylistTrackTypesResIdExtra = "net.mivorio.dev260045.app790948.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String PlaylistManagerSaveAfterExpandingExtra = "net.mivorio.dev260045.app790948.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String PlaylistManagerPreferencesName = "net.mivorio.dev260045.app790948.Radio231608.PlaylistManager";
    private static final String PlaylistStatusPrefKey = "STATUS";
    /**
     * Default maximum playlist age for a load intent with no max-age extra: 24 * 60 * 60 * 1000
     * ms, i.e. one day.
     */
    private static final long PlaylistFreshLimit = 86400000L;

    /**
     * Volatile because the worker thread assigns these while onStartCommand and onDestroy read and
     * cancel them on the main thread.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistExpander playlistExpander;
    private volatile boolean cancelled;
    /**
     * In-memory copy of the last status, read by broadcastError; setStatus keeps the persisted
     * copy in step with it.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Static, so the playlist outlives each service instance and is shared with the static
     * accessors; it is written without synchronization.
     */
    private static Playlist currentPlaylist;
    private LocalBroadcastManager localBroadcastManager;

    public Radio231608_PlaylistManager()
    {
        super("Radio231608_PlaylistManager");
    }

    @Override
    public int onStartCommand(final Intent p_Intent, final int p_nFlags, final int p_nStartId)
    {
        // onStartCommand runs on the main thread before the intent is queued, so a cancel takes
        // effect while an earlier intent is still being handled in onHandleIntent.
        if (p_Intent != null)
        {
            final String cAction = p_Intent.getAction();
            if (PlaylistManagerCancelAction.equals(cAction))
            {
                cancelled = true;
                if (playlistLoader != null)
                {
                    // Marks the loader cancelled, so the isCancelled checks in loadPlaylist and
                    // onHandleIntent take the cancelled branch once the load returns.
                    playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (playlistExpander != null)
                {
                    playlistExpander.cancel();
                }
                // Asks the service to stop; the cancel intent is still passed to super below and
                // queued, and onHandleIntent does nothing with it.
                stopSelf();
            }
        }
        // Every intent, cancel included, must go through super so IntentService queues it for the
        // worker thread.
        return super.onStartCommand(p_Intent, p_nFlags, p_nStartId);
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        // Obtained once here; every broadcast below depends on it, and onCreate runs before any
        // intent is handled.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy()
    {
        // A loader that is saving is left alone so the save is not marked cancelled; in any other
        // status a pending or running loader is marked cancelled.
        if (status != PlaylistStatus.SAVING)
        {
            if (playlistLoader != null)
            {
                if (playlistLoader.isRunning() || playlistLoader.isPending())
                {
                    playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
            }
        }

        // The expander is cancelled whatever the status, if it is still pending or running.
        if (playlistExpander != null)
        {
            if (playlistExpander.isPending() || playlistExpander.isRunning())
            {
                playlistExpander.cancel();
            }
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(final Intent p_Intent)
    {
        if (p_Intent != null)
        {
            final String cAction = p_Intent.getAction();
            if (PlaylistManagerLoadAction.equals(cAction))
            {
                setStatus(PlaylistStatus.LOADING);
                final String cFilename = p_Intent.getStringExtra(PlaylistManagerFilenameExtra);
                // createLoadIntent passes 0, which turns the age check in loadPlaylist off; only
                // intents built elsewhere without the extra get the one-day default.
                final long nMaxAge = p_Intent.getLongExtra(PlaylistManagerMaxAgeExtra, PlaylistFreshLimit);
                Playlist cPlaylist = null;
                if ((cFilename != null) && (!"".equals(cFilename)))
                {
                    cPlaylist = loadPlaylist(cFilename, nMaxAge);
                }
                // A null or empty filename skips loading and reports ERROR_LOADING; the error
                // broadcast leaves out the filename extra when it is null.
                if ((cFilename == null) || ("".equals(cFilename)))
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(cFilename, null);
                }
                else if (cancelled || (playlistLoader != null && playlistLoader.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled()))
                {
                    // Cancellation is tested before the null check because a cancelled load also
                    // returns null and would otherwise be reported as not loaded.
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(cFilename, null);
                }
                else if (cPlaylist == null)
                {
                    // Reached when loadPlaylist set STALE, NOT_FOUND or ERROR_LOADING; the status
                    // extra tells the receiver which.
                    final Intent i = new Intent();
                    i.setAction(PlaylistNotLoadedAction);
                    i.addCategory(Intent.CATEGORY_DEFAULT);
                    i.putExtra(PlaylistManagerStatusExtra, status.name());
                    i.putExtra(PlaylistManagerFilenameExtra, cFilename);
                    localBroadcastManager.sendBroadcast(i);
                }
                else if (cPlaylist != null)
                {
                    final Intent i = new Intent();
                    i.setAction(PlaylistLoadedAction);
                    i.addCategory(Intent.CATEGORY_DEFAULT);
                    // Only a successful load replaces the shared current playlist.
                    currentPlaylist = cPlaylist;
                    i.putExtra(PlaylistManagerFilenameExtra, cFilename);
                    i.putExtra(PlaylistManagerPlaylistIdExtra, cPlaylist.id);
                    localBroadcastManager.sendBroadcast(i);
                }
            }
            else if (PlaylistManagerExpandAction.equals(cAction))
            {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist cPlaylist = null;
                String cFilename = null;
                String cPlaylistId = null;
                // Reads the static once into a local, so this request uses one playlist even if
                // setCurrentPlaylist runs meanwhile.
                final Playlist cCurrentPlaylist = currentPlaylist;
                if (cCurrentPlaylist != null)
                {
                    cPlaylistId = cCurrentPlaylist.id;
                    // A missing id extra defaults to 0, so callers must supply all four resource
                    // ids for getStringArray below to find the arrays.
                    final int nFilesResId = p_Intent.getIntExtra(PlaylistFilesResIdExtra, 0);
                    final int nTitlesResId = p_Intent.getIntExtra(PlaylistTitlesResIdExtra, 0);
                    final int nDescriptionsResId = p_Intent.getIntExtra(PlaylistDescriptionsResIdExtra, 0);
                    final int nTrackTypesResId = p_Intent.getIntExtra(PlaylistTrackTypesResIdExtra, 0);
                    cFilename = p_Intent.getStringExtra(PlaylistManagerFilenameExtra);
                    // A null filename passes this test because "".equals(null) is false;
                    // savePlaylist then rejects it with ERROR_SAVING.
                    final boolean bSaveAfterExpand = !"".equals(cFilename) && p_Intent.getBooleanExtra(PlaylistManagerSaveAfterExpandingExtra, false);
                    // A cancel seen before expansion starts reports CANCELLED_EXPANDING at once
                    // and skips building a new expander.
                    if (cancelled)
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, cCurrentPlaylist.id);
                    }
                    else if (cCurrentPlaylist != null)
                    {
                        final Resources cResources = getResources();
                        if (cResources != null)
                        {
                            // A fresh expander per request is stored in the field so a cancel can
                            // reach it; it takes the id and title here and the remaining metadata
                            // below.
                            playlistExpander = new Playlist.PlaylistExpander(cCurrentPlaylist.id, cCurrentPlaylist.title);
                            if (playlistExpander != null)
                            {
                                final String[] cFiles = cResources.getStringArray(nFilesResId);
                                final String[] cTitles = cResources.getStringArray(nTitlesResId);
                                final String[] cDescriptions = cResources.getStringArray(nDescriptionsResId);
                                final String[] cTrackTypes = cResources.getStringArray(nTrackTypesResId);

                                playlistExpander.description = cCurrentPlaylist.description;
                                playlistExpander.author = cCurrentPlaylist.author;
                                playlistExpander.genre = cCurrentPlaylist.genre;
                                playlistExpander.imageUrl = cCurrentPlaylist.imageUrl;
                                // The four arrays are passed as parallel lists of files, titles,
                                // descriptions and track types, and build() yields the new
                                // playlist.
                                cPlaylist = playlistExpander.expand(cFiles, cTitles, cDescriptions, cTrackTypes).build();
                            }
                        }
                    }

                    if (status == PlaylistStatus.CANCELLED_EXPANDING)
                    {
                        // Already reported as cancelled before the expander was created
                    }
                    else if ((playlistExpander != null && playlistExpander.isCancelled()))
                    {
                        // The expander was cancelled during expand; the error carries the id of
                        // the playlist that was being expanded.
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, cPlaylistId);
                    }
                    else if (cPlaylist != null)
                    {
                        setStatus(PlaylistStatus.EXPANDED);
                        // Passes the newly expanded cPlaylist.
                        AudioService.onPlaylistExpanded(cPlaylist);
                        if (cPlaylist != null)
                        {
                            final Intent i = new Intent();
                            i.setAction(PlaylistExpandedAction);
                            i.addCategory(Intent.CATEGORY_DEFAULT);
                            // The expanded playlist replaces the current one, so a later save
                            // writes the expanded version.
                            currentPlaylist = cPlaylist;
                            i.putExtra(PlaylistManagerPlaylistIdExtra, cPlaylist.id);
                            localBroadcastManager.sendBroadcast(i);
                        }

                        if (bSaveAfterExpand)
                        {
                            // Saves on this same worker thread, moving the status from EXPANDED
                            // through SAVING to SAVED or ERROR_SAVING and sending a second
                            // broadcast.
                            savePlaylist(cPlaylist, cFilename);
                        }
                    }
                    else
                    {
                        // Reached when getResources returned null or the expander built no
                        // playlist.
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, cPlaylistId);
                    }
                }
                else
                {
                    // Expanding needs a current playlist, set by an earlier successful load or by
                    // setCurrentPlaylist.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            else if (PlaylistManagerSaveAction.equals(cAction))
            {
                // Setting SAVING here makes onDestroy leave the loader alone; savePlaylist sets it
                // again once its inputs pass validation.
                setStatus(PlaylistStatus.SAVING);
                final String cFilename = p_Intent.getStringExtra(PlaylistManagerFilenameExtra);
                // Saves whatever playlist is current when the intent is handled; a null playlist
                // or filename ends as ERROR_SAVING.
                savePlaylist(currentPlaylist, cFilename);
            }
            else if (PlaylistManagerCancelAction.equals(cAction))
            {
                // Cancelling is handled in onStartCommand
            }
        }
    }

    /**
     * Returns a playlist only when the load finished without cancel or failure and its age is
     * within p_nMaxAge; otherwise it returns null with the status recording why, which
     * onHandleIntent turns into a broadcast.
     */
    private Playlist loadPlaylist(final String p_cFilename, final long p_nMaxAge)
    {
        Playlist cPlaylist = null;

        // Stored in the field so onStartCommand and onDestroy can cancel this load.
        playlistLoader = new Playlist.PlaylistLoader();
        if (playlistLoader != null)
        {
            try
            {
                // The clock is read before the load, so elapsed = nTimestamp - loader timestamp;
                // e.g. with maxAge 86400000 and a loader timestamp 1000 ms earlier, elapsed is
                // 1000 and the playlist is fresh.
                final long nTimestamp = System.currentTimeMillis();
                playlistLoader.load(this, p_cFilename);
                if ((!playlistLoader.isCancelled()) && (!playlistLoader.hasFailed()))
                {
                    final long nElapsed = nTimestamp - playlistLoader.timestamp;
                    // A max age of 0 or less accepts any age; a negative elapsed value, meaning a
                    // loader timestamp later than the clock reading, counts as stale.
                    if ((p_nMaxAge <= 0L) || ((nElapsed >= 0) && (nElapsed <= p_nMaxAge)))
                    {
                        cPlaylist = playlistLoader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is told about the playlist here, before onHandleIntent
                        // sends the loaded broadcast.
                        AudioService.onPlaylistLoaded(cPlaylist);
                    }
                    else
                    {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
                else if (!playlistLoader.isCancelled())
                {
                    // A cancelled load leaves the status at LOADING here; onHandleIntent then sets
                    // CANCELLED_LOADING.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            }
            catch (FileNotFoundException e)
            {
                // FileNotFoundException is a subclass of IOException, so it must be caught first;
                // NOT_FOUND leads to a not-loaded broadcast rather than an error.
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e)
            {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return cPlaylist;
    }

    /**
     * Checks the inputs, wraps the playlist in a new loader and writes it, then broadcasts either
     * saved with the filename or an error.
     */
    private void savePlaylist(final Playlist p_Playlist, final String p_cFilename)
    {
        if ((p_Playlist == null) || (p_cFilename == null) || ("".equals(p_cFilename)))
        {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(p_cFilename, null);
        }
        else
        {
            setStatus(PlaylistStatus.SAVING);
            // Replaces the loader field, so a cancel now targets the saving loader, which
            // onDestroy spares while the status is SAVING.
            playlistLoader = new Playlist.PlaylistLoader(p_Playlist);
            if (playlistLoader != null)
            {
                try
                {
                    playlistLoader.save(this, p_cFilename);
                    // SAVED is set only when save returned without an IOException.
                    setStatus(PlaylistStatus.SAVED);
                    final Intent i = new Intent();
                    i.setAction(PlaylistSavedAction);
                    i.addCategory(Intent.CATEGORY_DEFAULT);
                    i.putExtra(PlaylistManagerFilenameExtra, p_cFilename);
                    localBroadcastManager.sendBroadcast(i);
                }
                catch (IOException e)
                {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(p_cFilename, null);
                }
            }
        }
    }

    /**
     * The status extra is always the current status, so each caller sets the status first; the
     * filename and id extras appear only when non-null, and receivers must allow for them being
     * absent.
     */
    private void broadcastError(final String p_cFilename, final String p_cPlaylistId)
    {
        // Send local broadcast intent
        final Intent i = new Intent();
        i.setAction(PlaylistManagerErrorAction);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(PlaylistManagerStatusExtra, status.name());
        if (p_cFilename != null)
        {
            i.putExtra(PlaylistManagerFilenameExtra, p_cFilename);
        }
        if (p_cPlaylistId != null)
        {
            i.putExtra(PlaylistManagerPlaylistIdExtra, p_cPlaylistId);
        }
        localBroadcastManager.sendBroadcast(i);
    }

    /**
     * commit() writes synchronously on the worker thread, so readStatus called from elsewhere sees
     * the new value as soon as this returns.
     */
    private void setStatus(final PlaylistStatus p_Status)
    {
        status = p_Status;
        final SharedPreferences preferences = getSharedPreferences(PlaylistManagerPreferencesName, MODE_PRIVATE);
        if (preferences != null)
        {
            final SharedPreferences.Editor editor = preferences.edit();
            if (editor != null)
            {
                editor.putString(PlaylistStatusPrefKey, p_Status.name());
                editor.commit();
            }
        }
    }

    /**
     * Lets receivers filter this service's actions and broadcasts by their common start.
     */
    public static String getActionPrefix()
    {
        return PlaylistManagerActionPrefix;
    }

    /**
     * Max age 0 disables the freshness check, so a playlist loaded through this intent is returned
     * whatever its age.
     */
    static Intent createLoadIntent(final Context p_Context, final String p_cFilename)
    {
        final Intent intent = new Intent(PlaylistManagerLoadAction, null, p_Context, Radio231608_PlaylistManager.class);
        intent.putExtra(PlaylistManagerFilenameExtra, p_cFilename);
        intent.putExtra(PlaylistManagerMaxAgeExtra, 0L);

        return intent;
    }

    /**
     * Returns UNKNOWN until a status has been stored; stored values come only from name(), so
     * valueOf maps them back to the same constant.
     */
    static PlaylistStatus readStatus(final ContextWrapper p_Context)
    {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        final SharedPreferences preferences = p_Context.getSharedPreferences(PlaylistManagerPreferencesName, MODE_PRIVATE);
        if ((preferences != null) && (preferences.contains(PlaylistStatusPrefKey)))
        {
            status = PlaylistStatus.valueOf(preferences.getString(PlaylistStatusPrefKey, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * These checks read the persisted status rather than the field, so they work without a running
     * service instance.
     */
    static boolean isLoadingOrExpanding(final ContextWrapper p_Context)
    {
        final PlaylistStatus status = readStatus(p_Context);
        return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
    }

    static boolean isSavingOrExpanding(final ContextWrapper p_Context)
    {
        final PlaylistStatus status = readStatus(p_Context);
        return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
    }

    static boolean isExpanding(final ContextWrapper p_Context)
    {
        final PlaylistStatus status = readStatus(p_Context);
        return (status == PlaylistStatus.EXPANDING);
    }

    /**
     * Plain static accessors with no synchronization; the worker thread also replaces this value
     * after a successful load or expansion.
     */
    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(final Playlist p_CurrentPlaylist)
    {
        currentPlaylist = p_CurrentPlaylist;
    }
}

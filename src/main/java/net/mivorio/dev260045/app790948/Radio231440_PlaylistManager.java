/*
 * A background worker loads, expands and saves a single process-wide Playlist, and reports each
 * outcome through in-process broadcasts. LOAD, EXPAND and SAVE requests are handled one at a time
 * by onHandleIntent on the IntentService worker thread. CANCEL is acted on at once in
 * onStartCommand on the main thread, which sets volatile flags that the worker checks after each
 * long step. Every state change goes through setStatus, which also writes the status to
 * SharedPreferences so that the static readStatus helpers can query it without a service instance.
 * The static currentPlaylist holds the result of a LOAD and is the input to EXPAND and SAVE, so a
 * LOAD or setCurrentPlaylist must come first.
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

public class Radio231440_PlaylistManager extends IntentService {

    /**
     * Static, so it outlives each service instance and is shared by all of them. It is replaced
     * only after a successful load or expansion, or through setCurrentPlaylist.
     */
    private static Playlist currentPlaylist = null;

    /**
     * Volatile because the worker thread writes it while onDestroy reads it on the main thread. It
     * mirrors the value that setStatus stores in preferences.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Only ever set to true, in onStartCommand. The worker reads it at the cancel checkpoints of
     * LOAD and EXPAND.
     */
    private volatile boolean cancelled;
    /**
     * Holds whichever loader is active, for a load or for a save, so that onStartCommand and
     * onDestroy can mark it CANCELLED.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;

    /**
     * Assigned in onCreate, before any intent is handled. Every broadcast goes through it, so the
     * broadcasts stay inside the app process.
     */
    private android.support.v4.content.LocalBroadcastManager broadcaster;

    public Radio231440_PlaylistManager() {
        super("Radio231440_PlaylistManager");
    }

    static Intent createLoadIntent(final Context pContext, final String pFilename) {
        // An explicit component intent aimed at this service, with no data URI.
        Intent lIntent = new Intent(getActionPrefix() + "action.LOAD", null, pContext, Radio231440_PlaylistManager.class);
        lIntent.putExtra("net.mivorio.dev260045.app790948.PlaylistManager.extra.FILENAME", pFilename);
        // A max age of 0 makes loadPlaylist accept the stored copy however old it is, so loads
        // started from this intent never end as STALE.
        lIntent.putExtra("net.mivorio.dev260045.app790948.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return lIntent;
    }

    public static String getActionPrefix() {
        return "net.mivorio.dev260045.app790948.Radio231440.PlaylistManager.";
    }

    /**
     * Returns null when loading is cancelled, fails, the file is missing, reading throws, or the
     * stored copy is older than pMaxAgeMillisecs; in each of these cases except cancel the status
     * says why.
     */
    private Playlist loadPlaylist(final String pFilename, long pMaxAgeMillisecs) {
        // A cancelled load returns null without touching status, so status stays LOADING until
        // onHandleIntent's cancel check sets CANCELLED_LOADING.
        Playlist result = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // The time is taken before load runs, so the age is measured from when the request
                // started, not from when reading finished.
                long time = System.currentTimeMillis();
                loader.load(this, pFilename);
                if (loader.isCancelled() || loader.hasFailed()) {
                    if (!loader.isCancelled()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                    return result;
                }
                // For example, with a one-day limit of 86400000 and a timestamp two hours old, the
                // age is 7200000 and the copy is FRESH. A timestamp later than now gives a
                // negative age, which counts as STALE unless the limit is 0 or less.
                long lAgeMillisecs = time - loader.timestamp;
                if (pMaxAgeMillisecs <= 0 || (lAgeMillisecs >= 0 && lAgeMillisecs <= pMaxAgeMillisecs)) {
                    result = loader.getPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    // AudioService hears about the new playlist here, before onHandleIntent stores
                    // it in currentPlaylist and sends PLAYLIST_LOADED.
                    AudioService.onPlaylistLoaded(result);
                } else {
                    setStatus(PlaylistStatus.STALE);
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return result;
    }

    static PlaylistStatus readStatus(final ContextWrapper pContextWrapper) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = pContextWrapper.getSharedPreferences("net.mivorio.dev260045.app790948.Radio231440.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS")) {
            // This reads back the name that setStatus wrote. PlaylistStatus.valueOf throws
            // IllegalArgumentException for a string that is not a constant name.
            result = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return result;
    }

    private void broadcastError(final String pFilename, final String pPlaylistId) {
        Intent lIntent = new Intent();
        lIntent.setAction(getActionPrefix() + "broadcast.ERROR");
        lIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // The current status is sent along so that receivers can tell which failure or cancel this
        // was.
        lIntent.putExtra("net.mivorio.dev260045.app790948.PlaylistManager.extra.STATUS", status.name());
        if (pFilename != null) {
            lIntent.putExtra("net.mivorio.dev260045.app790948.PlaylistManager.extra.FILENAME", pFilename);
        }
        if (pPlaylistId != null) {
            lIntent.putExtra("net.mivorio.dev260045.app790948.PlaylistManager.extra.PLAYLIST_ID", pPlaylistId);
        }
        broadcaster.sendBroadcast(lIntent);
    }

    static void setCurrentPlaylist(final Playlist pPlaylist) {
        currentPlaylist = pPlaylist;
    }

    /**
     * A null playlist, a null filename or an empty filename skips the save and falls through to
     * ERROR_SAVING, and so does an IOException thrown by save.
     */
    private void savePlaylist(final Playlist pPlaylist, final String pFilename) {
        if (pPlaylist != null && pFilename != null && !"".equals(pFilename)) {
            // While the status is SAVING, onDestroy leaves the loader alone, so a save in progress
            // is not cancelled when the service stops.
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(pPlaylist);
            if (loader == null) {
                return;
            }
            try {
                loader.save(this, pFilename);
                setStatus(PlaylistStatus.SAVED);
                Intent lIntent = new Intent();
                lIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
                lIntent.addCategory(Intent.CATEGORY_DEFAULT);
                lIntent.putExtra("net.mivorio.dev260045.app790948.PlaylistManager.extra.FILENAME", pFilename);
                broadcaster.sendBroadcast(lIntent);
                // This return skips the ERROR_SAVING path below, which is reached only after
                // validation fails or save throws.
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(pFilename, null);
    }

    private void setStatus(final PlaylistStatus pStatus) {
        status = pStatus;
        SharedPreferences prefs = getSharedPreferences("net.mivorio.dev260045.app790948.Radio231440.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("STATUS", pStatus.name());
                // commit writes synchronously, so the stored status is in place before the
                // following broadcast or step runs.
                editor.commit();
            }
        }
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(final ContextWrapper pContextWrapper) {
        return(readStatus(pContextWrapper) == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(final ContextWrapper pContextWrapper) {
        PlaylistStatus lStatus = readStatus(pContextWrapper);
        return(lStatus == PlaylistStatus.LOADING || lStatus == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(final ContextWrapper pContextWrapper) {
        PlaylistStatus lStatus = readStatus(pContextWrapper);
        return(lStatus == PlaylistStatus.SAVING || lStatus == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // This must happen here, because broadcastError and every result broadcast dereference
        // broadcaster.
        broadcaster = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Loader cancellation works by setting its state field directly. The expander is cancelled
        // through cancel(), whatever the status is.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null) {
                if (loader.isPending() || loader.isRunning()) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
            }
        }
        if (expander != null) {
            if (expander.isPending() || expander.isRunning()) {
                expander.cancel();
            }
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent pIntent) {
        if (pIntent != null) {
            final String action = pIntent.getAction();

            // Actions are compared as full strings built from getActionPrefix(). An unknown action
            // falls through every branch and does nothing.
            if ((getActionPrefix() + "action.LOAD").equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String lFilename = pIntent.getStringExtra("net.mivorio.dev260045.app790948.PlaylistManager.extra.FILENAME");
                // defaults to one day
                long lFreshMaxAge = pIntent.getLongExtra("net.mivorio.dev260045.app790948.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
                if (lFilename == null || "".equals(lFilename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(lFilename, null);
                    return;
                }

                Playlist lPlaylist = loadPlaylist(lFilename, lFreshMaxAge);
                // Cancellation wins over the load result, so even a playlist that loaded
                // successfully is dropped and reported as CANCELLED_LOADING.
                if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(lFilename, null);
                    return;
                }

                if (lPlaylist != null) {
                    if (lPlaylist != null) {
                        Intent lIntent = new Intent();
                        lIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
                        lIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = lPlaylist;
                        lIntent.putExtra("net.mivorio.dev260045.app790948.PlaylistManager.extra.FILENAME", lFilename);
                        lIntent.putExtra("net.mivorio.dev260045.app790948.PlaylistManager.extra.PLAYLIST_ID", lPlaylist.id);
                        broadcaster.sendBroadcast(lIntent);
                    }
                } else {
                    Intent lIntent = new Intent();
                    lIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
                    lIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // Status here is whichever of NOT_FOUND, STALE or ERROR_LOADING loadPlaylist
                    // set.
                    lIntent.putExtra("net.mivorio.dev260045.app790948.PlaylistManager.extra.STATUS", status.name());
                    lIntent.putExtra("net.mivorio.dev260045.app790948.PlaylistManager.extra.FILENAME", lFilename);
                    broadcaster.sendBroadcast(lIntent);
                }
            } else if ((getActionPrefix() + "action.EXPAND").equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // EXPAND works on the playlist that a previous LOAD or setCurrentPlaylist stored.
                // Without one, the request ends at once with ERROR_EXPANDING.
                Playlist lPlaylist = currentPlaylist;
                if (lPlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }

                String lPlaylistId = lPlaylist.id;
                // Each resource id defaults to 0 when its extra is missing. getStringArray throws
                // Resources.NotFoundException for an id that does not exist.
                int lResIdFilenames = pIntent.getIntExtra("net.mivorio.dev260045.app790948.PlaylistManager.extra.FILES_RES_ID", 0);
                int lResIdTitles = pIntent.getIntExtra("net.mivorio.dev260045.app790948.PlaylistManager.extra.TITLES_RES_ID", 0);
                int lResIdDescriptions = pIntent.getIntExtra("net.mivorio.dev260045.app790948.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                int lResIdTypes = pIntent.getIntExtra("net.mivorio.dev260045.app790948.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                String lFilename = pIntent.getStringExtra("net.mivorio.dev260045.app790948.PlaylistManager.extra.FILENAME");
                // A save is requested only when the flag is true and the filename is not empty. A
                // null filename still passes this test and is then rejected inside savePlaylist
                // with ERROR_SAVING.
                boolean lShouldSave = (!"".equals(lFilename) && pIntent.getBooleanExtra("net.mivorio.dev260045.app790948.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));

                Playlist lExpandedPlaylist;
                // This is a cancel checkpoint before any expansion work. Because cancelled is
                // never reset, a CANCEL makes every later EXPAND on this instance stop here.
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, lPlaylistId);
                    return;
                } else if (lPlaylist != null) {
                    Resources lResources = this.getResources();
                    if (lResources != null) {
                        expander = new Playlist.PlaylistExpander(lPlaylist.id, lPlaylist.title);
                        if (expander != null) {
                            String[] lFilenames = lResources.getStringArray(lResIdFilenames);
                            String[] lTitles = lResources.getStringArray(lResIdTitles);
                            String[] lDescriptions = lResources.getStringArray(lResIdDescriptions);
                            String[] lTypes = lResources.getStringArray(lResIdTypes);
                            // The expanded playlist keeps the source playlist's id, title, author,
                            // genre, description and image URL, and gets tracks built from the
                            // four parallel resource arrays.
                            expander.author = lPlaylist.author;
                            expander.genre = lPlaylist.genre;
                            expander.description = lPlaylist.description;
                            expander.imageUrl = lPlaylist.imageUrl;
                            lExpandedPlaylist = expander.expand(lFilenames, lTitles, lDescriptions, lTypes).build();
                        } else {
                            lExpandedPlaylist = null;
                        }
                    } else {
                        lExpandedPlaylist = null;
                    }
                } else {
                    lExpandedPlaylist = null;
                }

                // A cancel that arrives while expand is running discards its result, even if build
                // returned a playlist.
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, lPlaylistId);
                    return;
                }

                if (lExpandedPlaylist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService is told before currentPlaylist is replaced, and it receives the
                    // expanded playlist.
                    AudioService.onPlaylistExpanded(lExpandedPlaylist);
                    if (lExpandedPlaylist != null) {
                        Intent lIntent = new Intent();
                        lIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
                        lIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = lExpandedPlaylist;
                        lIntent.putExtra("net.mivorio.dev260045.app790948.PlaylistManager.extra.PLAYLIST_ID", lExpandedPlaylist.id);
                        broadcaster.sendBroadcast(lIntent);
                    }
                    // Saving runs after the EXPANDED broadcast, so the status then moves on to
                    // SAVING and ends as SAVED or ERROR_SAVING.
                    if (lShouldSave) {
                        savePlaylist(lExpandedPlaylist, lFilename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, lPlaylistId);
                }
                return;
            } else if ((getActionPrefix() + "action.SAVE").equals(action)) {
                // savePlaylist sets SAVING again. Setting it here as well marks the state before
                // the filename is read and the input is checked.
                setStatus(PlaylistStatus.SAVING);
                String lFilename = pIntent.getStringExtra("net.mivorio.dev260045.app790948.PlaylistManager.extra.FILENAME");
                // This saves whatever currentPlaylist holds at this moment. If it is null, the
                // request fails with ERROR_SAVING.
                savePlaylist(currentPlaylist, lFilename);
                return;
            } else if ((getActionPrefix() + "action.CANCEL").equals(action)) {
                // cancellation is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent pIntent, int flags, int startId) {
        if (pIntent != null) {
            final String action = pIntent.getAction();
            // This runs on the main thread while the worker may be busy with a queued request,
            // which is why cancellation is flagged here and not in onHandleIntent.
            if ((getActionPrefix() + "action.CANCEL").equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // Stopping the service triggers onDestroy, which cancels the loader and expander
                // again unless a save is running.
                stopSelf();
            }
        }
        // The CANCEL intent is still passed to super, so it is queued like any other and later
        // reaches onHandleIntent, where it does nothing.
        return super.onStartCommand(pIntent, flags, startId);
    }
}

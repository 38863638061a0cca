/*
 * An IntentService that loads, expands and saves a playlist on its worker thread, taking one
 * queued request at a time, and announces each outcome through local broadcasts. Every step writes
 * a PlaylistStatus both to a field and to shared preferences, so other components can query
 * progress through the static helpers without binding to the service. The static lastPlaylist
 * carries the playlist between requests: a successful load or expand stores it, and expand and
 * save read it. Cancelling arrives through onStartCommand on the main thread and flips volatile
 * flags that the worker-thread code checks after each step.
 */
package net.mivorio.dev260045.app790948;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio231509_PlaylistManager extends IntentService {

    /**
     * Common root for the action strings and, with "PlaylistManager" appended, the name of the
     * shared preferences file that stores the status.
     */
    protected static final String __prefix = "net.mivorio.dev260045.app790948.Radio231509.";

    public static final String EXPAND_ACTION = __prefix + "PlaylistManager.action.EXPAND";
    public static final String SAVE_ACTION = __prefix + "PlaylistManager.action.SAVE";
    public static final String LOAD_ACTION = __prefix + "PlaylistManager.action.LOAD";
    public static final String CANCEL_ACTION = __prefix + "PlaylistManager.action.CANCEL";

    /**
     * Outcome broadcasts sent through LocalBroadcastManager, so only receivers registered in this
     * process see them.
     */
    public static final String EXPAND_FINISHED_ACTION = __prefix + "PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String SAVE_FINISHED_ACTION = __prefix + "PlaylistManager.broadcast.PLAYLIST_SAVED";
    public static final String LOADING_FAILED_ACTION = __prefix + "PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String LOAD_FINISHED_ACTION = __prefix + "PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String ERROR_ACTION = __prefix + "PlaylistManager.broadcast.ERROR";

    /**
     * These extra keys use a root without the "Radio231509." part, so they do not start with
     * actionPrefix().
     */
    public static final String PLAYLIST_ID_EXTRA = "net.mivorio.dev260045.app790948.PlaylistManager.extra.PLAYLIST_ID";
    public static final String FILES_RES_ID_EXTRA = "net.mivorio.dev260045.app790948.PlaylistManager.extra.FILES_RES_ID";
    public static final String TITLES_RES_ID_EXTRA = "net.mivorio.dev260045.app790948.PlaylistManager.extra.TITLES_RES_ID";
    public static final String DESCRIPTIONS_RES_ID_EXTRA = "net.mivorio.dev260045.app790948.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String TRACK_TYPES_RES_ID_EXTRA = "net.mivorio.dev260045.app790948.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String FILENAME_EXTRA = "net.mivorio.dev260045.app790948.PlaylistManager.extra.FILENAME";
    public static final String MAX_AGE_MILLISECS_EXTRA = "net.mivorio.dev260045.app790948.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String SAVE_AFTER_EXPANDING_EXTRA = "net.mivorio.dev260045.app790948.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    public static final String STATUS_EXTRA = "net.mivorio.dev260045.app790948.PlaylistManager.extra.STATUS";

    /**
     * Volatile because onStartCommand and onDestroy read these fields on the main thread while
     * onHandleIntent writes them on the worker thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private android.support.v4.content.LocalBroadcastManager broadcastManager;
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    private volatile boolean cancelled;
    /**
     * Static, so it outlives a single service instance and the last loaded or expanded playlist
     * stays reachable after the service stops, as long as the process lives.
     */
    private static Playlist lastPlaylist;

    public Radio231509_PlaylistManager() {
        super("Radio231509_PlaylistManager");
    }

    /**
     * Reads the status that setStatus stored. It falls back to UNKNOWN when nothing has been
     * stored yet. A stored name that matches no PlaylistStatus constant makes valueOf throw
     * IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences settings = context.getSharedPreferences(__prefix + "PlaylistManager", Context.MODE_PRIVATE);
        if (settings != null) {
            if (settings.contains("STATUS")) {
                status = PlaylistStatus.valueOf(settings.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
            }
        }

        return status;
    }

    /**
     * Updates the in-memory status and stores its enum name. commit() writes synchronously, so a
     * readStatus call made after this returns sees the new value.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences settings = getSharedPreferences(__prefix + "PlaylistManager", Context.MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }

    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    /**
     * EXPANDING counts here because an expand can end with a save when SAVE_AFTER_EXPANDING is
     * set.
     */
    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader that is saving is left alone, so a save in progress is not marked cancelled
        // when the service goes away. A pending or running expander is cancelled in every case.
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

    /**
     * Returns the loaded playlist only when it is young enough; otherwise it returns null and
     * leaves the reason in status. A cancelled load returns null without touching status, which
     * stays LOADING until onHandleIntent sets CANCELLED_LOADING. The loader goes into the field
     * before loading starts, so a cancel request can reach it mid-load.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist playlist = null;

        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // The time is taken before loading, so the age is measured from when the request
                // started rather than after a slow read.
                long nowMillisecs = System.currentTimeMillis();
                loader.load(this, filename);

                if (loader.isCancelled() || loader.hasFailed()) {
                    // Loading was cancelled or failed
                    if (loader.hasFailed()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                    return playlist;
                }

                // Check if it has expired.
                long ageMillisecs = nowMillisecs - loader.timestamp;
                // A maxAge of zero or less disables expiry. For example, with the default one day
                // (86,400,000 ms) and a timestamp two hours old, the age is 7,200,000 ms and the
                // playlist is FRESH. A timestamp in the future gives a negative age and counts as
                // STALE.
                if (maxAgeMillisecs <= 0 || (ageMillisecs >= 0 && ageMillisecs <= maxAgeMillisecs)) {
                    playlist = loader.getPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);

                    AudioService.onPlaylistLoaded(playlist);
                }
                else {
                    // Playlist expired.
                    setStatus(PlaylistStatus.STALE);
                }
            } catch (FileNotFoundException e) {
                // Caught before IOException because FileNotFoundException is a subclass of it, and
                // a missing file gets its own status.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * Carries the status current at the time of sending, which each caller sets just before
     * calling, so receivers can tell which step failed. Filename and playlist id are added only
     * when known.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(ERROR_ACTION);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(STATUS_EXTRA, status.name());

        if (filename != null) {
            intent.putExtra(FILENAME_EXTRA, filename);
        }

        if (playlistId != null) {
            intent.putExtra(PLAYLIST_ID_EXTRA, playlistId);
        }

        broadcastManager.sendBroadcast(intent);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            // A missing max-age extra defaults to one day. An empty or null filename fails at
            // once, without creating a loader.
            if (LOAD_ACTION.equals(action)) {
                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra(FILENAME_EXTRA);
                final long maxAgeMillisecs = intent.getLongExtra(MAX_AGE_MILLISECS_EXTRA, DateUtils.DAY_IN_MILLIS);

                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
                else {
                    Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
                    // Checked after loading because a cancel can arrive from the main thread while
                    // loadPlaylist is running.
                    if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                    else if (playlist != null) {
                        if (playlist != null) {
                            Intent finishedIntent = new Intent();
                            finishedIntent.setAction(LOAD_FINISHED_ACTION);
                            finishedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Stored before sending, so a receiver that reacts by sending
                            // EXPAND_ACTION finds this playlist in lastPlaylist.
                            lastPlaylist = playlist;

                            finishedIntent.putExtra(FILENAME_EXTRA, filename);

                            String playlistId = playlist.id;
                            finishedIntent.putExtra(PLAYLIST_ID_EXTRA, playlistId);

                            broadcastManager.sendBroadcast(finishedIntent);
                        }
                    }
                    else {
                        // Reached for NOT_FOUND, STALE or ERROR_LOADING; the status extra says
                        // which one.
                        Intent failedIntent = new Intent();
                        failedIntent.setAction(LOADING_FAILED_ACTION);
                        failedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        failedIntent.putExtra(STATUS_EXTRA, status.name());
                        failedIntent.putExtra(FILENAME_EXTRA, filename);
                        broadcastManager.sendBroadcast(failedIntent);
                    }
                }
            }
            else if (EXPAND_ACTION.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // Expansion works on whatever the last load or expand left, not on a playlist
                // passed in the intent, so a load must have succeeded earlier in this process.
                Playlist playlist = lastPlaylist;
                if (playlist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }

                // The playlist being expanded; "playlist" is replaced by the expanded result.
                final Playlist sourcePlaylist = playlist;
                String playlistId = playlist.id;

                // Each id defaults to 0 when its extra is missing; getStringArray cannot resolve 0
                // and throws Resources.NotFoundException.
                int filesResId = intent.getIntExtra(FILES_RES_ID_EXTRA, 0);
                int titlesResId = intent.getIntExtra(TITLES_RES_ID_EXTRA, 0);
                int descriptionsResId = intent.getIntExtra(DESCRIPTIONS_RES_ID_EXTRA, 0);
                int trackTypesResId = intent.getIntExtra(TRACK_TYPES_RES_ID_EXTRA, 0);
                String filename = intent.getStringExtra(FILENAME_EXTRA);
                // Saving is turned off only for an empty filename. A null filename leaves the flag
                // as sent, and savePlaylist then reports ERROR_SAVING.
                boolean saveAfterExpanding = (!"".equals(filename) ? intent.getBooleanExtra(SAVE_AFTER_EXPANDING_EXTRA, false) : false);

                if (cancelled) {
                    playlist = null;
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }
                else if (playlist != null) {
                    Resources resources = getResources();
                    if (resources != null) {
                        // The expander keeps the source playlist's id and title, and the lines
                        // below copy its metadata, so only the track list comes from the resource
                        // arrays.
                        expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
                        if (expander != null) {
                            String[] files = resources.getStringArray(filesResId);
                            String[] titles = resources.getStringArray(titlesResId);
                            String[] descriptions = resources.getStringArray(descriptionsResId);
                            String[] trackTypes = resources.getStringArray(trackTypesResId);
                            expander.description = playlist.description;
                            expander.author = playlist.author;
                            expander.genre = playlist.genre;
                            expander.imageUrl = playlist.imageUrl;
                            playlist = expander.expand(files, titles, descriptions, trackTypes).build();
                        }
                        else {
                            playlist = null;
                        }
                    }
                    else {
                        playlist = null;
                    }
                }

                // A cancel that hits the expander while it runs is reported as
                // CANCELLED_EXPANDING, even if a playlist was built.
                if (expander == null || !expander.isCancelled()) {
                    if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // The service is told about the expanded result.
                        AudioService.onPlaylistExpanded(playlist);

                        if (playlist != null) {
                            Intent finishedIntent = new Intent();
                            finishedIntent.setAction(EXPAND_FINISHED_ACTION);
                            finishedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            lastPlaylist = playlist;

                            playlistId = playlist.id;
                            finishedIntent.putExtra(PLAYLIST_ID_EXTRA, playlistId);

                            broadcastManager.sendBroadcast(finishedIntent);
                        }

                        // Runs after the EXPANDED broadcast, so receivers hear
                        // EXPAND_FINISHED_ACTION before SAVE_FINISHED_ACTION or the save error.
                        if (saveAfterExpanding) {
                            savePlaylist(playlist, filename);
                        }
                    }
                    else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                }
                else {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                }
            }
            else if (SAVE_ACTION.equals(action)) {
                setStatus(PlaylistStatus.SAVING);

                String filename = intent.getStringExtra(FILENAME_EXTRA);
                // Saves whatever the last load or expand produced; with none, savePlaylist reports
                // ERROR_SAVING.
                savePlaylist(lastPlaylist, filename);
            }
            else if (CANCEL_ACTION.equals(action)) {
                // Cancelling is handled in onStartCommand.
            }
        }
    }

    /**
     * Null or empty input fails with ERROR_SAVING before any writing. The loader field is replaced
     * with one wrapping the playlist, and onDestroy spares it while status is SAVING.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
        else {
            setStatus(PlaylistStatus.SAVING);

            // Replaces any loader from an earlier load, so a later cancel targets this save.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);

                    Intent intent = new Intent();
                    intent.setAction(SAVE_FINISHED_ACTION);
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra(FILENAME_EXTRA, filename);

                    broadcastManager.sendBroadcast(intent);
                } catch (IOException e) {
                    e.printStackTrace();

                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if (Radio231509_PlaylistManager.CANCEL_ACTION.equals(action)) {
                // The flag is never reset on this instance, so requests still queued after a
                // cancel see it too.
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

    static Playlist getLastPlaylist() {
        return lastPlaylist;
    }

    static void setLastPlaylist(Playlist playlist) {
        lastPlaylist = playlist;
    }

    /**
     * Builds an explicit intent aimed at this service. A max age of 0 turns off the expiry check,
     * so a playlist loaded this way is never STALE.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(
            Radio231509_PlaylistManager.LOAD_ACTION,
            null,
            context,
            Radio231509_PlaylistManager.class);
        intent.putExtra(Radio231509_PlaylistManager.FILENAME_EXTRA, filename);
        intent.putExtra(Radio231509_PlaylistManager.MAX_AGE_MILLISECS_EXTRA, 0L);

        return intent;
    }

    /**
     * Matches the action strings only; the extra keys use a different root.
     */
    public static String actionPrefix() {
        return __prefix + "PlaylistManager.";
    }
}

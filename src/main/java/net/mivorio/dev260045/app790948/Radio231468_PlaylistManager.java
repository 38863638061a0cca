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

public class Radio231468_PlaylistManager extends IntentService {

    /**
     * An action which can be passed to this {@code IntentService} to trigger
     * loading of a playlist from a file.
     */
    private static final String ACTION_LOAD =
            "net.mivorio.dev260045.app790948.Radio231468.PlaylistManager.action.LOAD";

    /**
     * An action which can be passed to this {@code IntentService} to trigger
     * expanding a simple playlist, using tracks specified in a string array
     * resource.
     */
    private static final String ACTION_EXPAND =
            "net.mivorio.dev260045.app790948.Radio231468.PlaylistManager.action.EXPAND";


    /**
     * An action which can be passed to this {@code IntentService} to trigger
     * saving a playlist to a file.
     */
    private static final String ACTION_SAVE =
            "net.mivorio.dev260045.app790948.Radio231468.PlaylistManager.action.SAVE";

    /**
     * An action which can be passed to this {@code IntentService} to cancel
     * the current operation.
     */
    private static final String ACTION_CANCEL =
            "net.mivorio.dev260045.app790948.Radio231468.PlaylistManager.action.CANCEL";

    /**
     * An intent action used to broadcast the fact the playlist has been loaded.
     */
    public static final String BROADCAST_PLAYLIST_LOADED =
            "net.mivorio.dev260045.app790948.Radio231468.PlaylistManager.broadcast.PLAYLIST_LOADED";

    /**
     * An intent action used to broadcast the fact the playlist could not be
     * loaded.
     */
    public static final String BROADCAST_PLAYLIST_NOT_LOADED =
            "net.mivorio.dev260045.app790948.Radio231468.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

    /**
     * An intent action used to broadcast the fact the playlist has been expanded.
     */
    public static final String BROADCAST_PLAYLIST_EXPANDED =
            "net.mivorio.dev260045.app790948.Radio231468.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

    /**
     * An intent action used to broadcast the fact the playlist has been saved.
     */
    public static final String BROADCAST_PLAYLIST_SAVED =
            "net.mivorio.dev260045.app790948.Radio231468.PlaylistManager.broadcast.PLAYLIST_SAVED";

    /**
     * An intent action used to broadcast the fact an error has occurred.
     */
    public static final String BROADCAST_ERROR =
            "net.mivorio.dev260045.app790948.Radio231468.PlaylistManager.broadcast.ERROR";

    /**
     * An intent extra used to pass the status associated with
     * {@link #BROADCAST_PLAYLIST_NOT_LOADED} and {@link #BROADCAST_ERROR}
     * broadcasts.
     */
    public static final String EXTRA_STATUS =
            "net.mivorio.dev260045.app790948.PlaylistManager.extra.STATUS";

    /**
     * An intent extra used to pass the path to the file to be used by either
     * the {@link #ACTION_LOAD} or {@link #ACTION_SAVE} operations, or a
     * consequent {@link #BROADCAST_PLAYLIST_LOADED},
     * {@link #BROADCAST_PLAYLIST_SAVED} or {@link #BROADCAST_PLAYLIST_NOT_LOADED}
     * broadcast.
     */
    public static final String EXTRA_FILENAME =
            "net.mivorio.dev260045.app790948.PlaylistManager.extra.FILENAME";

    /**
     * An intent extra used to pass the maximum age in milliseconds for which a
     * saved playlist file is regarded as usable. This extra is used with the
     * {@link #ACTION_LOAD} operation, so that a given saved playlist will only
     * be loaded if it was last modified within the specified time. A value of
     * zero or less disables the check.
     */
    public static final String EXTRA_MAX_AGE_MILLISECS =
            "net.mivorio.dev260045.app790948.PlaylistManager.extra.MAX_AGE_MILLISECS";

    /**
     * An intent extra used to pass a resource ID specifying a string array with
     * filenames to be associated with tracks in a simple playlist. This extra
     * is used with the {@link #ACTION_EXPAND} operation.
     */
    public static final String EXTRA_FILES_RES_ID =
            "net.mivorio.dev260045.app790948.PlaylistManager.extra.FILES_RES_ID";

    /**
     * An intent extra used to pass a resource ID specifying a string array with
     * names to be associated with tracks in a simple playlist. This extra is
     * used with the {@link #ACTION_EXPAND} operation.
     */
    public static final String EXTRA_TITLES_RES_ID =
            "net.mivorio.dev260045.app790948.PlaylistManager.extra.TITLES_RES_ID";

    /**
     * An intent extra used to pass a resource ID specifying a string array with
     * descriptions to be associated with tracks in a simple playlist. This
     * extra is used with the {@link #ACTION_EXPAND} operation.
     */
    public static final String EXTRA_DESCRIPTIONS_RES_ID =
            "net.mivorio.dev260045.app790948.PlaylistManager.extra.DESCRIPTIONS_RES_ID";




    /**
     * An intent extra used to pass a resource ID specifying a string array with
     * strings representing the type of tracks which may be added to a simple
     * playlist. This extra is used with the {@link #ACTION_EXPAND} operation.
     */
    public static final String EXTRA_TRACK_TYPES_RES_ID =
            "net.mivorio.dev260045.app790948.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    /**
     * An intent extra used to pass a playlist ID string associated with
     * broadcast messages.
     */
    public static final String EXTRA_PLAYLIST_ID =
            "net.mivorio.dev260045.app790948.PlaylistManager.extra.PLAYLIST_ID";

    /**
     * An intent extra used to indicate whether the playlist should be saved
     * after being expanded. This is used with the {@link #ACTION_EXPAND}
     * operation, and is interpreted using a filename passed by the
     * {@link #EXTRA_FILENAME} extra.
     */
    public static final String EXTRA_SAVE_AFTER_EXPANDING =
            "net.mivorio.dev260045.app790948.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Default age limit used when a load intent carries no max-age extra: 24 * 60 * 60 * 1000 =
     * 86,400,000 ms, one day. Intents from createLoadIntent always pass 0, which disables the
     * check.
     */
    private static final long DEFAULT_MAX_AGE = 24 * 60 * 60 * 1000;


    /**
     * Written by onStartCommand on the main thread and read by onHandleIntent on the worker
     * thread, hence volatile.
     */
    private volatile boolean cancelled = false;

    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private LocalBroadcastManager broadcastManager;
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;


    /**
     * Held statically so the result of one intent (load or expand) is what a later expand or save
     * intent operates on, and so other classes can read it without binding to the service.
     */
    private static Playlist sharedPlaylist;


    public Radio231468_PlaylistManager() {
        super("Radio231468_PlaylistManager");
    }

    /**
     * Creates an intent which starts this service to load a playlist from the
     * named file, without an age limit.
     *
     * @param context Context for creating the intent.
     * @param filename Name of the file to use.
     *
     * @return An intent for starting the {@code Radio231468_PlaylistManager}
     * service to load a playlist from the specified file.
     */
    static Intent createLoadIntent(Context context, final String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context,
                Radio231468_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // Zero disables the age check in loadPlaylist, so a file of any age is accepted.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * @return The prefix used for the SharedPreferences file.
     */
    static public String getPrefix() {
        // Callers strip the trailing dot to get the SharedPreferences file name used for the
        // persisted status.
        return "net.mivorio.dev260045.app790948.Radio231468.PlaylistManager" + ".";
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader created for saving is left alone so that destroying the service does not mark
        // an in-progress save as cancelled.
        if (status != PlaylistStatus.SAVING && loader != null &&
                (loader.isPending() || loader.isRunning())) {
            loader.state =
                    Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null && (expander.isPending() ||
                expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                final long maxAgeMilliSecs = intent.getLongExtra(
                        EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE);
                final Playlist result;
                // A null or empty filename is reported as ERROR_LOADING without touching the
                // loader.
                if (filename != null && !"".equals(filename)) {
                    result = loadPlaylist(filename, maxAgeMilliSecs);
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                // A cancelled loader or expander means the work
                // was interrupted, so the load is reported as cancelled rather than as a result.
                if (cancelled || (loader != null && loader.isCancelled()) ||
                        (expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                } else if (result != null) {
                    if (result != null) {
                        Intent responseIntent = new Intent();
                        responseIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                        responseIntent.addCategory(Intent.CATEGORY_DEFAULT);

                        // The shared playlist is replaced before the broadcast so receivers
                        // calling getSharedPlaylist see the new one.
                        sharedPlaylist = result;
                        responseIntent.putExtra(EXTRA_FILENAME, filename);
                        responseIntent.putExtra(EXTRA_PLAYLIST_ID, result.id);
                        broadcastManager.sendBroadcast(responseIntent);
                    }
                } else {
                    Intent responseIntent = new Intent();
                    responseIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    responseIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // The status here is whatever loadPlaylist set: STALE, NOT_FOUND or
                    // ERROR_LOADING.
                    responseIntent.putExtra(EXTRA_STATUS, status.name());
                    responseIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(responseIntent);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                final Playlist oldPlaylist = sharedPlaylist;
                Playlist result = null;
                if (oldPlaylist != null) {
                    final String playlistId = oldPlaylist.id;
                    // Zero is the default for a missing resource ID extra; getStringArray then
                    // throws Resources.NotFoundException, which is not caught here.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes this check; savePlaylist then rejects it and reports
                    // ERROR_SAVING.
                    final boolean saveAfter = !"".equals(filename) && intent
                            .getBooleanExtra(
                                    EXTRA_SAVE_AFTER_EXPANDING, false);
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, oldPlaylist.id);
                        return;
                    } else if (oldPlaylist != null) {
                        final Resources resources = getResources();
                        if (resources != null) {
                            expander = new Playlist.PlaylistExpander(oldPlaylist.id, oldPlaylist.title);
                            if (expander != null) {
                                final String[] filenames = resources.getStringArray(filesResId);
                                final String[] titles = resources.getStringArray(titlesResId);
                                final String[] descriptions = resources.getStringArray(descriptionsResId);
                                final String[] trackTypes = resources.getStringArray(trackTypesResId);
                                expander.description = oldPlaylist.description;
                                expander.author = oldPlaylist.author;
                                expander.source = oldPlaylist.source;
                                expander.genre = oldPlaylist.genre;
                                result = expander.expand(filenames, titles, descriptions, trackTypes)
                                        .build();
                            }
                        }
                    }
                    // An expander cancelled during expand() was interrupted,
                    // so no result is published.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                    }
                    if (result != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // The listener receives the expanded result.
                        AudioService.onPlaylistExpanded(result);

                        if (result != null) {
                            Intent responseIntent = new Intent();
                            responseIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            responseIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            sharedPlaylist = result;
                            responseIntent.putExtra(EXTRA_PLAYLIST_ID, result.id);
                            broadcastManager.sendBroadcast(responseIntent);
                        }
                        // Saving runs after the EXPANDED broadcast, so receivers may see the
                        // expansion before the file is written.
                        if (saveAfter) {
                            savePlaylist(result, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                final Playlist oldPlaylist = sharedPlaylist;
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(oldPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand.
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            // Handled here rather than in onHandleIntent because IntentService runs intents one at
            // a time; a queued cancel would only be seen after the operation it should stop.
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state =
                            Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        // The cancel intent is still passed on and queued; onHandleIntent ignores it.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Reads the status persisted by setStatus, so other components can query it without the
     * service running. A stored name that is not a PlaylistStatus constant makes valueOf throw
     * IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(
                getPrefix().substring(0, getPrefix().length() - 1),
                Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS")) {
            status = PlaylistStatus.valueOf(prefs.getString("STATUS",
                    PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    static Playlist getSharedPlaylist() {
        return sharedPlaylist;
    }

    static boolean isExpanding(ContextWrapper context) {
        final PlaylistStatus status =
                Radio231468_PlaylistManager.readStatus(context);
        return status == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        final PlaylistStatus status =
                Radio231468_PlaylistManager.readStatus(context);
        return status == PlaylistStatus.LOADING ||
                status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        final PlaylistStatus status =
                Radio231468_PlaylistManager.readStatus(context);
        return status == PlaylistStatus.SAVING ||
                status == PlaylistStatus.EXPANDING;
    }

    static void setSharedPlaylist(Playlist value) {
        sharedPlaylist = value;
    }

    private Playlist loadPlaylist(final String filename, final long maxAgeMilliSecs) {
        loader = new Playlist.PlaylistLoader();
        final Playlist result;
        if (loader != null) {
            try {
                // The time is taken before loading so a slow load does not inflate the computed
                // age.
                long now = System.currentTimeMillis();
                loader.load(this, filename);
                // A loader cancelled or failed during load yields no playlist; a failure sets
                // ERROR_LOADING, and the caller reports a cancel.
                if (loader.isCancelled() || loader.hasFailed()) {
                    if (!loader.isCancelled()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                    return null;
                }
                long age = now - loader.timestamp;
                // A negative age means the file's modification time is in the future; it is
                // treated as stale along with files older than the limit. Example: limit
                // 86,400,000, age 90,000,000 gives STALE.
                if (maxAgeMilliSecs > 0 && (age < 0 || age > maxAgeMilliSecs)) {
                    setStatus(PlaylistStatus.STALE);
                    return null;
                } else {
                    result = loader.getPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);

                    AudioService.onPlaylistLoaded(result);

                    return result;
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return null;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // Assigned to the shared loader field so onDestroy can tell from the SAVING status
            // that this loader must not be cancelled.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) {
                return;
            }
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                final Intent responseIntent = new Intent();
                responseIntent.setAction(BROADCAST_PLAYLIST_SAVED);
                responseIntent.addCategory(Intent.CATEGORY_DEFAULT);
                responseIntent.putExtra(EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(responseIntent);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // Reached for a null playlist, null or empty filename, or a failed write.
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * The status is kept in memory and also committed synchronously to SharedPreferences so
     * readStatus in other components sees it at once.
     */
    private void setStatus(PlaylistStatus value) {
        status = value;
        SharedPreferences prefs = getSharedPreferences(
                getPrefix().substring(0, getPrefix().length() - 1),
                Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }

    private void broadcastError(String filename, String playlistId) {
        Intent responseIntent = new Intent();
        responseIntent.setAction(BROADCAST_ERROR);
        responseIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Carries the current status name so receivers can tell which operation failed and why.
        responseIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            responseIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            responseIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(responseIntent);
    }
}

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
 * An {@link IntentService} that loads, expands, or saves the application's {@link Playlist}.
 * The main application interacts with this class via an {@link Intent} with {@code action}
 * {@link #ACTION_LOAD}, {@link #ACTION_EXPAND}, {@link #ACTION_SAVE}, 
 * or {@link #ACTION_CANCEL}. Results of these actions are announced
 * via an appropriate {@link android.content.BroadcastReceiver}.
 */
public class Radio231553_PlaylistManager extends IntentService {

    /** The prefix for the broadcast actions */
    public static final String PREFIX = "net.mivorio.dev260045.app790948.Radio231553.PlaylistManager.";

    /** The prefix for the intent extras */
    private static final String EXTRA_PREFIX = "net.mivorio.dev260045.app790948.PlaylistManager.";
    
    // ===========================================================================================
    // Action Constants
    // ===========================================================================================

    /** Request signal to load a {@link Playlist}		 */
	public static final String ACTION_LOAD = PREFIX + "action.LOAD";
    /** Request signal to expand the loaded {@link Playlist} */
	public static final String ACTION_EXPAND = PREFIX + "action.EXPAND";
    /** Request signal to save the loaded {@link Playlist}   */
	public static final String ACTION_SAVE = PREFIX + "action.SAVE";
    /** Request signal to cancel the action in progress */
    public static final String ACTION_CANCEL = PREFIX + "action.CANCEL";
    
    /** Broadcast signal for successful load of a {@link Playlist} */
	public static final String BROADCAST_PLAYLIST_LOADED = PREFIX + "broadcast.PLAYLIST_LOADED";
    /** Broadcast signal for unsuccessful load of a {@link Playlist} */
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    /** Broadcast signal for successful expansion of a {@link Playlist} */
	public static final String BROADCAST_PLAYLIST_EXPANDED = PREFIX + "broadcast.PLAYLIST_EXPANDED";
    /** Broadcast signal for successful save of a {@link Playlist} */
	public static final String BROADCAST_PLAYLIST_SAVED = PREFIX + "broadcast.PLAYLIST_SAVED";
    /** Broadcast signal for any error during playlist load, expand, or save */
	public static final String BROADCAST_ERROR = PREFIX + "broadcast.ERROR";
    
    // ===========================================================================================
    // Extra Constants
    // ===========================================================================================
    
    /** Name of a local file in internal application storage */
	public static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
    /** Flag indicating output of a {@link Playlist} should be saved after performing some operation */
	public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
    /** The maximum age in milliseconds for which a saved playlist is considered active */
    public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
    
    /** Unique identifier of a {@link Playlist} */
	public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
    /** Extra attribute containing a resource id for a {@code String[]} containing track file paths */
	public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
    /** Extra attribute containing a resource id for a {@code String[]} containing track titles */
	public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
    /** Extra attribute containing a resource id for a {@code String[]} containing track descriptions */
	public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    /** Extra attribute containing a resource id for a {@code String[]} containing track types */
	public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
    
    /** Extra attribute containing the current status of the playlist */
    public static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
   
    // ===========================================================================================
    // Preferences constants
    // ===========================================================================================
    
    /** {@link SharedPreferences} for storing current state of playlist */
	private static final String PREFS_NAME = PREFIX.substring(0, PREFIX.length() - 1);
    /** Key for storing {@link PlaylistStatus} in {@link SharedPreferences} */
	private static final String PREFS_STATUS_KEY = "STATUS";
       
    // ===========================================================================================
    // Fields
    // ===========================================================================================

    /** {@link Playlist.PlaylistLoader} instance currently loading or saving a {@link Playlist} */
	private volatile Playlist.PlaylistLoader loader;

    /** {@link Playlist.PlaylistExpander} instance currently expanding the loaded {@link Playlist}    */
	private volatile Playlist.PlaylistExpander expander;

    /** Current status of the playlist */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    
    /** Latest loaded playlist. */ 
	private static Playlist loadedPlaylist;
        
    /** Supports broadcasting messages on the {@link #PREFIX} channel */
    private LocalBroadcastManager broadcastManager;
    
    /**
     * Set only by an ACTION_CANCEL intent in onStartCommand, which runs on the main thread while
     * onHandleIntent runs on the worker thread; volatile makes the flag visible across the two. It
     * is never reset, so once set it holds for the rest of this service instance.
     */
    private volatile boolean cancelled;

    // ===========================================================================================
    // Constructors
    // ===========================================================================================
    public Radio231553_PlaylistManager() {
        // The string names the worker thread that IntentService uses to handle each intent in
        // turn.
        super("Radio231553_PlaylistManager");
    }
    
    // ===========================================================================================
    // Intent Creation Methods
    // ===========================================================================================
    
    /**
     * Create an {@link Intent} to load a {@link Playlist} from an existing file in internal
     * application storage.
     * @param context {@link Context} for the intent
     * @param filename name of a file in internal application storage for the app
     * @return {@link Intent} to load a playlist 
     */
    static Intent createLoadIntent(Context context, String filename) {
        // The explicit component makes sure this service receives the intent, whatever other
        // services accept the same action string.
        Intent intent = new Intent(ACTION_LOAD, null,
                context, Radio231553_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        /* a maximum age of 0 disables the staleness check */
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        // Because the maximum age is 0, a load from this intent always parses the file, however
        // old it is.
        return intent;
    }
    
    public static String getActionPrefix() {
        return PREFIX;
    }

    // ===========================================================================================
    // Helper Methods
    // ===========================================================================================

    /**	Load a playlist from the named file.
	 * @param filename to load file from
     * @param maxAgeMilliseconds time in milliseconds that the most recent load of a file with
     *                           this name is considered current. If greater than 0 and latest
     *                           access of the file was more than this number in the past, 
     *                           file is considered expired and will not be returned.
     * @return loaded {@link Playlist}, or {@code null} if one could not be loaded
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMilliseconds) {
        Playlist playlist = null;

        loader = new Playlist.PlaylistLoader();
		if (loader != null) {
            PlaylistStatus errorStatus;
            try {
				// The time is taken before the file is read, so a slow read does not make the file
				// look older than it is.
				long timeNow = System.currentTimeMillis();
                loader.load(this, filename);
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    long fileTime = loader.timestamp;
                    long ageDiff = timeNow - fileTime;
                    // ageDiff below zero means the recorded load time lies in the future, and that
                    // also counts as stale. Example: with maxAge 86400000 and ageDiff 90000000,
                    // the file is stale and is not parsed.
                    if (maxAgeMilliseconds > 0 && 
                            (ageDiff < 0 || ageDiff > maxAgeMilliseconds)) {
                        // A stale file returns null, so the caller broadcasts PLAYLIST_NOT_LOADED
                        // with status STALE rather than an error.
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is notified before loadedPlaylist is assigned in
                        // onHandleIntent.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                } else if (loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            }
			catch (FileNotFoundException e) {
                // A missing file is recorded as NOT_FOUND and the method returns null. The caller
                // then reports this status through PLAYLIST_NOT_LOADED.
                errorStatus = PlaylistStatus.NOT_FOUND;
                setStatus(errorStatus);
            }
            catch (IOException e) {
                errorStatus = PlaylistStatus.ERROR_LOADING;
                e.printStackTrace();
				setStatus(errorStatus);
			}
		}
        return playlist;
	}

    /**
     * Read the current status of the playlist from the shared preferences.
     * @param context {@link ContextWrapper} for the calling object
     * @return most recently stored {@link PlaylistStatus}
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences settings = context.getSharedPreferences(PREFS_NAME,0);
        if (settings != null && settings.contains(PREFS_STATUS_KEY)) {
            // valueOf throws IllegalArgumentException if the stored name no longer matches a
            // PlaylistStatus constant.
            status = PlaylistStatus.valueOf(settings.getString(
                    PREFS_STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }
    
    /**
     * Broadcast an error message, including the current {@link PlaylistStatus}, to any
     * currently-registered listeners.
     * @param filename filename of playlist file associated with the error, or {@code null}
     *                 if not available
     * @param playlistId playlistId of the playlist associated with the error, or {@code null}
     *                   if not available
     */
    private void broadcastError(String filename, String playlistId) {
    	Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // The error broadcast carries the status field of this instance, so setStatus must run
        // before this call.
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null)
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID,playlistId);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    static void setLoadedPlaylist(Playlist p) {
        loadedPlaylist = p;
    }
    
    /**
     * Save the playlist to the named file and broadcast the result.
     */
    private void savePlaylist(Playlist outputPlaylist, String outputFilename) {
        // A null playlist, or a null or empty filename, falls through to ERROR_SAVING without
        // writing anything.
        if (outputPlaylist != null && outputFilename != null && !("".equals(outputFilename))) {
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(outputPlaylist);
            if (loader == null) {
                return;
            }
            try {
                loader.save(this, outputFilename);
                setStatus(PlaylistStatus.SAVED);
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                broadcastIntent.putExtra(EXTRA_FILENAME, outputFilename);
                broadcastManager.sendBroadcast(broadcastIntent);
                // The early return skips the error status and error broadcast below, which are
                // reached only on failure.
                return;
            }
            catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(outputFilename,null);
    }

    /**
     * The status is written through to preferences so the static readStatus callers, which have no
     * instance, can see it. commit() blocks until the write finishes, so a reader sees the new
     * status as soon as this returns.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        SharedPreferences settings = getSharedPreferences(PREFS_NAME,0);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString(PREFS_STATUS_KEY, status.name());
                editor.commit();
            }
        }
    }

    // ===========================================================================================
    // Package-Private Static Methods
    // ===========================================================================================
    
    /**
     * Retrieve the last-loaded {@link Playlist}.
     * @return most recently loaded {@link Playlist}
     */
    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }
    
    /**
     * Return whether a playlist is in the process of being expanded.
     * @param context {@link ContextWrapper} for the calling object
     * @return flag indicating whether a playlist is being expanded
     */
    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * Return whether a playlist is in the process of being loaded or expanded.
     * @param context {@link ContextWrapper} for the calling object
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING ||
                status == PlaylistStatus.EXPANDING;
    }

    /**
     * Return whether a playlist is in the process of being saved or expanded.
     * @param context {@link ContextWrapper} for the calling object
     */
    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING ||
                status == PlaylistStatus.EXPANDING;
    }
    
    // ===========================================================================================
    // Overridden Methods
    // ===========================================================================================

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A save in progress is left to finish on destroy; only loads are marked cancelled here.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null && (loader.isPending() || loader.isRunning())) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        // A completed expander is cancelled too. This marks it as cancelled, as the expand step
        // checks through isCancelled.
        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }
        super.onDestroy();
    }

/**
	 * {@inheritDoc}
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
        if (intent == null)
            return;
		final String action = intent.getAction();
        /*--------------------------------------------- load action --------------------------------*/
		if (ACTION_LOAD.equals(action)) {
			// LOADING is written to preferences before any work begins, so isLoadingOrExpanding
			// reports true while the load runs.
			setStatus(PlaylistStatus.LOADING);
			final String inputFilename = intent.getStringExtra(EXTRA_FILENAME);
            /* defaults to one day */
            final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                    86400000L);
			if (inputFilename != null && !"".equals(inputFilename)) {
                // The loader field is replaced inside loadPlaylist, so the cancel check below
                // reads the loader of this load.
                Playlist playlist = loadPlaylist(inputFilename, maxAge);
                /* check for cancel or error */
                if (cancelled || (loader != null && loader.isCancelled()) ||
                        (expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(inputFilename,null);
                } else if (playlist != null) {
                    /* Broadcast the success */
                    if (playlist != null) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED );
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Only a successful, uncancelled load replaces the shared static playlist.
                        loadedPlaylist = playlist;
                        broadcastIntent.putExtra(EXTRA_FILENAME, inputFilename);
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                } else {
                    /* playlist was not loaded */
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // The status here is whatever loadPlaylist set: STALE, NOT_FOUND or
                    // ERROR_LOADING.
                    broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                    broadcastIntent.putExtra(EXTRA_FILENAME, inputFilename);
                    broadcastManager.sendBroadcast(broadcastIntent);
                }
            } else {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(inputFilename,null);
            }
        /*--------------------------------------------- expand action ------------------------------*/
		} else if (ACTION_EXPAND.equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
			Playlist outputPlaylist;
            // Expansion works on the static playlist left by an earlier load. With none loaded, it
            // fails with ERROR_EXPANDING.
            Playlist inputPlaylist = loadedPlaylist;
            boolean saveAfterExpanding = false;
			if (inputPlaylist != null) {
                String playlistId = inputPlaylist.id;
				// A missing extra gives the id 0, and getStringArray throws
				// Resources.NotFoundException for an id of 0.
				final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID,0);
				final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID,0);
				final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID,0);
				final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID,0);
				String outputFilename = intent.getStringExtra(EXTRA_FILENAME);
                // A null filename passes this test. In that case savePlaylist rejects it and
                // reports ERROR_SAVING.
                if (!"".equals(outputFilename) &&
                        intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false))
                {
                    saveAfterExpanding = true;
                }
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null,inputPlaylist.id);
                    return;
                } else {
				    Resources resources = getResources();
                    outputPlaylist = null;
					if (resources != null) {
						expander = new Playlist.PlaylistExpander(inputPlaylist.id,
																 inputPlaylist.title);
						if (expander != null) {
						    String[] files = resources.getStringArray(filesResId);
                            String[] titles = resources.getStringArray(titlesResId);
                            String[] descriptions = resources.getStringArray(descriptionsResId);
                            String[] trackTypes = resources.getStringArray(trackTypesResId);
                            expander.source = inputPlaylist.source;
                            // The track list is handed over as the same reference the input
                            // playlist holds.
                            expander.author = inputPlaylist.author;
                            expander.description = inputPlaylist.description;
                            expander.genre = inputPlaylist.genre;
							outputPlaylist = expander.expand(files,titles,descriptions,trackTypes).build();
						}
					}
				}
                // Cancellation through onStartCommand can happen during expand(), so the expander
                // is checked after the work is done.
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null,playlistId);
                } else if (outputPlaylist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService receives the expanded output playlist.
                    AudioService.onPlaylistExpanded(outputPlaylist);

                    /* Broadcast the playlist expanded signal */
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    if (outputPlaylist != null) {
                        // The expanded playlist becomes the loaded playlist before it is saved, so
                        // a later ACTION_SAVE writes the expanded version.
                        loadedPlaylist = outputPlaylist;
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID,outputPlaylist.id);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                    /* Save the expanded playlist */
                    if (saveAfterExpanding) {
                        savePlaylist(outputPlaylist,outputFilename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null,playlistId);
                }
			} else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null,null);
            }
        /*--------------------------------------------- save action --------------------------------*/
		} else if (ACTION_SAVE.equals(action)) {
			setStatus(PlaylistStatus.SAVING);
			Playlist outputPlaylist = loadedPlaylist;
			if (intent != null) {
				final String outputFilename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(outputPlaylist,outputFilename);
			}
        /*--------------------------------------------- cancel action ------------------------------*/
        } else if (ACTION_CANCEL.equals(action)) {
            /* cancellation is handled in onStartCommand */
        }
	}

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The cancel flags are set here on the main thread, because onHandleIntent would only see
        // this intent after the current work finishes.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (loader != null) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            // stopSelf leads to onDestroy, which cancels the loader and expander a second time.
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }
}

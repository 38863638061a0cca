/*
 * Runs playlist work (loading from a file, expanding from string-array resources, saving to a
 * file) on the single worker thread of an IntentService, one queued intent at a time. Each step
 * records a PlaylistStatus both in a field and in private SharedPreferences, so other components
 * can poll it through the static readStatus helpers. Outcomes go out as local broadcasts, and the
 * latest loaded or expanded playlist is kept in a static field that EXPAND and SAVE read. A CANCEL
 * intent is handled on the main thread in onStartCommand, which flags and interrupts whatever load
 * or expansion is running.
 */
package net.mivorio.dev260045.app790948;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import net.mivorio.dev260045.app790948.Playlist.PlaylistExpander;
import net.mivorio.dev260045.app790948.Playlist.PlaylistLoader;
import net.mivorio.dev260045.app790948.Playlist.PlaylistLoader.LoaderState;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * The volatile fields below are written on the worker thread and read on the main thread in
 * onStartCommand and onDestroy.
 */
public class Radio231523_PlaylistManager extends IntentService {
	/**
	 * Intent actions this service accepts. All four start with the string returned by
	 * getActionPrefix.
	 */
	private static final String ACTION_LOAD = "net.mivorio.dev260045.app790948.Radio231523.PlaylistManager.action.LOAD";
	private static final String ACTION_SAVE = "net.mivorio.dev260045.app790948.Radio231523.PlaylistManager.action.SAVE";
	private static final String ACTION_EXPAND = "net.mivorio.dev260045.app790948.Radio231523.PlaylistManager.action.EXPAND";
	private static final String ACTION_CANCEL = "net.mivorio.dev260045.app790948.Radio231523.PlaylistManager.action.CANCEL";

	/**
	 * Broadcast actions sent through LocalBroadcastManager. They share the same prefix as the
	 * intent actions, so one prefix check matches both kinds.
	 */
	private static final String RETURN_PLAYLIST_LOADED = "net.mivorio.dev260045.app790948.Radio231523.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String RETURN_PLAYLIST_NOT_LOADED = "net.mivorio.dev260045.app790948.Radio231523.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String RETURN_PLAYLIST_EXPANDED = "net.mivorio.dev260045.app790948.Radio231523.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String RETURN_PLAYLIST_SAVED = "net.mivorio.dev260045.app790948.Radio231523.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String RETURN_ERROR = "net.mivorio.dev260045.app790948.Radio231523.PlaylistManager.broadcast.ERROR";

    /**
     * Extra keys use a shorter prefix than the actions, so getActionPrefix does not match them.
     */
    private static final String EXTRA_FILENAME = "net.mivorio.dev260045.app790948.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_STATUS = "net.mivorio.dev260045.app790948.PlaylistManager.extra.STATUS";
	private static final String EXTRA_MAX_AGE_MILLISECS = "net.mivorio.dev260045.app790948.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "net.mivorio.dev260045.app790948.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_FILES_RES_ID = "net.mivorio.dev260045.app790948.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "net.mivorio.dev260045.app790948.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "net.mivorio.dev260045.app790948.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "net.mivorio.dev260045.app790948.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_PLAYLIST_ID = "net.mivorio.dev260045.app790948.PlaylistManager.extra.PLAYLIST_ID";
				
	/**
	 * Name of the preferences file that holds the persisted status under PREF_KEY_STATUS.
	 */
	private static final String PREFS_FOR_THIS_CLASS = "net.mivorio.dev260045.app790948.Radio231523.PlaylistManager";
	private static final String PREF_KEY_STATUS = "STATUS";

	/**
	 * The max age is set to 0, which turns off the staleness check in loadPlaylist. A load started
	 * from here accepts a playlist whatever its timestamp.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent result = new Intent(ACTION_LOAD, null, context, Radio231523_PlaylistManager.class);
		result.putExtra(EXTRA_FILENAME, filename);
		result.putExtra(EXTRA_MAX_AGE_MILLISECS, (long)0);
		return result;
	}

	public static String getActionPrefix() {
		return "net.mivorio.dev260045.app790948.Radio231523.PlaylistManager.";
	}
	
    /**
     * Static, so it outlives each service instance. EXPAND and SAVE read it instead of taking a
     * playlist from the intent.
     */
    private static Playlist currentPlaylist;
	private volatile PlaylistLoader playlistLoader;
	private volatile PlaylistExpander playlistExpander;
	/**
	 * Set only by a CANCEL in onStartCommand and never cleared. Any intent still queued for this
	 * same instance is then reported as cancelled.
	 */
	private volatile boolean cancelled;
	private LocalBroadcastManager broadcastManager;
	/**
	 * The in-memory copy of the last status passed to setStatus. The error and not-loaded
	 * broadcasts report this value.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	public Radio231523_PlaylistManager() {
		super("Radio231523_PlaylistManager");
	}

	/**
	 * Returns null on any outcome except a fresh load, and sets STALE, ERROR_LOADING or NOT_FOUND
	 * to match. If the loader ends cancelled but not failed, the status stays LOADING and
	 * onHandleIntent marks the cancellation afterwards.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist result = null;
		playlistLoader = new PlaylistLoader();
		if (playlistLoader != null) {
			try {
				long downloadStartTime = System.currentTimeMillis();
				playlistLoader.load(this, filename);
				if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {
					// This is the age of the loaded data at the moment loading began. For example,
					// a start of 100,000,000 and a timestamp of 10,000,000 give a delay of
					// 90,000,000 ms.
					long downloadDelay = downloadStartTime
							- playlistLoader.timestamp;
					// Continuing that example, with a maximum of 86,400,000 the delay of
					// 90,000,000 is too large, so the result is STALE and null. A negative delay,
					// meaning a timestamp in the future, is also treated as stale.
					if (maxAgeMillis > 0 && (downloadDelay < 0 || downloadDelay > maxAgeMillis)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						result = playlistLoader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// The service is told about the playlist before the caller broadcasts
						// RETURN_PLAYLIST_LOADED.
						AudioService.onPlaylistLoaded(result);
					}
				} else if (playlistLoader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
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

	/**
	 * Reads the status last committed by setStatus and falls back to UNKNOWN when no value has
	 * been stored. Enum.valueOf throws IllegalArgumentException if the stored string is not an
	 * exact constant name.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences preferences = context.getSharedPreferences(PREFS_FOR_THIS_CLASS, MODE_PRIVATE);
		if (preferences != null) {
			if (preferences.contains(PREF_KEY_STATUS)) {
				result = PlaylistStatus.valueOf(preferences.getString(PREF_KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
			}
		}
		return result;
	}

	/**
	 * The status extra holds the current status name, so receivers can tell a cancellation from an
	 * error. The filename and playlist ID extras are added only when they are non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
        Intent broadcast = new Intent();
        broadcast.setAction(RETURN_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
        	broadcast.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
        	broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(broadcast);
	}
	
	/**
	 * Sets the shared playlist that later EXPAND and SAVE requests will use.
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	/**
	 * Success sets SAVED and broadcasts RETURN_PLAYLIST_SAVED. A null playlist, a null or empty
	 * filename, or an IOException all fall through to ERROR_SAVING and an error broadcast carrying
	 * the filename.
	 */
	private void savePlaylist(Playlist playlist, String externalFilename) {
		if (playlist != null && externalFilename != null && !"".equals(externalFilename)) {
			setStatus(PlaylistStatus.SAVING);
			playlistLoader = new PlaylistLoader(playlist);
			if (playlistLoader == null) {
				return;
			}
			try {
				playlistLoader.save(this, externalFilename);
				setStatus(PlaylistStatus.SAVED);
				
	            Intent broadcast = new Intent();
	            broadcast.setAction(RETURN_PLAYLIST_SAVED);
	            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                broadcast.putExtra(EXTRA_FILENAME, externalFilename);
                broadcastManager.sendBroadcast(broadcast);

				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(externalFilename, null);
	}

	/**
	 * Updates the field and then persists the same name, so in-process checks and readStatus
	 * agree.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences preferences = getSharedPreferences(PREFS_FOR_THIS_CLASS, MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString(PREF_KEY_STATUS, status.name());
				// commit writes synchronously, so the status is stored before any broadcast that
				// follows this call.
				editor.commit();
			}
		}
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * These three helpers read the persisted status rather than the field, so they work from any
	 * ContextWrapper without a service instance.
	 */
	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// The broadcast manager is available only after onCreate, and every path that broadcasts
		// relies on it.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	/**
	 * A loader is cancelled here only when no save is in progress, so a save is left to finish. A
	 * running or pending expander is cancelled in every case.
	 */
	@Override
	public void onDestroy() {
		if (status != PlaylistStatus.SAVING) {
			if (playlistLoader != null && (playlistLoader.isPending() || playlistLoader.isRunning())) {
				playlistLoader.state = LoaderState.CANCELLED;
			}
		}
		if (playlistExpander != null && (playlistExpander.isRunning() || playlistExpander.isPending())) {
			playlistExpander.cancel();
	    }
		super.onDestroy();
	}

	/**
	 * Runs on the worker thread, one intent at a time in arrival order. CANCEL reaches this method
	 * after its effects have already been applied in onStartCommand.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
        if (intent != null) {
        	String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
            	setStatus(PlaylistStatus.LOADING);
                String externalFilename = intent.getStringExtra(EXTRA_FILENAME);
            	// If the extra is missing, the default is 86,400,000 ms, which is 24 × 60 × 60 ×
            	// 1000, or one day.
            	long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
            	if (externalFilename != null && !"".equals(externalFilename)) {
            		// This may take some time so do this on this separate thread
            		Playlist result = loadPlaylist(externalFilename, maxAgeMillis);
            		// Do not broadcast the result if we were asked to
        			// cancel while in a long action.
        			if (cancelled || (playlistLoader != null && playlistLoader.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled())) {
        				// Cancellation takes priority over the result, so a playlist loaded just
        				// before a cancel is neither broadcast nor stored.
        				setStatus(PlaylistStatus.CANCELLED_LOADING);
        				broadcastError(externalFilename, null);
        			}
        			else if (result != null) {
        				// Playlist has been loaded - in memory and ready for use/expanding
        	            if (result != null) {
                            Intent broadcast = new Intent();
                            broadcast.setAction(RETURN_PLAYLIST_LOADED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                			// The loaded playlist becomes the shared one only on success, right
                			// before RETURN_PLAYLIST_LOADED is sent.
                			currentPlaylist = result;
                            broadcast.putExtra(EXTRA_FILENAME, externalFilename);
                            broadcast.putExtra(EXTRA_PLAYLIST_ID, result.id);
                            broadcastManager.sendBroadcast(broadcast);
        	            }
        			}
        			else {
        	            Intent broadcast = new Intent();
        	            broadcast.setAction(RETURN_PLAYLIST_NOT_LOADED);
        	            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // The status here is STALE, NOT_FOUND or ERROR_LOADING as set in
                        // loadPlaylist, which lets receivers tell why nothing loaded.
                        broadcast.putExtra(EXTRA_STATUS, status.name());
                        broadcast.putExtra(EXTRA_FILENAME, externalFilename);
                        broadcastManager.sendBroadcast(broadcast);
        			}
            	}
            	else {
            		// A missing or empty filename is reported as a load error without trying to
            		// load anything.
            		setStatus(PlaylistStatus.ERROR_LOADING);
            		broadcastError(externalFilename, null);
            	}
	        } else if (ACTION_EXPAND.equals(action)) {
	        	// Expansion works on the shared playlist, so a LOAD must have succeeded earlier in
	        	// the process. If it has not, the request ends at once with ERROR_EXPANDING.
	        	setStatus(PlaylistStatus.EXPANDING);
	        	// Use the current playlist and not one that was given to us.
	        	Playlist playlist = currentPlaylist;
	        	if (playlist == null) {
	        		setStatus(PlaylistStatus.ERROR_EXPANDING);
	        		broadcastError(null, null);
	        		return;
	        	}
	        	String playlistId = playlist.id;
				// Each of the four array resource IDs must be supplied. Missing ones default to 0
				// and are passed straight to getStringArray.
				int playlistFilesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				int playlistTitlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				int playlistDescriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
	            int playlistTrackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
	            String externalFilename = intent.getStringExtra(EXTRA_FILENAME);
	            // Saving after expansion happens only when the extra asks for it and the filename
	            // is not empty. A null filename still reads the flag, and then savePlaylist
	            // reports ERROR_SAVING.
	            boolean saveAfterExpanding = (!"".equals(externalFilename) ? intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false) : false);
	        	Playlist result = null;
	        	// In case a cancel request came in before we saved the playlistExpander class instance
	        	if (cancelled) {
	        		// This catches a cancel that arrived before playlistExpander was created for
	        		// this request, since onStartCommand could not reach it.
	        		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	        		broadcastError(null, playlist.id);
	        		return;
	        	}
	        	else if (playlist != null) {
	        		Resources resources = getResources();
	        		if (resources != null) {
		        		// Metadata is copied from the current playlist to the expander, and build
		        		// produces a new playlist that keeps the same ID.
		        		playlistExpander = new PlaylistExpander(playlist.id, playlist.title);
		        		if (playlistExpander != null) {
			            	String[] playlistFiles = resources.getStringArray(playlistFilesResId);
			            	String[] playlistTitles = resources.getStringArray(playlistTitlesResId);
			            	String[] playlistDescriptions = resources.getStringArray(playlistDescriptionsResId);
			            	String[] playlistTrackTypes = resources.getStringArray(playlistTrackTypesResId);
		            		playlistExpander.description = playlist.description;
		            		playlistExpander.author = playlist.author;
		            		playlistExpander.genre = playlist.genre;
		            		playlistExpander.imageUrl = playlist.imageUrl;
		                    result = playlistExpander.expand(playlistFiles, playlistTitles, playlistDescriptions, playlistTrackTypes).build();
		        		}
	        		}
	        	}
	        	// Do not broadcast the result (or save any expanded playlist)
	        	// if we were asked to cancel while in a long action.
	        	if (playlistExpander != null && playlistExpander.isCancelled()) {
	        		// A cancel during expansion discards the result, so nothing is broadcast,
	        		// stored or saved.
	        		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	        		broadcastError(null, playlistId);
	        	}
	        	else {
	        		if (result != null) {
	        			// The status, the service notification and the shared playlist are all
	        			// updated before the expanded broadcast, and the save, if asked for, comes
	        			// last.
	        			setStatus(PlaylistStatus.EXPANDED);
	        			AudioService.onPlaylistExpanded(result);
	        			if (result != null) {
	                        Intent broadcast = new Intent();
	                        broadcast.setAction(RETURN_PLAYLIST_EXPANDED);
	                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
	                        currentPlaylist = result;
	                        broadcast.putExtra(EXTRA_PLAYLIST_ID, result.id);
	                        broadcastManager.sendBroadcast(broadcast);
	        			}
	                
	        			if (saveAfterExpanding) {
	        				savePlaylist(result, externalFilename);
	        			}
	        		}
	        		else {
	                    setStatus(PlaylistStatus.ERROR_EXPANDING);
	                    broadcastError(null, playlistId);
	        		}
	        	}
	        } else if (ACTION_SAVE.equals(action)) {
	        	// Saves whatever playlist is currently shared. If none has been loaded or
	        	// expanded, savePlaylist reports ERROR_SAVING.
	        	setStatus(PlaylistStatus.SAVING);
	        	String externalFilename = intent.getStringExtra(EXTRA_FILENAME);
	        	// Use the current playlist and not one that was given to us.
	    		savePlaylist(currentPlaylist, externalFilename);
            } else if (ACTION_CANCEL.equals(action)) {
            	// Cancelling is handled in onStartCommand()
            }
        }
	}

	/**
	 * Runs on the main thread when each intent arrives, before it is queued for onHandleIntent.
	 * That lets CANCEL reach work that is already running.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
            String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
            	// The flag covers the gap before a loader or expander exists, and the two calls
            	// below stop any that are already running.
            	cancelled = true;
            	if (playlistLoader != null) {
            		playlistLoader.state = LoaderState.CANCELLED;
            	}
            	if (playlistExpander != null) {
            		playlistExpander.cancel();
            	}
            	// stopSelf leads to onDestroy, which repeats the cancellation of any loader or
            	// expander that is still active.
            	stopSelf();
            }
		}
		// The CANCEL intent is still queued like any other, so it reaches onHandleIntent, where
		// nothing more is done.
		return super.onStartCommand(intent, flags, startId);
	}
}

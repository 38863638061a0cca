/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread and
 * reports each outcome as a local broadcast. Every step records a PlaylistStatus in two places: a
 * volatile field, whose name the error and failure broadcasts copy, and private shared
 * preferences, which the static is* helpers read from any context. The static currentPlaylist is
 * shared between requests: a load or expand replaces it, and expand and save read it, so those two
 * only work after a load or a setCurrentPlaylist call. A CANCEL intent is acted on in
 * onStartCommand on the main thread, flagging the running loader or expander while onHandleIntent
 * is busy.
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

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 * <p />
 */
public class Radio231447_PlaylistManager extends IntentService {
	static private final String ACTION_BASE = "net.mivorio.dev260045.app790948.Radio231447.PlaylistManager.action.";
	/**
	 * Shared by every instance and request; replaced by handleLoaded, handleExpanded and
	 * setCurrentPlaylist, and read as the base of EXPAND and SAVE.
	 */
	private static Playlist currentPlaylist;
	private LocalBroadcastManager broadcastManager;
	private static final String EXTRA_FILENAME = "net.mivorio.dev260045.app790948.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_PLAYLIST_ID = "net.mivorio.dev260045.app790948.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_FILES_RESID = "net.mivorio.dev260045.app790948.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RESID = "net.mivorio.dev260045.app790948.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RESID = "net.mivorio.dev260045.app790948.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RESID = "net.mivorio.dev260045.app790948.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "net.mivorio.dev260045.app790948.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_LOAD_MAX_AGE = "net.mivorio.dev260045.app790948.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_STATUS = "net.mivorio.dev260045.app790948.PlaylistManager.extra.STATUS";

	private static final String SHARED_PREFS_NAME = "net.mivorio.dev260045.app790948.Radio231447.PlaylistManager";;
	private static final String PREFS_KEY_STATUS = "STATUS";

	/**
	 * These four are written on the main thread by onStartCommand and onDestroy and read on the
	 * worker thread, hence volatile.
	 */
	private volatile boolean cancelled;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistExpander expander;
	private volatile Playlist.PlaylistLoader loader;

	public Radio231447_PlaylistManager() {
		super("Radio231447_PlaylistManager");
	}
	
	public static String getActionPrefix() {
		return "net.mivorio.dev260045.app790948.Radio231447.PlaylistManager.";
	}

	
	/**
	 * Returns the status last committed by setStatus, or UNKNOWN if none was stored; a stored name
	 * that matches no constant makes valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus readStatus(ContextWrapper ctx) {

		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = ctx.getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);
		if(prefs != null && prefs.contains(PREFS_KEY_STATUS)) {
			status = PlaylistStatus.valueOf(prefs.getString(PREFS_KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	/**
	 * Reads the persisted status rather than a live instance, so it answers even when no service
	 * instance is running.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper ctx) {
		PlaylistStatus status = readStatus(ctx);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isExpanding(ContextWrapper ctx) {
		return readStatus(ctx) == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper ctx) {
		PlaylistStatus status = readStatus(ctx);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	
	/**
	 * Updates the in-memory status and commits it synchronously, so a static reader on another
	 * thread sees the new value as soon as this returns.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		SharedPreferences prefs = getSharedPreferences(SHARED_PREFS_NAME, MODE_PRIVATE);
		if(prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if(editor != null) {
				editor.putString(PREFS_KEY_STATUS, newStatus.name());
				editor.commit();
			}
		}
	}
	
	/**
	 * Creates an intent that starts this service loading the given playlist file,
	 * with a maximum age of zero (no age check).
	 * @param ctx
	 * @param filename
	 * @return
	 */
    static Intent createLoadIntent(Context ctx, String filename) {
		// The zero max age makes loadPlaylist skip its age check; without this extra
		// onHandleIntent would default to one day.
		Intent i = new Intent(ACTION_BASE.concat("LOAD"), null, ctx, Radio231447_PlaylistManager.class);
		i.putExtra(EXTRA_FILENAME, filename);
		i.putExtra(EXTRA_LOAD_MAX_AGE, 0l);
		return i;
    }

    @Override
    public void onCreate() {
    	super.onCreate();
		// Needed before any request runs, since every result is sent through this manager.
		broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
    	// Runs on the main thread while onHandleIntent may be busy on the worker thread, so it
    	// flags the live loader and expander directly; the CANCEL intent is still passed to super
    	// and queued, where onHandleIntent ignores it.
    	if(intent != null && ACTION_BASE.concat("CANCEL").equals(intent.getAction())) {
    		cancelled = true;
    		if(loader != null) {
    			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    		}
    		if(expander != null) {
    			expander.cancel();
    		}
    		stopSelf();
    	}
    	return super.onStartCommand(intent, flags, startId);
    }
    
    @Override
	public void onDestroy() {
		// A loader still pending or running is cancelled unless a save is under way, in which case
		// it is left alone.
		if(status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		
		if(expander != null && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	/**
     * @param playlistFilename playlist file to load
     * @param maxAge maximum age in milliseconds; zero or less disables the age check
     * @return Playlist object or null
     */
    private Playlist loadPlaylist(String playlistFilename, long maxAge) {

    	Playlist playlist = null;
    	loader = new Playlist.PlaylistLoader();

		if(loader != null) {
    		try {
    			// Taken before loading, so the age is measured from when the request started.
    			final long now = System.currentTimeMillis();
            	loader.load(this, playlistFilename);
    			// When the load ends finished or failed, null goes back, with ERROR_LOADING set on
    			// failure; onHandleIntent treats the finished state as a cancel.
    			if(loader.isCancelled() || loader.hasFailed()) {
    				if(loader.hasFailed() && !loader.isCancelled()) setStatus(PlaylistStatus.ERROR_LOADING);
    				return playlist;
    			}

    			final long age = now - loader.timestamp;
    			// Worked example: with the default maxAge of 86,400,000 and a file timestamp
    			// 90,000,000 ms before now, age exceeds maxAge and STALE is set; a timestamp later
    			// than now gives a negative age and is also stale.
    			if(maxAge > 0 && (age < 0 || age > maxAge)) {
    				setStatus(PlaylistStatus.STALE);
    				return null;
    			}
    			// Only a playlist that passed the age check reaches here; AudioService gets it
    			// before onHandleIntent broadcasts it.
    			playlist = loader.getPlaylist(this);
    			setStatus(PlaylistStatus.FRESH);
    			AudioService.onPlaylistLoaded(playlist);

    		} catch (FileNotFoundException e) {
    			// Caught before the general IOException handler because FileNotFoundException
    			// extends it; both paths end with a null result.
    			setStatus(PlaylistStatus.NOT_FOUND);
    		} catch (IOException e) {
				e.printStackTrace();
    			setStatus(PlaylistStatus.ERROR_LOADING);
			}
	    }
		return playlist;
	}

    private void savePlaylist(Playlist playlist, String filename) {
    	// A null playlist or a null or empty filename fails early; a null filename leaves the
    	// error broadcast without a filename extra.
    	if(playlist == null || filename == null || "".equals(filename)) {
    		setStatus(PlaylistStatus.ERROR_SAVING);
    		broadcastError(filename, null);
    		return;
    	}

		// Set before saving so that onDestroy, seeing SAVING, leaves this loader running.
		setStatus(PlaylistStatus.SAVING);
		// The loader built from the playlist replaces any earlier one, so a cancel from
		// onStartCommand targets the save.
		loader = new Playlist.PlaylistLoader(playlist);
		if(loader == null)
			return;
		try {
			loader.save(this, filename);
			setStatus(PlaylistStatus.SAVED);
			Intent intent = new Intent();
			intent.setAction("net.mivorio.dev260045.app790948.Radio231447.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.putExtra(EXTRA_FILENAME, filename);
			broadcastManager.sendBroadcast(intent);

		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
    }

	/**
	 * Copies the current status into the intent, so callers set the failing status first.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction("net.mivorio.dev260045.app790948.Radio231447.PlaylistManager.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if(filename != null)
			intent.putExtra(EXTRA_FILENAME, filename);
		if(playlistId != null)
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Handles a load, expand, save or cancel request. Requests are handled one at a
	 * time on the worker thread.
	 *
	 * @see android.app.IntentService#onHandleIntent(android.content.Intent)
	 */
	@Override
	protected void onHandleIntent(Intent intent) {

		if(intent != null) {
			final String action = intent.getAction();
			if(ACTION_BASE.concat("LOAD").equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Without the extra the max age defaults to 24*60*60*1000 = 86,400,000 ms, one
				// day.
				final long maxAge = intent.getLongExtra(EXTRA_LOAD_MAX_AGE, 24 * 60 * 60 * 1000l);
				if(filename != null && !"".equals(filename)) {
					final Playlist playlist = loadPlaylist(filename, maxAge);
					// Cancellation takes priority over the load result: even a loaded playlist is
					// dropped and reported as CANCELLED_LOADING.
					if(cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
						return;
					}
					if(playlist != null) {
						handleLoaded(playlist, filename);
					} else {
						// The failure broadcast carries the status loadPlaylist left, such as
						// STALE, NOT_FOUND or ERROR_LOADING.
						handleFailure(filename, null);
					}

				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if(ACTION_BASE.concat("EXPAND").equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				final Playlist playlist;
				final Playlist extended;
				// Read once into a local so the whole request works on one playlist; with none
				// set, expansion fails at once.
				final Playlist base = currentPlaylist;

				if(base == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				final String baseId = base.id;

				// Each extra names a string-array resource; the four arrays go to expand in files,
				// titles, descriptions, types order.
				final int filesResId = intent.getIntExtra(EXTRA_FILES_RESID, 0);
				final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RESID, 0);
				final int descrResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RESID, 0);
				final int typesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RESID, 0);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Saving happens only when the flag is set and the filename is not empty; a
				// missing filename with the flag set still calls savePlaylist, which reports
				// ERROR_SAVING.
				final boolean save = !("".equals(filename)) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

				if(cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, base.id);
					return;
				} else if(base != null) {
					final Resources resources = getResources();
					if(resources != null) {
						// Kept in the field so onStartCommand or onDestroy can cancel the
						// expansion while it runs; the base metadata is copied onto it before
						// expanding.
						expander = new Playlist.PlaylistExpander(base.id, base.title);
						if(expander != null) {
							final String[] files = resources.getStringArray(filesResId);
							final String[] titles = resources.getStringArray(titlesResId);

							final String[] descrs = resources.getStringArray(descrResId);
							final String[] types = resources.getStringArray(typesResId);

							expander.description = base.description;
							expander.author = base.author;
							expander.genre = base.genre;
							expander.id = base.id;

							playlist = expander.expand(files, titles, descrs, types).build();
						} else {
							playlist = null;
						}
					} else {
						playlist = null;
					}
				} else {
					playlist = null;
				}
				// A cancel that arrives during expand is only seen here, after it returns, and the
				// result is then dropped.
				if(expander != null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, baseId);
					return;
				}

				extended = playlist;

				// On success the expanded playlist becomes currentPlaylist through handleExpanded
				// before the optional save writes it to filename.
				if(extended != null) {
					setStatus(PlaylistStatus.EXPANDED);
					// The expanded playlist is passed here, not the base one.
					AudioService.onPlaylistExpanded(extended);
					handleExpanded(extended);
					if(save) {
						savePlaylist(extended, filename);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, baseId);
				}
			} else if(ACTION_BASE.concat("SAVE").equals(action)) {
				// SAVE writes the current playlist as it is; with none set, savePlaylist reports
				// ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				final Playlist base = currentPlaylist;
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(base, filename);

			} else if(ACTION_BASE.concat("CANCEL").equals(action)) {
				// Cancellation is handled in onStartCommand().
			}
		}
	}

	private void handleExpanded(Playlist playlist) {
		if(playlist != null) {
			Intent intent = new Intent();
			intent.setAction("net.mivorio.dev260045.app790948.Radio231447.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			// Replaced before the broadcast is sent, so a receiver calling getCurrentPlaylist gets
			// the expanded playlist.
			currentPlaylist = playlist;
			intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			broadcastManager.sendBroadcast(intent);
		}
	}

	/**
	 * Sets {@link #currentPlaylist currentPlaylist} to the loaded playlist and
	 * sends a PLAYLIST_LOADED broadcast.
	 */
	private void handleLoaded(Playlist playlist, String filename) {
		if(playlist != null) {
			Intent intent = new Intent();
			intent.setAction("net.mivorio.dev260045.app790948.Radio231447.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			// Set before sending, so receivers of PLAYLIST_LOADED can read the new playlist
			// through getCurrentPlaylist.
			currentPlaylist = playlist;
			intent.putExtra(EXTRA_FILENAME, filename);
			intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			broadcastManager.sendBroadcast(intent);
		}
	}

	/**
	 * Sends a PLAYLIST_NOT_LOADED broadcast with status and the given filename
	 * and/or playlistId in the Intent.
	 */
	private void handleFailure(String filename, String playlistId) {
		// Called only for LOAD failures; mirrors broadcastError but with the PLAYLIST_NOT_LOADED
		// action.
		Intent intent = new Intent();
		intent.setAction("net.mivorio.dev260045.app790948.Radio231447.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if(filename != null)
			intent.putExtra(EXTRA_FILENAME, filename);
		if(playlistId != null)
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcastManager.sendBroadcast(intent);

	}

}

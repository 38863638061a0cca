/*
 * Runs playlist load, expand and save commands one at a time on the IntentService worker thread
 * and reports each outcome through local broadcasts. Every step records a PlaylistStatus both in a
 * volatile field and in a private preferences file, so the static query helpers can tell other
 * components whether work is in progress without binding to the service. A successful load or
 * expand replaces the process-wide current playlist, which a later expand or save then reads, so
 * an expand needs a prior load or setCurrentPlaylist call. Cancel intents are acted on in
 * onStartCommand on the main thread, where they flag the shared loader and expander that the
 * worker checks once a load or expand returns.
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
 * An {@link IntentService} subclass for managing read-write actions
 * (including load, expand, and save) on the playlist in a background thread.
 */
public class Radio231699_PlaylistManager extends IntentService {

	// Prefs file for storing/retrieving data about current loading/expanding state
	private static final String PRIVATE_PREF_FILE = "net.mivorio.dev260045.app790948.Radio231699.PlaylistManager";

	// Keys for data from the prefs file
	private static final String STATUS_KEY = "STATUS";

	// IntentService actions (commands handled in onHandleIntent())

	// Intent used for loading the playlist from a local file
	private static final String ACTION_LOAD_PLAYLIST = getActionPrefix() + "action.LOAD";

	// Intent used for expanding the playlist from string array resources
	private static final String ACTION_EXPAND_PLAYLIST = getActionPrefix() + "action.EXPAND";

	// Intent for saving the playlist to a local file
	private static final String ACTION_SAVE_PLAYLIST = getActionPrefix() + "action.SAVE";

	// Intent used for canceling any in-progress action (load, expand, or save)
	private static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";

	// Returns the action string prefix for the app and service (for use in creating intents
	// to send to the service)
	public static String getActionPrefix() {
		// Every action and broadcast string is built from this prefix. It is a method rather than
		// a field so the static initializers above can call it regardless of declaration order; a
		// static field declared further down would still be null when those initializers run.
		return "net.mivorio.dev260045.app790948.Radio231699.PlaylistManager.";
	}

	// Keys for data that can be added as extras to the intent
	private static final String EXTRA_FILENAME = "net.mivorio.dev260045.app790948.PlaylistManager.extra.FILENAME";

	/**
	 * Read with a default of one day in onHandleIntent; zero or a negative value turns off the
	 * staleness check in loadPlaylist.
	 */
	private static final String EXTRA_MAX_AGE_MILLISECS = "net.mivorio.dev260045.app790948.PlaylistManager.extra.MAX_AGE_MILLISECS";

	/**
	 * This and the next three extras must each hold the id of a string-array resource, because
	 * expansion passes them straight to Resources.getStringArray.
	 */
	private static final String EXTRA_FILES_RES_ID = "net.mivorio.dev260045.app790948.PlaylistManager.extra.FILES_RES_ID";

	private static final String EXTRA_TITLES_RES_ID = "net.mivorio.dev260045.app790948.PlaylistManager.extra.TITLES_RES_ID";

	private static final String EXTRA_DESCRIPTIONS_RES_ID = "net.mivorio.dev260045.app790948.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

	private static final String EXTRA_TRACK_TYPES_RES_ID = "net.mivorio.dev260045.app790948.PlaylistManager.extra.TRACK_TYPES_RES_ID";

	private static final String EXTRA_PLAYLIST_ID = "net.mivorio.dev260045.app790948.PlaylistManager.extra.PLAYLIST_ID";

	/**
	 * Ignored when the filename extra is the empty string.
	 */
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "net.mivorio.dev260045.app790948.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/**
	 * Carries a PlaylistStatus name in error and not-loaded broadcasts.
	 */
	private static final String EXTRA_STATUS = "net.mivorio.dev260045.app790948.PlaylistManager.extra.STATUS";

	// Actions used in broadcasts that can be received by activities
	public static final String BROADCAST_PLAYLIST_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED";

	/**
	 * Sent when a load was not cancelled but produced no playlist, unlike BROADCAST_ERROR, which
	 * covers cancellation and bad input.
	 */
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";

	public static final String BROADCAST_PLAYLIST_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";

	public static final String BROADCAST_PLAYLIST_SAVED = getActionPrefix() + "broadcast.PLAYLIST_SAVED";

	/**
	 * Its status extra lets receivers tell a cancellation from a failure.
	 */
	private static final String BROADCAST_ERROR = getActionPrefix() + "broadcast.ERROR";

	/**
	 * Written on the worker thread and read in onDestroy on the main thread, hence volatile;
	 * setStatus keeps the preferences copy in step with it.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Volatile because onStartCommand marks it cancelled from the main thread while the worker may
	 * be using it. The same field holds the loader for a load and for a save.
	 */
	private volatile Playlist.PlaylistLoader loader;

	private volatile Playlist.PlaylistExpander expander;

	/**
	 * Set only by a cancel intent and never cleared in this class, so once it is set, every later
	 * load or expand handled by this instance reports as cancelled.
	 */
	private volatile boolean cancelled;

	private LocalBroadcastManager broadcastManager;

	/**
	 * Static, so it is shared by every service instance and caller in the process. It is replaced
	 * on a successful load or expand and read by expand and save.
	 */
	private static Playlist currentPlaylist;

	public Radio231699_PlaylistManager() {
		super("Radio231699_PlaylistManager");
	}

	// Creates an intent that loads the playlist from the given file; a max age of 0 disables the staleness check
	static Intent buildLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD_PLAYLIST, null, context, Radio231699_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Returns the playlist only when the load neither failed nor was cancelled and it passes the
	 * age check. Otherwise it returns null with the status saying why, except after a
	 * cancellation, which leaves the status at LOADING for onHandleIntent to resolve.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) { 
		loader = new Playlist.PlaylistLoader();
		Playlist playlist = null;
		if (loader == null) {
			return playlist;
		}
		try {
			// The clock is read before loading, so time spent reading the file does not count
			// toward the playlist's age.
			long now = System.currentTimeMillis();
			loader.load(this, filename);

			if (!loader.isCancelled() && !loader.hasFailed()) {
				// Example: with a max age of 86400000 and a timestamp 90000000 ms before now, the
				// age of 90000000 is over the limit, giving STALE. A timestamp later than now
				// gives a negative age, which is also treated as stale.
				long ageInMillisecs = now - loader.timestamp;
                if (maxAgeMillisecs > 0
                        && (ageInMillisecs < 0 || ageInMillisecs > maxAgeMillisecs)) {
                    // The playlist is older than the allowed maximum age
                    setStatus(PlaylistStatus.STALE);
                    return playlist;
                }
				// Read the playlist contents and mark them as fresh
				playlist = loader.getPlaylist(this);
				setStatus(PlaylistStatus.FRESH);
                // AudioService gets the playlist here, before onHandleIntent makes it current and
                // broadcasts it.
                AudioService.onPlaylistLoaded(playlist);
            } else if (loader.hasFailed()) {
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
			return playlist;
		} catch (FileNotFoundException e) {
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		// If error occurs, set status and return null
		return playlist;
	}

	/**
	 * Returns UNKNOWN when nothing has been stored. A stored name must match a PlaylistStatus
	 * constant, since valueOf throws otherwise.
	 */
	static PlaylistStatus readStatus(ContextWrapper cw) {

		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		SharedPreferences pref = cw.getSharedPreferences(PRIVATE_PREF_FILE, Context.MODE_PRIVATE);
		if (pref != null && pref.contains(STATUS_KEY)) {
			String statusName = pref.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name());
			status = PlaylistStatus.valueOf(statusName);
		}
		return status;
	}

	static boolean isLoadingOrExpanding(ContextWrapper cw) {
		PlaylistStatus status = readStatus(cw);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isExpanding(ContextWrapper cw) {
		PlaylistStatus status = readStatus(cw);
		return status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper cw) {
		PlaylistStatus status = readStatus(cw);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Sends the current status field, so callers set the status before calling this; the filename
	 * and id are added only when they are non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(intent);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * Rejects a null playlist or a null or empty filename with ERROR_SAVING before any write. On
	 * success it sends BROADCAST_PLAYLIST_SAVED with the filename; an IOException becomes
	 * ERROR_SAVING plus an error broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename) {

		if (playlist == null
				|| filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);
		// Reuses the shared loader field for the save; onDestroy leaves it alone while the status
		// is SAVING.
		loader = new Playlist.PlaylistLoader(playlist);
		if (loader == null) {
			return;
		}
        try {
            loader.save(this, filename);
			setStatus(PlaylistStatus.SAVED);

            Intent intent = new Intent();
            intent.setAction(BROADCAST_PLAYLIST_SAVED);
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
	 * Updates the field first, then persists the name with commit, which writes synchronously on
	 * the calling thread before returning.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;

		SharedPreferences pref = getSharedPreferences(PRIVATE_PREF_FILE, Context.MODE_PRIVATE);
		if (pref == null) {
			return;
		}
		SharedPreferences.Editor editor = pref.edit();
		if (editor == null) {
			return;
		}
		editor.putString(STATUS_KEY, status.name());
		editor.commit();
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// onCreate runs before any intent is handled, so every broadcast sent later has this
		// manager available.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// An unfinished load is marked cancelled when the service is destroyed, but not while the
		// status is SAVING, so a save still in progress is not flagged.
		if (status != PlaylistStatus.SAVING
				&& loader != null && (loader.isPending() || loader.isRunning())) {
		    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (expander != null && (expander.isPending() || expander.isRunning())) {
		    expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) {
			return;
		}
		final String action = intent.getAction();
		if (ACTION_LOAD_PLAYLIST.equals(action)) {
			// LOADING is recorded before the filename is checked, so isLoadingOrExpanding reports
			// true as soon as the intent is picked up.
			setStatus(PlaylistStatus.LOADING);
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			// Default maximum age is one day
			final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
			// A missing or empty filename goes straight to ERROR_LOADING and an error broadcast.
			if (filename != null && !"".equals(filename)) {
				Playlist latestPlaylist = loadPlaylist(filename, maxAgeMillisecs);
				// Cancellation wins over the result: a playlist that finished loading is discarded
				// if a cancel arrived in the meantime.
				if (cancelled
						|| (loader != null && loader.isCancelled())
						|| (this.expander != null && this.expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
				} else if (latestPlaylist == null) {
					// Broadcast the status so receivers can find out why the playlist was not loaded
					Intent intent1 = new Intent();
					intent1.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					intent1.addCategory(Intent.CATEGORY_DEFAULT);
					// Receivers read this status to tell a stale file (STALE) from a missing one
					// (NOT_FOUND) or an unreadable one (ERROR_LOADING).
					intent1.putExtra(EXTRA_STATUS, status.name());
					intent1.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(intent1);
				} else {
					Intent i = new Intent();
					i.setAction(BROADCAST_PLAYLIST_LOADED);
					i.addCategory(Intent.CATEGORY_DEFAULT);
					// The playlist becomes current before the broadcast, so receivers that call
					// getCurrentPlaylist see the new one.
					currentPlaylist = latestPlaylist;
					i.putExtra(EXTRA_FILENAME, filename);
					i.putExtra(EXTRA_PLAYLIST_ID, latestPlaylist.id);
					broadcastManager.sendBroadcast(i);
				}
			} else {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
			}
		} else if (ACTION_EXPAND_PLAYLIST.equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
            // Expansion works on whatever is current; with no current playlist, it ends in
            // ERROR_EXPANDING with a null playlist id.
            Playlist playlist = currentPlaylist;
			String playlistId = null;
            if (playlist != null) {
				playlistId = playlist.id;
				Playlist newPlaylist = null;
				// An absent extra reads as 0, which is never a valid resource id, so
				// getStringArray would throw Resources.NotFoundException for it.
				final int folderFilesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				final int folderTitlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				final int folderDescriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				final int folderTrackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// A null filename still passes this test, and savePlaylist then rejects it with
				// ERROR_SAVING. Example: an empty filename with the flag set to true gives false,
				// so no save is attempted.
				final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlist.id);
					return;
				} else {
					Resources res = playlist != null ? getResources() : null;
					if (res != null) {
						this.expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
						if (this.expander != null) {
							String[] filesRemote = res.getStringArray(folderFilesResId);
							String[] titlesRemote = res.getStringArray(folderTitlesResId);
							String[] descriptionsRemote = res.getStringArray(folderDescriptionsResId);
							String[] trackTypesRemote = res.getStringArray(folderTrackTypesResId);

							// The id, title and these four fields come from the current playlist;
							// only the track arrays come from resources.
							this.expander.description = playlist.description;
							this.expander.imageUrl = playlist.imageUrl;
							this.expander.author = playlist.author;
							this.expander.genre = playlist.genre;
							newPlaylist = this.expander.expand(filesRemote, titlesRemote, descriptionsRemote, trackTypesRemote)
									.build();
						}
					}
				}
				// A cancel that reaches the expander during expand discards the result, even if a
				// playlist was built.
				if (this.expander != null && this.expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlist.id);
				} else if (newPlaylist != null) {
					setStatus(PlaylistStatus.EXPANDED);
                    // AudioService sees the expanded playlist before it becomes current and is
                    // broadcast.
                    AudioService.onPlaylistExpanded(newPlaylist);
					// Make the expanded playlist current and announce it
					if (newPlaylist != null) {
						Intent i = new Intent();
						i.setAction(BROADCAST_PLAYLIST_EXPANDED);
						i.addCategory(Intent.CATEGORY_DEFAULT);
						currentPlaylist = newPlaylist;
						i.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
						broadcastManager.sendBroadcast(i);
					}
					// The save runs after the broadcast, so receivers hear EXPANDED before SAVED
					// or a save error.
					if (saveAfterExpanding) {
						savePlaylist(newPlaylist, filename);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlist.id);
				}
			} else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, playlistId);
			}
		} else if (ACTION_SAVE_PLAYLIST.equals(action)) {
			setStatus(PlaylistStatus.SAVING);
			// savePlaylist either keeps SAVING until it succeeds or switches to ERROR_SAVING.
			savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
		} else if (ACTION_CANCEL.equals(action)) {
			// Cancellation is handled in onStartCommand()
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			// onStartCommand runs on the main thread as soon as the intent arrives, even while
			// earlier intents are still queued or running, which is why cancellation takes effect
			// here rather than in onHandleIntent. The intent is still passed to super, so it is
			// queued as well and later reaches the empty CANCEL branch.
			if (ACTION_CANCEL.equals(action)) {
			    cancelled = true;
			    if (loader != null) {
			        loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			    }
			    if (expander != null) {
			        expander.cancel();
			    }
			    // stopSelf without a start id asks for the stop regardless of starts that arrived
			    // later.
			    stopSelf();
                return super.onStartCommand(intent, flags, startId);
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

}

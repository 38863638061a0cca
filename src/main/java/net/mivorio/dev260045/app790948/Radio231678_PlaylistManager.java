/*
 * Runs playlist load, expand and save requests, sent as intents, on a background worker one at a
 * time, and reports each outcome through local broadcasts. Each request moves a status value that
 * is kept in a field and also written to private shared preferences, so the static helpers can
 * query progress from any context. A successful load or expand replaces the static current
 * playlist, which later expand and save requests work on, and an expand can save its result to a
 * file. Cancel intents are caught in onStartCommand, which flags the loader and expander so the
 * running request ends as cancelled.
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

/**
 * Handles playlist loading, expanding and saving operations.
 * Runs in a background thread.
 */
public class Radio231678_PlaylistManager extends IntentService {
	/**
	 * Static, so it outlives a single service instance; written by a successful LOAD or EXPAND and
	 * by setCurrentPlaylist, and read by EXPAND and SAVE.
	 */
	private static Playlist currentPlaylist = null;
	/**
	 * Volatile because onDestroy and onStartCommand run on the main thread while onHandleIntent
	 * updates these fields on the worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Set only by a CANCEL intent and never cleared in this class, so any later LOAD or EXPAND
	 * handled by the same instance also ends as cancelled.
	 */
	private volatile boolean cancelled;
	private android.support.v4.content.LocalBroadcastManager broadcaster;

	/** Constructor. */
	public Radio231678_PlaylistManager() {
		super("Radio231678_PlaylistManager");
	}

	/**
	 * Builds a LOAD request for the given file; without the age extra, onHandleIntent would fall
	 * back to a one-day limit.
	 */
	static Intent createLoadIntent(Context context, String fileName) {
		Intent luIntent = new Intent("net.mivorio.dev260045.app790948.Radio231678.PlaylistManager.action.LOAD", null, context, Radio231678_PlaylistManager.class);
		luIntent.putExtra("net.mivorio.dev260045.app790948.PlaylistManager.extra.FILENAME", fileName);
		// A maximum age of zero disables the staleness check.
		luIntent.putExtra("net.mivorio.dev260045.app790948.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return luIntent;
	}

	/**
	 * Get the prefix used for this class's actions.
	 */
	public static String getActionPrefix() {
		return "net.mivorio.dev260045.app790948.Radio231678.PlaylistManager.";
	}

	/**
	 * Returns the playlist only when it loaded and passed the age check; every null return leaves
	 * the reason in status, except a cancel, which the caller detects.
	 */
	private Playlist loadPlaylist(String fileName, long maxPlaylistAgeMillis) {
		loader = new Playlist.PlaylistLoader();
		if (loader == null) {
			return null;
		}
		try {
			Playlist newPlaylist = null;
			// Current time, used to compute the playlist's age.
			long startTime = System.currentTimeMillis();
			loader.load(this, fileName);
			if (loader.isCancelled() || loader.hasFailed()) {
				if (loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
				return null;
			}
			// The saved playlist is stale if it is older than the allowed maximum age or dated in the future.
			long lastModified = loader.timestamp;
			long age = startTime - lastModified;
			if (maxPlaylistAgeMillis > 0 && (age < 0 || age > maxPlaylistAgeMillis)) {
				setStatus(PlaylistStatus.STALE);
			}
			else {
				// Built only after the age check passes, so a stale file is never handed to
				// AudioService.
				newPlaylist = loader.getPlaylist(this);
				setStatus(PlaylistStatus.FRESH);
				AudioService.onPlaylistLoaded(newPlaylist);
			}
			return newPlaylist;
		} catch (FileNotFoundException fe) {
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException ioe) {
			ioe.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		return null;
	}

	/**
	 * Reads the status persisted by setStatus, which lets callers outside the service check
	 * progress; UNKNOWN is returned when nothing has been stored yet.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences("net.mivorio.dev260045.app790948.Radio231678.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS")) {
			status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	private void broadcastError(String fileName, String playlistId) {
		Intent errorIntent = new Intent();
		errorIntent.setAction("net.mivorio.dev260045.app790948.Radio231678.PlaylistManager.broadcast.ERROR");
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// Carries the current status, so receivers can tell cancellation from a loading, saving or
		// expanding error.
		errorIntent.putExtra("net.mivorio.dev260045.app790948.PlaylistManager.extra.STATUS", status.name());
		if (fileName != null) {
			errorIntent.putExtra("net.mivorio.dev260045.app790948.PlaylistManager.extra.FILENAME", fileName);
		}
		if (playlistId != null) {
			errorIntent.putExtra("net.mivorio.dev260045.app790948.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		broadcaster.sendBroadcast(errorIntent);
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * A null playlist or a null or empty file name counts as a save error, which is reported
	 * through ERROR_SAVING and an error broadcast.
	 */
	private void savePlaylist(Playlist playlist, String fileName) {
		boolean errorSaving;
		if (playlist == null || fileName == null || "".equals(fileName)) {
			errorSaving = true;
		}
		else {
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null) {
				return;
			}
			try {
				loader.save(this, fileName);
				// SAVED is set only after save returns without throwing; an IOException falls
				// through to the shared error path below.
				setStatus(PlaylistStatus.SAVED);
				errorSaving = false;
				Intent intent = new Intent();
				intent.setAction("net.mivorio.dev260045.app790948.Radio231678.PlaylistManager.broadcast.PLAYLIST_SAVED");
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.putExtra("net.mivorio.dev260045.app790948.PlaylistManager.extra.FILENAME", fileName);
				broadcaster.sendBroadcast(intent);

			} catch (IOException ioe) {
				ioe.printStackTrace();
				errorSaving = true;
			}
		}
		if (errorSaving) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			this.broadcastError(fileName, null);
		}
	}

	/**
	 * Uses commit, so the status is written before the method returns and readStatus sees it at
	 * once.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		SharedPreferences prefs = this.getSharedPreferences("net.mivorio.dev260045.app790948.Radio231678.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * These checks read the persisted value, not the field, so they work from any ContextWrapper
	 * without a reference to the service.
	 */
	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Must be set before any intent is handled, since every result is sent through it.
		this.broadcaster = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A loader in the middle of a save is left alone, so the file write is not cut short when
		// the service is destroyed.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null && (loader.isPending() || loader.isRunning())) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if (expander != null && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	/**
	 * IntentService calls this on its worker thread for each queued intent in turn, so LOAD,
	 * EXPAND and SAVE never overlap within one instance.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) {
			return;
		}
		final String action = intent.getAction();
		if ("net.mivorio.dev260045.app790948.Radio231678.PlaylistManager.action.LOAD".equals(action)) {
			setStatus(PlaylistStatus.LOADING);
			String fileName = intent.getStringExtra("net.mivorio.dev260045.app790948.PlaylistManager.extra.FILENAME");
			// Defaults to one day when the extra is absent; a value of zero or less disables the
			// staleness check.
			long maxPlaylistAgeMillis = intent.getLongExtra("net.mivorio.dev260045.app790948.PlaylistManager.extra.MAX_AGE_MILLISECS", 24 * 60 * 60 * 1000L);
			if (fileName == null || "".equals(fileName)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				this.broadcastError(fileName, null);
				return;
			}
			// Returns null for stale, missing, failed or cancelled loads; the cancel check below
			// is made first, so a cancel is reported as CANCELLED_LOADING.
			Playlist playlist = loadPlaylist(fileName, maxPlaylistAgeMillis);
			// If action cancelled or the playlist loader or expander was cancelled...
			if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				// Notify the client that no playlist has been loaded.
				this.broadcastError(fileName, null);
			}
			else {
				if (playlist != null) {
					if (playlist != null) {
						Intent pli = new Intent();
						pli.setAction("net.mivorio.dev260045.app790948.Radio231678.PlaylistManager.broadcast.PLAYLIST_LOADED");
						pli.addCategory(Intent.CATEGORY_DEFAULT);
						// Make the loaded playlist the current one.
						currentPlaylist = playlist;
						pli.putExtra("net.mivorio.dev260045.app790948.PlaylistManager.extra.FILENAME", fileName);
						pli.putExtra("net.mivorio.dev260045.app790948.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
						broadcaster.sendBroadcast(pli);
					}
				}
				else {
					// Notify the client that no playlist has been loaded.
					intent = new Intent();
					// Sent for stale, missing and unreadable files, and the status extra tells
					// them apart.
					intent.setAction("net.mivorio.dev260045.app790948.Radio231678.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					intent.putExtra("net.mivorio.dev260045.app790948.PlaylistManager.extra.STATUS", status.name());
					intent.putExtra("net.mivorio.dev260045.app790948.PlaylistManager.extra.FILENAME", fileName);
					broadcaster.sendBroadcast(intent);
				}
			}
		}
		else if ("net.mivorio.dev260045.app790948.Radio231678.PlaylistManager.action.EXPAND".equals(action)) {
			// Expansion always starts from the static current playlist, so a LOAD or
			// setCurrentPlaylist must have set it first, or the request ends with ERROR_EXPANDING.
			setStatus(PlaylistStatus.EXPANDING);
			Playlist playlist = null;
			// Expand the current playlist.
			playlist = currentPlaylist;
			String playlistId = null;
			Playlist expandedPlaylist = null;

			if (playlist != null) {
				playlistId = playlist.id;
				// Resource ids of the string arrays used to expand the playlist.
				int filesResId = intent.getIntExtra("net.mivorio.dev260045.app790948.PlaylistManager.extra.FILES_RES_ID", 0);
				int titlesResId = intent.getIntExtra("net.mivorio.dev260045.app790948.PlaylistManager.extra.TITLES_RES_ID", 0);
				int descriptionsResId = intent.getIntExtra("net.mivorio.dev260045.app790948.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
				int trackTypesResId = intent.getIntExtra("net.mivorio.dev260045.app790948.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
				String fileName = intent.getStringExtra("net.mivorio.dev260045.app790948.PlaylistManager.extra.FILENAME");
				boolean savePlaylist = false;
				// The save is only requested here and happens after a successful expansion, using
				// the same file name.
				if (!"".equals(fileName) && intent.getBooleanExtra("net.mivorio.dev260045.app790948.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false)) {
					savePlaylist = true;
				}
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					this.broadcastError(null, playlist.id);
					return;
				}
				else {
					if (playlist != null) {
						Resources res = this.getResources();
						if (res != null) {
							// Keeps the source playlist's id and title, and the fields copied
							// below carry over its other metadata.
							expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
							if (expander != null) {
								String[] files = res.getStringArray(filesResId);
								String[] titles = res.getStringArray(titlesResId);
								String[] descriptions = res.getStringArray(descriptionsResId);
								String[] trackTypes = res.getStringArray(trackTypesResId);
								expander.description = playlist.description;
								expander.author = playlist.author;
								expander.genre = playlist.genre;
								expander.imageUrl = playlist.imageUrl;
								// The four resource arrays come from ids given in the intent, each
								// defaulting to 0 when the extra is missing.
								expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
							}
						}
						else {
							expandedPlaylist = null;
						}
					}
				}
				// Checked after expand returns, so a cancel that arrives during expansion turns
				// the result into CANCELLED_EXPANDING even if a playlist was built.
				if (expander != null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					// Tell the client that the playlist could not be created.
					this.broadcastError(null, playlist.id);
				}
				else {
					if (expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService is notified before the broadcast and before the optional
						// save, so the save failing does not undo the EXPANDED state.
						AudioService.onPlaylistExpanded(expandedPlaylist);
						if (expandedPlaylist != null) {
							Intent pei = new Intent();
							// Tell the client that the playlist has been expanded.
							pei.setAction("net.mivorio.dev260045.app790948.Radio231678.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							pei.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = expandedPlaylist;
							pei.putExtra("net.mivorio.dev260045.app790948.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
							broadcaster.sendBroadcast(pei);
						}
						if (savePlaylist) {
							this.savePlaylist(expandedPlaylist, fileName);
						}
					}
					else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						// Tell the client that the playlist could not be created.
						this.broadcastError(null, playlistId);
					}
				}
			}
			else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				// Tell the client that the playlist could not be created.
				this.broadcastError(null, null);
			}
		}
		else if ("net.mivorio.dev260045.app790948.Radio231678.PlaylistManager.action.SAVE".equals(action)) {
			// SAVING is also set inside savePlaylist, and a null current playlist or empty name
			// ends as ERROR_SAVING.
			setStatus(PlaylistStatus.SAVING);
			String fileName = intent.getStringExtra("net.mivorio.dev260045.app790948.PlaylistManager.extra.FILENAME");
			savePlaylist(currentPlaylist, fileName);
		}
		else if ("net.mivorio.dev260045.app790948.Radio231678.PlaylistManager.action.CANCEL".equals(action)) {
			// Cancelling is handled in onStartCommand.
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread before the intent is queued, so a cancel reaches the loader or
		// expander while another request is still running on the worker.
		if (intent != null && "net.mivorio.dev260045.app790948.Radio231678.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
			cancelled = true;
			if (loader != null) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
			stopSelf();
		}
		// A CANCEL intent is still queued here, and it does nothing when it reaches
		// onHandleIntent.
		return super.onStartCommand(intent, flags, startId);
	}
}

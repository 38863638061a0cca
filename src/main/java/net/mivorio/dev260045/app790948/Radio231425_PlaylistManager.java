/*
 * Runs playlist work on an IntentService worker thread, one intent at a time: LOAD reads a
 * playlist file through Playlist.PlaylistLoader and rejects it if too old, EXPAND builds a new
 * playlist from the currently loaded one plus four string-array resources, and SAVE writes the
 * loaded playlist to a file. CANCEL is acted on in onStartCommand on the main thread, where it
 * flags the worker-side loader and expander. Every step records a PlaylistStatus both in a field
 * and in shared preferences, so readStatus and the is… helpers can query progress from any
 * Context. Outcomes go out as local broadcasts carrying FILENAME, PLAYLIST_ID or STATUS extras.
 * The static loadedPlaylist is the shared state: LOAD and EXPAND replace it and EXPAND and SAVE
 * read it, so those two need a prior successful LOAD or a setLoadedPlaylist call.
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

public class Radio231425_PlaylistManager extends IntentService
	{
	/**
	 * Loader for the current LOAD or SAVE; volatile because onStartCommand and onDestroy mark it
	 * cancelled from the main thread while onHandleIntent uses it on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader	playlistLoader;
	/**
	 * Expander for the current EXPAND, cancelled from the main thread in the same way as
	 * playlistLoader.
	 */
	private volatile Playlist.PlaylistExpander	playlistExpander;
	/**
	 * Last status set by updateStatus; broadcastError and the PLAYLIST_NOT_LOADED broadcast send
	 * its name, so it must be set before they run.
	 */
	private volatile PlaylistStatus				status				= PlaylistStatus.UNKNOWN;
	/**
	 * Set by a CANCEL in onStartCommand and not cleared anywhere in this class, so it stays true
	 * for the rest of this instance's life.
	 */
	private volatile boolean					cancelled;
	private LocalBroadcastManager				broadcaster;
	/**
	 * Static, so it outlives a single service instance and is shared with callers through
	 * getLoadedPlaylist and setLoadedPlaylist.
	 */
	private static Playlist						loadedPlaylist;
	/**
	 * Preferences file where updateStatus stores the status name under the key "STATUS".
	 */
	public static final String					SHARED_PREFS_FILENAME	=
																				"net.mivorio.dev260045.app790948.Radio231425.PlaylistManager";
	public static final String					ACTION_PREFIX				=
																				"net.mivorio.dev260045.app790948.Radio231425.PlaylistManager.";
	/**
	 * LOAD reads FILENAME and MAX_AGE_MILLISECS; EXPAND reads the four resource-id extras,
	 * FILENAME and SAVE_AFTER_EXPANDING; SAVE reads FILENAME; CANCEL carries no extras.
	 */
	public static final String					LOAD						= ACTION_PREFIX + "action.LOAD";
	public static final String					SAVE						= ACTION_PREFIX + "action.SAVE";
	public static final String					EXPAND						= ACTION_PREFIX + "action.EXPAND";
	public static final String					CANCEL						= ACTION_PREFIX + "action.CANCEL";
	public static final String					BROADCAST_PREFIX			=
																				"net.mivorio.dev260045.app790948.Radio231425.PlaylistManager.broadcast.";
	/**
	 * Broadcast actions sent through LocalBroadcastManager, so only receivers inside this process
	 * get them; ERROR carries STATUS plus FILENAME or PLAYLIST_ID when known.
	 */
	public static final String					PLAYLIST_LOADED				= BROADCAST_PREFIX + "PLAYLIST_LOADED";
	public static final String					PLAYLIST_NOT_LOADED		= BROADCAST_PREFIX	+ "PLAYLIST_NOT_LOADED";
	public static final String					PLAYLIST_EXPANDED			= BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
	public static final String					PLAYLIST_SAVED				= BROADCAST_PREFIX + "PLAYLIST_SAVED";
	public static final String					ERROR						= BROADCAST_PREFIX + "ERROR";
	public static final String					EXTRA_PREFIX				=
																				"net.mivorio.dev260045.app790948.PlaylistManager.extra.";
	public static final String					FILENAME					= EXTRA_PREFIX + "FILENAME";
	public static final String					PLAYLIST_ID				= EXTRA_PREFIX + "PLAYLIST_ID";
	/**
	 * A value of 0 or below turns the staleness check off; when the extra is absent,
	 * onHandleIntent uses one day.
	 */
	public static final String					MAX_AGE_MILLISECS			= EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	public static final String					FILES_RES_ID				= EXTRA_PREFIX + "FILES_RES_ID";
	public static final String					TITLES_RES_ID				= EXTRA_PREFIX + "TITLES_RES_ID";
	public static final String					DESCRIPTIONS_RES_ID		= EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	public static final String					TRACK_TYPES_RES_ID			= EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	public static final String					SAVE_AFTER_EXPANDING		= EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
	public static final String					STATUS						= EXTRA_PREFIX + "STATUS";

	public Radio231425_PlaylistManager()
		{
		// The name is handed to IntentService, which uses it for its worker thread.
		super("Radio231425_PlaylistManager");
		}

	/**
	 * Creates an intent that loads the given playlist file regardless of its age.
	 */
	static Intent createLoadIntent(Context context, String filename)
		{
		// Explicit intent aimed at this service, with LOAD as its action and no data URI.
		Intent intent = new Intent(LOAD, null, context, Radio231425_PlaylistManager.class);
		intent.putExtra(FILENAME, filename);
		intent.putExtra(MAX_AGE_MILLISECS, 0L);
		return intent;
		}

	public static String getActionPrefix()
		{
		return ACTION_PREFIX;
		}

	/**
	 * Returns null on a cancelled or failed load, a stale file, a missing file or an I/O error,
	 * and sets a matching status in every case except cancellation, which leaves LOADING for
	 * onHandleIntent to replace.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis)
		{
		playlistLoader = new Playlist.PlaylistLoader();
		if (playlistLoader != null)
			{
			try
				{
				// Taken before loading, so the age is measured from the moment the load began.
				long now = System.currentTimeMillis();
				playlistLoader.load(this, filename);
				if (playlistLoader.isCancelled() || playlistLoader.hasFailed())
					{
					if (!playlistLoader.isCancelled())
						{
						updateStatus(PlaylistStatus.ERROR_LOADING);
						}
					return null;
					}
				long age = now - playlistLoader.timestamp;
				// For example, with maxAgeMillis 86,400,000 and a timestamp 25 hours old, age is
				// 90,000,000 and the playlist is STALE; a timestamp later than now gives a
				// negative age and is also STALE.
				if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis))
					{
					updateStatus(PlaylistStatus.STALE);
					return null;
					}
				Playlist playlist = playlistLoader.getPlaylist(this);
				updateStatus(PlaylistStatus.FRESH);
				// AudioService hears of the playlist before onHandleIntent stores it in
				// loadedPlaylist and broadcasts.
				AudioService.onPlaylistLoaded(playlist);
				return playlist;
				}
			catch (FileNotFoundException ex)
				{
				// FileNotFoundException must be caught before IOException, its superclass, or
				// NOT_FOUND would never be reported.
				updateStatus(PlaylistStatus.NOT_FOUND);
				}
			catch (IOException ex)
				{
				ex.printStackTrace();
				updateStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
		return null;
		}

	/**
	 * Reads the persisted status, so it answers even when no service instance is running; it gives
	 * UNKNOWN until a status has first been written.
	 */
	static PlaylistStatus readStatus(ContextWrapper context)
		{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences sharedPrefs = context.getSharedPreferences(SHARED_PREFS_FILENAME, MODE_PRIVATE);
		if (sharedPrefs != null && sharedPrefs.contains("STATUS"))
			{
			status = PlaylistStatus.valueOf(sharedPrefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
			}
		return status;
		}

	/**
	 * Sends the current status field, so callers set the status with updateStatus before calling;
	 * a null filename or id is left out of the extras.
	 */
	private void broadcastError(String filename, String playlistId)
		{
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(STATUS, status.name());
		if (filename != null)
			{
			broadcastIntent.putExtra(FILENAME, filename);
			}
		if (playlistId != null)
			{
			broadcastIntent.putExtra(PLAYLIST_ID, playlistId);
			}
		broadcaster.sendBroadcast(broadcastIntent);
		}

	static void setLoadedPlaylist(Playlist playlist)
		{
		loadedPlaylist = playlist;
		}

	/**
	 * Rejects a null playlist or a null or empty filename with ERROR_SAVING and an ERROR
	 * broadcast; otherwise writes through a loader and announces PLAYLIST_SAVED with the filename,
	 * or ERROR_SAVING on an IOException.
	 */
	private void savePlaylist(Playlist playlist, String filename)
		{
		if (playlist == null || filename == null || "".equals(filename))
			{
			updateStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
			}
		updateStatus(PlaylistStatus.SAVING);
		// Wraps the playlist in a loader to reuse its save; this replaces playlistLoader, which
		// onDestroy leaves alone while the status is SAVING.
		playlistLoader = new Playlist.PlaylistLoader(playlist);
		if (playlistLoader == null)
			{
			return;
			}
		try
			{
			playlistLoader.save(this, filename);
			updateStatus(PlaylistStatus.SAVED);
			}
		catch (IOException ex)
			{
			ex.printStackTrace();
			updateStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
			}

		// Send the broadcast:
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(PLAYLIST_SAVED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(FILENAME, filename);
		broadcaster.sendBroadcast(broadcastIntent);
		}

	/**
	 * Keeps the status in memory and in shared preferences; commit writes synchronously, so a
	 * readStatus issued after this returns sees the new value.
	 */
	private void updateStatus(PlaylistStatus newStatus)
		{
		status = newStatus;
		// Store status in shared preferences:
		SharedPreferences prefs = getSharedPreferences(SHARED_PREFS_FILENAME, MODE_PRIVATE);
		if (prefs != null)
			{
			SharedPreferences.Editor prefsEditor = prefs.edit();
			if (prefsEditor != null)
				{
				prefsEditor.putString("STATUS", newStatus.name());
				prefsEditor.commit();
				}
			}
		}

	static Playlist getLoadedPlaylist()
		{
		return loadedPlaylist;
		}

	/**
	 * These helpers read the persisted status rather than the field, so they report whatever any
	 * instance wrote last.
	 */
	static boolean isExpanding(ContextWrapper context)
		{
		return readStatus(context) == PlaylistStatus.EXPANDING;
		}

	static boolean isLoadingOrExpanding(ContextWrapper context)
		{
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
		}

	static boolean isSavingOrExpanding(ContextWrapper context)
		{
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
		}

	@Override
	public void onCreate()
		{
		super.onCreate();
		broadcaster = LocalBroadcastManager.getInstance(this);
		}

	@Override
	public void onDestroy()
		{
		// A loader that is saving is not marked cancelled, so a write in progress when the service
		// is destroyed is left to finish; a pending or running load is marked cancelled.
		if (status != PlaylistStatus.SAVING)
			{
			if (playlistLoader != null && (playlistLoader.isPending() || playlistLoader.isRunning()))
				{
				playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
			}
		// A pending or running expansion is cancelled whatever the status.
		if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning()))
			{
			playlistExpander.cancel();
			}
		super.onDestroy();
		}

	@Override
	protected void onHandleIntent(Intent intent)
		{
		if (intent != null)
			{
			final String action = intent.getAction();
			if (LOAD.equals(action))
				{
				// LOADING is recorded first so isLoadingOrExpanding is true for the whole load,
				// including the early failure paths.
				updateStatus(PlaylistStatus.LOADING);

				final String filename = intent.getStringExtra(FILENAME);
				// The default is 24 × 60 × 60 × 1000 = 86,400,000 ms, one day.
				final long maxAgeMillis = intent.getLongExtra(MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000);
				if (filename == null || "".equals(filename))
					{
					updateStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
					}

				Playlist playlist = loadPlaylist(filename, maxAgeMillis);
				// Checked after the load because a CANCEL can land on the main thread at any time;
				// an expander cancelled earlier in the same instance also sends this path to
				// CANCELLED_LOADING.
				if (cancelled
					|| (playlistLoader != null && playlistLoader.isCancelled())
					|| (playlistExpander != null && playlistExpander.isCancelled()))
					{
					updateStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
					}

				// The status sent here is the one loadPlaylist left: STALE, NOT_FOUND or
				// ERROR_LOADING.
				if (playlist == null)
					{
					// Send the broadcast:
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(PLAYLIST_NOT_LOADED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra(Radio231425_PlaylistManager.STATUS, status.name());
					broadcastIntent.putExtra(Radio231425_PlaylistManager.FILENAME, filename);
					broadcaster.sendBroadcast(broadcastIntent);
					return;
					}

				if (playlist != null)
					{
					// Send the broadcast:
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(PLAYLIST_LOADED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// Stored before the broadcast is sent, so a receiver calling getLoadedPlaylist
					// gets the new playlist.
					loadedPlaylist = playlist;
					broadcastIntent.putExtra(FILENAME, filename);
					broadcastIntent.putExtra(PLAYLIST_ID, playlist.id);
					broadcaster.sendBroadcast(broadcastIntent);
					}
				}
			else if (EXPAND.equals(action))
				{
				updateStatus(PlaylistStatus.EXPANDING);

				// Expansion starts from whatever the last LOAD, EXPAND or setLoadedPlaylist left
				// behind.
				Playlist originalPlaylist = loadedPlaylist;
				if (originalPlaylist == null)
					{
					updateStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					}
				else
					{
					String playlistId = originalPlaylist.id;
					// Each id defaults to 0 and must name a string-array resource, since
					// getStringArray is called on all four.
					int filesResId = intent.getIntExtra(FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(FILENAME);
					// A null filename passes this test; if the flag is set, savePlaylist then
					// rejects the null name with ERROR_SAVING.
					boolean saveAfterExpanding = !"".equals(filename)
						&& intent.getBooleanExtra(SAVE_AFTER_EXPANDING, false);

					// Expand the original playlist:
					Playlist playlist = null;
					if (cancelled)
						{
						updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, originalPlaylist.id);
						return;
						}
					else if (originalPlaylist != null)
						{
						Resources res = getResources();
						if (res != null)
							{
							playlistExpander =
								new Playlist.PlaylistExpander(originalPlaylist.id, originalPlaylist.title);
							if (playlistExpander != null)
								{
								String[] files = res.getStringArray(filesResId);
								String[] titles = res.getStringArray(titlesResId);
								String[] descriptions = res.getStringArray(descriptionsResId);
								String[] trackTypes = res.getStringArray(trackTypesResId);
								// The id and title go through the constructor; description,
								// author, genre and imageUrl are copied from the original so the
								// expanded playlist keeps them.
								playlistExpander.description = originalPlaylist.description;
								playlistExpander.author = originalPlaylist.author;
								playlistExpander.genre = originalPlaylist.genre;
								playlistExpander.imageUrl = originalPlaylist.imageUrl;
								playlist = playlistExpander.expand(files, titles, descriptions, trackTypes).build();
								}
							}
						}

					// A CANCEL that stopped the expander takes precedence over any playlist it
					// built.
					if (playlistExpander != null && playlistExpander.isCancelled())
						{
						updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
						}
					else if (playlist != null)
						{
						updateStatus(PlaylistStatus.EXPANDED);
						// AudioService receives the expanded playlist; loadedPlaylist is replaced
						// with it just below.
						AudioService.onPlaylistExpanded(playlist);

						if (playlist != null)
							{
							// Send the broadcast:
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(PLAYLIST_EXPANDED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							loadedPlaylist = playlist;
							broadcastIntent.putExtra(PLAYLIST_ID, playlist.id);
							broadcaster.sendBroadcast(broadcastIntent);
							}

						// Saving comes after the AudioService call and the PLAYLIST_EXPANDED
						// broadcast, so PLAYLIST_SAVED or ERROR follows PLAYLIST_EXPANDED.
						if (saveAfterExpanding)
							{
							savePlaylist(playlist, filename);
							}
						}
					else
						{
						updateStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
						}
					}
				}
			else if (SAVE.equals(action))
				{
				// Saves whatever loadedPlaylist holds; with none stored, savePlaylist reports
				// ERROR_SAVING.
				updateStatus(PlaylistStatus.SAVING);
				savePlaylist(loadedPlaylist, intent.getStringExtra(FILENAME));
				}
			else if (CANCEL.equals(action))
				{
				// Cancellation is handled in onStartCommand.
				}
			}
		}

	/**
	 * Handles cancel requests as soon as they arrive, before queued intents are processed.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
		{
		// Runs on the main thread for each start request before the intent is queued, so the
		// cancel flags are set while the worker may still be inside a load or expansion.
		if (intent != null)
			{
			final String action = intent.getAction();
			if (CANCEL.equals(action))
				{
				cancelled = true;
				if (playlistLoader != null)
					{
					playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
					}
				if (playlistExpander != null)
					{
					playlistExpander.cancel();
					}
				// Stopping the service triggers onDestroy, which cancels any pending or running
				// expander as well.
				stopSelf();
				}
			}
		// The superclass queues every intent, CANCEL included, for onHandleIntent, where CANCEL
		// reaches an empty branch.
		return super.onStartCommand(intent, flags, startId);
		}
	}

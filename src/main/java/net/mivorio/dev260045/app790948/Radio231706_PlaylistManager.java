/*
 * Runs playlist jobs one at a time on an IntentService worker thread: LOAD reads a playlist file,
 * EXPAND builds a fuller playlist from string-array resources, and SAVE writes a playlist to a
 * file. The static currentPlaylist links these steps. LOAD sets it, EXPAND reads it and replaces
 * it, and SAVE writes it, so EXPAND and SAVE need a prior LOAD or a call to setCurrentPlaylist.
 * Each step records its progress through setStatus, both in memory and in SharedPreferences, so
 * the static status queries work without a service instance. Results go out as local broadcasts.
 * CANCEL is caught in onStartCommand on the main thread, so it takes effect while an earlier
 * intent is still running.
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

public class Radio231706_PlaylistManager extends IntentService
{
	/**
	 * Volatile because onStartCommand and onDestroy change these on the main thread while
	 * onHandleIntent reads them on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistExpander playlistExpander;
	private volatile boolean cancelled;

	private static final String ACTION_LOAD = "net.mivorio.dev260045.app790948.Radio231706.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = "net.mivorio.dev260045.app790948.Radio231706.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = "net.mivorio.dev260045.app790948.Radio231706.PlaylistManager.action.SAVE";
	/**
	 * CANCEL acts in onStartCommand; onHandleIntent only returns when it reaches this action.
	 */
	private static final String ACTION_CANCEL = "net.mivorio.dev260045.app790948.Radio231706.PlaylistManager.action.CANCEL";

	/**
	 * Assigned in onCreate, so it exists before any intent is handled; its broadcasts reach only
	 * receivers in this process.
	 */
	private android.support.v4.content.LocalBroadcastManager broadcastManager;

	// Keep a reference to the current playlist in memory for as long as it considered current
	private static Playlist currentPlaylist;

	// Extras - used in LOAD, EXPAND and SAVE ACTIONs
	private static final String EXTRA_FILENAME =  "net.mivorio.dev260045.app790948.PlaylistManager.extra.FILENAME";

	/**
	 * A value of 0 turns off the staleness check in loadPlaylist; when the extra is absent, LOAD
	 * defaults to 24 hours (86,400,000 ms).
	 */
	private static final String EXTRA_MAX_AGE_MILLISECS =  "net.mivorio.dev260045.app790948.PlaylistManager.extra.MAX_AGE_MILLISECS";

	// EXPAND ACTION
	private static final String EXTRA_FILES_RES_ID = "net.mivorio.dev260045.app790948.PlaylistManager.extra.FILES_RES_ID";
	/**
	 * These four extras hold resource ids of string arrays that are passed to the expander in
	 * order; a missing extra reads as 0.
	 */
	private static final String EXTRA_TITLES_RES_ID = "net.mivorio.dev260045.app790948.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "net.mivorio.dev260045.app790948.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "net.mivorio.dev260045.app790948.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	/**
	 * Ignored when the filename extra is an empty string.
	 */
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "net.mivorio.dev260045.app790948.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	// Broadcast action names
	public static String getActionPrefix() {
		// Every broadcast action below is this prefix plus a suffix, for example prefix +
		// "broadcast.PLAYLIST_LOADED".
		return "net.mivorio.dev260045.app790948.Radio231706.PlaylistManager.";
	}
	private static final String ACTION_BROADCAST_PLAYLIST_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
	private static final String ACTION_BROADCAST_PLAYLIST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String ACTION_BROADCAST_PLAYLIST_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
	private static final String ACTION_BROADCAST_PLAYLIST_SAVED = getActionPrefix() + "broadcast.PLAYLIST_SAVED";
	private static final String ACTION_BROADCAST_ERROR = getActionPrefix() + "broadcast.ERROR";


	// Put onto the broadcast intent
	private static final String EXTRA_STATUS =  "net.mivorio.dev260045.app790948.PlaylistManager.extra.STATUS";
	/**
	 * STATUS carries a PlaylistStatus name; PLAYLIST_ID carries the playlist's id field.
	 */
	private static final String EXTRA_PLAYLIST_ID =  "net.mivorio.dev260045.app790948.PlaylistManager.extra.PLAYLIST_ID";

	/**
	 * In-memory mirror of the persisted status; the broadcasts read this field, not the
	 * preferences.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;


	/**
	 * Creates the IntentService with its worker thread name.
	 */
	public Radio231706_PlaylistManager()
	{
		super("Radio231706_PlaylistManager");
	}

	private void setStatus(PlaylistStatus newStatus)
	{
		status = newStatus;

		// Save to sharedPrefs
		SharedPreferences prefs = getSharedPreferences("net.mivorio.dev260045.app790948.Radio231706.PlaylistManager", MODE_PRIVATE);
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString("STATUS", newStatus.name());
				// commit writes synchronously, so a readStatus call from another component right
				// after sees the new value.
				editor.commit();	// Save to shared preferences immediately
			}
		}
	}

	static PlaylistStatus readStatus(ContextWrapper context)
	{
		PlaylistStatus cachedStatus = PlaylistStatus.UNKNOWN;

		SharedPreferences prefs = context.getSharedPreferences("net.mivorio.dev260045.app790948.Radio231706.PlaylistManager", MODE_PRIVATE);
		// With no stored entry the result is UNKNOWN; a stored name that matches no enum constant
		// makes valueOf throw IllegalArgumentException.
		if (prefs != null && prefs.contains("STATUS"))
		{
			String statusName = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
			cachedStatus = PlaylistStatus.valueOf(statusName);
		}
		
		return cachedStatus;
	}

	/**
	 * Builds an intent that makes this service load the given playlist file.
	 *
	 * @return Intent for this service, which can then be run with {@link Context#startService(Intent)}
	 */
	static Intent createLoadIntent(Context context, String filename)
	{
		Intent intent = new Intent(Radio231706_PlaylistManager.ACTION_LOAD,
								   null,
								   context,
								   Radio231706_PlaylistManager.class);
		intent.putExtra(Radio231706_PlaylistManager.EXTRA_FILENAME, filename);
		// Max age 0 means a load from this intent is never rejected as stale.
		intent.putExtra(Radio231706_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);

		return intent;
	}

	/**
	 * Returns null when the load is cancelled, fails, is stale, is missing or throws. Each case
	 * other than cancel records its own status.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis)
	{
		Playlist playlist = null;

		playlistLoader = new Playlist.PlaylistLoader();
		if (playlistLoader != null)
		{
			try
			{
				// The time is read before the load, so the time the load takes does not count
				// toward the file's age.
				long nowMillis = System.currentTimeMillis();

				playlistLoader.load(this, filename);
				if(playlistLoader.isCancelled() || playlistLoader.hasFailed())
				{
					if(playlistLoader.hasFailed())
						setStatus(PlaylistStatus.ERROR_LOADING);
					// A cancelled loader returns null with no new status, leaving LOADING
					// recorded; onHandleIntent then sees the cancel and records CANCELLED_LOADING.
					return playlist;
				}

				long ageMillis = nowMillis - playlistLoader.timestamp;
				// Example: with maxAge 86,400,000 and a timestamp 90,000,000 ms before now, the
				// age exceeds the limit and the result is STALE; a timestamp in the future gives a
				// negative age and is stale too.
				if(maxAgeMillis > 0L && (ageMillis < 0 || ageMillis > maxAgeMillis)) {
					setStatus(PlaylistStatus.STALE);
					return null;
				}

				playlist = playlistLoader.getPlaylist(this);
				setStatus(PlaylistStatus.FRESH);

				// AudioService is told before onHandleIntent broadcasts PLAYLIST_LOADED.
				AudioService.onPlaylistLoaded(playlist);
			}
			catch (FileNotFoundException e) {
				// Playlist file doesn't exist
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return playlist;
	}

	/**
	 * These queries read the persisted status, so they report the last value written until the
	 * next setStatus.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus cachedStatus = readStatus(context);
		return cachedStatus == PlaylistStatus.LOADING ||
			   cachedStatus == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus cachedStatus = readStatus(context);
		return cachedStatus == PlaylistStatus.SAVING ||
			   cachedStatus == PlaylistStatus.EXPANDING;
	}

	/**
	 * @return the playlist currently held in memory, or <code>null</code> if none has been set
	 */
	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}

	/**
	 * Lets callers supply the playlist that EXPAND and SAVE act on.
	 */
	static void setCurrentPlaylist(Playlist playlist)
	{
		Radio231706_PlaylistManager.currentPlaylist = playlist;
	}


	static boolean isExpanding(ContextWrapper context)
	{
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	private void broadcastError(String filename, String playlistId)
	{
		Intent localIntent = new Intent();
		localIntent.setAction(ACTION_BROADCAST_ERROR);
		localIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// The receiver learns the failure kind from the status set just before this call.
		localIntent.putExtra(EXTRA_STATUS, status.name());
		if(filename != null)
			localIntent.putExtra(EXTRA_FILENAME, filename);
		if(playlistId != null)
			localIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcastManager.sendBroadcast(localIntent);
	}

	private void savePlaylist(Playlist playlist, String filename)
	{
		// A null or empty argument fails at once with ERROR_SAVING and an error broadcast; nothing
		// is written.
		if(playlist == null || filename == null || "".equals(filename))
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}

		setStatus(PlaylistStatus.SAVING);

		// The loader wraps the given playlist here so it can serialise it; onDestroy checks status
		// SAVING to leave this loader uncancelled.
		playlistLoader = new Playlist.PlaylistLoader(playlist);
		if (playlistLoader == null)
		{
			return;
		}

		try
		{
			playlistLoader.save(this, filename);
			setStatus(PlaylistStatus.SAVED);

			// Broadcast the notification
			Intent localIntent = new Intent();
			localIntent.setAction(ACTION_BROADCAST_PLAYLIST_SAVED);
			localIntent.addCategory(Intent.CATEGORY_DEFAULT);
			localIntent.putExtra(EXTRA_FILENAME, filename);
			broadcastManager.sendBroadcast(localIntent);
		}
		catch (IOException e)
		{
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	@Override
	public void onCreate()
	{
		super.onCreate();

		// Register with the broadcast manager
		this.broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy()
	{
		// During a save the loader is left alone, so a write in progress is not marked cancelled;
		// a pending or running load is flagged CANCELLED.
		if (status != PlaylistStatus.SAVING && playlistLoader != null)
		{
			if (playlistLoader != null)
			{
				if (playlistLoader.isPending() || playlistLoader.isRunning())
					playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if(playlistExpander != null) 
		{
			if(playlistExpander.isRunning() || playlistExpander.isPending()) 
			{
				playlistExpander.cancel();
			}
		}

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action))
			{
				setStatus(PlaylistStatus.LOADING);

				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// The 24-hour default applies only when the extra is missing; createLoadIntent
				// always sets 0.
				long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1000 * 60 * 60 * 24);
				if(filename == null || "".equals(filename))
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}

				// Load it
				Playlist playlist = loadPlaylist(filename, maxAgeMillis);

				// Broadcast the notification
				if(!cancelled && (playlistLoader == null || !playlistLoader.isCancelled()) &&
						(playlistExpander == null || !playlistExpander.isCancelled()))
				{
					// If completed successfully, notify
					if (playlist != null)
					{
						// Broadcast
						if (playlist != null)
						{
							Intent localIntent = new Intent();
							localIntent.setAction(ACTION_BROADCAST_PLAYLIST_LOADED);
							localIntent.addCategory(Intent.CATEGORY_DEFAULT);

							// currentPlaylist changes only on a successful load, so a failed load
							// keeps the previous playlist.
							currentPlaylist = playlist;
							localIntent.putExtra(EXTRA_FILENAME, filename);
							localIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(localIntent);
						}
						return;
					}
				}
				else
				{
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}

				// Otherwise, broadcast an error
				Intent localIntent = new Intent();
				localIntent.setAction(ACTION_BROADCAST_PLAYLIST_NOT_LOADED);
				localIntent.addCategory(Intent.CATEGORY_DEFAULT);
				localIntent.putExtra(EXTRA_STATUS, status.name());
				localIntent.putExtra(EXTRA_FILENAME, filename);
				broadcastManager.sendBroadcast(localIntent);

				return;
			}
			else  if (ACTION_EXPAND.equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);

				// Get the Playlist out of the static var
				Playlist originalPlaylist = currentPlaylist;

				String playlistId = null;
				Playlist playlist = null;

				if (originalPlaylist != null)
				{
					playlistId = originalPlaylist.id;

					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypeResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename still gives true here; savePlaylist then rejects it with
					// ERROR_SAVING.
					final boolean saveAfterExpanding = !"".equals(filename) &&
						intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

					if (cancelled)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, originalPlaylist.id);
						return;
					}
					else if (originalPlaylist != null)
					{
						Resources resources = getResources();
						if (resources != null)
						{
							// The expander starts from the original id and title, and the lines
							// below copy the remaining metadata before the tracks are expanded.
							playlistExpander = new Playlist.PlaylistExpander(originalPlaylist.id, originalPlaylist.title);
							if (playlistExpander != null)
							{
								String[] files = resources.getStringArray(filesResId);
								String[] titles = resources.getStringArray(titlesResId);
								String[] descriptions = resources.getStringArray(descriptionsResId);
								String[] trackTypes = resources.getStringArray(trackTypeResId);
								playlistExpander.description = originalPlaylist.description;
								playlistExpander.author = originalPlaylist.author;
								playlistExpander.genre = originalPlaylist.genre;
								playlistExpander.imageUrl = originalPlaylist.imageUrl;
								playlist = playlistExpander.expand(files, titles, descriptions, trackTypes).build();
							}
						}
					}

					// If cancelled, return now.
					if(playlistExpander != null && playlistExpander.isCancelled())
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
						return;
					}
					else if(playlist != null) {
						// Order matters: AudioService is told first, currentPlaylist is replaced,
						// the broadcast goes out, and then the optional save writes the expanded
						// playlist.
						setStatus(PlaylistStatus.EXPANDED);

						AudioService.onPlaylistExpanded(playlist);

						// Broadcast
						if (playlist != null)
						{
							Intent localIntent = new Intent();
							localIntent.setAction(ACTION_BROADCAST_PLAYLIST_EXPANDED);
							localIntent.addCategory(Intent.CATEGORY_DEFAULT);

							currentPlaylist = playlist;

							localIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(localIntent);
						}

						if (saveAfterExpanding)
							savePlaylist(playlist, filename);
					}
					else
					{
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
					return;
				}

				// No current playlist to expand, broadcast an error
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, playlistId);
				return;
			}
			else if (ACTION_SAVE.equals(action))
			{
				setStatus(PlaylistStatus.SAVING);

				Playlist playlist = currentPlaylist;

				final String filename = intent.getStringExtra(EXTRA_FILENAME);

				savePlaylist(playlist, filename);

				return;
			}
			else if (ACTION_CANCEL.equals(action))
			{
				return;
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// Runs on the main thread before the intent is queued, so the flags set here reach a job
		// already running on the worker thread; stopSelf then ends the service, and onDestroy
		// cancels again.
		if (intent != null)
		{
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action))
			{
				cancelled = true;
				if(playlistLoader != null)
					playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				if(playlistExpander != null)
					playlistExpander.cancel();
				stopSelf();
			}
		}

		return super.onStartCommand(intent, flags, startId);
	}
}

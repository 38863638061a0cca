/*
 * Shows a radio playlist in a RecyclerView and drives playback through a bound AudioService, with
 * play, pause, stop, previous, next, shuffle and repeat controls. The playlist comes from one of
 * two places. A static list is built directly from resource arrays. An expandable list is loaded
 * or expanded by the Radio231651_PlaylistManager service, whose outcome arrives as local
 * broadcasts. The `playlist` field and `audioService` are the shared state: most methods first
 * check whether the service holds the same playlist (isPlayingThisPlaylist) before touching the UI
 * or sending commands. Per-track context actions cover ringtone setting, sharing, track info,
 * downloads and cache handling. onStart binds the service and registers the receivers, and onStop
 * undoes both.
 */
package net.mivorio.dev260045.app790948;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Acts as click listener for its own control buttons, and as item-click and context-menu listener
 * for the PlaylistAdapter that refreshList creates with `this` for both roles.
 */
public class Radio231651 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
	/**
	 * Ids of the managed dialogs built in onCreateDialog and filled in onPrepareDialog.
	 * DIALOG_GETTING_DETAILS shows a spinner while an info task runs, and DIALOG_TRACK_INFO shows
	 * the gathered fields.
	 */
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_GETTING_DETAILS = 3;
	/**
	 * Request code for the system write-settings screen; onActivityResult matches it to resume a
	 * stored ringtone request.
	 */
	private static final int RESULT_WRITE_SETTINGS_REQUEST = 50;

	private static boolean active = true;

	/**
	 * Static, so it is shared by every instance; isParentReachable asks it about the "material"
	 * theme.
	 */
	private static MivorioActivity.ThemeChecker themeChecker = new MivorioActivity.ThemeChecker();

	/**
	 * -1 means not yet filled; onCreate fills it once, and the share paths pass it to
	 * AppInfo.getAppName for their fallback text.
	 */
	private int accentColor = -1;
	protected LinearLayoutManager layoutManager;
	private MenuItem refreshItem;
	/**
	 * Set when a refresh animation is requested before the options menu exists;
	 * onCreateOptionsMenu replays the animation when it finds this true.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Decides whether onCreateOptionsMenu keeps the refresh item; it is true only for expandable
	 * playlists and is saved across recreation.
	 */
	private boolean needRefreshAction;
	private ServiceTask loader;
	private int toolbarColor;
	/**
	 * A ringtone request waiting on a permission dialog, the system permission prompt or the
	 * write-settings screen; -1 in both fields means none is pending.
	 */
	private int pendingPermissionCode = -1;
	private int pendingTrackIndex = -1;
	/**
	 * Reassigned from PodcastPreferences on every onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	private Toast toast = null;
	/**
	 * Both colours are overwritten by applyToolbarColor; tintedIconColor is derived from iconColor
	 * through the toolbar theme.
	 */
	private int iconColor = -536870913;
	private int tintedIconColor = -536870913;
	/**
	 * serviceBound becomes true in onServiceConnected. serviceBinding marks a bind request in
	 * flight, so onStart does not bind twice. onStop clears both after unbinding.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;
	/**
	 * These flags gate both adding a context-menu entry in onCreateItemContextMenu and acting on
	 * it in onContextItemSelected.
	 */
	private boolean ringtoneAllowed = false;
	private boolean notificationAllowed = false;
	private boolean alarmAllowed = false;
	private boolean shareAllowed = true;
	private boolean shareVisible = true;
	private boolean cacheBound;
	/**
	 * Toggled by the blinkHelper runnable; it decides whether the next tick shows or hides the
	 * time text.
	 */
	private boolean blinkOn = false;
	private CacheSyncTask cacheTask;
	/**
	 * Created during instance construction on the UI thread, so runnables posted to it run on that
	 * thread; showTrackInfo relies on this.
	 */
	private final Handler handler = new Handler();

	/**
	 * Last text passed to setTrackTitle, kept even when the view is missing. It is saved in
	 * instance state and compared against the no_track string when playback stops.
	 */
	private String statusText;
	private AudioService audioService;
	private AudioCacheService cacheService;
	private LocalBroadcastManager broadcastManager;
	/**
	 * This screen's playlist. When the service already holds the same playlist, it is replaced by
	 * the service's instance, so both work on one object.
	 */
	private Playlist playlist;

	private int lastRotation = -1;

	// Track to auto-play when requested by the launching intent
	private int autoPlayTrack = -1;

	/**
	 * On connect, the service is read through the binder and the UI is synced, with the blink
	 * restarted for a paused track. The two playlists are then reconciled: an empty service
	 * playlist is seeded with ours, the same playlist is adopted from the service, and a different
	 * one is left alone. Finally any requested autoplay runs once.
	 */
	private ServiceConnection audioConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName name, IBinder service)
		{
			// get() may yield null, which is why each later use is guarded by an audioService null
			// check.
			audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
			serviceBound = true;
			syncPlaybackState();

			// If this playlist is paused, ensure that the time display starts blinking
			if (audioService != null && isPlayingThisPlaylist())
			{
				if (audioService.getState() == AudioService.PlaybackState.Paused)
				{
					if (blinkHelper != null)
						blinkHelper.start();
				}
			}

			if (playlist != null && audioService != null)
			{
				Playlist servicePlaylist = audioService.getPlaylist();

				// Seeding without autoplay only hands the list over. Playback starts only through
				// a later play command, such as the one playTrack sends.
				if (servicePlaylist == null || servicePlaylist.size() == 0)
				{
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
				}
				else
				{
					// The service has a valid playlist- does it feature the right one?
					if (playlist.isSamePlaylist(servicePlaylist))
					{
						// Replace current playlist view data with the service's playlist
						playlist = servicePlaylist;
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						// The adapter is switched too, so row states are read from the same
						// instance the service updates.
						PlaylistAdapter adapter = (PlaylistAdapter) recycler.getAdapter();
						if (adapter != null)
							adapter.setPlaylist(servicePlaylist);
					}
				}

				// Determine if we need to auto-play a selected track
				if (autoPlayTrack >= 0)
				{
					// Autoplay runs only when the service is stopped, or paused on another
					// playlist, so a paused track of this playlist is not restarted. autoPlayTrack
					// is cleared either way, so the request fires at most once.
					if (audioService.isStopped() || (audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist())))
					{
						playTrack(autoPlayTrack);
					}
					autoPlayTrack = -1;
					pendingAutoPlay = false;
				}
				else if (pendingAutoPlay)
				{
					// With no explicit track requested, a pending autoplay starts from the first
					// track.
					playTrack(0);
					pendingAutoPlay = false;
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name)
		{
			// Only the bound flag is cleared; onStart checks it together with serviceBinding
			// before binding again.
			serviceBound = false;
		}
	};

	/**
	 * On connect, the cache service is pointed at its data file and asked to merge this screen's
	 * own cache file into it. Until then, cacheService is null and the download actions fall back
	 * to starting the service with intents.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName name, IBinder service)
		{
			cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
			cacheBound = true;

			// Ensure that cache is prepared
			cacheService.switchFile("audio_cache.dat");

			// Ensure that any pending caches are added to our database
			cacheService.requestMerge("Radio231651_cache.dat");
		}

		@Override
		public void onServiceDisconnected(ComponentName name)
		{
			cacheBound = false;
			loader = null;
		}
	};

	/**
	 * Builds the share sentence for one item. Example: title T, artist A, no album and year Y give
	 * "T (A, Y)". If the item has a shareable uri U, the text becomes "T (A, Y) U". An empty title
	 * falls back to the bare uri, and a null item gives an empty text. The result is wrapped in
	 * the listening_to string either way.
	 */
	private String describeItem(AudioItem item)
	{
		String shareText = "";

		if (item != null)
		{
			String title = item.title;

			if (title != null && title.length() > 0)
			{
				String artist = item.artist;
				String albumTitle = item.album;
				String year = item.year;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbumTitle = albumTitle != null && albumTitle.length() > 0;
				boolean hasYear = year != null && year.length() > 0;

				// The parenthesised part is added only when at least one metadata field is
				// non-empty; commas separate fields only after the first one present.
				if (hasArtist || hasAlbumTitle || hasYear)
				{
					String metadata = title + " (";
					if (hasArtist)
					{
						metadata += artist;
						if (hasAlbumTitle)
							metadata += ", " + albumTitle;
						if (hasYear)
							metadata += ", " + year;
					}
					else if (hasAlbumTitle)
					{
						metadata += albumTitle;
						if (hasYear)
							metadata += ", " + year;
					}
					else if (hasYear)
						metadata += year;

					title = metadata + ")";
				}

				// Add in the URL if this track carries one
				if (item.hasShareableUri())
					shareText = (title.length() > 0 ? title + " " : title) + item.uri;
				else
					shareText = title;
			}
			else if (item.uri != null && item.uri.length() > 0)
				shareText = item.uri;
		}

		return getString(R.string.listening_to, shareText);
	}

	/**
	 * Stores the request, then checks WRITE_EXTERNAL_STORAGE. If the permission is missing, either
	 * a rationale dialog or the system prompt follows, and the answer comes back through
	 * onRequestPermissionsResult with the same code. If it is granted, the ringtone is set at once
	 * and the pending request is cleared.
	 */
	private void handlePermissionAndSet(int ringtoneTpe, int pendingTrackIndex)
	{
		this.pendingPermissionCode = ringtoneTpe;
		this.pendingTrackIndex = pendingTrackIndex;

		int permissionCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);

		if (permissionCheck != PackageManager.PERMISSION_GRANTED)
		{
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
				showPermissionDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						switch (which)
						{
						case DialogInterface.BUTTON_NEGATIVE:
						{
							// Clear permission request
							Radio231651.this.pendingPermissionCode = -1;
							Radio231651.this.pendingTrackIndex = -1;
							break;
						}
						case DialogInterface.BUTTON_POSITIVE:
						{
							// The request code is the stored ringtone code 1, 2 or 3, so
							// onRequestPermissionsResult can tell which sound type to set.
							ActivityCompat.requestPermissions(Radio231651.this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, Radio231651.this.pendingPermissionCode);
							break;
						}
						default:
						{
							// Clear permission request
							Radio231651.this.pendingPermissionCode = -1;
							Radio231651.this.pendingTrackIndex = -1;
							break;
						}
						}
					}
				}, new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						// Clear permission request
						Radio231651.this.pendingPermissionCode = -1;
						Radio231651.this.pendingTrackIndex = -1;
					}
				});
			else
				ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, ringtoneTpe);
		}
		else
		{
			// Maps request codes to RingtoneManager types: 1 to TYPE_RINGTONE (1), 2 to
			// TYPE_NOTIFICATION (2) and 3 to TYPE_ALARM (4). Any other code sets nothing.
			switch (ringtoneTpe)
			{
			case 1:
				setAsRingtone(pendingTrackIndex, 1);
				break;
			case 2:
				setAsRingtone(pendingTrackIndex, 2);
				break;
			case 3:
				setAsRingtone(pendingTrackIndex, 4);
				break;
			}
			// Clearing here keeps onActivityResult from replaying a request that has already been
			// handled.
			this.pendingPermissionCode = -1;
			this.pendingTrackIndex = -1;
		}
	}

	/**
	 * Starts the manager's LOAD action for this screen's playlist file, passing the age limit in
	 * milliseconds. The outcome arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED in
	 * PlaylistManagerReceiver.
	 */
	private void loadPlaylist(long maxAgePlaylistLoad)
	{
		Intent loadIntent = new Intent("net.mivorio.dev260045.app790948.Radio231651.PlaylistManager.action.LOAD", null, this, Radio231651_PlaylistManager.class);
		loadIntent.putExtra("net.mivorio.dev260045.app790948.PlaylistManager.extra.FILENAME", "Radio231651_playlist.json");
		loadIntent.putExtra("net.mivorio.dev260045.app790948.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgePlaylistLoad);

		startService(loadIntent);
	}

	/**
	 * One listener serves both buttons and tells them apart by `which`; the cancel listener covers
	 * back presses and outside taps, which reach neither button.
	 */
	private void showPermissionDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener)
	{
		new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
	}

	/**
	 * Ends a track-info fetch by clearing pendingItem and infoTask, so cancelling or saving state
	 * no longer sees a running fetch. Then it posts the UI work to the handler: removing the
	 * spinner, filling the trackInfo fields and showing DIALOG_TRACK_INFO, where onPrepareDialog
	 * renders them.
	 */
	void showTrackInfo(final AudioItem item, final TrackInfo2 ti)
	{
		this.pendingItem = null;
		this.infoTask = null;

		if (handler != null)
		{
			handler.post(new Runnable()
			{
				@Override
				public void run()
				{
					removeDialog(DIALOG_GETTING_DETAILS);
					String shoutcast = "";

					// The second check compares by reference against what TrackInfo2.empty()
					// returns, so that value takes the no-details path.
					if (ti != null && ti != TrackInfo2.empty())
					{
						String nl = System.getProperty("line.separator");
						String title = ti.getSongTitle();

						// Example: item title "Station" and song title "Song" give "Station", a
						// blank line, then "Song". An empty song title leaves just the item title.
						trackInfoTitle = title.length() > 0 ? item.title + nl + nl + title : item.title;

						// A non-zero status selects the online text. The remaining lines format
						// listener counts and bitrate into one block, joined by the platform line
						// separator.
						String status = getString(ti.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
						String currentListeners = getString(R.string.metadata_current_listeners, ti.currentListeners, ti.uniqueListeners);
						String peakListeners = getString(R.string.metadata_peak_listeners, ti.peakListeners);
						String maxListeners = getString(R.string.metadata_max_listeners, ti.maxListeners);
						String bitrate = getString(R.string.metadata_bitrate, ti.bitrate);

						shoutcast = status + nl + currentListeners + nl + peakListeners + nl + maxListeners + nl + bitrate;
					}
					else
						trackInfoTitle = item.title;

					trackInfoShoutcast = shoutcast;
					// Cleared so values from an earlier dialog are not shown; onPrepareDialog
					// hides each section whose text is empty.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;

					// New info always opens scrolled to the top; only a restored dialog uses a
					// saved offset.
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);

					hasNewHtml(item.uri);
				}
			});
		}
	}

	/**
	 * Applies the mode to both the local and the service playlist, which may be the same object.
	 * It persists the mode under PLAYLIST_MODE, and commit() writes synchronously. A null or empty
	 * message shows no toast.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String message)
	{
		if (playlist != null)
			playlist.shuffleMode = mode;

		Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
		if (servicePlaylist != null)
			servicePlaylist.shuffleMode = mode;

		SharedPreferences prefs = getSettingsPrefs();
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}

		if (message != null && message.length() > 0)
			showToast(message);
	}

	/**
	 * Goes through the service's setter rather than its playlist field, then updates the local
	 * playlist and persists REPEAT_MODE the same way as setShuffleMode.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String message)
	{
		if (audioService != null)
			audioService.setRepeatMode(mode);

		if (playlist != null)
			playlist.repeatMode = mode;

		SharedPreferences prefs = getSettingsPrefs();
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}

		if (message != null && message.length() > 0)
			showToast(message);
	}

	/**
	 * Hands a newly loaded playlist to the service while keeping its place. If the service holds a
	 * different playlist from ours, the new one is installed only when it is the same logical
	 * playlist as the service's, and the service's current track is carried over. Otherwise the
	 * method returns without touching the service.
	 */
	private void syncPlaylist(Playlist newPlaylist)
	{
		if (audioService != null && newPlaylist != null)
		{
			Playlist servicePlaylist = audioService.getPlaylist();

			if (servicePlaylist != null)
			{
				Playlist.ensureInitialized();

				if (!servicePlaylist.matches(playlist))
				{
					if (!servicePlaylist.isSamePlaylist(newPlaylist))
						return;

					// Carry the service's current track over to the new playlist
					int index = servicePlaylist.getCurrentIndex();
					// When the service's index is -1 or does not point at the item it is playing,
					// the playing item is looked up in the new list, first by indexOf and then by
					// uri. Example: the playing item sat at 3 in the old list and is at 5 in the
					// new one, so 5 is used.
					if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem()))
					{
						AudioItem current = audioService.getCurrentItem();
						if (current != null)
						{
							index = newPlaylist.indexOf(current);
							if (index == -1)
								index = newPlaylist.indexOfUri(current.uri);
						}
						else
							index = -1;
					}

					// An index of -1 or out of range leaves the new playlist's own current index
					// untouched.
					if (newPlaylist.isValidIndex(index))
						newPlaylist.setCurrentIndex(index);
				}

				// The new list takes the service's playback state so rows render as playing or
				// paused straight away.
				newPlaylist.playbackState = audioService.getState();
			}

			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 3;
		}
	}

	/**
	 * Track-info dialog contents, kept in fields so onSaveInstanceState can store them and
	 * onPrepareDialog can redraw them after recreation.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	boolean showingTrackInfo;
	/**
	 * The item whose details are being fetched. A non-null value makes onPrepareDialog start a
	 * task, and it is saved so the fetch can resume after recreation.
	 */
	AudioItem pendingItem;
	/**
	 * The running info task, kept so cancelling the spinner or onDestroy can cancel it.
	 */
	TrackInfoTask infoTask;
	/**
	 * Declared volatile so writes are visible across threads; hasNewHtml compares item uris with
	 * it, and it is saved in instance state.
	 */
	volatile String lastBadHtml;
	private boolean playlistExpandable;
	private boolean pendingAutoPlay;
	/**
	 * Set when a configuration-change instance is retained and cleared again in onPause.
	 */
	private boolean retainingInstance;

	/**
	 * Registered in onStart for the ringtone service's RINGTONE_SET and ERROR actions; neither
	 * branch does any work.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			final String action = intent.getAction();

			// Nothing to do for these broadcasts
			if ("net.mivorio.dev260045.app790948.SetRingtoneService.RINGTONE_SET".equals(action))
			{
			}
			else if ("net.mivorio.dev260045.app790948.SetRingtoneService.ERROR".equals(action))
			{
			}
		}
	}

	/**
	 * Applies the manager's results. A loaded or expanded playlist replaces the local one, gets
	 * this screen's repeat and shuffle modes, is synced to the service and redrawn. A failed load
	 * falls back to expansion, and an expansion error stops the refresh animation.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			final String action = intent.getAction();
			boolean sync;

			if ("net.mivorio.dev260045.app790948.Radio231651.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// Computed before `playlist` is replaced: true when the service has no playlist or
				// holds the same playlist as the old local one.
				sync = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));

				Playlist.RepeatMode lastRepeat = Playlist.RepeatMode.OFF; // Defaulted to radio playlists
				// Read while the old playlist is still set, so the shuffle mode survives the
				// reload; without a playlist it comes from the service or defaults to SEQUENTIAL.
				Playlist.ShuffleMode lastShuffle = getPlaylistOrder();

				Playlist newLoadedPlaylist = Radio231651_PlaylistManager.getCurrentPlaylist();

				if (newLoadedPlaylist != null)
				{
					playlist = newLoadedPlaylist;
					playlist.repeatMode = lastRepeat;
					playlist.shuffleMode = lastShuffle;

					// The order matters: syncPlaylist moves the service's position into the new
					// list, refreshList rebinds the rows, and savePlaylist publishes the result to
					// the manager.
					syncPlaylist(playlist);

					refreshList();

					// Save the loaded playlist
					savePlaylist();

					if (sync)
					{
						// Set again even when syncPlaylist returned early, so a service that
						// showed this playlist ends up with the new instance.
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}

					syncPlaybackState();

					// If this playlist is paused, ensure that the time display starts blinking
					if (audioService != null && isPlayingThisPlaylist())
					{
						if (audioService.getState() == AudioService.PlaybackState.Paused)
						{
							if (blinkHelper != null)
								blinkHelper.start();
						}
					}
				}
			}
			else if ("net.mivorio.dev260045.app790948.Radio231651.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				// A playlist that could not be loaded is rebuilt by expansion, and its result
				// returns as PLAYLIST_EXPANDED.
				expandPlaylist();
			}
			else if ("net.mivorio.dev260045.app790948.Radio231651.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				// Same handover as the loaded case, but nothing is saved here, because
				// expandPlaylist already asks the manager to save after expanding.
				sync = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));

				Playlist.RepeatMode lastRepeat = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode lastShuffle = getPlaylistOrder();

				Playlist newExpandedPlaylist = Radio231651_PlaylistManager.getCurrentPlaylist();

				if (newExpandedPlaylist != null)
				{
					playlist = newExpandedPlaylist;
					playlist.repeatMode = lastRepeat;
					playlist.shuffleMode = lastShuffle;

					syncPlaylist(playlist);

					refreshList();

					if (sync)
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}

				// Runs whether or not a playlist was produced, so the spinner never outlives the
				// expansion.
				stopRefreshAnimation();
			}
			else if (!"net.mivorio.dev260045.app790948.Radio231651.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
					&& "net.mivorio.dev260045.app790948.Radio231651.PlaylistManager.broadcast.ERROR".equals(action))
			{
				final String statusName = intent.getStringExtra("net.mivorio.dev260045.app790948.PlaylistManager.extra.STATUS");
				if (statusName != null)
				{
					// valueOf throws IllegalArgumentException for a name that is not a
					// PlaylistStatus constant; only ERROR_EXPANDING has a visible effect.
					PlaylistStatus status = PlaylistStatus.valueOf(statusName);
					switch (status)
					{
					case ERROR_EXPANDING:
						stopRefreshAnimation();
						break;
					case ERROR_LOADING:
						break;
					case ERROR_SAVING:
						break;
					}
				}
			}
		}
	}

	/**
	 * Mirrors AudioService broadcasts into the controls, but only while the service plays this
	 * playlist. State changes drive the buttons, blink and progress. Position changes update the
	 * time, new now-playing text updates the title, and errors replace the title.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			final String action = intent.getAction();

			if (!isPlayingThisPlaylist())
				return;

			if ("net.mivorio.dev260045.app790948.broadcast.STATE_CHANGED".equals(action))
			{
				// The STATE extra must hold a PlaybackState name; valueOf throws for a missing or
				// unknown one.
				AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(intent.getStringExtra("net.mivorio.dev260045.app790948.extra.STATE"));
				intent.getIntExtra("net.mivorio.dev260045.app790948.extra.PLAYER_TYPE", 0);

				switch (state)
				{
				// While preparing, the display is reset to 0:00 and the pause button shows,
				// because updatePlayPauseButtons(true) treats preparing as playing.
				case Preparing:
					if (audioService != null)
						setTrackTitle(audioService.getNowPlayingText());

					updatePlayPauseButtons(true);

					if (blinkHelper != null && timeCurrentView != null)
					{
						blinkHelper.stop();
						timeCurrentView.setVisibility(View.VISIBLE);
					}

					if (progressBar != null)
						progressBar.setProgress(0);

					setTimeText("0:00");

					break;

				case Playing:
					syncPlaybackState();

					updatePlayPauseButtons(true);

					if (blinkHelper != null && timeCurrentView != null)
					{
						blinkHelper.stop();
						timeCurrentView.setVisibility(View.VISIBLE);
					}

					break;
				// Pausing starts the blinker, which flashes the time text until a Preparing,
				// Playing or Stopped broadcast stops it.
				case Paused:
					updatePlayPauseButtons(false);

					if (blinkHelper != null)
						blinkHelper.start();

					break;
				case Stopped:
					// The seek bar is looked up again because onStop drops the cached reference.
					if (progressBar == null)
						progressBar = (SeekBar) findViewById(R.id.seekbar);

					if (progressBar != null)
						progressBar.setProgress(0);

					setTimeText("0:00");
					updatePlayPauseButtons(false);

					if (blinkHelper != null && timeCurrentView != null)
					{
						blinkHelper.stop();
						timeCurrentView.setVisibility(View.VISIBLE);
					}

					// Only an error text remains displayed
					if (statusText != null && !statusText.equals(getString(R.string.no_track)))
						setTrackTitle("");

					break;
				}

				// Every row is rebound so per-row playing, paused or stopped indicators follow the
				// new state.
				RecyclerView.Adapter adapter = recycler.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
			else if ("net.mivorio.dev260045.app790948.broadcast.POSITION_CHANGED".equals(action))
			{
				// The position goes to the seek bar only when one exists, but the time text is
				// updated in both branches.
				if (progressBar != null)
				{
					int position = intent.getIntExtra("net.mivorio.dev260045.app790948.extra.SEEK_POSITION", 0);
					progressBar.setProgress(position);
					setTimeText(TimeFormatter.format(position));
				}
				else
				{
					int position = intent.getIntExtra("net.mivorio.dev260045.app790948.extra.SEEK_POSITION", 0);
					setTimeText(TimeFormatter.format(position));
				}
			}
			else if ("net.mivorio.dev260045.app790948.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				String text = intent.getStringExtra("net.mivorio.dev260045.app790948.extra.NOW_PLAYING_TEXT");
				// Empty text becomes no_track. While stopped, a title that is not no_track is
				// blanked, which matches what the Stopped branch leaves on screen.
				if (text == null || text.length() == 0)
					text = getString(R.string.no_track);
				else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
						&& statusText != null && !statusText.equals(getString(R.string.no_track)))
					text = "";

				setTrackTitle(text);
			}
			else if (!"net.mivorio.dev260045.app790948.broadcast.TRACK_CHANGED".equals(action)
					&& "net.mivorio.dev260045.app790948.broadcast.ERROR".equals(action))
			{
				String message = intent.getStringExtra("net.mivorio.dev260045.app790948.extra.ERROR_MESSAGE");
				if (message != null)
					setTrackTitle(message);
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
		}
	}

	/**
	 * Static and given the activity explicitly so the background task can call it. It needs a
	 * bound cache service and a non-empty path, and it checks the file at the location the cache
	 * service gives for that uri.
	 */
	private static boolean isFileCached(Radio231651 activity, String path)
	{
		return activity.cacheService != null && path != null && path.length() > 0 && new File(activity.cacheService.getFilePath(path)).exists();
	}

	/** Syncs the cache states of the playlist items and refreshes the list when any changed */
	final class CacheSyncTask extends AsyncTask<Radio231651, Boolean, Boolean>
	{
		/**
		 * Must be set before execute; doInBackground reads this field rather than its varargs
		 * argument.
		 */
		Radio231651 activity;

		@Override
		final protected void onCancelled()
		{
		}

		@Override
		final protected void onPostExecute(Boolean changed)
		{
			if (!isCancelled() && changed)
			{
				if (activity.recycler != null)
				{
					RecyclerView.Adapter adapter = activity.recycler.getAdapter();
					if (adapter != null)
					{
						adapter.notifyDataSetChanged();
					}
				}
			}
		}

		@Override
		final protected Boolean doInBackground(Radio231651... activities)
		{
			Playlist playlist = activity.playlist;
			boolean changed = false;

			if (playlist != null && activity.cacheService != null)
			{
				// Read once per run, so every item in the pass is judged against the same storage
				// and download conditions.
				final boolean storageReady = NetworkUtils.isStorageAvailable();
				final boolean onWifi = NetworkUtils.isDownloadAllowed();

				if (activity.audioService != null)
				{
					// The current item counts only when the service holds this playlist; otherwise
					// AudioItem.empty() is used as the comparison item.
					boolean syncToService = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					AudioItem currentItem = syncToService ? activity.audioService.getCurrentItem() : AudioItem.empty();

					int trackCount = activity.playlist.size();

					for (int position = 0; position < trackCount; position++)
					{
						if (isCancelled())
							break;
						AudioItem item = activity.playlist.getItem(position);
						if (item != null)
						{
							String uri = item.uri;
							boolean isCurrentItem = item.isSameAs(currentItem);

							if (activity.cacheService.hasItem(uri))
							{
								CacheItem cached = activity.cacheService.getItem(uri);
								// A saved item loses its saved flag when storage is unavailable or
								// its file is gone.
								if (cached.saved)
								{
									// Item has been saved as a ringtone
									if (!(storageReady && isFileCached(activity, uri)))
									{
										// But the saved file no longer exists- reset
										activity.cacheService.setItemSaved(uri, false);
										changed = true;
									}
								}
								else if (cached.state == CacheItem.CacheState.DOWNLOADED)
								{
									if (storageReady && isFileCached(activity, uri))
									{
										// Update so that it shows as being saved
										activity.cacheService.setItemSaved(uri, true);
									}
									else
									{
										// File no longer exists- clear
										activity.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
									}
									changed = true;
								}

								CacheItem.CacheState state = cached.state;

								// Queued downloads start only when downloads are allowed, never for live streams.
								if (onWifi && state == CacheItem.CacheState.QUEUED)
								{
									// Start queued downloads
									if (item.isDownloadable() && !item.type.isLiveStream())
										activity.cacheService.download(item.uri);
								}
								else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!syncToService || !isCurrentItem))
								{
									// Every item except the currently playing one is set to a stopped state
									activity.cacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}

							// If we're reflecting the service's playlist, set the state of the currently playing track
							if (syncToService && isCurrentItem)
							{
								// The current item gets STREAMING, PLAYING or PAUSED from the
								// service. When the service is in none of those states, `continue`
								// skips the change flag.
								if (activity.audioService.isPlaying())
								{
									if (activity.audioService.isStreaming())
										activity.cacheService.setItemStatus(uri, CacheItem.CacheState.STREAMING);
									else
										activity.cacheService.setItemStatus(uri, CacheItem.CacheState.PLAYING);
								}
								else if (activity.audioService.isPaused())
									activity.cacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
								else
									continue;

								changed = true;
							}
						}
					}
				}
				else
				{
					int trackCount = activity.playlist.size();

					for (int position = 0; position < trackCount; position++)
					{
						if (isCancelled())
							break;
						AudioItem item = activity.playlist.getItem(position);
						if (item != null)
						{
							String uri = item.uri;

							if (activity.cacheService.hasItem(uri))
							{
								CacheItem cached = activity.cacheService.getItem(uri);
								if (cached.saved)
								{
									// Item has been saved as a ringtone
									if (!(storageReady && isFileCached(activity, uri)))
									{
										// But the saved file no longer exists- reset
										activity.cacheService.setItemSaved(uri, false);
										changed = true;
									}
								}
								else if (cached.state == CacheItem.CacheState.DOWNLOADED)
								{
									if (storageReady && isFileCached(activity, uri))
									{
										// Update so that it shows as being saved
										activity.cacheService.setItemSaved(uri, true);
									}
									else
									{
										// File no longer exists- clear
										activity.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
									}
									changed = true;
								}
							}
						}
					}
				}
			}

			return Boolean.valueOf(changed);
		}
	}

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Radio";
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Radio231651_activity_title);
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	/**
	 * Asks the shared ThemeChecker whether the parent screen can be reached under the "material"
	 * theme.
	 */
	@Override
	protected boolean isParentReachable()
	{
		return themeChecker.isReachable(this, "material");
	}

	@Override
	protected void onUserLeaveHint()
	{
	}

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}

	/**
	 * Exactly one of play and pause is visible. Pause shows only when `playing` is true and the
	 * service holds this playlist. Example: a service playing another playlist leaves play visible
	 * even if `playing` is true.
	 */
	private void updatePlayPauseButtons(boolean playing)
	{
		boolean visible = playing && isPlayingThisPlaylist();

		if (playButton == null)
			playButton = (ImageButton) findViewById(R.id.play);

		if (playButton != null)
		{
			if (visible)
				playButton.setVisibility(View.GONE);
			else
				playButton.setVisibility(View.VISIBLE);
		}

		if (pauseButton == null)
			pauseButton = (ImageButton) findViewById(R.id.pause);

		if (pauseButton != null)
		{
			if (visible)
				pauseButton.setVisibility(View.VISIBLE);
			else
				pauseButton.setVisibility(View.GONE);
		}
	}

	/**
	 * False for a null url and for the url last recorded in lastBadHtml; onPrepareDialog uses it
	 * to decide whether to fetch stream metadata.
	 */
	private boolean hasNewHtml(String url)
	{
		return url != null && !url.equals(lastBadHtml);
	}

	/**
	 * One Toast, created lazily with empty text, is reused for every message; null or empty text
	 * shows nothing.
	 */
	private void showToast(String text)
	{
		if (text != null && text.length() > 0)
		{
			if (toast == null)
			{
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null)
			{
				toast.setText(text);
				toast.show();
			}
		}
	}

	/**
	 * Stores the request and explains why the system write-settings screen is needed. The positive
	 * button opens that screen for this package, with the result handled in onActivityResult. The
	 * negative button, other buttons and cancel all drop the request.
	 */
	private void handleWriteSettingsPermission(int ringtoneType, int pendingTrackIndex)
	{
		this.pendingPermissionCode = ringtoneType;
		this.pendingTrackIndex = pendingTrackIndex;

		showPermissionDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				switch (which)
				{
				case DialogInterface.BUTTON_NEGATIVE:
				{
					// Clear permission request
					Radio231651.this.pendingPermissionCode = -1;
					Radio231651.this.pendingTrackIndex = -1;
					break;
				}
				case DialogInterface.BUTTON_POSITIVE:
				{
					final Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
					// The package: uri scopes the system settings screen to a single app.
					intent.setData(Uri.parse("package:net.mivorio.dev260045.app790948"));
					startActivityForResult(intent, RESULT_WRITE_SETTINGS_REQUEST);
					break;
				}
				default:
				{
					// Clear permission request
					Radio231651.this.pendingPermissionCode = -1;
					Radio231651.this.pendingTrackIndex = -1;
					break;
				}
				}
			}
		}, new DialogInterface.OnCancelListener()
		{
			@Override
			public void onCancel(DialogInterface dialog)
			{
				// Clear permission request
				Radio231651.this.pendingPermissionCode = -1;
				Radio231651.this.pendingTrackIndex = -1;
			}
		});
	}

	/**
	 * Below API 23 (M) the write-settings check does not apply, so writing is assumed allowed;
	 * from M on, Settings.System.canWrite decides.
	 */
	private boolean canWriteSettings()
	{
		boolean writable = true;

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
			writable = Settings.System.canWrite(this);

		return writable;
	}

	/**
	 * The time view is found lazily, and the call does nothing when the layout lacks it.
	 */
	private void setTimeText(String text)
	{
		if (timeCurrentView == null)
			timeCurrentView = (TextView) findViewById(R.id.time_current);
		if (timeCurrentView != null)
			timeCurrentView.setText(text);
	}

	/**
	 * Views are cached lazily by the setters. onStop drops trackTitleView and progressBar, so they
	 * are looked up again on next use.
	 */
	private SeekBar progressBar;
	private TextView timeCurrentView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;
	private View trackInfoView;
	private PlaylistManagerReceiver playlistReceiver;
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;

	/**
	 * -1 means the icon colour is taken from the toolbar theme's text colour. If no theme is
	 * found, iconColor keeps its previous value. The untinted iconColor is applied to the play,
	 * pause and stop icons and to the title and time text; tintedIconColor is only stored.
	 */
	private void applyToolbarColor(int toolbarColor)
	{
		if (toolbarColor == -1)
		{
			int styleId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);

			if (styleId != 0)
			{
				toolbarColor = ThemeUtils.getTextColor(ThemeUtils.obtainTheme(this, styleId));
				iconColor = toolbarColor;
			}
		}
		else
		{
			iconColor = toolbarColor;
		}

		tintedIconColor = iconColor;

		int styleId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
		if (styleId != 0)
		{
			tintedIconColor = ThemeUtils.getTintColor(ThemeUtils.obtainTheme(this, styleId), iconColor);
		}

		ImageView view = (ImageView) findViewById(R.id.play);
		if (view != null)
		{
			view.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
		}

		view = (ImageView) findViewById(R.id.pause);
		if (view != null)
		{
			view.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
		}

		TextView textView = (TextView) findViewById(R.id.track_title);
		if (textView != null)
		{
			textView.setTextColor(iconColor);
		}

		textView = (TextView) findViewById(R.id.time_current);
		if (textView != null)
		{
			textView.setTextColor(iconColor);
		}

		view = (ImageView) findViewById(R.id.stop);
		if (view != null)
		{
			view.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Checks, in order, mounted external storage, a playlist, a valid index, a non-live track, and
	 * telephony for TYPE_RINGTONE. It then hands the item, folder and type to SetRingtoneService.
	 * Each failed check shows its own long toast instead.
	 */
	private void setAsRingtone(int trackIndex, int ringtoneType)
	{
		// Checks if external storage is available for read and write
		String state = Environment.getExternalStorageState();

		if (Environment.MEDIA_MOUNTED.equals(state))
		{
			if (playlist != null)
			{
				AudioItem item = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;

				if (item != null)
				{
					if (item.type.isLiveStream())
					{
						// getRingtoneTypeName throws for types other than 1, 2 and 4, so callers
						// must pass RingtoneManager constants.
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
					}
					else if (hasTelephony() || ringtoneType != RingtoneManager.TYPE_RINGTONE)
					{
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("net.mivorio.dev260045.app790948.SetRingtoneService.AUDIO_ITEM", item);
						intent.putExtra("net.mivorio.dev260045.app790948.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						intent.putExtra("net.mivorio.dev260045.app790948.SetRingtoneService.RINGTONE_TYPE", ringtoneType);

						startService(intent);
					}
					else
					{
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					}
				}
				else
				{
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			}
			else
			{
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else
		{
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * statusText is recorded even when the view is missing, so the text survives into saved state.
	 */
	private void setTrackTitle(String text)
	{
		statusText = text;
		if (trackTitleView == null)
			trackTitleView = (TextView) findViewById(R.id.track_title);
		if (trackTitleView != null)
			trackTitleView.setText(text);
	}

	/**
	 * Maps the three RingtoneManager types to display names; any other value throws
	 * IllegalArgumentException.
	 */
	private String getRingtoneTypeName(int ringtoneType)
	{
		int resId = 0;

		switch (ringtoneType)
		{
		case RingtoneManager.TYPE_RINGTONE:
			resId = R.string.ringtone;
			break;
		case RingtoneManager.TYPE_NOTIFICATION:
			resId = R.string.notification_sound;
			break;
		case RingtoneManager.TYPE_ALARM:
			resId = R.string.alarm_sound;
			break;
		default:
			throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}

		return getString(resId);
	}

	/**
	 * Marks the track current locally, takes the item from the adapter, and sends PLAY with the
	 * index to the service after giving it this playlist. Without a bound service, only the local
	 * index changes.
	 */
	private void playTrack(int trackIndex)
	{
		if (this.playlist != null)
			this.playlist.setCurrentIndex(trackIndex);

		final PlaylistAdapter adapter = (PlaylistAdapter) recycler.getAdapter();
		final AudioItem item = adapter != null ? (AudioItem) adapter.getItem(trackIndex) : null;

		if (item != null)
		{
			if (audioService != null)
			{
				audioService.setPlaylist(playlist);
				audioService.playerType = 3;
				audioService.setAutoPlay(false);

				final Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				playIntent.putExtra("net.mivorio.dev260045.app790948.extra.TRACK_INDEX", trackIndex);

				startService(playIntent);

				// Dropping the cached title view makes the next syncPlaybackState set the title
				// again, because it only sets the title when this field is null.
				trackTitleView = null;

				if (!serviceBound)
				{
					serviceBinding = true;
					// Binding with the play intent makes onServiceConnected run a sync once the
					// connection arrives.
					bindService(playIntent, audioConnection, Context.BIND_AUTO_CREATE);
				}
				else
				{
					syncPlaybackState();
				}
			}
		}
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	/**
	 * The menu item id is the track index and the group id is the action. onCreateItemContextMenu
	 * adds groups 1, 2, 3, 4 and 6, and the other groups are handled here as well. An id of -1, or
	 * an unknown group, goes to the base class.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		int trackIndex = item.getItemId();

		if (trackIndex == -1)
			return super.onContextItemSelected(item);

		Intent shareIntent = null;

		final int group = item.getGroupId();

		switch (group)
		{
		case 1:
			if (ringtoneAllowed)
			{
				// Write-settings access is obtained first; handlePermissionAndSet then checks
				// storage access before setting the sound.
				if (canWriteSettings())
					handlePermissionAndSet(1, trackIndex);
				else
					handleWriteSettingsPermission(1, trackIndex);
			}
			return true;
		case 2:
			if (notificationAllowed)
			{
				if (canWriteSettings())
					handlePermissionAndSet(2, trackIndex);
				else
					handleWriteSettingsPermission(2, trackIndex);
			}
			return true;
		case 3:
			if (alarmAllowed)
			{
				if (canWriteSettings())
					handlePermissionAndSet(3, trackIndex);
				else
					handleWriteSettingsPermission(3, trackIndex);
			}
			return true;
		case 4:
			if (shareAllowed)
			{
				if (playlist != null)
				{
					AudioItem selectedItem = playlist.getItem(trackIndex);

					if (selectedItem != null)
					{
						String itemToString = describeItem(selectedItem);
						if (itemToString.length() == 0)
							itemToString = getString(R.string.listening_to, AppInfo.getAppName(this, accentColor));

						shareIntent = new Intent(android.content.Intent.ACTION_SEND);
						shareIntent.setType("text/plain");
						shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, itemToString);
					}
					else
					{
						Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
					}
				}
				else
				{
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}

				if (shareIntent != null)
					startActivity(shareIntent);
			}
			return true;
		case 6:
			// Track info
			if (playlist != null)
			{
				AudioItem selectedItem = playlist.getItem(trackIndex);
				if (selectedItem != null)
				{
					selectedItem.type.isLiveStream();
					// Only records the item and shows the spinner; onPrepareDialog for
					// DIALOG_GETTING_DETAILS starts the actual fetch.
					this.pendingItem = selectedItem;
					showDialog(DIALOG_GETTING_DETAILS);
				}
			}
			return true;
		case 11:
			// Download the track and play it when done
			if (playlist != null)
			{
				AudioItem selectedItem = playlist.getItem(trackIndex);
				if (selectedItem != null && selectedItem.isDownloadable() && !selectedItem.type.isLiveStream())
				{
					// A fresh request code keeps this PendingIntent distinct from others created
					// for AudioService with different extras. The play intent also carries a
					// PendingIntent that loads this screen's playlist file.
					int requestCode = RequestCodes.next();
					Playlist currentPlaylist = this.playlist;
					String title = selectedItem.title;

					Intent playIntent = new Intent("net.mivorio.dev260045.app790948.audio.action.PLAY", null, this, AudioService.class);
					playIntent.putExtra("net.mivorio.dev260045.app790948.extra.TRACK_INDEX", trackIndex);
					playIntent.putExtra("net.mivorio.dev260045.app790948.extra.PLAYER_TYPE", 3);
					if (currentPlaylist != null)
						playIntent.putExtra("net.mivorio.dev260045.app790948.extra.PLAYLIST_ID", currentPlaylist.id);
					playIntent.putExtra("net.mivorio.dev260045.app790948.extra.PLAYLIST_MANAGER_PREFIX", Radio231651_PlaylistManager.getActionPrefix());
					if (title != null && !title.isEmpty())
						playIntent.putExtra("net.mivorio.dev260045.app790948.extra.TITLE", title);

					Intent loadIntent = Radio231651_PlaylistManager.createLoadIntent(this, "Radio231651_playlist.json");
					playIntent.putExtra("net.mivorio.dev260045.app790948.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));

					PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
					if (autoplayIntent != null)
					{
						// A bound cache service is called directly; otherwise a DOWNLOAD intent
						// with the autoplay extras starts the service.
						if (cacheService != null)
							cacheService.queueDownload(selectedItem.uri, false, true, autoplayIntent);
						else
						{
							Intent cacheIntent = new Intent("net.mivorio.dev260045.app790948.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							cacheIntent.putExtra("net.mivorio.dev260045.app790948.extra.FROM_URI", selectedItem.uri);
							cacheIntent.putExtra("net.mivorio.dev260045.app790948.extra.AUTOPLAY", true);
							cacheIntent.putExtra("net.mivorio.dev260045.app790948.extra.AUTOPLAY_INTENT", autoplayIntent);

							startService(cacheIntent);
						}

						getEventName();
						getActivityTitleForAnalytics();
						return true;
					}

					// Reached only when PendingIntent.getService returned null.
					Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
					return true;
				}
			}
			return true;
		case 12:
			// Download only
			if (playlist != null)
			{
				AudioItem selectedItem = playlist.getItem(trackIndex);
				if (selectedItem != null && selectedItem.isDownloadable() && !selectedItem.type.isLiveStream())
				{
					// Downloads without autoplay, through the bound service or a DOWNLOAD intent
					// with AUTOPLAY false; live streams and non-downloadable items are skipped.
					if (cacheService != null)
						cacheService.download(selectedItem.uri);
					else
					{
						Intent cacheIntent = new Intent("net.mivorio.dev260045.app790948.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
						cacheIntent.putExtra("net.mivorio.dev260045.app790948.extra.FROM_URI", selectedItem.uri);
						cacheIntent.putExtra("net.mivorio.dev260045.app790948.extra.AUTOPLAY", false);

						startService(cacheIntent);
					}
				}
			}
			return true;
		case 13:
			// Cancel download
			if (playlist != null && cacheService != null)
			{
				AudioItem selectedItem = playlist.getItem(trackIndex);
				if (selectedItem != null)
					cacheService.cancelDownload(selectedItem.uri);
			}
			return true;
		case 14:
		case 15:
			playTrack(trackIndex);
			getEventName();
			getActivityTitleForAnalytics();
			return true;
		case 16:
			if (audioService != null && playlist != null)
			{
				// Only pause when this playlist's track is the one playing
				if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex))
				{
					audioService.playerType = 3;
					audioService.setAutoPlay(false);

					Intent playIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(playIntent);
				}
			}
			return true;
		case 17:
			if (audioService != null && playlist != null)
			{
				// Only stop when this playlist's track is the one playing
				if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex))
				{
					audioService.playerType = 3;
					audioService.setAutoPlay(false);

					Intent playIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(playIntent);
				}
			}
			return true;
		case 18:
			if (audioService != null && playlist != null)
			{
				boolean changed = false;
				boolean sync = playlist.isSamePlaylist(audioService.getPlaylist());
				// For the current track, the service position is reset and the cached progress
				// zeroed. For any other track, only the cached progress is zeroed, and only when
				// the cache service is bound.
				if (sync && playlist.isCurrentIndex(trackIndex))
				{
					// This track is the one playing, so restart it
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
					audioService.resetPosition();

					if (cacheService != null)
						cacheService.updateProgress(playlist.getUri(trackIndex), 0);
					changed = true;
				}
				else if (cacheService != null)
				{
					cacheService.updateProgress(playlist.getUri(trackIndex), 0);
					changed = true;
				}

				if (changed)
				{
					RecyclerView.Adapter adapter = recycler.getAdapter();
					if (adapter != null)
					{
						adapter.notifyDataSetChanged();
					}
				}
			}
			return true;
		case 19:
			// Delete the cached file
			if (playlist != null)
			{
				AudioItem selectedItem = playlist.getItem(trackIndex);
				if (selectedItem != null)
				{
					if (cacheService != null)
						cacheService.deleteItem(selectedItem.uri);
					else
					{
						Intent cacheIntent = new Intent("net.mivorio.dev260045.app790948.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
						cacheIntent.putExtra("net.mivorio.dev260045.app790948.extra.FROM_URI", selectedItem.uri);
						startService(cacheIntent);
					}
				}
			}
			return true;
		default:
			return super.onContextItemSelected(item);
		}
	}

	/**
	 * Handles the control buttons. Play sends the current index (0 without a playlist) after
	 * handing the playlist to the service. Previous and next move either the service or the local
	 * cursor, and shuffle and repeat cycle their modes.
	 */
	@Override
	public void onClick(View v)
	{
		if (v == null)
			return;

		int id = v.getId();

		if (id == R.id.play)
		{
			if (audioService != null)
			{
				audioService.setPlaylist(playlist);
				audioService.playerType = 3;

				Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				playIntent.putExtra("net.mivorio.dev260045.app790948.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
				playIntent.putExtra("net.mivorio.dev260045.app790948.extra.PLAYER_TYPE", 3);

				startService(playIntent);

				getEventName();
				getActivityTitleForAnalytics();
			}
		}
		else if (id == R.id.pause)
		{
			if (audioService != null)
			{
				Intent playIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
				startService(playIntent);
			}
		}
		else if (id == R.id.stop)
		{
			if (audioService != null)
			{
				Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(stopIntent);
			}
		}
		else if (id == R.id.prev)
		{
			// When this playlist is playing, the service moves to the previous track
			if (!isPlayingThisPlaylist())
			{
				if (playlist != null)
				{
					playlist.previous();

					RecyclerView.Adapter adapter = recycler.getAdapter();
					if (adapter != null)
					{
						adapter.notifyDataSetChanged();
					}
				}
				else
				{
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			else
			{
				// isPlayingThisPlaylist returned true, which guarantees audioService is non-null
				// here.
				Intent clickIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
				startService(clickIntent);
			}
		}
		else if (id == R.id.next)
		{
			// When this playlist is playing, the service moves to the next track
			if (!isPlayingThisPlaylist())
			{
				if (playlist != null)
				{
					playlist.advance(Playlist.AdvanceMode.MANUAL);

					RecyclerView.Adapter adapter = recycler.getAdapter();
					if (adapter != null)
					{
						adapter.notifyDataSetChanged();
					}
				}
				else
				{
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			else
			{
				Intent clickIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
				startService(clickIntent);
			}
		}
		else if (id == R.id.indicator_shuffle)
		{
			Playlist.ShuffleMode newMode;
			String toast;

			// Toggles on the effective order: SEQUENTIAL becomes SHUFFLE, and any other mode
			// becomes SEQUENTIAL.
			if (getPlaylistOrder() == Playlist.ShuffleMode.SEQUENTIAL)
			{
				newMode = Playlist.ShuffleMode.SHUFFLE;
				toast = getString(R.string.audio_shuffle_is_on);
			}
			else
			{
				newMode = Playlist.ShuffleMode.SEQUENTIAL;
				toast = getString(R.string.audio_shuffle_is_off);
			}

			setShuffleMode(newMode, toast);
		}
		else if (id == R.id.indicator_repeat)
		{
			Playlist.RepeatMode newMode;
			String toast;

			// Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF; without a playlist the cycle
			// starts from OFF.
			switch (playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF)
			{
			case OFF:
				newMode = Playlist.RepeatMode.ONE_TRACK;
				toast = getString(R.string.repeating_current_song);
				break;
			case ONE_TRACK:
				newMode = Playlist.RepeatMode.ALL_TRACKS;
				toast = getString(R.string.repeating_all_songs);
				break;
			case ALL_TRACKS:
				newMode = Playlist.RepeatMode.OFF;
				toast = getString(R.string.repeat_is_off);
				break;
			default:
				return;
			}

			setRepeatMode(newMode, toast);
		}
	}

	@Override
	public void onItemClick(final int position)
	{
		// Negative positions, such as RecyclerView.NO_POSITION, are ignored.
		if (position < 0)
			return;

		playTrack(position);

		getEventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * Builds the menu only for a valid row. Each entry uses the row position as its item id and
	 * the action as its group, which onContextItemSelected decodes. The ringtone entry also
	 * requires telephony.
	 */
	@Override
	public void onCreateItemContextMenu(ContextMenu menu, int position)
	{
		if (playlist != null && playlist.isValidIndex(position))
		{
			AudioItem item = playlist.getItem(position);
			if (item != null)
			{
				menu.setHeaderTitle(item.title);
				menu.add(6, position, 0, R.string.audio_context_menu_track_info);
			}
			else
			{
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			if (ringtoneAllowed && hasTelephony())
				menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
			if (notificationAllowed)
				menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
			if (alarmAllowed)
				menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
			if (shareAllowed)
				menu.add(4, position, 0, R.string.audio_context_menu_share);
		}
	}

	protected RecyclerView recycler;

	/**
	 * True only when a service is bound and holds the same playlist as this screen.
	 */
	private boolean isPlayingThisPlaylist()
	{
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
	}

	/**
	 * A null TelephonyManager counts as telephony being present; PHONE_TYPE_NONE marks a device
	 * without a phone radio.
	 */
	private boolean hasTelephony()
	{
		TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * Without a refresh item yet, the request is remembered in startProgressWhenReady and replayed
	 * by onCreateOptionsMenu.
	 */
	private void startRefreshAnimation()
	{
		boolean noRefreshItem = refreshItem == null;

		if (refreshItem != null)
		{
			android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
		}

		startProgressWhenReady = noRefreshItem;
	}

	private void stopRefreshAnimation()
	{
		if (refreshItem != null)
		{
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
		}

		startProgressWhenReady = false;
	}

	/**
	 * After the write-settings screen, a granted permission with a complete pending request
	 * continues to the storage check. A refusal drops the request.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		switch (requestCode)
		{
		case RESULT_WRITE_SETTINGS_REQUEST:
			if (canWriteSettings())
			{
				// Fetch stored permission data
				if (pendingPermissionCode != -1 && pendingTrackIndex != -1)
				{
					handlePermissionAndSet(pendingPermissionCode, pendingTrackIndex);
				}
			}
			else
			{
				// Clear permission request
				pendingPermissionCode = -1;
				pendingTrackIndex = -1;
			}
			break;
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Sets up the controls and the list, restores saved dialog and status state, and reads
	 * autoplay data. It then picks a playlist source. A manager that is already loading is
	 * awaited, an expandable list is loaded from its file, and a static list is built at once from
	 * resource arrays.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Radio231651_activity_title);

		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null)
		{
			stub.setLayoutResource(R.layout.radio_controls);
			// -1 is View.NO_ID, so the inflated controls layout keeps its own id.
			stub.setInflatedId(-1);

			if (stub.inflate() == null)
				stub.setVisibility(View.GONE);
		}

		if (playButton == null)
			playButton = (ImageButton) findViewById(R.id.play);
		if (playButton != null)
			playButton.setOnClickListener(this);

		if (pauseButton == null)
			pauseButton = (ImageButton) findViewById(R.id.pause);
		if (pauseButton != null)
			pauseButton.setOnClickListener(this);
		if (stopButton == null)
			stopButton = (ImageButton) findViewById(R.id.stop);
		if (stopButton != null)
			stopButton.setOnClickListener(this);

		// Initialize recycler view
		recycler = (RecyclerView) findViewById(R.id.recycler);
		recycler.setHasFixedSize(true);

		layoutManager = new LinearLayoutManager(this);
		recycler.setLayoutManager(layoutManager);

		// Filled only once; later recreations of the fields run it again only while the value is
		// still -1.
		if (accentColor == -1)
			accentColor = AppInfo.getAppNameResId(this);

		boolean gettingTrackInfo = false;

		// gettingTrackInfo becomes true when the info dialog was showing or a fetch was pending;
		// loadPlaylist then gets an age of 0.
		if (savedInstanceState != null)
		{
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			gettingTrackInfo = showingTrackInfo;
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingItem != null)
				gettingTrackInfo = true;
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null)
				setTrackTitle(statusText);

			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		// Check Intent for any autoplay data
		final Intent i = getIntent();
		// Autoplay data is read only on first creation, so recreation after rotation does not
		// request it again.
		if (i != null && savedInstanceState == null)
		{
			autoPlayTrack = i.getIntExtra("AutoPlayTrack", -1);
			i.getBooleanExtra("fromNotification", false);
		}

		pendingAutoPlay = false;

		// While the manager is already loading, no new load starts, and the list fills when a
		// manager broadcast arrives. A running expansion also restarts the refresh animation.
		if (Radio231651_PlaylistManager.isLoading(this))
		{
			if (savedInstanceState == null)
			{
				playlistExpandable = Playlist.isExpandable(this, R.array.Radio231651_track_types, R.array.Radio231651_track_files);
				needRefreshAction = playlistExpandable;
			}

			if (Radio231651_PlaylistManager.isExpanding(this))
			{
				startRefreshAnimation();
			}
		}
		else
		{
			playlistExpandable = Playlist.isExpandable(this, R.array.Radio231651_track_types, R.array.Radio231651_track_files);

			if (playlistExpandable)
			{
				needRefreshAction = true;
				// 86400000 milliseconds is 24 hours; 0 is passed while the track-info dialog is
				// being restored.
				loadPlaylist(!showingTrackInfo && !gettingTrackInfo ? 86400000L : 0L);
			}
			else
			{
				// The static playlist uses the same path, modes and class-name id as
				// expandPlaylist, but its tracks are added here directly from the resource arrays.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.path = "Radio231651/radio_playlist_790948_260045_231651";
				expander = expander.addTracks(this, R.array.Radio231651_track_files, R.array.Radio231651_track_titles, R.array.Radio231651_track_descriptions, R.array.Radio231651_track_types);
				expander.source = Playlist.PlaylistSource.AUTOMATIC;
				expander.shuffleMode = getPlaylistOrder();
				expander.repeatMode = Playlist.RepeatMode.OFF;
				expander.id = getClass().getName();

				playlist = expander.build();

				refreshList();
			}
		}

		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		Display currentDisplay = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		if (currentDisplay != null)
		{
			lastRotation = currentDisplay.getRotation();
		}

		// -1 selects the colours from the toolbar theme.
		applyToolbarColor(-1);
	}

	/**
	 * The info dialog inflates trackInfoView once, and OK or cancel clear showingTrackInfo so it
	 * is not restored. Cancelling the spinner cancels the running task and removes the dialog, so
	 * the next showDialog builds it anew.
	 */
	@Override
	protected Dialog onCreateDialog(int id)
	{
		switch (id)
		{
		case DIALOG_TRACK_INFO:
		{
			trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

			return new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					showingTrackInfo = false;
				}
			}).setOnCancelListener(new DialogInterface.OnCancelListener()
			{
				@Override
				public void onCancel(DialogInterface dialog)
				{
					showingTrackInfo = false;
				}
			}).create();
		}
		case DIALOG_GETTING_DETAILS:
		{
			ProgressDialog progress = new ProgressDialog(this);
			progress.setMessage(getString(R.string.getting_track_info));
			progress.setIndeterminate(true);
			progress.setOnCancelListener(new DialogInterface.OnCancelListener()
			{
				@Override
				public void onCancel(DialogInterface dialog)
				{
					if (infoTask != null)
					{
						infoTask.cancel(true);
						infoTask = null;
						pendingItem = null;

						removeDialog(DIALOG_GETTING_DETAILS);
					}
				}
			});
			return progress;
		}
		default:
			return super.onCreateDialog(id);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);

		if (shareVisible)
		{
			MenuItem menuItem = menu.findItem(R.id.share);
			if (menuItem != null)
			{
				menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (menuItem != null)
				{
					menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					menuItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
			menu.removeItem(R.id.share);

		// The refresh item exists only for expandable playlists; an animation requested before the
		// menu existed is started here.
		if (needRefreshAction)
		{
			refreshItem = menu.findItem(R.id.refresh);

			if (startProgressWhenReady)
				startRefreshAnimation();
		}
		else
		{
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	@Override
	protected void onDestroy()
	{
		// A still-running info task is cancelled so it cannot deliver results to a destroyed
		// activity.
		if (infoTask != null)
		{
			infoTask.cancel(true);
			infoTask = null;
		}

		pendingItem = null;
		audioService = null;

		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean handled = false;
		Intent intent;

		switch (item.getItemId())
		{
		case R.id.goto_current_track:
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			handled = true;
			break;
		case R.id.refresh:
		{
			// First of all, save our current list position
			saveListState();

			expandPlaylist();
			getEventName();
			getActivityTitleForAnalytics();

			handled = true;
			break;
		}
		// Share text comes from the service's current track (now-playing text plus a shareable
		// uri), else from the local current item through describeItem, else from the app name.
		case R.id.share:
			// Create a generic share intent
			String shareText = "";

			if (audioService != null && audioService.hasCurrentTrack())
			{
				String name = audioService.getNowPlayingText();
				if (name != null && name.length() > 0 && !name.equals(getString(R.string.no_track)))
					shareText = getString(R.string.listening_to, name);

				AudioItem currentItem = audioService.getCurrentItem();
				if (currentItem != null && currentItem.hasShareableUri())
				{
					if (shareText.length() > 0)
						shareText += " ";
					shareText += currentItem.uri;
				}
			}
			else if (playlist != null && playlist.getCurrentIndex() != -1)
			{
				shareText = describeItem(playlist.getCurrentItem());
			}

			if (shareText.length() == 0)
				shareText = getString(R.string.listening_to, AppInfo.getAppName(this, accentColor));

			intent = new Intent(android.content.Intent.ACTION_SEND);
			intent.setType("text/plain");
			intent.putExtra(android.content.Intent.EXTRA_TEXT, shareText);
			startActivity(intent);

			handled = true;
			break;
		case R.id.shuffle_mode_on:
			// The shuffle items leave `handled` false, so the base class's onOptionsItemSelected
			// still sees them.
			setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
			break;
		case R.id.shuffle_mode_off:
			setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
			break;
		case R.id.repeat_mode_all:
			if (playlist != null)
			{
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				handled = true;
			}
			break;
		case R.id.repeat_mode_single:
			if (playlist != null)
			{
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				handled = true;
			}
			break;
		case R.id.repeat_mode_off:
			if (playlist != null)
			{
				setRepeatMode(Playlist.RepeatMode.OFF, null);
				handled = true;
			}
			break;
		case R.id.stop:
			if (audioService != null)
			{
				Intent clickIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(clickIntent);
			}
			handled = true;
			break;
		}

		if (handled)
			return true;
		if (super.onOptionsItemSelected(item))
			return true;

		return false;
	}

	@Override
	protected void onPause()
	{
		super.onPause();

		// The list position and playback state are saved on every pause, so refreshList can scroll
		// back later.
		saveListState();

		retainingInstance = false;
	}

	/**
	 * DIALOG_TRACK_INFO shows each section only when its text is non-empty. DIALOG_GETTING_DETAILS
	 * starts one of three fetches for pendingItem: MetadataFetchTask for live streams,
	 * AssetInfoTask for bundled assets, or StreamInfoTask for anything else. Without a pending
	 * item, the spinner is removed.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);
		switch (id)
		{
		case DIALOG_TRACK_INFO:
			if (this.showingTrackInfo && trackInfoView != null)
			{
				TextView v = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (v != null)
					v.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));

				View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				View artistLine = trackInfoView.findViewById(R.id.artist_line);
				v = (TextView) trackInfoView.findViewById(R.id.artist_text);

				if (trackInfoArtist != null && trackInfoArtist.length() > 0)
				{
					if (artistHeading != null)
						artistHeading.setVisibility(View.VISIBLE);
					if (artistLine != null)
						artistLine.setVisibility(View.VISIBLE);
					if (v != null)
					{
						v.setText(trackInfoArtist);
						v.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (artistHeading != null)
						artistHeading.setVisibility(View.GONE);
					if (artistLine != null)
						artistLine.setVisibility(View.GONE);
					if (v != null)
						v.setVisibility(View.GONE);
				}

				View albumHeading = trackInfoView.findViewById(R.id.album_heading);
				View albumLine = trackInfoView.findViewById(R.id.album_line);
				v = (TextView) trackInfoView.findViewById(R.id.album_text);

				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
				{
					if (albumHeading != null)
						albumHeading.setVisibility(View.VISIBLE);
					if (albumLine != null)
						albumLine.setVisibility(View.VISIBLE);
					if (v != null)
					{
						v.setText(trackInfoAlbum);
						v.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (albumHeading != null)
						albumHeading.setVisibility(View.GONE);
					if (albumLine != null)
						albumLine.setVisibility(View.GONE);
					if (v != null)
						v.setVisibility(View.GONE);
				}

				View yearHeading = trackInfoView.findViewById(R.id.year_heading);
				View yearLine = trackInfoView.findViewById(R.id.year_line);
				v = (TextView) trackInfoView.findViewById(R.id.year_text);

				if (trackInfoYear != null && trackInfoYear.length() > 0)
				{
					if (yearHeading != null)
						yearHeading.setVisibility(View.VISIBLE);
					if (yearLine != null)
						yearLine.setVisibility(View.VISIBLE);
					if (v != null)
					{
						v.setText(trackInfoYear);
						v.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (yearHeading != null)
						yearHeading.setVisibility(View.GONE);
					if (yearLine != null)
						yearLine.setVisibility(View.GONE);
					if (v != null)
						v.setVisibility(View.GONE);
				}

				View streamHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				View streamLine = trackInfoView.findViewById(R.id.shoutcast_line);
				v = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
				{
					if (streamHeading != null)
						streamHeading.setVisibility(View.VISIBLE);
					if (streamLine != null)
						streamLine.setVisibility(View.VISIBLE);
					if (v != null)
					{
						v.setText(trackInfoShoutcast);
						v.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (streamHeading != null)
						streamHeading.setVisibility(View.GONE);
					if (streamLine != null)
						streamLine.setVisibility(View.GONE);
					if (v != null)
						v.setVisibility(View.GONE);
				}

				View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
				View descriptionLine = trackInfoView.findViewById(R.id.description_line);
				v = (TextView) trackInfoView.findViewById(R.id.description_text);

				if (trackInfoDescription != null && trackInfoDescription.length() > 0)
				{
					if (descriptionHeading != null)
						descriptionHeading.setVisibility(View.VISIBLE);
					if (descriptionLine != null)
						descriptionLine.setVisibility(View.VISIBLE);
					if (v != null)
					{
						v.setText(trackInfoDescription);
						v.setVisibility(View.VISIBLE);

						final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);

						if (scrollView != null)
						{
							// Restore the saved scroll position
							scrollView.post(new Runnable()
							{
								@Override
								public void run()
								{
									// Posted so the scroll runs after the description text has
									// been laid out.
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				}
				else
				{
					if (descriptionHeading != null)
						descriptionHeading.setVisibility(View.GONE);
					if (descriptionLine != null)
						descriptionLine.setVisibility(View.GONE);
					if (v != null)
						v.setVisibility(View.GONE);
				}
			}
			break;
		case DIALOG_GETTING_DETAILS:
			if (this.pendingItem != null)
			{
				final AudioItem item = pendingItem;

				if (item.type.isLiveStream())
				{
					// A live stream whose uri matches lastBadHtml is not fetched again; its dialog
					// opens with just the item's own data.
					if (this.hasNewHtml(item.uri))
					{
						this.pendingItem = item;

						MetadataFetchTask task = new MetadataFetchTask(new Radio231651ResultListener(this, item));
						infoTask = task;
						task.execute(item.uri);
					}
					else
					{
						// Just show what data we have
						showTrackInfo(item, TrackInfo2.empty());
					}
				}
				else
				{
					this.pendingItem = item;

					TrackInfoCallback analyticsData = new Radio231651TrackInfoCallback(this, item);

					if (item.isAsset())
					{
						AssetInfoTask task = new AssetInfoTask(analyticsData);
						infoTask = task;
						try
						{
							String uri = item.uri;
							String folder = playlist != null ? playlist.folder : null;
							// Example: folder "f" and uri "a.mp3" give "f/a.mp3"; a null or empty
							// folder leaves the uri unchanged.
							String relPath = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
							AssetFileDescriptor afd = getAssets().openFd(relPath);
							task.execute(afd);
						}
						catch (IOException e)
						{
							// If the asset cannot be opened, the fetch is abandoned and an error
							// toast is posted; the spinner is left to that runnable and the user.
							e.printStackTrace();

							infoTask = null;
							pendingItem = null;

							if (handler != null)
							{
								handler.post(new Radio231651ErrorToastRunnable(this));
							}
						}
					}
					else
					{
						StreamInfoTask task = new StreamInfoTask(analyticsData);
						infoTask = task;
						task.execute(item.uri);
					}
				}
			}
			else
			{
				// Posted rather than removed inline, so the dialog is not removed while it is
				// still being prepared.
				if (handler != null)
				{
					handler.post(new Runnable()
					{
						@Override
						public void run()
						{
							removeDialog(DIALOG_GETTING_DETAILS);
						}
					});
				}
			}
			break;
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
	{
		// The request code is the ringtone code from handlePermissionAndSet: 1, 2 and 3 map to
		// TYPE_RINGTONE, TYPE_NOTIFICATION and TYPE_ALARM. A denial or an empty result sets
		// nothing, and the pending request is cleared in every case.
		switch (requestCode)
		{
		case 1:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
			break;
		case 2:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
			break;
		case 3:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
			break;
		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;
		}

		// Clear permission request
		pendingPermissionCode = -1;
		pendingTrackIndex = -1;
	}

	@Override
	protected void onRestart()
	{
		super.onRestart();

		// For expandable playlists, the manager's stored status decides the next step: EXPANDED
		// triggers a new expansion, and SAVED triggers a reload with the 24-hour limit.
		if (playlistExpandable)
		{
			AdHelper.refresh();

			PlaylistStatus status = Radio231651_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED)
				expandPlaylist();
			else if (status == PlaylistStatus.SAVED)
				loadPlaylist(86400000L);
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onResume()
	{
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		// Marks that this instance is being retained across a configuration change; onPause clears
		// the mark.
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle state)
	{
		super.onSaveInstanceState(state);

		if (pendingItem != null)
			state.putParcelable("GettingTrackInfo", pendingItem);
		state.putString("LastBad7Html", lastBadHtml);
		state.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is read from the live view only while the dialog shows; otherwise the
		// key is not written and restore defaults to 0.
		if (showingTrackInfo)
		{
			if (trackInfoView != null)
			{
				View view = trackInfoView.findViewById(R.id.scrollview);

				if (view != null)
				{
					trackInfoScrollY = view.getScrollY();
					state.putInt("TrackInfoScrollY", trackInfoScrollY);
				}
			}
		}

		state.putString("TrackInfoTitle", trackInfoTitle);
		state.putString("TrackInfoAlbum", trackInfoAlbum);
		state.putString("TrackInfoArtist", trackInfoArtist);
		state.putString("TrackInfoYear", trackInfoYear);
		state.putString("TrackInfoShoutcast", trackInfoShoutcast);
		state.putString("TrackInfoDescription", trackInfoDescription);

		state.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		state.putBoolean("NeedRefreshAction", needRefreshAction);
		state.putBoolean("PlaylistIsExpandable", playlistExpandable);
		state.putString("StatusText", statusText);
	}

	/**
	 * Binds the audio service unless bound or binding already, registers the three local receivers
	 * once each, then syncs the controls. Binding is asynchronous, so that sync has an effect only
	 * if audioService survived from earlier; onServiceConnected syncs again.
	 */
	@Override
	protected void onStart()
	{
		super.onStart();

		playerType = PodcastPreferences.getPlayerType(this);

		if (!serviceBound && !serviceBinding)
		{
			serviceBinding = true;
			final Intent serviceIntent = new Intent("net.mivorio.dev260045.app790948.audio.action.START", null, this, AudioService.class);
			serviceIntent.putExtra("net.mivorio.dev260045.app790948.extra.PLAYER_TYPE", 3);
			bindService(serviceIntent, audioConnection, Context.BIND_AUTO_CREATE);
		}

		if (audioServiceReceiver == null)
		{
			IntentFilter filter = new IntentFilter("net.mivorio.dev260045.app790948.broadcast.STATE_CHANGED");
			filter.addAction("net.mivorio.dev260045.app790948.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("net.mivorio.dev260045.app790948.broadcast.POSITION_CHANGED");
			filter.addAction("net.mivorio.dev260045.app790948.broadcast.TRACK_CHANGED");
			filter.addAction("net.mivorio.dev260045.app790948.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null)
				broadcastManager.registerReceiver(audioServiceReceiver, filter);
		}

		if (setRingtoneReceiver == null)
		{
			IntentFilter filter = new IntentFilter("net.mivorio.dev260045.app790948.SetRingtoneService.RINGTONE_SET");
			filter.addAction("net.mivorio.dev260045.app790948.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null)
				broadcastManager.registerReceiver(setRingtoneReceiver, filter);
		}

		if (playlistReceiver == null)
		{
			IntentFilter filter = new IntentFilter("net.mivorio.dev260045.app790948.Radio231651.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("net.mivorio.dev260045.app790948.Radio231651.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("net.mivorio.dev260045.app790948.Radio231651.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("net.mivorio.dev260045.app790948.Radio231651.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("net.mivorio.dev260045.app790948.Radio231651.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null)
				broadcastManager.registerReceiver(playlistReceiver, filter);
		}

		syncPlaybackState();
	}

	@Override
	protected void onStop()
	{
		super.onStop();

		// The playlist is saved on stop unless the manager is already saving or expanding it.
		if (playlistExpandable && !Radio231651_PlaylistManager.isSavingOrExpanding(this))
		{
			savePlaylist();
		}

		// Ensure that cache sync for this View ends
		if (cacheTask != null)
		{
			// The cache sync pass is cancelled; its onPostExecute skips the redraw once cancelled.
			cacheTask.cancel(true);
			cacheTask = null;
		}

		// The blink is started again by the service connection on the next start.
		if (blinkHelper != null && timeCurrentView != null)
		{
			blinkHelper.stop();
			timeCurrentView.setVisibility(View.VISIBLE);
		}
		if (timeCurrentView != null)
			timeCurrentView.removeCallbacks(positionUpdater);

		// Unbinding and unregistering here pairs with onStart, so broadcasts and the connection
		// never reach a stopped screen; the reset flags let the next onStart bind again.
		if (serviceBound)
		{
			unbindService(audioConnection);
			serviceBound = false;
			serviceBinding = false;
		}

		if (audioServiceReceiver != null)
		{
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (setRingtoneReceiver != null)
		{
			broadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}

		if (playlistReceiver != null)
		{
			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		trackTitleView = null;
		progressBar = null;

		stopRefreshAnimation();
	}

	/**
	 * A colour of -1 keeps the controls background unchanged; the icon colour is applied either
	 * way, with -1 again meaning the theme colour.
	 */
	@Override
	protected void onToolbarSwatchReady(int actionBarColor, int actionBarIconColor)
	{
		if (actionBarColor != -1)
		{
			toolbarColor = actionBarColor;

			LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
			if (layout != null)
			{
				layout.setBackgroundColor(toolbarColor);
			}
		}

		applyToolbarColor(actionBarIconColor);
	}

	/**
	 * Always returns "radio_event".
	 */
	private static String getEventName()
	{
		return "Radio".toLowerCase() + "_event";
	}

	/**
	 * Publishes an empty playlist with this screen's path, id and modes to the manager. The EXPAND
	 * action then fills it from the resource arrays named in the extras and saves the result to
	 * the playlist file. The outcome returns as PLAYLIST_EXPANDED, and the refresh animation runs
	 * until then.
	 */
	private void expandPlaylist()
	{
		Intent expandIntent = new Intent("net.mivorio.dev260045.app790948.Radio231651.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio231651_PlaylistManager.class);

		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);

		expander.path = "Radio231651/radio_playlist_790948_260045_231651";
		expander.source = Playlist.PlaylistSource.AUTOMATIC;
		expander.shuffleMode = getPlaylistOrder();
		expander.repeatMode = Playlist.RepeatMode.OFF;
		expander.id = getClass().getName();

		Radio231651_PlaylistManager.setCurrentPlaylist(expander.build());

		expandIntent.putExtra("net.mivorio.dev260045.app790948.PlaylistManager.extra.FILES_RES_ID", R.array.Radio231651_track_files);
		expandIntent.putExtra("net.mivorio.dev260045.app790948.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio231651_track_titles);
		expandIntent.putExtra("net.mivorio.dev260045.app790948.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio231651_track_descriptions);
		expandIntent.putExtra("net.mivorio.dev260045.app790948.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio231651_track_types);
		expandIntent.putExtra("net.mivorio.dev260045.app790948.PlaylistManager.extra.FILENAME", "Radio231651_playlist.json");
		expandIntent.putExtra("net.mivorio.dev260045.app790948.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		startService(expandIntent);

		startRefreshAnimation();
	}

	/**
	 * Creates the adapter the first time, or points the existing one at the current playlist. It
	 * then scrolls to the saved listIndex and applies any pending autoplay with the same stopped
	 * or paused-elsewhere rule as onServiceConnected.
	 */
	private void refreshList()
	{
		if (recycler == null)
			return;

		RecyclerView.Adapter currentAdapter = recycler.getAdapter();

		if (currentAdapter == null)
		{
			recycler.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio231651));
		}
		else
		{
			PlaylistAdapter adapter = (PlaylistAdapter) recycler.getAdapter();
			if (adapter != null)
				adapter.setPlaylist(playlist);
		}

		// Attempt to restore current list position
		SharedPreferences sharedPrefs = getPreferences(Context.MODE_PRIVATE);
		int scrollTo;
		if (sharedPrefs != null)
		{
			// listIndex is written by saveListState; it defaults to 0 when nothing was saved.
			scrollTo = sharedPrefs.getInt("listIndex", 0);
			if (layoutManager != null)
				layoutManager.scrollToPosition(scrollTo);
		}

		if (playlist != null && audioService != null)
		{
			if (autoPlayTrack >= 0)
			{
				boolean playlistInService = playlist.isSamePlaylist(audioService.getPlaylist());

				if (audioService.isStopped())
				{
					playTrack(autoPlayTrack);
				}
				else if (audioService.isPaused())
				{
					if (!playlistInService)
					{
						playTrack(autoPlayTrack);
					}
				}

				autoPlayTrack = -1;
				pendingAutoPlay = false;
			}
			else if (pendingAutoPlay)
			{
				boolean playlistInService = playlist.isSamePlaylist(audioService.getPlaylist());

				if (audioService.isStopped())
				{
					playTrack(0);
				}
				else if (audioService.isPaused())
				{
					if (!playlistInService)
					{
						playTrack(0);
					}
				}

				pendingAutoPlay = false;
			}
		}
	}

	/**
	 * A preference file shared under one fixed name; setShuffleMode and setRepeatMode persist
	 * their modes here.
	 */
	private SharedPreferences getSettingsPrefs()
	{
		return getSharedPreferences("net.mivorio.dev260045.app790948.AudioActivity", Context.MODE_PRIVATE);
	}

	/**
	 * Falls back from the local playlist's mode, to the service's mode, to SEQUENTIAL.
	 */
	private Playlist.ShuffleMode getPlaylistOrder()
	{
		Playlist.ShuffleMode value = null;

		if (value == null)
		{
			// Have no preference of our own, use whatever latest setting is being used by the service or this playlist
			if (playlist != null)
			{
				value = playlist.shuffleMode;
			}
			else if (audioService != null)
			{
				value = audioService.getShuffleMode();
			}
			else
			{
				value = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}

		return value;
	}

	private void saveListState()
	{
		if (layoutManager != null)
		{
			// Stores the first completely visible row, or 0 when none is fully visible, together
			// with the playlist's playback state and current index.
			int lastVisibleItem = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (lastVisibleItem == RecyclerView.NO_POSITION)
				lastVisibleItem = 0;

			SharedPreferences sharedPrefs = getPreferences(Context.MODE_PRIVATE);
			if (sharedPrefs != null)
			{
				SharedPreferences.Editor prefsEdit = sharedPrefs.edit();
				if (prefsEdit != null)
				{
					// Save current list position
					prefsEdit.putInt("listIndex", lastVisibleItem);

					// Now save current playlist state as well
					if (playlist != null)
					{
						prefsEdit.putString("playerState", playlist.playbackState.name());
						prefsEdit.putInt("currentTrack", playlist.getCurrentIndex());
					}

					prefsEdit.commit();
				}
			}
		}
	}

	private void savePlaylist()
	{
		Intent saveIntent = new Intent("net.mivorio.dev260045.app790948.Radio231651.PlaylistManager.action.SAVE", null, this, Radio231651_PlaylistManager.class);
		saveIntent.putExtra("net.mivorio.dev260045.app790948.PlaylistManager.extra.FILENAME", "Radio231651_playlist.json");
		// The playlist is published to the manager before the SAVE action starts, so the save sees
		// this instance.
		Radio231651_PlaylistManager.setCurrentPlaylist(playlist);
		startService(saveIntent);
	}

	/**
	 * Updates the title, time and buttons from the service, but only for this playlist. The title
	 * is set only when the title view is not cached. A position of -1 shows 0:00. While playing,
	 * the position updater is rescheduled, and the existing callback is removed first so only one
	 * one-second chain runs.
	 */
	private void syncPlaybackState()
	{
		if (audioService != null && isPlayingThisPlaylist())
		{
			if (audioService.hasCurrentTrack())
			{
				if (trackTitleView == null)
					setTrackTitle(audioService.getNowPlayingText());

				int position = audioService.getPosition();
				String timeLabel = "0:00";
				if (position != -1)
					timeLabel = TimeFormatter.format(position);
				setTimeText(timeLabel);

				if (audioService.isPlaying())
				{
					if (timeCurrentView != null)
					{
						timeCurrentView.removeCallbacks(positionUpdater);
						timeCurrentView.postDelayed(positionUpdater, 1000);
					}
				}
			}
			else
			{
				// Zero out the current position
				setTimeText("0:00");
			}

			updatePlayPauseButtons(audioService.isPlaying());
		}
	}

	/**
	 * Each tick flips the time text between visible and invisible; stop() callers set it visible
	 * again so it never stays hidden.
	 */
	private Blinker blinkHelper = new Blinker(new Runnable()
	{
		@Override
		public void run()
		{
			if (timeCurrentView != null)
			{
				timeCurrentView.setVisibility(blinkOn ? View.VISIBLE : View.INVISIBLE);
				blinkOn = !blinkOn;
			}
		}
	});

	/**
	 * Refreshes the position once per second while the service plays. It reposts itself on the
	 * seek bar when one exists, and otherwise on the time view, which only syncPlaybackState has
	 * scheduled it on. The chain ends as soon as the service is no longer playing.
	 */
	private Runnable positionUpdater = new Runnable()
	{
		@Override
		public void run()
		{
			if (audioService != null)
			{
				if (progressBar != null)
				{
					int position = audioService.getPosition();
					String timeLabel;
					if (position != -1)
					{
						progressBar.setProgress(position);
						timeLabel = TimeFormatter.format(position);
					}
					else
					{
						progressBar.setProgress(position);
						timeLabel = "0:00";
					}

					setTimeText(timeLabel);

					// Update again in 1 second while playing
					if (audioService.isPlaying())
						progressBar.postDelayed(positionUpdater, 1000);
				}
				else
				{
					// A layout without a seek bar
					int position = audioService.getPosition();
					if (position != -1)
						setTimeText(TimeFormatter.format(position));
					else
						setTimeText("0:00");

					if (audioService.isPlaying())
						timeCurrentView.postDelayed(positionUpdater, 1000);
				}
			}
		}
	};
}

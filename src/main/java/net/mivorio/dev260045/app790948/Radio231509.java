/*
 * Runs a radio playlist screen: it shows the tracks in a RecyclerView, drives an AudioService for
 * play, pause, stop and skip, and keeps per-track cache state in step with an AudioCacheService.
 * The playlist is either built at once from resource arrays or loaded or expanded by
 * Radio231509_PlaylistManager. When that manager broadcasts a result, the activity picks the
 * playlist up from the manager's static last-playlist slot and hands it to the bound audio
 * service. The service's local broadcasts, plus a progress runnable that reposts itself every
 * second, keep the title, time, seek bar and play/pause buttons current, but only while the
 * service is playing this same playlist. onStart binds the audio service and registers the
 * receivers, and onStop unbinds, unregisters, cancels background work and may save the playlist.
 * Context-menu actions are told apart by menu group id and carry the row position as the item id.
 */
package net.mivorio.dev260045.app790948;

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
 * The playlist field is the activity's working copy, and the service may hold the same instance
 * once the two are synced. Most UI updates are gated on isPlayingThisPlaylist, so broadcasts about
 * another playlist leave this screen alone.
 */
public class Radio231509 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ContextMenuListener, PlaylistAdapter.ItemClickListener
{
	/**
	 * Registered in onStart through LocalBroadcastManager for the state, position,
	 * now-playing-text, track-changed and error actions, and unregistered in onStop.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			// This is also false while the service is unbound or no playlist exists yet, so
			// broadcasts that arrive before binding or loading are dropped.
			if (!isPlayingThisPlaylist())
			{
				// This audio activity's playlist isn't the same as the one playing in the service
				return;
			}
			if ("net.mivorio.dev260045.app790948.broadcast.STATE_CHANGED".equals(action))
			{
				String state = intent.getStringExtra("net.mivorio.dev260045.app790948.extra.STATE");
				intent.getIntExtra("net.mivorio.dev260045.app790948.extra.PLAYER_TYPE", 0);
				// The state extra must hold the exact name of a PlaybackState constant; valueOf
				// throws for any other string.
				AudioService.PlaybackState pbState = AudioService.PlaybackState.valueOf(state);

				switch (pbState)
				{
					case Preparing:
						// Preparing marks a new track starting, so the title comes from the
						// service and the position display goes back to 0:00 before any position
						// broadcast arrives.
						if (audioService != null)
						{
							setTrackTitle(audioService.getNowPlayingText());
						}
						// Passing true shows the pause button, but only if the service is on this
						// playlist; see updatePlayPauseButtons.
						updatePlayPauseButtons(true);
						stopBlinking();
						if (seekBar != null)
						{
							seekBar.setProgress(0);
						}
						setTimeCurrentText("0:00");
						break;

					case Stopped:
						resetProgress();
						updatePlayPauseButtons(false);
						stopBlinking();
						// The title is cleared only when the current status text is something
						// other than the no-track message, so a no-track notice stays on screen
						// after a stop.
						if (statusText != null && !statusText.equals(getString(R.string.no_track)))
						{
							setTrackTitle("");
						}
						break;

					case Playing:
						// updatePlaybackUi restarts the one-second progress runnable, which stops
						// reposting itself once playback is no longer running.
						updatePlaybackUi();
						updatePlayPauseButtons(true);
						stopBlinking();
						break;

					case Paused:
						updatePlayPauseButtons(false);
						// While paused, the elapsed-time view blinks; the Preparing, Stopped and
						// Playing branches stop the blinking and make the view visible again.
						startBlinking();
						break;

					default:
						break;
				}
				// Every state change redraws the whole list, so row indicators for the playing
				// track follow the service.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();

				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
			else if ("net.mivorio.dev260045.app790948.broadcast.POSITION_CHANGED".equals(action))
			{
				if (seekBar != null)
				{
					// The position is in milliseconds and defaults to 0 when the extra is missing;
					// the seek bar and the time text take the same value.
					int ms = intent.getIntExtra("net.mivorio.dev260045.app790948.extra.SEEK_POSITION", 0);

					seekBar.setProgress(ms);
					setTimeCurrentText(TimeFormatter.format(ms));
				}
				else
				{
					int ms = intent.getIntExtra("net.mivorio.dev260045.app790948.extra.SEEK_POSITION", 0);

					setTimeCurrentText(TimeFormatter.format(ms));
				}
			}
			else if ("net.mivorio.dev260045.app790948.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				String text = intent.getStringExtra("net.mivorio.dev260045.app790948.extra.NOW_PLAYING_TEXT");

				// An empty or missing text becomes the no-track string. A non-empty text is
				// blanked instead when the service is stopped and the current status is not
				// already the no-track message.
				if (text == null || text.length() == 0)
				{
					text = getString(R.string.no_track);
				}
				else if (audioService != null)
				{
					AudioService.PlaybackState pbState = audioService.getState();

					if (pbState == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track)))
					{
						text = "";
					}
				}
				setTrackTitle(text);
			}
			else if (!"net.mivorio.dev260045.app790948.broadcast.TRACK_CHANGED".equals(action)
					&& "net.mivorio.dev260045.app790948.broadcast.ERROR".equals(action))
			{
				String msg = intent.getStringExtra("net.mivorio.dev260045.app790948.extra.ERROR_MESSAGE");
				// A missing error message leaves the title as it is.
				if (msg != null)
				{
					setTrackTitle(msg);
				}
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

	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("net.mivorio.dev260045.app790948.SetRingtoneService.RINGTONE_SET".equals(action))
			{
			}
			else if ("net.mivorio.dev260045.app790948.SetRingtoneService.ERROR".equals(action))
			{
			}
		}
	}

	/**
	 * Handles the playlist manager's result broadcasts: loaded, not loaded, expanded, saved and
	 * error.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if ("net.mivorio.dev260045.app790948.Radio231509.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				boolean playingThisPlaylist = false;
				// This must be worked out before the playlist field is replaced, because
				// isSamePlaylist compares against the old playlist. A service with no playlist at
				// all also counts, so it receives the new one.
				if (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)))
				{
					playingThisPlaylist = true;
				}
				// Loading always resets repeat to OFF and keeps the shuffle mode from the current
				// playlist, the service or SEQUENTIAL, in that order.
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getPlaylistMode();
				// The loaded playlist is passed through the manager's static slot rather than in
				// the broadcast intent, so it is read here right after the broadcast.
				Playlist loadedPlaylist = Radio231509_PlaylistManager.getLastPlaylist();

				if (loadedPlaylist != null)
				{
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					// syncPlaylist runs before the adapter refresh, so the current index and
					// playback state copied from the service are what the list shows.
					syncPlaylist(Radio231509.this, playlist);
					refreshPlaylistView();
					// The loaded playlist is sent back to the manager with a SAVE request.
					savePlaylist();
					if (playingThisPlaylist)
					{
						audioService.setPlaylist(playlist);
						// playerType 3 is the same value this activity passes as the PLAYER_TYPE
						// extra in every play and start intent.
						audioService.playerType = 3;
					}
					updatePlaybackUi();
					if (audioService != null)
					{
						// Blinking resumes only if the service is paused on this playlist,
						// matching the Paused branch of the audio receiver.
						if (isPlayingThisPlaylist())
						{
							if (audioService.getState() == AudioService.PlaybackState.Paused)
							{
								startBlinking();
							}
						}
					}
				}
			}
			else if ("net.mivorio.dev260045.app790948.Radio231509.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				// When no saved playlist can be loaded, the activity falls back to expanding one
				// from the resource arrays; the result comes back as PLAYLIST_EXPANDED.
				expandPlaylist();
			}
			else if ("net.mivorio.dev260045.app790948.Radio231509.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				// Same takeover as the loaded case, but without a save here, since expandPlaylist
				// already asks the manager to save after expanding. It always ends by hiding the
				// refresh progress, even when no playlist came back.
				boolean playingThisPlaylist = false;
				if (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)))
				{
					playingThisPlaylist = true;
				}
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getPlaylistMode();
				Playlist loadedPlaylist = Radio231509_PlaylistManager.getLastPlaylist();

				if (loadedPlaylist != null)
				{
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncPlaylist(Radio231509.this, playlist);
					refreshPlaylistView();
					if (playingThisPlaylist)
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}
				hideRefreshProgress();
			}
			else if (!"net.mivorio.dev260045.app790948.Radio231509.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
					&& "net.mivorio.dev260045.app790948.Radio231509.PlaylistManager.broadcast.ERROR".equals(action))
			{
				// This local statusText shadows the field of the same name; the field is not
				// touched here.
				String statusText = intent.getStringExtra("net.mivorio.dev260045.app790948.PlaylistManager.extra.STATUS");

				if (statusText != null)
				{
					// The status extra must be the name of a PlaylistStatus constant, or valueOf
					// throws.
					PlaylistStatus status = PlaylistStatus.valueOf(statusText);

					switch (status)
					{
						case ERROR_SAVING:
						case ERROR_LOADING:
							break;

						// Only a failed expansion ends the refresh spinner; failed saves and loads
						// leave the UI as it is.
						case ERROR_EXPANDING:
							hideRefreshProgress();
							break;

						default:
							break;
					}
				}
			}
		}
	}

	// Brings the cache states of the playlist's items in line with storage and the playing track
	final class CacheSyncTask extends AsyncTask<Object, Object, Boolean>
	{
		/**
		 * doInBackground and onPostExecute read everything through this reference, so it must be
		 * set before execute is called.
		 */
		Radio231509 activity;

		@Override
		protected final Boolean doInBackground(Object[] params)
		{
			// When the cache service is not bound or there is no playlist, nothing is checked and
			// the result is false.
			Playlist currentPlaylist = activity.playlist;
			boolean changed = false;
			if (currentPlaylist != null && activity.audioCacheService != null)
			{
				// wifiConnected holds NetworkUtils.isStorageAvailable and anyConnected holds
				// NetworkUtils.isDownloadAllowed. The first gates the saved-file checks and the
				// second gates starting queued downloads.
				boolean wifiConnected = NetworkUtils.isStorageAvailable();
				boolean anyConnected = NetworkUtils.isDownloadAllowed();

				if (activity.audioService != null)
				{
					// When the service is on another playlist, currentItem is AudioItem.empty(),
					// so no item in this playlist is treated as the current track.
					boolean samePlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					AudioItem currentItem = samePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int size = activity.playlist.size();

					// The loop checks isCancelled on each pass, so cancelling the task in onStop
					// stops it part-way through the list.
					for (int i = 0; i < size && !isCancelled(); i++)
					{
						AudioItem item = activity.playlist.getItem(i);

						if (item != null)
						{
							String itemKey = item.uri;
							boolean isCurrentTrack = item.isSameAs(currentItem);

							if (activity.audioCacheService.hasItem(itemKey))
							{
								CacheItem cacheItem = activity.audioCacheService.getItem(itemKey);

								if (cacheItem.saved)
								{
									// A saved entry loses its saved flag unless storage is
									// available and the file exists at the cache service's path
									// for that key.
									if (!(wifiConnected && isFileCached(activity, itemKey)))
									{
										activity.audioCacheService.setItemSaved(itemKey, false);
										changed = true;
									}
								}
								else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
								{
									if (wifiConnected && isFileCached(activity, itemKey))
									{
										activity.audioCacheService.setItemSaved(itemKey, true);
									}
									else
									{
										activity.audioCacheService.setItemStatus(itemKey, CacheItem.CacheState.NONE);
									}
									changed = true;
								}
								CacheItem.CacheState cachedItemState = cacheItem.state;

								// A QUEUED entry starts downloading only when downloads are
								// allowed and the item is downloadable and not a live stream; the
								// download call does not set changed.
								if (anyConnected && cachedItemState == CacheItem.CacheState.QUEUED)
								{
									if (item.isDownloadable() && !item.type.isLiveStream())
									{
										activity.audioCacheService.download(item.uri);
									}
								}
								else if ((cachedItemState == CacheItem.CacheState.PLAYING || cachedItemState == CacheItem.CacheState.STREAMING)
										&& (!samePlaylist || !isCurrentTrack))
								{
									activity.audioCacheService.setItemStatus(itemKey, CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}
							// The current track's state is taken from the live service, whether or
							// not the cache service already knew the key: STREAMING or PLAYING
							// while playing, PAUSED while paused.
							if (samePlaylist && isCurrentTrack)
							{
								if (activity.audioService.isPlaying())
								{
									if (activity.audioService.isStreaming())
									{
										activity.audioCacheService.setItemStatus(itemKey, CacheItem.CacheState.STREAMING);
									}
									else
									{
										activity.audioCacheService.setItemStatus(itemKey, CacheItem.CacheState.PLAYING);
									}
								}
								else
								{
									if (!activity.audioService.isPaused())
									{
										// A current track that is neither playing nor paused is
										// skipped without changing its cache state or the changed
										// flag.
										continue;
									}
									activity.audioCacheService.setItemStatus(itemKey, CacheItem.CacheState.PAUSED);
								}
								changed = true;
							}
						}
					}
				}
				else
				{
					// Without an audio service, only the saved and downloaded reconciliation runs;
					// playing and queued states are left alone.
					int size = activity.playlist.size();

					for (int i = 0; i < size && !isCancelled(); i++)
					{
						AudioItem item = activity.playlist.getItem(i);

						if (item != null)
						{
							String itemKey = item.uri;

							if (activity.audioCacheService.hasItem(itemKey))
							{
								CacheItem cacheItem = activity.audioCacheService.getItem(itemKey);

								if (cacheItem.saved)
								{
									// A saved entry whose file is still present needs no change,
									// so the loop moves on without setting changed.
									if (wifiConnected && isFileCached(activity, itemKey))
									{
										continue;
									}
									activity.audioCacheService.setItemSaved(itemKey, false);
								}
								else
								{
									// Only downloaded entries are reconciled here; other unsaved
									// states are skipped.
									if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
									{
										continue;
									}
									if (wifiConnected && isFileCached(activity, itemKey))
									{
										activity.audioCacheService.setItemSaved(itemKey, true);
									}
									else
									{
										activity.audioCacheService.setItemStatus(itemKey, CacheItem.CacheState.NONE);
									}
								}
								changed = true;
							}
						}
					}
				}
			}
			else if (activity.playlist != null)
			{
				AudioCacheService service = activity.audioCacheService;
			}
			return new Boolean(changed);
		}

		@Override
		protected final void onCancelled()
		{
		}

		@Override
		protected final void onPostExecute(Boolean changed)
		{
			// The list is redrawn only after a finished, uncancelled pass that changed at least
			// one cache entry.
			if (!isCancelled() && changed && activity.recyclerView != null)
			{
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();

				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * Runs when the AudioService binding started in onStart or playTrackAt comes up. It adopts or
	 * seeds the service's playlist and then handles any pending auto-play.
	 */
	private ServiceConnection audioConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(ComponentName comp, IBinder binder)
		{
			// The binder is cast to ServiceBinder and the service object is read from its
			// serviceRef.
			audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();

			// Setting serviceBound here, with serviceStarting set by the caller, keeps onStart and
			// playTrackAt from binding a second time.
			serviceBound = true;
			updatePlaybackUi();
			if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused)
			{
				startBlinking();
			}

			if (playlist == null)
			{
				return;
			}

			if (audioService == null)
			{
				return;
			}
			Playlist audioPlaylist = audioService.getPlaylist();

			// A service with no tracks gets this activity's playlist, with auto-play off so
			// handing it over does not start playback.
			if (audioPlaylist == null || audioPlaylist.size() == 0)
			{
				// The service doesn't have a playlist so use ours
				audioService.setPlaylist(playlist);
				audioService.playerType = 3;
				audioService.setAutoPlay(false);
			}
			else
			{
				// When the service already holds the same playlist, its instance replaces the
				// local one, so the activity, the adapter and the service all work on one object.
				// A different playlist in the service is left untouched.
				if (playlist.isSamePlaylist(audioPlaylist))
				{
					playlist = audioPlaylist;
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
					PlaylistAdapter adapter = ((PlaylistAdapter) recyclerView.getAdapter());

					if (adapter != null)
					{
						adapter.setPlaylist(audioPlaylist);
					}
				}
			}

			// A track index from the launch intent plays only if the service is stopped, or paused
			// on another playlist, so a track already playing is not cut off. The index is reset
			// to -1 either way, so it is used once.
			if (autoPlayTrack >= 0)
			{
				if (audioService.isStopped() || (audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist())))
				{
					playTrackAt(autoPlayTrack);
				}
				autoPlayTrack = -1;
				autoPlayPending = false;
			}
			else if (autoPlayPending)
			{
				playTrackAt(0);
				autoPlayPending = false;
			}
		}

		@Override
		public final void onServiceDisconnected(ComponentName comp)
		{
			// Only the flag is cleared; audioService keeps its last reference until onDestroy.
			serviceBound = false;
		}
	};

	/**
	 * Binding for the cache service that CacheSyncTask and the download and delete context actions
	 * use directly; while it is unbound those actions start the service with intents instead.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(ComponentName comp, IBinder binder)
		{
			audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();

			cacheBound = true;
			// The cache service is switched to the shared cache file first, and then asked to
			// merge this activity's own cache file into it.
			audioCacheService.switchFile("audio_cache.dat");
			audioCacheService.requestMerge("Radio231509_cache.dat");
		}

		@Override
		public final void onServiceDisconnected(ComponentName comp)
		{
			cacheBound = false;
			loader = null;
		}
	};

	// Static variables
	private static MivorioActivity.ThemeChecker themeHelper = new MivorioActivity.ThemeChecker();
	private static boolean enabled = true;

	// Unsaved variables
	int appNameResId = -1;
	/**
	 * Holds the last text passed to setTrackTitle. It is kept across recreation and compared with
	 * the no-track string to decide when to blank the title.
	 */
	private String statusText;
	private ServiceTask loader;
	private MenuItem refreshItem;
	private Playlist playlist;
	private LinearLayoutManager layoutManager;
	/**
	 * Pending ringtone request: the type code 1, 2 or 3 (ringtone, notification, alarm), doubling
	 * as the permission request code, with -1 meaning none. It is paired with permissionTrackIndex
	 * and both are reset together when a request flow ends.
	 */
	private int permissionRequestCode = -1;
	private int permissionTrackIndex = -1;
	/**
	 * True while the track-info dialog is open. Its OK and cancel handlers clear it, and
	 * onPrepareDialog fills the dialog only while it is set.
	 */
	boolean showingTrackInfo;
	private View trackInfoView;
	private boolean refreshProgressVisible;
	private boolean retainedInstance;
	private Toast toast = null;
	int trackInfoScrollY;
	private int textColor = -536870913;
	private int tintColor = -536870913;
	private boolean serviceBound = false;
	/**
	 * Set just before bindService and cleared in onStop, so a second bind is not attempted before
	 * onServiceConnected has run.
	 */
	private boolean serviceStarting = false;
	private CacheSyncTask metadataTask;
	private TextView timeCurrentView;
	private int swatchColor;
	private SeekBar seekBar;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;
	private boolean playlistExpandable;
	/**
	 * Whether the refresh menu item is shown; it is true only for expandable playlists.
	 */
	private boolean needsRefresh;
	private boolean ringtoneEnabled = false;
	private boolean notificationEnabled = false;
	private boolean alarmEnabled = false;
	private boolean shareEnabled = true;
	private boolean shareMenuVisible = true;
	/**
	 * Track index to auto-play once the service and playlist are both ready; -1 means none.
	 */
	private int autoPlayTrack = -1;
	private boolean autoPlayPending;

	/**
	 * Toggled on each blink tick; the time view is shown when it is true and hidden when it is
	 * false.
	 */
	private boolean blinkVisible = false;
	private final Handler handler = new Handler();
	private AudioService audioService;
	private AudioCacheService audioCacheService;
	private AudioServiceReceiver audioReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private boolean cacheBound;
	protected RecyclerView recyclerView;
	/**
	 * Each tick flips the elapsed-time view between visible and invisible; stopBlinking stops the
	 * timer and forces the view visible.
	 */
	private Blinker blinkTimer = new Blinker(new Runnable()
	{
		@Override
		public final void run()
		{
			if (timeCurrentView != null)
			{
				timeCurrentView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});
	private LocalBroadcastManager broadcastManager;
	/**
	 * Shows the service position and reposts itself one second later only while the service is
	 * playing, so the chain ends by itself on pause or stop. A position of -1 shows 0:00.
	 */
	private Runnable progressUpdater = new Runnable()
	{
		@Override
		public final void run()
		{
			if (audioService != null)
			{
				if (seekBar != null)
				{
					int position = audioService.getPosition();

					if (position != -1)
					{
						seekBar.setProgress(position);
						setTimeCurrentText(TimeFormatter.format(position));
					}
					else
					{
						seekBar.setProgress(position);
						setTimeCurrentText("0:00");
					}
					if (audioService.isPlaying())
					{
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
				else
				{
					int position = audioService.getPosition();

					if (position != -1)
					{
						setTimeCurrentText(TimeFormatter.format(position));
					}
					else
					{
						setTimeCurrentText("0:00");
					}
					if (audioService.isPlaying())
					{
						// Without a seek bar, the repost goes through the time view instead, so
						// updatePlaybackUi and onStop, which remove callbacks on that view, can
						// cancel it.
						timeCurrentView.postDelayed(progressUpdater, 1000);
					}
				}
			}
		}
	};
	/**
	 * Read from PodcastPreferences in each onStart.
	 */
	private PlayerType playMode = PlayerType.STREAM;
	private int displayRotation = -1;
	/**
	 * The track-info fields hold what dialog 2 shows. applyTrackInfo fills them, onPrepareDialog
	 * reads them, and they are saved and restored with the instance state.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Track whose info is being fetched for dialog 3; it is parcelled into the saved state so a
	 * recreated activity knows a fetch was under way.
	 */
	AudioItem pendingItem;
	/**
	 * isNewTrackHtml treats this URL as not new. For live streams that means the metadata fetch is
	 * skipped and empty info is shown.
	 */
	volatile String lastBadHtml;
	/**
	 * The running info task; the progress dialog's cancel handler and onDestroy cancel it.
	 */
	TrackInfoTask pendingTask;

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Radio231509_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Radio";
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	@Override
	protected boolean isParentReachable()
	{
		// Delegates to the shared static theme checker with the "material" key.
		return themeHelper.isReachable(this, "material");
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		broadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Radio231509_activity_title);

		// The controls come from a ViewStub. With NO_ID as the inflated id, the inflated root
		// keeps whatever id its own layout gives it instead of taking the stub's id.
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);

		if (stub != null)
		{
			stub.setLayoutResource(R.layout.radio_controls);
			stub.setInflatedId(View.NO_ID);
			if (stub.inflate() == null)
			{
				stub.setVisibility(View.GONE);
			}
		}
		// Each control button is looked up once and routed to onClick. A button missing from the
		// layout stays null and is skipped.
		if (playButton == null)
		{
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null)
		{
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null)
		{
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null)
		{
			pauseButton.setOnClickListener(this);
		}
		if (stopButton == null)
		{
			stopButton = (ImageButton) findViewById(R.id.stop);
		}
		if (stopButton != null)
		{
			stopButton.setOnClickListener(this);
		}
		// audio_main must contain R.id.recycler; later code calls recyclerView methods without a
		// null check in several places.
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		if (appNameResId == -1)
		{
			appNameResId = AppInfo.getAppNameResId(this);
		}

		boolean restoringTrackInfo;

		// restoringTrackInfo becomes true when the info dialog was open or a fetch was pending. It
		// only affects the max age passed to loadPlaylist below.
		if (savedInstanceState != null)
		{
			restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = restoringTrackInfo;
			// The keys read here must match the ones written in onSaveInstanceState, including the
			// literal "LastBad7Html".
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingItem != null)
			{
				restoringTrackInfo = true;
			}
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null)
			{
				setTrackTitle(statusText);
			}
			refreshProgressVisible = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needsRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		else
		{
			restoringTrackInfo = false;
		}

		Intent intent = getIntent();

		// Launch extras are read only on a fresh start, so recreating the activity after rotation
		// does not auto-play the track again.
		if (intent != null && savedInstanceState == null)
		{
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		autoPlayPending = false;
		// If the manager is not already loading or expanding, an expandable playlist is loaded
		// from JSON and a fixed one is built synchronously from resources. If the manager is busy,
		// its broadcast will deliver the playlist later.
		if (!Radio231509_PlaylistManager.isLoadingOrExpanding(this))
		{
			playlistExpandable = Playlist.isExpandable(this, R.array.Radio231509_track_types, R.array.Radio231509_track_files);
			if (playlistExpandable)
			{
				needsRefresh = true;
				// The max age is 86400000 ms, 24 hours, for a normal start, and 0 when the info
				// dialog was showing or being restored.
				loadPlaylist(!showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L);
			}
			else
			{
				// The fixed playlist is built from four parallel resource arrays (files, titles,
				// descriptions, types), so entries at the same index describe one track.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);

				expander.path = "Radio231509/radio_playlist_790948_260045_231509";
				Playlist.PlaylistExpander tracks = expander.addTracks(this, R.array.Radio231509_track_files, R.array.Radio231509_track_titles,
						R.array.Radio231509_track_descriptions, R.array.Radio231509_track_types);

				tracks.source = Playlist.PlaylistSource.AUTOMATIC;
				tracks.shuffleMode = getPlaylistMode();
				tracks.repeatMode = Playlist.RepeatMode.OFF;
				tracks.id = getClass().getName();
				playlist = tracks.build();
				refreshPlaylistView();
			}
		}
		else
		{
			if (savedInstanceState == null)
			{
				// On a fresh start both flags take the expandability result, so the refresh action
				// appears while the manager works.
				needsRefresh = playlistExpandable = Playlist.isExpandable(this, R.array.Radio231509_track_types, R.array.Radio231509_track_files);
			}
			if (Radio231509_PlaylistManager.isExpanding(this))
			{
				updateRefreshProgress();
			}
		}
		// Stream 3 is AudioManager.STREAM_MUSIC, so the hardware volume keys adjust media volume
		// on this screen.
		setVolumeControlStream(3);
		AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		Display defaultDisplay = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();

		if (defaultDisplay != null)
		{
			displayRotation = defaultDisplay.getRotation();
		}
		// -1 means no swatch colour yet, so applyToolbarTheme takes the text colour from the
		// toolbar theme.
		applyToolbarTheme(-1);
	}

	/**
	 * Builds share text. For example, title "Song", artist "Band", no album and year "1999" gives
	 * "Song (Band, 1999)". A shareable item then gets a space and its URI appended, and the whole
	 * string is formatted into the listening_to resource.
	 */
	private String buildNowPlayingText(AudioItem item)
	{
		String text = "";
		if (item != null)
		{
			String title = item.title;

			if (title != null && title.length() > 0)
			{
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				boolean hasArtist = (artist != null && artist.length() > 0);
				boolean hasAlbum = (album != null && album.length() > 0);
				boolean hasYear = (year != null && year.length() > 0);

				text = title;
				// Parentheses are added only when at least one of artist, album or year is
				// present; a lone title stays bare.
				if (hasArtist || hasAlbum || hasYear)
				{
					text = title + " (";
					if (hasArtist)
					{
						text = text + artist;
						if (hasAlbum)
						{
							text = text + ", " + album;
						}
						if (hasYear)
						{
							text = text + ", " + year;
						}
					}
					else if (hasAlbum)
					{
						text = text + album;
						if (hasYear)
						{
							text = text + ", " + year;
						}
					}
					else if (hasYear)
					{
						text = text + year;
					}
					text = text + ")";
				}
				if (item.hasShareableUri())
				{
					if (text.length() > 0)
					{
						text = text + " ";
					}
					text = text + item.uri;
				}
			}
			else
			{
				// An item without a title is described by its URI alone, and by an empty string if
				// that is empty too.
				String url = item.uri;

				if (url != null && url.length() > 0)
				{
					text = item.uri;
				}
			}
		}
		return getString(R.string.listening_to, text);
	}

	/**
	 * Copies the service's position and playback state onto a newly loaded or expanded playlist,
	 * then gives it to the service. It returns early when there is no service or no playlist, or
	 * when the service holds a different playlist.
	 */
	static void syncPlaylist(Radio231509 activity, Playlist playlist)
	{
		if (activity.audioService == null)
		{
			return;
		}
		if (playlist == null)
		{
			return;
		}
		Playlist audioPlaylist = activity.audioService.getPlaylist();

		if (audioPlaylist != null)
		{
			Playlist.ensureInitialized();
			// The matches check compares the service's playlist with the activity's field, not the
			// parameter; both callers assign the field to the parameter beforehand.
			if (!audioPlaylist.matches(activity.playlist))
			{
				if (!audioPlaylist.isSamePlaylist(playlist))
				{
					return; // some other playlist
				}
				// The service's own index is kept as is when it still points at the service's
				// current item, even if that item now sits elsewhere in the new list. Only
				// otherwise is the item searched for, first by equality and then by URI.
				int index = audioPlaylist.getCurrentIndex();

				if (index == -1 || !AudioItem.areSame(audioPlaylist.getItem(index), activity.audioService.getCurrentItem()))
				{
					AudioItem current = activity.audioService.getCurrentItem();

					if (current != null)
					{
						index = playlist.indexOf(current);
						if (index == -1)
						{
							index = playlist.indexOfUri(current.uri);
						}
					}
					else
					{
						index = -1;
					}
				}
				// An index of -1, or one out of range for the new playlist, leaves the new
				// playlist's current index unchanged.
				if (playlist.isValidIndex(index))
				{
					playlist.setCurrentIndex(index);
				}
			}
			playlist.playbackState = activity.audioService.getState();
		}
		// This runs even when the service had no playlist, so the service always ends up holding
		// the passed playlist unless it was on another playlist.
		activity.audioService.setPlaylist(playlist);
		activity.audioService.playerType = 3;
	}

	/**
	 * False when the cache service is unbound or the name is null or empty; otherwise true only if
	 * a file exists at the path the cache service gives for that name.
	 */
	static boolean isFileCached(Radio231509 activity, String fileName)
	{
		return activity.audioCacheService != null && fileName != null && fileName.length() > 0
				&& new File(activity.audioCacheService.getFilePath(fileName)).exists();
	}

	/**
	 * Records the request, then sets the sound at once if external-storage write permission is
	 * already granted. Otherwise it asks for the permission, with a rationale dialog when Android
	 * suggests one, and the answer arrives in onRequestPermissionsResult under the same 1, 2 or 3
	 * code.
	 */
	private void setRingtoneWithPermission(int ringtoneType, int trackIndex)
	{
		permissionRequestCode = ringtoneType;
		permissionTrackIndex = trackIndex;
		int hasStorageWritePermission = android.support.v4.content.ContextCompat.checkSelfPermission(this,
				android.Manifest.permission.WRITE_EXTERNAL_STORAGE);

		if (hasStorageWritePermission != PackageManager.PERMISSION_GRANTED)
		{
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				String message = getString(R.string.file_save_permission_request);

				showConfirmDialog(message, new DialogInterface.OnClickListener()
				{
					@Override
					public final void onClick(DialogInterface dialog, int which)
					{
						switch (which)
						{
							case DialogInterface.BUTTON_POSITIVE:
								// The rationale's OK button reads permissionRequestCode when
								// clicked, so the request code is whatever is pending at that
								// moment.
								ActivityCompat.requestPermissions(Radio231509.this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
										permissionRequestCode);
								break;

							case DialogInterface.BUTTON_NEGATIVE:
							default:
								permissionRequestCode = -1;
								permissionTrackIndex = -1;
								break;
						}
					}
				}, new DialogInterface.OnCancelListener()
				{
					@Override
					public final void onCancel(DialogInterface dialog)
					{
						permissionRequestCode = -1;
						permissionTrackIndex = -1;
					}
				});
			}
			else
			{
				ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, ringtoneType);
			}
		}
		else
		{
			// Codes 1, 2 and 3 map to the ringtone, notification and alarm types; any other code
			// does nothing except clear the pending request.
			switch (ringtoneType)
			{
				case 1:
					setRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
					break;

				case 2:
					setRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;

				case 3:
					setRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
					break;

				default:
					break;
			}
			permissionRequestCode = -1;
			permissionTrackIndex = -1;
		}
	}

	/**
	 * Asks the playlist manager service to load the saved JSON playlist if it is no older than
	 * validMillis. The answer comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
	 */
	private void loadPlaylist(long validMillis)
	{
		Intent msgIntent = new Intent("net.mivorio.dev260045.app790948.Radio231509.PlaylistManager.action.LOAD", null, this,
				Radio231509_PlaylistManager.class);

		msgIntent.putExtra("net.mivorio.dev260045.app790948.PlaylistManager.extra.FILENAME", "Radio231509_playlist.json");
		msgIntent.putExtra("net.mivorio.dev260045.app790948.PlaylistManager.extra.MAX_AGE_MILLISECS", validMillis);
		startService(msgIntent);
	}

	private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener)
	{
		// OK and Cancel share one listener, which tells them apart by the button constant;
		// dismissing with back goes to the separate cancel listener.
		android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener);
		Dialog dialog = builder.create();

		dialog.show();
	}

	/**
	 * Builds dialog 2, which shows the track info, and dialog 3, an indeterminate progress dialog
	 * that triggers the info fetch. Other ids go to the base class.
	 */
	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog = null;

		switch (id)
		{
			case 2: // track info
				LayoutInflater inflater = LayoutInflater.from(this);

				// The inflated view is kept in a field so onPrepareDialog can fill it and
				// onSaveInstanceState can read its scroll position.
				trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
				android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);

				builder.setTitle(R.string.track_info_dialog_title).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
				{
					@Override
					public final void onClick(DialogInterface dialog, int whichButton)
					{
						showingTrackInfo = false; // Notify any background tasks (or async callbacks) to stop updating dialog
					}
				}).setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public final void onCancel(DialogInterface dialog)
					{
						showingTrackInfo = false; // Notify any background tasks (or async callbacks) to stop updating dialog
					}
				});
				dialog = builder.create();
				break;

			case 3: // getting track info
				ProgressDialog progressDialog = new ProgressDialog(this);

				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public final void onCancel(DialogInterface dialog)
					{
						// Cancelling the progress dialog cancels the fetch and removes the dialog,
						// so the next showDialog(3) builds a fresh one and starts a new fetch.
						if (pendingTask != null)
						{
							pendingTask.cancel(true);
							pendingTask = null;
							pendingItem = null;
							removeDialog(3);
						}
					}
				});
				dialog = progressDialog;
				break;

			default:
				dialog = super.onCreateDialog(id);
				break;
		}
		return dialog;
	}

	/**
	 * Dialog 2 is filled from the track-info fields each time it is shown. Dialog 3 starts the
	 * fetch for pendingItem; with no pending item, it is removed again.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);
		if (id == 2)
		{
			// Each optional field has a heading, a divider line and a text view. All three are
			// shown for a non-empty value and hidden with GONE for an empty or null one.
			if (showingTrackInfo && trackInfoView != null)
			{
				TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);

				if (titleText != null)
				{
					// An empty title shows the no-title string rather than hiding the row.
					titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
				}

				View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				View artistLine = trackInfoView.findViewById(R.id.artist_line);
				TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);

				if (trackInfoArtist != null && trackInfoArtist.length() > 0)
				{
					if (artistHeading != null)
					{
						artistHeading.setVisibility(View.VISIBLE);
					}
					if (artistLine != null)
					{
						artistLine.setVisibility(View.VISIBLE);
					}
					if (artistText != null)
					{
						artistText.setText(trackInfoArtist);
						artistText.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (artistHeading != null)
					{
						artistHeading.setVisibility(View.GONE);
					}
					if (artistLine != null)
					{
						artistLine.setVisibility(View.GONE);
					}
					if (artistText != null)
					{
						artistText.setVisibility(View.GONE);
					}
				}

				View albumHeading = trackInfoView.findViewById(R.id.album_heading);
				View albumLine = trackInfoView.findViewById(R.id.album_line);
				TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);

				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
				{
					if (albumHeading != null)
					{
						albumHeading.setVisibility(View.VISIBLE);
					}
					if (albumLine != null)
					{
						albumLine.setVisibility(View.VISIBLE);
					}
					if (albumText != null)
					{
						albumText.setText(trackInfoAlbum);
						albumText.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (albumHeading != null)
					{
						albumHeading.setVisibility(View.GONE);
					}
					if (albumLine != null)
					{
						albumLine.setVisibility(View.GONE);
					}
					if (albumText != null)
					{
						albumText.setVisibility(View.GONE);
					}
				}

				View yearHeading = trackInfoView.findViewById(R.id.year_heading);
				View yearLine = trackInfoView.findViewById(R.id.year_line);
				TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);

				if (trackInfoYear != null && trackInfoYear.length() > 0)
				{
					if (yearHeading != null)
					{
						yearHeading.setVisibility(View.VISIBLE);
					}
					if (yearLine != null)
					{
						yearLine.setVisibility(View.VISIBLE);
					}
					if (yearText != null)
					{
						yearText.setText(trackInfoYear);
						yearText.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (yearHeading != null)
					{
						yearHeading.setVisibility(View.GONE);
					}
					if (yearLine != null)
					{
						yearLine.setVisibility(View.GONE);
					}
					if (yearText != null)
					{
						yearText.setVisibility(View.GONE);
					}
				}

				View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
				{
					if (shoutcastHeading != null)
					{
						shoutcastHeading.setVisibility(View.VISIBLE);
					}
					if (shoutcastLine != null)
					{
						shoutcastLine.setVisibility(View.VISIBLE);
					}
					if (shoutcastText != null)
					{
						shoutcastText.setText(trackInfoShoutcast);
						shoutcastText.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (shoutcastHeading != null)
					{
						shoutcastHeading.setVisibility(View.GONE);
					}
					if (shoutcastLine != null)
					{
						shoutcastLine.setVisibility(View.GONE);
					}
					if (shoutcastText != null)
					{
						shoutcastText.setVisibility(View.GONE);
					}
				}

				View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
				View descriptionLine = trackInfoView.findViewById(R.id.description_line);
				TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);

				if (trackInfoDescription != null && trackInfoDescription.length() > 0)
				{
					if (descriptionHeading != null)
					{
						descriptionHeading.setVisibility(View.VISIBLE);
					}
					if (descriptionLine != null)
					{
						descriptionLine.setVisibility(View.VISIBLE);
					}
					if (descriptionText != null)
					{
						descriptionText.setText(trackInfoDescription);
						descriptionText.setVisibility(View.VISIBLE);

						final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);

						if (scrollView != null)
						{
							// Restore the scroll position once the dialog is laid out
							scrollView.post(new Runnable()
							{
								@Override
								public final void run()
								{
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
						// The description branch returns early after scheduling the scroll
						// restore; both paths leave the method with the dialog filled.
						return;
					}
				}
				else
				{
					if (descriptionHeading != null)
					{
						descriptionHeading.setVisibility(View.GONE);
					}
					if (descriptionLine != null)
					{
						descriptionLine.setVisibility(View.GONE);
					}
					if (descriptionText != null)
					{
						descriptionText.setVisibility(View.GONE);
					}
				}
				return;
			}
		}
		else if (id == 3)
		{
			final AudioItem item = pendingItem;

			if (item != null)
			{
				// Live streams go to a metadata fetch unless their URL equals lastBadHtml, in
				// which case empty info is shown at once.
				if (item.type.isLiveStream())
				{
					if (isNewTrackHtml(item.uri))
					{
						pendingItem = item;
						MetadataFetchTask task = new MetadataFetchTask(new Radio231509ResultListener(this, item));

						pendingTask = task;
						task.execute(new String[]{item.uri});
						return;
					}
					showTrackInfo(item, TrackInfo2.empty());
					return;
				}
				// Non-live items use an AssetInfoTask for bundled assets and a StreamInfoTask for
				// anything else. Both report back through the same Radio231509TrackInfoCallback.
				pendingItem = item;
				TrackInfoCallback listener = new Radio231509TrackInfoCallback(this, item);

				if (item.isAsset())
				{
					AssetInfoTask task = new AssetInfoTask(listener);

					pendingTask = task;
					try
					{
						String url = item.uri;
						String folder = playlist != null ? playlist.folder : null;
						// The asset path gets the playlist folder as a prefix when one is set; for
						// example, folder "music" and URI "a.mp3" open "music/a.mp3".
						String path = folder != null && !"".equals(folder) ? folder + "/" + url : url;

						task.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
						return;
					}
					catch (IOException e)
					{
						// If the asset cannot be opened, the pending state is cleared and a
						// fallback runnable for the item is posted instead of running a task.
						e.printStackTrace();
						pendingTask = null;
						pendingItem = null;
						if (handler != null)
						{
							handler.post(new Radio231509FallbackRunnable(this, item));
						}
						return;
					}
				}
				StreamInfoTask task = new StreamInfoTask(listener);

				pendingTask = task;
				task.execute(new String[]{item.uri});
				return;
			}
			// Removal is posted to the handler rather than done inside this prepare callback.
			if (handler != null)
			{
				handler.post(new Runnable()
				{
					@Override
					public final void run()
					{
						removeDialog(3);
					}
				});
			}
		}
	}

	/**
	 * Fills the track-info fields from the item and the fetched info. Artist, album and year are
	 * always cleared and the description always comes from the item.
	 */
	private void applyTrackInfo(AudioItem item, TrackInfo2 info)
	{
		// Info counts as missing when it is null or the very TrackInfo2.empty() instance, since
		// the check uses reference equality. Only the item's title is shown then, and the stream
		// section is blanked.
		if (info == null || info == TrackInfo2.empty())
		{
			trackInfoTitle = item.title;
			trackInfoShoutcast = "";
		}
		else
		{
			String endl = System.getProperty("line.separator");

			// A non-empty song title is placed under the item title after a blank line, for
			// example "Station" + two separators + "Current Song".
			trackInfoTitle = (info.getSongTitle().length() > 0) ? item.title + endl + endl + info.getSongTitle() : item.title;
			// The stream section has five lines: online when status is non-zero and offline
			// otherwise, then current and unique listeners, peak listeners, max listeners and
			// bitrate.
			trackInfoShoutcast = getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + endl
					+ getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + endl
					+ getString(R.string.metadata_peak_listeners, info.peakListeners) + endl
					+ getString(R.string.metadata_max_listeners, info.maxListeners) + endl
					+ getString(R.string.metadata_bitrate, info.bitrate);
		}
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}

	/**
	 * Called with fetched info. It clears the pending fetch at once, then on the UI handler swaps
	 * the progress dialog for the info dialog, scrolled back to the top.
	 */
	void showTrackInfo(final AudioItem item, final TrackInfo2 info)
	{
		pendingTask = null;
		pendingItem = null;
		if (handler != null)
		{
			handler.post(new Runnable()
			{
				@Override
				public final void run()
				{
					removeDialog(3);
					applyTrackInfo(item, info);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
					isNewTrackHtml(item.uri);
				}
			});
		}
	}

	/**
	 * Applies a shuffle mode to both the local playlist and the service's playlist, which may be
	 * the same object, and stores its name under PLAYLIST_MODE. A non-empty message is shown as a
	 * toast.
	 */
	private void setPlaylistMode(Playlist.ShuffleMode shuffleMode, String msg)
	{
		if (playlist != null)
		{
			playlist.shuffleMode = shuffleMode;
		}
		Playlist audioPlaylist = (audioService != null) ? audioService.getPlaylist() : null;

		if (audioPlaylist != null)
		{
			audioPlaylist.shuffleMode = shuffleMode;
		}
		SharedPreferences prefs = getPrefs();

		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();

			if (editor != null)
			{
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				editor.commit();
			}
		}
		if (msg != null && msg.length() > 0)
		{
			showToast(msg);
		}
	}

	/**
	 * Repeat mode goes to the service through its setter and onto the local playlist, and is
	 * stored under REPEAT_MODE in the same preferences file.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String msg)
	{
		if (audioService != null)
		{
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null)
		{
			playlist.repeatMode = repeatMode;
		}
		SharedPreferences prefs = getPrefs();

		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();

			if (editor != null)
			{
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}
		if (msg != null && msg.length() > 0)
		{
			showToast(msg);
		}
	}

	/**
	 * Play and pause are shown one at a time. Pause appears only when playback is running and the
	 * service is on this playlist, so playback of another playlist still shows play here.
	 */
	private void updatePlayPauseButtons(boolean playing)
	{
		boolean playingThisPlaylist = (playing && isPlayingThisPlaylist());

		if (playButton == null)
		{
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null)
		{
			if (playingThisPlaylist)
			{
				playButton.setVisibility(View.GONE);
			}
			else
			{
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null)
		{
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null)
		{
			if (playingThisPlaylist)
			{
				pauseButton.setVisibility(View.VISIBLE);
			}
			else
			{
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * False for a null URL or one equal to lastBadHtml; true otherwise.
	 */
	private boolean isNewTrackHtml(String url)
	{
		return (url != null && !url.equals(lastBadHtml));
	}

	@Override
	public final void onItemClick(int position)
	{
		// Negative positions, such as a row no longer bound to an item, are ignored.
		if (position < 0)
		{
			return;
		}
		playTrackAt(position);
		getEventAction();
		getActivityTitleForAnalytics();
	}

	/**
	 * Each entry's group id names the action and its item id carries the row position;
	 * onContextItemSelected decodes both.
	 */
	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int position)
	{
		if (playlist == null || !playlist.isValidIndex(position))
		{
			return;
		}
		AudioItem item = playlist.getItem(position);

		if (item != null)
		{
			menu.setHeaderTitle(item.title);
			// The track-info entry is offered only when the row has an item; otherwise the header
			// falls back to a generic title.
			menu.add(6, position, Menu.NONE, R.string.audio_context_menu_track_info);
		}
		else
		{
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		}
		// Setting a ringtone also needs telephony, so devices without a phone type do not get that
		// entry.
		if (ringtoneEnabled && hasPhoneService())
		{
			menu.add(1, position, Menu.NONE, R.string.audio_context_menu_ringtone);
		}
		if (notificationEnabled)
		{
			menu.add(2, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
		}
		if (alarmEnabled)
		{
			menu.add(3, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
		}
		if (shareEnabled)
		{
			menu.add(4, position, Menu.NONE, R.string.audio_context_menu_share);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();

		inflater.inflate(R.menu.radio_list_options_menu, menu);
		// Share is either pinned as an always-visible action with its icon or removed from the
		// menu.
		if (shareMenuVisible)
		{
			MenuItem shareItem = menu.findItem(R.id.share);

			if (shareItem != null)
			{
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareItem != null)
				{
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
		{
			menu.removeItem(R.id.share);
		}
		// The refresh item exists only when needsRefresh is set. If a refresh was started before
		// the menu existed, its progress is shown now.
		if (needsRefresh)
		{
			refreshItem = menu.findItem(R.id.refresh);
			if (refreshProgressVisible)
			{
				updateRefreshProgress();
			}
		}
		else
		{
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Handles the options menu. Cases that leave handled false, including both shuffle entries,
	 * are also passed to the base class.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		Playlist.ShuffleMode newMode;
		Playlist.RepeatMode newRepeat;
		boolean handled;

		switch (item.getItemId())
		{
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;

			case R.id.refresh:
				// The list position is saved before expanding, so refreshPlaylistView scrolls back
				// to it when the expanded playlist arrives.
				savePlaylistState();
				expandPlaylist();
				getEventAction();
				getActivityTitleForAnalytics();
				handled = true;
				break;

			case R.id.repeat_mode_all:
				if (playlist != null)
				{
					newRepeat = Playlist.RepeatMode.ALL_TRACKS;
					setRepeatMode(newRepeat, null);
					handled = true;
				}
				else
				{
					handled = false;
				}
				break;

			case R.id.repeat_mode_off:
				if (playlist != null)
				{
					newRepeat = Playlist.RepeatMode.OFF;
					setRepeatMode(newRepeat, null);
					handled = true;
				}
				else
				{
					handled = false;
				}
				break;

			case R.id.repeat_mode_single:
				if (playlist != null)
				{
					newRepeat = Playlist.RepeatMode.ONE_TRACK;
					setRepeatMode(newRepeat, null);
					handled = true;
				}
				else
				{
					handled = false;
				}
				break;

			case R.id.share:
				String shareText = "";

				// Share text comes first from the service's current track, even if it belongs to
				// another playlist, then from this playlist's current item. If both give nothing,
				// it names the app.
				if (audioService != null && audioService.hasCurrentTrack())
				{
					String trackTitle = audioService.getNowPlayingText();
					// The service's text is skipped when it is the no-track message, leaving only
					// the track URI if that URI is shareable.
					if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track)))
					{
						shareText = getString(R.string.listening_to, trackTitle);
					}
					AudioItem track = audioService.getCurrentItem();
					if (track != null && track.hasShareableUri())
					{
						if (shareText.length() > 0)
						{
							shareText = shareText + " ";
						}
						shareText = shareText + track.uri;
					}
				}
				else if (playlist != null && playlist.getCurrentIndex() != -1)
				{
					AudioItem track = playlist.getCurrentItem();

					shareText = buildNowPlayingText(track);
				}
				if (shareText.length() == 0)
				{
					shareText = getString(R.string.listening_to, AppInfo.getAppName(this, appNameResId));
				}

				Intent sendIntent = new Intent(Intent.ACTION_SEND);
				sendIntent.setType("text/plain");
				sendIntent.putExtra(Intent.EXTRA_TEXT, shareText);
				startActivity(sendIntent);
				handled = true;
				break;

			case R.id.shuffle_mode_off:
				newMode = Playlist.ShuffleMode.SEQUENTIAL;
				setPlaylistMode(newMode, null);
				handled = false;
				break;

			case R.id.shuffle_mode_on:
				newMode = Playlist.ShuffleMode.SHUFFLE;
				setPlaylistMode(newMode, null);
				handled = false;
				break;

			case R.id.stop:
				if (audioService != null)
				{
					// Stop is sent as a service start command with the service's own stop action
					// rather than as a direct method call.
					Intent msgIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());

					startService(msgIntent);
				}
				handled = true;
				break;

			default:
				handled = false;
				break;
		}
		if (!handled)
		{
			return super.onOptionsItemSelected(item);
		}
		return true;
	}

	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		int menuItemId = item.getItemId();

		// Entries added by onCreateItemContextMenu carry the row position here; -1 goes straight
		// to the base class.
		if (menuItemId != -1)
		{
			switch (item.getGroupId())
			{
				case 6: // track information
					if (playlist != null)
					{
						AudioItem track = playlist.getItem(menuItemId);

						if (track != null)
						{
							track.type.isLiveStream();
							// The info fetch starts in onPrepareDialog for dialog 3, which reads
							// pendingItem, so it must be set before showDialog.
							pendingItem = track;
							showDialog(3);
						}
					}
					break;

				case 1: // ringtone
					if (ringtoneEnabled)
					{
						// Sound-setting needs two permissions in turn: system write-settings here,
						// then external storage inside setRingtoneWithPermission.
						if (canWriteSettings())
						{
							setRingtoneWithPermission(1, menuItemId);
						}
						else
						{
							requestWriteSettingsPermission(1, menuItemId);
						}
						return true;
					}
					break;

				case 2: // notification sound
					if (notificationEnabled)
					{
						if (canWriteSettings())
						{
							setRingtoneWithPermission(2, menuItemId);
						}
						else
						{
							requestWriteSettingsPermission(2, menuItemId);
						}
						return true;
					}
					break;

				case 3: // alarm sound
					if (alarmEnabled)
					{
						if (canWriteSettings())
						{
							setRingtoneWithPermission(3, menuItemId);
						}
						else
						{
							requestWriteSettingsPermission(3, menuItemId);
						}
						return true;
					}
					break;

				case 4: // share
					if (shareEnabled)
					{
						Intent sendIntent = null;

						// Share text for a single row is built with buildNowPlayingText and falls
						// back to the app name when it comes out empty.
						if (playlist != null)
						{
							AudioItem track = playlist.getItem(menuItemId);

							if (track != null)
							{
								String shareText = buildNowPlayingText(track);

								if (shareText.length() == 0)
								{
									shareText = getString(R.string.listening_to, AppInfo.getAppName(this, appNameResId));
								}
								sendIntent = new Intent(Intent.ACTION_SEND);
								sendIntent.setType("text/plain");
								sendIntent.putExtra(Intent.EXTRA_TEXT, shareText);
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
						if (sendIntent != null)
						{
							startActivity(sendIntent);
						}
						return true;
					}
					break;

				case 11: // download, then play
					if (playlist != null)
					{
						AudioItem addItem = playlist.getItem(menuItemId);

						// Download-then-play applies only to downloadable, non-live items. It
						// builds a PLAY command for the track and wraps it in a PendingIntent that
						// the cache side fires when the download completes.
						if (addItem != null && addItem.isDownloadable() && !addItem.type.isLiveStream())
						{
							int requestCode = RequestCodes.next();
							Playlist nextPlaylist = playlist;
							String nextTitle = addItem.title;
							Intent msgIntent = new Intent("net.mivorio.dev260045.app790948.audio.action.PLAY", null, this, AudioService.class);

							msgIntent.putExtra("net.mivorio.dev260045.app790948.extra.TRACK_INDEX", menuItemId);
							msgIntent.putExtra("net.mivorio.dev260045.app790948.extra.PLAYER_TYPE", 3);
							if (nextPlaylist != null)
							{
								msgIntent.putExtra("net.mivorio.dev260045.app790948.extra.PLAYLIST_ID", nextPlaylist.id);
							}
							msgIntent.putExtra("net.mivorio.dev260045.app790948.extra.PLAYLIST_MANAGER_PREFIX", Radio231509_PlaylistManager.actionPrefix());
							if (nextTitle != null && !nextTitle.isEmpty())
							{
								msgIntent.putExtra("net.mivorio.dev260045.app790948.extra.TITLE", nextTitle);
							}
							// A load intent for the saved playlist JSON goes along as its own
							// PendingIntent. Each PendingIntent gets a new request code from
							// RequestCodes.next, so the two stay distinct.
							Intent loadIntent = Radio231509_PlaylistManager.createLoadIntent(this, "Radio231509_playlist.json");

							msgIntent.putExtra("net.mivorio.dev260045.app790948.extra.PLAYLIST_LOAD_INTENT",
									PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));

							PendingIntent dlComplete = PendingIntent.getService(this, requestCode, msgIntent, 0);

							if (dlComplete != null)
							{
								// A bound cache service queues the download directly; otherwise
								// the cache service is started with a DOWNLOAD intent carrying the
								// same autoplay PendingIntent.
								if (audioCacheService != null)
								{
									audioCacheService.queueDownload(addItem.uri, false, true, dlComplete);
								}
								else
								{
									Intent dlIntent = new Intent("net.mivorio.dev260045.app790948.AudioCache.action.DOWNLOAD", null,
											getApplicationContext(), AudioCacheService.class);

									dlIntent.putExtra("net.mivorio.dev260045.app790948.extra.FROM_URI", addItem.uri);
									dlIntent.putExtra("net.mivorio.dev260045.app790948.extra.AUTOPLAY", true);
									dlIntent.putExtra("net.mivorio.dev260045.app790948.extra.AUTOPLAY_INTENT", dlComplete);
									startService(dlIntent);
								}
								getEventAction();
								getActivityTitleForAnalytics();
								return true;
							}
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
							return true;
						}
					}
					break;

				case 12: // download
					if (playlist != null)
					{
						AudioItem saveItem = playlist.getItem(menuItemId);
						if (saveItem != null && saveItem.isDownloadable() && !saveItem.type.isLiveStream())
						{
							// Plain download, without autoplay, also goes straight to a bound
							// cache service or else through a DOWNLOAD intent.
							if (audioCacheService != null)
							{
								audioCacheService.download(saveItem.uri);
							}
							else
							{
								Intent msgIntent2 = new Intent("net.mivorio.dev260045.app790948.AudioCache.action.DOWNLOAD", null,
										getApplicationContext(), AudioCacheService.class);

								msgIntent2.putExtra("net.mivorio.dev260045.app790948.extra.FROM_URI", saveItem.uri);
								msgIntent2.putExtra("net.mivorio.dev260045.app790948.extra.AUTOPLAY", false);
								startService(msgIntent2);
							}
							return true;
						}
					}
					break;

				case 13: // cancel download
					if (playlist != null && audioCacheService != null)
					{
						AudioItem cacheItem = playlist.getItem(menuItemId);
						if (cacheItem != null)
						{
							audioCacheService.cancelDownload(cacheItem.uri);
							return true;
						}
					}
					break;

				case 14:
				case 15: // play
					playTrackAt(menuItemId);
					getEventAction();
					getActivityTitleForAnalytics();
					return true;

				case 16: // pause
					// Pause and stop act only on the row that is the current track of the playlist
					// the service is playing; other rows fall through to the final return true.
					if (audioService != null && playlist != null && (playlist.isSamePlaylist(audioService.getPlaylist()) && (playlist.isCurrentIndex(menuItemId))))
					{
						audioService.playerType = 3;
						audioService.setAutoPlay(false);

						Intent msgIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());

						startService(msgIntent);
						return true;
					}
					break;

				case 17: // stop
					if (audioService != null && playlist != null && (playlist.isSamePlaylist(audioService.getPlaylist()) && (playlist.isCurrentIndex(menuItemId))))
					{
						audioService.playerType = 3;
						audioService.setAutoPlay(false);

						Intent msgIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());

						startService(msgIntent);
						return true;
					}
					break;

				case 18: // clear playback progress
					if (audioService != null && playlist != null)
					{
						boolean callUpdateProgress = false;

						// The service's position is reset only for the current track of this
						// playlist. Any row's cached progress is set to 0 when the cache service
						// is bound, and the list is redrawn.
						if (playlist.isSamePlaylist(audioService.getPlaylist()) && (playlist.isCurrentIndex(menuItemId)))
						{
							audioService.playerType = 3;
							audioService.setAutoPlay(false);
							audioService.resetPosition();
							if (audioCacheService != null)
							{
								audioCacheService.updateProgress(playlist.getUri(menuItemId), 0);
							}
							callUpdateProgress = true;
						}
						else if (audioCacheService != null)
						{
							audioCacheService.updateProgress(playlist.getUri(menuItemId), 0);
							callUpdateProgress = true;
						}
						if (callUpdateProgress)
						{
							RecyclerView.Adapter adapter = recyclerView.getAdapter();

							if (adapter != null)
							{
								adapter.notifyDataSetChanged();
								return true;
							}
						}
					}
					break;

				case 19: // delete cached file
					if (playlist != null)
					{
						AudioItem removeItem = playlist.getItem(menuItemId);

						if (removeItem != null)
						{
							// Deleting a cached file uses the bound cache service when available,
							// and otherwise a DELETE intent carrying the item's URI.
							if (audioCacheService != null)
							{
								audioCacheService.deleteItem(removeItem.uri);
							}
							else
							{
								Intent msgIntent3 = new Intent("net.mivorio.dev260045.app790948.AudioCache.action.DELETE", null,
										getApplicationContext(), AudioCacheService.class);

								msgIntent3.putExtra("net.mivorio.dev260045.app790948.extra.FROM_URI", removeItem.uri);
								startService(msgIntent3);
							}
							return true;
						}
					}
					break;

				default:
					return super.onContextItemSelected(item);
			}
			return true;
		}
		return super.onContextItemSelected(item);
	}

	/**
	 * Sets the index, then sends the play command with the track index after giving the service
	 * this playlist. It does nothing when the adapter has no item there or the service reference
	 * is null.
	 */
	private void playTrackAt(int position)
	{
		if (playlist != null)
		{
			playlist.setCurrentIndex(position);
		}
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem nextItem = (adapter != null) ? (AudioItem) adapter.getItem(position) : null;

		if (nextItem != null && audioService != null)
		{
			audioService.setPlaylist(playlist);
			audioService.playerType = 3;
			audioService.setAutoPlay(false);

			Intent msgIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());

			msgIntent.putExtra("net.mivorio.dev260045.app790948.extra.TRACK_INDEX", position);
			startService(msgIntent);
			// Clearing the cached title view makes updatePlaybackUi fetch the now-playing text
			// again.
			trackTitleView = null;
			// If the service is no longer bound, it is rebound with the same play intent and the
			// UI update is left to onServiceConnected.
			if (!serviceBound)
			{
				serviceStarting = true;
				bindService(msgIntent, audioConnection, Context.BIND_AUTO_CREATE);
				return;
			}
			updatePlaybackUi();
		}
	}

	/**
	 * The time view is looked up lazily because onCreate does not fetch it and it may be absent
	 * from the inflated controls.
	 */
	private void setTimeCurrentText(String value)
	{
		if (timeCurrentView == null)
		{
			timeCurrentView = (TextView) findViewById(R.id.time_current);
		}
		if (timeCurrentView != null)
		{
			timeCurrentView.setText(value);
		}
	}

	private static String getEventAction()
	{
		// Evaluates to "radio_event".
		return "Radio".toLowerCase() + "_event";
	}

	/**
	 * Needs mounted external storage, a valid index and a non-live item, and for the ringtone type
	 * a phone. It then hands the item, playlist folder and type to SetRingtoneService; each failed
	 * check shows a toast instead.
	 */
	private void setRingtone(int trackIndex, int ringtoneType)
	{
		String state = Environment.getExternalStorageState();
		boolean isExternalStorageAvailableAndWriteable = Environment.MEDIA_MOUNTED.equals(state);

		if (isExternalStorageAvailableAndWriteable)
		{
			if (playlist != null)
			{
				AudioItem item = (playlist.isValidIndex(trackIndex)) ? playlist.getItem(trackIndex) : null;

				if (item != null)
				{
					if (item.type.isLiveStream())
					{
						String message = getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType));

						Toast.makeText(this, message, Toast.LENGTH_LONG).show();
					}
					else if (!hasPhoneService() && (ringtoneType == RingtoneManager.TYPE_RINGTONE))
					{
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					}
					else
					{
						Intent msgIntent = new Intent(this, SetRingtoneService.class);

						msgIntent.putExtra("net.mivorio.dev260045.app790948.SetRingtoneService.AUDIO_ITEM", item);
						msgIntent.putExtra("net.mivorio.dev260045.app790948.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						msgIntent.putExtra("net.mivorio.dev260045.app790948.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
						startService(msgIntent);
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
			String message = getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType));

			Toast.makeText(this, message, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Only the three RingtoneManager types have names; any other value throws, so callers must
	 * pass one of them.
	 */
	private String getRingtoneTypeName(int type)
	{
		switch (type)
		{
			case RingtoneManager.TYPE_RINGTONE:
				return getString(R.string.ringtone);
			case RingtoneManager.TYPE_NOTIFICATION:
				return getString(R.string.notification_sound);
			case RingtoneManager.TYPE_ALARM:
				return getString(R.string.alarm_sound);
		}
		throw new IllegalArgumentException("Invalid type: " + type);
	}

	/**
	 * Starts a fresh expansion. It places a newly built playlist carrying path, modes and id into
	 * the manager's static slot, then sends EXPAND with the resource array ids and asks for a save
	 * afterwards. The manager reports back with PLAYLIST_EXPANDED or ERROR.
	 */
	private void expandPlaylist()
	{
		Intent msgIntent = new Intent("net.mivorio.dev260045.app790948.Radio231509.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Radio231509_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);

		expander.path = "Radio231509/radio_playlist_790948_260045_231509";
		expander.source = Playlist.PlaylistSource.AUTOMATIC;
		expander.shuffleMode = getPlaylistMode();
		expander.repeatMode = Playlist.RepeatMode.OFF;
		expander.id = getClass().getName();
		Playlist newPlaylist = expander.build();

		Radio231509_PlaylistManager.setLastPlaylist(newPlaylist);
		msgIntent.putExtra("net.mivorio.dev260045.app790948.PlaylistManager.extra.FILES_RES_ID", R.array.Radio231509_track_files);
		msgIntent.putExtra("net.mivorio.dev260045.app790948.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio231509_track_titles);
		msgIntent.putExtra("net.mivorio.dev260045.app790948.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio231509_track_descriptions);
		msgIntent.putExtra("net.mivorio.dev260045.app790948.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio231509_track_types);
		msgIntent.putExtra("net.mivorio.dev260045.app790948.PlaylistManager.extra.FILENAME", "Radio231509_playlist.json");
		msgIntent.putExtra("net.mivorio.dev260045.app790948.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(msgIntent);
		// The spinner is shown now and hidden by the PLAYLIST_EXPANDED or ERROR_EXPANDING
		// broadcast.
		updateRefreshProgress();
	}

	private void refreshPlaylistView()
	{
		if (recyclerView == null)
		{
			return;
		}
		// The adapter is created on the first call and reused after that, getting only the new
		// playlist.
		if (recyclerView.getAdapter() == null)
		{
			PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio231509);

			// Set the adapter
			recyclerView.setAdapter(adapter);
		}
		else
		{
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

			if (adapter != null)
			{
				adapter.setPlaylist(playlist);
			}
		}
		// Scrolls to the row saved as listIndex by savePlaylistState; these preferences are
		// private to this activity.
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);

		if (prefs != null)
		{
			int firstVisible = prefs.getInt("listIndex", 0);

			if (layoutManager != null)
			{
				layoutManager.scrollToPosition(firstVisible);
			}
		}
		// This repeats the auto-play check from onServiceConnected. Whichever of playlist arrival
		// and service binding comes second starts the pending track, and both reset the request so
		// it runs only once.
		if (playlist != null && audioService != null)
		{
			if (autoPlayTrack >= 0)
			{
				boolean isSame = playlist.isSamePlaylist(audioService.getPlaylist());

				if (audioService.isStopped() || (audioService.isPaused() && !isSame))
				{
					playTrackAt(autoPlayTrack);
				}
				autoPlayTrack = -1;
				autoPlayPending = false;
			}
			else if (autoPlayPending)
			{
				boolean isSame = playlist.isSamePlaylist(audioService.getPlaylist());

				if (audioService.isStopped() || (audioService.isPaused() && !isSame))
				{
					playTrackAt(0);
				}
				autoPlayPending = false;
			}
		}
	}

	/**
	 * One Toast is created and reused, so a new message replaces the old one rather than queueing
	 * behind it.
	 */
	private void showToast(String msg)
	{
		if (msg != null && msg.length() > 0)
		{
			if (toast == null)
			{
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null)
			{
				toast.setText(msg);
				toast.show();
			}
		}
	}

	/**
	 * Named preferences shared under this file name; separate from getPreferences, which keeps
	 * this activity's list position.
	 */
	private SharedPreferences getPrefs()
	{
		return getSharedPreferences("net.mivorio.dev260045.app790948.AudioActivity", MODE_PRIVATE);
	}

	private Playlist.ShuffleMode getPlaylistMode()
	{
		// The playlist's mode is used first, then the service's, else SEQUENTIAL.
		Playlist.ShuffleMode shuffleMode = null;

		if (shuffleMode == null)
		{
			if (playlist != null)
			{
				return playlist.shuffleMode;
			}
			if (audioService != null)
			{
				return audioService.getShuffleMode();
			}
			shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
		}
		return shuffleMode;
	}

	/**
	 * Stores the first fully visible row, or 0 when none is fully visible, plus the playlist's
	 * playback state name and current index.
	 */
	private void savePlaylistState()
	{
		if (layoutManager != null)
		{
			int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();

			if (firstVisible == RecyclerView.NO_POSITION)
			{
				firstVisible = 0;
			}
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);

			if (prefs != null)
			{
				SharedPreferences.Editor editor = prefs.edit();

				if (editor != null)
				{
					editor.putInt("listIndex", firstVisible);
					if (playlist != null)
					{
						editor.putString("playerState", playlist.playbackState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	private boolean isPlayingThisPlaylist()
	{
		// True only when the service is connected, a playlist exists and the service holds the
		// same playlist by isSamePlaylist.
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
	}

	private void stopBlinking()
	{
		// Nothing changes when the time view has not been found yet; otherwise the timer stops and
		// the view is left visible.
		if (blinkTimer != null && timeCurrentView != null)
		{
			blinkTimer.stop();
			timeCurrentView.setVisibility(View.VISIBLE);
		}
	}

	private void startBlinking()
	{
		if (blinkTimer != null)
		{
			blinkTimer.start();
		}
	}

	/**
	 * Looks up the seek bar lazily, sets it to 0 and shows 0:00.
	 */
	private void resetProgress()
	{
		if (seekBar == null)
		{
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		if (seekBar != null)
		{
			seekBar.setProgress(0);
		}
		setTimeCurrentText("0:00");
	}

	private boolean canWriteSettings()
	{
		// Before Android M, system settings need no runtime grant, so this is always true there.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		{
			return Settings.System.canWrite(this);
		}
		return true;
	}

	/**
	 * Explains the need and, on OK, opens the system screen for managing write-settings for this
	 * package. The result arrives in onActivityResult with code 50, and declining clears the
	 * pending request.
	 */
	private void requestWriteSettingsPermission(final int ringtoneType, final int trackIndex)
	{
		permissionRequestCode = ringtoneType;
		permissionTrackIndex = trackIndex;

		String message = getString(R.string.write_settings_permission_request);

		showConfirmDialog(message, new DialogInterface.OnClickListener()
		{
			@Override
			public final void onClick(DialogInterface dialog, int which)
			{
				switch (which)
				{
					case DialogInterface.BUTTON_POSITIVE:
						Intent permissionIntent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");

						permissionIntent.setData(Uri.parse("package:net.mivorio.dev260045.app790948"));
						startActivityForResult(permissionIntent, 50);
						break;

					case DialogInterface.BUTTON_NEGATIVE:
					default:
						permissionRequestCode = -1;
						permissionTrackIndex = -1;
						break;
				}
			}
		}, new DialogInterface.OnCancelListener()
		{
			@Override
			public final void onCancel(DialogInterface dialog)
			{
				permissionRequestCode = -1;
				permissionTrackIndex = -1;
			}
		});
	}

	private boolean hasPhoneService()
	{
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);

		// Also true when no TelephonyManager is returned; false only for a phone type of NONE.
		return (telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// After returning from the write-settings screen, a pending sound request continues to the
		// storage-permission step if the grant was given; otherwise the request is dropped.
		if (requestCode == 50)
		{
			if (canWriteSettings())
			{
				if (permissionRequestCode != -1 && permissionTrackIndex != -1)
				{
					setRingtoneWithPermission(permissionRequestCode, permissionTrackIndex);
				}
			}
			else
			{
				permissionRequestCode = -1;
				permissionTrackIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		// Codes 1 to 3 are the ringtone type codes used as request codes. A grant sets the sound
		// for the pending track, and the pending request is cleared whatever the result.
		switch (requestCode)
		{
			case 1:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setRingtone(permissionTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;

			case 2:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setRingtone(permissionTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;

			case 3:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setRingtone(permissionTrackIndex, RingtoneManager.TYPE_ALARM);
				}
				break;

			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		permissionRequestCode = -1;
		permissionTrackIndex = -1;
	}

	/**
	 * If the refresh item exists, its action view is expanded as the progress display. Otherwise
	 * refreshProgressVisible is left true so onCreateOptionsMenu can show it once the menu is
	 * built.
	 */
	private void updateRefreshProgress()
	{
		boolean isPending;

		if (refreshItem != null)
		{
			android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
			isPending = false;
		}
		else
		{
			isPending = true;
		}
		refreshProgressVisible = isPending;
	}

	private void hideRefreshProgress()
	{
		if (refreshItem != null)
		{
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
		}
		refreshProgressVisible = false;
	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	/**
	 * Saves everything onCreate reads back under the same keys; the scroll offset is taken from
	 * the live info dialog only while it is showing.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		if (pendingItem != null)
		{
			outState.putParcelable("GettingTrackInfo", pendingItem);
		}
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null)
		{
			View scrollView = trackInfoView.findViewById(R.id.scrollview);

			if (scrollView != null)
			{
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", refreshProgressVisible);
		outState.putBoolean("NeedRefreshAction", needsRefresh);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		// The list position is saved on every pause so a later playlist refresh or restart can
		// scroll back to it.
		savePlaylistState();
		retainedInstance = false;
	}

	@Override
	protected void onStart()
	{
		super.onStart();

		playMode = PodcastPreferences.getPlayerType(this);

		// Binds with a START intent unless a bind is already done or under way; the
		// ServiceConnection callbacks then drive the rest.
		if (!serviceBound && !serviceStarting)
		{
			serviceStarting = true;
			Intent msgIntent = new Intent("net.mivorio.dev260045.app790948.audio.action.START", null, this, AudioService.class);

			msgIntent.putExtra("net.mivorio.dev260045.app790948.extra.PLAYER_TYPE", 3);
			bindService(msgIntent, audioConnection, Context.BIND_AUTO_CREATE);
		}

		// Each receiver is registered only when its field is null, and onStop nulls the fields
		// after unregistering, so one start registers each receiver once.
		if (audioReceiver == null)
		{
			IntentFilter iFilt = new IntentFilter("net.mivorio.dev260045.app790948.broadcast.STATE_CHANGED");

			iFilt.addAction("net.mivorio.dev260045.app790948.broadcast.NOW_PLAYING_TEXT_CHANGED");
			iFilt.addAction("net.mivorio.dev260045.app790948.broadcast.POSITION_CHANGED");
			iFilt.addAction("net.mivorio.dev260045.app790948.broadcast.TRACK_CHANGED");
			iFilt.addAction("net.mivorio.dev260045.app790948.broadcast.ERROR");
			iFilt.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null)
			{
				broadcastManager.registerReceiver(audioReceiver, iFilt);
			}
		}

		if (ringtoneReceiver == null)
		{
			IntentFilter iFilt = new IntentFilter("net.mivorio.dev260045.app790948.SetRingtoneService.RINGTONE_SET");

			iFilt.addAction("net.mivorio.dev260045.app790948.SetRingtoneService.ERROR");
			iFilt.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();

			if (ringtoneReceiver != null)
			{
				broadcastManager.registerReceiver(ringtoneReceiver, iFilt);
			}
		}

		if (playlistReceiver == null)
		{
			IntentFilter iFilt = new IntentFilter("net.mivorio.dev260045.app790948.Radio231509.PlaylistManager.broadcast.PLAYLIST_LOADED");

			iFilt.addAction("net.mivorio.dev260045.app790948.Radio231509.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			iFilt.addAction("net.mivorio.dev260045.app790948.Radio231509.PlaylistManager.broadcast.PLAYLIST_SAVED");
			iFilt.addAction("net.mivorio.dev260045.app790948.Radio231509.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			iFilt.addAction("net.mivorio.dev260045.app790948.Radio231509.PlaylistManager.broadcast.ERROR");
			iFilt.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null)
			{
				broadcastManager.registerReceiver(playlistReceiver, iFilt);
			}
		}

		// Called here too so a service that is already bound and on this playlist refreshes the
		// controls at once.
		updatePlaybackUi();
	}

	/**
	 * Refreshes title, time and buttons only while the service is on this playlist. The title is
	 * fetched only when the cached title view is null, as after playTrackAt or onStop.
	 */
	private void updatePlaybackUi()
	{
		if (audioService != null && isPlayingThisPlaylist())
		{
			if (audioService.hasCurrentTrack())
			{
				if (trackTitleView == null)
				{
					setTrackTitle(audioService.getNowPlayingText());
				}
				int position = audioService.getPosition();

				if (position != -1)
				{
					setTimeCurrentText(TimeFormatter.format(position));
				}
				else
				{
					setTimeCurrentText("0:00");
				}
				if (audioService.isPlaying() && timeCurrentView != null)
				{
					// The runnable is removed before it is reposted, so repeated calls leave only
					// one progress chain running.
					timeCurrentView.removeCallbacks(progressUpdater);
					timeCurrentView.postDelayed(progressUpdater, 1000);
				}
			}
			else
			{
				setTimeCurrentText("0:00");
			}
			updatePlayPauseButtons(audioService.isPlaying());
		}
	}

	/**
	 * Hands the current playlist to the manager through its static slot, then sends SAVE for the
	 * same JSON file that loadPlaylist reads.
	 */
	private void savePlaylist()
	{
		// Hand the playlist to the manager and have it saved
		Intent msgIntent = new Intent("net.mivorio.dev260045.app790948.Radio231509.PlaylistManager.action.SAVE", null, this,
				Radio231509_PlaylistManager.class);

		msgIntent.putExtra("net.mivorio.dev260045.app790948.PlaylistManager.extra.FILENAME", "Radio231509_playlist.json");
		Radio231509_PlaylistManager.setLastPlaylist(this.playlist);
		startService(msgIntent);
	}

	@Override
	protected void onStop()
	{
		super.onStop();
		// Saves only expandable playlists, and only when the manager is not already saving or
		// expanding, so a busy manager's work is not overlapped.
		if (playlistExpandable && !Radio231509_PlaylistManager.isSavingOrExpanding(this))
		{
			savePlaylist();
		}
		// Cancelling the cache task stops its loop at the next item and keeps onPostExecute from
		// redrawing.
		if (metadataTask != null)
		{
			metadataTask.cancel(true);
			metadataTask = null;
		}
		if (serviceBound)
		{
			unbindService(audioConnection);
			serviceBound = false;
			serviceStarting = false;
		}
		if (audioReceiver != null)
		{
			broadcastManager.unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}
		if (ringtoneReceiver != null)
		{
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if (playlistReceiver != null)
		{
			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}
		// The service connection starts both again on the next start.
		if (timeCurrentView != null)
		{
			timeCurrentView.removeCallbacks(progressUpdater);
		}
		stopBlinking();
		// The cached views are dropped so the next start looks them up again and fetches the title
		// afresh.
		trackTitleView = null;
		seekBar = null;
		hideRefreshProgress();
	}

	@Override
	protected void onUserLeaveHint()
	{
	}

	@Override
	protected void onDestroy()
	{
		// A running info task is cancelled and the service reference dropped; the binding itself
		// was already released in onStop.
		if (pendingTask != null)
		{
			pendingTask.cancel(true);
			pendingTask = null;
		}
		pendingItem = null;
		audioService = null;
		super.onDestroy();
	}

	@Override
	protected void onToolbarSwatchReady(int dominantSwatchColor, int contrastColor)
	{
		// -1 means no swatch, so the controls' background is left as it is and only the toolbar
		// colours are applied.
		if (dominantSwatchColor != -1)
		{
			swatchColor = dominantSwatchColor;

			LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);

			if (layout != null)
			{
				layout.setBackgroundColor(swatchColor);
			}
		}
		applyToolbarTheme(contrastColor);
	}

	private void applyToolbarTheme(int contrastColor)
	{
		// For -1, the text colour comes from the toolbar theme; if the theme attribute resolves to
		// 0, the previous textColor is kept.
		if (contrastColor == -1)
		{
			int themeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);

			if (themeId != 0)
			{
				int backColor = ThemeUtils.obtainTheme(this, themeId);

				contrastColor = ThemeUtils.getTextColor(backColor);
				textColor = contrastColor;
			}
		}
		else
		{
			textColor = contrastColor;
		}
		tintColor = textColor;
		// tintColor is derived from the theme background and the text colour, while the buttons
		// and texts below are coloured with textColor.
		int themeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);

		if (themeId != 0)
		{
			int backColor = ThemeUtils.obtainTheme(this, themeId);

			tintColor = ThemeUtils.getTintColor(backColor, textColor);
		}
		ImageView playFab = (ImageView) findViewById(R.id.play);

		if (playFab != null)
		{
			playFab.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pauseFab = (ImageView) findViewById(R.id.pause);

		if (pauseFab != null)
		{
			pauseFab.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
		}
		TextView trackTitle = (TextView) findViewById(R.id.track_title);

		if (trackTitle != null)
		{
			trackTitle.setTextColor(textColor);
		}
		TextView timeCurrent = (TextView) findViewById(R.id.time_current);

		if (timeCurrent != null)
		{
			timeCurrent.setTextColor(textColor);
		}
		ImageView stopFab = (ImageView) findViewById(R.id.stop);

		if (stopFab != null)
		{
			stopFab.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
		}
	}

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}

	@Override
	public void onClick(View v)
	{
		if (v != null)
		{
			switch (v.getId())
			{
				case R.id.play:
					if (audioService != null)
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
						Intent msgIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());

						// Play resumes at the playlist's current index, or 0 with no playlist,
						// after handing this playlist to the service.
						msgIntent.putExtra("net.mivorio.dev260045.app790948.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0);
						msgIntent.putExtra("net.mivorio.dev260045.app790948.extra.PLAYER_TYPE", 3);
						startService(msgIntent);
						getEventAction();
						getActivityTitleForAnalytics();
					}
					break;

				case R.id.pause:
					if (audioService != null)
					{
						Intent msgIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());

						startService(msgIntent);
					}
					break;

				case R.id.stop:
					if (audioService != null)
					{
						Intent msgIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());

						startService(msgIntent);
					}
					break;

				case R.id.prev:
					// Previous and next go through the service when it holds this playlist.
					// Otherwise only the local playlist cursor moves and the list is redrawn,
					// without starting playback.
					if (isPlayingThisPlaylist())
					{
						Intent msgIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());

						startService(msgIntent);
					}
					else
					{
						if (playlist != null)
						{
							playlist.previous();
							RecyclerView.Adapter adapter = recyclerView.getAdapter();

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
					break;

				case R.id.next:
					if (isPlayingThisPlaylist())
					{
						Intent msgIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());

						startService(msgIntent);
					}
					else
					{
						if (playlist != null)
						{
							playlist.advance(Playlist.AdvanceMode.MANUAL);
							RecyclerView.Adapter adapter = recyclerView.getAdapter();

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
					break;

				case R.id.indicator_shuffle:
					// Toggles between SEQUENTIAL and SHUFFLE starting from getPlaylistMode, and
					// shows which mode is now on.
					if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL)
					{
						setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
					}
					else
					{
						setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
					}
					break;

				case R.id.indicator_repeat:
					// The repeat cycle continues from the playlist's current mode.
					Playlist.RepeatMode repeatMode = (playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;

					// The cycle is OFF to ONE_TRACK to ALL_TRACKS and back to OFF, each step with
					// its toast.
					switch (repeatMode)
					{
						case OFF:
							setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
							break;

						case ONE_TRACK:
							setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
							break;

						case ALL_TRACKS:
							setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
							break;

						default:
							break;
					}
					break;
			}
		}
	}

	private void setTrackTitle(String text)
	{
		// statusText is recorded even when the title view is missing, so it is saved and shown
		// again after recreation.
		statusText = text;
		if (this.trackTitleView == null)
		{
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null)
		{
			trackTitleView.setText(text);
		}
	}

	@Override
	protected void onRestart()
	{
		super.onRestart();
		// For expandable playlists, the manager's last recorded status decides what happens:
		// EXPANDED re-runs the expansion, and SAVED reloads the JSON if it is no older than one
		// day, 86400000 ms.
		if (playlistExpandable)
		{
			AdHelper.refresh();
			PlaylistStatus status = Radio231509_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED)
			{
				expandPlaylist();
			}
			else if (status == PlaylistStatus.SAVED)
			{
				loadPlaylist(24 * 60 * 60 * 1000); // one day
			}
		}
	}

	@Override
	protected void onResume()
	{
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		// Marks a configuration-change retention; onPause resets the flag.
		retainedInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}
}

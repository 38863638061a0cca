/*
 * Runs a radio playlist screen. It builds or loads a Playlist, shows it in a RecyclerView through
 * PlaylistAdapter, and hands playback to a bound AudioService. The service's state comes back into
 * the play and pause buttons, the title, the time text and the seek bar. onStart binds the audio
 * service and registers three local broadcast receivers; onStop saves the playlist, cancels the
 * cache task, unbinds and unregisters them, so broadcast-driven UI updates arrive only between
 * those two calls. Loading and expansion run in Radio231685_PlaylistManager, which returns results
 * through its static loaded-playlist slot and a PLAYLIST_LOADED or PLAYLIST_EXPANDED broadcast.
 * Context-menu actions set ringtones after permission checks, share track text, download, cancel
 * or delete cached audio, and fetch track info for a dialog.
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
import android.media.AudioManager;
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

public class Radio231685 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
	/**
	 * These three values are used both as the pending action type and as the runtime-permission
	 * request code, so onRequestPermissionsResult can tell which action a grant belongs to.
	 * RINGTONE and NOTIFICATION_SOUND also go unchanged to SetRingtoneService as the sound type.
	 */
	private static final int RINGTONE = 1;
	private static final int NOTIFICATION_SOUND = 2;
	private static final int ALARM_SOUND = 3;
	// Sound type passed to SetRingtoneService for alarms (differs from the ALARM_SOUND request code).
	private static final int ALARM_SOUND_TYPE = 4;

	/**
	 * Request code for the system write-settings screen; onActivityResult matches it to resume the
	 * stored ringtone action.
	 */
	private static final int WRITE_SETTINGS_REQUEST = 50;

	/**
	 * Preference keys written by saveListState next to "listIndex" in the activity's own
	 * preferences.
	 */
	private static final String PLAYER_STATE_KEY = "playerState";
	private static final String CURRENT_TRACK_KEY = "currentTrack";

	/**
	 * Cache file selected on AudioCacheService as soon as the cache connection is made.
	 */
	private static final String CACHE_DB_NAME = "audio_cache.dat";

	/**
	 * Used as the expander path both when the playlist is built straight from resources and when
	 * expandPlaylist seeds the manager.
	 */
	private static final String PLAYLIST_ID = "Radio231685/radio_playlist_790948_260045_231685";
	/**
	 * File name the playlist manager saves to and loads from; every LOAD, SAVE and EXPAND intent
	 * here passes it.
	 */
	private static final String PLAYLIST_FILE = "Radio231685_playlist.json";

	private static boolean enabled = true;
	/**
	 * Shared by all instances; isParentReachable asks it whether the parent screen can be reached.
	 */
	private static MivorioActivity.ThemeChecker activityHelper = new MivorioActivity.ThemeChecker();

	/**
	 * Last text passed to setTrackTitle. It survives recreation through the "StatusText" key and
	 * is compared with the no_track string to decide whether a stop should blank the title.
	 */
	private String statusText;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView trackTitleView;

	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;

	/**
	 * True when the resource arrays describe an expandable playlist. It gates the load request in
	 * onCreate, the reload in onRestart and the save in onStop.
	 */
	private boolean playlistExpandable;
	/**
	 * onCreate always sets this to false; the paths that would play track 0 read it and clear it
	 * after use.
	 */
	private boolean autoPlayFirst;

	/**
	 * Resource id of the app name, resolved once in onCreate; share actions use it for fallback
	 * text when a track yields none.
	 */
	int appIndex = -1;

	/**
	 * pendingType and pendingItemId keep a ringtone, notification or alarm request alive across
	 * permission dialogs and results. -1 in either means nothing is pending, and every outcome
	 * resets both.
	 */
	private int pendingType = -1;
	private int pendingItemId = -1;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	private Playlist playlist;
	private ServiceTask cacheStateListener;
	/**
	 * serviceBound is set by the connection callback, while serviceBindRequested stops onStart
	 * from issuing a second bindService while one is in flight. onStop clears both after
	 * unbinding.
	 */
	private boolean serviceBound = false;
	private boolean serviceBindRequested = false;

	/**
	 * Read from PodcastPreferences on every onStart.
	 */
	private PlayerType streamType = PlayerType.STREAM;

	/**
	 * Feature switches for the row context menu. With these starting values only the track-info
	 * and share entries are added, and the matching handlers in onContextItemSelected check the
	 * same flags.
	 */
	private boolean ringtoneEnabled = false;
	private boolean notificationEnabled = false;
	private boolean alarmEnabled = false;
	private boolean shareEnabled = true;
	private boolean shareMenuEnabled = true;

	/**
	 * needRefreshAction decides whether onCreateOptionsMenu keeps the refresh item.
	 * progressPending records a refresh animation asked for before that item existed, so the menu
	 * can start it later.
	 */
	private boolean needRefreshAction;
	private boolean progressPending;
	private MenuItem refreshMenuItem;

	/**
	 * Flipped on each blinker tick to alternate the time text between visible and invisible.
	 */
	private boolean titleBlinkVisible = false;
	private final Handler handler = new Handler();

	/**
	 * Row index from the launching intent's "AutoPlayTrack" extra, read only on a fresh launch.
	 * Whichever of the service connection or setupPlaylistAdapter sees it with both a playlist and
	 * a service plays it at most once and resets it to -1.
	 */
	private int autoPlayTrack = -1;

	private AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;
	private AudioCacheService audioCacheService;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private LocalBroadcastManager localBroadcastManager;
	private boolean cacheBound;
	private CacheSyncTask cacheTask;

	/**
	 * Display rotation captured in onCreate.
	 */
	private int lastRotation = -1;

	private View trackInfoView;
	/**
	 * The trackInfo fields hold what the info dialog shows. setTrackInfo fills them,
	 * onPrepareDialog reads them, and onSaveInstanceState and onCreate carry them across
	 * recreation.
	 */
	int trackInfoScrollY;
	private boolean configChanging;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Dialog ids for showDialog and removeDialog; they are a separate namespace from the request
	 * codes, even where the values coincide.
	 */
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_GETTING_TRACK_INFO = 3;
	/**
	 * True from showTrackInfoDialog until the info dialog is dismissed. When restored as true it
	 * makes onCreate request the playlist with a zero maximum age.
	 */
	boolean showingTrackInfo;
	/**
	 * Item whose info is being fetched. It is parceled into the saved state, so a recreated
	 * activity's progress dialog can start the fetch again in onPrepareDialog.
	 */
	AudioItem pendingTrackItem;
	/**
	 * The running info fetch; the progress dialog's cancel and onDestroy cancel it with
	 * interruption.
	 */
	TrackInfoTask infoTask;
	/**
	 * A live-stream URL equal to this value skips the metadata fetch and shows the dialog with
	 * empty info.
	 */
	volatile String lastBadHtml;

	private int toolbarColor;
	/**
	 * primaryColor tints the playback controls and texts; applyThemeColors overwrites both colors.
	 */
	private int primaryColor = 0xDFFFFFFF;
	private int themedColor = 0xDFFFFFFF;

	/**
	 * One Toast is reused by showToast, so a new shuffle or repeat message replaces the one on
	 * screen instead of queueing.
	 */
	private Toast toast = null;

	/**
	 * Reconciles playlists on connect. When the service already holds a non-empty playlist with
	 * the same identity, the activity adopts the service's instance so both share index and modes.
	 * When the service holds none or an empty one, it receives this activity's playlist. Then any
	 * pending auto-play runs.
	 */
	private ServiceConnection audioServiceConnection = new ServiceConnection() {
		@Override public final void onServiceConnected(ComponentName className, IBinder binder) {
			ServiceBinder b = (ServiceBinder) binder;
			audioService = (AudioService) b.serviceRef.get();
			serviceBound = true;
			// UI is refreshed before reconciliation, so it reflects the service's current playlist
			// and state as found.
			refreshPlaybackUi();
			// A paused track on this playlist is shown by blinking the time text.
			if (audioService != null && isCurrentPlaylistPlaying() && audioService.getState() == AudioService.PlaybackState.Paused) {
				startBlinking();
			}
			if (playlist != null && audioService != null) {
				Playlist p = audioService.getPlaylist();
				if (p != null && p.size() != 0) {
					if (playlist.isSamePlaylist(p)) {
						// From here on the activity and the service share one Playlist object, so
						// index changes made on either side are seen by both.
						playlist = p;
						// The same player type value 3 is written wherever this class hands a
						// playlist to the service, and it is sent as the PLAYER_TYPE extra.
						audioService.playerType = 3;
						audioService.setAutoPlay(false);

						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(p);
						}
					}
				} else {
					// The service has no playlist or an empty one, so this activity's playlist
					// becomes the playing one.
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
				}
				// Auto-play never interrupts this playlist's own paused track; it starts only when
				// the service is stopped or paused on another playlist. The index is cleared
				// either way, so it runs once, and the return skips the autoPlayFirst branch.
				if (autoPlayTrack >= 0) {
					if (audioService.isStopped() || (audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist()))) {
						playTrack(autoPlayTrack);
					}
					autoPlayTrack = -1;
					autoPlayFirst = false;
					return;
				}
				// Starts the first row, for the case where no explicit track index was requested.
				if (autoPlayFirst) {
					playTrack(0);
					autoPlayFirst = false;
				}
			}
		}

		@Override public final void onServiceDisconnected(ComponentName componentName) {
			// Only the flag is cleared; audioService keeps its reference, and the null checks
			// elsewhere do not notice the disconnect.
			serviceBound = false;
		}
	};

	private ServiceConnection cacheServiceConnection = new ServiceConnection() {
		@Override public final void onServiceConnected(ComponentName className, IBinder binder) {
			ServiceBinder b = (ServiceBinder) binder;
			// Selects CACHE_DB_NAME as the active cache file first, then requests a merge with
			// this activity's own cache file.
			audioCacheService = (AudioCacheService) b.serviceRef.get();
			cacheBound = true;
			audioCacheService.switchFile(CACHE_DB_NAME);
			audioCacheService.requestMerge("Radio231685_cache.dat");
		}

		@Override public final void onServiceDisconnected(ComponentName componentName) {
			cacheBound = false;
			// cacheStateListener is dropped together with the binding.
			cacheStateListener = null;
		}
	};

	/**
	 * Each tick shows or hides the time text, depending on titleBlinkVisible, and then flips that
	 * flag. stopBlinking stops the ticks and leaves the text visible.
	 */
	private Blinker blinker = new Blinker(new Runnable() {
		@Override public final void run() {
			// A tick can arrive before the time view was looked up; it then does nothing.
			if (currentTimeView == null) {
				return;
			}
			if (titleBlinkVisible) {
				currentTimeView.setVisibility(View.VISIBLE);
			} else {
				currentTimeView.setVisibility(View.INVISIBLE);
			}
			titleBlinkVisible = !titleBlinkVisible;
		}
	});

	/**
	 * Updates the seek bar and time text from the service position, then reposts itself every 1000
	 * ms while the service is playing. When playback is not playing, the loop ends on its own, and
	 * refreshPlaybackUi starts it again.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override public final void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int current = audioService.getPosition();
					// A position of -1 means the service has none, so the text shows "0:00"
					// instead of a formatted time.
					if (current != -1) {
						seekBar.setProgress(current);
						setTimeText(TimeFormatter.format(current));
					} else {
						seekBar.setProgress(current);
						setTimeText("0:00");
					}

					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				} else {
					int current = audioService.getPosition();
					if (current != -1) {
						setTimeText(TimeFormatter.format(current));
					} else {
						setTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						currentTimeView.postDelayed(progressUpdater, 1000L);
					}
				}
			}
		}
	};

	/**
	 * Builds the "listening to" share text for an item: title (album, artist, year) and url.
	 */
	private String buildNowPlayingText(AudioItem item) {
		// Example: title "Song", empty album, artist "Band", year "1999" gives "Song (Band,
		// 1999)", followed by a space and the URI when the item has a shareable URI. An item
		// without a title yields its URI alone, and a null item yields an empty argument; the
		// result is always wrapped in the listening_to string.
		String text = "";
		if (item != null && item.title != null && item.title.length() > 0) {
			String album = item.album;
			String artist = item.artist;
			String year = item.year;
			boolean hasAlbum = album != null && album.length() > 0;
			boolean hasArtist = artist != null && artist.length() > 0;
			boolean hasYear = year != null && year.length() > 0;
			text = item.title;
			if (hasAlbum || hasArtist || hasYear) {
				text += " (";
				if (hasAlbum) {
					text += album;
					if (hasArtist) {
						text += ", " + artist;
					}
					if (hasYear) {
						text += ", " + year;
					}
				} else if (hasArtist) {
					text += artist;
					if (hasYear) {
						text += ", " + year;
					}
				} else if (hasYear) {
					text += year;
				}
				text += ")";
			}
			if (item.hasShareableUri()) {
				if (text.length() > 0) text += " ";
				text += item.uri;
			}
		} else if (item != null && item.uri != null && item.uri.length() > 0) {
			text = item.uri;
		}
		return getString(R.string.listening_to, text);
	}

	/**
	 * The pending fields are set first, so a later permission result or dialog button can resume
	 * or discard this exact request. Without storage permission it shows a rationale dialog or
	 * requests the permission directly, with the type as request code. With permission already
	 * granted it starts the service at once.
	 */
	private void setAudioWithPermission(int type, int itemId) {
		pendingType = type;
		pendingItemId = itemId;
		if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
				String message = getString(R.string.file_save_permission_request);
				DialogInterface.OnClickListener buttonListener = new DialogInterface.OnClickListener() {
					@Override public final void onClick(DialogInterface dialog, int which) {
						switch (which) {
							// -1 and -2 are DialogInterface.BUTTON_POSITIVE and BUTTON_NEGATIVE.
							// Only the positive button goes on to the permission request, with
							// pendingType as the request code.
							case -1:
								ActivityCompat.requestPermissions(Radio231685.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, pendingType);
								return;
							case -2:
								pendingType = -1;
								pendingItemId = -1;
								return;
							default:
								pendingType = -1;
								pendingItemId = -1;
						}
					}
				};
				DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
					@Override public final void onCancel(DialogInterface dialog) {
						pendingType = -1;
						pendingItemId = -1;
					}
				};
				showPermissionDialog(message, buttonListener, cancelListener);
				return;
			}
			// The request code is the action type, so onRequestPermissionsResult can route the
			// grant back to the right sound type.
			ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, type);
			return;
		}
		switch (type) {
			default:
				break;
			case RINGTONE:
				startSetRingtoneService(itemId, RINGTONE);
				break;
			case NOTIFICATION_SOUND:
				startSetRingtoneService(itemId, NOTIFICATION_SOUND);
				break;
			// The alarm request code is mapped to ALARM_SOUND_TYPE here, because the service takes
			// a different number for alarms than the request code.
			case ALARM_SOUND:
				startSetRingtoneService(itemId, ALARM_SOUND_TYPE);
				break;
		}
		// Cleared after a direct start, so a later permission result cannot repeat the action.
		pendingType = -1;
		pendingItemId = -1;
	}

	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Every broadcast is ignored unless the service holds this activity's playlist, so
			// playback started from another screen never changes these controls.
			String action = intent.getAction();
			if (!isCurrentPlaylistPlaying()) {
				return;
			}

			if ("net.mivorio.dev260045.app790948.broadcast.STATE_CHANGED".equals(action)) {
				String stateName = intent.getStringExtra("net.mivorio.dev260045.app790948.extra.STATE");
				intent.getIntExtra("net.mivorio.dev260045.app790948.extra.PLAYER_TYPE", 0);
				// The STATE extra must name a PlaybackState constant; Enum.valueOf throws on null
				// or an unknown name.
				switch (AudioService.PlaybackState.valueOf(stateName)) {
					// Preparing already counts as playing for the buttons, and the progress is
					// reset to zero for the new track.
					case Preparing:
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}
						updatePlayPauseButtons(true);
						stopBlinking();
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setTimeText("0:00");
						break;
					// The title is blanked on stop, unless it already shows the no_track text.
					case Stopped:
						resetProgress();
						updatePlayPauseButtons(false);
						stopBlinking();
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;
					case Playing:
						refreshPlaybackUi();
						updatePlayPauseButtons(true);
						stopBlinking();
						break;
					case Paused:
						updatePlayPauseButtons(false);
						startBlinking();
						break;
					default:
						break;
				}
				// Rows are redrawn after every state change, so per-row playing or paused markers
				// follow the service.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("net.mivorio.dev260045.app790948.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					// A missing SEEK_POSITION extra reads as 0, which shows as the start of the
					// track.
					int current = intent.getIntExtra("net.mivorio.dev260045.app790948.extra.SEEK_POSITION", 0);
					seekBar.setProgress(current);
					setTimeText(TimeFormatter.format(current));
				} else {
					int current = intent.getIntExtra("net.mivorio.dev260045.app790948.extra.SEEK_POSITION", 0);
					setTimeText(TimeFormatter.format(current));
				}
			} else if ("net.mivorio.dev260045.app790948.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String nowPlayingText = intent.getStringExtra("net.mivorio.dev260045.app790948.extra.NOW_PLAYING_TEXT");
				// An empty text becomes no_track. A non-empty text arriving while the service is
				// stopped is blanked, unless the title already shows no_track, so a stopped player
				// shows no stale title.
				if (nowPlayingText == null || nowPlayingText.length() == 0) {
					nowPlayingText = getString(R.string.no_track);
				} else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track))) {
					nowPlayingText = "";
				}
				setTrackTitle(nowPlayingText);
			} else if (!"net.mivorio.dev260045.app790948.broadcast.TRACK_CHANGED".equals(action)
					&& "net.mivorio.dev260045.app790948.broadcast.ERROR".equals(action)) {
				// TRACK_CHANGED takes none of the branches above; only ERROR shows its message,
				// and only when one is present.
				String errorMessage = intent.getStringExtra("net.mivorio.dev260045.app790948.extra.ERROR_MESSAGE");
				if (errorMessage != null) {
					setTrackTitle(errorMessage);
				}
			}
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!"net.mivorio.dev260045.app790948.SetRingtoneService.RINGTONE_SET".equals(action)) {
				"net.mivorio.dev260045.app790948.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// The loaded or expanded playlist is picked up from the manager's static slot, not
			// from the intent.
			String action = intent.getAction();
			if ("net.mivorio.dev260045.app790948.Radio231685.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Computed before the field is replaced, so the identity check compares the
				// service's playlist with the old one. It is true when the service has no playlist
				// or the same one, and then the new list takes over playback.
				boolean rejoinAudioService = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));

				// Repeat is reset to OFF, while shuffle keeps the current order; getPlaylistOrder
				// still reads the old playlist here, because the assignment comes after it.
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getPlaylistOrder();
				Playlist loadedPlaylist = Radio231685_PlaylistManager.getLoadedPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					// syncServicePlaylist carries the service's current track index and state into
					// the new list before the adapter shows it. The list is then saved back
					// through the manager.
					syncServicePlaylist(playlist);
					setupPlaylistAdapter();
					savePlaylist();

					if (rejoinAudioService) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
					refreshPlaybackUi();
					if (audioService != null && isCurrentPlaylistPlaying() && audioService.getState() == AudioService.PlaybackState.Paused) {
						startBlinking();
					}
				}
			} else if ("net.mivorio.dev260045.app790948.Radio231685.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// No saved file could be used, so the playlist is rebuilt from the resource
				// arrays.
				expandPlaylist();
			} else if ("net.mivorio.dev260045.app790948.Radio231685.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Handled like PLAYLIST_LOADED, but without a save, because the expand request
				// already asks the manager to save after expanding.
				boolean rejoinAudioService = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));

				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getPlaylistOrder();
				Playlist loadedPlaylist = Radio231685_PlaylistManager.getLoadedPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					setupPlaylistAdapter();

					if (rejoinAudioService) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}

				// The refresh animation stops even when the manager's slot held no playlist.
				stopRefreshAnimation();
			} else if (!"net.mivorio.dev260045.app790948.Radio231685.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
					&& "net.mivorio.dev260045.app790948.Radio231685.PlaylistManager.broadcast.ERROR".equals(action)) {
				// Only ERROR_EXPANDING changes the UI, by ending the refresh animation. A missing
				// STATUS extra returns early, and an unknown name makes valueOf throw.
				String statusName = intent.getStringExtra("net.mivorio.dev260045.app790948.PlaylistManager.extra.STATUS");
				if (statusName == null) {
					return;
				}
				switch (PlaylistStatus.valueOf(statusName)) {
					case ERROR_SAVING:
					case ERROR_LOADING:
						break;
					case ERROR_EXPANDING:
						stopRefreshAnimation();
						break;
					default:
						break;
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	/** Reconciles the cache states of the playlist items on a background thread. */
	final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
		/**
		 * Must be assigned before execute, because doInBackground reads the activity's playlist,
		 * cache service and audio service through it without a null check.
		 */
		Radio231685 activity;

		@Override
		protected Boolean doInBackground(Void... params) {
			// Brings the cache records of the playlist's items in line with the files on disk and
			// with the service's playback. It returns true when any record was changed.
			Playlist playlist = activity.playlist;
			AudioCacheService cacheService = activity.audioCacheService;
			boolean changed = false;
			if (playlist == null || cacheService == null) {
				return changed;
			}
			// wifi holds isStorageAvailable() and gates every file-existence check; connected
			// holds isDownloadAllowed() and gates starting queued downloads.
			boolean wifi = NetworkUtils.isStorageAvailable();
			boolean connected = NetworkUtils.isDownloadAllowed();

			if (activity.audioService != null) {
				boolean playlistPlaying = playlist.isSamePlaylist(activity.audioService.getPlaylist());
				// When the service is not playing this playlist, items are compared with
				// AudioItem.empty() instead of the service's current item.
				AudioItem current = playlistPlaying ? activity.audioService.getCurrentItem() : AudioItem.empty();

				int size = playlist.size();
				for (int i = 0; i < size && !isCancelled(); i++) {
					AudioItem item = playlist.getItem(i);
					if (item == null) {
						continue;
					}
					String uri = item.uri;
					boolean isCurrent = item.isSameAs(current);

					if (cacheService.hasItem(uri)) {
						CacheItem ci = cacheService.getItem(uri);
						// A record marked saved loses that mark when the check fails or its file
						// is gone.
						if (ci.saved) {
							// Marked as saved: verify the file still exists
							if (!(wifi && activity.isCachedFileAvailable(uri))) {
								cacheService.setItemSaved(uri, false);
								changed = true;
							}
						} else if (ci.state == CacheItem.CacheState.DOWNLOADED) {
							// A finished download becomes saved when its file is present, and
							// otherwise falls back to NONE.
							if (wifi && activity.isCachedFileAvailable(uri)) {
								cacheService.setItemSaved(uri, true);
							} else {
								cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
							}
							changed = true;
						}

						CacheItem.CacheState state = ci.state;
						// Queued downloadable items that are not live streams start downloading
						// when allowed. A PLAYING or STREAMING mark left on any item that is not
						// the service's current track becomes STOPPED.
						if (connected && state == CacheItem.CacheState.QUEUED) {
							if (item.isDownloadable() && !item.type.isLiveStream()) {
								cacheService.download(item.uri);
							}
						} else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
								&& (!playlistPlaying || !isCurrent)) {
							cacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
							changed = true;
						}
					}

					// The current track's record mirrors the service: STREAMING or PLAYING while
					// playing, PAUSED while paused. In any other state the item is skipped, and
					// changed is left as it was.
					if (playlistPlaying && isCurrent) {
						CacheItem.CacheState newState;
						if (activity.audioService.isPlaying()) {
							if (activity.audioService.isStreaming()) {
								newState = CacheItem.CacheState.STREAMING;
							} else {
								newState = CacheItem.CacheState.PLAYING;
							}
						} else if (activity.audioService.isPaused()) {
							newState = CacheItem.CacheState.PAUSED;
						} else {
							continue;
						}
						cacheService.setItemStatus(uri, newState);
						changed = true;
					}
				}
			} else {
				// Without a service only the saved and downloaded reconciliation runs; play states
				// are left untouched.
				int size = playlist.size();
				for (int i = 0; i < size && !isCancelled(); i++) {
					AudioItem item = playlist.getItem(i);
					if (item == null) {
						continue;
					}
					String uri = item.uri;
					if (cacheService.hasItem(uri)) {
						CacheItem ci = cacheService.getItem(uri);
						if (ci.saved) {
							if (wifi && activity.isCachedFileAvailable(uri)) {
								continue;
							}
							cacheService.setItemSaved(uri, false);
						} else {
							if (ci.state != CacheItem.CacheState.DOWNLOADED) {
								continue;
							}
							if (wifi && activity.isCachedFileAvailable(uri)) {
								cacheService.setItemSaved(uri, true);
							} else {
								cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
							}
						}
						changed = true;
					}
				}
			}
			return changed;
		}

		@Override
		protected void onPostExecute(Boolean changed) {
			// The adapter is redrawn only when a record changed and the task was not cancelled.
			if (!isCancelled() && changed && activity.recyclerView != null) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}

		@Override
		protected void onCancelled() {
		}
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Radio231685_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Radio";
	}

	/**
	 * Always returns "radio_event".
	 */
	private static String getAnalyticsEvent() {
		return "Radio".toLowerCase() + "_event";
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// On return from the write-settings screen, a granted permission retries the stored
		// action. The retry still passes the storage-permission check in setAudioWithPermission; a
		// refusal discards the action.
		if (requestCode == WRITE_SETTINGS_REQUEST) {
			if (canWriteSettings()) {
				if (pendingType != -1 && pendingItemId != -1) {
					setAudioWithPermission(pendingType, pendingItemId);
				}
			} else {
				pendingType = -1;
				pendingItemId = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onClick(View v) {
		if (v == null) {
			return;
		}
		int id = v.getId();
		// Play hands this playlist to the service and starts its current index, or index 0 without
		// a playlist. Play, pause and stop do nothing while no service is bound.
		if (id == R.id.play) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.playerType = 3;
				Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				intent.putExtra("net.mivorio.dev260045.app790948.extra.TRACK_INDEX",
					playlist != null ? playlist.getCurrentIndex() : 0);
				intent.putExtra("net.mivorio.dev260045.app790948.extra.PLAYER_TYPE", 3);
				startService(intent);
				getAnalyticsEvent();
				getActivityTitleForAnalytics();
				return;
			}
		} else if (id == R.id.pause) {
			if (audioService != null) {
				startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
				return;
			}
		} else if (id == R.id.stop) {
			if (audioService != null) {
				startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				return;
			}
		} else if (id == R.id.prev) {
			// While the service plays this playlist, previous and next go to the service.
			// Otherwise only the local index moves and the rows are redrawn, without starting
			// playback.
			if (isCurrentPlaylistPlaying()) {
				startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
				return;
			} else if (playlist != null) {
				playlist.previous();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
				return;
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				return;
			}
		} else if (id == R.id.next) {
			if (isCurrentPlaylistPlaying()) {
				startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
				return;
			} else if (playlist != null) {
				playlist.advance(Playlist.AdvanceMode.MANUAL);
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
				return;
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				return;
			}
		} else if (id == R.id.indicator_shuffle) {
			// Toggles between SEQUENTIAL and SHUFFLE, and shows which one is now active.
			if (getPlaylistOrder() == Playlist.ShuffleMode.SEQUENTIAL) {
				setPlaylistOrder(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				return;
			} else {
				setPlaylistOrder(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				return;
			}
		} else if (id == R.id.indicator_repeat) {
			// The button cycles through OFF, ONE_TRACK and ALL_TRACKS, starting from the current mode.
			switch (playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF) {
				// Each press moves one step in the cycle OFF, ONE_TRACK, ALL_TRACKS, then back to
				// OFF. Without a playlist the cycle starts from OFF.
				case OFF:
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
					break;
				case ONE_TRACK:
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
					return;
				case ALL_TRACKS:
					setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
					return;
				default:
					return;
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// The item id carries the row position and the group id the action, as set in
		// onCreateItemContextMenu. Groups 11 to 19 are handled here as well. Every group that
		// breaks still reaches the final return true, so only an id of -1 and unknown groups go to
		// the superclass.
		int index = item.getItemId();
		if (index == -1) {
			return super.onContextItemSelected(item);
		}
		int groupId = item.getGroupId();
		// Track info: the item is kept in pendingTrackItem, and showDialog leads to
		// onPrepareDialog, which starts the fetch.
		if (groupId == 6) {
			if (playlist != null) {
				AudioItem track = playlist.getItem(index);
				if (track != null) {
					track.type.isLiveStream();
					pendingTrackItem = track;
					showDialog(DIALOG_GETTING_TRACK_INFO);
				}
			}
			return true;
		}
		switch (groupId) {
			// Ringtone, notification and alarm actions need two permissions in turn:
			// write-settings through the system screen first, then storage through
			// setAudioWithPermission.
			case 1:
				if (ringtoneEnabled) {
					if (canWriteSettings()) {
						setAudioWithPermission(RINGTONE, index);
						return true;
					} else {
						requestWriteSettingsPermission(RINGTONE, index);
						return true;
					}
				}
				break;
			case 2:
				if (notificationEnabled) {
					if (canWriteSettings()) {
						setAudioWithPermission(NOTIFICATION_SOUND, index);
						return true;
					} else {
						requestWriteSettingsPermission(NOTIFICATION_SOUND, index);
						return true;
					}
				}
				break;
			case 3:
				if (alarmEnabled) {
					if (canWriteSettings()) {
						setAudioWithPermission(ALARM_SOUND, index);
						return true;
					} else {
						requestWriteSettingsPermission(ALARM_SOUND, index);
						return true;
					}
				}
				break;
			case 4:
				// Shares the built text as plain text; an empty result falls back to the app name.
				if (shareEnabled) {
					Intent shareIntent = null;
					if (playlist != null) {
						AudioItem track = playlist.getItem(index);
						if (track != null) {
							String nowPlayingText = buildNowPlayingText(track);
							if (nowPlayingText.length() == 0) nowPlayingText = getString(R.string.listening_to, AppInfo.getAppName(this, appIndex));
							shareIntent = new Intent(Intent.ACTION_SEND);
							shareIntent.setType("text/plain");
							shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
						} else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					if (shareIntent != null) {
						startActivity(shareIntent);
						return true;
					}
				}
				break;
			case 11:
				// Download, then play: the PLAY intent is wrapped in a PendingIntent that the
				// cache service fires once the file is ready, together with a PendingIntent that
				// reloads the playlist file. Each one gets a fresh request code, so neither
				// matches an existing PendingIntent that still holds older extras.
				if (playlist != null) {
					AudioItem track = playlist.getItem(index);
					if (track != null && track.isDownloadable() && !track.type.isLiveStream()) {
						int requestCode = RequestCodes.next();
						Intent audioIntent = new Intent("net.mivorio.dev260045.app790948.audio.action.PLAY", null, this, AudioService.class);
						audioIntent.putExtra("net.mivorio.dev260045.app790948.extra.TRACK_INDEX", index);
						audioIntent.putExtra("net.mivorio.dev260045.app790948.extra.PLAYER_TYPE", 3);
						audioIntent.putExtra("net.mivorio.dev260045.app790948.extra.PLAYLIST_ID", playlist.id);
						audioIntent.putExtra("net.mivorio.dev260045.app790948.extra.PLAYLIST_MANAGER_PREFIX", Radio231685_PlaylistManager.getActionPrefix());
						if (track.title != null && !track.title.isEmpty()) {
							audioIntent.putExtra("net.mivorio.dev260045.app790948.extra.TITLE", track.title);
						}
						Intent loadIntent = Radio231685_PlaylistManager.createLoadIntent(this, PLAYLIST_FILE);
						audioIntent.putExtra("net.mivorio.dev260045.app790948.extra.PLAYLIST_LOAD_INTENT",
							PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
						PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, audioIntent, 0);
						if (pendingIntent == null) {
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
							return true;
						}
						// A bound cache service is called directly; otherwise the same request
						// goes to AudioCacheService as a DOWNLOAD intent.
						if (audioCacheService != null) {
							audioCacheService.queueDownload(track.uri, false, true, pendingIntent);
						} else {
							Intent intent = new Intent("net.mivorio.dev260045.app790948.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("net.mivorio.dev260045.app790948.extra.FROM_URI", track.uri);
							intent.putExtra("net.mivorio.dev260045.app790948.extra.AUTOPLAY", true);
							intent.putExtra("net.mivorio.dev260045.app790948.extra.AUTOPLAY_INTENT", pendingIntent);
							startService(intent);
						}
						getAnalyticsEvent();
						getActivityTitleForAnalytics();
						return true;
					}
				}
				break;
			case 12:
				// Download without auto-play; live streams and non-downloadable items fall
				// through.
				if (playlist != null) {
					AudioItem track = playlist.getItem(index);
					if (track != null && track.isDownloadable() && !track.type.isLiveStream()) {
						if (audioCacheService != null) {
							audioCacheService.download(track.uri);
						} else {
							Intent intent = new Intent("net.mivorio.dev260045.app790948.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("net.mivorio.dev260045.app790948.extra.FROM_URI", track.uri);
							intent.putExtra("net.mivorio.dev260045.app790948.extra.AUTOPLAY", false);
							startService(intent);
						}
						return true;
					}
				}
				break;
			case 13:
				// Cancelling needs a bound cache service; there is no intent fallback.
				if (playlist != null && audioCacheService != null) {
					AudioItem track = playlist.getItem(index);
					if (track != null) {
						audioCacheService.cancelDownload(track.uri);
						return true;
					}
				}
				break;
			case 14:
			case 15:
				playTrack(index);
				getAnalyticsEvent();
				getActivityTitleForAnalytics();
				return true;
			case 16:
				// Pause and stop act only when this row is the service's current track on this
				// playlist.
				if (audioService != null && playlist != null) {
					boolean trackPlaying = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index);
					if (trackPlaying) {
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
						startService(intent);
						return true;
					}
				}
				break;
			case 17:
				if (audioService != null && playlist != null) {
					boolean trackPlaying = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index);
					if (trackPlaying) {
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
						startService(intent);
						return true;
					}
				}
				break;
			case 18:
				// Reset position: the service's current track is also rewound in the service,
				// while other rows only get their saved cache progress set to 0. Rows are redrawn
				// when something was cleared.
				if (audioService != null && playlist != null) {
					boolean cleared = false;
					boolean trackPlaying = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index);
					if (trackPlaying) {
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						audioService.resetPosition();
						// Also reset the saved position of the track
						if (audioCacheService != null) {
							audioCacheService.updateProgress(playlist.getUri(index), 0);
						}
						cleared = true;
					} else if (audioCacheService != null) {
						audioCacheService.updateProgress(playlist.getUri(index), 0);
						cleared = true;
					}
					if (cleared) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
							return true;
						}
					}
				}
				break;
			case 19:
				// Delete uses a bound cache service, else sends a DELETE intent.
				if (playlist != null) {
					AudioItem track = playlist.getItem(index);
					if (track != null) {
						if (audioCacheService != null) {
							audioCacheService.deleteItem(track.uri);
						} else {
							Intent intent = new Intent("net.mivorio.dev260045.app790948.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("net.mivorio.dev260045.app790948.extra.FROM_URI", track.uri);
							startService(intent);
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

	/**
	 * Inflates the control stub before looking up the buttons, so findViewById can reach them. It
	 * restores saved fields and then either requests the playlist from the manager, builds it
	 * straight from the resource arrays, or waits for a manager that is already busy.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Radio231685_activity_title);

		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.radio_controls);
			// With NO_ID the inflated view keeps the id from radio_controls, instead of taking an
			// id set on the stub.
			stub.setInflatedId(View.NO_ID);
			View audioControlsView = stub.inflate();
			if (audioControlsView == null) {
				stub.setVisibility(View.GONE);
			}
		}

		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}
		if (stopButton == null) {
			stopButton = (ImageButton) findViewById(R.id.stop);
		}
		if (stopButton != null) {
			stopButton.setOnClickListener(this);
		}
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (appIndex == -1) {
			appIndex = AppInfo.getAppNameResId(this);
		}

		boolean trackInfoPending = false;
		// The keys read here must match the ones onSaveInstanceState writes, including
		// "LastBad7Html".
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			// A restored pending item means a fetch was interrupted by recreation, which shortens
			// the playlist maximum age below.
			if (pendingTrackItem != null) {
				trackInfoPending = true;
			}
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		Intent intent = getIntent();
		// The auto-play extra is read only on a fresh launch, so a rotation does not replay the
		// track.
		if (intent != null && savedInstanceState == null) {
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		autoPlayFirst = false;

		if (!Radio231685_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Radio231685_track_types, R.array.Radio231685_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				// A saved playlist may be up to one day old, 24 × 60 × 60 × 1000 = 86,400,000 ms.
				// The maximum age is 0 when a track-info dialog is open or pending.
				long maxAgeMilliseconds = (showingTrackInfo || trackInfoPending) ? 0L : 86400000L; // One day
				requestPlaylistLoad(maxAgeMilliseconds);
			} else {
				// The non-expandable case builds the whole playlist synchronously from the four
				// resource arrays and attaches the adapter right away.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.path = PLAYLIST_ID;
				Playlist.PlaylistExpander resourceExpander = expander.addTracks(this,
					R.array.Radio231685_track_files, R.array.Radio231685_track_titles, R.array.Radio231685_track_descriptions, R.array.Radio231685_track_types);
				resourceExpander.source = Playlist.PlaylistSource.AUTOMATIC;
				resourceExpander.shuffleMode = getPlaylistOrder();
				resourceExpander.repeatMode = Playlist.RepeatMode.OFF;
				resourceExpander.id = getClass().getName();
				playlist = resourceExpander.build();
				setupPlaylistAdapter();
			}
		} else {
			// The manager is already loading or expanding, so no new request is sent; the result
			// arrives through PlaylistManagerReceiver. The spinner is restarted only for an
			// expansion.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Radio231685_track_types, R.array.Radio231685_track_files);
				needRefreshAction = playlistExpandable;
			}
			if (Radio231685_PlaylistManager.isExpanding(this)) {
				startRefreshAnimation();
			}
		}

		// Hardware volume keys then change the music stream.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		if (display != null) {
			lastRotation = display.getRotation();
		}

		// 0xFFFFFFFF tells applyThemeColors to take the toolbar theme's text color.
		applyThemeColors(0xFFFFFFFF);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
			case DIALOG_TRACK_INFO:
				// The info view is inflated once per dialog instance; onPrepareDialog fills it on
				// each showing from the trackInfo fields.
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				return new android.support.v7.app.AlertDialog.Builder(this)
					.setTitle(R.string.track_info_dialog_title).setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							showingTrackInfo = false;
						}
					}).setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							showingTrackInfo = false;
						}
					}).create();
			case DIALOG_GETTING_TRACK_INFO:
				ProgressDialog progressDialog = new ProgressDialog(this);
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						// Cancelling the progress dialog cancels the running fetch and removes the
						// dialog, so the next showDialog creates it afresh.
						if (infoTask != null) {
							infoTask.cancel(true);
							infoTask = null;
							pendingTrackItem = null;
							removeDialog(DIALOG_GETTING_TRACK_INFO);
						}
					}
				});
				return progressDialog;
			default:
				return super.onCreateDialog(id);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.radio_list_options_menu, menu);
		// 2 is MenuItem.SHOW_AS_ACTION_ALWAYS.
		if (shareMenuEnabled) {
			MenuItem item = menu.findItem(R.id.share);
			if (item != null) {
				item.setShowAsAction(2);
				if (item != null) {
					item.setShowAsAction(2);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}
		// The refresh item stays only for expandable playlists. An animation requested before the
		// menu existed starts now.
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (progressPending) {
				startRefreshAnimation();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(menuInflater, menu, false);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	@Override
	protected void onDestroy() {
		// The fetch is cancelled before the activity goes away, so its result is not delivered to
		// a destroyed screen.
		if (infoTask != null) {
			infoTask.cancel(true);
			infoTask = null;
		}
		pendingTrackItem = null;
		audioService = null;
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean consumed;
		int id = item.getItemId();
		// This branch always shows the no_current_track message.
		if (id == R.id.goto_current_track) {
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			consumed = true;
		} else if (id == R.id.refresh) {
			// The scroll position is stored before the re-expansion replaces the list, so
			// setupPlaylistAdapter can restore it afterwards.
			saveListState();
			expandPlaylist();
			getAnalyticsEvent();
			getActivityTitleForAnalytics();
			consumed = true;
		} else if (id == R.id.repeat_mode_all) {
			if (playlist != null) {
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ALL_TRACKS;
				setRepeatMode(repeatMode, null);
				consumed = true;
			} else {
				consumed = false;
			}
		} else if (id == R.id.repeat_mode_off) {
			if (playlist != null) {
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				setRepeatMode(repeatMode, null);
				consumed = true;
			} else {
				consumed = false;
			}
		} else if (id == R.id.repeat_mode_single) {
			if (playlist != null) {
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ONE_TRACK;
				setRepeatMode(repeatMode, null);
				consumed = true;
			} else {
				consumed = false;
			}
		} else if (id == R.id.share) {
			String nowPlayingText = "";
			// The share text comes from the service's now-playing text plus its current URI while
			// a track is loaded there. Otherwise it comes from the local current item, and the app
			// name is the last fallback.
			if (audioService != null && audioService.hasCurrentTrack()) {
				String title = audioService.getNowPlayingText();
				if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
					nowPlayingText = getString(R.string.listening_to, title);
				}
				AudioItem currentAudioItem = audioService.getCurrentItem();
				if (currentAudioItem != null && currentAudioItem.hasShareableUri()) {
					if (nowPlayingText.length() > 0) nowPlayingText += " ";
					nowPlayingText += currentAudioItem.uri;
				}
			} else if (playlist != null && playlist.getCurrentIndex() != -1) {
				AudioItem currentItem = playlist.getCurrentItem();
				nowPlayingText = buildNowPlayingText(currentItem);
			}
			if (nowPlayingText.length() == 0) nowPlayingText = getString(R.string.listening_to, AppInfo.getAppName(this, appIndex));
			Intent shareIntent = new Intent(Intent.ACTION_SEND);
			shareIntent.setType("text/plain");
			shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
			startActivity(shareIntent);
			consumed = true;
		} else if (id == R.id.shuffle_mode_off) {
			// The shuffle items leave consumed false, so the superclass also receives them.
			setPlaylistOrder(Playlist.ShuffleMode.SEQUENTIAL, null);
			consumed = false;
		} else if (id == R.id.shuffle_mode_on) {
			Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
			setPlaylistOrder(shuffleMode, null);
			consumed = false;
		} else if (id == R.id.stop) {
			if (audioService != null) {
				Intent i = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(i);
			}
			consumed = true;
		} else {
			consumed = false;
		}

		if (consumed) {
			return true;
		} else if (super.onOptionsItemSelected(item)) {
			return true;
		} else {
			return false;
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Saving here keeps the list position and playback state even when the activity is not
		// stopped.
		saveListState();
		configChanging = false;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		if (id == DIALOG_TRACK_INFO) {
			// Each optional section, artist, album, year, shoutcast and description, shows its
			// heading, divider line and text only when its value is non-empty, and is hidden
			// otherwise.
			if (showingTrackInfo && trackInfoView != null) {
				View v;
				TextView t;
				t = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (t != null) {
					// An empty title shows track_has_no_title instead.
					t.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle
						: getString(R.string.track_has_no_title));
				}
				v = trackInfoView.findViewById(R.id.artist_heading);
				View l = trackInfoView.findViewById(R.id.artist_line);
				t = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (v != null) {
						v.setVisibility(View.VISIBLE);
					}
					if (l != null) {
						l.setVisibility(View.VISIBLE);
					}
					if (t != null) {
						t.setText(trackInfoArtist);
						t.setVisibility(View.VISIBLE);
					}
				} else {
					if (v != null) {
						v.setVisibility(View.GONE);
					}
					if (l != null) {
						l.setVisibility(View.GONE);
					}
					if (t != null) {
						t.setVisibility(View.GONE);
					}
				}
				v = trackInfoView.findViewById(R.id.album_heading);
				l = trackInfoView.findViewById(R.id.album_line);
				t = (TextView) trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (v != null) {
						v.setVisibility(View.VISIBLE);
					}
					if (l != null) {
						l.setVisibility(View.VISIBLE);
					}
					if (t != null) {
						t.setText(trackInfoAlbum);
						t.setVisibility(View.VISIBLE);
					}
				} else {
					if (v != null) {
						v.setVisibility(View.GONE);
					}
					if (l != null) {
						l.setVisibility(View.GONE);
					}
					if (t != null) {
						t.setVisibility(View.GONE);
					}
				}
				v = trackInfoView.findViewById(R.id.year_heading);
				l = trackInfoView.findViewById(R.id.year_line);
				t = (TextView) trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (v != null) {
						v.setVisibility(View.VISIBLE);
					}
					if (l != null) {
						l.setVisibility(View.VISIBLE);
					}
					if (t != null) {
						t.setText(trackInfoYear);
						t.setVisibility(View.VISIBLE);
					}
				} else {
					if (v != null) {
						v.setVisibility(View.GONE);
					}
					if (l != null) {
						l.setVisibility(View.GONE);
					}
					if (t != null) {
						t.setVisibility(View.GONE);
					}
				}
				v = trackInfoView.findViewById(R.id.shoutcast_heading);
				l = trackInfoView.findViewById(R.id.shoutcast_line);
				t = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (v != null) {
						v.setVisibility(View.VISIBLE);
					}
					if (l != null) {
						l.setVisibility(View.VISIBLE);
					}
					if (t != null) {
						t.setText(trackInfoShoutcast);
						t.setVisibility(View.VISIBLE);
					}
				} else {
					if (v != null) {
						v.setVisibility(View.GONE);
					}
					if (l != null) {
						l.setVisibility(View.GONE);
					}
					if (t != null) {
						t.setVisibility(View.GONE);
					}
				}
				v = trackInfoView.findViewById(R.id.description_heading);
				l = trackInfoView.findViewById(R.id.description_line);
				t = (TextView) trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (v != null) {
						v.setVisibility(View.VISIBLE);
					}
					if (l != null) {
						l.setVisibility(View.VISIBLE);
					}
					if (t != null) {
						t.setText(trackInfoDescription);
						t.setVisibility(View.VISIBLE);
						final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							// The scroll is posted, so it runs after the new text has been laid
							// out; a direct scroll could be clamped to the old height.
							scrollView.post(new Runnable() {
								@Override
								public void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				} else {
					if (v != null) {
						v.setVisibility(View.GONE);
					}
					if (l != null) {
						l.setVisibility(View.GONE);
					}
					if (t != null) {
						t.setVisibility(View.GONE);
					}
				}
			}
		} else if (id == DIALOG_GETTING_TRACK_INFO) {
			// Chooses one of three fetches. Live streams use MetadataFetchTask unless the URL
			// equals lastBadHtml; asset items read their file descriptor; all other items use
			// StreamInfoTask. Each result reaches showTrackInfoDialog through its listener.
			final AudioItem currentItem = pendingTrackItem;
			if (currentItem != null) {
				final String currentTrackUrl = currentItem.uri;
				if (currentItem.type.isLiveStream()) {
					if (differsFromLastBadHtml(currentTrackUrl)) {
						MetadataFetchTask liveStreamInfoTask = new MetadataFetchTask(new TrackInfoListener(this, currentItem));
						infoTask = liveStreamInfoTask;
						liveStreamInfoTask.execute(new String[]{currentTrackUrl});
						return;
					}
					showTrackInfoDialog(currentItem, TrackInfo2.empty());
					return;
				}
				TrackInfoCallback listener = new TrackInfoResponder(this, currentItem);
				if (currentItem.isAsset()) {
					AssetInfoTask assetInfoTask = new AssetInfoTask(listener);
					infoTask = assetInfoTask;
					try {
						String url = currentItem.uri;
						String folder = playlist != null ? playlist.folder : null;
						// Example: folder "audio" and URI "a.mp3" open "audio/a.mp3"; a null or
						// empty folder opens "a.mp3".
						String path = folder != null && !"".equals(folder) ? folder + "/" + url : url;
						assetInfoTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
						return;
					} catch (IOException e) {
						// When the asset cannot be opened, the fetch state is cleared and a
						// fallback is posted for the same item.
						e.printStackTrace();
						infoTask = null;
						pendingTrackItem = null;
						if (handler != null) {
							handler.post(new Radio231685TrackInfoFallback(this, currentItem));
						}
						return;
					}
				}
				StreamInfoTask streamInfoTask = new StreamInfoTask(listener);
				infoTask = streamInfoTask;
				streamInfoTask.execute(new String[]{currentTrackUrl});
				return;
			}
			// With no pending item there is nothing to fetch, so the removal of the progress
			// dialog is posted to run after this callback returns.
			if (handler != null) {
				handler.post(new Runnable() {
					@Override
					public void run() {
						removeDialog(DIALOG_GETTING_TRACK_INFO);
					}
				});
			}
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// The request code is the action type stored by setAudioWithPermission, and the row comes
		// from pendingItemId. The pending fields are cleared for every code, including those
		// passed to the superclass.
		switch (requestCode) {
			case RINGTONE:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					startSetRingtoneService(pendingItemId, RINGTONE);
				}
				break;
			case NOTIFICATION_SOUND:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					startSetRingtoneService(pendingItemId, NOTIFICATION_SOUND);
				}
				break;
			case ALARM_SOUND:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					startSetRingtoneService(pendingItemId, ALARM_SOUND_TYPE);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		pendingType = -1;
		pendingItemId = -1;
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// After a restart, an EXPANDED status triggers another expansion and a SAVED status
		// reloads the file with a one-day maximum age; other statuses do nothing.
		if (playlistExpandable) {
			AdHelper.refresh();

			PlaylistStatus status = Radio231685_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
				return;
			}
			if (status == PlaylistStatus.SAVED) {
				long maxAgeMilliseconds = 86400000L; // One day
				requestPlaylistLoad(maxAgeMilliseconds);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Marks that the activity is being recreated for a configuration change; onPause clears
		// the mark.
		configChanging = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (pendingTrackItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingTrackItem);
		}
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is read live from the dialog, so the description keeps its place after
		// recreation.
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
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
		outState.putBoolean("StartProgressWhenActionReady", progressPending);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	@Override
	protected void onStart() {
		super.onStart();
		// The player type preference is read again on every start.
		streamType = PodcastPreferences.getPlayerType(this);
		// Binds with BIND_AUTO_CREATE, which creates the service when needed. serviceBindRequested
		// keeps repeated starts from binding twice before the callback arrives.
		if (!serviceBound && !serviceBindRequested) {
			serviceBindRequested = true;
			Intent intent = new Intent("net.mivorio.dev260045.app790948.audio.action.START", null, this, AudioService.class);
			intent.putExtra("net.mivorio.dev260045.app790948.extra.PLAYER_TYPE", 3);
			bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}
		// Each receiver is created and registered only when the field is null; onStop unregisters
		// it and sets the field back to null.
		if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("net.mivorio.dev260045.app790948.broadcast.STATE_CHANGED");
			filter.addAction("net.mivorio.dev260045.app790948.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("net.mivorio.dev260045.app790948.broadcast.POSITION_CHANGED");
			filter.addAction("net.mivorio.dev260045.app790948.broadcast.TRACK_CHANGED");
			filter.addAction("net.mivorio.dev260045.app790948.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
			}
		}
		if (setRingtoneReceiver == null) {
			IntentFilter filter2 = new IntentFilter("net.mivorio.dev260045.app790948.SetRingtoneService.RINGTONE_SET");
			filter2.addAction("net.mivorio.dev260045.app790948.SetRingtoneService.ERROR");
			filter2.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				localBroadcastManager.registerReceiver(setRingtoneReceiver, filter2);
			}
		}
		if (playlistManagerReceiver == null) {
			IntentFilter filter3 = new IntentFilter("net.mivorio.dev260045.app790948.Radio231685.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter3.addAction("net.mivorio.dev260045.app790948.Radio231685.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter3.addAction("net.mivorio.dev260045.app790948.Radio231685.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter3.addAction("net.mivorio.dev260045.app790948.Radio231685.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter3.addAction("net.mivorio.dev260045.app790948.Radio231685.PlaylistManager.broadcast.ERROR");
			filter3.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				localBroadcastManager.registerReceiver(playlistManagerReceiver, filter3);
			}
		}

		// The connection callback refreshes the UI again once the service is bound.
		refreshPlaybackUi();
	}

	@Override
	protected void onStop() {
		super.onStop();

		// The playlist is saved only when the manager is not already saving or expanding, so a
		// save never overlaps a running one.
		if (playlistExpandable && !Radio231685_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}

		if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}

		// The blinker is started again by the service connection on the next start.
		stopBlinking();
		if (currentTimeView != null) {
			currentTimeView.removeCallbacks(progressUpdater);
		}

		// Unbinding also resets both bind flags, so the next onStart binds again.
		if (serviceBound) {
			unbindService(audioServiceConnection);
			serviceBound = false;
			serviceBindRequested = false;
		}
		if (audioServiceReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (setRingtoneReceiver != null) {
			localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}
		if (playlistManagerReceiver != null) {
			localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		// The cached views are dropped, so setTrackTitle and resetProgress look them up again
		// after the next start.
		trackTitleView = null;
		seekBar = null;

		stopRefreshAnimation();
	}

	@Override
	protected void onToolbarSwatchReady(int swatchRgb, int swatchBodyTextColor) {
		// A white swatch is treated as "no swatch" and leaves the controls background unchanged;
		// the body text color is still applied.
		if (swatchRgb != 0xFFFFFFFF) {
			toolbarColor = swatchRgb;
			LinearLayout expandableControlsView = (LinearLayout) findViewById(R.id.music_controls);
			if (expandableControlsView != null) {
				expandableControlsView.setBackgroundColor(toolbarColor);
			}
		}
		applyThemeColors(swatchBodyTextColor);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	@Override
	protected boolean isParentReachable() {
		return activityHelper.isReachable(this, "material");
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	public void onItemClick(int position) {
		// Negative positions are ignored.
		if (position < 0) {
			return;
		}
		playTrack(position);
		getAnalyticsEvent();
		getActivityTitleForAnalytics();
	}

	@Override
	public void onCreateItemContextMenu(ContextMenu menu, int position) {
		// Menu entries use the row position as item id and the action as group id.
		// onContextItemSelected decodes both, and the ringtone entry also needs a telephony
		// device.
		if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem track = playlist.getItem(position);
			if (track != null) {
				menu.setHeaderTitle(track.title);
				menu.add(6, position, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			if (ringtoneEnabled && hasTelephony()) {
				menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationEnabled) {
				menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmEnabled) {
				menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareEnabled) {
				menu.add(4, position, 0, R.string.audio_context_menu_share);
			}
		}
	}

	/**
	 * Creates the adapter the first time and later only swaps its playlist. It then restores the
	 * saved scroll row and, when a service is present, runs the pending auto-play with the same
	 * rule as the service connection.
	 */
	private void setupPlaylistAdapter() {
		if (recyclerView == null) {
			return;
		}
		// Adding the adapter only once keeps the RecyclerView state; later loads only change its
		// data.
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this,
				playlist, R.layout.audio_list_row_radio231685));
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}

		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			int firstVisibleItem = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(firstVisibleItem);
			}
		}

		if (playlist != null && audioService != null) {
			if (autoPlayTrack >= 0) {
				boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				// Auto-play starts only if the service is stopped, or is paused on a different
				// playlist. It never interrupts this playlist's own paused track.
				if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
			} else {
				// Without a pending track index, the first row plays only when autoPlayFirst was
				// set.
				if (!autoPlayFirst) {
					return;
				}
				boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
					playTrack(0);
				}
			}
			// The flag is cleared only when both a playlist and a service exist; otherwise it
			// waits for a later call.
			autoPlayFirst = false;
		}
	}

	/**
	 * Returns the playlist's order, else the service's, else SEQUENTIAL.
	 */
	private Playlist.ShuffleMode getPlaylistOrder() {
		// The local starts as null, so the first branch always runs. Example: with a playlist the
		// result is its shuffleMode; without one but with a service, the service's mode; with
		// neither, SEQUENTIAL.
		Playlist.ShuffleMode shuffleMode = null;
		if (shuffleMode == null) {
			if (playlist != null) {
				return playlist.shuffleMode;
			}
			if (audioService != null) {
				return audioService.getShuffleMode();
			}
			shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
		}
		return shuffleMode;
	}

	/**
	 * Writes the order to this playlist and the service's playlist, which may be the same object,
	 * and persists it under "PLAYLIST_MODE". commit writes synchronously. The toast appears only
	 * for a non-empty message.
	 */
	private void setPlaylistOrder(Playlist.ShuffleMode shuffleMode, String message) {
		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;
		}
		Playlist servicePlaylist;
		if (audioService != null) {
			servicePlaylist = audioService.getPlaylist();
		} else {
			servicePlaylist = null;
		}
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = shuffleMode;
		}
		SharedPreferences prefs = getAudioPreferences();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * The service is updated through its own setter, the local playlist by field; the mode is
	 * persisted under "REPEAT_MODE".
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}
		SharedPreferences prefs = getAudioPreferences();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	private void saveListState() {
		if (layoutManager != null) {
			// A list with no fully visible row reports -1, which is stored as 0.
			int firstVisiblePosition = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (firstVisiblePosition == -1) {
				firstVisiblePosition = 0;
			}
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", firstVisiblePosition);
					if (playlist != null) {
						editor.putString(PLAYER_STATE_KEY, playlist.playbackState.name());
						editor.putInt(CURRENT_TRACK_KEY, playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	/**
	 * True whenever the service holds a playlist with this one's identity, whether it is playing,
	 * paused or stopped.
	 */
	private boolean isCurrentPlaylistPlaying() {
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
	}

	private boolean canWriteSettings() {
		// Before Android 6.0 (API 23) writing system settings needs no runtime grant, so the
		// answer is true.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return Settings.System.canWrite(this);
		}
		return true;
	}

	private boolean hasTelephony() {
	    TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
	    // Only a known PHONE_TYPE_NONE counts as no telephony; a missing TelephonyManager counts
	    // as telephony present.
	    if (tm != null && tm.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE)
	        return false;
	    else
	        return true;
	}

	/**
	 * The item's URI is mapped to a file path by the cache service, and the file must exist there.
	 */
	private boolean isCachedFileAvailable(String fileName) {
		return audioCacheService != null && fileName != null && fileName.length() > 0
			&& new File(audioCacheService.getFilePath(fileName)).exists();
	}

	/**
	 * Both callers assign the playlist field before calling, so matches compares the service's
	 * list with the new one. When the lists differ but share the same identity, the new list takes
	 * the service's current track index. That index is kept if it still points at the service's
	 * current item, and otherwise found by item and then by URI. Example: service index 3 with
	 * current item "x", and "x" at index 5 in the new list, gives 5.
	 */
	private void syncServicePlaylist(Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.ensureInitialized();
				if (!servicePlaylist.matches(playlist)) {
					// A service playing a different playlist keeps it; the new list is not handed
					// over.
					if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
						return;
					}
					int index = servicePlaylist.getCurrentIndex();
					if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							index = newPlaylist.indexOf(currentItem);
							if (index == -1) {
								index = newPlaylist.indexOfUri(currentItem.uri);
							}
						} else {
							index = -1;
						}
					}
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				// The service's state is copied only when the service already had a playlist; a
				// service with no playlist receives the new one as it is.
				newPlaylist.playbackState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 3;
		}
	}

	/**
	 * Seeds the manager's slot with a playlist built without the resource tracks, carrying this
	 * screen's id, path and modes. It then asks the manager to expand from the four resource
	 * arrays and save the result to PLAYLIST_FILE. The result comes back as PLAYLIST_EXPANDED.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("net.mivorio.dev260045.app790948.Radio231685.PlaylistManager.action.EXPAND",
			null, getApplicationContext(), Radio231685_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.path = PLAYLIST_ID;
		expander.source = Playlist.PlaylistSource.AUTOMATIC;
		expander.shuffleMode = getPlaylistOrder();
		expander.repeatMode = Playlist.RepeatMode.OFF;
		expander.id = getClass().getName();
		Radio231685_PlaylistManager.setLoadedPlaylist(expander.build());
		intent.putExtra("net.mivorio.dev260045.app790948.PlaylistManager.extra.FILES_RES_ID", R.array.Radio231685_track_files);
		intent.putExtra("net.mivorio.dev260045.app790948.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio231685_track_titles);
		intent.putExtra("net.mivorio.dev260045.app790948.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio231685_track_descriptions);
		intent.putExtra("net.mivorio.dev260045.app790948.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio231685_track_types);
		intent.putExtra("net.mivorio.dev260045.app790948.PlaylistManager.extra.FILENAME", PLAYLIST_FILE);
		intent.putExtra("net.mivorio.dev260045.app790948.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		startRefreshAnimation();
	}

	private void savePlaylist() {
		Intent msgIntent = new Intent("net.mivorio.dev260045.app790948.Radio231685.PlaylistManager.action.SAVE", null,
			Radio231685.this, Radio231685_PlaylistManager.class);
		msgIntent.putExtra("net.mivorio.dev260045.app790948.PlaylistManager.extra.FILENAME", PLAYLIST_FILE);
		// The manager takes the playlist from its static slot, so the slot is filled before the
		// SAVE intent is sent.
		Radio231685_PlaylistManager.setLoadedPlaylist(playlist);
		startService(msgIntent);
	}

	private void playTrack(int position) {
		if (playlist != null) {
			// The local index is set before the hand-over, so the service starts from the selected
			// row.
			playlist.setCurrentIndex(position);
		}
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		// The track is looked up through the adapter; without an adapter item or a service nothing
		// is sent.
		AudioItem track = adapter != null ? (AudioItem) adapter.getItem(position) : null;
		if (track != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.playerType = 3;
			audioService.setAutoPlay(false);
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("net.mivorio.dev260045.app790948.extra.TRACK_INDEX", position);
			startService(intent);
			// The cached title view is dropped, so the next refresh sets the title from the
			// service again.
			this.trackTitleView = null;
			// When the service is not bound, the PLAY intent itself is used to bind, and the
			// connection callback refreshes the UI instead.
			if (!serviceBound) {
				serviceBindRequested = true;
				bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
				return;
			}
			refreshPlaybackUi();
		}
	}

	private void updatePlayPauseButtons(boolean playing) {
		// Pause shows only while playing and while the service holds this playlist; in every other
		// case the play button shows.
		boolean isActiveTrack = playing && isCurrentPlaylistPlaying();
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (isActiveTrack) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (isActiveTrack) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	private boolean differsFromLastBadHtml(String html) {
		// A null URL never counts as differing, so callers treat it like the stored value.
		return html != null && !html.equals(lastBadHtml);
	}

	void showTrackInfoDialog(final AudioItem item, final TrackInfo2 info) {
		// The fetch state is cleared at once; the dialog swap is posted to the handler created on
		// the activity thread.
		infoTask = null;
		pendingTrackItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(DIALOG_GETTING_TRACK_INFO);
					setTrackInfo(item, info);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);
					differsFromLastBadHtml(item.uri);
				}
			});
		}
	}

	private void setTrackInfo(AudioItem item, TrackInfo2 info) {
		String shoutcastText;
		// With info, the title gets the song title after a blank line, for example "Station", an
		// empty line, then "Song". The shoutcast section lists status, listeners, peak, maximum
		// and bitrate, with status online when not 0.
		if (info != null && info != TrackInfo2.empty()) {
			String nl = System.getProperty("line.separator");
			trackInfoTitle = info.getSongTitle().length() > 0 ? item.title + nl + nl + info.getSongTitle() : item.title;
			shoutcastText = getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + nl
				+ getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + nl
				+ getString(R.string.metadata_peak_listeners, info.peakListeners) + nl
				+ getString(R.string.metadata_max_listeners, info.maxListeners) + nl
				+ getString(R.string.metadata_bitrate, info.bitrate);
		} else {
			trackInfoTitle = item.title;
			shoutcastText = "";
		}
		trackInfoShoutcast = shoutcastText;
		// Artist, album and year are always set empty, so onPrepareDialog hides those sections.
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}

	/**
	 * Takes a sound type, not a request code. ALARM_SOUND_TYPE maps to the alarm name, while
	 * ALARM_SOUND and any other unlisted value throw IllegalArgumentException.
	 */
	private String getSoundTypeName(int soundType) {
		int resourceId;
		switch (soundType) {
			case ALARM_SOUND_TYPE:
				resourceId = R.string.alarm_sound;
				break;
			case RINGTONE:
				resourceId = R.string.ringtone;
				break;
			case NOTIFICATION_SOUND:
				resourceId = R.string.notification_sound;
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + soundType);
		}
		return getString(resourceId);
	}

	private void showToast(String message) {
		if (message != null && message.length() > 0) {
			// The Toast is created once with empty text and then only has its text replaced.
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	private void requestPlaylistLoad(long maxAgeMilliseconds) {
		Intent intent = new Intent("net.mivorio.dev260045.app790948.Radio231685.PlaylistManager.action.LOAD", null,
			Radio231685.this, Radio231685_PlaylistManager.class);
		intent.putExtra("net.mivorio.dev260045.app790948.PlaylistManager.extra.FILENAME", PLAYLIST_FILE);
		// The manager receives the maximum age in milliseconds together with the file name.
		intent.putExtra("net.mivorio.dev260045.app790948.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);
		startService(intent);
	}

	private void applyThemeColors(int swatchRgb) {
		// A white argument means "derive from the theme". The toolbar theme's text color is used
		// when that attribute resolves; otherwise primaryColor keeps its previous value.
		if (swatchRgb == 0xFFFFFFFF) {
			int primaryThemeAttr = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
			if (primaryThemeAttr != 0) {
				swatchRgb = ThemeUtils.getTextColor(ThemeUtils.obtainTheme(this, primaryThemeAttr));
				primaryColor = swatchRgb;
			}
		} else {
			primaryColor = swatchRgb;
		}
		themedColor = primaryColor;
		int swatchAttr = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
		if (swatchAttr != 0) {
			// themedColor starts as primaryColor and becomes the theme's tint of it when the
			// attribute resolves.
			themedColor = ThemeUtils.getTintColor(ThemeUtils.obtainTheme(this, swatchAttr), primaryColor);
		}

		// Play, pause and stop icons are tinted with SRC_IN, and the title and time texts get the
		// same color.
		ImageView b = (ImageView) findViewById(R.id.play);
		if (b != null) {
			b.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		b = (ImageView) findViewById(R.id.pause);
		if (b != null) {
			b.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		TextView t = (TextView) findViewById(R.id.track_title);
		if (t != null) {
			t.setTextColor(primaryColor);
		}
		t = (TextView) findViewById(R.id.time_current);
		if (t != null) {
			t.setTextColor(primaryColor);
		}

		b = (ImageView) findViewById(R.id.stop);
		if (b != null) {
			b.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
	}

	private void startSetRingtoneService(int trackIndex, int type) {
		// Checks run in this order: external storage mounted, playlist present, valid row, not a
		// live stream, and telephony for ringtones. Each failure shows its own toast and starts
		// nothing.
		String state = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(state)) {
			if (playlist != null) {
				AudioItem track = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;
				if (track != null) {
					if (track.type.isLiveStream()) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
						return;
					}
					if (!hasTelephony() && type == RINGTONE) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						return;
					}
					// The service receives the item, the playlist folder for locating the file,
					// and the sound type.
					Intent intent = new Intent(this, SetRingtoneService.class);
					intent.putExtra("net.mivorio.dev260045.app790948.SetRingtoneService.AUDIO_ITEM", track);
					intent.putExtra("net.mivorio.dev260045.app790948.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
					intent.putExtra("net.mivorio.dev260045.app790948.SetRingtoneService.RINGTONE_TYPE", type);
					startService(intent);
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Stores the action, then offers the system write-settings screen for this package. The
	 * screen's result arrives in onActivityResult under WRITE_SETTINGS_REQUEST; declining or
	 * cancelling the dialog discards the action.
	 */
	private void requestWriteSettingsPermission(int type, int itemId) {
		pendingType = type;
		pendingItemId = itemId;
		String message = getString(R.string.write_settings_permission_request);
		DialogInterface.OnClickListener buttonListener = new DialogInterface.OnClickListener() {
			@Override public final void onClick(DialogInterface dialog, int which) {
				switch (which) {
					case -1:
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:net.mivorio.dev260045.app790948"));
						startActivityForResult(intent, WRITE_SETTINGS_REQUEST);
						return;
					case -2:
						pendingType = -1;
						pendingItemId = -1;
						return;
					default:
						pendingType = -1;
						pendingItemId = -1;
				}
			}
		};
		DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
			@Override public final void onCancel(DialogInterface dialog) {
				pendingType = -1;
				pendingItemId = -1;
			}
		};
		showPermissionDialog(message, buttonListener, cancelListener);
	}

	private void showPermissionDialog(String message, DialogInterface.OnClickListener buttonListener, DialogInterface.OnCancelListener cancelListener) {
		// Both buttons share one listener, which tells them apart by the which argument;
		// dismissing the dialog without a button goes to the cancel listener.
		new android.support.v7.app.AlertDialog.Builder(this)
			.setMessage(message)
			.setPositiveButton(android.R.string.ok, buttonListener)
			.setNegativeButton(android.R.string.cancel, buttonListener)
			.setOnCancelListener(cancelListener)
			.create().show();
	}

	private void refreshPlaybackUi() {
		// Acts only while the service holds this playlist. The title is set only when the title
		// view is not cached yet, and the time shows the service position or "0:00".
		if (audioService != null && isCurrentPlaylistPlaying()) {
			if (audioService.hasCurrentTrack()) {
				if (trackTitleView == null) {
					setTrackTitle(audioService.getNowPlayingText());
				}
				int position = audioService.getPosition();
				setTimeText(position != -1 ? TimeFormatter.format(position) : "0:00");
				if (audioService.isPlaying() && currentTimeView != null) {
					// Removing the callback before posting keeps a single one-second update loop
					// running.
					currentTimeView.removeCallbacks(progressUpdater);
					currentTimeView.postDelayed(progressUpdater, 1000L);
				}
			} else {
				setTimeText("0:00");
			}
			updatePlayPauseButtons(audioService.isPlaying());
		}
	}

	private void setTrackTitle(String title) {
		// The text is stored even when the view cannot be found, so it can be saved and shown
		// again after recreation.
		statusText = title;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(title);
		}
	}

	private void setTimeText(String text) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(text);
		}
	}

	private void resetProgress() {
		// The seek bar is looked up again here, because onStop drops the cached one.
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setTimeText("0:00");
	}

	private void startBlinking() {
		if (blinker != null) {
			blinker.start();
		}
	}

	private void stopBlinking() {
		// Stopping needs the time view, and it leaves the time visible, because the blinker may
		// have stopped mid-hide.
		if (blinker != null && currentTimeView != null) {
			blinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	private void startRefreshAnimation() {
		boolean pending;
		// Without the refresh menu item the request is remembered in progressPending and replayed
		// by onCreateOptionsMenu.
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			pending = false;
		} else {
			// Started later, once the refresh menu item exists
			pending = true;
		}
		progressPending = pending;
	}

	private void stopRefreshAnimation() {
		// progressPending is cleared even without a menu item, so a finished refresh is not
		// replayed later.
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		progressPending = false;
	}

	private SharedPreferences getAudioPreferences() {
		// Holds the shuffle and repeat modes; it is a separate file from getPreferences, which
		// keeps the list position and playback state.
		return getSharedPreferences("net.mivorio.dev260045.app790948.AudioActivity", MODE_PRIVATE);
	}
}

/*
 * Runs a radio playlist screen: it builds or loads a list of audio items, shows it in a
 * RecyclerView, and drives an AudioService that is bound in onStart and unbound in onStop. Events
 * from the audio service, the playlist manager service and the ringtone service arrive as local
 * broadcasts, and their receivers are registered in onStart and removed in onStop. The audio
 * receiver ignores everything unless the service is playing this same playlist. Expandable
 * playlists are loaded, expanded and saved through Radio231553_PlaylistManager, and the list is
 * passed back and forth through that class's static loaded-playlist slot. Row context menus offer
 * track info, sharing, downloads and setting a track as a ringtone, notification or alarm sound
 * behind a permission chain, while shuffle and repeat choices are written to shared preferences
 * and pushed into both the activity's and the service's playlist.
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

public class Radio231553 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

	private static boolean enabledByDefault = true;
	/**
	 * Shared by every instance of this activity; isParentReachable asks it whether the "material"
	 * theme makes the parent screen reachable.
	 */
	private static MivorioActivity.ThemeChecker themeChecker = new MivorioActivity.ThemeChecker();

	protected LinearLayoutManager layoutManager;
	protected RecyclerView recyclerView;

	/**
	 * The list this screen shows. It is replaced when the manager broadcasts a loaded or expanded
	 * list, and on service connect it is swapped for the service's own instance when the two
	 * match, so index and state changes then land on one shared object.
	 */
	private Playlist playlist;
	private SeekBar seekBar;
	private TextView timeCurrentView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;
	private TextView trackTitleView;

	/**
	 * Refreshed from PodcastPreferences on every onStart; the intents and service fields in this
	 * class still pass player type 3 directly rather than reading this value.
	 */
	private PlayerType playerType = PlayerType.STREAM;


	/**
	 * Builds the share text for one item. With a title, the title is followed by the non-empty
	 * parts among artist, album and year in parentheses, and then a space and the URI when the
	 * item has a shareable URI. Example: title "Song", artist "A", no album, year "1999" gives
	 * "Song (A, 1999)". Without a title, only the URI is used, or "" if it is empty. A null item
	 * also yields "". The result is always passed through R.string.listening_to.
	 */
	private String buildListeningText(AudioItem item) {
		String uri = "";
		if (item != null) {
			if (item.title != null && item.title.length() > 0) {
				final String artist = item.artist;
				final String album = item.album;
				final String subtitle = item.year;
				final boolean hasArtist = artist != null && artist.length() > 0;
				final boolean hasAlbum = album != null && album.length() > 0;
				final boolean hasSubtitle = subtitle != null && subtitle.length() > 0;
				String s = item.title;
				// The parentheses are added only when at least one detail is present, so a bare
				// title stays "Song" and never becomes "Song ()".
				if (hasArtist || hasAlbum || hasSubtitle) {
					s += " (";
					if (hasArtist) {
						s += artist;
						s += (hasAlbum ? (", " + album) : "");
						s += (hasSubtitle ? (", " + subtitle) : "");
					} else {
						s += (hasAlbum ? album : "");
						s += (hasSubtitle ? ((hasAlbum ? ", " : "") + subtitle) : "");
					}
					s += ")";
				}
				// The title is non-empty on this branch, so for shareable items the URI is always
				// appended after a single space.
				uri = item.hasShareableUri() ? (s.length() > 0 ? s + " " + item.uri : item.uri) : s;
			} else {
				// With no usable title, the share text falls back to the raw URI, or to an empty
				// argument if the URI is missing as well.
				uri = (item.uri != null && item.uri.length() > 0 ? item.uri : "");
			}
		}
		return getString(R.string.listening_to, uri);
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive (Context context, Intent intent) {
			isAutoPlayEnabled();
		}
	}

	/**
	 * Turns AudioService broadcasts into UI updates: state changes toggle the buttons and the
	 * blinking time display, position ticks move the seek bar or time label, and text or error
	 * broadcasts replace the title line.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive (Context context, Intent intent) {
			final String action = intent.getAction();
			// Playback of another screen's playlist must not change this screen, so every action
			// is dropped unless the service's playlist matches this one.
			if (!isPlayingThisPlaylist()) {
				return;
			}
			if ("net.mivorio.dev260045.app790948.broadcast.STATE_CHANGED".equals(action)) {
				final String state = intent.getStringExtra("net.mivorio.dev260045.app790948.extra.STATE");
				intent.getIntExtra("net.mivorio.dev260045.app790948.extra.PLAYER_TYPE", 0);
				// PlaybackState.valueOf throws if the state extra is null or names no constant, so
				// the service must always send a valid state name with this action.
				AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(state);
				switch (playbackState) {
				// A new track is starting. The title is taken from the service, the pause button
				// is shown, and the seek bar and time are reset to 0 before any position ticks
				// arrive.
				case Preparing:
					if (audioService != null) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					updatePlayPauseButtons(true);
					stopBlinking();
					if (seekBar != null) {
						seekBar.setProgress(0);
					}
					setCurrentTime("0:00");
					break;
				// Stopped clears progress and shows the play button. The title is blanked unless
				// it is already the "no track" placeholder, which is left in place.
				case Stopped:
					resetProgress();
					updatePlayPauseButtons(false);
					stopBlinking();
					// statusText mirrors the title view, because setTrackTitle stores it, so this
					// compares against what the user currently sees.
					if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
						setTrackTitle("");
					}
					break;
				// Playing reloads title, time and ticker from the service through
				// refreshNowPlayingUi and makes the time display steady again.
				case Playing:
					isAutoCacheEnabled();
					hasTimeDisplay();
					refreshNowPlayingUi();
					updatePlayPauseButtons(true);
					stopBlinking();
					break;
				// Paused shows the play button and starts the blinking time display; stopBlinking
				// in the other states restores it.
				case Paused:
					updatePlayPauseButtons(false);
					startBlinking();
					break;
				default:
					break;
				}
				// Rows are rebound after every state change so each row's playback indicator
				// follows the service.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("net.mivorio.dev260045.app790948.broadcast.POSITION_CHANGED".equals(action)) {
				// The seek bar field is set only by resetProgress and cleared in onStop. When it
				// is set, the position drives both the bar and the label; when it is null, only
				// the time label is updated, as for a live stream.
				if (seekBar != null) {
					// seek position
					int pos = intent.getIntExtra("net.mivorio.dev260045.app790948.extra.SEEK_POSITION", 0);
					seekBar.setProgress(pos);
					setCurrentTime(TimeFormatter.format(pos));
				} else {
					// time (live stream)
					hasTimeDisplay();
					int time = intent.getIntExtra("net.mivorio.dev260045.app790948.extra.SEEK_POSITION", 0);
					setCurrentTime(TimeFormatter.format(time));
				}
			} else if ("net.mivorio.dev260045.app790948.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				hasTitleDisplay();
				String text = intent.getStringExtra("net.mivorio.dev260045.app790948.extra.NOW_PLAYING_TEXT");
				// An empty or missing text shows the "no track" placeholder. A real text that
				// arrives while the service is stopped is blanked instead, unless the placeholder
				// is already showing.
				if (text == null || text.length() == 0) {
					text = getString(R.string.no_track);
				} else {
					if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track))) {
						text = "";
					}
				}
				setTrackTitle(text);
			} else if ("net.mivorio.dev260045.app790948.broadcast.TRACK_CHANGED".equals(action)) {
				// do nothing
			} else if ("net.mivorio.dev260045.app790948.broadcast.ERROR".equals(action)) {
				// Error messages replace the title line; a broadcast without a message leaves the
				// title as it was.
				String err = intent.getStringExtra("net.mivorio.dev260045.app790948.extra.ERROR_MESSAGE");
				if (err != null) {
					setTrackTitle(err);
				}
			}
		}
	}

	/**
	 * Declared volatile because it is read from more than one thread. It is written to and
	 * restored from the instance state under the key "LastBad7Html", and hasNewHtml compares
	 * against it.
	 */
	volatile String lastFailedHtml;

	/**
	 * Returns true for any non-null string that differs from lastFailedHtml. While lastFailedHtml
	 * is null, every non-null URI counts as new, and a null argument always returns false.
	 */
	private boolean hasNewHtml(String html) {
		return (html != null && !html.equals(lastFailedHtml));
	}

	/**
	 * Registered in onStart for the two SetRingtoneService outcomes; both branches leave the
	 * screen unchanged.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive (Context context, Intent intent) {
			final String action = intent.getAction();
			if ("net.mivorio.dev260045.app790948.SetRingtoneService.RINGTONE_SET".equals(action)) {
				// do nothing
			} else if ("net.mivorio.dev260045.app790948.SetRingtoneService.ERROR".equals(action)) {
				// do nothing
			}
		}
	}

	/**
	 * The trackInfo* fields hold the contents of the track info dialog. fillTrackInfo sets them,
	 * onPrepareDialog reads them, and onSaveInstanceState and onCreate carry them across
	 * recreation so dialog 2 can be redrawn.
	 */
	int trackInfoScrollY;
	/**
	 * The item whose info is being fetched for dialog 3. It is parcelled on save, and a non-null
	 * value on restore makes onCreate treat track info as being restored.
	 */
	AudioItem gettingTrackInfo;
	/**
	 * The running fetch task. It is cancelled when the progress dialog is cancelled and in
	 * onDestroy, and cleared by showTrackInfo.
	 */
	TrackInfoTask metadataTask;
	private View trackInfoView;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * True while dialog 2 is meant to be on screen; the OK and cancel handlers of that dialog
	 * reset it.
	 */
	boolean showingTrackInfo;
	private AudioService audioService;
	private AudioCacheService audioCacheService;
	private boolean cacheServiceBound;

	/**
	 * Together with pendingTrackIndex, remembers which ringtone action (codes 1 to 3) and which
	 * row are waiting on a permission dialog, the system prompt or the write-settings screen. The
	 * value -1 in both means nothing is pending, and every path resets both once it finishes.
	 */
	private int permissionRequestCode = -1;
	private int pendingTrackIndex = -1;

	/**
	 * Request codes 1, 2 and 3 map to ringtone, notification and alarm. If external-storage write
	 * permission is already granted, the sound is set at once. Otherwise the code and index are
	 * stored, and the action resumes in onRequestPermissionsResult after the system prompt, which
	 * may be preceded by a rationale dialog.
	 */
	private void requestRingtonePermission(int requestCode, int index) {
		permissionRequestCode = requestCode;
		pendingTrackIndex = index;
		final String[] perms = { Manifest.permission.WRITE_EXTERNAL_STORAGE };
		// Without the permission, this call only starts the request; it never sets the sound
		// itself.
		if (android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			// When the system says a rationale should be shown, for example after an earlier
			// refusal, the app's own explanation is shown first and only its OK button triggers
			// the system prompt.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				String permText = getString(R.string.file_save_permission_request);
				DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
						case DialogInterface.BUTTON_POSITIVE:
							// Reads the field rather than the parameter. It holds the same code
							// because it was stored at the top of the method.
							ActivityCompat.requestPermissions(Radio231553.this, perms, permissionRequestCode);
							break;
						case DialogInterface.BUTTON_NEGATIVE:
						default:
							permissionRequestCode = -1;
							pendingTrackIndex = -1;
							break;
						}
					}
				};
				DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						permissionRequestCode = -1;
						pendingTrackIndex = -1;
					}
				};
				showPermissionDialog(permText, listener, cancelListener);
			} else {
				ActivityCompat.requestPermissions(this, perms, requestCode);
			}
			// The pending fields stay set here so that onRequestPermissionsResult can find the row
			// again.
			return;
		}
		// Reached only with the permission granted. Codes outside 1 to 3 do nothing but still
		// clear the pending state below.
		switch (requestCode) {
		case 1:
			setAsRingtone(index, RingtoneManager.TYPE_RINGTONE);
			break;
		case 2:
			setAsRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
			break;
		case 3:
			setAsRingtone(index, RingtoneManager.TYPE_ALARM);
			break;
		default:
			break;
		}
		// Cleared so that a later onActivityResult does not repeat this action.
		permissionRequestCode = -1;
		pendingTrackIndex = -1;
	}

	/**
	 * From Android M onward, changing system sounds needs the user to enable write-settings for
	 * the app in system settings. This stores the action, explains why, and on OK opens that
	 * settings page. onActivityResult with request code 50 then continues into
	 * requestRingtonePermission with the stored code and row.
	 */
	private void requestWriteSettingsPermission(int requestCode, int index) {
		permissionRequestCode = requestCode;
		pendingTrackIndex = index;
		String permText = getString(R.string.write_settings_permission_request);
		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
				case DialogInterface.BUTTON_POSITIVE:
					// This value must match the case handled in onActivityResult, or the flow
					// stops after the settings screen.
					int requestCode = 50;
					Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
					// A package: URI makes the settings page open for this app rather than showing
					// a list of all apps.
					intent.setData(Uri.parse("package:net.mivorio.dev260045.app790948"));
					startActivityForResult(intent, requestCode);
					break;
				case DialogInterface.BUTTON_NEGATIVE:
				default:
					permissionRequestCode = -1;
					pendingTrackIndex = -1;
					break;
				}
			}
		};
		DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				permissionRequestCode = -1;
				pendingTrackIndex = -1;
			}
		};
		showPermissionDialog(permText, listener, cancelListener);
	}

	/**
	 * One listener serves both buttons and tells them apart by the which argument. Back or an
	 * outside tap goes to the cancel listener, so the callers clear their pending state on every
	 * way out.
	 */
	private void showPermissionDialog(final String permText, final DialogInterface.OnClickListener buttonListener, final DialogInterface.OnCancelListener cancelListener) {
		new android.support.v7.app.AlertDialog.Builder(this)
				.setMessage(permText)
				.setPositiveButton(android.R.string.ok, buttonListener)
				.setNegativeButton(android.R.string.cancel, buttonListener)
				.setOnCancelListener(cancelListener)
				.create()
				.show();
	}

	/**
	 * Applies playlist manager results. A loaded or expanded list replaces the current one, is
	 * synced with the service and redrawn, "not loaded" falls back to expanding from resources,
	 * and an expansion error stops the refresh spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive (Context context, Intent intent) {
			final String action = intent.getAction();
			if ("net.mivorio.dev260045.app790948.Radio231553.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Computed before the playlist field is replaced, because matches must compare
				// against the old list. It is also true when the service holds no playlist at all.
				boolean isPlaying = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));
				// Both modes are read before the assignment below. getPlaylistMode reads
				// this.playlist, so the shuffle mode comes from the list being replaced, while
				// repeat always falls back to OFF.
				Playlist.RepeatMode rptMode = RepeatModeDefault();
				Playlist.ShuffleMode shufMode = getPlaylistMode();
				// The manager hands its result over through a static slot rather than in the
				// intent; a null slot means there is nothing to apply.
				Playlist loadedPlaylist = Radio231553_PlaylistManager.getLoadedPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = rptMode;
					playlist.shuffleMode = shufMode;
					// Carries the service's current track over to the new list when both describe
					// the same playlist, then gives the new list to the service.
					syncPlaylistWithService(playlist);
					refreshTrackList();
					// Writes the synced list back through the manager, including the carried-over
					// index.
					savePlaylist();
					// When the service was on the old list or had none, it is pointed at the new
					// instance again and told to use player type 3.
					if (isPlaying) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
					isAutoCacheEnabled();
					hasTimeDisplay();
					Radio231553.this.refreshNowPlayingUi();

					// A paused session resumes its blinking time display after the list is
					// swapped.
					if (audioService != null && isPlayingThisPlaylist()) {
						if (audioService.getState() == AudioService.PlaybackState.Paused) {
							startBlinking();
						}
					}
					isAutoPlayEnabled();
				}
			} else if ("net.mivorio.dev260045.app790948.Radio231553.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// Nothing was stored, so the list is rebuilt from resources and expanded; that
				// later produces PLAYLIST_EXPANDED.
				expandPlaylist();
			} else if ("net.mivorio.dev260045.app790948.Radio231553.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Same handling as PLAYLIST_LOADED except for saving, which expandPlaylist already
				// asked the manager to do after expanding, and the refresh spinner is stopped
				// either way.
				boolean isPlaying = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));
				Playlist.RepeatMode rptMode = RepeatModeDefault();
				Playlist.ShuffleMode shufMode = getPlaylistMode();
				Playlist loadedPlaylist = Radio231553_PlaylistManager.getLoadedPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = rptMode;
					playlist.shuffleMode = shufMode;
					syncPlaylistWithService(playlist);
					refreshTrackList();
					if (isPlaying) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}

					isAutoPlayEnabled();
				}
				// Runs even when no list was handed over, so the spinner never keeps spinning
				// after an expansion ends.
				hideRefreshAction();
			} else if ("net.mivorio.dev260045.app790948.Radio231553.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
				// do nothing
			} else if ("net.mivorio.dev260045.app790948.Radio231553.PlaylistManager.broadcast.ERROR".equals(action)) {
				// This is a local variable that only holds the status name; it does not touch the
				// statusText field used for the title line.
				String statusText = intent.getStringExtra("net.mivorio.dev260045.app790948.PlaylistManager.extra.STATUS");
				if (statusText != null) {
					// valueOf throws for a name that is not a PlaylistStatus constant. Only
					// ERROR_EXPANDING changes the UI, by stopping the refresh spinner.
					PlaylistStatus status = PlaylistStatus.valueOf(statusText);
					switch (status) {
					case ERROR_EXPANDING:
						hideRefreshAction();
						break;
					case ERROR_LOADING:
					case ERROR_SAVING:
					default:
						// ignore these errors
						break;
					}
				}
			}
		}
	}

	/**
	 * Asks the manager service to load the saved JSON playlist, passing maxAgeMs as the maximum
	 * age. onCreate passes 0 while track info is shown or being restored, and 24 hours (86,400,000
	 * ms) otherwise; onRestart always passes 24 hours.
	 */
	private void startPlaylistLoad(long maxAgeMs) {
		final String action = "net.mivorio.dev260045.app790948.Radio231553.PlaylistManager.action.LOAD";
		final String filename = "Radio231553_playlist.json";
		// start the playlist service
		final Intent intent = new Intent(action, null, this, Radio231553_PlaylistManager.class);
		intent.putExtra("net.mivorio.dev260045.app790948.PlaylistManager.extra.FILENAME", filename);
		intent.putExtra("net.mivorio.dev260045.app790948.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMs);
		startService(intent);
	}

	/**
	 * Row taps play the tapped track. Negative indexes such as -1 are ignored.
	 */
	@Override
	public final void onItemClick(int index) {
		if (index < 0) {
			return;
		}
		playTrack(index);
		getEventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * These flags gate the ringtone, notification, alarm and share entries.
	 * onCreateItemContextMenu adds an entry only when its flag is true, and onContextItemSelected
	 * checks the same flag again before acting.
	 */
	private boolean canSetRingtone = false;
	private boolean canSetNotification = false;
	private boolean canSetAlarm = false;
	private boolean canShare = true;

	/**
	 * Builds a row's context menu. The group id encodes the action and the item id carries the row
	 * index, which onContextItemSelected reads back. For example, Share on row 5 becomes group 4
	 * with item id 5.
	 */
	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int index) {
		// Out-of-range rows get no menu at all, so onContextItemSelected never sees their index.
		if (playlist == null || !playlist.isValidIndex(index)) {
			return;
		}
		AudioItem item = playlist.getItem(index);
		if (item != null) {
			menu.setHeaderTitle(item.title);
			menu.add(6, index, 0, R.string.audio_context_menu_track_info);
		} else {
			int titleId = R.string.audio_context_menu_title;
			menu.setHeaderTitle(titleId);
		}
		// The ringtone entry also requires a telephony radio, because a device without one has no
		// ringtone to set.
		if (canSetRingtone && hasPhoneService()) {
			menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
		}
		if (canSetNotification) {
			menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
		}
		if (canSetAlarm) {
			menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
		}
		if (canShare) {
			menu.add(4, index, 0, R.string.audio_context_menu_share);
		}
	}

	private ServiceTask serviceTask;

	/**
	 * Reconciles the cache service's records for every row with the files on disk and with the
	 * service's playback state, then returns a Boolean that says whether any record changed.
	 * doInBackground runs off the main thread and reads the activity through the activity field,
	 * which must be set before execute. onPostExecute rebinds the rows only when something
	 * changed.
	 */
	final class CacheSyncTask extends AsyncTask {
		/**
		 * The owning activity; doInBackground dereferences it without a null check.
		 */
		Radio231553 activity;

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final void onPostExecute(Object obj) {
			// A cancelled task never touches the list; onStop cancels the task.
			if (!isCancelled()) {
				boolean didUpdate = ((Boolean)obj).booleanValue();
				if (didUpdate && activity.recyclerView != null) {
					RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
		}

		@Override
		protected final Object doInBackground(Object[] params) {
			// Without a playlist or a bound cache service there is nothing to reconcile, and the
			// task reports no change.
			if (activity.playlist == null || activity.audioCacheService == null) {
				if (activity.playlist == null) {
					// no playlist loaded
				} else {
					// playlist loaded but no caching
				}
				return new Boolean(false);
			}
			boolean updated = false;
			// isWifi takes NetworkUtils.isStorageAvailable and isConnected takes
			// NetworkUtils.isDownloadAllowed. A cached file counts as present only when the first
			// is true, and queued downloads restart only when the second is true.
			boolean isWifi = NetworkUtils.isStorageAvailable();
			boolean isConnected = NetworkUtils.isDownloadAllowed();

			if (activity.audioService != null) {
				boolean isPlayingThisPlaylist = activity.playlist.matches(activity.audioService.getPlaylist());
				// When the service plays another list, the comparison item is AudioItem.empty(),
				// and the isPlayingThisPlaylist checks below keep every row from being treated as
				// current.
				AudioItem current = isPlayingThisPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
				int count = activity.playlist.size();
				for (int i = 0; i < count; ++i) {
					if (isCancelled()) {
						break;
					}
					AudioItem item = activity.playlist.getItem(i);
					if (item != null) {

						String uri = item.uri;
						boolean isCurrent = item.isSameAs(current);

						if (activity.audioCacheService.hasItem(uri)) {
							CacheItem ci = activity.audioCacheService.getItem(uri);
							// A row flagged as saved whose file cannot be found loses the flag.
							if (ci.saved) {
								// make sure item is actually saved, otherwise remove the "saved" file status here
								boolean isSaved = isWifi && activity.isCachedFileAvailable(uri);
								if (!isSaved) {
									activity.audioCacheService.setItemSaved(uri, false);
									updated = true;
								}
							} else if (ci.state == CacheItem.CacheState.DOWNLOADED) {
								// make sure item is actually downloaded, otherwise remove the "downloaded" file status here
								boolean isDownloaded = isWifi && activity.isCachedFileAvailable(uri);
								if (isDownloaded) {
									activity.audioCacheService.setItemSaved(uri, true);
								} else {
									activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
								}
								updated = true;
							}

							CacheItem.CacheState status = ci.state;

							// With downloads allowed, a QUEUED row is handed to the cache service
							// again, but only if the item is downloadable and not a live stream.
							if (isConnected && status == CacheItem.CacheState.QUEUED) {
								if (item.isDownloadable() && !item.type.isLiveStream()) {
									// restart an interrupted download
									activity.audioCacheService.download(item.uri);
								}
							} else if ((status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING) && (!isPlayingThisPlaylist || !isCurrent)) {
								activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
								updated = true;
							}
						}

						// The current row's status always follows the service: STREAMING or
						// PLAYING while it plays, and PAUSED while paused. This happens even when
						// the cache service had no record for the row.
						if (isPlayingThisPlaylist && isCurrent) {
							if (activity.audioService.isPlaying()) {
								if (activity.audioService.isStreaming()) {
									activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STREAMING);
								} else {
									activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PLAYING);
								}
								updated = true;
							} else if (activity.audioService.isPaused()) {
								activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
								updated = true;
							}
						}

					}
				}
			} else {
				// Without the audio service, only file presence is reconciled. The continue
				// statements skip rows that need no change, so updated is set only for rows that
				// were actually corrected.
				int count = activity.playlist.size();
				for (int i = 0; i < count; ++i) {
					if (isCancelled()) {
						break;
					}
					AudioItem item = activity.playlist.getItem(i);
					if (item != null) {
						String uri = item.uri;

						if (activity.audioCacheService.hasItem(uri)) {
							CacheItem ci = activity.audioCacheService.getItem(uri);
							// Same saved-file check as above, except that a file that is still
							// present skips the row instead of leaving it unchanged.
							if (ci.saved) {
								boolean isSaved = isWifi && activity.isCachedFileAvailable(uri);
								if (isSaved) {
									// item is actually saved, skip it
									continue;
								} else {
									// item no longer exists, remove saved flag
									activity.audioCacheService.setItemSaved(uri, false);
								}
							} else if (ci.state == CacheItem.CacheState.DOWNLOADED) {
								boolean isDownloaded = isWifi && activity.isCachedFileAvailable(uri);
								if (isDownloaded) {
									activity.audioCacheService.setItemSaved(uri, true);
								} else {
									activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
								}
							} else {
								// Rows in any other cache state are left alone here.
								continue;
							}
							updated = true;
						}
					}
				}
			}

			return new Boolean(updated);
		}
	}

	/**
	 * Before Android M, apps did not need the user's permission to write system settings, so the
	 * check always passes there.
	 */
	private boolean canWriteSettings() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return Settings.System.canWrite(this);
		}
		return true;
	}

	/**
	 * Returns false only when a TelephonyManager exists and reports PHONE_TYPE_NONE; a missing
	 * manager counts as having a phone.
	 */
	private boolean hasPhoneService() {
		TelephonyManager mgr = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
		if (mgr != null && mgr.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
			return false;
		}
		return true;
	}

	/**
	 * Runs context-menu actions. The item id is the row index and the group id picks the action,
	 * as set up in onCreateItemContextMenu. An id of -1, or an unknown group, is passed to the
	 * superclass, and every handled group returns true.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int trackIndex = item.getItemId();
		// An item id of -1 carries no row, so the superclass gets it.
		if (trackIndex != -1) {
			Intent intent = null;
			switch (item.getGroupId()) {
				// Groups 1 to 3 first need write-settings access and then the storage permission.
				// The request code passed through both steps is the same as the group number, so
				// each callback knows which sound type to set.
				case 1:
					if (canSetRingtone) {
						if (canWriteSettings()) {
							requestRingtonePermission(1, trackIndex);
						} else {
							requestWriteSettingsPermission(1, trackIndex);
						}
					}
					break;
				case 2:
					if (canSetNotification) {
						if (canWriteSettings()) {
							requestRingtonePermission(2, trackIndex);
						} else {
							requestWriteSettingsPermission(2, trackIndex);
						}
					}
					break;
				case 3:
					if (canSetAlarm) {
						if (canWriteSettings()) {
							requestRingtonePermission(3, trackIndex);
						} else {
							requestWriteSettingsPermission(3, trackIndex);
						}
					}
					break;
				// Shares the row through ACTION_SEND as plain text. A missing playlist or row
				// shows a toast and no chooser.
				case 4:
					if (canShare) {
						String text = "";
						if (playlist != null) {
							AudioItem audioItem = playlist.getItem(trackIndex);
							if (audioItem != null) {
								text = buildListeningText(audioItem);
								// If the built text comes out empty, the share falls back to
								// "listening to" plus the app's name.
								if (text.length() == 0) {
									String name = AppInfo.getAppName(Radio231553.this, appInfoId);
									text = getString(R.string.listening_to, name);
								}
								intent = new Intent(android.content.Intent.ACTION_SEND);
								intent.setType("text/plain");
								intent.putExtra(android.content.Intent.EXTRA_TEXT, text);
							} else {
								int messageId = R.string.error_could_not_get_selected_item;
								Toast.makeText(this, messageId, Toast.LENGTH_LONG).show();
							}
						} else {
							int messageId = R.string.error_no_playlist;
							Toast.makeText(this, messageId, Toast.LENGTH_LONG).show();
						}
						if (intent != null) {
							startActivity(intent);
						}
					}
					break;
				// Track info only records the item and shows progress dialog 3; onPrepareDialog
				// then starts the matching fetch task.
				case 6:
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(trackIndex);
						if (audioItem != null) {
							audioItem.type.isLiveStream();
							gettingTrackInfo = audioItem;
							Radio231553.this.showDialog(3);
						}
					}
					break;
				// Download then play: builds an AudioService play intent for this row and list,
				// wraps it in a PendingIntent, and passes it to the cache service as the autoplay
				// intent. The play intent also carries a PendingIntent for the manager's load
				// intent for the same JSON file. Only downloadable items that are not live streams
				// qualify.
				case 11:
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(trackIndex);
						if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
							// Separate request codes keep the two PendingIntents apart, because
							// PendingIntents whose intents differ only in extras would otherwise
							// be treated as the same one.
							int requestCode = RequestCodes.next();
							Playlist capturePlaylist = playlist;
							String name = audioItem.title;
							Intent playIntent = new Intent("net.mivorio.dev260045.app790948.audio.action.PLAY", null, this, AudioService.class);
							playIntent.putExtra("net.mivorio.dev260045.app790948.extra.TRACK_INDEX", trackIndex);
							playIntent.putExtra("net.mivorio.dev260045.app790948.extra.PLAYER_TYPE", 3);
							if (capturePlaylist != null) {
								playIntent.putExtra("net.mivorio.dev260045.app790948.extra.PLAYLIST_ID", capturePlaylist.id);
							}
							playIntent.putExtra("net.mivorio.dev260045.app790948.extra.PLAYLIST_MANAGER_PREFIX", Radio231553_PlaylistManager.getActionPrefix());
							if (name != null && !name.isEmpty()) {
								playIntent.putExtra("net.mivorio.dev260045.app790948.extra.TITLE", name);
							}
							Intent loadIntent = Radio231553_PlaylistManager.createLoadIntent(this, "Radio231553_playlist.json");
							// Flag 0 with a fresh request code creates a new PendingIntent for
							// this request instead of reusing an existing one.
							playIntent.putExtra("net.mivorio.dev260045.app790948.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
							PendingIntent pending = PendingIntent.getService(this, requestCode, playIntent, 0);
							if (pending != null) {
								// A bound cache service is called directly. Otherwise the same
								// request goes out as a DOWNLOAD intent to AudioCacheService, with
								// AUTOPLAY set and the play PendingIntent attached.
								if (audioCacheService != null) {
									audioCacheService.queueDownload(audioItem.uri, false, true, pending);
								} else {
									String action = "net.mivorio.dev260045.app790948.AudioCache.action.DOWNLOAD";
									intent = new Intent(action, null, getApplicationContext(), AudioCacheService.class);
									intent.putExtra("net.mivorio.dev260045.app790948.extra.FROM_URI", audioItem.uri);
									intent.putExtra("net.mivorio.dev260045.app790948.extra.AUTOPLAY", true);
									intent.putExtra("net.mivorio.dev260045.app790948.extra.AUTOPLAY_INTENT", pending);
									startService(intent);
								}
								getEventName();
								getActivityTitleForAnalytics();
							} else {
								int messageId = R.string.error_unable_to_start_audio_service;
								Toast.makeText(this, messageId, Toast.LENGTH_LONG).show();
							}
						}
					}
					break;
				// A plain download for a downloadable item that is not a live stream, with
				// AUTOPLAY false when it goes through the service intent.
				case 12:
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(trackIndex);
						if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
							if (audioCacheService != null) {
								audioCacheService.download(audioItem.uri);
							} else {
								String action = "net.mivorio.dev260045.app790948.AudioCache.action.DOWNLOAD";
								intent = new Intent(action, null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("net.mivorio.dev260045.app790948.extra.FROM_URI", audioItem.uri);
								intent.putExtra("net.mivorio.dev260045.app790948.extra.AUTOPLAY", false);
								startService(intent);
							}
						}
					}
					break;
				// Cancelling needs a bound cache service; without one this entry does nothing.
				case 13:
					if (playlist != null && audioCacheService != null) {
						AudioItem audioItem = playlist.getItem(trackIndex);
						if (audioItem != null) {
							audioCacheService.cancelDownload(audioItem.uri);
						}
					}
					break;
				// Both groups play the row the same way a row tap does.
				case 14:
				case 15:
					playTrack(trackIndex);
					getEventName();
					getActivityTitleForAnalytics();
					break;
				// Pause and stop apply only when the service is on this list and this row is its
				// current track. Auto-play is turned off first, so the track does not move on by
				// itself.
				case 16:
					if (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						String action = audioService.getPauseAction();
						Intent pauseIntent = new Intent(action, null, this, audioService.getClass());
						startService(pauseIntent);
					}
					break;
				case 17:
					if (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						String action = audioService.getStopAction();
						Intent stopIntent = new Intent(action, null, this, audioService.getClass());
						startService(stopIntent);
					}
					break;
				// Restart from the beginning. For the current track, the service position is reset
				// and the cached progress is set to 0. For other rows, only the cached progress is
				// reset, and only when the cache service is bound. Rows are rebound only if
				// something was reset.
				case 18:
					if (audioService != null && playlist != null) {
						boolean handled = false;
						// True only when this row is the current track of the list the service is
						// playing.
						boolean isPlaying = playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex);
						if (isPlaying) {
							audioService.playerType = 3;
							audioService.setAutoPlay(false);
							audioService.resetPosition();
							if (audioCacheService != null) {
								String fromUri = playlist.getUri(trackIndex);
								audioCacheService.updateProgress(fromUri, 0);
							}
							handled = true;
						} else {
							if (audioCacheService != null) {
								String fromUri = playlist.getUri(trackIndex);
								audioCacheService.updateProgress(fromUri, 0);
								handled = true;
							}
						}
						if (handled) {
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
						}
					}
					break;
				// Deletes the row's cached file, either directly or through a DELETE intent to
				// AudioCacheService.
				case 19:
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(trackIndex);
						if (audioItem != null) {
							if (audioCacheService != null) {
								audioCacheService.deleteItem(audioItem.uri);
							} else {
								String action = "net.mivorio.dev260045.app790948.AudioCache.action.DELETE";
								intent = new Intent(action, null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("net.mivorio.dev260045.app790948.extra.FROM_URI", audioItem.uri);
								startService(intent);
							}
						}
					}
					break;
				default:
					return super.onContextItemSelected(item);
			}
			// Every handled group consumes the selection, even when its guard did nothing.
			return true;
		}
		return super.onContextItemSelected(item);
	}

	/**
	 * Handles the transport buttons and the shuffle and repeat indicators; the view id picks the
	 * action.
	 */
	@Override
	public void onClick(View view) {
		if (view == null) {
			return;
		}
		final int id = view.getId();
		// Play first gives the activity's list to the service, so pressing play always switches
		// playback to this screen's playlist.
		if (id == R.id.play) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.playerType = 3;
				String action = audioService.getPlayAction();
				Intent intent = new Intent(action, null, this, audioService.getClass());
				// The track index falls back to 0 only when there is no playlist; otherwise the
				// list's current index is sent as it is.
				int index = playlist != null ? playlist.getCurrentIndex() : 0;
				intent.putExtra("net.mivorio.dev260045.app790948.extra.TRACK_INDEX", index);
				intent.putExtra("net.mivorio.dev260045.app790948.extra.PLAYER_TYPE", 3);
				startService(intent);
				getEventName();
				getActivityTitleForAnalytics();
			}
		} else if (id == R.id.pause) {
			if (audioService != null) {
				String action = audioService.getPauseAction();
				Intent intent = new Intent(action, null, this, audioService.getClass());
				startService(intent);
			}
		} else if (id == R.id.stop) {
			if (audioService != null) {
				String action = audioService.getStopAction();
				Intent intent = new Intent(action, null, this, audioService.getClass());
				startService(intent);
			}
		} else if (id == R.id.prev) {
			// While the service plays this list, previous and next go through the service.
			// Otherwise only the list's selection moves and the rows are redrawn, without starting
			// playback.
			if (isPlayingThisPlaylist()) {
				String action = audioService.getPreviousAction();
				Intent intent = new Intent(action, null, this, audioService.getClass());
				startService(intent);
			} else if (playlist != null) {
				playlist.previous();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
				int messageId = R.string.error_no_playlist;
				Toast.makeText(this, messageId, Toast.LENGTH_LONG).show();
			}
		} else if (id == R.id.next) {
			if (isPlayingThisPlaylist()) {
				String action = audioService.getNextAction();
				Intent intent = new Intent(action, null, this, audioService.getClass());
				startService(intent);
			} else if (playlist != null) {
				playlist.advance(Playlist.AdvanceMode.MANUAL);
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
				int messageId = R.string.error_no_playlist;
				Toast.makeText(this, messageId, Toast.LENGTH_LONG).show();
			}
		} else if (id == R.id.indicator_shuffle) {
			// SEQUENTIAL switches to SHUFFLE; any other mode switches back to SEQUENTIAL.
			Playlist.ShuffleMode shuffleMode = getPlaylistMode();
			if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
				String message = getString(R.string.audio_shuffle_is_on);
				setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, message);
			} else {
				String message = getString(R.string.audio_shuffle_is_off);
				setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, message);
			}
		} else if (id == R.id.indicator_repeat) {
			// Each tap moves on from the playlist's current repeat mode.
			Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : RepeatModeDefault();
			// The modes go round in a cycle: OFF → ONE_TRACK → ALL_TRACKS → OFF. Each step shows
			// its toast, so two taps starting from OFF end on ALL_TRACKS with the "repeating all
			// songs" message.
			switch (repeatMode) {
			case OFF:
				String message = getString(R.string.repeating_current_song);
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, message);
				break;
			case ONE_TRACK:
				message = getString(R.string.repeating_all_songs);
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, message);
				break;
			case ALL_TRACKS:
				message = getString(R.string.repeat_is_off);
				setRepeatMode(Playlist.RepeatMode.OFF, message);
				break;
			default:
				break;
			}
		}
	}

	/**
	 * Sets up the controls, the list and the restored state, then either asks the manager to load
	 * an expandable playlist or builds a fixed one from resource arrays at once. Playback wiring
	 * is left to onStart.
	 */
	@Override
	public void onCreate(Bundle state) {
		super.onCreate(state);
		broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Radio231553_activity_title);

		// The ViewStub is replaced by the radio_controls layout. If inflation yields no view, the
		// stub is hidden.
		ViewStub stub = findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.radio_controls);
			// With NO_ID, the inflated view keeps the id it has in its own layout, so the
			// findViewById calls for play, pause and stop still work.
			stub.setInflatedId(View.NO_ID);
			View inflated = stub.inflate();
			if (inflated == null) {
				stub.setVisibility(View.GONE);
			}
		}

		if (playButton == null) {
			playButton = findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}

		if (pauseButton == null) {
			pauseButton = findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}

		if (stopButton == null) {
			stopButton = findViewById(R.id.stop);
		}
		if (stopButton != null) {
			stopButton.setOnClickListener(this);
		}

		recyclerView = findViewById(R.id.recycler);
		// Fixed size lets RecyclerView skip relayout of itself when the adapter contents change.
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (appInfoId == -1) {
			appInfoId = AppInfo.getAppNameResId(Radio231553.this);
		}

		boolean restoringTrackInfo;
		// Restores the track info fields, the title line and the refresh-spinner flags written by
		// onSaveInstanceState.
		if (state != null) {
			restoringTrackInfo = state.getBoolean("ShowingTrackInfo");
			showingTrackInfo = restoringTrackInfo;
			lastFailedHtml = state.getString("LastBad7Html");
			gettingTrackInfo = state.getParcelable("GettingTrackInfo");
			// A fetch that was still running also counts as restoring track info, which makes the
			// load below use a maximum age of 0.
			if (gettingTrackInfo != null) {
				restoringTrackInfo = true;
			}
			trackInfoTitle = state.getString("TrackInfoTitle");
			trackInfoAlbum = state.getString("TrackInfoAlbum");
			trackInfoArtist = state.getString("TrackInfoArtist");
			trackInfoYear = state.getString("TrackInfoYear");
			trackInfoShoutcast = state.getString("TrackInfoShoutcast");
			trackInfoDescription = state.getString("TrackInfoDescription");
			trackInfoScrollY = state.getInt("TrackInfoScrollY", 0);
			statusText = state.getString("StatusText");
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			startProgressWhenReady = state.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = state.getBoolean("NeedRefreshAction");
			playlistExpandable = state.getBoolean("PlaylistIsExpandable");
		} else {
			restoringTrackInfo = false;
		}
		Intent intent = getIntent();
		// The auto-play row is read from the launching intent only on a fresh start, so recreation
		// such as rotation does not start playback again. The default -1 means none.
		if (intent != null && state == null) {
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		autoPlayPending = false;

		// When the manager is not already loading or expanding, decide how to get the list:
		// expandable lists go through the manager, and fixed ones are built here from the resource
		// arrays.
		if (!Radio231553_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(Radio231553.this, R.array.Radio231553_track_types, R.array.Radio231553_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				// The spinner flag is set first, so onCreateOptionsMenu keeps the refresh item and
				// shows progress while the load runs.
				startPlaylistLoad(showingTrackInfo || restoringTrackInfo ? 0L : 24L * 60L * 60L * 1000L);
			} else {
				// Fixed lists are built synchronously with repeat OFF and the current shuffle
				// mode; refreshTrackList then creates the adapter.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(Radio231553.this);
				expander.path = "Radio231553/radio_playlist_790948_260045_231553";
				Playlist.PlaylistExpander withResources = expander.addTracks(Radio231553.this, R.array.Radio231553_track_files, R.array.Radio231553_track_titles, R.array.Radio231553_track_descriptions, R.array.Radio231553_track_types);
				withResources.source = Playlist.PlaylistSource.AUTOMATIC;
				withResources.shuffleMode = getPlaylistMode();
				withResources.repeatMode = Playlist.RepeatMode.OFF;
				withResources.id = getClass().getName();
				playlist = withResources.build();
				refreshTrackList();
			}
		} else {
			// The manager is busy from an earlier instance, so its broadcast will supply the list.
			// Only a fresh start recomputes the flags, and an ongoing expansion keeps the spinner
			// showing.
			if (state == null) {
				playlistExpandable = Playlist.isExpandable(Radio231553.this, R.array.Radio231553_track_types, R.array.Radio231553_track_files);
				needRefreshAction = playlistExpandable;
			}
			if (Radio231553_PlaylistManager.isExpanding(this)) {
				updateRefreshAction();
			}
		}

		// Makes the hardware volume keys adjust the music stream on this screen.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		LinearLayout adLayout = findViewById(R.id.contentAdLayout);
		AdHelper.loadContentAd(this, adLayout);

		// Records the display rotation at creation time.
		final Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			rotation = display.getRotation();
		}

		// -1 means no toolbar colour is known yet, so applyToolbarColor takes the text colour from
		// the toolbar theme.
		applyToolbarColor(-1);
	}

	int appInfoId = -1;

	/**
	 * Returns "radio_event".
	 */
	private static String getEventName() {
		return "Radio".toLowerCase() + "_event";
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Radio231553_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return("Radio");
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		// Delegates to the shared theme checker with the "material" theme name.
		return themeChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	/**
	 * Set when the activity hands over a non-configuration instance during recreation, and cleared
	 * again in onPause.
	 */
	private boolean retainingConfig;

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingConfig = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Inflates the options menu. Share is shown as an always-visible action with its icon, or
	 * removed when sharing is off. The refresh item is kept only while needRefreshAction is set.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);
		if (showShareAction) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareItem != null) {
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}
		// refreshMenuItem is kept so updateRefreshAction and hideRefreshAction can expand or
		// collapse its action view later; it is null whenever the item is removed.
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			// A spinner requested before the menu existed is started now.
			if (startProgressWhenReady) {
				updateRefreshAction();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	/**
	 * Dialog 2 shows the collected track info, and dialog 3 is the indeterminate progress shown
	 * while it is fetched. Both are created once and later reused through onPrepareDialog.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
		// Closing the info dialog either way clears showingTrackInfo, so a later recreation does
		// not reopen it.
		case 2:
			trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
			return new android.support.v7.app.AlertDialog.Builder(this)
					.setTitle(R.string.track_info_dialog_title)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							showingTrackInfo = false;
						}
					})
					.setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							showingTrackInfo = false;
						}
					})
					.create();
		// Cancelling the progress dialog aborts the fetch and removes the dialog, so the next
		// showDialog(3) builds a fresh dialog and onPrepareDialog starts a new task.
		case 3: {
			ProgressDialog dialog = new ProgressDialog(this);
			dialog.setMessage(getString(R.string.getting_track_info));
			dialog.setIndeterminate(true);
			dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					// Without a running task, cancelling only closes the dialog and leaves
					// gettingTrackInfo unchanged.
					if (metadataTask != null) {
						metadataTask.cancel(true);
						metadataTask = null;
						gettingTrackInfo = null;
						removeDialog(3);
					}
				}
			});
			return dialog;
		}
		default:
			return super.onCreateDialog(id);
		}
	}

	/**
	 * Builds a base playlist from the resource arrays, stores it in the manager's static slot, and
	 * asks the manager to expand it and save it afterwards. The result comes back as
	 * PLAYLIST_EXPANDED, and the refresh spinner runs until then.
	 */
	private void expandPlaylist() {
		final String action = "net.mivorio.dev260045.app790948.Radio231553.PlaylistManager.action.EXPAND";
		final Context context = getApplicationContext();
		final String filename = "Radio231553_playlist.json";
		final int tracksRes = R.array.Radio231553_track_files;
		final int titlesRes = R.array.Radio231553_track_titles;
		final int descriptionsRes = R.array.Radio231553_track_descriptions;
		final int typesRes = R.array.Radio231553_track_types;

		final Intent intent = new Intent(action, null, context, Radio231553_PlaylistManager.class);

		// Same settings as the fixed list in onCreate: automatic source, repeat OFF, the current
		// shuffle mode, and this class's name as the id.
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.path = "Radio231553/radio_playlist_790948_260045_231553";
		expander.source = Playlist.PlaylistSource.AUTOMATIC;
		expander.shuffleMode = getPlaylistMode();
		expander.repeatMode = Playlist.RepeatMode.OFF;
		expander.id = getClass().getName();
		Radio231553_PlaylistManager.setLoadedPlaylist(expander.build());

		// The four resource ids let the manager read the same files, titles, descriptions and
		// track types itself.
		intent.putExtra("net.mivorio.dev260045.app790948.PlaylistManager.extra.FILES_RES_ID", tracksRes);
		intent.putExtra("net.mivorio.dev260045.app790948.PlaylistManager.extra.TITLES_RES_ID", titlesRes);
		intent.putExtra("net.mivorio.dev260045.app790948.PlaylistManager.extra.DESCRIPTIONS_RES_ID", descriptionsRes);
		intent.putExtra("net.mivorio.dev260045.app790948.PlaylistManager.extra.TRACK_TYPES_RES_ID", typesRes);
		intent.putExtra("net.mivorio.dev260045.app790948.PlaylistManager.extra.FILENAME", filename);
		// Because the manager saves after expanding, the PLAYLIST_EXPANDED handler does not save
		// again.
		intent.putExtra("net.mivorio.dev260045.app790948.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		updateRefreshAction();
	}

	/**
	 * Handles the options menu. Unhandled items, including the two shuffle items, which change the
	 * mode but do not set handled, also go to the superclass.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		switch (item.getItemId()) {
		// Always answers with the "no current track" toast.
		case R.id.goto_current_track:
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			handled = true;
			break;
		// The scroll position and playback state are saved before the list is rebuilt, so
		// refreshTrackList can scroll back to the same row.
		case R.id.refresh:
			savePlaylistState();
			expandPlaylist();
			getEventName();
			getActivityTitleForAnalytics();
			handled = true;
			break;
		case R.id.repeat_mode_all:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				handled = true;
			}
			break;
		case R.id.repeat_mode_off:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.OFF, null);
				handled = true;
			}
			break;
		case R.id.repeat_mode_single:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				handled = true;
			}
			break;
		// Share text is built from the service's now-playing title and shareable URI when it has a
		// current track. Otherwise it is built from the list's current item, and otherwise it is
		// the app's name.
		case R.id.share:
			String text = "";
			// The now-playing title is used only when it is neither empty nor the "no track"
			// placeholder. The shareable URI is still appended after a space when there is one.
			if (audioService != null && audioService.hasCurrentTrack()) {
				String title = audioService.getNowPlayingText();
				if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
					text = getString(R.string.listening_to, title);
				}
				AudioItem item2 = audioService.getCurrentItem();
				if (item2 != null && item2.hasShareableUri()) {
					if (text.length() > 0) {
						text += " ";
					}
					text += item2.uri;
				}
			} else if (playlist != null && playlist.getCurrentIndex() != -1) {
				AudioItem item2 = playlist.getCurrentItem();
				text = buildListeningText(item2);
			}
			// Every path ends with a non-empty share text.
			if (text.length() == 0) {
				String name = AppInfo.getAppName(Radio231553.this, appInfoId);
				text = getString(R.string.listening_to, name);
			}
			Intent intent = new Intent(android.content.Intent.ACTION_SEND);
			intent.setType("text/plain");
			intent.putExtra(android.content.Intent.EXTRA_TEXT, text);
			startActivity(intent);
			handled = true;
			break;
		// These two items set the mode without a toast.
		case R.id.shuffle_mode_off:
			setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
			break;
		case R.id.shuffle_mode_on:
			setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
			break;
		case R.id.stop:
			if (audioService != null) {
				startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
			}
			handled = true;
			break;
		default:
			break;
		}
		// The ternary returns the superclass result unchanged.
		if (!handled) {
			return super.onOptionsItemSelected(item) ? true : false;
		}
		return true;
	}

	/**
	 * Saves the scroll position and playback state every time the screen leaves the foreground.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		savePlaylistState();
		retainingConfig = false;
	}

	/**
	 * Runs each time a managed dialog is shown. For dialog 2 it fills the info view, and for
	 * dialog 3 it starts the fetch that matches the item's kind.
	 */
	@Override
	protected void onPrepareDialog (int id, Dialog dialog)  {
		super.onPrepareDialog(id, dialog);
		switch (id) {
		case 2:
			// Each of the five sections follows the same pattern. Heading, divider line and text
			// are all shown when the value is non-empty, and all set to GONE otherwise.
			if (showingTrackInfo && trackInfoView != null) {
				TextView titleView = trackInfoView.findViewById(R.id.title_text);
				if (titleView != null) {
					// Only the title always stays visible, using a "no title" text when the value
					// is empty.
					String title = trackInfoTitle == null || trackInfoTitle.length() == 0 ? getString(R.string.track_has_no_title) : trackInfoTitle;
					titleView.setText(title);
				}
				// artist
				View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				View artistHeadingLine = trackInfoView.findViewById(R.id.artist_line);
				TextView artistView = trackInfoView.findViewById(R.id.artist_text);
				// trackInfoArtist, like album and year, is reset to "" by fillTrackInfo, so after
				// a fresh fetch these three sections stay hidden.
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.VISIBLE);
					}
					if (artistHeadingLine != null) {
						artistHeadingLine.setVisibility(View.VISIBLE);
					}
					if (artistView != null) {
						artistView.setText(trackInfoArtist);
						artistView.setVisibility(View.VISIBLE);
					}
				} else {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.GONE);
					}
					if (artistHeadingLine != null) {
						artistHeadingLine.setVisibility(View.GONE);
					}
					if (artistView != null) {
						artistView.setVisibility(View.GONE);
					}
				}
				// album
				View albumHeading = trackInfoView.findViewById(R.id.album_heading);
				View albumHeadingLine = trackInfoView.findViewById(R.id.album_line);
				TextView albumView = trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.VISIBLE);
					}
					if (albumHeadingLine != null) {
						albumHeadingLine.setVisibility(View.VISIBLE);
					}
					if (albumView != null) {
						albumView.setText(trackInfoAlbum);
						albumView.setVisibility(View.VISIBLE);
					}
				} else {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.GONE);
					}
					if (albumHeadingLine != null) {
						albumHeadingLine.setVisibility(View.GONE);
					}
					if (albumView != null) {
						albumView.setVisibility(View.GONE);
					}
				}
				// year
				View yearHeading = trackInfoView.findViewById(R.id.year_heading);
				View yearHeadingLine = trackInfoView.findViewById(R.id.year_line);
				TextView yearView = trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.VISIBLE);
					}
					if (yearHeadingLine != null) {
						yearHeadingLine.setVisibility(View.VISIBLE);
					}
					if (yearView != null) {
						yearView.setText(trackInfoYear);
						yearView.setVisibility(View.VISIBLE);
					}
				} else {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.GONE);
					}
					if (yearHeadingLine != null) {
						yearHeadingLine.setVisibility(View.GONE);
					}
					if (yearView != null) {
						yearView.setVisibility(View.GONE);
					}
				}
				// shoutcast
				View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastHeadingLine = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastView = trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.VISIBLE);
					}
					if (shoutcastHeadingLine != null) {
						shoutcastHeadingLine.setVisibility(View.VISIBLE);
					}
					if (shoutcastView != null) {
						shoutcastView.setText(trackInfoShoutcast);
						shoutcastView.setVisibility(View.VISIBLE);
					}
				} else {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.GONE);
					}
					if (shoutcastHeadingLine != null) {
						shoutcastHeadingLine.setVisibility(View.GONE);
					}
					if (shoutcastView != null) {
						shoutcastView.setVisibility(View.GONE);
					}
				}
				// description
				View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
				View descriptionHeadingLine = trackInfoView.findViewById(R.id.description_line);
				TextView descriptionView = trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.VISIBLE);
					}
					if (descriptionHeadingLine != null) {
						descriptionHeadingLine.setVisibility(View.VISIBLE);
					}
					if (descriptionView != null) {
						descriptionView.setText(trackInfoDescription);
						descriptionView.setVisibility(View.VISIBLE);
						// Scrolling is posted so it runs after the dialog has laid out its
						// content; before that, the saved offset would have nothing to scroll.
						final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							// trackInfoScrollY is 0 after a fresh fetch and holds the saved offset
							// after recreation.
							scrollView.post(new Runnable() {
								@Override
								public void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				} else {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.GONE);
					}
					if (descriptionHeadingLine != null) {
						descriptionHeadingLine.setVisibility(View.GONE);
					}
					if (descriptionView != null) {
						descriptionView.setVisibility(View.GONE);
					}
				}
			}
			break;
		// Starts the fetch for the item recorded by the context menu or restored in onCreate.
		case 3: {
			final AudioItem item = gettingTrackInfo;
			if (item != null) {
				// Live streams are queried with MetadataFetchTask on their URI, and the result
				// goes to a Radio231553TrackInfoResultListener.
				if (item.type.isLiveStream()) {
					// a stream whose page already failed once is not queried again
					if (hasNewHtml(item.uri)) {
						gettingTrackInfo = item;
						MetadataFetchTask fetchTask = new MetadataFetchTask(new Radio231553TrackInfoResultListener(this, item));
						metadataTask = fetchTask;
						fetchTask.execute(new String[] { item.uri });
					} else {
						// Without a new page to query, the dialog opens with the item's own data
						// only.
						showTrackInfo(item, TrackInfo2.empty());
					}
				} else {
					// Other items report through a TrackInfoReadyCallback. Bundled assets are read
					// through an AssetFileDescriptor, and everything else is read from its URI.
					gettingTrackInfo = item;
					TrackInfoCallback callback = new TrackInfoReadyCallback(this, item);
					if (item.isAsset()) {
						AssetInfoTask assetTask = new AssetInfoTask(callback);
						metadataTask = assetTask;
						try {
							// The playlist folder, when set, prefixes the asset name; for example,
							// folder "radio" and URI "a.mp3" open "radio/a.mp3".
							String assetFileName = item.uri;
							String folder = playlist != null ? playlist.folder : null;
							if (folder != null && !"".equals(folder)) {
								assetFileName = folder + "/" + item.uri;
							}
							AssetFileDescriptor afd = getAssets().openFd(assetFileName);
							assetTask.execute(new AssetFileDescriptor[] { afd });
						} catch (IOException e) {
							e.printStackTrace();
							metadataTask = null;
							gettingTrackInfo = null;
							if (handler != null) {
								handler.post(new ShowTrackInfoRunnable(this, item));
							}
						}
					} else {
						// Non-asset files are read by a StreamInfoTask on the item's URI.
						StreamInfoTask streamTask = new StreamInfoTask(callback);
						metadataTask = streamTask;
						streamTask.execute(new String[] { item.uri });
					}
				}
			} else {
				// Nothing to fetch: the dialog is removed in a posted call, so the removal runs
				// after the current show has finished.
				if (handler != null) {
					handler.post(new Runnable() {
						@Override
						public void run() {
							removeDialog(3);
						}
					});
				}
			}
			break;
		}
		default:
			break;
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Finishes the storage permission request for codes 1 to 3, using the row stored in
	 * pendingTrackIndex. A denial or an empty result array sets nothing, and other codes go to the
	 * superclass.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
		case 1: {
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
			}
			break;
		}
		case 2: {
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
			}
			break;
		}
		case 3: {
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
			}
			break;
		}
		default: {
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;
		}
		}
		// Cleared for every code, so one permission answer cannot be applied to a later request.
		permissionRequestCode = -1;
		pendingTrackIndex = -1;
	}

	/**
	 * On return to an expandable list, the manager's stored status decides what happens. EXPANDED
	 * expands again, SAVED reloads with a 24-hour maximum age, and any other status does nothing
	 * here.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		if (playlistExpandable) {
			AdHelper.refresh();
			PlaylistStatus status = Radio231553_PlaylistManager.readStatus(this);
			// readStatus may return a status other than these two, for example while the manager
			// is still busy, and then nothing is started.
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				startPlaylistLoad(24L * 60L * 60L * 1000L);
			}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onRestoreInstanceState(Bundle state) {
		super.onRestoreInstanceState(state);
	}

	/**
	 * Writes the keys that onCreate reads back. The track info fields are always written, even
	 * when they are null.
	 */
	@Override
	public void onSaveInstanceState(Bundle state) {
		super.onSaveInstanceState(state);
		if (gettingTrackInfo != null) {
			state.putParcelable("GettingTrackInfo", gettingTrackInfo);
		}
		// The key "LastBad7Html" must stay the same as in onCreate, or the value is lost on
		// recreation.
		state.putString("LastBad7Html", lastFailedHtml);
		state.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is measured only while the info dialog is showing; otherwise the last
		// stored offset is kept.
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				state.putInt("TrackInfoScrollY", trackInfoScrollY);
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

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		LinearLayout adLayout = findViewById(R.id.contentAdLayout);
		AdHelper.loadContentAd(this, adLayout);
	}

	/**
	 * Cancels any running fetch and drops the service reference; unbinding itself happens in
	 * onStop.
	 */
	@Override
	protected void onDestroy() {
		if (metadataTask != null) {
			metadataTask.cancel(true);
			metadataTask = null;
		}
		gettingTrackInfo = null;
		audioService = null;
		super.onDestroy();
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	private boolean serviceStarted = false;

	/**
	 * Request code 50 returns from the write-settings screen. If access is now granted, the stored
	 * ringtone action continues into the storage permission step; otherwise it is dropped.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		switch (requestCode) {
		case 50:
			if (canWriteSettings()) {
				// Both values are required, because a cancel in the earlier dialog has already
				// reset them.
				if (permissionRequestCode != -1 && pendingTrackIndex != -1) {
					requestRingtonePermission(permissionRequestCode, pendingTrackIndex);
				}
			} else {
				permissionRequestCode = -1;
				pendingTrackIndex = -1;
			}
			break;
		default:
			break;
		}
		super.onActivityResult(requestCode, resultCode, intent);
	}

	/**
	 * Binds the audio service and registers the three broadcast receivers, then refreshes the
	 * now-playing UI. Each registration is skipped while its field is non-null, so a repeated
	 * onStart does not register the same receiver twice.
	 */
	@Override
	protected void onStart() {
		super.onStart();

		// The stored player type is refreshed on every start.
		playerType = PodcastPreferences.getPlayerType(this);

		// serviceStarted stops a second bind while the first connection is still pending, because
		// serviceBound becomes true only in onServiceConnected.
		if (!serviceBound && !serviceStarted) {
			serviceStarted = true;
			Intent intent = new Intent("net.mivorio.dev260045.app790948.audio.action.START", null, this, AudioService.class);
			intent.putExtra("net.mivorio.dev260045.app790948.extra.PLAYER_TYPE", 3);
			// BIND_AUTO_CREATE creates the service if it is not running; the START action and
			// player type 3 travel with the bind intent.
			bindService(intent, playServiceConnection, BIND_AUTO_CREATE);
		}

		// The receivers are registered with the LocalBroadcastManager, so only in-process
		// broadcasts reach them.
		if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("net.mivorio.dev260045.app790948.broadcast.STATE_CHANGED");
			filter.addAction("net.mivorio.dev260045.app790948.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("net.mivorio.dev260045.app790948.broadcast.POSITION_CHANGED");
			filter.addAction("net.mivorio.dev260045.app790948.broadcast.TRACK_CHANGED");
			filter.addAction("net.mivorio.dev260045.app790948.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				broadcastManager.registerReceiver(audioServiceReceiver, filter);
			}
		}

		if (setRingtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("net.mivorio.dev260045.app790948.SetRingtoneService.RINGTONE_SET");
			filter.addAction("net.mivorio.dev260045.app790948.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				broadcastManager.registerReceiver(setRingtoneReceiver, filter);
			}
		}

		if (playlistManagerReceiver == null) {
			IntentFilter filter = new IntentFilter("net.mivorio.dev260045.app790948.Radio231553.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("net.mivorio.dev260045.app790948.Radio231553.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("net.mivorio.dev260045.app790948.Radio231553.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("net.mivorio.dev260045.app790948.Radio231553.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("net.mivorio.dev260045.app790948.Radio231553.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				broadcastManager.registerReceiver(playlistManagerReceiver, filter);
			}
		}

		// If the service is not connected yet, this returns early; onServiceConnected refreshes
		// the UI again once it connects.
		refreshNowPlayingUi();
	}

	/**
	 * Undoes onStart: saves the list, cancels the cache sync, unbinds the service, unregisters the
	 * receivers, and stops the ticker and blinking.
	 */
	@Override
	protected void onStop() {
		super.onStop();
		// The list is saved only when it is expandable and the manager is neither saving nor
		// expanding, so this save does not run alongside one of those.
		if (playlistExpandable && !Radio231553_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}

		// Cancelling also stops the loops in doInBackground, which check isCancelled on each row.
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		// serviceStarted is reset together with serviceBound, so the next onStart binds again.
		if (serviceBound) {
			unbindService(playServiceConnection);
			serviceBound = false;
			serviceStarted = false;
		}

		if (audioServiceReceiver != null) {
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (setRingtoneReceiver != null) {
			broadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}

		if (playlistManagerReceiver != null) {
			broadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		// The service connection starts both again on the next start.
		if (timeCurrentView != null) {
			timeCurrentView.removeCallbacks(progressRunnable);
		}
		stopBlinking();

		// Both views are looked up again on demand. refreshNowPlayingUi sets the title only while
		// trackTitleView is null, so clearing it lets the next refresh rewrite the title.
		trackTitleView = null;
		seekBar = null;
		hideRefreshAction();
	}

	private AudioServiceReceiver audioServiceReceiver;
	private boolean serviceBound = false;
	private CacheSyncTask cacheSyncTask;

	/**
	 * Finds the time label on first use and ignores the call while the label is missing from the
	 * layout.
	 */
	private void setCurrentTime(String time) {
		if (timeCurrentView == null) {
			timeCurrentView = findViewById(R.id.time_current);
		}
		if (timeCurrentView != null) {
			timeCurrentView.setText(time);
		}
	}

	private PlaylistManagerReceiver playlistManagerReceiver;
	private android.support.v4.content.LocalBroadcastManager broadcastManager;
	private SetRingtoneReceiver setRingtoneReceiver;

	/**
	 * Connects this screen's list to the service. An empty service adopts this list, a matching
	 * one lends its own instance to this screen, and a different playlist that is already playing
	 * is left running. Then any pending auto-play is carried out.
	 */
	private ServiceConnection playServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder binder) {
			// The service is reached through the binder's serviceRef; the later steps check
			// audioService for null before using it.
			audioService = (AudioService)((ServiceBinder)binder).serviceRef.get();
			serviceBound = true;
			hasTimeDisplay();
			refreshNowPlayingUi();
			if (audioService != null && isPlayingThisPlaylist()) {
				if (audioService.getState() == AudioService.PlaybackState.Paused) {
					startBlinking();
				}
			}
			if (playlist != null && audioService != null) {
				Playlist audioPlaylist = audioService.getPlaylist();
				// A service with no list, or an empty one, is given this screen's list, so the
				// play button has something to play.
				if (audioPlaylist == null || audioPlaylist.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					audioService.setAutoPlay(isAutoPlayEnabled());
				} else {
					// When the lists match, the activity and the adapter switch to the service's
					// instance, so the current index and playback state are shared from then on.
					if (playlist.matches(audioPlaylist)) {
						playlist = audioPlaylist;
						audioService.playerType = 3;
						audioService.setAutoPlay(isAutoPlayEnabled());
						isAutoPlayEnabled();
						PlaylistAdapter playlistAdapter = (PlaylistAdapter)recyclerView.getAdapter();
						if (playlistAdapter != null) {
							playlistAdapter.setPlaylist(audioPlaylist);
						}
					}
					// otherwise a different playlist is playing, which is ok
				}
				isAutoPlayEnabled();
				// The auto-play row plays when the service is stopped, or when it is paused on
				// another list; && binds tighter than ||. The request is used up either way.
				if (autoPlayTrack >= 0) {
					// A service that is already playing is never interrupted by auto-play.
					if (audioService.isStopped() || audioService.isPaused() && !playlist.matches(audioService.getPlaylist())) {
						playTrack(autoPlayTrack);
					}
					autoPlayTrack = -1;
					autoPlayPending = false;
				} else if (autoPlayPending) {
					playTrack(0);
					autoPlayPending = false;
				}
			}
		}

		// Only the bound flag is cleared; the audioService reference stays until onDestroy.
		@Override
		public void onServiceDisconnected(ComponentName className) {
			serviceBound = false;
		}
	};

	/**
	 * Connects the cache service, points it at the shared "audio_cache.dat" file, and asks it to
	 * merge this screen's "Radio231553_cache.dat" into it.
	 */
	private ServiceConnection cacheServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder binder) {
			audioCacheService = (AudioCacheService)((ServiceBinder)binder).serviceRef.get();
			cacheServiceBound = true;
			// The file is switched before the merge request, so the merge targets the shared cache
			// file.
			audioCacheService.switchFile("audio_cache.dat");
			String PLAYLIST_FILE = "Radio231553_cache.dat";
			audioCacheService.requestMerge(PLAYLIST_FILE);
			isAutoPlayEnabled();
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			cacheServiceBound = false;
			serviceTask = null;
			isAutoPlayEnabled();
		}
	};

	private boolean needRefreshAction;
	private boolean showShareAction = true;

	private String statusText;

	/**
	 * True only when a service is connected, this screen has a list, and that list matches the
	 * service's list.
	 */
	private boolean isPlayingThisPlaylist() {
		boolean result = false;
		if (audioService != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (playlist != null && playlist.matches(servicePlaylist)) {
				result = true;
			}
		}
		return result;
	}

	/**
	 * Hands a newly loaded list to the service while keeping the service's position. If the
	 * service's list does not match the current one but is the same playlist, the service's
	 * current track is located in the new list and selected there. A service that plays an
	 * unrelated playlist is left alone.
	 */
	private void syncPlaylistWithService(Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.ensureInitialized();
				// When the service list still matches this.playlist, which after the receivers'
				// assignment is the new list, no index is carried over.
				if (!servicePlaylist.matches(this.playlist)) {
					// The service is playing a different playlist, so it keeps its own list and
					// nothing is handed over.
					if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
						return;
					}
					// carry the service's current track over to the new playlist
					int serviceIndex = servicePlaylist.getCurrentIndex();
					// The service list's index is trusted only if its item is the service's
					// current item. Otherwise the current item is looked up in the new list, first
					// by identity and then by URI; for example, a track at index 4 that moved to
					// index 6 is found by URI as 6.
					if (serviceIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(serviceIndex), audioService.getCurrentItem())) {
						AudioItem audioItem = audioService.getCurrentItem();
						if (audioItem != null) {
							serviceIndex = newPlaylist.indexOf(audioItem);
							if (serviceIndex == -1) {
								serviceIndex = newPlaylist.indexOfUri(audioItem.uri);
							}
						} else {
							serviceIndex = -1;
						}
					}
					// An index of -1, or one outside the new list, leaves the new list's current
					// index unchanged.
					if (newPlaylist.isValidIndex(serviceIndex)) {
						newPlaylist.setCurrentIndex(serviceIndex);
					}
				}
				// The playback state is copied, so rows drawn from the new list show the same
				// state as the service.
				newPlaylist.playbackState = audioService.getState();
			}
			// Also reached when the service has no list at all, so a freshly loaded list becomes
			// the service's list.
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 3;
		}
	}

	/**
	 * Puts the current list into the manager's static slot and starts a SAVE to the JSON file; the
	 * manager broadcasts PLAYLIST_SAVED or ERROR when it is done.
	 */
	private void savePlaylist() {
		final String action = "net.mivorio.dev260045.app790948.Radio231553.PlaylistManager.action.SAVE";
		final String filename = "Radio231553_playlist.json";
		final Intent intent = new Intent(action, null, this, Radio231553_PlaylistManager.class);
		intent.putExtra("net.mivorio.dev260045.app790948.PlaylistManager.extra.FILENAME", filename);
		// Stored before startService, so the manager reads this list rather than an older one.
		Radio231553_PlaylistManager.setLoadedPlaylist(playlist);
		startService(intent);
	}

	private boolean autoPlayPending;
	private boolean playlistExpandable;

	/**
	 * Resyncs title, time and buttons from the service, but only while it plays this list. While
	 * playing, it also restarts the one-second progress ticker.
	 */
	private void refreshNowPlayingUi() {
		if (audioService == null || !isPlayingThisPlaylist()) {
			return;
		}
		// hasCurrentTrack decides between a real position and a reset to "0:00".
		if (audioService.hasCurrentTrack()) {
			if (trackTitleView == null) {
				setTrackTitle(audioService.getNowPlayingText());
			}
			// A position of -1 means the service has no position, and the label shows "0:00".
			final int pos = audioService.getPosition();
			if (pos != -1) {
				setCurrentTime(TimeFormatter.format(pos));
			} else {
				setCurrentTime("0:00");
			}

			// Any queued tick is removed before a new one is posted, so at most one ticker chain
			// runs from this label.
			if (audioService.isPlaying()) {
				if (timeCurrentView != null) {
					timeCurrentView.removeCallbacks(progressRunnable);
					timeCurrentView.postDelayed(progressRunnable, 1000);
				}
			}
		} else {
			setCurrentTime("0:00");
		}

		// Also reached when there is no current track, so the buttons always match the service.
		updatePlayPauseButtons(audioService.isPlaying());
	}

	/**
	 * Set when the refresh spinner was requested before the menu existed, and read again in
	 * onCreateOptionsMenu.
	 */
	private boolean startProgressWhenReady;
	private MenuItem refreshMenuItem;

	/**
	 * Exactly one of play and pause is visible. Pause shows only while the service is playing and
	 * its list is this one; in every other case play shows.
	 */
	private void updatePlayPauseButtons(boolean isPlaying) {
		// For example, a service playing another screen's list gives showPlay = true here, so this
		// screen shows play.
		boolean showPlay = !(isPlaying && isPlayingThisPlaylist());
		if (playButton == null) {
			playButton = findViewById(R.id.play);
		}
		if (playButton != null) {
			// show play button unless this playlist is playing
			if (!showPlay) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}

		if (pauseButton == null) {
			pauseButton = findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			// show pause button while this playlist is playing
			if (!showPlay) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * The one-second ticker. It updates the seek bar, when present, and the time label from the
	 * service, and posts itself again only while the service is playing, so pausing or stopping
	 * ends the chain.
	 */
	private Runnable progressRunnable = new Runnable() {
		@Override
		public void run() {
			if (audioService != null) {
				if (seekBar != null) {
					// A position of -1 is passed to the seek bar as it is, but the label shows
					// "0:00".
					int position = audioService.getPosition();
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTime(TimeFormatter.format(position));
					} else {
						seekBar.setProgress(position);
						setCurrentTime("0:00");
					}

					// The next tick is posted on the seek bar rather than on the time label;
					// onStop removes callbacks only from the time label.
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressRunnable, 1000);
					}
				} else {
					hasTimeDisplay();
					int position = audioService.getPosition();
					if (position != -1) {
						setCurrentTime(TimeFormatter.format(position));
					} else {
						setCurrentTime("0:00");
					}

					if (audioService.isPlaying()) {
						timeCurrentView.postDelayed(progressRunnable, 1000);
					}
				}
			}
		}
	};

	private int rotation = -1;

	/**
	 * Sets a row as a system sound through SetRingtoneService. The checks run in order: external
	 * storage is mounted, a playlist exists, the row index is valid, the item is not a live
	 * stream, and a phone radio exists when the type is ringtone. Each failed check shows its own
	 * toast and stops.
	 */
	private void setAsRingtone(int trackIndex, int ringtoneType) {
		// Without mounted external storage, nothing can be set, and the toast names the sound
		// type.
		boolean isExternalStorage = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
		if (isExternalStorage) {
			if (playlist != null) {
				AudioItem audioItem = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;

				if (audioItem != null) {
					// A live stream has no finite file to use as a sound, so it is refused with a
					// type-specific message.
					if (audioItem.type.isLiveStream()) {
						final String typeName = ringtoneTypeName(ringtoneType);
						final String message = getString(R.string.unable_to_set_live_stream, typeName);
						Toast.makeText(this, message, Toast.LENGTH_LONG).show();
						return;
					}

					final boolean hasPhoneService = hasPhoneService();
					// Notification and alarm sounds are still allowed on devices without
					// telephony.
					if (!hasPhoneService && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						return;
					}

					// The service receives the item, the playlist folder for locating asset files,
					// and the RingtoneManager type.
					Intent intent = new Intent(Radio231553.this, SetRingtoneService.class);
					intent.putExtra("net.mivorio.dev260045.app790948.SetRingtoneService.AUDIO_ITEM", audioItem);
					intent.putExtra("net.mivorio.dev260045.app790948.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
					intent.putExtra("net.mivorio.dev260045.app790948.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
					startService(intent);
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			final String typeName = ringtoneTypeName(ringtoneType);
			final String message = getString(R.string.unable_to_set_no_external_storage, typeName);
			Toast.makeText(this, message, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * statusText is updated even while the view is missing, so the title survives save and restore
	 * and the broadcast checks can compare against it.
	 */
	private void setTrackTitle(String trackTitle) {
		statusText = trackTitle;
		if (trackTitleView == null) {
			trackTitleView = findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(trackTitle);
		}
	}

	private int autoPlayTrack = -1;

	/**
	 * Plays one row. It selects the row in the list, takes the item from the adapter, hands the
	 * list to the service with auto-play off, and sends a play intent with the index. Nothing is
	 * sent when there is no service or no item for the index.
	 */
	private void playTrack(int index) {
		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}
		PlaylistAdapter playlistAdapter = (PlaylistAdapter)recyclerView.getAdapter();
		// The item comes from the adapter, so an index the adapter cannot resolve sends no play
		// intent.
		AudioItem audioItem = playlistAdapter != null ? (AudioItem)playlistAdapter.getItem(index) : null;
		if (audioItem != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.playerType = 3;
			audioService.setAutoPlay(false);
			String action = audioService.getPlayAction();
			Intent intent = new Intent(action, null, this, audioService.getClass());
			intent.putExtra("net.mivorio.dev260045.app790948.extra.TRACK_INDEX", index);
			startService(intent);
			// Cleared so that refreshNowPlayingUi rewrites the title for the new track.
			trackTitleView = null;
			// If the connection dropped, the same play intent is used to bind again, and
			// onServiceConnected refreshes the UI later instead of this call.
			if (!serviceBound) {
				serviceStarted = true;
				bindService(intent, playServiceConnection, BIND_AUTO_CREATE);
				return;
			}
			refreshNowPlayingUi();
		}
	}

	private Toast toast = null;

	/**
	 * Reuses a single Toast, so fast repeated taps on shuffle or repeat replace the previous
	 * message instead of queueing toasts. Null or empty messages are ignored.
	 */
	private void showToast(String message) {
		if (message == null || message.length() == 0) {
			return;
		}
		// Created on first use with empty text and then re-texted on each call.
		if (toast == null) {
			toast = Toast.makeText(Radio231553.this, "", Toast.LENGTH_SHORT);
		}
		if (toast != null) {
			toast.setText(message);
			toast.show();
		}
	}

	private int accentColor = -536870913;
	private int controlColor = -536870913;
	private int barColor;

	/**
	 * A toolbar colour other than -1 becomes the background of the music controls. The app bar
	 * colour is then applied to the control icons and texts.
	 */
	@Override
	protected void onToolbarSwatchReady(int toolbarColor, int appBarColor) {
		if (toolbarColor != -1) {
			barColor = toolbarColor;
			LinearLayout controlsLayout = findViewById(R.id.music_controls);
			if (controlsLayout != null) {
				controlsLayout.setBackgroundColor(barColor);
			}
		}
		applyToolbarColor(appBarColor);
	}

	/**
	 * Colours play, pause and stop with the accent colour and tints the title and time texts with
	 * it. -1 means no colour was given, so the toolbar theme's text colour is used, and the value
	 * stays unchanged when the theme attribute is missing.
	 */
	private void applyToolbarColor(int appBarColor) {
		// onCreate passes -1 before any swatch exists, so the controls start in the theme's
		// colours.
		if (appBarColor == -1) {
			int theme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
			if (theme != 0) {
				appBarColor = ThemeUtils.getTextColor(ThemeUtils.obtainTheme(this, theme));
				accentColor = appBarColor;
			}
		} else {
			accentColor = appBarColor;
		}
		controlColor = accentColor;

		// controlColor starts equal to accentColor and is replaced by the theme's tint when a
		// toolbar theme is set.
		int theme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
		if (theme != 0) {
			controlColor = ThemeUtils.getTintColor(ThemeUtils.obtainTheme(this, theme), accentColor);
		}

		// These local views shadow the button fields on purpose; applyToolbarColor only tints and
		// does not cache views.
		ImageView playButton = findViewById(R.id.play);
		if (playButton != null) {
			playButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView pauseButton = findViewById(R.id.pause);
		if (pauseButton != null) {
			pauseButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}

		TextView trackTitleView = findViewById(R.id.track_title);
		if (trackTitleView != null) {
			trackTitleView.setTextColor(accentColor);
		}

		TextView totalTime = findViewById(R.id.time_current);
		if (totalTime != null) {
			totalTime.setTextColor(accentColor);
		}

		ImageView stopButton = findViewById(R.id.stop);
		if (stopButton != null) {
			stopButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Flipped on every blink tick; the time label is shown when it is true and hidden when it is
	 * false.
	 */
	private boolean blinkVisible;

	// toggles the time display while playback is paused
	private Blinker blinkTimer = new Blinker(new Runnable() {
		@Override
		public void run() {
			// Each tick toggles the label between VISIBLE and INVISIBLE. INVISIBLE keeps its
			// space, so the controls do not shift while the label blinks.
			if (timeCurrentView != null) {
				if (blinkVisible) {
					timeCurrentView.setVisibility(View.VISIBLE);
				} else {
					timeCurrentView.setVisibility(View.INVISIBLE);
				}
				blinkVisible = !blinkVisible;
			}
		}
	});

	/**
	 * Created with the activity on the main thread, so the runnables posted from fetch results run
	 * on the main thread, where dialogs and views can be changed.
	 */
	private final Handler handler = new Handler();

	/**
	 * Maps the three RingtoneManager types to display names for toasts and throws
	 * IllegalArgumentException for any other value.
	 */
	private String ringtoneTypeName(int ringtoneType) {
		int resId;
		switch (ringtoneType) {
		case RingtoneManager.TYPE_RINGTONE: resId = R.string.ringtone; break;
		case RingtoneManager.TYPE_NOTIFICATION: resId = R.string.notification_sound; break;
		case RingtoneManager.TYPE_ALARM: resId = R.string.alarm_sound; break;
		default:
			throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}
		String name = getString(resId);
		return name;
	}

	/**
	 * Private preferences file that holds the shuffle and repeat choices.
	 */
	private SharedPreferences getAudioPreferences() {
		return getSharedPreferences("net.mivorio.dev260045.app790948.AudioActivity", Context.MODE_PRIVATE);
	}

	/**
	 * Applies a shuffle mode to this screen's list and to the service's list, stores its name
	 * under "PLAYLIST_MODE", and toasts the message when it is non-empty. commit writes
	 * synchronously before the method returns.
	 */
	private void setPlaylistMode(Playlist.ShuffleMode mode, String message) {
		if (playlist != null) {
			playlist.shuffleMode = mode;
		}
		Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = mode;
		}
		SharedPreferences prefs = getAudioPreferences();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", mode.name());
				// The enum name is stored, so any later read must use valueOf with the same
				// constant names.
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * Applies a repeat mode to the service, then to this screen's list, stores its name under
	 * "REPEAT_MODE", and shows the optional message in a toast.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String message) {
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.repeatMode = mode;
		}
		SharedPreferences prefs = getAudioPreferences();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * Returns the playlist's mode, else the service's, else SEQUENTIAL.
	 */
	private Playlist.ShuffleMode getPlaylistMode() {
		Playlist.ShuffleMode mode = null;
		if (mode == null) {
			if (playlist != null) {
				return playlist.shuffleMode;
			}
			if (audioService != null) {
				return audioService.getShuffleMode();
			}
			mode = Playlist.ShuffleMode.SEQUENTIAL;
		}
		return mode;
	}

	/**
	 * Always OFF; the receivers use it when a newly loaded list replaces the current one, so
	 * repeat starts over at OFF.
	 */
	private static Playlist.RepeatMode RepeatModeDefault() {
		return Playlist.RepeatMode.OFF;
	}

	/**
	 * Stores the first fully visible row, plus the list's playback state name and current index,
	 * in this activity's private preferences.
	 */
	private void savePlaylistState() {
		if (layoutManager != null) {
			// -1 means no row is fully visible, for example while the list is empty, and is stored
			// as 0 so refreshTrackList scrolls to the top.
			int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (firstVisible == -1) {
				firstVisible = 0;
			}
			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", firstVisible);
					if (playlist != null) {
						// Written only when a list exists, so an empty screen keeps the values
						// from the last save.
						editor.putString("playerState", playlist.playbackState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	/**
	 * Shows the current list: it creates the adapter the first time and afterwards only swaps the
	 * list, then scrolls back to the saved row. With a connected service, it also runs any pending
	 * auto-play using the same rules as onServiceConnected.
	 */
	private void refreshTrackList() {
		if (recyclerView == null) {
			return;
		}
		// A single adapter is kept for the whole life of the activity; later loads only give it
		// the new list.
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio231553));
		} else {
			PlaylistAdapter playlistAdapter = (PlaylistAdapter)recyclerView.getAdapter();
			if (playlistAdapter != null) {
				playlistAdapter.setPlaylist(playlist);
			}
		}
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null) {
			// Restores the row saved by savePlaylistState, or the top of the list when nothing was
			// saved.
			int listIndex = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}
		if (playlist != null && audioService != null) {
			// The auto-play row is used up even when playback is not started because the service
			// is busy with this list.
			if (autoPlayTrack >= 0) {
				boolean matches = playlist.matches(audioService.getPlaylist());
				if (audioService.isStopped() || audioService.isPaused() && !matches) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
			} else {
				// Without a pending request nothing plays, and this return also skips the reset of
				// autoPlayPending.
				if (!autoPlayPending) {
					return;
				}
				boolean matches = playlist.matches(audioService.getPlaylist());
				if (audioService.isStopped() || audioService.isPaused() && !matches) {
					playTrack(0);
				}
			}
			autoPlayPending = false;
		}
	}

	/**
	 * Starts the refresh spinner by expanding the refresh item's action view. When the menu does
	 * not exist yet, the request is remembered in startProgressWhenReady instead.
	 */
	private void updateRefreshAction() {
		boolean pending;
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			pending = false;
		} else {
			// the menu is not created yet; start once it is
			pending = true;
		}
		startProgressWhenReady = pending;
	}

	/**
	 * Collapses the spinner if the menu item exists and always clears the pending request, so a
	 * later menu build does not start it again.
	 */
	private void hideRefreshAction() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		startProgressWhenReady = false;
	}

	/**
	 * Finishes a fetch with the given info. The fetch state is cleared at once, and the UI work is
	 * posted to the main handler: remove progress dialog 3, fill the fields, reset the scroll
	 * offset, and show dialog 2.
	 */
	void showTrackInfo(final AudioItem item, final TrackInfo2 info) {
		metadataTask = null;
		gettingTrackInfo = null;
		// Posting lets fetch callbacks that run on other threads call this method, because the
		// dialogs are changed only on the main thread.
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(3);
					fillTrackInfo(item, info);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
					// The scroll offset is set to 0 before showDialog, so onPrepareDialog opens a
					// new result at the top.
					hasNewHtml(item.uri);
				}
			});
		}
	}

	/**
	 * Copies the fetch result into the dialog fields. Artist, album and year are always cleared,
	 * the description comes from the item, and the stream lines are filled only for a real result.
	 */
	private void fillTrackInfo(AudioItem item, TrackInfo2 info) {
		String shoutcast;
		// Compared by identity with TrackInfo2.empty(), so only the exact instance returned by
		// empty() counts as having no result.
		if (info != null && info != TrackInfo2.empty()) {
			String separator = System.getProperty("line.separator");
			// A non-empty song title is added under the item title after a blank line; for
			// example, "Radio X" and "Tune" give "Radio X", an empty line, then "Tune".
			trackInfoTitle = info.getSongTitle().length() > 0 ? item.title + separator + separator + info.getSongTitle() : item.title;
			// Five lines: online or offline depending on whether status is non-zero, current and
			// unique listeners, peak listeners, maximum listeners, and bitrate.
			shoutcast = new StringBuilder()
					.append(getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)).append(separator)
					.append(getString(R.string.metadata_current_listeners, Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners))).append(separator)
					.append(getString(R.string.metadata_peak_listeners, Integer.valueOf(info.peakListeners))).append(separator)
					.append(getString(R.string.metadata_max_listeners, Integer.valueOf(info.maxListeners))).append(separator)
					.append(getString(R.string.metadata_bitrate, Integer.valueOf(info.bitrate))).toString();
		} else {
			trackInfoTitle = item.title;
			shoutcast = "";
		}
		trackInfoShoutcast = shoutcast;
		// These three are cleared on every fill, so their dialog sections are hidden after a
		// fetch.
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}

	/**
	 * True only when the cache service is bound, the path is non-empty, and the cache service's
	 * file path for it exists on disk.
	 */
	private boolean isCachedFileAvailable(String path) {
		return audioCacheService != null && path != null && path.length() > 0 && new File(audioCacheService.getFilePath(path)).exists();
	}

	/**
	 * Starts the blink ticks that toggle the time label; stopBlinking ends them.
	 */
	private void startBlinking() {
		if (blinkTimer != null) {
			blinkTimer.start();
		}
	}

	/**
	 * Stopping also makes the label visible again, so it never stays hidden after a blink. It does
	 * nothing while the label has not been looked up.
	 */
	private void stopBlinking() {
		if (blinkTimer != null && timeCurrentView != null) {
			blinkTimer.stop();
			timeCurrentView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Looks up the seek bar lazily and sets it and the time label to zero. This is where the
	 * seekBar field gets its view, and onStop clears it again.
	 */
	private void resetProgress() {
		if (seekBar == null) {
			seekBar = findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setCurrentTime("0:00");
	}

	// fixed feature switches of this player
	private static boolean isAutoCacheEnabled() {
		return false;
	}

	private static boolean hasTimeDisplay() {
		return true;
	}

	private static boolean hasTitleDisplay() {
		return true;
	}

	/**
	 * Returns false, so every setAutoPlay(isAutoPlayEnabled()) call in onServiceConnected turns
	 * the service's auto-play off.
	 */
	private static boolean isAutoPlayEnabled() {
		return false;
	}

}

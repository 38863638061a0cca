/*
 * Drives a single-station audio screen: it shows a playlist in a RecyclerView, binds to
 * AudioService for playback, and mirrors the service's state in the play, pause, stop, title and
 * elapsed-time controls. The playlist is either built straight from resource arrays or obtained
 * from Radio231425_PlaylistManager, which loads, expands and saves it and answers with local
 * broadcasts while handing the Playlist over through a static slot. The activity and the service
 * can end up holding the same Playlist object, and isPlaylistActive gates most UI updates on the
 * service playing this screen's playlist. AudioCacheService is used directly when its connection
 * is live and through intents otherwise. Requests to use a track as a ringtone, notification or
 * alarm pass a write-settings and storage permission flow before SetRingtoneService is started,
 * and a track info dialog is filled by background metadata tasks.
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
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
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
 * One instance serves as the listener for the control buttons, the adapter's item clicks and its
 * per-row context menu callbacks.
 */
public class Radio231425 extends MivorioActivity implements android.view.View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
    /**
     * File name the playlist manager is given on every load, expand and save intent, so all three
     * act on the same stored playlist.
     */
    private static final String PLAYLIST_FILENAME = "Radio231425_playlist.json";
	/**
	 * 24 h × 60 min × 60 s × 1000 ms = 86,400,000, the maximum playlist age passed to the manager
	 * on a normal load.
	 */
	private static final int MILLISECS_PER_DAY = 86400000;
	/**
	 * Cache file that is merged into the cache service's data when its connection comes up.
	 */
	private static final String PLAYLIST_CACHE_FILENAME = "Radio231425_cache.dat";

	private static boolean sharedFlag = true;
	/**
	 * Used only by isParentReachable to decide whether up navigation has a parent screen.
	 */
	private static MivorioActivity.ThemeChecker parentNavigator = new MivorioActivity.ThemeChecker();
	private int toolbarColor;
	private String statusText;
	/**
	 * Set from the binder in onServiceConnected and cleared in onDestroy; most methods null-check
	 * it because clicks and broadcasts can arrive before the bind completes.
	 */
	private AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;
	private boolean cacheServiceBound;
	private AudioCacheService cacheService;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Cancelled in onStop; its result only decides whether the list is redrawn.
	 */
	private CacheSyncTask cacheTask;
	private View trackInfoView;
	/**
	 * Scroll offset of the track info dialog, captured in onSaveInstanceState and reapplied when
	 * the dialog is prepared.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Item whose info is being fetched while the progress dialog (id 3) is up; it is saved across
	 * recreation so the fetch can start again.
	 */
	AudioItem pendingTrackInfoItem;
	TrackInfoTask metadataTask;
	/**
	 * Uri compared by isNewHtml; a live stream with this uri skips the metadata fetch and shows
	 * empty info.
	 */
	volatile String lastBadHtml;
	/**
	 * True when the playlist comes from the playlist manager rather than straight from resources;
	 * it decides loading, saving on stop and the refresh menu item.
	 */
	private boolean playlistExpandable;
	/**
	 * Requests that track 0 play once both the playlist and the service are present; onCreate
	 * resets it to false.
	 */
	private boolean autoPlayPending;
	private boolean retainingInstance;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private MenuItem refreshMenuItem;
	/**
	 * Records that the refresh animation was asked for before the menu existed, so
	 * onCreateOptionsMenu can start it later.
	 */
	private boolean progressPending;
	/**
	 * Keeps the refresh item in the options menu; set when the playlist is expandable.
	 */
	private boolean refreshNeeded;
	boolean showingTrackInfo;
	private Playlist playlist;
	private ServiceTask playbackHelper;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;
	/**
	 * Resource id of the app name, used as the share text fallback; filled in onCreate while it is
	 * still -1.
	 */
	int stationId = -1;
	/**
	 * Which sound is being set (1 ringtone, 2 notification, 3 alarm) while a permission prompt is
	 * pending; -1 when none.
	 */
	private int pendingPermissionRequest = -1;
	/**
	 * Playlist index of the track to be set as a sound while a permission prompt is pending; -1
	 * when none.
	 */
	private int pendingPermissionTrack = -1;
	private PlayerType podcastMode = PlayerType.STREAM;
	private Toast toast = null;
	private int primaryColor = -536870913;
	private int themedColor = -536870913;
	/**
	 * serviceBound and serviceBinding together keep onStart from binding twice; playTrack also
	 * binds when no bind has completed.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;
	private boolean ringtoneAllowed = false;
	private boolean notificationAllowed = false;
	private boolean alarmAllowed = false;
	private boolean shareAllowed = true;
	private boolean shareMenuVisible = true;
	private boolean timerToggle = false;
	/**
	 * Created with the activity on the main thread, so runnables posted from background callbacks
	 * run on that thread.
	 */
	private final Handler handler = new Handler();
	private int displayRotation = -1;
	/**
	 * Track index taken from the launching intent's AutoPlayTrack extra; consumed once, by the
	 * service connection or by refreshPlaylistView, then reset to -1.
	 */
	private int autoPlayTrack = -1;

	/**
	 * Reconciles the activity and service playlists once the bind completes and carries out any
	 * deferred autoplay.
	 */
	private ServiceConnection serviceConnection = new ServiceConnection()
	{
	    @Override
	    public void onServiceConnected(ComponentName name, IBinder service) 
	    {
	        // serviceRef is read through get(), so the checks below allow for a null service.
	        audioService = (AudioService)((ServiceBinder)service).serviceRef.get();
	        serviceBound = true;
	        hasTimeDisplay();
	        updatePlayerControls();
	        // A service already paused on this playlist makes the elapsed time blink right away,
	        // without waiting for a state broadcast.
	        if (audioService != null && isPlaylistActive()
	        		&& audioService.getState() == AudioService.PlaybackState.Paused) {
	        	startBlinking();
	        }
	        // If we already have a playlist, make sure it is reflected in the service.
	        if (playlist != null && audioService != null)
	        {
	        	Playlist srvPlaylist = audioService.getPlaylist();
	            // An empty service playlist counts as no playlist, so ours replaces it in the else
	            // branch.
	            if (srvPlaylist != null && srvPlaylist.size() != 0)
	            {
					// When the service already holds the same playlist, its instance is adopted so
					// both sides change one object, and the adapter is pointed at it; a different
					// playlist in the service is left untouched.
					if (playlist.isSamePlaylist(srvPlaylist)) {
						playlist = srvPlaylist;
						audioService.playerType = 3; //AudioManager.STREAM_MUSIC;
						audioService.setAutoPlay(isCacheEnabled());
						isCacheEnabled();
						// Update the adapter if it's set.
						PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
						if (adapter != null)
							adapter.setPlaylist(srvPlaylist);
					}
				}
				else 
				{
	            	// No playlist in the service, so transfer ours.
					audioService.setPlaylist(playlist);
					audioService.playerType = 3; //AudioManager.STREAM_MUSIC;
					audioService.setAutoPlay(isCacheEnabled());
				}
				isCacheEnabled();
				// A launch-requested track plays only if the service is stopped, or paused on
				// another playlist; either way the request and any pending autoplay are consumed
				// here. Example: paused on this same playlist, nothing restarts.
				if (autoPlayTrack >= 0) {
					if (audioService.isStopped() || audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist())) {
						playTrack(autoPlayTrack);
					}
            		autoPlayTrack = -1;
            		autoPlayPending = false;
            		return;
				}
				// Without a launch request, a pending autoplay starts from the first track.
				if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
			}
	    }

	    @Override
	    public void onServiceDisconnected(ComponentName name) 
	    {
	        // Only the flag is cleared; audioService keeps its last value until onDestroy.
	        serviceBound = false;
	    }
	};

	/**
	 * On connect, switches the cache service to its data file and merges this screen's cache file
	 * into it.
	 */
	private ServiceConnection cacheServiceConnection = new ServiceConnection()
	{
        @Override
        public void onServiceConnected(ComponentName name, IBinder service)
        {
            cacheService = (AudioCacheService)((ServiceBinder)service).serviceRef.get();
            cacheServiceBound = true;
    		cacheService.switchFile("audio_cache.dat");
    		cacheService.requestMerge(PLAYLIST_CACHE_FILENAME);
    		isCacheEnabled();
        }
        
        @Override
        public void onServiceDisconnected(ComponentName name)
        {
		    cacheServiceBound = false;
		    // The playback helper is dropped together with the cache service.
		    playbackHelper = null;
		    isCacheEnabled();
        }
	};

	/**
	 * Each run flips the elapsed-time view between visible and invisible, producing the blink used
	 * while paused; stopBlinking leaves it visible.
	 */
	private Blinker blinker = new Blinker(new Runnable()
	{
        @Override
        public void run()
        {
            if (currentTimeView != null)
            {
                currentTimeView.setVisibility(timerToggle ? View.VISIBLE : View.INVISIBLE);
                timerToggle = !timerToggle;
            }
        }
	});

	/**
	 * Polls the service position and shows it, reposting itself after 1000 ms only while the
	 * service reports playing, so the loop ends by itself when playback stops.
	 */
	private Runnable progressRunnable = new Runnable()
	{
        @Override
        public void run()
        {
            if (audioService != null)
            {
				// With a seek bar the next tick is posted on the seek bar; without one it is
				// posted on the time view.
				if (seekBar != null) {
					int position = audioService.getPosition();
					// -1 means no position is known yet and is shown as 0:00.
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTimeText(formatTime(position));
					}
					else {
						seekBar.setProgress(position);
						setCurrentTimeText("0:00");
					}
					if (audioService.isPlaying())
						seekBar.postDelayed(progressRunnable, 1000);
					return;
				}
				hasTimeDisplay();
				int position = audioService.getPosition();
				if (position != -1) {
					setCurrentTimeText(formatTime(position));
				}
				else {
					setCurrentTimeText("0:00");
				}
				if (audioService.isPlaying())
					currentTimeView.postDelayed(progressRunnable, 1000);
            }
        }
	};

	/**
	 * Builds the share text: the title followed by the non-empty artist, album and year in
	 * brackets, then the uri when the item allows sharing it. Example: title Song, artist A, year
	 * 1999 and no album give Song (A, 1999). With no title the uri alone is used, and the result
	 * always passes through the listening_to format string.
	 */
	private String getNowPlayingText(AudioItem item)
	{
		String nowPlaying = "";

		if (item != null) {
			String itemTitle = item.title;
			if (itemTitle != null && itemTitle.length() > 0) {
				// Check for artist, album and year to do something with them.
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasYear = year != null && year.length() > 0;

				// The first present part opens the bracket and each later one is added after a
				// comma, so no leading or doubled commas appear.
				if (hasArtist || hasAlbum || hasYear) {
					String withExtras = itemTitle + " (";
					if (hasArtist) {
						withExtras += artist;
						if (hasAlbum)
							withExtras += ", " + album;
						if (hasYear)
							withExtras += ", " + year;
					}
					else if (hasAlbum) {
						withExtras += album;
						if (hasYear)
							withExtras += ", " + year;
					}
					else if (hasYear)
						withExtras += year;
					itemTitle = withExtras + ")";
				}

				if (item.hasShareableUri())
					nowPlaying = (itemTitle.length() > 0 ? itemTitle + " " : itemTitle) + item.uri;
				else
					nowPlaying = itemTitle;
			}
			else {
				String uri = item.uri;
				if (uri != null && uri.length() > 0)
					nowPlaying = item.uri;
			}
		}

		return getString(R.string.listening_to, nowPlaying);
	}

	/**
	 * Runs the storage permission step before setting a sound: the first argument selects
	 * ringtone, notification or alarm (1, 2, 3) and the second is the playlist index. Both are
	 * stored first because the dialog callback and onRequestPermissionsResult read them back.
	 */
	private void loadPlaylist(int track, int type)
	{
		pendingPermissionRequest = track;
		pendingPermissionTrack = type;
		if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE")
				!= PackageManager.PERMISSION_GRANTED) {
			// When the system says a rationale should be shown, the permission is requested only
			// after the user accepts the explanation dialog.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
				showPermissionDialog(getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								switch (which) {
									case DialogInterface.BUTTON_POSITIVE:
										// The sound kind doubles as the request code, which
										// onRequestPermissionsResult switches on.
										ActivityCompat.requestPermissions(
												Radio231425.this,
												new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
												pendingPermissionRequest);
										break;
									case DialogInterface.BUTTON_NEGATIVE:
									default:
										pendingPermissionRequest = -1;
										pendingPermissionTrack = -1;
										break;
								}
							}
						},
						new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								pendingPermissionRequest = -1;
								pendingPermissionTrack = -1;
							}
						});
				return;
			} else {
				ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, track);
				return;
			}
		}
		else
		{
			// With permission already granted, the kind maps to its RingtoneManager type and the
			// pending state is cleared.
			switch (track) {
				case 1:
					setRingtone(type, RingtoneManager.TYPE_RINGTONE);
					break;
				case 2:
					setRingtone(type, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case 3:
					setRingtone(type, RingtoneManager.TYPE_ALARM);
					break;
			}
			pendingPermissionRequest = -1;
			pendingPermissionTrack = -1;
		}
	}

	/**
	 * Asks the playlist manager service to load the saved playlist file no older than maxAge; the
	 * answer arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
	 */
	private void requestPlaylistLoad(long maxAge)
	{
		Intent intent = new Intent("net.mivorio.dev260045.app790948.Radio231425.PlaylistManager.action.LOAD", null,
				this, Radio231425_PlaylistManager.class);
		intent.putExtra("net.mivorio.dev260045.app790948.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		intent.putExtra("net.mivorio.dev260045.app790948.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(intent);
	}

	/**
	 * The same listener serves both buttons and tells them apart by the which argument.
	 */
	private void showPermissionDialog(String message, DialogInterface.OnClickListener clickListener,
									  DialogInterface.OnCancelListener cancelListener)
	{
		new AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, clickListener)
				.setNegativeButton(android.R.string.cancel, clickListener)
				.setOnCancelListener(cancelListener)
				.create().show();
	}

	/**
	 * Clears the fetch state at once and posts the dialog swap, so removing the progress dialog
	 * and showing the info dialog happen on the handler's thread whatever thread calls this.
	 */
	void showTrackInfo(final AudioItem item, final TrackInfo2 info)
    {
        metadataTask = null;
        pendingTrackInfoItem = null;
        if (handler != null) {
        	handler.post(new Runnable() {
            	@Override
            	public void run() {
            		// The progress dialog goes before the info dialog is shown, and the scroll
            		// offset is reset so a new track's info starts at the top.
            		removeDialog(3);
            		setTrackInfo(item, info);
                	trackInfoScrollY = 0;
					showingTrackInfo = true;
                	showDialog(2);
                	isNewHtml(item.uri);
            	}
        	});
        }
    }

	/**
	 * Applies the mode to both the activity's and the service's playlist objects, which may be
	 * different instances, then persists it under PLAYLIST_MODE with a synchronous commit. A null
	 * or empty message skips the toast.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String message)
	{
		if (playlist != null) {
			playlist.shuffleMode = mode;
		}
		Playlist servicePlaylist;
		if (audioService != null) {
			servicePlaylist = audioService.getPlaylist();
		} else {
			servicePlaylist = null;
		}
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = mode;
		}
		SharedPreferences preferences = getAudioPreferences();
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * Same pattern for repeat: the service gets the mode through setRepeatMode, the local playlist
	 * directly, and the name is persisted under REPEAT_MODE.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String message)
	{
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.repeatMode = mode;
		}
		SharedPreferences preferences = getAudioPreferences();
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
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
	 * Fills the fields the track info dialog reads. With real info the title becomes the item
	 * title, a blank line and the stream's song title, and a status block lists online state,
	 * current and unique listeners, peak, maximum and bitrate, one per line. With null info or the
	 * object TrackInfo2.empty() returns, only the item title is set.
	 */
	private void setTrackInfo(AudioItem item, TrackInfo2 info)
	{
		if (info != null && info != TrackInfo2.empty()) {
			String newLine = System.getProperty("line.separator");
			// Combine song title and artist/title from metadata for full title.
			if (info.getSongTitle().length() > 0)
				trackInfoTitle = item.title + newLine + newLine + info.getSongTitle();
			else
				trackInfoTitle = item.title;
			// Format shoutcast metadata.
			trackInfoShoutcast = getString(info.status != 0 ?
					R.string.metadata_status_online : R.string.metadata_status_offline)
					+ newLine
					+ getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners)
					+ newLine
					+ getString(R.string.metadata_peak_listeners, info.peakListeners)
					+ newLine
					+ getString(R.string.metadata_max_listeners, info.maxListeners)
					+ newLine
					+ getString(R.string.metadata_bitrate, info.bitrate);
		}
		else {
			trackInfoTitle = item.title;
			trackInfoShoutcast = "";
		}
		// Artist, album and year are always blanked here, so onPrepareDialog hides those sections
		// after every fetch.
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}

	/**
	 * The pause button shows only while this screen's playlist is playing; otherwise play shows.
	 * Views are looked up lazily because the controls come from a ViewStub and may be absent.
	 */
	private void updatePlayPauseButtons(boolean playing)
	{
		boolean showPause = playing && isPlaylistActive();
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setVisibility(showPause ? View.GONE : View.VISIBLE);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setVisibility(showPause ? View.VISIBLE : View.GONE);
		}
	}

	private static boolean isSeekBarEnabled()
	{
		return false;
	}

	private boolean isNewHtml(String url)
	{
		return url != null && !url.equals(lastBadHtml);
	}

	/**
	 * True only when the cache service is connected and the file it maps the name to exists on
	 * disk.
	 */
	private boolean isCachedFilePresent(String fileName)
	{
		return cacheService != null && fileName != null && fileName.length() > 0
				&& new File(cacheService.getFilePath(fileName)).exists();
	}

	private static String formatTime(int position)
	{
		return TimeFormatter.format(position);
	}

	/**
	 * After the user accepts the explanation, opens the system write-settings screen for this
	 * package with request code 50; onActivityResult resumes the flow from there. Declining or
	 * cancelling clears the pending sound request.
	 */
	private void requestWriteSettingsPermission(int track, int type)
	{
		pendingPermissionRequest = track;
		pendingPermissionTrack = type;
		showPermissionDialog(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
								intent.setData(Uri.parse("package:net.mivorio.dev260045.app790948"));
								startActivityForResult(intent, 50);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
							default:
								pendingPermissionRequest = -1;
								pendingPermissionTrack = -1;
								break;
						}
					}
				},
				new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingPermissionRequest = -1;
						pendingPermissionTrack = -1;
					}
				});
	}

	/**
	 * Reuses one Toast, changing its text, rather than creating one per message; null or empty
	 * messages are ignored.
	 */
	private void showToast(String message)
	{
		if (message != null && message.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	/**
	 * Hands a newly loaded or expanded playlist to the service without losing its track. If the
	 * service playlist differs from the activity playlist and is not the same playlist as the new
	 * one, the service keeps what it has. Otherwise the current index is carried over, the
	 * service's playback state copied, and the new playlist installed.
	 */
	private void syncServicePlaylist(Playlist newPlaylist)
	{
		if (audioService != null && newPlaylist != null) {
			Playlist current = audioService.getPlaylist();
			if (current != null) {
				// Playlist.ensureInitialized() runs before the two playlists are compared.
				Playlist.ensureInitialized();
				if (!current.matches(playlist)) {
					if (!current.isSamePlaylist(newPlaylist)) {
						return;
					}
					// Carry the currently playing track over to the new playlist.
					int index = current.getCurrentIndex();
					if (index == -1 || !AudioItem.areSame(current.getItem(index), audioService.getCurrentItem())) {
						AudioItem item = audioService.getCurrentItem();
						if (item != null) {
							index = newPlaylist.indexOf(item);
							if (index == -1) {
								index = newPlaylist.indexOfUri(item.uri);
							}
						} else {
							index = -1;
						}
					}
					// An index of -1 or outside the new list leaves the new playlist's current
					// index as it was.
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				newPlaylist.playbackState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 3;
		}
	}

	private static boolean hasTimeDisplay()
	{
		return true;
	}

	/**
	 * -1 means use the toolbar theme's text color; if no toolbar theme is found, primaryColor
	 * keeps its previous value. The chosen color tints the play, pause and stop icons with SRC_IN
	 * and colors the title and time text, and themedColor is derived from it through the theme.
	 */
	private void applyControlColors(int color)
	{
		if (color == -1) {
			int themeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
			if (themeId != 0) {
				color = ThemeUtils.getTextColor(ThemeUtils.obtainTheme(this, themeId));
				primaryColor = color;
			}
		} else {
			primaryColor = color;
		}
		themedColor = primaryColor;
		int themeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
		if (themeId != 0) {
			themedColor = ThemeUtils.getTintColor(ThemeUtils.obtainTheme(this, themeId), primaryColor);
		}
		ImageView play = (ImageView) findViewById(R.id.play);
		if (play != null) {
			play.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pause = (ImageView) findViewById(R.id.pause);
		if (pause != null) {
			pause.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		TextView title = (TextView) findViewById(R.id.track_title);
		if (title != null) {
			title.setTextColor(primaryColor);
		}
		TextView time = (TextView) findViewById(R.id.time_current);
		if (time != null) {
			time.setTextColor(primaryColor);
		}
		ImageView stop = (ImageView) findViewById(R.id.stop);
		if (stop != null) {
			stop.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Checks in order: external storage mounted, a playlist, a valid index, not a live stream and,
	 * for the ringtone type, a phone radio; each failure shows its own toast and stops. On success
	 * SetRingtoneService receives the item, the playlist folder and the type.
	 */
	protected void setRingtone(int track, int type)
	{
		if ("mounted".equals(Environment.getExternalStorageState()))
		{
			if (playlist != null)
			{
				AudioItem item;
				if (playlist.isValidIndex(track)) {
					item = playlist.getItem(track);
				} else {
					item = null;
				}
				if (item != null)
				{
					if (item.type.isLiveStream()) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)),
								Toast.LENGTH_LONG).show();
						return;
					}
					// Type 1 is RingtoneManager.TYPE_RINGTONE; devices without telephony are
					// refused that type only.
					if (!hasTelephony() && type == 1) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						return;
					}
					Intent intent = new Intent(this, SetRingtoneService.class);
					intent.putExtra("net.mivorio.dev260045.app790948.SetRingtoneService.AUDIO_ITEM", item);
					intent.putExtra("net.mivorio.dev260045.app790948.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
					intent.putExtra("net.mivorio.dev260045.app790948.SetRingtoneService.RINGTONE_TYPE", type);
					startService(intent);
					return;
				}
				Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				return;
			}
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			return;
		}
		Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)),
				Toast.LENGTH_LONG).show();
	}

	/**
	 * Looks the time view up on first use; onStop keeps this reference, unlike the title view and
	 * seek bar.
	 */
	private void setCurrentTimeText(String text)
	{
		if (currentTimeView == null)
		{
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null)
		{
			currentTimeView.setText(text);
		}
	}

	private static boolean hasNowPlayingDisplay()
	{
		return true;
	}

	/**
	 * Makes pos current, then starts playback only if the adapter has an item at pos and the
	 * service is known. The playlist is pushed to the service with autoplay off, and a PLAY intent
	 * carries the index.
	 */
	private void playTrack(int pos)
    {
		if (playlist != null) {
			playlist.setCurrentIndex(pos);
		}
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		if ((adapter != null ? (AudioItem) adapter.getItem(pos) : null) != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.playerType = 3;
			audioService.setAutoPlay(false);
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("net.mivorio.dev260045.app790948.extra.TRACK_INDEX", pos);
			startService(intent);
			// Clearing the cached title view makes updatePlayerControls fetch the now-playing text
			// again, because it sets the status only while that view is null.
			trackTitleView = null;
			// Flag 1 is Context.BIND_AUTO_CREATE; once the bind completes, onServiceConnected
			// refreshes the controls in place of the call below.
			if (!serviceBound) {
				serviceBinding = true;
				bindService(intent, serviceConnection, 1);
				return;
			}
			updatePlayerControls();
		}
    }

	/**
	 * statusText is written to the instance state so the title survives recreation.
	 */
	private void setStatusText(String text)
	{
		statusText = text;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(text);
		}
	}

	private static boolean isCacheEnabled()
	{
		return false;
	}

	/**
	 * Maps the RingtoneManager types 1, 2 and 4 to their labels; any other value throws
	 * IllegalArgumentException.
	 */
	protected String getRingtoneTypeName(int type)
	{
		int nameId;
		switch (type)
		{
			case RingtoneManager.TYPE_RINGTONE :
				nameId = R.string.ringtone;
				break;
			case RingtoneManager.TYPE_NOTIFICATION :
				nameId = R.string.notification_sound;
				break;
			case RingtoneManager.TYPE_ALARM :
				nameId = R.string.alarm_sound;
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + type);
		}
		return getString(nameId);
	}

	private static Playlist.RepeatMode getDefaultRepeatMode()
	{
		return Playlist.RepeatMode.OFF;
	}

	private static String getAnalyticsEventName()
	{
		return "Radio".toLowerCase() + "_event";
	}

	/**
	 * Builds a template playlist (path, automatic source, current shuffle mode, repeat off, class
	 * name as id) and hands it to the manager's static slot, then sends EXPAND with the files,
	 * titles, descriptions and types arrays and asks for a save afterwards. The result comes back
	 * as PLAYLIST_EXPANDED, which stops the refresh animation started here.
	 */
	private void expandPlaylist()
	{
		Intent intent = new Intent("net.mivorio.dev260045.app790948.Radio231425.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Radio231425_PlaylistManager.class);
		Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
		builder.path = "Radio231425/radio_playlist_790948_260045_231425";
		builder.source = Playlist.PlaylistSource.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = Playlist.RepeatMode.OFF;
		builder.id = getClass().getName();
		Radio231425_PlaylistManager.setLoadedPlaylist(builder.build());
		intent.putExtra("net.mivorio.dev260045.app790948.PlaylistManager.extra.FILES_RES_ID",
				R.array.Radio231425_track_files);
		intent.putExtra("net.mivorio.dev260045.app790948.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Radio231425_track_titles);
		intent.putExtra("net.mivorio.dev260045.app790948.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Radio231425_track_descriptions);
		intent.putExtra("net.mivorio.dev260045.app790948.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Radio231425_track_types);
		intent.putExtra("net.mivorio.dev260045.app790948.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		intent.putExtra("net.mivorio.dev260045.app790948.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		showRefreshAnimation();
	}

	/**
	 * Creates the adapter the first time and later only swaps its playlist, then scrolls to the
	 * saved list position. With a connected service, a launch-requested track or a pending
	 * autoplay starts under the same stopped-or-paused-elsewhere rule as onServiceConnected;
	 * without one, the request waits for that callback.
	 */
	private void refreshPlaylistView()
	{
		if (recyclerView == null)
		{
			return;
		}
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
					R.layout.audio_list_row_radio231425));
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}
		SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
		if (preferences != null) {
			int listIndex = preferences.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}
		if (playlist != null && audioService != null) {
			if (autoPlayTrack >= 0) {
				boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
			} else {
				if (!autoPlayPending) {
					return;
				}
				boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
					playTrack(0);
				}
			}
			autoPlayPending = false;
		}
	}

	/**
	 * A named preferences file, so anything opening the same name sees the stored modes; the
	 * getPreferences calls elsewhere are scoped to this activity.
	 */
	private SharedPreferences getAudioPreferences()
	{
		return getSharedPreferences("net.mivorio.dev260045.app790948.AudioActivity", Context.MODE_PRIVATE);
	}

	private Playlist.ShuffleMode getShuffleMode()
	{
		// The mode comes from the playlist, then the service, else SEQUENTIAL.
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
	 * Stores the first fully visible row, or 0 when no row is fully visible, plus the playback
	 * state name and current index; refreshPlaylistView reads listIndex back.
	 */
	private void saveListPosition()
	{
		if (layoutManager != null) {
			int position = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (position == -1) {
				position = 0;
			}
			SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
			if (preferences != null) {
				SharedPreferences.Editor editor = preferences.edit();
				if (editor != null) {
					editor.putInt("listIndex", position);
					if (playlist != null) {
						editor.putString("playerState", playlist.playbackState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	/**
	 * True only when the service exists and holds the same playlist as this screen; many updates
	 * and broadcasts are skipped otherwise.
	 */
	private boolean isPlaylistActive()
	{
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
	}

	private void stopBlinking()
	{
		if (blinker != null && currentTimeView != null) {
			blinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Below API 23 system settings can be written without this grant, so true is returned.
	 */
	private boolean canWriteSettings()
	{
		if (Build.VERSION.SDK_INT >= 23) {
			return Settings.System.canWrite(this);
		}
		return true;
    }

	/**
	 * A missing TelephonyManager is treated as having telephony; phone type 0 is PHONE_TYPE_NONE.
	 */
	private boolean hasTelephony()
	{
		TelephonyManager manager = (TelephonyManager) getSystemService("phone");
		return manager == null || manager.getPhoneType() != 0;
	}

	/**
	 * Before the options menu exists there is no item to animate, so the request is kept in
	 * progressPending for onCreateOptionsMenu.
	 */
	void showRefreshAnimation()
	{
		boolean pending;
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			pending = false;
		} else {
			pending = true;
		}
		progressPending = pending;
    }

	/**
	 * Puts the seek bar, when present, and the time text back to the start.
	 */
	private void resetProgress()
	{
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setCurrentTimeText("0:00");
	}

	void hideRefreshAnimation()
	{
        if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressPending = false;
    }

	/**
	 * Does nothing unless the service plays this playlist. Any queued progress tick is removed
	 * before a new one is posted, so only one polling loop runs.
	 */
	private void updatePlayerControls()
	{
		if (audioService != null && isPlaylistActive()) {
			if (audioService.hasCurrentTrack()) {
				if (trackTitleView == null) {
					setStatusText(audioService.getNowPlayingText());
				}
				int position = audioService.getPosition();
				setCurrentTimeText(position != -1 ? TimeFormatter.format(position) : "0:00");
				if (audioService.isPlaying() && currentTimeView != null) {
					currentTimeView.removeCallbacks(progressRunnable);
					currentTimeView.postDelayed(progressRunnable, 1000);
				}
			} else {
				setCurrentTimeText("0:00");
			}
			updatePlayPauseButtons(audioService.isPlaying());
		}
	}

	/**
	 * The playlist reaches the manager through its static slot, not the intent, which only names
	 * the file.
	 */
	private void savePlaylist()
	{
		Intent intent = new Intent("net.mivorio.dev260045.app790948.Radio231425.PlaylistManager.action.SAVE", null,
				this, Radio231425_PlaylistManager.class);
		intent.putExtra("net.mivorio.dev260045.app790948.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		Radio231425_PlaylistManager.setLoadedPlaylist(playlist);
		startService(intent);
    }

	private void startBlinking()
	{
		if (blinker != null) {
			blinker.start();
		}
	}

	/**
	 * Negative positions are ignored.
	 */
	@Override
	public final void onItemClick(int position)
	{
		if (position < 0) {
			return;
		}
		playTrack(position);
		getAnalyticsEventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * Group ids encode the action and item ids the row position, which onContextItemSelected
	 * decodes: 6 track info, 1 ringtone, 2 notification, 3 alarm, 4 share. Track info needs a
	 * non-null item; the sound and share entries depend on the allow flags, and the ringtone entry
	 * also on telephony.
	 */
	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int position)
	{
		if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem item = playlist.getItem(position);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(6, position, 0, R.string.audio_context_menu_track_info);
			} else {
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

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Radio231425_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Radio";
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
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
	protected boolean isParentReachable()
	{
		// Delegates to the shared ThemeChecker with the material key.
		return parentNavigator.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	/**
	 * Request 50 returns from the write-settings screen. If writing is now allowed the stored
	 * sound request continues into the storage permission step; otherwise it is dropped.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		if (requestCode == 50) {
			if (canWriteSettings()) {
				if (pendingPermissionRequest != -1 && pendingPermissionTrack != -1) {
					loadPlaylist(pendingPermissionRequest, pendingPermissionTrack);
				}
			} else {
				pendingPermissionRequest = -1;
				pendingPermissionTrack = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	/**
	 * Play pushes this playlist to the service and starts its current index, or 0 with no
	 * playlist. Prev and next go to the service when it plays this playlist; otherwise they only
	 * move the local playlist cursor and redraw the list.
	 */
	@Override
	public void onClick(View view)
	{
		if (view == null) {
			return;
		}
		int id = view.getId();
		if (id == R.id.play) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.playerType = 3;
				Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				intent.putExtra("net.mivorio.dev260045.app790948.extra.TRACK_INDEX",
						playlist != null ? playlist.getCurrentIndex() : 0);
				intent.putExtra("net.mivorio.dev260045.app790948.extra.PLAYER_TYPE", 3);
				startService(intent);
				getAnalyticsEventName();
				getActivityTitleForAnalytics();
			}
		} else if (id == R.id.pause) {
			if (audioService != null) {
				startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
			}
		} else if (id == R.id.stop) {
			if (audioService != null) {
				startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
			}
		} else if (id == R.id.prev) {
			if (isPlaylistActive()) {
				startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
				return;
			}
			if (playlist != null) {
				playlist.previous();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
				return;
			}
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		} else if (id == R.id.next) {
			if (isPlaylistActive()) {
				startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
				return;
			}
			if (playlist != null) {
				playlist.advance(Playlist.AdvanceMode.MANUAL);
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
				return;
			}
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		} else if (id == R.id.indicator_shuffle) {
			if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				return;
			}
			setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
		} else if (id == R.id.indicator_repeat) {
			// Each tap moves from the playlist's current mode to the next one.
			Playlist.RepeatMode mode = playlist != null ? playlist.repeatMode : getDefaultRepeatMode();
			// Cycle order: OFF, ONE_TRACK, ALL_TRACKS, then OFF again.
			switch (mode) {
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

	/**
	 * Dispatches on the menu group; item id -1 goes to the superclass. Groups 1 to 3 set a sound,
	 * passing the write-settings prompt first when needed; 4 shares; 11 to 19 act on the cache or
	 * on playback; 6 opens the track info progress dialog. Handled paths return true.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		int itemId = item.getItemId();
		if (itemId == -1) {
			return super.onContextItemSelected(item);
		}
		int groupId = item.getGroupId();
		if (groupId != 6) {
			Intent intent = null;
			boolean cacheChanged = false;
			outer:
			switch (groupId) {
				case 1:
					if (ringtoneAllowed) {
						if (canWriteSettings()) {
							// With write access already granted, go straight to the storage
							// permission step.
							loadPlaylist(1, itemId);
							return true;
						}
						requestWriteSettingsPermission(1, itemId);
						return true;
					}
					break;
				case 2:
					if (notificationAllowed) {
						if (canWriteSettings()) {
							loadPlaylist(2, itemId);
							return true;
						}
						requestWriteSettingsPermission(2, itemId);
						return true;
					}
					break;
				case 3:
					if (alarmAllowed) {
						if (canWriteSettings()) {
							loadPlaylist(3, itemId);
							return true;
						}
						requestWriteSettingsPermission(3, itemId);
						return true;
					}
					break;
				case 4:
					if (shareAllowed) {
						if (playlist != null) {
							AudioItem track = playlist.getItem(itemId);
							if (track != null) {
								String text = getNowPlayingText(track);
								// An empty text falls back to the app name inside the listening_to
								// format.
								String shareText = text.length() == 0
										? getString(R.string.listening_to, AppInfo.getAppName(this, stationId)) : text;
								intent = new Intent("android.intent.action.SEND");
								intent.setType("text/plain");
								intent.putExtra("android.intent.extra.TEXT", shareText);
							} else {
								Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
							}
						} else {
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}
						if (intent != null) {
							startActivity(intent);
							return true;
						}
					}
					break;
				default:
				{
					switch (groupId) {
						case 11:
							if (playlist != null) {
								AudioItem track = playlist.getItem(itemId);
								// Only downloadable, non-live tracks are cached. A PendingIntent
								// that plays the track after download carries the index, player
								// type, playlist id, manager prefix, title and a nested load
								// intent so the service can reload the playlist file. Each
								// PendingIntent gets its own code from RequestCodes.next(),
								// keeping it separate from earlier ones.
								if (track != null && track.isDownloadable() && !track.type.isLiveStream()) {
									int requestCode = RequestCodes.next();
									Playlist currentPlaylist = playlist;
									String title = track.title;
									Intent playIntent = new Intent("net.mivorio.dev260045.app790948.audio.action.PLAY",
											null, this, AudioService.class);
									playIntent.putExtra("net.mivorio.dev260045.app790948.extra.TRACK_INDEX", itemId);
									playIntent.putExtra("net.mivorio.dev260045.app790948.extra.PLAYER_TYPE", 3);
									if (currentPlaylist != null) {
										playIntent.putExtra("net.mivorio.dev260045.app790948.extra.PLAYLIST_ID",
												currentPlaylist.id);
									}
									playIntent.putExtra("net.mivorio.dev260045.app790948.extra.PLAYLIST_MANAGER_PREFIX",
											Radio231425_PlaylistManager.getActionPrefix());
									if (title != null && !title.isEmpty()) {
										playIntent.putExtra("net.mivorio.dev260045.app790948.extra.TITLE", title);
									}
									Intent loadIntent = Radio231425_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
									playIntent.putExtra("net.mivorio.dev260045.app790948.extra.PLAYLIST_LOAD_INTENT",
											PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
									PendingIntent service = PendingIntent.getService(this, requestCode, playIntent, 0);
									if (service != null) {
										// A connected cache service queues the download directly;
										// otherwise the cache service is started with a DOWNLOAD
										// intent carrying the same autoplay intent.
										if (cacheService != null) {
											cacheService.queueDownload(track.uri, false, true, service);
											break;
										}
										Intent downloadIntent = new Intent("net.mivorio.dev260045.app790948.AudioCache.action.DOWNLOAD",
												null, getApplicationContext(), AudioCacheService.class);
										downloadIntent.putExtra("net.mivorio.dev260045.app790948.extra.FROM_URI", track.uri);
										downloadIntent.putExtra("net.mivorio.dev260045.app790948.extra.AUTOPLAY", true);
										downloadIntent.putExtra("net.mivorio.dev260045.app790948.extra.AUTOPLAY_INTENT", service);
										startService(downloadIntent);
										break;
									}
									Toast.makeText(this, R.string.error_unable_to_start_audio_service,
											Toast.LENGTH_LONG).show();
									return true;
								}
							}
							break outer;
						case 12:
							// Plain download without autoplay, made directly or by intent.
							if (playlist != null) {
								AudioItem track = playlist.getItem(itemId);
								if (track != null && track.isDownloadable() && !track.type.isLiveStream()) {
									if (cacheService != null) {
										cacheService.download(track.uri);
										return true;
									}
									Intent downloadIntent = new Intent("net.mivorio.dev260045.app790948.AudioCache.action.DOWNLOAD",
											null, getApplicationContext(), AudioCacheService.class);
									downloadIntent.putExtra("net.mivorio.dev260045.app790948.extra.FROM_URI", track.uri);
									downloadIntent.putExtra("net.mivorio.dev260045.app790948.extra.AUTOPLAY", false);
									startService(downloadIntent);
									return true;
								}
							}
							break outer;
						case 13:
							// Cancelling needs the connected cache service; without it nothing
							// happens.
							if (playlist != null && cacheService != null) {
								AudioItem track = playlist.getItem(itemId);
								if (track != null) {
									cacheService.cancelDownload(track.uri);
									return true;
								}
							}
							break outer;
						case 14:
						case 15:
							playTrack(itemId);
							break;
						case 16:
							// Pause and stop (16, 17) apply only when the row is the current track
							// of the playlist the service is playing.
							if (audioService != null && playlist != null
									&& playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
								audioService.playerType = 3;
								audioService.setAutoPlay(false);
								startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
								return true;
							}
							break outer;
						case 17:
							if (audioService != null && playlist != null
									&& playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
								audioService.playerType = 3;
								audioService.setAutoPlay(false);
								startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
								return true;
							}
							break outer;
						case 18:
							// Restart from zero: for the current track the service position is
							// also reset; the cached progress is set to 0 when the cache service
							// is connected. The list is redrawn only when something changed.
							if (audioService != null && playlist != null) {
								if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
									audioService.playerType = 3;
									audioService.setAutoPlay(false);
									audioService.resetPosition();
									if (cacheService != null) {
										cacheService.updateProgress(playlist.getUri(itemId), 0);
									}
									cacheChanged = true;
								} else if (cacheService != null) {
									cacheService.updateProgress(playlist.getUri(itemId), 0);
									cacheChanged = true;
								}
								if (cacheChanged) {
									RecyclerView.Adapter adapter = recyclerView.getAdapter();
									if (adapter != null) {
										adapter.notifyDataSetChanged();
										return true;
									}
								}
							}
							break outer;
						// Deletes the cached copy, directly or through a DELETE intent.
						case 19:
							if (playlist != null) {
								AudioItem track = playlist.getItem(itemId);
								if (track != null) {
									if (cacheService != null) {
										cacheService.deleteItem(track.uri);
										return true;
									}
									Intent deleteIntent = new Intent("net.mivorio.dev260045.app790948.AudioCache.action.DELETE",
											null, getApplicationContext(), AudioCacheService.class);
									deleteIntent.putExtra("net.mivorio.dev260045.app790948.extra.FROM_URI", track.uri);
									startService(deleteIntent);
									return true;
								}
							}
							break outer;
						default:
							return super.onContextItemSelected(item);
					}
					getAnalyticsEventName();
					getActivityTitleForAnalytics();
					return true;
				}
			}
		} else if (playlist != null) {
			// Group 6 stores the track and shows dialog 3; onPrepareDialog starts the fetch.
			AudioItem track = playlist.getItem(itemId);
			if (track != null) {
				track.type.isLiveStream();
				pendingTrackInfoItem = track;
				showDialog(3);
			}
		}
		return true;
	}

	/**
	 * Inflates the control strip into its ViewStub, wires the buttons and list, restores saved
	 * dialog and status state, then obtains a playlist: through the manager when the resource
	 * arrays describe an expandable playlist, otherwise built directly from them. A manager job
	 * already running is left to finish and report by broadcast.
	 */
	@Override
	public void onCreate(Bundle bundle)
	{
		super.onCreate(bundle);
		broadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Radio231425_activity_title);
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.radio_controls);
			// -1 is View.NO_ID, so the inflated layout keeps its own id.
			stub.setInflatedId(-1);
			if (stub.inflate() == null) {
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
		// The layout must contain the recycler; it is used without a null check here and in later
		// adapter calls.
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		if (stationId == -1) {
			stationId = AppInfo.getAppNameResId(this);
		}
		boolean hasTrackInfo;
		// A pending fetch counts as showing info, which changes the load age chosen below.
		if (bundle != null) {
			hasTrackInfo = bundle.getBoolean("ShowingTrackInfo");
			showingTrackInfo = hasTrackInfo;
			lastBadHtml = bundle.getString("LastBad7Html");
			pendingTrackInfoItem = (AudioItem) bundle.getParcelable("GettingTrackInfo");
			if (pendingTrackInfoItem != null) {
				hasTrackInfo = true;
			}
			trackInfoTitle = bundle.getString("TrackInfoTitle");
			trackInfoAlbum = bundle.getString("TrackInfoAlbum");
			trackInfoArtist = bundle.getString("TrackInfoArtist");
			trackInfoYear = bundle.getString("TrackInfoYear");
			trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
			trackInfoDescription = bundle.getString("TrackInfoDescription");
			trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
			statusText = bundle.getString("StatusText");
			if (statusText != null) {
				setStatusText(statusText);
			}
			progressPending = bundle.getBoolean("StartProgressWhenActionReady");
			refreshNeeded = bundle.getBoolean("NeedRefreshAction");
			playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
		} else {
			hasTrackInfo = false;
		}
		Intent intent = getIntent();
		// The launch extra is read only on a fresh start, so recreation does not autoplay again.
		if (intent != null && bundle == null) {
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		autoPlayPending = false;
		if (!Radio231425_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Radio231425_track_types,
					R.array.Radio231425_track_files);
			if (playlistExpandable) {
				refreshNeeded = true;
				// The maximum age is one day normally and 0 while a track info dialog is showing
				// or being fetched.
				requestPlaylistLoad(!showingTrackInfo && !hasTrackInfo ? MILLISECS_PER_DAY : 0L);
			} else {
				Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
				builder.path = "Radio231425/radio_playlist_790948_260045_231425";
				Playlist.PlaylistExpander resourceBuilder = builder.addTracks(this, R.array.Radio231425_track_files,
						R.array.Radio231425_track_titles,
						R.array.Radio231425_track_descriptions,
						R.array.Radio231425_track_types);
				resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
				resourceBuilder.shuffleMode = getShuffleMode();
				resourceBuilder.repeatMode = Playlist.RepeatMode.OFF;
				resourceBuilder.id = getClass().getName();
				playlist = resourceBuilder.build();
				refreshPlaylistView();
			}
		} else {
			// While the manager is busy, the expandable state is recomputed only on a fresh start,
			// since a restored bundle already carries it.
			if (bundle == null) {
				refreshNeeded = playlistExpandable = Playlist.isExpandable(this, R.array.Radio231425_track_types,
						R.array.Radio231425_track_files);
			}
			if (Radio231425_PlaylistManager.isExpanding(this)) {
				showRefreshAnimation();
			}
		}
		setVolumeControlStream(3);
		AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
		Display defaultDisplay = ((WindowManager) getSystemService("window")).getDefaultDisplay();
		if (defaultDisplay != null) {
			displayRotation = defaultDisplay.getRotation();
		}
		// -1 makes applyControlColors take the toolbar theme's text color.
		applyControlColors(-1);
	}

	/**
	 * Dialog 2 is the track info view, inflated on creation and filled in onPrepareDialog;
	 * dismissing it by button or cancel clears showingTrackInfo. Dialog 3 is an indeterminate
	 * progress dialog whose cancel also cancels the running fetch.
	 */
	@Override
	protected Dialog onCreateDialog(int id)
	{
		switch (id) {
			case 2:
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				return new AlertDialog.Builder(this)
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
			case 3:
			{
				ProgressDialog dialog = new ProgressDialog(this);
				dialog.setMessage(getString(R.string.getting_track_info));
				dialog.setIndeterminate(true);
				dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface di) {
						// With no task running, cancelling leaves the pending item set and the
						// dialog registered.
						if (metadataTask != null) {
							metadataTask.cancel(true);
							metadataTask = null;
							pendingTrackInfoItem = null;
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
	 * Share is shown as an action with flag 2, SHOW_AS_ACTION_ALWAYS, unless shareMenuVisible is
	 * false. The refresh item is kept only when refreshNeeded, and a refresh requested earlier
	 * starts now.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.radio_list_options_menu, menu);
		if (shareMenuVisible) {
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
		if (refreshNeeded) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (progressPending) {
				showRefreshAnimation();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(menuInflater, menu, false);
	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	/**
	 * Any metadata fetch is cancelled and the service and pending item references dropped before
	 * the activity goes.
	 */
	@Override
	protected void onDestroy()
	{
		if (metadataTask != null) {
			metadataTask.cancel(true);
			metadataTask = null;
		}
		pendingTrackInfoItem = null;
		audioService = null;
		super.onDestroy();
	}

	/**
	 * Returns true for handled items; the shuffle items leave handled false so the superclass also
	 * sees them, and the repeat items fall through to it when there is no playlist.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean handled;
		switch (item.getItemId()) {
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
			case R.id.refresh:
				saveListPosition();
				expandPlaylist();
				getAnalyticsEventName();
				getActivityTitleForAnalytics();
				handled = true;
				break;
			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
					break;
				}
				handled = false;
				break;
			case R.id.repeat_mode_off:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
					break;
				}
				handled = false;
				break;
			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
					break;
				}
				handled = false;
				break;
			// Prefers the service's now-playing text plus the current item's uri when shareable;
			// without a current service track the playlist's current item is described, and an
			// empty result falls back to the app name.
			case R.id.share:
			{
				String text = "";
				if (audioService != null && audioService.hasCurrentTrack()) {
					String title = audioService.getNowPlayingText();
					// The no_track placeholder is never shared as a title.
					if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
						text = getString(R.string.listening_to, title);
					}
					AudioItem current = audioService.getCurrentItem();
					if (current != null && current.hasShareableUri()) {
						if (text.length() > 0) {
							text = text + " ";
						}
						text = text + current.uri;
					}
				} else if (playlist != null && playlist.getCurrentIndex() != -1) {
					text = getNowPlayingText(playlist.getCurrentItem());
				}
				String shareText = text.length() == 0
						? getString(R.string.listening_to, AppInfo.getAppName(this, stationId)) : text;
				Intent intent = new Intent("android.intent.action.SEND");
				intent.setType("text/plain");
				intent.putExtra("android.intent.extra.TEXT", shareText);
				startActivity(intent);
				handled = true;
				break;
			}
			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				handled = false;
				break;
			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				handled = false;
				break;
			case R.id.stop:
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
				handled = true;
				break;
			default:
				handled = false;
				break;
		}
		if (!handled) {
			return super.onOptionsItemSelected(item);
		}
		return true;
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		// Saving here stores the list position each time the screen leaves the foreground.
		saveListPosition();
		retainingInstance = false;
	}

	/**
	 * For dialog 2, each optional section (artist, album, year, stream status, description) is
	 * shown with its heading and line only when its text is non-empty, and an empty title shows
	 * the track_has_no_title string. For dialog 3, the fetch suited to the pending item is
	 * started.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);
		if (id == 2) {
			if (showingTrackInfo && trackInfoView != null) {
				TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (titleText != null) {
					titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle
							: getString(R.string.track_has_no_title));
				}
				View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				View artistLine = trackInfoView.findViewById(R.id.artist_line);
				TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.VISIBLE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.VISIBLE);
					}
					if (artistText != null) {
						artistText.setText(trackInfoArtist);
						artistText.setVisibility(View.VISIBLE);
					}
				} else {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.GONE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.GONE);
					}
					if (artistText != null) {
						artistText.setVisibility(View.GONE);
					}
				}
				View albumHeading = trackInfoView.findViewById(R.id.album_heading);
				View albumLine = trackInfoView.findViewById(R.id.album_line);
				TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.VISIBLE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.VISIBLE);
					}
					if (albumText != null) {
						albumText.setText(trackInfoAlbum);
						albumText.setVisibility(View.VISIBLE);
					}
				} else {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.GONE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.GONE);
					}
					if (albumText != null) {
						albumText.setVisibility(View.GONE);
					}
				}
				View yearHeading = trackInfoView.findViewById(R.id.year_heading);
				View yearLine = trackInfoView.findViewById(R.id.year_line);
				TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.VISIBLE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.VISIBLE);
					}
					if (yearText != null) {
						yearText.setText(trackInfoYear);
						yearText.setVisibility(View.VISIBLE);
					}
				} else {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.GONE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.GONE);
					}
					if (yearText != null) {
						yearText.setVisibility(View.GONE);
					}
				}
				View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.VISIBLE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.VISIBLE);
					}
					if (shoutcastText != null) {
						shoutcastText.setText(trackInfoShoutcast);
						shoutcastText.setVisibility(View.VISIBLE);
					}
				} else {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.GONE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.GONE);
					}
					if (shoutcastText != null) {
						shoutcastText.setVisibility(View.GONE);
					}
				}
				View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
				View descriptionLine = trackInfoView.findViewById(R.id.description_line);
				TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.VISIBLE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.VISIBLE);
					}
					if (descriptionText != null) {
						descriptionText.setText(trackInfoDescription);
						descriptionText.setVisibility(View.VISIBLE);
						final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							// Restore the scroll position saved with the instance state.
							scrollView.post(new Runnable() {
								@Override
								public void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
						return;
					}
				} else {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.GONE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.GONE);
					}
					if (descriptionText != null) {
						descriptionText.setVisibility(View.GONE);
					}
				}
				return;
			}
		} else if (id == 3) {
			// Live streams fetch status metadata unless the uri is the remembered bad one, which
			// shows empty info at once. Assets are read through an asset file descriptor, other
			// items by uri; each task reports through a callback bound to this activity and the
			// item.
			final AudioItem item = pendingTrackInfoItem;
			if (item != null) {
				if (item.type.isLiveStream()) {
					if (isNewHtml(item.uri)) {
						pendingTrackInfoItem = item;
						MetadataFetchTask task = new MetadataFetchTask(new Radio231425ResultListener(this, item));
						metadataTask = task;
						task.execute(new String[]{item.uri});
						return;
					}
					showTrackInfo(item, TrackInfo2.empty());
					return;
				}
				pendingTrackInfoItem = item;
				TrackInfoCallback listener = new Radio231425TrackInfoCallback(this, item);
				if (item.isAsset()) {
					AssetInfoTask task = new AssetInfoTask(listener);
					metadataTask = task;
					try {
						String uri = item.uri;
						String folder = playlist != null ? playlist.folder : null;
						// A non-empty playlist folder prefixes the asset path. Example: folder
						// audio and uri a.mp3 give audio/a.mp3.
						String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
						task.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
						return;
					} catch (IOException e) {
						e.printStackTrace();
						metadataTask = null;
						pendingTrackInfoItem = null;
						if (handler != null) {
							handler.post(new Radio231425FallbackRunnable(this, item));
						}
						return;
					}
				}
				StreamInfoTask task = new StreamInfoTask(listener);
				metadataTask = task;
				task.execute(new String[]{item.uri});
				return;
			}
			// With nothing to fetch, the progress dialog is removed on a later handler turn
			// instead of during its own preparation.
			if (handler != null) {
				handler.post(new Runnable() {
					@Override
					public void run() {
						removeDialog(3);
					}
				});
			}
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * The request code is the sound kind stored by loadPlaylist; result 0 is PERMISSION_GRANTED,
	 * and kinds 1, 2, 3 map to ringtone types 1, 2 and 4. The pending state is cleared whatever
	 * the outcome.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		switch (requestCode) {
			case 1:
				if (grantResults.length > 0 && grantResults[0] == 0) {
					setRingtone(pendingPermissionTrack, 1);
				}
				break;
			case 2:
				if (grantResults.length > 0 && grantResults[0] == 0) {
					setRingtone(pendingPermissionTrack, 2);
				}
				break;
			case 3:
				if (grantResults.length > 0 && grantResults[0] == 0) {
					setRingtone(pendingPermissionTrack, 4);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		pendingPermissionRequest = -1;
		pendingPermissionTrack = -1;
	}

	/**
	 * On return to the screen, an expandable playlist follows the manager's last status: EXPANDED
	 * triggers another expand, SAVED a load with the one-day age.
	 */
	@Override
	protected void onRestart()
	{
		super.onRestart();
		if (playlistExpandable) {
			AdHelper.refresh();
			PlaylistStatus status = Radio231425_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
				return;
			}
			if (status == PlaylistStatus.SAVED) {
				requestPlaylistLoad(MILLISECS_PER_DAY);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle bundle)
	{
		super.onRestoreInstanceState(bundle);
	}

	@Override
	protected void onResume()
	{
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		// Set when the activity is kept across a configuration change; onPause resets it.
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Keys must match those read in onCreate. The dialog's scroll offset is read and written only
	 * while it is showing, so otherwise onCreate falls back to 0.
	 */
	@Override
	public void onSaveInstanceState(Bundle bundle)
	{
		super.onSaveInstanceState(bundle);
		if (pendingTrackInfoItem != null) {
			bundle.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
		}
		bundle.putString("LastBad7Html", lastBadHtml);
		bundle.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				bundle.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		bundle.putString("TrackInfoTitle", trackInfoTitle);
		bundle.putString("TrackInfoAlbum", trackInfoAlbum);
		bundle.putString("TrackInfoArtist", trackInfoArtist);
		bundle.putString("TrackInfoYear", trackInfoYear);
		bundle.putString("TrackInfoShoutcast", trackInfoShoutcast);
		bundle.putString("TrackInfoDescription", trackInfoDescription);
		bundle.putBoolean("StartProgressWhenActionReady", progressPending);
		bundle.putBoolean("NeedRefreshAction", refreshNeeded);
		bundle.putBoolean("PlaylistIsExpandable", playlistExpandable);
		bundle.putString("StatusText", statusText);
	}

	/**
	 * Reads the player type preference, binds to the audio service with a START intent unless a
	 * bind is done or in flight, and registers the three local receivers once each; onStop undoes
	 * each of these.
	 */
	@Override
	protected void onStart()
	{
		super.onStart();
		podcastMode = PodcastPreferences.getPlayerType(this);
		if (!serviceBound && !serviceBinding) {
			serviceBinding = true;
			Intent intent = new Intent("net.mivorio.dev260045.app790948.audio.action.START", null, this,
					AudioService.class);
			intent.putExtra("net.mivorio.dev260045.app790948.extra.PLAYER_TYPE", 3);
			bindService(intent, serviceConnection, 1);
		}
		if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("net.mivorio.dev260045.app790948.broadcast.STATE_CHANGED");
			filter.addAction("net.mivorio.dev260045.app790948.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("net.mivorio.dev260045.app790948.broadcast.POSITION_CHANGED");
			filter.addAction("net.mivorio.dev260045.app790948.broadcast.TRACK_CHANGED");
			filter.addAction("net.mivorio.dev260045.app790948.broadcast.ERROR");
			filter.addCategory("android.intent.category.DEFAULT");
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				broadcastManager.registerReceiver(audioServiceReceiver, filter);
			}
		}
		if (setRingtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("net.mivorio.dev260045.app790948.SetRingtoneService.RINGTONE_SET");
			filter.addAction("net.mivorio.dev260045.app790948.SetRingtoneService.ERROR");
			filter.addCategory("android.intent.category.DEFAULT");
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				broadcastManager.registerReceiver(setRingtoneReceiver, filter);
			}
		}
		if (playlistManagerReceiver == null) {
			IntentFilter filter = new IntentFilter("net.mivorio.dev260045.app790948.Radio231425.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("net.mivorio.dev260045.app790948.Radio231425.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("net.mivorio.dev260045.app790948.Radio231425.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("net.mivorio.dev260045.app790948.Radio231425.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("net.mivorio.dev260045.app790948.Radio231425.PlaylistManager.broadcast.ERROR");
			filter.addCategory("android.intent.category.DEFAULT");
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				broadcastManager.registerReceiver(playlistManagerReceiver, filter);
			}
		}
		// Controls are refreshed at once in case the service is already connected.
		updatePlayerControls();
	}

	/**
	 * Saves an expandable playlist unless the manager is already saving or expanding, then undoes
	 * onStart and drops the title view and seek bar so they are looked up again.
	 */
	@Override
	protected void onStop()
	{
		super.onStop();
		if (playlistExpandable && !Radio231425_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}
		if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}
		if (serviceBound) {
			unbindService(serviceConnection);
			serviceBound = false;
			serviceBinding = false;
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
		if (currentTimeView != null) {
			currentTimeView.removeCallbacks(progressRunnable);
		}
		stopBlinking();
		trackTitleView = null;
		seekBar = null;
		hideRefreshAnimation();
	}

	/**
	 * A -1 background keeps the current strip color; the foreground always goes to
	 * applyControlColors, where -1 means the theme color.
	 */
	@Override
	protected void onToolbarSwatchReady(int backgroundColor, int foregroundColor)
	{
		if (backgroundColor != -1) {
			toolbarColor = backgroundColor;
			LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
			if (layout != null) {
				layout.setBackgroundColor(toolbarColor);
			}
		}
		applyControlColors(foregroundColor);
	}

	@Override
	protected void onUserLeaveHint() {}

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}

	/**
	 * Listens for the ringtone service's result actions; neither result changes the screen.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if (!"net.mivorio.dev260045.app790948.SetRingtoneService.RINGTONE_SET".equals(action)) {
				"net.mivorio.dev260045.app790948.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

	/**
	 * Applies manager results. For loaded and expanded playlists, whether the service should
	 * follow is decided before the field is replaced, since the check compares with the old
	 * playlist; the shuffle mode is likewise read from the old playlist and applied to the new one
	 * with repeat OFF.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			boolean updateService = false;
			if ("net.mivorio.dev260045.app790948.Radio231425.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				if (audioService != null
						&& (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist))) {
					updateService = true;
				}
				Playlist.RepeatMode repeatMode = getDefaultRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				// The playlist is taken from the manager's static slot, not from the broadcast
				// intent.
				Playlist loaded = Radio231425_PlaylistManager.getLoadedPlaylist();
				if (loaded != null) {
					playlist = loaded;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshPlaylistView();
					// A loaded playlist is written back to the file right away.
					savePlaylist();
					if (updateService) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
					isSeekBarEnabled();
					hasTimeDisplay();
					updatePlayerControls();
					if (audioService != null && isPlaylistActive()
							&& audioService.getState() == AudioService.PlaybackState.Paused) {
						startBlinking();
					}
					isCacheEnabled();
				}
				return;
			}
			if ("net.mivorio.dev260045.app790948.Radio231425.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// With no usable saved file, the playlist is expanded from resources instead.
				expandPlaylist();
				return;
			}
			if ("net.mivorio.dev260045.app790948.Radio231425.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				if (audioService != null
						&& (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist))) {
					updateService = true;
				}
				Playlist.RepeatMode repeatMode = getDefaultRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist expanded = Radio231425_PlaylistManager.getLoadedPlaylist();
				if (expanded != null) {
					playlist = expanded;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshPlaylistView();
					if (updateService) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
					isCacheEnabled();
				}
				// The refresh animation stops even when no playlist was handed over.
				hideRefreshAnimation();
				return;
			}
			// Only ERROR carries a status; PlaylistStatus.valueOf throws on a name that is not a
			// constant. An expanding error stops the refresh animation.
			if (!"net.mivorio.dev260045.app790948.Radio231425.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
					&& "net.mivorio.dev260045.app790948.Radio231425.PlaylistManager.broadcast.ERROR".equals(action)) {
				String status = intent.getStringExtra("net.mivorio.dev260045.app790948.PlaylistManager.extra.STATUS");
				if (status != null) {
					switch (PlaylistStatus.valueOf(status)) {
						case ERROR_SAVING:
						case ERROR_LOADING:
							break;
						case ERROR_EXPANDING:
							hideRefreshAnimation();
							return;
						default:
							return;
					}
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			isCacheEnabled();
		}
	}

	/**
	 * Mirrors service broadcasts into the controls, but only while the service plays this screen's
	 * playlist.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if (!isPlaylistActive()) {
				return;
			}
			if ("net.mivorio.dev260045.app790948.broadcast.STATE_CHANGED".equals(action)) {
				String state = intent.getStringExtra("net.mivorio.dev260045.app790948.extra.STATE");
				intent.getIntExtra("net.mivorio.dev260045.app790948.extra.PLAYER_TYPE", 0);
				// The STATE extra must be a PlaybackState name, as valueOf throws otherwise.
				// Preparing shows the title and pause button with time at zero; Stopped resets
				// progress and clears the status unless it shows no_track; Playing refreshes the
				// controls, restarting the progress loop; Paused shows play and starts blinking.
				switch (AudioService.PlaybackState.valueOf(state)) {
					case Preparing:
						if (audioService != null) {
							setStatusText(audioService.getNowPlayingText());
						}
						updatePlayPauseButtons(true);
						stopBlinking();
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						break;
					case Stopped:
						resetProgress();
						updatePlayPauseButtons(false);
						stopBlinking();
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							setStatusText("");
						}
						break;
					case Playing:
						isSeekBarEnabled();
						hasTimeDisplay();
						updatePlayerControls();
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
				// The list is redrawn after every state change so its rows can reflect it.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
				return;
			}
			// A seek broadcast sets the seek bar when present, and the time text either way.
			if ("net.mivorio.dev260045.app790948.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					int position = intent.getIntExtra("net.mivorio.dev260045.app790948.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTimeText(formatTime(position));
					return;
				}
				hasTimeDisplay();
				int position = intent.getIntExtra("net.mivorio.dev260045.app790948.extra.SEEK_POSITION", 0);
				setCurrentTimeText(formatTime(position));
				return;
			}
			if ("net.mivorio.dev260045.app790948.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				hasNowPlayingDisplay();
				String text = intent.getStringExtra("net.mivorio.dev260045.app790948.extra.NOW_PLAYING_TEXT");
				// An empty text becomes no_track; a non-empty one is blanked while the service is
				// stopped and the status is not already no_track.
				if (text != null && text.length() != 0) {
					if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
							&& statusText != null && !statusText.equals(getString(R.string.no_track))) {
						text = "";
					}
				} else {
					text = getString(R.string.no_track);
				}
				setStatusText(text);
				return;
			}
			// Error broadcasts put their message in the title line.
			if (!"net.mivorio.dev260045.app790948.broadcast.TRACK_CHANGED".equals(action)
					&& "net.mivorio.dev260045.app790948.broadcast.ERROR".equals(action)) {
				String message = intent.getStringExtra("net.mivorio.dev260045.app790948.extra.ERROR_MESSAGE");
				if (message != null) {
					setStatusText(message);
				}
			}
		}
	}

	/**
	 * Reconciles the cache service's records with the files on storage in the background and, when
	 * the audio service is known, with what is playing. It returns whether any record changed, and
	 * onPostExecute redraws the list only then and only if not cancelled. Both loops check
	 * isCancelled before each item.
	 */
	final class CacheSyncTask extends AsyncTask
	{
		@Override
		protected final Object doInBackground(Object[] params)
		{
			boolean changed = false;
			if (playlist != null && cacheService != null) {
				boolean storageAvailable = NetworkUtils.isStorageAvailable();
				boolean canDownload = NetworkUtils.isDownloadAllowed();
				if (audioService != null) {
					boolean isActive = playlist.isSamePlaylist(audioService.getPlaylist());
					AudioItem currentItem = isActive ? audioService.getCurrentItem() : AudioItem.empty();
					int count = playlist.size();
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem item = playlist.getItem(i);
						if (item != null) {
							String uri = item.uri;
							boolean isCurrent = item.isSameAs(currentItem);
							// A saved record whose file is gone, or whose storage is unavailable,
							// is unmarked; a DOWNLOADED record becomes saved if its file exists
							// and falls back to NONE if not.
							if (cacheService.hasItem(uri)) {
								CacheItem cacheItem = cacheService.getItem(uri);
								if (cacheItem.saved) {
									if (!(storageAvailable && isCachedFilePresent(uri))) {
										cacheService.setItemSaved(uri, false);
										changed = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									if (storageAvailable && isCachedFilePresent(uri)) {
										cacheService.setItemSaved(uri, true);
									} else {
										cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
									}
									changed = true;
								}
								CacheItem.CacheState state = cacheItem.state;
								// When downloads are allowed, queued downloadable non-live items
								// start; a record still PLAYING or STREAMING for a track that is
								// not current in the active playlist is set to STOPPED.
								if (canDownload && state == CacheItem.CacheState.QUEUED) {
									if (item.isDownloadable() && !item.type.isLiveStream()) {
										cacheService.download(item.uri);
									}
								} else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
										&& (!isActive || !isCurrent)) {
									cacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}
							// The current track's record follows the service: STREAMING or PLAYING
							// while playing, PAUSED while paused, and unchanged when neither.
							if (isActive && isCurrent) {
								CacheItem.CacheState newState;
								if (audioService.isPlaying()) {
									if (audioService.isStreaming()) {
										newState = CacheItem.CacheState.STREAMING;
									} else {
										newState = CacheItem.CacheState.PLAYING;
									}
								} else {
									if (!audioService.isPaused()) {
										continue;
									}
									newState = CacheItem.CacheState.PAUSED;
								}
								cacheService.setItemStatus(uri, newState);
								changed = true;
							}
						}
					}
				} else {
					// Without the audio service only the saved and downloaded checks run.
					int count = playlist.size();
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem item = playlist.getItem(i);
						if (item != null) {
							String uri = item.uri;
							if (cacheService.hasItem(uri)) {
								CacheItem cacheItem = cacheService.getItem(uri);
								if (cacheItem.saved) {
									if (storageAvailable && isCachedFilePresent(uri)) {
										continue;
									}
									cacheService.setItemSaved(uri, false);
								} else {
									if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
										continue;
									}
									if (storageAvailable && isCachedFilePresent(uri)) {
										cacheService.setItemSaved(uri, true);
									} else {
										cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
									}
								}
								changed = true;
							}
						}
					}
				}
			} else if (playlist != null) {
				AudioCacheService service = cacheService;
			}
			return new Boolean(changed);
		}

		@Override
		protected final void onCancelled() {}

		@Override
		protected final void onPostExecute(Object result)
		{
			Boolean changed = (Boolean) result;
			if (!isCancelled() && changed && recyclerView != null) {
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}
}

/*
 * Runs a playlist screen for one radio/audio collection. It builds or loads the playlist, shows it
 * in a RecyclerView and sends user actions to a bound AudioService as start intents. Loading and
 * expansion happen in Radio231566_PlaylistManager, which reports back through local broadcasts to
 * PlaylistManagerReceiver. Playback changes arrive the same way through AudioServiceReceiver. The
 * activity keeps its own playlist field and hands it to the service on connect, after a load or
 * expansion and before each play, so the two usually end up sharing one Playlist object. onStart
 * binds the service and registers the receivers, and onStop saves, unbinds and unregisters them,
 * so that wiring lives only between those two calls. Track details are fetched asynchronously and
 * shown through managed dialogs 2 (info) and 3 (progress), and their text fields survive
 * recreation through the saved instance state.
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
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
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

public class Radio231566 extends MivorioActivity
    implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

  private static boolean enabled = true;
  /**
   * Shared by every instance of this activity; isParentReachable asks it whether the "material"
   * theme makes the parent reachable.
   */
  private static MivorioActivity.ThemeChecker themeChecker = new MivorioActivity.ThemeChecker();
  /**
   * Set only by onToolbarSwatchReady when it receives a real colour (not -1), and applied to the
   * music_controls layout background there.
   */
  private int controlsBackgroundColor;
  /**
   * Last text passed to setTrackTitle. It is saved under "StatusText" and restored in onCreate.
   * The Stopped and NOW_PLAYING_TEXT_CHANGED handlers compare it with the no_track string to
   * decide whether to blank the title.
   */
  private String statusText;
  /**
   * Taken from the binder in onServiceConnected. onServiceDisconnected and onStop leave it set and
   * only onDestroy clears it, so a non-null value here does not by itself mean the service is
   * bound; serviceBound tracks that.
   */
  private AudioService audioService;
  private AudioServiceReceiver audioServiceReceiver;
  private boolean cacheBound;
  /**
   * Filled by cacheConnection. Wherever it is null, the context-menu handlers fall back to
   * starting AudioCacheService with an explicit intent instead of calling it directly.
   */
  private AudioCacheService cacheService;
  private SetRingtoneReceiver ringtoneReceiver;
  private PlaylistManagerReceiver playlistReceiver;
  private LocalBroadcastManager broadcastManager;
  /**
   * Background cache reconciliation task; onStop cancels it and drops the reference so a later
   * start begins fresh.
   */
  private CacheSyncTask loadTask;
  /**
   * Content view of dialog 2, inflated once in onCreateDialog and refilled from the trackInfo*
   * strings each time onPrepareDialog runs for id 2.
   */
  private View trackInfoView;
  /**
   * Scroll offset of the info dialog's ScrollView. showTrackInfo resets it to 0 for new data,
   * onSaveInstanceState captures it while the dialog is open, and onPrepareDialog scrolls back to
   * it.
   */
  int trackInfoScrollY;
  /**
   * These strings hold the text shown by the info dialog. populateTrackInfo fills them,
   * onPrepareDialog hides any section whose string is null or empty, and they round-trip through
   * the instance-state bundle.
   */
  String trackInfoTitle;
  String trackInfoAlbum;
  String trackInfoArtist;
  String trackInfoYear;
  String trackInfoShoutcast;
  String trackInfoDescription;
  /**
   * Item whose details are being fetched; non-null marks a fetch in progress. onCreate treats a
   * restored value as a pending request, and onPrepareDialog(3) reads it to start the fetch.
   */
  AudioItem trackInfoItem;
  /**
   * The running fetch. Cancelling the progress dialog or destroying the activity cancels it with
   * interruption allowed; showTrackInfo clears it when results arrive.
   */
  TrackInfoTask trackInfoTask;
  /**
   * Uri compared by differsFromLastHtml: a live stream whose uri equals this value skips the
   * metadata fetch and shows empty info. It is volatile, so a write from another thread is visible
   * on the UI thread; it persists across recreation under "LastBad7Html".
   */
  volatile String lastBadHtml;
  /**
   * True when the track resource arrays need expanding through the playlist manager. It decides
   * whether onCreate loads or builds directly, whether onRestart reloads, and whether onStop
   * saves.
   */
  private boolean playlistExpandable;
  /**
   * When set, track 0 is played once both the service and the playlist are ready.
   * onServiceConnected and refreshList consume it; onCreate clears it at start.
   */
  private boolean pendingPlay;
  /**
   * Set true just before a configuration-change retain and reset to false on every onPause.
   */
  private boolean retainingInstance;
  protected RecyclerView recyclerView;
  protected LinearLayoutManager layoutManager;
  /**
   * The refresh menu item, or null before the menu exists or when refresh was removed from it.
   * showRefreshProgress falls back to progressPending when this is null.
   */
  private MenuItem refreshItem;
  /**
   * Records a progress request made before the refresh item existed. onCreateOptionsMenu replays
   * it, and it is saved under "StartProgressWhenActionReady".
   */
  private boolean progressPending;
  /**
   * Whether the refresh action stays in the options menu; true only for expandable playlists and
   * persisted across recreation.
   */
  private boolean refreshNeeded;
  /**
   * True while dialog 2 is open. Its OK button and cancel both clear it, and onCreate uses the
   * restored value to force a zero max-age playlist load.
   */
  boolean showingTrackInfo;
  private Playlist playlist;
  /**
   * Cleared when the cache service disconnects.
   */
  private ServiceTask pendingLoader;
  /**
   * These views are looked up lazily with findViewById. onStop nulls trackTitleView and seekBar so
   * they are looked up again after the next start.
   */
  private SeekBar seekBar;
  private TextView timeCurrentView;
  private TextView trackTitleView;
  private ImageButton playButton;
  private ImageButton pauseButton;
  private ImageButton stopButton;
  /**
   * Stays -1 until onCreate fills it from AppInfo.getAppNameResId. The share paths pass it to
   * AppInfo.getAppName for the fallback share text.
   */
  int accentColorId = -1;
  // used to check permission request results
  private int permissionRequestCode = -1;
  /**
   * Playlist index of the item waiting on a permission; it is read back when the asynchronous
   * result arrives. Every outcome path resets it and permissionRequestCode to -1.
   */
  private int permissionRequestArg = -1;
  /**
   * Refreshed from PodcastPreferences on every onStart.
   */
  private PlayerType playerType = PlayerType.STREAM;
  /**
   * A single Toast reused by showToast, so a new message replaces the visible text instead of
   * queueing another toast.
   */
  private Toast toast = null;
  /**
   * Tint for the control icons and labels. applyToolbarColor overwrites it with the toolbar theme
   * colour or the swatch title colour.
   */
  private int textColor = 0xDFFFFFFF;
  /**
   * textColor passed through the toolbar theme's tint, recomputed on each applyToolbarColor call.
   */
  private int resolvedTextColor = 0xDFFFFFFF;
  /**
   * True between onServiceConnected and onServiceDisconnected or onStop. Only then does onStop
   * call unbindService.
   */
  private boolean serviceBound = false;
  /**
   * Set before each bindService and cleared in onStop; onStart checks it so a bind still in flight
   * is not requested twice.
   */
  private boolean serviceBinding = false;
  /**
   * These flags decide which entries onCreateItemContextMenu adds, and they gate the matching
   * handlers in onContextItemSelected.
   */
  private boolean canSetRingtone = false;
  private boolean canSetNotificationSound = false;
  private boolean canSetAlarmSound = false;
  private boolean canShareTrack = true;
  private boolean showShareAction = true;
  /**
   * Current phase of the paused-time blink; each blinker tick flips it.
   */
  private boolean timeBlinkState = false;
  /**
   * Created during construction on the main thread, so posted runnables run on the UI thread even
   * when the poster is a background callback.
   */
  private final Handler handler = new Handler();
  /**
   * Display rotation captured in onCreate; stays -1 if no default display is returned.
   */
  private int rotation = -1;
  /**
   * Track to start from the "AutoPlayTrack" launch extra, read only on a fresh launch.
   * onServiceConnected or refreshList uses it once, whichever first has both playlist and service,
   * and then resets it to -1.
   */
  private int autoPlayTrackIndex = -1;

  /**
   * Receives the AudioService binder. On connect it refreshes the controls and then reconciles
   * which Playlist object the activity and service share.
   */
  private ServiceConnection audioConnection = new ServiceConnection() {
    @Override
    public final void onServiceConnected(ComponentName name, IBinder binder) {
      // The binder must be this app's ServiceBinder; the service instance comes from its
      // serviceRef.
      audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
      serviceBound = true;
      showsElapsedTime();
      updateNowPlaying();
      // A service already paused on this playlist makes the elapsed time start blinking right
      // away.
      if (audioService != null && isPlayingThisPlaylist()
          && audioService.getState() == AudioService.PlaybackState.Paused) {
        startTimeBlink();
      }
      if (playlist != null && audioService != null) {
        Playlist servicePlaylist = audioService.getPlaylist();
        // If the service holds a non-empty playlist with the same identity, the activity adopts
        // the service's instance so both share one current index and state. If the service holds
        // nothing, the activity pushes its own. A non-empty but different service playlist is left
        // alone.
        if (servicePlaylist != null && servicePlaylist.size() != 0) {
          if (playlist.isSamePlaylist(servicePlaylist)) {
            playlist = servicePlaylist;
            audioService.playerType = 3;
            audioService.setAutoPlay(isAutoPlayEnabled());
            isAutoPlayEnabled();
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
              adapter.setPlaylist(servicePlaylist);
            }
          }
        } else {
          audioService.setPlaylist(playlist);
          audioService.playerType = 3;
          audioService.setAutoPlay(isAutoPlayEnabled());
        }
        isAutoPlayEnabled();
        if (autoPlayTrackIndex >= 0) {
          // && binds tighter than ||, so this plays when the service is stopped, or when it is
          // paused on a different playlist. Example: paused on this same playlist means no
          // restart.
          if (audioService.isStopped() || audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist())) {
            playTrack(autoPlayTrackIndex);
          }
          // The launch index is used only once; the early return also stops pendingPlay from
          // starting track 0 on top of it.
          autoPlayTrackIndex = -1;
          pendingPlay = false;
          return;
        }
        if (pendingPlay) {
          playTrack(0);
          pendingPlay = false;
        }
      }
    }

    @Override
    public final void onServiceDisconnected(ComponentName name) {
      serviceBound = false;
    }
  };

  /**
   * Binds to the cache service. It selects "audio_cache.dat" as the working file, then asks for
   * this screen's own cache file to be merged into it.
   */
  private ServiceConnection cacheConnection = new ServiceConnection() {
    @Override
    public final void onServiceConnected(ComponentName name, IBinder binder) {
      cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
      cacheBound = true;
      cacheService.switchFile("audio_cache.dat");
      cacheService.requestMerge("Radio231566_cache.dat");
      isAutoPlayEnabled();
    }

    @Override
    public final void onServiceDisconnected(ComponentName name) {
      cacheBound = false;
      pendingLoader = null;
      isAutoPlayEnabled();
    }
  };

  // toggles the elapsed time label while playback is paused
  private Blinker timeBlinker = new Blinker(new Runnable() {
    @Override
    public final void run() {
      if (timeCurrentView != null) {
        TextView view;
        int visibility;
        // Visibility 0 is View.VISIBLE and 4 is View.INVISIBLE, so the label keeps its layout
        // space while hidden and the controls do not jump each second.
        if (timeBlinkState) {
          view = timeCurrentView;
          visibility = 0;
        } else {
          view = timeCurrentView;
          visibility = 4;
        }
        view.setVisibility(visibility);
        timeBlinkState = !timeBlinkState;
      }
    }
  });

  /**
   * Refreshes the seek bar and elapsed time from the service. It reposts itself every 1000 ms only
   * while the service reports playing, so the chain ends by itself on pause or stop.
   */
  private Runnable progressUpdater = new Runnable() {
    @Override
    public final void run() {
      if (audioService != null) {
        if (seekBar != null) {
          int position = audioService.getPosition();
          // A position of -1 means the service has none, and the label shows "0:00" instead of a
          // formatted time.
          if (position != -1) {
            seekBar.setProgress(position);
            setCurrentTimeText(formatTime(position));
          } else {
            seekBar.setProgress(position);
            setCurrentTimeText("0:00");
          }
          if (audioService.isPlaying()) {
            seekBar.postDelayed(progressUpdater, 1000L);
          }
          return;
        }
        // With no seek bar inflated, only the time label updates, and the chain continues on that
        // view.
        showsElapsedTime();
        int position = audioService.getPosition();
        if (position != -1) {
          setCurrentTimeText(formatTime(position));
        } else {
          setCurrentTimeText("0:00");
        }
        if (audioService.isPlaying()) {
          timeCurrentView.postDelayed(progressUpdater, 1000L);
        }
      }
    }
  };

  /**
   * Builds share text from an item's tags. Example: title "Song", artist "A", year "1999" gives
   * "Song (A, 1999)"; album "B" alone gives "Song (B)". If hasShareableUri, a space and the uri
   * follow. With no title the uri is used alone. The result is always wrapped in the listening_to
   * string.
   */
  private String buildShareText(AudioItem item) {
    String text = "";
    if (item != null) {
      String title = item.title;
      if (title != null && title.length() > 0) {
        String artist = item.artist;
        String album = item.album;
        String year = item.year;
        boolean hasArtist = artist != null && artist.length() > 0;
        boolean hasAlbum = album != null && album.length() > 0;
        boolean hasYear = year != null && year.length() > 0;
        if (hasArtist || hasAlbum || hasYear) {
          String details = title + " (";
          if (hasArtist) {
            details = details + artist;
            if (hasAlbum) {
              details = details + ", " + album;
            }
            if (hasYear) {
              details = details + ", " + year;
            }
          } else if (!hasAlbum) {
            if (hasYear) {
              details = details + year;
            }
          } else {
            details = details + album;
            if (hasYear) {
              details = details + ", " + year;
            }
          }
          title = details + ")";
        }
        text = item.hasShareableUri() ? (title.length() > 0 ? title + " " : title) + item.uri : title;
      } else {
        String link = item.uri;
        if (link != null && link.length() > 0) {
          text = item.uri;
        }
      }
    }
    return getString(R.string.listening_to, text);
  }

  /**
   * Saves the request so an asynchronous result can finish it. Without storage permission it shows
   * a rationale dialog or requests directly, and onRequestPermissionsResult completes the work.
   * With permission it maps request code 1, 2 or 3 to sound type 1, 2 or 4 and applies it.
   */
  private void checkPermissionThenSet(int requestCode, int itemIndex) {
    permissionRequestCode = requestCode;
    permissionRequestArg = itemIndex;
    // A non-zero result means PackageManager.PERMISSION_GRANTED (0) was not returned.
    if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != 0) {
      if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
        showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
          @Override
          public final void onClick(DialogInterface dialog, int which) {
            switch (which) {
              // -2 is DialogInterface.BUTTON_NEGATIVE and -1 is BUTTON_POSITIVE. Only the positive
              // button goes on to the system request, using the stored code.
              case -2:
                permissionRequestCode = -1;
                permissionRequestArg = -1;
                return;
              case -1:
                ActivityCompat.requestPermissions(Radio231566.this,
                    new String[] {"android.permission.WRITE_EXTERNAL_STORAGE"}, permissionRequestCode);
                return;
              default:
                permissionRequestCode = -1;
                permissionRequestArg = -1;
                return;
            }
          }
        }, new DialogInterface.OnCancelListener() {
          @Override
          public final void onCancel(DialogInterface dialog) {
            permissionRequestCode = -1;
            permissionRequestArg = -1;
          }
        });
        return;
      }
      ActivityCompat.requestPermissions(this, new String[] {"android.permission.WRITE_EXTERNAL_STORAGE"}, requestCode);
      return;
    }
    switch (requestCode) {
      case 1:
        setAsRingtone(itemIndex, 1);
        break;
      case 2:
        setAsRingtone(itemIndex, 2);
        break;
      case 3:
        setAsRingtone(itemIndex, 4);
        break;
      default:
        break;
    }
    // Reached only when permission was already granted, so the pending request ends here.
    permissionRequestCode = -1;
    permissionRequestArg = -1;
  }

  /**
   * Asks the playlist manager service to load the saved JSON playlist and passes the maximum age
   * in milliseconds. The result comes back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED to
   * PlaylistManagerReceiver.
   */
  private void loadPlaylist(long maxAge) {
    Intent intent = new Intent("net.mivorio.dev260045.app790948.Radio231566.PlaylistManager.action.LOAD", null, this, Radio231566_PlaylistManager.class);
    intent.putExtra("net.mivorio.dev260045.app790948.PlaylistManager.extra.FILENAME", "Radio231566_playlist.json");
    intent.putExtra("net.mivorio.dev260045.app790948.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
    startService(intent);
  }

  /**
   * Both buttons share one click listener, which tells them apart by the which argument; the
   * cancel listener covers back-press and outside touches.
   */
  private void showConfirmDialog(String message, DialogInterface.OnClickListener onclicklistener, DialogInterface.OnCancelListener oncancellistener) {
    new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, onclicklistener).setNegativeButton(android.R.string.cancel, onclicklistener).setOnCancelListener(oncancellistener).create().show();
  }

  /**
   * Results may arrive from a background callback, so the dialog work is posted to the UI-thread
   * handler. removeDialog(3) closes the progress dialog before dialog 2 opens with fresh text
   * scrolled to the top.
   */
  void showTrackInfo(final AudioItem item, final TrackInfo2 info) {
    trackInfoTask = null;
    trackInfoItem = null;
    if (handler != null) {
      handler.post(new Runnable() {
        @Override
        public final void run() {
          removeDialog(3);
          populateTrackInfo(item, info);
          trackInfoScrollY = 0;
          showingTrackInfo = true;
          showDialog(2);
          differsFromLastHtml(item.uri);
        }
      });
    }
  }

  /**
   * Applies the mode to the activity's playlist and to the service's playlist (often the same
   * object). It then commits it synchronously under "PLAYLIST_MODE" in the shared file and shows
   * the message if it is non-empty.
   */
  private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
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
    SharedPreferences preferences = getPrefs();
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
   * Like setShuffleMode, but the service side goes through audioService.setRepeatMode and the
   * value is stored under "REPEAT_MODE".
   */
  private void setRepeatMode(Playlist.RepeatMode mode, String message) {
    if (audioService != null) {
      audioService.setRepeatMode(mode);
    }
    if (playlist != null) {
      playlist.repeatMode = mode;
    }
    SharedPreferences preferences = getPrefs();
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
   * Fills the dialog strings. Artist, album and year are always blanked, so onPrepareDialog hides
   * those sections for every item shown here.
   */
  private void populateTrackInfo(AudioItem item, TrackInfo2 info) {
    String shoutcast;
    // The info is compared by reference with TrackInfo2.empty(), and anything else counts as real
    // stream data.
    if (info != null && info != TrackInfo2.empty()) {
      String separator = System.getProperty("line.separator");
      // A non-empty song title goes under the item title after a blank line. Example: "Station",
      // blank line, "Artist - Song".
      trackInfoTitle = info.getSongTitle().length() > 0
          ? item.title + separator + separator + info.getSongTitle() : item.title;
      // Builds five lines: online or offline (a non-zero status means online), current and unique
      // listeners, peak, maximum, and bitrate.
      shoutcast = new StringBuilder()
          .append(getString(info.status != 0
              ? R.string.metadata_status_online
              : R.string.metadata_status_offline)).append(separator)
          .append(getString(R.string.metadata_current_listeners,
              Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners))).append(separator)
          .append(getString(R.string.metadata_peak_listeners,
              Integer.valueOf(info.peakListeners))).append(separator)
          .append(getString(R.string.metadata_max_listeners,
              Integer.valueOf(info.maxListeners))).append(separator)
          .append(getString(R.string.metadata_bitrate,
              Integer.valueOf(info.bitrate))).toString();
    } else {
      trackInfoTitle = item.title;
      shoutcast = "";
    }
    trackInfoShoutcast = shoutcast;
    trackInfoArtist = "";
    trackInfoAlbum = "";
    trackInfoYear = "";
    trackInfoDescription = item.description;
  }

  /**
   * Shows exactly one of play and pause. Pause is shown only when playback runs and the service
   * holds this playlist, so another screen's playback leaves play visible.
   */
  private void updatePlayButtons(boolean playing) {
    boolean showPause = playing && isPlayingThisPlaylist();
    if (playButton == null) {
      playButton = (ImageButton) findViewById(R.id.play);
    }
    if (playButton != null) {
      if (showPause) {
        playButton.setVisibility(View.GONE);
      } else {
        playButton.setVisibility(View.VISIBLE);
      }
    }
    if (pauseButton == null) {
      pauseButton = (ImageButton) findViewById(R.id.pause);
    }
    if (pauseButton != null) {
      if (showPause) {
        pauseButton.setVisibility(View.VISIBLE);
        return;
      }
      pauseButton.setVisibility(View.GONE);
    }
  }

  private static boolean showsDuration() {
    return false;
  }

  /**
   * True for a non-null uri that differs from lastBadHtml; a null uri gives false.
   */
  private boolean differsFromLastHtml(String s) {
    return s != null && !s.equals(lastBadHtml);
  }

  /**
   * Needs the cache service for the path. A null or empty name, or an absent service, gives false
   * without touching the disk.
   */
  private boolean isCachedFileAvailable(String fileName) {
    return cacheService != null && fileName != null && fileName.length() > 0
        && new File(cacheService.getFilePath(fileName)).exists();
  }

  private static String formatTime(int position) {
    return TimeFormatter.format(position);
  }

  /**
   * Explains the request, then opens the system write-settings screen for this package with
   * request code 50. onActivityResult picks up the stored code and index and resumes the
   * permission flow.
   */
  private void requestWriteSettingsPermission(int requestCode, int itemIndex) {
    permissionRequestCode = requestCode;
    permissionRequestArg = itemIndex;
    showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
      @Override
      public final void onClick(DialogInterface dialog, int which) {
        switch (which) {
          case -2:
            permissionRequestCode = -1;
            permissionRequestArg = -1;
            return;
          case -1: {
            Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
            intent.setData(Uri.parse("package:net.mivorio.dev260045.app790948"));
            startActivityForResult(intent, 50);
            return;
          }
          default:
            permissionRequestCode = -1;
            permissionRequestArg = -1;
            return;
        }
      }
    }, new DialogInterface.OnCancelListener() {
      @Override
      public final void onCancel(DialogInterface dialog) {
        permissionRequestCode = -1;
        permissionRequestArg = -1;
      }
    });
  }

  private void showToast(String s) {
    if (s != null && s.length() > 0) {
      if (toast == null) {
        toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
      }
      if (toast != null) {
        toast.setText(s);
        toast.show();
      }
    }
  }

  // hands the given playlist to the audio service, keeping the service's current track where possible
  private void syncServicePlaylist(Playlist newPlaylist) {
    if (audioService != null && newPlaylist != null) {
      Playlist current = audioService.getPlaylist();
      if (current != null) {
        // When the service's playlist does not match the activity's current field, the service's
        // current track is carried into the new playlist, but only if the two share an identity.
        // Otherwise the method returns without handing anything over.
        Playlist.ensureInitialized();
        if (!current.matches(playlist)) {
          if (!current.isSamePlaylist(newPlaylist)) {
            return;
          }
          int index = current.getCurrentIndex();
          // The service's index is trusted only if the item at that index is still the service's
          // current item. Otherwise the item is searched in the new list by identity, then by uri.
          // Example: the current item moved to position 4 after a reload gives index 4.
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
          // If the item cannot be found (-1), the new playlist keeps its own current index.
          if (newPlaylist.isValidIndex(index)) {
            newPlaylist.setCurrentIndex(index);
          }
        }
        // Any time the service has a playlist, the new one inherits the live playback state before
        // being handed over.
        newPlaylist.playbackState = audioService.getState();
      }
      audioService.setPlaylist(newPlaylist);
      audioService.playerType = 3;
    }
  }

  private static boolean showsElapsedTime() {
    return true;
  }

  /**
   * -1 means no colour given, so the toolbar theme's text colour is used if a theme exists.
   * resolvedTextColor is that colour tinted by the theme; textColor itself goes to the play,
   * pause, stop, title and time views.
   */
  private void applyToolbarColor(int color) {
    if (color == -1) {
      int theme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
      if (theme != 0) {
        color = ThemeUtils.getTextColor(ThemeUtils.obtainTheme(this, theme));
        textColor = color;
      }
    } else {
      textColor = color;
    }
    resolvedTextColor = textColor;
    int theme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
    if (theme != 0) {
      resolvedTextColor = ThemeUtils.getTintColor(ThemeUtils.obtainTheme(this, theme), textColor);
    }
    ImageView playView = (ImageView) findViewById(R.id.play);
    if (playView != null) {
      playView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
    }
    ImageView pauseView = (ImageView) findViewById(R.id.pause);
    if (pauseView != null) {
      pauseView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
    }
    TextView titleView = (TextView) findViewById(R.id.track_title);
    if (titleView != null) {
      titleView.setTextColor(textColor);
    }
    TextView timeView = (TextView) findViewById(R.id.time_current);
    if (timeView != null) {
      timeView.setTextColor(textColor);
    }
    ImageView stopView = (ImageView) findViewById(R.id.stop);
    if (stopView != null) {
      stopView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
    }
  }

  /**
   * Checks run in order: external storage mounted, a playlist, a valid index, not a live stream,
   * and telephony for type 1. Only then is SetRingtoneService started with the item, folder and
   * type. Each failure shows its own toast.
   */
  private void setAsRingtone(int index, int type) {
    if ("mounted".equals(Environment.getExternalStorageState())) {
      if (playlist != null) {
        AudioItem audioitem;
        if (playlist.isValidIndex(index)) {
          audioitem = playlist.getItem(index);
        } else {
          audioitem = null;
        }
        if (audioitem != null) {
          if (audioitem.type.isLiveStream()) {
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
            return;
          }
          // Type 1 is the phone ringtone, so it is refused on devices without a phone radio.
          if (!hasTelephony() && type == 1) {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            return;
          }
          Intent intent = new Intent(this, SetRingtoneService.class);
          intent.putExtra("net.mivorio.dev260045.app790948.SetRingtoneService.AUDIO_ITEM", audioitem);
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
    Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
  }

  private void setCurrentTimeText(String s) {
    if (timeCurrentView == null) {
      timeCurrentView = (TextView) findViewById(R.id.time_current);
    }
    if (timeCurrentView != null) {
      timeCurrentView.setText(s);
    }
  }

  private static boolean showsNowPlayingText() {
    return true;
  }

  /**
   * Moves the playlist cursor first so the service plays the chosen index. It needs an adapter
   * item at that index and a service reference, otherwise nothing happens.
   */
  private void playTrack(int index) {
    if (playlist != null) {
      playlist.setCurrentIndex(index);
    }
    PlaylistAdapter playlistadapter = (PlaylistAdapter) recyclerView.getAdapter();
    if ((playlistadapter != null ? (AudioItem) playlistadapter.getItem(index) : null) != null && audioService != null) {
      audioService.setPlaylist(playlist);
      audioService.playerType = 3;
      audioService.setAutoPlay(false);
      Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
      intent.putExtra("net.mivorio.dev260045.app790948.extra.TRACK_INDEX", index);
      startService(intent);
      // Clearing the cached view makes updateNowPlaying set the title again, because it only
      // writes the title while trackTitleView is null.
      trackTitleView = null;
      // If not bound, it binds with the same play intent, and onServiceConnected refreshes the
      // display once the binding completes.
      if (!serviceBound) {
        serviceBinding = true;
        bindService(intent, audioConnection, 1);
        return;
      }
      updateNowPlaying();
    }
  }

  private void setTrackTitle(String s) {
    statusText = s;
    if (trackTitleView == null) {
      trackTitleView = (TextView) findViewById(R.id.track_title);
    }
    if (trackTitleView != null) {
      trackTitleView.setText(s);
    }
  }

  /**
   * Always false, so every setAutoPlay call here turns the service's auto-play off.
   */
  private static boolean isAutoPlayEnabled() {
    return false;
  }

  /**
   * Maps 1, 2 and 4 to the ringtone, notification and alarm labels; any other type throws
   * IllegalArgumentException.
   */
  private String getRingtoneTypeName(int type) {
    int resId;
    if (type != 4) {
      switch (type) {
        case 1:
          resId = R.string.ringtone;
          break;
        case 2:
          resId = R.string.notification_sound;
          break;
        default:
          throw new IllegalArgumentException("Invalid type: " + type);
      }
    } else {
      resId = R.string.alarm_sound;
    }
    return getString(resId);
  }

  private static Playlist.RepeatMode getDefaultRepeatMode() {
    return Playlist.RepeatMode.OFF;
  }

  /**
   * Gives "radio_event".
   */
  private static String buildEventName() {
    return "Radio".toLowerCase() + "_event";
  }

  /**
   * Registers an empty playlist shell as the manager's current playlist. It passes the four
   * resource arrays and the JSON file name with save-after-expanding set, then starts the refresh
   * progress. PLAYLIST_EXPANDED hides the progress when the work is done.
   */
  private void expandPlaylist() {
    Intent intent = new Intent("net.mivorio.dev260045.app790948.Radio231566.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio231566_PlaylistManager.class);
    Playlist.PlaylistExpander playlistexpander = new Playlist.PlaylistExpander(this);
    playlistexpander.path = "Radio231566/radio_playlist_790948_260045_231566";
    playlistexpander.source = Playlist.PlaylistSource.AUTOMATIC;
    playlistexpander.shuffleMode = getShuffleMode();
    playlistexpander.repeatMode = Playlist.RepeatMode.OFF;
    playlistexpander.id = getClass().getName();
    Radio231566_PlaylistManager.setCurrentPlaylist(playlistexpander.build());
    intent.putExtra("net.mivorio.dev260045.app790948.PlaylistManager.extra.FILES_RES_ID", R.array.Radio231566_track_files);
    intent.putExtra("net.mivorio.dev260045.app790948.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio231566_track_titles);
    intent.putExtra("net.mivorio.dev260045.app790948.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio231566_track_descriptions);
    intent.putExtra("net.mivorio.dev260045.app790948.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio231566_track_types);
    intent.putExtra("net.mivorio.dev260045.app790948.PlaylistManager.extra.FILENAME", "Radio231566_playlist.json");
    intent.putExtra("net.mivorio.dev260045.app790948.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    startService(intent);
    showRefreshProgress();
  }

  /**
   * Creates the adapter the first time and later just swaps its playlist. It restores the scroll
   * position saved under "listIndex". Once a service is known, it applies a pending launch index
   * or pendingPlay, with the same stopped-or-paused-elsewhere rule as onServiceConnected.
   */
  private void refreshList() {
    if (recyclerView == null) {
      return;
    }
    if (recyclerView.getAdapter() == null) {
      recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio231566));
    } else {
      PlaylistAdapter playlistadapter = (PlaylistAdapter) recyclerView.getAdapter();
      if (playlistadapter != null) {
        playlistadapter.setPlaylist(playlist);
      }
    }
    SharedPreferences sharedpreferences = getPreferences(Context.MODE_PRIVATE);
    if (sharedpreferences != null) {
      int index = sharedpreferences.getInt("listIndex", 0);
      if (layoutManager != null) {
        layoutManager.scrollToPosition(index);
      }
    }
    if (playlist != null && audioService != null) {
      if (autoPlayTrackIndex >= 0) {
        boolean same = playlist.isSamePlaylist(audioService.getPlaylist());
        if (audioService.isStopped() || audioService.isPaused() && !same) {
          playTrack(autoPlayTrackIndex);
        }
        autoPlayTrackIndex = -1;
      } else {
        // Without a pending play the method returns early; pendingPlay itself is cleared only
        // after an auto-play or pending-play decision was taken.
        if (!pendingPlay) {
          return;
        }
        boolean same = playlist.isSamePlaylist(audioService.getPlaylist());
        if (audioService.isStopped() || audioService.isPaused() && !same) {
          playTrack(0);
        }
      }
      pendingPlay = false;
    }
  }

  /**
   * A named preferences file, separate from getPreferences, which holds this screen's list
   * position and player state.
   */
  private SharedPreferences getPrefs() {
    return getSharedPreferences("net.mivorio.dev260045.app790948.AudioActivity", Context.MODE_PRIVATE);
  }

  /**
   * Takes the first available source: the activity's playlist, then the service, then SEQUENTIAL.
   */
  private Playlist.ShuffleMode getShuffleMode() {
    Playlist.ShuffleMode shufflemode = null;
    if (shufflemode == null) {
      if (playlist != null) {
        return playlist.shuffleMode;
      }
      if (audioService != null) {
        return audioService.getShuffleMode();
      }
      shufflemode = Playlist.ShuffleMode.SEQUENTIAL;
    }
    return shufflemode;
  }

  /**
   * Stores the first fully visible row; -1 (no such row) becomes 0. When a playlist exists it also
   * stores its playback state name and current index, and commits synchronously.
   */
  private void savePreferences() {
    if (layoutManager != null) {
      int position = layoutManager.findFirstCompletelyVisibleItemPosition();
      if (position == -1) {
        position = 0;
      }
      SharedPreferences sharedpreferences = getPreferences(Context.MODE_PRIVATE);
      if (sharedpreferences != null) {
        SharedPreferences.Editor editor = sharedpreferences.edit();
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
   * True only when a service reference and a playlist exist and the service's playlist has the
   * same identity.
   */
  private boolean isPlayingThisPlaylist() {
    return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
  }

  /**
   * The blinker may have stopped during the invisible phase, so the label is forced back to
   * visible.
   */
  private void stopTimeBlink() {
    if (timeBlinker != null && timeCurrentView != null) {
      timeBlinker.stop();
      timeCurrentView.setVisibility(View.VISIBLE);
    }
  }

  /**
   * Before API 23 the write-settings permission is granted at install time, so it counts as
   * granted.
   */
  private boolean canWriteSettings() {
    if (Build.VERSION.SDK_INT >= 23) {
      return Settings.System.canWrite(this);
    }
    return true;
  }

  /**
   * getPhoneType() 0 is TelephonyManager.PHONE_TYPE_NONE. A missing manager is treated as having
   * telephony.
   */
  private boolean hasTelephony() {
    TelephonyManager telephonymanager = (TelephonyManager) getSystemService("phone");
    return telephonymanager == null || telephonymanager.getPhoneType() != 0;
  }

  /**
   * Expands the refresh action view when the item exists; otherwise it leaves progressPending set
   * so onCreateOptionsMenu shows it later.
   */
  private void showRefreshProgress() {
    boolean flag;
    if (refreshItem != null) {
      android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
      flag = false;
    } else {
      flag = true;
    }
    progressPending = flag;
  }

  private void resetProgress() {
    if (seekBar == null) {
      seekBar = (SeekBar) findViewById(R.id.seekbar);
    }
    if (seekBar != null) {
      seekBar.setProgress(0);
    }
    setCurrentTimeText("0:00");
  }

  private void hideRefreshProgress() {
    if (refreshItem != null) {
      android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
    }
    progressPending = false;
  }

  /**
   * Works only while the service plays this playlist. It sets the title only if the cached title
   * view was cleared, shows the position, and restarts progressUpdater. The callbacks are removed
   * first so only one one-second chain runs.
   */
  private void updateNowPlaying() {
    if (audioService != null && isPlayingThisPlaylist()) {
      if (audioService.hasCurrentTrack()) {
        if (trackTitleView == null) {
          setTrackTitle(audioService.getNowPlayingText());
        }
        int position = audioService.getPosition();
        setCurrentTimeText(position != -1 ? TimeFormatter.format(position) : "0:00");
        if (audioService.isPlaying() && timeCurrentView != null) {
          timeCurrentView.removeCallbacks(progressUpdater);
          timeCurrentView.postDelayed(progressUpdater, 1000L);
        }
      } else {
        setCurrentTimeText("0:00");
      }
      updatePlayButtons(audioService.isPlaying());
    }
  }

  /**
   * The playlist goes into the manager's static slot before the SAVE intent, so the service saves
   * this exact instance.
   */
  private void savePlaylist() {
    Intent intent = new Intent("net.mivorio.dev260045.app790948.Radio231566.PlaylistManager.action.SAVE", null, this, Radio231566_PlaylistManager.class);
    intent.putExtra("net.mivorio.dev260045.app790948.PlaylistManager.extra.FILENAME", "Radio231566_playlist.json");
    Radio231566_PlaylistManager.setCurrentPlaylist(playlist);
    startService(intent);
  }

  private void startTimeBlink() {
    if (timeBlinker != null) {
      timeBlinker.start();
    }
  }

  @Override
  public final void onItemClick(int index) {
    // -1 is RecyclerView.NO_POSITION, which a click on a row being removed can report.
    if (index < 0) {
      return;
    }
    playTrack(index);
    buildEventName();
    getActivityTitleForAnalytics();
  }

  /**
   * Each entry's item id carries the playlist index, and onContextItemSelected reads it back.
   * Groups: 6 track info, 1 ringtone (only with telephony), 2 notification sound, 3 alarm, 4
   * share.
   */
  @Override
  public final void onCreateItemContextMenu(ContextMenu menu, int index) {
    if (playlist != null && playlist.isValidIndex(index)) {
      AudioItem audioitem = playlist.getItem(index);
      if (audioitem != null) {
        menu.setHeaderTitle(audioitem.title);
        menu.add(6, index, 0, R.string.audio_context_menu_track_info);
      } else {
        menu.setHeaderTitle(R.string.audio_context_menu_title);
      }
      if (canSetRingtone && hasTelephony()) {
        menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
      }
      if (canSetNotificationSound) {
        menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
      }
      if (canSetAlarmSound) {
        menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
      }
      if (canShareTrack) {
        menu.add(4, index, 0, R.string.audio_context_menu_share);
      }
    }
  }

  @Override
  protected String getActivityTitleForAnalytics() {
    return getString(R.string.Radio231566_activity_title);
  }

  @Override
  protected String getActivityTypeForAnalytics() {
    return "Radio";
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
    // Delegates to the shared ThemeChecker with the "material" key.
    return themeChecker.isReachable(this, "material");
  }

  @Override
  protected boolean isToolbarEnabled() {
    return true;
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
    // 50 is the request code from requestWriteSettingsPermission. If writing is now allowed and a
    // request is stored, the storage-permission step runs next.
    if (requestCode == 50) {
      if (canWriteSettings()) {
        if (permissionRequestCode != -1 && permissionRequestArg != -1) {
          checkPermissionThenSet(permissionRequestCode, permissionRequestArg);
        }
      } else {
        permissionRequestCode = -1;
        permissionRequestArg = -1;
      }
    }
    super.onActivityResult(requestCode, resultCode, intent);
  }

  @Override
  public void onBackPressed() {
    super.onBackPressed();
  }

  /**
   * Transport buttons send start intents to the service's class. Prev and next go through the
   * service only when it plays this playlist; otherwise they just move the playlist cursor and
   * redraw the list.
   */
  @Override
  public void onClick(View view) {
    if (view != null) {
      int id = view.getId();
      if (id == R.id.play) {
        if (audioService != null) {
          audioService.setPlaylist(playlist);
          audioService.playerType = 3;
          Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
          // Play resumes from the playlist's current index, or index 0 when there is no playlist.
          intent.putExtra("net.mivorio.dev260045.app790948.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
          intent.putExtra("net.mivorio.dev260045.app790948.extra.PLAYER_TYPE", 3);
          startService(intent);
          buildEventName();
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
      } else {
        if (id == R.id.prev) {
          if (isPlayingThisPlaylist()) {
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
          return;
        }
        if (id == R.id.next) {
          if (isPlayingThisPlaylist()) {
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
          return;
        }
        if (id == R.id.indicator_shuffle) {
          if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            return;
          }
          setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
          return;
        }
        if (id == R.id.indicator_repeat) {
          // A null repeat mode counts as OFF. Each tap cycles OFF to ONE_TRACK, ONE_TRACK to
          // ALL_TRACKS, and ALL_TRACKS back to OFF, with a toast naming the new mode.
          Playlist.RepeatMode repeatmode = playlist != null && playlist.repeatMode != null
              ? playlist.repeatMode : Playlist.RepeatMode.OFF;
          switch (repeatmode) {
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
    }
  }

  /**
   * The item id is the playlist index set in onCreateItemContextMenu. Group 6 opens progress
   * dialog 3 to fetch details. Groups 1–3 check write-settings permission, then storage
   * permission. Group 4 shares, and groups 11–19 handle cache and playback actions.
   */
  @Override
  public boolean onContextItemSelected(MenuItem item) {
    int itemId = item.getItemId();
    if (itemId != -1) {
      int groupId = item.getGroupId();
      if (groupId != 6) {
        Intent intent = null;
        boolean changed = false;
        // break outer leaves both switches and ends at the final return true; a plain break in the
        // inner switch falls through to the analytics calls.
        outer:
        switch (groupId) {
          case 1:
            if (canSetRingtone) {
              if (canWriteSettings()) {
                checkPermissionThenSet(1, itemId);
                return true;
              }
              requestWriteSettingsPermission(1, itemId);
              return true;
            }
            break;
          case 2:
            if (canSetNotificationSound) {
              if (canWriteSettings()) {
                checkPermissionThenSet(2, itemId);
                return true;
              }
              requestWriteSettingsPermission(2, itemId);
              return true;
            }
            break;
          case 3:
            if (canSetAlarmSound) {
              if (canWriteSettings()) {
                checkPermissionThenSet(3, itemId);
                return true;
              }
              requestWriteSettingsPermission(3, itemId);
              return true;
            }
            break;
          case 4:
            if (canShareTrack) {
              int messageId;
              if (playlist != null) {
                AudioItem audioitem = playlist.getItem(itemId);
                if (audioitem != null) {
                  String text = buildShareText(audioitem);
                  // Uses the app name as fallback text when the built share text is empty.
                  String shareText = text.length() == 0
                      ? getString(R.string.listening_to, AppInfo.getAppName(this, accentColorId)) : text;
                  intent = new Intent("android.intent.action.SEND");
                  intent.setType("text/plain");
                  intent.putExtra("android.intent.extra.TEXT", shareText);
                } else {
                  messageId = R.string.error_could_not_get_selected_item;
                  Toast.makeText(this, messageId, Toast.LENGTH_LONG).show();
                }
              } else {
                messageId = R.string.error_no_playlist;
                Toast.makeText(this, messageId, Toast.LENGTH_LONG).show();
              }
              if (intent != null) {
                startActivity(intent);
                return true;
              }
            }
            break;
          default: {
            Intent cacheIntent;
            Intent playbackIntent;
            switch (groupId) {
              // Group 11 downloads, then plays. It builds a PendingIntent that starts PLAY for
              // this index, playlist id and manager prefix, plus a second PendingIntent able to
              // reload the saved playlist. The cache service (or a DOWNLOAD intent) fires it when
              // the file is ready.
              case 11:
                if (playlist != null) {
                  AudioItem audioitem = playlist.getItem(itemId);
                  if (audioitem != null && audioitem.isDownloadable() && !audioitem.type.isLiveStream()) {
                    // Each PendingIntent gets a fresh request code; PendingIntents with the same
                    // code and an equal intent would resolve to one shared token.
                    int requestCode = RequestCodes.next();
                    Playlist currentPlaylist = playlist;
                    String title = audioitem.title;
                    Intent playIntent = new Intent("net.mivorio.dev260045.app790948.audio.action.PLAY", null, this, AudioService.class);
                    playIntent.putExtra("net.mivorio.dev260045.app790948.extra.TRACK_INDEX", itemId);
                    playIntent.putExtra("net.mivorio.dev260045.app790948.extra.PLAYER_TYPE", 3);
                    if (currentPlaylist != null) {
                      playIntent.putExtra("net.mivorio.dev260045.app790948.extra.PLAYLIST_ID", currentPlaylist.id);
                    }
                    playIntent.putExtra("net.mivorio.dev260045.app790948.extra.PLAYLIST_MANAGER_PREFIX", Radio231566_PlaylistManager.getActionPrefix());
                    if (title != null && !title.isEmpty()) {
                      playIntent.putExtra("net.mivorio.dev260045.app790948.extra.TITLE", title);
                    }
                    Intent loadIntent = Radio231566_PlaylistManager.createLoadIntent(this, "Radio231566_playlist.json");
                    playIntent.putExtra("net.mivorio.dev260045.app790948.extra.PLAYLIST_LOAD_INTENT",
                        PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                    PendingIntent service = PendingIntent.getService(this, requestCode, playIntent, 0);
                    if (service != null) {
                      if (cacheService != null) {
                        cacheService.queueDownload(audioitem.uri, false, true, service);
                        break;
                      }
                      Intent downloadIntent = new Intent("net.mivorio.dev260045.app790948.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                      downloadIntent.putExtra("net.mivorio.dev260045.app790948.extra.FROM_URI", audioitem.uri);
                      downloadIntent.putExtra("net.mivorio.dev260045.app790948.extra.AUTOPLAY", true);
                      downloadIntent.putExtra("net.mivorio.dev260045.app790948.extra.AUTOPLAY_INTENT", service);
                      startService(downloadIntent);
                      break;
                    }
                    Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                    return true;
                  }
                }
                break outer;
              // Group 12 only downloads: the service method directly, or a DOWNLOAD intent with
              // AUTOPLAY false.
              case 12:
                if (playlist != null) {
                  AudioItem audioitem = playlist.getItem(itemId);
                  if (audioitem != null && audioitem.isDownloadable() && !audioitem.type.isLiveStream()) {
                    if (cacheService != null) {
                      cacheService.download(audioitem.uri);
                      return true;
                    }
                    cacheIntent = new Intent("net.mivorio.dev260045.app790948.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    cacheIntent.putExtra("net.mivorio.dev260045.app790948.extra.FROM_URI", audioitem.uri);
                    cacheIntent.putExtra("net.mivorio.dev260045.app790948.extra.AUTOPLAY", false);
                    startService(cacheIntent);
                    return true;
                  }
                }
                break outer;
              case 13:
                if (playlist != null && cacheService != null) {
                  AudioItem audioitem = playlist.getItem(itemId);
                  if (audioitem != null) {
                    cacheService.cancelDownload(audioitem.uri);
                    return true;
                  }
                }
                break outer;
              // Groups 14 and 15 both start playback of the selected index.
              case 14:
              case 15:
                playTrack(itemId);
                break;
              // Pause and stop apply only when the item is the current track of the playlist the
              // service is playing; otherwise they do nothing.
              case 16:
                if (audioService != null && playlist != null
                    && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                  audioService.playerType = 3;
                  audioService.setAutoPlay(false);
                  playbackIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                  startService(playbackIntent);
                  return true;
                }
                break outer;
              case 17:
                if (audioService != null && playlist != null
                    && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                  audioService.playerType = 3;
                  audioService.setAutoPlay(false);
                  playbackIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                  startService(playbackIntent);
                  return true;
                }
                break outer;
              // Group 18 resets listening progress. For the playing track it also rewinds the
              // service, and for any other item it only zeroes the cached progress. The list
              // redraws when something changed.
              case 18:
                if (audioService != null && playlist != null) {
                  if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    audioService.resetPosition();
                    if (cacheService != null) {
                      cacheService.updateProgress(playlist.getUri(itemId), 0);
                    }
                    changed = true;
                  } else if (cacheService != null) {
                    cacheService.updateProgress(playlist.getUri(itemId), 0);
                    changed = true;
                  }
                  if (changed) {
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                      adapter.notifyDataSetChanged();
                      return true;
                    }
                  }
                }
                break outer;
              // Group 19 deletes the cached copy, through the service or a DELETE intent when the
              // service is not bound.
              case 19:
                if (playlist != null) {
                  AudioItem audioitem = playlist.getItem(itemId);
                  if (audioitem != null) {
                    if (cacheService != null) {
                      cacheService.deleteItem(audioitem.uri);
                      return true;
                    }
                    cacheIntent = new Intent("net.mivorio.dev260045.app790948.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    cacheIntent.putExtra("net.mivorio.dev260045.app790948.extra.FROM_URI", audioitem.uri);
                    startService(cacheIntent);
                    return true;
                  }
                }
                break outer;
              default:
                return super.onContextItemSelected(item);
            }
            buildEventName();
            getActivityTitleForAnalytics();
            return true;
          }
        }
      } else if (playlist != null) {
        // Group 6: the item is stored for onPrepareDialog(3), which starts the fetch once the
        // progress dialog is shown.
        AudioItem audioitem = playlist.getItem(itemId);
        if (audioitem != null) {
          audioitem.type.isLiveStream();
          trackInfoItem = audioitem;
          showDialog(3);
        }
      }
      return true;
    }
    return super.onContextItemSelected(item);
  }

  /**
   * Inflates the controls, wires the buttons and restores the track-info state. If the manager is
   * not already loading, an expandable playlist is loaded from JSON; otherwise the playlist is
   * built straight from the resource arrays and shown. If the manager is busy, its broadcast
   * supplies the playlist later.
   */
  @Override
  public void onCreate(Bundle bundle) {
    super.onCreate(bundle);
    broadcastManager = LocalBroadcastManager.getInstance(this);
    setToolbarTitle(R.string.Radio231566_activity_title);
    ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
    if (stub != null) {
      stub.setLayoutResource(R.layout.radio_controls);
      // -1 is View.NO_ID, so the inflated layout keeps the id from its own layout file.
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
    recyclerView = (RecyclerView) findViewById(R.id.recycler);
    recyclerView.setHasFixedSize(true);
    layoutManager = new LinearLayoutManager(this);
    recyclerView.setLayoutManager(layoutManager);
    if (accentColorId == -1) {
      accentColorId = AppInfo.getAppNameResId(this);
    }
    boolean trackInfoPending;
    if (bundle != null) {
      trackInfoPending = bundle.getBoolean("ShowingTrackInfo");
      showingTrackInfo = trackInfoPending;
      lastBadHtml = bundle.getString("LastBad7Html");
      trackInfoItem = (AudioItem) bundle.getParcelable("GettingTrackInfo");
      // A restored pending fetch counts like an open dialog for the load age chosen below.
      if (trackInfoItem != null) {
        trackInfoPending = true;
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
        setTrackTitle(statusText);
      }
      progressPending = bundle.getBoolean("StartProgressWhenActionReady");
      refreshNeeded = bundle.getBoolean("NeedRefreshAction");
      playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
    } else {
      trackInfoPending = false;
    }
    Intent intent = getIntent();
    if (intent != null && bundle == null) {
      // The auto-play extra is read only on a fresh launch, so recreation does not replay it.
      autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
      intent.getBooleanExtra("fromNotification", false);
    }
    pendingPlay = false;
    if (!Radio231566_PlaylistManager.isLoading(this)) {
      playlistExpandable = Playlist.isExpandable(this, R.array.Radio231566_track_types, R.array.Radio231566_track_files);
      if (playlistExpandable) {
        refreshNeeded = true;
        // 86400000 ms is 24 hours. A saved playlist younger than that is accepted; with the info
        // dialog open or pending, 0 is passed instead.
        loadPlaylist(!showingTrackInfo && !trackInfoPending ? 86400000L : 0L);
      } else {
        Playlist.PlaylistExpander playlistexpander = new Playlist.PlaylistExpander(this);
        playlistexpander.path = "Radio231566/radio_playlist_790948_260045_231566";
        Playlist.PlaylistExpander resourceExpander = playlistexpander.addTracks(this, R.array.Radio231566_track_files,
            R.array.Radio231566_track_titles,
            R.array.Radio231566_track_descriptions,
            R.array.Radio231566_track_types);
        resourceExpander.source = Playlist.PlaylistSource.AUTOMATIC;
        resourceExpander.shuffleMode = getShuffleMode();
        resourceExpander.repeatMode = Playlist.RepeatMode.OFF;
        resourceExpander.id = getClass().getName();
        playlist = resourceExpander.build();
        refreshList();
      }
    } else {
      // When the manager is already busy on a fresh launch, expandability is computed from
      // resources; after recreation the restored flags are kept.
      if (bundle == null) {
        refreshNeeded = playlistExpandable = Playlist.isExpandable(this, R.array.Radio231566_track_types, R.array.Radio231566_track_files);
      }
      if (Radio231566_PlaylistManager.isExpanding(this)) {
        showRefreshProgress();
      }
    }
    // 3 is AudioManager.STREAM_MUSIC, so the hardware volume keys change media volume on this
    // screen.
    setVolumeControlStream(3);
    AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    Display defaultDisplay = ((WindowManager) getSystemService("window")).getDefaultDisplay();
    if (defaultDisplay != null) {
      rotation = defaultDisplay.getRotation();
    }
    applyToolbarColor(-1);
  }

  /**
   * Id 2 is the info dialog, whose OK and cancel both clear showingTrackInfo. Id 3 is an
   * indeterminate progress dialog whose cancel stops a running fetch and discards itself.
   */
  @Override
  protected Dialog onCreateDialog(int id) {
    switch (id) {
      case 2:
        trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
        return new android.support.v7.app.AlertDialog.Builder(this)
            .setTitle(R.string.track_info_dialog_title).setView(trackInfoView)
            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
              @Override
              public final void onClick(DialogInterface dialog, int which) {
                showingTrackInfo = false;
              }
            }).setOnCancelListener(new DialogInterface.OnCancelListener() {
              @Override
              public final void onCancel(DialogInterface dialog) {
                showingTrackInfo = false;
              }
            }).create();
      case 3: {
        ProgressDialog dialog = new ProgressDialog(this);
        dialog.setMessage(getString(R.string.getting_track_info));
        dialog.setIndeterminate(true);
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
          @Override
          public final void onCancel(DialogInterface dialoginterface) {
            if (trackInfoTask != null) {
              trackInfoTask.cancel(true);
              trackInfoTask = null;
              trackInfoItem = null;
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
   * 2 is MenuItem.SHOW_AS_ACTION_ALWAYS for the share icon. Refresh stays only when refreshNeeded
   * is set, and a progress request made before the menu existed is replayed here.
   */
  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    MenuInflater menuInflater = getMenuInflater();
    menuInflater.inflate(R.menu.radio_list_options_menu, menu);
    if (showShareAction) {
      MenuItem shareItem = menu.findItem(R.id.share);
      if (shareItem != null) {
        shareItem.setShowAsAction(2);
        if (shareItem != null) {
          shareItem.setShowAsAction(2);
          shareItem.setIcon(R.drawable.ic_share_black_24dp);
        }
      }
    } else {
      menu.removeItem(R.id.share);
    }
    if (refreshNeeded) {
      refreshItem = menu.findItem(R.id.refresh);
      if (progressPending) {
        showRefreshProgress();
      }
    } else {
      refreshItem = null;
      menu.removeItem(R.id.refresh);
    }
    return super.onCreateOptionsMenu(menuInflater, menu, false);
  }

  @Override
  public void onDelayedAdLoad() {
    super.onDelayedAdLoad();
    AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
  }

  /**
   * Cancels a running fetch so its result cannot reach a destroyed activity, and drops the item
   * and service references.
   */
  @Override
  protected void onDestroy() {
    if (trackInfoTask != null) {
      trackInfoTask.cancel(true);
      trackInfoTask = null;
    }
    trackInfoItem = null;
    audioService = null;
    super.onDestroy();
  }

  /**
   * flag false passes the item on to the superclass. The shuffle entries set the mode but still
   * report false, so the superclass sees them too.
   */
  @Override
  public boolean onOptionsItemSelected(MenuItem menuitem) {
    Playlist.ShuffleMode shufflemode;
    Playlist.RepeatMode repeatmode;
    boolean flag;
    switch (menuitem.getItemId()) {
      case R.id.goto_current_track:
        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
        flag = true;
        break;
      case R.id.refresh:
        savePreferences();
        expandPlaylist();
        buildEventName();
        getActivityTitleForAnalytics();
        flag = true;
        break;
      case R.id.repeat_mode_all:
        if (playlist != null) {
          repeatmode = Playlist.RepeatMode.ALL_TRACKS;
          setRepeatMode(repeatmode, null);
          flag = true;
          break;
        }
        flag = false;
        break;
      case R.id.repeat_mode_off:
        if (playlist != null) {
          repeatmode = Playlist.RepeatMode.OFF;
          setRepeatMode(repeatmode, null);
          flag = true;
          break;
        }
        flag = false;
        break;
      case R.id.repeat_mode_single:
        if (playlist != null) {
          repeatmode = Playlist.RepeatMode.ONE_TRACK;
          setRepeatMode(repeatmode, null);
          flag = true;
          break;
        }
        flag = false;
        break;
      case R.id.share: {
        String s = "";
        // Prefers the service's now-playing text (unless it is the no_track text) plus a shareable
        // uri. Without a current track it builds the text from this playlist's current item, and
        // with nothing at all it uses the app name.
        if (audioService != null && audioService.hasCurrentTrack()) {
          String nowPlaying = audioService.getNowPlayingText();
          if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track))) {
            s = getString(R.string.listening_to, nowPlaying);
          }
          AudioItem audioitem = audioService.getCurrentItem();
          if (audioitem != null && audioitem.hasShareableUri()) {
            if (s.length() > 0) {
              s = s + " ";
            }
            s = s + audioitem.uri;
          }
        } else if (playlist != null && playlist.getCurrentIndex() != -1) {
          s = buildShareText(playlist.getCurrentItem());
        }
        String shareText = s.length() == 0
            ? getString(R.string.listening_to, AppInfo.getAppName(this, accentColorId)) : s;
        Intent intent = new Intent("android.intent.action.SEND");
        intent.setType("text/plain");
        intent.putExtra("android.intent.extra.TEXT", shareText);
        startActivity(intent);
        flag = true;
        break;
      }
      case R.id.shuffle_mode_off:
        shufflemode = Playlist.ShuffleMode.SEQUENTIAL;
        setShuffleMode(shufflemode, null);
        flag = false;
        break;
      case R.id.shuffle_mode_on:
        shufflemode = Playlist.ShuffleMode.SHUFFLE;
        setShuffleMode(shufflemode, null);
        flag = false;
        break;
      case R.id.stop:
        if (audioService != null) {
          startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
        }
        flag = true;
        break;
      default:
        flag = false;
        break;
    }
    if (!flag) {
      if (super.onOptionsItemSelected(menuitem)) {
        return true;
      }
      return false;
    }
    return true;
  }

  @Override
  protected void onPause() {
    super.onPause();
    savePreferences();
    retainingInstance = false;
  }

  /**
   * For id 2 it shows each section only when its text is non-empty. For id 3 it starts the fetch
   * for trackInfoItem, or closes the progress dialog when there is no item.
   */
  @Override
  protected void onPrepareDialog(int id, Dialog dialog) {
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
            // The scroll is posted so it runs after the new text has been laid out; scrolling
            // earlier would clamp to the old content height.
            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
              scrollView.post(new Runnable() {
                @Override
                public final void run() {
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
      // Read once into a final local; the callbacks built below capture this item.
      final AudioItem requested = this.trackInfoItem;
      if (requested != null) {
        // Live streams get stream metadata through MetadataFetchTask; all other items get tag data
        // from the asset or the remote file.
        if (requested.type.isLiveStream()) {
          if (differsFromLastHtml(requested.uri)) {
            this.trackInfoItem = requested;
            MetadataFetchTask shoutcastTask = new MetadataFetchTask(new Radio231566TrackInfoResultListener(this, requested));
            trackInfoTask = shoutcastTask;
            shoutcastTask.execute(new String[] {requested.uri});
            return;
          }
          showTrackInfo(requested, TrackInfo2.empty());
          return;
        }
        this.trackInfoItem = requested;
        TrackInfoCallback tagListener = new TrackInfoCallbackHandler(this, requested);
        // Assets are opened as file descriptors under the playlist folder. Example: folder
        // "Radio231566/x" and file "a.mp3" give "Radio231566/x/a.mp3". A failure to open posts
        // ShowTrackInfoTask for the item with the task state cleared.
        if (requested.isAsset()) {
          AssetInfoTask assetTask = new AssetInfoTask(tagListener);
          trackInfoTask = assetTask;
          try {
            String fileName = requested.uri;
            String folder = playlist != null ? playlist.folder : null;
            String path = folder != null && !"".equals(folder) ? folder + "/" + fileName : fileName;
            assetTask.execute(new AssetFileDescriptor[] {getAssets().openFd(path)});
            return;
          } catch (IOException e) {
            e.printStackTrace();
            trackInfoTask = null;
            this.trackInfoItem = null;
            if (handler != null) {
              handler.post(new ShowTrackInfoTask(this, requested));
            }
            return;
          }
        }
        // Any other item is read remotely from its uri.
        StreamInfoTask remoteTask = new StreamInfoTask(tagListener);
        trackInfoTask = remoteTask;
        remoteTask.execute(new String[] {requested.uri});
        return;
      }
      // With no item to fetch, the progress dialog is removed on the UI thread.
      if (handler != null) {
        handler.post(new Runnable() {
          @Override
          public final void run() {
            removeDialog(3);
          }
        });
      }
    }
  }

  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {
    return super.onPrepareOptionsMenu(menu);
  }

  /**
   * Request codes 1, 2 and 3 map to sound types 1, 2 and 4. A grant (0 is PERMISSION_GRANTED)
   * applies the stored index; the stored request is cleared whatever the outcome.
   */
  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    switch (requestCode) {
      case 1:
        if (grantResults.length > 0 && grantResults[0] == 0) {
          setAsRingtone(permissionRequestArg, 1);
        }
        break;
      case 2:
        if (grantResults.length > 0 && grantResults[0] == 0) {
          setAsRingtone(permissionRequestArg, 2);
        }
        break;
      case 3:
        if (grantResults.length > 0 && grantResults[0] == 0) {
          setAsRingtone(permissionRequestArg, 4);
        }
        break;
      default:
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        break;
    }
    permissionRequestCode = -1;
    permissionRequestArg = -1;
  }

  /**
   * For expandable playlists it refreshes ads and checks the manager's last status. EXPANDED
   * expands again, and SAVED reloads with the one-day age limit.
   */
  @Override
  protected void onRestart() {
    super.onRestart();
    if (playlistExpandable) {
      AdHelper.refresh();
      PlaylistStatus status = Radio231566_PlaylistManager.readStatus(this);
      if (status == PlaylistStatus.EXPANDED) {
        expandPlaylist();
        return;
      }
      if (status == PlaylistStatus.SAVED) {
        loadPlaylist(86400000L);
      }
    }
  }

  @Override
  protected void onRestoreInstanceState(Bundle bundle) {
    super.onRestoreInstanceState(bundle);
  }

  @Override
  protected void onResume() {
    super.onResume();
  }

  @Override
  public Object onRetainCustomNonConfigurationInstance() {
    retainingInstance = true;
    return super.onRetainCustomNonConfigurationInstance();
  }

  /**
   * The keys written here are the ones onCreate reads back. The scroll offset is captured only
   * while the info dialog is open.
   */
  @Override
  public void onSaveInstanceState(Bundle bundle) {
    super.onSaveInstanceState(bundle);
    if (trackInfoItem != null) {
      bundle.putParcelable("GettingTrackInfo", trackInfoItem);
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
   * Binds the service with a START intent unless a bind exists or is pending. It registers each of
   * the three local receivers once, then refreshes the now-playing display.
   */
  @Override
  protected void onStart() {
    super.onStart();
    playerType = PodcastPreferences.getPlayerType(this);
    if (!serviceBound && !serviceBinding) {
      serviceBinding = true;
      Intent intent = new Intent("net.mivorio.dev260045.app790948.audio.action.START", null, this, AudioService.class);
      intent.putExtra("net.mivorio.dev260045.app790948.extra.PLAYER_TYPE", 3);
      bindService(intent, audioConnection, 1);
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
    if (ringtoneReceiver == null) {
      IntentFilter filter = new IntentFilter("net.mivorio.dev260045.app790948.SetRingtoneService.RINGTONE_SET");
      filter.addAction("net.mivorio.dev260045.app790948.SetRingtoneService.ERROR");
      filter.addCategory("android.intent.category.DEFAULT");
      ringtoneReceiver = new SetRingtoneReceiver();
      if (ringtoneReceiver != null) {
        broadcastManager.registerReceiver(ringtoneReceiver, filter);
      }
    }
    if (playlistReceiver == null) {
      IntentFilter filter = new IntentFilter("net.mivorio.dev260045.app790948.Radio231566.PlaylistManager.broadcast.PLAYLIST_LOADED");
      filter.addAction("net.mivorio.dev260045.app790948.Radio231566.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      filter.addAction("net.mivorio.dev260045.app790948.Radio231566.PlaylistManager.broadcast.PLAYLIST_SAVED");
      filter.addAction("net.mivorio.dev260045.app790948.Radio231566.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      filter.addAction("net.mivorio.dev260045.app790948.Radio231566.PlaylistManager.broadcast.ERROR");
      filter.addCategory("android.intent.category.DEFAULT");
      playlistReceiver = new PlaylistManagerReceiver();
      if (playlistReceiver != null) {
        broadcastManager.registerReceiver(playlistReceiver, filter);
      }
    }
    updateNowPlaying();
  }

  @Override
  protected void onStop() {
    super.onStop();
    // Saves an expandable playlist unless the manager is already saving.
    if (playlistExpandable && !Radio231566_PlaylistManager.isSaving(this)) {
      savePlaylist();
    }
    if (loadTask != null) {
      loadTask.cancel(true);
      loadTask = null;
    }
    // Unbinding only when bound keeps unbindService from being called for a connection that never
    // completed.
    if (serviceBound) {
      unbindService(audioConnection);
      serviceBound = false;
      serviceBinding = false;
    }
    if (audioServiceReceiver != null) {
      broadcastManager.unregisterReceiver(audioServiceReceiver);
      audioServiceReceiver = null;
    }
    if (ringtoneReceiver != null) {
      broadcastManager.unregisterReceiver(ringtoneReceiver);
      ringtoneReceiver = null;
    }
    if (playlistReceiver != null) {
      broadcastManager.unregisterReceiver(playlistReceiver);
      playlistReceiver = null;
    }
    // The service connection starts both again on the next start.
    if (timeCurrentView != null) {
      timeCurrentView.removeCallbacks(progressUpdater);
    }
    stopTimeBlink();
    trackTitleView = null;
    seekBar = null;
    hideRefreshProgress();
  }

  /**
   * -1 means no background swatch, so only the text colour is applied.
   */
  @Override
  protected void onToolbarSwatchReady(int backgroundColor, int titleColor) {
    if (backgroundColor != -1) {
      controlsBackgroundColor = backgroundColor;
      LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
      if (layout != null) {
        layout.setBackgroundColor(controlsBackgroundColor);
      }
    }
    applyToolbarColor(titleColor);
  }

  @Override
  protected void onUserLeaveHint() {}

  @Override
  protected void setContentView() {
    setContentView(R.layout.audio_main);
  }

  /**
   * Receives SetRingtoneService's RINGTONE_SET and ERROR broadcasts while the activity is started.
   */
  public class SetRingtoneReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if (!"net.mivorio.dev260045.app790948.SetRingtoneService.RINGTONE_SET".equals(action)) {
        "net.mivorio.dev260045.app790948.SetRingtoneService.ERROR".equals(action);
      }
    }
  }

  /**
   * Handles manager results. LOADED and EXPANDED adopt the manager's playlist, reset repeat to OFF
   * and keep the shuffle mode. NOT_LOADED starts an expansion, and an ERROR whose status is
   * ERROR_EXPANDING hides the refresh progress.
   */
  public class PlaylistManagerReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      boolean loaded = "net.mivorio.dev260045.app790948.Radio231566.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action);
      boolean syncService = false;
      if (loaded) {
        // Computed before the playlist field is replaced, so it compares the service with the
        // previous playlist: the service follows when it had none or the same one.
        if (audioService != null
            && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist))) {
          syncService = true;
        }
        Playlist.RepeatMode repeatmode = getDefaultRepeatMode();
        // Read before the swap, so the new playlist inherits the shuffle mode of the old one or of
        // the service.
        Playlist.ShuffleMode shufflemode = getShuffleMode();
        Playlist loadedPlaylist = Radio231566_PlaylistManager.getCurrentPlaylist();
        if (loadedPlaylist != null) {
          playlist = loadedPlaylist;
          playlist.repeatMode = repeatmode;
          playlist.shuffleMode = shufflemode;
          syncServicePlaylist(playlist);
          refreshList();
          // A loaded playlist is saved straight back through the manager.
          savePlaylist();
          if (syncService) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
          }
          showsDuration();
          showsElapsedTime();
          updateNowPlaying();
          if (audioService != null && isPlayingThisPlaylist()
              && audioService.getState() == AudioService.PlaybackState.Paused) {
            startTimeBlink();
          }
          isAutoPlayEnabled();
        }
        return;
      }
      if ("net.mivorio.dev260045.app790948.Radio231566.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
        expandPlaylist();
        return;
      }
      if ("net.mivorio.dev260045.app790948.Radio231566.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
        if (audioService != null
            && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist))) {
          syncService = true;
        }
        Playlist.RepeatMode repeatmode = getDefaultRepeatMode();
        Playlist.ShuffleMode shufflemode = getShuffleMode();
        Playlist expandedPlaylist = Radio231566_PlaylistManager.getCurrentPlaylist();
        if (expandedPlaylist != null) {
          playlist = expandedPlaylist;
          playlist.repeatMode = repeatmode;
          playlist.shuffleMode = shufflemode;
          syncServicePlaylist(playlist);
          refreshList();
          if (syncService) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
          }
          isAutoPlayEnabled();
        }
        hideRefreshProgress();
        return;
      }
      if (!"net.mivorio.dev260045.app790948.Radio231566.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
          && "net.mivorio.dev260045.app790948.Radio231566.PlaylistManager.broadcast.ERROR".equals(action)) {
        String statusExtra = intent.getStringExtra("net.mivorio.dev260045.app790948.PlaylistManager.extra.STATUS");
        if (statusExtra != null) {
          // PlaylistStatus.valueOf throws IllegalArgumentException for a name that is not a
          // constant.
          PlaylistStatus status = PlaylistStatus.valueOf(statusExtra);
          switch (status) {
            case ERROR_SAVING:
            case ERROR_LOADING:
              break;
            case ERROR_EXPANDING:
              hideRefreshProgress();
              return;
            default:
              return;
          }
        }
      }
    }
  }

  public class AudioCacheServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      isAutoPlayEnabled();
    }
  }

  /**
   * Updates the controls from service broadcasts. Everything is ignored while the service plays
   * another playlist.
   */
  public class AudioServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if (!isPlayingThisPlaylist()) {
        return;
      }
      if ("net.mivorio.dev260045.app790948.broadcast.STATE_CHANGED".equals(action)) {
        String state = intent.getStringExtra("net.mivorio.dev260045.app790948.extra.STATE");
        intent.getIntExtra("net.mivorio.dev260045.app790948.extra.PLAYER_TYPE", 0);
        // The STATE extra must be a PlaybackState constant name; valueOf throws on anything else,
        // including null.
        switch (AudioService.PlaybackState.valueOf(state)) {
          case Preparing:
            if (audioService != null) {
              setTrackTitle(audioService.getNowPlayingText());
            }
            updatePlayButtons(true);
            stopTimeBlink();
            if (seekBar != null) {
              seekBar.setProgress(0);
            }
            setCurrentTimeText("0:00");
            break;
          case Stopped:
            resetProgress();
            updatePlayButtons(false);
            stopTimeBlink();
            // On stop the title is blanked unless it already shows the no_track text.
            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
              setTrackTitle("");
            }
            break;
          case Playing:
            showsDuration();
            showsElapsedTime();
            updateNowPlaying();
            updatePlayButtons(true);
            stopTimeBlink();
            break;
          case Paused:
            updatePlayButtons(false);
            startTimeBlink();
            break;
          default:
            break;
        }
        // Each state change redraws the list so row indicators follow the playback state.
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
        return;
      }
      if ("net.mivorio.dev260045.app790948.broadcast.POSITION_CHANGED".equals(action)) {
        if (seekBar != null) {
          int position = intent.getIntExtra("net.mivorio.dev260045.app790948.extra.SEEK_POSITION", 0);
          seekBar.setProgress(position);
          setCurrentTimeText(formatTime(position));
          return;
        }
        showsElapsedTime();
        int position = intent.getIntExtra("net.mivorio.dev260045.app790948.extra.SEEK_POSITION", 0);
        setCurrentTimeText(formatTime(position));
        return;
      }
      if ("net.mivorio.dev260045.app790948.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
        showsNowPlayingText();
        String text = intent.getStringExtra("net.mivorio.dev260045.app790948.extra.NOW_PLAYING_TEXT");
        // Empty text becomes no_track. Non-empty text is blanked while the service is stopped and
        // the title is not no_track.
        if (text != null && text.length() != 0) {
          if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
              && statusText != null
              && !statusText.equals(getString(R.string.no_track))) {
            text = "";
          }
        } else {
          text = getString(R.string.no_track);
        }
        setTrackTitle(text);
        return;
      }
      if (!"net.mivorio.dev260045.app790948.broadcast.TRACK_CHANGED".equals(action)
          && "net.mivorio.dev260045.app790948.broadcast.ERROR".equals(action)) {
        String message = intent.getStringExtra("net.mivorio.dev260045.app790948.extra.ERROR_MESSAGE");
        if (message != null) {
          setTrackTitle(message);
        }
      }
    }
  }

  // reconciles the cache state of every playlist item with the files on disk and the player state
  final class CacheSyncTask extends AsyncTask {
    /**
     * Activity whose playlist, cache service and audio service the task reads.
     */
    Radio231566 activity;

    /**
     * Walks each playlist item and lines up the cache service's records with the disk and the
     * player. Saved items whose file is gone lose the flag, and downloaded-but-unsaved items
     * become saved or reset to NONE. Queued items are downloaded when allowed, and stale PLAYING
     * or STREAMING marks become STOPPED. It returns whether anything changed.
     */
    @Override
    protected final Object doInBackground(Object[] params) {
      Playlist currentPlaylist = activity.playlist;
      boolean changed = false;
      if (currentPlaylist != null && activity.cacheService != null) {
        boolean storageAvailable = NetworkUtils.isStorageAvailable();
        boolean downloadAllowed = NetworkUtils.isDownloadAllowed();
        if (activity.audioService != null) {
          boolean isCurrentPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
          // When the service plays another list, an empty item stands in for the current one, so
          // no row matches.
          AudioItem currentItem = isCurrentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
          int count = activity.playlist.size();
          changed = false;
          for (int i = 0; i < count && !isCancelled(); i++) {
            AudioItem audioitem = activity.playlist.getItem(i);
            if (audioitem != null) {
              String uri = audioitem.uri;
              boolean isCurrentItem = audioitem.isSameAs(currentItem);
              if (activity.cacheService.hasItem(uri)) {
                CacheItem cacheItem = activity.cacheService.getItem(uri);
                if (cacheItem.saved) {
                  if (!(storageAvailable && activity.isCachedFileAvailable(uri))) {
                    activity.cacheService.setItemSaved(uri, false);
                    changed = true;
                  }
                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                  if (storageAvailable && activity.isCachedFileAvailable(uri)) {
                    activity.cacheService.setItemSaved(uri, true);
                  } else {
                    activity.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                  }
                  changed = true;
                }
                CacheItem.CacheState state = cacheItem.state;
                if (downloadAllowed && state == CacheItem.CacheState.QUEUED) {
                  if (audioitem.isDownloadable() && !audioitem.type.isLiveStream()) {
                    activity.cacheService.download(audioitem.uri);
                  }
                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                    && (!isCurrentPlaylist || !isCurrentItem)) {
                  activity.cacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                  changed = true;
                }
              }
              // The current track's status is set from the player: STREAMING or PLAYING while
              // playing, PAUSED when paused; in any other state it is left as it is.
              if (isCurrentPlaylist && isCurrentItem) {
                AudioCacheService service;
                CacheItem.CacheState newState;
                if (activity.audioService.isPlaying()) {
                  if (activity.audioService.isStreaming()) {
                    service = activity.cacheService;
                    newState = CacheItem.CacheState.STREAMING;
                  } else {
                    service = activity.cacheService;
                    newState = CacheItem.CacheState.PLAYING;
                  }
                } else {
                  if (!activity.audioService.isPaused()) {
                    continue;
                  }
                  service = activity.cacheService;
                  newState = CacheItem.CacheState.PAUSED;
                }
                service.setItemStatus(uri, newState);
                changed = true;
              }
            }
          }
        } else {
          // Without a service only the saved-flag and disk checks run; playback statuses are left
          // alone.
          int count = activity.playlist.size();
          changed = false;
          for (int i = 0; i < count && !isCancelled(); i++) {
            AudioItem audioitem = activity.playlist.getItem(i);
            if (audioitem != null) {
              String uri = audioitem.uri;
              if (activity.cacheService.hasItem(uri)) {
                CacheItem cacheItem = activity.cacheService.getItem(uri);
                if (cacheItem.saved) {
                  if (storageAvailable && activity.isCachedFileAvailable(uri)) {
                    continue;
                  }
                  activity.cacheService.setItemSaved(uri, false);
                } else {
                  if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                    continue;
                  }
                  if (storageAvailable && activity.isCachedFileAvailable(uri)) {
                    activity.cacheService.setItemSaved(uri, true);
                  } else {
                    activity.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                  }
                }
                changed = true;
              }
            }
          }
        }
      } else if (activity.playlist != null) {
        AudioCacheService service = activity.cacheService;
      }
      return new Boolean(changed);
    }

    @Override
    protected final void onCancelled() {}

    /**
     * Redraws the list only when the task finished uncancelled and reported a change.
     */
    @Override
    protected final void onPostExecute(Object o) {
      Boolean result = (Boolean) o;
      if (!isCancelled() && result && activity.recyclerView != null) {
        RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      }
    }
  }
}

/*
 * Runs a radio playlist screen: the tracks appear in a RecyclerView, an AudioService plays them
 * and reports its state through local broadcasts, and a playlist manager service loads, expands
 * and saves the playlist. onCreate builds the playlist from resource arrays or asks the manager
 * for it; PlaylistManagerReceiver then swaps the result into the adapter and the service. onStart
 * binds and registers, and onStop saves, unbinds and unregisters. Track info runs from the context
 * menu through the progress dialog's onPrepareDialog, a background lookup and its callback into
 * the trackInfo fields, which the info dialog displays.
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
import android.graphics.Color;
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
 * Listens for clicks on the play, pause and stop buttons and, through PlaylistAdapter, for row
 * clicks and row context menus; row actions end in playTrack or onContextItemSelected.
 */
public class Radio231678 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
  private static boolean defaultEnabled = true;
  /**
   * Shared by all instances; isParentReachable asks it about the parent screen using the
   * "material" key.
   */
  private static MivorioActivity.ThemeChecker parentChecker = new MivorioActivity.ThemeChecker();

  private SeekBar seekBar;
  private AudioService audioService;
  private AudioServiceReceiver audioServiceReceiver;
  private PlaylistManagerReceiver playlistManagerReceiver;
  private AudioCacheService audioCacheService;
  private boolean cacheBound;
  private ServiceTask pendingLoader;
  private String statusText;
  private CacheSyncTask syncTask;
  private SetRingtoneReceiver setRingtoneReceiver;
  /**
   * Html recorded by the metadata listener's onError and compared by isNewHtml; it survives
   * recreation under the LastBad7Html bundle key. Declared volatile, so a value written on one
   * thread is visible to reads on another.
   */
  volatile String lastBadHtml;
  /**
   * -1 until onCreate fills it from AppInfo.getAppNameResId; share texts use it to name the app
   * when no track can be described.
   */
  int appIconId = -1;
  /**
   * Both start as 0xDFFFFFFF and are replaced in applyToolbarColors, which treats only an exact
   * Color.WHITE argument as a request to derive the color from the toolbar theme.
   */
  private int iconColor = 0xDFFFFFFF;
  private int accentColor = 0xDFFFFFFF;
  /**
   * True when startRefreshAnimation ran before the refresh menu item existed; onCreateOptionsMenu
   * replays the animation, and the flag is saved across recreation.
   */
  private boolean showProgressOnReady;
  /**
   * Decides whether onCreateOptionsMenu keeps the refresh item; it is set when the playlist is
   * expandable and saved with the instance state.
   */
  private boolean needRefreshAction;
  private int swatchColor;
  private boolean retainingInstance;
  /**
   * Row to start playing once, taken from the AutoPlayTrack extra on first creation; -1 means
   * none, and it goes back to -1 as soon as refreshAdapter or the service connection consumes it.
   */
  private int autoPlayTrackIndex = -1;
  /**
   * Sound type code (one of the PERMISSION_REQUEST_* values) and row waiting on a permission
   * dialog or the write-settings screen; -1 means nothing is pending, and every accept, deny or
   * cancel path puts both back to -1.
   */
  private int pendingRingtoneType = -1;
  private int pendingTrackIndex = -1;
  private int displayRotation = -1;
  private PlayerType playerMode = PlayerType.STREAM;
  /**
   * These flags gate both the context-menu entries and their handling in onContextItemSelected;
   * with the values set here, only track info and share are offered.
   */
  private boolean ringtoneMenuEnabled = false;
  private boolean notificationMenuEnabled = false;
  private boolean alarmMenuEnabled = false;
  private boolean shareMenuEnabled = true;
  /**
   * Controls the share action in the toolbar; when false, the item is removed from the options
   * menu.
   */
  private boolean shareActionEnabled = true;
  /**
   * Next visibility the blinker applies to the time view; it is flipped on every blink.
   */
  private boolean titleVisible = false;
  private boolean playlistExpandable;
  private boolean playFirstOnLoad;
  /**
   * Null until the options menu is created with a refresh item, and null again when that item is
   * removed; the refresh animation calls check it first.
   */
  private MenuItem refreshMenuItem;
  private Playlist playlist;
  private ImageButton playButton;
  private ImageButton pauseButton;
  private ImageButton stopButton;
  protected RecyclerView recyclerView;
  protected LinearLayoutManager layoutManager;
  private TextView timeCurrentView;
  private TextView trackTitleView;
  /**
   * Created with the activity, which Android constructs on the main thread, so runnables posted
   * here from fetch callbacks run where dialogs and views may be touched.
   */
  private final Handler handler = new Handler();

  /**
   * Each run applies titleVisible to the time view and then flips it, so starting from false the
   * view goes INVISIBLE, VISIBLE, INVISIBLE and so on; startBlinking and stopBlinking control the
   * Blinker.
   */
  private Blinker titleBlinker = new Blinker(new Runnable() {
    @Override
    public void run() {
      if (timeCurrentView != null) {
        timeCurrentView.setVisibility((titleVisible ? View.VISIBLE : View.INVISIBLE));
        titleVisible = !titleVisible;
      }
    }
  });

  /**
   * Refreshes the seek bar and time text from the service position and posts itself again after
   * 1000 ms only while the service is playing, so the chain ends by itself on pause or stop.
   */
  private Runnable progressUpdater = new Runnable() {
    @Override
    public void run() {
      if (audioService == null)
        return;

      if (seekBar != null) {
        int progress = audioService.getPosition();
        // A position of -1 means none is known, and the time text falls back to 0:00.
        if (progress != -1) {
          seekBar.setProgress(progress);
          setTimeText(TimeFormatter.format(progress));
        } else {
          seekBar.setProgress(progress);
          setTimeText("0:00");
        }
        if (audioService.isPlaying()) {
          seekBar.postDelayed(Radio231678.this.progressUpdater, 1000L);
        }
        return;
      }
      // Without a seek bar, the time view carries the repeat post; setTimeText above has already
      // looked it up if it was missing.
      int progress = audioService.getPosition();
      if (progress != -1) {
        setTimeText(TimeFormatter.format(progress));
      } else {
        setTimeText("0:00");
      }
      if (audioService.isPlaying()) {
        timeCurrentView.postDelayed(Radio231678.this.progressUpdater, 1000L);
      }
    }
  };

  /**
   * Builds the event name by lowercasing the activity type and appending a suffix, giving
   * "radio_event".
   */
  private static String getEventName() {
    String analyticsType = "Radio".toLowerCase();
    return analyticsType+"_event";
  }

  /**
   * Asks the playlist manager to expand the playlist again. A template playlist, built with no
   * addTracks call unlike onCreate's inline build, carries path, shuffle, repeat and id, while the
   * intent carries the resource arrays, the file name and a request to save afterwards. The answer
   * comes back as a PLAYLIST_EXPANDED or ERROR broadcast to PlaylistManagerReceiver, which also
   * stops the refresh animation started here.
   */
  private void expandPlaylist() {
    Intent intent = new Intent("net.mivorio.dev260045.app790948.Radio231678.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Radio231678_PlaylistManager.class);
    Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
    expander.path = "Radio231678/radio_playlist_790948_260045_231678";
    expander.source = Playlist.PlaylistSource.AUTOMATIC;
    expander.shuffleMode = getShuffleMode();
    expander.repeatMode = Playlist.RepeatMode.OFF;
    expander.id = getClass().getName();
    // The template is stored through the static setter before startService, so it is in place
    // before the manager can handle the EXPAND intent.
    Radio231678_PlaylistManager.setCurrentPlaylist(expander.build());
    intent.putExtra("net.mivorio.dev260045.app790948.PlaylistManager.extra.FILES_RES_ID",
        R.array.Radio231678_track_files);
    intent.putExtra("net.mivorio.dev260045.app790948.PlaylistManager.extra.TITLES_RES_ID",
        R.array.Radio231678_track_titles);
    intent.putExtra("net.mivorio.dev260045.app790948.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
        R.array.Radio231678_track_descriptions);
    intent.putExtra("net.mivorio.dev260045.app790948.PlaylistManager.extra.TRACK_TYPES_RES_ID",
        R.array.Radio231678_track_types);
    intent.putExtra("net.mivorio.dev260045.app790948.PlaylistManager.extra.FILENAME", "Radio231678_playlist.json");
    intent.putExtra("net.mivorio.dev260045.app790948.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    this.startService(intent);
    startRefreshAnimation();
  }

  /**
   * Maps a RingtoneManager type to its user-facing label for toasts; any other value throws
   * IllegalArgumentException, and startSetRingtone only passes the three types handled here.
   */
  private String getSoundTypeName(int type) {
    switch (type) {
      case RingtoneManager.TYPE_RINGTONE:
        return getString(R.string.ringtone);
      case RingtoneManager.TYPE_NOTIFICATION:
        return getString(R.string.notification_sound);
      case RingtoneManager.TYPE_ALARM:
        return getString(R.string.alarm_sound);
      default:
        throw new IllegalArgumentException("Invalid type: "+type);
    }
  }

  /**
   * Colors the player controls. An argument of exactly Color.WHITE means no color was supplied, so
   * the toolbar theme's text color is used when the theme attribute resolves; otherwise iconColor
   * keeps its previous value. accentColor then starts as iconColor and is tinted from the toolbar
   * theme when that resolves. Each control is colored only if it is present in the layout.
   */
  private void applyToolbarColors(int iconColor) {
    int toolbarTheme;
    if (iconColor == Color.WHITE) {
      // no color given, derive it from the toolbar theme
      toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
      if (toolbarTheme != 0) {
        int toolbarTextColor = ThemeUtils.getTextColor(ThemeUtils.obtainTheme(this, toolbarTheme));
        this.iconColor = toolbarTextColor;
      }
    } else {
      this.iconColor = iconColor;
    }
    accentColor = this.iconColor;
    toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
    if (toolbarTheme != 0) {
      int swatchColor = ThemeUtils.obtainTheme(this, toolbarTheme);
      accentColor = ThemeUtils.getTintColor(swatchColor, this.iconColor);
    }
    ImageView iv = (ImageView)findViewById(R.id.play);
    if (iv != null) {
      // SRC_IN keeps the icon's alpha shape and replaces its pixels with the color, so the glyph
      // is recolored without a background.
      iv.setColorFilter(this.iconColor, PorterDuff.Mode.SRC_IN);
    }
    iv = (ImageView)findViewById(R.id.pause);
    if (iv != null) {
      iv.setColorFilter(this.iconColor, PorterDuff.Mode.SRC_IN);
    }
    TextView tv = (TextView)findViewById(R.id.track_title);
    if (tv != null) {
      tv.setTextColor(this.iconColor);
    }
    tv = (TextView)findViewById(R.id.time_current);
    if (tv != null) {
      tv.setTextColor(this.iconColor);
    }
    iv = (ImageView)findViewById(R.id.stop);
    if (iv != null) {
      iv.setColorFilter(this.iconColor, PorterDuff.Mode.SRC_IN);
    }
  }

  @Override
  protected String getActivityTypeForAnalytics() {
    return "Radio";
  }

  @Override
  protected String getActivityTitleForAnalytics() {
    return getString(R.string.Radio231678_activity_title);
  }

  @Override
  protected boolean isParentReachable() {
    return parentChecker.isReachable(this, "material");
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
  protected boolean getHandleCustomWindowColor() {
    return false;
  }

  @Override
  protected boolean isToolbarEnabled() {
    return true;
  }

  @Override
  protected void setContentView() {
    setContentView(R.layout.audio_main);
  }

  /**
   * Color.WHITE as the swatch means none was found, so the controls background is left unchanged;
   * the title color is always passed on, where WHITE again means derive it from the theme.
   */
  @Override
  protected void onToolbarSwatchReady(int swatchColor, int titleColor) {
    if (swatchColor != Color.WHITE) {
      this.swatchColor = swatchColor;
      LinearLayout ll = (LinearLayout)findViewById(R.id.music_controls);
      if (ll != null) {
        ll.setBackgroundColor(this.swatchColor);
      }
    }
    applyToolbarColors(titleColor);
  }

  @Override
  protected void onUserLeaveHint() {
  }

  @Override
  public void onBackPressed() {
    super.onBackPressed();
  }

  /**
   * Builds the share text for one track. The title gets a parenthesised list of album, artist and
   * year, keeping only the non-empty ones in that order, and the uri is appended when it is
   * shareable. For title Song, no album, artist Band and year 1999, the inner text is "Song (Band,
   * 1999)"; with all three empty it stays "Song". A track without a title uses its uri alone, and
   * a null item gives empty inner text; the result always goes through R.string.listening_to.
   */
  private String describeTrack(AudioItem audioItem) {
    String albumLine = "";
    if (audioItem != null) {
      String title = audioItem.title;
      if (title != null && title.length() > 0) {
        String album = audioItem.album;
        String artist = audioItem.artist;
        String year = audioItem.year;
        boolean useAlbum = (album != null && album.length() > 0);
        boolean useArtist = (artist != null && artist.length() > 0);
        boolean useYear = (year != null && year.length() > 0);
        if (useAlbum || useArtist || useYear) {
          String line = title+" (";
          if (useAlbum) {
            line += album;
            if (useArtist) {
              line += ", "+artist;
            }
            if (useYear) {
              line += ", "+year;
            }
          } else if (!useArtist) {
            if (useYear) {
              line += year;
            }
          } else {
            line += artist;
            if (useYear) {
              line += ", "+year;
            }
          }
          title = line+")";
        }
        // title is non-empty at this point, so the uri is always separated from it by one space.
        if (audioItem.hasShareableUri()) {
          albumLine = (title.length() > 0 ? title+" " : title)+audioItem.uri;
        } else {
          albumLine = title;
        }
      } else {
        // With no title, the uri is the only thing to share; if it is also empty, the inner text
        // stays empty.
        String from = audioItem.uri;
        if (from != null && from.length() > 0) {
          albumLine = audioItem.uri;
        }
      }
    }
    return getString(R.string.listening_to, albumLine);
  }

  /**
   * Second step of setting a track as a sound, after write-settings access: it records the type
   * and row, then needs WRITE_EXTERNAL_STORAGE. Without it, either a rationale dialog or a direct
   * request follows, with the type code as request code so onRequestPermissionsResult can tell the
   * sound types apart. With it, the matching RingtoneManager type is started at once and the
   * pending pair is cleared.
   */
  private void setSoundWithPermission(int type, int trackIndex) {
    pendingRingtoneType = type;
    pendingTrackIndex = trackIndex;
    int writePermissionCheck = ContextCompat.checkSelfPermission(this,
        Manifest.permission.WRITE_EXTERNAL_STORAGE);

    if (writePermissionCheck != PackageManager.PERMISSION_GRANTED) {
      // Should we show an explanation?
      if (ActivityCompat.shouldShowRequestPermissionRationale(this,
            Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
        DialogInterface.OnClickListener commonListener = new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            // Both buttons share this listener; only the positive one requests the permission, and
            // the negative or any other button drops the pending request.
            switch (which) {
              case DialogInterface.BUTTON_POSITIVE:
                // callback is onRequestPermissionsResult
                ActivityCompat.requestPermissions(Radio231678.this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingRingtoneType);
                break;
              default:
                pendingRingtoneType = -1;
                pendingTrackIndex = -1;
                break;
            }
          }
        };

        // Back or tapping outside the dialog also drops the pending request, so a stale row is
        // never used later.
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
          @Override
          public void onCancel(DialogInterface dialog) {
            pendingRingtoneType = -1;
            pendingTrackIndex = -1;
          }
        };

        String message = getString(R.string.file_save_permission_request);
        showConfirmDialog(message, commonListener, cancelListener);
      } else {
        // No explanation needed, we can request the permission;
        // callback is onRequestPermissionsResult
        ActivityCompat.requestPermissions(this,
            new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
            type);
      }
    } else {
      switch (type) {
        case PERMISSION_REQUEST_RINGTONE:
          startSetRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
          break;
        case PERMISSION_REQUEST_NOTIFICATION:
          startSetRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
          break;
        case PERMISSION_REQUEST_ALARM:
          startSetRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
          break;
        default:
          break;
      }
      pendingRingtoneType = -1;
      pendingTrackIndex = -1;
    }
  }

  /**
   * Asks the manager to load the saved playlist file, passing maxAgeMillis as the
   * MAX_AGE_MILLISECS extra; the manager's answer arrives as a PLAYLIST_LOADED,
   * PLAYLIST_NOT_LOADED or ERROR broadcast, and PlaylistManagerReceiver starts an expansion on
   * NOT_LOADED.
   */
  private void loadPlaylist(long maxAgeMillis) {
    Intent intent = new Intent("net.mivorio.dev260045.app790948.Radio231678.PlaylistManager.action.LOAD", null, this, Radio231678_PlaylistManager.class);
    intent.putExtra("net.mivorio.dev260045.app790948.PlaylistManager.extra.FILENAME", "Radio231678_playlist.json");
    intent.putExtra("net.mivorio.dev260045.app790948.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
    startService(intent);
  }

  /**
   * Shows an OK/Cancel dialog where both buttons report to the same listener, told apart by the
   * which argument; dismissal without a button goes to cancelListener.
   */
  private void showConfirmDialog(String messages, DialogInterface.OnClickListener dialogListener, DialogInterface.OnCancelListener cancelListener) {
    new android.support.v7.app.AlertDialog.Builder(this)
        .setMessage(messages)
        .setPositiveButton(android.R.string.ok, dialogListener)
        .setNegativeButton(android.R.string.cancel, dialogListener)
        .setOnCancelListener(cancelListener)
        .create()
        .show();
  }

  /**
   * True only when the cache service is bound, the name is non-empty and the path the service maps
   * it to exists on disk; CacheSyncTask passes item uris here.
   */
  private boolean isCachedFile(String fileName) {
    return audioCacheService != null && fileName != null && fileName.length() > 0
        && new File(audioCacheService.getFilePath(fileName)).exists();
  }

  /**
   * Background pass that reconciles each playlist item's cache entry with what is on disk and with
   * the player's state. It returns true when any entry was changed, so onPostExecute can redraw
   * the list. The activity field has no constructor and must be set before execute, since
   * doInBackground dereferences it.
   */
  final class CacheSyncTask extends AsyncTask {
    Radio231678 activity;

    @Override
    protected final void onCancelled() {
    }

    @Override
    protected final Object doInBackground(Object[] params) {
      Playlist playlist = activity.playlist;
      boolean rv = false;
      if (playlist != null && activity.audioCacheService != null) {
        // isWifiOn takes the value of NetworkUtils.isStorageAvailable() and isWifiAutoDownloadOn
        // that of isDownloadAllowed(); each is read once for the whole pass.
        boolean isWifiOn = NetworkUtils.isStorageAvailable();
        boolean isWifiAutoDownloadOn = NetworkUtils.isDownloadAllowed();
        if (activity.audioService != null) {
          // get currently playing track
          boolean isCurrentTrack = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
          AudioItem currentTrack = isCurrentTrack ? activity.audioService.getCurrentItem() : AudioItem.empty();

          int count = activity.playlist.size();
          // isCancelled is checked before each item, so cancel(true) from onStop ends the pass
          // between items.
          for (int i = 0; i < count && !this.isCancelled(); ++i) {
            AudioItem audioItem = activity.playlist.getItem(i);
            if (audioItem != null) {
              String from = audioItem.uri;
              boolean isMatch = audioItem.isSameAs(currentTrack);
              if (activity.audioCacheService.hasItem(from)) {
                CacheItem cacheItem = activity.audioCacheService.getItem(from);
                // A saved entry whose file is gone, or one found while isWifiOn is false, is
                // marked unsaved. A downloaded but unsaved entry becomes saved if its file exists
                // and isWifiOn is true, and is reset to NONE otherwise.
                if (cacheItem.saved) {
                  if (!(isWifiOn && activity.isCachedFile(from))) {
                    activity.audioCacheService.setItemSaved(from, false);
                    rv = true;
                  }
                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                  if (isWifiOn && activity.isCachedFile(from)) {
                    activity.audioCacheService.setItemSaved(from, true);
                  } else {
                    activity.audioCacheService.setItemStatus(from, CacheItem.CacheState.NONE);
                  }
                  rv = true;
                }
                // status is read from the CacheItem fetched above, before this iteration's
                // updates. A QUEUED entry starts downloading only when downloads are allowed and
                // the item is downloadable and not a live stream; a PLAYING or STREAMING entry
                // that is not this playlist's current track is set to STOPPED.
                CacheItem.CacheState status = cacheItem.state;
                if (isWifiAutoDownloadOn && status == CacheItem.CacheState.QUEUED) {
                  if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                    activity.audioCacheService.download(audioItem.uri);
                  }
                } else if ((status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING)
                    && (!isCurrentTrack || !isMatch)) {
                  activity.audioCacheService.setItemStatus(from, CacheItem.CacheState.STOPPED);
                  rv = true;
                }
              }
              // if currently playing track and it matched the selected track
              if (isCurrentTrack && isMatch) {
                CacheItem.CacheState status;
                if (activity.audioService.isPlaying()) {
                  status = activity.audioService.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING;
                } else if (activity.audioService.isPaused()) {
                  status = CacheItem.CacheState.PAUSED;
                } else {
                  continue;
                }
                activity.audioCacheService.setItemStatus(from, status);
                rv = true;
              }
            }
          }
        } else {
          // Without a bound AudioService, only the saved and downloaded reconciliation runs;
          // playback states are not touched.
          int count = activity.playlist.size();
          for (int i = 0; i < count && !this.isCancelled(); ++i) {
            AudioItem audioItem = activity.playlist.getItem(i);
            if (audioItem != null) {
              String from = audioItem.uri;
              if (activity.audioCacheService.hasItem(from)) {
                CacheItem cacheItem = activity.audioCacheService.getItem(from);
                if (cacheItem.saved) {
                  if (isWifiOn && activity.isCachedFile(from)) {
                    continue;
                  }
                  activity.audioCacheService.setItemSaved(from, false);
                } else {
                  if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                    continue;
                  }
                  if (isWifiOn && activity.isCachedFile(from)) {
                    activity.audioCacheService.setItemSaved(from, true);
                  } else {
                    activity.audioCacheService.setItemStatus(from, CacheItem.CacheState.NONE);
                  }
                }
                rv = true;
              }
            }
          }
        }
      } else if (activity.playlist != null) {
        AudioCacheService cacheService = activity.audioCacheService;
      }
      return rv;
    }

    @Override
    protected final void onPostExecute(Object result) {
      // doInBackground always returns a boxed boolean, so this unboxing never meets null; the
      // isCancelled check skips the redraw for a cancelled task.
      Boolean changed = (Boolean)result;
      if (!isCancelled() && changed && activity.recyclerView != null) {
        RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      }
    }
  }

  /**
   * statusText is kept even when the view is missing, because onSaveInstanceState stores it and
   * onCreate re-applies it. Finding the view also makes trackTitleView non-null, which tells
   * updateNowPlaying to stop overwriting the title.
   */
  private void setTrackTitle(String title) {
    statusText = title;
    if (trackTitleView == null)
      trackTitleView = (TextView) findViewById(R.id.track_title);
    if (trackTitleView != null)
      trackTitleView.setText(title);
  }

  /**
   * Looks the time view up once and caches it; the blinker, progressUpdater and stopBlinking rely
   * on this field being set here.
   */
  private void setTimeText(String text) {
    if (timeCurrentView == null) {
      timeCurrentView = (TextView) findViewById(R.id.time_current);
    }
    if (timeCurrentView != null) {
      timeCurrentView.setText(text);
    }
  }

  /**
   * Final step of setting a sound. It refuses with a toast when external storage is not mounted,
   * no playlist exists, the row is invalid, the item is a live stream, or a ringtone is requested
   * on a device without telephony. Otherwise SetRingtoneService gets the item, the playlist folder
   * and the RingtoneManager type.
   */
  private void startSetRingtone(int trackIndex, int type) {
    boolean sdCardExist = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());

    if (sdCardExist) {
      if (playlist != null) {
        AudioItem audioItem = (playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null);
        if (audioItem != null) {
          if (audioItem.type.isLiveStream()) {
            // Live streams can't be set as a sound
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
          } else if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
          } else {
            Intent intent = new Intent(this, SetRingtoneService.class);
            intent.putExtra("net.mivorio.dev260045.app790948.SetRingtoneService.AUDIO_ITEM", audioItem);
            intent.putExtra("net.mivorio.dev260045.app790948.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
            intent.putExtra("net.mivorio.dev260045.app790948.SetRingtoneService.RINGTONE_TYPE", type);
            startService(intent);
          }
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

  public class SetRingtoneReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent inIntent) {
      String action = inIntent.getAction();

      if ("net.mivorio.dev260045.app790948.SetRingtoneService.RINGTONE_SET".equals(action)) {
      } else if ("net.mivorio.dev260045.app790948.SetRingtoneService.ERROR".equals(action)) {
      }
    }
  }

  /**
   * Binds the playlist to the list, creating the adapter on first use and swapping the playlist
   * afterwards. It then restores the scroll position saved by savePlaybackState and consumes a
   * pending autoplay request once.
   */
  private void refreshAdapter() {
    if (recyclerView == null)
      return;

    if (recyclerView.getAdapter() == null) {
      // The activity fills the first three arguments; it also implements both PlaylistAdapter
      // listener interfaces.
      recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio231678));
    } else {
      PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
      if (adapter != null) {
        adapter.setPlaylist(playlist);
      }
    }

    SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
    if (prefs != null) {
      int scrollToIndex = prefs.getInt("listIndex", 0);
      if (layoutManager != null)
        layoutManager.scrollToPosition(scrollToIndex);
    }

    // Playback starts only when the service is stopped, or paused on another playlist, so a paused
    // track of this playlist is never replaced. Either way the request is spent: with
    // autoPlayTrackIndex 2 and the service paused on this playlist, nothing plays and the index
    // returns to -1.
    if (playlist != null && audioService != null) {
      if (autoPlayTrackIndex >= 0) {
        boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
        if (audioService.isStopped() || (audioService.isPaused() && isCurrentPlaylist == false)) {
          playTrack(autoPlayTrackIndex);
        }
        autoPlayTrackIndex = -1;
        playFirstOnLoad = false;
      } else if (playFirstOnLoad) {
        boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
        if (audioService.isStopped() || (audioService.isPaused() && isCurrentPlaylist == false)) {
          playTrack(0);
        }
        playFirstOnLoad = false;
      }
    }
  }

  /**
   * The pause button shows only while this activity's playlist is playing; in every other case the
   * play button shows, so at most one of the two is visible.
   */
  private void updatePlayPause(boolean isPlaying) {
    boolean visible = isPlaying && isPlayingPlaylist();

    if (playButton == null) {
      playButton = (ImageButton) findViewById(R.id.play);
    }
    if (playButton != null)
    {
      if (visible) {
        playButton.setVisibility(View.GONE);
      } else {
        playButton.setVisibility(View.VISIBLE);
      }
    }
    if (pauseButton == null) {
      pauseButton = (ImageButton) findViewById(R.id.pause);
    }
    if (pauseButton != null)
    {
      if (visible) {
        pauseButton.setVisibility(View.VISIBLE);
      } else {
        pauseButton.setVisibility(View.GONE);
      }
    }
  }

  /**
   * True for a non-null value different from lastBadHtml: with lastBadHtml null, any non-null
   * value is new, and null is never new. onPrepareDialog uses it to choose between fetching live
   * metadata and showing empty info.
   */
  private boolean isNewHtml(String html) {
    if (html != null && !html.equals(lastBadHtml)) {
      return true;
    }
    return false;
  }

  /**
   * First step of setting a sound when system settings cannot be written. After confirmation, the
   * system write-settings screen for this package opens with request code
   * REQUEST_SYSTEM_ALERT_WINDOW, and onActivityResult resumes with the stored type and row.
   * Declining or cancelling clears them.
   */
  private void requestWriteSettings(int type, int trackIndex) {
    pendingRingtoneType = type;
    pendingTrackIndex = trackIndex;
    DialogInterface.OnClickListener dialogListener = new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int which) {
        switch (which) {
          case DialogInterface.BUTTON_POSITIVE:
            Intent manageIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
            manageIntent.setData(Uri.parse("package:net.mivorio.dev260045.app790948"));
            startActivityForResult(manageIntent, REQUEST_SYSTEM_ALERT_WINDOW);
            break;
          default:
            pendingRingtoneType = -1;
            pendingTrackIndex = -1;
            break;
        }
      }
    };

    DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
      @Override
      public void onCancel(DialogInterface dialog) {
        pendingRingtoneType = -1;
        pendingTrackIndex = -1;
      }
    };

    String message = getString(R.string.write_settings_permission_request);
    showConfirmDialog(message, dialogListener, cancelListener);
  }

  /**
   * One Toast is reused, so a new message replaces the text of the one on screen instead of
   * queuing behind it.
   */
  private Toast toast = null;

  private void showToast(String message) {
    if (message == null || message.length() == 0) {
      return;
    }
    if (toast == null) {
      toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
    }
    if (toast != null) {
      toast.setText(message);
      toast.show();
    }
  }

  /**
   * Applies the mode to this activity's playlist and to the service's playlist, which may be the
   * same object, then stores it as PLAYLIST_MODE in the shared audio preferences. commit writes
   * synchronously on the calling thread; a null or empty message shows no toast.
   */
  private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
    if (playlist != null) {
      playlist.shuffleMode = mode;
    }
    Playlist currentPlaylist = null;
    if (audioService != null) {
      currentPlaylist = audioService.getPlaylist();
    }
    if (currentPlaylist != null) {
      currentPlaylist.shuffleMode = mode;
    }
    SharedPreferences prefs = getAudioPrefs();
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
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
   * Works like setShuffleMode, but the service is told through setRepeatMode and the value is
   * stored as REPEAT_MODE.
   */
  private void setRepeatMode(Playlist.RepeatMode mode, String message) {
    if (audioService != null) {
      audioService.setRepeatMode(mode);
    }
    if (playlist != null) {
      playlist.repeatMode = mode;
    }
    SharedPreferences prefs = getAudioPrefs();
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
   * Returns this playlist's mode when a playlist exists, otherwise the service's mode, otherwise
   * SEQUENTIAL; the outer branch is always taken because mode starts null.
   */
  private Playlist.ShuffleMode getShuffleMode() {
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
   * Write-settings access needs a runtime check from API 23 (M) on; earlier versions always report
   * true.
   */
  private boolean canWriteSettings() {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      return Settings.System.canWrite(this);
    }
    return true;
  }

  /**
   * A missing TelephonyManager counts as telephony present; only a manager reporting
   * PHONE_TYPE_NONE gives false, which hides the ringtone entry and blocks ringtones in
   * startSetRingtone.
   */
  private boolean hasTelephony() {
    TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
    boolean deviceSupported = (tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    return deviceSupported;
  }

  /**
   * Sets up the views and the playlist, restores the track-info and menu state from a saved
   * bundle, and decides how the playlist is obtained depending on whether the manager is busy.
   */
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // Created here because onStart, which follows, registers the receivers with it.
    localBroadcastManager = LocalBroadcastManager.getInstance(this);
    setToolbarTitle(R.string.Radio231678_activity_title);
    ViewStub indicators = (ViewStub) findViewById(R.id.music_controls);
    if (indicators != null) {
      indicators.setLayoutResource(R.layout.radio_controls);
      // With NO_ID, the inflated root keeps the id from its own layout instead of taking the
      // stub's.
      indicators.setInflatedId(View.NO_ID);
      View inflated = indicators.inflate();
      if (inflated == null) {
        indicators.setVisibility(View.GONE);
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

    // The layout must contain R.id.recycler, since the result is used without a null check. A
    // fixed size lets RecyclerView skip re-measuring itself when rows change.
    recyclerView = (RecyclerView)findViewById(R.id.recycler);
    recyclerView.setHasFixedSize(true);
    layoutManager = new LinearLayoutManager(this);
    recyclerView.setLayoutManager(layoutManager);

    if (appIconId == -1) {
      appIconId = AppInfo.getAppNameResId(this);
    }

    // selected becomes true when the info dialog was showing or a lookup was pending; together
    // with showingTrackInfo it makes the load below ask for age 0.
    boolean selected = false;
    if (savedInstanceState != null) {
      selected = showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
      // The LastBad7Html key must match the one written in onSaveInstanceState.
      lastBadHtml = savedInstanceState.getString("LastBad7Html");
      trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
      if (trackInfoItem != null) {
        selected = true;
      }
      trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
      trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
      trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
      trackInfoYear = savedInstanceState.getString("TrackInfoYear");
      trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
      trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
      trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
      statusText = savedInstanceState.getString("StatusText");
      // Re-applying the status text also caches trackTitleView, so updateNowPlaying will not
      // overwrite it with the service's text.
      if (statusText != null) {
        setTrackTitle(statusText);
      }

      showProgressOnReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
      needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
      playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
    }

    Intent intent = getIntent();
    // Extras are read only on first creation, so a recreated activity does not replay the autoplay
    // request.
    if (intent != null && savedInstanceState == null) {
      autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
      intent.getBooleanExtra("fromNotification", false);
    }
    playFirstOnLoad = false;

    // When the manager is idle, an expandable playlist is requested from its saved file, while a
    // fixed one is built here from the resource arrays and shown at once. When the manager is
    // busy, the playlist arrives later through PlaylistManagerReceiver, and only the expandable
    // flag and the animation are set up.
    if (!Radio231678_PlaylistManager.isLoadingOrExpanding(this)) {
      playlistExpandable = Playlist.isExpandable(this,
          R.array.Radio231678_track_types, R.array.Radio231678_track_files);
      if (playlistExpandable) {
        needRefreshAction = true;

        // The age is 0 when restoring track-info state, otherwise 24 * 60 * 60 * 1000 = 86,400,000
        // ms, well inside int range before the widening to long.
        long maxAgeMillis = showingTrackInfo || selected ? (long) 0 : 24 * 60 * 60 * 1000;
        loadPlaylist(maxAgeMillis); // load it if older than 24 hours
      } else {
        // expand playlist now
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Radio231678/radio_playlist_790948_260045_231678";
        expander = expander.addTracks(this,
            R.array.Radio231678_track_files,
            R.array.Radio231678_track_titles,
            R.array.Radio231678_track_descriptions,
            R.array.Radio231678_track_types);
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.id = getClass().getName();
        playlist = expander.build();
        refreshAdapter();
      }
    } else {
      if (savedInstanceState == null) {
        playlistExpandable = Playlist.isExpandable(this,
            R.array.Radio231678_track_types, R.array.Radio231678_track_files);
        needRefreshAction = playlistExpandable;
      }
      if (Radio231678_PlaylistManager.isExpanding(this)) {
        startRefreshAnimation();
      }
    }
    // Volume keys adjust the music stream while this screen is in front.
    setVolumeControlStream(AudioManager.STREAM_MUSIC);

    LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
    AdHelper.loadContentAd(this, adLayout);

    WindowManager wm = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
    Display display = wm.getDefaultDisplay();
    if (display != null) {
      displayRotation = display.getRotation();
    }
    // Color.WHITE here means derive the icon color from the toolbar theme; onToolbarSwatchReady
    // may recolor the controls later.
    applyToolbarColors(Color.WHITE);
  }

  /**
   * Request code for the write-settings screen, kept apart from the permission request codes 1 to
   * 3.
   */
  static final int REQUEST_SYSTEM_ALERT_WINDOW = 50;

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    // resultCode is not used; whether access was granted is read again through canWriteSettings.
    // Only a complete pending pair resumes the storage permission step.
    if (requestCode == REQUEST_SYSTEM_ALERT_WINDOW) {
      if (canWriteSettings()) {
        if (pendingRingtoneType != -1 && pendingTrackIndex != -1) {
          setSoundWithPermission(pendingRingtoneType, pendingTrackIndex);
        }
      } else {
        // Permission Denied
        pendingRingtoneType = -1;
        pendingTrackIndex = -1;
      }
    }
    super.onActivityResult(requestCode, resultCode, data);
  }

  @Override
  public void onDelayedAdLoad() {
    super.onDelayedAdLoad();
    LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
    AdHelper.loadContentAd(this, adLayout);
  }

  /**
   * Request codes are the sound type codes used by setSoundWithPermission. An empty grantResults
   * means the request was interrupted and counts as a denial. pendingTrackIndex is read before the
   * reset below, and the pending pair is cleared for every request code, unknown ones included.
   */
  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    switch (requestCode) {
      case PERMISSION_REQUEST_RINGTONE: {
        // if request is cancelled, the result arrays are empty
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          startSetRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
        }
        break;
      }
      case PERMISSION_REQUEST_NOTIFICATION: {
        // if request is cancelled, the result arrays are empty
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          startSetRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
        }
        break;
      }
      case PERMISSION_REQUEST_ALARM: {
        // if request is cancelled, the result arrays are empty
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          startSetRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
        }
        break;
      }
      default: {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
      }
    }
    pendingRingtoneType = -1;
    pendingTrackIndex = -1;
  }

  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {
    return super.onPrepareOptionsMenu(menu);
  }

  /**
   * Writes the keys onCreate reads back. The scroll offset is taken from the live dialog only
   * while it is showing; otherwise no TrackInfoScrollY key is written and onCreate falls back to
   * 0.
   */
  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    if (trackInfoItem != null) {
      outState.putParcelable("GettingTrackInfo", trackInfoItem);
    }
    outState.putString("LastBad7Html", lastBadHtml);
    outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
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
    outState.putBoolean("StartProgressWhenActionReady", showProgressOnReady);
    outState.putBoolean("NeedRefreshAction", needRefreshAction);
    outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
    outState.putString("StatusText", statusText);
  }

  /**
   * Saves the list position on every pause, so refreshAdapter can scroll back after a return or
   * recreation.
   */
  @Override
  protected void onPause() {
    super.onPause();
    savePlaybackState();
    retainingInstance = false;
  }

  /**
   * Stores the first fully visible row, or 0 when no row is fully visible (-1), plus the
   * playlist's playback state and current index, in this activity's own preferences;
   * refreshAdapter scrolls back to listIndex.
   */
  private void savePlaybackState() {
    if (layoutManager == null)
      return;

    int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
    if (listIndex == -1)
      listIndex = 0;

    SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putInt("listIndex", listIndex);
        if (playlist != null) {
          editor.putString("playerState", playlist.playbackState.name());
          editor.putInt("currentTrack", playlist.getCurrentIndex());
        }
        editor.commit();
      }
    }
  }

  /**
   * On connect, it shares playlists with the service: an empty service gets this playlist, while a
   * service already holding the same playlist lends its instance to this activity and the adapter,
   * so both see the same current index and state. A pending autoplay or play-first request is
   * consumed last.
   */
  private ServiceConnection audioConnection = new ServiceConnection()
  {
    @Override
    public void onServiceDisconnected(ComponentName name)
    {
      audioServiceBound = false;
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder service)
    {
      // The service is reached through the binder's serviceRef; callers below still check
      // audioService for null.
      audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
      audioServiceBound = true;

      updateNowPlaying();
      // A paused track of this playlist makes the time view blink, matching the Paused handling in
      // AudioServiceReceiver.
      if (audioService != null && isPlayingPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
        startBlinking();
      }
      if (playlist != null && audioService != null) {
        Playlist serviceList = audioService.getPlaylist();
        if (serviceList == null || serviceList.size() == 0) {
          audioService.setPlaylist(playlist);
          audioService.playerType = 3;
          audioService.setAutoPlay(false);
        } else {
          if (playlist.isSamePlaylist(serviceList)) {
            playlist = serviceList;
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
              adapter.setPlaylist(serviceList);
            }
          }
        }
        if (autoPlayTrackIndex >= 0) {
          if (audioService.isStopped() || (audioService.isPaused() && playlist.isSamePlaylist(audioService.getPlaylist()) == false)) {
            playTrack(autoPlayTrackIndex);
          }
          autoPlayTrackIndex = -1;
          playFirstOnLoad = false;
        } else if (playFirstOnLoad) {
          // Unlike the autoplay branch above, track 0 is started without checking the service
          // state.
          playTrack(0);
          playFirstOnLoad = false;
        }
      }
    }
  };

  /**
   * Points the cache service at the common cache file and asks it to merge this activity's own
   * cache file into it.
   */
  private ServiceConnection cacheConnection = new ServiceConnection() {
    @Override
    public void onServiceDisconnected(ComponentName name) {
      cacheBound = false;
      pendingLoader = null;
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
      audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
      cacheBound = true;

      audioCacheService.switchFile("audio_cache.dat");
      audioCacheService.requestMerge("Radio231678_cache.dat");
    }
  };

  /**
   * Preferences file shared by name across activities, unlike getPreferences, which is private to
   * this activity class; shuffle and repeat modes are stored here, the list position there.
   */
  private SharedPreferences getAudioPrefs() {
    return this.getSharedPreferences(AUDIO_PREFERENCES_ID, Context.MODE_PRIVATE);
  }

  /**
   * bound is true between onServiceConnected and unbinding; binding is set before each
   * bindService, so onStart does not bind a second time while a connection is pending. onStop
   * clears both.
   */
  private boolean audioServiceBound = false;
  private boolean audioServiceBinding = false;

  /**
   * Refreshes title, time and buttons only when the service plays this playlist. The title is
   * taken from the service only while trackTitleView is null, which playTrack and onStop arrange,
   * so a title set in between is kept.
   */
  private void updateNowPlaying() {
    if (audioService == null)
      return;

    boolean playListMatch = isPlayingPlaylist();

    if (playListMatch) {
      // Update the status text and time view with the current playing track
      if (audioService.hasCurrentTrack()) {
        if (trackTitleView == null)
          setTrackTitle(audioService.getNowPlayingText());

        int progress = audioService.getPosition();
        if (progress != -1) {
          setTimeText(TimeFormatter.format(progress));
        } else {
          setTimeText("0:00");
        }
        if (audioService.isPlaying() && timeCurrentView != null) {
          // Removing first keeps a single update chain; two posted chains would update twice a
          // second.
          timeCurrentView.removeCallbacks(progressUpdater);
          timeCurrentView.postDelayed(progressUpdater, 1000);
        }
      } else {
        setTimeText("0:00");
      }

      updatePlayPause(audioService.isPlaying());
    }
  }

  private boolean isPlayingPlaylist() {
    boolean rv = false;
    if (audioService != null) {
      if (playlist != null) {
        Playlist serviceList = audioService.getPlaylist();
        rv = playlist.isSamePlaylist(serviceList);
      }
    }
    return rv;
  }

  /**
   * Hands newPlaylist to the service while keeping the current track. If the service's list does
   * not match this activity's playlist field, which callers here have already set to newPlaylist,
   * the service must hold the same playlist, or the method returns without touching the service.
   * The index is the service's own current index when it still points at the service's current
   * item; otherwise it is searched in newPlaylist by item and then by uri, and it is applied only
   * if valid.
   */
  private void syncServicePlaylist(Playlist newPlaylist) {
    if (audioService != null && newPlaylist != null) {
      Playlist serviceList = audioService.getPlaylist();
      if (serviceList != null) {
        Playlist.ensureInitialized();
        if (!serviceList.matches(playlist)) {
          if (!serviceList.isSamePlaylist(newPlaylist)) {
            return;
          }
          // carry the current track over to the new playlist
          int index = serviceList.getCurrentIndex();
          if (index == -1 || !AudioItem.areSame(serviceList.getItem(index), audioService.getCurrentItem())) {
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
        // The playback state is copied whenever the service had a list, even when no index was
        // carried over.
        newPlaylist.playbackState = audioService.getState();
      }
      audioService.setPlaylist(newPlaylist);
      audioService.playerType = 3;
    }
  }

  /**
   * Leaves the time view visible, so stopping mid-blink never leaves it hidden.
   */
  private void stopBlinking() {
    if (titleBlinker != null && timeCurrentView != null) {
      titleBlinker.stop();
      timeCurrentView.setVisibility(View.VISIBLE);
    }
  }

  private void startBlinking() {
    if (titleBlinker != null) {
      titleBlinker.start();
    }
  }

  /**
   * This is the only place seekBar is looked up; until it runs, progressUpdater and the position
   * broadcast take their branches without a seek bar.
   */
  private void resetProgress() {
    if (seekBar == null)
      seekBar = (SeekBar) findViewById(R.id.seekbar);
    if (seekBar != null) {
      seekBar.setProgress(0);
    }
    setTimeText("0:00");
  }

  /**
   * Expands the refresh item's action view when the menu exists; otherwise showProgressOnReady
   * remembers the request for onCreateOptionsMenu.
   */
  private void startRefreshAnimation() {
    boolean showLater = false;
    if (refreshMenuItem != null) {
      android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
    } else {
      showLater = true;
    }

    this.showProgressOnReady = showLater;
  }

  /**
   * Also clears showProgressOnReady, so a menu created later does not start the animation.
   */
  private void stopRefreshAnimation() {
    if (refreshMenuItem != null) {
      android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
    }
    showProgressOnReady = false;
  }

  /**
   * Selects a row and asks the service to play it. The current index is set first, even if the
   * adapter has no item for the row and the method returns early. With a service, the whole
   * playlist is handed over before the play intent carries the row index.
   */
  private void playTrack(int trackIndex) {
    if (playlist != null) {
      playlist.setCurrentIndex(trackIndex);
    }
    AudioItem audioItem;
    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
    if (adapter != null) {
      audioItem = (AudioItem)adapter.getItem(trackIndex);
    } else {
      audioItem = null;
    }
    if (audioItem == null)
      return;

    if (audioService != null) {
      audioService.setPlaylist(playlist);
      audioService.playerType = 3;
      audioService.setAutoPlay(false);

      Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
      intent.putExtra("net.mivorio.dev260045.app790948.extra.TRACK_INDEX", trackIndex);
      startService(intent);

      // Clearing the view reference makes updateNowPlaying take the service's title once again.
      trackTitleView = null;

      // An unbound service is bound with the play intent and refreshed from onServiceConnected; a
      // bound one is refreshed at once.
      if (audioServiceBound == false) {
        audioServiceBinding = true;
        bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
      } else {
        updateNowPlaying();
      }
    }
  }

  @Override
  protected void onRestoreInstanceState(Bundle savedInstanceState) {
    super.onRestoreInstanceState(savedInstanceState);
  }

  /**
   * The share action is always shown with its icon when enabled. The refresh item is kept only
   * when needRefreshAction is set, and an animation requested before the menu existed is started
   * now.
   */
  @Override
  public boolean onCreateOptionsMenu(Menu menu)
  {
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.radio_list_options_menu, menu);
    if (shareActionEnabled) {
      MenuItem shareItem = menu.findItem(R.id.share);
      if (shareItem != null) {
        shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        if (shareItem != null) {
          shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
          shareItem.setIcon(
              R.drawable.ic_share_black_24dp);
        }
      }
    } else {
      menu.removeItem(R.id.share);
    }

    if (needRefreshAction) {
      refreshMenuItem = menu.findItem(R.id.refresh);
      if (showProgressOnReady) {
        startRefreshAnimation();
      }
    } else {
      refreshMenuItem = null;
      menu.removeItem(R.id.refresh);
    }

    return super.onCreateOptionsMenu(inflater, menu, false);
  }

  /**
   * Items not marked handled go to the base class. The shuffle items change the mode but leave
   * handledAction false, and the repeat items count as handled only when a playlist exists.
   */
  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    // Handle item selection
    boolean handledAction = false;

    switch (item.getItemId()) {
      case R.id.goto_current_track:
        handledAction = true;

        // This entry always answers with the no-current-track toast.
        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG)
            .show();
        break;
      case R.id.stop:
        handledAction = true;

        if (audioService != null) {
          startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
        }
        break;
      case R.id.refresh:
        savePlaybackState();

        // re-expand playlist
        expandPlaylist();

        handledAction = true;

        getEventName();
        getActivityTitleForAnalytics();
        break;
      case R.id.shuffle_mode_off:
        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
        break;
      case R.id.shuffle_mode_on:
        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
        break;
      case R.id.repeat_mode_off:
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.OFF, null);
          handledAction = true;
        }
        break;
      case R.id.repeat_mode_all:
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
          handledAction = true;
        }
        break;
      case R.id.repeat_mode_single:
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
          handledAction = true;
        }
        break;
      // Share text priority: first the service's now-playing text, unless it is the no-track
      // string, plus the item's shareable uri; then the playlist's current item through
      // describeTrack; then the app name. Each is wrapped in R.string.listening_to.
      case R.id.share: {
        Intent shareIntent;
        String title = "";
        if (audioService != null && audioService.hasCurrentTrack()) {
          String audioTitle = audioService.getNowPlayingText();
          if (audioTitle != null && audioTitle.length() > 0) {
            if (!audioTitle.equals(getString(R.string.no_track))) {
              title = getString(R.string.listening_to, audioTitle);
            }
          }
          AudioItem audioItem = audioService.getCurrentItem();
          if (audioItem != null && audioItem.hasShareableUri()) {
            if (title.length() > 0) {
              title = title+" ";
            }
            title += audioItem.uri;
          }
        } else if (playlist != null && playlist.getCurrentIndex() != -1) {
          AudioItem audioItem = playlist.getCurrentItem();
          title = describeTrack(audioItem);
        }
        if (title.length() == 0) {
          title = getString(R.string.listening_to, AppInfo.getAppName(this, appIconId));
        }

        handledAction = true;

        shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        shareIntent.putExtra(Intent.EXTRA_TEXT, title);
        startActivity(shareIntent);
        break;
      }
      default:
        break;
    }
    if (!handledAction) {
      boolean rv = super.onOptionsItemSelected(item);
      if (rv) {
        return true;
      } else {
        return false;
      }
    }
    return true;
  }

  /**
   * Track-info dialog state: the callbacks and showTrackInfo write it, onPrepareDialog displays
   * it, and onSaveInstanceState keeps it. trackInfoItem is the item being looked up and infoTask
   * the running lookup, which the progress dialog's cancel and onDestroy stop.
   */
  AudioItem trackInfoItem;
  int trackInfoScrollY;
  String trackInfoTitle;
  String trackInfoAlbum;
  String trackInfoArtist;
  String trackInfoYear;
  String trackInfoShoutcast;
  String trackInfoDescription;
  boolean showingTrackInfo;
  TrackInfoTask infoTask;
  private View trackInfoView;

  /**
   * Applies a live-stream metadata result. infoTask and trackInfoItem are cleared on the calling
   * thread, while the dialog and field changes are posted to the main-thread handler.
   */
  void showTrackInfo(final AudioItem item, final TrackInfo2 info) {
    infoTask = null;
    trackInfoItem = null;
    final Handler handler = this.handler;
    if (handler != null) {
      Runnable runner = new Runnable() {
        @Override
        public void run() {
          Radio231678.this.removeDialog(DIALOG_PROGRESS);
          String shoutcast = "";
          // The shared empty instance is compared by reference and treated like null: only the
          // item's title is shown, and the status text stays empty.
          if (info != null && info != TrackInfo2.empty()) {
            String newline = System.getProperty("line.separator");
            // A non-empty song title is appended after a blank line: the item title, the line
            // separator twice, then the song title.
            if (info.getSongTitle().length() > 0) {
              trackInfoTitle = item.title+newline+newline+info.getSongTitle();
            } else {
              trackInfoTitle = item.title;
            }
            // Any non-zero status counts as online; each statistic goes on its own line, with the
            // bitrate last and no trailing separator.
            shoutcast = getString(
                info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline
            ) + newline;
            shoutcast += getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + newline;
            shoutcast += getString(R.string.metadata_peak_listeners, info.peakListeners) + newline;
            shoutcast += getString(R.string.metadata_max_listeners, info.maxListeners) + newline;
            shoutcast += getString(R.string.metadata_bitrate, info.bitrate);
          } else {
            trackInfoTitle = item.title;
          }
          trackInfoShoutcast = shoutcast;
          trackInfoArtist = "";
          trackInfoAlbum = "";
          trackInfoYear = "";
          trackInfoDescription = item.description;
          trackInfoScrollY = 0;
          showingTrackInfo = true;
          showDialog(DIALOG_AUDIO_INFO);
          isNewHtml(item.uri);
        }
      };
      handler.post(runner);
    }
  }

  /**
   * Managed dialogs: onCreateDialog runs once per id until removeDialog, and onPrepareDialog runs
   * before every show.
   */
  @Override
  protected Dialog onCreateDialog(int id) {
    switch (id) {
      case DIALOG_AUDIO_INFO: {
        // Kept in a field so onPrepareDialog can fill it and onSaveInstanceState can read its
        // scroll offset.
        trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
        return new android.support.v7.app.AlertDialog.Builder(this)
            .setTitle(R.string.track_info_dialog_title)
            .setView(trackInfoView)
            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
              @Override
              public void onClick(DialogInterface dialog, int which) {
                // OK and cancel both clear showingTrackInfo, so a recreated activity does not
                // report the dialog as open.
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
      }
      case DIALOG_PROGRESS: {
        ProgressDialog dialog = new ProgressDialog(this);
        dialog.setMessage(getString(R.string.getting_track_info));
        dialog.setIndeterminate(true);
        // Cancelling stops the running lookup and removes the dialog, so the next request builds
        // it afresh; with no task running, cancelling only dismisses it.
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
          @Override
          public void onCancel(DialogInterface dialog) {
            if (infoTask != null) {
              infoTask.cancel(true);
              infoTask = null;
              trackInfoItem = null;
              removeDialog(DIALOG_PROGRESS);
            }
          }
        });
        return dialog;
      }
      default:
        break;
    }

    return super.onCreateDialog(id);
  }

  /**
   * For the info dialog, it fills each section from the trackInfo fields. For the progress dialog,
   * it starts the lookup, so every showDialog(DIALOG_PROGRESS) with trackInfoItem set begins a new
   * fetch.
   */
  @Override
  protected void onPrepareDialog(int id, Dialog dialog) {
    super.onPrepareDialog(id, dialog);

    if (id == DIALOG_AUDIO_INFO) {
      if (showingTrackInfo && trackInfoView != null) {
        TextView trackTitleView = (TextView)trackInfoView.findViewById(R.id.title_text);
        if (trackTitleView != null) {
          // A null or empty title falls back to the track_has_no_title text.
          String newtitle = !(trackInfoTitle == null || trackInfoTitle.length() == 0) ? trackInfoTitle : getString(R.string.track_has_no_title);
          trackTitleView.setText(newtitle);
        }
        final View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
        final View artistLine = trackInfoView.findViewById(R.id.artist_line);
        final TextView trackArtistView = (TextView)trackInfoView.findViewById(R.id.artist_text);
        // Each section (artist, album, year, shoutcast text, description) shows its heading,
        // divider and text only for a non-empty value, and hides all three otherwise.
        if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
          if (artistHeading != null) {
            artistHeading.setVisibility(View.VISIBLE);
          }
          if (artistLine != null) {
            artistLine.setVisibility(View.VISIBLE);
          }
          if (trackArtistView != null) {
            trackArtistView.setText(trackInfoArtist);
            trackArtistView.setVisibility(View.VISIBLE);
          }
        } else {
          if (artistHeading != null) {
            artistHeading.setVisibility(View.GONE);
          }
          if (artistLine != null) {
            artistLine.setVisibility(View.GONE);
          }
          if (trackArtistView != null) {
            trackArtistView.setVisibility(View.GONE);
          }
        }
        final View albumHeading = trackInfoView.findViewById(R.id.album_heading);
        final View albumLine = trackInfoView.findViewById(R.id.album_line);
        final TextView trackAlbumView = (TextView)trackInfoView.findViewById(R.id.album_text);
        if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
          if (albumHeading != null) {
            albumHeading.setVisibility(View.VISIBLE);
          }
          if (albumLine != null) {
            albumLine.setVisibility(View.VISIBLE);
          }
          if (trackAlbumView != null) {
            trackAlbumView.setText(trackInfoAlbum);
            trackAlbumView.setVisibility(View.VISIBLE);
          }
        } else {
          if (albumHeading != null) {
            albumHeading.setVisibility(View.GONE);
          }
          if (albumLine != null) {
            albumLine.setVisibility(View.GONE);
          }
          if (trackAlbumView != null) {
            trackAlbumView.setVisibility(View.GONE);
          }
        }
        final View yearHeading = trackInfoView.findViewById(R.id.year_heading);
        final View yearLine = trackInfoView.findViewById(R.id.year_line);
        final TextView trackYearView = (TextView)trackInfoView.findViewById(R.id.year_text);
        if (trackInfoYear != null && trackInfoYear.length() > 0) {
          if (yearHeading != null) {
            yearHeading.setVisibility(View.VISIBLE);
          }
          if (yearLine != null) {
            yearLine.setVisibility(View.VISIBLE);
          }
          if (trackYearView != null) {
            trackYearView.setText(trackInfoYear);
            trackYearView.setVisibility(View.VISIBLE);
          }
        } else {
          if (yearHeading != null) {
            yearHeading.setVisibility(View.GONE);
          }
          if (yearLine != null) {
            yearLine.setVisibility(View.GONE);
          }
          if (trackYearView != null) {
            trackYearView.setVisibility(View.GONE);
          }
        }
        final View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
        final View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
        final TextView trackShoutcastView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
        if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
          if (shoutcastHeading != null) {
            shoutcastHeading.setVisibility(View.VISIBLE);
          }
          if (shoutcastLine != null) {
            shoutcastLine.setVisibility(View.VISIBLE);
          }
          if (trackShoutcastView != null) {
            trackShoutcastView.setText(trackInfoShoutcast);
            trackShoutcastView.setVisibility(View.VISIBLE);
          }
        } else {
          if (shoutcastHeading != null) {
            shoutcastHeading.setVisibility(View.GONE);
          }
          if (shoutcastLine != null) {
            shoutcastLine.setVisibility(View.GONE);
          }
          if (trackShoutcastView != null) {
            trackShoutcastView.setVisibility(View.GONE);
          }
        }
        final View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
        final View descriptionLine = trackInfoView.findViewById(R.id.description_line);
        final TextView trackDescriptionView = (TextView)trackInfoView.findViewById(R.id.description_text);
        if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
          if (descriptionHeading != null) {
            descriptionHeading.setVisibility(View.VISIBLE);
          }
          if (descriptionLine != null) {
            descriptionLine.setVisibility(View.VISIBLE);
          }
          if (trackDescriptionView != null) {
            trackDescriptionView.setText(trackInfoDescription);
            trackDescriptionView.setVisibility(View.VISIBLE);
            // The scroll is posted so it runs after the dialog is laid out, since before layout
            // there is no content to scroll; it is restored only when a description is shown.
            final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
              scrollView.post(new Runnable()
                {
                  @Override
                  public void run()
                  {
                    scrollView.scrollTo(0, trackInfoScrollY);
                  }
                });
            }
          }
        } else {
          if (descriptionHeading != null) {
            descriptionHeading.setVisibility(View.GONE);
          }
          if (descriptionLine != null) {
            descriptionLine.setVisibility(View.GONE);
          }
          if (trackDescriptionView != null) {
            trackDescriptionView.setVisibility(View.GONE);
          }
        }
      }
    } else if (id == DIALOG_PROGRESS) {
      final AudioItem item = this.trackInfoItem;
      if (item != null) {
        // Recorded files go through a TrackInfoCallback: assets are opened from the APK, and other
        // uris are read as streams. Live streams use the metadata fetcher instead.
        if (!item.type.isLiveStream()) {
          this.trackInfoItem = item;
          TrackInfoCallback callbacks = new Radio231678TrackInfoCallback(this, item);
          if (item.isAsset()) {
            AssetInfoTask newTask = new AssetInfoTask(callbacks);
            infoTask = newTask;
            try {
              String from = item.uri;
              String folder = this.playlist != null ? this.playlist.folder : null;
              // A non-empty folder is prefixed, so folder "music" and uri "track.mp3" open
              // "music/track.mp3".
              if ((folder != null) && !"".equals(folder)) {
                from = folder  + "/" + from;
              }
              AssetFileDescriptor fd = getAssets().openFd(from);
              newTask.execute(new AssetFileDescriptor[]{fd});
            } catch (IOException e) {
              e.printStackTrace();
              infoTask = null;
              trackInfoItem = null;
              final Handler handler = this.handler;
              if (handler != null) {
                handler.post(new Radio231678ErrorToastRunnable(this));
              }
            }
          } else {
            StreamInfoTask metaTask = new StreamInfoTask(callbacks);
            infoTask = metaTask;
            metaTask.execute(new String[]{item.uri});
          }
        } else {
          // A uri equal to the last recorded html skips the fetch and shows the dialog with empty
          // metadata instead.
          if (isNewHtml(item.uri)) {
            this.trackInfoItem = item;
            MetadataFetchTask siTask = new MetadataFetchTask(new Radio231678ResultListener(this, item));
            infoTask = siTask;
            siTask.execute(new String[]{item.uri});
          } else {
            showTrackInfo(item, TrackInfo2.empty());
          }
        }
      } else {
        // Activity.showDialog shows the dialog only after onPrepareDialog returns, so its removal
        // is posted to run after that.
        final Handler handler = this.handler;
        if (handler != null) {
          handler.post(new Runnable() {
            @Override
            public void run() {
              removeDialog(DIALOG_PROGRESS);
              showToast(getString(R.string.error_could_not_get_selected_item));
            }
          });
        }
      }
    }
  }

  /**
   * Stops any running lookup before teardown and drops the references to the pending item and the
   * service.
   */
  @Override
  protected void onDestroy() {
    if (infoTask != null) {
      infoTask.cancel(true);
      infoTask = null;
    }

    trackInfoItem = null;
    audioService = null;

    super.onDestroy();
  }

  @Override
  protected void onResume() {
    super.onResume();
  }

  /**
   * Set while the activity is retained across a configuration change; onPause clears it again.
   */
  @Override
  public Object onRetainCustomNonConfigurationInstance() {
    retainingInstance = true;

    return super.onRetainCustomNonConfigurationInstance();
  }

  private LocalBroadcastManager localBroadcastManager;

  /**
   * Binds the service at most once per start, guarded by the bound and binding flags, and
   * registers each local receiver only when its field is null. onStop reverses both, so every
   * start and stop pair is balanced.
   */
  @Override
  protected void onStart() {
    super.onStart();

    playerMode = PodcastPreferences.getPlayerType(this);
    if (!audioServiceBound && !audioServiceBinding) {
      Context context = this;
      audioServiceBinding = true;

      Intent intent = new Intent("net.mivorio.dev260045.app790948.audio.action.START", null, context, AudioService.class);
      intent.putExtra("net.mivorio.dev260045.app790948.extra.PLAYER_TYPE", 3);
      bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
    }

    if (audioServiceReceiver == null)
    {
      IntentFilter intentFilter = new IntentFilter("net.mivorio.dev260045.app790948.broadcast.STATE_CHANGED");

      intentFilter.addAction("net.mivorio.dev260045.app790948.broadcast.NOW_PLAYING_TEXT_CHANGED");
      intentFilter.addAction("net.mivorio.dev260045.app790948.broadcast.POSITION_CHANGED");
      intentFilter.addAction("net.mivorio.dev260045.app790948.broadcast.TRACK_CHANGED");
      intentFilter.addAction("net.mivorio.dev260045.app790948.broadcast.ERROR");
      intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

      audioServiceReceiver = new AudioServiceReceiver();
      if (audioServiceReceiver != null) {
        localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
      }
    }

    if (setRingtoneReceiver == null)
    {
      IntentFilter intentFilter = new IntentFilter("net.mivorio.dev260045.app790948.SetRingtoneService.RINGTONE_SET");

      intentFilter.addAction("net.mivorio.dev260045.app790948.SetRingtoneService.ERROR");
      intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

      setRingtoneReceiver = new SetRingtoneReceiver();
      if (setRingtoneReceiver != null) {
        localBroadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
      }
    }

    if (playlistManagerReceiver == null)
    {
      IntentFilter intentFilter = new IntentFilter("net.mivorio.dev260045.app790948.Radio231678.PlaylistManager.broadcast.PLAYLIST_LOADED");

      intentFilter.addAction("net.mivorio.dev260045.app790948.Radio231678.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      intentFilter.addAction("net.mivorio.dev260045.app790948.Radio231678.PlaylistManager.broadcast.PLAYLIST_SAVED");
      intentFilter.addAction("net.mivorio.dev260045.app790948.Radio231678.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      intentFilter.addAction("net.mivorio.dev260045.app790948.Radio231678.PlaylistManager.broadcast.ERROR");
      intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

      playlistManagerReceiver = new PlaylistManagerReceiver();
      if (playlistManagerReceiver != null) {
        localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
      }
    }

    // Before the first connection this does nothing, and onServiceConnected refreshes again.
    updateNowPlaying();
  }

  /**
   * Only expandable playlists are refreshed: an EXPANDED status re-runs the expansion, and a SAVED
   * status asks for a load with the 24-hour age; other statuses do nothing.
   */
  @Override
  protected void onRestart() {
    super.onRestart();
    if (playlistExpandable) {
      AdHelper.refresh();
      PlaylistStatus status = Radio231678_PlaylistManager.readStatus(this);
      if (status == PlaylistStatus.EXPANDED) {
        expandPlaylist();
      } else if (status == PlaylistStatus.SAVED) {
        loadPlaylist(24 * 60 * 60 * 1000); // load if older than 24 hours
      }
    }
  }

  /**
   * The playlist is handed over through the static setter before the SAVE intent is started, as in
   * expandPlaylist.
   */
  private void savePlaylist() {
    Intent intent = new Intent("net.mivorio.dev260045.app790948.Radio231678.PlaylistManager.action.SAVE", null, this, Radio231678_PlaylistManager.class);
    intent.putExtra("net.mivorio.dev260045.app790948.PlaylistManager.extra.FILENAME", "Radio231678_playlist.json");
    Radio231678_PlaylistManager.setCurrentPlaylist(playlist);
    startService(intent);
  }

  public class AudioCacheServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
    }
  }

  /**
   * Ignores every broadcast unless the service is playing this activity's playlist.
   */
  public class AudioServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if (isPlayingPlaylist() == false)
        return;

      if ("net.mivorio.dev260045.app790948.broadcast.STATE_CHANGED".equals(action))
      {
        String stateName = intent.getStringExtra("net.mivorio.dev260045.app790948.extra.STATE");
        intent.getIntExtra("net.mivorio.dev260045.app790948.extra.PLAYER_TYPE", 0);
        // valueOf throws if the STATE extra is missing or names no PlaybackState constant.
        AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(stateName);

        switch (playbackState)
        {
          case Playing:
            updateNowPlaying();
            updatePlayPause(true);
            stopBlinking();
            break;
          case Paused:
            updatePlayPause(false);
            startBlinking();
            break;
          // Stopped clears the title unless it already shows the no-track text.
          case Stopped:
            resetProgress();

            updatePlayPause(false);
            stopBlinking();
            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
              setTrackTitle("");
            }
            break;
          case Preparing:
            if (audioService != null) {
              setTrackTitle(audioService.getNowPlayingText());
            }
            updatePlayPause(true);
            stopBlinking();

            if (seekBar != null) {
              seekBar.setProgress(0);
            }
            setTimeText("0:00");
            break;
          default:
            break;
        }
        // Every state change redraws the list so the row indicators follow the player.
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      } else if ("net.mivorio.dev260045.app790948.broadcast.POSITION_CHANGED".equals(action)) {
        if (seekBar != null) {
          int progress = intent.getIntExtra("net.mivorio.dev260045.app790948.extra.SEEK_POSITION", 0);
          seekBar.setProgress(progress);
          setTimeText(TimeFormatter.format(progress));
        } else {
          int progress = intent.getIntExtra("net.mivorio.dev260045.app790948.extra.SEEK_POSITION", 0);
          setTimeText(TimeFormatter.format(progress));
        }
      } else if ("net.mivorio.dev260045.app790948.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
        String nowPlayingText = intent.getStringExtra("net.mivorio.dev260045.app790948.extra.NOW_PLAYING_TEXT");
        String newStatus = null;
        // Empty text becomes the no-track string. When the service is stopped and the current
        // title is anything but that string, the title is blanked instead: a stopped service
        // sending Song while the title shows Song yields an empty title.
        if (nowPlayingText == null || nowPlayingText.length() == 0) {
          newStatus = getString(R.string.no_track);
        } else {
          newStatus = nowPlayingText;
          if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
              newStatus = "";
            }
          }
        }

        setTrackTitle(newStatus);
      } else if ("net.mivorio.dev260045.app790948.broadcast.TRACK_CHANGED".equals(action)) {
      } else if ("net.mivorio.dev260045.app790948.broadcast.ERROR".equals(action)) {
        String message = intent.getStringExtra("net.mivorio.dev260045.app790948.extra.ERROR_MESSAGE");

        if (message != null) {
          setTrackTitle(message);
        }
      }
    }
  }

  /**
   * Swaps in the playlist the manager produced. isCurrentPlaylist is worked out before the swap,
   * against the old playlist, with a service holding no list counting as current. getShuffleMode
   * is also read before the swap, so the old mode carries over, while repeat always restarts at
   * OFF.
   */
  public class PlaylistManagerReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if ("net.mivorio.dev260045.app790948.Radio231678.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
        boolean isCurrentPlaylist = false;
        if (audioService != null) {
          Playlist serviceList = audioService.getPlaylist();
          isCurrentPlaylist = (serviceList == null || serviceList.isSamePlaylist(playlist));
        }
        Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
        Playlist.ShuffleMode shuffleMode = getShuffleMode();
        Playlist newPlaylist = Radio231678_PlaylistManager.getCurrentPlaylist();
        if (newPlaylist != null) {
          playlist = newPlaylist;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;

          syncServicePlaylist(playlist);
          refreshAdapter();
          savePlaylist();
          // isCurrentPlaylist can only be true with a service present, so audioService is non-null
          // here.
          if (isCurrentPlaylist) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
          }
          updateNowPlaying();
          if (audioService != null && isPlayingPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
            startBlinking();
          }
        }
      } else if ("net.mivorio.dev260045.app790948.Radio231678.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
        // start expanding now
        expandPlaylist();
      } else if ("net.mivorio.dev260045.app790948.Radio231678.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
      } else if ("net.mivorio.dev260045.app790948.Radio231678.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
        // Handled like a load, except that no save is sent, since the expand request already asked
        // the manager to save afterwards; the animation stops even when no playlist came back.
        boolean isCurrentPlaylist = false;
        if (audioService != null) {
          Playlist serviceList = audioService.getPlaylist();
          isCurrentPlaylist = (serviceList == null || serviceList.isSamePlaylist(playlist));
        }
        Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
        Playlist.ShuffleMode shuffleMode = getShuffleMode();
        Playlist newPlaylist = Radio231678_PlaylistManager.getCurrentPlaylist();
        if (newPlaylist != null) {
          playlist = newPlaylist;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;

          syncServicePlaylist(playlist);
          refreshAdapter();
          if (isCurrentPlaylist) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
          }
        }
        stopRefreshAnimation();
      } else if ("net.mivorio.dev260045.app790948.Radio231678.PlaylistManager.broadcast.ERROR".equals(action)) {
        String statusName = intent.getStringExtra("net.mivorio.dev260045.app790948.PlaylistManager.extra.STATUS");
        if (statusName != null) {
          // valueOf throws on a name that is no PlaylistStatus constant; only an expansion error
          // needs action, which stops the animation.
          PlaylistStatus status = PlaylistStatus.valueOf(statusName);
          switch (status) {
            case ERROR_EXPANDING:
              stopRefreshAnimation();
              break;
            case ERROR_SAVING:
              break;
            case ERROR_LOADING:
              break;
            default:
              break;
          }
        }
      }
    }
  }

  /**
   * Saves an expandable playlist unless the manager is already saving or expanding. It then stops
   * the background pass, the blinker and the progress chain, unbinds, unregisters the receivers
   * and drops cached views, so the next start looks them up again.
   */
  @Override
  protected void onStop()
  {
    super.onStop();

    if (playlistExpandable && !Radio231678_PlaylistManager.isSavingOrExpanding(this)) {
      savePlaylist();
    }
    if (syncTask != null) {
      syncTask.cancel(true);
      syncTask = null;
    }
    // The blinker is started again by the service connection on the next start.
    stopBlinking();
    if (timeCurrentView != null) {
      // Ends the once-a-second chain so it does not keep running while the activity is stopped.
      timeCurrentView.removeCallbacks(progressUpdater);
    }

    if (audioServiceBound)
    {
      unbindService(audioConnection);

      audioServiceBound = false;
      audioServiceBinding = false;
    }

    if (audioServiceReceiver != null)
    {
      localBroadcastManager.unregisterReceiver(audioServiceReceiver);

      audioServiceReceiver = null;
    }

    if (setRingtoneReceiver != null)
    {
      localBroadcastManager.unregisterReceiver(setRingtoneReceiver);

      setRingtoneReceiver = null;
    }

    if (playlistManagerReceiver != null)
    {
      localBroadcastManager.unregisterReceiver(playlistManagerReceiver);

      playlistManagerReceiver = null;
    }

    trackTitleView = null;
    seekBar = null;
    stopRefreshAnimation();
  }

  /**
   * Transport buttons: play hands the playlist to the service and starts its current index, or 0
   * without a playlist. Prev and next go through the service only when it plays this playlist, and
   * otherwise just move the list's own cursor.
   */
  @Override
  public void onClick(View v) {
    if (v == null)
      return;

    Intent intent;

    switch (v.getId()) {
      case R.id.play:
        if (audioService != null) {
          audioService.setPlaylist(playlist);
          audioService.playerType = 3;

          intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
          intent.putExtra("net.mivorio.dev260045.app790948.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
          intent.putExtra("net.mivorio.dev260045.app790948.extra.PLAYER_TYPE", 3);
          startService(intent);

          getEventName();
          getActivityTitleForAnalytics();
        }
        break;
      case R.id.pause:
        if (audioService != null) {
          intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
          startService(intent);
        }
        break;
      case R.id.stop:
        if (audioService != null) {
          intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
          startService(intent);
        }
        break;
      case R.id.prev:
        // isPlayingPlaylist is true only with a service present, so audioService is non-null in
        // this branch.
        if (isPlayingPlaylist()) {
          intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
          startService(intent);
        } else if (playlist != null) {
          playlist.previous();
          RecyclerView.Adapter adapter = recyclerView.getAdapter();
          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }
        } else {
          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
        break;
      case R.id.next:
        if (isPlayingPlaylist()) {
          intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
          startService(intent);
        } else if (playlist != null) {
          playlist.advance(Playlist.AdvanceMode.MANUAL);
          RecyclerView.Adapter adapter = recyclerView.getAdapter();
          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }
        } else {
          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
        break;
      case R.id.indicator_shuffle:
        if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
          setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
        } else {
          setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
        }
        break;
      case R.id.indicator_repeat:
        // Repeat cycles from OFF to ONE_TRACK to ALL_TRACKS and back to OFF, treating a missing
        // playlist or mode as OFF; each step shows a toast.
        Playlist.RepeatMode repeatMode = (playlist != null && playlist.repeatMode != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
        switch (repeatMode) {
          case OFF:
            setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
            return;
          case ONE_TRACK:
            setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
            return;
          case ALL_TRACKS:
            setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
            return;
          default:
            return;
        }
      default:
        break;
    }
  }

  /**
   * The menu item id carries the row position and the group id the action, as set in
   * onCreateItemContextMenu. Every recognised group returns true, even when its feature flag is
   * off and nothing happens.
   */
  @Override
  public boolean onContextItemSelected(MenuItem item) {
    int position = item.getItemId();
    if (position == -1) {
      return super.onContextItemSelected(item);
    }
    RecyclerView.Adapter adapter = null;
    AudioItem audioItem = null;
    Intent intent = null;

    switch (item.getGroupId()) {
      // Sound entries first make sure system settings can be written, then storage access; both
      // steps may finish later through the stored pending pair.
      case 1: // set as ringtone
        if (ringtoneMenuEnabled) {
          boolean canWriteSettings = canWriteSettings();
          if (canWriteSettings == false) {
            requestWriteSettings(PERMISSION_REQUEST_RINGTONE, position);
            break;
          }

          setSoundWithPermission(PERMISSION_REQUEST_RINGTONE, position);
        }
        break;
      case 2: // set as notification sound
        if (notificationMenuEnabled) {
          boolean canWriteSettings = canWriteSettings();
          if (canWriteSettings == false) {
            requestWriteSettings(PERMISSION_REQUEST_NOTIFICATION, position);
            break;
          }

          setSoundWithPermission(PERMISSION_REQUEST_NOTIFICATION, position);
        }
        break;
      case 3: // set as alarm
        if (alarmMenuEnabled) {
          boolean canWriteSettings = canWriteSettings();
          if (canWriteSettings == false) {
            requestWriteSettings(PERMISSION_REQUEST_ALARM, position);
            break;
          }
          setSoundWithPermission(PERMISSION_REQUEST_ALARM, position);
        }
        break;
      case 4: // share
        if (shareMenuEnabled) {
          if (playlist != null) {
            audioItem = playlist.getItem(position);
            if (audioItem != null) {
              String title = describeTrack(audioItem);
              if (title.length() == 0) {
                title = getString(R.string.listening_to, AppInfo.getAppName(this, appIconId));
              }

              intent = new Intent(Intent.ACTION_SEND);
              intent.setType("text/plain");
              intent.putExtra(Intent.EXTRA_TEXT, title);
            } else {
              Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
          } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
          }
          if (intent != null) {
            startActivity(intent);
          }
        }
        break;
      // Track info stores the item and shows the progress dialog, whose onPrepareDialog starts the
      // lookup.
      case 6: // track info
        if (playlist != null) {
          audioItem = playlist.getItem(position);
          if (audioItem != null) {
            audioItem.type.isLiveStream();
            Radio231678.this.trackInfoItem = audioItem;
            showDialog(DIALOG_PROGRESS);
          }
        }
        break;
      case 11: // cache and play
        if (playlist != null) {
          audioItem = playlist.getItem(position);
          // Only downloadable, non-live items can be cached. The play command is wrapped in a
          // PendingIntent that goes to the cache service with the download request, together with
          // a nested PendingIntent that reloads the playlist file.
          if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
            // Fresh request codes keep each PendingIntent distinct; getService with flags 0 would
            // otherwise return an existing one that matches the intent, still holding its old
            // extras.
            int requestId = RequestCodes.next();

            Playlist targetPlaylist = playlist;
            String title = audioItem.title;

            // create play intent
            Intent playIntent = new Intent("net.mivorio.dev260045.app790948.audio.action.PLAY", null, this, AudioService.class);
            playIntent.putExtra("net.mivorio.dev260045.app790948.extra.TRACK_INDEX", position);
            playIntent.putExtra("net.mivorio.dev260045.app790948.extra.PLAYER_TYPE", 3);
            if (targetPlaylist != null) {
              playIntent.putExtra("net.mivorio.dev260045.app790948.extra.PLAYLIST_ID", targetPlaylist.id);
            }
            playIntent.putExtra("net.mivorio.dev260045.app790948.extra.PLAYLIST_MANAGER_PREFIX", Radio231678_PlaylistManager.getActionPrefix());
            if (title != null && !title.isEmpty()) {
              playIntent.putExtra("net.mivorio.dev260045.app790948.extra.TITLE", title);
            }
            Intent loadIntent = Radio231678_PlaylistManager.createLoadIntent(this, "Radio231678_playlist.json");
            playIntent.putExtra("net.mivorio.dev260045.app790948.extra.PLAYLIST_LOAD_INTENT",
                PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
            PendingIntent playPending = PendingIntent.getService(this, requestId, playIntent, 0);
            if (playPending == null) {
              Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
            } else {
              // A bound cache service is called directly; otherwise the same request is sent by
              // intent, which starts the service.
              if (audioCacheService != null) {
                audioCacheService.queueDownload(audioItem.uri, false, true, playPending);
              } else {
                intent = new Intent("net.mivorio.dev260045.app790948.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                intent.putExtra("net.mivorio.dev260045.app790948.extra.FROM_URI", audioItem.uri);
                intent.putExtra("net.mivorio.dev260045.app790948.extra.AUTOPLAY", true);
                intent.putExtra("net.mivorio.dev260045.app790948.extra.AUTOPLAY_INTENT", playPending);
                Radio231678.this.startService(intent);
              }
              getEventName();
              getActivityTitleForAnalytics();
            }
          }
        }
        break;
      case 12: // cache
        if (playlist != null) {
          audioItem = playlist.getItem(position);
          if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
            if (audioCacheService != null) {
              audioCacheService.download(audioItem.uri);
            } else {
              intent = new Intent("net.mivorio.dev260045.app790948.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
              intent.putExtra("net.mivorio.dev260045.app790948.extra.FROM_URI", audioItem.uri);
              intent.putExtra("net.mivorio.dev260045.app790948.extra.AUTOPLAY", false);
              Radio231678.this.startService(intent);
            }
          }
        }
        break;
      case 13: // cancel cache
        if (playlist != null && audioCacheService != null) {
          audioItem = playlist.getItem(position);
          if (audioItem != null) {
            audioCacheService.cancelDownload(audioItem.uri);
          }
        }
        break;
      case 14: // select
      case 15: // play
        playTrack(position);

        getEventName();
        getActivityTitleForAnalytics();
        break;
      case 16: // pause
        if (audioService != null && playlist != null) {
          // Pause and stop act only on the row the service is currently on in this playlist.
          boolean isSelected = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
          if (isSelected) {
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
            startService(intent);
          }
        }
        break;
      case 17: // stop
        if (audioService != null && playlist != null) {
          boolean isSelected = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
          if (isSelected) {
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
            startService(intent);
          }
        }
        break;
      case 18: // reset
        // Reset rewinds the service only for its current row. The stored progress in the cache is
        // set to 0 whenever the cache service is bound, and the list is redrawn when either
        // happened.
        if (audioService != null && playlist != null) {
          boolean canStop = false;
          boolean isSelected = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
          if (isSelected) {
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            audioService.resetPosition();
            if (audioCacheService != null) {
              audioCacheService.updateProgress(playlist.getUri(position), 0);
            }
            canStop = true;
          } else {
            if (audioCacheService != null) {
              audioCacheService.updateProgress(playlist.getUri(position), 0);
              canStop = true;
            }
          }
          if (canStop) {
            adapter = recyclerView.getAdapter();
            if (adapter != null) {
              adapter.notifyDataSetChanged();
            }
          }
        }
        break;
      case 19: {
        // delete from cache
        if (playlist != null) {
          audioItem = playlist.getItem(position);
          if (audioItem != null) {
            if (audioCacheService != null) {
              audioCacheService.deleteItem(audioItem.uri);
            } else {
              intent = new Intent("net.mivorio.dev260045.app790948.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
              intent.putExtra("net.mivorio.dev260045.app790948.extra.FROM_URI", audioItem.uri);
              Radio231678.this.startService(intent);
            }
          }
        }
        break;
      }
      default:
        return super.onContextItemSelected(item);
    }

    return true;
  }

  /**
   * Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
   */
  @Override
  public final void onItemClick(int position) {
    if (position < 0) {
      return;
    }

    playTrack(position);

    getEventName();
    getActivityTitleForAnalytics();
  }

  /**
   * Each entry's item id is the row position and its group id the action code that
   * onContextItemSelected switches on. An invalid row gets no entries, and a row with no item gets
   * only the generic header.
   */
  @Override
  public final void onCreateItemContextMenu(ContextMenu menu, int position) {
    if (playlist == null || playlist.isValidIndex(position) == false) {
      return;
    }

    AudioItem audioItem = playlist.getItem(position);
    if (audioItem != null) {
      menu.setHeaderTitle(audioItem.title);

      // track info
      menu.add(6, position, 0, R.string.audio_context_menu_track_info);
    } else {
      menu.setHeaderTitle(R.string.audio_context_menu_title);
    }

    if (ringtoneMenuEnabled && hasTelephony()) {
      // set ringtone
      menu.add(1, position, 0,
          R.string.audio_context_menu_ringtone);
    }

    if (notificationMenuEnabled) {
      // set notification sound
      menu.add(2, position, 0,
          R.string.audio_context_menu_notification_sound);
    }

    if (alarmMenuEnabled) {
      // set alarm sound
      menu.add(3, position, 0,
          R.string.audio_context_menu_alarm_sound);
    }

    if (shareMenuEnabled) {
      // share track
      menu.add(4, position, 0,
          R.string.audio_context_menu_share);
    }
  }

  /**
   * Name of the preferences file that getAudioPrefs opens; it is public so other classes can refer
   * to the same name.
   */
  public static final String AUDIO_PREFERENCES_ID = "net.mivorio.dev260045.app790948.AudioActivity";
  /**
   * Request codes for the storage permission, also used as the sound type codes passed through
   * setSoundWithPermission and onContextItemSelected.
   */
  static final int PERMISSION_REQUEST_RINGTONE = 1;
  private static final int PERMISSION_REQUEST_NOTIFICATION = 2;
  private static final int PERMISSION_REQUEST_ALARM = 3;
  /**
   * Managed dialog ids for the track-info dialog and for the progress dialog shown while the info
   * is fetched.
   */
  private static final int DIALOG_AUDIO_INFO = 2;
  private static final int DIALOG_PROGRESS = 3;
}

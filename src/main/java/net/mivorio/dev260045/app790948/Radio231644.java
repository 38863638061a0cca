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

public class Radio231644 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
  /**
   * Context-menu group ids. onCreateItemContextMenu adds each item with one of these as the group
   * and the playlist position as the item id, and onContextItemSelected dispatches on the group.
   * The first three ids are also sent as runtime-permission request codes, and
   * onRequestPermissionsResult maps them back to the three RingtoneManager types.
   */
  private static final int AUDIO_RINGTONE_MENU = 1;
  private static final int AUDIO_NOTIFICATION_MENU = 2;
  private static final int AUDIO_ALARM_MENU = 3;
  private static final int AUDIO_SHARE_MENU = 4;
  private static final int AUDIO_INFO_MENU = 6;
  private static final int AUDIO_PLAY_MENU = 11;
  private static final int AUDIO_DOWNLOAD_MENU = 12;
  private static final int AUDIO_CANCEL_MENU = 13;
  private static final int AUDIO_PLAY_TRACK_MENU = 14;
  private static final int AUDIO_PLAY_CHAPTER_MENU = 15;
  private static final int AUDIO_PAUSE_MENU = 16;
  private static final int AUDIO_STOP_MENU = 17;
  private static final int AUDIO_CANCEL_LOADING_MENU = 18;
  private static final int AUDIO_DELETE_MENU = 19;

  /**
   * Ids for the managed dialogs built in onCreateDialog. DIALOG_GETTING_TRACK_INFO is the progress
   * dialog whose preparation starts the lookup, and DIALOG_TRACK_INFO shows the result.
   * MANAGE_WRITE_SETTINGS is the startActivityForResult code that onActivityResult checks.
   */
  private static final int DIALOG_TRACK_INFO = 2;
  private static final int DIALOG_GETTING_TRACK_INFO = 3;
  private static final int MANAGE_WRITE_SETTINGS = 50;

  /**
   * File name that the playlist manager uses for every load, save and expand request. The deferred
   * load PendingIntent built in the play-from-cache action uses it too, so all of them read and
   * write one file.
   */
  private static final String PLAYLIST_FILENAME = "Radio231644_playlist.json";
  /**
   * Assigned as the expander path in both build paths, the direct build in onCreate and
   * refreshPlaylist.
   */
  private static final String PLAYLIST_BASE_NAME = "Radio231644/radio_playlist_790948_260045_231644";
  /**
   * Maximum age, in milliseconds, of the saved playlist file before it is reloaded: 86,400,000 ms
   * is 24 hours.
   */
  private static final long PLAYLIST_CACHE_DURATION = 86400000L;

  /**
   * Keys for the instance-state Bundle. onSaveInstanceState writes them and onCreate reads them
   * back. The track-info strings use literal keys written out in both methods, so a renamed key
   * has to change in both places.
   */
  private static final String PREF_SHOWING_TRACK_INFO = "ShowingTrackInfo";
  private static final String PREF_LAST_BAD_HTML = "LastBad7Html";
  /**
   * Under this key the AudioItem whose info lookup was running is saved as a Parcelable. Its
   * presence on restore makes onCreate treat the info dialog as showing.
   */
  private static final String PREF_GETTING_TRACK_INFO = "GettingTrackInfo";
  private static final String SCROLL_POSITION_LABEL = "TrackInfoScrollY";
  private static final String STATUS_TEXT_LABEL = "StatusText";
  private static final String PROGRESS_BAR_LABEL = "StartProgressWhenActionReady";
  private static final String REFRESH_NEEDED_LABEL = "NeedRefreshAction";
  private static final String EXPANDABLE_LABEL = "PlaylistIsExpandable";
  /**
   * Keys in the activity's own preferences file, written by savePlaylistState. refreshAdapter
   * reads the list index back to restore the scroll position.
   */
  private static final String LIST_INDEX_LABEL = "listIndex";
  private static final String PLAYER_STATE_LABEL = "playerState";
  private static final String CURRENT_TRACK_LABEL = "currentTrack";

  private static boolean enabled = true;
  /**
   * One shared helper for the whole class, queried by isParentReachable with the "material" key.
   */
  private static MivorioActivity.ThemeChecker navigationHelper = new MivorioActivity.ThemeChecker();
  /**
   * -1 means not yet resolved. onCreate fills it from AppInfo, and it is then passed to
   * AppInfo.getAppName when share text falls back to the app name.
   */
  int brandId = -1;

  /**
   * Negative indexes come from rows with no position and are ignored.
   */
  @Override public final void onItemClick(int index) {
    if (index < 0) return;
    // playTrack moves the playlist's current index first and then starts the service at that
    // index, so a tap selects the row even when no service is bound.
    playTrack(index);
    eventName();
    getActivityTitleForAnalytics();
  }

  /**
   * Each item is added with its action as the group and the row index as the item id, which is how
   * onContextItemSelected recovers the position. With the flag values set in the field
   * initialisers (ringtone, notification and alarm false, share true), only track info and share
   * appear.
   */
  @Override public final void onCreateItemContextMenu(ContextMenu menu, int index) {
    if (playlist == null) return;
    // No menu is built for an index the playlist does not hold.
    if (!playlist.isValidIndex(index)) return;
    // A null item gives the generic menu title and no track-info entry, though the share and sound
    // entries are still offered for that index.
    AudioItem item = playlist.getItem(index);
    if (item != null) {
      menu.setHeaderTitle(item.title);
      menu.add(AUDIO_INFO_MENU, index, Menu.NONE, net.mivorio.dev260045.app790948.R.string.audio_context_menu_track_info);
    } else {
      menu.setHeaderTitle(net.mivorio.dev260045.app790948.R.string.audio_context_menu_title);
    }
    // The ringtone entry also needs telephony, because a device that hasPhone reports as phoneless
    // cannot use a ringtone. Notification and alarm sounds do not depend on this.
    if (ringtoneAllowed && hasPhone()) {
      menu.add(AUDIO_RINGTONE_MENU, index, Menu.NONE, net.mivorio.dev260045.app790948.R.string.audio_context_menu_ringtone);
    }
    if (notificationAllowed) {
      menu.add(AUDIO_NOTIFICATION_MENU, index, Menu.NONE, net.mivorio.dev260045.app790948.R.string.audio_context_menu_notification_sound);
    }
    if (alarmAllowed) {
      menu.add(AUDIO_ALARM_MENU, index, Menu.NONE, net.mivorio.dev260045.app790948.R.string.audio_context_menu_alarm_sound);
    }
    if (shareAllowed) {
      menu.add(AUDIO_SHARE_MENU, index, Menu.NONE, net.mivorio.dev260045.app790948.R.string.audio_context_menu_share);
    }
  }

  /**
   * Returns the localized activity title, the same string onCreate puts in the toolbar.
   */
  @Override protected String getActivityTitleForAnalytics() {
    return getString(net.mivorio.dev260045.app790948.R.string.Radio231644_activity_title);
  }

  @Override protected String getActivityTypeForAnalytics() {
    return "Radio";
  }

  @Override protected boolean getHandleCustomWindowColor() { return false; }

  @Override public String[] getParentClassNamesArray() {
    return getResources().getStringArray(net.mivorio.dev260045.app790948.R.array.activity_000_classes);
  }

  @Override protected boolean isDetailActivity() { return false; }
  @Override protected boolean isParentReachable() { return navigationHelper.isReachable(this, "material"); }
  @Override protected boolean isToolbarEnabled() { return true; }

  /**
   * Handles the return from the system write-settings screen opened by requestWriteSettings. The
   * grant is checked again with canWriteSettings because the result code does not say whether the
   * user switched the setting on.
   */
  @Override protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    if (requestCode == MANAGE_WRITE_SETTINGS) {
      if (canWriteSettings()) {
        // Both pending values are -1 when the request was abandoned, so a return from the settings
        // screen after a cancel does nothing.
        if (permissionRequestCode != -1 && pendingWriteType != -1) {
          // Resumes the stored request, for example menu 2 (notification) for row 5.
          // requestRingtoneSet then checks the storage permission before anything is set.
          requestRingtoneSet(permissionRequestCode, pendingWriteType);
        }
      } else {
        // Without the system write-settings grant the pending request is dropped, so a later
        // permission result cannot apply it.
        permissionRequestCode = -1;
        pendingWriteType = -1;
      }
    }
    // The base class sees every result, MANAGE_WRITE_SETTINGS included, after this class has acted
    // on it.
    super.onActivityResult(requestCode, resultCode, data);
  }

  @Override public void onBackPressed() {
    super.onBackPressed();
  }

  /**
   * Dispatches on the clicked view's id. Play, pause and stop reach the service only through
   * intents. Previous and next either go to the service or move the local cursor. The two
   * indicators cycle the shuffle and repeat modes.
   */
  @Override public void onClick(View v) {
    if (v == null) return;
    int id = v.getId();
    if (id == net.mivorio.dev260045.app790948.R.id.play) {
      if (audioService == null) return;
      // The playlist is given to the service before the play intent, so the TRACK_INDEX extra
      // refers to this list. Without a playlist the index sent is 0.
      audioService.setPlaylist(playlist);
      audioService.playerType = 3;
      // The action string and class both come from the bound service, so startService delivers the
      // intent to that same service.
      Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
      int playIndex = 0;
      if (playlist != null) playIndex = playlist.getCurrentIndex();
      playIntent.putExtra("net.mivorio.dev260045.app790948.extra.TRACK_INDEX", playIndex);
      playIntent.putExtra("net.mivorio.dev260045.app790948.extra.PLAYER_TYPE", 3);
      startService(playIntent);
      eventName();
      getActivityTitleForAnalytics();
      return;
    }
    if (id == net.mivorio.dev260045.app790948.R.id.pause) {
      if (audioService == null) return;
      Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
      startService(pauseIntent);
      return;
    }
    if (id == net.mivorio.dev260045.app790948.R.id.stop) {
      if (audioService == null) return;
      Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
      startService(stopIntent);
      return;
    }
    if (id == net.mivorio.dev260045.app790948.R.id.prev) {
      // When the service is playing this screen's playlist, the skip goes to the service.
      // Otherwise only the local cursor moves and the list is redrawn, and no audio starts.
      if (isPlayingCurrent()) {
        Intent prevIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
        startService(prevIntent);
        return;
      }
      if (playlist == null) {
        Toast.makeText(this, net.mivorio.dev260045.app790948.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        return;
      }
      playlist.previous();
      RecyclerView.Adapter adapter = recyclerView.getAdapter();
      if (adapter != null) adapter.notifyDataSetChanged();
      return;
    }
    if (id == net.mivorio.dev260045.app790948.R.id.next) {
      if (isPlayingCurrent()) {
        Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
        startService(nextIntent);
        return;
      }
      if (playlist == null) {
        Toast.makeText(this, net.mivorio.dev260045.app790948.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        return;
      }
      playlist.advance(Playlist.AdvanceMode.MANUAL);
      RecyclerView.Adapter adapter = recyclerView.getAdapter();
      if (adapter != null) adapter.notifyDataSetChanged();
      return;
    }
    if (id == net.mivorio.dev260045.app790948.R.id.indicator_shuffle) {
      // SEQUENTIAL turns into SHUFFLE, and any other mode, SHUFFLE included, turns into
      // SEQUENTIAL. getPlaylistMode supplies a mode even when no playlist exists.
      if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(net.mivorio.dev260045.app790948.R.string.audio_shuffle_is_on));
        return;
      }
      setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(net.mivorio.dev260045.app790948.R.string.audio_shuffle_is_off));
      return;
    }
    if (id == net.mivorio.dev260045.app790948.R.id.indicator_repeat) {
      // A missing playlist or repeat mode counts as OFF, so the first tap gives ONE_TRACK. A null
      // playlist still gets the mode sent to the service and saved in preferences.
      Playlist.RepeatMode mode = (playlist != null && playlist.repeatMode != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
      // Each tap moves from the playlist's current mode to the next one: off, one track, all
      // tracks.
      switch (mode) {
        case OFF:
          setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(net.mivorio.dev260045.app790948.R.string.repeating_current_song));
          break;
        case ONE_TRACK:
          setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(net.mivorio.dev260045.app790948.R.string.repeating_all_songs));
          break;
        case ALL_TRACKS:
          setRepeatMode(Playlist.RepeatMode.OFF, getString(net.mivorio.dev260045.app790948.R.string.repeat_is_off));
          break;
        default:
          break;
      }
    }
  }

  @Override public boolean onContextItemSelected(MenuItem item) {
    int position = item.getItemId();
    // An item id of -1 carries no playlist position, so the item goes to the base class.
    if (position == -1) return super.onContextItemSelected(item);
    // Every branch returns true even when it does nothing, so a matched group is always consumed
    // here rather than passed to the base class.
    int group = item.getGroupId();
    if (group == AUDIO_INFO_MENU) {
      AudioItem playItem;
      if (playlist == null) return true;
      playItem = playlist.getItem(position);
      if (playItem == null) return true;
      playItem.type.isLiveStream();
      // trackInfoItem must be set before showDialog, because onPrepareDialog reads it to choose
      // and start the lookup. A null field there just removes the progress dialog.
      trackInfoItem = playItem;
      showDialog(DIALOG_GETTING_TRACK_INFO);
      return true;
    } else if (group == AUDIO_RINGTONE_MENU) {
      // When the system write-settings grant is missing, the user is asked first and the flow
      // continues in onActivityResult. Otherwise it goes straight to the storage-permission step.
      if (!ringtoneAllowed) return true;
      if (!canWriteSettings()) {
        requestWriteSettings(AUDIO_RINGTONE_MENU, position);
        return true;
      }
      requestRingtoneSet(AUDIO_RINGTONE_MENU, position);
      return true;
    } else if (group == AUDIO_NOTIFICATION_MENU) {
      if (!notificationAllowed) return true;
      if (!canWriteSettings()) {
        requestWriteSettings(AUDIO_NOTIFICATION_MENU, position);
        return true;
      }
      requestRingtoneSet(AUDIO_NOTIFICATION_MENU, position);
      return true;
    } else if (group == AUDIO_ALARM_MENU) {
      if (!alarmAllowed) return true;
      if (!canWriteSettings()) {
        requestWriteSettings(AUDIO_ALARM_MENU, position);
        return true;
      }
      requestRingtoneSet(AUDIO_ALARM_MENU, position);
      return true;
    } else if (group == AUDIO_SHARE_MENU) {
      if (!shareAllowed) return true;
      Intent shareIntent = null;
      if (playlist != null) {
        AudioItem shareItem = playlist.getItem(position);
        if (shareItem != null) {
          // For example, a title "Song" with only an album "Hits" and no shareable URI becomes the
          // listening-to string wrapped around "Song (Hits)".
          String shareText = describeTrack(shareItem);
          // Fallback text names the app; describeTrack returns the formatted listening-to string,
          // so this is only reached if that resource yields empty text.
          if (shareText.length() == 0) shareText = getString(net.mivorio.dev260045.app790948.R.string.listening_to, AppInfo.getAppName(this, brandId));
          shareIntent = new Intent(Intent.ACTION_SEND);
          shareIntent.setType("text/plain");
          shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
        } else {
          Toast.makeText(this, net.mivorio.dev260045.app790948.R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
        }
      } else {
        Toast.makeText(this, net.mivorio.dev260045.app790948.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }
      if (shareIntent != null) {
        startActivity(shareIntent);
        return true;
      }
      return true;
    } else if (group == AUDIO_DOWNLOAD_MENU) {
      // A download needs a downloadable, non-live item. Otherwise the tap is silently consumed.
      Intent download = null;
      if (playlist != null) {
        AudioItem dlItem = playlist.getItem(position);
        // Streams and non-downloadable items are ignored; the cache service is used directly when
        // bound, otherwise started by intent.
        if (dlItem != null && dlItem.isDownloadable() && !dlItem.type.isLiveStream()) {
          if (audioCacheService != null) {
            audioCacheService.download(dlItem.uri);
            return true;
          }
          download = new Intent("net.mivorio.dev260045.app790948.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
          download.putExtra("net.mivorio.dev260045.app790948.extra.FROM_URI", dlItem.uri);
          download.putExtra("net.mivorio.dev260045.app790948.extra.AUTOPLAY", false);
          startService(download);
          return true;
        }
      }
      return true;
    } else if (group == AUDIO_CANCEL_MENU) {
      // Cancelling needs the bound cache service and, unlike download and delete, has no intent
      // fallback.
      if (playlist != null && audioCacheService != null) {
        AudioItem cancelItem = playlist.getItem(position);
        if (cancelItem != null) {
          audioCacheService.cancelDownload(cancelItem.uri);
          return true;
        }
      }
      return true;
    } else if (group == AUDIO_PLAY_MENU) {
      Intent download = null;
      if (playlist != null) {
        AudioItem dlItem = playlist.getItem(position);
        if (dlItem != null && dlItem.isDownloadable() && !dlItem.type.isLiveStream()) {
          int requestCode;
          Intent autoPlay;
          PendingIntent pendingIntent;
          Intent loadIntent;

          // Two separate request codes keep the load and play PendingIntents from replacing each
          // other.
          requestCode = RequestCodes.next();
          Playlist currentPlaylist = playlist;
          String title = dlItem.title;
          // This intent holds everything handed to the audio service for the deferred start:
          // position, player type, playlist id, manager action prefix, optional title, and a
          // nested PendingIntent that starts the manager's load of PLAYLIST_FILENAME.
          autoPlay = new Intent("net.mivorio.dev260045.app790948.audio.action.PLAY", null, this, AudioService.class);
          autoPlay.putExtra("net.mivorio.dev260045.app790948.extra.TRACK_INDEX", position);
          autoPlay.putExtra("net.mivorio.dev260045.app790948.extra.PLAYER_TYPE", 3);
          if (currentPlaylist != null) {
            autoPlay.putExtra("net.mivorio.dev260045.app790948.extra.PLAYLIST_ID", currentPlaylist.id);
          }
          autoPlay.putExtra("net.mivorio.dev260045.app790948.extra.PLAYLIST_MANAGER_PREFIX", Radio231644_PlaylistManager.getActionPrefix());
          if (title != null && !title.isEmpty()) {
            autoPlay.putExtra("net.mivorio.dev260045.app790948.extra.TITLE", title);
          }
          loadIntent = Radio231644_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
          autoPlay.putExtra("net.mivorio.dev260045.app790948.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
          pendingIntent = PendingIntent.getService(this, requestCode, autoPlay, 0);

          // Playback is queued to start from the pending intent once the download completes.
          if (pendingIntent == null) {
            Toast.makeText(this, net.mivorio.dev260045.app790948.R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
            return true;
          }
          if (audioCacheService != null) {
            // With the cache service bound, the item is queued directly with the PendingIntent.
            // Otherwise the same request goes through an intent with AUTOPLAY true and the
            // PendingIntent attached.
            audioCacheService.queueDownload(dlItem.uri, false, true, pendingIntent);
          } else {
            download = new Intent("net.mivorio.dev260045.app790948.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
            download.putExtra("net.mivorio.dev260045.app790948.extra.FROM_URI", dlItem.uri);
            download.putExtra("net.mivorio.dev260045.app790948.extra.AUTOPLAY", true);
            download.putExtra("net.mivorio.dev260045.app790948.extra.AUTOPLAY_INTENT", pendingIntent);
            startService(download);
          }
          eventName();
          getActivityTitleForAnalytics();
          return true;
        }
      }
      return true;
    } else if (group == AUDIO_DELETE_MENU) {
      Intent delete = null;
      if (playlist != null) {
        AudioItem deleteItem = playlist.getItem(position);
        if (deleteItem != null) {
          // Deletion goes to the bound cache service when there is one, or else to a DELETE intent
          // for the service carrying the item's URI.
          if (audioCacheService != null) {
            audioCacheService.deleteItem(deleteItem.uri);
            return true;
          }
          delete = new Intent("net.mivorio.dev260045.app790948.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
          delete.putExtra("net.mivorio.dev260045.app790948.extra.FROM_URI", deleteItem.uri);
          startService(delete);
          return true;
        }
      }
      return true;
    } else if (group == AUDIO_PLAY_TRACK_MENU || group == AUDIO_PLAY_CHAPTER_MENU) {
      // Playing a track or a chapter follows the same path as a row tap.
      playTrack(position);
      eventName();
      getActivityTitleForAnalytics();
      return true;
    } else if (group == AUDIO_PAUSE_MENU) {
      if (audioService == null) return true;
      if (playlist == null) return true;
      // Pause and stop act only on the track the service is playing from this playlist.
      if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
        // Auto-play is switched off before the pause or stop intent is sent to the service.
        audioService.playerType = 3;
        audioService.setAutoPlay(false);
        Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
        startService(pauseIntent);
        return true;
      }
      return true;
    } else if (group == AUDIO_STOP_MENU) {
      if (audioService == null) return true;
      if (playlist == null) return true;
      if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
        audioService.playerType = 3;
        audioService.setAutoPlay(false);
        Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
        startService(stopIntent);
        return true;
      }
      return true;
    } else if (group == AUDIO_CANCEL_LOADING_MENU) {
      if (audioService == null) return true;
      if (playlist == null) return true;
      // For the item the service is currently loading, the service position is reset as well. For
      // any other item only the cache progress goes back to 0, and only when the cache service is
      // bound.
      int itemIndex = position;
      boolean doNotify = false;
      if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemIndex)) {
        audioService.playerType = 3;
        audioService.setAutoPlay(false);
        audioService.resetPosition();
        if (audioCacheService != null) {
          // The cache progress is reset to 0 whether or not this item was the one playing.
          audioCacheService.updateProgress(playlist.getUri(itemIndex), 0);
        }
        doNotify = true;
      } else {
        if (audioCacheService != null) {
          audioCacheService.updateProgress(playlist.getUri(itemIndex), 0);
          doNotify = true;
        }
      }
      if (doNotify) {
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
          return true;
        }
      }
      return true;
    }
    return super.onContextItemSelected(item);
  }

  @Override public void onCreate(Bundle savedInstanceState) {
    // Order matters here. The broadcast manager has to exist before onStart registers receivers,
    // the controls stub has to be inflated before its buttons are looked up, and the RecyclerView
    // and layout manager have to exist before refreshAdapter or savePlaylistState use them.
    super.onCreate(savedInstanceState);

    broadcastManager = LocalBroadcastManager.getInstance(this);
    setToolbarTitle(net.mivorio.dev260045.app790948.R.string.Radio231644_activity_title);

    ViewStub stub = (ViewStub) findViewById(net.mivorio.dev260045.app790948.R.id.music_controls);
    if (stub != null) {
      stub.setLayoutResource(net.mivorio.dev260045.app790948.R.layout.radio_controls);
      // -1 is View.NO_ID, so the inflated root keeps the id from its own layout instead of taking
      // one from the stub.
      stub.setInflatedId(-1);
      View inflated = stub.inflate();
      if (inflated == null) stub.setVisibility(View.GONE);
    }
    if (playButton == null) playButton = (ImageButton) findViewById(net.mivorio.dev260045.app790948.R.id.play);
    if (playButton != null) {
      playButton.setOnClickListener(this);
    }
    if (pauseButton == null) pauseButton = (ImageButton) findViewById(net.mivorio.dev260045.app790948.R.id.pause);
    if (pauseButton != null) pauseButton.setOnClickListener(this);
    if (stopButton == null) stopButton = (ImageButton) findViewById(net.mivorio.dev260045.app790948.R.id.stop);
    if (stopButton != null) {
      stopButton.setOnClickListener(this);
    }

    // The layout must contain this RecyclerView. Later code such as playTrack and the broadcast
    // receivers calls recyclerView.getAdapter() without a null check.
    recyclerView = (RecyclerView) findViewById(net.mivorio.dev260045.app790948.R.id.recycler);
    recyclerView.setHasFixedSize(true);
    layoutManager = new LinearLayoutManager(this);
    recyclerView.setLayoutManager(layoutManager);

    boolean showingInfo = false;
    if (brandId == -1) {
      brandId = AppInfo.getAppNameResId(this);
    }

    if (savedInstanceState != null) {
      // The chained assignment sets the local flag as well. It is forced true below when a pending
      // info item was saved, and the local then selects the cache age for loadPlaylist.
      showingTrackInfo = showingInfo = savedInstanceState.getBoolean(PREF_SHOWING_TRACK_INFO);
      lastBadHtml = savedInstanceState.getString(PREF_LAST_BAD_HTML);
      if ((trackInfoItem = (AudioItem) savedInstanceState.getParcelable(PREF_GETTING_TRACK_INFO)) != null) showingInfo = true;
      trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
      trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
      trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
      trackInfoYear = savedInstanceState.getString("TrackInfoYear");
      trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
      trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
      trackInfoScrollY = savedInstanceState.getInt(SCROLL_POSITION_LABEL, 0);
      statusText = savedInstanceState.getString(STATUS_TEXT_LABEL);
      // A restored status text goes to the title view at once, so the title survives rotation
      // before the service reconnects.
      if (statusText != null) setTrackTitle(statusText);
      progressVisible = savedInstanceState.getBoolean(PROGRESS_BAR_LABEL);
      refreshNeeded = savedInstanceState.getBoolean(REFRESH_NEEDED_LABEL);
      playlistExpandable = savedInstanceState.getBoolean(EXPANDABLE_LABEL);
    }

    Intent activityIntent = getIntent();
    // The AutoPlayTrack extra is read only on a fresh launch, with -1 meaning no track. After
    // rotation the intent is not read again, so a track is not replayed.
    if (activityIntent != null && savedInstanceState == null) {
      int trackIndex = activityIntent.getIntExtra("AutoPlayTrack", -1);
      autoPlayTrack = trackIndex;
      activityIntent.getBooleanExtra("fromNotification", false);
    }
    // Both refreshAdapter and the service connection check this flag. Whichever of them runs with
    // a playlist and a service consumes autoPlayTrack.
    startPlaybackPending = false;

    // While the manager is loading or expanding, no second request is sent; the result arrives
    // through the playlist receiver.
    if (!Radio231644_PlaylistManager.isLoading(this)) {
      // This decides the playlist source. An expandable playlist goes through the manager (load,
      // and expand if the load fails), and any other playlist is built here from the four resource
      // arrays.
      playlistExpandable = Playlist.isExpandable(this, net.mivorio.dev260045.app790948.R.array.Radio231644_track_types, net.mivorio.dev260045.app790948.R.array.Radio231644_track_files);
      if (playlistExpandable) {
        long maxAge;
        refreshNeeded = true;
        // A saved track-info dialog forces maxAge 0, so the cached playlist is rejected and
        // reloaded rather than reused for up to 86,400,000 ms (24 hours).
        maxAge = (!showingTrackInfo && !showingInfo) ? PLAYLIST_CACHE_DURATION : 0L;
        // The loaded playlist arrives later as a PLAYLIST_LOADED broadcast. A PLAYLIST_NOT_LOADED
        // broadcast makes the receiver call refreshPlaylist.
        loadPlaylist(maxAge);
      } else {
        Playlist playlist;
        Playlist.PlaylistExpander expander;

        // The direct path builds the playlist synchronously and installs the adapter at once.
        // refreshNeeded keeps whatever value onCreate restored, so a fresh start shows no refresh
        // menu item.
        expander = new Playlist.PlaylistExpander(this);
        expander.path = PLAYLIST_BASE_NAME;
        expander = expander.addTracks(this, net.mivorio.dev260045.app790948.R.array.Radio231644_track_files, net.mivorio.dev260045.app790948.R.array.Radio231644_track_titles, net.mivorio.dev260045.app790948.R.array.Radio231644_track_descriptions, net.mivorio.dev260045.app790948.R.array.Radio231644_track_types);
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getPlaylistMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        // The class name is the playlist id here and in refreshPlaylist, so both build paths
        // produce playlists with the same id.
        expander.id = getClass().getName();
        playlist = expander.build();
        this.playlist = playlist;
        refreshAdapter();
      }
    } else {
      if (savedInstanceState == null) {
        // On a fresh start while the manager is busy, only the flags are computed. The pending
        // result reaches the receiver registered in onStart.
        playlistExpandable = Playlist.isExpandable(this, net.mivorio.dev260045.app790948.R.array.Radio231644_track_types, net.mivorio.dev260045.app790948.R.array.Radio231644_track_files);
        refreshNeeded = playlistExpandable;
      }
      // Refresh progress is shown only for expanding, not for a plain load.
      if (Radio231644_PlaylistManager.isExpanding(this)) showRefreshProgress();
    }

    // While this screen is in front, the hardware volume keys adjust the music stream.
    setVolumeControlStream(AudioManager.STREAM_MUSIC);
    LinearLayout hellaBanner = (LinearLayout) findViewById(net.mivorio.dev260045.app790948.R.id.contentAdLayout);
    AdHelper.loadContentAd(this, hellaBanner);

    WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
    Display display = wm.getDefaultDisplay();
    if (display != null) {
      rotation = display.getRotation();
    }

    // -1 makes applyToolbarColor read the text colour from the toolbar theme. A later
    // onToolbarSwatchReady can replace it with a swatch colour.
    applyToolbarColor(-1);
  }

  @Override protected Dialog onCreateDialog(int id) {
    // Managed dialogs are created once per id and reused until removeDialog. onPrepareDialog runs
    // before every show, and that is where the content is filled in.
    switch (id) {
      case DIALOG_GETTING_TRACK_INFO:
        ProgressDialog progressDialog;
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(getString(net.mivorio.dev260045.app790948.R.string.getting_track_info));
        progressDialog.setIndeterminate(true);
        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
          @Override public void onCancel(DialogInterface dialog) {
            // Only a running task is cancelled; with no task the dialog is not removed here.
            if (trackInfoTask != null) {
              trackInfoTask.cancel(true);
              trackInfoTask = null;
              trackInfoItem = null;
              removeDialog(DIALOG_GETTING_TRACK_INFO);
            }
          }
        });
        return progressDialog;
      case DIALOG_TRACK_INFO:
        // The inflated view is kept in a field so onPrepareDialog and onSaveInstanceState can
        // reach its child views. It is replaced whenever the dialog is created again.
        trackInfoView = LayoutInflater.from(this).inflate(net.mivorio.dev260045.app790948.R.layout.audio_track_info, null);
        return new android.support.v7.app.AlertDialog.Builder(this)
          .setTitle(net.mivorio.dev260045.app790948.R.string.track_info_dialog_title)
          .setView(trackInfoView)
          .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override public void onClick(DialogInterface dialog, int which) {
              // Both OK and cancel clear the flag, so a later state save does not reopen the
              // dialog and onPrepareDialog stops filling it in.
              showingTrackInfo = false;
            }
          })
          .setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override public void onCancel(DialogInterface dialog) {
              showingTrackInfo = false;
            }
          }
        ).create();
    }
    // Dialog ids other than these two go to the base class.
    return super.onCreateDialog(id);
  }

  @Override public boolean onCreateOptionsMenu(Menu menu) {
    final MenuInflater inflater = getMenuInflater();
    inflater.inflate(net.mivorio.dev260045.app790948.R.menu.radio_list_options_menu, menu);
    MenuItem shareItem;

    // The share item is forced into the action bar with its own icon. When sharing is off it is
    // removed from the menu entirely.
    if (shareMenuVisible) {
      shareItem = menu.findItem(net.mivorio.dev260045.app790948.R.id.share);
      if (shareItem != null) {
        shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        if (shareItem != null) {
          shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
          shareItem.setIcon(net.mivorio.dev260045.app790948.R.drawable.ic_share_black_24dp);
        }
      }
    } else {
      menu.removeItem(net.mivorio.dev260045.app790948.R.id.share);
    }

    if (refreshNeeded) {
      // The item is kept so showRefreshProgress and hideRefreshProgress can expand or collapse its
      // action view. If progress was requested before the menu existed, progressVisible is true
      // and the progress starts now.
      refreshItem = menu.findItem(net.mivorio.dev260045.app790948.R.id.refresh);
      if (progressVisible) showRefreshProgress();
    } else {
      // Without a refresh option the field is cleared, so the progress helpers only update
      // progressVisible.
      refreshItem = null;
      menu.removeItem(net.mivorio.dev260045.app790948.R.id.refresh);
    }

    return super.onCreateOptionsMenu(inflater, menu, false);
  }

  @Override public void onDelayedAdLoad() {
    // Each delayed ad load fills the same content-ad container that onCreate loaded.
    super.onDelayedAdLoad();
    LinearLayout laBanner = (LinearLayout) findViewById(net.mivorio.dev260045.app790948.R.id.contentAdLayout);
    AdHelper.loadContentAd(this, laBanner);
  }

  @Override protected void onDestroy() {
    // A running lookup is cancelled with interruption allowed. The item and service references are
    // then dropped before the base class tears down.
    if (trackInfoTask != null) {
      trackInfoTask.cancel(true);
      trackInfoTask = null;
    }
    trackInfoItem = null;
    audioService = null;
    super.onDestroy();
  }

  @Override public boolean onOptionsItemSelected(MenuItem item) {
    int id = item.getItemId();
    Playlist.ShuffleMode shuffleMode;
    Playlist.RepeatMode repeatMode;
    boolean handled = false;
    switch (id) {
      // The shuffle items leave handled false, so after the mode changes they also reach the base
      // class, which decides the return value.
      case net.mivorio.dev260045.app790948.R.id.shuffle_mode_on:
        shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        setShuffleMode(shuffleMode, null);
        break;
      case net.mivorio.dev260045.app790948.R.id.shuffle_mode_off:
        shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        setShuffleMode(shuffleMode, null);
        break;
      case net.mivorio.dev260045.app790948.R.id.repeat_mode_off:
        // Without a playlist the repeat items are not handled here and fall through to the base
        // class, with no mode change.
        if (playlist == null) break;
        handled = true;
        repeatMode = Playlist.RepeatMode.OFF;
        setRepeatMode(repeatMode, null);
        break;
      case net.mivorio.dev260045.app790948.R.id.repeat_mode_all:
        if (playlist == null) break;
        handled = true;
        repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        setRepeatMode(repeatMode, null);
        break;
      case net.mivorio.dev260045.app790948.R.id.repeat_mode_single:
        if (playlist == null) break;
        handled = true;
        repeatMode = Playlist.RepeatMode.ONE_TRACK;
        setRepeatMode(repeatMode, null);
        break;
      case net.mivorio.dev260045.app790948.R.id.goto_current_track:
        handled = true;
        Toast.makeText(this, net.mivorio.dev260045.app790948.R.string.no_current_track, Toast.LENGTH_LONG).show();
        break;
      case net.mivorio.dev260045.app790948.R.id.share:
        handled = true;
        Intent shareIntent;
        String trackText = "";
        // Share text is picked in order: the service's now-playing text plus its shareable URI,
        // then the description of this playlist's current item, then the app name.
        if (audioService != null && audioService.hasCurrentTrack()) {
          String title = audioService.getNowPlayingText();
          // The no-track placeholder is never shared as a title.
          if (title != null && title.length() > 0 && !title.equals(getString(net.mivorio.dev260045.app790948.R.string.no_track))) {
            trackText = getString(net.mivorio.dev260045.app790948.R.string.listening_to, title);
          }
          AudioItem audioItem = audioService.getCurrentItem();
          if (audioItem != null && audioItem.hasShareableUri()) {
            if (trackText.length() > 0) trackText += " ";
            trackText += audioItem.uri;
          }
        } else if (playlist != null) {
          if (playlist.getCurrentIndex() != -1) trackText = describeTrack(playlist.getCurrentItem());
        }
        if (trackText.length() == 0) {
          trackText = getString(net.mivorio.dev260045.app790948.R.string.listening_to, AppInfo.getAppName(this, brandId));
        }
        shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        shareIntent.putExtra(Intent.EXTRA_TEXT, trackText);
        startActivity(shareIntent);
        break;
      case net.mivorio.dev260045.app790948.R.id.refresh:
        handled = true;
        // The scroll position and playback state are saved before the manager is asked to expand,
        // because refreshAdapter restores the scroll position once the new list arrives.
        savePlaylistState();
        refreshPlaylist();
        eventName();
        getActivityTitleForAnalytics();
        break;
      case net.mivorio.dev260045.app790948.R.id.stop:
        handled = true;
        if (audioService == null) break;
        Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
        startService(stopIntent);
        break;
    }

    // Items not handled here return whatever the base class returns.
    if (!handled) {
      boolean superResult = super.onOptionsItemSelected(item);
      if (superResult) return true;
      return false;
    }
    return true;
  }

  @Override protected void onPause() {
    super.onPause();
    // Saving on every pause keeps the scroll position current for refreshAdapter even if the
    // process ends while stopped.
    savePlaylistState();
    retainedInstance = false;
  }

  /**
   * For the info dialog, each section (artist, album, year, stream status, description) has its
   * heading, divider line and text hidden when the value is empty and shown otherwise. The title
   * always shows, with a no-title text when empty.
   */
  @Override protected void onPrepareDialog(int id, Dialog dialog) {
    super.onPrepareDialog(id, dialog);
    if (id == DIALOG_TRACK_INFO) {
      if (showingTrackInfo && trackInfoView != null) {
        TextView trackText = (TextView) trackInfoView.findViewById(net.mivorio.dev260045.app790948.R.id.title_text);
        if (trackText != null) {
          String infoText;
          if (trackInfoTitle == null || trackInfoTitle.length() <= 0) {
            infoText = getString(net.mivorio.dev260045.app790948.R.string.track_has_no_title);
          } else {
            infoText = trackInfoTitle;
          }
          trackText.setText(infoText);
        }

        View artHeading = trackInfoView.findViewById(net.mivorio.dev260045.app790948.R.id.artist_heading);
        View artLine = trackInfoView.findViewById(net.mivorio.dev260045.app790948.R.id.artist_line);
        TextView artText = (TextView) trackInfoView.findViewById(net.mivorio.dev260045.app790948.R.id.artist_text);
        if (trackInfoArtist == null || trackInfoArtist.length() <= 0) {
          if (artHeading != null) artHeading.setVisibility(View.GONE);
          if (artLine != null) artLine.setVisibility(View.GONE);
          if (artText != null) artText.setVisibility(View.GONE);
        } else {
          if (artHeading != null) artHeading.setVisibility(View.VISIBLE);
          if (artLine != null) artLine.setVisibility(View.VISIBLE);
          if (artText != null) {
            artText.setText(trackInfoArtist);
            artText.setVisibility(View.VISIBLE);
          }
        }

        View albHeading = trackInfoView.findViewById(net.mivorio.dev260045.app790948.R.id.album_heading);
        View albLine = trackInfoView.findViewById(net.mivorio.dev260045.app790948.R.id.album_line);
        TextView albText = (TextView) trackInfoView.findViewById(net.mivorio.dev260045.app790948.R.id.album_text);
        if (trackInfoAlbum == null || trackInfoAlbum.length() <= 0) {
          if (albHeading != null) albHeading.setVisibility(View.GONE);
          if (albLine != null) albLine.setVisibility(View.GONE);
          if (albText != null) albText.setVisibility(View.GONE);
        } else {
          if (albHeading != null) albHeading.setVisibility(View.VISIBLE);
          if (albLine != null) albLine.setVisibility(View.VISIBLE);
          if (albText != null) {
            albText.setText(trackInfoAlbum);
            albText.setVisibility(View.VISIBLE);
          }
        }

        View yearHeading = trackInfoView.findViewById(net.mivorio.dev260045.app790948.R.id.year_heading);
        View yearLine = trackInfoView.findViewById(net.mivorio.dev260045.app790948.R.id.year_line);
        TextView yearText = (TextView) trackInfoView.findViewById(net.mivorio.dev260045.app790948.R.id.year_text);
        if (trackInfoYear == null || trackInfoYear.length() <= 0) {
          if (yearHeading != null) yearHeading.setVisibility(View.GONE);
          if (yearLine != null) yearLine.setVisibility(View.GONE);
          if (yearText != null) yearText.setVisibility(View.GONE);
        } else {
          if (yearHeading != null) yearHeading.setVisibility(View.VISIBLE);
          if (yearLine != null) yearLine.setVisibility(View.VISIBLE);
          if (yearText != null) {
            yearText.setText(trackInfoYear);
            yearText.setVisibility(View.VISIBLE);
          }
        }

        View shoutcastHeading = trackInfoView.findViewById(net.mivorio.dev260045.app790948.R.id.shoutcast_heading);
        View shoutcastLine = trackInfoView.findViewById(net.mivorio.dev260045.app790948.R.id.shoutcast_line);
        TextView shoutcastText = (TextView) trackInfoView.findViewById(net.mivorio.dev260045.app790948.R.id.shoutcast_text);
        if (trackInfoShoutcast == null || trackInfoShoutcast.length() <= 0) {
          if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.GONE);
          if (shoutcastLine != null) shoutcastLine.setVisibility(View.GONE);
          if (shoutcastText != null) shoutcastText.setVisibility(View.GONE);
        } else {
          if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.VISIBLE);
          if (shoutcastLine != null) shoutcastLine.setVisibility(View.VISIBLE);
          if (shoutcastText != null) {
            shoutcastText.setText(trackInfoShoutcast);
            shoutcastText.setVisibility(View.VISIBLE);
          }
        }

        View descHeading = trackInfoView.findViewById(net.mivorio.dev260045.app790948.R.id.description_heading);
        View descLine = trackInfoView.findViewById(net.mivorio.dev260045.app790948.R.id.description_line);
        TextView descText = (TextView) trackInfoView.findViewById(net.mivorio.dev260045.app790948.R.id.description_text);
        if (trackInfoDescription == null || trackInfoDescription.length() <= 0) {
          if (descHeading != null) descHeading.setVisibility(View.GONE);
          if (descLine != null) descLine.setVisibility(View.GONE);
          if (descText != null) descText.setVisibility(View.GONE);
        } else {
          if (descHeading != null) descHeading.setVisibility(View.VISIBLE);
          if (descLine != null) descLine.setVisibility(View.VISIBLE);
          if (descText != null) {
            descText.setText(trackInfoDescription);
            descText.setVisibility(View.VISIBLE);
            final ScrollView scroll = (ScrollView) trackInfoView.findViewById(net.mivorio.dev260045.app790948.R.id.scrollview);
            if (scroll != null) {
              // The scroll is posted so it runs after the dialog has laid out its text. Scrolling
              // before layout would find no content height to scroll into.
              scroll.post(new Runnable() {
                @Override public void run() {
                  scroll.scrollTo(0, trackInfoScrollY);
                }
              });
            }
          }
        }
      }
    } else if (id == DIALOG_GETTING_TRACK_INFO) {
      // One of three lookups starts: stream metadata for live items, asset file info for bundled
      // files, or stream info for other URIs. Each one is stored in trackInfoTask so the progress
      // dialog's cancel and onDestroy can stop it.
      final AudioItem item = trackInfoItem;
      if (item != null) {
        if (item.type.isLiveStream()) {
          // A URL equal to lastBadHtml skips the network lookup and shows an empty info dialog
          // straight away.
          if (isHtmlChanged(item.uri)) {
            trackInfoItem = item;
            // The listener holds both the activity and the item, so the result can be matched to
            // the track that was asked about.
            MetadataFetchTask task = new MetadataFetchTask(new Radio231644MetadataResultListener(this, item));
            trackInfoTask = task;
            task.execute(new String[] { item.uri });
          } else {
            showTrackInfo(item, TrackInfo2.empty());
          }
        } else {
          trackInfoItem = item;
          TrackInfoCallback listener = new Radio231644TrackInfoLoadedCallback(this, item);

          if (item.isAsset()) {
            AssetInfoTask assetInfoTask;
            assetInfoTask = new AssetInfoTask(listener);
            trackInfoTask = assetInfoTask;
            try {
              String fileName;

              fileName = item.uri;
              // Asset tracks may live under the playlist folder; an empty or null folder means the
              // file name is used as given.
              String folderUri = playlist != null ? playlist.folder : null;
              if (folderUri != null && !"".equals(folderUri)) {
                fileName = folderUri + "/" + fileName;
              }
              // openFd throws IOException when the asset is missing or stored compressed. That
              // lands in the catch below.
              assetInfoTask.execute(new AssetFileDescriptor[] { getAssets().openFd(fileName) });
            } catch (IOException e) {
              e.printStackTrace();
              trackInfoTask = null;
              trackInfoItem = null;
              if (handler != null) {
                // On failure the task and item are cleared and a runnable built with this item is
                // posted to the main handler, so the dialog step continues after this prepare call
                // returns.
                handler.post(new Radio231644ShowTrackInfoRunnable(this, item));
              }
            }
          } else {
            StreamInfoTask streamInfoTask = new StreamInfoTask(listener);
            trackInfoTask = streamInfoTask;
            streamInfoTask.execute(new String[] { item.uri });
          }
        }
      } else {
        // With no item, for example after a restore without one, the progress dialog is removed on
        // a later main-loop turn rather than during its own prepare call.
        if (handler != null) {
          handler.post(new Runnable() {
            @Override public void run() {
              removeDialog(DIALOG_GETTING_TRACK_INFO);
            }
          });
        }
      }
    }
  }

  @Override public boolean onPrepareOptionsMenu(Menu menu) {
    return super.onPrepareOptionsMenu(menu);
  }

  /**
   * pendingWriteType holds the playlist position set by requestRingtoneSet. For example, choosing
   * notification on row 4 stores code 2 and position 4, and a grant here calls setRingtone(4,
   * TYPE_NOTIFICATION).
   */
  @Override public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    switch (requestCode) {
      case AUDIO_RINGTONE_MENU:
        // An empty grantResults array, as when the request is interrupted, counts as a denial and
        // nothing is set.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setRingtone(pendingWriteType, RingtoneManager.TYPE_RINGTONE);
        }
        break;
      case AUDIO_NOTIFICATION_MENU:
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setRingtone(pendingWriteType, RingtoneManager.TYPE_NOTIFICATION);
        }
        break;
      case AUDIO_ALARM_MENU:
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setRingtone(pendingWriteType, RingtoneManager.TYPE_ALARM);
        }
        break;
      default:
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        break;
    }
    // Clearing runs for every request code, including ones passed to super, so any pending
    // ringtone request ends here.
    permissionRequestCode = -1;
    pendingWriteType = -1;
  }

  @Override protected void onRestart() {
    super.onRestart();
    // Only manager-backed playlists are refreshed on return. An EXPANDED status asks for a new
    // expand, SAVED reloads the file with the 24-hour limit, and any other status changes nothing.
    if (playlistExpandable) {
      AdHelper.refresh();
      PlaylistStatus status = Radio231644_PlaylistManager.getStatus(this);
      if (status == PlaylistStatus.EXPANDED) {
        refreshPlaylist();
      } else if (status == PlaylistStatus.SAVED) {
        loadPlaylist(PLAYLIST_CACHE_DURATION);
      }
    }
  }

  @Override protected void onRestoreInstanceState(Bundle savedInstanceState) {
    super.onRestoreInstanceState(savedInstanceState);
  }

  @Override protected void onResume() {
    super.onResume();
  }

  @Override public Object onRetainCustomNonConfigurationInstance() {
    // Set while the activity is being kept across a configuration change. onPause sets it back to
    // false.
    retainedInstance = true;
    return super.onRetainCustomNonConfigurationInstance();
  }

  /**
   * Writes the same keys that onCreate reads. The track-info strings are saved even when no dialog
   * is open, so a restored dialog can be shown again without a new lookup.
   */
  @Override public void onSaveInstanceState(Bundle savedInstanceState) {
    View view;
    super.onSaveInstanceState(savedInstanceState);

    if (trackInfoItem != null) {
      savedInstanceState.putParcelable(PREF_GETTING_TRACK_INFO, trackInfoItem);
    }
    savedInstanceState.putString(PREF_LAST_BAD_HTML, lastBadHtml);
    savedInstanceState.putBoolean(PREF_SHOWING_TRACK_INFO, showingTrackInfo);
    if (showingTrackInfo && trackInfoView != null) {
      view = trackInfoView.findViewById(net.mivorio.dev260045.app790948.R.id.scrollview);
      if (view != null) {
        // The scroll offset is read from the live dialog view only while the dialog is showing.
        // Otherwise the last stored value is not written.
        trackInfoScrollY = view.getScrollY();
        savedInstanceState.putInt(SCROLL_POSITION_LABEL, trackInfoScrollY);
      }
    }
    savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
    savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
    savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
    savedInstanceState.putString("TrackInfoYear", trackInfoYear);
    savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
    savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
    savedInstanceState.putBoolean(PROGRESS_BAR_LABEL, progressVisible);
    savedInstanceState.putBoolean(REFRESH_NEEDED_LABEL, refreshNeeded);
    savedInstanceState.putBoolean(EXPANDABLE_LABEL, playlistExpandable);
    savedInstanceState.putString(STATUS_TEXT_LABEL, statusText);
  }

  @Override protected void onStart() {
    super.onStart();
    // The player type preference is read on every start, so a change made on another screen takes
    // effect when this one returns.
    playerMode = PodcastPreferences.getPlayerType(this);
    // Both flags prevent a second bind while one is pending or in place.
    if (!serviceBound && !serviceBinding) {
      serviceBinding = true;
      Intent audioIntent = new Intent("net.mivorio.dev260045.app790948.audio.action.START", null, this, AudioService.class);
      audioIntent.putExtra("net.mivorio.dev260045.app790948.extra.PLAYER_TYPE", 3);
      // BIND_AUTO_CREATE creates the service if needed. serviceBound becomes true only in
      // onServiceConnected, and serviceBinding covers the time until then.
      bindService(audioIntent, audioConnection, Context.BIND_AUTO_CREATE);
    }
    if (audioReceiver == null) {
      IntentFilter audioFilter = new IntentFilter("net.mivorio.dev260045.app790948.broadcast.STATE_CHANGED");
      audioFilter.addAction("net.mivorio.dev260045.app790948.broadcast.NOW_PLAYING_TEXT_CHANGED");
      audioFilter.addAction("net.mivorio.dev260045.app790948.broadcast.POSITION_CHANGED");
      audioFilter.addAction("net.mivorio.dev260045.app790948.broadcast.TRACK_CHANGED");
      audioFilter.addAction("net.mivorio.dev260045.app790948.broadcast.ERROR");
      audioFilter.addCategory(Intent.CATEGORY_DEFAULT);
      audioReceiver = new AudioServiceReceiver();
      // Receivers are registered with LocalBroadcastManager, so only broadcasts sent inside this
      // process arrive. Each receiver field is non-null exactly while it is registered.
      if (audioReceiver != null) broadcastManager.registerReceiver(audioReceiver, audioFilter);
    }
    if (ringtoneReceiver == null) {
      IntentFilter ringtoneFilter = new IntentFilter("net.mivorio.dev260045.app790948.SetRingtoneService.RINGTONE_SET");
      ringtoneFilter.addAction("net.mivorio.dev260045.app790948.SetRingtoneService.ERROR");
      ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
      ringtoneReceiver = new SetRingtoneReceiver();
      if (ringtoneReceiver != null) broadcastManager.registerReceiver(ringtoneReceiver, ringtoneFilter);
    }
    if (playlistReceiver == null) {
      IntentFilter playlistFilter = new IntentFilter("net.mivorio.dev260045.app790948.Radio231644.PlaylistManager.broadcast.PLAYLIST_LOADED");
      playlistFilter.addAction("net.mivorio.dev260045.app790948.Radio231644.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      playlistFilter.addAction("net.mivorio.dev260045.app790948.Radio231644.PlaylistManager.broadcast.PLAYLIST_SAVED");
      playlistFilter.addAction("net.mivorio.dev260045.app790948.Radio231644.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      playlistFilter.addAction("net.mivorio.dev260045.app790948.Radio231644.PlaylistManager.broadcast.ERROR");
      playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
      playlistReceiver = new PlaylistManagerReceiver();
      if (playlistReceiver != null) broadcastManager.registerReceiver(playlistReceiver, playlistFilter);
    }
    // On a fresh start audioService is still null, so this call changes nothing and the connection
    // callback syncs the UI instead.
    syncPlaybackUi();
  }

  @Override protected void onStop() {
    super.onStop();
    if (playlistExpandable) {
      // The playlist is saved on stop unless the manager is already saving or expanding it.
      if (!Radio231644_PlaylistManager.isSavingOrExpanding(this)) {
        savePlaylist();
      }
    }
    // Cancelling the cache sync makes its onPostExecute skip the redraw, and its loop stops at the
    // next item check.
    if (cacheTask != null) {
      cacheTask.cancel(true);
      cacheTask = null;
    }
    // The blinker is started again by the service connection on the next start.
    if (textBlinker != null) {
      textBlinker.stop();
      if (currentTimeView != null) currentTimeView.setVisibility(View.VISIBLE);
    }
    if (currentTimeView != null) currentTimeView.removeCallbacks(progressUpdater);
    // Unbinding resets both flags so onStart binds again.
    if (serviceBound) {
      unbindService(audioConnection);
      serviceBound = false;
      serviceBinding = false;
    }
    if (audioReceiver != null) {
      broadcastManager.unregisterReceiver(audioReceiver);
      audioReceiver = null;
    }
    if (ringtoneReceiver != null) {
      broadcastManager.unregisterReceiver(ringtoneReceiver);
      ringtoneReceiver = null;
    }
    if (playlistReceiver != null) {
      broadcastManager.unregisterReceiver(playlistReceiver);
      playlistReceiver = null;
    }
    // The cached views are dropped here and looked up again later: setTrackTitle finds the title
    // view, and the Stopped branch of the audio receiver finds the seek bar.
    trackTitleView = null;
    seekBar = null;
    // Also clears progressVisible, so a later menu build does not restart the progress indicator.
    hideRefreshProgress();
  }

  @Override protected void onToolbarSwatchReady(int color, int textColor) {
    // -1 means no swatch colour; the controls background then keeps its current colour.
    if (color != -1) {
      toolbarColor = color;
      LinearLayout control = (LinearLayout) findViewById(net.mivorio.dev260045.app790948.R.id.music_controls);
      if (control != null) control.setBackgroundColor(toolbarColor);
    }
    applyToolbarColor(textColor);
  }

  @Override protected void onUserLeaveHint() {
  }

  @Override protected void setContentView() {
    // Called by the base class to set this screen's layout, which holds the recycler, the controls
    // stub and the ad container.
    setContentView(net.mivorio.dev260045.app790948.R.layout.audio_main);
  }

  /**
   * Builds the share text "title (artist, album, year)" plus the URI for remote items; missing
   * parts are skipped, e.g. "Song (Artist, 2001)".
   */
  private String describeTrack(AudioItem item) {
    String trackName = "";
    if (item != null) {
      String title = item.title;
      if (title == null || title.length() <= 0) {
        title = item.uri;
        // Without a title the URI alone is used; artist, album and year are not added.
        if (title != null && title.length() > 0) trackName = item.uri;
      } else {
        String artist = item.artist;
        String album = item.album;
        String year = item.year;
        boolean hasArtist = (artist != null && artist.length() > 0);
        boolean hasAlbum = (album != null && album.length() > 0);
        boolean hasYear = (year != null && year.length() > 0);

        trackName = title;
        if (hasArtist || hasAlbum || hasYear) {
          trackName += " (";

          if (hasArtist) {
            trackName += artist;
            if (hasAlbum) trackName += ", " + album;
            if (hasYear) trackName += ", " + year;
          } else if (hasAlbum) {
            trackName += album;
            if (hasYear) trackName += ", " + year;
          } else if (hasYear) {
            trackName += year;
          }
          trackName += ")";
        }

        // Only items with a shareable URI get it appended after the description, separated by a
        // space.
        if (item.hasShareableUri()) {
          if (trackName.length() > 0) trackName += " ";
          trackName += item.uri;
        }
      }
    }
    // The built text is wrapped in the listening-to format. An item that is null or has neither
    // title nor URI yields that format around an empty string.
    return getString(net.mivorio.dev260045.app790948.R.string.listening_to, trackName);
  }

  /**
   * Applies a ringtone, notification or alarm sound once storage permission is granted, asking
   * first if needed.
   */
  private void requestRingtoneSet(int menu, int position) {
    permissionRequestCode = menu;
    // For ringtone requests this field holds the playlist position, not a ringtone type;
    // setRingtone later reads it as the track index.
    pendingWriteType = position;

    boolean granted;
    // WRITE_EXTERNAL_STORAGE is checked here. The write-settings grant was already checked by the
    // caller or by onActivityResult.
    granted = (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED);
    if (!granted) {
      // A true rationale means the user refused before, so the reason is explained in a dialog
      // first. Otherwise the system prompt is shown directly.
      boolean shouldRequest = ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
      if (shouldRequest) {
        showConfirmDialog(
          getString(net.mivorio.dev260045.app790948.R.string.file_save_permission_request),
          new DialogInterface.OnClickListener() {
            @Override public void onClick(DialogInterface dialog, int which) {
              switch (which) {
                case DialogInterface.BUTTON_POSITIVE:
                  // permissionRequestCode is used as the request code so
                  // onRequestPermissionsResult can map the result back to ringtone, notification
                  // or alarm.
                  ActivityCompat.requestPermissions(Radio231644.this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, permissionRequestCode);
                  break;
                case DialogInterface.BUTTON_NEGATIVE:
                default:
                  permissionRequestCode = -1;
                  pendingWriteType = -1;
                  break;
              }
            }
          },
          new DialogInterface.OnCancelListener() {
            @Override public void onCancel(DialogInterface dialog) {
              permissionRequestCode = -1;
              pendingWriteType = -1;
            }
          }
        );
      } else {
        // The menu constant doubles as the permission request code; values 1 to 3 must stay
        // distinct from other request codes used in this activity.
        ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, menu);
      }
      return;
    }

    // Permission is already held, so the sound is applied at once using the position just passed
    // in.
    switch (menu) {
      case AUDIO_RINGTONE_MENU:
        setRingtone(position, RingtoneManager.TYPE_RINGTONE);
        break;
      case AUDIO_NOTIFICATION_MENU:
        setRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
        break;
      case AUDIO_ALARM_MENU:
        setRingtone(position, RingtoneManager.TYPE_ALARM);
        break;
      default:
        break;
    }
    // Reached only when storage permission is already granted; in the other paths the values stay
    // set until the permission result arrives.
    permissionRequestCode = -1;
    pendingWriteType = -1;
  }

  /**
   * Works out the icon and text colour (defaultColor) and the tint colour, then paints the play,
   * pause and stop icons and the title and time text.
   */
  private void applyToolbarColor(int textColor) {
    int themeId;
    // -1 asks for the text colour of the toolbar theme; if that theme cannot be resolved the
    // previous default stays.
    if (textColor == -1) {
      themeId = ThemeUtils.getThemeResId(this, net.mivorio.dev260045.app790948.R.attr.toolbar_theme);
      if (themeId != 0) {
        textColor = this.defaultColor = ThemeUtils.getTextColor(ThemeUtils.obtainTheme(this, themeId));
      }
    } else {
      this.defaultColor = textColor;
    }
    // The tint starts out equal to the text colour and is replaced by the theme's tint only when
    // the toolbar theme resolves.
    tintColor = this.defaultColor;
    themeId = ThemeUtils.getThemeResId(this, net.mivorio.dev260045.app790948.R.attr.toolbar_theme);
    if (themeId != 0) {
      tintColor = ThemeUtils.getTintColor(ThemeUtils.obtainTheme(this, themeId), this.defaultColor);
    }

    ImageView imageView;
    TextView textView;

    imageView = (ImageView) findViewById(net.mivorio.dev260045.app790948.R.id.play);
    if (imageView != null) imageView.setColorFilter(this.defaultColor, PorterDuff.Mode.SRC_IN);
    imageView = (ImageView) findViewById(net.mivorio.dev260045.app790948.R.id.pause);
    if (imageView != null) imageView.setColorFilter(this.defaultColor, PorterDuff.Mode.SRC_IN);

    textView = (TextView) findViewById(net.mivorio.dev260045.app790948.R.id.track_title);
    if (textView != null) textView.setTextColor(this.defaultColor);
    textView = (TextView) findViewById(net.mivorio.dev260045.app790948.R.id.time_current);
    if (textView != null) textView.setTextColor(this.defaultColor);

    imageView = (ImageView) findViewById(net.mivorio.dev260045.app790948.R.id.stop);
    if (imageView != null) imageView.setColorFilter(this.defaultColor, PorterDuff.Mode.SRC_IN);
  }

  private boolean canWriteSettings() {
    boolean granted = true;
    // Before API 23 (M), WRITE_SETTINGS is granted at install time, so no runtime check is made
    // and the result is true.
    if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      granted = android.provider.Settings.System.canWrite(this);
    }
    return granted;
  }

  private boolean hasPhone() {
    TelephonyManager telephony = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
    // A missing telephony service is treated as having a phone.
    return telephony == null || telephony.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
  }

  private void hideRefreshProgress() {
    // The refresh menu item's action view is collapsed through the support helper.
    if (refreshItem != null) android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
    progressVisible = false;
  }

  private void savePlaylist() {
    Intent saveIntent = new Intent("net.mivorio.dev260045.app790948.Radio231644.PlaylistManager.action.SAVE", null, this, Radio231644_PlaylistManager.class);
    saveIntent.putExtra("net.mivorio.dev260045.app790948.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
    // The playlist goes to the manager through its static shared slot, not through the intent. It
    // has to be set before startService so the manager finds it.
    Radio231644_PlaylistManager.setSharedPlaylist(playlist);
    startService(saveIntent);
  }

  private void savePlaylistState() {
    if (layoutManager == null) return;
    int listPosition;
    // The first fully visible row is stored, so restoring it shows that row at the top.
    listPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
    // -1 means no item is fully visible, so the list is restored at the top.
    if (listPosition == -1) listPosition = 0;
    SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
    if (preferences != null) {
      SharedPreferences.Editor editor = preferences.edit();
      if (editor != null) {
        editor.putInt(LIST_INDEX_LABEL, listPosition);
        if (playlist != null) {
          editor.putString(PLAYER_STATE_LABEL, playlist.playbackState.name());
          editor.putInt(CURRENT_TRACK_LABEL, playlist.getCurrentIndex());
        }
        // commit writes synchronously, so the values are on disk before onPause returns.
        editor.commit();
      }
    }
  }

  private SharedPreferences getPrefs() {
    // A named preferences file, separate from the per-activity file used for list state. It holds
    // the PLAYLIST_MODE and REPEAT_MODE strings written by the mode setters.
    return getSharedPreferences("net.mivorio.dev260045.app790948.AudioActivity", Context.MODE_PRIVATE);
  }

  private Playlist.ShuffleMode getPlaylistMode() {
    Playlist.ShuffleMode shuffleMode = null;
    // The mode comes from this screen's playlist, else the service, else SEQUENTIAL.
    if (shuffleMode == null) {
      if (playlist != null) {
        shuffleMode = playlist.shuffleMode;
      } else if (audioService != null) {
        shuffleMode = audioService.getShuffleMode();
      } else {
        shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
      }
    }
    return shuffleMode;
  }

  private void loadPlaylist(long maxAgeMilliseconds) {
    Intent loadIntent = new Intent("net.mivorio.dev260045.app790948.Radio231644.PlaylistManager.action.LOAD", null, this, Radio231644_PlaylistManager.class);
    loadIntent.putExtra("net.mivorio.dev260045.app790948.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
    // The age limit decides whether the saved file is accepted. A value of 0 rejects any saved
    // copy, and PLAYLIST_CACHE_DURATION accepts one up to 24 hours old.
    loadIntent.putExtra("net.mivorio.dev260045.app790948.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);
    startService(loadIntent);
  }

  /**
   * One listener serves both buttons and tells them apart by the which argument. Dismissing the
   * dialog with back runs the cancel listener, which the callers use to drop the pending request.
   */
  private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
    android.support.v7.app.AlertDialog.Builder dialogBuilder = new android.support.v7.app.AlertDialog.Builder(this);
    dialogBuilder.setMessage(message);
    dialogBuilder.setPositiveButton(android.R.string.ok, listener);
    dialogBuilder.setNegativeButton(android.R.string.cancel, listener);
    dialogBuilder.setOnCancelListener(cancelListener);
    dialogBuilder.create().show();
  }

  private void showRefreshProgress() {
    boolean needsStart = true;
    // Expanding the refresh item's action view shows the progress indicator in place of the
    // button.
    if (refreshItem != null) {
      // The refresh menu item's action view is expanded through the support helper.
      android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
      needsStart = false;
    }
    // With no refresh menu item yet, the flag makes onCreateOptionsMenu start the progress later.
    progressVisible = needsStart;
  }

  /**
   * Fills the fields read by the info dialog. Stream status goes in the stream section, artist,
   * album and year are blanked so those sections hide, and the description comes from the item.
   */
  private void statusTextForTrack(AudioItem item, TrackInfo2 trackInfo) {
    String formatText;
    // TrackInfo2.empty() is compared by identity, so only that exact shared instance counts as no
    // information.
    if (trackInfo != null && trackInfo != TrackInfo2.empty()) {
      String crLf = System.getProperty("line.separator");
      // With a song title the dialog title is the item title, two line separators, then the song,
      // e.g. "Station\n\nSong".
      trackInfoTitle = trackInfo.getSongTitle().length() > 0 ? item.title + crLf + crLf + trackInfo.getSongTitle() : item.title;
      // Five lines are built: online or offline depending on whether status is non-zero, current
      // and unique listeners, peak listeners, maximum listeners, and bitrate. Each line uses its
      // own format resource.
      formatText = new StringBuilder()
          .append(getString(trackInfo.status != 0
              ? net.mivorio.dev260045.app790948.R.string.metadata_status_online
              : net.mivorio.dev260045.app790948.R.string.metadata_status_offline)).append(crLf)
          .append(getString(net.mivorio.dev260045.app790948.R.string.metadata_current_listeners,
              Integer.valueOf(trackInfo.currentListeners), Integer.valueOf(trackInfo.uniqueListeners))).append(crLf)
          .append(getString(net.mivorio.dev260045.app790948.R.string.metadata_peak_listeners,
              Integer.valueOf(trackInfo.peakListeners))).append(crLf)
          .append(getString(net.mivorio.dev260045.app790948.R.string.metadata_max_listeners,
              Integer.valueOf(trackInfo.maxListeners))).append(crLf)
          .append(getString(net.mivorio.dev260045.app790948.R.string.metadata_bitrate,
              Integer.valueOf(trackInfo.bitrate))).toString();
    } else {
      trackInfoTitle = item.title;
      formatText = "";
    }
    trackInfoShoutcast = formatText;
    trackInfoArtist = "";
    trackInfoAlbum = "";
    trackInfoYear = "";
    trackInfoDescription = item.description;
  }

  void showTrackInfo(final AudioItem item, final TrackInfo2 trackInfo) {
    // The task and item are cleared at once, so onSaveInstanceState no longer saves a pending
    // lookup. The UI work is posted to the main-thread handler.
    trackInfoTask = null;
    trackInfoItem = null;
    if (handler != null) {
      handler.post(new Runnable() {
        @Override public void run() {
          removeDialog(DIALOG_GETTING_TRACK_INFO);
          statusTextForTrack(item, trackInfo);
          // A new result always opens scrolled to the top. Only a restore brings back a saved
          // offset.
          trackInfoScrollY = 0;
          showingTrackInfo = true;
          showDialog(DIALOG_TRACK_INFO);
          // The result is discarded; the call has no effect beyond the comparison.
          isHtmlChanged(item.uri);
        }
      });
    }
  }

  private void setCurrentTime(String time) {
    // The view is looked up lazily and cached. If the layout lacks it, the call does nothing.
    if (currentTimeView == null) currentTimeView = (TextView) findViewById(net.mivorio.dev260045.app790948.R.id.time_current);
    if (currentTimeView != null) currentTimeView.setText(time);
  }

  private void setTrackTitle(String title) {
    // statusText is kept even when the view is missing. It is saved in instance state and compared
    // with the no-track text.
    statusText = title;
    if (trackTitleView == null) trackTitleView = (TextView) findViewById(net.mivorio.dev260045.app790948.R.id.track_title);
    if (trackTitleView != null) trackTitleView.setText(title);
  }

  /**
   * The first argument is the playlist position, passed either directly by requestRingtoneSet or
   * from pendingWriteType. type is one of the three RingtoneManager constants that
   * ringtoneTypeName accepts.
   */
  private void setRingtone(int menu, int type) {
    String extStorage = Environment.getExternalStorageState();
    // Setting a sound needs mounted external storage; otherwise the user is told and nothing is
    // started.
    if (!Environment.MEDIA_MOUNTED.equals(extStorage)) {
      String typeName = ringtoneTypeName(type);
      Toast.makeText(this, getString(net.mivorio.dev260045.app790948.R.string.unable_to_set_no_external_storage, typeName), Toast.LENGTH_LONG).show();
      return;
    }

    AudioItem selectedItem = null;
    if (playlist == null) {
      Toast.makeText(this, net.mivorio.dev260045.app790948.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      return;
    }
    // An out-of-range position leaves the item null and ends in the could-not-get-item message.
    if (playlist.isValidIndex(menu)) {
      selectedItem = playlist.getItem(menu);
    }
    if (selectedItem != null) {
      if (selectedItem.type.isLiveStream()) {
        String typeName = ringtoneTypeName(type);
        Toast.makeText(this, getString(net.mivorio.dev260045.app790948.R.string.unable_to_set_live_stream, typeName), Toast.LENGTH_LONG).show();
        return;
      }
      // Only the ringtone is refused on a phoneless device. Notification and alarm sounds go
      // ahead.
      if (!hasPhone() && type == RingtoneManager.TYPE_RINGTONE) {
        Toast.makeText(this, net.mivorio.dev260045.app790948.R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
        return;
      }
      // SetRingtoneService receives the item, the playlist folder and the type. It reports back
      // through the RINGTONE_SET or ERROR broadcasts that SetRingtoneReceiver listens for.
      Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);
      ringtoneIntent.putExtra("net.mivorio.dev260045.app790948.SetRingtoneService.AUDIO_ITEM", selectedItem);
      ringtoneIntent.putExtra("net.mivorio.dev260045.app790948.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
      ringtoneIntent.putExtra("net.mivorio.dev260045.app790948.SetRingtoneService.RINGTONE_TYPE", type);
      startService(ringtoneIntent);
    } else {
      Toast.makeText(this, net.mivorio.dev260045.app790948.R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
    }
  }

  private void syncPlaybackUi() {
    // Only runs while the service is playing this playlist. The title is written only when
    // trackTitleView is null, which is the case after playTrack or onStop clears it.
    if (audioService != null && isPlayingCurrent()) {
      if (audioService.hasCurrentTrack()) {
        if (trackTitleView == null) setTrackTitle(audioService.getNowPlayingText());
        int position = audioService.getPosition();
        // A position of -1 from the service shows as 0:00.
        setCurrentTime((position != -1 ? TimeFormatter.format(position) : "0:00"));
        if (audioService.isPlaying() && currentTimeView != null) {
          // Existing callbacks are removed first, so repeated syncs do not stack several
          // one-second update loops.
          currentTimeView.removeCallbacks(progressUpdater);
          currentTimeView.postDelayed(progressUpdater, 1000);
        }
      } else {
        setCurrentTime("0:00");
      }
      updatePlayButtons(audioService.isPlaying());
    }
  }

  private static String eventName() {
    // Returns "radio_event", the event name used with the analytics title.
    return "Radio".toLowerCase() + "_event";
  }

  /**
   * A single Toast reused by showToast.
   */
  private Toast toast = null;
  private int tintColor = -536870913;
  private int defaultColor = -536870913;
  private int toolbarColor;
  /**
   * -1 in both fields means no ringtone request is pending. requestRingtoneSet and
   * requestWriteSettings fill them in, and the permission and settings paths reset them.
   */
  private int pendingWriteType = -1;
  private int permissionRequestCode = -1;
  private PlayerType playerMode = PlayerType.STREAM;
  /**
   * serviceBound is true while connected. serviceBinding is true from the bind call onward, and
   * both are cleared together when onStop unbinds.
   */
  private boolean serviceBound = false;
  private boolean serviceBinding = false;

  private AudioService audioService;
  private AudioServiceReceiver audioReceiver;
  private ServiceConnection audioConnection = new ServiceConnection() {
    // On connect, the UI is synced, the blinker starts if playback is paused, and then the two
    // playlists are reconciled and any requested track is started.
    @Override public final void onServiceConnected(ComponentName name, IBinder service) {
      // The binder is expected to be a ServiceBinder holding a reference to the service; a cleared
      // reference leaves audioService null.
      audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
      serviceBound = true;
      syncPlaybackUi();
      if (audioService != null && isPlayingCurrent()) {
        if (audioService.getState() == AudioService.PlaybackState.Paused) {
          if (textBlinker != null) textBlinker.start();
        }
      }
      if (playlist != null && audioService != null) {
        Playlist playlistRef = audioService.getPlaylist();
        // An empty or missing service playlist is replaced by this screen's playlist; a different
        // non-empty one is left alone.
        if (playlistRef != null && playlistRef.size() != 0) {
          boolean samePlaylists = playlist.isSamePlaylist(playlistRef);
          if (samePlaylists) {
            // The service's instance is adopted so the list and the service share one current
            // index and state.
            playlist = playlistRef;
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) adapter.setPlaylist(playlistRef);
          }
        } else {
          // The service is given this screen's playlist but auto-play is off, so nothing starts
          // unless a track was requested.
          audioService.setPlaylist(playlist);
          audioService.playerType = 3;
          audioService.setAutoPlay(false);
        }

        // An explicit track from the launching intent takes priority over a pending start at track
        // 0.
        if (autoPlayTrack >= 0) {
          // A requested track never interrupts playback already running.
          if (audioService.isStopped() || (audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist()))) {
            playTrack(autoPlayTrack);
          }
          autoPlayTrack = -1;
          startPlaybackPending = false;
        } else {
          if (startPlaybackPending) {
            playTrack(0);
            startPlaybackPending = false;
          }
        }
      }
    }

    @Override public final void onServiceDisconnected(ComponentName name) {
      // Only the bound flag is cleared. audioService keeps its last value until onDestroy.
      serviceBound = false;
    }
  };

  public class AudioServiceReceiver extends BroadcastReceiver {
    /**
     * Updates the controls for state, position, now-playing text and error broadcasts from the
     * audio service.
     */
    @Override public void onReceive(Context context, Intent intent) {
      String action;

      action = intent.getAction();
      // Broadcasts are ignored while the service plays a different playlist, so this screen's
      // controls show only its own playback.
      if (!isPlayingCurrent()) return;
      if ("net.mivorio.dev260045.app790948.broadcast.STATE_CHANGED".equals(action)) {
        String statusName;
        statusName = intent.getStringExtra("net.mivorio.dev260045.app790948.extra.STATE");
        intent.getIntExtra("net.mivorio.dev260045.app790948.extra.PLAYER_TYPE", 0);
        // valueOf throws if the STATE extra is missing or not a PlaybackState name.
        AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(statusName);
        switch (state) {
          // Preparing shows the new title and the pause button, stops the blinker with the time
          // visible, and resets the seek bar and time to zero.
          case Preparing:
            if (audioService != null) setTrackTitle(audioService.getNowPlayingText());
            updatePlayButtons(true);
            if (textBlinker != null) {
              if (currentTimeView != null) {
                textBlinker.stop();
                currentTimeView.setVisibility(View.VISIBLE);
              }
            }
            if (seekBar != null) seekBar.setProgress(0);
            setCurrentTime("0:00");
            break;
          case Playing:
            syncPlaybackUi();
            updatePlayButtons(true);
            if (textBlinker != null) {
              if (currentTimeView != null) {
                textBlinker.stop();
                currentTimeView.setVisibility(View.VISIBLE);
              }
            }
            break;
          // The blinker starts on pause, and the time text then toggles on each run.
          case Paused:
            updatePlayButtons(false);
            if (textBlinker != null) textBlinker.start();
            break;
          case Stopped:
            if (seekBar == null) seekBar = (SeekBar) findViewById(net.mivorio.dev260045.app790948.R.id.seekbar);
            if (seekBar != null) seekBar.setProgress(0);
            setCurrentTime("0:00");
            updatePlayButtons(false);
            if (textBlinker != null) {
              if (currentTimeView != null) {
                textBlinker.stop();
                currentTimeView.setVisibility(View.VISIBLE);
              }
            }
            // After a stop the title is cleared unless it already shows the no-track text.
            if (statusText != null && !statusText.equals(getString(net.mivorio.dev260045.app790948.R.string.no_track))) {
              setTrackTitle("");
            }
            break;
          default:
            break;
        }
        // After any state change the list is redrawn, so row indicators follow the player.
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) adapter.notifyDataSetChanged();
        return;
      }

      if ("net.mivorio.dev260045.app790948.broadcast.POSITION_CHANGED".equals(action)) {
        if (seekBar != null) {
          // A missing SEEK_POSITION extra reads as 0 and shows 0:00. The seek bar is updated only
          // when it has been found.
          int position = intent.getIntExtra("net.mivorio.dev260045.app790948.extra.SEEK_POSITION", 0);
          seekBar.setProgress(position);
          setCurrentTime(TimeFormatter.format(position));
        } else {
          int position = intent.getIntExtra("net.mivorio.dev260045.app790948.extra.SEEK_POSITION", 0);
          String timeText = TimeFormatter.format(position);
          setCurrentTime(timeText);
        }
        return;
      }

      if ("net.mivorio.dev260045.app790948.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
        String text = intent.getStringExtra("net.mivorio.dev260045.app790948.extra.NOW_PLAYING_TEXT");
        // Empty or missing text shows the no-track placeholder.
        if (text == null || text.length() == 0) {
          text = getString(net.mivorio.dev260045.app790948.R.string.no_track);
        } else {
          // A non-empty text arriving after a stop is blanked, so the cleared title is not filled
          // again.
          if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
            if (statusText != null && !statusText.equals(getString(net.mivorio.dev260045.app790948.R.string.no_track))) {
              text = "";
            }
          }
        }
        setTrackTitle(text);
        return;
      }

      if ("net.mivorio.dev260045.app790948.broadcast.TRACK_CHANGED".equals(action)) {
        return;
      }

      if ("net.mivorio.dev260045.app790948.broadcast.ERROR".equals(action)) {
        String text = intent.getStringExtra("net.mivorio.dev260045.app790948.extra.ERROR_MESSAGE");
        // The error text replaces the track title. An error broadcast with no text changes
        // nothing.
        if (text != null) {
          setTrackTitle(text);
        }
        return;
      }
    }
  }

  /**
   * Non-null only after cacheConnection connects. Download, delete and play-from-cache fall back
   * to intents for AudioCacheService when it is null, and the cache sync task does nothing without
   * it.
   */
  private AudioCacheService audioCacheService;
  private boolean cacheBound;
  private ServiceConnection cacheConnection = new ServiceConnection() {
    @Override public final void onServiceConnected(ComponentName name, IBinder service) {
      audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
      cacheBound = true;
      audioCacheService.switchFile("audio_cache.dat");
      audioCacheService.requestMerge("Radio231644_cache.dat");
    }

    @Override public final void onServiceDisconnected(ComponentName name) {
      cacheBound = false;
      // The cache status task reference is dropped with the connection.
      cacheStatus = null;
    }
  };
  private ServiceTask cacheStatus;

  public class AudioCacheServiceReceiver extends BroadcastReceiver {
    @Override public void onReceive(Context context, Intent intent) {
    }
  }

  private Playlist playlist;

  /**
   * These flags decide which context and options entries are built and whether their actions run.
   * onContextItemSelected checks them again before acting.
   */
  private boolean ringtoneAllowed = false;
  private boolean notificationAllowed = false;
  private boolean alarmAllowed = false;
  private boolean shareAllowed = true;
  private boolean shareMenuVisible = true;
  private ImageButton playButton;
  private ImageButton pauseButton;
  private ImageButton stopButton;

  // Toggles the elapsed time on and off while playback is paused
  private Blinker textBlinker = new Blinker(new Runnable() {
    @Override public final void run() {
      if (currentTimeView != null) {
        if (titleBlinkOn) {
          currentTimeView.setVisibility(View.VISIBLE);
        } else {
          currentTimeView.setVisibility(View.INVISIBLE);
        }
        // The visibility flips on each run, and the Blinker decides how often that happens.
        titleBlinkOn = !titleBlinkOn;
      }
    }
  });
  private TextView currentTimeView;
  private TextView trackTitleView;
  private SeekBar seekBar;
  private boolean titleBlinkOn = false;

  /**
   * Created on the thread that constructs the activity, the main thread, so everything posted to
   * it runs on the UI thread.
   */
  private final Handler handler = new Handler();
  private CacheSyncTask cacheTask;

  /**
   * Checks each playlist item against the cache service and the player and fixes stale download
   * and play states; returns true when anything changed so the list is redrawn.
   */
  final class CacheSyncTask extends AsyncTask {
    /**
     * Must be set before execute, because doInBackground and onPostExecute read the activity's
     * fields through it without a null check.
     */
    Radio231644 activity;

    @Override protected final void onPostExecute(Object result) {
      Boolean changed;
      // The Boolean built by doInBackground. It is unboxed below only when the task was not
      // cancelled.
      changed = (Boolean) result;
      // A cancelled task may belong to a stopped activity, so its result is not applied.
      if (isCancelled()) return;
      if (changed) {
        if (activity.recyclerView != null) {
          RecyclerView.Adapter adapter;
          adapter = activity.recyclerView.getAdapter();
          if (adapter != null) adapter.notifyDataSetChanged();
        }
      }
    }

    @Override protected final void onCancelled() {
    }

    @Override protected final Object doInBackground(Object[] args) {
      boolean changed = false;

      // Runs only with both a playlist and a cache service. With the audio service present it also
      // reconciles playing and streaming marks, and without it only the download flags are
      // checked.
      if (activity.playlist != null && activity.audioCacheService != null) {
        boolean checkCache = NetworkUtils.isStorageAvailable();
        boolean allowStream = NetworkUtils.isDownloadAllowed();
        if (activity.audioService != null) {
          boolean currentIsPlaying = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
          AudioItem playingAudio = currentIsPlaying ? activity.audioService.getCurrentItem() : AudioItem.empty();
          int i = 0;
          int count = activity.playlist.size();
          while (i < count) {
            // Checked every item so onStop's cancel stops a long scan early; the partial change
            // flag is still returned.
            if (isCancelled()) return new Boolean(changed);

            AudioItem item;
            item = activity.playlist.getItem(i);
            if (item != null) {
              String from = item.uri;
              boolean isPlayingAudio = item.isSameAs(playingAudio);

              // Only URIs the cache service already knows are checked. Other items skip straight
              // to the player-state step.
              if (activity.audioCacheService.hasItem(from)) {
                CacheItem cacheItem = activity.audioCacheService.getItem(from);
                if (cacheItem.saved) {
                  // An item marked downloaded whose file is gone, or with storage unavailable, is
                  // marked not downloaded.
                  if (!checkCache || !isFileCached(activity, from)) {
                    activity.audioCacheService.setItemSaved(from, false);
                    changed = true;
                  }
                } else {
                  // A DOWNLOADED state without the downloaded flag is set to match the file: flag
                  // set if present, state NONE otherwise.
                  if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                    if (checkCache && isFileCached(activity, from)) {
                      activity.audioCacheService.setItemSaved(from, true);
                      changed = true;
                    } else {
                      activity.audioCacheService.setItemStatus(from, CacheItem.CacheState.NONE);
                      changed = true;
                    }
                  }
                }
                CacheItem.CacheState state = cacheItem.state;
                // Queued downloads are started only with a network and only for downloadable
                // non-stream items.
                if (allowStream && state == CacheItem.CacheState.QUEUED) {
                  if (item.isDownloadable() && !item.type.isLiveStream()) {
                    activity.audioCacheService.download(item.uri);
                  }
                } else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
                  // A PLAYING or STREAMING mark on anything other than the service's current item
                  // is set to STOPPED.
                  if (!currentIsPlaying || !isPlayingAudio) {
                    activity.audioCacheService.setItemStatus(from, CacheItem.CacheState.STOPPED);
                    changed = true;
                  }
                }
              }

              // The current item's state is then taken from the player: streaming, playing or
              // paused.
              if (currentIsPlaying && isPlayingAudio) {
                if (activity.audioService.isPlaying()) {
                  if (activity.audioService.isStreaming()) {
                    activity.audioCacheService.setItemStatus(from, CacheItem.CacheState.STREAMING);
                    changed = true;
                  } else {
                    activity.audioCacheService.setItemStatus(from, CacheItem.CacheState.PLAYING);
                    changed = true;
                  }
                } else if (activity.audioService.isPaused()) {
                  activity.audioCacheService.setItemStatus(from, CacheItem.CacheState.PAUSED);
                  changed = true;
                }
              }
            }
            ++i;
          }
        } else {
          // This loop repeats the download-flag checks of the first loop without the
          // queued-download and play-state steps, because there is no service to compare against.
          int i = 0;
          int count = activity.playlist.size();
          while (i < count) {
            if (isCancelled()) return new Boolean(changed);

            AudioItem item = activity.playlist.getItem(i);
            if (item != null) {
              String from = item.uri;
              if (activity.audioCacheService.hasItem(from)) {
                CacheItem cacheItem = activity.audioCacheService.getItem(from);
                if (cacheItem.saved) {
                  if (!checkCache || !isFileCached(activity, from)) {
                    activity.audioCacheService.setItemSaved(from, false);
                    changed = true;
                  }
                } else {
                  if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                    if (checkCache && isFileCached(activity, from)) {
                      activity.audioCacheService.setItemSaved(from, true);
                      changed = true;
                    } else {
                      activity.audioCacheService.setItemStatus(from, CacheItem.CacheState.NONE);
                      changed = true;
                    }
                  }
                }
              }
            }
            ++i;
          }
        }
      } else {
        if (activity.playlist != null) {
          AudioCacheService cacheService = activity.audioCacheService;
        }
      }

      return new Boolean(changed);
    }
  }

  /**
   * playlistExpandable is true when the playlist comes from the manager. refreshNeeded and
   * progressVisible control the refresh item and its progress, and refreshItem is the menu item
   * they act on.
   */
  private boolean playlistExpandable;
  private boolean startPlaybackPending;
  private boolean retainedInstance;
  protected RecyclerView recyclerView;
  protected LinearLayoutManager layoutManager;
  private MenuItem refreshItem;
  private boolean progressVisible;
  private boolean refreshNeeded;

  /**
   * Declared volatile so a write from another thread is visible to isHtmlChanged on the main
   * thread.
   */
  volatile String lastBadHtml;
  /**
   * The item whose lookup is running, or null. It is saved in instance state and cleared when a
   * result is shown or the lookup is cancelled.
   */
  AudioItem trackInfoItem;
  TrackInfoTask trackInfoTask;
  boolean showingTrackInfo;
  private View trackInfoView;
  int trackInfoScrollY;
  /**
   * Text for each dialog section. An empty or null value hides that section in onPrepareDialog.
   */
  String trackInfoTitle;
  String trackInfoAlbum;
  String trackInfoArtist;
  String trackInfoYear;
  String trackInfoShoutcast;
  String trackInfoDescription;
  private int rotation = -1;
  /**
   * Track requested by the launching intent, or -1. refreshAdapter or the service connection
   * consumes it once both a playlist and a service exist.
   */
  private int autoPlayTrack = -1;

  public class PlaylistManagerReceiver extends BroadcastReceiver {
    /**
     * Receives the manager's results. LOADED and EXPANDED both install the shared playlist,
     * NOT_LOADED triggers an expand, and ERROR hides the progress only for a failed expand.
     */
    @Override public void onReceive(Context context, Intent intent) {
      String action;
      String playlistStatus;

      action = intent.getAction();
      if ("net.mivorio.dev260045.app790948.Radio231644.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
        boolean samePlaylists = false;
        if (audioService != null) {
          // A service with no playlist counts as the same, so the loaded playlist is handed to an
          // idle service.
          if (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)) {
            samePlaylists = true;
          }
        }
        Playlist.RepeatMode repeatMode = Radio231644.this.getRepeatModeForLoad();
        Playlist.ShuffleMode shuffleMode = getPlaylistMode();
        Playlist loadedPlaylist = Radio231644_PlaylistManager.getSharedPlaylist();
        if (loadedPlaylist != null) {
          playlist = loadedPlaylist;
          // Repeat mode is always reset to OFF on load; only the shuffle mode carries over.
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;
          // syncPlaylist copies the current index and playback state from the service and hands it
          // the new list, before the adapter is redrawn.
          syncPlaylist(Radio231644.this, playlist);
          refreshAdapter();
          // The loaded playlist is saved again right away; expanded playlists are not saved here
          // because the expand request asks for save after expanding.
          savePlaylist();
          if (samePlaylists) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
          }
          // The controls are re-synced because the service may now be playing this newly loaded
          // playlist.
          syncPlaybackUi();
          if (audioService != null && isPlayingCurrent()) {
            if (audioService.getState() == AudioService.PlaybackState.Paused) {
              if (textBlinker != null) textBlinker.start();
            }
          }
        }
      } else if ("net.mivorio.dev260045.app790948.Radio231644.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
        // A missing or outdated saved file leads to a fresh expand from the resource arrays.
        Radio231644.this.refreshPlaylist();
      } else if ("net.mivorio.dev260045.app790948.Radio231644.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
        boolean samePlaylists = false;
        if (audioService != null) {
          if (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)) {
            samePlaylists = true;
          }
        }
        Playlist.RepeatMode repeatMode = Radio231644.this.getRepeatModeForLoad();
        Playlist.ShuffleMode shuffleMode = getPlaylistMode();
        Playlist loadedPlaylist = Radio231644_PlaylistManager.getSharedPlaylist();
        if (loadedPlaylist != null) {
          playlist = loadedPlaylist;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;
          syncPlaylist(Radio231644.this, playlist);
          refreshAdapter();
          if (samePlaylists) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
          }
        }
        // The progress indicator is hidden even when the shared playlist is null.
        hideRefreshProgress();
      } else if ("net.mivorio.dev260045.app790948.Radio231644.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
        // Nothing to do
      } else if ("net.mivorio.dev260045.app790948.Radio231644.PlaylistManager.broadcast.ERROR".equals(action)) {
        playlistStatus = intent.getStringExtra("net.mivorio.dev260045.app790948.PlaylistManager.extra.STATUS");
        if (playlistStatus != null) {
          // valueOf throws if the STATUS extra is not a PlaylistStatus name.
          PlaylistStatus status = PlaylistStatus.valueOf(playlistStatus);
          switch (status) {
            case ERROR_SAVING:
              break;
            case ERROR_LOADING:
              break;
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
  private PlaylistManagerReceiver playlistReceiver;

  public class SetRingtoneReceiver extends BroadcastReceiver {
    /**
     * Registered in onStart for the two SetRingtoneService results. Neither result changes the
     * screen.
     */
    @Override public void onReceive(Context context, Intent intent) {
      String action;

      action = intent.getAction();
      if ("net.mivorio.dev260045.app790948.SetRingtoneService.RINGTONE_SET".equals(action)) {
        // Nothing to do
      } else if ("net.mivorio.dev260045.app790948.SetRingtoneService.ERROR".equals(action)) {
        // Nothing to do
      }
    }
  }
  private SetRingtoneReceiver ringtoneReceiver;
  private LocalBroadcastManager broadcastManager;

  private String ringtoneTypeName(int ringtoneType) {
    int labelId;
    switch (ringtoneType) {
      case RingtoneManager.TYPE_RINGTONE:
        labelId = net.mivorio.dev260045.app790948.R.string.ringtone;
        break;
      case RingtoneManager.TYPE_NOTIFICATION:
        labelId = net.mivorio.dev260045.app790948.R.string.notification_sound;
        break;
      case RingtoneManager.TYPE_ALARM:
        labelId = net.mivorio.dev260045.app790948.R.string.alarm_sound;
        break;
      default:
        // Only the three RingtoneManager types used by this screen have labels; anything else
        // throws.
        throw new IllegalArgumentException("Invalid type: " + ringtoneType);
    }
    // The label fills the messages shown when storage is missing or the item is a live stream.
    return getString(labelId);
  }

  /**
   * Makes the service hold uiPlaylist and copies the service's position and state into it. It is
   * static and reads the activity's fields through the parameter.
   */
  private static void syncPlaylist(Radio231644 activity, Playlist uiPlaylist) {
    int itemIndex;
    AudioItem currentItem;
    Playlist playlistRef;

    if (activity.audioService == null) return;
    if (uiPlaylist == null) return;
    playlistRef = activity.audioService.getPlaylist();
    if (playlistRef != null) {
      Playlist.ensureInitialized();
      // When the service playlist differs but is the same list, the current index is recovered
      // from the service's current item.
      if (!playlistRef.matches(activity.playlist)) {
        if (!playlistRef.isSamePlaylist(uiPlaylist)) return;
        // For example, if the service's list is at index 3 but its current item is now elsewhere,
        // the item is searched for in uiPlaylist, first by identity and then by URI.
        itemIndex = playlistRef.getCurrentIndex();
        // The service's index is kept only if it still points at the item being played; otherwise
        // the item is looked up by identity, then by URI.
        if (itemIndex == -1 || !AudioItem.areSame(playlistRef.getItem(itemIndex), activity.audioService.getCurrentItem())) {
          currentItem = activity.audioService.getCurrentItem();
          if (currentItem != null) {
            itemIndex = uiPlaylist.indexOf(currentItem);
            if (itemIndex == -1) {
              itemIndex = uiPlaylist.indexOfUri(currentItem.uri);
            }
          } else {
            itemIndex = -1;
          }
        }
        // An item not found in this playlist leaves its current index unchanged.
        if (uiPlaylist.isValidIndex(itemIndex)) {
          uiPlaylist.setCurrentIndex(itemIndex);
        }
      }
      // The playback state is copied whenever the service has a playlist, even when the index was
      // not touched.
      uiPlaylist.playbackState = activity.audioService.getState();
    }
    // The service always ends up holding the UI playlist, even when it previously played another
    // list.
    activity.audioService.setPlaylist(uiPlaylist);
    activity.audioService.playerType = 3;
  }

  private boolean isPlayingCurrent() {
    // True only when the service is connected and holds the playlist with the same identity as
    // this screen's, as judged by isSamePlaylist.
    return (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
  }

  private void updatePlayButtons(boolean isPlaying) {
    // Play and pause are shown exclusively. For example, isPlaying true while another playlist
    // plays still shows play and hides pause.
    int mode = View.GONE;
    // Pause is shown only while this screen's playlist is playing; play is shown in every other
    // case.
    if (isPlaying && isPlayingCurrent()) mode = View.VISIBLE;
    if (playButton == null) {
      playButton = (ImageButton) findViewById(net.mivorio.dev260045.app790948.R.id.play);
    }
    if (playButton != null) {
      playButton.setVisibility((mode == View.VISIBLE ? View.GONE : View.VISIBLE));
    }
    if (pauseButton == null) {
      pauseButton = (ImageButton) findViewById(net.mivorio.dev260045.app790948.R.id.pause);
    }
    if (pauseButton != null) {
      pauseButton.setVisibility(mode);
    }
  }

  /**
   * True for any non-null URL other than the last one recorded as failing.
   */
  private boolean isHtmlChanged(String url) {
    // A new lookup is only worth trying for a URL other than the last one that failed.
    return (url != null && !url.equals(lastBadHtml));
  }

  /**
   * True only when the cache service is bound, the name is non-empty and the local file exists.
   */
  private static boolean isFileCached(Radio231644 activity, String fileName) {
    boolean isCached = false;
    if (activity.audioCacheService != null && fileName != null && fileName.length() > 0) {
      File localFile;

      // getFilePath maps the item's URI to a local path. Only the existence of that file is
      // checked, not its size or contents.
      localFile = new File(activity.audioCacheService.getFilePath(fileName));
      isCached = localFile.exists();
    }
    return isCached;
  }

  /**
   * Asks the user to grant system write-settings access; the outcome arrives in onActivityResult
   * with MANAGE_WRITE_SETTINGS.
   */
  private void requestWriteSettings(int menu, int type) {
    permissionRequestCode = menu;
    // The second argument is the playlist position, stored where onActivityResult passes it back
    // to requestRingtoneSet.
    pendingWriteType = type;
    showConfirmDialog(
      getString(net.mivorio.dev260045.app790948.R.string.write_settings_permission_request),
      new DialogInterface.OnClickListener() {
        @Override public void onClick(DialogInterface dialog, int which) {
          switch (which) {
            case DialogInterface.BUTTON_POSITIVE:
              Intent settingsIntent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
              // The package URI opens this app's own page in the write-settings screen rather than
              // the full list.
              settingsIntent.setData(Uri.parse("package:net.mivorio.dev260045.app790948"));
              startActivityForResult(settingsIntent, MANAGE_WRITE_SETTINGS);
              break;
            default:
              permissionRequestCode = -1;
              pendingWriteType = -1;
              break;
          }
        }
      },
      new DialogInterface.OnCancelListener() {
        @Override public void onCancel(DialogInterface dialog) {
          permissionRequestCode = -1;
          pendingWriteType = -1;
        }
      }
    );
  }

  private void showToast(String message) {
    // Empty or null messages show nothing.
    if (message == null || message.length() <= 0) return;
    // One Toast is reused so quick successive messages replace each other instead of queuing.
    if (toast == null) toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
    if (toast == null) return;
    toast.setText(message);
    toast.show();
  }

  private void playTrack(int position) {
    AudioItem playItem = null;
    // The current index is set before the null checks, so the list's selection moves even when
    // playback cannot start.
    if (playlist != null) playlist.setCurrentIndex(position);
    PlaylistAdapter adapter;
    adapter = (PlaylistAdapter) recyclerView.getAdapter();
    if (adapter != null) {
      // The item is read through the adapter. If there is no adapter or the lookup returns null,
      // nothing is played, but the index set above stays.
      playItem = (AudioItem) adapter.getItem(position);
    }
    if (playItem == null) return;
    if (audioService == null) return;

    // The service is given this playlist on every play, so playing a row takes over from any other
    // playlist the service held.
    audioService.setPlaylist(playlist);
    audioService.playerType = 3;
    audioService.setAutoPlay(false);
    Intent playIntent = new Intent(audioService.getPlayAction(), null, Radio231644.this, audioService.getClass());
    playIntent.putExtra("net.mivorio.dev260045.app790948.extra.TRACK_INDEX", position);
    startService(playIntent);
    // Cleared so the next UI sync fetches the title view again and writes the new now-playing
    // text.
    trackTitleView = null;
    if (!serviceBound) {
      serviceBinding = true;
      // Binding with the play intent covers the case where the service was not yet bound; the
      // connection callback then syncs the UI.
      bindService(playIntent, audioConnection, Context.BIND_AUTO_CREATE);
    } else {
      syncPlaybackUi();
    }
  }

  /**
   * Sets the mode on this screen's playlist and on the service's playlist, which may be the same
   * object, and saves it as PLAYLIST_MODE. The toast appears only for a non-empty message, and the
   * menu path passes null.
   */
  private void setShuffleMode(Playlist.ShuffleMode mode, String action) {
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
    if (action != null && action.length() > 0) {
      showToast(action);
    }
  }

  private Playlist.RepeatMode getRepeatModeForLoad() {
    // Loaded and expanded playlists always start with repeat off.
    return Playlist.RepeatMode.OFF;
  }

  /**
   * The service gets the mode through its setter, this screen's playlist through its field, and
   * preferences through REPEAT_MODE.
   */
  private void setRepeatMode(Playlist.RepeatMode mode, String action) {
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
    if (action != null && action.length() > 0) {
      showToast(action);
    }
  }

  private Runnable progressUpdater = new Runnable() {
    // A one-second loop that reschedules itself only while the service reports playing. A position
    // of -1 shows 0:00, and the seek bar is given -1.
    @Override public final void run() {
      int seekPosition;

      if (audioService == null) return;
      if (seekBar != null) {
        seekPosition = audioService.getPosition();
        if (seekPosition != -1) {
          seekBar.setProgress(seekPosition);
          setCurrentTime(TimeFormatter.format(seekPosition));
        } else {
          seekBar.setProgress(seekPosition);
          setCurrentTime("0:00");
        }
        if (audioService.isPlaying()) {
          seekBar.postDelayed(progressUpdater, 1000);
        }
      } else {
        seekPosition = audioService.getPosition();
        if (seekPosition != -1) {
          setCurrentTime(TimeFormatter.format(seekPosition));
        } else {
          setCurrentTime("0:00");
        }
        if (audioService.isPlaying()) {
          // Without a seek bar the elapsed-time view carries the repeating one-second update.
          currentTimeView.postDelayed(progressUpdater, 1000);
        }
      }
    }
  };

  private void refreshPlaylist() {
    // The application context is used, so the intent does not hold this activity.
    Intent expandIntent = new Intent("net.mivorio.dev260045.app790948.Radio231644.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio231644_PlaylistManager.class);
    Playlist.PlaylistExpander expander;

    expander = new Playlist.PlaylistExpander(this);
    expander.path = PLAYLIST_BASE_NAME;
    expander.source = Playlist.PlaylistSource.AUTOMATIC;
    expander.shuffleMode = getPlaylistMode();
    expander.repeatMode = Playlist.RepeatMode.OFF;
    expander.id = getClass().getName();
    // An empty playlist with this screen's name and id is registered first; the manager fills it
    // from the four resource arrays below.
    Radio231644_PlaylistManager.setSharedPlaylist(expander.build());
    expandIntent.putExtra("net.mivorio.dev260045.app790948.PlaylistManager.extra.FILES_RES_ID", net.mivorio.dev260045.app790948.R.array.Radio231644_track_files);
    expandIntent.putExtra("net.mivorio.dev260045.app790948.PlaylistManager.extra.TITLES_RES_ID", net.mivorio.dev260045.app790948.R.array.Radio231644_track_titles);
    expandIntent.putExtra("net.mivorio.dev260045.app790948.PlaylistManager.extra.DESCRIPTIONS_RES_ID", net.mivorio.dev260045.app790948.R.array.Radio231644_track_descriptions);
    expandIntent.putExtra("net.mivorio.dev260045.app790948.PlaylistManager.extra.TRACK_TYPES_RES_ID", net.mivorio.dev260045.app790948.R.array.Radio231644_track_types);
    expandIntent.putExtra("net.mivorio.dev260045.app790948.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
    // The manager saves after expanding, so the PLAYLIST_EXPANDED branch does not call
    // savePlaylist itself. The result arrives as PLAYLIST_EXPANDED, or as ERROR with
    // ERROR_EXPANDING.
    expandIntent.putExtra("net.mivorio.dev260045.app790948.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    startService(expandIntent);
    // The progress appears at once, or on the next menu build if the refresh item does not exist
    // yet.
    showRefreshProgress();
  }

  private void refreshAdapter() {
    SharedPreferences prefs;
    if (recyclerView == null) return;

    if (recyclerView.getAdapter() == null) {
      // The adapter is created once, with this activity as context, click listener and
      // context-menu listener. Later calls only swap its playlist.
      recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, net.mivorio.dev260045.app790948.R.layout.audio_list_row_radio231644));
    } else {
      PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
      if (adapter != null) {
        adapter.setPlaylist(playlist);
      }
    }

    int listPosition = 0;
    prefs = getPreferences(Context.MODE_PRIVATE);
    if (prefs != null) {
      // The saved first-visible row is restored on each refresh, defaulting to the top.
      listPosition = prefs.getInt(LIST_INDEX_LABEL, 0);
      if (layoutManager != null) {
        layoutManager.scrollToPosition(listPosition);
      }
    }
    // Start a requested or pending track when the service is idle or on another playlist
    if (playlist != null && audioService != null) {
      boolean samePlaylists;
      if (autoPlayTrack >= 0) {
        samePlaylists = playlist.isSamePlaylist(audioService.getPlaylist());
        // A requested track starts only when the service is stopped, or paused on a different
        // playlist; it never interrupts playback already running.
        if (audioService.isStopped() || (audioService.isPaused() && !samePlaylists)) {
          playTrack(autoPlayTrack);
        }
        // The auto-play request is consumed whether or not it started playback.
        autoPlayTrack = -1;
      } else {
        // With no explicit track, playback starts at track 0 only if a start was pending.
        if (!startPlaybackPending) return;
        samePlaylists = playlist.isSamePlaylist(audioService.getPlaylist());
        if (audioService.isStopped() || (audioService.isPaused() && !samePlaylists)) {
          playTrack(0);
        }
      }
      startPlaybackPending = false;
    }
  }

  /**
   * The last text given to setTrackTitle. It is saved across rotation and compared with the
   * no-track text to decide whether a stopped title is cleared.
   */
  private String statusText;
}

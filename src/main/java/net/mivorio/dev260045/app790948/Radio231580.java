/*
 * Runs a radio screen that lists stations from a playlist and controls a bound AudioService
 * through a small player bar, a context menu and an options menu. The playlist is either built
 * directly from resource arrays in onCreate, or loaded or expanded by the
 * Radio231580_PlaylistManager service. That service answers with local broadcasts, and
 * PlaylistManagerReceiver then swaps the playlist in, hands it to the audio service and redraws
 * the list. onStart binds the audio service and registers three receivers, and onStop unbinds and
 * unregisters them; serviceBound and serviceBinding keep a second bind from being issued. Playback
 * broadcasts and a once-per-second progressRunnable keep the buttons, title and time in step.
 * Ringtone actions pass through WRITE_SETTINGS and storage-permission prompts, and track info is
 * fetched by async tasks behind a progress dialog.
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
 * Radio activity: shows the list of stations, a small player bar bound to the AudioService and track info dialogs.
 */

public class Radio231580 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    // Permission request codes; they are also the context menu group ids for ringtone, notification and alarm.
    static final int RING_PERMISSION_REQUEST = 1;
    static final int NOTIFICATION_PERMISSION_REQUEST = 2;
    static final int ALARM_PERMISSION_REQUEST = 3;
    /**
     * Request code for the system write-settings screen opened by requestWriteSettingsPermission
     * and checked in onActivityResult. It differs from 1 to 3, so a return from that screen is not
     * mistaken for a runtime storage-permission result.
     */
    static final int FROM_WRITE_SETTINGS_PERMISSION_SCREEN = 50;

    private static boolean defaultEnabled = true;
    /**
     * One static instance is shared by every instance of this activity; isParentReachable
     * delegates to it.
     */
    private static ThemeChecker themeChecker = new ThemeChecker();

    /**
     * Builds the event name by lowercasing a fixed word: "Radio" becomes "radio", giving
     * "radio_event".
     */
    private static String getAnalyticsEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    // ======================================================================================

    // My Preferences Helpers
    private SharedPreferences getPreferences2() {
        // A named preferences file, separate from getPreferences(MODE_PRIVATE). It holds only
        // PLAYLIST_MODE and REPEAT_MODE, while the per-activity preferences hold the list position
        // and playback state.
        return getSharedPreferences("net.mivorio.dev260045.app790948.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * From API 23 the app needs the user-granted WRITE_SETTINGS special access before it can
     * change system sounds. Older releases grant this at install, so true is returned without any
     * check.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        } else {
            return true;
        }
    }

    /**
     * Returns false only when a TelephonyManager exists and reports PHONE_TYPE_NONE. A missing
     * TelephonyManager counts as having a phone, so the ringtone option is not hidden in that
     * case.
     */
    private boolean hasPhone() {
        TelephonyManager teleMgr = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        return teleMgr == null || teleMgr.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    // ======================================================================================
    // PlaylistAdapter.ItemClickListener & ContextMenuListener

    @Override
    public void onItemClick(int position) {
        // Adapter positions can be -1 (RecyclerView.NO_POSITION) while a row is being removed or
        // rebound, so negative values are dropped before any playlist index is touched.
        if (position < 0) return;
        playTrack(position);
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    // Menu groups: 1 ringtone, 2 notification sound, 3 alarm sound, 4 share, 6 track info.
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        // The position becomes the menu item id, and onContextItemSelected reads it back as the
        // track index. An invalid index therefore gets no entries at all.
        if (playlist == null || !playlist.isValidIndex(position)) return;
        AudioItem item = playlist.getItem(position);
        // Track info (group 6) is offered only when the row resolves to an item, because the info
        // dialog reads the item's title and URI. Otherwise a generic header is shown.
        if (item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(6, position, 0, R.string.audio_context_menu_track_info);
        }
        else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        // Each group id is the action onContextItemSelected will take: 1 to 3 choose the ringtone
        // type, and 4 shares. The ringtone entry also needs a phone, matching the check in
        // setTrackAsRingtone.
        if (ringtoneAllowed && hasPhone()) {
            menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
        }
        if (notificationAllowed) {
            menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
        }
        if (alarmAllowed) {
            menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
        }
        if (shareAllowed) {
            menu.add(4, position, 0, R.string.audio_context_menu_share);
        }
    }


    /**
     * The text color to use for toolbar controls and labels.
     */
    private int toolbarTextColor = -536870913;

    /**
     * The tint color to use for toolbar controls and labels.
     */
    private int tintColor = -536870913;

    /**
     * The color to use for a color-swatch backdrop.
     */
    private int toolbarColor;

    /**
     * Set true when the activity hands over a retained object during a configuration change, and
     * reset to false in onPause.
     */
    private boolean resumeAfterConfigChange;

    // ======================================================================================

    protected RecyclerView trackList;
    /**
     * Layout manager kept as a field so savePlaylistState and refreshTrackList can save and
     * restore the first fully visible row under "listIndex".
     */
    protected LinearLayoutManager trackLayoutManager;
    /**
     * A single Toast is created on first use and reused, so a quick series of messages replaces
     * the text of one toast instead of queuing several.
     */
    private Toast toast = null;

    // Service bindings
    private AudioService audioService;
    /**
     * serviceBound turns true only in onServiceConnected. serviceBinding turns true as soon as
     * bindService is requested. onStart checks both so a bind still in flight is not repeated, and
     * onStop clears both after unbinding.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager broadcastManager;

    /**
     * audioCacheService is filled only by cacheConnection. While it is null, the download and
     * delete actions fall back to starting AudioCacheService with explicit intents.
     */
    private boolean cacheBound;
    private AudioCacheService audioCacheService;
    /**
     * Cancelled and dropped in onStop, so a sync still running does not redraw the list of a
     * stopped activity.
     */
    private CacheSyncTask cacheSyncTask;
    private ServiceTask cacheConnectionTask;

    // Info about tracks that's kept separate from playlist, used to display info/popups.
    int trackInfoScrollY;
    /**
     * These strings are what the track-info dialog displays. showTrackInfoAsync fills them, and
     * onSaveInstanceState and onCreate carry them across recreation so a visible dialog can be
     * rebuilt with the same text.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Ids for the managed-dialog API, used with showDialog, onCreateDialog and onPrepareDialog.
     * The progress dialog is shown while info is fetched and is replaced by the info dialog once
     * results arrive.
     */
    static final int TRACK_INFO_DIALOG = 2;
    static final int GETTING_TRACK_INFO_DIALOG = 3;
    /**
     * Non-null while an info fetch is running for this item. It is parcelled in
     * onSaveInstanceState. After recreation that makes onCreate treat track info as active, and
     * onPrepareDialog starts a new fetch for it.
     */
    AudioItem pendingTrackInfoItem;
    TrackInfoTask trackInfoTask;
    private View trackInfoView;
    /**
     * Live-stream URL compared in isUrlChanged. When the selected stream's URI equals it, no
     * metadata fetch is started and empty info is shown. It is volatile so a value written on
     * another thread is seen on the UI thread.
     */
    volatile String lastFailedUrl;
    /**
     * True from the moment the info dialog is shown until OK or cancel. onPrepareDialog fills the
     * dialog only while it is set, and onSaveInstanceState saves the scroll offset only then.
     */
    boolean showingTrackInfo;

    // Pending ringtone request while permissions are asked for.
    private int pendingRingtoneType = -1;
    /**
     * -1 in both fields means no ringtone request is pending. They are set before any permission
     * prompt so the request can resume from onActivityResult or onRequestPermissionsResult, and
     * they are reset after every outcome.
     */
    private int pendingTrackIndex = -1;

    /**
     * True when Playlist.isExpandable reports that the track type and file arrays need the manager
     * service. In that case the playlist is saved in onStop and reloaded or re-expanded in
     * onRestart.
     */
    private boolean playlistExpandable;
    /**
     * When set, refreshTrackList or the service connection plays track 0 once both the playlist
     * and the service are available, and then clears it.
     */
    private boolean autoPlayPending;

    private Playlist playlist;
    /**
     * Created when the activity is constructed on the main thread, so runnables posted to it from
     * callbacks touch views on the UI thread.
     */
    private final Handler handler = new Handler();

    // User interface items
    private TextView trackTitleView;
    /**
     * Last text given to setTrackTitle. It is kept even when the view is missing, saved across
     * recreation, and compared with the no_track string to decide whether to blank the title.
     */
    private String statusText;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private MenuItem refreshMenuItem;
    /**
     * Remembers a request to show the refresh spinner made before the options menu existed.
     * onCreateOptionsMenu starts the spinner once the refresh item has been found.
     */
    private boolean refreshSpinning;
    /**
     * Whether the refresh action stays in the options menu; onCreateOptionsMenu removes it when
     * false.
     */
    private boolean refreshNeeded;
    /**
     * Replaced in every onStart with the value read from PodcastPreferences.
     */
    private PlayerType streamType = PlayerType.STREAM;

    /**
     * -1 means not yet set. onCreate fills it from AppInfo.getAppNameResId, and it is passed to
     * AppInfo.getAppName for the generic share text.
     */
    int themeColor = -1;

    // User defined Variables
    private int autoPlayTrack = -1;

    // Orientation stuff
    private int displayRotation = -1;

    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    private boolean shareMenuVisible = true;
    /**
     * Next visibility state for the blinking time view; the blinker flips it on each tick.
     */
    private boolean titleBlinkOn = false;

    /**
     * Builds the share text for one item. With title "Morning", no artist, album "Hits" and year
     * "1999", the result is "Morning (Hits, 1999)". A shareable URI is then appended after a
     * space. Without a title only the URI is used, and a null item gives an empty inner text.
     */
    private String buildNowPlayingText(AudioItem item) {
        String nowPlayingText = "";
        String s;
        
        if (item != null) {
            s = item.title;
            if (s != null && s.length() > 0) {
                nowPlayingText = s;
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                if (artist == null || artist.length() == 0) artist = "";
                if (album == null || album.length() == 0) album = "";
                if (year == null || year.length() == 0) year = "";
                // The parentheses appear only when at least one of artist, album and year is
                // non-empty; null and empty values were both reduced to "" above. The chain puts a
                // comma between whichever parts exist, with artist first.
                if (artist.length() > 0 || album.length() > 0 || year.length() > 0) {
                    nowPlayingText += " (";
                    if (artist.length() > 0) {
                        nowPlayingText += artist;
                        if (album.length() > 0) nowPlayingText += ", " + album;
                        if (year.length() > 0) nowPlayingText += ", " + year;
                    }
                    else if (album.length() > 0) {
                        nowPlayingText += album;
                        if (year.length() > 0) nowPlayingText += ", " + year;
                    }
                    else if (year.length() > 0) {
                        nowPlayingText += year;
                    }
                    nowPlayingText += ")";
                }
                // The URI is added only when the item reports it shareable, so non-shareable
                // sources such as bundled files are not exposed in the text.
                if (item.hasShareableUri()) {
                    if (nowPlayingText.length() > 0) nowPlayingText += " ";
                    nowPlayingText += item.uri;
                }
            }
            else {
                // Untitled items fall back to their URI. When both are missing the inner text
                // stays empty.
                s = item.uri;
                if (s != null && s.length() > 0) {
                    nowPlayingText = item.uri;
                }
            }
        }
        // The listening_to format resource wraps the inner text. An empty inner text still yields
        // the fixed part of that string, which is why callers test length before sharing.
        return getString(R.string.listening_to, nowPlayingText);
    }

    /**
     * Asks the manager service to load the saved JSON playlist, passing a maximum age in
     * milliseconds: 0 or 86400000 (24 hours). The answer arrives later as a PLAYLIST_LOADED or
     * PLAYLIST_NOT_LOADED broadcast, and the latter triggers expandPlaylist.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("net.mivorio.dev260045.app790948.Radio231580.PlaylistManager.action.LOAD", null, this, Radio231580_PlaylistManager.class);
        intent.putExtra("net.mivorio.dev260045.app790948.PlaylistManager.extra.FILENAME", "Radio231580_playlist.json");
        intent.putExtra("net.mivorio.dev260045.app790948.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Records the pending ringtone type and index before asking, because the system settings
     * screen returns through onActivityResult. There the request resumes only if access was
     * granted.
     */
    private void requestWriteSettingsPermission(int ringtoneType, int index) {
        pendingRingtoneType = ringtoneType;
        pendingTrackIndex = index;
        String message = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener ok = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                switch (i) {
                    case DialogInterface.BUTTON_POSITIVE: {
                        Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package URI opens the settings page for this app rather than a
                        // general list.
                        intent.setData(Uri.parse("package:net.mivorio.dev260045.app790948"));
                        startActivityForResult(intent, FROM_WRITE_SETTINGS_PERMISSION_SCREEN);
                        break;
                    }
                    // showConfirmDialog gives the same listener to the Cancel button, so a
                    // negative click lands here and drops the pending request.
                    default: {
                        pendingRingtoneType = -1;
                        pendingTrackIndex = -1;
                        break;
                    }
                }
            }
        };
        // Back or an outside tap cancels the dialog without a button click, so the pending request
        // is dropped here as well.
        DialogInterface.OnCancelListener cancel = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                pendingRingtoneType = -1;
                pendingTrackIndex = -1;
            }
        };
        showConfirmDialog(message, ok, cancel);
    }

    // Shows the track info dialog on the UI thread.
    void showTrackInfoAsync(final AudioItem item, final TrackInfo2 ti) {
        trackInfoTask = null;
        pendingTrackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    String s = "";

                    // removeDialog dismisses and discards the progress dialog. The next
                    // showDialog(GETTING_TRACK_INFO_DIALOG) builds it again, and onPrepareDialog
                    // runs again to start a new fetch.
                    removeDialog(GETTING_TRACK_INFO_DIALOG);
                    // Identity comparison with the shared TrackInfo2.empty() instance, which
                    // callers pass when there is no metadata; only the title is shown then.
                    if (ti == null || ti == TrackInfo2.empty()) {
                        trackInfoTitle = item.title;
                    }
                    else {
                        String newLine = System.getProperty("line.separator");
                        s = ti.getSongTitle();
                        // With title "Station" and song "Song A", the dialog title becomes
                        // "Station", two line separators, then "Song A". An empty song title
                        // leaves just the item title.
                        if (s.length() > 0) trackInfoTitle = item.title + newLine + newLine + s;
                        else trackInfoTitle = item.title;

                        // The metadata block is five lines joined with the platform line
                        // separator: online or offline status, current and unique listeners, peak,
                        // maximum, and bitrate. Any non-zero status counts as online.
                        s = getString(ti.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + newLine;
                        s += getString(R.string.metadata_current_listeners, ti.currentListeners, ti.uniqueListeners) + newLine;
                        s += getString(R.string.metadata_peak_listeners, ti.peakListeners) + newLine;
                        s += getString(R.string.metadata_max_listeners, ti.maxListeners) + newLine;
                        s += getString(R.string.metadata_bitrate, ti.bitrate);
                    }
                    trackInfoShoutcast = s;
                    // We don't have any of these.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    // Resetting the scroll makes a freshly fetched dialog start at the top; only a
                    // restored dialog reuses a saved offset.
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(TRACK_INFO_DIALOG);
                    isUrlChanged(item.uri);
                }
            });
        }
    }

    /**
     * Exactly one of play and pause is visible. Pause shows only when the caller reports playing
     * and the service holds this screen's playlist, so playback of another playlist leaves Play
     * visible here. Button views are looked up lazily because they come from an inflated stub.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean play;
        
        play = playing && isPlayingThisPlaylist();
        if (playButton == null) playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) {
            if (play) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) {
            if (play) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Returns false for a null URL and for the URL stored in lastFailedUrl. A false result makes
     * onPrepareDialog show empty info instead of starting a metadata fetch.
     */
    private boolean isUrlChanged(String url) {
        return (url != null && !url.equals(lastFailedUrl));
    }

    /**
     * Needs a bound cache service to turn the item path into a file path. A null or empty path, or
     * an unbound service, counts as not cached.
     */
    private boolean cachedFileExists(String path) {
        return audioCacheService != null && path != null && path.length() > 0
                && new File(audioCacheService.getFilePath(path)).exists();
    }

    /**
     * Sets the mode on the local playlist and on the service's playlist, which may be the same
     * object after onServiceConnected adopted it. The enum name is stored under PLAYLIST_MODE;
     * commit writes synchronously.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String msg) {
        SharedPreferences sp = getPreferences2();

        if (playlist != null) playlist.shuffleMode = mode;
        Playlist sp_playlist = null;
        if (audioService != null) sp_playlist = audioService.getPlaylist();
        if (sp_playlist != null) sp_playlist.shuffleMode = mode;

        if (sp != null) {
            SharedPreferences.Editor editor = sp.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if (msg != null && msg.length() > 0) showToast(msg);
    }

    /**
     * The repeat mode reaches the service through its setter rather than through its playlist
     * field. The enum name is stored under REPEAT_MODE. A null or empty message skips the toast.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String msg) {
        SharedPreferences sp = getPreferences2();

        if (audioService != null) audioService.setRepeatMode(mode);
        if (playlist != null) playlist.repeatMode = mode;

        if (sp != null) {
            SharedPreferences.Editor editor = sp.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (msg != null && msg.length() > 0) showToast(msg);
    }

    /**
     * Empty messages are ignored, so callers can pass null to change a mode silently.
     */
    private void showToast(String msg) {
        if (msg == null || msg.length() == 0) return;
        if (toast == null) toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        if (toast != null) {
            toast.setText(msg);
            toast.show();
        }
    }

    private void setCurrentTimeText(String time) {
        if (currentTimeView == null) currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null) currentTimeView.setText(time);
    }

    /**
     * A textColor of -1 means use the text color of the theme's toolbar_theme. If that attribute
     * is missing, the previous toolbarTextColor stays. tintColor starts as the text color and is
     * replaced by the theme's tint when the theme is available.
     */
    private void applyToolbarColors(int textColor) {
        if (textColor == -1) {
            int resId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (resId != 0) {
                toolbarTextColor = ThemeUtils.getTextColor(ThemeUtils.obtainTheme(this, resId));
            }
        }
        else {
            toolbarTextColor = textColor;
        }
        tintColor = toolbarTextColor;
        int resId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (resId != 0) {
            tintColor = ThemeUtils.getTintColor(ThemeUtils.obtainTheme(this, resId), toolbarTextColor);
        }

        // SRC_IN paints each icon in the text color while keeping its shape from the icon's alpha.
        // The play, pause and stop icons and both labels are recolored together.
        final ImageView bplay = (ImageView) findViewById(R.id.play);
        if (bplay != null) bplay.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);
        final ImageView bpause = (ImageView) findViewById(R.id.pause);
        if (bpause != null) bpause.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);
        final TextView t = (TextView) findViewById(R.id.track_title);
        if (t != null) t.setTextColor(toolbarTextColor);
        final TextView tc = (TextView) findViewById(R.id.time_current);
        if (tc != null) tc.setTextColor(toolbarTextColor);
        final ImageView bstop = (ImageView) findViewById(R.id.stop);
        if (bstop != null) bstop.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);
    }

    /**
     * Runs five checks in order: storage mounted, playlist present, index valid, not a live
     * stream, and a phone present for TYPE_RINGTONE. The first failure shows a long toast and
     * returns. If all pass, SetRingtoneService receives the item, the playlist folder and the
     * type, and its result arrives as a broadcast to SetRingtoneReceiver.
     */
    private void setTrackAsRingtone(int index, int ringtoneType) {
        // Sanity checks
        String storageState = Environment.getExternalStorageState();
        if (!Environment.MEDIA_MOUNTED.equals(storageState)) {
            String message = getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType));

            Toast toast = Toast.makeText(this, message, Toast.LENGTH_LONG);
            toast.show();
            return;
        }
        if (playlist == null) {
            Toast toast = Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG);
            toast.show();
            return;
        }
        AudioItem item = null;
        if (playlist.isValidIndex(index)) item = playlist.getItem(index);
        if (item == null) {
            Toast toast = Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG);
            toast.show();
            return;
        }
        // A live stream has no finite file to copy, so it cannot become a ringtone, notification
        // or alarm sound.
        if (item.type.isLiveStream()) {
            String message = getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType));

            Toast toast = Toast.makeText(this, message, Toast.LENGTH_LONG);
            toast.show();
            return;
        }
        // Only the phone ringtone needs telephony; notification and alarm sounds are still allowed
        // on devices without a phone.
        if (!hasPhone() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
            Toast toast = Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG);
            toast.show();
            return;
        }

        Intent intent = new Intent(this, SetRingtoneService.class);
        intent.putExtra("net.mivorio.dev260045.app790948.SetRingtoneService.AUDIO_ITEM", item);
        intent.putExtra("net.mivorio.dev260045.app790948.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
        intent.putExtra("net.mivorio.dev260045.app790948.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
        startService(intent);
    }

    /**
     * statusText is updated before the view, so the text is kept for saving even when the title
     * view is not in the layout yet.
     */
    private void setTrackTitle(String text) {
        statusText = text;
        if (trackTitleView == null) trackTitleView = (TextView) findViewById(R.id.track_title);
        if (trackTitleView != null) trackTitleView.setText(text);
    }

    /**
     * Moves the playlist's current index first, so the list highlight changes even if the service
     * is not bound. It returns early without playing when the adapter has no item there or the
     * service is null.
     */
    private void playTrack(int index) {
        if (playlist != null) playlist.setCurrentIndex(index);
        PlaylistAdapter adapter = (PlaylistAdapter) trackList.getAdapter();
        AudioItem item = null;
        if (adapter != null) item = (AudioItem) adapter.getItem(index);
        if (item == null || audioService == null) return;

        audioService.setPlaylist(playlist);
        audioService.playerType = 3;
        audioService.setAutoPlay(false);

        // startService delivers the play command and keeps the service running after this activity
        // unbinds. The same intent is then used to bind when no binding exists yet.
        Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
        intent.putExtra("net.mivorio.dev260045.app790948.extra.TRACK_INDEX", index);
        startService(intent);
        // Dropping the cached view makes updateNowPlayingUi refresh the title from the service,
        // because it sets the title only when trackTitleView is null.
        trackTitleView = null;
        if (!serviceBound) {
            serviceBinding = true;
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        else updateNowPlayingUi();
    }

    /**
     * Maps the three RingtoneManager types to labels for error toasts. Any other value throws
     * IllegalArgumentException, so callers must pass TYPE_RINGTONE, TYPE_NOTIFICATION or
     * TYPE_ALARM.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        int resId;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE: {
                resId = R.string.ringtone;
                break;
            }
            case RingtoneManager.TYPE_NOTIFICATION: {
                resId = R.string.notification_sound;
                break;
            }
            case RingtoneManager.TYPE_ALARM: {
                resId = R.string.alarm_sound;
                break;
            }
            default: {
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
            }
        }
        return getString(resId);
    }

    /**
     * Builds an empty playlist skeleton carrying path, source, modes and id, and passes it to the
     * manager through its static setCurrentPlaylist. That happens before startService, so the
     * service finds the skeleton when it handles EXPAND. The service fills it from the four
     * resource arrays, saves it, and answers with PLAYLIST_EXPANDED.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("net.mivorio.dev260045.app790948.Radio231580.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio231580_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);

        expander.path = "Radio231580/radio_playlist_790948_260045_231580";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getPlaylistMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        // The class name serves as playlist id here and in onCreate's direct build, so playlists
        // from either path carry the same id.
        expander.id = getClass().getName();
        Radio231580_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("net.mivorio.dev260045.app790948.PlaylistManager.extra.FILES_RES_ID", R.array.Radio231580_track_files);
        intent.putExtra("net.mivorio.dev260045.app790948.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio231580_track_titles);
        intent.putExtra("net.mivorio.dev260045.app790948.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio231580_track_descriptions);
        intent.putExtra("net.mivorio.dev260045.app790948.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio231580_track_types);
        intent.putExtra("net.mivorio.dev260045.app790948.PlaylistManager.extra.FILENAME", "Radio231580_playlist.json");
        intent.putExtra("net.mivorio.dev260045.app790948.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);
        // The spinner keeps running until PLAYLIST_EXPANDED or an ERROR_EXPANDING status reaches
        // PlaylistManagerReceiver.
        startRefreshSpinner();
    }

    /**
     * Update the adapter from the current playlist and start a pending auto-play.
     */
    private void refreshTrackList() {
        // trackList is set in onCreate; a call before that, or without the recycler in the layout,
        // does nothing.
        if (trackList == null) return;

        // The adapter is created once and later only receives the new playlist, so the layout
        // manager and scroll state survive a reload.
        if (trackList.getAdapter() == null) {
            trackList.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio231580));
        }
        else {
            PlaylistAdapter adapter = (PlaylistAdapter) trackList.getAdapter();
            if (adapter != null) adapter.setPlaylist(playlist);
        }

        // Scroll to the last viewed position of the list.
        SharedPreferences sp = getPreferences(MODE_PRIVATE);
        if (sp != null) {
            int index = sp.getInt("listIndex", 0);
            if (trackLayoutManager != null) trackLayoutManager.scrollToPosition(index);
        }
        // Auto-play needs both the playlist and a bound service; otherwise it waits for
        // onServiceConnected, which runs the same logic.
        if (playlist == null || audioService == null) return;

        // An explicit track from the launch intent wins over autoPlayPending. It plays only when
        // the service is stopped, or paused on a different playlist, so running playback is not
        // interrupted. The index is consumed in both cases.
        if (autoPlayTrack >= 0) {
            boolean loadedSame = playlist.isSamePlaylist(audioService.getPlaylist());
            if (audioService.isStopped() || (audioService.isPaused() && !loadedSame)) {
                playTrack(autoPlayTrack);
            }
            autoPlayTrack = -1;
        }
        else {
            // Without an explicit track, track 0 plays only when a pending auto-play was
            // requested, under the same stopped-or-other-paused rule.
            if (!autoPlayPending) return;
            boolean loadedSame = playlist.isSamePlaylist(audioService.getPlaylist());
            if (audioService.isStopped() || (audioService.isPaused() && !loadedSame)) {
                playTrack(0);
            }
        }
        autoPlayPending = false;
    }

    /**
     * Returns the local playlist's shuffle mode, else the service's, else SEQUENTIAL. The onCreate
     * and PlaylistManagerReceiver callers read it before replacing the playlist, so an existing
     * choice carries over to a new playlist.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        Playlist.ShuffleMode defaultMode = Playlist.ShuffleMode.SEQUENTIAL;
        Playlist.ShuffleMode result = null;

        if (result == null) {
            if (playlist != null) return playlist.shuffleMode;
            if (audioService != null) return audioService.getShuffleMode();
            result = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return result;
    }

    // Saves content position and current playlist state to persistent storage.
    private void savePlaylistState() {
        // Saves the first fully visible row. -1, which means no row is fully visible, is stored as
        // 0. The playback state name and current index are saved only when a playlist exists.
        if (trackLayoutManager == null) return;

        int index = trackLayoutManager.findFirstCompletelyVisibleItemPosition();
        if (index == -1) index = 0;
        SharedPreferences sp = getPreferences(MODE_PRIVATE);
        if (sp != null) {
            SharedPreferences.Editor editor = sp.edit();
            if (editor != null) {
                editor.putInt("listIndex", index);
                if (playlist != null) {
                    editor.putString("playerState", playlist.playbackState.name());
                    editor.putInt("currentTrack", playlist.getCurrentIndex());
                }
                editor.commit();
            }
        }
    }

    /**
     * True only when the service is bound and its playlist is the same playlist as this screen's.
     * The UI receivers and buttons use it to ignore playback of other playlists.
     */
    private boolean isPlayingThisPlaylist() {
        boolean result = false;

        if (audioService != null && playlist != null &&
                playlist.isSamePlaylist(audioService.getPlaylist())) result = true;
        return result;
    }

    // If the menu item isn't there yet, the spinner is started once the options menu is created.
    private void startRefreshSpinner() {
        // The refresh item's action view acts as the spinner. If the menu has not been created
        // yet, the request is remembered in refreshSpinning and onCreateOptionsMenu calls this
        // again.
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            refreshSpinning = false;
        }
        else refreshSpinning = true;
    }

    /**
     * The flag is cleared even without a menu item, so a later onCreateOptionsMenu does not
     * restart a spinner that has already ended.
     */
    private void stopRefreshSpinner() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        refreshSpinning = false;
    }

    /**
     * Does nothing unless the service plays this playlist. A position of -1 shows as "0:00".
     * Pending progress callbacks are removed before one is posted again, so repeated calls keep a
     * single one-second update chain.
     */
    private void updateNowPlayingUi() {
        if (audioService == null || !isPlayingThisPlaylist()) return;

        if (audioService.hasCurrentTrack()) {
            if (trackTitleView == null) setTrackTitle(audioService.getNowPlayingText());

            int pos = audioService.getPosition();
            if (pos != -1) setCurrentTimeText(TimeFormatter.format(pos));
            else setCurrentTimeText("0:00");
            if (audioService.isPlaying() && currentTimeView != null) {
                currentTimeView.removeCallbacks(progressRunnable);
                currentTimeView.postDelayed(progressRunnable, 1000);
            }
        }
        else setCurrentTimeText("0:00");
        updatePlayPauseButtons(audioService.isPlaying());
    }

    /**
     * Saves the playlist through the playlist manager service.
     */
    private void savePlaylist() {
        // The playlist is passed through the manager's static slot before the SAVE intent starts,
        // because the service reads it from there rather than from the intent.
        Intent intent = new Intent("net.mivorio.dev260045.app790948.Radio231580.PlaylistManager.action.SAVE", null, this, Radio231580_PlaylistManager.class);
        intent.putExtra("net.mivorio.dev260045.app790948.PlaylistManager.extra.FILENAME", "Radio231580_playlist.json");

        Radio231580_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    // Hands a newly loaded playlist to the service, keeping the service's current track and state.
    private void applyPlaylistToService(Playlist newPlaylist) {
        // Hands a freshly loaded playlist to the service while keeping its position. If the
        // service holds a playlist that neither matches the old one nor is the same as the new
        // one, it is left alone. Otherwise the current track is found again: for example, with
        // service index 4 no longer pointing at its current item, and that item now at 2 in the
        // new list, indexOf gives 2. Lookup by URI follows when identity fails.
        if (audioService == null || newPlaylist == null) return;

        Playlist servicePlaylist = audioService.getPlaylist();
        if (servicePlaylist != null) {
            Playlist.ensureInitialized();
            if (!servicePlaylist.matches(playlist)) {
                if (!servicePlaylist.isSamePlaylist(newPlaylist)) return;
                int index = servicePlaylist.getCurrentIndex();
                if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                    AudioItem current = audioService.getCurrentItem();
                    if (current != null) {
                        index = newPlaylist.indexOf(current);
                        if (index == -1) index = newPlaylist.indexOfUri(current.uri);
                    } else {
                        index = -1;
                    }
                }
                if (newPlaylist.isValidIndex(index)) newPlaylist.setCurrentIndex(index);
            }
            // The service's playback state is copied onto the new playlist, so the row that shows
            // as playing matches the player.
            newPlaylist.playbackState = audioService.getState();
        }
        audioService.setPlaylist(newPlaylist);
        audioService.playerType = 3;
    }

    // ======================================================================================
    // Activity overrides
    // ======================================================================================

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Class names are read from the activity_000_classes string array.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        // The answer comes from the shared ThemeChecker, asked about "material".
        return themeChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio231580_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Back from the system write-settings screen. If access is now granted and a request is
        // pending, it continues into the storage-permission step; otherwise the pending request is
        // dropped.
        if (requestCode == FROM_WRITE_SETTINGS_PERMISSION_SCREEN) {
            if (canWriteSettings()) {
                if (pendingRingtoneType != -1 && pendingTrackIndex != -1) {
                    setRingtoneWithPermission(pendingRingtoneType, pendingTrackIndex);
                }
            } else {
                pendingRingtoneType = -1;
                pendingTrackIndex = -1;
            }
        }
        // The base class still sees every result, including request codes this activity does not
        // handle.
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Set up the player controls, the track list and the playlist.
     *
     * @param savedInstanceState Some useful information about the previous state of the activity.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Builds the UI, restores saved state, reads the launch extras, and either builds the
        // playlist at once or asks the manager service to load it. Receivers and the service
        // binding are set up later, in onStart.
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio231580_activity_title);
        
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            // The stub is replaced with the radio_controls layout. NO_ID lets the inflated root
            // keep the id declared in its own layout.
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(View.NO_ID);
            View stubInflated = stub.inflate();
            if (stubInflated == null) stub.setVisibility(View.GONE);
        }
        if (playButton == null) playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null) playButton.setOnClickListener(this);
        if (pauseButton == null) pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null) pauseButton.setOnClickListener(this);
        if (stopButton == null) stopButton = (ImageButton)findViewById(R.id.stop);
        if (stopButton != null) stopButton.setOnClickListener(this);

        trackList = (RecyclerView) findViewById(R.id.recycler);
        // Rows do not change the recycler's own size, so adapter updates skip a full relayout of
        // the list.
        trackList.setHasFixedSize(true);
        trackLayoutManager = new LinearLayoutManager(this);
        trackList.setLayoutManager(trackLayoutManager);

        if (themeColor == -1) themeColor = AppInfo.getAppNameResId(this);

        boolean hadPreviousTrackInfo = false;
        if (savedInstanceState != null) {
            // A pending info fetch also counts as showing track info. That forces the playlist
            // load below to use a maximum age of 0.
            hadPreviousTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = hadPreviousTrackInfo;
            // The keys must match those written in onSaveInstanceState, including "LastBad7Html".
            lastFailedUrl = savedInstanceState.getString("LastBad7Html");
            pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackInfoItem != null) hadPreviousTrackInfo = true;

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) setTrackTitle(statusText);
            // Spinner, refresh-item and expandable flags are restored so the options menu and the
            // onStop save behave as before recreation.
            refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        // Get arguments passed to the activity for audio.
        Intent intent = getIntent();
        // Launch extras are read only on a fresh start, so a rotation does not replay the
        // auto-play request.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayPending = false;

        // When the manager is not already loading: an expandable playlist is loaded from its saved
        // JSON, with maximum age 0 when track info was showing and 86400000 ms (24 hours)
        // otherwise. A plain playlist is built here from the four resource arrays and shown at
        // once.
        if (!Radio231580_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio231580_track_types, R.array.Radio231580_track_files);
            if (playlistExpandable) {
                refreshNeeded = true;
                long maxAgeMillis;
                if (showingTrackInfo || hadPreviousTrackInfo) maxAgeMillis = 0;
                else maxAgeMillis = 86400000L;
                loadPlaylist(maxAgeMillis);
            } else {
                // Initialize the playlist with playlist specific stuff then refresh the list.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Radio231580/radio_playlist_790948_260045_231580";
                expander = expander.addTracks(this, R.array.Radio231580_track_files, R.array.Radio231580_track_titles, R.array.Radio231580_track_descriptions, R.array.Radio231580_track_types);
                expander.source = Playlist.PlaylistSource.AUTOMATIC;
                expander.shuffleMode = getPlaylistMode();
                expander.repeatMode = Playlist.RepeatMode.OFF;
                expander.id = getClass().getName();
                playlist = expander.build();
                refreshTrackList();
            }
        }
        else {
            // A load is already running, for example after recreation mid-load. Only a fresh start
            // recomputes the flags, and the spinner is restarted if an expand is in progress.
            if (savedInstanceState == null) {
                refreshNeeded = playlistExpandable = Playlist.isExpandable(this, R.array.Radio231580_track_types, R.array.Radio231580_track_files);
            }
            if (Radio231580_PlaylistManager.isExpanding(this)) startRefreshSpinner();
        }
        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) displayRotation = display.getRotation();
        // -1 selects the theme's toolbar colors until onToolbarSwatchReady supplies swatch colors.
        applyToolbarColors(-1);
    }

    /**
     * Inflate the options menu.
     *
     * @param menu Current OS menu.
     * @return Whether we want to display the options menu.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Share is forced into the toolbar with its icon, or removed. Refresh is kept only when
        // refreshNeeded is set, and a spinner request that arrived before the menu existed is
        // started now that the item can be found.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        if (shareMenuVisible) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else menu.removeItem(R.id.share);
        
        if (refreshNeeded) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshSpinning) startRefreshSpinner();
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onPause() {
        // The list position and playback state are saved on every pause, so refreshTrackList can
        // restore them later.
        super.onPause();

        savePlaylistState();
        resumeAfterConfigChange = false;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Respond to an item from the options menu being selected.
     *
     * @param item The selected menu item.
     * @return Whether the menu selection was handled.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Cases that leave handled false fall through to the superclass. The shuffle cases change
        // the mode but still reach super.onOptionsItemSelected.
        boolean handled = false;

        switch (item.getItemId()) {
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }
            // Refresh list from the online source.
            case R.id.refresh: {
                // The scroll position is saved before expanding, so refreshTrackList can return to
                // it when PLAYLIST_EXPANDED arrives.
                savePlaylistState();
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            }
            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            }
            // Picks the share text in order: the service's now-playing text plus a shareable URI,
            // then the selected playlist item, then a generic message naming the app.
            case R.id.share: {
                String sendText = "";

                // Check for something that was playing.
                if (audioService != null && audioService.hasCurrentTrack()) {
                    String title = audioService.getNowPlayingText();
                    // The no_track placeholder is not shared as if it were a title.
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        sendText = getString(R.string.listening_to, title);
                    }
                    AudioItem si = audioService.getCurrentItem();
                    if (si != null && si.hasShareableUri()) {
                        if (sendText.length() > 0) sendText += " ";
                        sendText += si.uri;
                    }
                }
                // Check for something that was selected.
                else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem item2 = playlist.getCurrentItem();
                    sendText = buildNowPlayingText(item2);
                }

                // Send a generic message.
                if (sendText.length() == 0) {
                    sendText = getString(R.string.listening_to, AppInfo.getAppName(this, themeColor));
                }
                Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, sendText);
                startActivity(shareIntent);

                handled = true;
                break;
            }
            case R.id.shuffle_mode_off: {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            }
            case R.id.shuffle_mode_on: {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            }
            // Stop goes to the service as a start command, so it reaches the service even while
            // this screen holds no binding.
            case R.id.stop: {
                // Stop the AudioService.
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
            }
        }

        if (!handled) {
            if (super.onOptionsItemSelected(item)) handled = true;
        }
        return handled;
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // This is called only when the activity is being recreated for a configuration change;
        // onPause resets the flag.
        resumeAfterConfigChange = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // The scroll offset is read from the live dialog view only while the dialog is showing;
        // otherwise the last stored offset is kept. The keys match those read in onCreate.
        super.onSaveInstanceState(outState);
        if (pendingTrackInfoItem != null) outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        outState.putString("LastBad7Html", lastFailedUrl);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View view = trackInfoView.findViewById(R.id.scrollview);
            if (view != null) {
                trackInfoScrollY = view.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", refreshSpinning);
        outState.putBoolean("NeedRefreshAction", refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Bind to the audio service and register the broadcast receivers.
     */
    @Override
    protected void onStart() {
        super.onStart();

        // Binds with PLAYER_TYPE 3 unless a binding exists or is in progress. Each receiver is
        // registered only if it is currently null, so a repeated onStart does not register twice.
        // The registrations use LocalBroadcastManager, so only broadcasts from inside this app
        // arrive.
        streamType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent intent = new Intent("net.mivorio.dev260045.app790948.audio.action.START", null, this, AudioService.class);
            intent.putExtra("net.mivorio.dev260045.app790948.extra.PLAYER_TYPE", 3);
            bindService(intent, playerConnection, BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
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

        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("net.mivorio.dev260045.app790948.SetRingtoneService.RINGTONE_SET");
            filter.addAction("net.mivorio.dev260045.app790948.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null)
                broadcastManager.registerReceiver(setRingtoneReceiver, filter);
        }

        // PlaylistManager Receiver
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("net.mivorio.dev260045.app790948.Radio231580.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("net.mivorio.dev260045.app790948.Radio231580.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("net.mivorio.dev260045.app790948.Radio231580.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("net.mivorio.dev260045.app790948.Radio231580.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("net.mivorio.dev260045.app790948.Radio231580.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
                broadcastManager.registerReceiver(playlistManagerReceiver, filter);
        }

        // Refreshes the title, time and buttons when a service reference is already present; a new
        // binding does the same later in onServiceConnected.
        updateNowPlayingUi();
    }

    // Unbind and remove receivers so they can be safely recreated in onStart()
    @Override
    protected void onStop() {
        super.onStop();

        // Saves an expandable playlist unless the manager is already saving, so state written
        // during this visit is not lost.
        if (playlistExpandable && !Radio231580_PlaylistManager.isSaving(this)) savePlaylist();

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbinding and unregistering here pairs with onStart, and nulling each receiver lets
        // onStart create and register a fresh one.
        if (serviceBound) {
            unbindService(playerConnection);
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
        if (currentTimeView != null) currentTimeView.removeCallbacks(progressRunnable);
        if (titleBlinker != null && currentTimeView != null) {
            titleBlinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }

        // The cached views are dropped so the next update looks them up again, and a null
        // trackTitleView lets updateNowPlayingUi reload the title.
        trackTitleView = null;
        seekBar = null;

        // Collapses the spinner and clears refreshSpinning, so a stopped screen does not resume a
        // spinner for work that may have finished.
        stopRefreshSpinner();
    }

    @Override
    protected void onDestroy() {
        // A running info task is cancelled so its result does not try to show a dialog for a
        // destroyed activity.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handle the player bar buttons.
     *
     * @param v The view that was clicked.
     */
    @Override
    public void onClick(View v) {
        // Play hands this screen's playlist to the service and starts its current index, or 0
        // without a playlist. Prev and next go to the service only when it plays this playlist;
        // otherwise they just move the local selection and redraw the list.
        if (v != null) {
            int id = v.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;

                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("net.mivorio.dev260045.app790948.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("net.mivorio.dev260045.app790948.extra.PLAYER_TYPE", 3);
                    startService(intent);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = trackList.getAdapter();
                    if (adapter != null) adapter.notifyDataSetChanged();
                } else {
                    Toast toast = Toast.makeText(Radio231580.this, R.string.error_no_playlist, Toast.LENGTH_LONG);
                    toast.show();
                }
            } else if (id == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceMode.MANUAL);
                    RecyclerView.Adapter adapter = trackList.getAdapter();
                    if (adapter != null) adapter.notifyDataSetChanged();
                } else {
                    Toast toast = Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG);
                    toast.show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // Shuffle toggles between SEQUENTIAL and SHUFFLE and shows a toast naming the new
                // state.
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();

                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // The current mode is read from the local playlist, falling back to OFF.
                Playlist.RepeatMode repeatMode = (playlist != null && playlist.repeatMode != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;

                // Repeat cycles OFF, then ONE_TRACK, then ALL_TRACKS, then OFF again, each step
                // with its own toast.
                switch (repeatMode) {
                    case OFF: {
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    }
                    case ONE_TRACK: {
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    }
                    case ALL_TRACKS: {
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    }
                }
            }
        }
    }

    /**
     * Handle the list item context menu. The item id is the track index, the group id the action.
     *
     * @param item The selected menu item
     * @return Whether the selection was handled
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id is the row position placed by onCreateItemContextMenu, and the group id
        // selects the action.
        int index = item.getItemId();

        // Items without a track index are not ours.
        if (index == -1) return super.onContextItemSelected(item);

        int groupId = item.getGroupId();

        // Track info
        if (groupId == 6) {
            if (playlist != null) {
                AudioItem ai = playlist.getItem(index);
                if (ai != null) {
                    ai.type.isLiveStream();
                    pendingTrackInfoItem = ai;
                    showDialog(GETTING_TRACK_INFO_DIALOG);
                }
            }
            return true;
        }

        switch (groupId) {
            // Groups 1 to 3 pass request codes 1 to 3, which setRingtoneWithPermission maps to
            // TYPE_RINGTONE, TYPE_NOTIFICATION and TYPE_ALARM. Write-settings access is checked
            // first and storage permission after it.
            case 1: {
                if (ringtoneAllowed) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(RING_PERMISSION_REQUEST, index);
                    }
                    else {
                        requestWriteSettingsPermission(RING_PERMISSION_REQUEST, index);
                    }
                }
                return true;
            }
            case 2: {
                if (notificationAllowed) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(NOTIFICATION_PERMISSION_REQUEST, index);
                    }
                    else {
                        requestWriteSettingsPermission(NOTIFICATION_PERMISSION_REQUEST, index);
                    }
                }
                return true;
            }
            case 3: {
                if (alarmAllowed) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(ALARM_PERMISSION_REQUEST, index);
                    }
                    else {
                        requestWriteSettingsPermission(ALARM_PERMISSION_REQUEST, index);
                    }
                }
                return true;
            }

            // Share
            case 4: {
                // Share text is built from the chosen row, not from what is playing. An empty
                // result falls back to the generic message naming the app.
                if (shareAllowed) {
                    String sendText = "";
                    Intent shareIntent = null;

                    if (playlist != null) {
                        AudioItem item2 = playlist.getItem(index);
                        if (item2 != null) {
                            sendText = buildNowPlayingText(item2);

                            // Send a generic message.
                            if (sendText.length() == 0) {
                                sendText = getString(R.string.listening_to, AppInfo.getAppName(this, themeColor));
                            }
                            shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, sendText);
                        } else {
                            Toast toast = Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG);
                            toast.show();
                        }
                    } else {
                        Toast toast = Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG);
                        toast.show();
                    }

                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
                return true;
            }

            // Download, then play when done.
            case 11: {
                if (playlist != null) {
                    AudioItem ai = playlist.getItem(index);
                    if (ai != null && ai.isDownloadable() && !ai.type.isLiveStream()) {
                        int requestCode = RequestCodes.next();
                        Playlist sp = playlist;
                        String autoPlayTitle = ai.title;

                        Intent autoPlayIntent = new Intent("net.mivorio.dev260045.app790948.audio.action.PLAY", null, this, AudioService.class);
                        autoPlayIntent.putExtra("net.mivorio.dev260045.app790948.extra.TRACK_INDEX", index);
                        autoPlayIntent.putExtra("net.mivorio.dev260045.app790948.extra.PLAYER_TYPE", 3);
                        if (sp != null) {
                            autoPlayIntent.putExtra("net.mivorio.dev260045.app790948.extra.PLAYLIST_ID", sp.id);
                        }
                        autoPlayIntent.putExtra("net.mivorio.dev260045.app790948.extra.PLAYLIST_MANAGER_PREFIX", Radio231580_PlaylistManager.getActionPrefix());
                        if (autoPlayTitle != null && !autoPlayTitle.isEmpty())
                            autoPlayIntent.putExtra("net.mivorio.dev260045.app790948.extra.TITLE", autoPlayTitle);

                        // A second PendingIntent for the manager's load intent rides inside the
                        // PLAY intent, so whoever fires it can reload the saved playlist.
                        Intent loadIntent = Radio231580_PlaylistManager.createLoadIntent(this, "Radio231580_playlist.json");
                        autoPlayIntent.putExtra("net.mivorio.dev260045.app790948.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                        PendingIntent pi = PendingIntent.getService(this, requestCode, autoPlayIntent, 0);
                        if (pi == null) {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            return true;
                        }
                        // A bound cache service queues the download directly. Otherwise the same
                        // request goes out as a DOWNLOAD intent with AUTOPLAY true.
                        if (audioCacheService != null) {
                            audioCacheService.queueDownload(ai.uri, false, true, pi);
                        } else {
                            Intent intent = new Intent("net.mivorio.dev260045.app790948.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("net.mivorio.dev260045.app790948.extra.FROM_URI", ai.uri);
                            intent.putExtra("net.mivorio.dev260045.app790948.extra.AUTOPLAY", true);
                            intent.putExtra("net.mivorio.dev260045.app790948.extra.AUTOPLAY_INTENT", pi);
                            startService(intent);
                        }
                        getAnalyticsEventName();
                        getActivityTitleForAnalytics();
                    }
                }
                return true;
            }
            // Download
            case 12: {
                // Plain download without auto-play. Live streams and items that are not
                // downloadable are skipped.
                if (playlist != null) {
                    AudioItem ai = playlist.getItem(index);
                    if (ai != null && ai.isDownloadable() && !ai.type.isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.download(ai.uri);
                        } else {
                            Intent intent = new Intent("net.mivorio.dev260045.app790948.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("net.mivorio.dev260045.app790948.extra.FROM_URI", ai.uri);
                            intent.putExtra("net.mivorio.dev260045.app790948.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
                return true;
            }
            // Cancel download
            case 13: {
                // Cancelling needs the bound cache service; without one this does nothing.
                if (playlist != null && audioCacheService != null) {
                    AudioItem ai = playlist.getItem(index);
                    if (ai != null) {
                        audioCacheService.cancelDownload(ai.uri);
                    }
                }
                return true;
            }
            // Play
            case 14:
            case 15: {
                // Both group ids start playback of the chosen row.
                playTrack(index);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                return true;
            }
            // Pause
            case 16: {
                // Pause and stop act only when the chosen row is the current track of the playlist
                // the service is playing. Other rows and other playlists are left alone.
                if (audioService != null && playlist != null) {
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                return true;
            }
            // Stop
            case 17: {
                if (audioService != null && playlist != null) {
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                return true;
            }
            // Reset position
            case 18: {
                // For the current track of the playing playlist, the player position is reset as
                // well as the cached progress. Any other row only gets its cached progress set to
                // 0, and only with a bound cache service. The list is redrawn when something
                // changed.
                boolean updated = false;
                if (audioService != null && playlist != null) {
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        audioService.resetPosition();
                        if (audioCacheService != null) {
                            audioCacheService.updateProgress(playlist.getUri(index), 0);
                        }
                        updated = true;
                    }
                    else if (audioCacheService != null) {
                        audioCacheService.updateProgress(playlist.getUri(index), 0);
                        updated = true;
                    }

                    if (updated) {
                        RecyclerView.Adapter adapter = trackList.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                return true;
            }
            // Delete the cached file
            case 19: {
                // Deletes through the bound cache service, or with a DELETE intent when it is not
                // bound.
                if (playlist != null) {
                    AudioItem ai = playlist.getItem(index);
                    if (ai != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteItem(ai.uri);
                        } else {
                            Intent intent = new Intent("net.mivorio.dev260045.app790948.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("net.mivorio.dev260045.app790948.extra.FROM_URI", ai.uri);
                            startService(intent);
                        }
                    }
                }
                return true;
            }
            default:
                return super.onContextItemSelected(item);
        }
    }

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int textColor) {
        // A swatchColor of -1 means no swatch, so the controls' background is left as it is. The
        // text colors are applied in both cases.
        if (swatchColor != -1) {
            toolbarColor = swatchColor;
            LinearLayout llExtra = (LinearLayout) findViewById(R.id.music_controls);
            if (llExtra != null) llExtra.setBackgroundColor(toolbarColor);
        }
        applyToolbarColors(textColor);
    }

    @Override
    protected void onRestart() {
        // After a stop, the manager's saved status decides the next step for an expandable
        // playlist. EXPANDED runs a new expand, and SAVED reloads the file with a maximum age of
        // 24 hours.
        super.onRestart();
        if (playlistExpandable) {
            AdHelper.refresh();
            PlaylistStatus status = Radio231580_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // The managed-dialog API creates each id once and reuses it until removeDialog. The info
        // view is kept in trackInfoView, so onPrepareDialog can fill it and onSaveInstanceState
        // can read its scroll offset.
        Dialog dialog = null;

        switch (id) {
            case TRACK_INFO_DIALOG: {
                LayoutInflater li = LayoutInflater.from(this);
                trackInfoView = li.inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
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
                break;
            }
            case GETTING_TRACK_INFO_DIALOG: {
                ProgressDialog pd = new ProgressDialog(this);
                pd.setMessage(getString(R.string.getting_track_info));
                pd.setIndeterminate(true);
                pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling only acts while a task is running; the dialog is removed so
                        // the next request builds a fresh one.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(Radio231580.GETTING_TRACK_INFO_DIALOG);
                        }
                    }
                });
                dialog = pd;
                break;
            }
            default: {
                dialog = super.onCreateDialog(id);
                break;
            }
        }
        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        // Runs before every showing of a managed dialog. For the info dialog, each of the five
        // sections shows its heading, divider and text only when its text is non-empty. The title
        // falls back to track_has_no_title.
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case TRACK_INFO_DIALOG: {
                if (!showingTrackInfo || trackInfoView == null) return;

                TextView tv = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (tv != null) tv.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));

                View heading = trackInfoView.findViewById(R.id.artist_heading);
                View line = trackInfoView.findViewById(R.id.artist_line);
                tv = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (heading != null) heading.setVisibility(View.VISIBLE);
                    if (line != null) line.setVisibility(View.VISIBLE);
                    if (tv != null) {
                        tv.setText(trackInfoArtist);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) heading.setVisibility(View.GONE);
                    if (line != null) line.setVisibility(View.GONE);
                    if (tv != null) tv.setVisibility(View.GONE);
                }

                heading = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                tv = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (heading != null) heading.setVisibility(View.VISIBLE);
                    if (line != null) line.setVisibility(View.VISIBLE);
                    if (tv != null) {
                        tv.setText(trackInfoAlbum);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) heading.setVisibility(View.GONE);
                    if (line != null) line.setVisibility(View.GONE);
                    if (tv != null) tv.setVisibility(View.GONE);
                }

                heading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                tv = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (heading != null) heading.setVisibility(View.VISIBLE);
                    if (line != null) line.setVisibility(View.VISIBLE);
                    if (tv != null) {
                        tv.setText(trackInfoYear);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) heading.setVisibility(View.GONE);
                    if (line != null) line.setVisibility(View.GONE);
                    if (tv != null) tv.setVisibility(View.GONE);
                }

                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                tv = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (heading != null) heading.setVisibility(View.VISIBLE);
                    if (line != null) line.setVisibility(View.VISIBLE);
                    if (tv != null) {
                        tv.setText(trackInfoShoutcast);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) heading.setVisibility(View.GONE);
                    if (line != null) line.setVisibility(View.GONE);
                    if (tv != null) tv.setVisibility(View.GONE);
                }

                heading = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                tv = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (heading != null) heading.setVisibility(View.VISIBLE);
                    if (line != null) line.setVisibility(View.VISIBLE);
                    if (tv != null) {
                        tv.setText(trackInfoDescription);
                        tv.setVisibility(View.VISIBLE);

                        // The saved offset is applied in a post, after the dialog has laid out its
                        // new text; scrolling before layout would be clamped to the old content.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (heading != null) heading.setVisibility(View.GONE);
                    if (line != null) line.setVisibility(View.GONE);
                    if (tv != null) tv.setVisibility(View.GONE);
                }

                break;
            }
            // Live streams get a metadata fetch, unless the URI equals lastFailedUrl, in which
            // case empty info is shown. Other items are read as a stream or, for assets, from an
            // asset file descriptor. With folder "radio" and URI "a.mp3" the asset path is
            // "radio/a.mp3".
            case GETTING_TRACK_INFO_DIALOG: {
                final AudioItem si = pendingTrackInfoItem;

                if (si != null) {
                    if (si.type.isLiveStream()) {
                        if (isUrlChanged(si.uri)) {
                            pendingTrackInfoItem = si;
                            MetadataFetchTask fetchTask = new MetadataFetchTask(new Radio231580ResultListener(this, si));
                            trackInfoTask = fetchTask;
                            fetchTask.execute(new String[]{si.uri});
                        } else
                            showTrackInfoAsync(si, TrackInfo2.empty());
                    } else {
                        pendingTrackInfoItem = si;
                        TrackInfoCallback listener = new Radio231580TrackInfoCallback(this, si);
                        if (!si.isAsset()) {
                            StreamInfoTask streamTask = new StreamInfoTask(listener);
                            trackInfoTask = streamTask;
                            streamTask.execute(new String[]{si.uri});
                        } else {
                            AssetInfoTask assetTask = new AssetInfoTask(listener);
                            trackInfoTask = assetTask;
                            try {
                                String path = si.uri;
                                String folder = playlist != null ? playlist.folder : null;
                                if (folder != null && !"".equals(folder)) {
                                    path = folder + "/" + path;
                                }
                                assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                            } catch (IOException e) {
                                e.printStackTrace();
                                trackInfoTask = null;
                                pendingTrackInfoItem = null;
                                if (handler != null) {
                                    handler.post(new Radio231580FallbackRunnable(this, si));
                                }
                            }
                        }
                    }
                } else {
                    // With no item to fetch, the dialog is removed in a post, because this method
                    // runs before showDialog has finished showing it.
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(Radio231580.GETTING_TRACK_INFO_DIALOG);
                            }
                        });
                    }
                }

                break;
            }
        }
    }

    // ====================================================================================================
    // Permissions
    // ====================================================================================================
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The request code is the pending ringtone type, which was passed as the request code. A
        // grant continues with the stored index. The pending fields are cleared for every code,
        // granted or not.
        switch (requestCode) {
            case RING_PERMISSION_REQUEST: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case NOTIFICATION_PERMISSION_REQUEST: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case ALARM_PERMISSION_REQUEST: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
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

    // The request code is one of the *_PERMISSION_REQUEST values.
    private void setRingtoneWithPermission(int requestCode, int index) {
        // The request code doubles as the pending type. Without storage permission, the rationale
        // dialog appears only after an earlier denial; otherwise the system prompt is requested
        // directly and the result arrives in onRequestPermissionsResult.
        pendingRingtoneType = requestCode;
        pendingTrackIndex = index;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

            // Should we show an explanation? - Only if the user has already denied this permission request one time.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String message = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener ok = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        switch (i) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                // pendingRingtoneType holds the same value as requestCode here, so
                                // the permission result maps back to the right ringtone type.
                                ActivityCompat.requestPermissions(Radio231580.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingRingtoneType);
                                break;
                            }
                            default: {
                                pendingRingtoneType = -1;
                                pendingTrackIndex = -1;
                                break;
                            }
                        }
                    }
                };
                DialogInterface.OnCancelListener cancel = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        pendingRingtoneType = -1;
                        pendingTrackIndex = -1;
                    }
                };
                showConfirmDialog(message, ok, cancel);
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
            return;
        }
        // The permission is already held, so the ringtone is set at once and the pending request
        // is cleared.
        switch (requestCode) {
            case RING_PERMISSION_REQUEST: {
                setTrackAsRingtone(index, RingtoneManager.TYPE_RINGTONE);
                break;
            }
            case NOTIFICATION_PERMISSION_REQUEST: {
                setTrackAsRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
                break;
            }
            case ALARM_PERMISSION_REQUEST: {
                setTrackAsRingtone(index, RingtoneManager.TYPE_ALARM);
                break;
            }
        }
        pendingRingtoneType = -1;
        pendingTrackIndex = -1;
    }


// ======================================================================================
// Audio implementation.
// ======================================================================================

    /**
     * Receives the results of SetRingtoneService; nothing is done with them.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("net.mivorio.dev260045.app790948.SetRingtoneService.RINGTONE_SET".equals(action)) {

            } else if ("net.mivorio.dev260045.app790948.SetRingtoneService.ERROR".equals(action)) {

            }
        }
    }

    /**
     * This receiver listens for events broadcasted by the audio service so the UI can stay in sync with the actual state
     * of the playlist at any given moment.  Typically this is used for changing button states when the audio service moves
     * from Stopped to Playing, to Paused, etc.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Broadcasts are ignored unless the service plays this playlist, so another screen's
            // playback does not change these controls.
            String action = intent.getAction();

            // Radio UI only changes for current playlist.
            if (!isPlayingThisPlaylist()) return;

            if ("net.mivorio.dev260045.app790948.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("net.mivorio.dev260045.app790948.extra.STATE");
                intent.getIntExtra("net.mivorio.dev260045.app790948.extra.PLAYER_TYPE", 0);
                // The state extra must name an AudioService.PlaybackState constant; Enum.valueOf
                // throws for any other name and for null.
                switch (AudioService.PlaybackState.valueOf(state)) {
                    // Preparing shows Pause at once and resets the progress to zero before
                    // playback has started.
                    case Preparing: {
                        if (audioService != null) setTrackTitle(audioService.getNowPlayingText());
                        updatePlayPauseButtons(true);
                        if (titleBlinker != null && currentTimeView != null) {
                            titleBlinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null) seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                        break;
                    }
                    case Stopped: {
                        if (seekBar == null) seekBar = (SeekBar) findViewById(R.id.seekbar);
                        if (seekBar != null) seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        if (titleBlinker != null && currentTimeView != null) {
                            titleBlinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }

                        // On stop the title is blanked, unless it already shows the no_track
                        // placeholder.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    }
                    case Playing: {
                        updateNowPlayingUi();
                        updatePlayPauseButtons(true);
                        if (titleBlinker != null && currentTimeView != null) {
                            titleBlinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        break;
                    }
                    // Paused starts the time view blinking; Preparing, Stopped and Playing stop
                    // the blinking and make the view visible again.
                    case Paused: {
                        updatePlayPauseButtons(false);
                        if (titleBlinker != null) titleBlinker.start();
                        break;
                    }
                }
                // The list is redrawn after every state change, so row indicators follow the
                // player.
                RecyclerView.Adapter adapter = trackList.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            } else if ("net.mivorio.dev260045.app790948.broadcast.POSITION_CHANGED".equals(action)) {
                int pos;

                // The seek bar moves only when it has been looked up; the time text is updated in
                // both cases.
                if (seekBar != null) {
                    pos = intent.getIntExtra("net.mivorio.dev260045.app790948.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(pos);
                    setCurrentTimeText(TimeFormatter.format(pos));
                } else {
                    pos = intent.getIntExtra("net.mivorio.dev260045.app790948.extra.SEEK_POSITION", 0);
                    setCurrentTimeText(TimeFormatter.format(pos));
                }
            } else if ("net.mivorio.dev260045.app790948.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String string = intent.getStringExtra("net.mivorio.dev260045.app790948.extra.NOW_PLAYING_TEXT");
                // An empty or missing text becomes the no_track placeholder. A real text arriving
                // while the service is stopped is replaced by an empty title, unless the
                // placeholder is already shown.
                if (string != null && string.length() != 0) {
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped &&
                            statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        string = "";
                    }
                } else {
                    string = getString(R.string.no_track);
                }
                setTrackTitle(string);
            } else if ("net.mivorio.dev260045.app790948.broadcast.TRACK_CHANGED".equals(action)) {

            } else if ("net.mivorio.dev260045.app790948.broadcast.ERROR".equals(action)) {
                String string = intent.getStringExtra("net.mivorio.dev260045.app790948.extra.ERROR_MESSAGE");
                // Error messages from the service replace the track title.
                if (string != null) setTrackTitle(string);
            }
        }
    }

    // Blinks the current time while playback is paused.
    private Blinker titleBlinker = new Blinker(
            new Runnable() {
                @Override
                public void run() {
                    if (currentTimeView != null) {
                        currentTimeView.setVisibility(titleBlinkOn ? View.VISIBLE : View.INVISIBLE);
                        titleBlinkOn = !titleBlinkOn;
                    }
                }
            });

    /**
     * This runs on the UI thread and is used to update the time every second.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            // Reschedules itself every 1000 ms only while the service reports playing, so the
            // chain ends on pause or stop. A position of -1 shows "0:00". The seek bar carries the
            // callback when present, otherwise the time view does.
            if (audioService == null) return;

            if (seekBar != null) {
                int pos = audioService.getPosition();

                if (pos != -1) {
                    seekBar.setProgress(pos);
                    setCurrentTimeText(TimeFormatter.format(pos));
                } else {
                    seekBar.setProgress(pos);
                    setCurrentTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressRunnable, 1000);
                }
            } else {
                int pos = audioService.getPosition();

                if (pos != -1) {
                    setCurrentTimeText(TimeFormatter.format(pos));
                } else {
                    setCurrentTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    currentTimeView.postDelayed(progressRunnable, 1000);
                }
            }
        }
    };

    /**
     * The service connection is used when binding to the audioService.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder audioBinder) {
            // The service comes from a reference held by the binder and may be null. serviceBound
            // is set regardless, which ends the in-flight bind that onStart checks.
            ServiceBinder binder = (ServiceBinder) audioBinder;
            audioService = (AudioService) binder.serviceRef.get();
            serviceBound = true;

            updateNowPlayingUi();

            // A service already paused on this playlist starts the blinker, matching what a Paused
            // broadcast would have done.
            if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                if (titleBlinker != null) titleBlinker.start();
            }

            // Take over the service's playlist if it is the same one, otherwise give it ours; then start a pending auto-play.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();

                // If the service holds the same non-empty playlist, its object is adopted, so
                // index changes made by either side are seen by both. An empty or missing service
                // playlist is replaced by this screen's playlist.
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) trackList.getAdapter();
                        if (adapter != null) adapter.setPlaylist(servicePlaylist);
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                }
                // Same auto-play rules as refreshTrackList: an explicit track first, otherwise
                // track 0 when auto-play is pending. Both flags are cleared once used.
                if (autoPlayTrack >= 0) {
                    if (audioService.isStopped() || (audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist()))) {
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

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Only serviceBound is cleared; the audioService reference stays set.
            serviceBound = false;
        }
    };

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * The service connection is used when binding to the audioCacheService.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder audioBinder) {
            // Once connected, the cache service switches to the shared cache file and then
            // requests a merge with this screen's own cache file.
            ServiceBinder binder = (ServiceBinder) audioBinder;
            audioCacheService = (AudioCacheService) binder.serviceRef.get();
            cacheBound = true;
            audioCacheService.switchFile("audio_cache.dat");
            audioCacheService.requestMerge("Radio231580_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            cacheConnectionTask = null;
        }
    };

    // Brings the cache states of the playlist items in line with the files on disk and the player state.
    final class CacheSyncTask extends AsyncTask {

        /**
         * The owning activity must be assigned before execute, because doInBackground reads its
         * playlist and services directly.
         */
        Radio231580 activity;

        @Override
        protected Object doInBackground(Object[] params) {
            boolean changedCacheState = false;
            if (activity.playlist != null && activity.audioCacheService != null) {
                // onWifi holds NetworkUtils.isStorageAvailable() and onNetwork holds
                // NetworkUtils.isDownloadAllowed(); both are read once for the whole loop.
                boolean onWifi = NetworkUtils.isStorageAvailable();
                boolean onNetwork = NetworkUtils.isDownloadAllowed();

                if (activity.audioService != null) {
                    boolean isPlaying2 = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    AudioItem nowPlaying = isPlaying2 ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int trackCount = activity.playlist.size();

                    // Checking isCancelled() on every iteration lets onStop end the loop between
                    // items.
                    for (int i = 0; i < trackCount && !isCancelled(); i++) {
                        AudioItem si = activity.playlist.getItem(i);
                        if (si != null) {
                            String uri = si.uri;
                            boolean isAudioItem = si.isSameAs(nowPlaying);
                            if (activity.audioCacheService.hasItem(uri)) {
                                CacheItem cachedItem = activity.audioCacheService.getItem(uri);
                                // A saved item loses its saved flag when onWifi is false or its
                                // file is gone. A DOWNLOADED item becomes saved when both hold,
                                // and is reset to NONE otherwise.
                                if (cachedItem.saved) {
                                    if (!(onWifi && activity.cachedFileExists(uri))) {
                                        activity.audioCacheService.setItemSaved(uri, false);
                                        changedCacheState = true;
                                    }
                                } else if (cachedItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (onWifi && activity.cachedFileExists(uri))
                                        activity.audioCacheService.setItemSaved(uri, true);
                                    else activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    changedCacheState = true;
                                }

                                CacheItem.CacheState state = cachedItem.state;
                                // Queued items start downloading when downloads are allowed. A
                                // PLAYING or STREAMING mark is reset to STOPPED unless the item is
                                // the current one of the playlist the service plays.
                                if (onNetwork && state == CacheItem.CacheState.QUEUED) {
                                    if (si.isDownloadable() && !si.type.isLiveStream())
                                        activity.audioCacheService.download(si.uri);
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                        && (!isPlaying2 || !isAudioItem)) {
                                    activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                    changedCacheState = true;
                                }
                            }
                            // The current item's state is rebuilt from the live player: STREAMING
                            // or PLAYING while playing, PAUSED when paused.
                            if (isPlaying2 && isAudioItem) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming())
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STREAMING);
                                    else
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PLAYING);
                                    changedCacheState = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
                                    changedCacheState = true;
                                }
                            }
                        }
                    }
                }
                else {
                    // Without a bound audio service only the saved and downloaded flags are
                    // reconciled, following the same file rules.
                    int trackCount = activity.playlist.size();

                    for (int i = 0; i < trackCount && !isCancelled(); i++) {
                        AudioItem si = activity.playlist.getItem(i);
                        if (si != null) {
                            String uri = si.uri;
                            if (activity.audioCacheService.hasItem(uri)) {
                                CacheItem cachedItem = activity.audioCacheService.getItem(uri);
                                if (cachedItem.saved) {
                                    if (onWifi && activity.cachedFileExists(uri)) continue;
                                    activity.audioCacheService.setItemSaved(uri, false);
                                } else {
                                    if (cachedItem.state != CacheItem.CacheState.DOWNLOADED) continue;
                                    if (onWifi && activity.cachedFileExists(uri))
                                        activity.audioCacheService.setItemSaved(uri, true);
                                    else activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                }
                                changedCacheState = true;
                            }
                        }
                    }
                }
            }
            // The flag is returned as an Object because the task is declared with raw generic
            // types.
            return new Boolean(changedCacheState);
        }

        @Override
        protected void onCancelled() {
        }

        @Override
        protected void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            // The list is redrawn only when a state changed and the task was not cancelled.
            if (!isCancelled() && changed && activity.trackList != null) {
                RecyclerView.Adapter adapter = activity.trackList.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * One listener serves both OK and Cancel; it tells them apart by the button argument, and only
     * BUTTON_POSITIVE proceeds. Dismissing without a button goes to onCancel.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener positiveButton, DialogInterface.OnCancelListener onCancel) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, positiveButton)
                .setNegativeButton(android.R.string.cancel, positiveButton)
                .setOnCancelListener(onCancel)
                .create()
                .show();
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("net.mivorio.dev260045.app790948.Radio231580.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                boolean loadedSame = false;
                // Evaluated before the playlist is replaced: true when the bound service has no
                // playlist or holds the old one.
                if (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist))) loadedSame = true;
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist loadedPlaylist = Radio231580_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    // The loaded playlist takes repeat OFF and the shuffle mode read before the
                    // replacement. It is handed to the service, shown, and saved again.
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    applyPlaylistToService(playlist);
                    refreshTrackList();
                    savePlaylist();
                    // When the service had no playlist or the old one, it receives the new
                    // playlist unconditionally. applyPlaylistToService may have returned before
                    // setting it.
                    if (loadedSame) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    updateNowPlayingUi();
                    if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (titleBlinker != null) titleBlinker.start();
                    }
                }
            }
            else if ("net.mivorio.dev260045.app790948.Radio231580.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved playlist could be loaded, so it is built again from the resource arrays
                // through an expand.
                expandPlaylist();
            }
            else if ("net.mivorio.dev260045.app790948.Radio231580.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean loadedSame = false;
                if (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist))) loadedSame = true;
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist loadedPlaylist = Radio231580_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    applyPlaylistToService(playlist);
                    refreshTrackList();
                    if (loadedSame) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                // The spinner stops even when the manager supplied no playlist.
                stopRefreshSpinner();
            }
            else if ("net.mivorio.dev260045.app790948.Radio231580.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

            }
            else if ("net.mivorio.dev260045.app790948.Radio231580.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusString = intent.getStringExtra("net.mivorio.dev260045.app790948.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    // The status extra must name a PlaylistStatus constant; Enum.valueOf throws
                    // for any other name.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);

                    switch (status) {
                        case ERROR_SAVING:
                        case ERROR_LOADING: {
                            break;
                        }
                        // Only a failed expand ends the spinner; load and save errors change
                        // nothing on screen.
                        case ERROR_EXPANDING: {
                            stopRefreshSpinner();
                            break;
                        }
                    }
                }
            }
        }
    }
}

/*
 * Runs a radio playlist screen that builds or loads a list of tracks from resource arrays through
 * the Radio231495_PlaylistManager service, shows it in a RecyclerView and drives playback by
 * binding to AudioService and sending it play, pause, stop, next and previous intents. The
 * playlist field is the shared state: the service connection, the playlist manager's static last
 * playlist and three local broadcast receivers all replace or read it, and isPlayingPlaylist
 * compares it with the service's playlist to decide whether service events belong to this screen.
 * onStart binds the service and registers the receivers, and onStop saves, unbinds and unregisters
 * them, so broadcast-driven UI updates only happen between those two calls. Long-press menu
 * entries start a permission flow for setting sounds, sharing, cache downloads and a track-info
 * dialog that background metadata tasks fill in.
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

import net.mivorio.dev260045.app790948.Playlist.PlaylistExpander;
import net.mivorio.dev260045.app790948.Playlist.RepeatMode;
import net.mivorio.dev260045.app790948.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * The activity is its own click listener for the transport buttons and its own item-click and
 * context-menu listener for PlaylistAdapter rows, so every user action on this screen ends up in
 * onClick, onItemClick, onCreateItemContextMenu or onContextItemSelected below.
 */
public class Radio231495 extends MivorioActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    /**
     * Static, so every instance of this activity shares one checker; isParentReachable is the only
     * caller shown and passes it the string "material".
     */
    private static MivorioActivity.ThemeChecker parentChecker = new MivorioActivity.ThemeChecker();

    /**
     * Last text passed to setTrackTitle; it is saved under "StatusText" and re-applied in onCreate
     * so the title survives recreation, and the Stopped and now-playing broadcasts compare it with
     * R.string.no_track to decide whether to blank it.
     */
    private String statusText;

    /**
     * Background colour received in onToolbarSwatchReady and painted onto the music controls bar.
     */
    private int toolbarColor;

    /**
     * Filled from the binder in onServiceConnected and set back to null in onDestroy; nearly every
     * playback path checks it for null first and silently does nothing when it is missing.
     */
    private AudioService audioService;
    private boolean cacheBound;
    /**
     * When this is null the cache actions in onContextItemSelected fall back to sending intents to
     * AudioCacheService instead of calling it directly.
     */
    private AudioCacheService cacheService;
    /**
     * Cleared when the cache service disconnects.
     */
    private ServiceTask progressTask;
    /**
     * Cancelled and cleared in onStop; when it runs, its result decides whether the list adapter
     * is redrawn.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Root of the track-info dialog layout, inflated once in onCreateDialog(2); onPrepareDialog
     * fills it and onSaveInstanceState reads its scroll offset.
     */
    private View trackInfoView;
    /**
     * Vertical scroll of the track-info dialog; reset to 0 for each new track info, saved across
     * recreation and re-applied after layout in onPrepareDialog.
     */
    int trackInfoScrollY;
    /**
     * The trackInfo strings below are written by showTrackInfo, rendered by onPrepareDialog(2),
     * where each section is hidden when its text is null or empty, and saved and restored through
     * the instance-state bundle.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched while the progress dialog (id 3) is up; it is saved under
     * "GettingTrackInfo", and a non-null value on restore makes onCreate treat the track info as
     * rebuilt.
     */
    AudioItem pendingTrack;
    /**
     * Background task fetching track info; cancelled when the activity is destroyed or the
     * progress dialog is cancelled, and cleared by showTrackInfo once a result arrives.
     */
    TrackInfoTask metadataTask;
    /**
     * Compared by isNewHtml with a stream's URI; when they are equal, onPrepareDialog skips the
     * network fetch and shows empty info straight away. Saved under "LastBad7Html".
     */
    volatile String lastBadHtml;
    /**
     * Each receiver field is non-null exactly while that receiver is registered: onStart creates
     * and registers it, onStop unregisters it and nulls the field.
     */
    private PlaylistManagerReceiver playlistReceiver;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    /**
     * Local broadcasts only reach receivers in this app's process, so all playback, ringtone and
     * playlist-manager events arrive through this manager.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * True when Playlist.isExpandable reports that the resource arrays need expanding; it gates
     * loading in onCreate, saving in onStop and reloading in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * Cleared in onCreate; while true, the next service connection or list refresh starts track 0
     * and then clears it again.
     */
    private boolean autoPlayPending;
    /**
     * Set when the activity hands over a non-configuration instance and cleared again in the next
     * onPause.
     */
    private boolean retainingConfig;
    /**
     * Refresh action item; null until the options menu exists or when the menu drops the refresh
     * entry, which is why startRefreshProgress falls back to a flag.
     */
    private MenuItem refreshItem;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Remembers that a refresh started before the menu item existed, so onCreateOptionsMenu can
     * start the progress view late; it is also saved across recreation.
     */
    private boolean refreshInProgress;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh entry; it follows playlistExpandable
     * whenever onCreate computes that value.
     */
    private boolean refreshNeeded;
    /**
     * True while the track-info dialog is meant to be visible; dialog buttons and cancel clear it,
     * showTrackInfo sets it.
     */
    boolean showingTrackInfo;
    /**
     * The list shown on screen. It may be the same object the service plays, since
     * onServiceConnected adopts the service's copy when both hold the same playlist.
     */
    private Playlist playlist;
    /**
     * Resource index for the app name, looked up once in onCreate; -1 means not looked up yet.
     */
    int appNameIndex = -1;
    /**
     * Pending sound-setting request: the permission type (1 ringtone, 2 notification, 3 alarm) and
     * the playlist position, kept across the asynchronous permission dialog and settings screen;
     * -1 means nothing is pending.
     */
    private int permissionRequest = -1;
    private int permissionItem = -1;
    /**
     * Overwritten in onStart from PodcastPreferences, so the STREAM default only holds until the
     * first start.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One Toast is reused so that a new message replaces the visible one instead of queueing
     * behind it.
     */
    private Toast toast = null;
    /**
     * Default text colour for the controls until applyControlColors sets one from the toolbar
     * theme or swatch; filterColor starts equal to it.
     */
    private int textColor = 0xdfffffff;
    private int filterColor = 0xdfffffff;

    /**
     * serviceBinding stops onStart from issuing a second bindService before the first connection
     * callback arrives; onStop clears both flags after unbinding.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;

    /**
     * Whether the ringtone entry is offered in the context menu.
     **/
    private boolean ringtoneAllowed = false;

    /**
     * Whether the notification sound entry is offered in the context menu.
     **/
    private boolean notificationAllowed = false;

    /**
     * Whether the alarm sound entry is offered in the context menu.
     **/
    private boolean alarmAllowed = false;

    /**
     * Whether the share entry is offered in the context menu.
     **/
    private boolean shareAllowed = true;
    /**
     * Decides in onCreateOptionsMenu whether the share action is shown or removed.
     */
    private boolean shareVisible = true;
    /**
     * Looked up lazily by setCurrentTimeText; the blinker and the progress updater both use it
     * once it exists.
     */
    private TextView currentTimeView;
    /**
     * Visibility the blinker applies on its next tick; it flips after each tick, so successive
     * ticks alternate visible and invisible.
     */
    private boolean blinkVisible = false;
    /**
     * Blinks the elapsed-time text while paused: it is started when playback pauses and stopped,
     * with the text forced visible, on Preparing, Playing, Stopped and in onStop.
     */
    private Blinker blinker = new Blinker(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });
    /**
     * Created on the thread that builds the activity, so runnables posted from background task
     * callbacks run on that thread and may touch dialogs and views.
     */
    private final Handler handler = new Handler();
    private int displayRotation = -1;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra; -1 means no automatic start
     * was requested, and it is reset to -1 once acted on.
     */
    private int autoPlayTrack = -1;
    /**
     * Playback service connection; onServiceConnected reconciles this screen's playlist with
     * whatever the service is already playing before any auto-play is attempted.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {

        public void onServiceConnected(ComponentName className, IBinder service) {
            // Bound to the audio service; fetch the service instance from the binder
            ServiceBinder binder = (ServiceBinder) service;
            // The service comes from the binder's reference, so later code checks audioService for
            // null before using it.
            audioService = (AudioService) binder.serviceRef.get();
            serviceBound = true;
            // Brings buttons, title and elapsed time in line with the service before the playlists
            // are reconciled below.
            refreshPlaybackUi();
            // A paused session for this playlist resumes blinking straight away, matching what the
            // Paused broadcast would have done while unbound.
            if (audioService != null && isPlayingPlaylist()
                    && audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinker != null) {
                    blinker.start();
                }
            }
            // Three cases: the service holds the same non-empty playlist, so this screen adopts
            // the service's instance and its current track and state; the service's playlist is
            // null or empty, so it is given this one; or it holds a different non-empty playlist,
            // which is left alone.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        // The adapter gets the adopted instance so rows show the service's current
                        // index.
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                }
                // Because && binds tighter than ||, the requested track plays when the service is
                // stopped, or when it is paused on a different playlist; paused on this same
                // playlist keeps the paused track. Either way the request is consumed.
                if (autoPlayTrack >= 0) {
                    if (audioService.isStopped() || audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist())) {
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

        // Only the flag is cleared; audioService keeps its old reference until onDestroy.
        public void onServiceDisconnected(ComponentName arg0) {
            serviceBound = false;
        }

    };
    /**
     * Cache service connection; on connect it switches the service to the "audio_cache.dat" file
     * and asks it to merge this screen's own cache file into it.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        public void onServiceConnected(ComponentName className, IBinder service) {
            // Bound to the cache service; fetch the service instance from the binder
            ServiceBinder binder = (ServiceBinder) service;
            cacheService = (AudioCacheService) binder.serviceRef.get();
            cacheBound = true;
            cacheService.switchFile("audio_cache.dat");
            cacheService.requestMerge("Radio231495_cache.dat");
        }

        public void onServiceDisconnected(ComponentName arg0) {
            cacheBound = false;
            // The progress task is dropped together with the connection.
            progressTask = null;
        }

    };
    /**
     * Found lazily in the Stopped broadcast and nulled in onStop, so it is looked up again after
     * each restart.
     */
    private SeekBar seekBar;
    /**
     * Once-a-second poll of the playback position: position -1 is shown as "0:00", and the
     * runnable reposts itself only while the service reports playing, so the chain ends on its own
     * after pause or stop.
     */
    private Runnable progressUpdater = new Runnable() {
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        // Reposting through the seek bar or the time view means
                        // currentTimeView.removeCallbacks in refreshPlaybackUi and onStop only
                        // cancels the chain that was posted on the time view.
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        currentTimeView.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };
    /**
     * trackTitleView is nulled by playTrack and onStop; refreshPlaybackUi only rewrites the title
     * while it is null, so clearing it forces a fresh title on the next refresh.
     */
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    /**
     * Both buttons share one click listener, which tells them apart by the button constant passed
     * to onClick; the cancel listener covers dismissal by back press or touching outside.
     */
    private void showPermissionRationale(String message,
                                         DialogInterface.OnClickListener listener,
                                         DialogInterface.OnCancelListener cancelListener) {
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
        android.support.v7.app.AlertDialog alert = builder
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create();
        alert.show();
    }

    /**
     * Entry point once WRITE_SETTINGS is available. The type and item are stored before anything
     * else because the rationale dialog and onRequestPermissionsResult run later and read them
     * back; the permission request code is the type itself, which is how
     * onRequestPermissionsResult knows what was asked.
     */
    private void setSoundWithPermission(final int type, final int item) {
        permissionRequest = type;
        permissionItem = item;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Show an explanation to the user *asynchronously* -- don't block
                // this thread waiting for the user's response! After the user
                // sees the explanation, try again to request the permission.
                int messageId = R.string.file_save_permission_request;
                String message = getString(messageId);
                showPermissionRationale(message,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                // OK asks for storage permission with the stored type as request
                                // code; Cancel, or any other button, drops the pending request.
                                switch (i) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Radio231495.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                permissionRequest);
                                        break;
                                    default:
                                        permissionRequest = -1;
                                        permissionItem = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                permissionRequest = -1;
                                permissionItem = -1;
                            }
                        });
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type);
            }
        } else {
            // Permission has already been granted
            switch (type) {
                // Permission types map to sound types as 1 to 1, 2 to 2 and 3 to 4, the codes that
                // getSoundTypeName and SetRingtoneService receive.
                case 1:
                    setAsRingtone(item, 1);
                    break;
                case 2:
                    setAsRingtone(item, 2);
                    break;
                case 3:
                    setAsRingtone(item, 4);
                    break;
            }
            // The request is completed synchronously here, so nothing stays pending.
            permissionRequest = -1;
            permissionItem = -1;
        }
    }

    /**
     * Explains and then opens the system screen where the user grants this package permission to
     * modify system settings; the result comes back in onActivityResult with request code 50,
     * which resumes through setSoundWithPermission using the stored type and item.
     */
    private void requestWriteSettingsPermission(final int type, final int item) {
        permissionRequest = type;
        permissionItem = item;
        int messageId = R.string.write_settings_permission_request;
        final String message = getString(messageId);
        showPermissionRationale(message,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        switch (i) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent goToSettings = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The settings screen is opened for the package named in this URI,
                                // so it must match the application id for the user to land on this
                                // app's switch.
                                goToSettings.setData(Uri.parse("package:net.mivorio.dev260045.app790948"));
                                startActivityForResult(goToSettings, 50);
                                break;
                            default:
                                permissionRequest = -1;
                                permissionItem = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        permissionRequest = -1;
                        permissionItem = -1;
                    }
                });
    }

    /**
     * Checks, in order, external storage mounted, a playlist, a valid position, a non-stream item
     * and, for ringtones, a cellular radio; each failure shows its own long toast and returns, and
     * only when all pass is SetRingtoneService started with the item, playlist folder and sound
     * type.
     */
    private void setAsRingtone(int position, int type) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem item;
                if (playlist.isValidIndex(position)) {
                    item = playlist.getItem(position);
                } else {
                    item = null;
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        // getSoundTypeName throws for any type other than 1, 2 or 4, so this
                        // message and the storage message rely on callers passing the mapped sound
                        // type.
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)),
                                Toast.LENGTH_LONG).show();
                        return;
                    }
                    // Only ringtones (type 1) require a phone radio; notification and alarm sounds
                    // are allowed on devices without one.
                    if (!hasCellularRadio() && type == 1) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);
                    ringtoneIntent.putExtra("net.mivorio.dev260045.app790948.SetRingtoneService.AUDIO_ITEM", item);
                    ringtoneIntent.putExtra("net.mivorio.dev260045.app790948.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    ringtoneIntent.putExtra("net.mivorio.dev260045.app790948.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(ringtoneIntent);
                    return;
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)),
                Toast.LENGTH_LONG).show();
    }

    /**
     * Null or empty messages show nothing; otherwise the single cached Toast gets the new text and
     * is shown again.
     */
    private void showToast(String message) {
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

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio231495_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    /**
     * Yields "radio_event": the activity type lower-cased plus a suffix.
     */
    private static String getAnalyticsEvent() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Asks the playlist manager service to load the saved JSON playlist, passing the maximum age
     * in milliseconds as an extra; the answer arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED
     * broadcast handled by PlaylistManagerReceiver.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent loadIntent = new Intent("net.mivorio.dev260045.app790948.Radio231495.PlaylistManager.action.LOAD", null,
                this, Radio231495_PlaylistManager.class);
        loadIntent.putExtra("net.mivorio.dev260045.app790948.PlaylistManager.extra.FILENAME", "Radio231495_playlist.json");
        loadIntent.putExtra("net.mivorio.dev260045.app790948.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(loadIntent);
    }

    /**
     * The manager receives a template playlist through its static setter (path, automatic source,
     * current shuffle mode, repeat OFF, this class name as id) and the resource array ids through
     * intent extras, expands them and saves the result; progress shows until PLAYLIST_EXPANDED or
     * ERROR_EXPANDING arrives.
     */
    private void expandPlaylist() {
        Intent expandIntent = new Intent("net.mivorio.dev260045.app790948.Radio231495.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Radio231495_PlaylistManager.class);
        PlaylistExpander expander = new PlaylistExpander(this);
        expander.path = "Radio231495/radio_playlist_790948_260045_231495";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getPlaylistMode();
        expander.repeatMode = RepeatMode.OFF;
        // onCreate's resource-built playlist uses the same class-name id, so playlists built
        // either way carry the same id.
        expander.id = getClass().getName();
        Playlist scratch = expander.build();
        Radio231495_PlaylistManager.setLastPlaylist(scratch);
        expandIntent.putExtra("net.mivorio.dev260045.app790948.PlaylistManager.extra.FILES_RES_ID", R.array.Radio231495_track_files);
        expandIntent.putExtra("net.mivorio.dev260045.app790948.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio231495_track_titles);
        expandIntent.putExtra("net.mivorio.dev260045.app790948.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio231495_track_descriptions);
        expandIntent.putExtra("net.mivorio.dev260045.app790948.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio231495_track_types);
        expandIntent.putExtra("net.mivorio.dev260045.app790948.PlaylistManager.extra.FILENAME", "Radio231495_playlist.json");
        expandIntent.putExtra("net.mivorio.dev260045.app790948.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);
        startRefreshProgress();
    }

    /**
     * The intent only carries the file name; the playlist itself is handed over through the
     * manager's static setter, so that call must happen before the service starts.
     */
    private void savePlaylist() {
        Intent saveIntent = new Intent("net.mivorio.dev260045.app790948.Radio231495.PlaylistManager.action.SAVE", null,
                this, Radio231495_PlaylistManager.class);
        saveIntent.putExtra("net.mivorio.dev260045.app790948.PlaylistManager.extra.FILENAME", "Radio231495_playlist.json");
        Radio231495_PlaylistManager.setLastPlaylist(playlist);
        startService(saveIntent);
    }

    /**
     * Private preference file that holds the persisted PLAYLIST_MODE and REPEAT_MODE names written
     * by setShuffleMode and setRepeatMode.
     */
    private SharedPreferences getPlayerPrefs() {
        return getSharedPreferences("net.mivorio.dev260045.app790948.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Writes the new mode onto both this screen's playlist and the service's playlist, which may
     * be the same object, persists its enum name and shows the optional message; a null or empty
     * message shows nothing.
     */
    private void setShuffleMode(ShuffleMode newMode, String toast) {
        Playlist scratch;
        if (playlist != null) {
            playlist.shuffleMode = newMode;
        }
        if (audioService != null) {
            scratch = audioService.getPlaylist();
        } else {
            scratch = null;
        }
        if (scratch != null) {
            scratch.shuffleMode = newMode;
        }
        SharedPreferences private_prefs = getPlayerPrefs();
        if (private_prefs != null) {
            SharedPreferences.Editor private_prefs_editor = private_prefs.edit();
            if (private_prefs_editor != null) {
                private_prefs_editor.putString("PLAYLIST_MODE", newMode.name());
                // commit writes synchronously, so the mode is on disk when this returns.
                private_prefs_editor.commit();
            }
        }
        if (toast != null && toast.length() > 0) {
            showToast(toast);
        }
    }

    /**
     * Prefers this screen's playlist, then the service; SEQUENTIAL when neither is available.
     */
    private ShuffleMode getPlaylistMode() {
        ShuffleMode mode = null;
        if (mode == null) {
            if (playlist != null) {
                return playlist.shuffleMode;
            }
            if (audioService != null) {
                return audioService.getShuffleMode();
            }
            mode = ShuffleMode.SEQUENTIAL;
        }
        return mode;
    }

    /**
     * The service is told first through its own setter, then the local playlist field is updated
     * and the mode name persisted; the optional message follows the same rule as setShuffleMode.
     */
    private void setRepeatMode(RepeatMode newMode, String toast) {
        if (audioService != null) {
            audioService.setRepeatMode(newMode);
        }
        if (playlist != null) {
            playlist.repeatMode = newMode;
        }
        SharedPreferences private_prefs = getPlayerPrefs();
        if (private_prefs != null) {
            SharedPreferences.Editor private_prefs_editor = private_prefs.edit();
            if (private_prefs_editor != null) {
                private_prefs_editor.putString("REPEAT_MODE", newMode.name());
                private_prefs_editor.commit();
            }
        }
        if ((toast != null) && (toast.length() > 0)) {
            showToast(toast);
        }
    }

    /**
     * Stores the first fully visible row (0 when none is fully visible) so refreshList can scroll
     * back to it, plus the playlist's playback state name and current index when a playlist
     * exists, in this activity's own preferences. Nothing is saved before the layout manager
     * exists.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            int firstVisibleItemPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisibleItemPosition == RecyclerView.NO_POSITION) {
                firstVisibleItemPosition = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor prefsEditor = prefs.edit();
                if (prefsEditor != null) {
                    prefsEditor.putInt("listIndex", firstVisibleItemPosition);
                    if (playlist != null) {
                        prefsEditor.putString("playerState", playlist.playbackState.name());
                        prefsEditor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    prefsEditor.commit();
                }
            }
        }
    }

    /**
     * The gate for all service-driven UI: false when either side is missing, or when the service
     * is busy with another playlist.
     */
    private boolean isPlayingPlaylist() {
        return ((audioService != null) && (playlist != null) && (playlist.isSamePlaylist(audioService.getPlaylist())));
    }

    /**
     * Before API 23 there is no runtime grant for writing system settings, so it is treated as
     * granted.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= 23) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * A missing TelephonyManager counts as having a radio, so only a reported phone type of NONE
     * blocks ringtones.
     */
    private boolean hasCellularRadio() {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (tm != null) {
            return (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
        }
        return true;
    }

    /**
     * Only acts when the service is playing this playlist. With a current track it fills the title
     * if no title view is cached yet, shows the position ("0:00" for -1) and, while playing,
     * restarts the one-second progress chain; without a track it shows "0:00". The buttons are
     * synced in both cases.
     */
    private void refreshPlaybackUi() {
        if (audioService != null) {
            if (isPlayingPlaylist()) {
                // Bring current track and play / pause button into synch
                if (audioService.hasCurrentTrack()) {
                    if (trackTitleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int position = audioService.getPosition();
                    if (position != -1) {
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying() && currentTimeView != null) {
                        // Removing the pending runnable first keeps exactly one progress chain on
                        // the time view, even when this is called repeatedly.
                        currentTimeView.removeCallbacks(progressUpdater);
                        currentTimeView.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    setCurrentTimeText("0:00");
                }
                updatePlayControls(audioService.isPlaying());
            } // else from another source - do nothing
        } // else if unable to play - do nothing
    }

    /**
     * Looks the time view up on first use and caches it; a layout without it makes this a no-op.
     */
    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * -1 means derive the text colour from the toolbar theme; if that theme resource is 0,
     * textColor keeps its previous value. Any other value is used as is. Play, pause and stop
     * icons are tinted with SRC_IN so only their shape takes the colour, and the title and time
     * texts use the same colour.
     */
    private void applyControlColors(int color) {
        if (color == -1) {
            int themeResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (themeResId != 0) {
                color = ThemeUtils.getTextColor(ThemeUtils.obtainTheme(this, themeResId));
                textColor = color;
            }
        } else {
            textColor = color;
        }
        filterColor = textColor;
        int themeResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (themeResId != 0) {
            filterColor = ThemeUtils.getTintColor(ThemeUtils.obtainTheme(this, themeResId), textColor);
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

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared static checker with this activity and the "material" key.
        return parentChecker.isReachable(Radio231495.this,
                "material");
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
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * With a menu item, its action view is expanded now and the flag cleared; without one, the
     * flag records the request so onCreateOptionsMenu can start progress once the item exists.
     */
    private void startRefreshProgress() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            refreshInProgress = false;
        } else {
            refreshInProgress = true;
        }
    }

    /**
     * Collapses the action view when there is one and always clears the pending flag.
     */
    private void stopRefreshProgress() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        refreshInProgress = false;
    }

    private static boolean isEmpty(String text) {
        return (text == null || text.length() == 0);
    }

    /**
     * Formats a share line. With a title, it appends album, artist and year in brackets, skipping
     * empty parts: title "Song", no album, artist "Band", year "1999" gives "Song (Band, 1999)"; a
     * shareable URI is appended after a space. Without a title the URI alone is used, and a null
     * item gives an empty string. The result goes through the R.string.listening_to format.
     */
    private String buildNowPlayingText(AudioItem item) {
        String nowPlaying = "";
        if (item != null) {
            String title = null;
            String album = null;
            String artist = null;
            String year = null;
            String defaultString = item.title;
            if (!isEmpty(defaultString)) {
                title = defaultString;
                album = item.album;
                artist = item.artist;
                year = item.year;
                if (!isEmpty(album) || !isEmpty(artist) || !isEmpty(year)) {
                    title = title + " (";
                    if (!isEmpty(album)) {
                        title = title + album;
                        if (!isEmpty(artist)) {
                            title = title + ", " + artist;
                        }
                        if (!isEmpty(year)) {
                            title = title + ", " + year;
                        }
                    } else if (!isEmpty(artist)) {
                        title = title + artist;
                        if (!isEmpty(year)) {
                            title = title + ", " + year;
                        }
                    } else if (!isEmpty(year)) {
                        title = title + year;
                    }
                    title = title + ")";
                }
                if (item.hasShareableUri()) {
                    if (title.length() > 0) {
                        title = title + " ";
                    }
                    title = title + item.uri;
                }
            } else {
                defaultString = item.uri;
                if (!isEmpty(defaultString)) {
                    title = defaultString;
                }
            }
            if (title == null) {
                title = "";
            }
            nowPlaying = title;
        }
        return getString(R.string.listening_to, nowPlaying);
    }

    /**
     * First call creates the adapter with the row layout; later calls only swap the playlist. The
     * saved scroll row is then restored, and with both playlist and service present a requested
     * track, or track 0 when auto-play is pending, starts when the service is stopped or paused on
     * another playlist.
     */
    private void refreshList() {
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio231495));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                int listIndex = prefs.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(listIndex);
                }
            }
            if ((playlist != null) && (audioService != null)) {
                if (autoPlayTrack >= 0) {
                    boolean isPlayingPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    if (audioService.isStopped() || audioService.isPaused() && !isPlayingPlaylist) {
                        playTrack(autoPlayTrack);
                    }
                    // The explicit track request is consumed even when the service's state
                    // prevented playing it.
                    autoPlayTrack = -1;
                } else if (autoPlayPending) {
                    boolean isPlayingPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    if (audioService.isStopped() || audioService.isPaused() && !isPlayingPlaylist) {
                        playTrack(0);
                    }
                } else {
                    // Nothing was requested, so autoPlayPending is left untouched.
                    return;
                }
                autoPlayPending = false;
            }
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Sets the current index, reads the item through the adapter and, when both item and service
     * exist, gives the service this playlist and a play intent carrying the index. Requires
     * recyclerView to exist, which onCreate guarantees. Without a bound service the play intent is
     * also used to bind, and onServiceConnected then refreshes the UI.
     */
    private void playTrack(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        AudioItem newSong = null;
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            newSong = (AudioItem) adapter.getItem(position);
        }
        if (newSong != null && audioService != null) {
            // Play new song
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            Intent playIntent = new Intent(audioService.getPlayAction(),
                    null,
                    this,
                    audioService.getClass());
            playIntent.putExtra("net.mivorio.dev260045.app790948.extra.TRACK_INDEX", position);
            startService(playIntent);
            // Clearing the cached title view lets the next refreshPlaybackUi write the new track's
            // title.
            trackTitleView = null;
            if (!serviceBound) {
                serviceBinding = true;
                bindService(playIntent, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                refreshPlaybackUi();
            }
        }
    }

    @Override
    public void onItemClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION, are ignored.
        if (position >= 0) {
            playTrack(position);

            String event = getAnalyticsEvent();
            String value = getActivityTitleForAnalytics();
        }
    }

    /**
     * Maps sound types 4, 2 and 1 to alarm, notification and ringtone labels; any other value
     * throws IllegalArgumentException, so permission types (1 to 3) must be mapped first,
     * otherwise type 3 would throw.
     */
    private String getSoundTypeName(int type) {
        int resId;
        switch (type) {
            case 4:
                resId = R.string.alarm_sound;
                break;
            case 2:
                resId = R.string.notification_sound;
                break;
            case 1:
                resId = R.string.ringtone;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(resId);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The order matters: layout and controls first, then saved state, then the launching
        // intent, then the playlist, because playlist retrieval reads showingTrackInfo and the
        // rebuilt flag restored from the bundle.
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        // Set title
        setToolbarTitle(R.string.Radio231495_activity_title);

        ViewStub musicControls = (ViewStub) findViewById(R.id.music_controls);
        int viewResId = R.layout.radio_controls;
        if (musicControls != null) {
            musicControls.setLayoutResource(viewResId);
            // With NO_ID as the inflated id, the inflated controls keep the id from their own
            // layout, which the button lookups and onToolbarSwatchReady rely on.
            musicControls.setInflatedId(View.NO_ID);
            View inflatedView = musicControls.inflate();
            if (inflatedView == null) {
                musicControls.setVisibility(View.GONE);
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

        // use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // The app name index is resolved once per instance for the share fallback text.
        if (appNameIndex == -1) {
            appNameIndex = AppInfo.getAppNameResId(this);
        }

        // Set when a track-info fetch was in progress at save time, so the playlist load below
        // behaves as if the dialog were showing.
        boolean showingTrackInfoRebuilt = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // Every key read here must match the one written in onSaveInstanceState, including
            // "LastBad7Html" and "StartProgressWhenActionReady".
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrack = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrack != null) {
                showingTrackInfoRebuilt = true;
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
            refreshInProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent triggerIntent = getIntent();
        // The auto-play extra is only read on a fresh launch, so a recreation does not replay it.
        if (triggerIntent != null && savedInstanceState == null) {
            autoPlayTrack = triggerIntent.getIntExtra("AutoPlayTrack", -1);
            triggerIntent.getBooleanExtra("fromNotification", false);
        }

        // Retrieve playlist
        autoPlayPending = false;
        // When the manager is not already loading or expanding, an expandable playlist is loaded
        // from its JSON file, and a plain one is built straight from the four resource arrays and
        // shown at once; otherwise the pending manager result will deliver the playlist through a
        // broadcast.
        if (!Radio231495_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Radio231495_track_types,
                    R.array.Radio231495_track_files);
            if (playlistExpandable) {
                refreshNeeded = playlistExpandable;
                // The maximum age passed is one day normally and 0 while track info is showing or
                // being rebuilt.
                loadPlaylist((!showingTrackInfo && !showingTrackInfoRebuilt) ?
                        86400000L // keep data for up to 1 day
                        : 0L
                );
            } else {
                PlaylistExpander expander = new PlaylistExpander(this);
                expander.path = "Radio231495/radio_playlist_790948_260045_231495";
                PlaylistExpander resourceExpander = expander.addTracks(this,
                        R.array.Radio231495_track_files,
                        R.array.Radio231495_track_titles,
                        R.array.Radio231495_track_descriptions,
                        R.array.Radio231495_track_types);
                resourceExpander.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceExpander.shuffleMode = getPlaylistMode();
                resourceExpander.repeatMode = RepeatMode.OFF;
                resourceExpander.id = getClass().getName();
                Playlist defaultPlaylist = resourceExpander.build();
                playlist = defaultPlaylist;
                refreshList();
            }
        } else {
            // After a recreation, the restored playlistExpandable and refreshNeeded values are
            // kept; only a fresh start recomputes them.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Radio231495_track_types,
                        R.array.Radio231495_track_files);
                refreshNeeded = playlistExpandable;
            }
            // A running expansion shows refresh progress now; the PLAYLIST_EXPANDED or
            // ERROR_EXPANDING broadcast stops it.
            if (Radio231495_PlaylistManager.isExpanding(this)) {
                startRefreshProgress();
            }
        }


        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        WindowManager wm = (WindowManager) this.getSystemService(WINDOW_SERVICE);
        Display dis = wm.getDefaultDisplay();
        if (dis != null) {
            displayRotation = dis.getRotation();
        }

        // -1 asks for the colour from the toolbar theme until onToolbarSwatchReady supplies one.
        applyControlColors(-1);
    }

    /**
     * The share action is shown as an action button with its icon when shareVisible, otherwise
     * removed. The refresh entry survives only when refreshNeeded, and a refresh that started
     * before the menu existed gets its progress view now; the final call goes to the base class's
     * overload taking the inflater and a false flag.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        if (shareVisible) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                //noinspection deprecation
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
                if (item != null) {
                    //noinspection deprecation
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (refreshNeeded) {
            refreshItem = menu.findItem(R.id.refresh);
            if (refreshInProgress) {
                startRefreshProgress();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels any metadata fetch, drops the pending track and the service reference; unbinding and
     * unregistering already happened in onStop.
     */
    @Override
    protected void onDestroy() {
        if (metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }
        pendingTrack = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Cases that leave handled true return true; the rest fall back to the base class's
        // handling and return its answer.
        boolean handled = true;
        int id = item.getItemId();
        switch (id) {
            case R.id.refresh: {
                // Scroll position and playback state are saved first so refreshList can restore
                // the list position after the expanded playlist arrives.
                savePlaybackState();
                expandPlaylist();
                String event = getAnalyticsEvent();
                String value = getActivityTitleForAnalytics();
                break;
            }
            case R.id.stop: {
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                break;
            }
            // The shuffle entries change the mode but still pass the item to the base class, whose
            // result is returned.
            case R.id.shuffle_mode_off: {
                setShuffleMode(ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            }
            case R.id.shuffle_mode_on: {
                setShuffleMode(ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            }
            // Repeat entries are only handled with a playlist; without one the base class gets the
            // item.
            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    setRepeatMode(RepeatMode.OFF, null);
                } else {
                    handled = false;
                }
                break;
            }
            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ALL_TRACKS, null);
                } else {
                    handled = false;
                }
                break;
            }
            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ONE_TRACK, null);
                } else {
                    handled = false;
                }
                break;
            }
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            }
            // Prefers the service's now-playing text unless it is the R.string.no_track
            // placeholder, then appends a shareable URI of the service's current item; without a
            // current service track it formats the local current item; if the text is still empty,
            // the app name is shared. The text goes to any ACTION_SEND handler as plain text.
            case R.id.share: {
                String nowPlaying = "";
                if (audioService != null && audioService.hasCurrentTrack()) {
                    String name = audioService.getNowPlayingText();
                    if (name != null && name.length() > 0 && !name.equals(getString(R.string.no_track))) {
                        nowPlaying = getString(R.string.listening_to, name);
                    }
                    AudioItem currentSong = audioService.getCurrentItem();
                    if (currentSong != null && currentSong.hasShareableUri()) {
                        if (nowPlaying.length() > 0) {
                            nowPlaying = nowPlaying + " ";
                        }
                        nowPlaying = nowPlaying + currentSong.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    nowPlaying = buildNowPlayingText(playlist.getCurrentItem());
                }
                if (nowPlaying.length() == 0) {
                    nowPlaying = getString(R.string.listening_to, AppInfo.getAppName(this, appNameIndex));
                }
                Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                startActivity(shareIntent);
                break;
            }
            default: {
                handled = false;
                break;
            }
        }
        if (!handled) {
            if (super.onOptionsItemSelected(item)) {
                return true;
            }
            else {
                return false;
            }
        }
        else {
            return true;
        }
    }

    /**
     * Request code 50 comes from the system write-settings screen. When permission is now granted
     * and a request is pending, it continues with the stored type and item, which may ask for
     * storage permission next; otherwise the pending request is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (permissionRequest != -1 && permissionItem != -1) {
                    setSoundWithPermission(permissionRequest, permissionItem);
                }
            } else {
                permissionRequest = -1;
                permissionItem = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * The request code is the permission type set by setSoundWithPermission and maps 1, 2 and 3 to
     * sound types 1, 2 and 4. A denial does nothing visible; unknown codes go to the base class.
     * The pending request is cleared in every case.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(permissionItem, 1);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(permissionItem, 2);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(permissionItem, 4);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        permissionRequest = -1;
        permissionItem = -1;
    }

    /**
     * Builds the long-press menu for one row, using group ids 6 (track info), 1 (ringtone), 2
     * (notification), 3 (alarm) and 4 (share). Track info is offered only for a real item,
     * ringtone also needs a cellular radio, and by default only share is enabled. An invalid
     * position adds nothing.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        if ((playlist != null) && (playlist.isValidIndex(position))) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneAllowed && hasCellularRadio()) {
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
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        Intent intent = null;
        // Context items carry the playlist position as their item id and the action as their group
        // id, as set in onCreateItemContextMenu.
        int position = item.getItemId();
        // Every case that breaks reaches the return true after the switch, so a known group counts
        // as consumed even when it did nothing; only the default case and an id of -1 go to the
        // base class.
        if (position != -1) {
            switch (item.getGroupId()) {
                // Groups 1 to 3 first need WRITE_SETTINGS; when it is already granted they go
                // straight to the storage permission step, otherwise to the settings screen.
                case 1: {
                    if (ringtoneAllowed) {
                        if (canWriteSettings()) {
                            setSoundWithPermission(1, position);
                        } else {
                            requestWriteSettingsPermission(1, position);
                        }
                        return true;
                    }
                    break;
                }
                case 2: {
                    if (notificationAllowed) {
                        if (canWriteSettings()) {
                            setSoundWithPermission(2, position);
                        } else {
                            requestWriteSettingsPermission(2, position);
                        }
                        return true;
                    }
                    break;
                }
                case 3: {
                    if (alarmAllowed) {
                        if (canWriteSettings()) {
                            setSoundWithPermission(3, position);
                        } else {
                            requestWriteSettingsPermission(3, position);
                        }
                        return true;
                    }
                    break;
                }
                // Shares the formatted line for the chosen row; a missing item or playlist gives a
                // toast instead, and the intent is only started when it was built.
                case 4: {
                    if (shareAllowed) {
                        String nowPlaying = null;
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(position);
                            if (audioItem != null) {
                                nowPlaying = buildNowPlayingText(audioItem);
                                if (nowPlaying.length() == 0) {
                                    nowPlaying = getString(R.string.listening_to, AppInfo.getAppName(this, appNameIndex));
                                }
                                // Intent used by standard social media apps:
                                intent = new Intent("android.intent.action.SEND");
                                intent.setType("text/plain");
                                String extra = nowPlaying;
                                intent.putExtra("android.intent.extra.TEXT", extra);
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
                }
                // Stores the item and shows the progress dialog; onPrepareDialog(3) then picks the
                // fetch method from pendingTrack.
                case 6: {
                    if (playlist != null) {
                        AudioItem item_position = playlist.getItem(position);
                        if (item_position != null) {
                            item_position.type.isLiveStream();
                            pendingTrack = item_position;
                            showDialog(3);
                        }
                    }
                    return true;
                }

                // Groups 14 and 15 both play the row, as a tap would.
                case 14:
                case 15: {
                    playTrack(position);
                    String event = getAnalyticsEvent();
                    String value = getActivityTitleForAnalytics();
                    return true;
                }

                // Restarts the row from the beginning: when it is the service's current track in
                // this playlist, the service position is reset, and the cache service, when bound,
                // records progress 0 for its URI. Neither case available ends the case without a
                // redraw.
                case 18: {
                    if (audioService != null && playlist != null) {
                        boolean nowPlaying;
                        if (playlist.isSamePlaylist(audioService.getPlaylist())) {
                            nowPlaying = playlist.isCurrentIndex(position);
                        } else {
                            nowPlaying = false;
                        }
                        if (nowPlaying) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            audioService.resetPosition();
                            if (cacheService != null) {
                                cacheService.updateProgress(playlist.getUri(position), 0);
                            }
                        } else if (cacheService != null) {
                            cacheService.updateProgress(playlist.getUri(position), 0);
                        } else {
                            break;
                        }
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                            return true;
                        }
                    }
                    break;
                }

                // Pauses only when the row is the track the service is playing from this playlist;
                // otherwise nothing is sent.
                case 16: {
                    if (audioService != null && playlist != null) {
                        boolean nowPlaying;
                        if (playlist.isSamePlaylist(audioService.getPlaylist())) {
                            nowPlaying = playlist.isCurrentIndex(position);
                        } else {
                            nowPlaying = false;
                        }
                        if (nowPlaying) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(intent);
                            return true;
                        }
                    }
                    break;
                }

                // Stops only when the row is the service's current track in this playlist, the
                // same test as pause.
                case 17: {
                    if (audioService != null && playlist != null) {
                        boolean nowPlaying;
                        if (playlist.isSamePlaylist(audioService.getPlaylist())) {
                            nowPlaying = playlist.isCurrentIndex(position);
                        } else {
                            nowPlaying = false;
                        }
                        if (nowPlaying) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(intent);
                            return true;
                        }
                    }
                    break;
                }

                // Deletes the cached copy through the bound cache service or, when not bound,
                // through a DELETE intent carrying the URI.
                case 19: {
                    if (playlist != null) {
                        AudioItem item_position = playlist.getItem(position);
                        if (item_position != null) {
                            if (cacheService != null) {
                                cacheService.deleteItem(item_position.uri);
                            } else {
                                intent = new Intent("net.mivorio.dev260045.app790948.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("net.mivorio.dev260045.app790948.extra.FROM_URI", item_position.uri);
                                startService(intent);
                            }
                            return true;
                        }
                    }
                    break;
                }

                // Queues a plain download, without auto-play, for downloadable items that are not
                // live streams, through the bound service or a DOWNLOAD intent.
                case 12: {
                    if (playlist != null) {
                        AudioItem item_position = playlist.getItem(position);
                        if (item_position != null && item_position.isDownloadable()) {
                            if (!item_position.type.isLiveStream()) {
                                if (cacheService != null) {
                                    cacheService.download(item_position.uri);
                                } else {
                                    intent = new Intent("net.mivorio.dev260045.app790948.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("net.mivorio.dev260045.app790948.extra.FROM_URI", item_position.uri);
                                    intent.putExtra("net.mivorio.dev260045.app790948.extra.AUTOPLAY", false);
                                    startService(intent);
                                }
                                return true;
                            }
                        }
                    }
                    break;
                }

                // Cancelling needs the bound cache service; there is no intent fallback here.
                case 13: {
                    if (playlist != null) {
                        if (cacheService != null) {
                            AudioItem item_position = playlist.getItem(position);
                            if (item_position != null) {
                                cacheService.cancelDownload(item_position.uri);
                                return true;
                            }
                        }
                    }
                    break;
                }

                // Download-then-play: builds a PLAY intent for AudioService carrying the row
                // index, player type 3, playlist id, the manager's action prefix, the title when
                // present and a pending service intent that reloads the saved playlist JSON, wraps
                // it in a PendingIntent and queues the download with auto-play through the cache
                // service or a DOWNLOAD intent.
                case 11: {
                    if (playlist != null) {
                        AudioItem item_position = playlist.getItem(position);
                        if (item_position != null && item_position.isDownloadable()) {
                            if (!item_position.type.isLiveStream()) {
                                PendingIntent autoPlay = null;
                                // RequestCodes.next supplies fresh request codes, so the play and
                                // load PendingIntents are not merged with earlier ones that have
                                // the same intent.
                                int requestCode = RequestCodes.next();
                                Playlist loadPlaylist = playlist;
                                String title = item_position.title;

                                Intent i = new Intent("net.mivorio.dev260045.app790948.audio.action.PLAY", null, this, AudioService.class);
                                i.putExtra("net.mivorio.dev260045.app790948.extra.TRACK_INDEX", position);
                                i.putExtra("net.mivorio.dev260045.app790948.extra.PLAYER_TYPE", 3);
                                if (loadPlaylist != null) {
                                    i.putExtra("net.mivorio.dev260045.app790948.extra.PLAYLIST_ID", loadPlaylist.id);
                                }

                                i.putExtra("net.mivorio.dev260045.app790948.extra.PLAYLIST_MANAGER_PREFIX", Radio231495_PlaylistManager.getActionPrefix());

                                if (title != null && !title.isEmpty()) {
                                    i.putExtra("net.mivorio.dev260045.app790948.extra.TITLE", title);
                                }

                                Intent load = Radio231495_PlaylistManager.createLoadIntent(this, "Radio231495_playlist.json");
                                i.putExtra("net.mivorio.dev260045.app790948.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), load, 0));
                                autoPlay = PendingIntent.getService(this, requestCode, i, 0);

                                if (autoPlay != null) {
                                    if (cacheService != null) {
                                        cacheService.queueDownload(item_position.uri, false, true, autoPlay);
                                    } else {
                                        intent = new Intent("net.mivorio.dev260045.app790948.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                        intent.putExtra("net.mivorio.dev260045.app790948.extra.FROM_URI", item_position.uri);
                                        intent.putExtra("net.mivorio.dev260045.app790948.extra.AUTOPLAY", true);
                                        intent.putExtra("net.mivorio.dev260045.app790948.extra.AUTOPLAY_INTENT", autoPlay);
                                        startService(intent);

                                    }
                                    String event = getAnalyticsEvent();
                                    String value = getActivityTitleForAnalytics();
                                } else {
                                    Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                }
                                return true;
                            }
                        }
                    }
                    break;
                }

                default: {
                    return super.onContextItemSelected(item);
                }
            }
            return true;
        }
        return super.onContextItemSelected(item);
    }

    /**
     * The pause button shows only while playing and while the service plays this playlist;
     * otherwise play is shown, so a service busy with another playlist always leaves play visible.
     */
    private void updatePlayControls(boolean playing) {
        boolean showPause = playing && isPlayingPlaylist();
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

    /**
     * Records the text in statusText even when the title view is missing, so it can still be saved
     * and restored.
     */
    private void setTrackTitle(String trackTitle) {
        statusText = trackTitle;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(trackTitle);
        }
    }

    /**
     * True only for a non-null value that differs from lastBadHtml; a null URI counts as not new.
     */
    private boolean isNewHtml(String html) {
        String oldHtml = lastBadHtml;
        boolean isNew = (html != null && !html.equals(oldHtml));
        return isNew;
    }

    /**
     * Called by background task callbacks with a result. The task references are cleared at once,
     * and the dialog work is posted to the handler: the progress dialog is removed, the title and
     * listener statistics are composed, artist, album and year are blanked, the item's description
     * is kept, and dialog 2 is shown so onPrepareDialog renders the fields.
     */
    void showTrackInfo(final AudioItem item, final TrackInfo2 info) {
        metadataTask = null;
        pendingTrack = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3); // ProgressDialog
                    // Reference comparison with TrackInfo2.empty(); missing or empty info leaves
                    // just the item title and no statistics section.
                    if (info != null && info != TrackInfo2.empty()) {
                        String listSeparator = System.getProperty("line.separator");
                        String title = info.getSongTitle();
                        // A non-empty song title is placed two line separators below the item
                        // title, for example "Station", blank line, "Artist - Song"; otherwise the
                        // item title alone is used.
                        if (title.length() > 0) {
                            title = item.title + listSeparator + listSeparator + info.getSongTitle();
                        } else {
                            title = item.title;
                        }
                        trackInfoTitle = title;
                        StringBuilder content = new StringBuilder();
                        // Status 0 selects the offline label and any other value the online one;
                        // listeners, peak, maximum and bitrate lines follow, one per line.
                        content.append(getString(info.status == 0 ?
                                R.string.metadata_status_offline :
                                R.string.metadata_status_online));
                        content.append(listSeparator).append(getString(R.string.metadata_current_listeners,
                                info.currentListeners, info.uniqueListeners));
                        content.append(listSeparator).append(
                                getString(R.string.metadata_peak_listeners, info.peakListeners));
                        content.append(listSeparator).append(
                                getString(R.string.metadata_max_listeners, info.maxListeners));
                        content.append(listSeparator).append(
                                getString(R.string.metadata_bitrate, info.bitrate));
                        trackInfoShoutcast = content.toString();
                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }

                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";

                    trackInfoDescription = item.description;

                    // Each new track info opens scrolled to the top.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    Radio231495.this.showDialog(2);
                    Radio231495.this.isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * Managed dialogs: id 2 is built once around the inflated info layout and only refilled in
     * onPrepareDialog; id 3 is an indeterminate progress dialog whose cancel stops the fetch.
     * Other ids go to the base class.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case 2: {// Track info
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

                return new android.support.v7.app.AlertDialog.Builder(this)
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
                            public void onCancel(DialogInterface dialogInterface) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
            }

            case 3: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling only tears down when a task is running; removeDialog discards
                        // the dialog so the next showDialog(3) builds a fresh one.
                        if (metadataTask != null) {
                            metadataTask.cancel(true);
                            metadataTask = null;
                            pendingTrack = null;
                            removeDialog(3);
                        }
                    }
                });
                return progressDialog;
            }
        }
        return super.onCreateDialog(id);
    }

    /**
     * Case 2 fills the info view when it is meant to be showing: a fallback title and five
     * sections, each with a heading, divider and text shown only when its string is non-empty.
     * Case 3 starts the fetch for pendingTrack.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case 2: {
                if (showingTrackInfo && (trackInfoView != null)) {
                    TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (titleText != null) {
                        titleText.setText((trackInfoTitle != null && trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title));
                    }

                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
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
                    if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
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
                    if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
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
                    if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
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
                    if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }
                        if (descriptionText != null) {
                            descriptionText.setText(trackInfoDescription);
                            descriptionText.setVisibility(View.VISIBLE);

                            // Scrolling is posted so it runs after the dialog is laid out; applied
                            // immediately it would have no content height to scroll.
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
                }
                break;
            }

            case 3: {
                // Live streams use a network metadata fetch unless their URI equals lastBadHtml;
                // asset tracks read an AssetFileDescriptor; other tracks are inspected by URI.
                // Each sets metadataTask so cancelling the dialog can stop it.
                final AudioItem audioItem = pendingTrack;
                if (audioItem != null) {
                    // Show progress of retrieving info (metadata for streams or file info otherwise)
                    if (audioItem.type.isLiveStream()) {
                        if (isNewHtml(audioItem.uri)) {
                            pendingTrack = audioItem;
                            MetadataFetchTask fetchTask = new MetadataFetchTask(new Radio231495ResultListener(this, audioItem));
                            metadataTask = fetchTask;
                            fetchTask.execute(new String[]{audioItem.uri});
                        } else {
                            // A stream whose URI equals lastBadHtml is shown with empty info right
                            // away instead of fetching.
                            showTrackInfo(audioItem, TrackInfo2.empty());
                        }
                    } else {
                        pendingTrack = audioItem;
                        TrackInfoCallback onComplete = new Radio231495TrackInfoCallback(this, audioItem);
                        if (audioItem.isAsset()) {
                            AssetInfoTask assetTask = new AssetInfoTask(onComplete);
                            metadataTask = assetTask;
                            try {
                                String uri = audioItem.uri;
                                String folder = playlist != null ? playlist.folder : null;
                                // The asset path is folder/uri when the playlist has a non-empty
                                // folder, otherwise the bare URI, e.g. folder "sounds" and uri
                                // "a.mp3" give "sounds/a.mp3".
                                String path = (folder != null && !"".equals(folder))
                                        ? (folder + '/' + uri) : uri;
                                AssetFileDescriptor info = getAssets().openFd(path);
                                assetTask.execute(new AssetFileDescriptor[]{info});
                            } catch (IOException ioe) {
                                ioe.printStackTrace();
                                metadataTask = null;
                                pendingTrack = null;
                                if (handler != null) {
                                    handler.post(new Radio231495ShowInfoTask(this, audioItem));
                                }
                            }
                        } else {
                            StreamInfoTask fileTask = new StreamInfoTask(onComplete);
                            metadataTask = fileTask;
                            fileTask.execute(new String[]{audioItem.uri});
                        }
                    }
                } else {
                    // No pending track, e.g. after recreation without a fetch, so the progress
                    // dialog is simply removed.
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(3); // ProgressDialog
                            }
                        });
                    }
                }
                break;
            }
        }
    }

    /**
     * Play hands the service this playlist and its current index (0 without a playlist). Pause and
     * stop just send the action. Previous and next go through the service only when it plays this
     * playlist; otherwise they move the local index and redraw, or toast when there is no
     * playlist.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;

                    Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    playIntent.putExtra("net.mivorio.dev260045.app790948.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0);
                    playIntent.putExtra("net.mivorio.dev260045.app790948.extra.PLAYER_TYPE", 3);
                    startService(playIntent);

                    String event = getAnalyticsEvent();
                    String value = getActivityTitleForAnalytics();

                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(pauseIntent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
            } else if (id == R.id.prev) {
                if (isPlayingPlaylist()) {
                    Intent prevIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(prevIntent);
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlayingPlaylist()) {
                    Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(nextIntent);
                } else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceMode.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // Toggles between SEQUENTIAL and SHUFFLE based on the mode getPlaylistMode
                // reports, and announces the new state.
                if (getPlaylistMode() == ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(ShuffleMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(ShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Cycles from the playlist's current mode; OFF is assumed when no mode is known.
                RepeatMode currentMode = (playlist != null && playlist.repeatMode != null)
                        ? playlist.repeatMode : RepeatMode.OFF;
                // Cycle order is OFF to ONE_TRACK to ALL_TRACKS and back to OFF, each step
                // announced with a toast.
                switch (currentMode) {
                    case OFF: {
                        setRepeatMode(RepeatMode.ONE_TRACK,
                                getString(R.string.repeating_current_song));
                        break;
                    }
                    case ALL_TRACKS: {
                        setRepeatMode(RepeatMode.OFF,
                                getString(R.string.repeat_is_off));
                        break;
                    }
                    case ONE_TRACK: {
                        setRepeatMode(RepeatMode.ALL_TRACKS,
                                getString(R.string.repeating_all_songs));
                        break;
                    }
                }
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Scroll and playback state are stored on every pause so refreshList can restore them
        // later.
        savePlaybackState();
        retainingConfig = false;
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
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the activity is being kept across a configuration change; onPause clears it.
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Writes the track-info fetch, dialog contents, refresh flags and status text under the keys
     * onCreate reads; the dialog's scroll offset is taken from the live view only while the dialog
     * is showing, otherwise the key is not written.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingTrack != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrack);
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
        outState.putBoolean("StartProgressWhenActionReady", refreshInProgress);
        outState.putBoolean("NeedRefreshAction", refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();

        // The player type preference is reread on every start.
        playerType = PodcastPreferences.getPlayerType(this);

        // Bind to the audio service
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            // Binding with the START action and player type 3; onServiceConnected finishes the
            // setup.
            Intent startIntent = new Intent("net.mivorio.dev260045.app790948.audio.action.START", null, this, AudioService.class);
            startIntent.putExtra("net.mivorio.dev260045.app790948.extra.PLAYER_TYPE", 3);
            bindService(startIntent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        // Register receiver for audio service broadcasts
        if (audioServiceReceiver == null) {
            // The audio receiver listens for state, now-playing text, position, track and error
            // broadcasts with the default category.
            IntentFilter filter2 = new IntentFilter("net.mivorio.dev260045.app790948.broadcast.STATE_CHANGED");
            filter2.addAction("net.mivorio.dev260045.app790948.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter2.addAction("net.mivorio.dev260045.app790948.broadcast.POSITION_CHANGED");
            filter2.addAction("net.mivorio.dev260045.app790948.broadcast.TRACK_CHANGED");
            filter2.addAction("net.mivorio.dev260045.app790948.broadcast.ERROR");
            filter2.addCategory(Intent.CATEGORY_DEFAULT);
            AudioServiceReceiver receiver2 = new AudioServiceReceiver();
            audioServiceReceiver = receiver2;
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(receiver2, filter2);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter3 = new IntentFilter("net.mivorio.dev260045.app790948.SetRingtoneService.RINGTONE_SET");
            filter3.addAction("net.mivorio.dev260045.app790948.SetRingtoneService.ERROR");
            filter3.addCategory(Intent.CATEGORY_DEFAULT);
            SetRingtoneReceiver receiver3 = new SetRingtoneReceiver();
            ringtoneReceiver = receiver3;
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(receiver3, filter3);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("net.mivorio.dev260045.app790948.Radio231495.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("net.mivorio.dev260045.app790948.Radio231495.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("net.mivorio.dev260045.app790948.Radio231495.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("net.mivorio.dev260045.app790948.Radio231495.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("net.mivorio.dev260045.app790948.Radio231495.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            PlaylistManagerReceiver receiver = new PlaylistManagerReceiver();
            playlistReceiver = receiver;
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(receiver, filter);
            }
        }

        // Syncs buttons and time with the service's current state, when one is already bound, as
        // the screen becomes visible.
        refreshPlaybackUi();
    }

    /**
     * For expandable playlists, the manager's stored status decides what to fetch again: EXPANDED
     * re-expands from resources, SAVED reloads the JSON with a one-day age; other statuses do
     * nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdHelper.refresh();
            PlaylistStatus status = Radio231495_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Saving is skipped while the manager is still saving or expanding.
        if (playlistExpandable && !Radio231495_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // Unbinding here and rebinding in onStart ties the service connection to the visible
        // lifetime of the screen.
        if (serviceBound) {
            unbindService(playerConnection);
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
        if (currentTimeView != null) {
            currentTimeView.removeCallbacks(progressUpdater);
        }
        // The blinker stops and the time text is forced visible so it is not left hidden.
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
        // Cached views are dropped so they are looked up again on the next start.
        trackTitleView = null;
        seekBar = null;
        stopRefreshProgress();
    }

    /**
     * -1 as background keeps the current bar colour; the foreground colour, including -1 for the
     * theme colour, is always applied to the controls.
     */
    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int foregroundColor) {
        if (backgroundColor != -1) {
            toolbarColor = backgroundColor;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
        }
        applyControlColors(foregroundColor);
    }

    // Hands a newly loaded playlist to the service, keeping the service's current track if it plays the same list
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist current = audioService.getPlaylist();
            if (current != null) {
                Playlist.ensureInitialized();
                // When the service's playlist does not match this screen's, it is only updated if
                // it is the same playlist as the new one, and then the current track is carried
                // over; any other playlist is left playing untouched.
                if (!current.matches(playlist)) {
                    if (!current.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    int currentTrack = current.getCurrentIndex();
                    // A stored index that no longer points at the playing item is recomputed by
                    // looking the item up in the new list, first as an item, then by URI; e.g. a
                    // track moved from index 3 to 5 ends up with current index 5. No match leaves
                    // the index unchanged.
                    if (currentTrack == -1
                            || !AudioItem.areSame(current.getItem(currentTrack),
                            audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            currentTrack = newPlaylist.indexOf(item);
                            if (currentTrack == -1) {
                                currentTrack = newPlaylist.indexOfUri(item.uri);
                            }
                        } else {
                            currentTrack = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(currentTrack)) {
                        newPlaylist.setCurrentIndex(currentTrack);
                    }
                }
                // The new list inherits the service's playback state whenever the service already
                // had a playlist.
                newPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Background pass that reconciles each playlist item's cache entry with the files on disk and
     * with what the service is playing; it returns a Boolean telling onPostExecute whether the
     * list must be redrawn. Cancelling stops work on later items.
     */
    final class CacheSyncTask extends AsyncTask {
        Radio231495 radio;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean rebuildList = false;
            // Nothing happens without a playlist or a bound cache service; the result is then
            // false.
            if (radio.playlist != null && radio.cacheService != null) {
                boolean filesAllowed = NetworkUtils.isStorageAvailable();
                boolean downloadsAllowed = NetworkUtils.isDownloadAllowed();
                if (radio.audioService != null) {
                    boolean playingPlaylist = radio.playlist.isSamePlaylist(radio.audioService.getPlaylist());
                    // Current item when this playlist is playing
                    AudioItem dummyItem = playingPlaylist ? radio.audioService.getCurrentItem() : AudioItem.empty();
                    // Sync cache states with file presence
                    int size = radio.playlist.size();
                    for (int i = 0; i < size; i++) {
                        if (!isCancelled()) {
                            AudioItem item = radio.playlist.getItem(i);
                            if (item != null) {
                                String filename = item.uri;
                                // Only meaningful while this playlist is playing; otherwise the
                                // item is compared with an empty one.
                                boolean playingCachedItem = item.isSameAs(dummyItem);
                                if (radio.cacheService.hasItem(filename)) {
                                    boolean fileExists = false;
                                    CacheItem cacheItem = radio.cacheService.getItem(filename);
                                    // A saved entry whose file is gone, or when storage is
                                    // unavailable, is marked unsaved.
                                    if (cacheItem.saved) {
                                        if (filesAllowed) {
                                            if (radio.cacheService != null) {
                                                String cacheFilename = cacheItem.fileName;
                                                if (cacheFilename != null && cacheFilename.length() > 0) {
                                                    File cacheFile = new
                                                            File(radio.cacheService.getFilePath(filename));
                                                    if (cacheFile.exists()) {
                                                        fileExists = true;
                                                    }
                                                }
                                            }
                                        }
                                        if (!fileExists) {
                                            radio.cacheService.setItemSaved(filename, false);
                                            rebuildList = true;
                                        }
                                    } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                        if (filesAllowed) {
                                            if (radio.cacheService != null) {
                                                String cacheFilename = cacheItem.fileName;
                                                if (cacheFilename != null && cacheFilename.length() > 0) {
                                                    File cacheFile = new
                                                            File(radio.cacheService.getFilePath(filename));
                                                    if (cacheFile.exists()) {
                                                        fileExists = true;
                                                    }
                                                }
                                            }
                                        }
                                        if (fileExists) {
                                            radio.cacheService.setItemSaved(filename, true);
                                        } else {
                                            radio.cacheService.setItemStatus(filename, CacheItem.CacheState.NONE);
                                        }
                                        rebuildList = true;
                                    }
                                    CacheItem.CacheState state = cacheItem.state;
                                    // Queued entries start downloading only when downloads are
                                    // allowed and the item is downloadable and not a live stream.
                                    if (downloadsAllowed && state == CacheItem.CacheState.QUEUED) {
                                        if (item.isDownloadable()) {
                                            if (!item.type.isLiveStream()) {
                                                radio.cacheService.download(filename);
                                            }
                                        }
                                    } else if (state == CacheItem.CacheState.PLAYING
                                            || state == CacheItem.CacheState.STREAMING) {
                                        // do not cancel locally cached track
                                        if (!playingPlaylist || !playingCachedItem) {
                                            radio.cacheService.setItemStatus(filename,
                                                    CacheItem.CacheState.STOPPED);
                                            rebuildList = true;
                                        }
                                    }
                                }
                                // The current item gets STREAMING or PLAYING while the service
                                // plays and PAUSED while it is paused, whether or not it had a
                                // cache entry.
                                if (playingPlaylist && playingCachedItem) {
                                    if (radio.audioService.isPlaying()) {
                                        if (radio.audioService.isStreaming()) {
                                            radio.cacheService.setItemStatus(filename,
                                                    CacheItem.CacheState.STREAMING);
                                        } else {
                                            radio.cacheService.setItemStatus(filename,
                                                    CacheItem.CacheState.PLAYING);
                                        }
                                        rebuildList = true;
                                    } else if (radio.audioService.isPaused()) {
                                        radio.cacheService.setItemStatus(filename,
                                                CacheItem.CacheState.PAUSED);
                                        rebuildList = true;
                                    }
                                }
                            }
                        }
                    }
                } else {
                    // Sync cache states with file presence
                    int size = radio.playlist.size();
                    for (int i = 0; i < size; i++) {
                        if (!isCancelled()) {
                            AudioItem item = radio.playlist.getItem(i);
                            if (item != null) {
                                boolean fileExists = false;
                                String filename = item.uri;
                                if (radio.cacheService.hasItem(filename)) {
                                    CacheItem cacheItem = radio.cacheService.getItem(filename);
                                    if (cacheItem.saved) {
                                        if (filesAllowed) {
                                            if (radio.cacheService != null) {
                                                String cacheFilename = cacheItem.fileName;
                                                if (cacheFilename != null && cacheFilename.length() > 0) {
                                                    File cacheFile = new
                                                            File(radio.cacheService.getFilePath(filename));
                                                    if (cacheFile.exists()) {
                                                        fileExists = true;
                                                    }
                                                }
                                            }
                                        }
                                        if (!fileExists) {
                                            radio.cacheService.setItemSaved(filename, false);
                                            rebuildList = true;
                                        }
                                    } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                        if (filesAllowed) {
                                            if (radio.cacheService != null) {
                                                String cacheFilename = cacheItem.fileName;
                                                if (cacheFilename != null && cacheFilename.length() > 0) {
                                                    File cacheFile = new
                                                            File(radio.cacheService.getFilePath(filename));
                                                    if (cacheFile.exists()) {
                                                        fileExists = true;
                                                    }
                                                }
                                            }
                                        }
                                        if (fileExists) {
                                            radio.cacheService.setItemSaved(filename, true);
                                        } else {
                                            radio.cacheService.setItemStatus(filename, CacheItem.CacheState.NONE);
                                        }
                                        rebuildList = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }

            // The Boolean carries the redraw decision to onPostExecute.
            return new Boolean(rebuildList);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean needUiUpdate = (Boolean) result;
            // A cancelled task never redraws, even when it found changes.
            if (!isCancelled() && needUiUpdate && radio.recyclerView != null) {
                RecyclerView.Adapter adapter = radio.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Receives the playback service's local broadcasts and updates title, time, seek bar, buttons,
     * blinker and list rows.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if (!isPlayingPlaylist()) {
                // Do not update if playing another playlist
                return;
            }
            if ("net.mivorio.dev260045.app790948.broadcast.STATE_CHANGED".equals(action)) {
                String newState = intent.getStringExtra("net.mivorio.dev260045.app790948.extra.STATE");
                intent.getIntExtra("net.mivorio.dev260045.app790948.extra.PLAYER_TYPE", 0);

                // The STATE extra must be the exact name of a PlaybackState constant; a missing
                // value or an unknown name makes valueOf throw.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(newState);
                switch (state) {
                    // Preparing shows the new title, the pause button and a zero position with the
                    // time text steady.
                    case Preparing: {
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayControls(true);
                        if (blinker != null && currentTimeView != null) {
                            blinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    }
                    // Stopped resets the position, shows play, stops blinking and blanks a real
                    // title; the no_track placeholder is kept.
                    case Stopped: {
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayControls(false);
                        if (blinker != null && currentTimeView != null) {
                            blinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if ((statusText != null) && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    }
                    // Playing refreshes from the service, which restarts the progress chain, and
                    // keeps the time text steady.
                    case Playing: {
                        refreshPlaybackUi();
                        updatePlayControls(true);
                        if (blinker != null && currentTimeView != null) {
                            blinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        break;
                    }
                    // Paused shows play and starts the time blink.
                    case Paused: {
                        updatePlayControls(false);
                        if (blinker != null) {
                            blinker.start();
                        }
                        break;
                    }
                }
                // Rows are redrawn after every state change so the current-track marking follows
                // the service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("net.mivorio.dev260045.app790948.broadcast.POSITION_CHANGED".equals(action)) {
                int position;
                if (seekBar != null) {
                    // The position comes from the SEEK_POSITION extra, defaulting to 0; the seek
                    // bar is only moved when it has been looked up.
                    position = intent.getIntExtra("net.mivorio.dev260045.app790948.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                } else {
                    position = intent.getIntExtra("net.mivorio.dev260045.app790948.extra.SEEK_POSITION", 0);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            } else if ("net.mivorio.dev260045.app790948.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // An empty text becomes the no_track placeholder. A non-empty text while the
                // service is stopped is replaced by "" when the current title is a real one, so a
                // stopped session does not show a title again.
                String nowPlaying = intent.getStringExtra("net.mivorio.dev260045.app790948.extra.NOW_PLAYING_TEXT");
                if (nowPlaying == null || nowPlaying.length() == 0) {
                    nowPlaying = getString(R.string.no_track);
                } else {
                    if (audioService != null) {
                        if (audioService.getState() == AudioService.PlaybackState.Stopped) {
                            if ((statusText != null) && !statusText.equals(getString(R.string.no_track))) {
                                nowPlaying = "";
                            }
                        }
                    }
                }
                setTrackTitle(nowPlaying);
            } else if ("net.mivorio.dev260045.app790948.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("net.mivorio.dev260045.app790948.broadcast.ERROR".equals(action)) {
                // Error messages take over the title line; a broadcast without a message changes
                // nothing.
                String message = intent.getStringExtra("net.mivorio.dev260045.app790948.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }

    }

    /**
     * Receives the playlist manager's results: loaded and expanded playlists replace the screen's
     * playlist, a missing saved playlist triggers an expansion, and an expansion error stops the
     * refresh progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("net.mivorio.dev260045.app790948.Radio231495.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist field is replaced, so it compares the service with
                // the previous playlist; true also when the service has no playlist.
                boolean serviceHasPlaylist = (audioService != null) && (
                        audioService.getPlaylist() == null
                                || audioService.getPlaylist().isSamePlaylist(playlist));
                // A loaded playlist always starts with repeat OFF and takes the shuffle mode of
                // the playlist being replaced.
                RepeatMode repeatPreference = RepeatMode.OFF;
                ShuffleMode shufflePreference = getPlaylistMode();
                Playlist scratch = Radio231495_PlaylistManager.getLastPlaylist();
                if (scratch != null) {
                    playlist = scratch;
                    playlist.repeatMode = repeatPreference;
                    playlist.shuffleMode = shufflePreference;
                    syncServicePlaylist(playlist);
                    refreshList();
                    // The loaded playlist is saved again straight away through the manager.
                    savePlaylist();
                    if (serviceHasPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    refreshPlaybackUi();
                    if (audioService != null) {
                        // A paused session for the newly loaded playlist resumes blinking, as on
                        // connection.
                        if (isPlayingPlaylist()) {
                            if (audioService.getState() == AudioService.PlaybackState.Paused) {
                                if (blinker != null) {
                                    blinker.start();
                                }
                            }
                        }
                    }
                }
            } else if ("net.mivorio.dev260045.app790948.Radio231495.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved playlist was available, so it is rebuilt from the resource arrays.
                expandPlaylist();
            } else if ("net.mivorio.dev260045.app790948.Radio231495.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean serviceHasPlaylist = (audioService != null) && (
                        audioService.getPlaylist() == null
                                || audioService.getPlaylist().isSamePlaylist(playlist));
                RepeatMode repeatPreference = RepeatMode.OFF;
                ShuffleMode shufflePreference = getPlaylistMode();
                Playlist scratch = Radio231495_PlaylistManager.getLastPlaylist();
                if (scratch != null) {
                    playlist = scratch;
                    playlist.repeatMode = repeatPreference;
                    playlist.shuffleMode = shufflePreference;
                    syncServicePlaylist(playlist);
                    refreshList();
                    if (serviceHasPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                // Refresh progress stops even when the manager delivered no playlist.
                stopRefreshProgress();
            } else if ("net.mivorio.dev260045.app790948.Radio231495.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Nothing to do once the playlist is saved.
            } else if ("net.mivorio.dev260045.app790948.Radio231495.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusString = intent.getStringExtra("net.mivorio.dev260045.app790948.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    // The STATUS extra must name a PlaylistStatus constant; only ERROR_EXPANDING
                    // affects the UI.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_EXPANDING: {
                            stopRefreshProgress();
                            break;
                        }
                        case ERROR_LOADING:
                        case ERROR_SAVING:
                        default: {
                            break;
                        }
                    }
                }

            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if (!"net.mivorio.dev260045.app790948.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "net.mivorio.dev260045.app790948.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

}

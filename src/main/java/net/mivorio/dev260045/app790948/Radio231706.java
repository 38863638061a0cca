/*
 * Hosts a radio playlist screen: it builds a playlist from the Radio231706 resource arrays, or
 * asks Radio231706_PlaylistManager to load or expand one, and shows it in a RecyclerView through
 * PlaylistAdapter. Playback runs in AudioService. The activity binds to it in onStart and sends it
 * play, pause, stop, previous and next intents, so the shared playlist field and the bound
 * audioService reference carry most state between callbacks. Results come back through local
 * broadcasts: AudioServiceReceiver updates the control bar, and PlaylistManagerReceiver swaps in
 * loaded or expanded playlists. The receivers are registered in onStart and removed in onStop,
 * which also saves the playlist and unbinds. Long-press menus reach track info dialogs, sound
 * setting through SetRingtoneService, sharing and AudioCacheService downloads.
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
import android.content.res.Resources;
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
 * Acts as the click listener for the control bar buttons and as the adapter's row-click and row
 * context-menu callback, so PlaylistAdapter calls back into onItemClick and
 * onCreateItemContextMenu with a track index.
 */
public class Radio231706
        extends MivorioActivity
        implements
            View.OnClickListener,
            PlaylistAdapter.ItemClickListener,
            PlaylistAdapter.ContextMenuListener {

    ///////////////////////////////////////////////////////////////////////////
    //// STATICS
    ///////////////////////////////////////////////////////////////////////////
    private static boolean firstRun = true;
    /**
     * Static, so every instance of this activity shares one checker; only isParentReachable reads
     * it.
     */
    private static MivorioActivity.ThemeChecker themeChecker = new MivorioActivity.ThemeChecker();

    ///////////////////////////////////////////////////////////////////////////
    //// MEMBERS
    ///////////////////////////////////////////////////////////////////////////
    int accentColor = -1;
    /**
     * Sound-setting request in progress: 1 ringtone, 2 notification, 3 alarm, or -1 when nothing
     * is pending. It survives the trip through the system settings screen or the permission prompt
     * and is cleared on every exit path.
     */
    private int pendingRequestCode = -1;
    /**
     * Holds the track index of the pending sound request, not a RingtoneManager type:
     * requestSetSound and requestWriteSettingsPermission store their trackIndex argument here, and
     * onRequestPermissionsResult passes it back to setRingtoneFromTrack as the index.
     */
    private int pendingRingtoneType = -1;
    private PlayerType sourceType = PlayerType.STREAM;
    /**
     * Reused by showToast so a new message replaces the text of the one on screen instead of
     * queueing another toast.
     */
    private Toast toast = null;
    private int toolbarColor;
    /**
     * Translucent white until applyToolbarTheme sets it from the toolbar theme or the palette
     * swatch.
     */
    private int toolbarTextColor = 0xdfffffff;
    private int toolbarIconColor = 0xdfffffff;
    private LocalBroadcastManager broadcastManager;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private AudioService audioService;
    /**
     * Set by the service connection and cleared in onStop and onServiceDisconnected; playTrack
     * checks it to decide whether it must bind again.
     */
    private boolean serviceBound = false;
    /**
     * Marks a bind in flight so onStart does not call bindService twice before the connection
     * arrives; it is reset only in onStop when the bind had completed.
     */
    private boolean serviceBinding = false;
    /**
     * These permissions start false, so the ringtone, notification and alarm menu entries are
     * never added and their handlers do nothing unless something sets them true; share starts
     * enabled.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    private boolean shareVisible = true;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    private TextView currentTimeView;
    private TextView trackTitleView;
    private SeekBar seekBar;
    /**
     * Created on the thread that constructs the activity, so posted runnables run on the UI thread
     * where dialogs may be shown and removed.
     */
    private final Handler handler = new Handler();
    /**
     * Last text given to setTrackTitle; onSaveInstanceState stores it so the title survives
     * recreation, and the Stopped and now-playing handlers compare it against the no_track string.
     */
    private String statusText;
    private Playlist playlist;
    private PlaylistManagerReceiver playlistReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private boolean retainedInstance;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Track index from the launch intent's AutoPlayTrack extra, -1 when none; whichever of
     * refreshPlaylistAdapter or the service connection sees it first with both a playlist and a
     * service consumes it and resets it to -1.
     */
    private int autoPlayTrack = -1;
    private View trackInfoView;
    /**
     * The trackInfo fields hold the content of the track info dialog (id 2). showTrackInfo fills
     * them, onPrepareDialog copies them into views, and onSaveInstanceState and onCreate carry
     * them across recreation.
     */
    int trackInfoScrollY;
    boolean showingTrackInfo;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * A live stream whose uri equals this value skips the metadata fetch in onPrepareDialog; it is
     * written from the saved state and read from task callbacks as well as the UI thread.
     */
    volatile String lastBadHtml;
    /**
     * Item whose info is being fetched while progress dialog 3 is up; saved as a Parcelable so a
     * recreated activity reopens with the same request.
     */
    AudioItem pendingItem;
    /**
     * Running info fetch; kept so cancelling the progress dialog or destroying the activity can
     * cancel it.
     */
    TrackInfoTask metadataTask;
    private int displayRotation = -1;
    /**
     * refreshAvailable decides whether the refresh menu item is kept; refreshInProgress records a
     * refresh progress request made before that menu item existed.
     */
    private boolean refreshAvailable;
    private boolean refreshInProgress;
    private MenuItem refreshItem;
    private boolean playlistExpandable;
    /**
     * When true at service connection time, track 0 starts playing; onCreate resets it to false.
     */
    private boolean autoPlayPending;
    /**
     * Set by cacheServiceConnection; every direct use is null-checked, and the download and delete
     * menu actions fall back to starting AudioCacheService with an intent when it is null.
     */
    private AudioCacheService audioCacheService;
    private boolean cacheBound;
    private ServiceTask cacheHelper;
    private CacheSyncTask cacheSyncTask;

    ///////////////////////////////////////////////////////////////////////////
    //// ACTIVITY LIFECYCLE
    ///////////////////////////////////////////////////////////////////////////
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Code 50 is the request code requestWriteSettingsPermission uses when it opens the system
        // write-settings screen, so this branch runs on return from that screen.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                // Both pending values must still be set, because the permission dialog listeners
                // clear them on cancel. requestSetSound may still stop to ask for storage
                // permission before the sound is set.
                if (pendingRequestCode != -1 && pendingRingtoneType != -1) {
                    requestSetSound(pendingRequestCode, pendingRingtoneType);
                }
            } else {
                // They didn't grant permission. Reset pending permission.
                pendingRequestCode = -1;
                pendingRingtoneType = -1;
            }
        }

        // Runs for every request code, so results meant for the base class still reach it.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View v) {
        if (v != null) {
            int viewId = v.getId();
            // Hands the local playlist to the service before playing, so the service plays what
            // this list shows; 3 is the player type this activity sets on every start.
            if (viewId == R.id.play && audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                Intent intent = new Intent(
                        audioService.getPlayAction(),
                        null,
                        this,
                        audioService.getClass());
                // Without a playlist the play intent asks for track 0.
                int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
                intent.putExtra("net.mivorio.dev260045.app790948.extra.TRACK_INDEX", trackIndex);
                intent.putExtra("net.mivorio.dev260045.app790948.extra.PLAYER_TYPE", 3);
                startService(intent);
                getEventName();
                getActivityTitleForAnalytics();
            } else if (viewId == R.id.pause && audioService != null) {
                startService(
                        new Intent(
                                audioService.getPauseAction(),
                                null,
                                this,
                                audioService.getClass()
                        )
                );
            } else if (viewId == R.id.stop && audioService != null) {
                startService(
                        new Intent(
                                audioService.getStopAction(),
                                null,
                                this,
                                audioService.getClass()
                        )
                );
            } else if (viewId == R.id.prev) {
                // When the service is playing this playlist, the service moves to the previous
                // track. Otherwise only the local selection moves, and the adapter redraws to show
                // the new current row without starting playback.
                if (isPlayingThisPlaylist()) {
                    startService(
                            new Intent(
                                    audioService.getPreviousAction(),
                                    null,
                                    this,
                                    audioService.getClass()
                            )
                    );
                } else {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (viewId == R.id.next) {
                // Same split as previous: the service advances while it plays this playlist;
                // otherwise the local playlist advances with MANUAL mode and the list redraws.
                if (isPlayingThisPlaylist()) {
                    startService(
                            new Intent(
                                    audioService.getNextAction(),
                                    null,
                                    this,
                                    audioService.getClass()
                            )
                    );
                } else {
                    if (playlist != null) {
                        playlist.advance(Playlist.AdvanceMode.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (viewId == R.id.indicator_shuffle) {
                // Each tap toggles between sequential and shuffle.
                if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    // setPlaylistMode writes the mode to both the local and the service playlist,
                    // persists it and shows the toast text passed here.
                    setPlaylistMode(Playlist.ShuffleMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                } else {
                    setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                }
            } else if (viewId == R.id.indicator_repeat) {
                // A missing playlist or a null repeat mode counts as OFF, so the first tap then
                // selects ONE_TRACK.
                Playlist.RepeatMode mode = playlist != null && playlist.repeatMode != null
                        ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                // Each tap advances from the playlist's current repeat mode.
                switch (mode) {
                    // For example, a playlist in ONE_TRACK moves to ALL_TRACKS here, and
                    // setRepeatMode persists REPEAT_MODE as ALL_TRACKS and shows the
                    // repeating_all_songs toast.
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF,
                                getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        // onCreateItemContextMenu adds each entry with the track index as its item id and the
        // action as its group id, so the index comes from getItemId and the action from
        // getGroupId.
        int playlistItemIndex = menuItem.getItemId();
        // An id of -1 carries no track, so the item goes straight to the base class.
        if (playlistItemIndex != -1) {
            int groupId = menuItem.getGroupId();
            switch (groupId) {
                default:
                    // Unknown groups go to the base class and return its result instead of the
                    // true below.
                    return super.onContextItemSelected(menuItem);

                // Track info: both branches store the item and show progress dialog 3;
                // onPrepareDialog then picks the fetch path by stream type.
                case 6:
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(playlistItemIndex);
                        if (item != null) {
                            if (!item.type.isLiveStream()) {
                                pendingItem = item;
                                showDialog(3);
                            }
                            else {
                                pendingItem = item;
                                showDialog(3);
                            }
                        }
                    }
                    break;

                // Ringtone, notification and alarm (groups 1 to 3) share one chain: write-settings
                // permission first, then requestSetSound checks storage permission and starts the
                // service. For example, group 2 on track 5 with settings writable calls
                // requestSetSound(2, 5), which sets TYPE_NOTIFICATION from track 5.
                case 1:
                    if (ringtoneAllowed) {
                        if (canWriteSettings()) {
                            requestSetSound(1, playlistItemIndex);
                        } else {
                            requestWriteSettingsPermission(1,
                                    playlistItemIndex);
                        }
                    }
                    break;

                case 2:
                    if (notificationAllowed) {
                        if (canWriteSettings()) {
                            requestSetSound(2, playlistItemIndex);
                        } else {
                            requestWriteSettingsPermission(2,
                                    playlistItemIndex);
                        }
                    }
                    break;

                case 3:
                    if (alarmAllowed) {
                        if (canWriteSettings()) {
                            requestSetSound(3, playlistItemIndex);
                        } else {
                            requestWriteSettingsPermission(3,
                                    playlistItemIndex);
                        }
                    }
                    break;

                // Share: the text comes from buildNowPlayingText, with the app name wrapped in the
                // listening_to string as a fallback when it is empty. A missing playlist or item
                // shows an error toast and leaves the intent null, so nothing starts.
                case 4:
                    if (shareAllowed) {
                        Intent intent = null;
                        int errorStringId;
                        if (playlist != null) {
                            AudioItem item = playlist.getItem(playlistItemIndex);
                            if (item != null) {
                                String text = buildNowPlayingText(item);
                                if (text.length() == 0) {
                                    errorStringId = R.string.listening_to;
                                    String appText = AppInfo.getAppName(this,
                                            accentColor);
                                    // accentColor is passed through to AppInfo.getAppName, and the
                                    // result fills the listening_to format string.
                                    text = getString(errorStringId, appText);
                                }
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, text);
                            } else {
                                errorStringId = R.string.error_could_not_get_selected_item;
                                Toast.makeText(this, errorStringId, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            errorStringId = R.string.error_no_playlist;
                            Toast.makeText(this, errorStringId, Toast.LENGTH_LONG).show();
                        }

                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;

                // Cancels a queued or running download for the row's uri; this needs a bound cache
                // service, and without one the item does nothing.
                case 13:
                    if (playlist != null && audioCacheService != null) {
                        AudioItem item = playlist.getItem(playlistItemIndex);
                        if (item != null) {
                            audioCacheService.cancelDownload(item.uri);
                        }
                    }
                    break;

                // Download then play: a play intent for this track index, playlist id, manager
                // action prefix and title is wrapped in a PendingIntent that the cache service
                // fires when the download finishes. Live streams and items that are not
                // downloadable are skipped.
                case 11:
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(playlistItemIndex);
                        if (item != null && item.isDownloadable()) {
                            if (!item.type.isLiveStream()) {
                                // A fresh request code per call stops PendingIntent.getService
                                // from returning an earlier matching PendingIntent that still
                                // carries old extras, since flag 0 keeps the existing extras of a
                                // match.
                                int requestCode = RequestCodes.next();
                                Playlist plist = playlist;
                                String itemTitle = item.title;
                                Intent serviceIntent = new Intent(
                                        "net.mivorio.dev260045.app790948.audio.action.PLAY",
                                        null,
                                        this,
                                        AudioService.class);
                                serviceIntent.putExtra("net.mivorio.dev260045.app790948.extra.TRACK_INDEX",
                                        playlistItemIndex);
                                serviceIntent.putExtra("net.mivorio.dev260045.app790948.extra.PLAYER_TYPE",
                                        3);
                                if (plist != null) {
                                    serviceIntent.putExtra("net.mivorio.dev260045.app790948.extra.PLAYLIST_ID", plist.id);
                                }
                                serviceIntent.putExtra("net.mivorio.dev260045.app790948.extra.PLAYLIST_MANAGER_PREFIX",
                                        Radio231706_PlaylistManager.getActionPrefix());
                                if (itemTitle != null && !itemTitle.isEmpty()) {
                                    serviceIntent.putExtra("net.mivorio.dev260045.app790948.extra.TITLE", itemTitle);
                                }
                                // A second PendingIntent that reloads Radio231706_playlist.json
                                // travels in the play intent; it gets its own fresh request code
                                // for the same reason as above.
                                Intent plIntent = Radio231706_PlaylistManager.createLoadIntent(this,
                                        "Radio231706_playlist.json");
                                PendingIntent loadPlIntent = PendingIntent.getService(this,
                                        RequestCodes.next(),
                                        plIntent,
                                        0);
                                serviceIntent.putExtra("net.mivorio.dev260045.app790948.extra.PLAYLIST_LOAD_INTENT",
                                        loadPlIntent);
                                PendingIntent playPendingIntent = PendingIntent.getService(
                                        this,
                                        requestCode,
                                        serviceIntent,
                                        0);
                                if (playPendingIntent != null) {
                                    // With the cache service bound the download is queued
                                    // directly; otherwise AudioCacheService is started with a
                                    // DOWNLOAD intent carrying the uri, AUTOPLAY true and the play
                                    // PendingIntent.
                                    if (audioCacheService != null) {
                                        audioCacheService.queueDownload(item.uri,
                                                false,
                                                true,
                                                playPendingIntent);
                                    } else {
                                        Intent intent = new Intent(
                                                "net.mivorio.dev260045.app790948.AudioCache.action.DOWNLOAD",
                                                null,
                                                getApplicationContext(),
                                                AudioCacheService.class);
                                        intent.putExtra("net.mivorio.dev260045.app790948.extra.FROM_URI", item.uri);
                                        intent.putExtra("net.mivorio.dev260045.app790948.extra.AUTOPLAY", true);
                                        intent.putExtra("net.mivorio.dev260045.app790948.extra.AUTOPLAY_INTENT",
                                                playPendingIntent);
                                        startService(intent);
                                    }
                                    getEventName();
                                    getActivityTitleForAnalytics();
                                } else {
                                    Toast.makeText(
                                            this,
                                            R.string.error_unable_to_start_audio_service,
                                            Toast.LENGTH_LONG).show();
                                }
                            }
                        }
                    }
                    break;

                // Download only: same live-stream and downloadable checks as group 11, but
                // AUTOPLAY false and no play intent.
                case 12:
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(playlistItemIndex);
                        if (item != null && item.isDownloadable()) {
                            if (!item.type.isLiveStream()) {
                                if (audioCacheService != null) {
                                    audioCacheService.download(item.uri);
                                } else {
                                    Intent intent = new Intent("net.mivorio.dev260045.app790948.AudioCache.action.DOWNLOAD",
                                            null,
                                            getApplicationContext(),
                                            AudioCacheService.class);
                                    intent.putExtra("net.mivorio.dev260045.app790948.extra.FROM_URI", item.uri);
                                    intent.putExtra("net.mivorio.dev260045.app790948.extra.AUTOPLAY", false);
                                    startService(intent);
                                }
                            }
                        }
                    }
                    break;

                // Deletes the cached copy for the row's uri, directly or through a DELETE intent;
                // unlike the download actions it has no live-stream check.
                case 19:
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(playlistItemIndex);
                        if (item != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteItem(item.uri);
                            } else {
                                Intent intent = new Intent("net.mivorio.dev260045.app790948.AudioCache.action.DELETE",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class);
                                intent.putExtra("net.mivorio.dev260045.app790948.extra.FROM_URI", item.uri);
                                startService(intent);
                            }
                        }
                    }
                    break;

                // Pause and stop (groups 16 and 17) act only when the row is the service's current
                // track in the same playlist. Autoplay is turned off first, so the service does
                // not start the next track on its own.
                case 16:
                    if (audioService != null && playlist != null) {
                        boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                        if (samePlaylist && playlist.isCurrentIndex(playlistItemIndex)) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            Intent pauseIntent = new Intent(
                                    audioService.getPauseAction(),
                                    null,
                                    this,
                                    audioService.getClass());
                            startService(pauseIntent);
                        }
                    }
                    break;

                case 17:
                    if (audioService != null && playlist != null) {
                        boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                        if (samePlaylist && playlist.isCurrentIndex(playlistItemIndex)) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            Intent stopIntent = new Intent(
                                    audioService.getStopAction(),
                                    null,
                                    this,
                                    audioService.getClass());
                            startService(stopIntent);
                        }
                    }
                    break;

                // Restart from the beginning. For the service's current track it resets the player
                // position and the cached progress; for any other row it resets only the cached
                // progress, which needs the cache service. updated tracks whether anything changed
                // and so whether the list must redraw.
                case 18:
                    if (audioService != null && playlist != null) {
                        boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                        boolean updated = false;
                        if (samePlaylist && playlist.isCurrentIndex(playlistItemIndex)) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            audioService.resetPosition();
                            if (audioCacheService != null) {
                                String url = playlist.getUri(playlistItemIndex);
                                audioCacheService.updateProgress(url,
                                        0);
                            }
                            updated = true;
                        } else {
                            if (audioCacheService != null) {
                                String url = playlist.getUri(playlistItemIndex);
                                audioCacheService.updateProgress(url,
                                        0);
                                updated = true;
                            }
                        }
                        if (updated) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;

                // Groups 14 and 15 both play the row's track, the same as tapping it.
                case 14:
                case 15:
                    playTrack(playlistItemIndex);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
            }
            // Each handled group consumes the event, including those whose guards skipped all
            // work.
            return true;
        }

        return super.onContextItemSelected(menuItem);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio231706_activity_title);

        // The stub is replaced by radio_controls; an inflated id of -1 (View.NO_ID) leaves the
        // inflated root's own id unchanged.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if( stub != null ) {
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(-1);
            View v = stub.inflate();
            if( v == null ) stub.setVisibility(View.GONE);
        }

        // Each button's click goes to onClick, which dispatches on the view id.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if(playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if(pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        if (stopButton == null) {
            stopButton = (ImageButton) findViewById(R.id.stop);
        }
        if(stopButton != null) {
            stopButton.setOnClickListener(this);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Fixed size lets RecyclerView skip re-measuring itself when adapter contents change,
        // which happens on every notifyDataSetChanged below.
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // -1 marks the field as unset; the value is later passed to AppInfo.getAppName when share
        // text falls back to the app name.
        if (accentColor == -1) {
            accentColor = AppInfo.getAppNameResId(this);
        }

        // True when a track info fetch was pending at save time; it shortens the playlist load
        // below to a max age of 0.
        boolean needRestorePlaylist = false;

        // The keys read here must match those written in onSaveInstanceState, including the
        // LastBad7Html spelling.
        if (savedInstanceState != null) {
            Bundle bundle = savedInstanceState;
            showingTrackInfo = bundle.getBoolean("ShowingTrackInfo");
            lastBadHtml = bundle.getString("LastBad7Html");
            pendingItem = (AudioItem) bundle.getParcelable("GettingTrackInfo");
            needRestorePlaylist = pendingItem != null;
            trackInfoTitle = bundle.getString("TrackInfoTitle");
            trackInfoAlbum = bundle.getString("TrackInfoAlbum");
            trackInfoArtist = bundle.getString("TrackInfoArtist");
            trackInfoYear = bundle.getString("TrackInfoYear");
            trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
            trackInfoDescription = bundle.getString("TrackInfoDescription");
            trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
            statusText = bundle.getString("StatusText");
            // Puts the saved control bar title back at once instead of waiting for the service to
            // report it.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            refreshInProgress = bundle.getBoolean("StartProgressWhenActionReady");
            refreshAvailable = bundle.getBoolean("NeedRefreshAction");
            playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        // Launch extras are read only on a fresh start, so a recreated activity does not autoplay
        // the launch track again.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayPending = false;

        // When the manager is not already busy, an expandable playlist is loaded from the saved
        // file; otherwise the playlist is built here from the resource arrays without any service.
        if (!Radio231706_PlaylistManager.isLoadingOrExpanding(this)) {
            boolean hasResourceTracks = Playlist.isExpandable(
                    this,
                    R.array.Radio231706_track_types,
                    R.array.Radio231706_track_files);
            playlistExpandable = hasResourceTracks;
            if (hasResourceTracks) {
                refreshAvailable = true;
                // 24 * 60 * 60 * 1000 = 86,400,000 ms, one day, the same value onRestart passes as
                // a literal.
                long ttl = 24 * 60L * 60L * 1000L;
                if (showingTrackInfo || needRestorePlaylist) {
                    ttl = 0;
                }
                loadPlaylist(ttl);
            }
            else {
                // Builds the whole playlist now from the file, title, description and type arrays,
                // with automatic source, the current shuffle mode and repeat OFF. Its id is the
                // class name, as in startPlaylistExpansion, so both builds carry the same id.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Radio231706/radio_playlist_790948_260045_231706";
                expander = expander.addTracks(
                        this,
                        R.array.Radio231706_track_files,
                        R.array.Radio231706_track_titles,
                        R.array.Radio231706_track_descriptions,
                        R.array.Radio231706_track_types);
                expander.source = Playlist.PlaylistSource.AUTOMATIC;
                expander.shuffleMode = getPlaylistMode();
                expander.repeatMode = Playlist.RepeatMode.OFF;
                expander.id = getClass().getName();
                this.playlist = expander.build();
                refreshPlaylistAdapter();
            }
        }
        else {
            // The manager is already loading or expanding, so its result will arrive through
            // PlaylistManagerReceiver. A fresh start still recomputes the menu flags that a
            // recreation takes from the bundle.
            if (savedInstanceState == null) {
                boolean hasResourceTracks = Playlist.isExpandable(
                        this,
                        R.array.Radio231706_track_types,
                        R.array.Radio231706_track_files);
                playlistExpandable = hasResourceTracks;
                refreshAvailable = hasResourceTracks;
            }
            // An expansion in progress shows refresh progress now, or queues it in
            // refreshInProgress until the menu exists.
            if (Radio231706_PlaylistManager.isExpanding(this)) {
                updateRefreshItem();
            }
        }

        // Hardware volume keys then adjust the music stream even when nothing is playing.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 asks applyToolbarTheme to take the text color from the toolbar theme.
        applyToolbarTheme(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            default:
                dialog = super.onCreateDialog(id);
                break;

            case 2:
                LayoutInflater inflater = LayoutInflater.from(this);
                // Inflated once and kept in trackInfoView so onPrepareDialog can fill the same
                // views each time the dialog is shown.
                trackInfoView = inflater.inflate(
                        R.layout.audio_track_info,
                        null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int which) {
                                // Clearing the flag on OK and on cancel stops a recreated activity
                                // from reopening the dialog.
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
                break;

            case 3:
                // Indeterminate progress shown while onPrepareDialog's fetch runs; showTrackInfo
                // removes it when the result arrives.
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        // Cancelling stops the fetch and forgets the item; removeDialog drops the
                        // managed dialog so the next request creates a new one.
                        if (metadataTask != null) {
                            metadataTask.cancel(true);
                            metadataTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });
                dialog = progressDialog;
                break;
        }

        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        // When shown, share is pinned to the action bar with its icon; when hidden, the item is
        // removed from the menu.
        if (shareVisible) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }
        // The refresh item is kept only when refreshing is possible, so hideRefreshItem and
        // updateRefreshItem find it; a refresh requested before the menu existed is shown now.
        if (refreshAvailable) {
            this.refreshItem = menu.findItem(R.id.refresh);
            if (refreshInProgress) {
                updateRefreshItem();
            }
        }
        else {
            this.refreshItem = null;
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
    protected void onDestroy() {
        // cancel(true) interrupts the worker, and an AsyncTask cancelled this way skips
        // onPostExecute.
        if (metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }

        pendingItem = null;
        // Dropped here and not in onStop, so a stopped activity keeps its service reference until
        // the new connection replaces it.
        audioService = null;

        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Starts true; branches that leave it false pass the item to the base class at the end.
        boolean handled = true;

        switch (item.getItemId()) {
            default:
                handled = false;
                break;

            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;

            // Saves the scroll position and playback state first, then asks the manager to rebuild
            // the playlist from the resource arrays.
            case R.id.refresh:
                savePlaylistState();
                startPlaylistExpansion();
                getEventName();
                getActivityTitleForAnalytics();
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                } else {
                    handled = false;
                }
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                } else {
                    handled = false;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                } else {
                    handled = false;
                }
                break;

            case R.id.share:
                String text = "";
                // The service's now-playing text is preferred unless it equals the no_track
                // string, followed by the current item's uri when that uri is shareable. For
                // example, now-playing text "Song A" with a shareable uri gives the listening_to
                // text for "Song A", a space, then the uri.
                if (audioService != null && audioService.hasCurrentTrack()) {
                    String trackTitle = audioService.getNowPlayingText();
                    if (trackTitle != null && trackTitle.length() > 0) {
                        int resId = R.string.no_track;
                        if (!trackTitle.equals(getString(resId))) {
                            text = getString(R.string.listening_to, trackTitle);
                        }
                    }

                    AudioItem item0 = audioService.getCurrentItem();
                    if (item0 != null) {
                        if (item0.hasShareableUri()) {
                            if (text.length() > 0) {
                                text += " ";
                            }
                            text += item0.uri;
                        }
                    }
                }
                else if (playlist != null) {
                    int index = playlist.getCurrentIndex();
                    if( index != -1 ) {
                        AudioItem item0 = playlist.getCurrentItem();
                        text = buildNowPlayingText(item0);
                    }
                }

                // Empty text at this point falls back to the listening_to string filled with the
                // app name.
                if( text.length() == 0 ) {
                    int resId = R.string.listening_to;
                    text = getString(resId, AppInfo.getAppName(
                            this,
                            accentColor));
                }

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(shareIntent);
                break;

            case R.id.shuffle_mode_off:
                // Both shuffle items leave handled false after changing the mode, so the base
                // class also receives them.
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;

            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;

            case R.id.stop:
                if( audioService != null ) {
                    startService(
                            new Intent(
                                    audioService.getStopAction(),
                                    null,
                                    this,
                                    audioService.getClass()
                            )
                    );
                }
                break;
        }

        if (!handled) {
            handled = super.onOptionsItemSelected(item);
        }

        return handled;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Each pause writes the first fully visible row and the playback state to this activity's
        // preferences, which refreshPlaylistAdapter reads to restore the scroll.
        savePlaylistState();

        // Set true by onRetainCustomNonConfigurationInstance and reset at every pause.
        retainedInstance = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            // Each section (artist, album, year, stream info, description) shows its heading, rule
            // and text only when its string is non-empty, and hides all three otherwise. An empty
            // title is shown as track_has_no_title.
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleView != null) {
                    titleView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0
                            ? trackInfoTitle
                            : getString(R.string.track_has_no_title));
                }

                View artistHeadingView = trackInfoView.findViewById(R.id.artist_heading);
                View artistLineView = trackInfoView.findViewById(R.id.artist_line);
                TextView artistView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeadingView != null) {
                        artistHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (artistLineView != null) {
                        artistLineView.setVisibility(View.VISIBLE);
                    }
                    if (artistView != null) {
                        artistView.setText(trackInfoArtist);
                        artistView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (artistHeadingView != null) {
                        artistHeadingView.setVisibility(View.GONE);
                    }
                    if (artistLineView != null) {
                        artistLineView.setVisibility(View.GONE);
                    }
                    if (artistView != null) {
                        artistView.setVisibility(View.GONE);
                    }
                }

                View albumHeadingView = trackInfoView.findViewById(R.id.album_heading);
                View albumLineView = trackInfoView.findViewById(R.id.album_line);
                TextView albumView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeadingView != null) {
                        albumHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (albumLineView != null) {
                        albumLineView.setVisibility(View.VISIBLE);
                    }
                    if (albumView != null) {
                        albumView.setText(trackInfoAlbum);
                        albumView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (albumHeadingView != null) {
                        albumHeadingView.setVisibility(View.GONE);
                    }
                    if (albumLineView != null) {
                        albumLineView.setVisibility(View.GONE);
                    }
                    if (albumView != null) {
                        albumView.setVisibility(View.GONE);
                    }
                }

                View yearHeadingView = trackInfoView.findViewById(R.id.year_heading);
                View yearLineView = trackInfoView.findViewById(R.id.year_line);
                TextView yearView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeadingView != null) {
                        yearHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (yearLineView != null) {
                        yearLineView.setVisibility(View.VISIBLE);
                    }
                    if (yearView != null) {
                        yearView.setText(trackInfoYear);
                        yearView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (yearHeadingView != null) {
                        yearHeadingView.setVisibility(View.GONE);
                    }
                    if (yearLineView != null) {
                        yearLineView.setVisibility(View.GONE);
                    }
                    if (yearView != null) {
                        yearView.setVisibility(View.GONE);
                    }
                }

                View shoutcastHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLineView = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeadingView != null) {
                        shoutcastHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLineView != null) {
                        shoutcastLineView.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastView != null) {
                        shoutcastView.setText(trackInfoShoutcast);
                        shoutcastView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (shoutcastHeadingView != null) {
                        shoutcastHeadingView.setVisibility(View.GONE);
                    }
                    if (shoutcastLineView != null) {
                        shoutcastLineView.setVisibility(View.GONE);
                    }
                    if (shoutcastView != null) {
                        shoutcastView.setVisibility(View.GONE);
                    }
                }

                View descriptionHeadingView = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLineView = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeadingView != null) {
                        descriptionHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLineView != null) {
                        descriptionLineView.setVisibility(View.VISIBLE);
                    }
                    if (descriptionView != null) {
                        descriptionView.setText(trackInfoDescription);
                        descriptionView.setVisibility(View.VISIBLE);
                        // The scroll is posted because scrollTo before the new text is laid out
                        // has no effect; the post runs after the pending layout pass.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                                @Override
                                                public void run() {
                                                    scrollView.scrollTo(0, trackInfoScrollY);
                                                }
                                            }
                            );
                        }
                    }
                }
                else {
                    if (descriptionHeadingView != null) {
                        descriptionHeadingView.setVisibility(View.GONE);
                    }
                    if (descriptionLineView != null) {
                        descriptionLineView.setVisibility(View.GONE);
                    }
                    if (descriptionView != null) {
                        descriptionView.setVisibility(View.GONE);
                    }
                }
            }
        }
        else
        if (id == 3) {
            // Chooses the fetch for dialog 3: a metadata fetch for live streams, a file-descriptor
            // read for assets, and a stream read for everything else. Each path stores its task in
            // metadataTask so a cancel can stop it.
            final AudioItem item = pendingItem;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    // A live stream whose uri equals lastBadHtml gets no fetch and shows the
                    // dialog with the empty result at once.
                    if (isMetadataChanged(item.uri)) {
                        pendingItem = item;
                        MetadataFetchTask task = new MetadataFetchTask(new Radio231706MetadataResultListener(this, item));
                        metadataTask = task;
                        task.execute(new String[]{item.uri});
                        return;
                    }
                    showTrackInfo(item, TrackInfo2.empty());
                    return;
                }

                pendingItem = item;
                TrackInfoCallback callbacks = new Radio231706TrackInfoLoadedCallback(this, item);
                if (item.isAsset()) {
                    AssetInfoTask task = new AssetInfoTask(callbacks);
                    metadataTask = task;
                    try {
                        String url = item.uri;
                        String folder = playlist != null ? playlist.folder : null;
                        // The asset path joins the playlist folder and the uri: folder "music" and
                        // uri "a.mp3" give "music/a.mp3", while a null or empty folder gives
                        // "a.mp3".
                        String path = folder != null && !"".equals(folder) ? folder + "/" + url : url;
                        task.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        return;
                    }
                    catch (IOException e) {
                        e.printStackTrace();
                        metadataTask = null;
                        pendingItem = null;
                        if (handler != null) {
                            handler.post(new TrackInfoFallbackTask(this, item));
                        }
                        return;
                    }
                }
                StreamInfoTask task = new StreamInfoTask(callbacks);
                metadataTask = task;
                task.execute(new String[]{item.uri});
            }
            else {
                // Nothing to fetch: the dialog is removed on a later turn of the handler rather
                // than inside its own prepare call.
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
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions,
                                           int[] grantResults) {
        // The request code is the sound type passed by requestSetSound (1 ringtone, 2
        // notification, 3 alarm). The track index comes back from pendingRingtoneType. An empty
        // grantResults, which Android gives when the request is interrupted, counts as a refusal.
        switch (requestCode) {
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromTrack(pendingRingtoneType, RingtoneManager.TYPE_ALARM);
                }
                break;

            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromTrack(pendingRingtoneType, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromTrack(pendingRingtoneType, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // Pending values are cleared for every code, including results passed on to the base
        // class.
        pendingRequestCode = -1;
        pendingRingtoneType = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // On return to a stopped activity the expandable playlist is re-synced from the manager's
        // stored status: an EXPANDED status starts a new expansion, a SAVED one reloads with a
        // one-day max age (86,400,000 ms), and any other status does nothing.
        if (playlistExpandable) {
            AdHelper.refresh();
            PlaylistStatus status = Radio231706_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                startPlaylistExpansion();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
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
        // Marks that the instance is going through a configuration change; onPause resets the
        // flag.
        retainedInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }

        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The dialog's scroll offset is captured only while it is shown; otherwise the key is
        // absent and onCreate restores the default of 0.
        if (showingTrackInfo && trackInfoView != null) {
            View scroller = trackInfoView.findViewById(R.id.scrollview);
            if (scroller != null) {
                trackInfoScrollY = scroller.getScrollY();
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
        outState.putBoolean("NeedRefreshAction", refreshAvailable);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Player type preference is reread at each start.
        sourceType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            // The START action with BIND_AUTO_CREATE creates the service if it is not running;
            // playlistServiceConnection receives the binder.
            Intent intent = new Intent("net.mivorio.dev260045.app790948.audio.action.START", null, this, AudioService.class);
            intent.putExtra("net.mivorio.dev260045.app790948.extra.PLAYER_TYPE", 3);
            bindService(intent, playlistServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is registered only when its field is null; onStop unregisters it and nulls
        // the field, so each start registers exactly once.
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

        if (ringtoneReceiver == null) {
            IntentFilter ringtoneFilter = new IntentFilter("net.mivorio.dev260045.app790948.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("net.mivorio.dev260045.app790948.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, ringtoneFilter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter playlistFilter = new IntentFilter("net.mivorio.dev260045.app790948.Radio231706.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("net.mivorio.dev260045.app790948.Radio231706.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("net.mivorio.dev260045.app790948.Radio231706.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("net.mivorio.dev260045.app790948.Radio231706.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("net.mivorio.dev260045.app790948.Radio231706.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, playlistFilter);
            }
        }

        // audioService survives onStop, so after a restart this may draw from the earlier
        // reference before the new connection arrives; with no service it does nothing.
        refreshPlaybackUi();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // The playlist is saved at each stop unless the manager is already saving or expanding,
        // which would write the file itself.
        if (playlistExpandable) {
            boolean needSave = !Radio231706_PlaylistManager.isSavingOrExpanding(this);
            if (needSave) {
                savePlaylist();
            }
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // The blinker is started again by the service connection on the next start.
        stopBlinking();
        if (currentTimeView != null) {
            currentTimeView.removeCallbacks(progressRunnable);
        }

        // Unbind only after a completed bind; both flags reset so onStart binds afresh.
        if( serviceBound ) {
            unbindService(playlistServiceConnection);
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

        // Dropping these view references makes the next update look them up again, and it lets
        // refreshPlaybackUi set the title after a restart.
        trackTitleView = null;
        seekBar = null;

        // Any refresh progress spinner is closed, since the expansion result cannot reach the
        // unregistered receiver.
        hideRefreshItem();
    }

    @Override
    protected void onToolbarSwatchReady(int swatchRgb, int swatchTitleTextColor) {
        // -1 means the swatch carried no color; the text color is still applied.
        if (swatchRgb != -1) {
            toolbarColor = swatchRgb;

            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarTheme(swatchTitleTextColor);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio231706_activity_title);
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
        Resources resources = this.getResources();
        return resources.getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Shared static checker asked for the "material" theme.
        MivorioActivity.ThemeChecker checker = themeChecker;
        boolean custom = checker.isReachable(this, "material");
        return custom;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    ///////////////////////////////////////////////////////////////////////////
    //// PlaylistAdapter.ItemClickListener
    ///////////////////////////////////////////////////////////////////////////
    @Override
    public void onItemClick(int trackIndex) {
        // Negative indexes from the adapter are ignored.
        if( trackIndex < 0 ) return;

        playTrack(trackIndex);

        getEventName();
        getActivityTitleForAnalytics();
    }

    ///////////////////////////////////////////////////////////////////////////
    //// PlaylistAdapter.ContextMenuListener
    ///////////////////////////////////////////////////////////////////////////
    @Override
    public void
    onCreateItemContextMenu(ContextMenu menu,
                        int trackIndex) {
        // Group ids here must match the cases in onContextItemSelected, and each item id is the
        // track index. The info entry needs a non-null item, while the sound and share entries are
        // added for any valid index. The ringtone entry also requires a cellular radio.
        if (playlist != null) {
            if (playlist.isValidIndex(trackIndex)) {
                AudioItem item = playlist.getItem(trackIndex);
                if( item != null ) {
                    menu.setHeaderTitle(item.title);
                    menu.add(6, trackIndex, 0, R.string.audio_context_menu_track_info);
                }
                else {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }
                if( ringtoneAllowed && hasCellularRadio()) {
                    menu.add(1, trackIndex, 0, R.string.audio_context_menu_ringtone);
                }
                if( notificationAllowed ) {
                    menu.add(2, trackIndex, 0, R.string.audio_context_menu_notification_sound);
                }
                if( alarmAllowed ) {
                    menu.add(3, trackIndex, 0, R.string.audio_context_menu_alarm_sound);
                }
                if (shareAllowed) {
                    menu.add(4, trackIndex, 0, R.string.audio_context_menu_share);
                }
            }
        }
    }

    ///////////////////////////////////////////////////////////////////////////
    //// HELPERS
    ///////////////////////////////////////////////////////////////////////////
    private static String getEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    private static boolean isPodcast() {
        return false;
    }

    private static boolean hasElapsedTime() {
        return true;
    }

    private static boolean hasNowPlayingText() {
        return true;
    }

    private static boolean isCacheEnabled() {
        return false;
    }

    private boolean isPlayingThisPlaylist() {
        // True only when the service and local playlists both exist and isSamePlaylist matches
        // them; every service-driven UI update is gated on this.
        return audioService != null && playlist != null &&
                playlist.isSamePlaylist(audioService.getPlaylist());
    }

    private void refreshPlaybackUi() {
        if (audioService != null && isPlayingThisPlaylist()) {
            if (audioService.hasCurrentTrack()) {
                // The title is written only when the cached view reference is null, which happens
                // at first use and after playTrack or onStop drop it.
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int pos = audioService.getPosition();
                // A position of -1 from the service shows as 0:00.
                setElapsedText(pos != -1 ? TimeFormatter.format(pos) : "0:00");
                if (audioService.isPlaying() && currentTimeView != null) {
                    // Removing first keeps at most one ticker posted before the next one-second
                    // update is scheduled.
                    currentTimeView.removeCallbacks(progressRunnable);
                    currentTimeView.postDelayed(progressRunnable, 1000L);
                }
            } else {
                setElapsedText("0:00");
            }
            // Runs whether or not there is a current track, so the buttons match the service
            // state.
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * Formats a track for sharing. For example, title "Song" with album "Live" and year "1999"
     * gives "Song (Live, 1999)", and title "Song" with only artist "X" gives "Song (X)". A
     * shareable uri is appended after a space. With no title the uri alone is used, and a null
     * item gives an empty string. The result always goes through the listening_to format string.
     */
    private String
    buildNowPlayingText(AudioItem item) {
        String text = "";
        if( item != null ) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean haveAlbum = album != null && album.length() > 0;
                boolean haveArtist = artist != null && artist.length() > 0;
                boolean haveYear = year != null && year.length() > 0;
                if (haveAlbum || haveArtist || haveYear) {
                    String parenText = " (";
                    if (haveAlbum) {
                        parenText += album;
                        if (haveArtist) {
                            parenText += ", " + artist;
                        }
                        if (haveYear) {
                            parenText += ", " + year;
                        }
                    } else if (haveArtist) {
                        parenText += artist;
                        if (haveYear) {
                            parenText += ", " + year;
                        }
                    } else if (haveYear) {
                        parenText += year;
                    }
                    parenText += ")";
                    title += parenText;
                }
                if (item.hasShareableUri()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += item.uri;
                }
                text = title;
            } else {
                String url = item.uri;
                if (url != null && url.length() > 0) {
                    text = item.uri;
                }
            }
        }
        text = getString(R.string.listening_to, text);
        return text;
    }

    private void
    hideRefreshItem() {
        if (refreshItem != null) {
            // Collapsing the action view ends the refresh progress display.
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        refreshInProgress = false;
    }

    private void
    updateRefreshItem() {
        // Expanding the refresh action view shows progress. Before onCreateOptionsMenu has stored
        // the item, the request is kept in refreshInProgress and replayed there.
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            refreshInProgress = false;
        } else {
            // Show the progress once the menu item exists.
            refreshInProgress = true;
        }
    }

    private void
    loadPlaylist(long ttlMs) {
        // The manager reads Radio231706_playlist.json and accepts it only within the given max age
        // in milliseconds; the outcome arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED
        // broadcast.
        Intent i = new Intent(
                "net.mivorio.dev260045.app790948.Radio231706.PlaylistManager.action.LOAD",
                null,
                this,
                Radio231706_PlaylistManager.class);
        i.putExtra("net.mivorio.dev260045.app790948.PlaylistManager.extra.FILENAME", "Radio231706_playlist.json");
        i.putExtra("net.mivorio.dev260045.app790948.PlaylistManager.extra.MAX_AGE_MILLISECS", ttlMs);
        startService(i);
    }

    private void
    startPlaylistExpansion() {
        Intent intent = new Intent(
                "net.mivorio.dev260045.app790948.Radio231706.PlaylistManager.action.EXPAND",
                null,
                getApplicationContext(),
                Radio231706_PlaylistManager.class);
        // The manager gets a trackless playlist carrying the same path, id, source and modes as
        // the one onCreate builds, plus the resource array ids to fill it from; it saves after
        // expanding and reports PLAYLIST_EXPANDED.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Radio231706/radio_playlist_790948_260045_231706";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getPlaylistMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.id = getClass().getName();
        Radio231706_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("net.mivorio.dev260045.app790948.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio231706_track_files);
        intent.putExtra("net.mivorio.dev260045.app790948.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio231706_track_titles);
        intent.putExtra("net.mivorio.dev260045.app790948.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio231706_track_descriptions);
        intent.putExtra("net.mivorio.dev260045.app790948.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio231706_track_types);
        intent.putExtra("net.mivorio.dev260045.app790948.PlaylistManager.extra.FILENAME", "Radio231706_playlist.json");
        intent.putExtra("net.mivorio.dev260045.app790948.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        updateRefreshItem();
    }

    private void
    savePlaylist() {
        Intent intent = new Intent(
                "net.mivorio.dev260045.app790948.Radio231706.PlaylistManager.action.SAVE",
                null,
                this,
                Radio231706_PlaylistManager.class);
        intent.putExtra("net.mivorio.dev260045.app790948.PlaylistManager.extra.FILENAME", "Radio231706_playlist.json");
        // The playlist is handed over through the manager's static current playlist; only the
        // filename travels in the intent.
        Radio231706_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private void
    savePlaylistState() {
        if (layoutManager != null) {
            int position = layoutManager.findFirstCompletelyVisibleItemPosition();
            // -1 when no row is fully visible, as with an empty list, and it is stored as 0.
            if (position == -1) {
                position = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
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

    private void
    refreshPlaylistAdapter() {
        if (recyclerView == null) {
            return;
        }
        // The adapter is created once; later calls swap its playlist so its listener wiring is
        // kept.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_radio231706));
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
        if (playlist != null && audioService != null) {
            // A launch request plays its track when the service is stopped, or paused on a
            // different playlist; with && binding tighter than ||, a service paused on this same
            // playlist keeps its paused track. The request is cleared either way.
            if (autoPlayTrack >= 0) {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                // Without a pending autoplay nothing more happens, and autoPlayPending stays as it
                // was.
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

    private void
    playTrack(int trackIndex) {
        if (playlist != null) {
            // The current index moves even when playback cannot start, so the list still
            // highlights the tapped row.
            playlist.setCurrentIndex(trackIndex);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        // Playback starts only when the adapter has an item at the index and a service reference
        // exists; the service gets this playlist and autoplay is turned off first.
        if ((adapter != null ? adapter.getItem(trackIndex) : null) != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("net.mivorio.dev260045.app790948.extra.TRACK_INDEX", trackIndex);
            startService(intent);
            // Dropping the title view reference makes refreshPlaybackUi write the new title.
            trackTitleView = null;
            // After onStop the service reference can remain while unbound; binding again with the
            // play intent lets the connection callback refresh the UI.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, playlistServiceConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            refreshPlaybackUi();
        }
    }

    private void
    setTrackTitle(String text) {
        // Kept even when the view is missing, so the text can be saved and compared later.
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    private void
    mergeServicePlaylist(Playlist newPlaylist) {
        // Hands a newly loaded playlist to the service. When the service holds a playlist that
        // does not match the local one but has the new playlist's identity, the new playlist's
        // current index is re-derived from the track the service is actually on. Its playback
        // state is then copied from the service before the hand-over.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.ensureInitialized();
                if (!servicePlaylist.matches(playlist)) {
                    // A service playlist with a different identity is left alone and the new
                    // playlist is not handed over.
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    int currentIndex = servicePlaylist.getCurrentIndex();
                    // The service's own index is trusted only when it points at the service's
                    // current item; otherwise the new playlist is searched by item, then by uri.
                    // For example, a track the service reports at index 4 that now sits at index 2
                    // becomes index 2, and a track not found gives -1 and leaves the index
                    // unchanged.
                    if (currentIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(currentIndex), audioService.getCurrentItem())) {
                        AudioItem audioItem = audioService.getCurrentItem();
                        if (audioItem != null) {
                            currentIndex = newPlaylist.indexOf(audioItem);
                            if (currentIndex == -1) {
                                currentIndex = newPlaylist.indexOfUri(audioItem.uri);
                            }
                        } else {
                            currentIndex = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(currentIndex)) {
                        newPlaylist.setCurrentIndex(currentIndex);
                    }
                }
                newPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    private void requestSetSound(int requestCode, int trackIndex) {
        this.pendingRequestCode = requestCode;
        this.pendingRingtoneType = trackIndex;
        // Without storage permission, the rationale dialog or the system prompt takes over, using
        // the sound type as the request code; onRequestPermissionsResult resumes with the stored
        // track index.
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            boolean requestIt = ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE");
            if( requestIt ) {
                String message = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int result) {
                        switch (result) {
                            default:
                                // Act as if they cancelled.
                                pendingRequestCode = -1;
                                pendingRingtoneType = -1;
                                break;

                            case DialogInterface.BUTTON_POSITIVE:
                                // The request permissions callback will handle this.
                                ActivityCompat.requestPermissions(
                                        Radio231706.this,
                                        new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
                                        pendingRequestCode);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                                // Act as if they cancelled.
                                pendingRequestCode = -1;
                                pendingRingtoneType = -1;
                                break;
                        }
                    }
                };

                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        pendingRequestCode = -1;
                        pendingRingtoneType = -1;
                    }
                };

                showPermissionDialog(message, clickListener, cancelListener);
                return;
            }
            // The request permissions callback will handle this.
            ActivityCompat.requestPermissions(this,
                    new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
                    requestCode);
            return;
        }

        // Storage permission is held: the sound type maps to its RingtoneManager type, and the
        // pending values are cleared.
        switch( requestCode ) {
            case 1:
                setRingtoneFromTrack(trackIndex, RingtoneManager.TYPE_RINGTONE);
                break;

            case 2:
                setRingtoneFromTrack(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;

            case 3:
                setRingtoneFromTrack(trackIndex, RingtoneManager.TYPE_ALARM);
                break;

            default:
                break;
        }

        pendingRequestCode = -1;
        pendingRingtoneType = -1;
    }

    private void setRingtoneFromTrack(int trackIndex, int ringtoneType) {
        // "mounted" is Environment.MEDIA_MOUNTED; when storage is not mounted, only the toast
        // naming the sound type is shown.
        if ("mounted".equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem item;
                if (playlist.isValidIndex(trackIndex)) {
                    item = playlist.getItem(trackIndex);
                } else {
                    item = null;
                }
                if (item != null) {
                    // Live streams cannot be used as sounds, and a ringtone also needs a cellular
                    // radio; each refusal shows its own toast.
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, getSoundTypeName(ringtoneType)),
                                Toast.LENGTH_LONG).show();
                        return;
                    }
                    if (!hasCellularRadio() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    // SetRingtoneService gets the item, the playlist folder and the
                    // RingtoneManager type; its result comes back as a broadcast to
                    // SetRingtoneReceiver.
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("net.mivorio.dev260045.app790948.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("net.mivorio.dev260045.app790948.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("net.mivorio.dev260045.app790948.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService(intent);
                    return;
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this,
                getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(ringtoneType)),
                Toast.LENGTH_LONG).show();
    }

    private String getSoundTypeName(int ringtoneType) {
        int resId;
        // Only the three RingtoneManager types used in this activity have names; any other value
        // throws.
        if (ringtoneType != RingtoneManager.TYPE_ALARM) {
            switch (ringtoneType) {
                case RingtoneManager.TYPE_RINGTONE:
                    resId = R.string.ringtone;
                    break;
                case RingtoneManager.TYPE_NOTIFICATION:
                    resId = R.string.notification_sound;
                    break;
                default:
                    throw new IllegalArgumentException("Invalid type: " + ringtoneType);
            }
        } else {
            resId = R.string.alarm_sound;
        }
        return getString(resId);
    }

    private void showPermissionDialog(String message,
                                      DialogInterface.OnClickListener clickListener,
                                      DialogInterface.OnCancelListener cancelListener) {
        // One listener serves both buttons and switches on which button was pressed; the cancel
        // listener covers back and outside taps.
        android.support.v7.app.AlertDialog dialog = new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create();
        dialog.show();
    }

    void showTrackInfo(final AudioItem item,
                               final TrackInfo2 result) {
        // Task state is cleared at once on the calling thread; the dialog work is posted to the
        // handler's thread.
        metadataTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    String title = "";
                    String shoutcastInfo = "";
                    // TrackInfo2.empty() is compared by identity, so only that instance counts as
                    // no metadata.
                    if (result != null && result != TrackInfo2.empty()) {
                        // With metadata, the title becomes the item title, two blank lines, then
                        // the reported song title, and the info block lists online status, current
                        // and unique listeners, peak, maximum and bitrate, one per line.
                        String shoutcastTitle = result.getSongTitle();
                        String newline = System.getProperty("line.separator");
                        if (shoutcastTitle.length() > 0) {
                            title = item.title + newline + newline + shoutcastTitle;
                        }
                        else {
                            title = item.title;
                        }
                        int onlineStatus = result.status;
                        int currentListeners = result.currentListeners;
                        int uniqueListeners = result.uniqueListeners;
                        int peakListeners = result.peakListeners;
                        int maxListeners = result.maxListeners;
                        int bitrate = result.bitrate;
                        shoutcastInfo = getString(onlineStatus != 0
                                ? R.string.metadata_status_online
                                : R.string.metadata_status_offline)
                                + newline
                                + getString(R.string.metadata_current_listeners, currentListeners, uniqueListeners)
                                + newline
                                + getString(R.string.metadata_peak_listeners, peakListeners)
                                + newline
                                + getString(R.string.metadata_max_listeners, maxListeners)
                                + newline
                                + getString(R.string.metadata_bitrate, bitrate);
                    }
                    else {
                        title = item.title;
                    }
                    trackInfoTitle = title;
                    trackInfoShoutcast = shoutcastInfo;
                    // Artist, album and year are cleared so values from an earlier track are not
                    // shown; the description comes from the playlist item.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    // showDialog(2) leads to onPrepareDialog, which copies the fields set above
                    // into the dialog views.
                    showDialog(2);
                    isMetadataChanged(item.uri);
                }
            });
        }
    }

    private void updatePlayPauseButtons(boolean playing) {
        // Pause is shown and play hidden only when the service is playing this playlist; in every
        // other case play is shown.
        boolean simpleState = playing && isPlayingThisPlaylist();
        if( playButton == null ) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if( playButton != null ) {
            if( simpleState ) {
                playButton.setVisibility(View.GONE);
            }
            else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if( pauseButton == null ) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if( pauseButton != null ) {
            if( simpleState ) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private void applyToolbarTheme(int textColor) {
        // -1 means no color was given: the toolbar theme's text color is used when the attribute
        // resolves, and otherwise the current toolbarTextColor is kept.
        if (textColor == -1) {
            int themeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                textColor = ThemeUtils.getTextColor(ThemeUtils.obtainTheme(this, themeId));
                toolbarTextColor = textColor;
            }
        } else {
            toolbarTextColor = textColor;
        }
        // The icon color starts equal to the text color and is replaced by the theme's tint when
        // the theme resolves; the buttons below are tinted with the text color.
        toolbarIconColor = toolbarTextColor;
        int themeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            toolbarIconColor = ThemeUtils.getTintColor(ThemeUtils.obtainTheme(this, themeId), toolbarTextColor);
        }
        ImageView playView = (ImageView) findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseView = (ImageView) findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(toolbarTextColor);
        }
        TextView timeView = (TextView) findViewById(R.id.time_current);
        if (timeView != null) {
            timeView.setTextColor(toolbarTextColor);
        }
        ImageView stopView = (ImageView) findViewById(R.id.stop);
        if (stopView != null) {
            stopView.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);
        }
    }

    private boolean canWriteSettings() {
        // Before API 23 there is no runtime grant for writing system settings, so the check
        // passes.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    private boolean hasCellularRadio() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as having a radio; PHONE_TYPE_NONE marks a device with
        // no voice radio.
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private SharedPreferences getPrefs() {
        // Named preferences file for the shuffle and repeat modes, separate from the
        // activity-private preferences that hold the list position.
        return getSharedPreferences("net.mivorio.dev260045.app790948.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Reads the shuffle mode from the local playlist, then from the service, and falls back to
     * SEQUENTIAL when neither is available.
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

    private boolean isMetadataChanged(String trackUrl) {
        boolean changed = false;
        // A null uri reports no change. Otherwise any uri different from lastBadHtml counts as
        // changed, and one equal to it does not.
        if( trackUrl != null ) {
            changed = !trackUrl.equals(lastBadHtml);
        }
        return changed;
    }

    private void showToast(String message) {
        // Null or empty messages are ignored; a single Toast is created lazily and then reused.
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

    private void requestWriteSettingsPermission(final int requestCode, final int trackIndex) {
        this.pendingRequestCode = requestCode;
        this.pendingRingtoneType = trackIndex;
        String message = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int result) {
                switch (result) {
                    default:
                        // Act as if they cancelled.
                        pendingRequestCode = -1;
                        pendingRingtoneType = -1;
                        break;

                    case DialogInterface.BUTTON_POSITIVE:
                        // onActivityResult will handle this.
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // Opens the system write-settings page for this package; the result
                        // returns with code 50 to onActivityResult.
                        Uri uri = Uri.parse("package:net.mivorio.dev260045.app790948");
                        intent.setData(uri);
                        startActivityForResult(intent, 50);
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                        // Act as if they cancelled.
                        pendingRequestCode = -1;
                        pendingRingtoneType = -1;
                        break;
                }
            }
        };

        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                pendingRequestCode = -1;
                pendingRingtoneType = -1;
            }
        };

        showPermissionDialog(message, clickListener, cancelListener);
    }

    private void setPlaylistMode(Playlist.ShuffleMode mode, String messageText) {
        // Both the local and the service playlist objects get the mode, so the change takes effect
        // whether or not the service is playing this list.
        if (playlist != null) {
            playlist.shuffleMode = mode;
        }

        Playlist theirPlaylist = null;
        if (audioService != null) {
            theirPlaylist = audioService.getPlaylist();
        }
        if (theirPlaylist != null) {
            theirPlaylist.shuffleMode = mode;
        }
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // Stored by enum name; commit writes synchronously.
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if (messageText != null && messageText.length() > 0) {
            showToast(messageText);
        }
    }

    private void setRepeatMode(Playlist.RepeatMode mode, String messageText) {
        // The service gets the mode through its setter, and the local playlist gets it through its
        // field.
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (messageText != null && messageText.length() > 0) {
            showToast(messageText);
        }
    }

    private void resetProgress() {
        // The seek bar is looked up lazily and reset to 0 together with the elapsed text.
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setElapsedText("0:00");
    }

    ///////////////////////////////////////////////////////////////////////////
    //// BROADCAST RECEIVERS
    ///////////////////////////////////////////////////////////////////////////
    public class AudioCacheServiceReceiver
            extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            isCacheEnabled();
        }
    }

    public class AudioServiceReceiver
            extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Broadcasts are ignored unless the service is playing this activity's playlist.
            if( isPlayingThisPlaylist() ) {
                if ( "net.mivorio.dev260045.app790948.broadcast.STATE_CHANGED".equals(action) ) {
                    String state = intent.getStringExtra("net.mivorio.dev260045.app790948.extra.STATE");
                    intent.getIntExtra("net.mivorio.dev260045.app790948.extra.PLAYER_TYPE", 0);
                    // PlaybackState.valueOf throws if the STATE extra is missing or names no
                    // state.
                    switch (AudioService.PlaybackState.valueOf(state)) {
                        // Preparing shows the service's now-playing title, switches to the pause
                        // button, stops blinking and zeroes the progress.
                        case Preparing:
                            if (audioService != null) {
                                setTrackTitle(audioService.getNowPlayingText());
                            }
                            updatePlayPauseButtons(true);
                            stopBlinking();
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setElapsedText("0:00");
                            break;

                        // Stopped resets progress and clears the title unless it already shows the
                        // no_track string.
                        case Stopped:
                            resetProgress();
                            updatePlayPauseButtons(false);
                            stopBlinking();
                            if (statusText != null) {
                                if (!statusText.equals(getString(R.string.no_track))) {
                                    setTrackTitle("");
                                }
                            }
                            break;

                        // Playing redraws from the service, which also restarts the one-second
                        // ticker.
                        case Playing:
                            isPodcast();
                            hasElapsedTime();
                            refreshPlaybackUi();
                            updatePlayPauseButtons(true);
                            stopBlinking();
                            break;

                        // Paused blinks the elapsed time until another state stops it.
                        case Paused:
                            updatePlayPauseButtons(false);
                            startBlinking();
                            break;

                        default:
                            break;
                    }
                    // Every state change redraws the list so row state follows the service.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if( adapter != null ) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else
                if( "net.mivorio.dev260045.app790948.broadcast.POSITION_CHANGED".equals(action) ) {
                    // The seek bar moves only when it has been looked up; the elapsed text updates
                    // either way.
                    if (seekBar != null) {
                        int pos = intent.getIntExtra("net.mivorio.dev260045.app790948.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(pos);
                        setElapsedText(TimeFormatter.format(pos));
                    }
                    else {
                        hasElapsedTime();
                        int pos = intent.getIntExtra("net.mivorio.dev260045.app790948.extra.SEEK_POSITION", 0);
                        setElapsedText(TimeFormatter.format(pos));
                    }
                }
                else
                if( "net.mivorio.dev260045.app790948.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    hasNowPlayingText();
                    String nowPlayingText = intent.getStringExtra("net.mivorio.dev260045.app790948.extra.NOW_PLAYING_TEXT");
                    // Empty text becomes no_track. While stopped, any other title (one that is not
                    // no_track) is blanked: text "Song" arriving after a stop with statusText
                    // "Song" leaves an empty title.
                    if( nowPlayingText == null || nowPlayingText.length() == 0 ) {
                        nowPlayingText = getString(R.string.no_track);
                    }
                    else {
                        if( audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped ) {
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                nowPlayingText = "";
                            }
                        }
                    }
                    setTrackTitle(nowPlayingText);
                }
                else
                if( "net.mivorio.dev260045.app790948.broadcast.TRACK_CHANGED".equals(action) ) {

                }
                else
                if( "net.mivorio.dev260045.app790948.broadcast.ERROR".equals(action) ) {
                    // Errors replace the track title; a missing message changes nothing.
                    String errorMessage = intent.getStringExtra("net.mivorio.dev260045.app790948.extra.ERROR_MESSAGE");
                    if( errorMessage != null) {
                        setTrackTitle(errorMessage);
                    }
                }
            }
        }
    }

    public class PlaylistManagerReceiver
            extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // needResume is worked out before the playlist field is replaced, so it compares the
            // service with the old local playlist.
            if ("net.mivorio.dev260045.app790948.Radio231706.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // See if anything is playing now that depends on a playlist.
                boolean needResume = audioService != null && (audioService.getPlaylist()== null || audioService.getPlaylist().isSamePlaylist(playlist));

                // Set up some params that we will reuse.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                // getPlaylistMode still reads the old local playlist here, so the new playlist
                // keeps the shuffle mode the user had; repeat is reset to OFF.
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist thePlaylist = Radio231706_PlaylistManager.getCurrentPlaylist();
                if (thePlaylist != null) {
                    playlist = thePlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    mergeServicePlaylist(playlist);
                    refreshPlaylistAdapter();
                    // The loaded playlist is saved back at once through the manager.
                    savePlaylist();

                    if (needResume) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    isPodcast();
                    hasElapsedTime();
                    refreshPlaybackUi();
                    // A service paused on this playlist restarts the blinking elapsed time.
                    if (audioService != null && isPlayingThisPlaylist()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                    isCacheEnabled();
                }
            }
            else
            if ("net.mivorio.dev260045.app790948.Radio231706.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved playlist, so it is rebuilt from the resource arrays.
                startPlaylistExpansion();
            }
            else
            if ("net.mivorio.dev260045.app790948.Radio231706.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // See if anything is playing now that depends on a playlist.
                boolean needResume = audioService!= null && (audioService.getPlaylist()== null || audioService.getPlaylist().isSamePlaylist(playlist));

                // Set up some params that we will reuse.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();

                Playlist thePlaylist = Radio231706_PlaylistManager.getCurrentPlaylist();
                if (thePlaylist != null) {
                    playlist = thePlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    mergeServicePlaylist(playlist);
                    refreshPlaylistAdapter();

                    if (needResume) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    isCacheEnabled();
                }
                // Refresh progress ends whether or not a playlist came back.
                hideRefreshItem();
            }
            else
            if ("net.mivorio.dev260045.app790948.Radio231706.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Nothing to do.
            }
            else
            if( "net.mivorio.dev260045.app790948.Radio231706.PlaylistManager.broadcast.ERROR".equals(action) ) {
                String name = intent.getStringExtra("net.mivorio.dev260045.app790948.PlaylistManager.extra.STATUS");
                if( name != null ) {
                    // PlaylistStatus.valueOf throws if the name matches no status; only an
                    // expansion error needs a UI change.
                    PlaylistStatus status = PlaylistStatus.valueOf(name);
                    switch( status ) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;

                        case ERROR_EXPANDING:
                            hideRefreshItem();
                            break;

                        default:
                            break;
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver
            extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("net.mivorio.dev260045.app790948.SetRingtoneService.RINGTONE_SET".equals(action)) {

            }
            else
            if ("net.mivorio.dev260045.app790948.SetRingtoneService.ERROR".equals(action)) {

            }
        }
    }

    ///////////////////////////////////////////////////////////////////////////
    //// CACHE SYNC
    ///////////////////////////////////////////////////////////////////////////
    final class CacheSyncTask
            extends AsyncTask
    {
        /**
         * Activity whose playlist and services are read; it must be set before execute, since
         * doInBackground dereferences it at once.
         */
        Radio231706 host;

        @Override
        protected void onCancelled() {

        }

        @Override
        protected Object
        doInBackground(Object[] params) {
            // Reconciles each playlist item's cache entry with the files on disk and with what the
            // service is playing. It reports whether anything changed so onPostExecute redraws
            // only then, and the loop checks isCancelled each step.
            boolean dataChanged = false;
            if( host.playlist != null && host.audioCacheService != null ) {
                Playlist plist = host.playlist;
                AudioCacheService cacheService = host.audioCacheService;
                // onWifi holds NetworkUtils.isStorageAvailable() and gates the file checks;
                // onNetwork holds NetworkUtils.isDownloadAllowed() and gates starting queued
                // downloads.
                boolean onWifi = NetworkUtils.isStorageAvailable();
                boolean onNetwork = NetworkUtils.isDownloadAllowed();
                if( host.audioService != null ) {
                    boolean samePlaylist = plist.isSamePlaylist(host.audioService.getPlaylist());
                    // Outside the service's playlist an empty item is compared, so
                    // isPlayingThisItem can match only on the same playlist.
                    AudioItem theirItem = samePlaylist ? host.audioService.getCurrentItem() : AudioItem.empty();
                    for( int i = 0, count = plist.size(); !isCancelled() && i < count; ++i ) {
                        AudioItem item = plist.getItem(i);
                        if( item != null ) {
                            String uri = item.uri;
                            boolean isPlayingThisItem = item.isSameAs(theirItem);
                            if( cacheService.hasItem(uri) ) {
                                CacheItem cacheItem = cacheService.getItem(uri);
                                // A saved entry stays saved only if onWifi is true and its file
                                // exists at the cache path; otherwise it is marked unsaved.
                                if( cacheItem.saved ) {
                                    boolean stillSaved = false;
                                    if( onWifi && cacheService != null ) {
                                        String filename = uri;
                                        if( filename != null && filename.length() > 0 ) {
                                            File file = new File(cacheService.getFilePath(filename));
                                            stillSaved = file.exists();
                                        }
                                        else {
                                            stillSaved = false;
                                        }
                                    }
                                    if( !stillSaved ) {
                                        cacheService.setItemSaved(uri, false);
                                        dataChanged = true;
                                    }
                                }
                                else
                                if( cacheItem.state == CacheItem.CacheState.DOWNLOADED ) {
                                    boolean isSaved = false;
                                    if( onWifi && cacheService != null ) {
                                        String filename = uri;
                                        if( filename != null && filename.length() > 0 ) {
                                            File file = new File(cacheService.getFilePath(filename));
                                            isSaved = file.exists();
                                        }
                                        else {
                                            isSaved = false;
                                        }
                                    }
                                    if( isSaved ) {
                                        cacheService.setItemSaved(uri, true);
                                    }
                                    else {
                                        cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    dataChanged = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // Queued entries start downloading when onNetwork allows it and
                                // the item is a downloadable non-live track.
                                if( onNetwork && state == CacheItem.CacheState.QUEUED ) {
                                    if( item.isDownloadable() && !item.type.isLiveStream() ) {
                                        cacheService.download(item.uri);
                                    }
                                }
                                else
                                if( (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!samePlaylist || !isPlayingThisItem) ) {
                                    cacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                    dataChanged = true;
                                }
                            }
                            // The service's current item is marked STREAMING or PLAYING while it
                            // plays, and PAUSED while paused.
                            if( samePlaylist && isPlayingThisItem ) {
                                if (host.audioService.isPlaying()) {
                                    if (host.audioService.isStreaming()) {
                                        cacheService.setItemStatus(uri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        cacheService.setItemStatus(uri, CacheItem.CacheState.PLAYING);
                                    }
                                    dataChanged = true;
                                }
                                else
                                if (host.audioService.isPaused()) {
                                    cacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
                                    dataChanged = true;
                                }
                            }
                        }
                    }
                }
                else {
                    // Without a bound audio service only the saved and downloaded file checks run.
                    for( int i = 0, count = plist.size(); !isCancelled() && i < count; ++i ) {
                        AudioItem item = plist.getItem(i);
                        if( item != null ) {
                            String uri = item.uri;
                            if( cacheService.hasItem(uri) ) {
                                CacheItem cacheItem = cacheService.getItem(uri);
                                if( cacheItem.saved ) {
                                    boolean stillSaved = false;
                                    if( onWifi && cacheService != null ) {
                                        String filename = uri;
                                        if( filename != null && filename.length() > 0 ) {
                                            File file = new File(cacheService.getFilePath(filename));
                                            stillSaved = file.exists();
                                        }
                                        else {
                                            stillSaved = false;
                                        }
                                    }
                                    if( !stillSaved ) {
                                        cacheService.setItemSaved(uri, false);
                                        dataChanged = true;
                                    }
                                }
                                else
                                if( cacheItem.state == CacheItem.CacheState.DOWNLOADED ) {
                                    boolean isSaved = false;
                                    if( onWifi && cacheService != null ) {
                                        String filename = uri;
                                        if( filename != null && filename.length() > 0 ) {
                                            File file = new File(cacheService.getFilePath(filename));
                                            isSaved = file.exists();
                                        }
                                        else {
                                            isSaved = false;
                                        }
                                    }
                                    if( isSaved ) {
                                        cacheService.setItemSaved(uri, true);
                                    }
                                    else {
                                        cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    dataChanged = true;
                                }
                            }
                        }
                    }
                }
            }
            else {
                if (host.playlist != null) {
                    AudioCacheService cacheService = host.audioCacheService;
                }
            }
            return new Boolean(dataChanged);
        }

        @Override
        protected void
        onPostExecute(Object result) {
            Boolean dataChanged = (Boolean) result;
            // A cancelled task or an unchanged cache leaves the list alone.
            if( !isCancelled() && dataChanged && host.recyclerView != null ) {
                RecyclerView.Adapter adapter = host.recyclerView.getAdapter();
                if( adapter != null ) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    ///////////////////////////////////////////////////////////////////////////
    //// SERVICE CONNECTIONS
    ///////////////////////////////////////////////////////////////////////////
    private ServiceConnection playlistServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            // The service comes from the binder's serviceRef; later steps null-check it.
            audioService = (AudioService) binder.serviceRef.get();
            serviceBound = true;

            hasElapsedTime();
            refreshPlaybackUi();
            if( audioService != null && isPlayingThisPlaylist()
                    && audioService.getState() == AudioService.PlaybackState.Paused ) {
                startBlinking();
            }

            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // A non-empty service playlist with the same identity replaces the local one, so
                // the list shows the service's live current index; otherwise the local playlist is
                // pushed to the service.
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.playerType = 3;
                        audioService.setAutoPlay(isCacheEnabled());
                        isCacheEnabled();
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(isCacheEnabled());
                }
                isCacheEnabled();

                // A launch track plays when the service is stopped, or paused on another playlist,
                // then both autoplay requests are cleared. Otherwise a pending autoplay starts
                // track 0.
                if (autoPlayTrack >= 0) {
                    if (audioService.isStopped() || audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist())) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                    return;
                }
                if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the bound flag is cleared; the service reference stays until onDestroy.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service)
        {
            ServiceBinder binder = (ServiceBinder) service;
            audioCacheService = (AudioCacheService) binder.serviceRef.get();
            cacheBound = true;
            // The cache service switches to audio_cache.dat, then merges this activity's
            // Radio231706_cache.dat, in that order.
            audioCacheService.switchFile("audio_cache.dat");
            audioCacheService.requestMerge("Radio231706_cache.dat");
            isCacheEnabled();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            cacheHelper = null;
            isCacheEnabled();
        }
    };

    ///////////////////////////////////////////////////////////////////////////
    //// Blinking current time when paused.
    ///////////////////////////////////////////////////////////////////////////
    private boolean titleBlinkOn = false;
    private Blinker blinkHelper = new Blinker(
            new Runnable() {
                @Override
                public void
                run() {
                    if (currentTimeView != null) {
                        currentTimeView.setVisibility(titleBlinkOn ? View.VISIBLE : View.INVISIBLE);
                        titleBlinkOn = !titleBlinkOn;
                    }
                }
            }
    );

    private void startBlinking() {
        if (blinkHelper != null) {
            blinkHelper.start();
        }
    }

    private void stopBlinking() {
        // Stops only when the time view is known, and leaves it visible so a pause does not end
        // with the time hidden.
        if (blinkHelper != null && currentTimeView != null) {
            blinkHelper.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    // Sets the elapsed time readout.
    private void
    setElapsedText(String text) {
        // The time view is looked up lazily, because the control bar comes from a ViewStub and
        // onStop may have run.
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if( currentTimeView != null ) {
            currentTimeView.setText(text);
        }
    }

    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            // Reposts itself every 1000 ms while the service plays: on the seek bar when present,
            // otherwise on the time view. A position of -1 shows 0:00, and the seek bar clamps the
            // -1 progress to its minimum of 0.
            int currentPosition = -1;
            if (audioService != null) {
                if (seekBar != null) {
                    currentPosition = audioService.getPosition();
                    if( currentPosition != -1 ) {
                        seekBar.setProgress(currentPosition);
                        setElapsedText(TimeFormatter.format(currentPosition));
                    }
                    else {
                        seekBar.setProgress(currentPosition);
                        setElapsedText("0:00");
                    }
                    if( audioService.isPlaying() ) {
                        seekBar.postDelayed(this, 1000);
                    }
                }
                else {
                    hasElapsedTime();
                    currentPosition = audioService.getPosition();
                    if( currentPosition != -1 ) {
                        setElapsedText(TimeFormatter.format(currentPosition));
                    }
                    else {
                        setElapsedText("0:00");
                    }
                    if( audioService.isPlaying() ) {
                        currentTimeView.postDelayed(this, 1000);
                    }
                }
            }
        }
    };
}

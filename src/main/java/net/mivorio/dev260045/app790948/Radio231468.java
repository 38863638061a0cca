/*
 * Shows a built-in radio playlist in a RecyclerView and drives a bound AudioService by sending it
 * start-service intents for play, pause, stop, previous and next. The playlist either comes
 * straight from resource arrays or is loaded or expanded by the Radio231468_PlaylistManager
 * service. That service hands the result back through its static shared playlist and a local
 * broadcast, which PlaylistManagerReceiver installs and syncs with the audio service. Playback
 * state, position and now-playing text come back as local broadcasts, and AudioServiceReceiver
 * ignores them unless the service is playing this activity's playlist. onStart binds the service
 * and registers the receivers, and onStop saves, unbinds and unregisters, so both must stay
 * paired. Context-menu actions chain through permission dialogs, the track-info dialogs and the
 * audio cache service.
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
 * Activity for playing audio files from a built-in list, with support for live streams.
 */
public class Radio231468
        extends MivorioActivity
        implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener
{
    // -------------------------------------------------------------------------------
    // NESTED TYPES
    // -------------------------------------------------------------------------------

    /**
     * Handles any broadcasts that may have been received from the AudioService
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context,
                              Intent intent)
        {
            String action = intent.getAction();
            // Bails out before any action is examined, so state, position, text and error
            // broadcasts about another activity's playlist never touch this screen. It also covers
            // the time before binding, because isPlayingThisPlaylist is false while audioService
            // is null.
            if (!isPlayingThisPlaylist()) {
                return;
            }

            // A broadcast indicating that the playback state changed.
            if ("net.mivorio.dev260045.app790948.broadcast.STATE_CHANGED".equals(action)) {
                // The state travels as the enum constant's name, and valueOf turns it back into
                // the constant. Per the Java enum contract, a missing extra makes valueOf throw
                // NullPointerException, and an unknown name makes it throw
                // IllegalArgumentException.
                String stateName = intent.getStringExtra("net.mivorio.dev260045.app790948.extra.STATE");
                intent.getIntExtra("net.mivorio.dev260045.app790948.extra.PLAYER_TYPE", 0);

                AudioService.PlaybackState playbackState
                        = AudioService.PlaybackState.valueOf(stateName);

                switch (playbackState) {
                    // A new track is starting. The title is taken from the service and the pause
                    // button is shown. The time display is forced visible because a previous pause
                    // may have left the blinker with the view INVISIBLE. The seek bar and time
                    // restart at zero.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        updatePlayButtons(true);

                        if (blinker != null && timeCurrentView != null) {
                            blinker.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setTimeText("0:00");

                        break;

                    case Stopped:
                        // onStop drops the seekBar reference, so a Stopped broadcast arriving
                        // after a restart looks the view up again before resetting it.
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setTimeText("0:00");
                        updatePlayButtons(false);

                        if (blinker != null && timeCurrentView != null) {
                            blinker.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }

                        // Clears the title only when it shows something other than the no-track
                        // text, so a "no track" message stays on screen after stopping.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }

                        break;

                    case Playing:
                        // Rereads position and title from the service and restarts the one-second
                        // progress updater chain.
                        refreshPlaybackUi();

                        updatePlayButtons(true);

                        if (blinker != null && timeCurrentView != null) {
                            blinker.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        break;

                    case Paused:
                        updatePlayButtons(false);
                        // While paused, the elapsed time blinks. The Blinker runnable toggles
                        // timeCurrentView between VISIBLE and INVISIBLE on each tick.
                        if (blinker != null) {
                            blinker.start();
                        }
                        break;

                    default:
                        break;
                }
                // Refresh the highlighted track
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

            }

            // A broadcast indicating that the playback position changed.
            else if ("net.mivorio.dev260045.app790948.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // The seek position extra defaults to 0, and the same integer feeds both the
                    // seek bar progress and TimeFormatter, so the two displays share one unit.
                    int position = intent.getIntExtra("net.mivorio.dev260045.app790948.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setTimeText(TimeFormatter.format(position));
                } else {
                    int position = intent.getIntExtra("net.mivorio.dev260045.app790948.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(position));
                }
            }

            // A broadcast indicating that the "Now Playing" text changed.
            else if ("net.mivorio.dev260045.app790948.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("net.mivorio.dev260045.app790948.extra.NOW_PLAYING_TEXT");
                // A null or empty text becomes the no_track string. A real text is blanked while
                // the service is Stopped, unless the title already shows something other than
                // no_track; this mirrors the clearing done in the Stopped branch.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else {
                    if (audioService != null
                            && audioService.getState() == AudioService.PlaybackState.Stopped) {
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            nowPlayingText = "";
                        }
                    }
                }
                setTrackTitle(nowPlayingText);
            }

            // A broadcast indicating that the track changed.
            else if ("net.mivorio.dev260045.app790948.broadcast.TRACK_CHANGED".equals(action)) {
                // Nothing to do here
            }

            // A broadcast indicating that an error happened.
            else if ("net.mivorio.dev260045.app790948.broadcast.ERROR".equals(action)) {
                // The error message is displayed in the track title view.
                String message = intent.getStringExtra("net.mivorio.dev260045.app790948.extra.ERROR_MESSAGE");
                // An error message replaces the track title. A broadcast without a message leaves
                // the title unchanged.
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    /**
     * Registered nowhere in this activity, and onReceive is empty, so it reacts to nothing.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context,
                              Intent intent) {
        }
    }

    /**
     * Handles any broadcasts regarding setting ringtones
     */
    public class SetRingtoneReceiver
            extends BroadcastReceiver {
        @Override
        public void onReceive(Context context,
                              Intent intent) {
            String action = intent.getAction();

            // Both ringtone outcomes are received but change nothing on screen; the receiver only
            // exists so these broadcasts have a registered listener while the activity is started.
            if ("net.mivorio.dev260045.app790948.SetRingtoneService.RINGTONE_SET".equals(action)) {
                // Nothing to do here
            } else if ("net.mivorio.dev260045.app790948.SetRingtoneService.ERROR".equals(action)) {
                // Nothing to do here
            }
        }
    }

    /**
     * Handles any broadcasts regarding loading/saving the playlists
     */
    public class PlaylistManagerReceiver
            extends BroadcastReceiver {
        @Override
        public void onReceive(Context context,
                              Intent intent) {
            String action = intent.getAction();

            // The playlist manager finished reading the saved playlist file and has placed the
            // result in its static shared slot.
            if ("net.mivorio.dev260045.app790948.Radio231468.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // playingThisType is computed against the old playlist, before the field is
                // replaced. It is true when the service has no playlist yet, or is holding the
                // list this activity showed until now.
                boolean playingThisType = false;
                if (audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    if (servicePlaylist == null
                            || servicePlaylist.isSamePlaylist(playlist))
                    {
                        playingThisType = true;
                    }
                }

                // Repeat mode is always reset to OFF on load. Shuffle comes from
                // resolveShuffleMode, which still sees the old playlist at this point and so
                // carries its mode over to the new one.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = resolveShuffleMode();

                // A null shared playlist means nothing is installed, and the screen keeps its
                // current list.
                Playlist aPlaylist = Radio231468_PlaylistManager.getSharedPlaylist();
                if (aPlaylist != null) {
                    playlist = aPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Copies the service's current index and playback state into the loaded list
                    // before it is shown. Otherwise the highlighted row could disagree with what
                    // the service is actually playing.
                    syncWithServicePlaylist(playlist);

                    refreshPlaylistView();
                    // Writes the loaded list back through the manager, so the freshly applied
                    // repeat and shuffle modes are stored with it.
                    savePlaylist();

                    // playingThisType can only be true inside the audioService != null branch
                    // above, so dereferencing the service here cannot hit a null.
                    if (playingThisType) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = PLAYER_TYPE;
                    }

                    refreshPlaybackUi();

                    // After a load, a paused service playing this list resumes the blinking time
                    // display, as onServiceConnected does on binding.
                    if (audioService != null && isPlayingThisPlaylist()) {
                        if (AudioService.PlaybackState.Paused
                                == audioService.getState())
                        {
                            if (blinker != null) {
                                blinker.start();
                            }
                        }
                    }
                }
            } else if ("net.mivorio.dev260045.app790948.Radio231468.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // The playlist could not be loaded, so expand a new one.
                expandPlaylist();
            } else if ("net.mivorio.dev260045.app790948.Radio231468.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same installation steps as a load. It skips savePlaylist because expandPlaylist
                // asks the manager to save after expanding. It also skips the playback UI refresh.
                boolean playingThisType = false;
                if (audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    if (servicePlaylist == null
                            || servicePlaylist.isSamePlaylist(playlist))
                    {
                        playingThisType = true;
                    }
                }

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = resolveShuffleMode();

                Playlist aPlaylist = Radio231468_PlaylistManager.getSharedPlaylist();
                if (aPlaylist != null) {
                    playlist = aPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncWithServicePlaylist(playlist);

                    refreshPlaylistView();

                    if (playingThisType) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = PLAYER_TYPE;
                    }
                }

                // Runs whether or not a shared playlist was found, so the refresh spinner stops
                // after every expansion broadcast.
                stopRefreshProgress();
            } else if ("net.mivorio.dev260045.app790948.Radio231468.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("net.mivorio.dev260045.app790948.Radio231468.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusString = intent.getStringExtra(
                        "net.mivorio.dev260045.app790948.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    // The status string is converted with valueOf, so a name outside
                    // PlaylistStatus throws. Only an expansion error needs UI work, which is
                    // stopping the refresh spinner. Load and save errors are dropped silently.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshProgress();
                            break;
                        case ERROR_LOADING:
                        case ERROR_SAVING:
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Syncs the cache states of the playlist's tracks with the audio cache service.
     * The result tells whether any track was changed, in which case the list is redrawn.
     */
    final class CacheSyncTask extends AsyncTask<Object, Integer, Object> {
        /**
         * Must be set before execute(). doInBackground dereferences it and reads the activity's
         * playlist and services from the background thread.
         */
        Radio231468 activity;

        /**
         * Walks every track of the activity's playlist and reconciles each cache entry with the
         * disk and with the audio service. The per-track work is marking saved entries unsaved
         * when their file is gone, promoting or resetting DOWNLOADED entries, starting queued
         * downloads and correcting play states. It returns Boolean.TRUE when any entry was
         * touched, and onPostExecute uses that to redraw.
         */
        @Override
        protected final Object doInBackground(Object... params) {
            boolean tracksChanged = false;

            // Without a playlist or a bound cache service there is nothing to reconcile, and the
            // task reports no change.
            if (activity.playlist != null && activity.audioCacheService != null) {
                // Both flags are read once per run, so a change in storage or download
                // availability during the loop only takes effect on the next sync.
                boolean cachingEnabled = NetworkUtils.isStorageAvailable();
                boolean downloadEnabled = NetworkUtils.isDownloadAllowed();

                if (activity.audioService != null) {
                    // When the service plays another list, playingTrack is an empty item rather
                    // than null. The isSameAs check below therefore still has something to compare
                    // against.
                    boolean playingThisType = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    AudioItem playingTrack = playingThisType
                            ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int trackCount = activity.playlist.size();

                    for (int index = 0; index < trackCount; ++index) {
                        // Stop if another thread wants us to stop
                        if (isCancelled()) break;

                        AudioItem audioItem = activity.playlist.getItem(index);
                        if (audioItem != null) {
                            String url = audioItem.uri;
                            boolean isCurrentTrack = audioItem.isSameAs(playingTrack);

                            if (activity.audioCacheService.hasItem(url)) {

                                CacheItem cacheItem = activity.audioCacheService.getItem(url);
                                // A saved entry stays saved only when caching is enabled, the
                                // entry has a non-empty file name and the file exists at the cache
                                // service's path. Otherwise its saved flag is cleared and a redraw
                                // is requested.
                                if (cacheItem.saved) {
                                    // A cached item whose cache file is gone (or caching is off) is
                                    // no longer cached
                                    boolean useCacheFile = false;
                                    if (cachingEnabled) {
                                        if (activity.audioCacheService != null &&
                                                cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                            File cacheFile = new File(activity.audioCacheService.getFilePath(url));
                                            useCacheFile = cacheFile.exists();
                                        }
                                    }
                                    if (!useCacheFile) {
                                        activity.audioCacheService.setItemSaved(url, false);
                                        tracksChanged = true;
                                    }
                                } else {
                                    // A DOWNLOADED entry that is not yet marked saved is promoted
                                    // to saved if its file exists, and reset to NONE otherwise.
                                    // For example, with storage unavailable cachingEnabled is
                                    // false, so the entry always drops to NONE. Both outcomes
                                    // count as a change.
                                    if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                        boolean useCacheFile = false;
                                        if (cachingEnabled) {
                                            if (activity.audioCacheService != null &&
                                                    cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                                File cacheFile = new File(activity.audioCacheService.getFilePath(url));
                                                useCacheFile = cacheFile.exists();
                                            }
                                        }
                                        if (useCacheFile) {
                                            activity.audioCacheService.setItemSaved(url, true);
                                        } else {
                                            activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                        }
                                        tracksChanged = true;
                                    }
                                }

                                // Start queued downloads if downloads are enabled; stop tracks
                                // that are marked as playing but aren't.
                                CacheItem.CacheState cacheState = cacheItem.state;
                                // Queued entries are downloaded only when downloads are allowed,
                                // and only for downloadable items that are not live streams, since
                                // a live stream has no finite file.
                                if (downloadEnabled && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                        activity.audioCacheService.download(audioItem.uri);
                                    }
                                } else if (cacheState == CacheItem.CacheState.PLAYING
                                        || cacheState == CacheItem.CacheState.STREAMING) {
                                    // A PLAYING or STREAMING mark on any track other than the
                                    // service's current track of this list is stale, and it is
                                    // turned into STOPPED.
                                    if (!playingThisType || !isCurrentTrack) {
                                        activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);
                                        tracksChanged = true;
                                    }
                                }
                            }

                            // Update the state of the currently-playing track
                            if (playingThisType && isCurrentTrack) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.PLAYING);
                                    }
                                    tracksChanged = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.PAUSED);
                                    tracksChanged = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without an audio service nothing can be playing, so this branch only
                    // reconciles saved and downloaded files. It does not start downloads or
                    // rewrite play states.
                    int trackCount = activity.playlist.size();

                    for (int index = 0; index < trackCount; ++index) {
                        // Stop if another thread wants us to stop
                        if (isCancelled()) break;

                        AudioItem audioItem = activity.playlist.getItem(index);
                        if (audioItem != null) {
                            String url = audioItem.uri;

                            if (activity.audioCacheService.hasItem(url)) {

                                CacheItem cacheItem = activity.audioCacheService.getItem(url);
                                if (cacheItem.saved) {
                                    boolean useCacheFile = false;
                                    if (cachingEnabled) {
                                        if (activity.audioCacheService != null &&
                                                cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                            File cacheFile = new File(activity.audioCacheService.getFilePath(url));
                                            useCacheFile = cacheFile.exists();
                                        }
                                    }
                                    if (!useCacheFile) {
                                        activity.audioCacheService.setItemSaved(url, false);
                                        tracksChanged = true;
                                    }
                                } else {
                                    if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                        boolean useCacheFile = false;
                                        if (cachingEnabled) {
                                            if (activity.audioCacheService != null &&
                                                    cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                                File cacheFile = new File(activity.audioCacheService.getFilePath(url));
                                                useCacheFile = cacheFile.exists();
                                            }
                                        }
                                        if (useCacheFile) {
                                            activity.audioCacheService.setItemSaved(url, true);
                                        } else {
                                            activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                        }
                                        tracksChanged = true;
                                    }
                                }
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                // The audio cache service is not available; nothing to sync.
            }
            // The result is boxed so it fits the Object result type of this AsyncTask.
            return new Boolean(tracksChanged);
        }

        @Override
        protected final void onPostExecute(Object result) {
            // Runs on the UI thread. A cancelled task never redraws. A completed one redraws the
            // whole list only when at least one entry changed.
            Boolean tracksChanged = (Boolean) result;
            if (!isCancelled()) {
                // If some tracks were changed, update the display
                if (tracksChanged && activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        @Override
        protected final void onCancelled() {}
    }

    // -------------------------------------------------------------------------------
    // CONSTANTS
    // -------------------------------------------------------------------------------

    // Request types for permission requests; also used as context menu groups
    private static final int REQUEST_TYPE_RINGTONE = 1;
    private static final int REQUEST_TYPE_NOTIFICATION = 2;
    private static final int REQUEST_TYPE_ALARM = 3;

    // Context menu groups
    private static final int REQUEST_TYPE_SHARE = 4;
    private static final int MENU_GROUP_TRACK_INFO = 6;
    private static final int MENU_GROUP_DOWNLOAD_AND_PLAY = 11;
    private static final int MENU_GROUP_DOWNLOAD = 12;
    private static final int MENU_GROUP_CANCEL_DOWNLOAD = 13;
    private static final int MENU_GROUP_PLAY = 14;
    private static final int MENU_GROUP_RESUME = 15;
    private static final int MENU_GROUP_PAUSE = 16;
    private static final int MENU_GROUP_STOP = 17;
    private static final int MENU_GROUP_REMOVE_FROM_CACHE = 18;
    private static final int MENU_GROUP_DELETE_FILE = 19;

    /**
     * Request code for the system write-settings screen. onActivityResult matches it and retries
     * the pending ringtone request.
     */
    private static final int REQUEST_CANT_UPDATE = 50;

    /**
     * Ids for the legacy showDialog/onCreateDialog mechanism. They share values with other
     * constants but live in a separate id space.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_PROGRESS = 3;

    /** Player type passed to the audio service. */
    private static final int PLAYER_TYPE = 3;

    /** How often the progress display is updated while playing. */
    private static final int PROGRESS_UPDATE_MILLISECS = 1000;

    // -------------------------------------------------------------------------------
    // INSTANCE DATA
    // -------------------------------------------------------------------------------

    int appNameRes = -1;

    /**
     * Active playlist
     */
	private Playlist playlist;

    // This holds the request type of a permission request, if one is active. When the user
    // grants us permission, we'll retry the operation specified in this field.
    private int pendingRequestType = -1;

    // Index of the track the pending permission request is for.
    private int pendingTrackIndex = -1;

    /**
     * Reloaded from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
	// Single toast object reused by showToast() for every message.
	private Toast toast = null;
	
	/** Color of text in the music controls. */
	private int textColor = 0xDFFFFFFF;
	/** Tint color computed from the toolbar theme and the text color. */
	private int tintColor = 0xDFFFFFFF;

    /** If true, the audio service is bound; if false, it is not. */
    private boolean serviceBound = false;
    
    /** If true, we are in the midst of trying to bind the service */
    private boolean serviceBinding = false;
    
    /** If true, the context menu has an item for setting the ringtone. */
    private boolean showRingtoneMenu = false;
    
    /** If true, the context menu has an item for setting the notification sound. */
    private boolean showNotificationMenu = false;
    
    /** If true, the context menu has an item for setting the alarm sound. */
    private boolean showAlarmMenu = false;
    
    /** If true, the context menu has an item for sharing the track. */
    private boolean showShareMenu = true;
    
    /** If true, the options menu shows the share action. */
    private boolean showShareAction = true;

	/** If true, the next blink makes timeCurrentView visible. */
	private boolean timeBlinkOn = false;
	
	/**
	 * Created with the activity on its thread, so runnables posted from metadata callbacks run on
	 * the UI thread. showTrackInfo and onPrepareDialog rely on that.
	 */
	private final Handler handler = new Handler();

    /** The rotation of the screen when the activity was created. */
    private int initialRotation = -1;
	
	/**
	 * These view references are filled lazily with findViewById. onStop and playTrackAt null some
	 * of them, and the next use looks them up again.
	 */
	private SeekBar seekBar;
	private TextView trackTitleView;
	private TextView timeCurrentView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;

    /** Local broadcast manager, used to receive local broadcasts. */
    private LocalBroadcastManager broadcastManager;

    /** Local broadcast receiver for the audio service. */
    private AudioServiceReceiver audioReceiver;

    /**  Handles broadcasts about the setting of ringtones. */
    private SetRingtoneReceiver ringtoneReceiver;

    /**  Handles broadcasts about playlist loading and saving. */
    private PlaylistManagerReceiver playlistReceiver;
    
    /** Running cache sync task, or null if none is running. */
    private Radio231468.CacheSyncTask cacheSyncTask;

    // Reference to the audio service object, which is null if the activity is not bound to
	// the service.
    private AudioService audioService;

    /**
     * Set only by cacheConnection. While it is null, cache actions fall back to sending intents to
     * AudioCacheService.
     */
    private AudioCacheService audioCacheService;
    
    /** If this is true, then we are bound to the audio cache service. */
    private boolean cacheBound;

    /**
     * Cleared when the cache service disconnects.
     */
    private ServiceTask cachePoller;
    
    // -------------------------------------------------------------------------------
    // Fields used by track info dialog
    // -------------------------------------------------------------------------------

    private View trackInfoView;
    /**
     * Vertical scroll offset of the track-info dialog. It is saved in onSaveInstanceState and
     * reapplied by onPrepareDialog after the description is filled.
     */
    int trackInfoScrollY;
    /**
     * Text shown by the track-info dialog. A null or empty field hides that section in
     * onPrepareDialog.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    // -------------------------------------------------------------------------------
    // Fields used when fetching metadata
    // -------------------------------------------------------------------------------

    /** The track whose metadata we're fetching. */
    AudioItem pendingTrack;
    /** Task object for getting metadata. */
    TrackInfoTask metadataTask;
    /** Last bad HTML that was found while fetching metadata. */
    volatile String lastBadHtml;

    /** If true, the playlist is expanded from the track resources rather than built directly. */
    private boolean playlistExpandable;
    
    /** If true, the first track is played once the playlist and service are available. */
    private boolean autoPlayFirst;

    /** Index of the track to play automatically on launch, or -1. */
    private int autoPlayTrack = -1;

    /** True while the activity is being retained for a configuration change. */
    private boolean retainingInstance;

    // -------------------------------------------------------------------------------
    // Used to update the UI
    // -------------------------------------------------------------------------------

    /** Last-displayed status string. If this is null, then nothing has ever been displayed. */
    private String statusText;

    // -------------------------------------------------------------------------------
    // STATICS
    // -------------------------------------------------------------------------------

    private static boolean enabled = true;
    /**
     * Static, so one checker serves every instance of this activity for isParentReachable.
     */
    private static MivorioActivity.ThemeChecker parentChecker = new MivorioActivity.ThemeChecker();

    // -------------------------------------------------------------------------------
    // PROTECTED
    // -------------------------------------------------------------------------------

    protected RecyclerView recyclerView;
    /**
     * Also used by savePlaylistState and refreshPlaylistView to store and restore the first
     * visible row.
     */
    protected LinearLayoutManager layoutManager;

    /** The refresh item on the options menu. */
    private MenuItem refreshItem;

    /** If true, the refresh progress is started once the refresh item exists. */
    private boolean refreshProgressActive;

    /** If true, the options menu shows the refresh item. */
    private boolean refreshPending;

    // -------------------------------------------------------------------------------
    // PRIVATE
    // -------------------------------------------------------------------------------

    /** Background color of the music controls. */
    private int toolbarColor;

    /** True while the track info dialog is showing. */
    boolean showingTrackInfo;

    // -------------------------------------------------------------------------------
    // HELPERS
    // -------------------------------------------------------------------------------

    /**
     * Builds the "Listening to..." text for a track.
     *
     * @param trackItem The selected track, or null if nothing is selected.
     * @return The track described as "title (album, artist, year)", leaving out blank parts.
     * Without a title, the track's URI is used.
     */
    private String describeTrack(
            AudioItem trackItem)
    {
        // Example: title "Song", no album, artist "Band", year "1999" gives "Song (Band, 1999)".
        // With a shareable URI it becomes "Song (Band, 1999) " plus the URI.
        String trackName = "";

        if (trackItem != null) {
            String title = trackItem.title;
            if (title != null && title.length() > 0) {
                String album = trackItem.album;
                String artist = trackItem.artist;
                String year = trackItem.year;

                boolean haveAlbum = album != null && album.length() > 0;
                boolean haveArtist = artist != null && artist.length() > 0;
                boolean haveYear = year != null && year.length() > 0;

                trackName = title;

                // If we have album, artist, or year, append them in parentheses.
                if (haveAlbum || haveArtist|| haveYear) {
                    trackName = title + " (";
                    if (haveAlbum) {
                        trackName += album;

                        if (haveArtist) {
                            trackName += ", " + artist;
                        }

                        if (haveYear) {
                            trackName += ", " + year;
                        }
                    }
                    else if (haveArtist) {
                        trackName += artist;

                        if (haveYear) {
                            trackName += ", " + year;
                        }
                    }
                    else if (haveYear) {
                        trackName += year;
                    }

                    trackName += ")";
                }

                if (trackItem.hasShareableUri()) {
                    if (trackName.length() > 0) {
                        trackName += " ";
                    }
                    trackName += trackItem.uri;
                }
            }
            else {
                // Without a title the URI stands in. With neither, an empty name is passed to the
                // format string.
                String trackUri = trackItem.uri;
                if (trackUri != null && trackUri.length() > 0) {
                    trackName = trackItem.uri;
                }
            }
        }

        // The assembled name is inserted into the listening_to resource string.
        return getString(R.string.listening_to, trackName);
    }
    
    /**
     * Sets a track as ringtone, notification or alarm sound, asking for storage permission
     * first if necessary.
     * 
     * @param requestType One of the REQUEST_TYPE_* values; also used as the permission request code.
     * @param trackIndex Index of the track in the playlist.
     */
    private void setRingtoneWithPermission(int requestType, int trackIndex) {
        // Stores the request before checking permission because the grant can arrive later. That
        // can come through the rationale dialog, onRequestPermissionsResult or onActivityResult,
        // and each reads these two fields.
        pendingRequestType = requestType;
        pendingTrackIndex = trackIndex;
        
        // With storage permission already granted, the sound is set right away and the pending
        // request is cleared. Otherwise the request waits for the user's answer.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                == PackageManager.PERMISSION_GRANTED) {
            switch (requestType) {
            case REQUEST_TYPE_RINGTONE:
                setAudioAsType(trackIndex, RingtoneManager.TYPE_RINGTONE);
                break;

            case REQUEST_TYPE_NOTIFICATION:
                setAudioAsType(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            
            case REQUEST_TYPE_ALARM:
                setAudioAsType(trackIndex, RingtoneManager.TYPE_ALARM);
                break;
            }
            
            // The request has been handled.
            pendingRequestType = -1;
            pendingTrackIndex = -1;
        }
        else {
            // When Android asks for a rationale, an explanation dialog comes first. OK requests
            // the permission with pendingRequestType as the request code, and Cancel or dismissal
            // drops the pending request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Explain why we need the permission, and request it if the user agrees.
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog,
                                                int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Radio231468.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestType);
                                        break;

                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingRequestType = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestType = -1;
                                pendingTrackIndex = -1;
                            }
                        });
            }
            else {
                // No rationale is needed, so the system dialog is requested directly, with the
                // request type as the code that onRequestPermissionsResult switches on.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestType);
            }
        }
    }
    
    /**
     * Gets a track from a playlist, and sets it as a ringtone, notification, or alarm.
     * 
     * @param trackIndex Index of the track in the playlist.
     * @param type One of RingtoneManager.TYPE_RINGTONE, TYPE_NOTIFICATION, or TYPE_ALARM.
     */
    private void setAudioAsType( int trackIndex, int type ) {
        // External storage must be mounted. A live stream is rejected, and so is a ringtone on a
        // device without telephony. Only then is SetRingtoneService started with the item, the
        // playlist folder and the ringtone type.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            AudioItem audioItem = null;
            
            if (playlist != null) {
                // An out-of-range index leaves audioItem null, and that ends in the
                // could-not-get-item toast rather than an exception.
                if (playlist.isValidIndex(trackIndex)) {
                    audioItem = playlist.getItem(trackIndex);
                }
                
                if (audioItem != null) {
                    // Live streams cannot be set as a ringtone
                    if (audioItem.type.isLiveStream()) {
                        String message = getString(R.string.unable_to_set_live_stream,
                            getRingtoneTypeName(type));
                        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                    }
                    else {
                        // A ringtone can't be set on a device without telephony.
                        if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        }
                        else {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("net.mivorio.dev260045.app790948.SetRingtoneService.AUDIO_ITEM", audioItem);
                            intent.putExtra("net.mivorio.dev260045.app790948.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("net.mivorio.dev260045.app790948.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(intent);
                        }
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else {
            // getRingtoneTypeName throws IllegalArgumentException for any type other than
            // ringtone, notification or alarm, so type must be one of those three.
            String message = getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type));
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        }

    }

    /**
     * Sets the text of timeCurrentView, finding it first if necessary.
     *
     * @param timeText Text to display in the current-time view.
     */
    private void setTimeText(
            String timeText)
    {
        // Looks the view up once and caches it. If the layout has no time view, the text is
        // silently dropped.
        if (timeCurrentView == null) {
            timeCurrentView = (TextView)findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(timeText);
        }
    }

    /**
     * Sets the text of trackTitleView, finding it first if necessary.
     *
     * @param trackTitleText Text to display in this view.
     */
    private void setTrackTitle(
        String trackTitleText)
    {
        // statusText is recorded even when the view is missing. onSaveInstanceState and the
        // Stopped and now-playing branches then see the last intended title rather than whatever
        // is on screen.
        statusText = trackTitleText;

        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(trackTitleText);
        }
    }

    /**
     * Maps a RingtoneManager type to its display name for the error toasts. Any other value throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        int resourceId = 0;
        switch (ringtoneType) {
        case RingtoneManager.TYPE_RINGTONE:
            resourceId = R.string.ringtone;
            break;
            
        case RingtoneManager.TYPE_NOTIFICATION:
            resourceId = R.string.notification_sound;
            break;
            
        case RingtoneManager.TYPE_ALARM:
            resourceId = R.string.alarm_sound;
            break;
            
        default:
            throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
            
        return getString(resourceId);
    }

    private static String getAnalyticsEventName() {
        // Evaluates to "radio_event".
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Begins loading the saved playlist.
     *
     * @param maxAgeMillis Maximum allowed age of the saved playlist.
     */
    private void startPlaylistLoad(long maxAgeMillis) {
        // Sends a LOAD request to the playlist manager service with the playlist file name and the
        // maximum age. The activity learns the outcome only through the PlaylistManager broadcasts
        // that onStart registers.
        Intent intent = new Intent("net.mivorio.dev260045.app790948.Radio231468.PlaylistManager.action.LOAD", null,
                this, Radio231468_PlaylistManager.class);

        intent.putExtra("net.mivorio.dev260045.app790948.PlaylistManager.extra.FILENAME", "Radio231468_playlist.json");
        intent.putExtra("net.mivorio.dev260045.app790948.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    private void showPermissionDialog(String message,
            DialogInterface.OnClickListener onClickListener,
            DialogInterface.OnCancelListener onCancelListener)
    {
        // The same click listener serves both buttons, so it must branch on the button id it
        // receives. Back-button dismissal goes to the cancel listener instead.
        android.support.v7.app.AlertDialog.Builder dialogBuilder = new android.support.v7.app.AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, onClickListener)
            .setNegativeButton(android.R.string.cancel, onClickListener)
            .setOnCancelListener(onCancelListener);
        
        // Create and show the dialog
        dialogBuilder.create().show();
    }

    /**
     * Sets a playlist's shuffle mode, on the service's playlist too, and remembers it.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        // Updates the activity's playlist and the service's playlist separately, since the two can
        // be different objects. The mode is then stored under PLAYLIST_MODE with a synchronous
        // commit. A toast appears only for a non-empty message, so menu selections pass null and
        // stay silent.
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
        SharedPreferences preferences = getPrefs();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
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
     * Sets the repeat mode on the service and the playlist, and remembers it.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        // Repeat mode goes to the service through its setter and to the local playlist as a field,
        // and is then stored under REPEAT_MODE.
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        SharedPreferences preferences = getPrefs();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }
    
	// -------------------------------------------------------------------------------
	// CLASS METHODS
	// -------------------------------------------------------------------------------

    /**
     * Displays the track info dialog.
     *
     * @param audioItem The selected track.
     * @param trackInfo Track info retrieved from the server.
     */
    void showTrackInfo(
            final AudioItem audioItem,
            final TrackInfo2 trackInfo)
    {
        // Clears the task and pending track at once, on the calling thread, so a cancel of the
        // progress dialog no longer finds a running task. The dialog work itself is posted to the
        // UI thread.
        metadataTask = null;
        pendingTrack = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // The progress dialog is removed before the fields are filled and the info
                    // dialog is shown. The scroll offset is reset so a new track opens at the top.
                    removeDialog(DIALOG_PROGRESS);
                    setTrackInfo(audioItem, trackInfo);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewBadHtml(audioItem.uri);
                }
            });
        }
    }

    /**
     * Fills the fields shown by the track info dialog.
     */
    private void setTrackInfo(AudioItem audioItem, TrackInfo2 trackInfo) {
        String shoutcast;
        // TrackInfo2.empty() is compared by identity. The empty marker, like null, produces just
        // the item title and no station block.
        if (trackInfo != null && trackInfo != TrackInfo2.empty()) {
            String nl = System.getProperty("line.separator");
            // Example: item title "Station" and song title "Tune" give "Station", two line
            // separators, then "Tune". An empty song title leaves only "Station".
            trackInfoTitle = trackInfo.getSongTitle().length() > 0
                    ? audioItem.title + nl + nl + trackInfo.getSongTitle()
                    : audioItem.title;
            // Builds the station block line by line. A non-zero status selects the online text,
            // and zero selects offline. Listener counts, peak, maximum and bitrate follow.
            shoutcast = getString(trackInfo.status != 0
                    ? R.string.metadata_status_online
                    : R.string.metadata_status_offline)
                    + nl + getString(R.string.metadata_current_listeners,
                                     trackInfo.currentListeners, trackInfo.uniqueListeners)
                    + nl + getString(R.string.metadata_peak_listeners,
                                     trackInfo.peakListeners)
                    + nl + getString(R.string.metadata_max_listeners,
                                     trackInfo.maxListeners)
                    + nl + getString(R.string.metadata_bitrate,
                                     trackInfo.bitrate);
        }
        else {
            trackInfoTitle = audioItem.title;
            shoutcast = "";
        }
        trackInfoShoutcast = shoutcast;
        // Artist, album and year are always blanked, so onPrepareDialog hides those three sections
        // for every track.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = audioItem.description;
    }

    /**
     * Swaps the visibility of the play/pause buttons.
     * 
     * @param playing If true, and this activity's playlist is playing, the pause button is shown.
     */
    private void updatePlayButtons(
    	boolean playing)
    {
    	// Pause is shown only when the caller says playing and the service is on this activity's
    	// playlist. In every other case play is shown. When both buttons exist, exactly one is
    	// visible.
    	boolean currentlyPlaying = playing && isPlayingThisPlaylist();
    	
    	if (playButton == null) {
    		playButton = (ImageButton)findViewById(R.id.play);
    	}
    	if (playButton != null) {
    		if (currentlyPlaying) {
    			playButton.setVisibility(View.GONE);
    		}
    		else {
    			playButton.setVisibility(View.VISIBLE);
    		}
    	}
    	
    	if (pauseButton == null) {
    		pauseButton = (ImageButton)findViewById(R.id.pause);
    	}
    	if (pauseButton != null) {
    		if (currentlyPlaying) {
    			pauseButton.setVisibility(View.VISIBLE);
    			return;
    		}
    		pauseButton.setVisibility(View.GONE);
    	}
    }

    /**
     * Returns true if the HTML is not null and is different from the last bad HTML.
     */
    private boolean isNewBadHtml(String badHtml) {
        // Callers pass a track URI. The result is true for any non-null value that differs from
        // lastBadHtml.
        return (badHtml != null
            && !badHtml.equals(lastBadHtml));
    }

    /**
     * Asks the user for permission to change system settings.
     *
     * @param requestType REQUEST_TYPE_RINGTONE, REQUEST_TYPE_NOTIFICATION, or REQUEST_TYPE_ALARM
     * @param trackIndex Index of the selected track in the playlist.
     */
    private void requestWriteSettingsPermission(int requestType, int trackIndex) {
        // Opens the system write-settings screen for this package. The answer comes back in
        // onActivityResult under REQUEST_CANT_UPDATE, which retries with the pending fields stored
        // here.
        pendingRequestType = requestType;
        pendingTrackIndex = trackIndex;
        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog,
                                        int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:net.mivorio.dev260045.app790948"));
                                startActivityForResult(intent, REQUEST_CANT_UPDATE);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestType = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestType = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    /**
     * Shows a message in a Toast object. Does nothing if the text is null or a zero-length
     * string.
     */
    private void showToast(String message) {
    	// One Toast is reused, so a new message replaces the one on screen instead of queuing
    	// behind it.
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
     * Changes the text and icon color of the music controls.
     *
     * @param textColor Color to use, or -1 to take it from the toolbar theme.
     */
    private void applyToolbarColor(int textColor) {
    	// -1 means take the text color from the toolbar theme. If that theme attribute is missing,
    	// the previous textColor is kept, which at first is the field's default.
    	if (textColor == -1) {
    		int toolbarStyleResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
    		if (toolbarStyleResId != 0) {
    	    	textColor = ThemeUtils.getTextColor(ThemeUtils.obtainTheme(this, toolbarStyleResId));
    	    	this.textColor = textColor;
    		}
    	}
    	else {
    		this.textColor = textColor;
    	}
    	// The tint starts as the text color and is replaced by the theme's tint only when the
    	// toolbar theme exists. The views below are colored with textColor.
    	this.tintColor = this.textColor;

        int toolbarStyleResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (toolbarStyleResId != 0) {
            this.tintColor = ThemeUtils.getTintColor(
                    ThemeUtils.obtainTheme(this, toolbarStyleResId), this.textColor);
        }

    	ImageView iconView = (ImageView)findViewById(R.id.play);
    	if (iconView != null) {
	    	iconView.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
    	}
    	if ((iconView = (ImageView)findViewById(R.id.pause)) != null) {
	    	iconView.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
    	}
    	
    	TextView view;
    	if ((view = (TextView)findViewById(R.id.track_title)) != null) {
    		view.setTextColor(this.textColor);
    	}
    	if ((view = (TextView)findViewById(R.id.time_current)) != null) {
    		view.setTextColor(this.textColor);
    	}
    	
    	if ((iconView = (ImageView)findViewById(R.id.stop)) != null) {
	        iconView.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
    	}
    }

    /**
     * Hands a freshly loaded playlist to the audio service, keeping the service's current
     * track selected if it is the same list.
     */
    private void syncWithServicePlaylist(Playlist newPlaylist) {
        // The service keeps its own playlist, and only a list that the service treats as the same
        // one receives the service's position. A list unrelated to the service's list returns
        // early, and the service keeps playing its own list.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.ensureInitialized();

                // When the lists already match, no index work is needed. Otherwise the service's
                // current index is trusted only if its item still equals the service's current
                // item.
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    int playlistIndex = servicePlaylist.getCurrentIndex();
                    if (playlistIndex == -1
                            || !AudioItem.areSame(servicePlaylist.getItem(playlistIndex),
                                                 audioService.getCurrentItem())) {
                        // Example: the service plays an item that now sits at position 3 of the
                        // reloaded list. indexOf finds 3, or indexOfUri finds it by URI if the
                        // item objects differ, and 3 becomes the new current index.
                        AudioItem audioItem = audioService.getCurrentItem();
                        if (audioItem != null) {
                            playlistIndex = newPlaylist.indexOf(audioItem);
                            if (playlistIndex == -1) {
                                playlistIndex = newPlaylist.indexOfUri(audioItem.uri);
                            }
                        } else {
                            playlistIndex = -1;
                        }
                    }

                    if (newPlaylist.isValidIndex(playlistIndex)) {
                        newPlaylist.setCurrentIndex(playlistIndex);
                    }
                }

                // The service's playback state is copied so the list's stored state matches what
                // is really happening.
                newPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = PLAYER_TYPE;
        }
    }
	
	private boolean canWriteSettings() {
        // Before API 23 (Marshmallow) the write-settings permission is granted at install time, so
        // the check always passes there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

	/**
     * Determines if this device is a phone, or some sort of wifi-only device.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager 
            = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        boolean hasTelephony;
        if (telephonyManager != null) {
            // A device that reports PHONE_TYPE_NONE counts as wifi-only.
            hasTelephony = (telephonyManager.getPhoneType()
                    != TelephonyManager.PHONE_TYPE_NONE);
        }
        else {
            // Without a telephony service, assume that the device has telephony.
            hasTelephony = true;
        }
        return hasTelephony;
    }

    /**
     * Displays the refresh action in refresh-progress mode, or remembers to do so once the
     * refresh item exists.
     */
    private void startRefreshProgress() {
        // The refresh MenuItem exists only after onCreateOptionsMenu. Until then the flag records
        // the request, and onCreateOptionsMenu calls this again once the item is found.
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            refreshProgressActive = false;
        }
        else {
            refreshProgressActive = true;
        }
    }

    /**
     * Displays the refresh action in refresh mode (not refresh-progress mode).
     */
    private void stopRefreshProgress() {
        // Clears the deferred flag too, so a later onCreateOptionsMenu does not restart the
        // spinner.
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        refreshProgressActive = false;
    }

    private void refreshPlaybackUi() {
        // Only acts when the service plays this list; otherwise the controls keep their last
        // state.
        if (audioService != null && isPlayingThisPlaylist()) {
            if (audioService.hasCurrentTrack()) {
                // The title is only rewritten when no title view is cached, as after onStop or
                // playTrackAt. Otherwise the broadcasts keep it current.
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int seekPosition = audioService.getPosition();
                // A position of -1 means none is known and is shown as 0:00.
                if (seekPosition != -1) {
                    setTimeText(TimeFormatter.format(seekPosition));
                } else {
                    setTimeText("0:00");
                }

                if (audioService.isPlaying()) {
                    if (timeCurrentView != null) {
                        // Removing pending callbacks first keeps a single updater chain. Without
                        // it, each refresh would add another one-second loop.
                        timeCurrentView.removeCallbacks(progressUpdater);
                        timeCurrentView.postDelayed(progressUpdater, PROGRESS_UPDATE_MILLISECS);
                    }
                }
            } else {
                setTimeText("0:00");
            }

            updatePlayButtons(audioService.isPlaying());
        }
    }

    /**
     * Shows the playlist in the list, restores the scroll position and starts any pending
     * auto-play.
     */
    private void refreshPlaylistView() {
        // Creates the adapter on first use and afterwards swaps the playlist into the existing
        // one. The list then scrolls to the row stored by savePlaylistState.
        if (recyclerView == null) {
            return;
        }

        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter == null) {
            PlaylistAdapter playlistAdapter = new PlaylistAdapter(
                this, this, this, playlist, R.layout.audio_list_row_radio231468);
            recyclerView.setAdapter(playlistAdapter);
        }
        else {
            PlaylistAdapter playlistAdapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (playlistAdapter != null) {
                playlistAdapter.setPlaylist(playlist);
            }
        }

        // Scroll to the saved position.
        SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);
        if (settings != null) {
            int listIndex = settings.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        if (playlist != null && audioService != null) {
            // A launch-requested track plays only if the service is stopped, or is paused on
            // another list. The request is consumed either way, so it runs at most once.
            if (autoPlayTrack >= 0) {
                Playlist servicePlaylist = audioService.getPlaylist();
                boolean playingThisType = playlist.isSamePlaylist(servicePlaylist);
                if (audioService.isStopped() || (audioService.isPaused() && !playingThisType)) {
                    playTrackAt(autoPlayTrack);
                }
                autoPlayTrack = -1;
            }
            else if (autoPlayFirst) {
                Playlist servicePlaylist = audioService.getPlaylist();
                boolean playingThisType = playlist.isSamePlaylist(servicePlaylist);
                if (audioService.isStopped() || (audioService.isPaused() && !playingThisType)) {
                    playTrackAt(0);
                }
            }
            else {
                // Leaves without touching autoPlayFirst when no auto-play was pending.
                return;
            }
            autoPlayFirst = false;
        }
    }

    private SharedPreferences getPrefs() {
        // Named file holding PLAYLIST_MODE and REPEAT_MODE.
        return getSharedPreferences("net.mivorio.dev260045.app790948.AudioActivity",
            Context.MODE_PRIVATE);
    }

    /**
     * Returns the shuffle mode to use for the playlist.
     */
    private Playlist.ShuffleMode resolveShuffleMode() {
        // Preference order: the activity's playlist, then the service's shuffle mode, then
        // SEQUENTIAL when neither exists.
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
     * Saves the list position and the current playlist state.
     */
    private void savePlaylistState() {
        if (layoutManager != null) {
            // Get first fully-visible item
            int top = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (top == -1) {
                top = 0;
            }

            SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);
            if (settings != null) {
                SharedPreferences.Editor editor = settings.edit();
                if (editor != null) {
                    // Writes the scroll row and, when a playlist exists, its playback state name
                    // and current index, using a synchronous commit.
                    editor.putInt("listIndex", top);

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
     * Returns true if the audio service is using this activity's playlist.
     */
    private boolean isPlayingThisPlaylist() {
        // Playlists are compared with isSamePlaylist, not by object identity, because the service
        // may hold a different instance of the same list.
        return (audioService != null
            && playlist != null
            && playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    /**
     * Saves the current playlist.
     */
    private void savePlaylist() {
        // The list is handed over through the manager's static shared slot rather than the intent.
        // It is placed there before startService so it is in place when the SAVE request is sent.
        Intent intent = new Intent("net.mivorio.dev260045.app790948.Radio231468.PlaylistManager.action.SAVE", null,
                this, Radio231468_PlaylistManager.class);
        intent.putExtra("net.mivorio.dev260045.app790948.PlaylistManager.extra.FILENAME", "Radio231468_playlist.json");
        Radio231468_PlaylistManager.setSharedPlaylist(playlist);
        startService(intent);
    }

    // -------------------------------------------------------------------------------
    // CLASS METHODS
    // -------------------------------------------------------------------------------

    @Override
    public void onItemClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION (-1) for a row being removed, are
        // ignored.
        if (position < 0) {
            return;
        }

        playTrackAt(position);
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public void onCreateItemContextMenu(ContextMenu menu,
                                          int position) {
        // The row position becomes the menu item id, and onContextItemSelected reads it back as
        // the track index. The group id selects the action. With the default flags only track info
        // and share are offered.
        if (playlist == null || !playlist.isValidIndex(position)) {
            return;
        }

        AudioItem item = playlist.getItem(position);
        if (item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(MENU_GROUP_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
        }
        else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        // The ringtone entry also requires telephony, matching the refusal in setAudioAsType.
        if (showRingtoneMenu && hasTelephony()) {
            menu.add(REQUEST_TYPE_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
        }
        if (showNotificationMenu) {
            menu.add(REQUEST_TYPE_NOTIFICATION, position, 0, R.string.audio_context_menu_notification_sound);
        }
        if (showAlarmMenu) {
            menu.add(REQUEST_TYPE_ALARM, position, 0, R.string.audio_context_menu_alarm_sound);
        }
        if (showShareMenu) {
            menu.add(REQUEST_TYPE_SHARE, position, 0, R.string.audio_context_menu_share);
        }
    }

    // -------------------------------------------------------------------------------
	// load and setup
	// -------------------------------------------------------------------------------

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio231468_activity_title);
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

    /** Called when the activity is first created. */
    @Override
    public void onCreate(
            Bundle instanceState)
    {
        // The base class's onCreate runs first and installs the layout through the setContentView
        // override, which the findViewById calls below depend on.
        super.onCreate(instanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio231468_activity_title);

        ViewStub viewStub;

        // The controls stub is inflated with radio_controls. NO_ID leaves the inflated layout's
        // own id in place, and the stub is hidden if inflation returns nothing.
        viewStub = (ViewStub)findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.radio_controls);
            viewStub.setInflatedId(View.NO_ID);
            View view = viewStub.inflate();
            if (view == null) {
                viewStub.setVisibility(View.GONE);
            }
        }

        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        if (stopButton == null) {
            stopButton = (ImageButton)findViewById(R.id.stop);
        }
        if (stopButton != null) {
            stopButton.setOnClickListener(this);
        }

        // Recycler view for the playlist
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        // recyclerView is used without a null check, so the audio_main layout must contain
        // R.id.recycler.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appNameRes == -1) {
            appNameRes = AppInfo.getAppNameResId(this);
        }

        boolean serviceRequested = false;
        // A saved instance restores the dialog fields, the title and the refresh flags. A saved
        // pending track means a track-info fetch was in progress.
        if (instanceState != null) {
            // Restore all of the fields managed by the track info dialog
            showingTrackInfo = instanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = instanceState.getString("LastBad7Html");
            pendingTrack = instanceState.getParcelable("GettingTrackInfo");
            serviceRequested = (pendingTrack != null);
            trackInfoTitle = instanceState.getString("TrackInfoTitle");
            trackInfoAlbum = instanceState.getString("TrackInfoAlbum");
            trackInfoArtist = instanceState.getString("TrackInfoArtist");
            trackInfoYear = instanceState.getString("TrackInfoYear");
            trackInfoShoutcast = instanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = instanceState.getString("TrackInfoDescription");
            trackInfoScrollY = instanceState.getInt("TrackInfoScrollY", 0);

            String statusText = instanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            refreshProgressActive = instanceState
                    .getBoolean("StartProgressWhenActionReady", false);
            refreshPending = instanceState
                    .getBoolean("NeedRefreshAction", false);

            playlistExpandable = instanceState.getBoolean("PlaylistIsExpandable", false);
        }

        // Index of a playlist track to play automatically, or -1.
        Intent intent = getIntent();
        // The auto-play index is read only on a fresh start, so a rotation does not start the
        // track again.
        if (intent != null && instanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayFirst = false;

        // When the manager is idle, an expandable playlist is loaded from its file. A load sent
        // while the manager is busy could race with its work, and this check avoids it. Its
        // broadcast then installs the list. A non-expandable list is built right here from the
        // resource arrays.
        if (!Radio231468_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                R.array.Radio231468_track_types, R.array.Radio231468_track_files);
            if (playlistExpandable) {
                refreshPending = true;

                // 24 * 60 * 60000 is 86,400,000 ms, one day. With the info dialog showing or a
                // fetch pending, 0 is passed instead.
                long maxAgeMillis = 24 * 60 * 60000;
                if (showingTrackInfo || serviceRequested) {
                    maxAgeMillis = 0;
                }
                startPlaylistLoad(maxAgeMillis);
            } else {
                // Playlists that aren't expanded are built here.
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.path = "Radio231468/radio_playlist_790948_260045_231468";
                Playlist.PlaylistExpander trackBuilder = builder.addTracks(this,
                        R.array.Radio231468_track_files,
                        R.array.Radio231468_track_titles,
                        R.array.Radio231468_track_descriptions,
                        R.array.Radio231468_track_types);
                trackBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                trackBuilder.shuffleMode = resolveShuffleMode();
                trackBuilder.repeatMode = Playlist.RepeatMode.OFF;
                trackBuilder.id = getClass().getName();
                playlist = trackBuilder.build();
                refreshPlaylistView();
            }
        } else {
            // The manager is already loading or expanding, so no new request is sent. The result
            // arrives through the receiver registered in onStart, and an expansion shows the
            // spinner in the meantime.
            if (instanceState == null) {
                refreshPending = playlistExpandable = Playlist.isExpandable(this,
                    R.array.Radio231468_track_types, R.array.Radio231468_track_files);
            }
            if (Radio231468_PlaylistManager.isExpanding(this)) {
                startRefreshProgress();
            }
        }

        // Makes the hardware volume keys control the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdHelper.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            initialRotation = display.getRotation();
        }

        // -1 asks for the text color from the toolbar theme; onToolbarSwatchReady may later pass a
        // specific one.
        applyToolbarColor(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case DIALOG_TRACK_INFO:
                // The inflated view is kept in trackInfoView because onPrepareDialog fills it and
                // onSaveInstanceState reads its scroll position. Both OK and cancel clear
                // showingTrackInfo.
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

            case DIALOG_PROGRESS: {
                ProgressDialog dialog = new ProgressDialog(this);
                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                // Cancelling the progress dialog stops the running metadata task, so showTrackInfo
                // is not reached for an abandoned request.
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        if (metadataTask != null) {
                            metadataTask.cancel(true);
                            metadataTask = null;
                            pendingTrack = null;
                            removeDialog(DIALOG_PROGRESS);
                        }
                    }
                });
                return dialog;
            }

            default:
                return super.onCreateDialog(id);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Saves the scroll row and playlist state whenever the activity leaves the foreground.
        savePlaylistState();
        retainingInstance = false;
    }

    @Override
    protected void onDestroy() {
        // Cancels a running metadata fetch so its callback cannot open dialogs for a destroyed
        // activity.
        if (metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }
        pendingTrack = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onSaveInstanceState(
            Bundle savedInstanceState)
    {
        // Every key written here is read back in onCreate, so each name, including "LastBad7Html",
        // must match there exactly.
        super.onSaveInstanceState(savedInstanceState);

        if (pendingTrack != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingTrack);
        }
        savedInstanceState.putString("LastBad7Html", lastBadHtml);

        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // Save the scroll position for the track info dialog
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);

        savedInstanceState.putBoolean("StartProgressWhenActionReady", refreshProgressActive);
        savedInstanceState.putBoolean("NeedRefreshAction", refreshPending);

        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        savedInstanceState.putString("StatusText", statusText);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();

        // Share is pinned to the action bar. The refresh item exists only for expandable
        // playlists, and a refresh spinner requested before the menu existed is started now.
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

        }
        else {
            menu.removeItem(R.id.share);
        }
        
        if (refreshPending) {
            refreshItem = menu.findItem(R.id.refresh);
            if (refreshProgressActive) {
                startRefreshProgress();
            }
        }
        else {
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
    public boolean onOptionsItemSelected(
            MenuItem menuItem)
    {
        // Items handled here return true. Unrecognized items, a repeat choice with no playlist,
        // and the shuffle items go on to the superclass.
        boolean recognized = true;

        switch (menuItem.getItemId()) {
        case R.id.repeat_mode_off:
        case R.id.repeat_mode_single:
        case R.id.repeat_mode_all:
            if (playlist != null) {
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                switch (menuItem.getItemId()) {
                case R.id.repeat_mode_off:
                    repeatMode = Playlist.RepeatMode.OFF;
                    break;

                case R.id.repeat_mode_single:
                    repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    break;

                case R.id.repeat_mode_all:
                    repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    break;
                }

                setRepeatMode(repeatMode, null);
            }
            else {
                recognized = false;
            }
            break;

        case R.id.shuffle_mode_off:
        case R.id.shuffle_mode_on:
            Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            switch (menuItem.getItemId()) {
            case R.id.shuffle_mode_off:
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                break;

            case R.id.shuffle_mode_on:
                shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                break;
            }

            setShuffleMode(shuffleMode, null);
            // Let the superclass see this item too
            recognized = false;
            break;

        case R.id.refresh:
            // The scroll position is saved first so refreshPlaylistView can restore it after the
            // expanded list arrives.
            savePlaylistState();
            expandPlaylist();
            getAnalyticsEventName();
            getActivityTitleForAnalytics();
            break;

        case R.id.goto_current_track:
            Toast.makeText(this, R.string.no_current_track,
                              Toast.LENGTH_LONG).show();
            break;

        case R.id.stop:
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null,
                    this, audioService.getClass());
                startService(intent);
            }
            break;

        case R.id.share:
            String message = "";
            // Example: now playing "Tune" with a shareable URI gives the listening_to text with
            // "Tune", then a space and the URI. With no current track on the service, the
            // playlist's current track is described instead. The app name is the last fallback.
            if (audioService != null && audioService
                    .hasCurrentTrack()) {
                // Share the currently playing track.
                String nowPlayingText = audioService.getNowPlayingText();
                if (nowPlayingText != null && nowPlayingText.length() > 0
                        && !nowPlayingText.equals(getString(R.string.no_track))) {
                    message = getString(R.string.listening_to, nowPlayingText);
                }

                AudioItem audioItem = audioService.getCurrentItem();
                if (audioItem != null && audioItem.hasShareableUri()) {
                    if (message.length() > 0) {
                        message += " ";
                    }
                    message += audioItem.uri;
                }
            }
            else if (playlist != null && playlist.getCurrentIndex() != -1) {
                message = describeTrack(playlist.getCurrentItem());
            }

            if (message.length() == 0) {
                message = getString(R.string.listening_to, AppInfo.getAppName(this, appNameRes));
            }

            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("text/plain");
            shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, message);
            startActivity(shareIntent);
            break;

        default:
            recognized = false;
            break;
        }

        if (!recognized) {
            return super.onOptionsItemSelected(menuItem);
        }

        return true;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Called when the activity is restarted from stop. Refreshes an expandable playlist
     * according to the playlist manager's status.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        // After a restart, a list that the manager left EXPANDED is expanded again. A SAVED list
        // is reloaded with the one-day (86,400,000 ms) age limit.
        if (playlistExpandable) {
            AdHelper.refresh();

            PlaylistStatus status = Radio231468_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                startPlaylistLoad(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(
            Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Binds the audio service and registers the broadcast receivers.
     */
    @Override
    protected void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        
    	// If we're not yet marked bound, and we're not in the middle of binding... then bind
        if (!serviceBound && !serviceBinding) {
        	serviceBinding = true;

            Intent intent = new Intent ("net.mivorio.dev260045.app790948.audio.action.START", null,
                this, AudioService.class);
            intent.putExtra("net.mivorio.dev260045.app790948.extra.PLAYER_TYPE", PLAYER_TYPE);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        
        // Each receiver is created and registered only when absent. onStop unregisters all of them
        // and nulls the fields, so every start registers exactly one of each.
        if (audioReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("net.mivorio.dev260045.app790948.broadcast.STATE_CHANGED");
            intentFilter.addAction("net.mivorio.dev260045.app790948.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("net.mivorio.dev260045.app790948.broadcast.POSITION_CHANGED");
            intentFilter.addAction("net.mivorio.dev260045.app790948.broadcast.TRACK_CHANGED");
            intentFilter.addAction("net.mivorio.dev260045.app790948.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, intentFilter);
            }
        }
        
        if (ringtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("net.mivorio.dev260045.app790948.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("net.mivorio.dev260045.app790948.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("net.mivorio.dev260045.app790948.Radio231468.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("net.mivorio.dev260045.app790948.Radio231468.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("net.mivorio.dev260045.app790948.Radio231468.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("net.mivorio.dev260045.app790948.Radio231468.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("net.mivorio.dev260045.app790948.Radio231468.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, intentFilter);
            }
        }

        // The service is usually not bound yet at this point, so this is often a no-op;
        // onServiceConnected repeats it.
        refreshPlaybackUi();
    }

    /** 
     * Saves an expandable playlist, unbinds the audio service and unregisters the receivers.
     */
    @Override
    protected void onStop() {
        super.onStop();

        // Saves an expandable list on the way out unless the manager is already saving or
        // expanding it.
        if (playlistExpandable && !Radio231468_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            // Cancelling the cache sync keeps it from redrawing a stopped activity.
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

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

        // The service connection starts both again on the next start.
        if (timeCurrentView != null) {
            timeCurrentView.removeCallbacks(progressUpdater);
            if (blinker != null) {
                blinker.stop();
            }
            timeCurrentView.setVisibility(View.VISIBLE);
        }

        // Drop references to views
        trackTitleView = null;
        seekBar = null;

        stopRefreshProgress();
    }

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int swatchTextColor) {
        // -1 means no swatch color; only the text color is then applied.
        if (swatchColor != -1) {
            toolbarColor = swatchColor;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarColor(swatchTextColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Fills the track info dialog, or starts fetching the track info for the progress dialog.
     */
    @Override
    protected void onPrepareDialog(
            int id,
            Dialog dialog)
    {
    	super.onPrepareDialog(id, dialog);

        switch (id) {
            case DIALOG_TRACK_INFO:
                // Each section of the info dialog (artist, album, year, station, description)
                // shows its heading, divider and text only when its field is non-empty, and hides
                // all three otherwise.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView textView = (TextView)trackInfoView.findViewById(R.id.title_text);
                    if (textView != null) {
                        String title = getString(R.string.track_has_no_title);
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                            title = trackInfoTitle;
                        }
                        textView.setText(title);
                    }

                    View view = trackInfoView.findViewById(R.id.artist_heading);
                    View view2 = trackInfoView.findViewById(R.id.artist_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (view != null) {
                            view.setVisibility(View.VISIBLE);
                        }
                        if (view2 != null) {
                            view2.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (view != null) {
                            view.setVisibility(View.GONE);
                        }
                        if (view2 != null) {
                            view2.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    view = trackInfoView.findViewById(R.id.album_heading);
                    view2 = trackInfoView.findViewById(R.id.album_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (view != null) {
                            view.setVisibility(View.VISIBLE);
                        }
                        if (view2 != null) {
                            view2.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (view != null) {
                            view.setVisibility(View.GONE);
                        }
                        if (view2 != null) {
                            view2.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    view = trackInfoView.findViewById(R.id.year_heading);
                    view2 = trackInfoView.findViewById(R.id.year_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (view != null) {
                            view.setVisibility(View.VISIBLE);
                        }
                        if (view2 != null) {
                            view2.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (view != null) {
                            view.setVisibility(View.GONE);
                        }
                        if (view2 != null) {
                            view2.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    view = trackInfoView.findViewById(R.id.shoutcast_heading);
                    view2 = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (view != null) {
                            view.setVisibility(View.VISIBLE);
                        }
                        if (view2 != null) {
                            view2.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (view != null) {
                            view.setVisibility(View.GONE);
                        }
                        if (view2 != null) {
                            view2.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    view = trackInfoView.findViewById(R.id.description_heading);
                    view2 = trackInfoView.findViewById(R.id.description_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (view != null) {
                            view.setVisibility(View.VISIBLE);
                        }
                        if (view2 != null) {
                            view2.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);
                            final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // The scroll is posted so it runs after the new description is
                                // laid out; scrolling right away would use the old content height.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    }
                    else {
                        if (view != null) {
                            view.setVisibility(View.GONE);
                        }
                        if (view2 != null) {
                            view2.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                }
                break;

            case DIALOG_PROGRESS:
                // Preparing the progress dialog starts the fetch for pendingTrack. A live stream
                // uses MetadataFetchTask when its URI differs from lastBadHtml, and otherwise
                // shows empty info. Assets read their file descriptor, and other items use
                // StreamInfoTask.
                final AudioItem audioItem = pendingTrack;
                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        if (isNewBadHtml(audioItem.uri)) {
                            pendingTrack = audioItem;
                            MetadataFetchTask liveStreamTask = new MetadataFetchTask(new Radio231468ResultListener(this, audioItem));
                            metadataTask = liveStreamTask;
                            liveStreamTask.execute(new String[]{audioItem.uri});
                            return;
                        }
                        showTrackInfo(audioItem, TrackInfo2.empty());
                        return;
                    }

                    pendingTrack = audioItem;
                    TrackInfoCallback listener = new Radio231468TrackInfoCallback(this, audioItem);

                    if (audioItem.isAsset()) {
                        AssetInfoTask assetTask = new AssetInfoTask(listener);
                        metadataTask = assetTask;
                        try {
                            String fileName = audioItem.uri;
                            // Asset paths are relative to the playlist folder. For example, folder
                            // "music" and URI "a.mp3" open "music/a.mp3", and an empty folder uses
                            // the URI alone.
                            String audioFolder = playlist != null ? playlist.folder : null;
                            if (audioFolder != null && !"".equals(audioFolder)) {
                                fileName = audioFolder + "/" + fileName;
                            }
                            assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(fileName)});
                            return;
                        } catch (IOException e) {
                            // A missing asset clears the fetch state and posts
                            // Radio231468FallbackRunnable instead of leaving the progress dialog
                            // open.
                            e.printStackTrace();

                            metadataTask = null;
                            pendingTrack = null;

                            if (handler != null) {
                                handler.post(new Radio231468FallbackRunnable(this, audioItem));
                            }
                            return;
                        }
                    }

                    StreamInfoTask streamTask = new StreamInfoTask(listener);
                    metadataTask = streamTask;
                    streamTask.execute(new String[]{audioItem.uri});
                    return;
                }

                // Nothing to fetch, so just close the progress dialog.
                if (handler != null) {
                    // With nothing to fetch, the dismissal is posted so it runs after the dialog
                    // has finished showing.
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(DIALOG_PROGRESS);
                        }
                    });
                }
                break;
        }
    }

    /**
     * Plays a track of the playlist.
     *
     * @param trackIndex Index of the track.
     */
    private void playTrackAt(int trackIndex) {
        // The local current index is set first, so the playlist handed to the service already
        // points at the chosen track. The adapter lookup confirms the row holds an item. Nothing
        // is sent without a bound service.
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null
                ? (AudioItem) adapter.getItem(trackIndex) : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = PLAYER_TYPE;
            audioService.setAutoPlay(false);

            Intent intent = new Intent(audioService.getPlayAction(), null,
                this, audioService.getClass());
            // The TRACK_INDEX extra tells the service which track to start.
            intent.putExtra("net.mivorio.dev260045.app790948.extra.TRACK_INDEX", trackIndex);
            startService(intent);

            // Dropping the cached title view makes the following refreshPlaybackUi rewrite the
            // title from the service.
            trackTitleView = null;

            // Bind the service if it isn't bound yet.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            } else {
                refreshPlaybackUi();
            }
        }
    }

    // -------------------------------------------------------------------------------
    // HANDLERS
    // -------------------------------------------------------------------------------

    /**
     * Handles button clicks in the control button layout.
     */
	@Override
	public void onClick(
		View v)
	{
		if (v != null) {
			int id = v.getId();
			Intent intent;
			if (id == R.id.play) {
                // Play always hands the activity's playlist to the service and starts its current
                // index, or 0 without a playlist, even when the service was on another list.
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = PLAYER_TYPE;
                    intent = new Intent(audioService.getPlayAction(), null,
                        this, audioService.getClass());
                    int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
                    intent.putExtra("net.mivorio.dev260045.app790948.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("net.mivorio.dev260045.app790948.extra.PLAYER_TYPE", PLAYER_TYPE);
                    startService(intent);

                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }
			}
			else if (id == R.id.pause) {
				if (audioService != null) {
					intent = new Intent(audioService.getPauseAction(), null,
							this, audioService.getClass());
					startService(intent);
				}
			}
			else if (id == R.id.stop) {
				if (audioService != null) {
					intent = new Intent(audioService.getStopAction(), null,
							this, audioService.getClass());
					startService(intent);
				}
			}
			else if (id == R.id.prev) {
				// When the service plays this list, it moves the track. Otherwise only the local
				// selection moves, and the rows are redrawn to show it.
				if (isPlayingThisPlaylist()) {
					intent = new Intent(audioService.getPreviousAction(),
						null, this, audioService.getClass());
					startService(intent);
				}
				else if (playlist != null) {
					// The service isn't playing this playlist, so just move the selection
					playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
				else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			else if (id == R.id.next) {
				if (isPlayingThisPlaylist()) {
					Intent subIntent = new Intent(audioService.getNextAction(),
						null, this, audioService.getClass());
					startService(subIntent);
				}
				else if (playlist != null) {
					// The service isn't playing this playlist, so just move the selection
					playlist.advance(Playlist.AdvanceMode.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
				else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			else if (id == R.id.indicator_shuffle) {
				// Toggles between SEQUENTIAL and SHUFFLE and toasts the new mode.
				if (resolveShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                        getString(R.string.audio_shuffle_is_on));
				}
				else {
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                        getString(R.string.audio_shuffle_is_off));
				}
			}
			else if (id == R.id.indicator_repeat) {
				Playlist.RepeatMode repeatMode = playlist != null
						? playlist.repeatMode : Playlist.RepeatMode.OFF;
				// Step to the next repeat mode.
				switch (repeatMode) {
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

    /**
     * Handles context menu selections for the playlist.
     */
    @Override
    public boolean onContextItemSelected(
        MenuItem rowItem)
    {
        int rowIndex = rowItem.getItemId();
        // Items without a row id did not come from onCreateItemContextMenu and go to the
        // superclass.
        if (rowIndex == -1) {
            return super.onContextItemSelected(rowItem);
        }

        int groupId = rowItem.getGroupId();
        if (groupId == MENU_GROUP_TRACK_INFO) {
            if (playlist != null) {
                AudioItem audioItem = playlist.getItem(rowIndex);
                if (audioItem != null) {
                    audioItem.type.isLiveStream();
                    // Setting pendingTrack before showDialog matters, because onPrepareDialog for
                    // the progress dialog reads it to start the metadata fetch.
                    pendingTrack = audioItem;
                    showDialog(DIALOG_PROGRESS);
                }
            }
            return true;
        }

        switch (groupId) {
            case REQUEST_TYPE_RINGTONE:
                if (showRingtoneMenu) {
                    // Setting a sound needs two grants: the system write-settings permission
                    // first, then storage permission in setRingtoneWithPermission.
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(REQUEST_TYPE_RINGTONE, rowIndex);
                    }
                    else {
                        requestWriteSettingsPermission(REQUEST_TYPE_RINGTONE, rowIndex);
                    }
                }
                break;

            case REQUEST_TYPE_NOTIFICATION:
                if (showNotificationMenu) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(REQUEST_TYPE_NOTIFICATION, rowIndex);
                    }
                    else {
                        requestWriteSettingsPermission(REQUEST_TYPE_NOTIFICATION, rowIndex);
                    }
                }
                break;

            case REQUEST_TYPE_ALARM:
                if (showAlarmMenu) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(REQUEST_TYPE_ALARM, rowIndex);
                    }
                    else {
                        requestWriteSettingsPermission(REQUEST_TYPE_ALARM, rowIndex);
                    }
                }
                break;

            case REQUEST_TYPE_SHARE:
                if (showShareMenu) {
                    Intent shareIntent = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(rowIndex);
                        if (audioItem != null) {
                            String message = describeTrack(audioItem);
                            if (message.length() == 0) {
                                message = getString(R.string.listening_to, 
                                    AppInfo.getAppName(this, appNameRes));
                            }
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, message);
                        }
                        else {
                            String error
                                = getString(R.string.error_could_not_get_selected_item);
                            Toast.makeText(this, error, Toast.LENGTH_LONG).show();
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

            case MENU_GROUP_DOWNLOAD_AND_PLAY:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(rowIndex);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        // Two request codes are drawn, one for the play PendingIntent and one for
                        // the playlist-load PendingIntent. Each therefore gets its own code.
                        int requestCode = RequestCodes.next();
                        Playlist currentPlaylist = playlist;
                        String title = audioItem.title;
                        // The play intent carries the track index, player type, playlist id,
                        // manager prefix and title, so playback can start after the download
                        // without this activity.
                        Intent playIntent = new Intent("net.mivorio.dev260045.app790948.audio.action.PLAY",
                                null, this, AudioService.class);
                        playIntent.putExtra("net.mivorio.dev260045.app790948.extra.TRACK_INDEX", rowIndex);
                        playIntent.putExtra("net.mivorio.dev260045.app790948.extra.PLAYER_TYPE", PLAYER_TYPE);
                        if (currentPlaylist != null) {
                            playIntent.putExtra("net.mivorio.dev260045.app790948.extra.PLAYLIST_ID",
                                    currentPlaylist.id);
                        }
                        playIntent.putExtra("net.mivorio.dev260045.app790948.extra.PLAYLIST_MANAGER_PREFIX",
                                Radio231468_PlaylistManager.getPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("net.mivorio.dev260045.app790948.extra.TITLE", title);
                        }
                        Intent loadIntent = Radio231468_PlaylistManager.createLoadIntent(this,
                                "Radio231468_playlist.json");
                        playIntent.putExtra("net.mivorio.dev260045.app790948.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                        PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (playPendingIntent != null) {
                            // A bound cache service queues the download directly. Otherwise the
                            // same request is sent as a DOWNLOAD intent with autoplay on.
                            if (audioCacheService != null) {
                                audioCacheService.queueDownload(audioItem.uri, false, true, playPendingIntent);
                            } else {
                                Intent downloadIntent = new Intent("net.mivorio.dev260045.app790948.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("net.mivorio.dev260045.app790948.extra.FROM_URI",
                                        audioItem.uri);
                                downloadIntent.putExtra("net.mivorio.dev260045.app790948.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("net.mivorio.dev260045.app790948.extra.AUTOPLAY_INTENT",
                                        playPendingIntent);
                                startService(downloadIntent);
                            }
                            getAnalyticsEventName();
                            getActivityTitleForAnalytics();
                            return true;
                        }
                        Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                Toast.LENGTH_LONG).show();
                        return true;
                    }
                }
                break;

            case MENU_GROUP_DOWNLOAD:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(rowIndex);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        // A plain download is queued through the bound cache service, or through a
                        // DOWNLOAD intent with autoplay off.
                        if (audioCacheService != null) {
                            audioCacheService.download(audioItem.uri);
                            return true;
                        }
                        Intent intent = new Intent("net.mivorio.dev260045.app790948.AudioCache.action.DOWNLOAD",
                                null, getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("net.mivorio.dev260045.app790948.extra.FROM_URI", audioItem.uri);
                        intent.putExtra("net.mivorio.dev260045.app790948.extra.AUTOPLAY", false);
                        startService(intent);
                        return true;
                    }
                }
                break;

            case MENU_GROUP_CANCEL_DOWNLOAD:
                if (playlist != null && audioCacheService != null) {
                    AudioItem audioItem = playlist.getItem(rowIndex);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                        return true;
                    }
                }
                break;

            case MENU_GROUP_PLAY:
            case MENU_GROUP_RESUME:
                playTrackAt(rowIndex);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                return true;

            case MENU_GROUP_PAUSE:
                // Pause and stop apply only when the service plays this list and the chosen row is
                // its current track; otherwise the item is treated as handled without action.
                if (audioService != null
                        && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist())
                        && playlist.isCurrentIndex(rowIndex)) {
                    audioService.playerType = PLAYER_TYPE;
                    audioService.setAutoPlay(false);
                    Intent intent = new Intent(audioService.getPauseAction(), null,
                        this, audioService.getClass());
                    startService(intent);
                    return true;
                }
                break;

            case MENU_GROUP_STOP:
                if (audioService != null
                        && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist())
                        && playlist.isCurrentIndex(rowIndex)) {
                    audioService.playerType = PLAYER_TYPE;
                    audioService.setAutoPlay(false);
                    Intent intent = new Intent(audioService.getStopAction(), null,
                        this, audioService.getClass());
                    startService(intent);
                    return true;
                }
                break;

            case MENU_GROUP_REMOVE_FROM_CACHE:
                if (audioService != null && playlist != null) {
                    boolean changed = false;
                    // For the playing track, the service's position is reset as well as the cached
                    // progress. Other tracks only get their cached progress set to 0. The rows are
                    // redrawn when something changed.
                    if (playlist.isSamePlaylist(audioService.getPlaylist())
                            && playlist.isCurrentIndex(rowIndex)) {
                        audioService.playerType = PLAYER_TYPE;
                        audioService.setAutoPlay(false);
                        audioService.resetPosition();
                        if (audioCacheService != null) {
                            audioCacheService.updateProgress(playlist.getUri(rowIndex), 0);
                        }
                        changed = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.updateProgress(playlist.getUri(rowIndex), 0);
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
                break;

            case MENU_GROUP_DELETE_FILE:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(rowIndex);
                    if (audioItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteItem(audioItem.uri);
                            return true;
                        }
                        Intent intent = new Intent("net.mivorio.dev260045.app790948.AudioCache.action.DELETE",
                            null, getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("net.mivorio.dev260045.app790948.extra.FROM_URI", audioItem.uri);
                        startService(intent);
                        return true;
                    }
                }
                break;

            default:
                return super.onContextItemSelected(rowItem);
        }
        return true;
    }

    /**
     * Handles the result of a storage permission request.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[],
                                           int[] grantResults) {
        // The request code is the REQUEST_TYPE_* value used when asking. An empty grantResults, as
        // when the request was interrupted, counts as a denial.
        switch (requestCode) {
            case REQUEST_TYPE_RINGTONE:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAudioAsType(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case REQUEST_TYPE_NOTIFICATION:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAudioAsType(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case REQUEST_TYPE_ALARM:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAudioAsType(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // The pending request is cleared whatever the outcome, so a stale index is never reused.
        pendingRequestType = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void onActivityResult(
        int requestCode,
        int resultCode,
        Intent intent)
    {
        // Returning from the write-settings screen retries the stored request only if the grant
        // now holds; otherwise the request is dropped.
        if (requestCode == REQUEST_CANT_UPDATE) {
            if (canWriteSettings()) {
                if (pendingRequestType != -1 && pendingTrackIndex != -1) {
                    setRingtoneWithPermission(pendingRequestType, pendingTrackIndex);
                }
            } else {
                pendingRequestType = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    // -------------------------------------------------------------------------------
    // Progress updater: shows the play position and reschedules itself while playing.
    // -------------------------------------------------------------------------------
    
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            // Shows the position and reposts itself every PROGRESS_UPDATE_MILLISECS while the
            // service is playing. The chain ends on its own once playback stops. A position of -1
            // shows as 0:00.
            if (audioService != null) {
            	if (seekBar != null) {
	            	int seekPosition = audioService.getPosition();
	            	if (seekPosition != -1) {
	                    seekBar.setProgress(seekPosition);
	                    setTimeText(TimeFormatter.format(seekPosition));
	            	}
                    else {
	                    seekBar.setProgress(seekPosition);
                        setTimeText("0:00");
	            	}
	            	
	                if (audioService.isPlaying()) {
	                	seekBar.postDelayed(progressUpdater, PROGRESS_UPDATE_MILLISECS);
	                }
            	}
            	else {
	            	int seekPosition = audioService.getPosition();
	            	if (seekPosition != -1) {
                        setTimeText(TimeFormatter.format(seekPosition));
	            	}
                    else {
                        setTimeText("0:00");
	            	}
	            	
	                if (audioService.isPlaying()) {
	                    // timeCurrentView is not null-checked here; this path relies on the view
	                    // having been found by setTimeText just above.
	                    timeCurrentView.postDelayed(progressUpdater, PROGRESS_UPDATE_MILLISECS);
	                }
            	}
            }
        }
    };
    
    // -------------------------------------------------------------------------------
    // SERVICE CONNECTION
    // -------------------------------------------------------------------------------

    /**
     * Connection to the audio service.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(
            ComponentName className,
            IBinder iBinder)
        {
            // The binder exposes the service through serviceRef. The service pointer is taken from
            // it, and the bound flag is set before any UI refresh uses it.
            ServiceBinder binder = (ServiceBinder)iBinder;
            audioService = (AudioService)binder.serviceRef.get();
            serviceBound = true;

            refreshPlaybackUi();

            if (audioService != null && isPlayingThisPlaylist()
                    && audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinker != null) {
                    blinker.start();
                }
            }

            // A non-empty service list that is the same list replaces the activity's instance, so
            // both share one object. An empty or missing service list receives the activity's
            // list. A non-empty different list is left alone.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    // Use the service's copy of the same playlist
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.playerType = PLAYER_TYPE;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }
                else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = PLAYER_TYPE;
                    audioService.setAutoPlay(false);
                }

                // Start any track requested by the launching intent if the service is stopped, or
                // is paused on another list. The request is used once either way.
                if (autoPlayTrack >= 0) {
                    if (audioService.isStopped() || (audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist()))) {
                        playTrackAt(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayFirst = false;
                    return;
                }
                if (autoPlayFirst) {
                    playTrackAt(0);
                    autoPlayFirst = false;
                }
            }
        }
        
        @Override
        public void onServiceDisconnected(
        	ComponentName className)
        {
        	// Only the bound flag is reset; onStart rebinds when serviceBinding allows it.
        	serviceBound = false;
        }
    };
    
    /**
     * Connection to the audio cache service.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(
            ComponentName className,
            IBinder iBinder)
        {
            // The cache service is told to use its main cache file first. The merge request for
            // this activity's own cache file follows it.
            ServiceBinder binder = (ServiceBinder)iBinder;
            audioCacheService = (AudioCacheService)binder.serviceRef.get();
        	cacheBound = true;
            audioCacheService.switchFile("audio_cache.dat");
            audioCacheService.requestMerge("Radio231468_cache.dat");
        }

        @Override
        public void onServiceDisconnected(
        	ComponentName className)
        {
        	// The poller is dropped together with the binding.
        	cacheBound = false;
            cachePoller = null;
        }
    };
    
    // -------------------------------------------------------------------------------
    // BLINK TIMER
    // -------------------------------------------------------------------------------
	
	/**
	 * Used to blink the current-time display.
	 */
	private Blinker blinker = new Blinker(new Runnable() {
		@Override
		public void run() {
            if (timeCurrentView != null) {
                // Each tick shows or hides the time and flips the flag, producing the blink.
                // Callers that stop the blinker set the view VISIBLE themselves.
                timeCurrentView.setVisibility(timeBlinkOn
                    ? View.VISIBLE : View.INVISIBLE);
                timeBlinkOn = !timeBlinkOn;
            }
		}
	});

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared static checker, passing this activity and the "material" key.
        return parentChecker.isReachable(this, "material");
    }

    // -------------------------------------------------------------------------------
    // Playlist refresh stuff
    // -------------------------------------------------------------------------------

    /**
     * Asks the playlist manager to expand a fresh playlist. It broadcasts when it's done.
     */
    private void expandPlaylist() {
        // The shared playlist is set before startService, so the manager finds an empty list with
        // this activity's path, source, modes and id already in place. The intent passes only the
        // resource array ids and the file name.
        Intent intent = new Intent ("net.mivorio.dev260045.app790948.Radio231468.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Radio231468_PlaylistManager.class);

        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.path = "Radio231468/radio_playlist_790948_260045_231468";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = resolveShuffleMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.id = getClass().getName();

        Radio231468_PlaylistManager.setSharedPlaylist(builder.build());

        // Set the playlist expansion resources
        intent.putExtra("net.mivorio.dev260045.app790948.PlaylistManager.extra.FILES_RES_ID", R.array.Radio231468_track_files);
        intent.putExtra("net.mivorio.dev260045.app790948.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio231468_track_titles);
        intent.putExtra("net.mivorio.dev260045.app790948.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio231468_track_descriptions);
        intent.putExtra("net.mivorio.dev260045.app790948.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio231468_track_types);

        intent.putExtra("net.mivorio.dev260045.app790948.PlaylistManager.extra.FILENAME", "Radio231468_playlist.json");
        // The manager is asked to save after expanding, so the PLAYLIST_EXPANDED branch does not
        // save the list again.
        intent.putExtra("net.mivorio.dev260045.app790948.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        // The spinner runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING broadcast stops it.
        startRefreshProgress();
    }
}

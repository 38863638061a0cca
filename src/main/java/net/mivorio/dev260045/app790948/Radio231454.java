/*
 * Runs a radio playlist screen: it builds or loads a playlist, shows it in a RecyclerView, and
 * controls playback by sending intents to a bound AudioService. Local broadcasts from the audio
 * service and from Radio231454_PlaylistManager reach inner receivers, which update the track
 * title, time text, play/pause buttons and list rows. Nearly every method shares the playlist and
 * audioService fields; audioService is set only once the binding started in onStart connects and
 * is cleared in onDestroy, so callers check it for null. Receivers are registered in onStart and
 * unregistered in onStop, so broadcasts are handled only while the screen is started. Ringtone,
 * notification and alarm requests pass through a write-settings check and a storage permission
 * request, and two pending fields carry the chosen type and track index across those asynchronous
 * callbacks.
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
 * The activity is its own click listener for the control buttons and also the adapter's item-click
 * and context-menu listener, which is why refreshPlaylistView passes this three times when it
 * builds the PlaylistAdapter.
 */
public class Radio231454 extends MivorioActivity implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    /**
     * These three codes do two jobs: they are the values stored in pendingRequestCode, and they
     * are the request codes of the storage permission request, so onRequestPermissionsResult can
     * switch on them directly to pick the ringtone type.
     */
    private static final int RINGTONE_REQUEST_CODE = 1;
    private static final int NOTIFICATION_REQUEST_CODE = 2;
    private static final int ALARM_REQUEST_CODE = 3;
    /**
     * Request code for the system write-settings screen; onActivityResult matches it to resume a
     * pending ringtone request once the setting has been granted.
     */
    private static final int REQUEST_CODE_WRITE_SETTINGS = 50;

    /**
     * Ids of the managed dialogs handled by onCreateDialog and onPrepareDialog; the in-progress
     * dialog starts the info fetch while it is being prepared, and the finished result then
     * replaces it with the info dialog.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_TRACK_INFO_IN_PROGRESS = 3;

    /**
     * Context-menu group ids: each item added in onCreateItemContextMenu uses one of these as its
     * group and the track index as its item id, and onContextItemSelected switches on the group to
     * choose the action for that track.
     */
    private static final int CONTEXT_SET_RINGTONE = 1;
    private static final int CONTEXT_SET_NOTIFICATION = 2;
    private static final int CONTEXT_SET_ALARM = 3;
    private static final int CONTEXT_SHARE = 4;
    private static final int CONTEXT_TRACK_INFO = 6;
    private static final int CONTEXT_PLAY_QUEUED = 11;
    private static final int CONTEXT_DOWNLOAD = 12;
    private static final int CONTEXT_REMOVE = 13;
    private static final int CONTEXT_PLAY_DIRECT = 14;
    private static final int CONTEXT_PLAY_LOCAL = 15;
    private static final int CONTEXT_PAUSE = 16;
    private static final int CONTEXT_STOP = 17;
    private static final int CONTEXT_CLEAR = 18;
    private static final int CONTEXT_DELETE = 19;

    private static boolean firstRun = true;
    /**
     * Static, so one checker is shared by every instance of this screen; isParentReachable asks it
     * with the "material" key.
     */
    private static MivorioActivity.ThemeChecker parentChecker = new MivorioActivity.ThemeChecker();

    /**
     * onCreate sets recycler before anything else can use it, and several receivers and handlers
     * call recycler.getAdapter() without a null check, so that order has to stay.
     */
    protected RecyclerView recycler;
    protected LinearLayoutManager layoutManager;

    /**
     * Cached title view, looked up lazily by setTrackTitle. playTrack and onStop set it back to
     * null, and because refreshPlaybackUi writes the service's now-playing text only while this is
     * null, clearing it forces the next refresh to rewrite the title.
     */
    private TextView trackTitleView;
    private TextView currentTimeView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    /**
     * This can stay null when the layout has no seek bar; the receivers and progressUpdater then
     * fall back to updating only the time text.
     */
    private SeekBar seekBar;

    /**
     * Last text passed to setTrackTitle, even when no title view exists. It is saved in the
     * instance state, and the Stopped and now-playing handlers compare it with the no_track string
     * to decide whether to blank the title.
     */
    private String statusText;
    /**
     * A single Toast is created on first use by showToast and reused afterwards, with its text
     * replaced on each call.
     */
    private Toast toast = null;

    private AudioService audioService;
    private AudioServiceReceiver audioReceiver;
    /**
     * serviceBound turns true when audioConnection connects; serviceBinding is set just before
     * bindService. onStart binds only when both are false, and onStop clears both after unbinding,
     * so a bind cannot be issued twice while one is outstanding.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;

    private Playlist playlist;
    private boolean playlistExpandable;
    /**
     * autoPlayPending asks for track 0 to start once both the playlist and the service are
     * present; onCreate resets it to false.
     */
    private boolean autoPlayPending;
    private boolean retainedInstance;
    /**
     * Track to start automatically, or -1 for none. It is read from the launching intent's
     * "AutoPlayTrack" extra only on a fresh create, and whichever of onServiceConnected and
     * refreshPlaylistView first sees both playlist and service consumes it and resets it to -1.
     */
    private int autoPlayTrack = -1;

    private PlayerType playbackMode = PlayerType.STREAM;

    /**
     * Local broadcast manager obtained in onCreate; onStart registers the three receivers with it
     * and onStop unregisters them.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * Receives playback broadcasts from the audio service and mirrors them in the controls and
     * list.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Every action is dropped unless the service is playing this screen's playlist, which
            // is also false while audioService is still null before the binding connects, so
            // broadcasts about another screen's playback leave this UI alone.
            if (isPlayingPlaylist()) {
                if ("net.mivorio.dev260045.app790948.broadcast.STATE_CHANGED".equals(action)) {
                    String stateStr = intent.getStringExtra("net.mivorio.dev260045.app790948.extra.STATE");
                    intent.getIntExtra("net.mivorio.dev260045.app790948.extra.PLAYER_TYPE", 0);
                    // The STATE extra must hold the exact name of a PlaybackState constant;
                    // Enum.valueOf throws IllegalArgumentException for any other name and
                    // NullPointerException for a missing extra.
                    AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateStr);
                    switch (state) {
                        // A new track is being prepared: the title comes from the service, the
                        // pause button shows, any paused blinking stops, and progress and time
                        // restart from zero.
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

                        // For example, when the title reads a now-playing text it is blanked; when
                        // it already shows the no_track string, or statusText is null, it is left
                        // as it is.
                        case Stopped:
                            resetProgress();
                            updatePlayPauseButtons(false);
                            stopBlinking();
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                            break;

                        // refreshPlaybackUi restarts the once-per-second progressUpdater loop and
                        // sets the buttons from the service's own isPlaying.
                        case Playing:
                            isSeekBarEnabled();
                            isTimeVisible();
                            refreshPlaybackUi();
                            updatePlayPauseButtons(true);
                            stopBlinking();
                            break;

                        // Paused keeps the play button visible and makes the time text blink until
                        // the next Preparing, Stopped or Playing state stops it.
                        case Paused:
                            updatePlayPauseButtons(false);
                            startBlinking();
                            break;

                        default:
                            break;
                    }

                    // Rows are redrawn after every state change so each one can show the current
                    // track's new state.
                    RecyclerView.Adapter adapter = recycler.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }

                } else if ("net.mivorio.dev260045.app790948.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        // The SEEK_POSITION extra defaults to 0 when absent, which TimeFormatter
                        // turns into the time text.
                        int position = intent.getIntExtra("net.mivorio.dev260045.app790948.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(position);
                        setTimeText(TimeFormatter.format(position));
                    } else {
                        isTimeVisible();
                        int position = intent.getIntExtra("net.mivorio.dev260045.app790948.extra.SEEK_POSITION", 0);
                        setTimeText(TimeFormatter.format(position));
                    }
                } else if ("net.mivorio.dev260045.app790948.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    isNowPlayingTextEnabled();
                    String text = intent.getStringExtra("net.mivorio.dev260045.app790948.extra.NOW_PLAYING_TEXT");
                    // An empty or missing text shows the no_track string. A non-empty text that
                    // arrives while the service is stopped is replaced by an empty title, unless
                    // the title already shows no_track; for example a late title for a finished
                    // track becomes "" so no stale title is left.
                    if (text == null || text.length() == 0) {
                        text = getString(R.string.no_track);
                    } else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            text = "";
                        }
                    }
                    setTrackTitle(text);

                } else if ("net.mivorio.dev260045.app790948.broadcast.TRACK_CHANGED".equals(action)) {

                } else if ("net.mivorio.dev260045.app790948.broadcast.ERROR".equals(action)) {
                    // The error message replaces the title; a broadcast without an ERROR_MESSAGE
                    // extra leaves the title unchanged.
                    String error = intent.getStringExtra("net.mivorio.dev260045.app790948.extra.ERROR_MESSAGE");
                    if (error != null) {
                        setTrackTitle(error);
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            isAudioCacheEnabled();
        }
    }

    private SetRingtoneReceiver setRingtoneReceiver;

    /**
     * Registered in onStart for the two SetRingtoneService result actions; onReceive only reads
     * the action and acts on neither.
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

    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * Receives the results of load, expand and save requests that this screen sends to
     * Radio231454_PlaylistManager.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("net.mivorio.dev260045.app790948.Radio231454.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Worked out before the playlist field is replaced, so it compares the service
                // with the old playlist: true when the service has no playlist or plays this one,
                // false when it plays another screen's playlist or is not yet bound.
                boolean playingPlaylistState = (audioService != null &&
                        ((audioService.getPlaylist() == null) ||
                        (audioService.getPlaylist().isSamePlaylist(playlist))));

                // Each load resets repeat to OFF whatever was saved under REPEAT_MODE. The shuffle
                // mode is read from the old playlist before the field is replaced, so a shuffle
                // setting survives a reload.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // The manager hands the loaded playlist over through this static getter, not
                // through the broadcast; a null result leaves the current playlist and UI
                // untouched.
                Playlist newPlaylist = Radio231454_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // syncServicePlaylist keeps the service's current track selected in the new
                    // list before the list view is rebuilt from it.
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    // The freshly loaded list is written straight back to
                    // "Radio231454_playlist.json" through the manager.
                    savePlaylist();

                    // When the service was free or already on this playlist, it is pointed at the
                    // new object so both share one list.
                    if (playingPlaylistState) {
                        audioService.setPlaylist(playlist);
                        // The same player type value 3 that this screen puts in every PLAYER_TYPE
                        // extra.
                        audioService.playerType = 3;
                    }

                    isSeekBarEnabled();
                    isTimeVisible();
                    refreshPlaybackUi();

                    // A paused service needs the blinking restarted here because the Paused
                    // broadcast may have come before this playlist was in place.
                    if (audioService != null && isPlayingPlaylist()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                    isAudioCacheEnabled();
                }

            } else if ("net.mivorio.dev260045.app790948.Radio231454.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No stored playlist could be used, so a new one is built from the bundled track
                // resources; the reply arrives as PLAYLIST_EXPANDED.
                expandPlaylist();

            } else if ("net.mivorio.dev260045.app790948.Radio231454.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same handover as PLAYLIST_LOADED, without saving, because expandPlaylist already
                // asks the manager to save after expanding.
                boolean playingPlaylistState = (audioService != null &&
                        ((audioService.getPlaylist() == null) ||
                        (audioService.getPlaylist().isSamePlaylist(playlist))));

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Radio231454_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();

                    if (playingPlaylistState) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    isAudioCacheEnabled();
                }
                // Stopped whether or not a playlist came back, so the refresh spinner started by
                // expandPlaylist always ends on this reply.
                stopRefreshAnimation();

            } else if ("net.mivorio.dev260045.app790948.Radio231454.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

            } else if ("net.mivorio.dev260045.app790948.Radio231454.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The STATUS extra is a PlaylistStatus name; only ERROR_EXPANDING needs handling,
                // to end the spinner that expandPlaylist started.
                String statusStr = intent.getStringExtra("net.mivorio.dev260045.app790948.PlaylistManager.extra.STATUS");
                if (statusStr != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusStr);
                    switch (status) {
                        case ERROR_LOADING:
                        case ERROR_SAVING:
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
    }

    private PlaylistCacheTask playlistCacheTask;

    /**
     * Background pass that reconciles each playlist item's cache entry with the files on disk and
     * with the service's playback, returning TRUE when any entry changed so that onPostExecute
     * redraws the list. onStop cancels it.
     */
    final class PlaylistCacheTask extends AsyncTask {

        @Override
        protected final Object doInBackground(Object[] args) {
            boolean updated = false;

            // Without a playlist or a connected cache service nothing is checked and the result is
            // FALSE.
            if (playlist != null && audioCache != null) {
                // The first flag, from NetworkUtils.isStorageAvailable, decides whether cached
                // files can count as present; the second, from NetworkUtils.isDownloadAllowed,
                // decides whether queued items start downloading.
                boolean networkAvailable = NetworkUtils.isStorageAvailable();
                boolean wifiAvailable = NetworkUtils.isDownloadAllowed();

                if (audioService != null) {
                    boolean playingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    // When the service plays another playlist, AudioItem.empty() stands in for its
                    // track so that no item here is compared with that other track.
                    AudioItem currentItem = playingThisPlaylist ? audioService.getCurrentItem() : AudioItem.empty();
                    int size = playlist.size();

                    // The loop checks isCancelled on every item so cancel(true) from onStop ends
                    // it early.
                    for (int i = 0; (i < size) && !isCancelled(); ++i) {
                        AudioItem item = playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }

                        String uri = item.uri;
                        boolean isCurrentItem = item.isSameAs(currentItem);
                        if (audioCache.hasItem(uri)) {
                            CacheItem cacheItem = audioCache.getItem(uri);
                            // A saved entry whose file is missing, or whose storage is
                            // unavailable, loses its saved flag; a DOWNLOADED entry becomes saved
                            // when its file exists and otherwise drops back to NONE.
                            if (cacheItem.saved) {
                                if (!(networkAvailable && isCachedFileAvailable(uri))) {
                                    audioCache.setItemSaved(uri, false);
                                    updated = true;
                                }

                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                if (networkAvailable && isCachedFileAvailable(uri)) {
                                    audioCache.setItemSaved(uri, true);
                                } else {
                                    audioCache.setItemStatus(uri, CacheItem.CacheState.NONE);
                                }
                                updated = true;
                            }

                            CacheItem.CacheState cacheItemState = cacheItem.state;
                            // Queued entries start downloading only when allowed, and only for
                            // downloadable items that are not live streams.
                            if (wifiAvailable && cacheItemState == CacheItem.CacheState.QUEUED) {
                                if (item.isDownloadable() && !item.type.isLiveStream()) {
                                    audioCache.download(item.uri);
                                }

                            } else if ((cacheItemState == CacheItem.CacheState.PLAYING) ||
                                    (cacheItemState == CacheItem.CacheState.STREAMING))
                            {
                                // PLAYING or STREAMING marks left on anything that is not the
                                // service's current track of this playlist are reset to STOPPED.
                                if (!playingThisPlaylist || !isCurrentItem) {
                                    audioCache.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                    updated = true;
                                }
                            }
                        }

                        // This step is outside the hasItem check, so the current track gets
                        // STREAMING, PLAYING or PAUSED from the service even when the cache had no
                        // entry for it; a stopped service changes nothing here.
                        if (playingThisPlaylist && isCurrentItem) {
                            if (audioService.isPlaying()) {
                                if (audioService.isStreaming()) {
                                    audioCache.setItemStatus(uri, CacheItem.CacheState.STREAMING);
                                } else {
                                    audioCache.setItemStatus(uri, CacheItem.CacheState.PLAYING);
                                }
                                updated = true;
                            } else if (audioService.isPaused()) {
                                audioCache.setItemStatus(uri, CacheItem.CacheState.PAUSED);
                                updated = true;
                            }
                        }
                    }

                } else {
                    // With no service bound, only the saved and downloaded flags are reconciled;
                    // playback marks stay as they are.
                    int size = playlist.size();

                    for (int i = 0; (i < size) && !isCancelled(); ++i) {
                        AudioItem item = playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }

                        String uri = item.uri;
                        if (audioCache.hasItem(uri)) {
                            CacheItem cacheItem = audioCache.getItem(uri);
                            if (cacheItem.saved) {
                                if (!(networkAvailable && isCachedFileAvailable(uri))) {
                                    audioCache.setItemSaved(uri, false);
                                    updated = true;
                                }

                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                if (networkAvailable && isCachedFileAvailable(uri)) {
                                    audioCache.setItemSaved(uri, true);
                                } else {
                                    audioCache.setItemStatus(uri, CacheItem.CacheState.NONE);
                                }
                                updated = true;
                            }
                        }
                    }
                }
            }

            return new Boolean(updated);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            // doInBackground returns a Boolean on every path, so this cast holds; a cancelled task
            // never redraws.
            Boolean update = (Boolean) result;
            if (!isCancelled() && update) {
                if (recycler != null) {
                    RecyclerView.Adapter adapter = recycler.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    /**
     * -1 means not yet set; onCreate fills it from AppInfo.getAppNameResId, and the share code
     * passes it to AppInfo.getAppName for the fallback text.
     */
    int themeColor = -1;
    private int swatchColor;

    /**
     * Starting colours for the controls until applyToolbarTheme replaces them from the toolbar
     * theme or the swatch text colour.
     */
    private int controlColor = 0xDFFFFFFF;
    private int tintColor = 0xDFFFFFFF;
    /**
     * Pending ringtone request: one of the three request codes and the track index, -1 when
     * nothing waits. The request methods set them, and the permission callbacks, onActivityResult
     * and the dialog cancel paths clear them.
     */
    private int pendingRequestCode = -1;
    private int pendingRequestArg = -1;
    /**
     * Each flag gates both adding its context-menu item and acting on it; the ringtone item also
     * needs telephony.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareTrackEnabled = true;
    private boolean shareMenuEnabled = true;

    private boolean cacheBound;
    private AudioCacheService audioCache;
    private ServiceTask cacheHandle;
    /**
     * Connection to the audio cache service; on connect it reads the service from the binder's
     * serviceRef and selects the cache files named below.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder) {
            audioCache = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;
            audioCache.switchFile("audio_cache.dat");
            audioCache.requestMerge("Radio231454_cache.dat");
            isAudioCacheEnabled();
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            cacheHandle = null;
            isAudioCacheEnabled();
        }
    };

    private boolean blinkOn = false;
    /**
     * Each tick flips the time text between visible and invisible; blinkOn changes only when the
     * time view exists, and stopBlinking forces the view back to VISIBLE.
     */
    private Blinker blinkTimer = new Blinker(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkOn ? View.VISIBLE : View.INVISIBLE);
                blinkOn = !blinkOn;
            }
        }
    });

    /**
     * Created with the activity on the main thread, so runnables posted to it run on the UI
     * thread; the track-info code uses it to swap dialogs.
     */
    private final Handler handler = new Handler();
    /**
     * Updates the time text once per second and reschedules itself only while the service reports
     * playing, so the loop ends on its own at pause or stop. A position of -1 shows "0:00".
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        // The loop reposts on the seek bar when there is one and on the time view
                        // otherwise; refreshPlaybackUi removes it from the time view before
                        // posting it again.
                        seekBar.postDelayed(progressUpdater, 1000);
                    }

                } else {
                    isTimeVisible();
                    int position = audioService.getPosition();
                    if (position != -1) {
                        setTimeText(TimeFormatter.format(position));
                    } else {
                        setTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        currentTimeView.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    // Player features that are fixed for this screen.
    private static boolean isSeekBarEnabled() {
        return false;
    }

    private static boolean isTimeVisible() {
        return true;
    }

    private static boolean isNowPlayingTextEnabled() {
        return true;
    }

    private static boolean isAudioCacheEnabled() {
        return false;
    }

    /**
     * Builds share text for one item. For example, title "Song", artist "A" and year "2001" give
     * "Song (A, 2001)"; a shareable URI is appended after a space; an item without a title falls
     * back to its URI. The result is always wrapped in the listening_to string, with an empty
     * argument for a null item.
     */
    private String buildNowPlayingText(AudioItem item) {
        String text = "";

        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                text = title;

                String titleArtist = item.artist;
                String titleAlbum = item.album;
                String titleYear = item.year;

                boolean hasArtist = (titleArtist != null) && (titleArtist.length() > 0);
                boolean hasAlbum = (titleAlbum != null) && (titleAlbum.length() > 0);
                boolean hasYear = (titleYear != null) && (titleYear.length() > 0);

                if (hasArtist || hasAlbum || hasYear) {
                    text = text + " (";
                    if (hasArtist) {
                        text = text + titleArtist;
                        if (hasAlbum) {
                            text = text + ", " + titleAlbum;
                        }
                        if (hasYear) {
                            text = text + ", " + titleYear;
                        }

                    } else if (hasAlbum) {
                        text = text + titleAlbum;
                        if (hasYear) {
                            text = text + ", " + titleYear;
                        }

                    } else if (hasYear) {
                        text = text + titleYear;
                    }
                    text = text + ")";
                }

                if (item.hasShareableUri()) {
                    if (text.length() > 0) {
                        text = text + " ";
                    }
                    text = text + item.uri;
                }

            } else {
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    text = item.uri;
                }
            }
        }

        return getString(R.string.listening_to, text);
    }


    /**
     * Stores the type and track first so the asynchronous paths can read them later. With storage
     * permission already granted it acts at once and clears the pending pair; otherwise it
     * requests the permission, after a rationale dialog when the platform says one should be
     * shown, and onRequestPermissionsResult finishes the job.
     */
    private void requestRingtonePermission(int type, int track) {
        pendingRequestCode = type;
        pendingRequestArg = track;

        int ret = ContextCompat.checkSelfPermission(this,
                "android.permission.WRITE_EXTERNAL_STORAGE");

        if (ret != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    "android.permission.WRITE_EXTERNAL_STORAGE")) {
                showPermissionRationale(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // The request code is the stored type, 1, 2 or 3, which
                                        // onRequestPermissionsResult switches on.
                                        ActivityCompat.requestPermissions(Radio231454.this,
                                                new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
                                                pendingRequestCode);
                                        break;

                                    // Declining, or any other button, drops the pending request so
                                    // onActivityResult cannot replay it later.
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        pendingRequestCode = -1;
                                        pendingRequestArg = -1;
                                        break;

                                    default:
                                        pendingRequestCode = -1;
                                        pendingRequestArg = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingRequestArg = -1;
                            }
                        });

            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, type);
            }

        } else {
            // Maps the request code to the RingtoneManager type; an unknown code does nothing but
            // still clears the pending pair.
            switch (type) {
                case RINGTONE_REQUEST_CODE:
                    setRingtoneFromTrack(track, RingtoneManager.TYPE_RINGTONE);
                    break;

                case NOTIFICATION_REQUEST_CODE:
                    setRingtoneFromTrack(track, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case ALARM_REQUEST_CODE:
                    setRingtoneFromTrack(track, RingtoneManager.TYPE_ALARM);
                    break;

                default:
                    break;
            }

            pendingRequestCode = -1;
            pendingRequestArg = -1;
        }
    }


    /**
     * Runs its checks in order and stops at the first failure with a long toast: external storage
     * must be mounted, a playlist must exist, the index must be valid, the item must not be a live
     * stream, and a ringtone needs telephony. The actual work is left to SetRingtoneService, whose
     * results come back as broadcasts.
     */
    private void setRingtoneFromTrack(int track, int ringtoneType) {
        String storageState = Environment.getExternalStorageState();
        if (!"mounted".equals(storageState)) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
            return;
        }

        if (playlist == null) {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }

        AudioItem item = null;
        // An invalid index, including the -1 left in pendingRequestArg after a reset, leaves item
        // null and ends in the could-not-get-item toast.
        if (playlist.isValidIndex(track)) {
            item = playlist.getItem(track);
        }
        if (item == null) {
            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                    Toast.LENGTH_LONG).show();
            return;
        }

        if (item.type.isLiveStream()) {
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                    getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
            return;
        }

        // Only the ringtone type needs a phone; notification and alarm sounds pass this check on
        // devices without telephony.
        if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                    Toast.LENGTH_LONG).show();
            return;
        }

        Intent intent = new Intent(this, SetRingtoneService.class);
        intent.putExtra("net.mivorio.dev260045.app790948.SetRingtoneService.AUDIO_ITEM", item);
        intent.putExtra("net.mivorio.dev260045.app790948.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
        intent.putExtra("net.mivorio.dev260045.app790948.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
        startService(intent);
    }


    /**
     * Clears the pending task and item first so that cancelling the progress dialog afterwards
     * finds nothing to cancel, then posts the dialog swap to the main-thread handler, so it can be
     * called from any thread.
     */
    void showTrackInfo(final AudioItem item, final TrackInfo2 result) {
        pendingInfoTask = null;
        pendingTrackItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(DIALOG_TRACK_INFO_IN_PROGRESS);
                    setTrackInfo(item, result);
                    // Each new result opens scrolled to the top; a saved scroll offset is only
                    // kept across recreation of the same dialog.
                    trackInfoScrollY = 0;
                    trackInfoShowing = true;
                    showDialog(DIALOG_TRACK_INFO);
                    hasNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * Fills the fields that onPrepareDialog shows. A real result adds its song title after two
     * line separators, for example "Station", blank line, "Tune", plus listener and bitrate lines;
     * an absent or empty result leaves only the item title. Artist, album and year are always
     * blanked, so those rows are hidden.
     */
    private void setTrackInfo(AudioItem item, TrackInfo2 result) {
        String shoutcast;

        // TrackInfo2.empty() is compared by reference, so only that exact object counts as no
        // result.
        if (result != null && result != TrackInfo2.empty()) {
            String eol = System.getProperty("line.separator");

            trackInfoTitle = result.getSongTitle().length() > 0
                    ? item.title + eol + eol + result.getSongTitle() : item.title;

            // A non-zero status picks the online string and zero the offline one.
            shoutcast = getString(result.status != 0 ?
                    R.string.metadata_status_online : R.string.metadata_status_offline) +
                    eol +
                    getString(R.string.metadata_current_listeners,
                            result.currentListeners, result.uniqueListeners) +
                    eol +
                    getString(R.string.metadata_peak_listeners,
                            result.peakListeners) +
                    eol +
                    getString(R.string.metadata_max_listeners,
                            result.maxListeners) +
                    eol +
                    getString(R.string.metadata_bitrate,
                            result.bitrate);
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
     * Connection to the playback service; on connect it refreshes the controls, settles which
     * playlist object the service and the screen share, and runs any pending automatic play.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder) {
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;
            isTimeVisible();
            refreshPlaybackUi();

            if (audioService != null && isPlayingPlaylist() &&
                    audioService.getState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }

            // If the service already holds this screen's playlist, the screen adopts the service's
            // object so both share one current index and state. If the service holds nothing or an
            // empty list, it gets this screen's playlist. A different non-empty playlist in the
            // service is left alone.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.playerType = 3;
                        audioService.setAutoPlay(isAudioCacheEnabled());
                        isAudioCacheEnabled();

                        // The only adapter ever set is the PlaylistAdapter created in
                        // refreshPlaylistView, so the cast holds; it is null until the playlist
                        // has been shown.
                        PlaylistAdapter adapter = (PlaylistAdapter) recycler.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(isAudioCacheEnabled());
                }
                isAudioCacheEnabled();

                // The requested track plays only when the service is stopped, or paused on another
                // playlist, so playback that is already going is not interrupted. The request is
                // consumed either way and the return skips the track-0 fallback.
                if (autoPlayTrack >= 0) {
                    if (audioService.isStopped() || (audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist()))) {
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
        public final void onServiceDisconnected(ComponentName className) {
            serviceBound = false;
        }
    };

    /**
     * Sets the playlist's current index first, even when nothing can be played. The item is taken
     * from the adapter, so before the list has been shown no play intent is sent. Otherwise the
     * service gets this playlist with autoplay off and a play intent for the index; if not yet
     * bound, the same intent is used to bind.
     */
    private void playTrack(int track) {
        if (playlist != null) {
            playlist.setCurrentIndex(track);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recycler.getAdapter();
        AudioItem item = adapter != null ? (AudioItem) adapter.getItem(track) : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);

            Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            playIntent.putExtra("net.mivorio.dev260045.app790948.extra.TRACK_INDEX", track);
            startService(playIntent);

            // Clearing the cached title view makes the next refreshPlaybackUi, called here or from
            // onServiceConnected, rewrite the title with the service's now-playing text.
            trackTitleView = null;
            if (!serviceBound) {
                serviceBinding = true;
                bindService(playIntent, audioConnection, Context.BIND_AUTO_CREATE);
            } else {
                refreshPlaybackUi();
            }
        }
    }

    /**
     * Only the three RingtoneManager types have names; any other value throws
     * IllegalArgumentException, and the callers pass only those three.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        int resId;

        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;

            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(resId);
    }

    private static String getEventName() {
        // Lower-cases the literal, giving "radio_event".
        return "Radio".toLowerCase() + "_event";
    }


    /**
     * Asks the manager to rebuild this playlist from the bundled track resources. An empty shell
     * playlist with path, shuffle, repeat OFF and the class name as id, the same id onCreate gives
     * the built-in list, is handed over through the static setter before the service starts. The
     * reply comes as PLAYLIST_EXPANDED or an ERROR with ERROR_EXPANDING, and both stop the spinner
     * started here.
     */
    private void expandPlaylist() {
        Intent intent = new Intent(
                "net.mivorio.dev260045.app790948.Radio231454.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Radio231454_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Radio231454/radio_playlist_790948_260045_231454";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        Class cls = getClass();
        expander.id = cls.getName();
        Radio231454_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("net.mivorio.dev260045.app790948.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio231454_track_files);
        intent.putExtra("net.mivorio.dev260045.app790948.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio231454_track_titles);
        intent.putExtra("net.mivorio.dev260045.app790948.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio231454_track_descriptions);
        intent.putExtra("net.mivorio.dev260045.app790948.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio231454_track_types);

        intent.putExtra("net.mivorio.dev260045.app790948.PlaylistManager.extra.FILENAME", "Radio231454_playlist.json");
        // The manager saves the expanded list to the same JSON file that loads and saves use,
        // which is why the PLAYLIST_EXPANDED handler does not save again.
        intent.putExtra("net.mivorio.dev260045.app790948.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        startRefreshAnimation();
    }


    /**
     * Creates the adapter on the first call and afterwards only swaps its playlist, then scrolls
     * to the row saved under "listIndex" by savePlaybackState. With the service bound it also runs
     * any pending automatic play, with the same stopped-or-paused-elsewhere rule as
     * onServiceConnected.
     */
    private void refreshPlaylistView() {
        if (recycler == null) {
            return;
        }

        RecyclerView.Adapter ad = recycler.getAdapter();
        if (ad == null) {
            recycler.setAdapter(new PlaylistAdapter(this,
                    this, this,
                    playlist, R.layout.audio_list_row_radio231454));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recycler.getAdapter();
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

        // When the service is not yet bound, the autoplay request stays set for
        // onServiceConnected, so it fires once whichever of the two gets there first.
        if (playlist != null && audioService != null) {
            // With no track requested, track 0 is started only if autoPlayPending is set; the
            // early return leaves that flag unchanged.
            if (autoPlayTrack < 0) {
                if (!autoPlayPending) {
                    return;
                }

                boolean playingThisService = playlist.isSamePlaylist(audioService.getPlaylist());
                boolean serviceStopped = audioService.isStopped();
                boolean servicePaused = audioService.isPaused();

                if (serviceStopped || (servicePaused && !playingThisService)) {
                    playTrack(0);
                }

            } else {
                boolean playingThisService = playlist.isSamePlaylist(audioService.getPlaylist());
                boolean serviceStopped = audioService.isStopped();
                boolean servicePaused = audioService.isPaused();

                if (serviceStopped || (servicePaused && !playingThisService)) {
                    playTrack(autoPlayTrack);
                }

                autoPlayTrack = -1;
            }
            autoPlayPending = false;
        }
    }

    /**
     * A named preferences file holds the shuffle and repeat choices, unlike getPreferences, which
     * is private to this activity and holds the list position.
     */
    private SharedPreferences getPlayerPrefs() {
        return getSharedPreferences(
                "net.mivorio.dev260045.app790948.AudioActivity",
                Context.MODE_PRIVATE);
    }


    /**
     * The mode comes from the screen's playlist, then the service, and is SEQUENTIAL when neither
     * is there.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = null;

        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;

            } else if (audioService != null) {
                mode = audioService.getShuffleMode();

            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }


    /**
     * The mode goes to both the screen's playlist and the service's, which may be one and the same
     * object, and is saved under PLAYLIST_MODE; commit writes synchronously. Menu callers pass
     * null text, so no toast appears for them.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastText) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
        }

        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
        }

        SharedPreferences prefs = getPlayerPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * The service is told through setRepeatMode while the playlist field is set directly; the
     * choice is saved under REPEAT_MODE, although each playlist load resets the playlist's mode to
     * OFF.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastText) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        SharedPreferences prefs = getPlayerPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    // Hands the loaded playlist to the service, keeping the service's current track selected.
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.ensureInitialized();
                // Nothing needs mapping when the service's list matches the new one. A service
                // holding a different playlist returns here without being given the new one.
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The service's index is kept while its item is the service's current track.
                    // Otherwise the current track is searched for in the new list, first as an
                    // item and then by URI; for example a track at index 4 in the old list found
                    // at index 2 in the new one selects 2. A -1 result leaves the new list's index
                    // untouched.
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
                // The new list takes the service's playback state so rows show the right play or
                // pause state straight away.
                newPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * The playlist reaches the manager through the static setter and the intent names only the
     * file; completion comes back as PLAYLIST_SAVED.
     */
    private void savePlaylist() {
        Intent intent = new Intent("net.mivorio.dev260045.app790948.Radio231454.PlaylistManager.action.SAVE",
                null, this, Radio231454_PlaylistManager.class);
        intent.putExtra("net.mivorio.dev260045.app790948.PlaylistManager.extra.FILENAME", "Radio231454_playlist.json");
        Radio231454_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Saves the first fully visible row, with NO_POSITION, as on an empty list, stored as 0, plus
     * the playlist's state and current index, to this activity's private preferences. Nothing is
     * saved before onCreate creates the layout manager.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }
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
    }

    /**
     * True only when the service is bound and holds this screen's playlist; the receivers and
     * button logic depend on this test.
     */
    private boolean isPlayingPlaylist() {
        return ((audioService != null) && (playlist != null) &&
                (playlist.isSamePlaylist(audioService.getPlaylist())));
    }

    /**
     * True only when the cache service is connected, the path is non-empty and a file exists where
     * the cache keeps that item.
     */
    private boolean isCachedFileAvailable(String path) {
        return audioCache != null && path != null && path.length() > 0
                && new File(audioCache.getFilePath(path)).exists();
    }

    /**
     * From API 23 modifying system settings needs an explicit user grant, checked with
     * Settings.System.canWrite; earlier versions grant it at install time, so true is returned.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= 23) {
            return Settings.System.canWrite(this);
        } else {
            return true;
        }
    }

    /**
     * Only a phone type of PHONE_TYPE_NONE counts as no telephony; a missing TelephonyManager is
     * treated as having it.
     */
    private boolean hasTelephony() {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if ((tm != null) && (tm.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE)) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * Looks the view up on first use and quietly does nothing when the layout has no time view.
     */
    private void setTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    private void setTrackTitle(String trackTitle) {
        // statusText is updated even when there is no title view, so the saved instance state
        // keeps the last title.
        statusText = trackTitle;

        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(trackTitle);
        }
    }

    private void startBlinking() {
        if (blinkTimer != null) {
            blinkTimer.start();
        }
    }

    /**
     * Both the stop and the reset to VISIBLE need the time view to have been looked up, so before
     * setTimeText or a blink tick has found it this call does nothing.
     */
    private void stopBlinking() {
        if (blinkTimer != null && currentTimeView != null) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Finds the seek bar lazily, as onStop drops it, then zeroes both progress and time.
     */
    private void resetProgress() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setTimeText("0:00");
    }

    /**
     * refreshItem is the menu's refresh entry while the menu keeps it. progressPending records a
     * spinner request made before that entry existed. needsRefresh decides whether the menu keeps
     * the refresh entry at all. The last two are saved in the instance state.
     */
    private MenuItem refreshItem;
    private boolean progressPending;
    private boolean needsRefresh;

    /**
     * Before the options menu exists the request is only remembered; onCreateOptionsMenu starts
     * the spinner once it finds the refresh entry.
     */
    private void startRefreshAnimation() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            progressPending = false;
        } else {
            progressPending = true;
        }
    }

    /**
     * Also clears progressPending so a menu created later does not start a spinner that is no
     * longer wanted.
     */
    void stopRefreshAnimation() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        progressPending = false;
    }


    /**
     * Pause shows only when the caller says playing and the service holds this playlist; in every
     * other case play shows. For example playing=true while the service plays another screen's
     * list still shows play.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean playingPlaylist = playing && isPlayingPlaylist();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playingPlaylist) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playingPlaylist) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Acts only while the service holds this playlist. With a current track it sets the time and,
     * while playing, restarts progressUpdater after removing any queued copy so only one
     * once-per-second loop runs; without a track it shows "0:00". The buttons follow the service's
     * isPlaying.
     */
    private void refreshPlaybackUi() {
        if (audioService != null && isPlayingPlaylist()) {
            if (audioService.hasCurrentTrack()) {
                // The title is written only when the cached view is null, on first show or after
                // playTrack or onStop cleared it, so titles from broadcasts are not overwritten on
                // every refresh.
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }

                int position = audioService.getPosition();
                setTimeText(position != -1 ? TimeFormatter.format(position) : "0:00");
                if (audioService.isPlaying() && currentTimeView != null) {
                    currentTimeView.removeCallbacks(progressUpdater);
                    currentTimeView.postDelayed(progressUpdater, 1000);
                }

            } else {
                setTimeText("0:00");
            }
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * Asks the manager to load "Radio231454_playlist.json", passing the age limit through
     * unchanged; the reply is PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void startPlaylistLoad(long maxAgeMillis) {
        final Intent intent = new Intent("net.mivorio.dev260045.app790948.Radio231454.PlaylistManager.action.LOAD",
                null, this, Radio231454_PlaylistManager.class);
        intent.putExtra("net.mivorio.dev260045.app790948.PlaylistManager.extra.FILENAME", "Radio231454_playlist.json");
        intent.putExtra("net.mivorio.dev260045.app790948.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    private int displayRotation = -1;
    /**
     * Track-info dialog state shared by setTrackInfo, onPrepareDialog and the instance-state
     * bundle. trackInfoShowing is cleared by the dialog's OK and cancel.
     */
    boolean trackInfoShowing;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    int trackInfoScrollY;
    /**
     * Item whose info is being fetched and the task doing it; both are cleared when a result is
     * shown or the fetch is cancelled, and the item survives recreation under "GettingTrackInfo".
     */
    AudioItem pendingTrackItem;
    TrackInfoTask pendingInfoTask;
    private View trackInfoView;
    /**
     * Volatile so that a write from another thread is seen by readers on the main thread; it is
     * restored from and saved to the "LastBad7Html" key.
     */
    volatile String lastHtml;


    /**
     * True for any non-null value that differs from lastHtml; for example, with lastHtml still
     * null every stream URI counts as new, so onPrepareDialog fetches metadata for it.
     */
    private boolean hasNewHtml(String html) {
        return (html != null) && !html.equals(lastHtml);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }


    /**
     * Handles the control buttons. Play, next and prev need the bound service or fall back to
     * moving the local selection; pause and stop are sent only when a service is bound.
     */
    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }

        switch (view.getId()) {
            case R.id.play:
                // Play gives the service this playlist and sends the current index, or 0 without a
                // playlist, together with the screen's player type.
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    final Intent intent = new Intent(audioService.getPlayAction(),
                            null, this, audioService.getClass());
                    intent.putExtra("net.mivorio.dev260045.app790948.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("net.mivorio.dev260045.app790948.extra.PLAYER_TYPE", 3);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
                break;

            // While the service plays this list, next goes to the service; otherwise only the
            // local current index advances with MANUAL mode and the rows are redrawn, without
            // starting playback.
            case R.id.next:
                if (isPlayingPlaylist()) {
                    final Intent intent = new Intent(audioService.getNextAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceMode.MANUAL);
                    final RecyclerView.Adapter adapter = recycler.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
                break;

            case R.id.pause:
                if (audioService != null) {
                    final Intent intent = new Intent(audioService.getPauseAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }
                break;

            case R.id.stop:
                if (audioService != null) {
                    final Intent intent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }
                break;

            // Mirrors next: the service moves back when it plays this list, otherwise the local
            // selection does.
            case R.id.prev:
                if (isPlayingPlaylist()) {
                    final Intent intent = new Intent(audioService.getPreviousAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.previous();

                    final RecyclerView.Adapter adapter = recycler.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
                break;

            case R.id.indicator_shuffle:
                // Toggles between SEQUENTIAL and SHUFFLE, reading the current mode through
                // getShuffleMode, and confirms with a toast.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                }
                break;

            case R.id.indicator_repeat:
                // This switches on the playlist's current repeat mode, so each tap moves to the
                // next one.
                switch (playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF) {
                    // The cycle is OFF to ONE_TRACK to ALL_TRACKS and back to OFF; without a
                    // playlist the switch starts from OFF and setRepeatMode then updates only the
                    // service and preferences.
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
                break;

            default:
                break;
        }
    }


    /**
     * Sets up views, restores saved state, then picks how the playlist arrives: loaded or expanded
     * by the manager when the track resources call for it, built directly from resources
     * otherwise, or waited for when the manager is already busy. Manager replies arrive through
     * the receiver registered in onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.broadcastManager = LocalBroadcastManager.getInstance(this);

        this.setToolbarTitle(R.string.Radio231454_activity_title);
        // Fills the controls stub with the radio controls layout; the inflated view has no id of
        // its own, while onToolbarSwatchReady looks up the music_controls id.
        ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);
        if (controlsStub != null) {
            controlsStub.setLayoutResource(R.layout.radio_controls);
            controlsStub.setInflatedId(0xffffffff);
            View controlsView = controlsStub.inflate();
            if (controlsView == null) {
                controlsStub.setVisibility(View.GONE);
            }
        }

        // Only play, pause and stop get this activity as click listener here.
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

        recycler = (RecyclerView) findViewById(R.id.recycler);
        recycler.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recycler.setLayoutManager(layoutManager);

        // -1 means no colour yet, so a value set earlier is not overwritten.
        if (themeColor == -1) {
            themeColor = AppInfo.getAppNameResId(this);
        }

        boolean gettingTrackInfo = false;
        // Restores the track-info fields, the title and the spinner and menu flags written by
        // onSaveInstanceState; a non-null saved item means an info fetch was running.
        if (savedInstanceState != null) {
            trackInfoShowing = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            gettingTrackInfo = (pendingTrackItem != null);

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
            needsRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        final Intent intent = getIntent();
        // The autoplay extra is read only on a fresh start, so recreating the screen, for example
        // after rotation, does not start the track again.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayPending = false;

        // When the manager is idle, an expandable track set is loaded from the saved file, while a
        // plain one becomes a playlist here at once and is shown without a manager round trip.
        if (!Radio231454_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Radio231454_track_types,
                    R.array.Radio231454_track_files);
            if (playlistExpandable) {
                needsRefresh = true;
                // The age limit is 0 while a track-info dialog is showing or being fetched, and
                // otherwise one day: 24 × 3600 × 1000 = 86,400,000 ms.
                startPlaylistLoad((trackInfoShowing || gettingTrackInfo) ? 0 : 24 * 3600 * 1000L);

            } else {
                final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Radio231454/radio_playlist_790948_260045_231454";
                final Playlist.PlaylistExpander tracks = expander.addTracks(this,
                        R.array.Radio231454_track_files,
                        R.array.Radio231454_track_titles,
                        R.array.Radio231454_track_descriptions,
                        R.array.Radio231454_track_types);
                tracks.source = Playlist.PlaylistSource.AUTOMATIC;
                tracks.shuffleMode = getShuffleMode();
                tracks.repeatMode = Playlist.RepeatMode.OFF;
                tracks.id = getClass().getName();
                playlist = tracks.build();
                refreshPlaylistView();
            }

        } else {

            // While the manager is busy, only a fresh start recomputes the flags, because after
            // recreation they came from the bundle; a running expansion gets the spinner back.
            if (savedInstanceState == null) {
                boolean playlistEntries = Playlist.isExpandable(this,
                        R.array.Radio231454_track_types,
                        R.array.Radio231454_track_files);

                playlistExpandable = playlistEntries;
                needsRefresh = playlistEntries;
            }

            if (Radio231454_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Makes the hardware volume keys adjust music volume while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.loadContentAd(this, adLayout);

        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 makes applyToolbarTheme take the control colour from the toolbar theme attribute.
        applyToolbarTheme(-1);
    }

    /**
     * Managed dialogs are created once per id and reused until removeDialog. The info dialog keeps
     * its inflated view in trackInfoView so onPrepareDialog and onSaveInstanceState can reach its
     * rows.
     */
    @Override
    protected Dialog onCreateDialog(int dialogId) {
        final Dialog dialog;

        switch (dialogId) {
            case DIALOG_TRACK_INFO:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog,
                                                      int which) {
                                // Clearing the flag on OK and cancel keeps a closed dialog from
                                // being shown again after recreation.
                                trackInfoShowing = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                trackInfoShowing = false;
                            }
                        })
                        .create();
                break;

            case DIALOG_TRACK_INFO_IN_PROGRESS:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        // Cancelling the spinner interrupts the fetch and drops the pending item,
                        // so no result arrives later; removeDialog discards the managed dialog, so
                        // the next request builds it again.
                        if (pendingInfoTask != null) {
                            pendingInfoTask.cancel(true);
                            pendingInfoTask = null;
                            pendingTrackItem = null;
                            removeDialog(DIALOG_TRACK_INFO_IN_PROGRESS);
                        }
                    }
                });
                dialog = progressDialog;
                break;

            default:
                return super.onCreateDialog(dialogId);
        }
        return dialog;
    }

    /**
     * Runs before each showing of a managed dialog. For the info dialog it fills the rows; for the
     * in-progress dialog it starts the fetch, so any showing with pendingTrackItem set launches a
     * task for that item.
     */
    @Override
    protected void onPrepareDialog(int dialogId, Dialog dialog) {
        super.onPrepareDialog(dialogId, dialog);

        if (dialogId == DIALOG_TRACK_INFO) {
            // Rows are filled only while trackInfoShowing holds and the view exists. Each
            // section's heading, divider and text show only when its text is non-empty, so the
            // blanks set by setTrackInfo hide artist, album and year.
            if (trackInfoShowing && trackInfoView != null) {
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
                        // The saved scroll offset is applied in a posted runnable, after the text
                        // has been laid out, so the offset falls within the scrollable height.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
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

        } else if (dialogId == DIALOG_TRACK_INFO_IN_PROGRESS) {
            final AudioItem trackItem = pendingTrackItem;
            if (trackItem != null) {
                // Live streams fetch metadata only when their URI differs from lastHtml; otherwise
                // the dialog is swapped straight to an info view with no result.
                if (trackItem.type.isLiveStream()) {
                    if (hasNewHtml(trackItem.uri)) {
                        pendingTrackItem = trackItem;
                        MetadataFetchTask shoutcastTask = new MetadataFetchTask(new Radio231454MetadataListener(this, trackItem));
                        pendingInfoTask = shoutcastTask;
                        shoutcastTask.execute(new String[]{trackItem.uri});
                        return;
                    }
                    showTrackInfo(trackItem, TrackInfo2.empty());
                    return;
                }

                pendingTrackItem = trackItem;
                TrackInfoCallback listener = new Radio231454TrackInfoHandler(this, trackItem);

                // Assets are read through an AssetFileDescriptor handed to the task; if opening
                // fails, the pending fields are cleared and a runnable for the item is posted to
                // the handler instead.
                if (trackItem.isAsset()) {
                    AssetInfoTask assetTask = new AssetInfoTask(listener);
                    pendingInfoTask = assetTask;
                    try {
                        String uri = trackItem.uri;
                        String folder = playlist != null ? playlist.folder : null;
                        // Asset paths are relative to the playlist folder when it is set, for
                        // example "folder/track.mp3".
                        String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                        assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        pendingInfoTask = null;
                        pendingTrackItem = null;
                        if (handler != null) {
                            handler.post(new Radio231454ShowInfoRunnable(this, trackItem));
                        }
                        return;
                    }
                }

                // Any other item is probed by URI with StreamInfoTask.
                StreamInfoTask urlTask = new StreamInfoTask(listener);
                pendingInfoTask = urlTask;
                urlTask.execute(new String[]{trackItem.uri});
                return;
            }

            // No pending item, for example after the fetch was cancelled, means there is nothing
            // to fetch, so the spinner is removed on the next main-thread turn.
            if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public final void run() {
                        removeDialog(DIALOG_TRACK_INFO_IN_PROGRESS);
                    }
                });
            }
        }
    }

    /**
     * Shows share as a toolbar action unless sharing is disabled, and keeps the refresh entry only
     * when needsRefresh is set, starting a spinner that was requested before the menu existed; the
     * parent's three-argument variant then finishes the menu.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.radio_list_options_menu, menu);

        if (shareMenuEnabled) {
            MenuItem shareMenuItem =
                    menu.findItem(R.id.share);
            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (shareMenuItem != null) {
                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needsRefresh) {
            refreshItem = menu.findItem(R.id.refresh);
            if (progressPending) {
                startRefreshAnimation();
            }

        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        boolean result = super.onCreateOptionsMenu(menuInflater, menu, false);
        return result;
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.loadContentAd(this, adLayout);
    }

    /**
     * Interrupts any running info fetch and drops the pending item and service reference before
     * the activity goes away.
     */
    @Override
    protected void onDestroy() {
        if (pendingInfoTask != null) {
            pendingInfoTask.cancel(true);
            pendingInfoTask = null;
        }

        pendingTrackItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Returns true for handled items; the rest, including the shuffle items and repeat items
     * chosen without a playlist, also go to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean hasResult;

        switch (item.getItemId()) {
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                hasResult = true;
                break;
            }

            case R.id.refresh: {
                // The list position is saved first so refreshPlaylistView scrolls back to it once
                // the expansion arrives.
                savePlaybackState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                hasResult = true;
                break;
            }

            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    hasResult = true;

                } else {
                    hasResult = false;
                }
                break;
            }

            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    hasResult = true;
                } else {
                    hasResult = false;
                }
                break;
            }

            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    hasResult = true;

                } else {
                    hasResult = false;
                }
                break;
            }

            case R.id.share: {
                String text = "";
                // Share text prefers the service's current track, using its now-playing text
                // unless that is the no_track string and appending a shareable URI; next the
                // playlist's current item; and with no text at all, the listening_to string with
                // the app name.
                if (audioService != null && audioService.hasCurrentTrack()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0) {
                        if (!title.equals(getString(R.string.no_track))) {
                            text = getString(R.string.listening_to, title);
                        }
                    }

                    AudioItem item2 = audioService.getCurrentItem();
                    if (item2 != null && item2.hasShareableUri()) {
                        if (text.length() > 0) {
                            text += " ";
                        }
                        text += item2.uri;
                    }

                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    text = buildNowPlayingText(playlist.getCurrentItem());
                }
                if (text.length() == 0) {
                    text = getString(R.string.listening_to, AppInfo.getAppName(this, themeColor));
                }

                Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, text);
                startActivity(shareIntent);

                hasResult = true;
                break;
            }

            case R.id.shuffle_mode_off: {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                hasResult = false;
                break;
            }

            case R.id.shuffle_mode_on: {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                hasResult = false;
                break;
            }

            case R.id.stop: {
                if (audioService != null) {
                    final Intent intent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }
                hasResult = true;
                break;
            }

            default: {
                hasResult = false;
                break;
            }
        }

        if (!hasResult) {
            return (super.onOptionsItemSelected(item));
        }

        return true;
    }


    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * The list position and playback state are saved on every pause, so refreshPlaylistView can
     * restore the scroll position next time.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePlaybackState();
        retainedInstance = false;
    }

    /**
     * Only expandable playlists are refreshed when the screen comes back: a manager status of
     * EXPANDED expands again, SAVED reloads with the one-day limit (86,400,000 ms, which fits in
     * an int), and any other status changes nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdHelper.refresh();

            PlaylistStatus status = Radio231454_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();

            } else if (status == PlaylistStatus.SAVED) {
                startPlaylistLoad(24 * 3600 * 1000);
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
        retainedInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Writes the keys onCreate reads back. The info dialog's scroll offset is read from the live
     * view only while it is showing; otherwise the last stored value is not written.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingTrackItem != null) {
            outState.putParcelable(
                    "GettingTrackInfo", pendingTrackItem);
        }
        outState.putString("LastBad7Html", lastHtml);

        outState.putBoolean("ShowingTrackInfo", trackInfoShowing);
        if (trackInfoShowing && trackInfoView != null) {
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
        outState.putBoolean("NeedRefreshAction", needsRefresh);

        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Binds the audio service with a START intent when no binding is done or pending, registers
     * each receiver once (the null checks skip one already registered), then refreshes the
     * controls, which does nothing until the service connects.
     */
    @Override
    protected void onStart() {
        super.onStart();

        playbackMode = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;

            final Intent intent = new Intent("net.mivorio.dev260045.app790948.audio.action.START",
                    null, this, AudioService.class);
            intent.putExtra("net.mivorio.dev260045.app790948.extra.PLAYER_TYPE", 3);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioReceiver == null) {
            final IntentFilter intentFilter =
                    new IntentFilter("net.mivorio.dev260045.app790948.broadcast.STATE_CHANGED");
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

        if (setRingtoneReceiver == null) {
            final IntentFilter intentFilter =
                    new IntentFilter("net.mivorio.dev260045.app790948.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("net.mivorio.dev260045.app790948.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
            }
        }

        if (playlistManagerReceiver == null) {
            final IntentFilter intentFilter = new IntentFilter(
                    "net.mivorio.dev260045.app790948.Radio231454.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("net.mivorio.dev260045.app790948.Radio231454.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("net.mivorio.dev260045.app790948.Radio231454.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("net.mivorio.dev260045.app790948.Radio231454.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("net.mivorio.dev260045.app790948.Radio231454.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }

        refreshPlaybackUi();
    }

    /**
     * Undoes onStart: saves an expandable playlist unless the manager is already saving or
     * expanding, cancels the cache task, unbinds and resets both binding flags, and unregisters
     * every receiver. It then stops the progress loop and blinking, drops cached views so they are
     * looked up again, and ends the spinner.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if (playlistExpandable && !Radio231454_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (playlistCacheTask != null) {
            playlistCacheTask.cancel(true);
            playlistCacheTask = null;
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
            currentTimeView.removeCallbacks(progressUpdater);
        }
        stopBlinking();

        // With the title view dropped, the first refreshPlaybackUi after the next start rewrites
        // the title from the service.
        trackTitleView = null;

        seekBar = null;

        stopRefreshAnimation();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * A negative position, such as a click on a row that has no adapter position, is ignored.
     */
    @Override
    public void onItemClick(int track) {
        if (track < 0) {
            return;
        }
        playTrack(track);

        getEventName();
        getActivityTitleForAnalytics();
    }


    /**
     * Builds a row's context menu with the track index as every item's id; an invalid index gives
     * no menu items, and the info item needs a non-null item.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int track) {
        if (playlist == null) {
            return;
        }
        if (!playlist.isValidIndex(track)) {
            return;
        }
        AudioItem item = playlist.getItem(track);
        if (item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(CONTEXT_TRACK_INFO, track, 0, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        if (ringtoneEnabled && hasTelephony()) {
            menu.add(CONTEXT_SET_RINGTONE, track, 0, R.string.audio_context_menu_ringtone);
        }

        if (notificationEnabled) {
            menu.add(CONTEXT_SET_NOTIFICATION, track, 0, R.string.audio_context_menu_notification_sound);
        }

        if (alarmEnabled) {
            menu.add(CONTEXT_SET_ALARM, track, 0, R.string.audio_context_menu_alarm_sound);
        }

        if (shareTrackEnabled) {
            menu.add(CONTEXT_SHARE, track, 0, R.string.audio_context_menu_share);
        }
    }

    /**
     * The item id carries the track index and the group the action; an id of -1 goes to the
     * superclass, as does any unknown group.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int index = item.getItemId();
        if (index == -1) {
            return super.onContextItemSelected(item);
        }
        int groupId = item.getGroupId();

        switch (groupId) {
            case CONTEXT_TRACK_INFO:
                if (playlist != null) {
                    AudioItem trackItem = playlist.getItem(index);
                    if (trackItem != null) {
                        trackItem.type.isLiveStream();

                        // Only the item is stored here; preparing the in-progress dialog starts
                        // the fetch.
                        pendingTrackItem = trackItem;
                        showDialog(DIALOG_TRACK_INFO_IN_PROGRESS);
                    }
                }
                break;

            case CONTEXT_SET_RINGTONE:
                if (ringtoneEnabled) {
                    // The write-settings grant comes first; requestWriteSettingsPermission sends
                    // the user to system settings, and onActivityResult then resumes with the
                    // storage permission step.
                    if (canWriteSettings()) {
                        requestRingtonePermission(RINGTONE_REQUEST_CODE, index);
                    } else {
                        requestWriteSettingsPermission(RINGTONE_REQUEST_CODE, index);
                    }
                }
                break;

            case CONTEXT_SET_NOTIFICATION:
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        requestRingtonePermission(NOTIFICATION_REQUEST_CODE, index);
                    } else {
                        requestWriteSettingsPermission(NOTIFICATION_REQUEST_CODE, index);
                    }
                }
                break;

            case CONTEXT_SET_ALARM:
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        requestRingtonePermission(ALARM_REQUEST_CODE, index);
                    } else {
                        requestWriteSettingsPermission(ALARM_REQUEST_CODE, index);
                    }
                }
                break;

            case CONTEXT_SHARE:
                if (shareTrackEnabled) {
                    Intent shareIntent = null;
                    if (playlist != null) {
                        AudioItem trackItem = playlist.getItem(index);
                        if (trackItem != null) {
                            // Shares the same text that buildNowPlayingText gives for the chosen
                            // row; a missing item or playlist shows an error toast and nothing is
                            // sent.
                            String text = buildNowPlayingText(trackItem);
                            if (text.length() == 0) {
                                text = getString(R.string.listening_to,
                                        AppInfo.getAppName(this, themeColor));
                            }

                            shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, text);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
                break;

            case CONTEXT_PLAY_QUEUED:
                if (playlist != null) {
                    AudioItem trackItem = playlist.getItem(index);
                    if (trackItem != null &&
                            trackItem.isDownloadable() &&
                            !trackItem.type.isLiveStream()) {
                        // The play intent is wrapped in a PendingIntent to run once the download
                        // completes. It and the nested load intent each get their own code from
                        // RequestCodes.next, since PendingIntents with equal intents and request
                        // codes are treated as the same one even when their extras differ.
                        int requestCode = RequestCodes.next();
                        Playlist commandPlaylist = playlist;
                        String commandTitle = trackItem.title;

                        final Intent playIntent = new Intent("net.mivorio.dev260045.app790948.audio.action.PLAY",
                                null, this, AudioService.class);
                        playIntent.putExtra("net.mivorio.dev260045.app790948.extra.TRACK_INDEX", index);
                        playIntent.putExtra("net.mivorio.dev260045.app790948.extra.PLAYER_TYPE", 3);
                        if (commandPlaylist != null) {
                            playIntent.putExtra("net.mivorio.dev260045.app790948.extra.PLAYLIST_ID",
                                    commandPlaylist.id);
                        }
                        playIntent.putExtra("net.mivorio.dev260045.app790948.extra.PLAYLIST_MANAGER_PREFIX",
                                Radio231454_PlaylistManager.getActionPrefix());
                        if (commandTitle != null && !commandTitle.isEmpty()) {
                            playIntent.putExtra("net.mivorio.dev260045.app790948.extra.TITLE", commandTitle);
                        }

                        final Intent loadIntent = Radio231454_PlaylistManager.createLoadIntent(this,
                                "Radio231454_playlist.json");
                        playIntent.putExtra("net.mivorio.dev260045.app790948.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.next(),
                                        loadIntent, 0));

                        final PendingIntent pendingIntent = PendingIntent.getService(
                                this, requestCode, playIntent, 0);
                        if (pendingIntent != null) {
                            // A connected cache queues the download directly; otherwise the cache
                            // service is started with the URI and the autoplay intent in the
                            // extras.
                            if (audioCache != null) {
                                audioCache.queueDownload(trackItem.uri, false,
                                        true, pendingIntent);

                            } else {
                                Intent cacheIntent = new Intent("net.mivorio.dev260045.app790948.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra(
                                        "net.mivorio.dev260045.app790948.extra.FROM_URI",
                                        trackItem.uri);

                                cacheIntent.putExtra("net.mivorio.dev260045.app790948.extra.AUTOPLAY", true);
                                cacheIntent.putExtra(
                                        "net.mivorio.dev260045.app790948.extra.AUTOPLAY_INTENT", pendingIntent);

                                startService(cacheIntent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                        }

                    }
                }
                break;

            case CONTEXT_DOWNLOAD:
                if (playlist != null) {
                    AudioItem trackItem = playlist.getItem(index);
                    if (trackItem != null && trackItem.isDownloadable() && !trackItem.type.isLiveStream()) {
                        // Downloads go to the connected cache when there is one and otherwise
                        // through a DOWNLOAD intent with autoplay off.
                        if (audioCache != null) {
                            audioCache.download(trackItem.uri);
                        } else {
                            Intent downloadIntent = new Intent(
                                    "net.mivorio.dev260045.app790948.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra(
                                    "net.mivorio.dev260045.app790948.extra.FROM_URI", trackItem.uri);
                            downloadIntent.putExtra("net.mivorio.dev260045.app790948.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        }
                    }
                }
                break;

            case CONTEXT_REMOVE:
                if (playlist != null && audioCache != null) {
                    AudioItem trackItem = playlist.getItem(index);
                    if (trackItem != null) {
                        audioCache.cancelDownload(trackItem.uri);
                    }
                }
                break;

            case CONTEXT_PLAY_DIRECT:
            case CONTEXT_PLAY_LOCAL:
                playTrack(index);

                getEventName();
                getActivityTitleForAnalytics();
                break;

            // Pause and stop act only when the service plays this playlist and the chosen row is
            // its current track.
            case CONTEXT_PAUSE:
                if (audioService != null && playlist != null) {
                    boolean playingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    if (playingThisPlaylist && playlist.isCurrentIndex(index)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);

                        Intent intent = new Intent(audioService.getPauseAction(),
                                null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;

            case CONTEXT_STOP:
                if (audioService != null && playlist != null) {
                    boolean playingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    if (playingThisPlaylist && playlist.isCurrentIndex(index)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);

                        Intent intent = new Intent(audioService.getStopAction(),
                                null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;

            case CONTEXT_CLEAR:
                if (audioService != null && playlist != null) {
                    boolean updatedNow = false;
                    boolean playingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    // On the current track the service's position is reset as well; on other
                    // tracks only the cache's stored progress is zeroed, and that needs a
                    // connected cache. Rows are redrawn only when something changed.
                    if (playingThisPlaylist && playlist.isCurrentIndex(index)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);

                        audioService.resetPosition();
                        if (audioCache != null) {
                            audioCache.updateProgress(playlist.getUri(index), 0);
                        }
                        updatedNow = true;
                    } else if (audioCache != null) {
                        audioCache.updateProgress(playlist.getUri(index), 0);
                        updatedNow = true;
                    }
                    if (updatedNow) {
                        RecyclerView.Adapter adapter = recycler.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;

            case CONTEXT_DELETE:
                if (playlist != null) {
                    AudioItem trackItem = playlist.getItem(index);
                    if (trackItem != null) {
                        if (audioCache != null) {
                            audioCache.deleteItem(trackItem.uri);
                        } else {
                            Intent deleteIntent = new Intent(
                                    "net.mivorio.dev260045.app790948.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra(
                                    "net.mivorio.dev260045.app790948.extra.FROM_URI", trackItem.uri);
                            startService(deleteIntent);
                        }
                    }
                }
                break;

            default:
                return (super.onContextItemSelected(item));
        }

        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Returning from the system screen resumes the stored request only when both pending
        // values are set and the grant was given; a refusal clears them.
        if (requestCode == REQUEST_CODE_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingRequestArg != -1) {
                    requestRingtonePermission(pendingRequestCode, pendingRequestArg);
                }

            } else {
                pendingRequestCode = -1;
                pendingRequestArg = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * The request code is one of the three types and the track comes from pendingRequestArg. A
     * denial, or an empty result when the request was interrupted, does nothing, and the pending
     * pair is cleared in every case.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[],
                                           int[] grantResults) {
        switch (requestCode) {
            case RINGTONE_REQUEST_CODE:
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromTrack(pendingRequestArg, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case NOTIFICATION_REQUEST_CODE:
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromTrack(pendingRequestArg, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case ALARM_REQUEST_CODE:
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromTrack(pendingRequestArg, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingRequestCode = -1;
        pendingRequestArg = -1;
    }

    /**
     * Stores the request, then explains why settings access is needed; OK opens the system
     * write-settings screen for this package, and the answer arrives in onActivityResult under
     * code 50.
     */
    private void requestWriteSettingsPermission(int type, int track) {
        pendingRequestCode = type;
        pendingRequestArg = track;

        showPermissionRationale(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(
                                        Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:net.mivorio.dev260045.app790948"));
                                startActivityForResult(intent, REQUEST_CODE_WRITE_SETTINGS);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingRequestCode = -1;
                                pendingRequestArg = -1;
                                break;

                            default:
                                pendingRequestCode = -1;
                                pendingRequestArg = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(
                            DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingRequestArg = -1;
                    }
                });
    }

    /**
     * One click listener serves both buttons and tells them apart by which, while the cancel
     * listener covers back and outside taps.
     */
    private void showPermissionRationale(String message,
                                         DialogInterface.OnClickListener onClickListener,
                                         DialogInterface.OnCancelListener onCancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, onClickListener)
                .setNegativeButton(android.R.string.cancel, onClickListener)
                .setOnCancelListener(onCancelListener)
                .create().show();
    }

    /**
     * Empty or null messages are ignored; otherwise the shared toast shows the new text.
     */
    private void showToast(String msg) {
        if (msg != null && msg.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(msg);
                toast.show();
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio231454_activity_title);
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

    /**
     * Asks the static checker with the "material" key whether the parent screen can be reached.
     */
    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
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
     * -1 means no swatch colour, leaving the controls background as it is; the text colour is
     * always passed on to applyToolbarTheme.
     */
    @Override
    protected void onToolbarSwatchReady(int toolbarSwatchColor, int textColor) {
        if (toolbarSwatchColor != -1) {
            swatchColor = toolbarSwatchColor;

            LinearLayout holder = (LinearLayout) findViewById(R.id.music_controls);
            if (holder != null) {
                holder.setBackgroundColor(swatchColor);
            }
        }

        applyToolbarTheme(textColor);
    }

    /**
     * With -1, the control colour comes from the toolbar theme attribute and is kept unchanged
     * when the theme has none; any other value is used as given. tintColor is then derived from
     * the theme. controlColor tints the play, pause and stop buttons and colours the title and
     * time text.
     */
    private void applyToolbarTheme(int defaultColor) {
        if (defaultColor == -1) {
            int textColorResId = ThemeUtils.getThemeResId(this,
                    R.attr.toolbar_theme);
            if (textColorResId != 0) {
                defaultColor = ThemeUtils.getTextColor(ThemeUtils.obtainTheme(this, textColorResId));
                controlColor = defaultColor;
            }
        } else {
            controlColor = defaultColor;
        }
        tintColor = controlColor;

        int toolbarThemeResId = ThemeUtils.getThemeResId(this,
                R.attr.toolbar_theme);
        if (toolbarThemeResId != 0) {
            tintColor = ThemeUtils.getTintColor(ThemeUtils.obtainTheme(this, toolbarThemeResId), controlColor);
        }

        ImageView playButton = (ImageView) findViewById(R.id.play);
        if (playButton != null) {
            playButton.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseButton = (ImageView) findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
        }

        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(controlColor);
        }

        TextView trackTimePosition = (TextView) findViewById(R.id.time_current);
        if (trackTimePosition != null) {
            trackTimePosition.setTextColor(controlColor);
        }


        ImageView stopButton = (ImageView) findViewById(R.id.stop);
        if (stopButton != null) {
            stopButton.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
        }
    }

}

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

public class Radio231538 extends MivorioActivity implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    /**
     * Starts at -1 and is filled once in onCreate from AppInfo.getAppNameResId; the share actions
     * pass it to AppInfo.getAppName to build the fallback "listening to" text when no track text
     * is available.
     */
    int brandIndex = -1;

    /**
     * Which ringtone-type action (1 ringtone, 2 notification, 3 alarm, matching the context-menu
     * groups) is waiting for a permission; -1 means none is pending, and every outcome of the
     * permission flow resets it to -1.
     */
    private int pendingRequestCode = -1;
    /**
     * Despite its name this holds the playlist index of the track waiting for a permission, as
     * stored by requestStorageForRingtone and requestWriteSettingsPermission; -1 means nothing is
     * pending.
     */
    private int pendingRingtoneType = -1;
    private static boolean defaultEnabled = true;

    /**
     * Re-read from PodcastPreferences on every onStart.
     */
    private PlayerType playerMode = PlayerType.STREAM;

    /**
     * Set false in onCreate; when true, the first moment both the playlist and the service exist
     * starts track 0.
     */
    private boolean autoPlayPending;
    /**
     * Track index taken from the launching intent's "AutoPlayTrack" extra on a fresh launch only;
     * it is consumed once, by whichever of onServiceConnected or refreshTrackList first sees both
     * a playlist and a service, and is then reset to -1 so a later reconnect does not restart it.
     */
    private int autoPlayTrack = -1;
    /**
     * True between onRetainCustomNonConfigurationInstance and the next onPause.
     */
    private boolean retainingConfig;
    /**
     * True when the resource arrays describe an expandable playlist; it gates saving in onStop and
     * reloading in onRestart, and is kept across recreation under "PlaylistIsExpandable".
     */
    private boolean playlistExpandable;
    /**
     * The three flags below gate the ringtone, notification-sound and alarm entries of the row
     * context menu and their handlers; as initialised here those entries are not offered, while
     * shareEnabled leaves the share entry on.
     */
    private boolean notificationEnabled = false;
    private boolean ringtoneEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    /**
     * Decides in onCreateOptionsMenu whether the toolbar share action is kept and pinned or
     * removed.
     */
    private boolean shareVisible = true;
    /**
     * Whether the options menu keeps its refresh action; it follows playlistExpandable because
     * only an expandable playlist can be re-expanded.
     */
    private boolean refreshNeeded;
    /**
     * Display rotation captured in onCreate.
     */
    private int rotation = -1;

    /**
     * Shared by all instances of this activity; isParentReachable asks it whether the parent
     * screen for the "material" theme can be reached.
     */
    private static MivorioActivity.ThemeChecker parentChecker = new MivorioActivity.ThemeChecker();

    /**
     * True from the moment dialog 2 is shown until its OK button or cancel clears it; it is saved
     * across recreation and, when set, makes onCreate load the playlist with a zero max age.
     */
    boolean showingTrackInfo;
    /**
     * The running track-info lookup, kept so the progress dialog's cancel and onDestroy can cancel
     * it; showTrackInfo clears it when a result arrives.
     */
    TrackInfoTask infoTask;
    /**
     * Item whose info is being fetched; non-null means a lookup is in flight, and it is saved as
     * "GettingTrackInfo" so a recreated activity knows a lookup was interrupted.
     */
    AudioItem pendingItem;
    /**
     * Compared with an item's uri by hasNewBadHtml; a live stream whose uri equals this value
     * skips the metadata fetch and shows empty info instead.
     */
    volatile String lastBadHtml;
    /**
     * Records that the refresh animation should run although the menu item did not exist yet;
     * onCreateOptionsMenu starts the animation from it once the item is found.
     */
    private boolean refreshInProgress;
    /**
     * The toolbar refresh item, or null while the menu is not built or the refresh action was
     * removed.
     */
    private MenuItem refreshItem;

    /**
     * Scroll offset of the track-info dialog, saved across recreation and reapplied after the
     * description is laid out; TrackInfoRunnable resets it to 0 for a fresh result.
     */
    int trackInfoScrollY;
    /**
     * The six trackInfo strings are written by applyTrackInfo, rendered by onPrepareDialog for
     * dialog 2 and saved in onSaveInstanceState; an empty or null value hides that section of the
     * dialog.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Content view of dialog 2, inflated once in onCreateDialog and reused on every
     * onPrepareDialog.
     */
    private View trackInfoView;

    /**
     * Background colour received from onToolbarSwatchReady and painted onto the controls bar.
     */
    private int toolbarColor;
    /**
     * Both colours start at a fixed value and are overwritten by applyToolbarColors; textColor
     * tints the control icons and texts.
     */
    private int textColor = -536870913;
    private int tintColor = -536870913;

    /**
     * The list shown in the RecyclerView; it is replaced by loaded or expanded lists, or swapped
     * for the service's own instance when both describe the same playlist.
     */
    private Playlist playlist;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Cleared when the cache service disconnects.
     */
    private ServiceTask trackListHelper;
    /**
     * Created lazily once and reused, so a new message replaces the text of the toast already on
     * screen instead of queueing a second one.
     */
    private Toast toast = null;

    /**
     * serviceBound is true only between onServiceConnected and onStop or a disconnect;
     * serviceBinding records that a bind was requested, so onStart does not issue a second bind
     * while one is pending.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * Current phase of the blinking elapsed-time view, flipped on each blinker tick.
     */
    private boolean blinkOn = false;

    /**
     * Created with the activity, so runnables posted from the track-info callbacks run on the
     * activity's looper thread where dialogs may be shown.
     */
    private final Handler handler = new Handler();

    /**
     * All three receivers are created and registered with the local broadcast manager in onStart
     * and unregistered and nulled in onStop; a null field means "register on next start".
     */
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private AudioService audioService;
    private LocalBroadcastManager broadcastManager;

    /**
     * Connection for AudioService; its callbacks reconcile this activity's playlist with the one
     * the service already holds.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder rawBinder) {
            // The binder carries a reference to the service rather than exposing it directly; the
            // null checks that follow cover the case where that reference yields null.
            audioService = (AudioService) ((ServiceBinder) rawBinder).serviceRef.get();
            serviceBound = true;
            // Brings title, time and buttons up to date immediately instead of waiting for the
            // next state broadcast.
            updateNowPlayingUi();

            // A service already paused on this playlist does not broadcast again, so the blinking
            // paused-time display is restarted here.
            if ((audioService != null) && (isPlaybackActive()) && (audioService.getState() == AudioService.PlaybackState.Paused)) {
                if (blinker != null) {
                    blinker.start();
                }
            }

            // Reconciles playlists: a service with no or an empty list receives this one; a
            // service already holding the same playlist keeps its own instance, which this
            // activity and its adapter adopt so the current index and state match what is playing;
            // a service holding a different playlist is left alone.
            if ((playlist != null) && (audioService != null)) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if ((servicePlaylist == null) || (servicePlaylist.size() == 0)) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                }
                else if (playlist.isSamePlaylist(servicePlaylist)) {
                    playlist = servicePlaylist;
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }

                // Starts the requested track only when it would not interrupt anything: the
                // service is stopped, or paused on a different playlist. For example, launched
                // with AutoPlayTrack 2 while the service is playing another list, neither
                // condition holds and nothing starts, yet the request is still discarded.
                if (autoPlayTrack >= 0) {
                    if (audioService.isStopped() || (audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist()))) {
                        playTrackAt(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                }
                else if (autoPlayPending) {
                    playTrackAt(0);
                    autoPlayPending = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the bound flag is cleared; the service reference and serviceBinding stay as
            // they are, so onStart will not rebind until onStop resets serviceBinding.
            serviceBound = false;
        }

    };

    private AudioCacheService audioCacheService;
    private boolean cacheBound;
    /**
     * Connection for AudioCacheService; once connected, the context-menu download actions call the
     * service directly instead of sending start intents.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder rawBinder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) rawBinder).serviceRef.get();
            cacheBound = true;
            // Points the cache service at the shared cache file first and then asks it to merge
            // this activity's own cache file, so the merge happens against the file just selected.
            audioCacheService.switchFile("audio_cache.dat");
            audioCacheService.requestMerge("Radio231538_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            trackListHelper = null;
        }
    };

    private TextView currentTimeView;
    private TextView trackTitleView;
    private SeekBar seekBar;
    private String statusText;

    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * Each tick flips the elapsed-time view between visible and invisible, giving a flashing time
     * while paused; it is started on Paused and stopped, with the view forced visible, on Playing,
     * Stopped, Preparing and in onStop so the time is never left hidden.
     */
    private Blinker blinker = new Blinker(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkOn ? View.VISIBLE : View.INVISIBLE);
                blinkOn = !blinkOn;
            }
        }
    });

    /**
     * Polls the service position once a second and reschedules itself only while the service
     * reports playing, so it ends by itself after a pause or stop; updateNowPlayingUi removes and
     * reposts it to keep a single pending copy.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int seekPosition = audioService.getPosition();
                    // A position of -1 means the service has no position; the time then shows
                    // "0:00", and ProgressBar clamps the -1 progress to its minimum.
                    if (seekPosition != -1) {
                        seekBar.setProgress(seekPosition);
                        setCurrentTimeText(TimeFormatter.format(seekPosition));
                    }
                    else {
                        seekBar.setProgress(seekPosition);
                        setCurrentTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(this, 1000);
                    }
                }
                else {
                    // Same update without a seek bar, rescheduling on the time view instead; this
                    // path assumes currentTimeView was already found, which updateNowPlayingUi
                    // ensures before posting.
                    int seekPosition = audioService.getPosition();
                    if (seekPosition != -1) {
                        setCurrentTimeText(TimeFormatter.format(seekPosition));
                    }
                    else {
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        currentTimeView.postDelayed(this, 1000);
                    }
                }
            }
        }
    };

    /**
     * Binds the current playlist to the list, restores the saved scroll row, and then serves any
     * pending autoplay request. The adapter is created on the first call and only given the new
     * playlist afterwards, so row views and listeners survive reloads.
     */
    private void refreshTrackList() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio231538));
        }
        else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // "listIndex" is the first fully visible row stored by savePlaybackState; it defaults to
        // row 0 on first run.
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int centered = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(centered);
            }
        }

        // Autoplay here requires both the playlist and the service; if the service is not
        // connected yet the request stays pending for onServiceConnected.
        if ((playlist != null) && (audioService != null)) {
            if (autoPlayTrack >= 0) {
                Playlist playingPlaylist = audioService.getPlaylist();
                boolean isSamePlaylist = playlist.isSamePlaylist(playingPlaylist);
                // Plays only if the service is stopped, or paused on another playlist; in every
                // case the request is then cleared so it fires at most once.
                if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist)) {
                    playTrackAt(autoPlayTrack);
                }
                autoPlayTrack = -1;
                autoPlayPending = false;
            }
            else if (autoPlayPending) {
                Playlist playingPlaylist = audioService.getPlaylist();
                boolean isSamePlaylist = playlist.isSamePlaylist(playingPlaylist);
                if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist)) {
                    playTrackAt(0);
                }
                autoPlayPending = false;
            }
        }
    }

    /**
     * Builds the event name "radio_event" from a fixed prefix.
     */
    private static String getEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Makes the given row the playlist's current index, then, if the adapter has an item there and
     * the service reference exists, gives the service this playlist and sends it a play intent
     * carrying the index. recyclerView must already be set, which onCreate does before any row can
     * be tapped.
     */
    private void playTrackAt(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        AudioItem item = null;
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            item = (AudioItem) adapter.getItem(index);
        }
        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                audioService.setAutoPlay(false);
                Intent intent = new Intent(audioService.getPlayAction(), null, this,
                        audioService.getClass());
                intent.putExtra("net.mivorio.dev260045.app790948.extra.TRACK_INDEX", index);
                startService(intent);
                // updateNowPlayingUi sets the title only when trackTitleView is null, so clearing
                // it here forces the new track's title to be written on the next update.
                trackTitleView = null;
                // When not bound, binding is started and onServiceConnected performs the UI
                // refresh; otherwise the refresh happens now.
                if (!serviceBound) {
                    serviceBinding = true;
                    bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
                }
                else {
                    updateNowPlayingUi();
                }
            }
        }
    }

    /**
     * Asks the playlist manager service to rebuild the playlist from the resource arrays and save
     * it afterwards. A template playlist with this activity's path, automatic source, current
     * shuffle mode, repeat off and class-name id is stored in the manager's static slot before the
     * intent is sent, since the intent itself carries only resource ids and the file name. The
     * result arrives as a PLAYLIST_EXPANDED or ERROR broadcast, both of which stop the refresh
     * animation started here.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("net.mivorio.dev260045.app790948.Radio231538.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Radio231538_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Radio231538/radio_playlist_790948_260045_231538";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.id = getClass().getName();
        Radio231538_PlaylistManager.setLoadedPlaylist(expander.build());
        intent.putExtra("net.mivorio.dev260045.app790948.PlaylistManager.extra.FILES_RES_ID", R.array.Radio231538_track_files);
        intent.putExtra("net.mivorio.dev260045.app790948.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio231538_track_titles);
        intent.putExtra("net.mivorio.dev260045.app790948.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio231538_track_descriptions);
        intent.putExtra("net.mivorio.dev260045.app790948.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio231538_track_types);
        intent.putExtra("net.mivorio.dev260045.app790948.PlaylistManager.extra.FILENAME", "Radio231538_playlist.json");
        intent.putExtra("net.mivorio.dev260045.app790948.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
    }

    /**
     * Ignores null or empty messages; otherwise reuses the single toast so rapid messages do not
     * stack.
     */
    private void showToast(String msg) {
        if ((msg != null) && (msg.length() > 0)) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(msg);
                toast.show();
            }
        }
    }

    /**
     * Asks the playlist manager to load "Radio231538_playlist.json", passing the maximum age in
     * milliseconds; onCreate passes one day normally and 0 while track info was being shown or
     * fetched. The outcome arrives as PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED which triggers
     * expandPlaylist.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent("net.mivorio.dev260045.app790948.Radio231538.PlaylistManager.action.LOAD", null,
                this, Radio231538_PlaylistManager.class);
        intent.putExtra("net.mivorio.dev260045.app790948.PlaylistManager.extra.FILENAME", "Radio231538_playlist.json");
        intent.putExtra("net.mivorio.dev260045.app790948.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * The manager's static slot must hold the playlist before the SAVE intent is handled, so it is
     * set first.
     */
    private void savePlaylistState() {
        Intent intent = new Intent("net.mivorio.dev260045.app790948.Radio231538.PlaylistManager.action.SAVE", null,
                this, Radio231538_PlaylistManager.class);
        intent.putExtra("net.mivorio.dev260045.app790948.PlaylistManager.extra.FILENAME", "Radio231538_playlist.json");
        Radio231538_PlaylistManager.setLoadedPlaylist(playlist);
        startService(intent);
    }

    /**
     * Shared preferences file where the shuffle and repeat choices are stored under
     * "PLAYLIST_MODE" and "REPEAT_MODE".
     */
    private SharedPreferences getAudioPreferences() {
        return getSharedPreferences("net.mivorio.dev260045.app790948.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Stores the first fully visible row (0 when none is fully visible) plus the playlist's
     * playback state and current index in this activity's preferences; nothing is saved before the
     * layout manager exists. commit writes synchronously, so the values are on disk before onPause
     * returns or before a refresh starts.
     */
    private void savePlaybackState() {

        if (layoutManager != null) {
            int firstVisibleItem = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisibleItem == RecyclerView.NO_POSITION) {
                firstVisibleItem = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisibleItem);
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
     * True only when the service's playlist is the same playlist as this activity's; the UI
     * updates and AudioServiceReceiver use it so broadcasts about another screen's playback are
     * ignored.
     */
    private boolean isPlaybackActive() {
        boolean result = false;
        if ((audioService != null) && (playlist != null)) {
            result = playlist.isSamePlaylist(audioService.getPlaylist());
        }
        return result;
    }

    /**
     * Copies the service's state into the title, elapsed time, progress poller and play/pause
     * buttons, doing nothing unless the service is playing this playlist.
     */
    private void updateNowPlayingUi() {
        if ((audioService != null) && (isPlaybackActive())) {
            if (audioService.hasCurrentTrack()) {
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }

                int seekPos = audioService.getPosition();
                // -1 from the service means no position, shown as "0:00"; for example 75 seconds
                // would be formatted by TimeFormatter.
                setCurrentTimeText((seekPos != -1) ? TimeFormatter.format(seekPos) : "0:00");
                if (audioService.isPlaying() && (currentTimeView != null)) {
                    currentTimeView.removeCallbacks(progressUpdater);
                    currentTimeView.postDelayed(progressUpdater, 1000);
                }
            }
            else {
                setCurrentTimeText("0:00");
            }

            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * Shows either the play button or the pause button, never both; pause appears only when the
     * caller says the service is playing and the service holds this playlist. Buttons are looked
     * up lazily because onStop clears nothing here but the layout may be inflated late.
     */
    private void updatePlayPauseButtons(boolean verifyIsPlaying) {
        boolean showPauseButton = ((verifyIsPlaying) && (isPlaybackActive()));

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPauseButton) {
                playButton.setVisibility(View.GONE);
            }
            else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPauseButton) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Translates control taps into service intents; without a service reference, play, pause and
     * stop do nothing.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();

            if (id == R.id.play) {
                // The service receives this playlist before the play intent so the index in the
                // intent refers to it; with no playlist the index sent is 0.
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    Intent intent = new Intent(audioService.getPlayAction(), null,
                            this, audioService.getClass());
                    intent.putExtra("net.mivorio.dev260045.app790948.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0 );
                    intent.putExtra("net.mivorio.dev260045.app790948.extra.PLAYER_TYPE", 3);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            }
            else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                }
            }
            else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                }
            }
            else if (id == R.id.prev) {
                // When the service is playing this list, previous and next are delegated to it;
                // otherwise only the playlist's own index moves and the rows are redrawn to show
                // the new current item, with a toast when there is no playlist.
                if (isPlaybackActive()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                }
                else if (playlist != null) {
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
                if (isPlaybackActive()) {
                    Intent intent = new Intent(audioService.getNextAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                }
                else if (playlist != null) {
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
                // Any mode other than SEQUENTIAL counts as shuffled, so a tap from it switches
                // back to SEQUENTIAL.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                }
                else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (id == R.id.indicator_repeat) {
                // Each tap moves to the next repeat mode: OFF, then ONE_TRACK, then ALL_TRACKS.
                Playlist.RepeatMode mode = (playlist != null) ? playlist.repeatMode : getRepeatMode();
                // Without a playlist the starting mode is getRepeatMode(), which is OFF, so the
                // first tap selects ONE_TRACK.
                switch (mode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * If the refresh menu item exists its action view is expanded now; otherwise refreshInProgress
     * is set so onCreateOptionsMenu can start the animation once the item is created.
     */
    private void startRefreshAnimation() {
        boolean start = true;
        if (refreshItem != null) {
            start = false;
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
        }
        refreshInProgress = start;
    }

    /**
     * Collapses the refresh action view if present and clears the deferred-start flag so a later
     * menu rebuild does not restart it.
     */
    private void stopRefreshAnimation() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        refreshInProgress = false;
    }

    /**
     * Negative positions, such as a row that is no longer in the adapter, are ignored.
     */
    @Override
    public final void onItemClick(int position) {
        if (position < 0) {
            return;
        }

        playTrackAt(position);

        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Builds a row's context menu where the group id selects the action and the item id carries
     * the row index, which onContextItemSelected reads back. The track-info entry is added only
     * when the row has an item; ringtone additionally requires telephony, and the other entries
     * follow their enable flags.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu contextMenu, int index) {

        if (playlist != null) {
            if (playlist.isValidIndex(index)) {
                AudioItem item = playlist.getItem(index);
                if (item != null) {
                    contextMenu.setHeaderTitle(item.title);
                    contextMenu.add(6, index, 0, R.string.audio_context_menu_track_info);
                }
                else {
                    contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
                }

                if ((ringtoneEnabled) && (hasTelephony())) {
                    contextMenu.add(1, index, 0, R.string.audio_context_menu_ringtone);
                }
                if (notificationEnabled) {
                    contextMenu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
                }
                if (alarmEnabled) {
                    contextMenu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
                }
                if (shareEnabled) {
                    contextMenu.add(4, index, 0, R.string.audio_context_menu_share);
                }
            }
        }
    }

    /**
     * Dispatches context-menu actions by group id, using the item id as the playlist index; an
     * item id of -1 is not one of this activity's entries and goes to the base class. Handled
     * groups end by returning true; unknown groups go to the base class.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {

        int position = item.getItemId();
        if (position == -1) {
            return super.onContextItemSelected(item);
        }

        int groupId = item.getGroupId();
        AudioItem audioItem;
        Intent intent;

        switch (groupId) {

            // Groups 1 to 3 first need permission to change system settings, then storage
            // permission; the write-settings path opens system settings and resumes through
            // onActivityResult.
            case 1:
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        requestStorageForRingtone(1, position);
                    }
                    else {
                        requestWriteSettingsPermission(1, position);
                    }
                    return true;
                }
                break;

            case 2:
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        requestStorageForRingtone(2, position);
                    }
                    else {
                        requestWriteSettingsPermission(2, position);
                    }
                    return true;
                }
                break;

            case 3:
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        requestStorageForRingtone(3, position);
                    }
                    else {
                        requestWriteSettingsPermission(3, position);
                    }
                    return true;
                }
                break;

            // Shares the row's formatted now-playing text, falling back to the app name; missing
            // playlist or item produce an error toast instead of a share sheet.
            case 4:
                if (shareEnabled) {
                    intent = null;
                    int error = 0;

                    if (playlist != null) {
                        audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            String share = buildNowPlayingText(audioItem);
                            if (share.length() == 0) {
                                share = getString(R.string.listening_to, AppInfo.getAppName(this, brandIndex));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, share);
                        }
                        else {
                            error = R.string.error_could_not_get_selected_item;
                        }
                    }
                    else {
                        error = R.string.error_no_playlist;
                    }

                    if (intent != null) {
                        startActivity(intent);
                    }
                    else if (error != 0) {
                        Toast.makeText(this, error, Toast.LENGTH_LONG).show();
                    }
                    return true;
                }
                break;

            // Remembers the item and shows the progress dialog; onPrepareDialog for dialog 3 then
            // starts the actual lookup for pendingItem.
            case 6:
                if (playlist != null) {
                    audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        audioItem.type.isLiveStream();
                        pendingItem = audioItem;
                        showDialog(3);
                    }
                }
                break;

            // Downloads a non-live, downloadable track and plays it when done. The play intent
            // carries index, player type, playlist id, manager prefix, optional title and a
            // pending intent that reloads the saved playlist, so playback can start even if this
            // activity is gone. Each PendingIntent takes its own code from RequestCodes.next(), so
            // two requests do not overwrite each other's extras.
            case 11:
                if (playlist != null) {
                    audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            PendingIntent playIntent = null;
                            int intentCode = RequestCodes.next();
                            Playlist list = playlist;
                            String title = audioItem.title;
                            intent = new Intent("net.mivorio.dev260045.app790948.audio.action.PLAY", null,
                                    this, AudioService.class);
                            intent.putExtra("net.mivorio.dev260045.app790948.extra.TRACK_INDEX", position);
                            intent.putExtra("net.mivorio.dev260045.app790948.extra.PLAYER_TYPE", 3);
                            if (list != null) {
                                intent.putExtra("net.mivorio.dev260045.app790948.extra.PLAYLIST_ID", list.id);
                            }
                            intent.putExtra("net.mivorio.dev260045.app790948.extra.PLAYLIST_MANAGER_PREFIX",
                                    Radio231538_PlaylistManager.getPrefix());
                            if ((title != null) && (!(title.isEmpty()))) {
                                intent.putExtra("net.mivorio.dev260045.app790948.extra.TITLE", title);
                            }
                            Intent loadIntent = Radio231538_PlaylistManager.createLoadIntent(this, "Radio231538_playlist.json");
                            intent.putExtra("net.mivorio.dev260045.app790948.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                            playIntent = PendingIntent.getService(this, intentCode, intent, 0);

                            if (playIntent != null) {
                                // A bound cache service queues the download directly; otherwise a
                                // DOWNLOAD intent with AUTOPLAY and the play PendingIntent starts
                                // the cache service.
                                if (audioCacheService != null) {
                                    audioCacheService.queueDownload(audioItem.uri, false, true, playIntent);
                                }
                                else {
                                    intent = new Intent(
                                            "net.mivorio.dev260045.app790948.AudioCache.action.DOWNLOAD", null,
                                            getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("net.mivorio.dev260045.app790948.extra.FROM_URI", audioItem.uri);
                                    intent.putExtra("net.mivorio.dev260045.app790948.extra.AUTOPLAY", true);
                                    intent.putExtra("net.mivorio.dev260045.app790948.extra.AUTOPLAY_INTENT",
                                            playIntent);
                                    startService(intent);
                                }
                                getEventName();
                                getActivityTitleForAnalytics();
                            }
                            else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG)
                                        .show();
                                return true;
                            }
                        }
                    }
                }
                break;

            // Download only, without autoplay; live streams and non-downloadable items are
            // skipped.
            case 12:
                if (playlist != null) {
                    audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.download(audioItem.uri);
                            }
                            else {
                                intent = new Intent(
                                        "net.mivorio.dev260045.app790948.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("net.mivorio.dev260045.app790948.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("net.mivorio.dev260045.app790948.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                }
                break;

            // Cancelling needs the bound cache service; without it nothing happens.
            case 13:
                if (playlist != null) {
                    if (audioCacheService != null) {
                        audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            audioCacheService.cancelDownload(audioItem.uri);
                        }
                    }
                }
                break;

            // Both groups simply play the row.
            case 14:
            case 15:
                playTrackAt(position);
                getEventName();
                getActivityTitleForAnalytics();
                break;

            // Pauses only when this row is the current track of the playlist the service is
            // playing; a pause for any other row is dropped.
            case 16:
                if ((audioService != null) && (playlist != null)
                        && (playlist.isSamePlaylist(audioService.getPlaylist()))) {
                    if (playlist.isCurrentIndex(position)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        intent = new Intent(audioService.getPauseAction(), null,
                                this, audioService.getClass());
                        startService(intent);
                        break;
                    }
                }
                break;

            // Same check as the pause group, but sends the stop action.
            case 17:
                if ((audioService != null) && (playlist != null)
                        && (playlist.isSamePlaylist(audioService.getPlaylist()))) {
                    if (playlist.isCurrentIndex(position)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        intent = new Intent(audioService.getStopAction(), null,
                                this, audioService.getClass());
                        startService(intent);
                        break;
                    }
                }
                break;

            // Resets playback progress to 0: for the track the service is playing, both the
            // service position and the cache record are reset; for other rows only the cache
            // record, which needs the bound cache service. Rows are redrawn only if something
            // changed.
            case 18:
                if ((audioService != null) && (playlist != null)) {
                    boolean update = false;
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        audioService.resetPosition();
                        if (audioCacheService != null) {
                            audioCacheService.updateProgress(playlist.getUri(position), 0);
                        }
                        update = true;
                    }
                    else if (audioCacheService != null) {
                        audioCacheService.updateProgress(playlist.getUri(position), 0);
                        update = true;
                    }
                    if (update) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;

            // Deletes the row's cached file through the bound service, or through a DELETE intent
            // when not bound.
            case 19:
                if (playlist != null) {
                    audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteItem(audioItem.uri);
                        }
                        else {
                            intent = new Intent(
                                    "net.mivorio.dev260045.app790948.AudioCache.action.DELETE", null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("net.mivorio.dev260045.app790948.extra.FROM_URI", audioItem.uri);
                            startService(intent);
                        }
                    }
                }
                break;

            default:
                return super.onContextItemSelected(item);
        }

        return true;
    }

    /**
     * Remembers the text in statusText so it survives recreation and can be compared with the "no
     * track" string, then writes it to the title view, looked up lazily.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Looks the elapsed-time view up lazily and writes the text when the view exists.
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
     * Formats an item as "title (album, artist, year)" using only the non-empty parts, adds the
     * uri when it is shareable, and falls back to the uri when there is no title. For example
     * title "Song", empty album, artist "Band", year "1999" gives "Song (Band, 1999)". The result
     * is always wrapped in the R.string.listening_to format, so even an empty item yields that
     * wrapper text.
     */
    private String buildNowPlayingText(AudioItem item) {
        String displayText = "";

        if (item != null) {
            String title = item.title, album = item.album, artist = item.artist, year = item.year;
            boolean hasTitle = ((title != null) && (title.length() > 0));
            boolean hasAlbum = ((album != null) && (album.length() > 0));
            boolean hasArtist = ((artist != null) && (artist.length() > 0));
            boolean hasYear = ((year != null) && (year.length() > 0));
            if (hasTitle) {
                displayText = title;
                if (hasAlbum || hasArtist || hasYear) {
                    displayText += " (";
                    if (hasAlbum) {
                        displayText += album;
                        if (hasArtist) {
                            displayText += ", " + artist;
                        }
                        if (hasYear) {
                            displayText += ", " + year;
                        }
                    }
                    else if (hasArtist) {
                        displayText += artist;
                        if (hasYear) {
                            displayText += ", " + year;
                        }
                    }
                    else if (hasYear) {
                        displayText += year;
                    }
                    displayText += ")";
                }
                if (item.hasShareableUri()) {
                    if (displayText.length() > 0) {
                        displayText += " ";
                    }
                    displayText += item.uri;
                }
            }
            else {
                String filename = item.uri;
                if ((filename != null) && (filename.length() > 0)) {
                    displayText = item.uri;
                }
            }
        }

        return getString(R.string.listening_to, displayText);
    }

    /**
     * Checks, in order, that external storage is mounted, a playlist exists, the index is valid,
     * the item is not a live stream and, for a ringtone, that the device has telephony; each
     * failure shows its own toast. Only when all pass is SetRingtoneService started with the item,
     * playlist folder and type.
     */
    private void setRingtoneOfType(int index, int type) {
        boolean good = Environment.MEDIA_MOUNTED.equals(Environment
                .getExternalStorageState());

        if (good) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(index)) {
                    item = playlist.getItem(index);
                }

                if (item != null) {
                    if (item.type.isLiveStream()) {
                        String error = getString(R.string.unable_to_set_live_stream,
                                getRingtoneTypeName(type));
                        Toast.makeText(this, error, Toast.LENGTH_LONG).show();
                    }
                    else if ((!hasTelephony()) && (type == RingtoneManager.TYPE_RINGTONE)) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                    else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("net.mivorio.dev260045.app790948.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("net.mivorio.dev260045.app790948.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("net.mivorio.dev260045.app790948.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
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
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps the three RingtoneManager types to display names; any other value throws, and callers
     * pass only those three constants.
     */
    private String getRingtoneTypeName(int type) {
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
        }
        throw new IllegalArgumentException("Invalid type: " + type);
    }

    @Override
    protected void setContentView() {
        // Hook from the base class that supplies this screen's layout.
        setContentView(R.layout.audio_main);
    }

    /**
     * Builds the screen, restores saved state and chooses where the playlist comes from. The
     * controls stub must be inflated before the buttons are looked up, and the RecyclerView and
     * its layout manager must exist before refreshTrackList can bind the playlist.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio231538_activity_title);

        ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.radio_controls);
            // -1 is View.NO_ID, so the inflated controls keep the id defined in their own layout.
            viewStub.setInflatedId(-1);
            View controls = viewStub.inflate();
            if (controls == null) {
                viewStub.setVisibility(View.GONE);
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

        if (brandIndex == -1) {
            brandIndex = AppInfo.getAppNameResId(this);
        }

        boolean gettingTrackInfo = false;
        // Restoring statusText rewrites the title at once, before any service broadcast arrives.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            gettingTrackInfo = (pendingItem != null);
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

        Intent intent = getIntent();
        // The autoplay extra is read only on a fresh launch, so recreation after rotation does not
        // replay the track.
        if ((intent != null) && (savedInstanceState == null)) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;

        // While the manager is idle, an expandable playlist is loaded from the saved file and a
        // fixed one is built straight from the resource arrays; while it is busy, its pending
        // broadcast will deliver the list, so only the flags and the refresh animation are
        // restored.
        if (!Radio231538_PlaylistManager.isLoading(this)) {
            playlistExpandable = false;
            boolean hasTracks = Playlist.isExpandable(this,
                    R.array.Radio231538_track_types,
                    R.array.Radio231538_track_files);
            if (hasTracks) {
                playlistExpandable = true;
                refreshNeeded = true;
                long maxAge = 86400 * 1000L; // 1 day
                // A zero max age is used when track info was showing or being fetched.
                if ((showingTrackInfo) || (gettingTrackInfo)) {
                    maxAge = 0;
                }
                loadPlaylist(maxAge);
            }
            else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Radio231538/radio_playlist_790948_260045_231538";
                Playlist.PlaylistExpander filled = expander.addTracks(this, R.array.Radio231538_track_files,
                                R.array.Radio231538_track_titles,
                                R.array.Radio231538_track_descriptions,
                                R.array.Radio231538_track_types);
                filled.source = Playlist.PlaylistSource.AUTOMATIC;
                filled.shuffleMode = getShuffleMode();
                filled.repeatMode = Playlist.RepeatMode.OFF;
                filled.id = getClass().getName();
                playlist = filled.build();
                refreshTrackList();
            }
        }
        else {
            // On recreation these flags were already restored from the saved state, so they are
            // recomputed only on a fresh start.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Radio231538_track_types,
                        R.array.Radio231538_track_files);
                refreshNeeded = playlistExpandable;
            }
            if (Radio231538_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Makes the hardware volume keys adjust the music stream while this screen is showing.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }

        // -1 asks applyToolbarColors to take the text colour from the toolbar theme.
        applyToolbarColors(-1);
    }

    /**
     * -1 means derive textColor from the theme named by the toolbar_theme attribute; when that
     * theme is missing the previous textColor is kept. The colour then tints the play, pause and
     * stop icons with SRC_IN and colours the title and time texts; tintColor is derived from the
     * same theme.
     */
    private void applyToolbarColors(int color) {
        if (color == -1) {
            int resId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (resId != 0) {
                color = ThemeUtils.getTextColor(ThemeUtils.obtainTheme(this, resId));
                textColor = color;
            }
        }
        else {
            textColor = color;
        }
        tintColor = textColor;
        int resId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (resId != 0) {
            tintColor = ThemeUtils.getTintColor(ThemeUtils.obtainTheme(this, resId), textColor);
        }

        ImageView imageView = null;
        imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = null;
        textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(textColor);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(textColor);
        }

        imageView = (ImageView) findViewById(R.id.stop);
        if (imageView != null) {
            imageView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * A bgColor of -1 means no colour is available, and the controls bar keeps its background; the
     * title colour is always passed on, where -1 again means the theme colour.
     */
    @Override
    protected void onToolbarSwatchReady(int bgColor, int titleColor) {

        if (bgColor != -1) {
            toolbarColor = bgColor;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
        }

        applyToolbarColors(titleColor);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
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
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    /**
     * Parent screen class names come from the activity_000_classes resource array.
     */
    @Override
    public String[] getParentClassNamesArray() {
        String[] parentClasses = getResources().getStringArray(R.array.activity_000_classes);
        return parentClasses;
    }

    /**
     * Binds the audio service unless a bind is already done or pending, registers the three
     * receivers if they are absent, and refreshes the now-playing display. The bind uses the START
     * action with the same player type the play intents carry.
     */
    @Override
    protected void onStart() {
        super.onStart();

        playerMode = PodcastPreferences.getPlayerType(this);

        if ((!serviceBound) && (!serviceBinding)) {
            serviceBinding = true;
            Intent intent = new Intent("net.mivorio.dev260045.app790948.audio.action.START", null,
                    this, AudioService.class);
            intent.putExtra("net.mivorio.dev260045.app790948.extra.PLAYER_TYPE", 3);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "net.mivorio.dev260045.app790948.broadcast.STATE_CHANGED");
            filter.addAction("net.mivorio.dev260045.app790948.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("net.mivorio.dev260045.app790948.broadcast.POSITION_CHANGED");
            filter.addAction("net.mivorio.dev260045.app790948.broadcast.TRACK_CHANGED");
            filter.addAction("net.mivorio.dev260045.app790948.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, filter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "net.mivorio.dev260045.app790948.SetRingtoneService.RINGTONE_SET");
            filter.addAction("net.mivorio.dev260045.app790948.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "net.mivorio.dev260045.app790948.Radio231538.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("net.mivorio.dev260045.app790948.Radio231538.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("net.mivorio.dev260045.app790948.Radio231538.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("net.mivorio.dev260045.app790948.Radio231538.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("net.mivorio.dev260045.app790948.Radio231538.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }

        }

        updateNowPlayingUi();
    }

    /**
     * Saves the playlist first, while it is still intact, unless the manager is already saving;
     * then cancels the cache task, unbinds, unregisters the receivers and stops the timers.
     * Clearing trackTitleView and seekBar makes the next start look the views up again, and
     * clearing serviceBinding lets onStart bind afresh.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if (playlistExpandable) {
            if (!Radio231538_PlaylistManager.isSaving(this)) {
                savePlaylistState();
            }
        }
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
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
        if (currentTimeView != null) {
            currentTimeView.removeCallbacks(progressUpdater);
        }
        // The blinker may have left the time view invisible, so it is forced visible when blinking
        // stops.
        if ((blinker != null) && (currentTimeView != null)) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }

        trackTitleView = null;
        seekBar  = null;
        stopRefreshAnimation();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Saves scroll row and playback state each time the screen leaves the foreground.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePlaybackState();
        retainingConfig = false;
    }

    /**
     * Cancels any running track-info lookup so its callback does not reach a destroyed activity.
     */
    @Override
    protected void onDestroy() {
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Re-syncs an expandable playlist with the manager when the screen returns: if the manager's
     * last status is EXPANDED the list is expanded again, and if it is SAVED it is reloaded with a
     * one-day max age; other statuses leave the current list.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdHelper.refresh();
            PlaylistStatus status = Radio231538_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                long maxAge = 86400 * 1000L; // 1 day
                loadPlaylist(maxAge);
            }
        }
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * The track-info scroll offset is read from the live scroll view only while dialog 2 is
     * showing; otherwise the last stored value is saved.
     */
    @Override
    public void onSaveInstanceState(Bundle state) {
        super.onSaveInstanceState(state);

        if (pendingItem != null) {
            state.putParcelable("GettingTrackInfo", pendingItem);
        }
        state.putString("LastBad7Html", lastBadHtml);
        state.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if ((showingTrackInfo) && (trackInfoView != null)) {
            View scroller = trackInfoView.findViewById(R.id.scrollview);
            if (scroller != null) {
                trackInfoScrollY = scroller.getScrollY();
                state.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        state.putString("TrackInfoTitle", trackInfoTitle);
        state.putString("TrackInfoAlbum", trackInfoAlbum);
        state.putString("TrackInfoArtist", trackInfoArtist);
        state.putString("TrackInfoYear", trackInfoYear);
        state.putString("TrackInfoShoutcast", trackInfoShoutcast);
        state.putString("TrackInfoDescription", trackInfoDescription);
        state.putBoolean("StartProgressWhenActionReady", refreshInProgress);
        state.putBoolean("NeedRefreshAction", refreshNeeded);
        state.putBoolean("PlaylistIsExpandable", playlistExpandable);
        state.putString("StatusText", statusText);

    }

    @Override
    protected void onRestoreInstanceState(Bundle state) {
        super.onRestoreInstanceState(state);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio231538_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    /**
     * Inflates the toolbar menu, keeping share pinned as an action when shareVisible, and keeping
     * refresh only when refreshNeeded. If a refresh was asked for before this menu existed,
     * refreshItem is now set, so startRefreshAnimation expands it instead of deferring again.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();

        inflater.inflate(R.menu.radio_list_options_menu, menu);

        if (shareVisible) {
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

        if (refreshNeeded) {
            refreshItem = menu.findItem(R.id.refresh);
            if (refreshInProgress) {
                startRefreshAnimation();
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

    /**
     * Handles toolbar actions; any action left with result false, including both shuffle choices
     * and repeat choices without a playlist, is passed on to the base class.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Playlist.ShuffleMode mode = null;
        Playlist.RepeatMode rmode = null;

        int itemId = item.getItemId();
        boolean result = false;
        switch (itemId) {

            // The list position is saved before expanding so the same row is scrolled to when the
            // new list arrives.
            case R.id.refresh:
                savePlaybackState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                result = true;
                break;

            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track,
                        Toast.LENGTH_LONG).show();
                result = true;
                break;

            // The null message makes these mode changes silent, unlike the indicator taps that
            // show a toast.
            case R.id.shuffle_mode_off:
                mode = Playlist.ShuffleMode.SEQUENTIAL;
                setShuffleMode(mode, null);
                break;

            case R.id.shuffle_mode_on:
                mode = Playlist.ShuffleMode.SHUFFLE;
                setShuffleMode(mode, null);
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    rmode = Playlist.RepeatMode.OFF;
                    setRepeatMode(rmode, null);
                    result = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    rmode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(rmode, null);
                    result = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    rmode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(rmode, null);
                    result = true;
                }
                break;

            // Builds the share text from the service's now-playing text when it has a current
            // track, ignoring the "no track" placeholder and appending a shareable uri; otherwise
            // from the playlist's current item; and finally from the app name. For example,
            // now-playing "Song" with a shareable uri gives the listening-to text, a space, then
            // the uri.
            case R.id.share:
                String share = "";
                if ((audioService != null) && (audioService.hasCurrentTrack())) {
                    String title = audioService.getNowPlayingText();
                    if ((title != null) &&
                            (title.length() > 0) && (!title.equals(getString(R.string.no_track)))) {
                        share = getString(R.string.listening_to, title);
                    }
                    AudioItem item1 = audioService.getCurrentItem();
                    if ((item1 != null) && (item1.hasShareableUri())) {
                        if (share.length() > 0) {
                            share += " ";
                        }
                        share += item1.uri;
                    }
                }
                else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                    share = buildNowPlayingText(playlist.getCurrentItem());
                }
                if (share.length() == 0) {
                    share = getString(R.string.listening_to, AppInfo.getAppName(this, brandIndex));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, share);
                startActivity(intent);
                result = true;
                break;

            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());
                    startService(stopIntent);
                }
                result = true;
                break;

        }

        // Invoke base class implementation if required. Otherwise, return the result.
        if (result == false) {
            result = super.onOptionsItemSelected(item);
        }

        return result;
    }

    /**
     * Dialog 2 is filled from the trackInfo fields on every display; dialog 3 starts a new lookup
     * on every display, because onPrepareDialog runs each time showDialog is called even for a
     * cached dialog.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            if ((showingTrackInfo) && (trackInfoView != null)) {
                TextView text = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (text != null) {
                    String title = (trackInfoTitle != null) && (trackInfoTitle.length() > 0) ?
                            trackInfoTitle : getString(R.string.track_has_no_title);
                    text.setText(title);
                }

                // Each optional section has a heading, a divider line and a text view that are
                // shown or hidden together, so an empty artist, album, year, shoutcast or
                // description leaves no gap.
                View heading = null;
                View line = null;

                heading = trackInfoView.findViewById(R.id.artist_heading);
                line = trackInfoView.findViewById(R.id.artist_line);
                text = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(trackInfoArtist);
                        text.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                text = (TextView) trackInfoView.findViewById(R.id.album_text);
                if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(trackInfoAlbum);
                        text.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                text = (TextView) trackInfoView.findViewById(R.id.year_text);
                if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(trackInfoYear);
                        text.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                text = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(trackInfoShoutcast);
                        text.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                text = (TextView) trackInfoView.findViewById(R.id.description_text);
                if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(trackInfoDescription);
                        text.setVisibility(View.VISIBLE);

                        final ScrollView scroller = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scroller != null) {
                            // The scroll is posted so it runs after the newly set description has
                            // been laid out; scrolling earlier could be limited by the old content
                            // height.
                            scroller.post(new Runnable() {
                                @Override
                                public void run() {
                                    scroller.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }

            }
        }
        else if (id == 3) {
            // Chooses the lookup: a live stream whose uri differs from lastBadHtml fetches
            // metadata, a live stream equal to it shows empty info at once, a remote file uses
            // StreamInfoTask and an asset uses AssetInfoTask on the opened file descriptor.
            final AudioItem item = pendingItem;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    if (hasNewBadHtml(item.uri) == true) {
                        pendingItem = item;
                        MetadataFetchTask metadataTask = new MetadataFetchTask(new Radio231538MetadataResultListener(this, item));
                        infoTask = metadataTask;
                        metadataTask.execute(new String[] { item.uri });
                    }
                    else {
                        showTrackInfo(item, TrackInfo2.empty());
                    }
                }
                else {
                    pendingItem = item;
                    TrackInfoCallback streamCallback = new Radio231538TrackInfoLoadedCallback(this, item);
                    if (item.isAsset() == false) {
                        StreamInfoTask streamTask = new StreamInfoTask(streamCallback);
                        infoTask = streamTask;
                        streamTask.execute(new String[] { item.uri });
                    }
                    else {
                        AssetInfoTask assetTask = new AssetInfoTask(streamCallback);
                        infoTask = assetTask;
                        try {
                            String path = item.uri;
                            // Asset paths are relative to the playlist folder when one is set; for
                            // example folder "a" and uri "b.mp3" open "a/b.mp3".
                            String folder = (playlist != null) ? playlist.folder : null;
                            if ((folder != null) && (!"".equals(folder))) {
                                path = folder + "/" + path;
                            }
                            assetTask.execute(new AssetFileDescriptor[] { getAssets().openFd(path) });
                        }
                        catch (IOException e) {
                            e.printStackTrace();
                            infoTask = null;
                            pendingItem = null;
                            if (handler != null) {
                                handler.post(new Radio231538TrackInfoErrorRunnable(this));
                            }
                        }
                    }
                }
            }
            else {
                // With no pending item, a "no track" toast is posted.
                if (handler != null) {
                    handler.post(new NoTrackRunnable(this));
                }
            }
        }
    }

    /**
     * Builds dialog 2, the track-info view, and dialog 3, the indeterminate progress shown while a
     * lookup runs; other ids go to the base class.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;

        switch (id) {
            case 2:
                LayoutInflater inflater = LayoutInflater.from(this);

                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int which) {
                                // OK and cancel both clear showingTrackInfo so a later recreation
                                // does not reopen the dialog.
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
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        // Cancelling the progress dialog cancels the lookup and removes dialog 3
                        // entirely, so the next request builds it fresh.
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });
                dialog = progressDialog;
                break;

            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    /**
     * Receives a finished lookup: the task and pending item are cleared at once, and the dialog
     * switch is posted to the handler so it runs on the activity's looper thread.
     */
    void showTrackInfo(AudioItem item, TrackInfo2 info) {
        infoTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new TrackInfoRunnable(this, item, info));
        }
    }

    /**
     * Fills the fields read by dialog 2. With real info, the title becomes the item title, a blank
     * line and the song title, and the shoutcast text lists online status, current and unique
     * listeners, peak, maximum and bitrate on separate lines; with null or the shared empty
     * instance, compared by reference, only the title is set. Artist, album and year are always
     * blanked, so those sections stay hidden.
     */
    private void applyTrackInfo(AudioItem item, TrackInfo2 info) {
        String shoutcast;
        if ((info != null) && (info != TrackInfo2.empty())) {
            String nl = System.getProperty("line.separator");
            trackInfoTitle = (info.getSongTitle().length() > 0) ? (item.title + nl + nl + info.getSongTitle()) : item.title;
            shoutcast = getString(((info.status != 0) ?
                    R.string.metadata_status_online : R.string.metadata_status_offline )) + nl +
                    getString(R.string.metadata_current_listeners,
                            info.currentListeners, info.uniqueListeners) + nl +
                    getString(R.string.metadata_peak_listeners, info.peakListeners) + nl +
                    getString(R.string.metadata_max_listeners, info.maxListeners) + nl +
                    getString(R.string.metadata_bitrate, info.bitrate);
        }
        else {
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
     * Runs on the handler; the order matters because dialog 2's onPrepareDialog reads the fields,
     * so the progress dialog is removed and the fields filled before the track-info dialog is
     * shown.
     */
    final class TrackInfoRunnable implements Runnable {

        private Radio231538 activity;
        private AudioItem item;
        private TrackInfo2 info;

        TrackInfoRunnable(Radio231538 owner, AudioItem trackItem, TrackInfo2 trackInfo) {
            activity = owner;
            item = trackItem;
            info = trackInfo;
        }

        @Override
        public void run() {
            activity.removeDialog(3);
            activity.applyTrackInfo(item, info);
            activity.trackInfoScrollY = 0;
            activity.showingTrackInfo = true;
            activity.showDialog(2);
            activity.hasNewBadHtml(item.uri);
        }
    }

    /**
     * True for any non-null string that differs from lastBadHtml; for example with lastBadHtml
     * null, uri "x" gives true, while a null uri gives false.
     */
    private boolean hasNewBadHtml(String html) {
        return ((html != null) && (!html.equals(lastBadHtml)));
    }

    /**
     * Posted when dialog 3 has no item to look up; shows the "no track" string as a toast.
     */
    final class NoTrackRunnable implements Runnable {

        private Radio231538 activity;

        NoTrackRunnable(Radio231538 owner) {
            activity = owner;
        }

        @Override
        public void run() {
            if (activity != null) {
                String error = activity.getString(R.string.no_track);
                activity.showToast(error);
            }
        }
    }

    /**
     * Mirrors the audio service's broadcasts into this screen, but returns at once unless the
     * service's playlist is this activity's, so another screen's playback never changes these
     * controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isPlaybackActive()) {
                return;
            }

            if ("net.mivorio.dev260045.app790948.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("net.mivorio.dev260045.app790948.extra.STATE");
                intent.getIntExtra("net.mivorio.dev260045.app790948.extra.PLAYER_TYPE", 0);
                // valueOf throws if the state extra is missing or not a PlaybackState name.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                switch (state) {
                    case Playing:
                        updateNowPlayingUi();
                        updatePlayPauseButtons(true);
                        if ((blinker != null) && (currentTimeView != null)) {
                            blinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        break;
                    // Paused shows the play button and starts the flashing time; the position
                    // stays where it stopped.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinker != null) {
                            blinker.start();
                        }
                        break;
                    // Stopped resets the seek bar and time to zero and blanks the title unless it
                    // already shows the "no track" text.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        if ((blinker != null) && (currentTimeView != null)) {
                            blinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if ((statusText != null) && (!statusText.equals(getString(R.string.no_track)))) {
                            setTrackTitle("");
                        }
                        break;
                    // Preparing shows the pause button straight away, before playback begins, and
                    // resets the progress to zero.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        if ((blinker != null) && (currentTimeView != null)) {
                            blinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    default:
                        break;
                }

                // Rows are redrawn after every state change so the current-track highlight follows
                // the service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("net.mivorio.dev260045.app790948.broadcast.POSITION_CHANGED".equals(action)) {
                // A missing position extra counts as 0, shown as "0:00".
                if (seekBar != null) {
                    int seekPos = intent.getIntExtra("net.mivorio.dev260045.app790948.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPos);
                    setCurrentTimeText(TimeFormatter.format(seekPos));
                }
                else {
                    int seekPos = intent.getIntExtra("net.mivorio.dev260045.app790948.extra.SEEK_POSITION", 0);
                    setCurrentTimeText(TimeFormatter.format(seekPos));
                }
            }
            else if ("net.mivorio.dev260045.app790948.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("net.mivorio.dev260045.app790948.extra.NOW_PLAYING_TEXT");
                // Empty text becomes the "no track" string; real text is replaced by an empty
                // title when the service is stopped and the title currently shows a real track,
                // matching the Stopped handling above.
                if ((text == null) || (text.length() == 0)) {
                    text = getString(R.string.no_track);
                }
                else if (audioService != null) {
                    AudioService.PlaybackState state = audioService.getState();
                    if ((state == AudioService.PlaybackState.Stopped) &&
                            (statusText != null) &&
                            (!statusText.equals(getString(R.string.no_track)))) {
                        text = "";
                    }
                }
                setTrackTitle(text);
            }
            else if (!"net.mivorio.dev260045.app790948.broadcast.TRACK_CHANGED".equals(action)
                    && "net.mivorio.dev260045.app790948.broadcast.ERROR".equals(action)) {
                // Error broadcasts put their message in the title line; a missing message leaves
                // the title unchanged.
                String errorText = intent.getStringExtra("net.mivorio.dev260045.app790948.extra.ERROR_MESSAGE");
                if (errorText != null) {
                    setTrackTitle(errorText);
                }
            }
        }
    }

    /**
     * Receives the playlist manager's results and installs the new playlist, or starts an expand
     * when no saved list could be loaded.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("net.mivorio.dev260045.app790948.Radio231538.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(
                    action)) {
                // Decided before the playlist is replaced: the new list is handed to the service
                // only if the service has no list or holds the same playlist as the one being
                // replaced. A true value implies the service reference exists.
                boolean autoplay = false;
                if (audioService != null) {
                    autoplay = (audioService.getPlaylist() == null) ||
                            (audioService.getPlaylist().isSamePlaylist(playlist));
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                // getShuffleMode still reads the old playlist here, so the user's shuffle choice
                // carries over to the loaded list; repeat starts as getRepeatMode(), which is OFF.
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedList = Radio231538_PlaylistManager.getLoadedPlaylist();
                if (loadedList != null) {
                    playlist = loadedList;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    processPlaylistChanges(playlist);
                    refreshTrackList();
                    // The loaded list, now carrying the current modes, is written back to the
                    // saved file.
                    savePlaylistState();
                    if (autoplay) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    updateNowPlayingUi();

                    // A service paused on this playlist sends no new state broadcast, so the
                    // blinking paused display is restarted here.
                    if ((audioService != null) && (isPlaybackActive()) &&
                            (audioService.getState() == AudioService.PlaybackState.Paused)) {
                        if (blinker != null) {
                            blinker.start();
                        }
                    }
                }
            }
            else if ("net.mivorio.dev260045.app790948.Radio231538.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(
                    action)) {
                expandPlaylist();
            }
            else if ("net.mivorio.dev260045.app790948.Radio231538.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(
                    action)) {
                // Same installation as for a loaded list, except that nothing is saved here
                // because the expand request asked the manager to save after expanding, and the
                // refresh animation is stopped even when no list was produced.
                boolean autoplay = false;
                if (audioService != null) {
                    autoplay = (audioService.getPlaylist() == null) ||
                            (audioService.getPlaylist().isSamePlaylist(playlist));
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedList = Radio231538_PlaylistManager.getLoadedPlaylist();
                if (loadedList != null) {
                    playlist = loadedList;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    processPlaylistChanges(playlist);
                    refreshTrackList();
                    if (autoplay) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                stopRefreshAnimation();
            }
            else if (!"net.mivorio.dev260045.app790948.Radio231538.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(
                    action)
                    && "net.mivorio.dev260045.app790948.Radio231538.PlaylistManager.broadcast.ERROR".equals(
                    action)) {
                // Only an expand failure needs action here: it stops the refresh animation.
                String status = intent.getStringExtra("net.mivorio.dev260045.app790948.PlaylistManager.extra.STATUS");
                if (status != null) {
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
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
     * Hands a freshly loaded or expanded list to the service while keeping playback in place. When
     * the service's list no longer matches this activity's but is the same playlist as the fresh
     * one, the current index is carried over: the service's own index if it still points at the
     * item playing, otherwise the playing item's position in the fresh list, found by item and
     * then by uri. A service playing an unrelated playlist is left untouched.
     */
    private void processPlaylistChanges(Playlist freshPlaylist) {
        if ((audioService == null) || (freshPlaylist == null)) {
            return;
        }

        Playlist playingPlaylist = audioService.getPlaylist();
        if (playingPlaylist != null) {
            Playlist.ensureInitialized();
            if (!playingPlaylist.matches(playlist)) {
                if (!playingPlaylist.isSamePlaylist(freshPlaylist)) {
                    return;
                }
                int index = playingPlaylist.getCurrentIndex();
                if ((index == -1) ||
                        (!AudioItem.areSame(playingPlaylist.getItem(index), audioService.getCurrentItem()))) {
                    AudioItem item = audioService.getCurrentItem();
                    if (item != null) {
                        index = freshPlaylist.indexOf(item);
                        if (index == -1) {
                            index = freshPlaylist.indexOfUri(item.uri);
                        }
                    }
                    else {
                        index = -1;
                    }
                }

                // An index of -1 or one beyond the fresh list leaves the fresh list's current
                // index unchanged.
                if (freshPlaylist.isValidIndex(index)) {
                    freshPlaylist.setCurrentIndex(index);
                }
            }
            // Copies the service's playback state so the rows show playing or paused correctly.
            freshPlaylist.playbackState = audioService.getState();
        }

        audioService.setPlaylist(freshPlaylist);
        audioService.playerType = 3;
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!"net.mivorio.dev260045.app790948.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "net.mivorio.dev260045.app790948.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handles the storage-permission answer for the three ringtone-type actions; on a grant, the
     * action is retried with the track index held in pendingRingtoneType. Any outcome clears both
     * pending values, including codes handled by the base class.
     */
    @Override
    public void onRequestPermissionsResult(
            int requestCode ,
            String permissions[],
            int[] grantResults
    ) {

        switch (requestCode) {
            case 1:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setRingtoneOfType(pendingRingtoneType, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setRingtoneOfType(pendingRingtoneType, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setRingtoneOfType(pendingRingtoneType, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingRequestCode = -1;
        pendingRingtoneType = -1;
    }

    /**
     * Records the action and track index, then either acts immediately when storage permission is
     * already granted, or requests it, first through a rationale dialog when the system says one
     * should be shown. The request is answered in onRequestPermissionsResult using the same code.
     */
    private void requestStorageForRingtone(int requestCode, int index) {
        pendingRequestCode = requestCode;
        pendingRingtoneType = index;
        int storagePermission = ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);

        if (storagePermission != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String permissionRationale = getString(R.string.file_save_permission_request);
                showPermissionRationale(permissionRationale, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int button) {
                                switch (button) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // The listener reads the code from pendingRequestCode,
                                        // which still holds this call's requestCode unless a
                                        // cancel has reset it.
                                        ActivityCompat.requestPermissions(Radio231538.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                        break;
                                    default:
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        pendingRequestCode = -1;
                                        pendingRingtoneType = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingRingtoneType = -1;
                            }
                        }
                );
            } else {
                ActivityCompat.requestPermissions(Radio231538.this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        } else {
            switch (requestCode) {
                case 1:
                    setRingtoneOfType(index, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setRingtoneOfType(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setRingtoneOfType(index, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingRequestCode = -1;
            pendingRingtoneType = -1;
        }
    }

    /**
     * Records the action and track index, then explains why settings access is needed; OK opens
     * the system screen for changing settings for this package with request code 50, whose result
     * arrives in onActivityResult. Negative or cancel clear the pending values.
     */
    private void requestWriteSettingsPermission(final int requestCode, final int index) {
        pendingRequestCode = requestCode;
        pendingRingtoneType = index;
        String writeSettingsRationale = getString(R.string.write_settings_permission_request);
        showPermissionRationale(writeSettingsRationale, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int button) {
                switch (button) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent permissionIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        permissionIntent.setData(Uri.parse("package:net.mivorio.dev260045.app790948"));
                        startActivityForResult(permissionIntent, 50);
                        break;
                    default:
                    case DialogInterface.BUTTON_NEGATIVE:
                        pendingRequestCode = -1;
                        pendingRingtoneType = -1;
                        break;
                }
            }
        },
        new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingRingtoneType = -1;
            }
        });
    }

    /**
     * The same click listener serves both buttons; it tells them apart by the button code it
     * receives.
     */
    private void showPermissionRationale(String rationale, DialogInterface.OnClickListener onClickListener,
                                         DialogInterface.OnCancelListener onCancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(rationale)
                .setPositiveButton(android.R.string.ok, onClickListener)
                .setNegativeButton(android.R.string.cancel, onClickListener)
                .setOnCancelListener(onCancelListener)
                .create().show();
    }

    /**
     * Before Android M there is no runtime write-settings grant, so the check always passes there.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * Reports false only when a TelephonyManager exists and reports no phone radio; with no
     * manager available the device is assumed to have telephony.
     */
    private boolean hasTelephony() {
        boolean result = true;
        TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (manager != null) {
            result = (manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
        }

        return result;
    }

    /**
     * Returning from the settings screen (code 50) continues to the storage step when the grant
     * was given and an action is still pending; otherwise the pending action is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if ((pendingRequestCode != -1) && (pendingRingtoneType != -1)) {
                    requestStorageForRingtone(pendingRequestCode, pendingRingtoneType);
                }
            }
            else {
                pendingRequestCode = -1;
                pendingRingtoneType = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Background pass that reconciles the cache service's records for every playlist track with
     * the files on storage and with what the audio service is playing, returning whether any
     * record changed. It reads the owning activity's fields, so activity must be set before it
     * runs, and it checks for cancellation before each track.
     */
    final class CacheSyncTask extends AsyncTask {
        Radio231538 activity;

        @Override
        protected Object doInBackground(Object[] params) {
            boolean changed = false;

            if ((activity.playlist != null) && (activity.audioCacheService != null)) {
                boolean hasInternet = NetworkUtils.isStorageAvailable();
                boolean hasWifi = NetworkUtils.isDownloadAllowed();
                if (activity.audioService != null) {
                    // The empty item matches no track, so when the service plays another playlist
                    // no row is treated as the current one.
                    AudioItem currentItem = AudioItem.empty();
                    boolean currentMatch = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    if (currentMatch) {
                        currentItem = activity.audioService.getCurrentItem();
                    }
                    int length = activity.playlist.size();
                    for (int i = 0; i < length; i++) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean match = item.isSameAs(currentItem);
                            if (activity.audioCacheService.hasItem(uri)) {
                                CacheItem item1 = activity.audioCacheService.getItem(uri);
                                // A record marked saved stays saved only if its file exists; the
                                // file check runs only when hasInternet is true, so otherwise the
                                // record is marked unsaved.
                                if (item1.saved) {

                                    boolean saveFile = false;
                                    if (hasInternet) {
                                        String savePath = uri;
                                        if ((activity.audioCacheService != null) && (savePath != null) && (savePath.length() > 0)) {
                                            File file = new File(activity.audioCacheService.getFilePath(savePath));
                                            if (file.exists()) {
                                                saveFile = true;
                                            }
                                        }
                                    }

                                    if (!saveFile) {
                                        activity.audioCacheService.setItemSaved(uri, false);
                                        changed = true;
                                    }
                                }
                                else if (item1.state == CacheItem.CacheState.DOWNLOADED) {

                                    String savePath = null;
                                    boolean saveFile = false;
                                    if (hasInternet) {
                                        savePath = uri;
                                        if ((activity.audioCacheService != null) && (savePath != null) && (savePath.length() > 0)) {
                                            File file = new File(activity.audioCacheService.getFilePath(savePath));
                                            if (file.exists()) {
                                                saveFile = true;
                                            }
                                        }
                                    }

                                    if (saveFile) {
                                        activity.audioCacheService.setItemSaved(uri, true);
                                    }
                                    else {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }

                                    changed = true;
                                }

                                CacheItem.CacheState state = item1.state;
                                // Queued records start downloading only when hasWifi is true, and
                                // only for downloadable, non-live items.
                                if (hasWifi && (state == CacheItem.CacheState.QUEUED)) {
                                    if (item.isDownloadable()) {
                                        if (!item.type.isLiveStream()) {
                                            activity.audioCacheService.download(item.uri);
                                        }
                                    }
                                }
                                else if ((state == CacheItem.CacheState.PLAYING) || (state == CacheItem.CacheState.STREAMING)) {
                                    if ((!currentMatch) || (!match)) {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }

                            // The current track's record follows the service: STREAMING or PLAYING
                            // while it plays, PAUSED while paused; a stopped service leaves the
                            // record as it is.
                            if ((currentMatch) && (match)) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STREAMING);
                                    }
                                    else {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PLAYING);
                                    }
                                    changed = true;
                                }
                                else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                }
                else {
                    // Without the audio service only the saved and downloaded file checks run.
                    int length = activity.playlist.size();
                    for (int i = 0; i < length; i++) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (activity.audioCacheService.hasItem(uri)) {
                                CacheItem item1 = activity.audioCacheService.getItem(uri);
                                if (item1.saved) {

                                    String savePath = null;
                                    boolean saveFile = false;
                                    if (hasInternet) {
                                        savePath = uri;
                                        if ((activity.audioCacheService != null) && (savePath != null) && (savePath.length() > 0)) {
                                            File file = new File(activity.audioCacheService.getFilePath(savePath));
                                            if (file.exists()) {
                                                saveFile = true;
                                            }
                                        }
                                    }

                                    if (saveFile == false) {
                                        activity.audioCacheService.setItemSaved(uri, false);
                                        changed = true;
                                    }
                                }
                                else if (item1.state == CacheItem.CacheState.DOWNLOADED) {

                                    String savePath = null;
                                    boolean saveFile = false;
                                    if (hasInternet) {
                                        savePath = uri;
                                        if ((activity.audioCacheService != null) && (savePath != null) && (savePath.length() > 0)) {
                                            File file = new File(activity.audioCacheService.getFilePath(savePath));
                                            if (file.exists()) {
                                                saveFile = true;
                                            }
                                        }
                                    }

                                    if (saveFile) {
                                        activity.audioCacheService.setItemSaved(uri, true);
                                    }
                                    else {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }

                                    changed = true;
                                }
                            }
                        }
                    }
                }
            }
            else if (activity.playlist != null) {
                AudioCacheService service = activity.audioCacheService;
            }

            return new Boolean(changed);
        }

        @Override
        protected void onCancelled() {
        }

        /**
         * Rows are redrawn only for a pass that finished without cancellation and changed
         * something.
         */
        @Override
        protected void onPostExecute(Object result) {
            Boolean updated = (Boolean) result;
            if (!isCancelled()) {
                if (updated) {
                    if (activity.recyclerView != null) {
                        RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
        }
    }
    /**
     * The running cache pass; onStop cancels it and clears the reference.
     */
    private CacheSyncTask cacheTask;

    /**
     * Applies the shuffle mode to this activity's playlist and to the service's playlist, persists
     * it under "PLAYLIST_MODE", and shows the message only when one is given.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
        }
        Playlist servicePlaylist;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
        }
        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if ((message != null) && (message.length() > 0)) {
            showToast(message);
        }
    }

    /**
     * Applies the repeat mode through the service and to this activity's playlist, persists it
     * under "REPEAT_MODE", and shows the message only when one is given.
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
        if ((message != null) && (message.length() > 0)) {
            showToast(message);
        }
    }

    /**
     * Always returns OFF, so loaded and expanded playlists start with repeat off.
     */
    private static Playlist.RepeatMode getRepeatMode() {
        return Playlist.RepeatMode.OFF;
    }

    /**
     * Returns the playlist's mode, else the service's, else SEQUENTIAL.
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
}

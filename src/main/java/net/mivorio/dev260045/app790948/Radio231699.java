/*
 * Shows a radio playlist in a RecyclerView with play, pause, stop, previous and next controls, and
 * drives playback through a bound AudioService. The list is either built straight from resource
 * arrays in onCreate, or loaded and expanded by the Radio231699_PlaylistManager service, whose
 * broadcasts land in PlaylistManagerReceiver and hand the new list to the player. Player
 * broadcasts reach AudioServiceReceiver, which updates the title, time text, seek bar and control
 * buttons only when the player holds a list matching this one. onStart binds the player and
 * registers the three local receivers, and onStop undoes both and saves the list. Per-track
 * actions from the context menu cover track info dialogs run by background tasks, sharing, cache
 * downloads, and setting ringtones after write-settings and storage permission steps.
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
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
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
 * The activity is its own click listener for the control buttons and its own item-click and
 * context-menu listener for PlaylistAdapter rows, so each user action arrives at a method of this
 * class.
 */
public class Radio231699 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    /**
     * A single checker is shared by every instance through this static field, and it is consulted
     * only by isParentReachable.
     */
    private static MivorioActivity.ThemeChecker activityHelper = new MivorioActivity.ThemeChecker();
    /**
     * Starts at -1 and is filled from AppInfo.getAppNameResId in onCreate. It is passed back to
     * AppInfo.getAppName to build the fallback share text when a track yields no now-playing text.
     */
    int iconTint = -1;
    /**
     * Dialog ids used with showDialog, onCreateDialog and onPrepareDialog. The progress dialog
     * runs the lookup, and the info dialog shows its result.
     */
    private static final int TRACK_INFO_DIALOG = 2;
    private static final int GETTING_TRACK_INFO_DIALOG = 3;
    /**
     * Request code for the system write-settings screen, matched in onActivityResult. It is kept
     * apart from codes 1 to 3, which the storage permission request uses for ringtone,
     * notification and alarm.
     */
    private static final int REQUEST_CODE_WRITE_SETTINGS = 50;
    private static boolean autoStart = true;
    /**
     * This screen's playlist. It can be swapped for the player's copy when the service connects,
     * or for the manager's freshly loaded list, so code must not keep an older reference to it.
     */
    private Playlist playlist;
    private int toolbarColor;
    protected RecyclerView recycler;
    protected LinearLayoutManager layoutManager;
    /**
     * Set from the service binder in onServiceConnected and cleared only in onDestroy, so it stays
     * set between onStop and the next onStart even while unbound.
     */
    private AudioService player;
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Obtained in onCreate. All three receivers are registered with it in onStart and unregistered
     * in onStop.
     */
    private LocalBroadcastManager broadcastManager;
    private AudioCacheService cacheService;
    /**
     * Dropped when the cache service disconnects, because it depends on that service.
     */
    private ServiceTask loadTask;
    private boolean cacheBound;
    private TextView titleText;
    /**
     * The last text passed to setTitleText, kept even when no title view exists. It is saved
     * across recreation and compared with the no_track string to decide whether a stop should
     * clear the title.
     */
    private String statusText;
    private TextView timeText;
    private SeekBar seekBar;
    /**
     * Inflated once in onCreateDialog, filled in onPrepareDialog, and read in onSaveInstanceState
     * for the scroll offset.
     */
    private View trackInfoView;
    int trackInfoScrollY;
    /**
     * Values shown by the track info dialog. infoGenre fills the year row, infoComment fills the
     * status block and infoDetails fills the description. An empty or null value hides its whole
     * row.
     */
    String infoTitle;
    String infoAlbum;
    String infoArtist;
    String infoGenre;
    String infoComment;
    String infoDetails;
    /**
     * The track whose info is being fetched. Saved as a parcelable while set, so a recreated
     * activity knows a lookup was under way.
     */
    AudioItem pendingTrack;
    TrackInfoTask pendingTask;
    /**
     * Compared with a live stream's url in isDifferentHtml, which decides whether a new metadata
     * fetch is needed. It is volatile so writes from other threads are visible here. It is saved
     * and restored under its own key.
     */
    volatile String lookupMessage;
    /**
     * These hold the pending ringtone request: a code of 1, 2 or 3 and the track index. Both are
     * -1 when nothing is pending, and both are reset together on every cancel or result path.
     */
    private int pendingRequestCode = -1;
    private int pendingPermissionKind = -1;
    /**
     * These flags gate the context-menu entries when the menu is built, and they are checked again
     * when an entry is chosen.
     */
    private boolean ringtoneAllowed = false;
    private boolean alarmAllowed = false;
    private boolean notificationAllowed = false;
    private boolean shareAllowed = true;
    private boolean shareMenuVisible = true;
    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType streamType = PlayerType.STREAM;
    /**
     * When true, the first track starts once the player connects or the list view refreshes.
     * onCreate resets it to false.
     */
    private boolean startFirstOnConnect;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * Cancelled and dropped in onStop, so its result is not applied after the screen stops.
     */
    private CacheSyncTask syncTask;
    /**
     * playerBound is true only between onServiceConnected and an unbind or disconnect.
     * playerBinding is true from bindService until onStop, and onStart does not bind again while
     * either flag is true.
     */
    private boolean playerBound = false;
    private boolean playerBinding = false;
    /**
     * One Toast reused by showToast.
     */
    private Toast toast = null;
    /**
     * Starting tints, replaced by applyThemeColors from onCreate and again when the toolbar swatch
     * is ready.
     */
    private int toolbarTint = -536870913;
    private int textTint = -536870913;
    /**
     * Whether the refresh menu item is kept. It is true for expandable playlists and is saved
     * across recreation.
     */
    private boolean needRefresh;
    /**
     * Set when refresh progress was asked for before the menu item existed, so onCreateOptionsMenu
     * can start it later.
     */
    private boolean startProgressWhenReady;
    /**
     * The refresh menu item, or null when the menu is not built yet or the item was removed.
     */
    private MenuItem refreshItem;
    /**
     * Whether the playlist comes from the manager service rather than straight from resources. It
     * decides saving in onStop and reloading in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * Created with the activity on its thread's looper. Dialog removal and the display of lookup
     * results are posted through it, so they run after the current callback returns.
     */
    private final Handler handler = new Handler();
    /**
     * The display rotation recorded in onCreate, or -1 if no display was returned.
     */
    private int displayRotation = -1;

    /**
     * Track index from the launching intent's AutoPlayTrack extra. -1 means no auto-play, and the
     * value is reset to -1 once it has been handled.
     */
    private int autoPlayIndex = -1;
    /**
     * Cleared in onPause and set in onRetainCustomNonConfigurationInstance.
     */
    private boolean retainingInstance;

    /**
     * True while the info dialog has content to show. It is saved as ShowingTrackInfo, so a
     * recreated activity reopens with the same data, and the dialog's OK and cancel handlers clear
     * it.
     */
    boolean infoAvailable;

    /*
     * Get description of playing track.
     */
    private String nowPlayingText(AudioItem current) {
        // Builds "title (artist, album, year)" and leaves out empty parts. For example, title
        // "Song" with only year "1999" gives "Song (1999)". With no title, the bare url is used
        // instead. An item with details also gets its url appended.
        String nowPlaying = "";
        if (current != null) {
            String title = current.title;
            if (title != null && title.length() > 0) {
                String artist = current.artist;
                String album = current.album;
                String year = current.year;
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);
                if (hasArtist || hasAlbum || hasYear) {
                    String details = " (";
                    if (hasArtist) {
                        details += artist;
                        if (hasAlbum) details += ", " + album;
                        if (hasYear) details += ", " + year;
                    } else if (hasAlbum) {
                        details += album;
                        if (hasYear) details += ", " + year;
                    } else if (hasYear) {
                        details += year;
                    }
                    details += ")";
                    title += details;
                }
                nowPlaying = title;
                if (current.hasShareableUri()) {
                    String url = current.uri;
                    String space = "";
                    if (nowPlaying.length() > 0) space = " ";
                    nowPlaying = nowPlaying + space + url;
                }
            } else {
                String url = current.uri;
                if (url != null && url.length() > 0) {
                    nowPlaying = current.uri;
                }
            }
        }
        // Always passes through the listening_to format, so callers get that string's wording even
        // when the inserted part is empty.
        return this.getString(R.string.listening_to, nowPlaying);
    }

    /**
     * Registered in onStart for the ringtone service's RINGTONE_SET and ERROR broadcasts. Its body
     * compares the action and makes no change to the UI.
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
     * Handles state, position, now-playing text and error broadcasts from the player, and turns
     * each into updates of the title, time text, seek bar and control buttons.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // All player broadcasts are ignored unless the player holds a playlist matching this
            // one, so other screens' playback does not change this UI.
            if (!isPlayingThisPlaylist()) {
                return;
            }
            if ("net.mivorio.dev260045.app790948.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("net.mivorio.dev260045.app790948.extra.STATE");
                intent.getIntExtra("net.mivorio.dev260045.app790948.extra.PLAYER_TYPE", 0);
                // valueOf throws if the STATE extra is missing or names an unknown state.
                AudioService.PlaybackState simpleState = AudioService.PlaybackState.valueOf(state);
                switch (simpleState) {
                // Preparing resets the display for a new track: the title comes from the player,
                // pause shows, blinking stops, and the time and seek bar go back to zero.
                case Preparing:
                    if (player != null) {
                        String trackTitle = player.getNowPlayingText();
                        setTitleText(trackTitle);
                    }
                    updateControlVisibility(true);
                    if (blinker != null && timeText != null) {
                        blinker.stop();
                        timeText.setVisibility(View.VISIBLE);
                    }
                    if (seekBar != null) {
                        seekBar.setProgress(0);
                    }
                    setTimeText("0:00");
                    break;
                // Playing refreshes everything from the player, which also restarts the
                // once-per-second progress ticker.
                case Playing:
                    syncPlaybackUi();
                    updateControlVisibility(true);
                    if (blinker != null && timeText != null) {
                        blinker.stop();
                        timeText.setVisibility(View.VISIBLE);
                    }
                    break;
                // Paused shows the play button and starts the blinker, so the frozen time text
                // flashes.
                case Paused:
                    updateControlVisibility(false);
                    if (blinker != null) {
                        blinker.start();
                    }
                    break;
                case Stopped:
                    // The seek bar is looked up again here because onStop clears the cached
                    // reference.
                    if (seekBar == null) {
                        seekBar = (SeekBar) findViewById(R.id.seekbar);
                    }
                    if (seekBar != null) {
                        seekBar.setProgress(0);
                    }
                    setTimeText("0:00");
                    updateControlVisibility(false);
                    if (blinker != null && timeText != null) {
                        blinker.stop();
                        timeText.setVisibility(View.VISIBLE);
                    }
                    // After a stop the title is cleared, unless it already shows the "no track"
                    // text.
                    if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        setTitleText("");
                    }
                    break;
                default:
                    break;
                }
                // The list is redrawn on every state change, so row indicators follow the player.
                RecyclerView.Adapter adapter = recycler.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("net.mivorio.dev260045.app790948.broadcast.POSITION_CHANGED".equals(action)) {
                // The time text is set the same way in both branches. Only the seek bar's progress
                // depends on the bar being present.
                if (seekBar != null) {
                    int position = intent.getIntExtra("net.mivorio.dev260045.app790948.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    String positionText = TimeFormatter.format(position);
                    setTimeText(positionText);
                } else {
                    int positionMillisecs = intent.getIntExtra("net.mivorio.dev260045.app790948.extra.SEEK_POSITION", 0);
                    String positionText = TimeFormatter.format(positionMillisecs);
                    setTimeText(positionText);
                }
            }
            else if ("net.mivorio.dev260045.app790948.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlaying = intent.getStringExtra("net.mivorio.dev260045.app790948.extra.NOW_PLAYING_TEXT");
                // An empty now-playing text shows "no track". A non-empty text is blanked while
                // the player is stopped, unless the title already shows "no track".
                if (nowPlaying == null || nowPlaying.length() == 0) {
                    nowPlaying = getString(R.string.no_track);
                } else {
                    if (player != null) {
                        AudioService.PlaybackState state = player.getState();
                        if (state == AudioService.PlaybackState.Stopped) {
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                nowPlaying = "";
                            }
                        }
                    }
                }
                setTitleText(nowPlaying);
            }
            else if (!"net.mivorio.dev260045.app790948.broadcast.TRACK_CHANGED".equals(action)
                    && "net.mivorio.dev260045.app790948.broadcast.ERROR".equals(action)) {
                String error = intent.getStringExtra("net.mivorio.dev260045.app790948.extra.ERROR_MESSAGE");
                if (error != null) {
                    setTitleText(error);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * On connect, the player adopts this playlist if it has none. If it already holds a matching
     * list, the activity switches to the player's copy so both share one current index and state.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The binder exposes the service through serviceRef. player is checked for null below,
            // because the reference can yield null.
            ServiceBinder binder = (ServiceBinder) service;
            player = (AudioService) binder.serviceRef.get();
            playerBound = true;
            // Runs before the playlist hand-off below. isPlayingThisPlaylist is false unless the
            // player already held a matching list, so the UI syncs here only for playback that was
            // already running for this list.
            syncPlaybackUi();
            if (player != null && isPlayingThisPlaylist() && player.getState() == AudioService.PlaybackState.Paused) {
                if (blinker != null) {
                    blinker.start();
                }
            }
            if (playlist != null && player != null) {
                Playlist currentPlaylist = player.getPlaylist();
                // An empty or absent player list means nothing else is playing, so the player
                // adopts this list without starting it.
                if (currentPlaylist == null || currentPlaylist.size() == 0) {
                    player.setPlaylist(playlist);
                    // Player type 3 is the value this activity writes on every hand-off to the
                    // player, and the same value is sent as the PLAYER_TYPE extra.
                    player.playerType = 3;
                    player.setAutoPlay(false);
                } else if (playlist.isSamePlaylist(currentPlaylist)) {
                    playlist = currentPlaylist;
                    player.playerType = 3;
                    player.setAutoPlay(false);
                    PlaylistAdapter adapter = (PlaylistAdapter)recycler.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(currentPlaylist);
                    }
                }
                // A pending auto-play index from the launching intent takes priority over starting
                // the first track. Both flags are cleared, so at most one start happens.
                if (autoPlayIndex >= 0) {
                    // The player is restarted only when stopped, or when paused on a different
                    // list, so playback of this list that is already running is not interrupted.
                    if (player.isStopped() || (player.isPaused() && !playlist.isSamePlaylist(player.getPlaylist()))) {
                        playTrack(autoPlayIndex);
                    }
                    autoPlayIndex = -1;
                    startFirstOnConnect = false;
                } else if (startFirstOnConnect) {
                    playTrack(0);
                    startFirstOnConnect = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            playerBound = false;
        }
    };

    /**
     * Binding the cache service switches it to the shared cache file and merges in this activity's
     * own cache file.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // switchFile comes before requestMerge so the merge targets the shared cache file
            // rather than whichever file the service had open.
            ServiceBinder binder = (ServiceBinder) service;
            cacheService = (AudioCacheService) binder.serviceRef.get();
            cacheBound = true;
            cacheService.switchFile("audio_cache.dat");
            cacheService.requestMerge("Radio231699_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Losing the cache service also drops loadTask, which depended on it.
            cacheBound = false;
            loadTask = null;
        }
    };


    /**
     * Compares with isSamePlaylist rather than identity, so a reloaded copy of the same list still
     * counts as playing.
     */
    private boolean isPlayingThisPlaylist() {
        return (player != null && playlist != null && playlist.isSamePlaylist(player.getPlaylist()));
    }

    /**
     * Sync activity UI to playback state.
     */
    private void syncPlaybackUi() {
        // Does nothing unless the player is bound and playing this playlist. A position of -1 is
        // shown as "0:00".
        if (player != null && isPlayingThisPlaylist()) {
            if (player.hasCurrentTrack()) {
                if (titleText == null) {
                    setTitleText(player.getNowPlayingText());
                }
                int position = player.getPosition();
                String positionText;
                if (position != -1) {
                    positionText = TimeFormatter.format(position);
                } else {
                    positionText = "0:00";
                }
                setTimeText(positionText);
                if (player.isPlaying() && timeText != null) {
                    // Starts the once-per-second progress ticker; it stops rescheduling itself
                    // once the player is no longer playing.
                    timeText.removeCallbacks(progressTicker);
                    timeText.postDelayed(progressTicker, 1000);
                }
            } else {
                setTimeText("0:00");
            }
            if ( player.isPlaying() ) {
                updateControlVisibility(true);
            } else {
                updateControlVisibility(false);
            }
        }
    }

    private void updateControlVisibility(boolean playing) {
        // Pause is shown instead of play only when playback is active and belongs to this
        // playlist.
        boolean viewingPlayingPlaylist = (playing && isPlayingThisPlaylist());
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (viewingPlayingPlaylist) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (viewingPlayingPlaylist) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Reposts itself every 1000 ms while the player is playing, on the seek bar if present,
     * otherwise on the time text.
     */
    private Runnable progressTicker = new Runnable() {
        @Override
        public void run() {
            if (player != null) {
                if (seekBar != null) {
                    int position = player.getPosition();
                    String positionText = "";
                    if (position != -1) {
                        seekBar.setProgress(position);
                        positionText = TimeFormatter.format(position);
                        setTimeText(positionText);
                    } else {
                        seekBar.setProgress(position);
                        positionText = "0:00";
                        setTimeText(positionText);
                    }
                    // The ticker keeps itself alive only while playing. A pause or stop ends the
                    // loop, and syncPlaybackUi starts it again.
                    if (player.isPlaying()) {
                        seekBar.postDelayed(progressTicker, 1000);
                    }
                } else {
                    int position = player.getPosition();
                    String positionText = "";
                    if (position != -1) {
                        positionText = TimeFormatter.format(position);
                        setTimeText(positionText);
                    } else {
                        positionText = "0:00";
                        setTimeText(positionText);
                    }
                    if (player.isPlaying()) {
                        timeText.postDelayed(progressTicker, 1000);
                    }
                }
            }
        }
    };

    // Toggles the time display while playback is paused.
    private Blinker blinker = new Blinker(new Runnable() {
        @Override
        public void run() {
            if (timeText != null) {
                // Each run flips visibility, so repeated runs make the time text blink while
                // paused.
                if (blinkVisible) {
                    timeText.setVisibility(View.VISIBLE);
                } else {
                    timeText.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });
    /**
     * Starts false, so the first blinker run hides the time text and the second shows it again.
     */
    private boolean blinkVisible = false;

    private void setTimeText(String timeText) {
        // The view is looked up once and then cached. Calls made before the layout holds the view
        // do nothing.
        if (this.timeText == null) {
            this.timeText = (TextView) findViewById(R.id.time_current);
        }
        if (this.timeText != null) {
            this.timeText.setText(timeText);
        }
    }

    private void setTitleText(String statusText) {
        // statusText is stored before the view lookup, so the text survives for saving and
        // comparison even when no title view exists yet.
        this.statusText = statusText;
        if (titleText == null) {
            titleText = (TextView) findViewById(R.id.track_title);
        }
        if (titleText != null) {
            titleText.setText(statusText);
        }
    }

    /*
     * Start playback of item at specified position.
     */
    private void playTrack(final int position) {
        // The index is set on the list before the item is read, so it changes even if the adapter
        // yields no item. With no player bound, that index change is the only effect.
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        AudioItem item = null;
        PlaylistAdapter adapter = (PlaylistAdapter)recycler.getAdapter();
        if (adapter != null) {
            item = (AudioItem)adapter.getItem(position);
        }
        if (item != null) {
            if (player != null) {
                player.setPlaylist(playlist);
                player.playerType = 3;
                player.setAutoPlay(false);
                // The intent uses the bound player's own play action and class, and TRACK_INDEX
                // names the row to start.
                Intent intent = new Intent(player.getPlayAction(), null, this, player.getClass());
                intent.putExtra("net.mivorio.dev260045.app790948.extra.TRACK_INDEX", position);
                startService(intent);
                // Dropping the cached title view makes the next setTitleText look it up again.
                titleText = null;
                // Binds only when not already bound; otherwise the UI is refreshed from the bound
                // player at once.
                if (!playerBound) {
                    playerBinding = true;
                    // The same play intent is used for binding, and onServiceConnected then
                    // finishes the UI sync.
                    bindService(intent, playerConnection, BIND_AUTO_CREATE);
                } else {
                    syncPlaybackUi();
                }
            }
        }
    }

    /*
     * Start service to set the ringtone.
     */
    private void setRingtoneFromService(int position, int ringtoneType) {
        // Ringtones need mounted external storage, a valid non-live item, and telephony unless the
        // type is notification or alarm.
        String sdCardState = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(sdCardState)) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(position)) {
                    item = playlist.getItem(position);
                }
                if (item != null) {
                    // Live streams are refused with a message naming the sound type.
                    if (!item.type.isLiveStream()) {
                        // A plain ringtone needs telephony, while notification and alarm sounds
                        // are allowed on any device.
                        if (hasTelephony() || ringtoneType != RingtoneManager.TYPE_RINGTONE) {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            // The service gets the item, the playlist folder (needed to resolve
                            // asset paths) and the RingtoneManager type.
                            intent.putExtra("net.mivorio.dev260045.app790948.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("net.mivorio.dev260045.app790948.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("net.mivorio.dev260045.app790948.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                            startService(intent);
                        } else {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        String description = ringtoneTypeName(ringtoneType);
                        String text = getString(R.string.unable_to_set_live_stream, description);
                        Toast.makeText(this, text, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            String description = ringtoneTypeName(ringtoneType);
            String text = getString(R.string.unable_to_set_no_external_storage, description);
            Toast.makeText(this, text, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Throws for anything other than the ringtone, notification or alarm types.
     */
    private String ringtoneTypeName(int type) {
        int resId;
        switch (type) {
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
            throw new IllegalArgumentException("Invalid type: " + type);
        }
        String description = getString(resId);
        return description;
    }

    /*
     * Start service to expand playlist.
     */
    private void expandPlaylist() {
        // The expander's result is stored as the manager's current playlist before the service
        // starts, and the service reads the resource arrays given as extras.
        Intent intent = new Intent("net.mivorio.dev260045.app790948.Radio231699.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio231699_PlaylistManager.class);
        // Unlike the non-expandable path in onCreate, no tracks are added to the expander here.
        // The resource arrays go to the service as extras instead.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Radio231699/radio_playlist_790948_260045_231699";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getPlaylistMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        // The id is the activity class name, the same id the non-expandable path gives, so lists
        // built either way compare the same.
        expander.id = getClass().getName();
        Playlist listToSave = expander.build();
        Radio231699_PlaylistManager.setCurrentPlaylist(listToSave);
        intent.putExtra("net.mivorio.dev260045.app790948.PlaylistManager.extra.FILES_RES_ID", R.array.Radio231699_track_files);
        intent.putExtra("net.mivorio.dev260045.app790948.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio231699_track_titles);
        intent.putExtra("net.mivorio.dev260045.app790948.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio231699_track_descriptions);
        intent.putExtra("net.mivorio.dev260045.app790948.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio231699_track_types);
        intent.putExtra("net.mivorio.dev260045.app790948.PlaylistManager.extra.FILENAME", "Radio231699_playlist.json");
        intent.putExtra("net.mivorio.dev260045.app790948.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        // Starts the refresh spinner, or defers it until the menu exists.
        showRefreshAction();
    }

    /**
     * Creates the adapter on first use and reuses it afterwards. The saved first-visible row is
     * then restored.
     */
    private void refreshPlaylistView() {
        if (recycler == null) {
            return;
        }
        if (recycler.getAdapter() == null) {
            recycler.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio231699));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recycler.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        // listIndex is written by savePlaybackState when the screen pauses, so the list reopens at
        // the row that was first fully visible. It defaults to row 0.
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int scrollIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(scrollIndex);
            }
        }
        // Auto-play from here fires only when the player is active, or paused on a different list.
        // The pending index or start flag is cleared either way, unless neither was set.
        if (playlist != null && player != null) {
            if (autoPlayIndex >= 0) {
                boolean sameList = playlist.isSamePlaylist(player.getPlaylist());
                if (player.isStopped() || (player.isPaused() && !sameList)) {
                    playTrack(autoPlayIndex);
                }
                autoPlayIndex = -1;
            } else if (startFirstOnConnect) {
                boolean sameList = playlist.isSamePlaylist(player.getPlaylist());
                if (player.isStopped() || (player.isPaused() && !sameList)) {
                    playTrack(0);
                }
            } else {
                return;
            }
            startFirstOnConnect = false;
        }
    }

    /*
     * Shared preferences of the audio activities.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("net.mivorio.dev260045.app790948.AudioActivity", MODE_PRIVATE);
    }

    /*
     * Shuffle mode used for this activity's playlists.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        Playlist.ShuffleMode mode = null;
        if (mode == null) {
            if (playlist != null) {
                return playlist.shuffleMode;
            }
            if (player != null) {
                return player.getShuffleMode();
            }
            mode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return mode;
    }

    /*
     * Hand a newly loaded playlist to the player, keeping the current track position.
     */
    private void syncPlayerPlaylist(Playlist loaded) {
        // Moves the player's current track into the freshly loaded list by item, then by url, so
        // reloading keeps the same track selected.
        if (player != null && loaded != null) {
            Playlist current = player.getPlaylist();
            if (current != null) {
                Playlist.ensureInitialized();
                // Only a list other than this activity's own one is remapped, and only when it
                // matches the loaded list.
                if (!current.matches(playlist)) {
                    if (!current.isSamePlaylist(loaded)) {
                        return;
                    }
                    int index = current.getCurrentIndex();
                    // The stored index is trusted only if it still points at the item the player
                    // reports as current.
                    if (index == -1 || !AudioItem.areSame(current.getItem(index), player.getCurrentItem())) {
                        AudioItem currentItem = player.getCurrentItem();
                        if (currentItem != null) {
                            index = loaded.indexOf(currentItem);
                            if (index == -1) {
                                index = loaded.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index of -1 or one out of range leaves the loaded list's own current
                    // index unchanged.
                    if (loaded.isValidIndex(index)) {
                        loaded.setCurrentIndex(index);
                    }
                }
                // The loaded list takes over the player's playback state before it replaces the
                // player's list.
                loaded.playbackState = player.getState();
            }
            // Reached when the player had no list, held this activity's own list, or held a
            // matching one. The early return is the only path that keeps the player's existing
            // list.
            player.setPlaylist(loaded);
            player.playerType = 3;
        }
    }

    /*
     * Listener for track clicks.
     */
    @Override
    public void onItemClick(int index) {
        // Negative indices come from rows with no position and are ignored.
        if (index < 0) {
            return;
        }
        playTrack(index);

        String eventName = getEventName();
        String activityTitle = getActivityTitleForAnalytics();
    }

    /*
     * Builds the context menu for a track.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu contextMenu, int index) {
        if (playlist != null && playlist.isValidIndex(index)) {
            AudioItem item = playlist.getItem(index);
            if (item != null) {
                contextMenu.setHeaderTitle(item.title);
                // Group ids encode the action: 6 info, 1 ringtone, 2 notification, 3 alarm, 4
                // share. The item id carries the track index read back in onContextItemSelected.
                contextMenu.add(6, index, 0, R.string.audio_context_menu_track_info);
            } else {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneAllowed && hasTelephony()) {
                contextMenu.add(1, index, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationAllowed) {
                contextMenu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmAllowed) {
                contextMenu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed) {
                contextMenu.add(4, index, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /*
     * Handle context menu clicks.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id is the track index set when the menu was built, and the group id selects the
        // action.
        int position = item.getItemId();
        // Item id -1 is not a track row and goes to the default handler.
        if (position == -1) {
            return super.onContextItemSelected(item);
        }
        int groupId = item.getGroupId();
        switch (groupId) {
        // Group 6 opens the progress dialog. Its onPrepareDialog step starts the lookup for
        // pendingTrack.
        case 6:
            if (playlist != null) {
                AudioItem track = playlist.getItem(position);
                if (track != null) {
                    track.type.isLiveStream();
                    pendingTrack = track;
                    showDialog(GETTING_TRACK_INFO_DIALOG);
                }
            }
            return true;
        case 1:
            if (ringtoneAllowed) {
                // Ringtone types need the write-settings grant first; that flow then resumes into
                // the storage permission check.
                if (canWriteSettings()) {
                    requestStorageThenSetRingtone(1, position);
                } else {
                    requestWriteSettingsPermission(1, position);
                }
            }
            return true;
        case 2:
            if (notificationAllowed) {
                if (canWriteSettings()) {
                    requestStorageThenSetRingtone(2, position);
                } else {
                    requestWriteSettingsPermission(2, position);
                }
            }
            return true;
        case 3:
            if (alarmAllowed) {
                if (canWriteSettings()) {
                    requestStorageThenSetRingtone(3, position);
                } else {
                    requestWriteSettingsPermission(3, position);
                }
            }
            return true;
        case 4:
            if (shareAllowed) {
                Intent sendIntent = null;
                if (playlist != null) {
                    AudioItem track = playlist.getItem(position);
                    if (track != null) {
                        // The share text follows nowPlayingText's format for the chosen row, even
                        // when that row is not playing.
                        String nowPlaying = nowPlayingText(track);
                        if (nowPlaying.length() == 0) {
                            nowPlaying = getString(R.string.listening_to, AppInfo.getAppName(this, iconTint));
                        }
                        sendIntent = new Intent(Intent.ACTION_SEND);
                        sendIntent.setType("text/plain");
                        sendIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                    } else {
                        Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                if (sendIntent != null) {
                    startActivity(sendIntent);
                }
            }
            return true;
        // Groups 11 to 19 carry download, cache and playback commands that act on the same track
        // index.
        case 11:
            if (playlist != null) {
                AudioItem track = playlist.getItem(position);
                // Download-and-play is offered only for cacheable items that are not live streams.
                // Each PendingIntent gets its own request code so it does not replace an earlier
                // one.
                if (track != null && track.isDownloadable() && !track.type.isLiveStream()) {
                    int requestCode = RequestCodes.next();
                    Playlist list = playlist;
                    String title = track.title;
                    Intent playIntent = new Intent("net.mivorio.dev260045.app790948.audio.action.PLAY", null, this, AudioService.class);
                    playIntent.putExtra("net.mivorio.dev260045.app790948.extra.TRACK_INDEX", position);
                    playIntent.putExtra("net.mivorio.dev260045.app790948.extra.PLAYER_TYPE", 3);
                    if (list != null) {
                        playIntent.putExtra("net.mivorio.dev260045.app790948.extra.PLAYLIST_ID", list.id);
                    }
                    playIntent.putExtra("net.mivorio.dev260045.app790948.extra.PLAYLIST_MANAGER_PREFIX", Radio231699_PlaylistManager.getActionPrefix());
                    if (title != null && !title.isEmpty()) {
                        playIntent.putExtra("net.mivorio.dev260045.app790948.extra.TITLE", title);
                    }
                    Intent loadIntent = Radio231699_PlaylistManager.buildLoadIntent(this, "Radio231699_playlist.json");
                    playIntent.putExtra("net.mivorio.dev260045.app790948.extra.PLAYLIST_LOAD_INTENT",
                            PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                    PendingIntent playPending = PendingIntent.getService(this, requestCode, playIntent, 0);
                    // Without a play PendingIntent the download cannot start playback afterwards,
                    // so nothing is queued.
                    if (playPending == null) {
                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        return true;
                    }
                    // The bound cache service is called directly; otherwise the same request goes
                    // out as a service intent.
                    if (cacheService != null) {
                        cacheService.queueDownload(track.uri, false, true, playPending);
                    } else {
                        Intent downloadIntent = new Intent("net.mivorio.dev260045.app790948.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                        downloadIntent.putExtra("net.mivorio.dev260045.app790948.extra.FROM_URI", track.uri);
                        downloadIntent.putExtra("net.mivorio.dev260045.app790948.extra.AUTOPLAY", true);
                        downloadIntent.putExtra("net.mivorio.dev260045.app790948.extra.AUTOPLAY_INTENT", playPending);
                        startService(downloadIntent);
                    }
                    getEventName();
                    getActivityTitleForAnalytics();
                    return true;
                }
            }
            return true;
        // Group 12 downloads without auto-play, either directly through the bound cache service or
        // by an intent with AUTOPLAY false.
        case 12:
            if (playlist != null) {
                AudioItem track = playlist.getItem(position);
                if (track != null && track.isDownloadable() && !track.type.isLiveStream()) {
                    if (cacheService != null) {
                        cacheService.download(track.uri);
                        return true;
                    }
                    Intent downloadIntent = new Intent("net.mivorio.dev260045.app790948.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    downloadIntent.putExtra("net.mivorio.dev260045.app790948.extra.FROM_URI", track.uri);
                    downloadIntent.putExtra("net.mivorio.dev260045.app790948.extra.AUTOPLAY", false);
                    startService(downloadIntent);
                }
            }
            return true;
        case 13:
            // Cancelling needs the bound cache service; there is no intent path for it.
            if (playlist != null && cacheService != null) {
                AudioItem track = playlist.getItem(position);
                if (track != null) {
                    cacheService.cancelDownload(track.uri);
                }
            }
            return true;
        // Groups 14 and 15 both play the chosen row through playTrack.
        case 14:
        case 15:
            playTrack(position);
            getEventName();
            getActivityTitleForAnalytics();
            return true;
        case 16:
            // Pause and stop apply only when the clicked row is the player's current track in this
            // playlist.
            if (player != null && playlist != null && playlist.isSamePlaylist(player.getPlaylist()) && playlist.isCurrentIndex(position)) {
                player.playerType = 3;
                player.setAutoPlay(false);
                startService(new Intent(player.getPauseAction(), null, this, player.getClass()));
            }
            return true;
        case 17:
            if (player != null && playlist != null && playlist.isSamePlaylist(player.getPlaylist()) && playlist.isCurrentIndex(position)) {
                player.playerType = 3;
                player.setAutoPlay(false);
                startService(new Intent(player.getStopAction(), null, this, player.getClass()));
            }
            return true;
        case 18:
            // Resetting the position clears the player's own position only for the current track.
            // For any track it clears the cached position when the cache service is bound.
            if (player != null && playlist != null) {
                boolean changed = false;
                if (playlist.isSamePlaylist(player.getPlaylist()) && playlist.isCurrentIndex(position)) {
                    player.playerType = 3;
                    player.setAutoPlay(false);
                    player.resetPosition();
                    if (cacheService != null) {
                        cacheService.updateProgress(playlist.getUri(position), 0);
                    }
                    changed = true;
                } else if (cacheService != null) {
                    cacheService.updateProgress(playlist.getUri(position), 0);
                    changed = true;
                }
                if (changed) {
                    RecyclerView.Adapter adapter = recycler.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
            return true;
        case 19:
            // Group 19 deletes the cached copy of the track, directly or through a DELETE intent
            // to the cache service.
            if (playlist != null) {
                AudioItem track = playlist.getItem(position);
                if (track != null) {
                    if (cacheService != null) {
                        cacheService.deleteItem(track.uri);
                        return true;
                    }
                    Intent deleteIntent = new Intent("net.mivorio.dev260045.app790948.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    deleteIntent.putExtra("net.mivorio.dev260045.app790948.extra.FROM_URI", track.uri);
                    startService(deleteIntent);
                }
            }
            return true;
        default:
            return super.onContextItemSelected(item);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        // The share item is pinned to the action bar when shareMenuVisible is true, and removed
        // otherwise.
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        if (shareMenuVisible) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // The refresh item is kept only for expandable playlists, and progress started before the
        // menu existed is shown now.
        if (this.needRefresh) {
            // The item is kept so showRefreshAction and hideRefreshAction can expand and collapse
            // its action view later.
            this.refreshItem = menu.findItem(R.id.refresh);
            if (this.startProgressWhenReady) {
                showRefreshAction();
            }
        } else {
            this.refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /*
     * Handle menu clicks.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        int menuId = item.getItemId();
        switch (menuId) {
        case R.id.share:
            // Uses getNowPlaying, which prefers the player's current track over this list's
            // current item. An empty result falls back to the app name.
            String nowPlaying = getNowPlaying();
            if (nowPlaying.length() == 0) {
                nowPlaying = getString(R.string.listening_to, AppInfo.getAppName(this, iconTint));
            }
            Intent sendIntent = new Intent(Intent.ACTION_SEND);
            sendIntent.setType("text/plain");
            sendIntent.putExtra(android.content.Intent.EXTRA_TEXT, nowPlaying);
            startActivity(sendIntent);
            handled = true;
            break;
        case R.id.stop:
            // Stop goes to the player whatever list it holds, unlike the row-level stop in the
            // context menu.
            if (player != null) {
                Intent intent = new Intent(player.getStopAction(), null, this, player.getClass());
                startService(intent);
            }
            handled = true;
            break;
        case R.id.shuffle_mode_on:
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
            break;
        case R.id.shuffle_mode_off:
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            break;
        // The repeat items count as handled only with a playlist present. Without one, they pass
        // to the superclass.
        case R.id.repeat_mode_off:
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
                handled = true;
            }
            break;
        case R.id.repeat_mode_single:
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                handled = true;
            }
            break;
        case R.id.repeat_mode_all:
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                handled = true;
            }
            break;
        case R.id.goto_current_track:
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            handled = true;
            break;
        case R.id.refresh:
            // Scroll state is saved before expanding, so the refreshed list can reopen at the same
            // row.
            savePlaybackState();
            expandPlaylist();
            getEventName();
            getActivityTitleForAnalytics();
            handled = true;
            break;
        }
        // Unhandled ids fall through to the superclass; the shuffle cases leave handled false and
        // so also reach it.
        if (!handled) {
            boolean menuOk = super.onOptionsItemSelected(item);
            if (menuOk) {
                return true;
            } else {
                return false;
            }
        } else {
            return true;
        }
    }

    private String getNowPlaying() {
        // For example, a player track with an empty title but a shareable url u returns just "u",
        // without the listening_to wording. The playlist path always passes through that wording.
        String nowPlaying = "";
        // Player data is used first. The playlist's current item is used only when the player has
        // no track.
        if (player != null && player.hasCurrentTrack()) {
            String trackTitle = player.getNowPlayingText();
            // The "no track" placeholder is not shared as a title.
            if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track))) {
                nowPlaying = getString(R.string.listening_to, trackTitle);
            }
            AudioItem current = player.getCurrentItem();
            if (current != null && current.hasShareableUri()) {
                String url = current.uri;
                String space = "";
                if (nowPlaying.length() > 0) space = " ";
                nowPlaying = nowPlaying + space + url;
            }
        } else if (playlist != null && playlist.getCurrentIndex() != -1) {
            nowPlaying = nowPlayingText(playlist.getCurrentItem());
        }
        return nowPlaying;
    }

    /*
     * Callback when displaying the activity menu.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        boolean handled = super.onPrepareOptionsMenu(menu);
        return handled;
    }

    /*
     * Create main activity screen.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // onCreate wires the view stub, buttons and recycler, restores saved state, reads launch
        // extras on a fresh start only, starts or builds the playlist, then sets volume, ad,
        // rotation and theme colours.
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        boolean showingInfo = false;
        boolean gettingInfo = false;
        setToolbarTitle(R.string.Radio231699_activity_title);

        // Inflate the radio controls into the ViewStub.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            // With NO_ID the inflated view keeps the id from its own layout.
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }
        // Hook up the playlist buttons.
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
        // Hook up recycler view to list.
        recycler = (RecyclerView) findViewById(R.id.recycler);
        // The fixed-size setting assumes the row layout does not change the RecyclerView's own
        // size.
        recycler.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recycler.setLayoutManager(layoutManager);

        if (iconTint == -1) {
            iconTint = AppInfo.getAppNameResId(this);
        }

        // Restore fields from saved state.
        if (savedInstanceState != null) {
            // A saved info dialog means infoAvailable starts true, so onPrepareDialog fills the
            // dialog again from the restored fields.
            showingInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            infoAvailable = showingInfo;
            // The saved keys must match those written in onSaveInstanceState.
            lookupMessage = savedInstanceState.getString("LastBad7Html");
            AudioItem track = savedInstanceState.getParcelable("GettingTrackInfo");
            if (track != null) {
                gettingInfo = true;
                pendingTrack = track;
            }
            infoTitle = savedInstanceState.getString("TrackInfoTitle");
            infoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            infoArtist = savedInstanceState.getString("TrackInfoArtist");
            // Each key pairs with the matching putString in onSaveInstanceState. TrackInfoYear
            // restores infoGenre, TrackInfoShoutcast restores infoComment and TrackInfoDescription
            // restores infoDetails.
            infoGenre = savedInstanceState.getString("TrackInfoYear");
            infoComment = savedInstanceState.getString("TrackInfoShoutcast");
            infoDetails = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTitleText(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        Intent intent = getIntent();
        // Launch extras are read only when there is no saved state, so a rotation does not start
        // auto-play again.
        if (intent != null && savedInstanceState == null) {
            autoPlayIndex = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        startFirstOnConnect = false;
        // While the manager is busy loading, no new load starts; the restored flags are kept, and
        // the spinner shows if it is expanding.
        if (!Radio231699_PlaylistManager.isLoadingOrExpanding(this)) {
            // Expandability is decided from the track types and files arrays. An expandable list
            // goes through the manager's load, and a fixed one is built here.
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio231699_track_types, R.array.Radio231699_track_files);
            if (playlistExpandable) {
                needRefresh = true;
                long maxAgeMillisecs;
                // Normally a cached playlist up to one day old (86 400 000 ms) is accepted. A
                // pending or shown info dialog forces age 0 so the list loads at once.
                if (!showingInfo && !gettingInfo) {
                    maxAgeMillisecs = 86400000; // One day
                } else {
                    maxAgeMillisecs = 0L; // Load immediately
                }
                startPlaylistLoad(maxAgeMillisecs);
            } else {
                // Non-expandable playlists are built straight from the resource arrays, with no
                // manager round trip.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Radio231699/radio_playlist_790948_260045_231699";
                Playlist.PlaylistExpander resourceExpander = expander.addTracks(this, R.array.Radio231699_track_files, R.array.Radio231699_track_titles, R.array.Radio231699_track_descriptions, R.array.Radio231699_track_types);
                resourceExpander.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceExpander.shuffleMode = getPlaylistMode();
                resourceExpander.repeatMode = Playlist.RepeatMode.OFF;
                resourceExpander.id = getClass().getName();
                playlist = resourceExpander.build();
                refreshPlaylistView();
            }
        } else {
            // On a fresh start the expandable flags are computed even though no load starts. On
            // recreation the restored values are kept.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio231699_track_types, R.array.Radio231699_track_files);
                needRefresh = playlistExpandable;
            }
            if (Radio231699_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }
        // Volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.loadContentAd(this, adLayout);

        WindowManager windowManager = (WindowManager) this.getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 asks applyThemeColors to take the tint from the toolbar theme.
        applyThemeColors(-1);

    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio231699_activity_title);
    }

    @Override
    protected void onPrepareDialog(int code, Dialog dialog) {
        super.onPrepareDialog(code, dialog);
        switch (code) {
        // Runs on every showDialog, so the dialog always reflects the current info fields rather
        // than those seen when it was created.
        case TRACK_INFO_DIALOG:
            if (infoAvailable) {
                if (trackInfoView != null) {
                    TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (titleText != null) {
                        // An empty title falls back to the track_has_no_title string. The artist,
                        // album, year, status and description rows each show their heading, line
                        // and text only when their value is non-empty.
                        String title = (infoTitle != null && infoTitle.length() > 0) ? infoTitle : getString(R.string.track_has_no_title);
                        titleText.setText(title);
                    }
                    View heading = trackInfoView.findViewById(R.id.artist_heading);
                    View line = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    boolean hasArtist = (infoArtist != null && infoArtist.length() > 0);
                    if (hasArtist) {
                        if (heading != null) heading.setVisibility(View.VISIBLE);
                        if (line != null) line.setVisibility(View.VISIBLE);
                        if (artistText != null) {
                            artistText.setText(infoArtist);
                            artistText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) heading.setVisibility(View.GONE);
                        if (line != null) line.setVisibility(View.GONE);
                        if (artistText != null) {
                            artistText.setVisibility(View.GONE);
                        }
                    }
                    heading = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                    boolean hasAlbum = (infoAlbum != null && infoAlbum.length() > 0);
                    if (hasAlbum) {
                        if (heading != null) heading.setVisibility(View.VISIBLE);
                        if (line != null) line.setVisibility(View.VISIBLE);
                        if (albumText != null) {
                            albumText.setText(infoAlbum);
                            albumText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) heading.setVisibility(View.GONE);
                        if (line != null) line.setVisibility(View.GONE);
                        if (albumText != null) {
                            albumText.setVisibility(View.GONE);
                        }
                    }
                    heading = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                    boolean hasYear = (infoGenre != null && infoGenre.length() > 0);
                    if (hasYear) {
                        if (heading != null) heading.setVisibility(View.VISIBLE);
                        if (line != null) line.setVisibility(View.VISIBLE);
                        if (yearText != null) {
                            yearText.setText(infoGenre);
                            yearText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) heading.setVisibility(View.GONE);
                        if (line != null) line.setVisibility(View.GONE);
                        if (yearText != null) {
                            yearText.setVisibility(View.GONE);
                        }
                    }
                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    boolean hasShoutcast = (infoComment != null && infoComment.length() > 0);
                    if (hasShoutcast) {
                        if (heading != null) heading.setVisibility(View.VISIBLE);
                        if (line != null) line.setVisibility(View.VISIBLE);
                        if (shoutcastText != null) {
                            shoutcastText.setText(infoComment);
                            shoutcastText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) heading.setVisibility(View.GONE);
                        if (line != null) line.setVisibility(View.GONE);
                        if (shoutcastText != null) {
                            shoutcastText.setVisibility(View.GONE);
                        }
                    }
                    heading = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                    boolean hasDescription = (infoDetails != null && infoDetails.length() > 0);
                    if (hasDescription) {
                        if (heading != null) heading.setVisibility(View.VISIBLE);
                        if (line != null) line.setVisibility(View.VISIBLE);
                        if (descriptionText != null) {
                            descriptionText.setText(infoDetails);
                            descriptionText.setVisibility(View.VISIBLE);
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        // The scroll is posted so it runs after layout, when the
                                        // ScrollView has a measured height to scroll within.
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (heading != null) heading.setVisibility(View.GONE);
                        if (line != null) line.setVisibility(View.GONE);
                        if (descriptionText != null) {
                            descriptionText.setVisibility(View.GONE);
                        }
                    }
                }
            }
            break;
        // Chooses the lookup source. Live streams get a metadata fetch by url, assets get
        // AssetInfoTask with a file descriptor, and other tracks get StreamInfoTask by url.
        case GETTING_TRACK_INFO_DIALOG:
            // Copied into a final local so the listener below reports info for this track even if
            // pendingTrack is cleared or replaced meanwhile.
            final AudioItem track = pendingTrack;
            if (track != null) {
                if (track.type.isLiveStream()) {
                    String url = track.uri;
                    // A live stream whose url matches lookupMessage gets empty track info at once
                    // instead of a new metadata fetch.
                    if (!isDifferentHtml(url)) {
                        TrackInfo2 empty = TrackInfo2.empty();
                        // startTrackInfoLookup posts its work to the handler, so the progress dialog is
                        // removed after this prepare call has returned.
                        startTrackInfoLookup(track, empty); // Dismiss dialog and use empty track info.
                        return;
                    }
                    pendingTrack = track;
                    // The task reports through TrackInfoLookupListener, bound to this activity and
                    // the copied track.
                    MetadataFetchTask fetchTask = new MetadataFetchTask(new TrackInfoLookupListener(this, track));
                    pendingTask = fetchTask;
                    fetchTask.execute(new String[] {url});
                    return;
                }
                pendingTrack = track;
                // Non-live lookups report through Radio231699TrackInfoReadyCallback for this
                // track.
                TrackInfoCallback listener = new Radio231699TrackInfoReadyCallback(this, track);
                if (track.isAsset()) {
                    AssetInfoTask infoTask = new AssetInfoTask(listener);
                    pendingTask = infoTask;
                    try {
                        String uri = track.uri;
                        String folder = playlist != null ? playlist.folder : null;
                        String assetPath;
                        // Asset tracks are stored under the playlist folder when one is set. For
                        // example, folder "music" and url "a.mp3" open "music/a.mp3".
                        if (folder != null && !"".equals(folder)) {
                            assetPath = folder + "/" + uri;
                        } else {
                            assetPath = uri;
                        }
                        // openFd throws IOException when the path is absent or the asset is stored
                        // compressed. The catch below then drops the pending state.
                        AssetFileDescriptor fd = getAssets().openFd(assetPath);
                        infoTask.execute(fd);
                    } catch (IOException e) {
                        e.printStackTrace();
                        pendingTask = null;
                        pendingTrack = null;
                        if (handler != null) {
                            // Removing the dialog is posted rather than done here because this
                            // runs inside onPrepareDialog for that same dialog.
                            handler.post(new TrackInfoRefreshRunnable(this, track));
                        }
                    }
                } else {
                    StreamInfoTask infoTask = new StreamInfoTask(listener);
                    pendingTask = infoTask;
                    String url = track.uri;
                    infoTask.execute(url);
                }
            } else {
                // With no pending track the progress dialog has nothing to run, so its removal is
                // posted.
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(GETTING_TRACK_INFO_DIALOG);
                        }
                    });
                }
            }
            break;
        }
    }

    /*
     * Creates the track info and progress dialogs.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
        case TRACK_INFO_DIALOG:
            LayoutInflater inflater = LayoutInflater.from(this);
            int layoutId = R.layout.audio_track_info;
            // The view is kept in a field because onPrepareDialog fills it and onSaveInstanceState
            // reads its scroll offset.
            trackInfoView = inflater.inflate(layoutId, null);
            int titleId = R.string.track_info_dialog_title;
            dialog = new AlertDialog.Builder(this)
                    .setTitle(titleId)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Closing the dialog by OK or cancel clears infoAvailable, so a later
                    // recreation does not reopen it.
                    infoAvailable = false;
                }
            })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    infoAvailable = false;
                }
            })
                    .create();
            break;
        case GETTING_TRACK_INFO_DIALOG:
            ProgressDialog progress = new ProgressDialog(this);
            int msgTextId = R.string.getting_track_info;
            String message = getString(msgTextId);
            progress.setMessage(message);
            // Indeterminate because the lookup tasks report no progress.
            progress.setIndeterminate(true);
            progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    // Cancelling only acts while a task is pending. The task is interrupted, and
                    // the dialog is removed so it is created fresh next time.
                    if (pendingTask != null) {
                        pendingTask.cancel(true);
                        pendingTask = null;
                        pendingTrack = null;
                        removeDialog(GETTING_TRACK_INFO_DIALOG);
                    }
                }
            });
            dialog = progress;
            break;
        }
        if (dialog != null) {
            return dialog;
        }
        // Unknown ids go to the superclass.
        return super.onCreateDialog(id);
    }

    /**
     * Returns false for a null url and for a url equal to lookupMessage, so the same live stream is not
     * queried twice in a row.
     */
    private boolean isDifferentHtml(String url) {
        boolean ok = true;
        if (url == null || url.equals(lookupMessage)) {
            ok = false;
        }
        return ok;
    }

    /**
     * Clears the pending fetch state first, so a later cancel of the progress dialog finds no task
     * to cancel.
     */
    void startTrackInfoLookup(AudioItem item, final TrackInfo2 info) {
        final AudioItem fItem = item;
        pendingTask = null;
        pendingTrack = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(GETTING_TRACK_INFO_DIALOG);
                    String shoutcastText = "";
                    // A null result or the shared empty instance shows only the item title, and
                    // the status block stays blank.
                    if (info == null || info == TrackInfo2.empty()) {
                        infoTitle = fItem.title;
                    } else {
                        String nl = System.getProperty("line.separator");
                        // A non-empty description is appended under the title after two line
                        // separators.
                        if (info.getSongTitle().length() > 0) {
                            infoTitle = fItem.title + nl + nl + info.getSongTitle();
                        } else {
                            infoTitle = fItem.title;
                        }
                        // The status block is built line by line: online or offline from status
                        // (any non-zero value is online), then current and unique listeners, peak
                        // listeners, maximum listeners and bitrate.
                        shoutcastText = getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)
                                + nl + getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners)
                                + nl + getString(R.string.metadata_peak_listeners, info.peakListeners)
                                + nl + getString(R.string.metadata_max_listeners, info.maxListeners)
                                + nl + getString(R.string.metadata_bitrate, info.bitrate);
                    }
                    infoComment = shoutcastText;
                    // Artist, album and year are cleared so their rows hide, while the description
                    // comes from the item itself.
                    infoArtist = "";
                    infoAlbum = "";
                    infoGenre = "";
                    infoDetails = fItem.description;
                    // A fresh result always opens scrolled to the top; only a restored dialog
                    // reuses a saved scroll offset.
                    trackInfoScrollY = 0;
                    infoAvailable = true;
                    showDialog(TRACK_INFO_DIALOG);
                    isDifferentHtml(fItem.uri);
                }
            });
        }
    }

    @Override
    public void onClick(View v) {
        Intent intent;
        // Play hands this list to the player and starts the list's current index, or 0 without a
        // list. Pause and stop go to the player whatever it holds.
        if (v != null) {
            String eventName;
            String activityTitle;
            int id = v.getId();
            if (id == R.id.play) {
                if (player != null) {
                    player.setPlaylist(playlist);
                    player.playerType = 3;
                    intent = new Intent(player.getPlayAction(), null, this, player.getClass());
                    int trackIndex;
                    if (playlist != null) {
                        trackIndex = playlist.getCurrentIndex();
                    } else {
                        trackIndex = 0;
                    }
                    intent.putExtra("net.mivorio.dev260045.app790948.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("net.mivorio.dev260045.app790948.extra.PLAYER_TYPE", 3);
                    startService(intent);

                    eventName = getEventName();
                    activityTitle = getActivityTitleForAnalytics();

                }
            } else if (id == R.id.pause) {
                if (player != null) {
                    intent = new Intent(player.getPauseAction(), null, this, player.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (player != null) {
                    intent = new Intent(player.getStopAction(), null, this, player.getClass());
                    startService(intent);
                }
            }
            else {
                String toastMsg;
                if (id == R.id.prev) {
                    // Previous and next go through the player when it plays this list. Otherwise
                    // only the local index moves and the rows are redrawn, with no sound.
                    if (isPlayingThisPlaylist()) {
                        intent = new Intent(player.getPreviousAction(), null, this, player.getClass());
                        startService(intent);
                    } else {
                        if (playlist != null) {
                            playlist.previous();
                            RecyclerView.Adapter adapter = recycler.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        } else {
                            toastMsg = getString(R.string.error_no_playlist);
                            Toast.makeText(this, toastMsg, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                else if (id == R.id.next) {
                    if (isPlayingThisPlaylist()) {
                        intent = new Intent(player.getNextAction(), null, this, player.getClass());
                        startService(intent);
                    } else {
                        if (playlist != null) {
                            playlist.advance(Playlist.AdvanceMode.MANUAL);
                            RecyclerView.Adapter adapter = recycler.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        } else {
                            toastMsg = getString(R.string.error_no_playlist);
                            Toast.makeText(this, toastMsg, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                else if (id == R.id.indicator_shuffle) {
                    // The shuffle indicator toggles between SEQUENTIAL and SHUFFLE from the
                    // current mode and shows a toast naming the new state.
                    Playlist.ShuffleMode currentMode = getPlaylistMode();
                    if (currentMode == Playlist.ShuffleMode.SEQUENTIAL) {
                        toastMsg = getString(R.string.audio_shuffle_is_on);
                        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, toastMsg);
                    } else {
                        toastMsg = getString(R.string.audio_shuffle_is_off);
                        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, toastMsg);
                    }
                }
                else if (id == R.id.indicator_repeat) {
                    // Repeat cycles OFF to ONE_TRACK, ONE_TRACK to ALL_TRACKS, and ALL_TRACKS back
                    // to OFF. A missing playlist counts as OFF.
                    Playlist.RepeatMode playlistRepeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                    if (playlistRepeatMode == Playlist.RepeatMode.OFF) {
                        toastMsg = getString(R.string.repeating_current_song);
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, toastMsg);
                    }
                    else if (playlistRepeatMode == Playlist.RepeatMode.ONE_TRACK) {
                        toastMsg = getString(R.string.repeating_all_songs);
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, toastMsg);
                    }
                    else if (playlistRepeatMode == Playlist.RepeatMode.ALL_TRACKS) {
                        toastMsg = getString(R.string.repeat_is_off);
                        setRepeatMode(Playlist.RepeatMode.OFF, toastMsg);
                    }
                }
            }
        }
    }

    /**
     * The mode is applied to both this list and the player's list, then written to the shared
     * audio preferences.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String toast) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
        }
        Playlist currentPlaylist = player != null ? player.getPlaylist() : null;
        if (currentPlaylist != null) {
            currentPlaylist.shuffleMode = mode;
        }
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                // commit writes the value synchronously before returning, so the new mode is
                // stored before the toast shows.
                editor.commit();
            }
        }
        if (toast != null && toast.length() > 0) {
            showToast(toast);
        }
    }

    /**
     * Repeat mode goes to the player, the local list and the shared preferences.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toast) {
        if (player != null) {
            player.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                // REPEAT_MODE is stored by enum name in the shared audio preferences, as
                // PLAYLIST_MODE is for shuffle.
                editor.commit();
            }
        }
        if (toast != null && toast.length() > 0) {
            showToast(toast);
        }
    }

    /**
     * A single Toast is reused, so quick taps replace its text instead of queueing toasts.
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

    /*
     * Listener for packaged ad loading.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // The content ad is loaded again into the same layout used in onCreate.
        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.loadContentAd(this, adLayout);
    }

    /*
     * Cleanup when destroyed.
     */
    @Override
    protected void onDestroy() {
        // The background info task is cancelled so its listener cannot act on a destroyed
        // activity.
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingTrack = null;
        // Only the reference is dropped here. Unbinding already happened in onStop.
        player = null;
        super.onDestroy();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // A pending track is saved only while a lookup is running. onCreate treats its presence as
        // an info request and loads the playlist at once.
        if (pendingTrack != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrack);
        }
        outState.putString("LastBad7Html", lookupMessage);
        outState.putBoolean("ShowingTrackInfo", infoAvailable);
        // The scroll offset is read from the live view, so a recreated dialog opens at the same
        // place.
        if (infoAvailable && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        // The info fields are saved whether or not a dialog is showing. onPrepareDialog uses them
        // only when infoAvailable is restored as true.
        outState.putString("TrackInfoTitle", infoTitle);
        outState.putString("TrackInfoAlbum", infoAlbum);
        outState.putString("TrackInfoArtist", infoArtist);
        outState.putString("TrackInfoYear", infoGenre);
        outState.putString("TrackInfoShoutcast", infoComment);
        outState.putString("TrackInfoDescription", infoDetails);
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Called on Activity pause.
     */
    @Override
    protected void onPause() {
        super.onPause();
        // Saves the first visible row and list state on every pause, which refreshPlaylistView
        // reads back as the scroll position.
        savePlaybackState();
        retainingInstance = false;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Saves the first fully visible row, or 0 when none is fully visible, together with the list
     * state and current index.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            int position = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (position == RecyclerView.NO_POSITION) {
                position = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", position);
                    if (playlist != null) {
                        // playerState and currentTrack are written here, while this class reads
                        // back only listIndex.
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // onPause clears this flag, and it is set here when the system retains state across a
        // configuration change.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    private static String getEventName() {
        // Yields "radio_event".
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Receives the manager's load, not-loaded, save, expand and error broadcasts, and installs
     * each new list in this screen and, where allowed, in the player.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // The loaded list replaces this one, has its modes reset, is remapped to the player's
            // track, and is saved. Setting it on the player needs a player that held no list or a
            // matching one before the swap.
            if ("net.mivorio.dev260045.app790948.Radio231699.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                boolean setToPlayer = false;
                if (player != null && (player.getPlaylist() == null || player.getPlaylist().isSamePlaylist(playlist))) {
                    setToPlayer = true;
                }
                Playlist.RepeatMode savedRepeatMode = Playlist.RepeatMode.OFF;
                // Read before playlist is replaced, so the new list inherits the old list's
                // shuffle mode, while repeat mode is forced to OFF.
                Playlist.ShuffleMode savedShuffleMode = getPlaylistMode();
                Playlist listLoaded = Radio231699_PlaylistManager.getCurrentPlaylist();
                if (listLoaded != null) {
                    playlist = listLoaded;
                    playlist.repeatMode = savedRepeatMode;
                    playlist.shuffleMode = savedShuffleMode;
                    syncPlayerPlaylist(playlist);
                    refreshPlaylistView();
                    // A freshly loaded list is saved back through the manager right after the view
                    // refresh.
                    savePlaylist();
                    if (setToPlayer) {
                        player.setPlaylist(playlist);
                        player.playerType = 3;
                    }
                    syncPlaybackUi();
                    // A paused player already on this list gets the blinker restarted, as in
                    // onServiceConnected.
                    if (player != null && isPlayingThisPlaylist() && player.getState() == AudioService.PlaybackState.Paused) {
                        if (blinker != null) {
                            blinker.start();
                        }
                    }
                }
            } else if ("net.mivorio.dev260045.app790948.Radio231699.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No stored playlist was available, so it is rebuilt from the source.
                expandPlaylist();
            } else if ("net.mivorio.dev260045.app790948.Radio231699.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean setToPlayer = false;
                if (player != null && (player.getPlaylist() == null || player.getPlaylist().isSamePlaylist(playlist))) {
                    setToPlayer = true;
                }

                Playlist.RepeatMode savedRepeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode savedShuffleMode = getPlaylistMode();
                Playlist listLoaded = Radio231699_PlaylistManager.getCurrentPlaylist();
                if (listLoaded != null) {
                    playlist = listLoaded;

                    // The expanded list gets the same mode resets as a loaded one, but it is not
                    // saved here.
                    playlist.repeatMode = savedRepeatMode;
                    playlist.shuffleMode = savedShuffleMode;

                    syncPlayerPlaylist(playlist);
                    refreshPlaylistView();
                    if (setToPlayer) {
                        player.setPlaylist(playlist);
                        player.playerType = 3;
                    }
                }
                // The refresh spinner stops whether or not an expanded list arrived.
                hideRefreshAction();

            } else if (!"net.mivorio.dev260045.app790948.Radio231699.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "net.mivorio.dev260045.app790948.Radio231699.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusText = intent.getStringExtra("net.mivorio.dev260045.app790948.PlaylistManager.extra.STATUS");
                if (statusText != null) {
                    // valueOf throws on a STATUS string that names no PlaylistStatus. Only
                    // ERROR_EXPANDING changes the UI, by stopping the spinner.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusText);
                    switch (status) {
                    case ERROR_LOADING:
                    case ERROR_SAVING:
                        break;
                    case ERROR_EXPANDING:
                        hideRefreshAction();
                        break;
                    default:
                        break;
                    }
                }
            }
        }
    }

    private void startPlaylistLoad(long maxAgeMillisecs) {
        // Asks the manager to load the named JSON file, accepting a copy no older than
        // maxAgeMillisecs. The answer comes back as a PlaylistManagerReceiver broadcast.
        Intent intent = new Intent("net.mivorio.dev260045.app790948.Radio231699.PlaylistManager.action.LOAD", null, Radio231699.this, Radio231699_PlaylistManager.class);
        intent.putExtra("net.mivorio.dev260045.app790948.PlaylistManager.extra.FILENAME", "Radio231699_playlist.json");
        intent.putExtra("net.mivorio.dev260045.app790948.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
        startService(intent);
    }

    private void savePlaylist() {
        Intent intent = new Intent("net.mivorio.dev260045.app790948.Radio231699.PlaylistManager.action.SAVE", null, Radio231699.this, Radio231699_PlaylistManager.class);
        intent.putExtra("net.mivorio.dev260045.app790948.PlaylistManager.extra.FILENAME", "Radio231699_playlist.json");
        // The manager's current playlist is set before the service starts, so the save writes this
        // activity's list.
        Radio231699_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * The request code and track index are kept in fields because the result returns via the
     * system settings screen and onActivityResult.
     */
    private void requestWriteSettingsPermission(final int requestCode, final int menuItemIndex) {
        // Stored before the rationale dialog shows, because the user's choice comes back later
        // through onActivityResult.
        pendingRequestCode = requestCode;
        pendingPermissionKind = menuItemIndex;
        String rationale = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener requestListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                case DialogInterface.BUTTON_NEGATIVE:
                    pendingRequestCode = -1;
                    pendingPermissionKind = -1;
                    break;
                case DialogInterface.BUTTON_POSITIVE:
                    // Opens the system page where the user grants this package permission to
                    // modify system settings, with its result routed to
                    // REQUEST_CODE_WRITE_SETTINGS.
                    Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                    Uri uri = Uri.parse("package:net.mivorio.dev260045.app790948");
                    intent.setData(uri);
                    startActivityForResult(intent, REQUEST_CODE_WRITE_SETTINGS);
                    break;
                default:
                    pendingRequestCode = -1;
                    pendingPermissionKind = -1;
                    break;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingPermissionKind = -1;
            }
        };
        showPermissionRationale(rationale, requestListener, cancelListener);
    }

    /**
     * Request codes 1, 2 and 3 map to ringtone, notification and alarm, both here and in
     * onRequestPermissionsResult.
     */
    private void requestStorageThenSetRingtone(final int requestCode, final int menuItemIndex) {
        pendingRequestCode = requestCode;
        pendingPermissionKind = menuItemIndex;
        final String permission = Manifest.permission.WRITE_EXTERNAL_STORAGE;
        int hasPerm = ContextCompat.checkSelfPermission(this, permission);
        if (hasPerm != PackageManager.PERMISSION_GRANTED) {
            // The rationale is shown only when the platform says so, which is typically after an
            // earlier denial. Otherwise the request goes straight out.
            boolean show = ActivityCompat.shouldShowRequestPermissionRationale(this, permission);
            if (show) {
                String rationale = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener requestListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                        case DialogInterface.BUTTON_NEGATIVE:
                            pendingRequestCode = -1;
                            pendingPermissionKind = -1;
                            break;
                        case DialogInterface.BUTTON_POSITIVE:
                            String[] appPermission = {permission};
                            // Uses the stored code, which still holds requestCode unless the
                            // pending request was cleared in between.
                            ActivityCompat.requestPermissions(Radio231699.this, appPermission, pendingRequestCode);
                            break;
                        default:
                            pendingRequestCode = -1;
                            pendingPermissionKind = -1;
                            break;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingPermissionKind = -1;
                    }
                };
                showPermissionRationale(rationale, requestListener, cancelListener);
            } else {
                String[] appPermission = {permission};
                // The result comes back to onRequestPermissionsResult with this request code.
                ActivityCompat.requestPermissions(this, appPermission, requestCode);
            }
        } else {
            int type;
            // With storage already granted, the code maps straight to a RingtoneManager type and
            // the pending state is cleared at once.
            switch (requestCode) {
            case 1:
                type = RingtoneManager.TYPE_RINGTONE;
                setRingtoneFromService(menuItemIndex, type);
                break;
            case 2:
                type = RingtoneManager.TYPE_NOTIFICATION;
                setRingtoneFromService(menuItemIndex, type);
                break;
            case 3:
                type = RingtoneManager.TYPE_ALARM;
                setRingtoneFromService(menuItemIndex, type);
                break;
            }
            pendingRequestCode = -1;
            pendingPermissionKind = -1;
        }
    }

    private void showPermissionRationale(String rationale, DialogInterface.OnClickListener requestListener, DialogInterface.OnCancelListener cancelListener) {
        // OK and Cancel share one listener, which tells them apart by the which argument.
        AlertDialog alert = new AlertDialog.Builder(this)
                .setMessage(rationale)
                .setPositiveButton(android.R.string.ok, requestListener)
                .setNegativeButton(android.R.string.cancel, requestListener)
                .setOnCancelListener(cancelListener)
                .create();
        alert.show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
        case 1:
            // An empty grantResults array means the request was interrupted, and it is treated
            // like a denial. pendingPermissionKind holds the track index.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setRingtoneFromService(pendingPermissionKind, RingtoneManager.TYPE_RINGTONE);
            }
            break;
        case 2:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setRingtoneFromService(pendingPermissionKind, RingtoneManager.TYPE_NOTIFICATION);
            }
            break;
        case 3:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setRingtoneFromService(pendingPermissionKind, RingtoneManager.TYPE_ALARM);
            }
            break;
        default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            break;
        }
        // Pending state is always cleared after a result, granted or not.
        pendingRequestCode = -1;
        pendingPermissionKind = -1;
    }

    /**
     * Before API 23 writing system settings needs no runtime grant.
     */
    private boolean canWriteSettings() {
        boolean allowed = true;
        // On API 23 and later the grant is read from Settings.System.canWrite.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            allowed = Settings.System.canWrite(this);
        }
        return allowed;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {

        switch (requestCode) {
        case REQUEST_CODE_WRITE_SETTINGS:
            // The settings screen returns no reliable result code, so the grant is checked again
            // here.
            if (canWriteSettings()) {
                // On a grant, the flow continues to the storage step with the stored code and
                // index, unless one of them was cleared in between.
                if (pendingRequestCode != -1 && pendingPermissionKind != -1) {
                    requestStorageThenSetRingtone(pendingRequestCode, pendingPermissionKind);
                }
            } else {
                pendingRequestCode = -1;
                pendingPermissionKind = -1;
            }
            break;
        }

        // The superclass is called for every request code, including the handled one.
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    protected void onStart() {
        super.onStart();
        streamType = PodcastPreferences.getPlayerType(this);
        // The playerBinding flag prevents a second bind while one is in flight; onStop clears it.
        if (!playerBound && !playerBinding) {
            playerBinding = true;
            // The bind intent carries the START action and player type 3. onServiceConnected then
            // takes over.
            Intent intent = new Intent("net.mivorio.dev260045.app790948.audio.action.START", null, this, AudioService.class);
            intent.putExtra("net.mivorio.dev260045.app790948.extra.PLAYER_TYPE", 3);
            bindService(intent, playerConnection, BIND_AUTO_CREATE);
        }
        // Receivers are registered with the local broadcast manager and set to null in onStop, so
        // each is registered once per start.
        if (audioReceiver == null) {
            IntentFilter audioFilter = new IntentFilter("net.mivorio.dev260045.app790948.broadcast.STATE_CHANGED");
            audioFilter.addAction("net.mivorio.dev260045.app790948.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioFilter.addAction("net.mivorio.dev260045.app790948.broadcast.POSITION_CHANGED");
            audioFilter.addAction("net.mivorio.dev260045.app790948.broadcast.TRACK_CHANGED");
            audioFilter.addAction("net.mivorio.dev260045.app790948.broadcast.ERROR");
            audioFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, audioFilter);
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
            IntentFilter playlistFilter = new IntentFilter("net.mivorio.dev260045.app790948.Radio231699.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("net.mivorio.dev260045.app790948.Radio231699.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("net.mivorio.dev260045.app790948.Radio231699.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("net.mivorio.dev260045.app790948.Radio231699.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("net.mivorio.dev260045.app790948.Radio231699.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, playlistFilter);
            }
        }
        // player is not cleared in onStop, so on a restart the UI syncs from the old reference
        // before the new connection arrives. On the first start it does nothing.
        syncPlaybackUi();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // The playlist is saved only when expandable and not already being saved.
        if (playlistExpandable && !Radio231699_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (syncTask != null) {
            syncTask.cancel(true);
            syncTask = null;
        }
        // The blinker is started again by the service connection on the next start.
        if (blinker != null && timeText != null) {
            blinker.stop();
            timeText.setVisibility(View.VISIBLE);
        }
        if (timeText != null) {
            // Removes the ticker from the time text. The seek bar reference is cleared below.
            timeText.removeCallbacks(progressTicker);
        }
        if (playerBound) {
            // Unbinding resets both bind flags so the next onStart binds again.
            unbindService(playerConnection);
            playerBound = false;
            playerBinding = false;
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
        // The cached views are dropped so they are looked up fresh after a restart.
        titleText = null;
        seekBar = null;
        hideRefreshAction();
    }

    /**
     * Reconciles cache entries with files on disk and the player's state; returns true when any
     * entry changed, so the list gets redrawn.
     */
    final class CacheSyncTask extends AsyncTask {
        /**
         * Must be set before execute; doInBackground reads the playlist, player and cache service
         * through it.
         */
        Radio231699 owner;

        @Override
        protected void onCancelled() {
        }

        @Override
        protected Object doInBackground(Object[] o) {
            boolean paused = false;
            // Without both a playlist and the cache service nothing is checked, and the result is
            // false.
            if (owner.playlist == null || owner.cacheService == null) {
                if (owner.playlist != null) {
                    AudioCacheService service = owner.cacheService;
                }
            } else {
                // hasWifi holds NetworkUtils.isStorageAvailable() and hasNetwork holds
                // NetworkUtils.isDownloadAllowed(). The first gates the file checks and the second
                // gates starting queued downloads.
                boolean hasWifi = NetworkUtils.isStorageAvailable();
                boolean hasNetwork = NetworkUtils.isDownloadAllowed();
                boolean hasChanged = false;
                if (owner.player != null) {
                    boolean isSameList = owner.playlist.isSamePlaylist(owner.player.getPlaylist());
                    AudioItem current;
                    if (!isSameList) {
                        // When the player holds another list, an empty item stands in as current,
                        // so no row matches it.
                        current = AudioItem.empty();
                    } else {
                        current = owner.player.getCurrentItem();
                    }
                    int maxIndex = owner.playlist.size();
                    for (int i = 0; i < maxIndex && !isCancelled(); i++) {
                        AudioItem item = owner.playlist.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            boolean itemIsCurrent = item.isSameAs(current);
                            if (owner.cacheService.hasItem(url)) {
                                CacheItem cacheItem = owner.cacheService.getItem(url);
                                // A saved entry whose file cannot be confirmed loses its saved
                                // flag.
                                if (cacheItem.saved) {
                                    boolean hasSavedFile = false;
                                    // The file check runs only on wifi, so without wifi every
                                    // saved or downloaded entry counts as having no file.
                                    if (hasWifi && owner.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                        File localFile = new File(owner.cacheService.getFilePath(url));
                                        if (localFile.exists()) {
                                            hasSavedFile = true;
                                        }
                                    }
                                    if (!hasSavedFile) {
                                        owner.cacheService.setItemSaved(url, false);
                                        hasChanged = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean hasSavedFile = false;
                                    if (hasWifi && owner.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                        File localFile = new File(owner.cacheService.getFilePath(url));
                                        if (localFile.exists()) {
                                            hasSavedFile = true;
                                        }
                                    }
                                    if (hasSavedFile) {
                                        owner.cacheService.setItemSaved(url, true);
                                    } else {
                                        owner.cacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                    }
                                    hasChanged = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                if (hasNetwork && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        owner.cacheService.download(item.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!isSameList || !itemIsCurrent)) {
                                    owner.cacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);
                                    hasChanged = true;
                                }
                            }
                            // The current track gets its state from the player; a track neither
                            // playing nor paused is left as it is.
                            if (isSameList && itemIsCurrent) {
                                CacheItem.CacheState entry;
                                if (owner.player.isPlaying()) {
                                    if (owner.player.isStreaming()) {
                                        entry = CacheItem.CacheState.STREAMING;
                                    } else {
                                        entry = CacheItem.CacheState.PLAYING;
                                    }
                                } else if (owner.player.isPaused()) {
                                    entry = CacheItem.CacheState.PAUSED;
                                } else continue;
                                owner.cacheService.setItemStatus(url, entry);
                                hasChanged = true;
                            }
                        }
                    }
                } else {
                    // With no player, only the file checks run, and no playback state is written.
                    int currentValue = owner.playlist.size();
                    for (int i = 0; i < currentValue && !isCancelled(); i++) {
                        AudioItem item = owner.playlist.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            if (owner.cacheService.hasItem(url)) {
                                CacheItem cacheItem = owner.cacheService.getItem(url);
                                if (cacheItem.saved) {
                                    boolean hasSavedFile2 = false;
                                    if (hasWifi && owner.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                        File localFile = new File(owner.cacheService.getFilePath(url));
                                        if (localFile.exists()) {
                                            hasSavedFile2 = true;
                                        }
                                    }
                                    if (hasSavedFile2) continue;
                                    owner.cacheService.setItemSaved(url, false);
                                    hasChanged = true;
                                    continue;
                                }
                                if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean hasSavedFile2 = false;
                                    if (hasWifi && owner.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                        File localFile = new File(owner.cacheService.getFilePath(url));
                                        if (localFile.exists()) {
                                            hasSavedFile2 = true;
                                        }
                                    }
                                    if (hasSavedFile2) {
                                        owner.cacheService.setItemSaved(url, true);
                                    } else {
                                        owner.cacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                    }
                                    hasChanged = true;
                                }
                            }
                        }
                    }
                }
                paused = hasChanged;
            }
            // The Boolean result is true when any cache entry was changed.
            return new Boolean(paused);
        }

        @Override
        protected void onPostExecute(Object value) {
            Boolean hasChanged = (Boolean) value;
            if (!isCancelled() && hasChanged && owner.recycler != null) {
                RecyclerView.Adapter adapter = owner.recycler.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * With no menu item yet, the flag is set so onCreateOptionsMenu starts progress later.
     */
    private void showRefreshAction() {
        boolean startProgressNow;
        // With the menu item present the action view is expanded now, and the deferred flag is
        // cleared.
        if (this.refreshItem != null) {
            MenuItemCompat.expandActionView(refreshItem);
            startProgressNow = false;
        } else {
            startProgressNow = true;
        }
        startProgressWhenReady = startProgressNow;
    }

    private void hideRefreshAction() {
        // Collapses the refresh action view if it exists and always clears the deferred flag.
        if (this.refreshItem != null) {
            MenuItemCompat.collapseActionView(refreshItem);
        }
        startProgressWhenReady = false;
    }

    /*
     * Reload or expand the playlist when returning to the activity.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        // Fixed playlists need nothing on restart. Expandable ones refresh the ad and act on the
        // manager's stored status.
        if (playlistExpandable) {
            AdHelper.refresh();
            PlaylistStatus status = Radio231699_PlaylistManager.readStatus(this);
            // Returning to the screen re-expands an expanded list, or reloads a saved one up to a
            // day old (24*60*60*1000 ms).
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                startPlaylistLoad(24 * 60 * 60 * 1000);
            }
        }
    }

    private void applyThemeColors(int color) {
        ImageView img;
        // -1 means take the contrast colour from the toolbar theme; otherwise the given colour is
        // used as the tint.
        if (color == -1) {
            int toolbarResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            // When the toolbar theme yields no resource, toolbarTint keeps its previous value.
            if (toolbarResId != 0) {
                int index = ThemeUtils.obtainTheme(this, toolbarResId);
                color = ThemeUtils.getTextColor(index);
                toolbarTint = color;
            }
        } else {
            toolbarTint = color;
        }
        textTint = toolbarTint;
        int toolbarResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (toolbarResId != 0) {
            int index = ThemeUtils.obtainTheme(this, toolbarResId);
            textTint = ThemeUtils.getTintColor(index, toolbarTint);
        }

        // The play, pause and stop images are tinted with SRC_IN, so only their shapes take the
        // colour. The title and time text get the same colour.
        img = (ImageView) findViewById(R.id.play);
        if (img != null) {
            img.setColorFilter(toolbarTint, PorterDuff.Mode.SRC_IN);
        }
        img = (ImageView) findViewById(R.id.pause);
        if (img != null) {
            img.setColorFilter(toolbarTint, PorterDuff.Mode.SRC_IN);
        }
        TextView tv = (TextView) findViewById(R.id.track_title);
        if (tv != null) {
            tv.setTextColor(toolbarTint);
        }
        tv = (TextView) findViewById(R.id.time_current);
        if (tv != null) {
            tv.setTextColor(toolbarTint);
        }
        img = (ImageView) findViewById(R.id.stop);
        if (img != null) {
            img.setColorFilter(toolbarTint, PorterDuff.Mode.SRC_IN);
        }
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    private boolean hasTelephony() {
        // The context-menu ringtone entry and setRingtoneFromService both rely on this check.
        TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        // With no TelephonyManager the device is treated as having telephony.
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        // Reachability of the parent screen is decided by the shared checker for the "material"
        // style.
        return activityHelper.isReachable(this, "material");
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onToolbarSwatchReady(int rgb, int titleRgb) {
        // -1 means no swatch colour, so the controls keep their background and only the tint is
        // applied.
        if (rgb != -1) {
            // The swatch colour is kept in toolbarColor and painted behind the music controls, and
            // the title colour then tints the controls.
            toolbarColor = rgb;
            LinearLayout controlsLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (controlsLayout != null) {
                controlsLayout.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(titleRgb);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

}

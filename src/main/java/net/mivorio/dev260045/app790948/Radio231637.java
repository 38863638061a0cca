/*
 * Runs a radio screen that shows a playlist in a RecyclerView and controls playback through a
 * bound AudioService, with downloads sent to AudioCacheService. onStart binds the player service
 * and registers three local broadcast receivers. playerConnection then syncs the controls, either
 * hands the activity's playlist to the service or adopts the service's matching one, and runs any
 * pending autoplay; onStop saves, unbinds and unregisters. The playlist is either built at once
 * from array resources or loaded, expanded and saved by Radio231637_PlaylistManager, which answers
 * through PlaylistManagerReceiver and passes the list in its static cached playlist. Context menu
 * actions set a row as a ringtone through a write-settings then storage permission chain, queue or
 * cancel downloads, share a row, or open a track info dialog filled by background tasks.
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

import net.mivorio.dev260045.app790948.AudioService.PlaybackState;
import net.mivorio.dev260045.app790948.CacheItem.CacheState;
import net.mivorio.dev260045.app790948.Playlist.AdvanceMode;
import net.mivorio.dev260045.app790948.Playlist.ShuffleMode;
import net.mivorio.dev260045.app790948.Playlist.RepeatMode;

/**
 * Acts as its own click listener for the transport buttons, and as the adapter's item click and
 * context menu listener. PlaylistAdapter therefore routes row taps to onItemClick and long presses
 * to onCreateItemContextMenu.
 */
public class Radio231637 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener  {

	/**
	 * Action waiting on a permission: 1 ringtone, 2 notification, 3 alarm, or -1 for none. It is
	 * kept across the trip to the system write settings screen so onActivityResult can resume the
	 * same action.
	 */
	private int pendingRequestCode = -1;
	/**
	 * Holds the playlist row position of the item to be set, not a RingtoneManager type. It is set
	 * and reset together with pendingRequestCode, and setRingtone receives it as its position
	 * argument.
	 */
	private int pendingRingtoneType = -1;
	private static boolean enabled = true;
	private PlayerType playerType = PlayerType.STREAM;
	private static MivorioActivity.ThemeChecker parentChecker = new MivorioActivity.ThemeChecker();
	/**
	 * Stays -1 until onCreate fills it from AppInfo.getAppNameResId. The share paths then pass it
	 * to AppInfo.getAppName when no track text is available.
	 */
	int themeColor = -1;

	private AudioServiceReceiver audioReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private LocalBroadcastManager broadcastManager;
    private Toast toast = null;
	/**
	 * Starts as a mostly opaque white. applyThemeColors replaces it with either the toolbar
	 * theme's text color or the swatch's status bar color, and tints the buttons and text with it.
	 */
	private int tintColor = 0xdfffffff;
	private int filteredTint = tintColor;
	
    /**
     * Bundle keys written by onSaveInstanceState and read back in onCreate. The track info strings
     * and scroll offset let an open track info dialog be filled again after the activity is
     * recreated.
     */
    private static final String SHOWING_TRACK_INFO_KEY = "ShowingTrackInfo";
    private static final String LAST_BAD_HTML_KEY = "LastBad7Html";
    /**
     * Stores the AudioItem whose info was being fetched, not a boolean. On restore, its presence
     * makes onCreate treat track info as in progress.
     */
    private static final String GETTING_TRACK_INFO_KEY = "GettingTrackInfo";
    private static final String TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String TRACK_INFO_SCROLLY = "TrackInfoScrollY";
    /**
     * serviceBinding is set before bindService and cleared only in onStop, so a second onStart
     * does not bind again while a connection is still pending. serviceBound turns true when
     * playerConnection connects.
     */
    private AudioService audioService;
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    private AudioCacheService cacheService;
    private boolean cacheBound;
    private SeekBar seekBar;
    private TextView trackTitleView;
	/**
	 * The onStop method cancels it and clears it, so a running pass ends between playlist items.
	 */
	private CacheSyncTask metadataTask;
    /**
     * Bundle keys for the refresh animation flags, the shown title text, and whether the playlist
     * goes through the playlist manager.
     */
    private static final String START_PROGRESS_WHEN_READY_KEY = "StartProgressWhenActionReady";
    private static final String NEED_REFRESH_ACTION_KEY = "NeedRefreshAction";
    private static final String STATUS_TEXT_KEY = "StatusText";
    private static final String PLAYLIST_IS_EXPANDABLE_KEY = "PlaylistIsExpandable";
    /**
     * Each flag gates one context menu action. onCreateItemContextMenu adds the ringtone,
     * notification, alarm or share entry only when its flag is set, and onContextItemSelected
     * checks the flag again before acting.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    /**
     * shareVisible, below, decides whether the options menu keeps its share item.
     */
    private boolean shareAllowed = true;
    private boolean shareVisible = true;
    private MenuItem refreshMenuItem;
    /**
     * Set when the refresh animation is requested before the refresh menu item exists.
     * onCreateOptionsMenu starts the animation once it finds the item.
     */
    private boolean startProgressWhenReady;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item. It is true when the playlist
     * comes from the playlist manager.
     */
    private boolean needRefreshAction;
    /**
     * When true, row 0 plays once both a service and a playlist are present. onCreate clears it,
     * and playerConnection and refreshPlaylistView clear it again once used.
     */
    private boolean needsAutoPlay;
    private boolean retainingConfig;
    /**
     * Created together with the activity on the main thread, so its posted Runnables run there.
     * Background fetch callbacks use it before touching dialogs.
     */
    private final Handler handler = new Handler();
    private int displayRotation = -1;
    private int toolbarColor;
    /**
     * Row index from the launching intent's AutoPlayTrack extra, or -1. It is used once, by
     * playerConnection or by refreshPlaylistView, whichever first runs with both a playlist and a
     * service, and is then reset to -1.
     */
    private int autoPlayTrack = -1;
    /**
     * True when Playlist.isExpandable says the list goes through the playlist manager. It is saved
     * across recreation and checked in onRestart and onStop.
     */
    private boolean playlistExpandable;
    private TextView currentTimeView;
    
    /**
     * Handles the transport buttons and the shuffle and repeat indicators. Play, pause and stop
     * send the service an intent built from its own action strings. Previous and next go to the
     * service only while it plays this playlist; otherwise they move the local playlist's cursor
     * and redraw the rows.
     */
    @Override
    public void onClick(View v) {
        // Only a null view is ignored. An unknown id matches no branch and does nothing.
        if (v == null)
            return;

        final int id = v.getId();
        if (id == R.id.play) {
            if (audioService != null) {
                // The service receives this playlist before the play intent, so TRACK_INDEX refers
                // to these rows. Player type 3 is set both on the field and as an intent extra.
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;

                final Intent intent = new Intent(audioService.getPlayAction(),
                                                 null,
                                                 Radio231637.this,
                                                 audioService.getClass());
                intent.putExtra("net.mivorio.dev260045.app790948.extra.TRACK_INDEX",
                                playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("net.mivorio.dev260045.app790948.extra.PLAYER_TYPE",
                                3);
                startService(intent);

                getEventName();
                getActivityTitleForAnalytics();
            }
        }
        else if (id == R.id.pause) {
            if (audioService != null) {
                final Intent intent = new Intent(audioService.getPauseAction(),
                                                 null,
                                                 Radio231637.this,
                                                 audioService.getClass());
                startService(intent);
            }
        }
        else if (id == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(),
                                           null,
                                           Radio231637.this,
                                           audioService.getClass());
                startService(intent);
            }
        }
        else if (id == R.id.prev) {
            // Only when the service holds a playlist that isSamePlaylist matches does the press go
            // to the service. Otherwise the local cursor moves instead, and nothing is started or
            // stopped.
            if (isPlayingCurrentPlaylist()) {
                Intent intent = new Intent(audioService.getPreviousAction(),
                                           null,
                                           Radio231637.this,
                                           audioService.getClass());
                startService(intent);
            }
            else {
                if (playlist != null) {
                    // Moves only the local cursor. Nothing plays until the user presses play,
                    // which then passes getCurrentIndex as TRACK_INDEX.
                    playlist.previous();
                    final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
                else
                    Toast.makeText(Radio231637.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else if (id == R.id.next) {
            if (isPlayingCurrentPlaylist()) {
                Intent intent = new Intent(audioService.getNextAction(),
                        null,
                        Radio231637.this,
                        audioService.getClass());
                startService(intent);
            }
            else {
                if (playlist != null) {
                    // Uses AdvanceMode.MANUAL; how shuffle and repeat affect the next index is
                    // left to Playlist.advance.
                    playlist.advance(AdvanceMode.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(Radio231637.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        }
        else if (id == R.id.indicator_shuffle) {
                // Toggles between the two shuffle modes, with a toast each time. Any mode other
                // than SEQUENTIAL counts as on, so the press switches it to SEQUENTIAL.
                final ShuffleMode mode = getPlaylistMode();
                if (mode == ShuffleMode.SEQUENTIAL)
                    setPlaylistMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                else
                    setPlaylistMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
        }
        else if (id == R.id.indicator_repeat) {
            // Each press moves on from the playlist's current mode.
            final RepeatMode mode = playlist != null ? playlist.repeatMode : RepeatMode.OFF;
            // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast for each step.
            // Without a playlist the cycle starts from OFF, and setRepeatMode still updates the
            // service and the stored preference.
            switch (mode) {
                case OFF:
                    setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
            }
        }
    }

	/**
	 * Supplies audio_main as the layout. onCreate and applyThemeColors look up the music_controls
	 * stub, recycler, contentAdLayout and control views in it.
	 */
	@Override
	protected void setContentView() {
        setContentView(R.layout.audio_main);
	}
	
    // Connection to the audio cache service.
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The binder must be a ServiceBinder whose serviceRef holds an AudioCacheService; any
            // other binder fails the cast.
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;
            // switchFile runs before requestMerge, with the shared audio_cache.dat first and this
            // screen's own Radio231637_cache.dat second.
            cacheService.switchFile("audio_cache.dat");
            cacheService.requestMerge("Radio231637_cache.dat");
        }
        
        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Clears cacheBound and cacheState but keeps the cacheService reference, so later null
            // checks on cacheService still pass.
            cacheBound = false;
            cacheState = null;
        }
    };

    private ServiceTask cacheState;
    
    // Brings the cache states of the playlist items in line with the player.
    final class CacheSyncTask extends AsyncTask {
    	/**
    	 * Must be set before execute, since every step reads the activity's playlist, services and
    	 * list view through this field.
    	 */
    	Radio231637 activity;
    	
		@Override
		protected final void onCancelled() {
		}

        /**
         * Walks every playlist row known to the cache service. It checks saved and downloaded
         * files against storage, starts queued downloads, and marks the service's current track as
         * playing, streaming or paused. Playing marks are handled only when a player service is
         * present; without one, only the file checks run. The Boolean result tells onPostExecute
         * whether to redraw.
         */
        @Override
        protected final Object doInBackground(Object[] arg0) {
            Playlist playlist = activity.playlist;
            boolean changed = false;
            
            if (playlist != null && activity.cacheService != null) {
                // A file counts as present only while storage is available. Without it, pinned
                // items lose their cached flag and downloaded items go back to NONE.
                final boolean wifi = NetworkUtils.isStorageAvailable();
                final boolean mobile = NetworkUtils.isDownloadAllowed();
                AudioItem currentItem;
                if (activity.audioService != null) {
                    // match is only used together with playingCurrent. So the value that
                    // AudioItem.empty() gives isSameAs never decides a row on its own.
                    final boolean playingCurrent = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                	currentItem = playingCurrent ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    final int count = activity.playlist.size();
                    // isCancelled is checked before each row, so cancel(true) from onStop stops
                    // the loop between rows.
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        final AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            final String key = item.uri;
                            final boolean match = item.isSameAs(currentItem);
                            if (activity.cacheService.hasItem(key)) {
                                final CacheItem cacheItem = activity.cacheService.getItem(key);
                                // A saved row only has its file checked. A saved row skips the
                                // DOWNLOADED branch in this pass, but it still goes through the
                                // queue and playing checks below.
                                if (cacheItem.saved) {
                                    // Pinned item whose cached file can't be used
                                    boolean fileExists = wifi && activity.cacheService != null
                                            && cacheItem.fileName != null
                                            && cacheItem.fileName.length() > 0
                                            && new File(activity.cacheService.getFilePath(key)).exists();
                                    if (!fileExists) {
                                        activity.cacheService.setItemSaved(key, false);
                                        changed = true;
                                    }
                                }
                                else if (cacheItem.state == CacheState.DOWNLOADED) {
                                    boolean fileExists = wifi && activity.cacheService != null
                                            && cacheItem.fileName != null
                                            && cacheItem.fileName.length() > 0
                                            && new File(activity.cacheService.getFilePath(key)).exists();
                                    if (fileExists) {
                                        activity.cacheService.setItemSaved(key, true);
                                    }
                                    else {
                                        activity.cacheService.setItemStatus(key,
                                                                CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                
                                final CacheState state = cacheItem.state;
                                // Queued items start downloading only when downloads are
                                // allowed, and never for live streams.
                                if (mobile && state == CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream())
                                        activity.cacheService.download(item.uri);
                                }
                                // Make sure the item is STOPPED if it isn't the
                                // current track
                                else if ((state == CacheState.PLAYING || state == CacheState.STREAMING)
                                                                         && (!playingCurrent || !match)) {
                                    // Example: the service streams row 4 of this playlist and this
                                    // is row 2. playingCurrent is true but match is false, so row
                                    // 2's leftover STREAMING mark becomes STOPPED and changed is
                                    // set.
                                    activity.cacheService.setItemStatus(key, CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            
                            // The current track is marked last, so its status overrides any mark
                            // set above. The row does not have to be known to the cache service,
                            // since hasItem is not checked here. A service that is neither playing
                            // nor paused leaves the mark unchanged.
                            if (playingCurrent && match) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming())
                                        activity.cacheService.setItemStatus(key, CacheState.STREAMING);
                                    else
                                        activity.cacheService.setItemStatus(key, CacheState.PLAYING);
                                    changed = true;
                                }
                                else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setItemStatus(key, CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                }
                else {
                    // Without a player service only the saved and downloaded file checks run, so
                    // playing and queued marks stay as they are.
                    final int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        final AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            final String key = item.uri;
                            if (activity.cacheService.hasItem(key)) {
                                final CacheItem cacheItem = activity.cacheService.getItem(key);
                                if (cacheItem.saved) {
                                    boolean fileExists = wifi && activity.cacheService != null
                                            && cacheItem.fileName != null
                                            && cacheItem.fileName.length() > 0
                                            && new File(activity.cacheService.getFilePath(key)).exists();
                                    if (!fileExists) {
                                        activity.cacheService.setItemSaved(key, false);
                                        changed = true;
                                    }
                                }
                                else if (cacheItem.state == CacheState.DOWNLOADED) {
                                    boolean fileExists = wifi && activity.cacheService != null
                                            && cacheItem.fileName != null
                                            && cacheItem.fileName.length() > 0
                                            && new File(activity.cacheService.getFilePath(key)).exists();
                                    if (fileExists) {
                                        activity.cacheService.setItemSaved(key, true);
                                    } else {
                                        activity.cacheService.setItemStatus(key,
                                                                CacheState.NONE);
                                    }
                                    changed = true;
                                }
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                @SuppressWarnings("unused")
                AudioCacheService mBoundService1 = activity.cacheService;
            }
            
            // Boxed result for onPostExecute. It is false when there was no playlist or no cache
            // service, or when nothing changed.
            return new Boolean(changed);
        }
        
        @Override
        protected final void onPostExecute(Object result) {
            final Boolean changed = (Boolean) result;
            if (!isCancelled()) {
                if (changed && activity.recyclerView != null) {
                    final RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    };
    
    /**
     * Each tick flips the elapsed time text between visible and invisible, so the time flashes
     * while playback is paused. playerConnection, PLAYLIST_LOADED and the Paused broadcast start
     * it. Preparing, Playing, Stopped and onStop stop it and make the text visible again.
     */
    private Blinker blinker = new Blinker(new Runnable() {
        // Starts false, so the first tick hides the text.
        boolean visible = false;
        
        @Override
        public final void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
                visible = !visible;
            }
        }
    });

    // Used to update progress bar as it's playing
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService == null)
                return;

            if (seekBar != null) {
                int currentPosition = audioService.getPosition();
                // The time text shows 0:00 whenever the service reports -1 for the position.
                if (currentPosition != -1) {
                    seekBar.setProgress(currentPosition);
                    setCurrentTime(TimeFormatter.format(currentPosition));
                }
                else {
                    seekBar.setProgress(currentPosition);
                    setCurrentTime("0:00");
                }

                if (audioService.isPlaying())
                    seekBar.postDelayed(progressUpdater, 1000);
            }
            else {
                final int currentPosition = audioService.getPosition();
                if (currentPosition != -1) {
                    setCurrentTime(TimeFormatter.format(currentPosition));
                }
                else {
                    setCurrentTime("0:00");
                }

                // setCurrentTime above looks up currentTimeView when the field is null, so this
                // repost uses the same view from which syncPlaybackUi and onStop remove callbacks.
                if (audioService.isPlaying())
                    currentTimeView.postDelayed(progressUpdater, 1000);
            }
        }
    };

    /**
     * Connection to the audio player service.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // Same ServiceBinder cast as the cache connection; a different binder type fails here.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;

            syncPlaybackUi();

            // Restarts the blinker after a rebind, because onStop stopped it while the service may
            // have stayed paused.
            if (audioService != null
                    && isPlayingCurrentPlaylist()
                    && audioService.getState() == PlaybackState.Paused) {
                if (blinker != null)
                    blinker.start();
            }
                
            // See if the service is playing the same thing as the
            // activity. If not, hand it the activity's playlist.
            if (playlist != null && audioService != null) {
                final Playlist servicePlaylist = audioService.getPlaylist();
                // A null or empty service playlist counts as none: the service gets this
                // activity's playlist with autoplay off. A non-empty service playlist that
                // isSamePlaylist matches is adopted, so the rows show the live current index and
                // state. A different non-empty playlist keeps playing untouched.
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        // Use the service's playlist, since that's what's
                        // currently playing
                        playlist = servicePlaylist;
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        
                        final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.setPlaylist(servicePlaylist);
                    }
                }
                else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                }

                // An explicit track from the intent wins over a general autoplay. The track plays
                // only if the service is stopped, or paused on another playlist. Both flags are
                // cleared either way.
                if (autoPlayTrack >= 0) {
                    // Example: the activity is launched with AutoPlayTrack 2 while the service is
                    // paused on this same playlist. The pause is kept and nothing new plays, yet
                    // autoPlayTrack still drops to -1 and needsAutoPlay to false.
                    if (audioService.isStopped()
                            || audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist()))
                        playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    needsAutoPlay = false;
                }
                else if (needsAutoPlay) {
                    playTrack(0);
                    needsAutoPlay = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            serviceBound = false;
        }
    };

    /**
     * Looks up time_current once and caches it. If the layout has no such view, the call does
     * nothing.
     */
    private void setCurrentTime(String time) {
        if (currentTimeView == null)
            currentTimeView = (TextView) findViewById(R.id.time_current);

        if (currentTimeView != null)
            currentTimeView.setText(time);
    }
    
	/**
	 * Request code 50 marks the return from the system write settings screen opened by
	 * requestWriteSettingsPermission. If the grant came through and an action is still pending,
	 * the flow continues with the storage permission. If not, the pending action is dropped.
	 */
	@Override
    protected void onActivityResult(int requestCode,
                                    int resultCode,
                                    Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingRingtoneType != -1)
                    requestStoragePermission(pendingRequestCode, pendingRingtoneType);
            }
            else {
                pendingRequestCode = -1;
                pendingRingtoneType = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// Items carry the playlist row as their id and the action as their group, as added in
		// onCreateItemContextMenu. An id of -1 goes straight to the base class.
		final int position = item.getItemId();
		if (position == -1)
			return super.onContextItemSelected(item);
		
		// Groups 1 to 3 (ringtone, notification, alarm) share one flow. When write settings are
		// allowed the flow goes straight to the storage check; otherwise it asks for write
		// settings first. The group number becomes the request code that requestStoragePermission
		// and onRequestPermissionsResult map to a RingtoneManager type.
		switch (item.getGroupId()) {
		case 1:
            if (!ringtoneAllowed)
                return true;
            if (canWriteSettings())
                requestStoragePermission(1, position);
            else
                requestWriteSettingsPermission(1, position);
			return true;
			
		case 2:
            if (!notificationAllowed)
                return true;
            if (canWriteSettings())
                requestStoragePermission(2, position);
            else
                requestWriteSettingsPermission(2, position);
			return true;
			
		case 3:
            if (!alarmAllowed)
                return true;
            if (canWriteSettings())
                requestStoragePermission(3, position);
            else
                requestWriteSettingsPermission(3, position);
			return true;
			
		// Shares the chosen row's describeItem text through ACTION_SEND. A missing playlist or row
		// gets a toast instead, and the case returns true on every path.
		case 4: {
            if (!shareAllowed)
                return true;
			Intent intent = null;
            if (playlist != null) {
                AudioItem audioItem = playlist.getItem(position);
                if (audioItem != null) {
                    String title = describeItem(audioItem);
                    if (title.length() == 0)
                        title = getString(R.string.listening_to,
                                          AppInfo.getAppName(Radio231637.this, themeColor));
                    intent = new Intent(android.content.Intent.ACTION_SEND);
                    intent.setType("text/plain");
                    intent.putExtra(android.content.Intent.EXTRA_TEXT, title);
                }
                else {
                    Toast.makeText(this,
                                   R.string.error_could_not_get_selected_item,
                                   Toast.LENGTH_LONG).show();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
            if (intent != null) {
                startActivity(intent);
                return true;
            }
            return true;
		}
		
		// Track info: the row is stored in pendingItem and the progress dialog shown.
		// onPrepareDialog then starts the fetch for pendingItem, so the field must be set before
		// showDialog.
		case 6:
            if (playlist != null) {
                final AudioItem audioItem = playlist.getItem(position);
                if (audioItem != null) {
                    audioItem.type.isLiveStream();
                    pendingItem = audioItem;
                    showDialog(DIALOG_TRACK_INFO_DOWNLOADING);
                }
            }
            return true;
            
		// Downloads the row and plays it when done. A PLAY intent carries the row index, player
		// type, playlist id, manager prefix, title and a nested PendingIntent that reloads
		// Radio231637_playlist.json. That PLAY intent is wrapped in a PendingIntent and queued
		// with the download. Live streams and rows that can't be downloaded do nothing.
		case 11:
            if (playlist != null) {
                AudioItem audioItem = playlist.getItem(position);
                if (audioItem != null && audioItem.isDownloadable()) {
                    if (!audioItem.type.isLiveStream()) {
                        // Each PendingIntent gets its own code from RequestCodes.next(), so a
                        // later download's intent does not match and replace an earlier one that
                        // has the same action and component.
                        int requestCode = RequestCodes.next();
                        final Playlist currentPlaylist = playlist;
                        final String title = audioItem.title;

                        // Intent that starts playback once the download is done
                        final Intent playIntent = new Intent("net.mivorio.dev260045.app790948.audio.action.PLAY",
                                                             null,
                                                             this,
                                                             AudioService.class);
                        playIntent.putExtra("net.mivorio.dev260045.app790948.extra.TRACK_INDEX", position);
                        playIntent.putExtra("net.mivorio.dev260045.app790948.extra.PLAYER_TYPE", 3);
                        if (currentPlaylist != null)
                            playIntent.putExtra("net.mivorio.dev260045.app790948.extra.PLAYLIST_ID",
                                                currentPlaylist.id);
                        playIntent.putExtra("net.mivorio.dev260045.app790948.extra.PLAYLIST_MANAGER_PREFIX",
                                            Radio231637_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty())
                            playIntent.putExtra("net.mivorio.dev260045.app790948.extra.TITLE", title);
                        final Intent loadIntent = Radio231637_PlaylistManager.createLoadIntent(this,
                                                                                               "Radio231637_playlist.json");
                        playIntent.putExtra("net.mivorio.dev260045.app790948.extra.PLAYLIST_LOAD_INTENT",
                                            PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));

                        final PendingIntent autoplayIntent = PendingIntent.getService(this,
                                                                                      requestCode,
                                                                                      playIntent,
                                                                                      0);
                        if (autoplayIntent != null) {
                            // With a cache service, the download is queued directly. Otherwise the
                            // same request goes out as a DOWNLOAD start intent carrying the uri,
                            // the autoplay flag and the PendingIntent.
                            if (cacheService != null) {
                                cacheService.queueDownload(audioItem.uri, false, true, autoplayIntent);
                            }
                            else {
                                Intent intent = new Intent("net.mivorio.dev260045.app790948.AudioCache.action.DOWNLOAD",
                                                            null,
                                                            getApplicationContext(),
                                                            AudioCacheService.class);
                                intent.putExtra("net.mivorio.dev260045.app790948.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("net.mivorio.dev260045.app790948.extra.AUTOPLAY", true);
                                intent.putExtra("net.mivorio.dev260045.app790948.extra.AUTOPLAY_INTENT", autoplayIntent);
                                startService(intent);
                            }
                            // Uses break rather than return, so this case reaches the code after
                            // the switch, which returns true.
                            break;
                        }
                        else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            return true;
                        }
                    }
                }
            }
            return true;
            
		// Plain download without autoplay, through the cache service or through a DOWNLOAD intent
		// with AUTOPLAY false. Live streams and rows that can't be downloaded are skipped.
		case 12:
            if (playlist != null) {
                final AudioItem audioItem = playlist.getItem(position);
                if (audioItem != null && audioItem.isDownloadable()) {
                    if (!audioItem.type.isLiveStream()) {
                        if (cacheService != null) {
                            cacheService.download(audioItem.uri);
                        }
                        else {
                            final Intent intent = new Intent("net.mivorio.dev260045.app790948.AudioCache.action.DOWNLOAD",
                                                             null,
                                                             getApplicationContext(),
                                                             AudioCacheService.class);
                            intent.putExtra("net.mivorio.dev260045.app790948.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("net.mivorio.dev260045.app790948.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
            }
            return true;
            
		// Cancelling needs the cache service reference. Without it the request is dropped without
		// a message.
		case 13:
            if (playlist != null && cacheService != null) {
                final AudioItem audioItem = playlist.getItem(position);
                if (audioItem != null)
                    cacheService.cancelDownload(audioItem.uri);
            }
            return true;
            
		// Both groups play the row through playTrack, then break to the code after the switch.
		case 14:
		case 15:
            playTrack(position);
            break;
            
		// Pauses only when the service plays this playlist and this row is its current index. A
		// pause chosen on any other row is ignored.
		case 16:
            if (audioService != null) {
                final boolean switchTracks;
                if (playlist != null)
                    switchTracks = playlist.isSamePlaylist(audioService.getPlaylist())
                                    && playlist.isCurrentIndex(position);
                else
                    switchTracks = false;
                
                if (switchTracks) {
                	audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    
                    final Intent intent = new Intent(audioService.getPauseAction(),
                                                     null,
                                                     Radio231637.this,
                                                     audioService.getClass());
                    startService(intent);
                }
            }
            return true;
            
		// Stops under the same rule as the pause case: this playlist and this row must be the
		// service's current ones.
		case 17:
            if (audioService != null) {
                final boolean switchTracks;
                if (playlist != null)
                    switchTracks = playlist.isSamePlaylist(audioService.getPlaylist())
                                    && playlist.isCurrentIndex(position);
                else
                    switchTracks = false;
                
                if (switchTracks) {
                	audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    
                    final Intent intent = new Intent(audioService.getStopAction(),
                                                     null,
                                                     Radio231637.this,
                                                     audioService.getClass());
                    startService(intent);
                }
            }
            return true;
            
		// Rewinds the row's saved progress to 0. For the current track the service position is
		// also reset. For any other row only the cache service's progress is cleared, and without
		// a cache service nothing happens.
		case 18:
            if (audioService != null && playlist != null) {
                final boolean isCurrent;
                boolean refreshAdapter = false;

                if (playlist != null)
                    isCurrent = playlist.isSamePlaylist(audioService.getPlaylist()) 
                                && playlist.isCurrentIndex(position);
                else
                    isCurrent = false;

                if (isCurrent) {
                	audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    audioService.resetPosition();
                    if (cacheService != null)
                        cacheService.updateProgress(playlist.getUri(position), 0);
                    refreshAdapter = true;
                }
                else if (cacheService != null) {
                    cacheService.updateProgress(playlist.getUri(position), 0);
                    refreshAdapter = true;
                }

                if (refreshAdapter) {
                    final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                        return true;
                    }
                }
            }
            return true;
            
        // Deletes the row's cached copy, directly through the cache service or through a DELETE
        // intent to AudioCacheService.
        case 19:
            if (playlist != null) {
                AudioItem audioItem = playlist.getItem(position);
                if (audioItem != null) {
                    if (cacheService != null) {
                        cacheService.deleteItem(audioItem.uri);
                    }
                    else {
                        final Intent intent = new Intent("net.mivorio.dev260045.app790948.AudioCache.action.DELETE",
                                                         null,
                                                         getApplicationContext(),
                                                         AudioCacheService.class);
                        intent.putExtra("net.mivorio.dev260045.app790948.extra.FROM_URI", audioItem.uri);
                        startService(intent);
                    }
                }
            }
            return true;
            
        default:
            return super.onContextItemSelected(item);
		}
		getEventName();
		getActivityTitleForAnalytics();
		return true;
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
    protected boolean isToolbarEnabled() {
        return true;
    }

    boolean showingTrackInfo;
    /**
     * The list shown in the RecyclerView. It can be replaced by the service's playlist in
     * playerConnection or by the manager's cached one in PlaylistManagerReceiver, and it stays
     * null until a manager load arrives.
     */
    private Playlist playlist;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    
    /**
     * Builds the controls and the list, restores saved state and reads the autoplay extra. It then
     * either builds the playlist from resources at once or asks the playlist manager to load it.
     * The player service is bound later, in onStart, so playback setup waits for playerConnection.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager
            .getInstance(Radio231637.this);

        setToolbarTitle(R.string.Radio231637_activity_title);
        
        final ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            // An inflated id of -1 (View.NO_ID) leaves the inflated view with the id that
            // radio_controls gives it. A null result from inflate hides the stub.
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(-1);
            if (stub.inflate() == null)
                stub.setVisibility(View.GONE);
        }

        // Buttons are cached in fields so updateControls can toggle them without another lookup.
        // This activity is their click listener.
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null)
            playButton.setOnClickListener(Radio231637.this);

        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(Radio231637.this);

        if (stopButton == null)
            stopButton = (ImageButton) findViewById(R.id.stop);
        if (stopButton != null)
            stopButton.setOnClickListener(Radio231637.this);

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // recyclerView is used without a null check, so audio_main must contain R.id.recycler.
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (themeColor == -1)
            themeColor = AppInfo.getAppNameResId(this);

        boolean gettingTrackInfo;
        // On a recreate, an open track info dialog or a pending fetch makes gettingTrackInfo true.
        // That turns the max age passed to loadPlaylist below into 0.
        if (savedInstanceState != null) {
            gettingTrackInfo = savedInstanceState.getBoolean(SHOWING_TRACK_INFO_KEY);
            showingTrackInfo = gettingTrackInfo;
            lastBadHtml = savedInstanceState.getString(LAST_BAD_HTML_KEY);
            pendingItem = (AudioItem) savedInstanceState.getParcelable(GETTING_TRACK_INFO_KEY);
            if (pendingItem != null)
                gettingTrackInfo = true;
            trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLLY, 0);
            
            statusText = savedInstanceState.getString(STATUS_TEXT_KEY);
            // The saved title is shown again at once, before the service reconnects.
            if (statusText != null)
                setTrackTitle(statusText);
            startProgressWhenReady = savedInstanceState.getBoolean(START_PROGRESS_WHEN_READY_KEY);
            needRefreshAction = savedInstanceState.getBoolean(NEED_REFRESH_ACTION_KEY);
            playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_IS_EXPANDABLE_KEY);
        }
        else {
            gettingTrackInfo = false;
        }

        final Intent intent = getIntent();
        // Only a fresh launch reads the intent, so a rotation does not replay the autoplay track.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        needsAutoPlay = false;

        // If the playlist manager isn't running, load the persisted
        // playlist; it is refreshed once it is more than 24 hours old.
        if (!Radio231637_PlaylistManager.isLoading(Radio231637.this)) {
            // isExpandable uses the track types and files arrays to decide whether the list goes
            // through the manager or is built here.
            playlistExpandable = Playlist.isExpandable(Radio231637.this,
                                                                                 R.array.Radio231637_track_types,
                                                                                 R.array.Radio231637_track_files);
            if (playlistExpandable) {
                // The playlist has to be updated, so enable the refresh
                // menu item.
                needRefreshAction = true;
                // Example: a normal launch passes 86,400,000 ms (24 * 60 * 60 * 1000). A recreate
                // with track info open or in progress passes 0, and how the manager treats a zero
                // max age is up to it.
                loadPlaylist(!showingTrackInfo
                                 && !gettingTrackInfo ? 24 * 60 * 60 * 1000L : 0L);
            }
            else {
                // Build the playlist directly from the track resources.
                final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(Radio231637.this);
                // Path, AUTOMATIC source, stored shuffle mode, repeat OFF and the class name as id
                // are set the same way in expandPlaylist, so both routes describe the playlist
                // alike.
                expander.path = "Radio231637/radio_playlist_790948_260045_231637";
                final Playlist.PlaylistExpander resourceExpander = expander.addTracks(Radio231637.this,
                         R.array.Radio231637_track_files,
                         R.array.Radio231637_track_titles,
                         R.array.Radio231637_track_descriptions,
                         R.array.Radio231637_track_types);
                resourceExpander.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceExpander.shuffleMode = getPlaylistMode();
                resourceExpander.repeatMode = RepeatMode.OFF;
                resourceExpander.id = getClass().getName();
                playlist = resourceExpander.build();
                refreshPlaylistView();
            }
        }
        else {
            // The manager is busy. On a fresh start the expandable flag is computed here; on a
            // recreate the value restored from the bundle stands.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(Radio231637.this,
                                                                                     R.array.Radio231637_track_types,
                                                                                     R.array.Radio231637_track_files);
                needRefreshAction = playlistExpandable;
            }

            // The manager is still expanding the playlist, so show the
            // refresh progress.
            if (Radio231637_PlaylistManager.isExpanding(Radio231637.this))
                startRefreshAnimation();
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        
        // Ad Code
		AdHelper.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        final Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
            displayRotation = display.getRotation();
        
        // -1 means no swatch color yet, so the tint comes from the toolbar theme.
        applyThemeColors(-1);
    }

    /**
     * Called with the toolbar and status bar colors. -1 is also opaque white as an int, so a white
     * color is treated as no color in both places: the controls keep their background, and the
     * tint falls back to the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int toolbarColor, int statusBarColor) {
        if (toolbarColor != -1) {
            this.toolbarColor = toolbarColor;
            final LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null)
                layout.setBackgroundColor(this.toolbarColor);
        }

        applyThemeColors(statusBarColor);
    }

    /**
     * When statusBarColor is -1, tintColor comes from the toolbar theme's text color; otherwise
     * statusBarColor is used as is. The tint is applied with SRC_IN to the play, pause and stop
     * icons and set on the title and time text. Views missing from the layout are skipped.
     */
    private void applyThemeColors(int statusBarColor) {
        if (statusBarColor == -1) {
            final int theme = ThemeUtils.getThemeResId(Radio231637.this,
                                                              R.attr.toolbar_theme);
            // A theme id of 0 keeps the tint from before.
            if (theme != 0) {
                tintColor = ThemeUtils
                                .getTextColor(ThemeUtils.obtainTheme(Radio231637.this, theme));
            }
        }
        else
            tintColor = statusBarColor;
        filteredTint = tintColor;

        final int theme = ThemeUtils.getThemeResId(Radio231637.this,
                                                              R.attr.toolbar_theme);
        if (theme != 0)
            filteredTint = ThemeUtils
                    .getTintColor(ThemeUtils.obtainTheme(Radio231637.this, theme), tintColor);

        final ImageView playButton = (ImageView) findViewById(R.id.play);
        if (playButton != null)
            playButton.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);

        final ImageView pauseButton = (ImageView) findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);

        final TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null)
            trackTitle.setTextColor(tintColor);

        final TextView currentTime = (TextView) findViewById(R.id.time_current);
        if (currentTime != null)
            currentTime.setTextColor(tintColor);

        final ImageView stopButton = (ImageView) findViewById(R.id.stop);
        if (stopButton != null)
            stopButton.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
    }

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	/**
	 * The ThemeChecker is static, so every instance of this screen shares it; the check is made
	 * with the material key.
	 */
	@Override
	protected boolean isParentReachable() {
		return parentChecker.isReachable(Radio231637.this, "material");
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Radio231637_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Radio";
	}

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels and drops any running track info task and its pending item, then drops the service
     * reference. The unbind already happened in onStop.
     */
    @Override
	protected void onDestroy() {
        if (currentTask != null) {
            currentTask.cancel(true);
            currentTask = null;
        }
        pendingItem = null;
        
        audioService = null;
        
		super.onDestroy();
	}
	
    /**
     * Builds each managed dialog when showDialog first needs it. onPrepareDialog fills its content
     * each time it is shown.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
        case DIALOG_TRACK_INFO_DISPLAYING:
            trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
            return new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Closing by OK or by cancel clears showingTrackInfo, so a later
                                // onSaveInstanceState does not record the dialog as open.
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
            
        case DIALOG_TRACK_INFO_DOWNLOADING:
            {
                // Cancelling the progress dialog cancels the fetch and removes the dialog, so the
                // next request builds a fresh one and onPrepareDialog starts a new task.
                ProgressDialog progress = new ProgressDialog(this);
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (currentTask != null) {
                            currentTask.cancel(true);
                            currentTask = null;
                            pendingItem = null;
                            removeDialog(DIALOG_TRACK_INFO_DOWNLOADING);
                        }
                    }
                });
                return progress;
            }
            
        default:
        	return super.onCreateDialog(id);
        }
	}

	/**
	 * Shows the share item permanently on the toolbar when shareVisible is set, and keeps the
	 * refresh item only when needRefreshAction is set. A refresh animation requested before the
	 * menu existed starts here. The final call passes the inflater and menu to the base class's
	 * three-argument overload.
	 */
	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {
		final MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);

        if (shareVisible) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                // Pins the share item on the toolbar and gives it the share icon.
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

        // refreshMenuItem is kept so startRefreshAnimation and stopRefreshAnimation can expand and
        // collapse its action view later.
        if (Radio231637.this.needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshAnimation();
            }
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	/* 
	 * This hook is called whenever an item in the options menu is selected.
	 *
	 * @param item The menu item that was selected.
	 * @return boolean Return false to allow normal menu processing to
	 *         proceed, true to consume it here.
	 */
	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
        boolean handled = true;
        ShuffleMode shuffleMode;
        RepeatMode repeatMode;
		
		switch (item.getItemId()) {
        case R.id.refresh:
        {
            // Saves the list position before expanding, because the expanded playlist reaches
            // refreshPlaylistView, which scrolls back to the stored listIndex.
            savePlaybackState();
            expandPlaylist();
            getEventName();
            getActivityTitleForAnalytics();
            break;
        }

        // The null message means the mode changes without a toast.
        case R.id.shuffle_mode_on:
            shuffleMode = ShuffleMode.SHUFFLE;
            setPlaylistMode(shuffleMode, null);
            handled = false;
            break;

        case R.id.shuffle_mode_off:
        {
            shuffleMode = ShuffleMode.SEQUENTIAL;
            setPlaylistMode(shuffleMode, null);
            handled = false;
        }
        break;

        case R.id.repeat_mode_single:
            if (playlist != null) {
                repeatMode = RepeatMode.ONE_TRACK;
                setRepeatMode(repeatMode, null);
            }
            else
                handled = false;
            break;

        case R.id.repeat_mode_all:
            if (playlist != null) {
                repeatMode = RepeatMode.ALL_TRACKS;
                setRepeatMode(repeatMode, null);
            }
            else
                handled = false;
            break;

        case R.id.repeat_mode_off:
            if (playlist != null) {
                repeatMode = RepeatMode.OFF;
                setRepeatMode(repeatMode, null);
            }
            else
                handled = false;
            break;

        case R.id.stop:
            if (audioService != null) {
                final Intent intent = new Intent(audioService.getStopAction(),
                                                 null,
                                                 Radio231637.this,
                                                 audioService.getClass());
                startService(intent);
            }
            break;

        // This item only shows the no_current_track toast; it does not scroll the list.
        case R.id.goto_current_track:
        {
            final Toast toast = Toast.makeText(this,
                                                 R.string.no_current_track,
                                                 Toast.LENGTH_LONG);
            toast.show();
            break;
        }
        
        // Prefers the service's now-playing text and the current item's shareable uri. Otherwise
        // it describes the local current row, and with neither it shares the app name through
        // listening_to. Example: now-playing text Song A with a shareable uri u gives the
        // listening_to text for Song A, then a space, then u.
        case R.id.share:
            String text = "";
            if (audioService != null && audioService.hasCurrentTrack()) {
                String trackTitle = audioService.getNowPlayingText();
                // The no_track text, which NOW_PLAYING_TEXT_CHANGED sets for an empty title, is
                // not shared as a track name.
                if (trackTitle != null
                        && trackTitle.length() > 0
                        && !trackTitle.equals(getString(R.string.no_track))) {
                    text = getString(R.string.listening_to, trackTitle);
                }

                final AudioItem currentItem = audioService.getCurrentItem();
                if (currentItem != null && currentItem.hasShareableUri())
                    text = text.length() > 0 ? text + " " + currentItem.uri : currentItem.uri;
            }
            else if (playlist != null && playlist.getCurrentIndex() != -1) {
                AudioItem item1 = playlist.getCurrentItem();
                text = describeItem(item1);
            }

            if (text.length() == 0)
                text = getString(R.string.listening_to, AppInfo.getAppName(Radio231637.this, themeColor));

            Intent intent = new Intent(android.content.Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(android.content.Intent.EXTRA_TEXT, text);
            startActivity(intent);
            break;

        default:
            handled = false;
            break;
		}
        if (!handled) {
            if (super.onOptionsItemSelected(item))
                return true;
            return false;
        }
        return true;
	}
	
	/**
	 * Saves the list position and playback state whenever the screen leaves the foreground.
	 */
	@Override
	protected void onPause() {
		super.onPause();
        savePlaybackState();
        retainingConfig = false;
	}

    /**
     * For the info dialog, fills each section from the trackInfo fields, hiding the heading, rule
     * and text of any empty section. For the progress dialog, starts the fetch for pendingItem:
     * live items use MetadataFetchTask, asset items an AssetInfoTask on a file descriptor, and
     * other items a StreamInfoTask on the uri.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
        case DIALOG_TRACK_INFO_DISPLAYING:
            // Runs on every showDialog and when a managed dialog is restored. It is skipped unless
            // showingTrackInfo is set and the view was inflated.
            if (!showingTrackInfo || trackInfoView == null)
                break;

            TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
            if (titleText != null) {
                String title = trackInfoTitle;
                if (title == null || title.length() == 0)
                    title = getString(R.string.track_has_no_title);

                titleText.setText(title);
            }

            View artistLabel = trackInfoView.findViewById(R.id.artist_heading);
            View artistLine = trackInfoView.findViewById(R.id.artist_line);
            TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
            if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                if (artistLabel != null)
                    artistLabel.setVisibility(View.VISIBLE);
                if (artistLine != null)
                    artistLine.setVisibility(View.VISIBLE);
                if (artistText != null) {
                    artistText.setText(trackInfoArtist);
                    artistText.setVisibility(View.VISIBLE);
                }
            }
            else {
                if (artistLabel != null)
                    artistLabel.setVisibility(View.GONE);
                if (artistLine != null)
                    artistLine.setVisibility(View.GONE);
                if (artistText != null)
                    artistText.setVisibility(View.GONE);
            }

            View albumLabel = trackInfoView.findViewById(R.id.album_heading);
            View albumLine = trackInfoView.findViewById(R.id.album_line);
            TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
            if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                if (albumLabel != null)
                    albumLabel.setVisibility(View.VISIBLE);
                if (albumLine != null)
                    albumLine.setVisibility(View.VISIBLE);
                if (albumText != null) {
                    albumText.setText(trackInfoAlbum);
                    albumText.setVisibility(View.VISIBLE);
                }
            }
            else {
                if (albumLabel != null)
                    albumLabel.setVisibility(View.GONE);
                if (albumLine != null)
                    albumLine.setVisibility(View.GONE);
                if (albumText != null)
                    albumText.setVisibility(View.GONE);
            }

            View yearLabel = trackInfoView.findViewById(R.id.year_heading);
            View yearLine = trackInfoView.findViewById(R.id.year_line);
            TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
            if (trackInfoYear != null && trackInfoYear.length() > 0) {
                if (yearLabel != null)
                    yearLabel.setVisibility(View.VISIBLE);
                if (yearLine != null)
                    yearLine.setVisibility(View.VISIBLE);
                if (yearText != null) {
                    yearText.setText(trackInfoYear);
                    yearText.setVisibility(View.VISIBLE);
                }
            }
            else {
                if (yearLabel != null)
                    yearLabel.setVisibility(View.GONE);
                if (yearLine != null)
                    yearLine.setVisibility(View.GONE);
                if (yearText != null)
                    yearText.setVisibility(View.GONE);
            }

            View scLabel = trackInfoView.findViewById(R.id.shoutcast_heading);
            View scLine = trackInfoView.findViewById(R.id.shoutcast_line);
            TextView scText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
            if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                if (scLabel != null)
                    scLabel.setVisibility(View.VISIBLE);
                if (scLine != null)
                    scLine.setVisibility(View.VISIBLE);
                if (scText != null) {
                    scText.setText(trackInfoShoutcast);
                    scText.setVisibility(View.VISIBLE);
                }
            }
            else {
                if (scLabel != null)
                    scLabel.setVisibility(View.GONE);
                if (scLine != null)
                    scLine.setVisibility(View.GONE);
                if (scText != null)
                    scText.setVisibility(View.GONE);
            }

            View descLabel = trackInfoView.findViewById(R.id.description_heading);
            View descLine = trackInfoView.findViewById(R.id.description_line);
            TextView descText = (TextView) trackInfoView.findViewById(R.id.description_text);
            if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                if (descLabel != null)
                    descLabel.setVisibility(View.VISIBLE);
                if (descLine != null)
                    descLine.setVisibility(View.VISIBLE);
                if (descText != null) {
                    descText.setText(trackInfoDescription);
                    descText.setVisibility(View.VISIBLE);
                    final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                    if (scrollView != null) {
                        // Scrolling is posted so it runs after the newly set text is laid out,
                        // restoring the offset saved in onSaveInstanceState.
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
                if (descLabel != null)
                    descLabel.setVisibility(View.GONE);
                if (descLine != null)
                    descLine.setVisibility(View.GONE);
                if (descText != null)
                    descText.setVisibility(View.GONE);
            }

            break;
            
        case DIALOG_TRACK_INFO_DOWNLOADING:
            {
                final AudioItem audioItem = pendingItem;
                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        // A live item whose uri equals lastBadHtml skips the fetch and goes to
                        // showTrackInfo with TrackInfo2.empty(), so only the title and description
                        // appear.
                        if (differsFromLastHtml(audioItem.uri)) {
                            pendingItem = audioItem;
                            MetadataFetchTask task = new MetadataFetchTask(new Radio231637ResultListener(this, audioItem));
                            currentTask = task;
                            task.execute(audioItem.uri);
                        }
                        else
                            showTrackInfo(audioItem, TrackInfo2.empty());
                    }
                    else {
                        pendingItem = audioItem;
                        TrackInfoCallback listener = new Radio231637TrackInfoCallback(this, audioItem);
                        if (audioItem.isAsset()) {
                            AssetInfoTask task = new AssetInfoTask(listener);
                            currentTask = task;
                            try {
                                // Expanded files are missing the subfolder
                                // prefix, so add it if the folder isn't empty.
                                String fileName = audioItem.uri;
                                String audioFolder = playlist != null ? playlist.folder : null;
                                if (audioFolder != null && !"".equals(audioFolder))
                                    fileName = audioFolder + "/" + fileName;
                                // openFd throws IOException for an asset that is missing or stored
                                // compressed. The catch then clears the task and pending item and
                                // posts Radio231637FallbackRunnable.
                                final AssetFileDescriptor afd = getAssets().openFd(fileName);
                                task.execute(afd);
                            }
                            catch (IOException e) {
                                e.printStackTrace();
                                currentTask = null;
                                pendingItem = null;

                                if (handler != null) {
                                    handler.post(new Radio231637FallbackRunnable(this, audioItem));
                                }
                            }
                        }
                        else {
                            StreamInfoTask task = new StreamInfoTask(listener);
                            currentTask = task;
                            task.execute(audioItem.uri);
                        }
                    }
                }
                else if (handler != null) {
                    // With no pending item, as after a cancel, removal of the dialog is posted so
                    // it happens after onPrepareDialog returns.
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(DIALOG_TRACK_INFO_DOWNLOADING);
                        }
                    });
                }
            }
            break;
        }
    }


    @Override
	public boolean onPrepareOptionsMenu(final Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

    /**
     * Codes 1 to 3 are the storage requests made by requestStoragePermission. On a grant, the
     * pending row is set as a ringtone, notification or alarm sound. An empty result array counts
     * as a denial.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
        case 1:
            if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setRingtone(pendingRingtoneType, RingtoneManager.TYPE_RINGTONE);
            }
            break;

        case 2:
            if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setRingtone(pendingRingtoneType, RingtoneManager.TYPE_NOTIFICATION);
            }
            break;

        case 3:
            if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setRingtone(pendingRingtoneType, RingtoneManager.TYPE_ALARM);
            }
            break;

        default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            break;
        }

        // The pending pair is cleared for every code, granted or not, including codes passed to
        // the base class.
        pendingRequestCode = -1;
        pendingRingtoneType = -1;
    }

    /**
     * Picks up work the manager finished while the screen was stopped: an EXPANDED status calls
     * expandPlaylist, and a SAVED one reloads with the 24-hour max age. Any other status does
     * nothing.
     */
    @Override
	protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdHelper.refresh();

            final PlaylistStatus status = Radio231637_PlaylistManager.getStatus(Radio231637.this);
            if (status == PlaylistStatus.EXPANDED)
                expandPlaylist();
            else if (status == PlaylistStatus.SAVED)
                loadPlaylist(24 * 60 * 60 * 1000L);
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
        retainingConfig = true;
		return super.onRetainCustomNonConfigurationInstance();
	}
	    
	/**
	 * Writes everything that onCreate reads back. pendingItem is stored only when set, and the
	 * other values are written even when null.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

        if (pendingItem != null)
            outState.putParcelable(GETTING_TRACK_INFO_KEY, pendingItem);
        outState.putString(LAST_BAD_HTML_KEY, lastBadHtml);
        outState.putBoolean(SHOWING_TRACK_INFO_KEY, showingTrackInfo);
        // The scroll offset is read from the live dialog only while it shows. Otherwise the key is
        // left out, and onCreate reads 0 as its default.
        if (showingTrackInfo && trackInfoView != null) {
            View view = trackInfoView.findViewById(R.id.scrollview);
            if (view != null) {
                trackInfoScrollY = view.getScrollY();
                outState.putInt(TRACK_INFO_SCROLLY, trackInfoScrollY);
            }
        }
        outState.putString(TRACK_INFO_TITLE, trackInfoTitle);
        outState.putString(TRACK_INFO_ALBUM, trackInfoAlbum);
        outState.putString(TRACK_INFO_ARTIST, trackInfoArtist);
        outState.putString(TRACK_INFO_YEAR, trackInfoYear);
        outState.putString(TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(TRACK_INFO_DESCRIPTION, trackInfoDescription);
                
        outState.putBoolean(START_PROGRESS_WHEN_READY_KEY, startProgressWhenReady);
        outState.putBoolean(NEED_REFRESH_ACTION_KEY, needRefreshAction);
        outState.putBoolean(PLAYLIST_IS_EXPANDABLE_KEY, playlistExpandable);
		
        outState.putString(STATUS_TEXT_KEY, statusText);
	}

    /**
     * Binds the player service and registers the three local receivers, each behind its own null
     * or flag check so a repeated start does not register twice. It then syncs the controls with
     * whatever service reference is held.
     */
    @Override
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;

            // The bind intent uses the START action with player type 3; BIND_AUTO_CREATE creates
            // the service if it is not running.
            final Intent intent = new Intent("net.mivorio.dev260045.app790948.audio.action.START",
                    null,
                    this, AudioService.class);
            intent.putExtra("net.mivorio.dev260045.app790948.extra.PLAYER_TYPE", 3);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter("net.mivorio.dev260045.app790948.broadcast.STATE_CHANGED");
            filter.addAction("net.mivorio.dev260045.app790948.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("net.mivorio.dev260045.app790948.broadcast.POSITION_CHANGED");
            filter.addAction("net.mivorio.dev260045.app790948.broadcast.TRACK_CHANGED");
            filter.addAction("net.mivorio.dev260045.app790948.broadcast.ERROR");
            filter.addCategory(android.content.Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null)
                broadcastManager.registerReceiver(audioReceiver, filter);
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("net.mivorio.dev260045.app790948.SetRingtoneService.RINGTONE_SET");
            filter.addAction("net.mivorio.dev260045.app790948.SetRingtoneService.ERROR");
            filter.addCategory(android.content.Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
        }

        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("net.mivorio.dev260045.app790948.Radio231637.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("net.mivorio.dev260045.app790948.Radio231637.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("net.mivorio.dev260045.app790948.Radio231637.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("net.mivorio.dev260045.app790948.Radio231637.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("net.mivorio.dev260045.app790948.Radio231637.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
                broadcastManager.registerReceiver(playlistReceiver, filter);
        }

        syncPlaybackUi();
    }

    /**
     * Undoes onStart. It saves a manager playlist, cancels the cache sync pass, stops the blinking
     * and progress updates, unbinds and unregisters. The view caches are dropped so the next start
     * looks them up again.
     */
    @Override
	protected void onStop() {
		super.onStop();

        // The save is skipped while the manager is already saving.
        if (playlistExpandable && !Radio231637_PlaylistManager.isSaving(Radio231637.this)) {
            savePlaylist();
        }
        
    	if (metadataTask != null) {
        	metadataTask.cancel(true);
        	metadataTask = null;
    	}

        // The blinker is started again by the service connection on the next start.
        if (blinker != null) {
            blinker.stop();
            if (currentTimeView != null)
                currentTimeView.setVisibility(View.VISIBLE);
        }
        if (currentTimeView != null)
            currentTimeView.removeCallbacks(progressUpdater);

        // serviceBinding is reset here too, so the next onStart binds again.
        if (serviceBound) {
            unbindService(playerConnection);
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

        trackTitleView = null;
        seekBar = null;

        stopRefreshAnimation();
	}

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * True only when a service reference exists and its playlist matches ours by isSamePlaylist.
     * It decides transport routing, broadcast handling and the play and pause buttons.
     */
    private boolean isPlayingCurrentPlaylist() {
        return audioService != null
               && playlist != null
               && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    private String statusText;

    /**
     * statusText is kept even when the view is missing, so the title can be saved and restored.
     */
    private void setTrackTitle(String title) {
        statusText = title;

        if (trackTitleView == null)
            trackTitleView = (TextView) findViewById(R.id.track_title);

        if (trackTitleView != null)
            trackTitleView.setText(title);
    }

    /**
     * Configure the RecyclerView's adapter.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null)
            return;

        // The adapter is created once; later playlists are swapped in with setPlaylist.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(Radio231637.this,
                                                        Radio231637.this,
                                                        Radio231637.this,
                                                        playlist,
                                                        R.layout.audio_list_row_radio231637));
        }
        else {
            final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
			}
		}

        // Restore the saved list position
        final SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        // listIndex is the value savePlaybackState stored: the first fully visible row, or 0.
        if (prefs != null) {
            final int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null)
                layoutManager.scrollToPosition(listIndex);
        }

        // Set up playing the first track or selected track
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

                // Same rule as in playerConnection: the track plays only when the service is
                // stopped, or paused on another playlist.
                if (audioService.isStopped()
                              || audioService.isPaused() && !samePlaylist)
                    playTrack(autoPlayTrack);
                autoPlayTrack = -1;
            }
            else {
                // Returns early when no autoplay is pending, leaving needsAutoPlay as it is.
                if (!needsAutoPlay)
                    return;

                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

                if (audioService.isStopped()
                              || audioService.isPaused() && !samePlaylist)
                    playTrack(0);
            }
            needsAutoPlay = false;
        }
    }

    /**
     * Start playing the specified track.
     * @param trackIndex the index of the track to play.
     */
    private void playTrack(final int trackIndex) {
        if (playlist != null)
            playlist.setCurrentIndex(trackIndex);
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        // The item comes from the adapter. A row the adapter lacks leaves audioItem null and
        // nothing plays, although the playlist cursor has already moved.
        AudioItem audioItem = adapter != null ? (AudioItem) adapter.getItem(trackIndex) : null;

        if (audioItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);

            final Intent intent = new Intent(audioService.getPlayAction(),
                                             null,
                                             Radio231637.this,
                                             audioService.getClass());
            intent.putExtra("net.mivorio.dev260045.app790948.extra.TRACK_INDEX", trackIndex);
            startService(intent);

            // Clearing trackTitleView makes the next syncPlaybackUi take the title from the
            // service again.
            trackTitleView = null;

            // When not bound, binds with the play intent so playerConnection syncs the UI; when
            // bound, syncs at once.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            }
            else {
                syncPlaybackUi();
            }
        }
    }

    /**
     * Label for the failure toasts. Any type other than these three throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeLabel(int type) {
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);

            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);

            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
                
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
    }

    /**
     * position is a playlist row and type a RingtoneManager type. The call needs mounted external
     * storage, a valid row, a non-live item and, for TYPE_RINGTONE, telephony. SetRingtoneService
     * then receives the item, the playlist folder and the type. Each failed condition shows its
     * own toast.
     */
    private void setRingtone(int position, int type) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem audioItem = null;

                if (playlist.isValidIndex(position))
                    audioItem = playlist.getItem(position);
                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        Toast.makeText(this,
                                       getString(R.string.unable_to_set_live_stream, getRingtoneTypeLabel(type)),
                                       Toast.LENGTH_LONG).show();
                        return;
                    }

                    // Notification and alarm sounds are allowed on devices without telephony; only
                    // a phone ringtone needs it.
                    if (hasTelephony() || type != RingtoneManager.TYPE_RINGTONE) {
                        Intent intent = new Intent(Radio231637.this, SetRingtoneService.class);
                        intent.putExtra("net.mivorio.dev260045.app790948.SetRingtoneService.AUDIO_ITEM", audioItem);
                        intent.putExtra("net.mivorio.dev260045.app790948.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("net.mivorio.dev260045.app790948.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    }
                    else {
                        Toast.makeText(this,
                                       R.string.unable_to_set_ringtone_on_wifi,
                                       Toast.LENGTH_LONG).show();
                        return;
                    }
                }
                else {
                    Toast.makeText(Radio231637.this,
                                   R.string.error_could_not_get_selected_item,
                                   Toast.LENGTH_LONG).show();
                }
            }
            else {
                Toast.makeText(Radio231637.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else {
            Toast.makeText(Radio231637.this,
                           getString(R.string.unable_to_set_no_external_storage,
                                     getRingtoneTypeLabel(type)),
                           Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Builds radio_event from the lowercased activity type plus the _event suffix.
     */
    private static String getEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Negative positions are ignored; any other row starts playing through playTrack.
     */
    @Override
    public final void onItemClick(int position) {
        if (position < 0)
            return;

        playTrack(position);

        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Private preference file where the PLAYLIST_MODE and REPEAT_MODE choices are written by enum
     * name.
     */
    private SharedPreferences getAudioPreferences() {
        return getSharedPreferences("net.mivorio.dev260045.app790948.AudioActivity",
                                    Context.MODE_PRIVATE);
    }

    /**
     * Returns the playlist's mode, else the service's, else SEQUENTIAL.
     */
    private ShuffleMode getPlaylistMode() {
        ShuffleMode shuffleMode = null;
        if (shuffleMode == null) {
            if (playlist != null)
                shuffleMode = playlist.shuffleMode;
            else if (audioService != null)
                shuffleMode = audioService.getShuffleMode();
            else
                shuffleMode = ShuffleMode.SEQUENTIAL;
        }
        return shuffleMode;
    }

    /**
     * Sets the mode on both the local and the service playlists, which may be the same object. It
     * then stores the choice and shows the message; a null or empty message shows nothing, as the
     * options menu passes.
     */
    private void setPlaylistMode(ShuffleMode mode, String message) {
        if (playlist != null)
            playlist.shuffleMode = mode;

        final Playlist servicePlaylist;
        if (audioService != null)
            servicePlaylist = audioService.getPlaylist();
        else
            servicePlaylist = null;
        if (servicePlaylist != null)
            servicePlaylist.shuffleMode = mode;

        final SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            final SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString("PLAYLIST_MODE", mode.name());
                edit.commit();
            }
        }

        if (message != null && message.length() > 0)
            showToast(message);
    }

    /**
     * Unlike shuffle, repeat reaches the service through setRepeatMode rather than through its
     * playlist.
     */
    private void setRepeatMode(RepeatMode mode, String message) {
        if (audioService != null)
            audioService.setRepeatMode(mode);
        if (playlist != null)
            playlist.repeatMode = mode;

        final SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            final SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString("REPEAT_MODE", mode.name());
                edit.commit();
            }
        }

        if (message != null && message.length() > 0)
            showToast(message);
    }

    /**
     * Stores listIndex, playerState and currentTrack in the activity's own preferences. commit
     * writes synchronously, so the values are on disk before onPause returns.
     */
    private void savePlaybackState() {
        if (layoutManager == null)
            return;

        // Save the current list position
        int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
        // -1 means no row is fully visible; it is saved as 0.
        if (listIndex == -1)
            listIndex = 0;

        final SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs == null)
            return;

        final SharedPreferences.Editor edit = prefs.edit();
        if (edit == null)
            return;

        edit.putInt("listIndex", listIndex);
        if (playlist != null) {
            edit.putString("playerState", playlist.playbackState.name());
            edit.putInt("currentTrack", playlist.getCurrentIndex());
        }

        edit.commit();
    }

    // Receiver for the SetRingtoneService broadcasts.
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("net.mivorio.dev260045.app790948.SetRingtoneService.RINGTONE_SET".equals(action)) {
            }
            else if ("net.mivorio.dev260045.app790948.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Records the pending action and shows a rationale dialog. On OK, the system write settings
     * screen for this package opens with request code 50, and onActivityResult resumes the flow
     * from there. The negative button or dismissing the dialog drops the pending action.
     */
    private void requestWriteSettingsPermission(final int requestCode,
                                                final int position) {
        pendingRequestCode = requestCode;
        pendingRingtoneType = position;
        
        showRationaleDialog(getString(R.string.write_settings_permission_request),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                        intent.setData(Uri.parse("package:net.mivorio.dev260045.app790948"));
                                        // Request code 50 is the one onActivityResult checks for.
                                        startActivityForResult(intent, 50);
                                        break;
                                                
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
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
     * Second step of the ringtone flow. Without WRITE_EXTERNAL_STORAGE it asks for the permission,
     * first through a rationale dialog when the system says one is due, with the action code as
     * request code. With the permission already granted it sets the sound at once and clears the
     * pending pair.
     */
    private void requestStoragePermission(final int requestCode, final int position) {
        pendingRequestCode = requestCode;
        pendingRingtoneType = position;
        if (ContextCompat.checkSelfPermission(this,
            Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // The rationale dialog's OK button passes pendingRequestCode, which holds the same
            // action code as requestCode.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showRationaleDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Radio231637.this,
                                                new String[]{
                                                        Manifest.permission.WRITE_EXTERNAL_STORAGE
                                                },
                                                pendingRequestCode);
                                        break;

                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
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
            else {
                ActivityCompat.requestPermissions(this,
                        new String[]{
                                Manifest.permission.WRITE_EXTERNAL_STORAGE
                        },
                        requestCode);
            }
        }
        else {
            switch (requestCode) {
                case 1:
                    setRingtone(pendingRingtoneType, RingtoneManager.TYPE_RINGTONE);
                    break;

                case 2:
                    setRingtone(pendingRingtoneType, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case 3:
                    setRingtone(pendingRingtoneType, RingtoneManager.TYPE_ALARM);
                    break;
            }

            pendingRequestCode = -1;
            pendingRingtoneType = -1;
        }
    }

    /**
     * Below API 23, WRITE_SETTINGS is granted at install time, so no check is needed.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
            return true;
        return Settings.System.canWrite(Radio231637.this);
    }

    /**
     * A null TelephonyManager counts as telephony present; only PHONE_TYPE_NONE counts as none.
     */
    private boolean hasTelephony() {
        TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Expands the refresh item's action view. If the menu is not built yet, the request is
     * remembered in startProgressWhenReady.
     */
    private void startRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Always clears startProgressWhenReady, so a request made before the menu existed is dropped.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null)
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        startProgressWhenReady = false;
    }

    /**
     * Updates the title, time and buttons only when the service plays this playlist. A playing
     * service restarts the progress loop after removing any queued run.
     */
    private void syncPlaybackUi() {
        if (audioService != null && isPlayingCurrentPlaylist()) {
            // The title comes from the service only when trackTitleView has not been looked up
            // yet; playTrack and onStop force this by clearing the field.
            if (audioService.hasCurrentTrack()) {
                if (trackTitleView == null)
                    setTrackTitle(audioService.getNowPlayingText());
                final int currentPosition = audioService.getPosition();
                if (currentPosition != -1) {
                    setCurrentTime(TimeFormatter.format(currentPosition));
                } else {
                    setCurrentTime("0:00");
                }
                if (audioService.isPlaying() && currentTimeView != null) {
                    // Removing before posting keeps a single progress loop even when this runs
                    // several times in a row.
                    currentTimeView.removeCallbacks(progressUpdater);
                    currentTimeView.postDelayed(progressUpdater, 1000);
                }
            } else {
                setCurrentTime("0:00");
            }
            updateControls(audioService.isPlaying());
        }
    }

    // Hands the reloaded playlist to the service, keeping its current track.
    private void syncWithServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            final Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.ensureInitialized();
                // The carry-over runs when the service's playlist does not already match ours but
                // is the same list as the new one; a service playing a different list is left
                // untouched. The service's index is kept if it still points at its current item.
                // Otherwise the item is looked up in the new list, first as an object and then by
                // uri. Example: index 3 no longer holds the current item, which is found by uri at
                // row 5, so row 5 is used.
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist))
                        return;

                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index),
                                                          audioService.getCurrentItem())) {
                        final AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1)
                                index = newPlaylist.indexOfUri(currentItem.uri);
                        }
                        else {
                            index = -1;
                        }
                    }
                    // An index of -1 or out of range leaves the new playlist's own current index.
                    if (newPlaylist.isValidIndex(index))
                        newPlaylist.setCurrentIndex(index);
                }
                // The playback state is copied so the rows show it. The service then receives the
                // new playlist unless the early return above was taken.
                newPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * The playlist travels through the manager's static cache, not the intent, so
     * setCachedPlaylist must come before startService.
     */
    private void savePlaylist() {
        final Intent intent = new Intent("net.mivorio.dev260045.app790948.Radio231637.PlaylistManager.action.SAVE",
                                            null,
                                            Radio231637.this,
                                            Radio231637_PlaylistManager.class);
        intent.putExtra("net.mivorio.dev260045.app790948.PlaylistManager.extra.FILENAME", "Radio231637_playlist.json");
        Radio231637_PlaylistManager.setCachedPlaylist(playlist);
        startService(intent);
    }

    /**
     * Asks the manager to load the json file; maxAge is in milliseconds. The answer arrives as
     * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(final long maxAge) {
        final Intent intent = new Intent("net.mivorio.dev260045.app790948.Radio231637.PlaylistManager.action.LOAD",
                                            null,
                                            Radio231637.this,
                                            Radio231637_PlaylistManager.class);
        intent.putExtra("net.mivorio.dev260045.app790948.PlaylistManager.extra.FILENAME", "Radio231637_playlist.json");
        intent.putExtra("net.mivorio.dev260045.app790948.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Passes the resource array ids for files, titles, descriptions and types, and asks for a save
     * after expanding. The refresh animation runs until PLAYLIST_EXPANDED or ERROR_EXPANDING
     * arrives.
     */
    private void expandPlaylist() {
        final Intent intent = new Intent("net.mivorio.dev260045.app790948.Radio231637.PlaylistManager.action.EXPAND",
                                            null,
                                            getApplicationContext(),
                                            Radio231637_PlaylistManager.class);
        final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(Radio231637.this);
        expander.path = "Radio231637/radio_playlist_790948_260045_231637";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getPlaylistMode();
        expander.repeatMode = RepeatMode.OFF;
        expander.id = getClass().getName();
        // The cache is primed with an expander playlist that carries the path, id and modes but
        // had no tracks added here.
        Radio231637_PlaylistManager.setCachedPlaylist(expander.build());
        intent.putExtra("net.mivorio.dev260045.app790948.PlaylistManager.extra.FILES_RES_ID", R.array.Radio231637_track_files);
        intent.putExtra("net.mivorio.dev260045.app790948.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio231637_track_titles);
        intent.putExtra("net.mivorio.dev260045.app790948.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio231637_track_descriptions);
        intent.putExtra("net.mivorio.dev260045.app790948.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio231637_track_types);
        intent.putExtra("net.mivorio.dev260045.app790948.PlaylistManager.extra.FILENAME", "Radio231637_playlist.json");
        intent.putExtra("net.mivorio.dev260045.app790948.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        startRefreshAnimation();
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    // The broadcast receiver for the PlaylistManager. Used to get status
    // of actions from the service.
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("net.mivorio.dev260045.app790948.Radio231637.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // samePlaylist is computed before playlist is replaced. It is true when the
                // service has no playlist or was playing the old one, and false without a service.
                boolean samePlaylist = audioService != null
                        && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSamePlaylist(playlist));
                // A loaded list always gets repeat OFF and the current shuffle mode, whatever was
                // stored with it.
                final RepeatMode repeatMode = RepeatMode.OFF;
                final ShuffleMode shuffleMode = getPlaylistMode();
                final Playlist newPlaylist = Radio231637_PlaylistManager.getCachedPlaylist();

                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncWithServicePlaylist(playlist);

                    refreshPlaylistView();
                    savePlaylist();

                    if (samePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    syncPlaybackUi();

                    if (audioService != null
                            && isPlayingCurrentPlaylist()
                            && audioService.getState() == PlaybackState.Paused) {
                        if (blinker != null)
                            blinker.start();
                    }
                }
            }
            else if ("net.mivorio.dev260045.app790948.Radio231637.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Nothing usable was loaded, so the list is rebuilt through an EXPAND request.
                expandPlaylist();
            }
            else if ("net.mivorio.dev260045.app790948.Radio231637.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same handling as PLAYLIST_LOADED, without the extra save, the UI sync and the
                // blinker. The refresh animation stops even when no playlist came back.
                boolean samePlaylist = audioService != null
                        && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSamePlaylist(playlist));
                final RepeatMode repeatMode = RepeatMode.OFF;
                final ShuffleMode shuffleMode = getPlaylistMode();
                final Playlist newPlaylist = Radio231637_PlaylistManager.getCachedPlaylist();

                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncWithServicePlaylist(playlist);

                    refreshPlaylistView();

                    if (samePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }

                stopRefreshAnimation();
            }
            else if ("net.mivorio.dev260045.app790948.Radio231637.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            }
            else if ("net.mivorio.dev260045.app790948.Radio231637.PlaylistManager.broadcast.ERROR".equals(action)) {
                final String statusString = intent.getStringExtra("net.mivorio.dev260045.app790948.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    // valueOf throws on an unknown status name. ERROR_EXPANDING stops the refresh
                    // animation; load and save errors are ignored.
                    final PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                    case ERROR_EXPANDING:
                    	stopRefreshAnimation();
                    	break;
                    	 
                    case ERROR_LOADING:
                    case ERROR_SAVING:
                        break;
                    }
                }
            }
        }
    }

    /**
     * One listener serves both OK and Cancel; callers tell them apart by BUTTON_POSITIVE and
     * BUTTON_NEGATIVE.
     */
    private void showRationaleDialog(String message,
                                     DialogInterface.OnClickListener listener,
                                     DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(Radio231637.this)
                    .setMessage(message)
                    .setPositiveButton(android.R.string.ok, listener)
                    .setNegativeButton(android.R.string.cancel, listener)
                    .setOnCancelListener(cancelListener)
                    .create()
                    .show();
    }

    /**
     * Broadcast receiver for AudioService updates.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            // Broadcasts are dropped while the service plays another playlist, so this screen's
            // controls follow only its own playback.
            if (!isPlayingCurrentPlaylist()) {
                return;
            }

            if ("net.mivorio.dev260045.app790948.broadcast.STATE_CHANGED".equals(action)) {
                final String stateName = intent.getStringExtra("net.mivorio.dev260045.app790948.extra.STATE");
                final int playerType = intent.getIntExtra("net.mivorio.dev260045.app790948.extra.PLAYER_TYPE", 0);
                // A missing or unknown STATE extra makes valueOf throw.
                final PlaybackState status = PlaybackState.valueOf(stateName);
                switch (status) {
                // Shows the pause control before audio starts, stops any blinking, and resets the
                // seek bar and time to 0.
                case Preparing:
                    if (audioService != null)
                        setTrackTitle(audioService.getNowPlayingText());
                    updateControls(true);
                    if (blinker != null && currentTimeView != null) {
                    	blinker.stop();
                        currentTimeView.setVisibility(View.VISIBLE);
                    }
            		if (seekBar != null)
            			seekBar.setProgress(0);
            		setCurrentTime("0:00");
                    break;
                    
                case Playing:
                    syncPlaybackUi();
                    updateControls(true);
                    if (blinker != null && currentTimeView != null) {
                    	blinker.stop();
                        currentTimeView.setVisibility(View.VISIBLE);
                    }
                    break;
                    
                // Shows play again and starts the blinking time.
                case Paused:
                    updateControls(false);
                    if (blinker != null) {
                        blinker.start();
                    }
                    break;
                    
                case Stopped:
            		if (seekBar == null)
            			seekBar = (SeekBar) findViewById(R.id.seekbar);
            		if (seekBar != null)
            			seekBar.setProgress(0);
            		setCurrentTime("0:00");
                    updateControls(false);
                    if (blinker != null && currentTimeView != null) {
                    	blinker.stop();
                        currentTimeView.setVisibility(View.VISIBLE);
                    }
                    // Stopped clears the title, unless the title is unset or already the no_track
                    // text.
                    if (statusText == null || statusText.equals(getString(R.string.no_track)))
                    	;
                    else
                    	setTrackTitle("");
                    break;
                }

                // Every state change redraws the rows so their status marks follow the service.
                final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else if ("net.mivorio.dev260045.app790948.broadcast.POSITION_CHANGED".equals(action)) {
            	// Either way the time text shows the broadcast position; a missing extra reads as
            	// 0.
            	if (seekBar != null) {
            		final int position = intent.getIntExtra("net.mivorio.dev260045.app790948.extra.SEEK_POSITION", 0);
            		seekBar.setProgress(position);
            		setCurrentTime(TimeFormatter.format(position));
            	}
            	else {
            		final int position = intent.getIntExtra("net.mivorio.dev260045.app790948.extra.SEEK_POSITION", 0);
            		setCurrentTime(TimeFormatter.format(position));
            	}
            }
            else if ("net.mivorio.dev260045.app790948.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // An empty or missing text becomes no_track. A non-empty text arriving while the
                // service is stopped blanks the title, unless the current title is unset or
                // no_track.
                String text = intent.getStringExtra("net.mivorio.dev260045.app790948.extra.NOW_PLAYING_TEXT");
                if (text == null || text.length() == 0)
                	text = getString(R.string.no_track);
                else if (audioService != null
                				&& audioService.getState() == PlaybackState.Stopped
                				&& (statusText != null && !statusText.equals(getString(R.string.no_track))))
                	text = "";
                setTrackTitle(text);
            }
            else if ("net.mivorio.dev260045.app790948.broadcast.TRACK_CHANGED".equals(action)) {
            }
            else if ("net.mivorio.dev260045.app790948.broadcast.ERROR".equals(action)) {
                String error = intent.getStringExtra("net.mivorio.dev260045.app790948.extra.ERROR_MESSAGE");
                if (error != null)
                    setTrackTitle(error);
            }
		}
	}

    /**
     * Updates the play/pause controls to match the state of the music service
     * @param playing true if the music service is playing, false otherwise.
     */
    private void updateControls(boolean playing) {
        // A service playing another list always shows the play button, whatever the caller passes.
        playing = playing && isPlayingCurrentPlaylist();

        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) {
            if (playing)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }

        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) {
            if (playing) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }

    }

    /**
     * Item ids carry the row position and groups carry the action: 6 track info, 1 ringtone, 2
     * notification, 3 alarm, 4 share. onContextItemSelected reads them back. An invalid row gets
     * no items at all.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem audioItem = playlist.getItem(position);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                int res = R.string.audio_context_menu_track_info;
                menu.add(6, position, 0, res);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry also needs telephony, matching the check in setRingtone.
            if (ringtoneAllowed && hasTelephony())
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            if (notificationAllowed)
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            if (alarmAllowed)
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            if (shareAllowed)
                menu.add(4, position, 0, R.string.audio_context_menu_share);
        }
    }

    /**
     * Builds the title, then a parenthesised part with whichever of artist, album and year are
     * present, then the shareable uri, and wraps the result in listening_to. Example: title T,
     * artist A and year 1999 with no album give T (A, 1999). Without a title only the uri is used;
     * with neither, the empty text is still wrapped.
     */
    private String describeItem(AudioItem item1) {
        String text = "";
        if (item1 != null && item1.title != null && item1.title.length() > 0) {
            String artist = item1.artist;
            String album = item1.album;
            String year = item1.year;
            boolean hasArtist = artist != null && artist.length() > 0;
            boolean hasAlbum = album != null && album.length() > 0;
            boolean hasYear = year != null && year.length() > 0;

            text = item1.title;
            // The parts are joined with a comma in the order artist, album, year, and the
            // parentheses appear only when at least one part is present.
            if (hasArtist || hasAlbum || hasYear) {
                text = text + " (";
                if (hasArtist) {
                    text = text + artist;
                    if (hasAlbum)
                        text = text + ", " + album;
                    if (hasYear)
                        text = text + ", " + year;
                }
                else if (hasAlbum) {
                    text = text + album;
                    if (hasYear)
                        text = text + ", " + year;
                }
                else if (hasYear) {
                    text = text + year;
                }
                text = text + ")";
            }
            // A shareable uri is added after a space.
            if (item1.hasShareableUri())
                text = text.length() > 0 ? text + " " + item1.uri : item1.uri;
        }
        else if (item1 != null && item1.uri != null && item1.uri.length() > 0) {
            text = item1.uri;
        }
        text = getString(R.string.listening_to, text);
        return text;
    }

    /**
     * Clears the task state at once, then posts the dialog work to handler so it runs on the main
     * thread. A result other than TrackInfo2.empty() adds the song title under the item title,
     * plus a block of status, listener counts and bitrate. Artist, album and year are cleared, and
     * the description comes from the item.
     */
    void showTrackInfo(final AudioItem item, final TrackInfo2 result) {
        pendingItem = null;
        currentTask = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_TRACK_INFO_DOWNLOADING);

                    String info = "";
                    // Compared by reference with TrackInfo2.empty().
                    if (result != null && result != TrackInfo2.empty()) {
                        final String newLine = System.getProperty("line.separator");
                        if (result.getSongTitle().length() > 0)
                            trackInfoTitle = item.title + newLine + newLine + result.getSongTitle();
                        else
                            trackInfoTitle = item.title;

                        // A status of 0 reads as offline and any other value as online. The counts
                        // fill their string formats: current with unique listeners, then peak, max
                        // and bitrate, each on its own line.
                        info = getString(result.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)
                                + newLine
                                + getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners)
                                + newLine
                                + getString(R.string.metadata_peak_listeners, result.peakListeners)
                                + newLine
                                + getString(R.string.metadata_max_listeners, result.maxListeners)
                                + newLine
                                + getString(R.string.metadata_bitrate, result.bitrate);
                    }
                    else {
                        trackInfoTitle = item.title;
                    }

                    trackInfoShoutcast = info;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;

                    trackInfoScrollY = 0;

                    showingTrackInfo = true;

                    showDialog(DIALOG_TRACK_INFO_DISPLAYING);
                    differsFromLastHtml(item.uri);
                }
            });
        }
    }

    // Variables for track info

    // The current task for downloading/parsing the track info, if any
    AudioItem pendingItem;
    /**
     * Set before a fetch starts, and cleared with pendingItem by showTrackInfo, the progress
     * dialog's cancel, onDestroy and an asset open failure.
     */
    TrackInfoTask currentTask;
    /**
     * Ids passed to showDialog: 2 shows the info, 3 shows the fetch progress.
     */
    static final int DIALOG_TRACK_INFO_DISPLAYING = 2;
    static final int DIALOG_TRACK_INFO_DOWNLOADING = 3;
    private View trackInfoView;
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    
    /**
     * Read across threads, hence volatile. A live item whose uri equals it skips the metadata
     * fetch; it is restored from the bundle in onCreate.
     */
    volatile String lastBadHtml;
    
    /**
     * Returns false for null, so a live item without a uri never starts a fetch.
     */
    private boolean differsFromLastHtml(String html) {
    	return html != null && !html.equals(lastBadHtml);
    }

	/**
	 * Reuses one Toast, so quick mode changes replace the message instead of queueing new toasts.
	 */
	private void showToast(String message) {
		if (message != null && message.length() > 0) {
			if (toast == null)
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
	        
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}
    
 }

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
 * The activity is its own listener for the control buttons and for the adapter's row clicks and
 * row context menus; updateList passes this to PlaylistAdapter for those listener roles.
 */
public class Radio231615 extends MivorioActivity
    implements
        View.OnClickListener,
        PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener
{
    /**
     * Shared by every instance of the activity; its only use here is isParentReachable, which asks
     * it about the "material" key.
     */
    private static MivorioActivity.ThemeChecker helper = new MivorioActivity.ThemeChecker();

    /**
     * Set only by onToolbarSwatchReady when the swatch colour is not -1, and then used as the
     * background of the music controls layout.
     */
    private int toolbarColor;
    /**
     * -1 means not yet set; onCreate fills it from AppInfo.getAppNameResId, and the share paths
     * pass it to AppInfo.getAppName to build the fallback share text.
     */
    int accentColor = -1;

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }
    @Override
    protected boolean isParentReachable()
    {
        // Delegates to the static helper, so every instance of this activity gets the same answer
        // for the same context state.
        return helper.isReachable(this, "material");
    }
    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }
    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        // The parent class names come from a string array resource rather than from code, so
        // changing that array changes which parents the base activity considers.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * One file name is shared by load, save, expand and the reload intent built for cache
     * downloads, so all of them read and write the same stored playlist.
     */
    private static final String PLAYLIST_FILENAME = "Radio231615_playlist.json";
    /**
     * PLAYER_STATE, CURRENT_TRACK and LIST_INDEX are keys in this activity's private preferences,
     * written by savePlaybackState; updateList reads LIST_INDEX back to restore the scroll
     * position.
     */
    private static final String PLAYER_STATE = "playerState";
    private static final String CURRENT_TRACK = "currentTrack";
    private static final String LIST_INDEX = "listIndex";

    private static boolean enabled = true;

    /**
     * The three receivers double as registration flags: onStart creates and registers each one
     * only while its field is null, and onStop unregisters it and sets it back to null.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager localBroadcastManager;

    /**
     * The activity's working playlist. It can be replaced by the service's own instance when both
     * describe the same playlist, or by the manager's loaded or expanded playlist, so never cache
     * it in a local for longer than one call.
     */
    private Playlist playlist;

    /**
     * Looked up once in onCreate without a null check; the code assumes the layout always contains
     * R.id.recycler.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * While a permission or settings screen is pending, pendingPermissionItem holds the request
     * code (1 to 3) and pendingPermissionKind holds the list position; -1 in either means nothing
     * is pending, and every result path resets both.
     */
    private int pendingPermissionItem = -1;
    private int pendingPermissionKind = -1;

    /**
     * The control buttons are looked up lazily, both in onCreate and again in updatePlayButtons,
     * so they stay usable even if the first lookup ran before the stub was inflated.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Cached view lookups. onStop and playTrack set titleView back to null, which also makes
     * updateNowPlayingUi rewrite the title on its next run.
     */
    private TextView titleView;
    private TextView timeCurrentView;

    /**
     * May be null, both before the first lookup and after onStop clears it; every use checks for
     * null, and the Stopped branch looks it up again.
     */
    private SeekBar seekBar;
    /**
     * A single Toast is reused by showToast so that a quick series of shuffle or repeat taps
     * replaces the text on screen instead of queueing several toasts.
     */
    private Toast toast = null;

    // Toggles the elapsed time view on each tick
    private Blinker blinkTask = new Blinker(new Runnable()
    {
        @Override
        public final void run()
        {
            // Each tick flips subtitleVisible and shows or hides the elapsed-time view, so while
            // the Blinker runs the time blinks; callers that stop the blinker force the view back
            // to VISIBLE, because the last tick may have left it hidden.
            if (timeCurrentView != null)
            {
                if (subtitleVisible)
                {
                    timeCurrentView.setVisibility(View.VISIBLE);
                }
                else
                {
                    timeCurrentView.setVisibility(View.INVISIBLE);
                }
                subtitleVisible = !subtitleVisible;
            }
        }
    });

    /**
     * Set to true when a non-configuration instance is being retained and back to false in
     * onPause.
     */
    private boolean retainingInstance;

    /**
     * These three flags gate both the context-menu entries and the matching handlers in
     * onContextItemSelected; with the values set here, the ringtone, notification and alarm
     * entries are not offered.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;

    /**
     * shareEnabled gates the share entry of the row context menu, while shareVisible gates the
     * toolbar share action in onCreateOptionsMenu.
     */
    private boolean shareEnabled = true;

    private boolean shareVisible = true;

    /**
     * True from onServiceConnected until the service disconnects or onStop unbinds.
     */
    private boolean serviceBound = false;

    /**
     * Set as soon as bindService is called, so that onStart does not bind a second time while the
     * first connection is still pending; onStop clears it together with serviceBound.
     */
    private boolean serviceBindRequested = false;

    /**
     * Phase of the blink; its value only matters while the Blinker is running.
     */
    private boolean subtitleVisible = false;

    /**
     * True when the playlist comes from the manager service (load or expand) rather than being
     * built inline in onCreate; onStop and onRestart only save or reload when it is set.
     */
    private boolean playlistExpandable;
    /**
     * Controls whether the refresh action stays in the options menu; it is saved and restored
     * across recreation.
     */
    private boolean needRefreshAction;
    /**
     * Captured in onCreateOptionsMenu so that showRefreshProgress and hideRefreshProgress can
     * expand or collapse its action view later; null while the menu has no refresh item.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records a request to show refresh progress made before the menu existed; onCreateOptionsMenu
     * applies it once the item is available.
     */
    private boolean refreshInProgress;
    private ServiceTask cacheTaskHelper;
    /**
     * Cancelled and cleared in onStop so a sync does not keep running against a stopped activity.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * When set, a successful bind or list update starts the first track; onCreate clears it.
     */
    private boolean autoPlayPending;

    /**
     * Created on the main thread, so posting to it moves background track-info callbacks back onto
     * the UI thread before they touch dialogs.
     */
    private final Handler handler = new Handler();
    /**
     * Stays set after onStop unbinds and is cleared only in onDestroy, so code can see a service
     * reference even while unbound.
     */
    private AudioService audioService;
    private ServiceConnection playerConnection = new ServiceConnection()
    {
        // Runs on the main thread after bindService succeeds, and decides whether the activity and
        // the player share one playlist instance.
        public final void onServiceConnected(ComponentName className, IBinder service)
        {
            // The service instance comes from the binder's serviceRef and can be null, hence the
            // check below before it is used.
            audioService = (AudioService)((ServiceBinder)service).serviceRef.get();
            serviceBound = true;

            // Safe to call before the null check, because updateNowPlayingUi only acts when
            // audioService is set and is playing this playlist.
            updateNowPlayingUi();

            if (audioService != null)
            {
                // If the player is already paused on this playlist, resume blinking so the paused
                // display matches what a Paused broadcast would have produced.
                if (isPlayingThisPlaylist() && (audioService.getState() == AudioService.PlaybackState.Paused))
                {
                    if (blinkTask != null)
                    {
                        blinkTask.start();
                    }
                }

                // See if we need to change player to the activity one
                if (playlist != null)
                {
                    // Chooses which playlist instance wins: an empty or missing service playlist
                    // is replaced by ours, while a non-empty one is compared with ours by
                    // isSamePlaylist.
                    Playlist servicePlaylist = audioService.getPlaylist();
                    // Stays false when the service had no usable playlist, so the adopt-service
                    // branch below is skipped in that case.
                    boolean samePlaylist = false;
                    if ((servicePlaylist == null) || (servicePlaylist.size() == 0))
                    {
                        // Player had empty playlist - use ours instead
                        audioService.setPlaylist(playlist);

                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                    }
                    else
                    {
                        samePlaylist = playlist.isSamePlaylist(servicePlaylist);
                    }

                    // When both describe the same playlist, the activity switches to the service's
                    // instance so the current index and playback state are shared instead of
                    // copied; the adapter is re-pointed to it if it already exists.
                    if (samePlaylist)
                    {
                        // Same playlist - use the player's version
                        playlist = servicePlaylist;

                        // If the list adapter is already created, update the UI for the change
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);

                        // The recycler view's adapter is null until updateList has run once, so
                        // the switch is only pushed to an adapter that already exists.
                        final PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }

                    // If there was a pending play request, handle it now.
                    if (autoPlayTrack >= 0)
                    {
                        // A requested track is started only if the player is stopped, or is paused
                        // on a different playlist; a track of this playlist that is already
                        // playing or paused is left alone.
                        if (audioService.isStopped() || (audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist())))
                        {
                            playTrack(autoPlayTrack);
                        }
                        // The request is dropped whether or not it was honoured, so it fires at
                        // most once per launch.
                        autoPlayTrack = -1;
                        autoPlayPending = false;
                    }
                    else if (autoPlayPending)
                    {
                        // Without an explicit track, a pending auto-play starts from the first
                        // row, index 0.
                        playTrack(0);
                        autoPlayPending = false;
                    }
                }
            }
        }

        public final void onServiceDisconnected(ComponentName arg0)
        {
            // Only the flag is cleared; audioService keeps its reference until onDestroy.
            serviceBound = false;
        }
    };

    /**
     * Set only by cacheConnection; every user of audioCacheService checks for null and, where it
     * can, falls back to sending an intent to AudioCacheService.
     */
    private AudioCacheService audioCacheService;
    private boolean cacheServiceBound;
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        // On connection the cache service is first switched to "audio_cache.dat", and only then is
        // a merge of "Radio231615_cache.dat" requested.
        public final void onServiceConnected(ComponentName className, IBinder service)
        {
            audioCacheService = (AudioCacheService)((ServiceBinder)service).serviceRef.get();
            cacheServiceBound = true;

            audioCacheService.switchFile("audio_cache.dat");
            audioCacheService.requestMerge("Radio231615_cache.dat");
        }

        public final void onServiceDisconnected(ComponentName arg0)
        {
            cacheServiceBound = false;
            // Drops the cache helper along with the bound flag when the connection is lost.
            cacheTaskHelper = null;
        }
    };

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    /**
     * Receives the player's local broadcasts, registered in onStart for STATE_CHANGED,
     * NOW_PLAYING_TEXT_CHANGED, POSITION_CHANGED, TRACK_CHANGED and ERROR.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            // Every action is ignored unless the service is on this playlist; with a null
            // audioService, isPlayingThisPlaylist is false, so nothing is updated.
            if (!isPlayingThisPlaylist())
            {
                // Broadcast is not for our playlist
                return;
            }

            if ("net.mivorio.dev260045.app790948.broadcast.STATE_CHANGED".equals(action))
            {
                String stateName = intent.getStringExtra("net.mivorio.dev260045.app790948.extra.STATE");
                intent.getIntExtra("net.mivorio.dev260045.app790948.extra.PLAYER_TYPE", 0);
                // Enum.valueOf throws IllegalArgumentException for a name it does not know and
                // NullPointerException for a missing extra, so the sender must always include a
                // valid state name.
                AudioService.PlaybackState playerState = AudioService.PlaybackState.valueOf(stateName);
                switch (playerState)
                {
                    // Preparing shows the new title and the pause button, stops blinking and
                    // rewinds the seek bar and time label to 0 and "0:00".
                    case Preparing:
                        if (audioService != null)
                        {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayButtons(true);
                        if ((blinkTask != null) && (timeCurrentView != null))
                        {
                            blinkTask.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;

                    // Playing goes through updateNowPlayingUi, which also restarts the
                    // once-a-second progress updater.
                    case Playing:
                        updateNowPlayingUi();
                        updatePlayButtons(true);
                        if ((blinkTask != null) && (timeCurrentView != null))
                        {
                            blinkTask.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        break;

                    // Paused swaps back to the play button and starts blinking the elapsed time;
                    // the position itself is left where it was.
                    case Paused:
                        updatePlayButtons(false);

                        // Blink the elapsed time while paused
                        if (blinkTask != null)
                        {
                            blinkTask.start();
                        }
                        break;

                    // onStop may have cleared seekBar, so it is looked up again before being reset
                    // to 0.
                    case Stopped:
                        if (seekBar == null)
                        {
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        }
                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        updatePlayButtons(false);
                        if ((blinkTask != null) && (timeCurrentView != null))
                        {
                            blinkTask.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        // The title is blanked on stop unless it already shows the no_track text;
                        // for example, a title of "Song A" becomes empty, while the no-track
                        // message stays on screen.
                        if ((statusText != null) && (!statusText.equals(getString(R.string.no_track))))
                        {
                            setTrackTitle("");
                        }
                        break;

                    default:
                        break;
                }

                // After any state change every row is redrawn, so per-row play state indicators
                // follow the player.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("net.mivorio.dev260045.app790948.broadcast.POSITION_CHANGED".equals(action))
            {
                // The position extra defaults to 0, and TimeFormatter.format turns it into the
                // label; the time text is updated even when there is no seek bar.
                if (seekBar != null)
                {
                    int pos = intent.getIntExtra("net.mivorio.dev260045.app790948.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(pos);
                    // Update time text
                    setTimeText(TimeFormatter.format(pos));
                }
                else
                {
                    int pos = intent.getIntExtra("net.mivorio.dev260045.app790948.extra.SEEK_POSITION", 0);
                    // Update time text
                    setTimeText(TimeFormatter.format(pos));
                }
            }
            else if ("net.mivorio.dev260045.app790948.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                // A null or empty text becomes the no_track string; a real text is blanked when
                // the player is stopped and the title is not already the no-track text, so a stale
                // track name does not reappear after stop.
                String text = intent.getStringExtra("net.mivorio.dev260045.app790948.extra.NOW_PLAYING_TEXT");
                if ((text == null) || (text.length() == 0))
                {
                    text = getString(R.string.no_track);
                }
                else if ((audioService != null) && (audioService.getState() == AudioService.PlaybackState.Stopped) && (statusText != null) && (!statusText.equals(getString(R.string.no_track))))
                {
                    text = "";
                }
                setTrackTitle(text);
            }
            else if ("net.mivorio.dev260045.app790948.broadcast.TRACK_CHANGED".equals(action))
            {
            }
            else if ("net.mivorio.dev260045.app790948.broadcast.ERROR".equals(action))
            {
                // An error message takes the title's place; a broadcast without the extra leaves
                // the title unchanged.
                String errorMessage = intent.getStringExtra("net.mivorio.dev260045.app790948.extra.ERROR_MESSAGE");
                if (errorMessage != null)
                {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if (!"net.mivorio.dev260045.app790948.SetRingtoneService.RINGTONE_SET".equals(action))
            {
                "net.mivorio.dev260045.app790948.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Handles the playlist manager's results; the LOADED and EXPANDED branches share the same
     * adopt-and-sync steps, and only LOADED saves afterwards.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            boolean autoStart;
            Playlist.RepeatMode repeatMode;
            Playlist.ShuffleMode shuffleMode;
            Playlist loaded;
            // autoStart is computed before the new playlist replaces the old one, comparing the
            // service's playlist with our previous one; it is false whenever audioService is null,
            // so the later audioService calls cannot see null.
            if ("net.mivorio.dev260045.app790948.Radio231615.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                if (audioService == null)
                {
                    autoStart = false;
                }
                else
                {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    autoStart = (servicePlaylist == null) || servicePlaylist.isSamePlaylist(playlist);
                }
                // A loaded playlist always starts with repeat OFF, whatever was saved.
                repeatMode = Playlist.RepeatMode.OFF;
                // getPlaylistMode still reads the old playlist's shuffle mode here, because
                // playlist is only replaced a few steps later, so the user's shuffle choice
                // carries over to the loaded list.
                shuffleMode = getPlaylistMode();

                // The manager hands the result over through a static current-playlist slot rather
                // than in the intent; a null there means nothing is adopted.
                loaded = Radio231615_PlaylistManager.getCurrentPlaylist();
                if (loaded != null)
                {
                    playlist = loaded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // The service is synced before the list is rebuilt, so updateList's auto-play
                    // check sees the playlist the player now holds.
                    syncServicePlaylist(playlist);

                    // Saving right after loading writes the playlist back with the repeat and
                    // shuffle modes just applied.
                    updateList();

                    // Now save the playlist, in case we are changing status.
                    savePlaylist();

                    // When the player had no playlist or the same one, it is pointed at the
                    // freshly loaded instance.
                    if (autoStart)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    updateNowPlayingUi();
                    // As in onServiceConnected, a player already paused on this playlist restarts
                    // the blink.
                    if ((audioService != null) && (isPlayingThisPlaylist()))
                    {
                        if (audioService.getState() == AudioService.PlaybackState.Paused)
                        {
                            // Blink the elapsed time while paused
                            if (blinkTask != null)
                            {
                                blinkTask.start();
                            }
                        }
                    }
                }
            }
            else if ("net.mivorio.dev260045.app790948.Radio231615.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // Since we don't have a saved list, just start expanding ours
                expandPlaylist();
            }
            else if ("net.mivorio.dev260045.app790948.Radio231615.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                // The EXPANDED branch repeats the LOADED steps except for the save, because
                // expandPlaylist asked the manager to save after expanding.
                if (audioService == null)
                {
                    autoStart = false;
                }
                else
                {
                    Playlist audioPlaylist = audioService.getPlaylist();
                    autoStart = audioPlaylist == null || audioPlaylist.isSamePlaylist(playlist);
                }
                repeatMode = Playlist.RepeatMode.OFF;
                shuffleMode = getPlaylistMode();

                loaded = Radio231615_PlaylistManager.getCurrentPlaylist();
                if (loaded != null)
                {
                    playlist = loaded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    updateList();

                    if (autoStart)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }

                // The refresh progress is hidden even when no playlist came back, so the spinner
                // cannot stay up after a failed or empty expand.
                hideRefreshProgress();
            }
            else if ("net.mivorio.dev260045.app790948.Radio231615.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
            }
            else if ("net.mivorio.dev260045.app790948.Radio231615.PlaylistManager.broadcast.ERROR".equals(action))
            {
                // The status travels as an enum name and is decoded with valueOf, which throws on
                // an unknown name; only ERROR_EXPANDING has a visible effect, ending the refresh
                // progress.
                String statusText = intent.getStringExtra("net.mivorio.dev260045.app790948.PlaylistManager.extra.STATUS");
                if (statusText != null)
                {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusText);
                    switch (status)
                    {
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

    /**
     * Hands newPlaylist to the player while keeping the player's current track selected in it. If
     * the service holds a different playlist, the method returns without replacing it; if the
     * service holds no playlist, newPlaylist is installed as is.
     */
    private void syncServicePlaylist(Playlist newPlaylist)
    {
        if ((audioService != null) && (newPlaylist != null))
        {
            // See if we need to change the service to the activity one
            Playlist servicePlaylist = audioService.getPlaylist();
            // With no service playlist there is nothing to carry over, so the index and state
            // copying is skipped and newPlaylist is installed directly.
            if (servicePlaylist != null)
            {
                // Playlist.ensureInitialized is called before matches is used.
                Playlist.ensureInitialized();
                // This compares against the playlist field, not the argument; both callers pass
                // playlist after assigning it, so they are the same object there.
                if (!servicePlaylist.matches(playlist))
                {
                    // A service playlist that is a different playlist altogether is left in place,
                    // and the service is not given newPlaylist.
                    if (!servicePlaylist.isSamePlaylist(newPlaylist))
                    {
                        return;
                    }

                    // The service's own index is trusted only if the item at that index is the
                    // item it is actually playing; otherwise the current item is searched for in
                    // newPlaylist.
                    int index = servicePlaylist.getCurrentIndex();
                    if ((index == -1) || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem()))
                    {
                        AudioItem currentTrack = audioService.getCurrentItem();
                        if (currentTrack != null)
                        {
                            // The item is looked up first with indexOf and, if that fails, by uri;
                            // for example, a current item at index 4 of the old list that appears
                            // at index 2 of the new list makes index 2 current.
                            index = newPlaylist.indexOf(currentTrack);
                            if (index == -1)
                            {
                                index = newPlaylist.indexOfUri(currentTrack.uri);
                            }
                        }
                        else
                        {
                            // With no current item, index becomes -1, which isValidIndex rejects,
                            // so newPlaylist keeps its own current index.
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index))
                    {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The player's state is copied in so the list can show the right play state on the
                // adopted rows.
                newPlaylist.playbackState = audioService.getState();
            }
            // Runs for every non-null pair except the early return above, and marks the service as
            // playing this activity's playlist with player type 3.
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Background pass that reconciles the cache service's per-item states with the files on disk
     * and with what the player is doing; it returns whether any row changed so onPostExecute can
     * redraw.
     */
    final class CacheSyncTask extends AsyncTask
    {
        /**
         * Must be set before execute, because doInBackground dereferences it without a check.
         */
        Radio231615 activity;

        @Override
        protected final Object doInBackground(Object[] args)
        {
            // Becomes true whenever any cache state is changed, and is returned as the task's
            // result.
            boolean needRefresh = false;

            // Both a playlist and a bound cache service are required; otherwise the task changes
            // nothing and returns false.
            if ((activity.playlist != null) && (activity.audioCacheService != null))
            {
                // wifiOk gates the on-disk file checks, and onlyWifiOk gates starting queued
                // downloads.
                final boolean wifiOk = NetworkUtils.isStorageAvailable();
                final boolean onlyWifiOk = NetworkUtils.isDownloadAllowed();

                // With a player available, the first loop also rewrites play states; without one,
                // the second loop only checks files.
                if (activity.audioService != null)
                {
                    // currentTrack is the player's item only when the player is on this playlist;
                    // otherwise it is AudioItem.empty(), so no row is treated as the current
                    // track.
                    boolean currentPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    AudioItem currentTrack = currentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    // The loop also checks isCancelled on each step, so onStop's cancel ends the
                    // pass early.
                    for (int i = 0; i < count && !isCancelled(); i++)
                    {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null)
                        {
                            String uri = item.uri;

                            // Determine whether this item is currently being played
                            boolean sameTrack = item.isSameAs(currentTrack);

                            CacheItem.CacheState newState;

                            // Items unknown to the cache service skip the file checks but can
                            // still get a play state below if they are the current track.
                            if (activity.audioCacheService.hasItem(uri))
                            {
                                // If item is cached, get its current state and see
                                // if it needs to be updated.
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                // A saved item is kept only while storage is available, it has a
                                // non-empty file name and that file exists; otherwise its saved
                                // flag is cleared.
                                if (cacheItem.saved)
                                {
                                    // Item is saved, so the state is either exists
                                    // or doesn't.
                                    boolean playable = true;
                                    if (!wifiOk || activity.audioCacheService == null || cacheItem.fileName == null || cacheItem.fileName.length() == 0)
                                    {
                                        playable = false;
                                    }
                                    else
                                    {
                                        File file = new File(activity.audioCacheService.getFilePath(uri));
                                        playable = file.exists();
                                    }
                                    // Only a failed check changes anything here; a saved item
                                    // whose file is still present needs no redraw.
                                    if (!playable)
                                    {
                                        activity.audioCacheService.setItemSaved(uri, false);
                                        needRefresh = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    // Item is currently downloaded, so state is
                                    // either downloaded or none.
                                    boolean playable = true;
                                    // The same file checks as for saved items, but the outcome
                                    // decides between promoting the item to saved and resetting it
                                    // to NONE.
                                    if (!wifiOk || activity.audioCacheService == null || cacheItem.fileName == null || cacheItem.fileName.length() == 0)
                                    {
                                        playable = false;
                                    }
                                    else
                                    {
                                        File file = new File(activity.audioCacheService.getFilePath(uri));
                                        playable = file.exists();
                                    }
                                    if (playable)
                                    {
                                        // The file is there, so save it as well as downloaded.
                                        activity.audioCacheService.setItemSaved(uri, true);
                                    }
                                    else
                                    {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    // A downloaded item is always rewritten, one way or the other,
                                    // so a redraw is always requested.
                                    needRefresh = true;
                                }
                                // newState starts from the state of the cacheItem read before the
                                // updates above.
                                newState = cacheItem.state;
                                // Queued items start downloading only when downloads are allowed,
                                // and never for live streams or items that are not downloadable.
                                if (onlyWifiOk && (newState == CacheItem.CacheState.QUEUED))
                                {
                                    if (item.isDownloadable() && !item.type.isLiveStream())
                                    {
                                        activity.audioCacheService.download(item.uri);
                                    }
                                }
                                else if ((newState == CacheItem.CacheState.PLAYING) || (newState == CacheItem.CacheState.STREAMING))
                                {
                                    // If we are in either playing state and the
                                    // audio service is not playing this uri,
                                    // switch to STOPPED.
                                    boolean stopped = false;
                                    // A row still marked as playing or streaming is set to STOPPED
                                    // unless it is the player's current track on this playlist.
                                    if (!currentPlaylist || !sameTrack)
                                    {
                                        stopped = true;
                                    }
                                    if (stopped)
                                    {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                        needRefresh = true;
                                    }
                                }
                            }
                            // For the player's current track, the cache state is forced to match
                            // the player: STREAMING or PLAYING while playing, PAUSED while paused.
                            if (currentPlaylist && sameTrack)
                            {
                                // Audio service is playing/paused this uri.
                                if (activity.audioService.isPlaying())
                                {
                                    if (activity.audioService.isStreaming())
                                        newState = CacheItem.CacheState.STREAMING;
                                    else
                                        newState = CacheItem.CacheState.PLAYING;
                                }
                                else if (activity.audioService.isPaused())
                                {
                                    newState = CacheItem.CacheState.PAUSED;
                                }
                                else
                                {
                                    // If the player is neither playing nor paused, the row's cache
                                    // state is left as it is and the loop moves to the next item.
                                    continue;
                                }
                                // newState is always assigned on this path, because every branch
                                // above either sets it or continues.
                                activity.audioCacheService.setItemStatus(uri, newState);
                                needRefresh = true;
                            }
                        }
                    }
                }
                else
                {
                    // Without a player, only the saved and downloaded file checks run; play states
                    // are not touched.
                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++)
                    {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null)
                        {
                            String uri = item.uri;
                            // Items the cache service does not know are skipped entirely in this
                            // branch.
                            if (activity.audioCacheService.hasItem(uri))
                            {
                                // If item is cached, get its current state and see
                                // if it needs to be updated.
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                if (cacheItem.saved)
                                {
                                    // Item is saved, so the state is either exists
                                    // or doesn't.
                                    boolean playable = true;
                                    if (!wifiOk || activity.audioCacheService == null || cacheItem.fileName == null || cacheItem.fileName.length() == 0)
                                    {
                                        playable = false;
                                    }
                                    else
                                    {
                                        File file = new File(activity.audioCacheService.getFilePath(uri));
                                        playable = file.exists();
                                    }
                                    if (!playable)
                                    {
                                        activity.audioCacheService.setItemSaved(uri, false);
                                        needRefresh = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    // Item is currently downloaded, so state is
                                    // either downloaded or none.
                                    boolean playable = true;
                                    if (!wifiOk || activity.audioCacheService == null || cacheItem.fileName == null || cacheItem.fileName.length() == 0)
                                    {
                                        playable = false;
                                    }
                                    else
                                    {
                                        File file = new File(activity.audioCacheService.getFilePath(uri));
                                        playable = file.exists();
                                    }
                                    if (playable)
                                    {
                                        // The file is there, so save it as well as downloaded.
                                        activity.audioCacheService.setItemSaved(uri, true);
                                    }
                                    else
                                    {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    needRefresh = true;
                                }
                            }
                        }
                    }
                }
            }
            else if (activity.playlist != null)
            {
                AudioCacheService service = activity.audioCacheService;
            }
            // The flag is boxed because the task is declared without type parameters and
            // doInBackground returns Object.
            return new Boolean(needRefresh);
        }

        @Override
        protected final void onPostExecute(Object result)
        {
            // Redraws only when the pass was not cancelled, changed something, and the list still
            // exists.
            if ((!isCancelled()) && ((Boolean)result) && (activity.recyclerView != null))
            {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final void onCancelled()
        {
        }
    }

    /**
     * Content of the track-info dialog, filled by showTrackInfo and saved and restored with
     * instance state so a recreated activity can show the same dialog again.
     */
    int trackInfoScrollY;
    /**
     * trackInfoScrollY stores the dialog's vertical scroll, captured in onSaveInstanceState and
     * applied when the description is shown.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoDescription;
    String trackInfoShoutcast;

    /**
     * Updates the seek bar and elapsed time from the player every 1000 ms while it plays; it stops
     * rescheduling itself as soon as isPlaying is false, so a pause or stop ends the loop without
     * an explicit cancel.
     */
    private Runnable progressUpdater = new Runnable()
    {
        public final void run()
        {
            // Does nothing without a service reference, which also ends the loop.
            if (audioService != null)
            {
                if (seekBar != null)
                {
                    final int position = audioService.getPosition();
                    // A position of -1 shows "0:00" instead of a formatted time.
                    if (position != -1)
                    {
                        seekBar.setProgress(position);
                        setTimeText(TimeFormatter.format(position));
                    }
                    else
                    {
                        seekBar.setProgress(position);
                        setTimeText("0:00");
                    }

                    // It reschedules itself on the seek bar's queue while the seek bar exists, and
                    // on timeCurrentView otherwise.
                    if (audioService.isPlaying())
                    {
                        seekBar.postDelayed(this, 1000);
                    }
                }
                else
                {
                    final int position = audioService.getPosition();
                    if (position != -1)
                    {
                        setTimeText(TimeFormatter.format(position));
                    }
                    else
                    {
                        setTimeText("0:00");
                    }

                    // timeCurrentView is not null-checked on this path, so the loop relies on the
                    // time view existing whenever the seek bar does not.
                    if (audioService.isPlaying())
                    {
                        timeCurrentView.postDelayed(this, 1000);
                    }
                }
            }
        }
    };

    /**
     * After the base class's delayed ad load, the content ad is loaded into contentAdLayout.
     */
    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        AdHelper.loadContentAd(Radio231615.this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    @Override
    protected void setContentView()
    {
        // Uses the shared audio_main layout; the radio controls are added in onCreate by inflating
        // a ViewStub.
        setContentView(R.layout.audio_main);
    }

    /**
     * True while the track-info dialog (id 2) is meant to be showing; it is saved in instance
     * state and cleared by the dialog's OK and cancel handlers.
     */
    boolean showingTrackInfo;

    /**
     * Sets up views and listeners, restores saved dialog and refresh state, then either starts a
     * playlist load through the manager, builds the playlist inline, or waits for a load already
     * in progress.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Every receiver in this activity is registered with this local manager, so only
        // broadcasts sent inside the app through it are delivered.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        final int toolbarTitle = R.string.Radio231615_activity_title;
        setToolbarTitle(toolbarTitle);

        // The music_controls stub is filled with radio_controls; if inflation returns null, the
        // stub is hidden instead.
        ViewStub viewStub = (ViewStub)findViewById(R.id.music_controls);
        if (viewStub != null)
        {
            viewStub.setLayoutResource(R.layout.radio_controls);
            // -1 equals View.NO_ID, so the stub does not impose an id on the inflated root, and
            // the layout's own id is kept.
            viewStub.setInflatedId(-1);
            View v = viewStub.inflate();
            if (v == null)
            {
                viewStub.setVisibility(View.GONE);
            }
        }

        // Each button is wired to onClick here, and each is also looked up again later wherever it
        // may still be null.
        if (playButton == null)
        {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null)
        {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null)
        {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            pauseButton.setOnClickListener(this);
        }

        if (stopButton == null)
        {
            stopButton = (ImageButton)findViewById(R.id.stop);
        }
        if (stopButton != null)
        {
            stopButton.setOnClickListener(this);
        }

        // Fixed size and a vertical LinearLayoutManager are set before any adapter is attached;
        // updateList attaches the adapter later.
        recyclerView = (RecyclerView)this.findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Only filled on first use; -1 marks it as not yet set.
        if (accentColor == -1)
        {
            accentColor = AppInfo.getAppNameResId(this);
        }

        // True when the activity is coming back with the track-info dialog shown or a track-info
        // fetch pending; it shortens the playlist load age below.
        boolean gettingTrackInfo;
        if (savedInstanceState != null)
        {
            gettingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = gettingTrackInfo;

            // The saved key is spelled "LastBad7Html", and onSaveInstanceState writes the same
            // spelling, so the two must change together.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            // A saved pending item means a track-info fetch was running; it is kept so the
            // progress dialog can start a new fetch for it when shown again.
            pendingTrackItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackItem != null)
            {
                gettingTrackInfo = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // Restores the title text directly, before any service connection exists.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null)
            {
                setTrackTitle(statusText);
            }
            // These restored flags let onCreateOptionsMenu show the refresh item and its progress
            // again after recreation.
            refreshInProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        else
        {
            gettingTrackInfo = false;
        }

        // The auto-play track is read from the intent only on a fresh launch, so rotating the
        // screen does not start the track again.
        Intent intent = getIntent();
        if (intent != null && savedInstanceState == null)
        {
            // -1 means no request; any index of 0 or more is played once the service and the list
            // are both ready.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);

            intent.getBooleanExtra("fromNotification", false);
        }

        // Cleared here, so only the explicit AutoPlayTrack extra can start a track on this launch.
        autoPlayPending = false;

        // If the playlist manager service is running, don't do anything.  The client will be notified when the save or load is finished.
        if (!Radio231615_PlaylistManager.isLoading(this))
        {
            // The playlist is expandable when the type and file arrays call for it; such playlists
            // are loaded from the manager's saved copy rather than built here.
            playlistExpandable = Playlist.isExpandable(this,
                R.array.Radio231615_track_types,
                R.array.Radio231615_track_files);

            // The refresh action is offered only for expandable playlists.
            if (playlistExpandable)
            {
                needRefreshAction = true;
                // The maximum age is 24 × 60 × 60 × 1000 = 86,400,000 ms, one day, normally, and 0
                // when the track-info dialog is showing or being fetched; the manager answers with
                // PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
                long maxAgeMillis = (!showingTrackInfo && !gettingTrackInfo)? 24 * 60 * 60 * 1000L : 0L;
                loadPlaylist(maxAgeMillis);
            }
            else
            {
                // A non-expandable playlist is built synchronously from the four resource arrays
                // and shown at once, without a manager round trip.
                final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Radio231615/radio_playlist_790948_260045_231615";
                final Playlist.PlaylistExpander tracks = expander.addTracks(this,
                    R.array.Radio231615_track_files,
                    R.array.Radio231615_track_titles,
                    R.array.Radio231615_track_descriptions,
                    R.array.Radio231615_track_types);
                // The repeat mode starts OFF and the shuffle mode comes from getPlaylistMode; with
                // no playlist yet, that is the service's mode or SEQUENTIAL.
                tracks.source = Playlist.PlaylistSource.AUTOMATIC;
                tracks.shuffleMode = getPlaylistMode();
                tracks.repeatMode = Playlist.RepeatMode.OFF;
                // The id is the activity's class name, the same id expandPlaylist gives the
                // manager's playlist.
                tracks.id = getClass().getName();
                playlist = tracks.build();

                updateList();
            }
        }
        else
        {
            // We are still loading the playlist, so don't try to do anything with it now.
            // When PlaylistManagerReceiver gets notified of a loaded playlist or an expanded playlist,
            // then the list view will be populated.
            if (savedInstanceState == null)
            {
                // On a fresh start during a load, the expandable and refresh flags are worked out
                // now; after recreation the restored values are kept.
                playlistExpandable = Playlist.isExpandable(this,
                    R.array.Radio231615_track_types,
                    R.array.Radio231615_track_files);
                needRefreshAction = playlistExpandable;
            }
            // If the load is an expand, the progress is shown; before the menu exists this only
            // sets refreshInProgress.
            if (Radio231615_PlaylistManager.isExpanding(this))
                showRefreshProgress();
        }

        // Volume keys on this screen adjust the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdHelper.loadContentAd(this, adLayout);

        // Stores the current display rotation.
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
        {
            rotation = display.getRotation();
        }

        // -1 tells applyToolbarColor to take the colour from the toolbar theme.
        int color = -1;
        applyToolbarColor(color);
    }

    /**
     * isNewTrackHtml compares a stream's uri with this value; a live stream whose uri matches
     * skips the metadata fetch and gets empty info. It is volatile and is saved and restored with
     * instance state.
     */
    volatile String lastBadHtml;

    /**
     * Builds the two managed dialogs: id 2 is the track-info alert and id 3 is the progress dialog
     * shown while track info is fetched.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        // onCreateDialog only builds each dialog; per-show content is filled in onPrepareDialog.
        switch (id)
        {
            case 2:
                // The inflated view is kept in trackInfoView so onPrepareDialog can fill its
                // fields each time the dialog is shown.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                            {
                                @Override
                                public final void onClick(DialogInterface dialog, int which)
                                {
                                    showingTrackInfo = false;
                                }
                            })
                        .setOnCancelListener(new DialogInterface.OnCancelListener()
                            {
                                @Override
                                public final void onCancel(DialogInterface dialog)
                                {
                                    showingTrackInfo = false;
                                }
                            })
                        .create();

            // Indeterminate progress for id 3; the fetch itself starts in onPrepareDialog.
            case 3:
                ProgressDialog pd = new ProgressDialog(this);
                pd.setMessage(getString(R.string.getting_track_info));
                pd.setIndeterminate(true);
                // Cancelling aborts the running task and clears the pending item, so a later
                // result cannot open the info dialog.
                pd.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                     @Override
                     public final void onCancel(DialogInterface dialog)
                     {
                         if (pendingTask != null)
                         {
                             pendingTask.cancel(true);
                             pendingTask = null;
                             pendingTrackItem = null;

                             // removeDialog discards the managed dialog, so the next showDialog(3)
                             // builds a fresh one through onCreateDialog.
                             removeDialog(3);
                         }
                     }
                });
                return pd;
        }

        return super.onCreateDialog(id);
    }

    private View trackInfoView;

    /**
     * showDialog runs this before every show, so opening dialog 3 starts a new fetch each time and
     * opening dialog 2 refreshes its fields each time.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);
        switch (id)
        {
            // Chooses how to fetch info for the pending item: stream metadata for live streams,
            // asset file info for assets, and stream info for other uris.
            case 3:
                // With no pending item there is nothing to fetch, and the progress dialog is
                // removed again (the else branch below).
                AudioItem item = pendingTrackItem;
                if (item != null)
                {
                    final AudioItem itemF = item;
                    // For live streams, a uri equal to lastBadHtml skips the network fetch and
                    // shows empty info at once.
                    if (item.type.isLiveStream())
                    {
                        if (isNewTrackHtml(item.uri))
                        {
                            pendingTrackItem = item;
                            // The task's result goes to Radio231615MetadataListener, built with
                            // this activity and the item.
                            MetadataFetchTask task = new MetadataFetchTask(new Radio231615MetadataListener(this, item));
                            pendingTask = task;
                            task.execute(new String[]{item.uri});
                        }
                        else
                        {
                            // TrackInfo2.empty() is the value showTrackInfo tests for to fall back
                            // to the item's own title.
                            TrackInfo2 info = TrackInfo2.empty();
                            showTrackInfo(item, info);
                        }
                    }
                    else
                    {
                        // Non-stream results are delivered through a TrackInfoCallback created for
                        // this item.
                        pendingTrackItem = item;
                        TrackInfoCallback fileListener = new Radio231615TrackInfoCallback(this, item);
                        // Assets are opened as file descriptors from the APK assets, relative to
                        // the playlist's folder.
                        if (item.isAsset())
                        {
                            final AssetInfoTask task = new AssetInfoTask(fileListener);
                            pendingTask = task;
                            try
                            {
                                String filePath = item.uri;
                                // For example, folder "tracks" and uri "a.mp3" open
                                // "tracks/a.mp3"; a null or empty folder opens the uri alone.
                                String assetFolder = playlist != null ? playlist.folder : null;
                                if ((assetFolder != null) && (!"".equals(assetFolder)))
                                {
                                    filePath = assetFolder + "/" + filePath;
                                }
                                // openFd throws IOException when the asset cannot be opened as a
                                // file descriptor, which leads to the catch below.
                                task.execute(new AssetFileDescriptor[]{getAssets().openFd(filePath)});
                            }
                            catch (IOException e)
                            {
                                // On failure the pending state is cleared and
                                // Radio231615TrackInfoRunnable is posted to the handler with the
                                // item.
                                e.printStackTrace();
                                pendingTask = null;
                                pendingTrackItem = null;
                                if (handler != null)
                                {
                                    handler.post(new Radio231615TrackInfoRunnable(this, itemF));
                                }
                            }
                        }
                        else
                        {
                            // Plain files and remote uris get their info from StreamInfoTask on
                            // the uri.
                            StreamInfoTask task = new StreamInfoTask(fileListener);
                            pendingTask = task;
                            task.execute(new String[]{item.uri});
                        }
                    }
                }
                else
                {
                    // Removing dialog 3 is posted to the handler, so it runs after this prepare
                    // call has returned.
                    if (handler != null)
                    {
                        handler.post(new java.lang.Runnable()
                        {
                            public final void run()
                            {
                                removeDialog(3);
                            }
                        });
                    }
                }
                return;

            // Fills the info dialog from the trackInfo fields; it does nothing unless
            // showingTrackInfo is set and the view was inflated.
            case 2:
                if ((showingTrackInfo) && (trackInfoView != null))
                {
                    TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
                    if (titleText != null)
                    {
                        String title = trackInfoTitle;
                        // A missing or empty title shows the track_has_no_title string.
                        if ((title == null) || (title.length() == 0))
                        {
                            title = getString(R.string.track_has_no_title);
                        }
                        titleText.setText(title);
                    }

                    // Artist, album, year, the trackInfoShoutcast text and the description each
                    // follow one pattern: heading, divider and text are shown when the value is
                    // non-empty and set to GONE otherwise, so empty sections take no space.
                    final View artistHead = trackInfoView.findViewById(R.id.artist_heading);
                    final View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
                    // The text view is filled only in the visible case; hidden sections keep any
                    // old text, but GONE keeps it off screen.
                    if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0))
                    {
                        if (artistHead != null)
                            artistHead.setVisibility(View.VISIBLE);
                        if (artistLine != null)
                            artistLine.setVisibility(View.VISIBLE);
                        if (artistText != null)
                        {
                            artistText.setText(trackInfoArtist);
                            artistText.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (artistHead != null)
                            artistHead.setVisibility(View.GONE);
                        if (artistLine != null)
                            artistLine.setVisibility(View.GONE);
                        if (artistText != null)
                            artistText.setVisibility(View.GONE);
                    }
                    final View albumHead = trackInfoView.findViewById(R.id.album_heading);
                    final View albumLine = trackInfoView.findViewById(R.id.album_line);
                    TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
                    if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0))
                    {
                        if (albumHead != null)
                            albumHead.setVisibility(View.VISIBLE);
                        if (albumLine != null)
                            albumLine.setVisibility(View.VISIBLE);
                        if (albumText != null)
                        {
                            albumText.setText(trackInfoAlbum);
                            albumText.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (albumHead != null)
                            albumHead.setVisibility(View.GONE);
                        if (albumLine != null)
                            albumLine.setVisibility(View.GONE);
                        if (albumText != null)
                            albumText.setVisibility(View.GONE);
                    }

                    final View yearHead = trackInfoView.findViewById(R.id.year_heading);
                    final View yearLine = trackInfoView.findViewById(R.id.year_line);
                    TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
                    if ((trackInfoYear != null) && (trackInfoYear.length() > 0))
                    {
                        if (yearHead != null)
                            yearHead.setVisibility(View.VISIBLE);
                        if (yearLine != null)
                            yearLine.setVisibility(View.VISIBLE);
                        if (yearText != null)
                        {
                            yearText.setText(trackInfoYear);
                            yearText.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (yearHead != null)
                            yearHead.setVisibility(View.GONE);
                        if (yearLine != null)
                            yearLine.setVisibility(View.GONE);
                        if (yearText != null)
                            yearText.setVisibility(View.GONE);
                    }

                    final View shoutcastHead = trackInfoView.findViewById(R.id.shoutcast_heading);
                    final View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                    if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0))
                    {
                        if (shoutcastHead != null)
                            shoutcastHead.setVisibility(View.VISIBLE);
                        if (shoutcastLine != null)
                            shoutcastLine.setVisibility(View.VISIBLE);
                        if (shoutcastText != null)
                        {
                            shoutcastText.setText(trackInfoShoutcast);
                            shoutcastText.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (shoutcastHead != null)
                            shoutcastHead.setVisibility(View.GONE);
                        if (shoutcastLine != null)
                            shoutcastLine.setVisibility(View.GONE);
                        if (shoutcastText != null)
                            shoutcastText.setVisibility(View.GONE);
                    }

                    final View descriptionHead = trackInfoView.findViewById(R.id.description_heading);
                    final View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
                    // The description is the only section that also restores the scroll position.
                    if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0))
                    {
                        if (descriptionHead != null)
                            descriptionHead.setVisibility(View.VISIBLE);
                        if (descriptionLine != null)
                            descriptionLine.setVisibility(View.VISIBLE);
                        if (descriptionText != null)
                        {
                            descriptionText.setText(trackInfoDescription);
                            descriptionText.setVisibility(View.VISIBLE);
                            // scrollTo is posted to the ScrollView so it runs after layout; at
                            // this point the new text has not been measured yet.
                            final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null)
                                scrollView.post(new java.lang.Runnable()
                                    {
                                        public final void run()
                                        {
                                            scrollView.scrollTo(0, trackInfoScrollY);
                                        }
                                    });
                        }
                    }
                    else
                    {
                        if (descriptionHead != null)
                            descriptionHead.setVisibility(View.GONE);
                        if (descriptionLine != null)
                            descriptionLine.setVisibility(View.GONE);
                        if (descriptionText != null)
                            descriptionText.setVisibility(View.GONE);
                    }
                }
                return;

            default:
                break;
        }
    }

    /**
     * The running track-info task, kept so the progress dialog's cancel handler and onDestroy can
     * cancel it.
     */
    TrackInfoTask pendingTask;
    /**
     * The item whose info is being fetched; showDialog(3) reads it in onPrepareDialog, and it is
     * saved in instance state.
     */
    AudioItem pendingTrackItem;

    /**
     * Called by the fetch callbacks with the fetched info, possibly from another thread, so the UI
     * work is posted to the handler.
     */
    void showTrackInfo(AudioItem item, final TrackInfo2 info)
    {
        // Pending state is cleared at once, so a cancel arriving after this point finds no task.
        pendingTask = null;
        pendingTrackItem = null;
        if (handler != null)
        {
            final AudioItem itemF = item;
            handler.post(new java.lang.Runnable()
                {
                    public final void run()
                    {
                        // The progress dialog is removed before the info dialog is shown.
                        removeDialog(3);

                        // Uses the platform line separator to split the title and the status
                        // lines.
                        final String lineSep = System.getProperty("line.separator");
                        // The empty sentinel is recognised by reference comparison with
                        // TrackInfo2.empty(); in that case only the item's title is shown and the
                        // status text is blank.
                        if ((info == null) || (info == TrackInfo2.empty()))
                        {
                            trackInfoTitle = itemF.title;

                            trackInfoShoutcast = "";
                        }
                        else
                        {
                            String infoTitle = info.getSongTitle();
                            if (info.getSongTitle().length() > 0)
                            {
                                // For example, item title "Radio One" and song title "Song A"
                                // produce "Radio One", two line breaks, then "Song A".
                                trackInfoTitle = itemF.title + lineSep + lineSep + infoTitle;
                            }
                            else
                            {
                                trackInfoTitle = itemF.title;
                            }

                            // Builds five lines: an online or offline line from info.status
                            // (non-zero means online), current and unique listeners, peak
                            // listeners, max listeners, and bitrate, each through a formatted
                            // string resource.
                            trackInfoShoutcast = ((info.status != 0)? (Radio231615.this.getString(R.string.metadata_status_online)) : (Radio231615.this.getString(R.string.metadata_status_offline))) + lineSep
                                + (Radio231615.this.getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners)) + lineSep
                                + (Radio231615.this.getString(R.string.metadata_peak_listeners, info.peakListeners)) + lineSep
                                + (Radio231615.this.getString(R.string.metadata_max_listeners, info.maxListeners)) + lineSep
                                + (Radio231615.this.getString(R.string.metadata_bitrate, info.bitrate));
                        }

                        // Artist, album and year are always blanked here, so their sections are
                        // hidden in dialog 2.
                        trackInfoArtist = "";

                        trackInfoAlbum = "";

                        trackInfoYear = "";

                        trackInfoDescription = itemF.description;

                        // A new info dialog always starts scrolled to the top.
                        trackInfoScrollY = 0;
                        showingTrackInfo = true;
                        // showingTrackInfo is set before showDialog(2), because onPrepareDialog
                        // fills the fields only when it is true.
                        showDialog(2);

                        isNewTrackHtml(itemF.uri);
                    }
                });
        }
    }

    /**
     * Returns true when the uri is non-null and differs from lastBadHtml; a null uri gives false.
     */
    private boolean isNewTrackHtml(String html)
    {
        boolean result = false;
        if (html != null)
        {
            result = !html.equals(lastBadHtml);
        }
        return result;
    }

    /**
     * Builds the menu from shareVisible and needRefreshAction, and applies any refresh progress
     * requested before the menu existed.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        // When shown, share is forced onto the toolbar with its icon; otherwise the item is
        // removed from the menu.
        if (shareVisible)
        {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null)
            {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null)
                {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }
        // Keeping a reference to the refresh item lets expand progress be shown later; without a
        // refresh action the reference is null and the item is removed.
        if (needRefreshAction)
        {
            refreshMenuItem = menu.findItem(R.id.refresh);
            // Applies a progress request recorded in refreshInProgress while the menu was missing.
            if (refreshInProgress)
                showRefreshProgress();
        }
        else
        {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        // Finishes through the base class's three-argument overload.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Request codes 1 to 3 double as the kind of sound being set, map to ringtone types 1, 2 and 4
     * in setRingtone, and are passed to requestPermissions.
     */
    private static final int REQUEST_RINGTONE_PERMISSION = 1;
    private static final int REQUEST_NOTIFICATION_PERMISSION = 2;
    private static final int REQUEST_ALARM_PERMISSION = 3;
    /**
     * Request code for the system write-settings screen, checked in onActivityResult.
     */
    private static final int REQUEST_WRITE_SETTINGS_PERMISSIONS = 50;

    /**
     * Completes the storage-permission step: on grant it sets the sound for the saved list
     * position, with type 1, 2 or 4 chosen by the request code.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        switch (requestCode)
        {
            case REQUEST_RINGTONE_PERMISSION:
            {
                // A denied or empty result does nothing except the reset below.
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                {
                    setRingtone(pendingPermissionKind, 1);
                }
                break;
            }

            case REQUEST_NOTIFICATION_PERMISSION:
            {
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                {
                    setRingtone(pendingPermissionKind, 2);
                }
                break;
            }

            case REQUEST_ALARM_PERMISSION:
            {
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                {
                    setRingtone(pendingPermissionKind, 4);
                }
                break;
            }

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // Both pending fields are reset for every request code, including those handed to the base
        // class.
        pendingPermissionItem = -1;
        pendingPermissionKind = -1;
    }

    /**
     * Continues the ringtone flow after the user returns from the write-settings screen.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if (requestCode == REQUEST_WRITE_SETTINGS_PERMISSIONS)
        {
            // The result code is not used; the permission is checked again directly, because the
            // settings screen does not report a grant through it.
            if (canWriteSettings())
            {
                // With the permission now granted, the flow moves on to the storage-permission
                // step using the saved request code and position.
                if ((pendingPermissionItem != -1) && (pendingPermissionKind != -1))
                {
                    setRingtoneWithPermission(pendingPermissionItem, pendingPermissionKind);
                }
            }
            else
            {
                // Without the permission the pending request is abandoned.
                pendingPermissionItem = -1;
                pendingPermissionKind = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    private int rotation = -1;
    /**
     * currentColor and currentTint are replaced by applyToolbarColor before any view uses them.
     */
    private int currentColor = -536870913;
    private int currentTint = -536870913;

    /**
     * Receives the colours picked for the toolbar; a toolbarColor of -1 leaves the controls'
     * background unchanged, while headingColor is always passed on.
     */
    @Override
    protected void onToolbarSwatchReady(int toolbarColor, int headingColor)
    {
        // The background is applied to the view with id R.id.music_controls.
        if (toolbarColor != -1)
        {
            this.toolbarColor = toolbarColor;
            LinearLayout playerView = (LinearLayout)findViewById(R.id.music_controls);
            if (playerView != null)
            {
                playerView.setBackgroundColor(this.toolbarColor);
            }
        }

        applyToolbarColor(headingColor);
    }

    /**
     * Handles toolbar actions; entries that leave handled false are passed on to the base class.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled = false;
        int itemId = item.getItemId();
        switch (itemId)
        {
            case R.id.refresh:
                // The scroll position and playback state are saved before the playlist is rebuilt
                // by the expand.
                savePlaybackState();

                expandPlaylist();

                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;

            // The shuffle entries update the mode but leave handled false, so the base class also
            // sees them.
            case R.id.shuffle_mode_on:
                {
                    String message = null;
                    Playlist.ShuffleMode shuffleMode;
                    shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                    setShuffleMode(shuffleMode, message);
                    handled = false;
                }
                break;

            case R.id.shuffle_mode_off:
                {
                    String message = null;
                    Playlist.ShuffleMode shuffleMode;
                    shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                    setShuffleMode(shuffleMode, message);
                    handled = false;
                }
                break;

            // Always reports that there is no current track; no scrolling is attempted.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            // Repeat entries only apply while a playlist exists; otherwise they fall through to
            // the base class.
            case R.id.repeat_mode_off:
                if (playlist != null)
                {
                    String message = null;
                    Playlist.RepeatMode repeatMode;
                    repeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatMode, message);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null)
                {
                    String message = null;
                    Playlist.RepeatMode repeatMode;
                    repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, message);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null)
                {
                    String message = null;
                    Playlist.RepeatMode repeatMode;
                    repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, message);
                    handled = true;
                }
                break;

            // Stops playback through a service intent rather than a direct call, using the
            // service's own stop action and class.
            case R.id.stop:
                if (audioService != null)
                {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;

            // The share text is built in order of preference: the player's now-playing text plus a
            // shareable uri, then the selected row of the playlist, then a generic message with
            // the app name.
            case R.id.share:
            {
                String shareMessage = "";
                // This branch uses the service's current track even when the service is playing
                // some other playlist.
                if ((audioService != null) && (audioService.hasCurrentTrack()))
                {
                    // The no_track placeholder is not shared as a title.
                    String statusText = audioService.getNowPlayingText();
                    if ((statusText != null) && (statusText.length() > 0) && (!statusText.equals(getString(R.string.no_track))))
                    {
                        shareMessage = getString(R.string.listening_to, statusText);
                    }

                    // A shareable uri is appended after a space, so the text becomes the formatted
                    // title followed by the link.
                    AudioItem item2 = audioService.getCurrentItem();
                    if ((item2 != null) && (item2.hasShareableUri()))
                    {
                        if (shareMessage.length() > 0)
                        {
                            shareMessage += " ";
                        }
                        shareMessage += item2.uri;
                    }
                }
                else if ((playlist != null) && (playlist.getCurrentIndex() != -1))
                {
                    // describeTrack always wraps its result in the listening_to string.
                    AudioItem selectedItem = playlist.getCurrentItem();
                    shareMessage = describeTrack(selectedItem);
                }

                // Only an empty result falls back to the app-name message.
                if (shareMessage.length() == 0)
                {
                    shareMessage = getString(R.string.listening_to, AppInfo.getAppName(this, accentColor));
                }

                // A plain-text SEND intent is started directly, without a chooser.
                Intent shareIntent = new Intent("android.intent.action.SEND");
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, shareMessage);
                startActivity(shareIntent);

                handled = true;
                break;
            }

            default:
                break;
        }
        // Anything this switch did not mark handled gets a chance in the base class.
        if (!handled)
        {
            if (super.onOptionsItemSelected(item))
            {
                handled = true;
            }
        }
        return handled;
    }

    /**
     * Picks the colour for the player controls and applies it to the play, pause and stop icons
     * and to the title and time texts.
     */
    private void applyToolbarColor(int defaultColor)
    {
        int logoColor = defaultColor;
        // -1 means take the text colour of the toolbar theme; if that theme attribute resolves to
        // 0, currentColor keeps its previous value.
        if (logoColor == -1)
        {
            int themeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (themeId != 0)
            {
                logoColor = ThemeUtils.getTextColor(ThemeUtils.obtainTheme(this, themeId));
                currentColor = logoColor;
            }
        }
        else
        {
            currentColor = logoColor;
        }
        // The tint starts equal to the colour and is recomputed from the toolbar theme when there
        // is one.
        currentTint = currentColor;

        int themeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (themeId != 0)
        {
            currentTint = ThemeUtils.getTintColor(ThemeUtils.obtainTheme(this, themeId), currentColor);
        }

        // The views are looked up fresh instead of through the cached button fields, so the
        // colours also reach views inflated after those fields were set.
        ImageView playButton = (ImageView)this.findViewById(R.id.play);
        if (playButton != null)
        {
            // SRC_IN keeps each icon's shape and replaces all of its colour with currentColor.
            playButton.setColorFilter(currentColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseButton = (ImageView)this.findViewById(R.id.pause);
        if (pauseButton != null)
        {
            pauseButton.setColorFilter(currentColor, PorterDuff.Mode.SRC_IN);
        }

        TextView trackTitle = (TextView)this.findViewById(R.id.track_title);
        if (trackTitle != null)
        {
            trackTitle.setTextColor(currentColor);
        }

        TextView timeCurrent = (TextView)this.findViewById(R.id.time_current);
        if (timeCurrent != null)
        {
            timeCurrent.setTextColor(currentColor);
        }

        ImageView stopButton = (ImageView)this.findViewById(R.id.stop);
        if (stopButton != null)
        {
            stopButton.setColorFilter(currentColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * The last text shown as the track title; it is saved in instance state and compared against
     * the no_track string to decide whether to blank it.
     */
    private String statusText;

    /**
     * Records the text even when the view cannot be found, so a later save or comparison still
     * sees it.
     */
    private void setTrackTitle(String text)
    {
        statusText = text;
        if (titleView == null)
        {
            titleView = (TextView)this.findViewById(R.id.track_title);
        }
        if (titleView != null)
            titleView.setText(text);
    }

    /**
     * Looks the time view up lazily and ignores the call if the layout has none.
     */
    private void setTimeText(String text)
    {
        if (timeCurrentView == null)
        {
            timeCurrentView = (TextView)this.findViewById(R.id.time_current);
        }
        if (timeCurrentView != null)
            timeCurrentView.setText(text);
    }

    /**
     * Makes the row at position current, hands the playlist to the player and starts it on that
     * index; nothing is sent when the adapter has no item at that position or the service is
     * missing.
     */
    private void playTrack(int position)
    {
        // The current index is updated even when the track cannot be started.
        if (playlist != null)
        {
            playlist.setCurrentIndex(position);
        }

        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        // The item comes from the adapter, so it reflects the list that is on screen; a null
        // adapter means nothing is played.
        AudioItem item = (adapter != null)? (AudioItem)adapter.getItem(position) : null;
        if (item != null)
        {
            if (audioService != null)
            {
                // The playlist is installed before the play intent is sent, so the TRACK_INDEX
                // refers to this list.
                audioService.setPlaylist(playlist);

                audioService.playerType = 3;
                audioService.setAutoPlay(false);

                // Play goes through startService with the service's own play action, so the
                // service is started as well as bound.
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("net.mivorio.dev260045.app790948.extra.TRACK_INDEX", position);
                startService(intent);

                // Clearing the cached title view makes updateNowPlayingUi set the title again on
                // its next pass.
                titleView = null;

                // If the service is not bound, the same play intent is used to bind, and
                // onServiceConnected refreshes the UI once the connection is made.
                if (!serviceBound)
                {
                    serviceBindRequested = true;
                    bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
                }
                else
                {
                    updateNowPlayingUi();
                }
            }
        }
    }

    /**
     * True only with a service, a playlist, and the service holding the same playlist according to
     * isSamePlaylist; most player broadcasts are ignored when this is false.
     */
    private boolean isPlayingThisPlaylist()
    {
        return ((audioService != null) && (playlist != null) && (playlist.isSamePlaylist(audioService.getPlaylist())));
    }

    /**
     * Saves the list scroll position, and the playlist's state and current index, into the
     * activity's private preferences; called from onPause and before a refresh.
     */
    private void savePlaybackState()
    {
        if (layoutManager != null)
        {
            // findFirstCompletelyVisibleItemPosition returns -1 when no row is fully visible,
            // which is saved as 0.
            int firstPos = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstPos == -1)
            {
                firstPos = 0;
            }
            // Uses getPreferences, which is private to this activity, so these keys do not clash
            // with getSettingsPrefs.
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null)
            {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null)
                {
                    editor.putInt(LIST_INDEX, firstPos);

                    if (playlist != null)
                    {
                        // playbackState is assumed non-null on any non-null playlist, since its
                        // name is written directly.
                        editor.putString(PLAYER_STATE, playlist.playbackState.name());
                        editor.putInt(CURRENT_TRACK, playlist.getCurrentIndex());
                    }
                    // commit writes synchronously, so the values are on disk before onPause
                    // returns.
                    editor.commit();
                }
            }
        }
    }

    /**
     * Shows the current playlist, restores the saved scroll position, and then carries out any
     * pending auto-play.
     */
    private void updateList()
    {
        if (recyclerView == null)
        {
            return;
        }

        // The adapter is created once, with this activity as its click and context-menu listener;
        // later calls only swap its playlist.
        if (recyclerView.getAdapter() == null)
        {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio231615));
        }
        else
        {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null)
            {
                adapter.setPlaylist(playlist);
            }
        }

        // Scrolls to the first row saved by savePlaybackState, or to row 0 when nothing was saved.
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null)
        {
            int listIndex = prefs.getInt(LIST_INDEX, 0);
            if (layoutManager != null)
            {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        // Auto-play waits until both the playlist and the service exist; otherwise the request
        // stays pending for onServiceConnected.
        if ((playlist != null) && (audioService != null))
        {
            if (autoPlayTrack >= 0)
            {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                // Same rule as onServiceConnected: only a stopped player, or one paused on a
                // different playlist, is taken over.
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist))
                {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            }
            else
            {
                // With neither kind of request there is nothing to do.
                if (!autoPlayPending)
                {
                    return;
                }
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist))
                {
                    playTrack(0);
                }
            }
            // A pending auto-play is cleared after the attempt, whether or not a track was
            // started.
            autoPlayPending = false;
        }
    }

    private static String getEventName()
    {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Builds the share text for one item: the title with any artist, album and year in
     * parentheses, then a shareable uri; with no title, only the uri.
     */
    private String describeTrack(AudioItem item)
    {
        String nowPlaying = "";
        if (item != null)
        {
            String title = item.title;
            String artist = item.artist;
            String album = item.album;
            String year = item.year;
            if ((title != null) && (title.length() > 0))
            {
                boolean haveArtist = (artist != null && artist.length() > 0);
                boolean haveAlbum = (album != null && album.length() > 0);
                boolean haveYear = (year != null && year.length() > 0);
                // For example, title "Song", empty artist, album "Live" and year "1999" give "Song
                // (Live, 1999)"; with none of the three the title stays bare.
                if (haveArtist || haveAlbum || haveYear)
                {
                    title += " (";
                    if (haveArtist)
                    {
                        title += artist;
                        if (haveAlbum)
                        {
                            title += ", " + album;
                        }
                        if (haveYear)
                        {
                            title += ", " + year;
                        }
                    }
                    else if (haveAlbum)
                    {
                        title += album;
                        if (haveYear)
                        {
                            title += ", " + year;
                        }
                    }
                    else if (haveYear)
                    {
                        title += year;
                    }
                    title += ")";
                }
                nowPlaying = title;
                // A shareable uri is added after a space.
                if (item.hasShareableUri())
                {
                    if (nowPlaying.length() > 0)
                    {
                        nowPlaying += " ";
                    }
                    nowPlaying += item.uri;
                }
            }
            else if ((item.uri != null) && (item.uri.length() > 0))
            {
                nowPlaying = item.uri;
            }
        }
        // The result is always wrapped in the listening_to string, even when nowPlaying is still
        // empty.
        nowPlaying = getString(R.string.listening_to, nowPlaying);
        return nowPlaying;
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Radio231615_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Radio";
    }

    /**
     * Adds per-row actions. Every item id is the row position, so onContextItemSelected reads the
     * position from getItemId and the action from the group id.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position)
    {
        if (playlist != null)
        {
            // Invalid positions get an empty menu, with no header.
            if (playlist.isValidIndex(position))
            {
                final AudioItem item = playlist.getItem(position);
                if (item != null)
                {
                    menu.setHeaderTitle(item.title);

                    // Track info is offered only when the row has an item; the other entries
                    // depend only on their flags.
                    menu.add(MENU_GROUP_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
                }
                else
                {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }

                // The ringtone entry additionally needs a phone-capable device.
                if (ringtoneEnabled && hasTelephony())
                {
                    menu.add(MENU_GROUP_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
                }

                if (notificationEnabled)
                {
                    menu.add(MENU_GROUP_NOTIFICATION, position, 0, R.string.audio_context_menu_notification_sound);
                }

                if (alarmEnabled)
                {
                    menu.add(MENU_GROUP_ALARM, position, 0, R.string.audio_context_menu_alarm_sound);
                }

                // Of the groups declared below, this method adds only 1, 2, 3, 4 and 6; the rest
                // are still handled in onContextItemSelected.
                if (shareEnabled)
                {
                    menu.add(MENU_GROUP_SHARE, position, 0, R.string.audio_context_menu_share);
                }
            }
        }
    }

    /**
     * Returns true when no TelephonyManager is available; false only when the phone type is
     * PHONE_TYPE_NONE.
     */
    private boolean hasTelephony()
    {
        boolean hasTel = true;
        TelephonyManager tel = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        if (tel != null)
        {
            hasTel = (tel.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
        }
        return hasTel;
    }

    /**
     * Menu group ids. onContextItemSelected switches on these, so each value must stay unique.
     */
    private static final int MENU_GROUP_RINGTONE = 1;
    private static final int MENU_GROUP_NOTIFICATION = 2;
    private static final int MENU_GROUP_ALARM = 3;
    private static final int MENU_GROUP_SHARE = 4;
    private static final int MENU_GROUP_CACHE_QUEUE = 11;
    private static final int MENU_GROUP_CACHE_RECORD = 12;
    private static final int MENU_GROUP_CACHE_REMOVE = 13;
    private static final int MENU_GROUP_PLAY_TRACK = 14;
    private static final int MENU_GROUP_PLAY_TRACK_WITH_CHOICE = 15;
    private static final int MENU_GROUP_CONVERT_PLAY = 16;
    private static final int MENU_GROUP_CONVERT_PLAY_PAUSE = 17;
    private static final int MENU_GROUP_CONVERT_QUEUE_DOWNLOAD = 18;
    private static final int MENU_GROUP_REMOVE_FROM_CACHE = 19;
    private static final int MENU_GROUP_TRACK_INFO = 6;

    /**
     * Dispatches a context action by group id, using the item id as the list position.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        // -1 is not a row position, so such items go to the base class.
        int listPosition = item.getItemId();
        if (listPosition == -1)
        {
            return super.onContextItemSelected(item);
        }

        Intent intent;
        switch (item.getGroupId())
        {
            // Each ringtone kind first needs permission to write system settings; once that is
            // granted the flow moves on to the storage permission, and otherwise the user is asked
            // to grant it on the settings screen.
            case MENU_GROUP_RINGTONE:
                if (ringtoneEnabled)
                {
                    if (canWriteSettings())
                    {
                        setRingtoneWithPermission(REQUEST_RINGTONE_PERMISSION, listPosition);
                    }
                    else
                    {
                        requestWriteSettingsPermission(REQUEST_RINGTONE_PERMISSION, listPosition);
                    }
                    return true;
                }
                break;

            case MENU_GROUP_NOTIFICATION:
                if (notificationEnabled)
                {
                    if (canWriteSettings())
                    {
                        setRingtoneWithPermission(REQUEST_NOTIFICATION_PERMISSION, listPosition);
                    }
                    else
                    {
                        requestWriteSettingsPermission(REQUEST_NOTIFICATION_PERMISSION, listPosition);
                    }
                    return true;
                }
                break;

            case MENU_GROUP_ALARM:
                if (alarmEnabled)
                {
                    if (canWriteSettings())
                    {
                        setRingtoneWithPermission(REQUEST_ALARM_PERMISSION, listPosition);
                    }
                    else
                    {
                        requestWriteSettingsPermission(REQUEST_ALARM_PERMISSION, listPosition);
                    }
                    return true;
                }
                break;

            // A share that cannot be built shows a toast and falls through to the final return
            // true.
            case MENU_GROUP_SHARE:
                if (shareEnabled)
                {
                    intent = null;
                    if (playlist != null)
                    {
                        AudioItem item2 = playlist.getItem(listPosition);
                        if (item2 != null)
                        {
                            // describeTrack never returns an empty string, so the text is always
                            // the formatted description.
                            String text = describeTrack(item2);
                            if (text.length() == 0)
                            {
                                text = getString(R.string.listening_to, AppInfo.getAppName(this, accentColor));
                            }

                            intent = new Intent("android.intent.action.SEND");
                            intent.setType("text/plain");
                            intent.putExtra(android.content.Intent.EXTRA_TEXT, text);
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (intent != null)
                    {
                        startActivity(intent);
                        return true;
                    }
                }
                break;

            // Info is fetched through dialog 3; its onPrepareDialog reads pendingTrackItem, so the
            // item must be set before showDialog.
            case MENU_GROUP_TRACK_INFO:
                if (playlist != null)
                {
                    final AudioItem item2 = playlist.getItem(listPosition);
                    if (item2 != null)
                    {
                        item2.type.isLiveStream();
                        pendingTrackItem = item2;
                        showDialog(3);
                    }
                }
                return true;

            // Queues a download with a play request attached. The play intent carries the track
            // index, player type, playlist id, manager action prefix, title, and a PendingIntent
            // that reloads this playlist.
            case MENU_GROUP_CACHE_QUEUE:
                if (playlist != null)
                {
                    AudioItem item2 = playlist.getItem(listPosition);
                    if (item2 != null && item2.isDownloadable() && !item2.type.isLiveStream())
                    {
                        // RequestCodes.next gives each PendingIntent its own request code;
                        // PendingIntents for equal intents with the same code would share one
                        // token.
                        int audioCacheRequestCode = RequestCodes.next();

                        Playlist playlist2 = playlist;
                        String itemTitle = item2.title;

                        // Play intent for the cache service to trigger once the download completes
                        intent = new Intent("net.mivorio.dev260045.app790948.audio.action.PLAY", null, this, AudioService.class);
                        intent.putExtra("net.mivorio.dev260045.app790948.extra.TRACK_INDEX", listPosition);
                        intent.putExtra("net.mivorio.dev260045.app790948.extra.PLAYER_TYPE", 3);
                        if (playlist2 != null)
                        {
                            intent.putExtra("net.mivorio.dev260045.app790948.extra.PLAYLIST_ID", playlist2.id);
                        }
                        // The manager's action prefix travels with the intent so the player can
                        // address the right manager.
                        intent.putExtra("net.mivorio.dev260045.app790948.extra.PLAYLIST_MANAGER_PREFIX", Radio231615_PlaylistManager.getActionPrefix());
                        if ((itemTitle != null) && !itemTitle.isEmpty())
                        {
                            intent.putExtra("net.mivorio.dev260045.app790948.extra.TITLE", itemTitle);
                        }

                        // Intent to reload the playlist
                        Intent loadIntent = Radio231615_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
                        // Wraps a LOAD intent for PLAYLIST_FILENAME, so the stored playlist can be
                        // reloaded later.
                        intent.putExtra(
                            "net.mivorio.dev260045.app790948.extra.PLAYLIST_LOAD_INTENT",
                            PendingIntent.getService(
                                this,
                                RequestCodes.next(),
                                loadIntent,
                                0));

                        // Then create a pending intent from this to pass to the cache service
                        PendingIntent playIntent = PendingIntent.getService(this, audioCacheRequestCode, intent, 0);
                        // With a bound cache service the download is queued directly; otherwise an
                        // explicit DOWNLOAD intent starts the cache service with auto-play turned
                        // on.
                        if (playIntent != null)
                        {
                            if (audioCacheService != null)
                            {
                                audioCacheService.queueDownload(item2.uri, false, true, playIntent);
                            }
                            else
                            {
                                intent = new Intent("net.mivorio.dev260045.app790948.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("net.mivorio.dev260045.app790948.extra.FROM_URI", item2.uri);
                                intent.putExtra("net.mivorio.dev260045.app790948.extra.AUTOPLAY", true);
                                intent.putExtra("net.mivorio.dev260045.app790948.extra.AUTOPLAY_INTENT", playIntent);
                                startService(intent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                return true;

            // Like queue, but downloads without attaching a play intent, and sends AUTOPLAY false
            // through the intent path.
            case MENU_GROUP_CACHE_RECORD:
                if (playlist != null)
                {
                    AudioItem item2 = playlist.getItem(listPosition);
                    if (item2 != null && item2.isDownloadable() && !item2.type.isLiveStream())
                    {
                        if (audioCacheService != null)
                        {
                            audioCacheService.download(item2.uri);
                        }
                        else
                        {
                            intent = new Intent("net.mivorio.dev260045.app790948.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("net.mivorio.dev260045.app790948.extra.FROM_URI", item2.uri);
                            intent.putExtra("net.mivorio.dev260045.app790948.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
                return true;

            // Cancelling needs a bound cache service; there is no intent fallback, so without one
            // this does nothing.
            case MENU_GROUP_CACHE_REMOVE:
                if (playlist != null && audioCacheService != null)
                {
                    AudioItem item2 = playlist.getItem(listPosition);
                    if (item2 != null)
                    {
                        audioCacheService.cancelDownload(item2.uri);
                    }
                }
                return true;

            // Both play groups start the row with playTrack, which also binds the service if
            // needed.
            case MENU_GROUP_PLAY_TRACK:
            case MENU_GROUP_PLAY_TRACK_WITH_CHOICE:
                playTrack(listPosition);
                getEventName();
                getActivityTitleForAnalytics();
                return true;

            // Sends the pause action, but only for the row that is current in the playlist the
            // player holds.
            case MENU_GROUP_CONVERT_PLAY:
                if ((audioService != null) && (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(listPosition))
                {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                return true;

            // Sends the stop action, under the same condition as above.
            case MENU_GROUP_CONVERT_PLAY_PAUSE:
                if ((audioService != null) && (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(listPosition))
                {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                return true;

            // Rewinds: for the player's current row the position is reset as well, and in both
            // cases the cache progress for the row's uri is set to 0 and the list redrawn.
            case MENU_GROUP_CONVERT_QUEUE_DOWNLOAD:
                if ((audioService != null) && (playlist != null))
                {
                    boolean changed = false;
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(listPosition))
                    {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        // resetPosition runs only for the current row of the player's playlist.
                        audioService.resetPosition();
                        if (audioCacheService != null)
                        {
                            audioCacheService.updateProgress(playlist.getUri(listPosition), 0);
                        }
                        changed = true;
                    }
                    else if (audioCacheService != null)
                    {
                        audioCacheService.updateProgress(playlist.getUri(listPosition), 0);
                        changed = true;
                    }
                    if (changed)
                    {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                return true;

            // Deletes the cached copy directly when bound; otherwise a DELETE intent starts the
            // cache service.
            case MENU_GROUP_REMOVE_FROM_CACHE:
                if (playlist != null)
                {
                    AudioItem item2 = playlist.getItem(listPosition);
                    if (item2 != null)
                    {
                        if (audioCacheService != null)
                        {
                            audioCacheService.deleteItem(item2.uri);
                        }
                        else
                        {
                            intent = new Intent("net.mivorio.dev260045.app790948.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("net.mivorio.dev260045.app790948.extra.FROM_URI", item2.uri);
                            startService(intent);
                        }
                    }
                }
                return true;

            default:
                return super.onContextItemSelected(item);
        }

        // Reached only by break, when a group's flag is off or a share could not be built.
        return true;
    }

    /**
     * Second step of the ringtone flow: once storage writing is permitted, it sets the sound;
     * otherwise it requests the permission and finishes in onRequestPermissionsResult.
     */
    private void setRingtoneWithPermission(int requestCode, int listPosition)
    {
        // pendingPermissionItem receives the request code and pendingPermissionKind the list
        // position, which is the order onRequestPermissionsResult and onActivityResult read them
        // in.
        pendingPermissionItem = requestCode;
        pendingPermissionKind = listPosition;
        // WRITE_EXTERNAL_STORAGE is needed because setRingtone only proceeds with external storage
        // mounted.
        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
        {
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                // A rationale dialog is shown first; OK requests the permission using the stored
                // request code, and every other outcome abandons the request.
                final DialogInterface.OnClickListener dialClick = new DialogInterface.OnClickListener()
                {
                    @Override
                    public final void onClick(DialogInterface dialog, int which)
                    {
                        switch (which)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                                // pendingPermissionItem holds the same request code that was
                                // passed in, so the result still maps to the right sound type.
                                ActivityCompat.requestPermissions(Radio231615.this,
                                    new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                    pendingPermissionItem);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingPermissionItem = -1;
                                pendingPermissionKind = -1;
                                break;

                            default:
                                pendingPermissionItem = -1;
                                pendingPermissionKind = -1;
                                break;
                        }
                    }
                };

                // Dismissing the dialog without a button also abandons the request.
                final DialogInterface.OnCancelListener dialCancelList = new DialogInterface.OnCancelListener()
                {
                    @Override
                    public final void onCancel(DialogInterface dialog)
                    {
                        pendingPermissionItem = -1;
                        pendingPermissionKind = -1;
                    }
                };

                String message = getString(R.string.file_save_permission_request);

                // The permission request itself only happens after the user presses OK.
                showPermissionDialog(message, dialClick, dialCancelList);
            }
            else
            {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
        }
        else
        {
            // With the permission already held, request codes 1, 2 and 3 map to ringtone types 1,
            // 2 and 4; the pending state is then cleared because nothing is waiting any more.
            switch (requestCode)
            {
                case REQUEST_RINGTONE_PERMISSION:
                {
                    setRingtone(listPosition, 1);
                    break;
                }

                case REQUEST_NOTIFICATION_PERMISSION:
                {
                    setRingtone(listPosition, 2);
                    break;
                }

                case REQUEST_ALARM_PERMISSION:
                {
                    setRingtone(listPosition, 4);
                    break;
                }

                default:
                    break;
            }
            pendingPermissionItem = -1;
            pendingPermissionKind = -1;
        }
    }

    /**
     * Shows a two-button explanation dialog; one click listener serves both buttons and tells them
     * apart by the which argument.
     */
    private void showPermissionDialog(String message,
                    final DialogInterface.OnClickListener dialClick,
                    final DialogInterface.OnCancelListener dialogCancelListener)
    {
        // Explain to the user why we need to write the permission.
        new AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, dialClick)
            .setNegativeButton(android.R.string.cancel, dialClick)
            .setOnCancelListener(dialogCancelListener)
            .create()
            .show();
    }

    /**
     * First step of the ringtone flow: records the request and explains why, then opens the system
     * write-settings screen for this package on OK.
     */
    private void requestWriteSettingsPermission(int requestCode, int listPosition)
    {
        // Stored with the same field roles as in setRingtoneWithPermission, so onActivityResult
        // can resume the flow.
        pendingPermissionItem = requestCode;
        pendingPermissionKind = listPosition;

        String message = getString(R.string.write_settings_permission_request);

        final DialogInterface.OnClickListener dialClick = new DialogInterface.OnClickListener()
        {
            @Override
            public final void onClick(DialogInterface dialog, int which)
            {
                switch (which)
                {
                    case DialogInterface.BUTTON_POSITIVE:
                        // ACTION_MANAGE_WRITE_SETTINGS with a package: uri opens the permission
                        // page for this app directly.
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:net.mivorio.dev260045.app790948"));
                        // The result comes back to onActivityResult under
                        // REQUEST_WRITE_SETTINGS_PERMISSIONS.
                        startActivityForResult(intent, REQUEST_WRITE_SETTINGS_PERMISSIONS);
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                        pendingPermissionItem = -1;
                        pendingPermissionKind = -1;
                        break;

                    default:
                        pendingPermissionItem = -1;
                        pendingPermissionKind = -1;
                        break;
                }
            }
        };

        // Cancelling the explanation abandons the request, like the negative button does.
        final DialogInterface.OnCancelListener dialCancelList = new DialogInterface.OnCancelListener()
        {
            @Override
            public final void onCancel(DialogInterface dialog)
            {
                pendingPermissionItem = -1;
                pendingPermissionKind = -1;
            }
        };

        showPermissionDialog(message, dialClick, dialCancelList);
    }

    /**
     * Validates the request and starts SetRingtoneService with the item, the playlist folder and
     * the ringtone type; every failure shows a toast instead.
     */
    private void setRingtone(int listPosition, int ringtoneType)
    {
        String externalState = Environment.getExternalStorageState();
        // External storage must be mounted; otherwise a toast names the sound type.
        if (Environment.MEDIA_MOUNTED.equals(externalState))
        {
            if (playlist != null)
            {
                AudioItem item = null;
                // An invalid position leaves item null, which produces the could-not-get-item
                // toast.
                if (playlist.isValidIndex(listPosition))
                {
                    item = playlist.getItem(listPosition);
                }
                if (item != null)
                {
                    // Live streams cannot be used as sounds; a ringtone (type 1) also needs
                    // telephony, while notification and alarm sounds do not.
                    if (item.type.isLiveStream())
                    {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    }
                    else if (!hasTelephony() && (ringtoneType == 1))
                    {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                    else
                    {
                        // The service reports back with RINGTONE_SET or ERROR broadcasts, which
                        // SetRingtoneReceiver listens for.
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("net.mivorio.dev260045.app790948.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("net.mivorio.dev260045.app790948.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("net.mivorio.dev260045.app790948.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(intent);
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else
        {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps ringtone types 1, 2 and 4 to display names; every caller in this class passes one of
     * those values.
     */
    private String getRingtoneTypeName(int ringtoneType)
    {
        int typeNameResId = 0;
        switch (ringtoneType)
        {
            case 1:
                typeNameResId = R.string.ringtone;
                break;

            case 2:
                typeNameResId = R.string.notification_sound;
                break;

            case 4:
                typeNameResId = R.string.alarm_sound;
                break;

            default:
                // Any other type throws, so a new type needs a case here before it is used.
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(typeNameResId);
    }

    /**
     * Binds the player and registers the local receivers each time the activity becomes visible;
     * onStop undoes both.
     */
    @Override
    protected void onStart()
    {
        super.onStart();

        // The player type preference is re-read on every start.
        playerType = PodcastPreferences.getPlayerType(this);

        // Binding happens at most once per start-stop cycle; the flags are cleared in onStop.
        if ((!serviceBound) && (!serviceBindRequested))
        {
            serviceBindRequested = true;

            // The bind uses the START action with PLAYER_TYPE 3; with BIND_AUTO_CREATE the service
            // is created if it is not already running.
            Intent intent = new Intent("net.mivorio.dev260045.app790948.audio.action.START", null, this, AudioService.class);
            intent.putExtra("net.mivorio.dev260045.app790948.extra.PLAYER_TYPE", 3);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is registered only while its field is null, so a second onStart without an
        // onStop does not register it twice.
        if (audioServiceReceiver == null)
        {
            IntentFilter filter = new IntentFilter("net.mivorio.dev260045.app790948.broadcast.STATE_CHANGED");
            filter.addAction("net.mivorio.dev260045.app790948.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("net.mivorio.dev260045.app790948.broadcast.POSITION_CHANGED");
            filter.addAction("net.mivorio.dev260045.app790948.broadcast.TRACK_CHANGED");
            filter.addAction("net.mivorio.dev260045.app790948.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
        }

        // Listens for the results of SetRingtoneService.
        if (setRingtoneReceiver == null)
        {
            IntentFilter filter = new IntentFilter("net.mivorio.dev260045.app790948.SetRingtoneService.RINGTONE_SET");
            filter.addAction("net.mivorio.dev260045.app790948.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null)
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
        }

        // Listens for all five manager results; a load or expand finishing while the activity is
        // stopped is not received.
        if (playlistManagerReceiver == null)
        {
            IntentFilter filter = new IntentFilter("net.mivorio.dev260045.app790948.Radio231615.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("net.mivorio.dev260045.app790948.Radio231615.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("net.mivorio.dev260045.app790948.Radio231615.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("net.mivorio.dev260045.app790948.Radio231615.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("net.mivorio.dev260045.app790948.Radio231615.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
        }

        // Uses whatever audioService reference is held now; onServiceConnected refreshes again
        // once the new binding arrives.
        updateNowPlayingUi();
    }

    /**
     * Saves an expandable playlist, cancels background work, unbinds, unregisters the receivers
     * and stops the timers, so nothing updates views while the activity is not visible.
     */
    @Override
    protected void onStop()
    {
        super.onStop();

        // Saving is skipped while the manager is already saving, so two saves to the same file do
        // not overlap.
        if (playlistExpandable && !Radio231615_PlaylistManager.isSaving(this))
        {
            savePlaylist();
        }

        // Cancelling also makes onPostExecute skip the redraw.
        if (cacheSyncTask != null)
        {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Both binding flags are cleared so onStart binds again; audioService itself is kept.
        if (serviceBound)
        {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }

        // Broadcasts sent while stopped are missed; onStart's updateNowPlayingUi and the next
        // connection bring the UI back up to date.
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

        // The service connection starts both again on the next start.
        if (timeCurrentView != null)
        {
            // Removes pending progress ticks posted on the time view.
            timeCurrentView.removeCallbacks(progressUpdater);
        }
        // The time view is left visible, because the last blink tick may have hidden it.
        if ((blinkTask != null) && (timeCurrentView != null))
        {
            blinkTask.stop();
            timeCurrentView.setVisibility(View.VISIBLE);
        }

        // Cached views are dropped here and looked up again the next time they are used.
        titleView = null;
        seekBar = null;
        // The refresh progress is hidden; a running expand does not show it again on return unless
        // onRestart or onCreate asks for it.
        hideRefreshProgress();
    }

    /**
     * Cancels any running track-info fetch so its callback cannot post dialogs after the activity
     * is gone.
     */
    @Override
    protected void onDestroy()
    {
        if (pendingTask != null)
        {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingTrackItem = null;
        // Drops the player reference, which onStop deliberately keeps.
        audioService = null;
        super.onDestroy();
    }

    /**
     * On return from the background, the playlist is refreshed for expandable playlists, depending
     * on the status the manager last recorded.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();
        if (playlistExpandable)
        {
            AdHelper.refresh();
            // EXPANDED leads to a new expand, SAVED to a load with a one-day maximum age
            // (86,400,000 ms); any other status does nothing.
            PlaylistStatus status = Radio231615_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED)
            {
                loadPlaylist(24 * 60 * 60 * 1000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * Saves the dialog, title and refresh state; the keys must match those read in onCreate.
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        // Only a non-null pending item is saved; onCreate treats its presence as a fetch in
        // progress.
        if (pendingTrackItem != null)
        {
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll position is read from the live dialog; when the dialog is not showing, no
        // scroll value is saved.
        if (showingTrackInfo && (trackInfoView != null))
        {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null)
            {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        // Null strings are saved as is and restored as null.
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        // refreshInProgress is saved under "StartProgressWhenActionReady", the key onCreate reads
        // it back from.
        outState.putBoolean("StartProgressWhenActionReady", refreshInProgress);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Asks the manager to load PLAYLIST_FILENAME; the outcome arrives as PLAYLIST_LOADED or
     * PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long maxAgeMillis)
    {
        Intent intent = new Intent("net.mivorio.dev260045.app790948.Radio231615.PlaylistManager.action.LOAD", null, this, Radio231615_PlaylistManager.class);
        intent.putExtra("net.mivorio.dev260045.app790948.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        // maxAgeMillis is passed through unchanged as the MAX_AGE_MILLISECS extra.
        intent.putExtra("net.mivorio.dev260045.app790948.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Asks the manager to save the current playlist under PLAYLIST_FILENAME; completion arrives as
     * PLAYLIST_SAVED or ERROR.
     */
    private void savePlaylist()
    {
        Intent intent = new Intent("net.mivorio.dev260045.app790948.Radio231615.PlaylistManager.action.SAVE", null, this, Radio231615_PlaylistManager.class);
        intent.putExtra("net.mivorio.dev260045.app790948.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        // The playlist is handed over through the manager's static slot before the service is
        // started, rather than inside the intent.
        Radio231615_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Brings the title, elapsed time, progress loop and buttons in line with the player; it does
     * nothing unless the player is on this playlist.
     */
    private void updateNowPlayingUi()
    {
        if ((audioService != null) && (isPlayingThisPlaylist()))
        {
            if (audioService.hasCurrentTrack())
            {
                // The title is only written when the cached view is null, meaning after playTrack
                // or onStop cleared it, or before the first lookup.
                if (titleView == null)
                {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                // -1 from getPosition means no position and shows "0:00".
                final int pos = audioService.getPosition();
                setTimeText((pos != -1)? TimeFormatter.format(pos) : "0:00");
                if (audioService.isPlaying())
                {
                    if (timeCurrentView != null)
                    {
                        // Existing callbacks are removed before posting, so at most one
                        // progressUpdater loop runs on this view.
                        timeCurrentView.removeCallbacks(progressUpdater);
                        timeCurrentView.postDelayed(progressUpdater, 1000);
                    }
                }
            }
            else
            {
                setTimeText("0:00");
            }
            // The buttons follow isPlaying even when there is no current track.
            updatePlayButtons(audioService.isPlaying());
        }
    }

    /**
     * Shows pause and hides play only while playing this playlist; in every other case play is
     * shown and pause is GONE.
     */
    private void updatePlayButtons(boolean playing)
    {
        // The playlist check means a player busy with another playlist still shows play here.
        boolean showPause = playing && isPlayingThisPlaylist();
        if (playButton == null)
        {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null)
        {
            if (showPause)
            {
                playButton.setVisibility(View.GONE);
            }
            else
            {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null)
        {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            if (showPause)
            {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else
            {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Starts a manager EXPAND that rebuilds the playlist from the four resource arrays and saves
     * it afterwards; the result arrives as PLAYLIST_EXPANDED.
     */
    private void expandPlaylist()
    {
        Intent intent = new Intent("net.mivorio.dev260045.app790948.Radio231615.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio231615_PlaylistManager.class);
        // The manager's current playlist is seeded with an empty playlist that has this activity's
        // path, modes and id, before the service is started.
        final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Radio231615/radio_playlist_790948_260045_231615";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getPlaylistMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.id = getClass().getName();
        Radio231615_PlaylistManager.setCurrentPlaylist(expander.build());

        // The arrays go as resource ids, so the manager reads them itself.
        intent.putExtra("net.mivorio.dev260045.app790948.PlaylistManager.extra.FILES_RES_ID", R.array.Radio231615_track_files);
        intent.putExtra("net.mivorio.dev260045.app790948.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio231615_track_titles);
        intent.putExtra("net.mivorio.dev260045.app790948.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio231615_track_descriptions);
        intent.putExtra("net.mivorio.dev260045.app790948.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio231615_track_types);
        intent.putExtra("net.mivorio.dev260045.app790948.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        // Because the manager saves after expanding, the EXPANDED handler does not save again.
        intent.putExtra("net.mivorio.dev260045.app790948.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        // Progress is shown right away; before the menu exists this only records the request.
        showRefreshProgress();
    }

    /**
     * Before Android M apps could write settings without asking, so this returns true there.
     */
    private boolean canWriteSettings()
    {
        boolean canWriteSettings = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            canWriteSettings = Settings.System.canWrite(this);
        }
        return canWriteSettings;
    }

    /**
     * -1 means no auto-play request; set from the launch intent and cleared after its first use.
     */
    private int autoPlayTrack = -1;

    /**
     * Expands the refresh item's action view if the menu exists; otherwise records the request in
     * refreshInProgress for onCreateOptionsMenu.
     */
    private void showRefreshProgress()
    {
        MenuItem progressItem = refreshMenuItem;
        if (progressItem != null)
        {
            MenuItemCompat.expandActionView(progressItem);
            refreshInProgress = false;
        }
        else
        {
            refreshInProgress = true;
        }
    }

    /**
     * Collapses the refresh action view if the item exists and always clears any deferred request.
     */
    private void hideRefreshProgress()
    {
        MenuItem progressItem = refreshMenuItem;
        if (progressItem != null)
        {
            MenuItemCompat.collapseActionView(progressItem);
        }

        refreshInProgress = false;
    }

    /**
     * Saves the scroll position and playback state every time the activity leaves the foreground.
     */
    @Override
    protected void onPause()
    {
        super.onPause();

        savePlaybackState();

        retainingInstance = false;
    }

    /**
     * Marks that a non-configuration instance is being retained; onPause sets the flag back to
     * false.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        retainingInstance = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Applies the shuffle mode to the activity's playlist and to the player's playlist (which may
     * be the same object), then saves it under PLAYLIST_MODE.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message)
    {
        if (playlist != null)
        {
            playlist.shuffleMode = shuffleMode;
        }

        // The player's playlist is changed directly, so shuffle takes effect even when the player
        // holds its own copy.
        Playlist audioPlaylist = (audioService != null)? audioService.getPlaylist() : null;
        if (audioPlaylist != null)
        {
            audioPlaylist.shuffleMode = shuffleMode;
        }

        SharedPreferences prefs = getSettingsPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                // The mode is stored by enum name, so renaming an enum constant changes the stored
                // value.
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        // Menu calls pass null and show no toast; the indicator button passes a message.
        if ((message != null) && (message.length() > 0))
        {
            showToast(message);
        }
    }

    /**
     * Sets repeat on the service through setRepeatMode and on the activity's playlist directly,
     * then saves it under REPEAT_MODE.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message)
    {
        if (audioService != null)
        {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null)
        {
            playlist.repeatMode = repeatMode;
        }

        SharedPreferences prefs = getSettingsPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if ((message != null) && (message.length() > 0))
        {
            showToast(message);
        }
    }

    /**
     * Ignores null or empty messages, and reuses one Toast so a new message replaces the one on
     * screen.
     */
    private void showToast(String message)
    {
        if ((message != null) && (message.length() > 0))
        {
            if (toast == null)
            {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null)
            {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * The shuffle mode comes from the activity's playlist first, then from the player, and is
     * SEQUENTIAL when neither exists.
     */
    private Playlist.ShuffleMode getPlaylistMode()
    {
        Playlist.ShuffleMode result = null;
        if (result == null)
        {
            if (playlist != null)
            {
                result = playlist.shuffleMode;
            }
            else
            {
                if (audioService != null)
                {
                    result = audioService.getShuffleMode();
                }
                else
                {
                    result = Playlist.ShuffleMode.SEQUENTIAL;
                }
            }
        }
        return result;
    }

    /**
     * Named preferences shared by anything that opens this name, unlike getPreferences, which is
     * private to this activity.
     */
    private SharedPreferences getSettingsPrefs()
    {
        return getSharedPreferences("net.mivorio.dev260045.app790948.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Handles the control buttons and the shuffle and repeat indicators; prev and next drive the
     * player when it is on this playlist and otherwise only move the local selection.
     */
    @Override
    public void onClick(View view)
    {
        if (view != null)
        {
            int id = view.getId();
            // Play hands the playlist to the player and plays its current index, or index 0 when
            // there is no playlist.
            if (id == R.id.play)
            {
                if (audioService != null)
                {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("net.mivorio.dev260045.app790948.extra.TRACK_INDEX", (playlist != null)? playlist.getCurrentIndex() : 0);
                    intent.putExtra("net.mivorio.dev260045.app790948.extra.PLAYER_TYPE", 3);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            }
            else if (id == R.id.pause)
            {
                if (audioService != null)
                {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            }
            else if (id == R.id.stop)
            {
                if (audioService != null)
                {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            }
            else if (id == R.id.prev)
            {
                // When the player is on another playlist, prev only moves this playlist's current
                // index and redraws; nothing is played.
                if (isPlayingThisPlaylist())
                {
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                }
                else if (playlist != null)
                {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.next)
            {
                // Next, in the same case, advances the local selection with AdvanceMode.MANUAL.
                if (isPlayingThisPlaylist())
                {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                }
                else if (playlist != null)
                {
                    playlist.advance(Playlist.AdvanceMode.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.indicator_shuffle)
            {
                // The shuffle indicator toggles between SEQUENTIAL and SHUFFLE, and toasts the new
                // state.
                if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL)
                {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                }
                else
                {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (id == R.id.indicator_repeat)
            {
                // The repeat indicator cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF; with no
                // playlist it starts from OFF.
                Playlist.RepeatMode repeatMode = (playlist != null)? playlist.repeatMode : Playlist.RepeatMode.OFF;
                switch (repeatMode)
                {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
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
     * Row tap: plays the tapped row through playTrack.
     */
    @Override
    public final void onItemClick(int position)
    {
        // Negative positions such as RecyclerView.NO_POSITION (-1) are ignored.
        if (position >= 0)
            {
                // Get the selected track
                playTrack(position);

                getEventName();
                getActivityTitleForAnalytics();
            }
    }
}

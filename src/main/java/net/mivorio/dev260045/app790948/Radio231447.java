/*
 * Runs the radio screen, which lists stations built from resource arrays or from a saved playlist
 * file, binds to AudioService to play them, and mirrors playback in the play, pause and stop
 * buttons, the title text and the elapsed time. Radio231447_PlaylistManager loads, expands and
 * saves the playlist and reports back through local broadcasts that PlaylistManagerReceiver
 * handles. AudioServiceReceiver acts on playback broadcasts only while the service holds this
 * screen's playlist. The activity's playlist field and the service's playlist are brought into
 * step on bind, after each load or expand, in playTrack and on the play button, with playerType
 * set to RADIO_INDEX each time. Binding and receiver registration happen in onStart and are undone
 * in onStop; ringtone actions carry their request and row in pendingRequest and pendingItemIndex
 * across the settings screen and the permission prompt.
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
 * Serves as the click listener for the control buttons and as the row tap and row context menu
 * listener passed to PlaylistAdapter, so all three inputs land in this class.
 */
public class Radio231447 extends MivorioActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
    private static final boolean RADIO_DEFAULT_TO_SHUFFLE = true;
    /**
     * Static, so one instance is shared by every instance of this screen; only isParentReachable
     * asks it anything.
     */
    private static MivorioActivity.ThemeChecker activityHelper = new MivorioActivity.ThemeChecker();

    // Saved playlists are reused for up to 24 hours.
    private static final long MAX_PLAYLIST_AGE_MILLISECONDS = 1000 * 60 * 60 * 24;

    /**
     * These codes name the sound type being set; they are also used as the storage permission
     * request code, so onRequestPermissionsResult can tell which type was asked for.
     */
    private static final int REQUEST_RINGTONE = 1;
    private static final int REQUEST_NOTIFICATION_SOUND = 2;
    private static final int REQUEST_ALARM_SOUND = 3;
    /**
     * Request code for the system write-settings screen; onActivityResult matches it to resume a
     * pending ringtone request.
     */
    private static final int REQUEST_PERMISSIONS_SETTINGS = 50;

    /**
     * Ids for the managed dialogs built in onCreateDialog and filled in onPrepareDialog.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_PROGRESS = 3;

    /**
     * Context menu group ids; onContextItemSelected switches on the group and reads the row index
     * from the item id. onCreateItemContextMenu adds only the track info, ringtone, notification,
     * alarm and share groups; the others are handled whenever a menu item carrying that group
     * arrives.
     */
    private static final int RINGTONE_GROUP                   =   1;
    private static final int NOTIFICATION_SOUND_GROUP         =   2;
    private static final int ALARM_SOUND_GROUP                =   3;
    private static final int SHARE_GROUP                      =   4;
    private static final int TRACK_INFO_GROUP                 =   6;
    private static final int DOWNLOAD_AND_PLAY_GROUP          =  11;
    private static final int DOWNLOAD_TRACK_GROUP             =  12;
    private static final int CANCEL_DOWNLOAD_GROUP            =  13;
    private static final int PLAY_TRACK_GROUP                 =  14;
    private static final int RESUME_TRACK_GROUP               =  15;
    private static final int PAUSE_TRACK_GROUP                =  16;
    private static final int STOP_TRACK_GROUP                 =  17;
    private static final int RESET_TRACK_GROUP                =  18;
    private static final int DELETE_TRACK_GROUP               =  19;

    /**
     * Player type written into audioService.playerType and into PLAYER_TYPE extras of the start
     * and play intents this screen sends.
     */
    private static final int RADIO_INDEX = 3;

    private int toolbarColor;
    /**
     * Last text put in the title view, kept even when the view is missing; saved across recreation
     * and compared against the no_track string to decide whether a stopped player blanks the
     * title.
     */
    private String statusText;
    private AudioService audioService;
    /**
     * Receivers are created and registered in onStart and unregistered and nulled in onStop, so
     * null means not registered.
     */
    private AudioServiceReceiver audioReceiver;
    private boolean cacheBound;
    /**
     * Set only by cacheConnection; while it is null the download and delete actions fall back to
     * starting AudioCacheService with an intent.
     */
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * Cancelled and cleared in onStop.
     */
    private CacheSyncTask cacheTask;
    /**
     * Inflated when the track info dialog is created; onPrepareDialog fills it and
     * onSaveInstanceState reads its scroll offset.
     */
    private View trackInfoView;
    /**
     * Scroll offset of the track info dialog, restored after the dialog content is laid out and
     * reset to 0 when new info arrives.
     */
    int trackInfoScrollY;
    /**
     * The track info fields are filled by setTrackInfo, shown by onPrepareDialog and carried
     * through the saved instance state; an empty value hides that section of the dialog.
     */
    String trackTitle;
    String trackAlbum;
    String trackArtist;
    String trackYear;
    String trackShoutcast;
    String trackDescription;
    /**
     * Item whose info is being fetched; it is saved as GettingTrackInfo, and a restored non-null
     * value makes onCreate load the saved playlist whatever its age and makes the progress dialog
     * start the fetch again.
     */
    AudioItem pendingItem;
    /**
     * Background fetch for the progress dialog; cancelled when that dialog is cancelled or the
     * activity is destroyed, and cleared by loadTrackInfo.
     */
    TrackInfoTask runningTask;
    /**
     * Compared with a live stream's uri by isNewHtml; a different or null value makes the progress
     * dialog start a fresh metadata fetch.
     */
    volatile String lastHtml;
    /**
     * True when the resource arrays describe an expandable playlist; then the playlist comes from
     * the manager's file and onRestart and onStop load or save it, otherwise it is built straight
     * from resources.
     */
    private boolean playlistExpandable;
    /**
     * When set, the first track is played once both the service and the playlist are ready;
     * onServiceConnected and refreshAdapter each check it.
     */
    private boolean autoPlayPending;
    /**
     * Set when a configuration change retains state and cleared again in onPause.
     */
    private boolean configChanging;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The refresh action item, or null before the menu is created or when the menu drops it.
     */
    private MenuItem refreshMenuItem;
    /**
     * Remembers that refresh progress was requested before the menu existed, so
     * onCreateOptionsMenu can start it.
     */
    private boolean refreshProgressOn;
    /**
     * Keeps the refresh item in the options menu; set for expandable playlists and carried through
     * saved state.
     */
    private boolean needRefreshAction;
    boolean showingTrackInfo;
    /**
     * The screen's own playlist; it may be replaced by the service's instance when both describe
     * the same playlist, so changes to one are then seen through the other.
     */
    private Playlist playlist;
    private ServiceTask serviceTask;
    /**
     * Views below are looked up lazily; onStop clears seekBar and trackTitleView so the next use
     * finds them again.
     */
    private SeekBar seekBar;
    private TextView timeCurrentView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * -1 until onCreate fills it from AppInfo; the share fallback uses it to name the app.
     */
    int themeIndex = -1;
    /**
     * -1 means no ringtone request is waiting; both values are set together and cleared together.
     */
    private int pendingRequest = -1;
    private int pendingItemIndex = -1;
    private PlayerType streamType = PlayerType.STREAM;
    /**
     * One Toast is reused so a new message replaces the text of the one already shown instead of
     * queueing another.
     */
    private Toast toast = null;
    /**
     * Current control color and tint, replaced by applyToolbarColors.
     */
    private int lastColor = 0xDFFFFFFF;
    private int toolbarTint = 0xDFFFFFFF;
    /**
     * bindRequested stops a second bindService call between asking to bind and the connection
     * arriving; both flags are cleared in onStop after unbinding.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    /**
     * These flags gate the context menu entries and their handlers; with the values given here
     * only the share entry is offered.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    private boolean shareVisible = true;
    /**
     * State the blinker applies on its next tick.
     */
    private boolean blinkVisible = false;
    /**
     * Created with the activity, so runnables posted through it run on the activity's thread; used
     * to move track info results onto that thread.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation read in onCreate.
     */
    private int rotation = -1;
    /**
     * Row to play from the AutoPlayTrack extra on a fresh start, or -1; whichever of
     * onServiceConnected and refreshAdapter finds both the service and the playlist ready consumes
     * it.
     */
    private int autoPlayIndex = -1;

    /**
     * On connect, takes the service instance, refreshes the controls, and either gives the service
     * this screen's playlist or adopts the service's copy, then handles any pending auto play.
     */
    private ServiceConnection serviceConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(final ComponentName className, final IBinder binder)
        {
            // We've bound to the service, cast the IBinder and get the service instance
            final ServiceBinder serviceBinder = (ServiceBinder) binder;
            // The checks further down allow this to be null.
            audioService = (AudioService)serviceBinder.serviceRef.get();

            serviceBound = true;

            // Returns early unless the service already holds this screen's playlist.
            syncPlaybackUi();

            // A paused service playing this playlist makes the elapsed time blink, as a paused
            // broadcast would.
            if ((audioService != null) && isPlaylistPlaying() && (audioService.getState() == AudioService.PlaybackState.Paused))
                startBlinking();

            // Nothing below can run without both the service and a playlist; the auto play flags
            // then stay set for refreshAdapter.
            if ((playlist == null) || (audioService == null))
                return;

            Playlist currPlaylist = audioService.getPlaylist();

            // If service has no playlist or no track, restore from UI
            if ((currPlaylist == null) || (currPlaylist.size() == 0))
            {
                audioService.setPlaylist(playlist);
                audioService.playerType = RADIO_INDEX;
                audioService.setAutoPlay(false);
            }
            else
            {
                // When the service holds another playlist, it keeps it and the screen keeps its
                // own.
                if (playlist.isSamePlaylist(currPlaylist))
                {
                    // Adopting the service's instance lets the list show the service's current
                    // index and state.
                    playlist = currPlaylist;
                    audioService.playerType = RADIO_INDEX;
                    audioService.setAutoPlay(false);

                    final PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();

                    if (adapter != null)
                        adapter.setPlaylist(currPlaylist);
                }
            }
            
            // The requested row plays only when the service is stopped, or paused on a different
            // playlist; if it is playing anything the request is dropped, and either way the index
            // is cleared. Example: service paused on this same playlist with autoPlayIndex 2, so
            // nothing starts and the index becomes -1.
            if (autoPlayIndex >= 0)
            {
                if (audioService.isStopped() || (audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist())))
                {
                    playTrack(autoPlayIndex);
                }

                autoPlayIndex = -1;
                autoPlayPending = false;
            }
            else if (autoPlayPending)
            {
                playTrack(0);

                autoPlayPending = false;
            }
        }

        @Override
        public final void onServiceDisconnected(final ComponentName arg0)
        {
            // Only the flag changes; audioService keeps its last reference until onDestroy.
            serviceBound = false;
        }
    };

    /**
     * On connect, points the cache service at the shared cache file and asks it to merge this
     * screen's cache file.
     */
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(final ComponentName className, final IBinder binder)
        {
            // We've bound to the cache service, cast the IBinder and get the service instance
            final ServiceBinder serviceBinder = (ServiceBinder) binder;

            audioCacheService = (AudioCacheService)serviceBinder.serviceRef.get();
            cacheBound = true;

            audioCacheService.switchFile("audio_cache.dat");
            audioCacheService.requestMerge("Radio231447_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(final ComponentName arg0)
        {
            cacheBound = false;
            // serviceTask is cleared together with the cache binding.
            serviceTask = null;
        }
    };

    // Toggles the elapsed time text on each tick while blinking
    private Blinker blinker = new Blinker(new Runnable()
    {
        @Override
        public final void run()
        {
            if (timeCurrentView != null)
            {
                // blinkVisible describes the state to apply on this tick and is flipped after, so
                // consecutive ticks alternate between shown and hidden.
                if (blinkVisible)
                    timeCurrentView.setVisibility(View.VISIBLE);
                else
                    timeCurrentView.setVisibility(View.INVISIBLE);

                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Once started, updates the seek bar and elapsed time from the service and schedules itself
     * again one second later only while the service reports playing, so a pause or stop ends the
     * loop on the next tick.
     */
    private Runnable progressTicker = new Runnable()
    {
        @Override
        public final void run()
        {
            if (audioService != null)
            {
                if (seekBar != null)
                {
                    final int pos = audioService.getPosition();

                    // A position of -1 means the service has none; the bar still receives -1 and
                    // the text shows 0:00.
                    if (pos != -1)
                    {
                        seekBar.setProgress(pos);
                        setTimeText(TimeFormatter.format(pos));
                    }
                    else
                    {
                        seekBar.setProgress(pos);
                        setTimeText("0:00");
                    }

                    // Invoke this method again in one second to keep the time updated
                    if (audioService.isPlaying())
                        seekBar.postDelayed(this, 1000);
                }
                else
                {
                    // Without a seek bar the text alone is updated and the next tick is posted on
                    // the time view instead.
                    final int pos = audioService.getPosition();

                    if (pos != -1)
                        setTimeText(TimeFormatter.format(pos));
                    else
                        setTimeText("0:00");

                    // Invoke this method again in one second to keep the time updated
                    if (audioService.isPlaying())
                        timeCurrentView.postDelayed(this, 1000);
                }
            }
        }
    };

    /**
     * Builds share text as the title followed by album, artist and the year field in parentheses,
     * skipping empty ones, then a shareable uri, wrapped in the listening_to string. Example:
     * title Jazz, empty album, artist Ann, year 1999, no shareable uri gives Jazz (Ann, 1999).
     * With no title the uri is used as it is, and a null item gives the wrapped empty string.
     */
    private String describeItem(final AudioItem item)
    {
        String text = "";

        if (item != null)
        {
            if ((item.title != null) && (item.title.length() > 0))
            {
                String title = item.title;
                String album = item.album;
                String artist = item.artist;
                String genre = item.year;
                boolean hasAlbum = (album != null) && (album.length() > 0);
                boolean hasArtist = (artist != null) && (artist.length() > 0);
                boolean hasGenre = (genre != null) && (genre.length() > 0);

                if (hasAlbum || hasArtist || hasGenre)
                {
                    title += " (";

                    if (hasAlbum)
                    {
                        title += album;
                        // The comma separators are added only before parts that follow an earlier
                        // part, so no leading comma appears.
                        title += hasArtist ? ", " + artist : "";
                        title += hasGenre ? ", " + genre : "";
                    }
                    else if (hasArtist)
                    {
                        title += artist;
                        title += hasGenre ? ", " + genre : "";
                    }
                    else if (hasGenre)
                        title += genre;

                    title += ")";
                }

                // A shareable uri is appended after a space, as in the share option of the options
                // menu.
                if (item.hasShareableUri())
                {
                    if (title.length() > 0)
                        title += " ";

                    title += item.uri;
                }

                text = title;
            }
            else if ((item.uri != null) && (item.uri.length() > 0))
                text = item.uri;
        }

        return getString(R.string.listening_to, text);
    }

    /**
     * Records the request, then either acts at once when storage write permission is granted or
     * asks for it; the permission answer returns to onRequestPermissionsResult with the request
     * code equal to the sound type constant.
     */
    private void requestSetRingtone(final int request, final int index)
    {
        pendingRequest = request;
        pendingItemIndex = index;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED)
        {
            // Provide an additional rationale to the user if the permission was not granted
            // and the user would benefit from additional context for the use of the permission.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                showPermissionDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(final DialogInterface dialog, final int which)
                            {
                                switch (which)
                                {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(
                                                Radio231447.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequest);
                                        break;

                                    // Declining or cancelling clears the pending values so a later
                                    // settings or permission result has nothing to resume.
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingRequest = -1;
                                        pendingItemIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public final void onCancel(final DialogInterface dialog)
                            {
                                pendingRequest = -1;
                                pendingItemIndex = -1;
                            }
                        });
            }
            else
            {
                // Storage permission has not been granted yet. Request it directly.
                ActivityCompat.requestPermissions(
                        this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        request);
            }
        }
        else
        {
            // Permission already held, so the sound is set now and the pending values cleared
            // straight after.
            switch(request)
            {
                case REQUEST_RINGTONE:
                    setAsRingtone(index, RingtoneManager.TYPE_RINGTONE);
                    break;

                case REQUEST_NOTIFICATION_SOUND:
                    setAsRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case REQUEST_ALARM_SOUND:
                    setAsRingtone(index, RingtoneManager.TYPE_ALARM);
                    break;

                default:
                    break;
            }

            pendingRequest = -1;
            pendingItemIndex = -1;
        }
    }

    /**
     * Asks the playlist manager to load the saved playlist file if it is no older than the given
     * age; the answer comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast. onCreate
     * passes 0 when the file must be used whatever its age.
     */
    private void loadPlaylist(final long maxAgeMilliseconds)
    {
        final Intent service = new Intent(
                "net.mivorio.dev260045.app790948.Radio231447.PlaylistManager.action.LOAD",
                null,
                this,
                Radio231447_PlaylistManager.class);

        service.putExtra("net.mivorio.dev260045.app790948.PlaylistManager.extra.FILENAME", "Radio231447_playlist.json");
        service.putExtra("net.mivorio.dev260045.app790948.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);

        startService(service);
    }

    /**
     * Both buttons share one click listener, which tells them apart by the which argument;
     * dismissing the dialog any other way goes to the cancel listener.
     */
    private void showPermissionDialog(final String message,
                                      final DialogInterface.OnClickListener listener,
                                      final DialogInterface.OnCancelListener cancelListener)
    {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Clears the fetch state at once so a saved instance no longer asks for a refetch, then posts
     * the switch from the progress dialog to the filled track info dialog through handler, so it
     * runs on the activity's thread whatever thread calls this.
     */
    void loadTrackInfo(final AudioItem item, final TrackInfo2 info)
    {
        runningTask = null;
        pendingItem = null;

        if (handler != null)
        {
            handler.post(new Runnable()
            {
                @Override
                public final void run()
                {
                    removeDialog(DIALOG_PROGRESS);
                    setTrackInfo(item, info);
                    // New info starts the dialog scrolled to the top.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * Stores the mode on the screen's playlist and on the service's playlist, which may be the
     * same object, then saves it under PLAYLIST_MODE with a synchronous commit before any toast.
     */
    private void setShuffleMode(final Playlist.ShuffleMode mode, final String message)
    {
        if (playlist != null)
            playlist.shuffleMode = mode;

        final Playlist current = (audioService != null) ? audioService.getPlaylist() : null;

        if (current != null)
            current.shuffleMode = mode;

        final SharedPreferences prefs = getPrefs();

        if (prefs != null)
        {
            final SharedPreferences.Editor editor = prefs.edit();

            if (editor != null)
            {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if ((message != null) && (message.length() > 0))
            showToast(message);
    }

    /**
     * Stores the mode through the service setter and on the screen's playlist, then saves it under
     * REPEAT_MODE; menu callers pass a null message so no toast appears.
     */
    private void setRepeatMode(final Playlist.RepeatMode mode, final String message)
    {
        if (audioService != null)
            audioService.setRepeatMode(mode);

        if (playlist != null)
            playlist.repeatMode = mode;

        final SharedPreferences prefs = getPrefs();

        if (prefs != null)
        {
            final SharedPreferences.Editor editor = prefs.edit();

            if (editor != null)
            {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if ((message != null) && (message.length() > 0))
            showToast(message);
    }

    /**
     * Fills the track info fields from the item and optional stream metadata. An info that is null
     * or the same object that TrackInfo2.empty() returns leaves only the item's title and
     * description. Otherwise a non-empty song title is appended after a blank line, and the
     * shoutcast block gets five lines: online status, current and unique listeners, peak, maximum
     * and bitrate.
     */
    private void setTrackInfo(final AudioItem item, final TrackInfo2 info)
    {
        final String shoutcast;

        if ((info != null) && (info != TrackInfo2.empty()))
        {
            final String separator = System.getProperty("line.separator");

            trackTitle = (info.getSongTitle().length() > 0) ? item.title + separator + separator + info.getSongTitle() : item.title;
            shoutcast = getString((info.status != 0) ? R.string.metadata_status_online : R.string.metadata_status_offline)
                    + separator + getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners)
                    + separator + getString(R.string.metadata_peak_listeners, info.peakListeners)
                    + separator + getString(R.string.metadata_max_listeners, info.maxListeners)
                    + separator + getString(R.string.metadata_bitrate, info.bitrate);
        }
        else
        {
            trackTitle = item.title;
            shoutcast = "";
        }

        trackShoutcast = shoutcast;
        // Artist, album and year are cleared so onPrepareDialog hides those sections for radio
        // items.
        trackArtist = "";
        trackAlbum = "";
        trackYear = "";
        trackDescription = item.description;
    }

    /**
     * Shows pause instead of play only when the caller reports playing and the service holds this
     * screen's playlist. Example: the service playing another list gives showPause false, so the
     * play button stays visible.
     */
    private void updatePlayControls(final boolean isPlaying)
    {
        final boolean showPause = isPlaying && isPlaylistPlaying();

        if (playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);

        if (playButton != null)
            playButton.setVisibility(showPause ? View.GONE : View.VISIBLE);

        if (pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);

        if (pauseButton != null)
            pauseButton.setVisibility(showPause ? View.VISIBLE : View.GONE);
    }

    /**
     * True for any non-null value that differs from lastHtml, including every value while lastHtml
     * is null.
     */
    private boolean isNewHtml(String html)
    {
        return ((html != null) && !html.equals(lastHtml));
    }

    /**
     * False without a cache service or with an empty name; otherwise checks the path the cache
     * service builds for that name on storage.
     */
    private boolean cacheFileExists(final String fileName)
    {
        return (audioCacheService != null)
                && (fileName != null)
                && (fileName.length() > 0)
                && new File(audioCacheService.getFilePath(fileName)).exists();
    }

    /**
     * Records the request and explains why the system write-settings screen is needed; OK opens
     * that screen for this package, and onActivityResult resumes the request when the user
     * returns.
     */
    private void requestWriteSettings(final int request, final int index)
    {
        pendingRequest = request;
        pendingItemIndex = index;

        showPermissionDialog(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(final DialogInterface dialog, final int which)
                    {
                        switch (which)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                            {
                                final Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:net.mivorio.dev260045.app790948"));
                                startActivityForResult(intent, REQUEST_PERMISSIONS_SETTINGS);
                                // Returning here keeps the pending request and row for
                                // onActivityResult.
                                return;
                            }

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequest = -1;
                                pendingItemIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener()
                {
                    @Override
                    public final void onCancel(final DialogInterface dialog)
                    {
                        pendingRequest = -1;
                        pendingItemIndex = -1;
                    }
                });
    }

    /**
     * Ignores null and empty messages; the single toast is created on first use and then only has
     * its text replaced.
     */
    private void showToast(final String message)
    {
        if ((message != null) && (message.length() > 0))
        {
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);

            if (toast != null)
            {
                toast.setText(message);
                toast.show();
            }
        }
    }

    // Hands the new playlist to the service, keeping the service's current track where possible.
    private void syncServicePlaylist(final Playlist newPlaylist)
    {
        if ((audioService != null) && (newPlaylist != null))
        {
            final Playlist current = audioService.getPlaylist();

            if (current != null)
            {
                // Called before the playlist comparisons below.
                Playlist.ensureInitialized();

                // When the service's playlist still matches the screen's previous playlist, the
                // index search is skipped and only the state is copied.
                if (!current.matches(playlist))
                {
                    // A service playing some unrelated playlist is left alone and the new playlist
                    // is not handed over.
                    if (!current.isSamePlaylist(newPlaylist))
                        return;

                    // The service's index is kept unless it is missing or no longer points at the
                    // item the service is playing; then the item is looked up in the new list,
                    // first as an item and then by uri. Example: the service plays an item stored
                    // at row 4 of the old list that sits at row 2 of the new one, so row 2 becomes
                    // current.
                    int index = current.getCurrentIndex();

                    if ((index == -1) || !AudioItem.areSame(current.getItem(index), audioService.getCurrentItem()))
                    {
                        final AudioItem item = audioService.getCurrentItem();

                        if (item != null)
                        {
                            index = newPlaylist.indexOf(item);

                            if (index == -1)
                                index = newPlaylist.indexOfUri(item.uri);
                        }
                        else
                            index = -1;
                    }

                    // An index that is -1 or out of range leaves the new playlist's own current
                    // index.
                    if (newPlaylist.isValidIndex(index))
                        newPlaylist.setCurrentIndex(index);
                }

                // The new playlist takes the service's playback state before it is handed over.
                newPlaylist.playbackState = audioService.getState();
            }

            audioService.setPlaylist(newPlaylist);
            audioService.playerType = RADIO_INDEX;
        }
    }

    /**
     * A swatch color of -1 means no swatch, so the toolbar theme's text color is used when the
     * theme defines one, or the previous lastColor otherwise; any other value is used as given.
     * The chosen color tints play, pause and stop and colors the title and time text.
     */
    private void applyToolbarColors(int swatchColor)
    {
        if (swatchColor == -1)
        {
            final int attr = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);

            if (attr != 0)
            {
                swatchColor = ThemeUtils.getTextColor(ThemeUtils.obtainTheme(this, attr));
                lastColor = swatchColor;
            }
        }
        else
            lastColor = swatchColor;

        toolbarTint = lastColor;
        final int attr = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);

        // toolbarTint starts as the control color and is replaced by the theme's tint for it when
        // the toolbar theme attribute resolves.
        if (attr != 0)
            toolbarTint = ThemeUtils.getTintColor(ThemeUtils.obtainTheme(this, attr), lastColor);

        final ImageView play = (ImageView)findViewById(R.id.play);

        if (play != null)
            play.setColorFilter(lastColor, PorterDuff.Mode.SRC_IN);

        final ImageView pause = (ImageView)findViewById(R.id.pause);

        if (pause != null)
            pause.setColorFilter(lastColor, PorterDuff.Mode.SRC_IN);

        final TextView title = (TextView)findViewById(R.id.track_title);

        if (title != null)
            title.setTextColor(lastColor);

        final TextView time = (TextView)findViewById(R.id.time_current);

        if (time != null)
            time.setTextColor(lastColor);

        final ImageView stop = (ImageView)findViewById(R.id.stop);

        if (stop != null)
            stop.setColorFilter(lastColor, PorterDuff.Mode.SRC_IN);
    }

    /**
     * Checks in order that external storage is mounted, a playlist exists, the row is valid, the
     * item is not a live stream, and for ringtones that the device is a phone, showing a long
     * toast for the first failing check. Only then does it start SetRingtoneService with the item,
     * the playlist folder and the type.
     */
    private void setAsRingtone(final int position, final int type)
    {
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
        {
            Toast.makeText(
                    this,
                    getString(R.string.unable_to_set_no_external_storage, ringtoneTypeName(type)),
                    Toast.LENGTH_LONG).show();
            return;
        }

        if (playlist != null)
        {
            final AudioItem item = playlist.isValidIndex(position) ? playlist.getItem(position) : null;

            if (item != null)
            {
                if (item.type.isLiveStream())
                {
                    Toast.makeText(
                            this,
                            getString(R.string.unable_to_set_live_stream, ringtoneTypeName(type)),
                            Toast.LENGTH_LONG).show();
                    return;
                }

                if (!isPhoneDevice() && (type == RingtoneManager.TYPE_RINGTONE))
                {
                    Toast.makeText(
                            this,
                            R.string.unable_to_set_ringtone_on_wifi,
                            Toast.LENGTH_LONG).show();
                    return;
                }

                final Intent intent = new Intent(this, SetRingtoneService.class);
                intent.putExtra("net.mivorio.dev260045.app790948.SetRingtoneService.AUDIO_ITEM", item);
                intent.putExtra("net.mivorio.dev260045.app790948.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                intent.putExtra("net.mivorio.dev260045.app790948.SetRingtoneService.RINGTONE_TYPE", type);
                startService(intent);
            }
            else
            {
                Toast.makeText(
                        this,
                        R.string.error_could_not_get_selected_item,
                        Toast.LENGTH_LONG).show();
            }
        }
        else
        {
            Toast.makeText(
                    this,
                    R.string.error_no_playlist,
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Looks the view up on first use and silently skips the update if the layout lacks it.
     */
    private void setTimeText(final String text)
    {
        if (timeCurrentView == null)
            timeCurrentView = (TextView)findViewById(R.id.time_current);

        if (timeCurrentView != null)
            timeCurrentView.setText(text);
    }

    /**
     * Makes the row current, takes its item from the adapter, hands the playlist to the service
     * with auto play off and sends a play intent carrying the row. Nothing happens without an item
     * or a service; recyclerView must already be set.
     */
    private void playTrack(final int index)
    {
        if (playlist != null)
            playlist.setCurrentIndex(index);

        final PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        final AudioItem item = (adapter != null) ? (AudioItem)adapter.getItem(index) : null;

        if ((item != null) && (audioService != null))
        {
            audioService.setPlaylist(playlist);
            audioService.playerType = RADIO_INDEX;
            audioService.setAutoPlay(false);

            final Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("net.mivorio.dev260045.app790948.extra.TRACK_INDEX", index);

            startService(intent);

            // Clearing the cached title view makes the next syncPlaybackUi take the title from the
            // service again.
            trackTitleView = null;

            // When unbound, the same play intent is used to bind, and onServiceConnected refreshes
            // the controls instead of this method.
            if (!serviceBound)
            {
                bindRequested = true;
                bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
                return;
            }

            syncPlaybackUi();
        }
    }

    /**
     * The text is stored even when the view is missing, so saved state and later comparisons still
     * see it.
     */
    private void setTitleText(final String text)
    {
        statusText = text;

        if (trackTitleView == null)
            trackTitleView = (TextView)findViewById(R.id.track_title);

        if (trackTitleView != null)
            trackTitleView.setText(text);
    }

    /**
     * Maps a RingtoneManager type to its display name; any other type throws
     * IllegalArgumentException.
     */
    private String ringtoneTypeName(final int type)
    {
        final int resId;

        switch (type)
        {
            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;

            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        return getString(resId);
    }

    /**
     * Gives radio_event.
     */
    private static String getEventName()
    {
        return ("Radio".toLowerCase() + "_event");
    }

    /**
     * Stores a playlist skeleton with this screen's path, automatic source, current shuffle mode,
     * repeat off and the class name as id in the manager, then asks it to expand the resource
     * arrays into that playlist and save the result to the playlist file. Refresh progress shows
     * until PLAYLIST_EXPANDED or an ERROR_EXPANDING status arrives.
     */
    private void autoExpandPlaylist()
    {
        final Intent service = new Intent(
                "net.mivorio.dev260045.app790948.Radio231447.PlaylistManager.action.EXPAND",
                null,
                getApplicationContext(),
                Radio231447_PlaylistManager.class);

        final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);

        expander.path = "Radio231447/radio_playlist_790948_260045_231447";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.id = getClass().getName();

        // The skeleton is handed over through the static setter before the service starts, so the
        // manager can find it when it runs.
        Radio231447_PlaylistManager.setCurrentPlaylist(expander.build());

        service.putExtra("net.mivorio.dev260045.app790948.PlaylistManager.extra.FILES_RES_ID", R.array.Radio231447_track_files);
        service.putExtra("net.mivorio.dev260045.app790948.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio231447_track_titles);
        service.putExtra("net.mivorio.dev260045.app790948.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio231447_track_descriptions);
        service.putExtra("net.mivorio.dev260045.app790948.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio231447_track_types);
        service.putExtra("net.mivorio.dev260045.app790948.PlaylistManager.extra.FILENAME", "Radio231447_playlist.json");
        service.putExtra("net.mivorio.dev260045.app790948.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        
        startService(service);
        showRefreshItem();
    }

    /**
     * Creates the adapter on first use or hands it the current playlist, scrolls to the row saved
     * by savePlayerState (0 if none), then handles any pending auto play once both the playlist
     * and the service exist.
     */
    private void refreshAdapter()
    {
        if (recyclerView == null)
            return;

        if (recyclerView.getAdapter() == null)
        {
            recyclerView.setAdapter(
                    new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio231447));
        }
        else
        {
            final PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();

            if (adapter != null)
                adapter.setPlaylist(playlist);
        }

        final SharedPreferences prefs = getPreferences(MODE_PRIVATE);

        if (prefs != null)
        {
            final int index = prefs.getInt("listIndex", 0);

            if (layoutManager != null)
                layoutManager.scrollToPosition(index);
        }

        if ((playlist != null) && (audioService != null))
        {
            if (autoPlayIndex >= 0)
            {
                final boolean sameOne = playlist.isSamePlaylist(audioService.getPlaylist());

                // As in onServiceConnected, a row starts only when the service is stopped or
                // paused on a different playlist.
                if (audioService.isStopped() || (audioService.isPaused() && !sameOne))
                    playTrack(autoPlayIndex);

                autoPlayIndex = -1;
            }
            else if (!autoPlayPending)
                return; // Don't clear pending next time
            else
            {
                final boolean sameOne = playlist.isSamePlaylist(audioService.getPlaylist());

                if (audioService.isStopped() || (audioService.isPaused() && !sameOne))
                    playTrack(0);
            }

            autoPlayPending = false;
        }
    }

    /**
     * Mode preferences live in a shared file named after AudioActivity, separate from the
     * activity's own preferences that hold list position and player state.
     */
    private SharedPreferences getPrefs()
    {
        return getSharedPreferences("net.mivorio.dev260045.app790948.AudioActivity", MODE_PRIVATE);
    }

    /**
     * The mode comes from the playlist, then the service, and is SEQUENTIAL when neither is
     * there.
     */
    private Playlist.ShuffleMode getShuffleMode()
    {
        // Starts at null, so the playlist's mode wins, then the service's, then SEQUENTIAL.
        Playlist.ShuffleMode mode = null;

        if (mode == null)
        {
            if (playlist != null)
                return playlist.shuffleMode;

            if (audioService != null)
                return audioService.getShuffleMode();

            mode = Playlist.ShuffleMode.SEQUENTIAL;
        }

        return mode;
    }

    /**
     * Saves the first fully visible row as listIndex, using 0 when none is fully visible, plus the
     * playlist's playback state name and current row; nothing is saved before the layout manager
     * exists.
     */
    private void savePlayerState()
    {
        if (layoutManager != null)
        {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();

            if (index == RecyclerView.NO_POSITION)
                index = 0;

            final SharedPreferences prefs = getPreferences(MODE_PRIVATE);

            if (prefs != null)
            {
                final SharedPreferences.Editor editor = prefs.edit();

                if (editor != null)
                {
                    editor.putInt("listIndex", index);

                    if (playlist != null)
                    {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    /**
     * Means only that the service holds the same playlist; the service may be paused or stopped.
     */
    private boolean isPlaylistPlaying()
    {
        return (audioService != null)
                && (playlist != null)
                && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Leaves the time text visible, since the blinker may have stopped while it was hidden.
     */
    private void stopBlinking()
    {
        if ((blinker != null) && (timeCurrentView != null))
        {
            blinker.stop();
            timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Before API 23 writing system settings needs no runtime grant, so this reports true.
     */
    private boolean canWriteSettings()
    {
        if (Build.VERSION.SDK_INT >= 23)
            return Settings.System.canWrite(this);
        else
            return true;
    }

    /**
     * A missing telephony manager counts as a phone; only PHONE_TYPE_NONE is treated as a device
     * that cannot take ringtones.
     */
    private boolean isPhoneDevice()
    {
        final TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);

        return (telephonyManager == null) || (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    private void showRefreshItem()
    {
        // Without the menu item yet, remember to show the progress once the menu is created
        refreshProgressOn = (refreshMenuItem == null);

        if (refreshMenuItem != null)
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
    }

    /**
     * Resets the seek bar, looked up if needed, and the time text to 0:00.
     */
    private void resetProgress()
    {
        if (seekBar == null)
            seekBar = (SeekBar)findViewById(R.id.seekbar);

        if (seekBar != null)
            seekBar.setProgress(0);

        setTimeText("0:00");
    }

    /**
     * Collapses the action view if the item exists and clears the flag, so a later menu creation
     * does not start progress.
     */
    private void hideRefreshItem()
    {
        if (refreshMenuItem != null)
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);

        refreshProgressOn = false;
    }

    /**
     * Does nothing unless the service holds this screen's playlist. With a current track it sets
     * the title only when the title view is not cached, shows the position or 0:00, and while
     * playing restarts the progress ticker; the ticker is removed first so repeated calls never
     * run two loops.
     */
    private void syncPlaybackUi()
    {
        if ((audioService == null) || !isPlaylistPlaying())
            return;

        if (audioService.hasCurrentTrack())
        {
            if (trackTitleView == null)
                setTitleText(audioService.getNowPlayingText());

            final int pos = audioService.getPosition();

            if (pos != -1)
                setTimeText(TimeFormatter.format(pos));
            else
                setTimeText("0:00");

            if (audioService.isPlaying())
            {
                if (timeCurrentView != null)
                {
                    timeCurrentView.removeCallbacks(progressTicker);
                    timeCurrentView.postDelayed(progressTicker, 1000);
                }
            }
        }
        else
            setTimeText("0:00");

        // Play and pause visibility follow the service's playing state on every path that gets
        // this far.
        updatePlayControls(audioService.isPlaying());
    }

    /**
     * Hands the screen's playlist to the manager through the static setter, then starts a save to
     * the playlist file; the setter must run first so the save writes this playlist.
     */
    private void savePlaylist()
    {
        final Intent service = new Intent(
                "net.mivorio.dev260045.app790948.Radio231447.PlaylistManager.action.SAVE",
                null,
                this,
                Radio231447_PlaylistManager.class);

        service.putExtra("net.mivorio.dev260045.app790948.PlaylistManager.extra.FILENAME", "Radio231447_playlist.json");

        Radio231447_PlaylistManager.setCurrentPlaylist(playlist);
        startService(service);
    }

    private void startBlinking()
    {
        if (blinker != null)
            blinker.start();
    }

    @Override
    public final void onItemClick(final int index)
    {
        // Negative indexes, such as a row without a position, are ignored.
        if (index < 0)
            return;

        playTrack(index);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Every entry uses the row index as its item id so onContextItemSelected knows the row;
     * invalid rows get no menu entries at all.
     */
    @Override
    public final void onCreateItemContextMenu(final ContextMenu menu, final int index)
    {
        if ((playlist != null) && playlist.isValidIndex(index))
        {
            AudioItem item = playlist.getItem(index);

            if (item != null)
            {
                menu.setHeaderTitle(item.title);
                menu.add(TRACK_INFO_GROUP, index, 0, R.string.audio_context_menu_track_info);
            }
            else
                menu.setHeaderTitle(R.string.audio_context_menu_title);

            // The ringtone entry also needs a phone device, matching the check setAsRingtone makes
            // later.
            if (ringtoneEnabled && isPhoneDevice())
                menu.add(RINGTONE_GROUP, index, 0, R.string.audio_context_menu_ringtone);

            if (notificationEnabled)
                menu.add(NOTIFICATION_SOUND_GROUP, index, 0, R.string.audio_context_menu_notification_sound);

            if (alarmEnabled)
                menu.add(ALARM_SOUND_GROUP, index, 0, R.string.audio_context_menu_alarm_sound);

            if (shareEnabled)
                menu.add(SHARE_GROUP, index, 0, R.string.audio_context_menu_share);
        }
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Radio231447_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Radio";
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected boolean isParentReachable()
    {
        // The parent screen is reachable when the shared helper confirms it for the material name.
        return activityHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    /**
     * On return from the write-settings screen the grant is read directly instead of from
     * resultCode; when granted, a pending request reruns requestSetRingtone, which next checks
     * storage permission.
     */
    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent resultData)
    {
        // Check which request we're responding to
        if (requestCode == REQUEST_PERMISSIONS_SETTINGS)
        {
            // Make sure the permission was granted
            if (canWriteSettings())
            {
                if ((pendingRequest != -1) && (pendingItemIndex != -1))
                    requestSetRingtone(pendingRequest, pendingItemIndex);
            }
            else
            {
                pendingRequest = -1;
                pendingItemIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, resultData);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * Dispatches the control buttons by view id; play, pause and stop need a bound service, and
     * previous and next use the service only when it holds this screen's playlist.
     */
    @Override
    public void onClick(View view)
    {
        if (view != null)
        {
            final int id = view.getId();

            if (id == R.id.play)
            {
                if (audioService != null)
                {
                    // Play hands over the playlist and resumes from its current row, or row 0
                    // without a playlist.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = RADIO_INDEX;

                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("net.mivorio.dev260045.app790948.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("net.mivorio.dev260045.app790948.extra.PLAYER_TYPE", RADIO_INDEX);
                    startService(intent);

                    getEventName();
                    getActivityTitleForAnalytics();
                }
            }
            else if (id == R.id.pause)
            {
                if (audioService != null)
                {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            }
            else if (id == R.id.stop)
            {
                if (audioService != null)
                {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            }
            else if (id == R.id.prev)
            {
                if (isPlaylistPlaying())
                {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                else if (playlist != null)
                {
                    playlist.previous();

                    final RecyclerView.Adapter adapter = recyclerView.getAdapter();

                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
                else
                {
                    Toast.makeText(
                            this,
                            R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.next)
            {
                if (isPlaylistPlaying())
                {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                else if (playlist != null)
                {
                    playlist.advance(Playlist.AdvanceMode.MANUAL);

                    final RecyclerView.Adapter adapter = recyclerView.getAdapter();

                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
                else
                {
                    Toast.makeText(
                            this,
                            R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.indicator_shuffle)
            {
                // Toggles between the two shuffle modes, treating anything other than SEQUENTIAL
                // as on.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                else
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
            else if (id == R.id.indicator_repeat)
            {
                // Each tap advances from the playlist's current mode to the next one.
                Playlist.RepeatMode mode = (playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;

                switch(mode)
                {
                    case OFF:
                        // The cycle runs OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast
                        // naming the new mode.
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
     * The item id is the row index set by onCreateItemContextMenu; -1 and unknown groups pass to
     * the superclass, and every handled group reports true even when it did nothing.
     */
    @Override
    public boolean onContextItemSelected(final MenuItem item)
    {
        final int index = item.getItemId();

        if (index == -1)
            return super.onContextItemSelected(item);

        switch(item.getGroupId())
        {
            case TRACK_INFO_GROUP:
            {
                if (playlist != null)
                {
                    AudioItem itemObj = playlist.getItem(index);

                    if (itemObj != null)
                    {
                        itemObj.type.isLiveStream();
                        // The progress dialog starts the fetch for pendingItem in onPrepareDialog.
                        pendingItem = itemObj;
                        showDialog(DIALOG_PROGRESS);
                    }
                }

                return true;
            }

            // Without write-settings access the settings screen comes first; otherwise the storage
            // permission step runs at once.
            case RINGTONE_GROUP:
                if (ringtoneEnabled)
                {
                    if (canWriteSettings())
                        requestSetRingtone(REQUEST_RINGTONE, index);
                    else
                        requestWriteSettings(REQUEST_RINGTONE, index);
                }

                return true;

            case NOTIFICATION_SOUND_GROUP:
                if (notificationEnabled)
                {
                    if (canWriteSettings())
                        requestSetRingtone(REQUEST_NOTIFICATION_SOUND, index);
                    else
                        requestWriteSettings(REQUEST_NOTIFICATION_SOUND, index);
                }

                return true;

            case ALARM_SOUND_GROUP:
                if (alarmEnabled)
                {
                    if (canWriteSettings())
                        requestSetRingtone(REQUEST_ALARM_SOUND, index);
                    else
                        requestWriteSettings(REQUEST_ALARM_SOUND, index);
                }

                return true;

            case SHARE_GROUP:
                if (shareEnabled)
                {
                    Intent intent = null;

                    if (playlist != null)
                    {
                        AudioItem itemObj = playlist.getItem(index);

                        if (itemObj != null)
                        {
                            // The share text comes from describeItem and is sent as plain text to
                            // any app that accepts it.
                            String text = describeItem(itemObj);

                            if (text.length() == 0)
                                text = getString(R.string.listening_to, AppInfo.getAppName(this, themeIndex));

                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, text);
                        }
                        else
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    }
                    else
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();

                    if (intent != null)
                        startActivity(intent);
                }

                return true;

            // Only downloadable items that are not live streams are queued; the cache service runs
            // the wrapped play intent once the file is ready.
            case DOWNLOAD_AND_PLAY_GROUP:
            {
                if (playlist != null)
                {
                    AudioItem itemObj = playlist.getItem(index);

                    if ((itemObj != null) && itemObj.isDownloadable() && !itemObj.type.isLiveStream())
                    {
                        // Each play PendingIntent gets a new request code so an earlier one with
                        // different extras is not reused, since extras do not take part in
                        // PendingIntent matching.
                        final int requestCode = RequestCodes.next();
                        final Playlist list = playlist;
                        final String title = itemObj.title;

                        // Play the track once it has been downloaded
                        final Intent playIntent = new Intent("net.mivorio.dev260045.app790948.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("net.mivorio.dev260045.app790948.extra.TRACK_INDEX", index);
                        playIntent.putExtra("net.mivorio.dev260045.app790948.extra.PLAYER_TYPE", RADIO_INDEX);

                        // The playlist id, manager action prefix, title and a pending load intent
                        // for the playlist file go along, so the player can find this playlist
                        // again after the download.
                        if (list != null)
                            playIntent.putExtra("net.mivorio.dev260045.app790948.extra.PLAYLIST_ID", list.id);

                        playIntent.putExtra("net.mivorio.dev260045.app790948.extra.PLAYLIST_MANAGER_PREFIX",
                                Radio231447_PlaylistManager.getActionPrefix());

                        if ((title != null) && !title.isEmpty())
                            playIntent.putExtra("net.mivorio.dev260045.app790948.extra.TITLE", title);

                        final Intent loadIntent = Radio231447_PlaylistManager.createLoadIntent(this, "Radio231447_playlist.json");
                        playIntent.putExtra("net.mivorio.dev260045.app790948.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));

                        final PendingIntent service = PendingIntent.getService(this, requestCode, playIntent, 0);

                        // A null PendingIntent stops the request with a toast before anything is
                        // queued.
                        if (service == null)
                        {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            return true;
                        }

                        // With a bound cache service the download is queued directly; otherwise
                        // AudioCacheService is started with the same uri, the auto play flag and
                        // the play intent.
                        if (audioCacheService != null)
                            audioCacheService.queueDownload(itemObj.uri, false, true, service);
                        else
                        {
                            Intent intent = new Intent(
                                    "net.mivorio.dev260045.app790948.AudioCache.action.DOWNLOAD",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class);
                            intent.putExtra("net.mivorio.dev260045.app790948.extra.FROM_URI", itemObj.uri);
                            intent.putExtra("net.mivorio.dev260045.app790948.extra.AUTOPLAY", true);
                            intent.putExtra("net.mivorio.dev260045.app790948.extra.AUTOPLAY_INTENT", service);
                            startService(intent);
                        }

                        getEventName();
                        getActivityTitleForAnalytics();
                    }
                }

                return true;
            }

            case DOWNLOAD_TRACK_GROUP:
            {
                if (playlist != null)
                {
                    AudioItem itemObj = playlist.getItem(index);

                    // Same conditions as download-and-play, but the download carries no play
                    // request.
                    if ((itemObj != null) && itemObj.isDownloadable() && !itemObj.type.isLiveStream())
                    {
                        if (audioCacheService != null)
                            audioCacheService.download(itemObj.uri);
                        else
                        {
                            Intent intent = new Intent(
                                    "net.mivorio.dev260045.app790948.AudioCache.action.DOWNLOAD",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class);
                            intent.putExtra("net.mivorio.dev260045.app790948.extra.FROM_URI", itemObj.uri);
                            intent.putExtra("net.mivorio.dev260045.app790948.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }

                return true;
            }

            case CANCEL_DOWNLOAD_GROUP:
            {
                // Cancelling needs a bound cache service; otherwise the action does nothing.
                if ((playlist != null) && (audioCacheService != null))
                {
                    AudioItem itemObj = playlist.getItem(index);

                    if (itemObj != null)
                        audioCacheService.cancelDownload(itemObj.uri);
                }

                return true;
            }

            case PLAY_TRACK_GROUP:
            case RESUME_TRACK_GROUP:
                playTrack(index);

                getEventName();
                getActivityTitleForAnalytics();
                return true;

            // Pause and stop act only when the service holds this playlist and the row is its
            // current one; other rows are ignored.
            case PAUSE_TRACK_GROUP:
                if ((audioService != null) && (playlist != null))
                {
                    boolean ours = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index);

                    if (ours)
                    {
                        audioService.playerType = RADIO_INDEX;
                        audioService.setAutoPlay(false);

                        Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }

                return true;

            case STOP_TRACK_GROUP:
                if ((audioService != null) && (playlist != null))
                {
                    boolean ours = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index);

                    if (ours)
                    {
                        audioService.playerType = RADIO_INDEX;
                        audioService.setAutoPlay(false);

                        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }

                return true;

            // For the current row of this playlist the service position is reset too; for any
            // other row only the cache progress is zeroed, which needs the cache service. The list
            // redraws only when something was reset.
            case RESET_TRACK_GROUP:
                if ((audioService != null) && (playlist != null))
                {
                    boolean ours = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index);
                    boolean reset = false;

                    if (ours)
                    {
                        audioService.playerType = RADIO_INDEX;
                        audioService.setAutoPlay(false);
                        audioService.resetPosition();

                        if (audioCacheService != null)
                            audioCacheService.updateProgress(playlist.getUri(index), 0);

                        reset = true;
                    }
                    else if (audioCacheService != null)
                    {
                        audioCacheService.updateProgress(playlist.getUri(index), 0);
                        reset = true;
                    }

                    if (reset)
                    {
                        final RecyclerView.Adapter adapter = recyclerView.getAdapter();

                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                }

                return true;

            case DELETE_TRACK_GROUP:
            {
                if (playlist != null)
                {
                    AudioItem itemObj = playlist.getItem(index);

                    // Deleting goes straight to the bound cache service, or to AudioCacheService
                    // through a DELETE intent.
                    if (itemObj != null)
                    {
                        if (audioCacheService != null)
                            audioCacheService.deleteItem(itemObj.uri);
                        else
                        {
                            Intent intent = new Intent(
                                    "net.mivorio.dev260045.app790948.AudioCache.action.DELETE",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class);
                            intent.putExtra("net.mivorio.dev260045.app790948.extra.FROM_URI", itemObj.uri);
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

    /**
     * Builds the screen, restores the track info and refresh state, reads the auto play row on a
     * fresh start, and chooses where the playlist comes from: the manager's file for expandable
     * playlists, the resource arrays otherwise, or a wait for the manager's broadcast if it is
     * already busy.
     */
    @Override
    public void onCreate(final Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);
        
        setToolbarTitle(R.string.Radio231447_activity_title);

        final ViewStub stub = (ViewStub) findViewById(R.id.music_controls);

        if (stub != null)
        {
            stub.setLayoutResource(R.layout.radio_controls);
            // NO_ID lets the inflated root keep the id from its own layout instead of an id given
            // by the stub.
            stub.setInflatedId(View.NO_ID);

            final View inflated = stub.inflate();

            // A failed inflation hides the stub.
            if (inflated == null)
                stub.setVisibility(View.GONE);
        }

        if (playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);

        if (playButton != null)
            playButton.setOnClickListener(this);

        if (pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);

        if (pauseButton != null)
            pauseButton.setOnClickListener(this);

        if (stopButton == null)
            stopButton = (ImageButton)findViewById(R.id.stop);

        if (stopButton != null)
            stopButton.setOnClickListener(this);

        recyclerView = (RecyclerView)findViewById(R.id.recycler);

        // use this setting to improve performance if you know that changes
        // in content do not change the layout size of the RecyclerView
        recyclerView.setHasFixedSize(true);

        // use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Kept when already set, so only the first creation of this instance reads it from
        // AppInfo.
        if (themeIndex == -1)
            themeIndex = AppInfo.getAppNameResId(this);

        // True when saved state shows a track info fetch still in progress.
        boolean trackInfoRefresh;

        if (savedInstanceState != null)
        {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            trackInfoRefresh = (pendingItem != null);
            trackTitle = savedInstanceState.getString("TrackInfoTitle");
            trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackArtist = savedInstanceState.getString("TrackInfoArtist");
            trackYear = savedInstanceState.getString("TrackInfoYear");
            trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");

            if (statusText != null)
                setTitleText(statusText);

            refreshProgressOn = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        else
            trackInfoRefresh = false;

        final Intent intent = this.getIntent();

        // The auto play row is read only on a fresh start, so recreation does not replay it.
        if (intent != null && savedInstanceState == null)
        {
            autoPlayIndex = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        // Auto play of the first row is never requested here; only an explicit row from the intent
        // starts playback.
        autoPlayPending = false;

        // If the playlist manager is already loading or expanding, wait for its broadcast.
        if (!Radio231447_PlaylistManager.isLoadingOrExpanding(this))
        {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio231447_track_types, R.array.Radio231447_track_files);

            if (playlistExpandable)
            {
                needRefreshAction = true;

                // Load the saved playlist regardless of its age while track info is showing or pending.
                final boolean currentOnly = showingTrackInfo || trackInfoRefresh;
                // The loaded playlist arrives later through PLAYLIST_LOADED, or
                // PLAYLIST_NOT_LOADED, which triggers an expand.
                loadPlaylist(currentOnly ? 0 : MAX_PLAYLIST_AGE_MILLISECONDS);
            }
            else
            {
                // Build the playlist directly from the resources.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);

                expander.path = "Radio231447/radio_playlist_790948_260045_231447";

                final Playlist.PlaylistExpander withResources = expander.addTracks(this,
                        R.array.Radio231447_track_files,
                        R.array.Radio231447_track_titles,
                        R.array.Radio231447_track_descriptions,
                        R.array.Radio231447_track_types);

                withResources.source = Playlist.PlaylistSource.AUTOMATIC;
                withResources.shuffleMode = getShuffleMode();
                withResources.repeatMode = Playlist.RepeatMode.OFF;
                withResources.id = this.getClass().getName();

                playlist = withResources.build();
                refreshAdapter();
            }
        }
        else
        {
            // While the manager is busy, expandability is recomputed only on a fresh start;
            // recreation keeps the saved values.
            if (savedInstanceState == null)
            {
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio231447_track_types, R.array.Radio231447_track_files);
                needRefreshAction = playlistExpandable;
            }

            if (Radio231447_PlaylistManager.isExpanding(this))
                showRefreshItem();
        }

        // Hardware volume keys then adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdHelper.loadContentAd(this, ((LinearLayout)findViewById(R.id.contentAdLayout)));

        final Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

        if (display != null)
            rotation = display.getRotation();

        // -1 selects the theme's text color until a toolbar swatch arrives.
        applyToolbarColors(-1);
    }

    /**
     * Creates the track info dialog around a new inflated view, and the indeterminate progress
     * dialog shown while info is fetched; content is filled in onPrepareDialog.
     */
    @Override
    protected Dialog onCreateDialog(final int id)
    {
        switch(id)
        {
            case DIALOG_TRACK_INFO:
            {
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                return new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                        {
                            @Override
                            public final void onClick(final DialogInterface dialog, final int which)
                            {
                                // Both closing paths clear the flag so saved state does not reopen
                                // the dialog.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public final void onCancel(final DialogInterface dialog)
                            {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
            }

            case DIALOG_PROGRESS:
            {
                ProgressDialog dialog = new ProgressDialog(this);

                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);

                dialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public final void onCancel(DialogInterface dialog)
                    {
                        // Cancelling without a running task leaves pendingItem and the dialog
                        // state as they are.
                        if (runningTask != null)
                        {
                            runningTask.cancel(true);
                            runningTask = null;
                            pendingItem = null;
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

    /**
     * Inflates the radio menu, pins the share item to the toolbar with its icon, and keeps the
     * refresh item only when needRefreshAction is set, starting its progress if that was requested
     * before the menu existed.
     */
    @Override
    public boolean onCreateOptionsMenu(final Menu menu)
    {
        final MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        if (shareVisible)
        {
            final MenuItem item = menu.findItem(R.id.share);

            if (item != null)
            {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (item != null)
                {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
            menu.removeItem(R.id.share);

        if (needRefreshAction)
        {
            refreshMenuItem = menu.findItem(R.id.refresh);

            if (refreshProgressOn)
                showRefreshItem();
        }
        else
        {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        AdHelper.loadContentAd(this, ((LinearLayout)findViewById(R.id.contentAdLayout)));
    }

    @Override
    protected void onDestroy()
    {
        if (runningTask != null)
        {
            runningTask.cancel(true);
            runningTask = null;
        }

        pendingItem = null;
        audioService = null;
        
        super.onDestroy();
    }

    /**
     * Items handled here return true; the shuffle items leave handled false, so they are also
     * passed to the superclass after the mode changes.
     */
    @Override
    public boolean onOptionsItemSelected(final MenuItem item)
    {
        boolean handled = false;

        switch(item.getItemId())
        {
            case R.id.goto_current_track:
            {
                // This option only shows the no_current_track toast.
                Toast.makeText(
                        this,
                        R.string.no_current_track,
                        Toast.LENGTH_LONG).show();

                handled = true;
                break;
            }

            case R.id.refresh:
            {
                // The list position is saved before the playlist is rebuilt from resources.
                savePlayerState();
                autoExpandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            }

            case R.id.repeat_mode_all:
            {
                // The repeat options act only when a playlist exists and show no toast.
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }

                break;
            }

            case R.id.repeat_mode_off:
            {
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }

                break;
            }

            case R.id.repeat_mode_single:
            {
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }

                break;
            }

            case R.id.share:
            {
                String text = "";

                // Sharing prefers the service's now playing text, skipped when it equals no_track,
                // followed by the current item's shareable uri; without a current track it falls
                // back to describeItem on the playlist's current row, then to the app name.
                if ((audioService != null) && audioService.hasCurrentTrack())
                {
                    final String title = audioService.getNowPlayingText();

                    if ((title != null) && (title.length() > 0) && !title.equals(getString(R.string.no_track)))
                        text = getString(R.string.listening_to, title);

                    final AudioItem current = audioService.getCurrentItem();

                    if ((current != null) && current.hasShareableUri())
                    {
                        if (text.length() > 0)
                            text += " ";

                        text += current.uri;
                    }
                }
                else
                {
                    if ((playlist != null) && (playlist.getCurrentIndex() != -1))
                        text = describeItem(playlist.getCurrentItem());
                }

                if (text.length() == 0)
                    text = getString(R.string.listening_to, AppInfo.getAppName(this, themeIndex));

                final Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, text);

                startActivity(intent);
                handled = true;
                break;
            }

            case R.id.shuffle_mode_off:
            {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            }

            case R.id.shuffle_mode_on:
            {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            }

            case R.id.stop:
            {
                if (audioService != null)
                {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }

                handled = true;
                break;
            }

            default:
                break;
        }

        if (handled)
            return true;

        return (super.onOptionsItemSelected(item));
    }

    /**
     * Saves list position and player state each time the screen leaves the foreground.
     */
    @Override
    protected void onPause()
    {
        super.onPause();
        
        savePlayerState();
        
        configChanging = false;
    }

    /**
     * For track info, fills the title and shows or hides each optional section as a group of
     * heading, divider and text by whether its field is empty. For the progress dialog, starts the
     * right fetch for pendingItem, or, when none is pending, switches straight to the track info
     * dialog with the stored fields.
     */
    @Override
    protected void onPrepareDialog(final int id, final Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        String text;

        switch (id)
        {
            case DIALOG_TRACK_INFO:
            {
                if (!showingTrackInfo || (trackInfoView == null))
                    return;

                TextView textView = (TextView)trackInfoView.findViewById(R.id.title_text);

                // An empty or missing title shows the track_has_no_title string instead.
                text = ((trackTitle == null) || (trackTitle.length() == 0))
                        ? getString(R.string.track_has_no_title)
                        : trackTitle;

                if (textView != null)
                    textView.setText(text);

                View label = trackInfoView.findViewById(R.id.artist_heading);
                View line = trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView)trackInfoView.findViewById(R.id.artist_text);

                if ((trackArtist == null) || (trackArtist.length() == 0))
                {
                    if (label != null)
                        label.setVisibility(View.GONE);

                    if (line != null)
                        line.setVisibility(View.GONE);

                    if (textView != null)
                        textView.setVisibility(View.GONE);
                }
                else
                {
                    if (label != null)
                        label.setVisibility(View.VISIBLE);

                    if (line != null)
                        line.setVisibility(View.VISIBLE);

                    if (textView != null)
                    {
                        textView.setText(trackArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                }

                label = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView)trackInfoView.findViewById(R.id.album_text);

                if ((trackAlbum == null) || (trackAlbum.length() == 0))
                {
                    if (label != null)
                        label.setVisibility(View.GONE);

                    if (line != null)
                        line.setVisibility(View.GONE);

                    if (textView != null)
                        textView.setVisibility(View.GONE);
                }
                else
                {
                    if (label != null)
                        label.setVisibility(View.VISIBLE);

                    if (line != null)
                        line.setVisibility(View.VISIBLE);

                    if (textView != null)
                    {
                        textView.setText(trackAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                }

                label = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView)trackInfoView.findViewById(R.id.year_text);

                if ((trackYear == null) || (trackYear.length() == 0))
                {
                    if (label != null)
                        label.setVisibility(View.GONE);

                    if (line != null)
                        line.setVisibility(View.GONE);

                    if (textView != null)
                        textView.setVisibility(View.GONE);
                }
                else
                {
                    if (label != null)
                        label.setVisibility(View.VISIBLE);

                    if (line != null)
                        line.setVisibility(View.VISIBLE);

                    if (textView != null)
                    {
                        textView.setText(trackYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                }

                label = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);

                if ((trackShoutcast == null) || (trackShoutcast.length() == 0))
                {
                    if (label != null)
                        label.setVisibility(View.GONE);

                    if (line != null)
                        line.setVisibility(View.GONE);

                    if (textView != null)
                        textView.setVisibility(View.GONE);
                }
                else
                {
                    if (label != null)
                        label.setVisibility(View.VISIBLE);

                    if (line != null)
                        line.setVisibility(View.VISIBLE);

                    if (textView != null)
                    {
                        textView.setText(trackShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                }

                label = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView)trackInfoView.findViewById(R.id.description_text);

                if ((trackDescription == null) || (trackDescription.length() == 0))
                {
                    if (label != null)
                        label.setVisibility(View.GONE);

                    if (line != null)
                        line.setVisibility(View.GONE);

                    if (textView != null)
                        textView.setVisibility(View.GONE);
                }
                else
                {
                    if (label != null)
                        label.setVisibility(View.VISIBLE);

                    if (line != null)
                        line.setVisibility(View.VISIBLE);

                    if (textView != null)
                    {
                        textView.setText(trackDescription);
                        textView.setVisibility(View.VISIBLE);

                        final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);

                        if (scrollView != null)
                        {
                            // Scrolling is posted so it runs after the dialog has laid out the new
                            // description; scrolling right away would be limited by the old
                            // content height.
                            scrollView.post(new Runnable()
                            {
                                @Override
                                public final void run()
                                {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }

                break;
            }

            case DIALOG_PROGRESS:
            {
                // After recreation pendingItem comes from saved state, so a fetch interrupted by
                // rotation starts again here.
                final AudioItem item = pendingItem;

                if (item != null)
                {
                    // A live stream whose uri equals lastHtml skips the metadata fetch and shows
                    // info from the item alone.
                    if (item.type.isLiveStream())
                    {
                        if (isNewHtml(item.uri))
                        {
                            pendingItem = item;

                            final MetadataFetchTask task = new MetadataFetchTask(new Radio231447ResultListener(this, item));
                            runningTask = task;
                            task.execute(new String[]{item.uri});
                            return;
                        }

                        loadTrackInfo(item, TrackInfo2.empty());
                        return;
                    }

                    pendingItem = item;

                    final TrackInfoCallback listener = new Radio231447TrackInfoCallback(this, item);

                    // Assets are opened from the playlist folder when it is non-empty, as
                    // folder/uri, otherwise by uri alone.
                    if (item.isAsset())
                    {
                        AssetInfoTask task = new AssetInfoTask(listener);
                        runningTask = task;

                        try
                        {
                            String file = item.uri;
                            String base = (playlist != null) ? playlist.folder : null;

                            if ((base != null) && !"".equals(base))
                                file = base + "/" + file;

                            task.execute(new AssetFileDescriptor[]{getAssets().openFd(file)});
                            return;
                        }
                        catch (IOException e)
                        {
                            e.printStackTrace();

                            runningTask = null;
                            pendingItem = null;

                            if (handler != null)
                            {
                                handler.post(new Radio231447FallbackRunnable(this, item));
                            }

                            return;
                        }
                    }

                    // Any other item has its uri read as a stream.
                    final StreamInfoTask task = new StreamInfoTask(listener);
                    runningTask = task;
                    task.execute(new String[]{item.uri});
                    return;
                }

                if (handler != null)
                {
                    handler.post(new Runnable()
                    {
                        @Override
                        public final void run()
                        {
                            removeDialog(DIALOG_PROGRESS);
                            showDialog(DIALOG_TRACK_INFO);
                        }
                    });
                }

                break;
            }

            default:
                break;
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(final Menu menu)
    {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * The request code is the sound type constant used in requestSetRingtone; a grant sets the
     * sound for the stored row. An empty result, as when the prompt is interrupted, sets nothing,
     * and the pending values are cleared in every case.
     */
    @Override
    public void onRequestPermissionsResult(final int requestCode,
                                           final String[] permissions,
                                           final int[] grantResults)
    {
        switch (requestCode)
        {
            case REQUEST_RINGTONE:
                if (grantResults.length > 0 && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                    setAsRingtone(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);

                break;

            case REQUEST_NOTIFICATION_SOUND:
                if (grantResults.length > 0 && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                    setAsRingtone(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);

                break;

            case REQUEST_ALARM_SOUND:
                if (grantResults.length > 0 && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                    setAsRingtone(pendingItemIndex, RingtoneManager.TYPE_ALARM);

                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingRequest = -1;
        pendingItemIndex = -1;
    }

    /**
     * Only expandable playlists are refreshed here: an EXPANDED status from the manager rebuilds
     * from resources, SAVED reloads the file if it is young enough, and any other status changes
     * nothing.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();

        if (!playlistExpandable)
            return;

        AdHelper.refresh();

        final PlaylistStatus status = Radio231447_PlaylistManager.readStatus(this);

        if (status == PlaylistStatus.EXPANDED)
            autoExpandPlaylist();
        else if (status == PlaylistStatus.SAVED)
            loadPlaylist(MAX_PLAYLIST_AGE_MILLISECONDS);
    }

    @Override
    protected void onRestoreInstanceState(final Bundle inState)
    {
        super.onRestoreInstanceState(inState);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    /**
     * Marks that the activity is being recreated for a configuration change.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the keys onCreate reads back; the scroll offset is read from the dialog only while it
     * is showing, and pendingItem only while a fetch is running.
     */
    @Override
    public void onSaveInstanceState(final Bundle outState)
    {
        super.onSaveInstanceState(outState);

        if (pendingItem != null)
            outState.putParcelable("GettingTrackInfo", pendingItem);

        outState.putString("LastBad7Html", lastHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        if (showingTrackInfo)
        {
            if (trackInfoView != null)
            {
                final View scrollView = trackInfoView.findViewById(R.id.scrollview);

                if (scrollView != null)
                {
                    trackInfoScrollY = scrollView.getScrollY();
                    outState.putInt("TrackInfoScrollY", trackInfoScrollY);
                }
            }
        }

        outState.putString("TrackInfoTitle", trackTitle);
        outState.putString("TrackInfoAlbum", trackAlbum);
        outState.putString("TrackInfoArtist", trackArtist);
        outState.putString("TrackInfoYear", trackYear);
        outState.putString("TrackInfoShoutcast", trackShoutcast);
        outState.putString("TrackInfoDescription", trackDescription);

        outState.putBoolean("StartProgressWhenActionReady", refreshProgressOn);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onStart()
    {
        super.onStart();

        // The player type preference is reread each time the screen starts.
        streamType = PodcastPreferences.getPlayerType(this);

        // Bind to Audio Service if needed
        if (!serviceBound && !bindRequested)
        {
            bindRequested = true;

            final Intent intent = new Intent(
                "net.mivorio.dev260045.app790948.audio.action.START",
                null,
                this,
                AudioService.class);

            intent.putExtra("net.mivorio.dev260045.app790948.extra.PLAYER_TYPE", RADIO_INDEX);
            bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        }

        // The three receivers listen through LocalBroadcastManager, so they see only broadcasts
        // sent within this app's process.
        if (audioReceiver == null)
        {
            IntentFilter filter = new IntentFilter("net.mivorio.dev260045.app790948.broadcast.STATE_CHANGED");
            filter.addAction("net.mivorio.dev260045.app790948.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("net.mivorio.dev260045.app790948.broadcast.POSITION_CHANGED");
            filter.addAction("net.mivorio.dev260045.app790948.broadcast.TRACK_CHANGED");
            filter.addAction("net.mivorio.dev260045.app790948.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioReceiver = new AudioServiceReceiver();

            if (audioReceiver != null)
                broadcastManager.registerReceiver(audioReceiver, filter);
        }

        if (ringtoneReceiver == null)
        {
            IntentFilter filter = new IntentFilter("net.mivorio.dev260045.app790948.SetRingtoneService.RINGTONE_SET");
            filter.addAction("net.mivorio.dev260045.app790948.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();

            if (ringtoneReceiver != null)
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
        }

        if (playlistReceiver == null)
        {
            IntentFilter filter = new IntentFilter("net.mivorio.dev260045.app790948.Radio231447.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("net.mivorio.dev260045.app790948.Radio231447.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("net.mivorio.dev260045.app790948.Radio231447.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("net.mivorio.dev260045.app790948.Radio231447.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("net.mivorio.dev260045.app790948.Radio231447.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();

            if (playlistReceiver != null)
                broadcastManager.registerReceiver(playlistReceiver, filter);
        }

        // Uses whatever service reference is left from an earlier bind; a fresh bind refreshes
        // again in onServiceConnected.
        syncPlaybackUi();
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding it, cancels
     * the cache sync, unbinds, unregisters the receivers and stops the time updates so nothing
     * runs against a stopped screen.
     */
    @Override
    protected void onStop()
    {
        super.onStop();

        // Save the playlist unless the playlist manager is already saving or expanding it.
        if (playlistExpandable)
        {
            if (!Radio231447_PlaylistManager.isSavingOrExpanding(this))
                savePlaylist();
        }

        if (cacheTask != null)
        {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        if (serviceBound)
        {
            unbindService(serviceConnection);
            serviceBound = false;
            bindRequested = false;
        }

        if (audioReceiver != null)
        {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (ringtoneReceiver != null)
        {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null)
        {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // The service connection starts both again on the next start.
        if (timeCurrentView != null)
            timeCurrentView.removeCallbacks(progressTicker);
        stopBlinking();

        // Clearing these makes the next start look them up again.
        trackTitleView = null;
        seekBar = null;

        // Any refresh progress is collapsed, and the flag cleared so it does not come back when
        // the menu is rebuilt.
        hideRefreshItem();
    }

    /**
     * A swatch color other than -1 also colors the controls bar; the tint is passed on as the
     * control color, so a tint of -1 falls back to the theme's text color.
     */
    @Override
    protected void onToolbarSwatchReady(final int swatchColor, final int toolbarTint)
    {
        if (swatchColor != -1)
        {
            toolbarColor = swatchColor;

            final LinearLayout musicControls = (LinearLayout)findViewById(R.id.music_controls);

            if (musicControls != null)
                musicControls.setBackgroundColor(toolbarColor);
        }

        applyToolbarColors(toolbarTint);
    }

    /**
     * Empty and does not call the superclass.
     */
    @Override
    protected void onUserLeaveHint()
    {
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent)
        {
            final String action = intent.getAction();

            if ("net.mivorio.dev260045.app790948.SetRingtoneService.RINGTONE_SET".equals(action))
            {
            }
            else if ("net.mivorio.dev260045.app790948.SetRingtoneService.ERROR".equals(action))
            {
            }
        }
    }

    /**
     * Turns playlist manager broadcasts into playlist updates; a loaded or expanded playlist
     * replaces the screen's playlist and is handed to the service.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent)
        {
            final String action = intent.getAction();

            if ("net.mivorio.dev260045.app790948.Radio231447.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Computed before the playlist is replaced, so it compares the service against the
                // previous playlist; an empty service also counts.
                final boolean playNow = (audioService != null)
                        && ((null == audioService.getPlaylist())
                            || audioService.getPlaylist().isSamePlaylist(playlist));

                final Playlist.RepeatMode mode = Playlist.RepeatMode.OFF;
                // Read before the replacement, so the new playlist keeps the shuffle mode of the
                // previous playlist or of the service; repeat always restarts as OFF.
                final Playlist.ShuffleMode shuffleMode = getShuffleMode();
                final Playlist playlistObj = Radio231447_PlaylistManager.getCurrentPlaylist();

                if (playlistObj != null)
                {
                    playlist = playlistObj;
                    playlist.repeatMode = mode;
                    playlist.shuffleMode = shuffleMode;

                    // The service keeps its current track where it can, then the list is redrawn
                    // and the loaded playlist is saved back to the file.
                    syncServicePlaylist(playlist);
                    refreshAdapter();
                    savePlaylist();

                    if (playNow)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = RADIO_INDEX;
                    }

                    syncPlaybackUi();

                    // As on connect, a paused service on this playlist makes the time blink.
                    if ((audioService != null) && isPlaylistPlaying()
                            && (audioService.getState() == AudioService.PlaybackState.Paused))
                        startBlinking();
                }
            }
            else if ("net.mivorio.dev260045.app790948.Radio231447.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
                autoExpandPlaylist();
            
            else if ("net.mivorio.dev260045.app790948.Radio231447.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                final boolean playNow = (audioService != null)
                        && ((null == audioService.getPlaylist())
                            || audioService.getPlaylist().isSamePlaylist(playlist));

                final Playlist.RepeatMode mode = Playlist.RepeatMode.OFF;
                final Playlist.ShuffleMode shuffleMode = getShuffleMode();
                final Playlist playlistObj = Radio231447_PlaylistManager.getCurrentPlaylist();

                if (playlistObj != null)
                {
                    playlist = playlistObj;
                    playlist.repeatMode = mode;
                    playlist.shuffleMode = shuffleMode;

                    // The expanded playlist is not saved here because autoExpandPlaylist asks the
                    // manager to save after expanding.
                    syncServicePlaylist(playlist);
                    refreshAdapter();

                    if (playNow)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = RADIO_INDEX;
                    }
                }

                hideRefreshItem();
            }
            else if ("net.mivorio.dev260045.app790948.Radio231447.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
            }
            else if ("net.mivorio.dev260045.app790948.Radio231447.PlaylistManager.broadcast.ERROR".equals(action))
            {
                // The status names a PlaylistStatus constant; valueOf throws for a name that is
                // not one of them.
                final String status = intent.getStringExtra("net.mivorio.dev260045.app790948.PlaylistManager.extra.STATUS");

                if (status != null)
                {
                    final PlaylistStatus ps = PlaylistStatus.valueOf(status);

                    switch(ps)
                    {
                        // An expand failure ends the refresh progress; load and save failures
                        // change nothing.
                        case ERROR_EXPANDING:
                            hideRefreshItem();
                            break;

                        case ERROR_SAVING:
                        case ERROR_LOADING:
                        default:
                            break;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent)
        {
        }
    }

    /**
     * Applies playback broadcasts to the controls, but only while the service holds this screen's
     * playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent)
        {
            final String action = intent.getAction();

            // Ignore broadcasts while another playlist is playing
            if (!isPlaylistPlaying())
                return;

            if ("net.mivorio.dev260045.app790948.broadcast.STATE_CHANGED".equals(action))
            {
                final String state = intent.getStringExtra("net.mivorio.dev260045.app790948.extra.STATE");
                intent.getIntExtra("net.mivorio.dev260045.app790948.extra.PLAYER_TYPE", 0);
                // The state extra must name a PlaybackState constant; valueOf throws for a null or
                // unknown name.
                final AudioService.PlaybackState ps = AudioService.PlaybackState.valueOf(state);

                switch(ps)
                {
                    case Preparing:
                    {
                        if (audioService != null)
                            setTitleText(audioService.getNowPlayingText());

                        // Preparing shows pause, stops blinking and zeroes progress before any
                        // position arrives.
                        updatePlayControls(true /* isPlaying */);
                        stopBlinking();

                        if (seekBar != null)
                            seekBar.setProgress(0);

                        setTimeText("0:00");
                        break;
                    }

                    case Stopped:
                    {
                        resetProgress();
                        updatePlayControls(false /* isPlaying */);
                        stopBlinking();

                        // Stopping blanks the title unless it already shows no_track.
                        if ((statusText != null) && !statusText.equals(getString(R.string.no_track)))
                            setTitleText("");

                        break;
                    }

                    case Playing:
                    {
                        // Playing restarts the ticker through syncPlaybackUi as well as updating
                        // the buttons.
                        syncPlaybackUi();
                        updatePlayControls(true /* isPlaying */);
                        stopBlinking();
                        break;
                    }

                    case Paused:
                    {
                        updatePlayControls(false /* isPlaying */);
                        startBlinking();
                        break;
                    }

                    default:
                        break;
                }

                // The list is redrawn after every state change so rows can show the new state.
                final RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else if ("net.mivorio.dev260045.app790948.broadcast.POSITION_CHANGED".equals(action))
            {
                if (seekBar != null)
                {
                    // A missing position extra counts as 0.
                    final int position = intent.getIntExtra("net.mivorio.dev260045.app790948.extra.SEEK_POSITION", 0);

                    seekBar.setProgress(position);
                    setTimeText(TimeFormatter.format(position));
                }
                else
                {
                    final int position = intent.getIntExtra("net.mivorio.dev260045.app790948.extra.SEEK_POSITION", 0);

                    setTimeText(TimeFormatter.format(position));
                }
            }
            else if ("net.mivorio.dev260045.app790948.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                String text = intent.getStringExtra("net.mivorio.dev260045.app790948.extra.NOW_PLAYING_TEXT");

                // Empty text becomes no_track; other text is blanked while the service is stopped,
                // unless the title already shows no_track, in which case the new text replaces it.
                if ((text == null) || (text.length() == 0))
                    text = getString(R.string.no_track);
                else
                {
                    if ((audioService != null)
                        && (audioService.getState() == AudioService.PlaybackState.Stopped))
                    {
                        if ((statusText != null) && !statusText.equals(getString(R.string.no_track)))
                            text = "";
                    }
                }

                setTitleText(text);
            }
            else if ("net.mivorio.dev260045.app790948.broadcast.TRACK_CHANGED".equals(action))
            {
            }
            else if ("net.mivorio.dev260045.app790948.broadcast.ERROR".equals(action))
            {
                // Errors replace the title text when a message is present.
                final String error = intent.getStringExtra("net.mivorio.dev260045.app790948.extra.ERROR_MESSAGE");

                if (error != null)
                    setTitleText(error);
            }
        }
    }

    // Brings the cache entries of the playlist in line with the files on storage and the player state.
    final class CacheSyncTask extends AsyncTask
    {
        /**
         * Runs off the main thread against the playlist and cache service fields. For each entry
         * it marks saved items unsaved when storage or the file is gone, marks DOWNLOADED items
         * saved or resets them to NONE by the same test, and reports whether any entry changed.
         */
        @Override
        protected final Object doInBackground(final Object[] params)
        {
            boolean changed = false;

            if ((playlist != null) && (audioCacheService != null))
            {
                final boolean storageReady = NetworkUtils.isStorageAvailable();
                final boolean canDownload = NetworkUtils.isDownloadAllowed();

                if (audioService != null)
                {
                    final boolean playing = playlist.isSamePlaylist(audioService.getPlaylist());
                    // With another playlist in the service, an empty item stands in so no entry is
                    // treated as current.
                    final AudioItem current = playing ? audioService.getCurrentItem() : AudioItem.empty();
                    final int count = playlist.size();

                    // Cancellation is checked before each entry so onStop can end the loop early.
                    for (int index = 0; (index < count) && !isCancelled(); index++)
                    {
                        final AudioItem entry = playlist.getItem(index);

                        if (entry == null)
                            continue;

                        final String url = entry.uri;
                        final boolean isCurrent = entry.isSameAs(current);

                        if (audioCacheService.hasItem(url))
                        {
                            final CacheItem cached = audioCacheService.getItem(url);

                            if (cached.saved)
                            {
                                // Example: an entry marked saved while storage is unavailable is
                                // unmarked and counts as a change.
                                if (!(storageReady && cacheFileExists(url)))
                                {
                                    audioCacheService.setItemSaved(url, false);
                                    changed = true;
                                }
                            }
                            else if (cached.state == CacheItem.CacheState.DOWNLOADED)
                            {
                                if (storageReady && cacheFileExists(url))
                                    audioCacheService.setItemSaved(url, true);
                                else
                                    audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);

                                changed = true;
                            }

                            final CacheItem.CacheState status = cached.state;

                            // Queued entries start downloading when downloads are allowed and the
                            // entry is downloadable and not live.
                            if (canDownload && (status == CacheItem.CacheState.QUEUED))
                            {
                                if (entry.isDownloadable() && !entry.type.isLiveStream())
                                    audioCacheService.download(entry.uri);
                            }
                            else if (((status == CacheItem.CacheState.PLAYING) || (status == CacheItem.CacheState.STREAMING))
                                    && (!playing || !isCurrent))
                            {
                                audioCacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);
                                changed = true;
                            }
                        }

                        // The current entry takes its state from the service: STREAMING or PLAYING
                        // while playing, PAUSED when paused; a stopped service leaves it
                        // unchanged.
                        if (playing && isCurrent)
                        {
                            final CacheItem.CacheState newStatus;

                            if (audioService.isPlaying())
                                newStatus = audioService.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING;
                            else
                            {
                                if (!audioService.isPaused())
                                    continue;

                                newStatus = CacheItem.CacheState.PAUSED;
                            }

                            audioCacheService.setItemStatus(url, newStatus);
                            changed = true;
                        }
                    }
                }
                else
                {
                    // Without a service only the storage checks run; entries whose state needs no
                    // change are skipped before changed is set.
                    final int count = playlist.size();

                    for (int index = 0; (index < count) && !isCancelled(); index++)
                    {
                        final AudioItem entry = playlist.getItem(index);

                        if (entry == null)
                            continue;

                        final String url = entry.uri;

                        if (audioCacheService.hasItem(url))
                        {
                            final CacheItem cached = audioCacheService.getItem(url);

                            if (cached.saved)
                            {
                                if (storageReady && cacheFileExists(url))
                                    continue;

                                audioCacheService.setItemSaved(url, false);
                            }
                            else
                            {
                                if (cached.state != CacheItem.CacheState.DOWNLOADED)
                                    continue;

                                if (storageReady && cacheFileExists(url))
                                    audioCacheService.setItemSaved(url, true);
                                else
                                    audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                            }

                            changed = true;
                        }
                    }
                }
            }

            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled()
        {
        }

        @Override
        protected final void onPostExecute(final Object result)
        {
            // The list is redrawn only when the task was not cancelled and some entry changed.
            final Boolean changed = (Boolean) result;

            if (!isCancelled() && changed && (recyclerView != null))
            {
                final RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
    }
}

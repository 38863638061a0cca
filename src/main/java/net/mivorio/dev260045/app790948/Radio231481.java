/*
 * Drives a station list screen. It shows a playlist of audio items in a RecyclerView, sends play,
 * pause, stop, skip and cache commands to AudioService and AudioCacheService as intents, and
 * repaints its control bar from their local broadcasts. The playlist is either built at once from
 * resource arrays in onCreate, or loaded and expanded by the Radio231481_PlaylistManager service,
 * whose PLAYLIST_LOADED and PLAYLIST_EXPANDED broadcasts hand the result back through that class's
 * shared current playlist. onStart binds the audio service and registers three receivers, and
 * onStop undoes both, so most service calls first check the audioService reference for null.
 * Long-press menu entries open a track info dialog filled by background tasks, share a description
 * of an item, or set a ringtone once the needed permissions are granted.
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

public class Radio231481 extends MivorioActivity
    implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    private static boolean sInitialized;
    /**
     * Tracks the cache service connection: cacheConnection sets it on connect and clears it on
     * disconnect.
     */
    private boolean cacheBound;
    /**
     * When true, the next point that has both a playlist and a service reference starts track 0.
     * onCreate starts it false, and both places that act on it reset it afterwards.
     */
    private boolean needsAutoPlay;
    /**
     * Index read from the launch intent's AutoPlayTrack extra, and only on a fresh start; -1 means
     * none. Whichever of onServiceConnected or updateAdapter first sees both a playlist and a
     * service consumes it and resets it to -1, so it fires at most once.
     */
    private int autoPlayTrack;
    /**
     * Tint computed by applyColorTheme from the toolbar theme; when no theme attribute resolves,
     * it equals toolbarTextColor.
     */
    private int themedColor;
    /**
     * Background colour for the music_controls bar. It is set only when onToolbarSwatchReady
     * receives a colour other than -1.
     */
    private int toolbarColor;
    /**
     * Last text passed to setTrackTitle. It is kept even when the title view is missing, so it can
     * be saved under StatusText and compared against the no_track string by the audio receiver.
     */
    private String statusText;
    /**
     * Created once in the static initializer; isParentReachable asks it with the material key.
     */
    private static MivorioActivity.ThemeChecker activityChecker;
    /**
     * Service instance taken from the binder in onServiceConnected. It is null before the first
     * connection and again after onDestroy, so calls on it are guarded.
     */
    private AudioService audioService;
    /**
     * Set by cacheConnection. While it is null, the context menu sends DOWNLOAD and DELETE intents
     * to AudioCacheService instead of calling the service directly.
     */
    private AudioCacheService audioCacheService;
    /**
     * Local broadcast manager obtained in onCreate. The three receivers below are registered with
     * it in onStart and removed in onStop, so broadcasts reach this screen only while it is
     * started.
     */
    private android.support.v4.content.LocalBroadcastManager broadcastManager;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Background task fetching data for the track info dialog. onPrepareDialog(3) sets it,
     * cancelling the progress dialog or destroying the activity cancels it, and showTrackInfo
     * clears it once a result arrives.
     */
    TrackInfoTask infoTask;
    /**
     * Cache reconciliation task; onStop cancels it and drops the reference.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Cleared together with cacheBound when the cache service disconnects.
     */
    private ServiceTask pendingHelper;
    /**
     * Item whose info the progress dialog is fetching. It is saved under GettingTrackInfo, so
     * after recreation onCreate loads the playlist with no age limit and onPrepareDialog(3) starts
     * the fetch again.
     */
    AudioItem pendingItem;
    private LinearLayoutManager layoutManager;
    protected RecyclerView recyclerView;
    private Playlist playlist;
    /**
     * Holds -1 until onCreate fills it from AppInfo.getAppNameResId. Share actions pass it to
     * AppInfo.getAppName for the fallback text when there is nothing else to describe.
     */
    int colorIndex;
    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType streamType;
    /**
     * serviceBound is true only between onServiceConnected and either onServiceDisconnected or the
     * unbind in onStop. serviceStarting marks a bind request in flight. onStart binds only when
     * both are false; playTrack binds whenever serviceBound is false.
     */
    private boolean serviceBound;
    private boolean serviceStarting;
    /**
     * True between onRetainCustomNonConfigurationInstance and the next onPause.
     */
    private boolean retainingInstance;
    /**
     * These four flags decide which entries onCreateItemContextMenu adds and whether
     * onContextItemSelected acts on them. The constructor enables only sharing, and the ringtone
     * entry also needs isPhone.
     */
    private boolean ringtoneEnabled;
    private boolean notificationEnabled;
    private boolean alarmEnabled;
    private boolean shareEnabled;
    /**
     * When true, the share item stays in the action bar with an icon; otherwise
     * onCreateOptionsMenu removes it.
     */
    private boolean showShareAction;
    /**
     * True when the resource track lists need expanding by the playlist manager. It decides the
     * load path in onCreate, the reload in onRestart and the save in onStop, and it survives
     * recreation in the bundle.
     */
    private boolean playlistExpandable;
    /**
     * Records a refresh progress request made before the refresh menu item existed;
     * onCreateOptionsMenu replays it once the item is found.
     */
    private boolean startProgressWhenReady;
    /**
     * Keeps the refresh entry in the options menu. It is set whenever the playlist is expandable.
     */
    private boolean needRefreshAction;
    /**
     * True while the track info dialog should show. It is set just before showDialog(2), cleared
     * by the dialog's OK button or by a cancel, and saved across recreation.
     */
    boolean showingTrackInfo;
    /**
     * Pending ringtone request, kept across the permission dialogs and the settings page.
     * permissionRequestCode is 1, 2 or 3 for ringtone, notification or alarm.
     * permissionRingtoneType holds the playlist index of the chosen item, which setRingtone
     * receives as its first argument. Both go back to -1 when the request finishes or is declined.
     */
    private int permissionRequestCode;
    private int permissionRingtoneType;
    /**
     * One Toast, created lazily and reused by showToast, so repeated messages update a single
     * toast.
     */
    private Toast toast;
    /**
     * Inflated once in onCreateDialog(2). onPrepareDialog fills its text sections, and
     * onSaveInstanceState reads its scroll position.
     */
    private View trackInfoView;
    /**
     * Vertical scroll of the info dialog's text. It is saved across recreation and reapplied after
     * layout in onPrepareDialog; showTrackInfo resets it to 0 for a new item.
     */
    int trackInfoScrollY;
    /**
     * The info dialog's texts are filled by fillTrackInfo and saved in the bundle, so the dialog
     * can be rebuilt after recreation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Restored from the bundle key LastBad7Html. hasNewBadHtml treats a uri equal to it as not
     * worth a metadata fetch, so onPrepareDialog shows empty info for that stream. Because the
     * field is volatile, a write from another thread is seen by the next read.
     */
    volatile String lastBadHtml;
    /**
     * Refresh menu item found in onCreateOptionsMenu. It is null before the menu is built or when
     * the menu has no refresh entry.
     */
    private MenuItem refreshItem;
    /**
     * The views below are looked up lazily and cached. onStop drops trackTitleView and seekBar,
     * and playTrack drops trackTitleView, so the next lookup finds them again and updatePlaybackUi
     * rewrites the title.
     */
    private TextView trackTitleView;
    private TextView timeCurrentView;
    private SeekBar seekBar;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * Runs the blink step built in the constructor while playback is paused, toggling the elapsed
     * time view.
     */
    private Blinker blinker;
    /**
     * Visibility applied on the next blink step; it flips on every step.
     */
    private boolean blinkVisible;
    /**
     * Created in the constructor on the main thread, where Android builds activities.
     * showTrackInfo and onPrepareDialog post dialog work to it, so that work runs there instead of
     * inside the calling callback.
     */
    private final Handler handler;
    private int toolbarTextColor;
    /**
     * Display rotation read in onCreate.
     */
    private int rotation;
    /**
     * Receives the AudioService binding made by onStart or playTrack.
     */
    private ServiceConnection audioConnection;
    /**
     * Receives an AudioCacheService binding; on connect it points the service at its cache file.
     */
    private ServiceConnection cacheConnection;
    /**
     * Self-rescheduling task that refreshes the seek bar and elapsed time once a second while
     * playing.
     */
    private Runnable progressUpdater;

    /**
     * Sets each index-like field to -1, meaning none yet, and builds the connections, the blinker
     * and the progress task. These are anonymous classes, so they reach the activity's fields
     * directly.
     */
    public Radio231481() {
        colorIndex = -1;
        permissionRequestCode = -1;
        permissionRingtoneType = -1;
        // Default kept until onStart reads the preferred player type.
        streamType = PlayerType.STREAM;
        toast = null;
        // toolbarTextColor and themedColor start at the same constant until applyColorTheme
        // replaces them.
        toolbarTextColor = -536870913;
        themedColor = -536870913;
        serviceBound = false;
        serviceStarting = false;
        ringtoneEnabled = false;
        notificationEnabled = false;
        alarmEnabled = false;
        shareEnabled = true;
        showShareAction = true;
        blinkVisible = false;
        handler = new Handler();
        rotation = -1;
        autoPlayTrack = -1;
        audioConnection = new ServiceConnection() {
            @Override
            public final void onServiceConnected(final ComponentName componentName, final IBinder binder) {
                // The binder must be a ServiceBinder. Its serviceRef may yield null, and the
                // checks below allow for that.
                audioService = (AudioService)((ServiceBinder)binder).serviceRef.get();
                serviceBound = true;
                // Repaints title, time and buttons from the service's current state as soon as the
                // connection exists.
                updatePlaybackUi();
                if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                    startBlinking();
                }
                // Playlist reconciliation. If the service already holds a non-empty playlist that
                // isSamePlaylist matches, the activity adopts the service's object, so both share
                // one current index and state. If the service has no playlist or an empty one, the
                // activity's list is handed over. A different non-empty service playlist is left
                // alone.
                if (playlist != null && audioService != null) {
                    final Playlist servicePlaylist = audioService.getPlaylist();
                    if (servicePlaylist != null && servicePlaylist.size() != 0) {
                        if (playlist.isSamePlaylist(servicePlaylist)) {
                            playlist = servicePlaylist;
                            // Player type 3 is the value the play intents in this class carry.
                            // Auto-play is switched off whenever this screen hands over or adopts
                            // a playlist.
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            final PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.setPlaylist(servicePlaylist);
                            }
                        }
                    }
                    else {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                    }
                    // A launch-time track request starts playback only when the service is
                    // stopped, or paused on another playlist. A playing service, or one paused on
                    // this same list, is left as it is. Either way the request is consumed and
                    // needsAutoPlay is cleared.
                    if (autoPlayTrack >= 0) {
                        if (audioService.isStopped() || (audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist()))) {
                            Radio231481.this.playTrack(autoPlayTrack);
                        }
                        autoPlayTrack = -1;
                        needsAutoPlay = false;
                        return;
                    }
                    // Unlike updateAdapter, this path plays track 0 without checking the service's
                    // state.
                    if (needsAutoPlay) {
                        Radio231481.this.playTrack(0);
                        needsAutoPlay = false;
                    }
                }
            }

            @Override
            public final void onServiceDisconnected(final ComponentName componentName) {
                // Only the flag changes here; audioService keeps its reference until onDestroy.
                serviceBound = false;
            }
        };
        cacheConnection = new ServiceConnection() {
            @Override
            public final void onServiceConnected(final ComponentName componentName, final IBinder binder) {
                audioCacheService = (AudioCacheService)((ServiceBinder)binder).serviceRef.get();
                cacheBound = true;
                // switchFile runs before requestMerge, so the service has selected audio_cache.dat
                // when it is asked to merge this screen's own cache file.
                audioCacheService.switchFile("audio_cache.dat");
                audioCacheService.requestMerge("Radio231481_cache.dat");
            }

            @Override
            public final void onServiceDisconnected(final ComponentName componentName) {
                cacheBound = false;
                pendingHelper = null;
            }
        };
        blinker = new Blinker(new Runnable() {
            @Override
            public void run() {
                // Each Blinker run flips the time view between visible and invisible. The null
                // check covers runs before the view is first looked up.
                if (timeCurrentView != null) {
                    if (blinkVisible) {
                        timeCurrentView.setVisibility(View.VISIBLE);
                    }
                    else {
                        timeCurrentView.setVisibility(View.INVISIBLE);
                    }
                    blinkVisible = !blinkVisible;
                }
            }
        });
        progressUpdater = new Runnable() {
            @Override
            public void run() {
                // Reads the service position each second. A position of -1 shows as 0:00, and the
                // seek bar receives -1 unchanged. The task reposts itself only while isPlaying is
                // true, so pausing or stopping ends the loop and updatePlaybackUi must post it
                // again.
                if (Radio231481.this.audioService != null) {
                    if (Radio231481.this.seekBar != null) {
                        final int position = Radio231481.this.audioService.getPosition();
                        if (position != -1) {
                            Radio231481.this.seekBar.setProgress(position);
                            Radio231481.this.setTimeText(TimeFormatter.format(position));
                        }
                        else {
                            Radio231481.this.seekBar.setProgress(position);
                            Radio231481.this.setTimeText("0:00");
                        }
                        if (Radio231481.this.audioService.isPlaying()) {
                            // Posted on whichever view exists, trying the seek bar first; onStop
                            // removes it from the time view.
                            Radio231481.this.seekBar.postDelayed(this, 1000L);
                        }
                    }
                    else {
                        final int position2 = Radio231481.this.audioService.getPosition();
                        if (position2 != -1) {
                            Radio231481.this.setTimeText(TimeFormatter.format(position2));
                        }
                        else {
                            Radio231481.this.setTimeText("0:00");
                        }
                        if (Radio231481.this.audioService.isPlaying()) {
                            Radio231481.this.timeCurrentView.postDelayed(this, 1000L);
                        }
                    }
                }
            }
        };
    }

    /**
     * Builds the share text. With a title, the present fields follow in parentheses in the order
     * artist, album, year: title Jazz, empty artist, album Live and year 1999 give Jazz (Live,
     * 1999). With none of those fields the title stands alone. A shareable uri is appended after a
     * space. Without a title, the uri alone is used. The result is always wrapped in the
     * listening_to string, even when nothing was found.
     */
    private String describeItem(final AudioItem item) {
        String s = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                final String artist = item.artist;
                final String album = item.album;
                final String year = item.year;
                final boolean hasArtist = artist != null && artist.length() > 0;
                final boolean hasAlbum = album != null && album.length() > 0;
                final boolean hasYear = year != null && year.length() > 0;
                if (hasArtist || hasAlbum || hasYear) {
                    String string = title + " (";
                    if (hasArtist) {
                        string = string + artist;
                        if (hasAlbum) {
                            string = string + ", " + album;
                        }
                        if (hasYear) {
                            string = string + ", " + year;
                        }
                    }
                    else if (hasAlbum) {
                        string = string + album;
                        if (hasYear) {
                            string = string + ", " + year;
                        }
                    }
                    else if (hasYear) {
                        string = string + year;
                    }
                    title = string + ")";
                }
                if (item.hasShareableUri()) {
                    s = (title.length() > 0 ? title + " " : title) + item.uri;
                }
                else {
                    s = title;
                }
            }
            else {
                final String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    s = item.uri;
                }
            }
        }
        return this.getString(R.string.listening_to, s);
    }

    /**
     * Called once writing system settings is allowed. If storage permission is missing, it either
     * explains first (when the platform wants a rationale) or requests it directly; the answer
     * comes back to onRequestPermissionsResult under the same request code. If permission is
     * already granted, request code 1, 2 or 3 becomes ringtone type 1, 2 or 4, the values
     * getRingtoneTypeName names as ringtone, notification and alarm sound.
     */
    private void setRingtoneWithPermission(final int requestCode, final int permissionRingtoneType) {
        this.permissionRequestCode = requestCode;
        this.permissionRingtoneType = permissionRingtoneType;
        // checkSelfPermission returns 0 (PERMISSION_GRANTED) when granted, so any other value
        // means the permission is missing.
        if (android.support.v4.content.ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != 0) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                this.showPermissionDialog(this.getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(final DialogInterface dialogInterface, final int n) {
                        // -1 and -2 are the positive and negative button codes. Only OK goes on to
                        // the system request; any other choice drops the pending request.
                        switch (n) {
                            case -2: {
                                Radio231481.this.permissionRequestCode = -1;
                                Radio231481.this.permissionRingtoneType = -1;
                                break;
                            }
                            case -1: {
                                ActivityCompat.requestPermissions(Radio231481.this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, Radio231481.this.permissionRequestCode);
                                break;
                            }
                            default: {
                                Radio231481.this.permissionRequestCode = -1;
                                Radio231481.this.permissionRingtoneType = -1;
                                break;
                            }
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialogInterface) {
                        Radio231481.this.permissionRequestCode = -1;
                        Radio231481.this.permissionRingtoneType = -1;
                    }
                });
            }
            else {
                // The pending fields stay set, because onRequestPermissionsResult reads
                // permissionRingtoneType.
                ActivityCompat.requestPermissions(this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, requestCode);
            }
        }
        else {
            switch (requestCode) {
                case 1: {
                    this.setRingtone(permissionRingtoneType, 1);
                    break;
                }
                case 2: {
                    this.setRingtone(permissionRingtoneType, 2);
                    break;
                }
                case 3: {
                    this.setRingtone(permissionRingtoneType, 4);
                    break;
                }
                default: {
                    break;
                }
            }
            // Granted path done, so the pending request is cleared at once.
            this.permissionRequestCode = -1;
            this.permissionRingtoneType = -1;
        }
    }

    /**
     * Asks the playlist manager service to load the saved Radio231481_playlist.json, passing n as
     * the maximum age in milliseconds. onCreate passes 0 while the info dialog is being restored
     * and 86400000 (one day) otherwise. The result arrives as PLAYLIST_LOADED, or as
     * PLAYLIST_NOT_LOADED, on which the receiver expands the resource lists instead.
     */
    private void loadPlaylist(final long n) {
        final Intent intent = new Intent("net.mivorio.dev260045.app790948.Radio231481.PlaylistManager.action.LOAD", null, this, Radio231481_PlaylistManager.class);
        intent.putExtra("net.mivorio.dev260045.app790948.PlaylistManager.extra.FILENAME", "Radio231481_playlist.json");
        intent.putExtra("net.mivorio.dev260045.app790948.PlaylistManager.extra.MAX_AGE_MILLISECS", n);
        this.startService(intent);
    }

    /**
     * Both buttons share one listener, which tells them apart by the button code; the cancel
     * listener covers a dialog cancelled without either button.
     */
    private void showPermissionDialog(final String s, final DialogInterface.OnClickListener onClickListener, final DialogInterface.OnCancelListener onCancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(s).setPositiveButton(android.R.string.ok, onClickListener).setNegativeButton(android.R.string.cancel, onClickListener).setOnCancelListener(onCancelListener).create().show();
    }

    /**
     * Entry point for the fetch results. It clears the task and the pending item at once, then
     * posts the dialog work to the handler. The progress dialog 3 is removed, the fields are
     * filled and the scroll is reset. showingTrackInfo is set before showDialog(2), because
     * onPrepareDialog leaves the dialog untouched while that flag is false.
     */
    void showTrackInfo(final AudioItem item, final TrackInfo2 info) {
        this.infoTask = null;
        this.pendingItem = null;
        if (this.handler != null) {
            this.handler.post(new Runnable() {
                @Override
                public void run() {
                    Radio231481.this.removeDialog(3);
                    Radio231481.this.fillTrackInfo(item, info);
                    Radio231481.this.trackInfoScrollY = 0;
                    Radio231481.this.showingTrackInfo = true;
                    Radio231481.this.showDialog(2);
                    Radio231481.this.hasNewBadHtml(item.uri);
                }
            });
        }
    }

    /**
     * TrackInfo2.empty() and null both mean "no metadata": the title is then the bare item title
     * and the server block is empty, which hides that section in onPrepareDialog. When metadata
     * exists, the song title is added below the item title after a blank line.
     */
    private void fillTrackInfo(final AudioItem item, final TrackInfo2 info) {
        String shoutcast;
        if (info != null && info != TrackInfo2.empty()) {
            // Platform line separator, used between the title parts and between the status lines.
            final String property = System.getProperty("line.separator");
            // With a song title, the dialog title becomes the item title, a blank line, then the
            // song: Radio X and Song give Radio X, an empty line, then Song. An empty song title
            // leaves only the item title.
            this.trackInfoTitle = info.getSongTitle().length() > 0 ? item.title + property + property + info.getSongTitle() : item.title;
            // Five lines: online or offline by status (non-zero means online), then current and
            // unique listeners, peak listeners, maximum listeners and bitrate.
            shoutcast = new StringBuilder()
                    .append(this.getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)).append(property)
                    .append(this.getString(R.string.metadata_current_listeners, Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners))).append(property)
                    .append(this.getString(R.string.metadata_peak_listeners, Integer.valueOf(info.peakListeners))).append(property)
                    .append(this.getString(R.string.metadata_max_listeners, Integer.valueOf(info.maxListeners))).append(property)
                    .append(this.getString(R.string.metadata_bitrate, Integer.valueOf(info.bitrate))).toString();
        }
        else {
            this.trackInfoTitle = item.title;
            shoutcast = "";
        }
        this.trackInfoShoutcast = shoutcast;
        // Artist, album and year are always blanked here, so onPrepareDialog hides those sections
        // for every item this class fills.
        this.trackInfoArtist = "";
        this.trackInfoAlbum = "";
        this.trackInfoYear = "";
        // May be null; onPrepareDialog hides the description section for null or empty text.
        this.trackInfoDescription = item.description;
    }

    /**
     * b is the service's playing flag, and it counts only when the service plays this playlist.
     * When both views exist, exactly one of play and pause is visible: pause while playing, play
     * otherwise.
     */
    private void updatePlayPauseButtons(final boolean b) {
        final boolean b2 = b && this.isPlayingThisPlaylist();
        if (this.playButton == null) {
            this.playButton = (ImageButton)this.findViewById(R.id.play);
        }
        if (this.playButton != null) {
            if (b2) {
                this.playButton.setVisibility(View.GONE);
            }
            else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            if (b2) {
                this.pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                this.pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * True for a non-null uri that differs from lastBadHtml. With lastBadHtml null, every non-null
     * uri qualifies; a null uri never does.
     */
    private boolean hasNewBadHtml(final String s) {
        return s != null && !s.equals(lastBadHtml);
    }

    /**
     * Needs the cache service, for the path, and a non-empty name; without either it returns false
     * before touching storage.
     */
    private boolean cachedFileExists(final String fileName) {
        return this.audioCacheService != null && fileName != null && fileName.length() > 0 && new File(this.audioCacheService.getFilePath(fileName)).exists();
    }

    /**
     * Used when the app may not write system settings. OK opens the system page that manages that
     * right for this package, with request code 50, and onActivityResult resumes from the stored
     * fields. Any other choice, or a cancel, clears them.
     */
    private void requestWriteSettingsPermission(final int permissionRequestCode, final int permissionRingtoneType) {
        this.permissionRequestCode = permissionRequestCode;
        this.permissionRingtoneType = permissionRingtoneType;
        this.showPermissionDialog(this.getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(final DialogInterface dialogInterface, final int n) {
                switch (n) {
                    case -2: {
                        Radio231481.this.permissionRequestCode = -1;
                        Radio231481.this.permissionRingtoneType = -1;
                        break;
                    }
                    case -1: {
                        final Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:net.mivorio.dev260045.app790948"));
                        Radio231481.this.startActivityForResult(intent, 50);
                        break;
                    }
                    default: {
                        Radio231481.this.permissionRequestCode = -1;
                        Radio231481.this.permissionRingtoneType = -1;
                        break;
                    }
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(final DialogInterface dialogInterface) {
                Radio231481.this.permissionRequestCode = -1;
                Radio231481.this.permissionRingtoneType = -1;
            }
        });
    }

    /**
     * Ignores null or empty text. One Toast is made lazily and reused, so each call only swaps its
     * text and shows it again.
     */
    private void showToast(final String text) {
        if (text != null && text.length() > 0) {
            if (this.toast == null) {
                this.toast = Toast.makeText(this, (CharSequence)"", Toast.LENGTH_SHORT);
            }
            if (this.toast != null) {
                this.toast.setText((CharSequence)text);
                this.toast.show();
            }
        }
    }

    // Copies the player state of the service's playlist into the freshly loaded playlist and hands it to the service.
    private void syncServicePlaylist(final Playlist loaded) {
        if (this.audioService != null && loaded != null) {
            final Playlist servicePlaylist = this.audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.ensureInitialized();
                if (!servicePlaylist.matches(this.playlist)) {
                    if (!servicePlaylist.isSamePlaylist(loaded)) {
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), this.audioService.getCurrentItem())) {
                        final AudioItem current = this.audioService.getCurrentItem();
                        if (current != null) {
                            index = loaded.indexOf(current);
                            if (index == -1) {
                                index = loaded.indexOfUri(current.uri);
                            }
                        }
                        else {
                            index = -1;
                        }
                    }
                    if (loaded.isValidIndex(index)) {
                        loaded.setCurrentIndex(index);
                    }
                }
                loaded.playbackState = this.audioService.getState();
            }
            this.audioService.setPlaylist(loaded);
            this.audioService.playerType = 3;
        }
    }

    /**
     * Applies the mode to this screen's playlist and to the service's playlist, which may be a
     * different object, then stores it under PLAYLIST_MODE in the named preferences file; commit
     * writes synchronously. The toast shows only for non-empty text, so menu callers pass null to
     * stay silent.
     */
    private void setShuffleMode(final Playlist.ShuffleMode shuffleMode, final String s) {
        if (this.playlist != null) {
            this.playlist.shuffleMode = shuffleMode;
        }
        Playlist v = null;
        if (this.audioService != null) {
            v = this.audioService.getPlaylist();
        }
        if (v != null) {
            v.shuffleMode = shuffleMode;
        }
        final SharedPreferences prefs = this.getPrefs();
        if (prefs != null) {
            final SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString("PLAYLIST_MODE", shuffleMode.name());
                edit.commit();
            }
        }
        if (s != null && s.length() > 0) {
            this.showToast(s);
        }
    }

    /**
     * Same pattern as setShuffleMode, except that the service gets the mode through its
     * setRepeatMode method; the value is stored under REPEAT_MODE.
     */
    private void setRepeatMode(final Playlist.RepeatMode repeatMode, final String s) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(repeatMode);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = repeatMode;
        }
        final SharedPreferences prefs = this.getPrefs();
        if (prefs != null) {
            final SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString("REPEAT_MODE", repeatMode.name());
                edit.commit();
            }
        }
        if (s != null && s.length() > 0) {
            this.showToast(s);
        }
    }

    private void setTimeText(final String text) {
        // The view is looked up on first use; if it is not found, the text is dropped.
        if (this.timeCurrentView == null) {
            this.timeCurrentView = (TextView)this.findViewById(R.id.time_current);
        }
        if (this.timeCurrentView != null) {
            this.timeCurrentView.setText((CharSequence)text);
        }
    }

    /**
     * A textColor of -1 means the colour comes from the toolbar theme attribute; if that attribute
     * resolves to nothing, toolbarTextColor keeps its previous value. themedColor then becomes the
     * theme's tint of that colour, or the colour itself when there is no theme. The colour is
     * applied to the play, pause and stop icons with SRC_IN, so they take it as a flat fill, and
     * to the title and time texts.
     */
    private void applyColorTheme(int textColor) {
        if (textColor == -1) {
            final int themeResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (themeResId != 0) {
                textColor = ThemeUtils.getTextColor(ThemeUtils.obtainTheme(this, themeResId));
                this.toolbarTextColor = textColor;
            }
        }
        else {
            this.toolbarTextColor = textColor;
        }
        this.themedColor = this.toolbarTextColor;
        final int themeResId2 = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (themeResId2 != 0) {
            this.themedColor = ThemeUtils.getTintColor(ThemeUtils.obtainTheme(this, themeResId2), this.toolbarTextColor);
        }
        final ImageView imageView = (ImageView)this.findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(this.toolbarTextColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView imageView2 = (ImageView)this.findViewById(R.id.pause);
        if (imageView2 != null) {
            imageView2.setColorFilter(this.toolbarTextColor, PorterDuff.Mode.SRC_IN);
        }
        final TextView textView = (TextView)this.findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(this.toolbarTextColor);
        }
        final TextView textView2 = (TextView)this.findViewById(R.id.time_current);
        if (textView2 != null) {
            textView2.setTextColor(this.toolbarTextColor);
        }
        final ImageView imageView3 = (ImageView)this.findViewById(R.id.stop);
        if (imageView3 != null) {
            imageView3.setColorFilter(this.toolbarTextColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * n is the playlist index and n2 the ringtone type 1, 2 or 4. A toast refuses the request when
     * external storage is not mounted, there is no playlist, the index is invalid, the item is a
     * live stream, or type 1 is asked for on a device without a phone radio. Otherwise
     * SetRingtoneService receives the item, the playlist folder and the type.
     */
    private void setRingtone(final int n, final int n2) {
        if ("mounted".equals(Environment.getExternalStorageState())) {
            if (this.playlist != null) {
                AudioItem item = null;
                if (this.playlist.isValidIndex(n)) {
                    item = this.playlist.getItem(n);
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, (CharSequence)this.getString(R.string.unable_to_set_live_stream, new Object[] { this.getRingtoneTypeName(n2) }), Toast.LENGTH_LONG).show();
                    }
                    else if (!this.isPhone() && n2 == 1) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                    else {
                        final Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("net.mivorio.dev260045.app790948.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("net.mivorio.dev260045.app790948.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                        intent.putExtra("net.mivorio.dev260045.app790948.SetRingtoneService.RINGTONE_TYPE", n2);
                        this.startService(intent);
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
            Toast.makeText(this, (CharSequence)this.getString(R.string.unable_to_set_no_external_storage, new Object[] { this.getRingtoneTypeName(n2) }), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * The text is stored before the view lookup, so the saved state is right even when the view is
     * not inflated yet.
     */
    private void setTrackTitle(final String statusText) {
        this.statusText = statusText;
        if (this.trackTitleView == null) {
            this.trackTitleView = (TextView)this.findViewById(R.id.track_title);
        }
        if (this.trackTitleView != null) {
            this.trackTitleView.setText((CharSequence)statusText);
        }
    }

    /**
     * Sets the current index first, so the playlist handed to the service already points at track
     * n. The item check goes through the adapter, so the list must have been built. The play
     * intent carries the index. With no connection, the same intent is used to bind with flag 1
     * (BIND_AUTO_CREATE) and onServiceConnected repaints later; otherwise updatePlaybackUi
     * repaints now.
     */
    private void playTrack(final int n) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(n);
        }
        final PlaylistAdapter adapter = (PlaylistAdapter)this.recyclerView.getAdapter();
        final AudioItem audioItem = adapter != null ? (AudioItem)adapter.getItem(n) : null;
        if (audioItem != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.playerType = 3;
            this.audioService.setAutoPlay(false);
            final Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            intent.putExtra("net.mivorio.dev260045.app790948.extra.TRACK_INDEX", n);
            this.startService(intent);
            // Dropping the cached title view makes updatePlaybackUi look it up again and write the
            // new now-playing text, since it sets the title only when that view is not cached.
            this.trackTitleView = null;
            if (!this.serviceBound) {
                this.serviceStarting = true;
                this.bindService(intent, this.audioConnection, 1);
            }
            else {
                this.updatePlaybackUi();
            }
        }
    }

    /**
     * Maps ringtone types 4, 2 and 1 to their display names. Any other value throws
     * IllegalArgumentException; the callers shown pass one of the three.
     */
    private String getRingtoneTypeName(final int n) {
        int n2 = 0;
        switch (n) {
            case 4: {
                n2 = R.string.alarm_sound;
                break;
            }
            case 2: {
                n2 = R.string.notification_sound;
                break;
            }
            case 1: {
                n2 = R.string.ringtone;
                break;
            }
            default: {
                throw new IllegalArgumentException("Invalid type: " + n);
            }
        }
        return this.getString(n2);
    }

    private static String getAnalyticsEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Starts a full rebuild. An expander holding the playlist path, the current shuffle mode and
     * repeat OFF is stored as the manager's current playlist. The EXPAND intent passes the four
     * resource array ids and asks the service to save after expanding. The refresh progress stays
     * visible until PLAYLIST_EXPANDED or an ERROR_EXPANDING status hides it.
     */
    private void refreshPlaylist() {
        final Intent intent = new Intent("net.mivorio.dev260045.app790948.Radio231481.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Radio231481_PlaylistManager.class);
        final Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
        playlistExpander.path = "Radio231481/radio_playlist_790948_260045_231481";
        playlistExpander.source = Playlist.PlaylistSource.AUTOMATIC;
        playlistExpander.shuffleMode = this.getPlaylistMode();
        playlistExpander.repeatMode = Playlist.RepeatMode.OFF;
        playlistExpander.id = this.getClass().getName();
        Radio231481_PlaylistManager.setCurrentPlaylist(playlistExpander.build());
        intent.putExtra("net.mivorio.dev260045.app790948.PlaylistManager.extra.FILES_RES_ID", R.array.Radio231481_track_files);
        intent.putExtra("net.mivorio.dev260045.app790948.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio231481_track_titles);
        intent.putExtra("net.mivorio.dev260045.app790948.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio231481_track_descriptions);
        intent.putExtra("net.mivorio.dev260045.app790948.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio231481_track_types);
        intent.putExtra("net.mivorio.dev260045.app790948.PlaylistManager.extra.FILENAME", "Radio231481_playlist.json");
        intent.putExtra("net.mivorio.dev260045.app790948.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(intent);
        this.showRefreshProgress();
    }

    /**
     * Creates the adapter on first use, with this activity as click and context menu listener;
     * later calls only swap its playlist. It scrolls to the listIndex saved by savePreferences.
     * Last, it consumes a pending auto-play request, playing only when the service is stopped or
     * paused on another playlist. A specific track takes precedence over needsAutoPlay, which
     * plays track 0.
     */
    private void updateAdapter() {
        if (this.recyclerView == null) {
            return;
        }
        if (this.recyclerView.getAdapter() == null) {
            this.recyclerView.setAdapter((RecyclerView.Adapter)new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_radio231481));
        }
        else {
            final PlaylistAdapter adapter = (PlaylistAdapter)this.recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(this.playlist);
            }
        }
        // listIndex lives in this activity's own preferences, unlike the modes kept in the file
        // named by getPrefs.
        final SharedPreferences preferences = this.getPreferences(Context.MODE_PRIVATE);
        if (preferences != null) {
            final int int1 = preferences.getInt("listIndex", 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(int1);
            }
        }
        if (this.playlist != null && this.audioService != null) {
            if (this.autoPlayTrack >= 0) {
                final boolean a = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || (this.audioService.isPaused() && !a)) {
                    this.playTrack(this.autoPlayTrack);
                }
                this.autoPlayTrack = -1;
                this.needsAutoPlay = false;
            }
            else if (this.needsAutoPlay) {
                final boolean a2 = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || (this.audioService.isPaused() && !a2)) {
                    this.playTrack(0);
                }
                this.needsAutoPlay = false;
            }
        }
    }

    /**
     * Named preferences file holding PLAYLIST_MODE and REPEAT_MODE.
     */
    private SharedPreferences getPrefs() {
        return this.getSharedPreferences("net.mivorio.dev260045.app790948.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * The mode comes from the playlist, then the service, and is SEQUENTIAL when neither is
     * there.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        Playlist.ShuffleMode mode = null;
        if (mode == null) {
            if (this.playlist != null) {
                return this.playlist.shuffleMode;
            }
            if (this.audioService != null) {
                return this.audioService.getShuffleMode();
            }
            // Reached only when neither the playlist nor the service exists.
            mode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return mode;
    }

    /**
     * Saves the first fully visible row, falling back to 0 when the layout manager reports -1 for
     * none. It also saves the playlist's playback state name and current index. It runs in onPause
     * and before a manual refresh, and only once the layout manager exists.
     */
    private void savePreferences() {
        if (this.layoutManager != null) {
            int listIndex = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1) {
                listIndex = 0;
            }
            final SharedPreferences preferences = this.getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                final SharedPreferences.Editor edit = preferences.edit();
                if (edit != null) {
                    edit.putInt("listIndex", listIndex);
                    if (this.playlist != null) {
                        edit.putString("playerState", this.playlist.playbackState.name());
                        edit.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }
                    edit.commit();
                }
            }
        }
    }

    /**
     * Compares lists with isSamePlaylist, not object identity, so a reloaded copy of the same stations
     * still counts as ours.
     */
    private boolean isPlayingThisPlaylist() {
        return this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist());
    }

    /**
     * Stops the blinker and forces the time text visible, so a pause blink never leaves it hidden.
     * It acts only once the time view has been looked up.
     */
    private void stopBlinking() {
        if (this.blinker != null && this.timeCurrentView != null) {
            this.blinker.stop();
            this.timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    private void startBlinking() {
        if (this.blinker != null) {
            this.blinker.start();
        }
    }

    private void resetProgress() {
        if (this.seekBar == null) {
            this.seekBar = (SeekBar)this.findViewById(R.id.seekbar);
        }
        if (this.seekBar != null) {
            this.seekBar.setProgress(0);
        }
        this.setTimeText("0:00");
    }

    /**
     * Before API level 23 there is no separate right to write system settings, so
     * Settings.System.canWrite is asked only on later versions.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT < 23 || Settings.System.canWrite(this);
    }

    private boolean isPhone() {
        // A device counts as a phone unless its phone type is 0 (PHONE_TYPE_NONE); a missing
        // TelephonyManager also counts as a phone.
        final TelephonyManager telephonyManager = (TelephonyManager)this.getSystemService("phone");
        return telephonyManager == null || telephonyManager.getPhoneType() != 0;
    }

    /**
     * Expanding the refresh item's action view shows the progress. When the item does not exist
     * yet, the request is remembered for onCreateOptionsMenu.
     */
    private void showRefreshProgress() {
        if (this.refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(this.refreshItem);
            this.startProgressWhenReady = false;
        }
        else {
            this.startProgressWhenReady = true;
        }
    }

    /**
     * Also clears a remembered request, so a later menu build does not show progress.
     */
    private void hideRefreshProgress() {
        if (this.refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshItem);
        }
        this.startProgressWhenReady = false;
    }

    /**
     * Does nothing unless the service plays this playlist. With a current track it writes the
     * title (only when the title view is not cached), the elapsed time (0:00 for position -1), and
     * while playing it restarts the progress loop. removeCallbacks before postDelayed keeps a
     * single loop running, however often this is called.
     */
    private void updatePlaybackUi() {
        if (this.audioService != null && this.isPlayingThisPlaylist()) {
            if (this.audioService.hasCurrentTrack()) {
                if (this.trackTitleView == null) {
                    this.setTrackTitle(this.audioService.getNowPlayingText());
                }
                final int position = this.audioService.getPosition();
                if (position != -1) {
                    this.setTimeText(TimeFormatter.format(position));
                }
                else {
                    this.setTimeText("0:00");
                }
                if (this.audioService.isPlaying() && this.timeCurrentView != null) {
                    this.timeCurrentView.removeCallbacks(this.progressUpdater);
                    this.timeCurrentView.postDelayed(this.progressUpdater, 1000L);
                }
            }
            else {
                this.setTimeText("0:00");
            }
            this.updatePlayPauseButtons(this.audioService.isPlaying());
        }
    }

    /**
     * Publishes this playlist as the manager's current playlist, then starts a SAVE into the same
     * JSON file that loadPlaylist reads.
     */
    private void savePlaylist() {
        final Intent intent = new Intent("net.mivorio.dev260045.app790948.Radio231481.PlaylistManager.action.SAVE", null, this, Radio231481_PlaylistManager.class);
        intent.putExtra("net.mivorio.dev260045.app790948.PlaylistManager.extra.FILENAME", "Radio231481_playlist.json");
        Radio231481_PlaylistManager.setCurrentPlaylist(this.playlist);
        this.startService(intent);
    }

    @Override
    public final void onItemClick(final int n) {
        // Negative positions, such as RecyclerView's -1 for no position, are ignored.
        if (n < 0) {
            return;
        }
        this.playTrack(n);
        getAnalyticsEventName();
        this.getActivityTitleForAnalytics();
    }

    /**
     * The group id selects the action and the item id carries the playlist index: 6 is track info
     * (only when the item exists), 1 ringtone (also needs a phone), 2 notification, 3 alarm, 4
     * share. onContextItemSelected decodes the same pairs.
     */
    @Override
    public final void onCreateItemContextMenu(final ContextMenu contextMenu, final int n) {
        if (this.playlist == null || !this.playlist.isValidIndex(n)) {
            return;
        }
        final AudioItem item = this.playlist.getItem(n);
        if (item != null) {
            contextMenu.setHeaderTitle((CharSequence)item.title);
            contextMenu.add(6, n, 0, R.string.audio_context_menu_track_info);
        }
        else {
            contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        if (this.ringtoneEnabled && this.isPhone()) {
            contextMenu.add(1, n, 0, R.string.audio_context_menu_ringtone);
        }
        if (this.notificationEnabled) {
            contextMenu.add(2, n, 0, R.string.audio_context_menu_notification_sound);
        }
        if (this.alarmEnabled) {
            contextMenu.add(3, n, 0, R.string.audio_context_menu_alarm_sound);
        }
        if (this.shareEnabled) {
            contextMenu.add(4, n, 0, R.string.audio_context_menu_share);
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Radio231481_activity_title);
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
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared checker created in the static initializer.
        return Radio231481.activityChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onActivityResult(final int n, final int resultCode, final Intent intent) {
        // Request 50 comes back from the write settings page. If the right is now granted and a
        // request is pending, the flow resumes at the storage permission step; otherwise the
        // request is dropped. Other codes go only to the superclass.
        if (n == 50) {
            if (this.canWriteSettings()) {
                if (this.permissionRequestCode != -1 && this.permissionRingtoneType != -1) {
                    this.setRingtoneWithPermission(this.permissionRequestCode, this.permissionRingtoneType);
                }
            }
            else {
                this.permissionRequestCode = -1;
                this.permissionRingtoneType = -1;
            }
        }
        super.onActivityResult(n, resultCode, intent);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(final View view) {
        if (view == null) {
            return;
        }
        final int id = view.getId();
        if (id == R.id.play) {
            if (this.audioService != null) {
                this.audioService.setPlaylist(this.playlist);
                this.audioService.playerType = 3;
                final Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                int c;
                if (this.playlist != null) {
                    c = this.playlist.getCurrentIndex();
                }
                else {
                    c = 0;
                }
                intent.putExtra("net.mivorio.dev260045.app790948.extra.TRACK_INDEX", c);
                intent.putExtra("net.mivorio.dev260045.app790948.extra.PLAYER_TYPE", 3);
                this.startService(intent);
                getAnalyticsEventName();
                this.getActivityTitleForAnalytics();
            }
        }
        else if (id == R.id.pause) {
            if (this.audioService != null) {
                this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
            }
        }
        else if (id == R.id.stop) {
            if (this.audioService != null) {
                this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
            }
        }
        else if (id == R.id.prev) {
            if (this.isPlayingThisPlaylist()) {
                this.startService(new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass()));
            }
            else if (this.playlist != null) {
                this.playlist.previous();
                final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else if (id == R.id.next) {
            if (this.isPlayingThisPlaylist()) {
                this.startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
            }
            else if (this.playlist != null) {
                this.playlist.advance(Playlist.AdvanceMode.MANUAL);
                final RecyclerView.Adapter adapter2 = this.recyclerView.getAdapter();
                if (adapter2 != null) {
                    adapter2.notifyDataSetChanged();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else if (id == R.id.indicator_shuffle) {
            // Toggles between the two modes: any mode other than SEQUENTIAL counts as on and
            // switches back to SEQUENTIAL.
            if (this.getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
            }
            else {
                this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
            }
        }
        else if (id == R.id.indicator_repeat) {
            // The switch starts from the playlist's current mode, so each tap moves to the next one.
            final Playlist.RepeatMode repeatMode = this.playlist != null ? this.playlist.repeatMode : Playlist.RepeatMode.OFF;
            switch (repeatMode) {
                case OFF: {
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
                    break;
                }
                case ONE_TRACK: {
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
                    break;
                }
                case ALL_TRACKS: {
                    this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
                    break;
                }
                default: {
                    break;
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(final MenuItem menuItem) {
        final int itemId = menuItem.getItemId();
        if (itemId == -1) {
            return super.onContextItemSelected(menuItem);
        }
        final int groupId = menuItem.getGroupId();
        if (groupId == 6) {
            if (this.playlist != null) {
                final AudioItem item = this.playlist.getItem(itemId);
                if (item != null) {
                    item.type.isLiveStream();
                    this.pendingItem = item;
                    this.showDialog(3);
                }
            }
            return true;
        }
        switch (groupId) {
            case 1: {
                if (this.ringtoneEnabled) {
                    if (this.canWriteSettings()) {
                        this.setRingtoneWithPermission(1, itemId);
                        return true;
                    }
                    this.requestWriteSettingsPermission(1, itemId);
                    return true;
                }
                break;
            }
            case 2: {
                if (this.notificationEnabled) {
                    if (this.canWriteSettings()) {
                        this.setRingtoneWithPermission(2, itemId);
                        return true;
                    }
                    this.requestWriteSettingsPermission(2, itemId);
                    return true;
                }
                break;
            }
            case 3: {
                if (this.alarmEnabled) {
                    if (this.canWriteSettings()) {
                        this.setRingtoneWithPermission(3, itemId);
                        return true;
                    }
                    this.requestWriteSettingsPermission(3, itemId);
                    return true;
                }
                break;
            }
            case 4: {
                if (this.shareEnabled) {
                    Intent intent = null;
                    if (this.playlist != null) {
                        final AudioItem item = this.playlist.getItem(itemId);
                        if (item != null) {
                            String string;
                            if ((string = this.describeItem(item)).length() == 0) {
                                string = this.getString(R.string.listening_to, new Object[] { AppInfo.getAppName(this, this.colorIndex) });
                            }
                            (intent = new Intent("android.intent.action.SEND")).setType("text/plain");
                            intent.putExtra("android.intent.extra.TEXT", string);
                        }
                        else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        this.startActivity(intent);
                        return true;
                    }
                }
                break;
            }
            default: {
                switch (groupId) {
                    case 11: {
                        if (this.playlist != null) {
                            final AudioItem item = this.playlist.getItem(itemId);
                            // Only downloadable items that are not live streams get past this
                            // check; others end at return true with nothing done.
                            if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
                                // Two distinct request codes from RequestCodes.next keep the play
                                // and load PendingIntents apart, since PendingIntents with equal
                                // intents and request codes count as the same one. The play intent
                                // names the track, player type 3, playlist id, manager prefix and
                                // title, and carries a PendingIntent for the manager's load
                                // intent.
                                final int requestCode = RequestCodes.next();
                                final Playlist playlist = this.playlist;
                                final String title = item.title;
                                final Intent playIntent = new Intent("net.mivorio.dev260045.app790948.audio.action.PLAY", null, this, AudioService.class);
                                playIntent.putExtra("net.mivorio.dev260045.app790948.extra.TRACK_INDEX", itemId);
                                playIntent.putExtra("net.mivorio.dev260045.app790948.extra.PLAYER_TYPE", 3);
                                if (playlist != null) {
                                    playIntent.putExtra("net.mivorio.dev260045.app790948.extra.PLAYLIST_ID", playlist.id);
                                }
                                playIntent.putExtra("net.mivorio.dev260045.app790948.extra.PLAYLIST_MANAGER_PREFIX", Radio231481_PlaylistManager.getActionPrefix());
                                if (title != null && !title.isEmpty()) {
                                    playIntent.putExtra("net.mivorio.dev260045.app790948.extra.TITLE", title);
                                }
                                final Intent loadIntent = Radio231481_PlaylistManager.createLoadIntent(this, "Radio231481_playlist.json");
                                playIntent.putExtra("net.mivorio.dev260045.app790948.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                                final PendingIntent service = PendingIntent.getService(this, requestCode, playIntent, 0);
                                if (service != null) {
                                    // A bound cache service queues the download directly with the
                                    // play PendingIntent. Otherwise a DOWNLOAD intent with
                                    // AUTOPLAY set to true carries it. Either way control leaves
                                    // the switch for the lines after it.
                                    if (this.audioCacheService != null) {
                                        this.audioCacheService.queueDownload(item.uri, false, true, service);
                                        break;
                                    }
                                    final Intent downloadIntent = new Intent("net.mivorio.dev260045.app790948.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra("net.mivorio.dev260045.app790948.extra.FROM_URI", item.uri);
                                    downloadIntent.putExtra("net.mivorio.dev260045.app790948.extra.AUTOPLAY", true);
                                    downloadIntent.putExtra("net.mivorio.dev260045.app790948.extra.AUTOPLAY_INTENT", service);
                                    this.startService(downloadIntent);
                                    break;
                                }
                                // getService returned null, so nothing could start playback after
                                // the download.
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                return true;
                            }
                        }
                        return true;
                    }
                    case 12: {
                        // Plain download without auto-play, through the bound service or through a
                        // DOWNLOAD intent.
                        if (this.playlist != null) {
                            final AudioItem item = this.playlist.getItem(itemId);
                            if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
                                if (this.audioCacheService != null) {
                                    this.audioCacheService.download(item.uri);
                                    return true;
                                }
                                final Intent downloadIntent = new Intent("net.mivorio.dev260045.app790948.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("net.mivorio.dev260045.app790948.extra.FROM_URI", item.uri);
                                downloadIntent.putExtra("net.mivorio.dev260045.app790948.extra.AUTOPLAY", false);
                                this.startService(downloadIntent);
                                return true;
                            }
                        }
                        return true;
                    }
                    case 13: {
                        // Cancelling needs the bound cache service; without it nothing is sent.
                        if (this.playlist != null && this.audioCacheService != null) {
                            final AudioItem item = this.playlist.getItem(itemId);
                            if (item != null) {
                                this.audioCacheService.cancelDownload(item.uri);
                                return true;
                            }
                        }
                        return true;
                    }
                    case 14:
                    case 15: {
                        this.playTrack(itemId);
                        break;
                    }
                    case 16: {
                        // Pause and stop act only when the service plays this playlist and the
                        // item is its current track.
                        if (this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                            this.audioService.playerType = 3;
                            this.audioService.setAutoPlay(false);
                            this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                            return true;
                        }
                        return true;
                    }
                    case 17: {
                        if (this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                            this.audioService.playerType = 3;
                            this.audioService.setAutoPlay(false);
                            this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                            return true;
                        }
                        return true;
                    }
                    case 18: {
                        // Resets stored progress for the item. For the current track of the
                        // playing list, the service position is reset and the cache progress set
                        // to 0; for any other item only the cache progress is reset, which needs
                        // the cache service. The list is redrawn after a change.
                        if (this.audioService != null && this.playlist != null) {
                            boolean changed = false;
                            if (this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                                this.audioService.playerType = 3;
                                this.audioService.setAutoPlay(false);
                                this.audioService.resetPosition();
                                if (this.audioCacheService != null) {
                                    this.audioCacheService.updateProgress(this.playlist.getUri(itemId), 0);
                                }
                                changed = true;
                            }
                            else if (this.audioCacheService != null) {
                                this.audioCacheService.updateProgress(this.playlist.getUri(itemId), 0);
                                changed = true;
                            }
                            if (changed) {
                                final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                                if (adapter != null) {
                                    adapter.notifyDataSetChanged();
                                    return true;
                                }
                            }
                        }
                        return true;
                    }
                    case 19: {
                        // Deletes the cached file through the bound service, or through a DELETE
                        // intent when unbound.
                        if (this.playlist != null) {
                            final AudioItem item = this.playlist.getItem(itemId);
                            if (item != null) {
                                if (this.audioCacheService != null) {
                                    this.audioCacheService.deleteItem(item.uri);
                                    return true;
                                }
                                final Intent deleteIntent = new Intent("net.mivorio.dev260045.app790948.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                                deleteIntent.putExtra("net.mivorio.dev260045.app790948.extra.FROM_URI", item.uri);
                                this.startService(deleteIntent);
                                return true;
                            }
                        }
                        return true;
                    }
                    default: {
                        return super.onContextItemSelected(menuItem);
                    }
                }
                // Reached by the breaks from groups 11, 14 and 15.
                getAnalyticsEventName();
                this.getActivityTitleForAnalytics();
                return true;
            }
        }
        // Disabled features, and a share that produced no intent, end here while still reporting
        // the item as handled.
        return true;
    }

    @Override
    public void onCreate(final Bundle bundle) {
        super.onCreate(bundle);
        this.broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
        this.setToolbarTitle(R.string.Radio231481_activity_title);
        final ViewStub viewStub = (ViewStub)this.findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.radio_controls);
            // -1 (View.NO_ID) leaves the inflated layout's own id in place; a null inflate result
            // hides the stub.
            viewStub.setInflatedId(-1);
            if (viewStub.inflate() == null) {
                viewStub.setVisibility(View.GONE);
            }
        }
        if (this.playButton == null) {
            this.playButton = (ImageButton)this.findViewById(R.id.play);
        }
        if (this.playButton != null) {
            this.playButton.setOnClickListener((View.OnClickListener)this);
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener((View.OnClickListener)this);
        }
        if (this.stopButton == null) {
            this.stopButton = (ImageButton)this.findViewById(R.id.stop);
        }
        if (this.stopButton != null) {
            this.stopButton.setOnClickListener((View.OnClickListener)this);
        }
        this.recyclerView = (RecyclerView)this.findViewById(R.id.recycler);
        // Tells the RecyclerView that adapter changes do not change its own size.
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager((RecyclerView.LayoutManager)this.layoutManager);
        if (this.colorIndex == -1) {
            this.colorIndex = AppInfo.getAppNameResId(this);
        }
        boolean b = false;
        // b becomes true when the info dialog was open or its fetch was pending.
        if (bundle != null) {
            this.showingTrackInfo = bundle.getBoolean("ShowingTrackInfo");
            b = this.showingTrackInfo;
            this.lastBadHtml = bundle.getString("LastBad7Html");
            this.pendingItem = (AudioItem)bundle.getParcelable("GettingTrackInfo");
            if (this.pendingItem != null) {
                b = true;
            }
            this.trackInfoTitle = bundle.getString("TrackInfoTitle");
            this.trackInfoAlbum = bundle.getString("TrackInfoAlbum");
            this.trackInfoArtist = bundle.getString("TrackInfoArtist");
            this.trackInfoYear = bundle.getString("TrackInfoYear");
            this.trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
            this.trackInfoDescription = bundle.getString("TrackInfoDescription");
            this.trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
            this.statusText = bundle.getString("StatusText");
            if (this.statusText != null) {
                this.setTrackTitle(this.statusText);
            }
            this.startProgressWhenReady = bundle.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = bundle.getBoolean("NeedRefreshAction");
            this.playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
        }
        final Intent intent = this.getIntent();
        // The launch intent's AutoPlayTrack is read only on a fresh start, so recreation does not
        // replay it.
        if (intent != null && bundle == null) {
            this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        this.needsAutoPlay = false;
        if (!Radio231481_PlaylistManager.isLoadingOrExpanding(this)) {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Radio231481_track_types, R.array.Radio231481_track_files);
            if (this.playlistExpandable) {
                this.needRefreshAction = true;
                // One day in milliseconds, the normal maximum age for the saved playlist; 0 is
                // used instead while the info dialog is being restored.
                final long n = 86400000L;
                if (this.showingTrackInfo || b) {
                    loadPlaylist(0L);
                }
                else {
                    loadPlaylist(n);
                }
            }
            else {
                // Synchronous path: tracks come straight from the four resource arrays, with the
                // same path, shuffle mode, repeat OFF and class-name id that refreshPlaylist sets.
                final Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
                playlistExpander.path = "Radio231481/radio_playlist_790948_260045_231481";
                final Playlist.PlaylistExpander loaded = playlistExpander.addTracks(this, R.array.Radio231481_track_files, R.array.Radio231481_track_titles, R.array.Radio231481_track_descriptions, R.array.Radio231481_track_types);
                loaded.source = Playlist.PlaylistSource.AUTOMATIC;
                loaded.shuffleMode = this.getPlaylistMode();
                loaded.repeatMode = Playlist.RepeatMode.OFF;
                loaded.id = this.getClass().getName();
                this.playlist = loaded.build();
                this.updateAdapter();
            }
        }
        else {
            if (bundle == null) {
                this.playlistExpandable = Playlist.isExpandable(this, R.array.Radio231481_track_types, R.array.Radio231481_track_files);
                this.needRefreshAction = this.playlistExpandable;
            }
            if (Radio231481_PlaylistManager.isExpanding(this)) {
                this.showRefreshProgress();
            }
        }
        // Hardware volume keys adjust the music stream while this screen is in front.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdHelper.loadContentAd(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));
        final Display defaultDisplay = ((WindowManager)this.getSystemService("window")).getDefaultDisplay();
        if (defaultDisplay != null) {
            this.rotation = defaultDisplay.getRotation();
        }
        // -1 makes applyColorTheme derive the text colour from the toolbar theme until
        // onToolbarSwatchReady supplies one.
        this.applyColorTheme(-1);
    }

    @Override
    protected Dialog onCreateDialog(final int n) {
        switch (n) {
            default: {
                return super.onCreateDialog(n);
            }
            case 2: {
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(final DialogInterface dialogInterface, final int n) {
                        Radio231481.this.showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialogInterface) {
                        Radio231481.this.showingTrackInfo = false;
                    }
                }).create();
            }
            case 3: {
                final ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(this.getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialogInterface) {
                        if (Radio231481.this.infoTask != null) {
                            Radio231481.this.infoTask.cancel(true);
                            Radio231481.this.infoTask = null;
                            Radio231481.this.pendingItem = null;
                            Radio231481.this.removeDialog(3);
                        }
                    }
                });
                return (Dialog)progressDialog;
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        final MenuInflater menuInflater = this.getMenuInflater();
        menuInflater.inflate(R.menu.radio_list_options_menu, menu);
        if (this.showShareAction) {
            final MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(2);
            }
            if (item != null) {
                item.setShowAsAction(2);
                item.setIcon(R.drawable.ic_share_black_24dp);
            }
        }
        else {
            menu.removeItem(R.id.share);
        }
        if (this.needRefreshAction) {
            this.refreshItem = menu.findItem(R.id.refresh);
            if (this.startProgressWhenReady) {
                this.showRefreshProgress();
            }
        }
        else {
            this.refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadContentAd(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onDestroy() {
        if (this.infoTask != null) {
            this.infoTask.cancel(true);
            this.infoTask = null;
        }
        this.pendingItem = null;
        this.audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem menuItem) {
        boolean handled;
        switch (menuItem.getItemId()) {
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }
            case R.id.refresh: {
                this.savePreferences();
                this.refreshPlaylist();
                getAnalyticsEventName();
                this.getActivityTitleForAnalytics();
                handled = true;
                break;
            }
            case R.id.repeat_mode_all: {
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, (String)null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            }
            case R.id.repeat_mode_off: {
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.OFF, (String)null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            }
            case R.id.repeat_mode_single: {
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, (String)null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            }
            case R.id.share: {
                // Share text: with a current service track, the now-playing text (unless it is
                // empty or the no_track text) wrapped in listening_to, plus the shareable uri.
                // Without a service track, it is describeItem of the playlist's current item. When
                // all of that is empty, the app name is used.
                String s = "";
                if (this.audioService != null && this.audioService.hasCurrentTrack()) {
                    final String nowPlaying = this.audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(this.getString(R.string.no_track))) {
                        s = this.getString(R.string.listening_to, nowPlaying);
                    }
                    final AudioItem current = this.audioService.getCurrentItem();
                    if (current != null && current.hasShareableUri()) {
                        if (s.length() > 0) {
                            s = s + " ";
                        }
                        s = s + current.uri;
                    }
                }
                else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    s = this.describeItem(this.playlist.getCurrentItem());
                }
                final String text = s.length() == 0 ? this.getString(R.string.listening_to, AppInfo.getAppName(this, this.colorIndex)) : s;
                final Intent intent = new Intent("android.intent.action.SEND");
                intent.setType("text/plain");
                intent.putExtra("android.intent.extra.TEXT", text);
                this.startActivity(intent);
                handled = true;
                break;
            }
            case R.id.shuffle_mode_off: {
                this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, (String)null);
                handled = false;
                break;
            }
            case R.id.shuffle_mode_on: {
                this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, (String)null);
                handled = false;
                break;
            }
            case R.id.stop: {
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                handled = true;
                break;
            }
            default: {
                handled = false;
                break;
            }
        }
        if (!handled) {
            return super.onOptionsItemSelected(menuItem);
        }
        return true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        this.savePreferences();
        this.retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(final int n, final Dialog dialog) {
        super.onPrepareDialog(n, dialog);
        if (n == 2) {
            // The dialog is left untouched while the flag is false.
            if (!this.showingTrackInfo) {
                return;
            }
            if (this.trackInfoView != null) {
                final TextView textView = (TextView)this.trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    String untaggedText;
                    if (this.trackInfoTitle != null && this.trackInfoTitle.length() > 0) {
                        untaggedText = this.trackInfoTitle;
                    }
                    else {
                        untaggedText = this.getString(R.string.track_has_no_title);
                    }
                    textView.setText((CharSequence)untaggedText);
                }
                final View viewById = this.trackInfoView.findViewById(R.id.artist_heading);
                final View viewById2 = this.trackInfoView.findViewById(R.id.artist_line);
                final TextView textView2 = (TextView)this.trackInfoView.findViewById(R.id.artist_text);
                if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                    if (viewById != null) {
                        viewById.setVisibility(View.VISIBLE);
                    }
                    if (viewById2 != null) {
                        viewById2.setVisibility(View.VISIBLE);
                    }
                    if (textView2 != null) {
                        textView2.setText((CharSequence)this.trackInfoArtist);
                        textView2.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (viewById != null) {
                        viewById.setVisibility(View.GONE);
                    }
                    if (viewById2 != null) {
                        viewById2.setVisibility(View.GONE);
                    }
                    if (textView2 != null) {
                        textView2.setVisibility(View.GONE);
                    }
                }
                final View viewById3 = this.trackInfoView.findViewById(R.id.album_heading);
                final View viewById4 = this.trackInfoView.findViewById(R.id.album_line);
                final TextView textView3 = (TextView)this.trackInfoView.findViewById(R.id.album_text);
                if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                    if (viewById3 != null) {
                        viewById3.setVisibility(View.VISIBLE);
                    }
                    if (viewById4 != null) {
                        viewById4.setVisibility(View.VISIBLE);
                    }
                    if (textView3 != null) {
                        textView3.setText((CharSequence)this.trackInfoAlbum);
                        textView3.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (viewById3 != null) {
                        viewById3.setVisibility(View.GONE);
                    }
                    if (viewById4 != null) {
                        viewById4.setVisibility(View.GONE);
                    }
                    if (textView3 != null) {
                        textView3.setVisibility(View.GONE);
                    }
                }
                final View viewById5 = this.trackInfoView.findViewById(R.id.year_heading);
                final View viewById6 = this.trackInfoView.findViewById(R.id.year_line);
                final TextView textView4 = (TextView)this.trackInfoView.findViewById(R.id.year_text);
                if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                    if (viewById5 != null) {
                        viewById5.setVisibility(View.VISIBLE);
                    }
                    if (viewById6 != null) {
                        viewById6.setVisibility(View.VISIBLE);
                    }
                    if (textView4 != null) {
                        textView4.setText((CharSequence)this.trackInfoYear);
                        textView4.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (viewById5 != null) {
                        viewById5.setVisibility(View.GONE);
                    }
                    if (viewById6 != null) {
                        viewById6.setVisibility(View.GONE);
                    }
                    if (textView4 != null) {
                        textView4.setVisibility(View.GONE);
                    }
                }
                final View viewById7 = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                final View viewById8 = this.trackInfoView.findViewById(R.id.shoutcast_line);
                final TextView textView5 = (TextView)this.trackInfoView.findViewById(R.id.shoutcast_text);
                if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                    if (viewById7 != null) {
                        viewById7.setVisibility(View.VISIBLE);
                    }
                    if (viewById8 != null) {
                        viewById8.setVisibility(View.VISIBLE);
                    }
                    if (textView5 != null) {
                        textView5.setText((CharSequence)this.trackInfoShoutcast);
                        textView5.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (viewById7 != null) {
                        viewById7.setVisibility(View.GONE);
                    }
                    if (viewById8 != null) {
                        viewById8.setVisibility(View.GONE);
                    }
                    if (textView5 != null) {
                        textView5.setVisibility(View.GONE);
                    }
                }
                final View viewById9 = this.trackInfoView.findViewById(R.id.description_heading);
                final View viewById10 = this.trackInfoView.findViewById(R.id.description_line);
                final TextView textView6 = (TextView)this.trackInfoView.findViewById(R.id.description_text);
                if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                    if (viewById9 != null) {
                        viewById9.setVisibility(View.VISIBLE);
                    }
                    if (viewById10 != null) {
                        viewById10.setVisibility(View.VISIBLE);
                    }
                    if (textView6 != null) {
                        textView6.setText((CharSequence)this.trackInfoDescription);
                        textView6.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView)this.trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Posted so that the scroll runs after the new text has been laid out.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, Radio231481.this.trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else {
                    if (viewById9 != null) {
                        viewById9.setVisibility(View.GONE);
                    }
                    if (viewById10 != null) {
                        viewById10.setVisibility(View.GONE);
                    }
                    if (textView6 != null) {
                        textView6.setVisibility(View.GONE);
                    }
                }
            }
        }
        else if (n == 3) {
            final AudioItem pendingItem = this.pendingItem;
            if (pendingItem != null) {
                if (pendingItem.type.isLiveStream()) {
                    if (this.hasNewBadHtml(pendingItem.uri)) {
                        this.pendingItem = pendingItem;
                        final MetadataFetchTask metadataTask = new MetadataFetchTask(new Radio231481ResultListener(this, pendingItem));
                        this.infoTask = metadataTask;
                        metadataTask.execute(new String[] { pendingItem.uri });
                        return;
                    }
                    // For a stream matching lastBadHtml, the dialog shows at once with no
                    // metadata.
                    this.showTrackInfo(pendingItem, TrackInfo2.empty());
                    return;
                }
                this.pendingItem = pendingItem;
                final TrackInfoCallback listener = new Radio231481TrackInfoCallback(this, pendingItem);
                if (pendingItem.isAsset()) {
                    final AssetInfoTask assetTask = new AssetInfoTask(listener);
                    this.infoTask = assetTask;
                    try {
                        String path = pendingItem.uri;
                        // Asset paths get the playlist folder as a prefix when it is non-empty:
                        // folder stations and uri a.mp3 give stations/a.mp3.
                        final String folder = this.playlist != null ? this.playlist.folder : null;
                        if (folder != null && !"".equals(folder)) {
                            path = folder + "/" + path;
                        }
                        assetTask.execute(new AssetFileDescriptor[] { this.getAssets().openFd(path) });
                    }
                    catch (IOException ex) {
                        // openFd failed, so the fetch state is cleared and a fallback runnable is
                        // posted with the item.
                        ex.printStackTrace();
                        this.infoTask = null;
                        this.pendingItem = null;
                        if (this.handler != null) {
                            this.handler.post(new Radio231481FallbackRunnable(this, pendingItem));
                        }
                    }
                    return;
                }
                final StreamInfoTask streamTask = new StreamInfoTask(listener);
                this.infoTask = streamTask;
                streamTask.execute(new String[] { pendingItem.uri });
                return;
            }
            // With no item to fetch, the progress dialog is removed on a later handler pass
            // instead of inside this callback.
            if (this.handler != null) {
                this.handler.post(new Runnable() {
                    @Override
                    public void run() {
                        Radio231481.this.removeDialog(3);
                    }
                });
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(final int n, final String[] array, final int[] array2) {
        switch (n) {
            default: {
                super.onRequestPermissionsResult(n, array, array2);
                break;
            }
            case 1: {
                if (array2.length > 0 && array2[0] == 0) {
                    this.setRingtone(this.permissionRingtoneType, 1);
                    break;
                }
                break;
            }
            case 2: {
                if (array2.length > 0 && array2[0] == 0) {
                    this.setRingtone(this.permissionRingtoneType, 2);
                    break;
                }
                break;
            }
            case 3: {
                if (array2.length > 0 && array2[0] == 0) {
                    this.setRingtone(this.permissionRingtoneType, 4);
                    break;
                }
                break;
            }
        }
        this.permissionRequestCode = -1;
        this.permissionRingtoneType = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        if (this.playlistExpandable) {
            AdHelper.refresh();
            final PlaylistStatus status = Radio231481_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                this.refreshPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                this.loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(final Bundle bundle) {
        super.onRestoreInstanceState(bundle);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        this.retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(final Bundle bundle) {
        super.onSaveInstanceState(bundle);
        if (this.pendingItem != null) {
            bundle.putParcelable("GettingTrackInfo", this.pendingItem);
        }
        bundle.putString("LastBad7Html", this.lastBadHtml);
        bundle.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        if (this.showingTrackInfo && this.trackInfoView != null) {
            final View viewById = this.trackInfoView.findViewById(R.id.scrollview);
            if (viewById != null) {
                this.trackInfoScrollY = viewById.getScrollY();
                bundle.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }
        bundle.putString("TrackInfoTitle", this.trackInfoTitle);
        bundle.putString("TrackInfoAlbum", this.trackInfoAlbum);
        bundle.putString("TrackInfoArtist", this.trackInfoArtist);
        bundle.putString("TrackInfoYear", this.trackInfoYear);
        bundle.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", this.trackInfoDescription);
        bundle.putBoolean("StartProgressWhenActionReady", this.startProgressWhenReady);
        bundle.putBoolean("NeedRefreshAction", this.needRefreshAction);
        bundle.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        bundle.putString("StatusText", this.statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();
        this.streamType = PodcastPreferences.getPlayerType(this);
        if (!this.serviceBound && !this.serviceStarting) {
            this.serviceStarting = true;
            final Intent intent = new Intent("net.mivorio.dev260045.app790948.audio.action.START", null, this, AudioService.class);
            intent.putExtra("net.mivorio.dev260045.app790948.extra.PLAYER_TYPE", 3);
            this.bindService(intent, this.audioConnection, 1);
        }
        if (this.audioServiceReceiver == null) {
            final IntentFilter intentFilter = new IntentFilter("net.mivorio.dev260045.app790948.broadcast.STATE_CHANGED");
            intentFilter.addAction("net.mivorio.dev260045.app790948.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("net.mivorio.dev260045.app790948.broadcast.POSITION_CHANGED");
            intentFilter.addAction("net.mivorio.dev260045.app790948.broadcast.TRACK_CHANGED");
            intentFilter.addAction("net.mivorio.dev260045.app790948.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.audioServiceReceiver = new AudioServiceReceiver();
            if (this.audioServiceReceiver != null) {
                this.broadcastManager.registerReceiver((BroadcastReceiver)this.audioServiceReceiver, intentFilter);
            }
        }
        if (this.setRingtoneReceiver == null) {
            final IntentFilter intentFilter2 = new IntentFilter("net.mivorio.dev260045.app790948.SetRingtoneService.RINGTONE_SET");
            intentFilter2.addAction("net.mivorio.dev260045.app790948.SetRingtoneService.ERROR");
            intentFilter2.addCategory("android.intent.category.DEFAULT");
            this.setRingtoneReceiver = new SetRingtoneReceiver();
            if (this.setRingtoneReceiver != null) {
                this.broadcastManager.registerReceiver((BroadcastReceiver)this.setRingtoneReceiver, intentFilter2);
            }
        }
        if (this.playlistManagerReceiver == null) {
            final IntentFilter intentFilter3 = new IntentFilter("net.mivorio.dev260045.app790948.Radio231481.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter3.addAction("net.mivorio.dev260045.app790948.Radio231481.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter3.addAction("net.mivorio.dev260045.app790948.Radio231481.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter3.addAction("net.mivorio.dev260045.app790948.Radio231481.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter3.addAction("net.mivorio.dev260045.app790948.Radio231481.PlaylistManager.broadcast.ERROR");
            intentFilter3.addCategory("android.intent.category.DEFAULT");
            this.playlistManagerReceiver = new PlaylistManagerReceiver();
            if (this.playlistManagerReceiver != null) {
                this.broadcastManager.registerReceiver((BroadcastReceiver)this.playlistManagerReceiver, intentFilter3);
            }
        }
        this.updatePlaybackUi();
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (this.playlistExpandable && !Radio231481_PlaylistManager.isSavingOrExpanding(this)) {
            this.savePlaylist();
        }
        if (this.cacheSyncTask != null) {
            this.cacheSyncTask.cancel(true);
            this.cacheSyncTask = null;
        }
        if (this.serviceBound) {
            this.unbindService(this.audioConnection);
            this.serviceBound = false;
            this.serviceStarting = false;
        }
        if (this.audioServiceReceiver != null) {
            this.broadcastManager.unregisterReceiver((BroadcastReceiver)this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }
        if (this.setRingtoneReceiver != null) {
            this.broadcastManager.unregisterReceiver((BroadcastReceiver)this.setRingtoneReceiver);
            this.setRingtoneReceiver = null;
        }
        if (this.playlistManagerReceiver != null) {
            this.broadcastManager.unregisterReceiver((BroadcastReceiver)this.playlistManagerReceiver);
            this.playlistManagerReceiver = null;
        }
        // The service connection starts both again on the next start.
        if (this.timeCurrentView != null) {
            this.timeCurrentView.removeCallbacks(this.progressUpdater);
        }
        this.stopBlinking();
        this.trackTitleView = null;
        this.seekBar = null;
        this.hideRefreshProgress();
    }

    @Override
    protected void onToolbarSwatchReady(final int n, final int n2) {
        if (n != -1) {
            this.toolbarColor = n;
            final LinearLayout linearLayout = (LinearLayout)this.findViewById(R.id.music_controls);
            if (linearLayout != null) {
                linearLayout.setBackgroundColor(this.toolbarColor);
            }
        }
        this.applyColorTheme(n2);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        this.setContentView(R.layout.audio_main);
    }

    static {
        // Runs once when the class loads, so all instances share the checker.
        Radio231481.sInitialized = true;
        Radio231481.activityChecker = new MivorioActivity.ThemeChecker();
    }

    /**
     * Reconciles the cache service's records with the files on storage and with the service's
     * playback, off the main thread. The activity field must be set before execute. It returns
     * whether any record changed, and onPostExecute redraws the list only in that case and only if
     * the task was not cancelled.
     */
    final class CacheSyncTask extends AsyncTask {
        Radio231481 activity;

        @Override
        protected final Object doInBackground(final Object[] params) {
            final Playlist playlist = this.activity.playlist;
            boolean changed = false;
            if (playlist != null && this.activity.audioCacheService != null) {
                final boolean storageAvailable = NetworkUtils.isStorageAvailable();
                final boolean downloadAllowed = NetworkUtils.isDownloadAllowed();
                if (this.activity.audioService != null) {
                    final boolean isCurrentPlaylist = this.activity.playlist.isSamePlaylist(this.activity.audioService.getPlaylist());
                    // For another playlist, each row is compared with the empty item, so no row
                    // counts as current.
                    final AudioItem currentItem = isCurrentPlaylist ? this.activity.audioService.getCurrentItem() : AudioItem.empty();
                    final int count = this.activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !this.isCancelled(); i++) {
                        final AudioItem item = this.activity.playlist.getItem(i);
                        if (item != null) {
                            final String uri = item.uri;
                            final boolean isCurrentItem = item.isSameAs(currentItem);
                            if (this.activity.audioCacheService.hasItem(uri)) {
                                final CacheItem cacheItem = this.activity.audioCacheService.getItem(uri);
                                // A saved record whose file is gone, or whose storage is
                                // unavailable, is marked unsaved. A DOWNLOADED record not yet
                                // saved becomes saved when its file exists, and goes back to NONE
                                // otherwise.
                                if (cacheItem.saved) {
                                    if (!(storageAvailable && this.activity.cachedFileExists(uri))) {
                                        this.activity.audioCacheService.setItemSaved(uri, false);
                                        changed = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (storageAvailable && this.activity.cachedFileExists(uri)) {
                                        this.activity.audioCacheService.setItemSaved(uri, true);
                                    }
                                    else {
                                        this.activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                final CacheItem.CacheState state = cacheItem.state;
                                // Queued items resume downloading when downloads are allowed. A
                                // PLAYING or STREAMING mark left on a row that is no longer
                                // current is set to STOPPED.
                                if (downloadAllowed && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        this.activity.audioCacheService.download(item.uri);
                                    }
                                }
                                else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!isCurrentPlaylist || !isCurrentItem)) {
                                    this.activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current row gets STREAMING, PLAYING or PAUSED from the service.
                            // A stopped current row is skipped with continue, which also leaves
                            // changed as it was.
                            if (isCurrentPlaylist && isCurrentItem) {
                                if (this.activity.audioService.isPlaying()) {
                                    if (this.activity.audioService.isStreaming()) {
                                        this.activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STREAMING);
                                    }
                                    else {
                                        this.activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PLAYING);
                                    }
                                }
                                else {
                                    if (!this.activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    this.activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
                                }
                                changed = true;
                            }
                        }
                    }
                }
                else {
                    // Without a service reference, only the file checks run.
                    final int count = this.activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !this.isCancelled(); i++) {
                        final AudioItem item = this.activity.playlist.getItem(i);
                        if (item != null) {
                            final String uri = item.uri;
                            if (this.activity.audioCacheService.hasItem(uri)) {
                                final CacheItem cacheItem = this.activity.audioCacheService.getItem(uri);
                                if (cacheItem.saved) {
                                    if (storageAvailable && this.activity.cachedFileExists(uri)) {
                                        continue;
                                    }
                                    this.activity.audioCacheService.setItemSaved(uri, false);
                                }
                                else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (storageAvailable && this.activity.cachedFileExists(uri)) {
                                        this.activity.audioCacheService.setItemSaved(uri, true);
                                    }
                                    else {
                                        this.activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }
            else if (this.activity.playlist != null) {
                final AudioCacheService service = this.activity.audioCacheService;
            }
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(final Object result) {
            final Boolean changed = (Boolean)result;
            if (!this.isCancelled() && changed && this.activity.recyclerView != null) {
                final RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if (!Radio231481.this.isPlayingThisPlaylist()) {
                return;
            }
            if ("net.mivorio.dev260045.app790948.broadcast.STATE_CHANGED".equals(action)) {
                final String stringExtra = intent.getStringExtra("net.mivorio.dev260045.app790948.extra.STATE");
                intent.getIntExtra("net.mivorio.dev260045.app790948.extra.PLAYER_TYPE", 0);
                switch (AudioService.PlaybackState.valueOf(stringExtra)) {
                    // Preparing shows the new title and the pause button and zeroes progress.
                    // Stopped resets progress and clears the title unless it is the no_track text.
                    // Playing repaints through updatePlaybackUi, which restarts the progress loop.
                    // Paused starts the blink.
                    case Preparing: {
                        if (Radio231481.this.audioService != null) {
                            Radio231481.this.setTrackTitle(Radio231481.this.audioService.getNowPlayingText());
                        }
                        Radio231481.this.updatePlayPauseButtons(true);
                        Radio231481.this.stopBlinking();
                        if (Radio231481.this.seekBar != null) {
                            Radio231481.this.seekBar.setProgress(0);
                        }
                        Radio231481.this.setTimeText("0:00");
                        break;
                    }
                    case Stopped: {
                        Radio231481.this.resetProgress();
                        Radio231481.this.updatePlayPauseButtons(false);
                        Radio231481.this.stopBlinking();
                        if (Radio231481.this.statusText != null && !Radio231481.this.statusText.equals(Radio231481.this.getString(R.string.no_track))) {
                            Radio231481.this.setTrackTitle("");
                        }
                        break;
                    }
                    case Playing: {
                        Radio231481.this.updatePlaybackUi();
                        Radio231481.this.updatePlayPauseButtons(true);
                        Radio231481.this.stopBlinking();
                        break;
                    }
                    case Paused: {
                        Radio231481.this.updatePlayPauseButtons(false);
                        Radio231481.this.startBlinking();
                        break;
                    }
                    default: {
                        break;
                    }
                }
                // Redraws the rows so their play state follows the service.
                final RecyclerView.Adapter adapter = Radio231481.this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            if ("net.mivorio.dev260045.app790948.broadcast.POSITION_CHANGED".equals(action)) {
                if (Radio231481.this.seekBar != null) {
                    // A missing position reads as 0.
                    final int intExtra = intent.getIntExtra("net.mivorio.dev260045.app790948.extra.SEEK_POSITION", 0);
                    Radio231481.this.seekBar.setProgress(intExtra);
                    Radio231481.this.setTimeText(TimeFormatter.format(intExtra));
                    return;
                }
                Radio231481.this.setTimeText(TimeFormatter.format(intent.getIntExtra("net.mivorio.dev260045.app790948.extra.SEEK_POSITION", 0)));
            }
            else if ("net.mivorio.dev260045.app790948.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String string = intent.getStringExtra("net.mivorio.dev260045.app790948.extra.NOW_PLAYING_TEXT");
                // Empty text becomes no_track. Non-empty text is blanked while the service is
                // stopped and the title is not already no_track.
                if (string == null || string.length() == 0) {
                    string = Radio231481.this.getString(R.string.no_track);
                }
                else if (Radio231481.this.audioService != null && Radio231481.this.audioService.getState() == AudioService.PlaybackState.Stopped && Radio231481.this.statusText != null && !Radio231481.this.statusText.equals(Radio231481.this.getString(R.string.no_track))) {
                    string = "";
                }
                Radio231481.this.setTrackTitle(string);
            }
            else if ("net.mivorio.dev260045.app790948.broadcast.TRACK_CHANGED".equals(action)) {}
            else if ("net.mivorio.dev260045.app790948.broadcast.ERROR".equals(action)) {
                final String stringExtra2 = intent.getStringExtra("net.mivorio.dev260045.app790948.extra.ERROR_MESSAGE");
                if (stringExtra2 != null) {
                    Radio231481.this.setTrackTitle(stringExtra2);
                }
            }
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if ("net.mivorio.dev260045.app790948.Radio231481.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                boolean b = false;
                if (Radio231481.this.audioService != null && (Radio231481.this.audioService.getPlaylist() == null || Radio231481.this.audioService.getPlaylist().isSamePlaylist(Radio231481.this.playlist))) {
                    b = true;
                }
                final Playlist.RepeatMode off = Playlist.RepeatMode.OFF;
                final Playlist.ShuffleMode playlistMode = Radio231481.this.getPlaylistMode();
                final Playlist loaded = Radio231481_PlaylistManager.getCurrentPlaylist();
                if (loaded != null) {
                    Radio231481.this.playlist = loaded;
                    Radio231481.this.playlist.repeatMode = off;
                    Radio231481.this.playlist.shuffleMode = playlistMode;
                    Radio231481.this.syncServicePlaylist(Radio231481.this.playlist);
                    Radio231481.this.updateAdapter();
                    Radio231481.this.savePlaylist();
                    if (b) {
                        Radio231481.this.audioService.setPlaylist(Radio231481.this.playlist);
                        Radio231481.this.audioService.playerType = 3;
                    }
                    Radio231481.this.updatePlaybackUi();
                    if (Radio231481.this.audioService != null && Radio231481.this.isPlayingThisPlaylist() && Radio231481.this.audioService.getState() == AudioService.PlaybackState.Paused) {
                        Radio231481.this.startBlinking();
                    }
                }
            }
            else if ("net.mivorio.dev260045.app790948.Radio231481.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // With no usable saved file, the list is rebuilt from the resource arrays.
                Radio231481.this.refreshPlaylist();
            }
            else {
                if ("net.mivorio.dev260045.app790948.Radio231481.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                    boolean b2 = false;
                    if (Radio231481.this.audioService != null && (Radio231481.this.audioService.getPlaylist() == null || Radio231481.this.audioService.getPlaylist().isSamePlaylist(Radio231481.this.playlist))) {
                        b2 = true;
                    }
                    final Playlist.RepeatMode off2 = Playlist.RepeatMode.OFF;
                    final Playlist.ShuffleMode playlistMode2 = Radio231481.this.getPlaylistMode();
                    final Playlist expanded = Radio231481_PlaylistManager.getCurrentPlaylist();
                    if (expanded != null) {
                        Radio231481.this.playlist = expanded;
                        Radio231481.this.playlist.repeatMode = off2;
                        Radio231481.this.playlist.shuffleMode = playlistMode2;
                        Radio231481.this.syncServicePlaylist(Radio231481.this.playlist);
                        Radio231481.this.updateAdapter();
                        if (b2) {
                            Radio231481.this.audioService.setPlaylist(Radio231481.this.playlist);
                            Radio231481.this.audioService.playerType = 3;
                        }
                    }
                    // Hidden even when no playlist came back.
                    Radio231481.this.hideRefreshProgress();
                }
                else {
                    if ("net.mivorio.dev260045.app790948.Radio231481.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {}
                    else if ("net.mivorio.dev260045.app790948.Radio231481.PlaylistManager.broadcast.ERROR".equals(action)) {
                        final String stringExtra = intent.getStringExtra("net.mivorio.dev260045.app790948.PlaylistManager.extra.STATUS");
                        if (stringExtra != null) {
                            // Only ERROR_EXPANDING changes the screen, by hiding the refresh
                            // progress; valueOf throws on an unknown status name.
                            final PlaylistStatus value = PlaylistStatus.valueOf(stringExtra);
                            switch (value) {
                                case ERROR_EXPANDING: {
                                    Radio231481.this.hideRefreshProgress();
                                    break;
                                }
                                case ERROR_SAVING:
                                case ERROR_LOADING: {
                                    break;
                                }
                                default: {
                                    break;
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if (!"net.mivorio.dev260045.app790948.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "net.mivorio.dev260045.app790948.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent) {
        }
    }
}

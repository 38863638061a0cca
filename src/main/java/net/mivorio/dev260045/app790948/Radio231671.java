/*
 * This activity shows one radio playlist in a RecyclerView and drives playback through a bound
 * AudioService. Its playlist either comes from resource arrays or is loaded, expanded and saved by
 * Radio231671_PlaylistManager, which gets start-service intents and answers with local broadcasts.
 * onCreate builds the UI and starts or reuses a playlist load. onStart binds the service and
 * registers three receivers, which onStop unregisters again. On connection the activity either
 * adopts the playlist the service already holds or hands its own over, and every playback action
 * checks that shared playlist. The context menu, the permission prompts, the track-info dialogs
 * and a cache reconciliation task all work on the same playlist and service fields.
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
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Full-screen player for one playlist. PlaylistAdapter calls back into this class for row clicks
 * and row context menus, and the control buttons send their clicks to onClick. Playback state
 * comes from AudioService, through its direct getters and through the broadcasts handled by
 * AudioServiceReceiver.
 */
public class Radio231671 extends MivorioActivity implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    private static boolean enabled = true;

    /**
     * -1 means not yet resolved. onCreate replaces it with AppInfo.getAppNameResId(this), and the
     * share fallbacks later pass it to AppInfo.getAppName to build the "listening to" text.
     */
    int themeColor = -1;

    /**
     * Static, so every instance of this activity shares one checker. isParentReachable queries it
     * with the "material" key.
     */
    private static MivorioActivity.ThemeChecker parentChecker = new MivorioActivity.ThemeChecker();

    /**
     * Last toolbar swatch applied to the music controls. onToolbarSwatchReady sets it only when
     * the swatch is not -1.
     */
    private int swatchColor;

    /**
     * Last text passed to setTrackTitle, kept even when the title view is missing. It is saved
     * under "StatusText", and the Stopped and now-playing handlers compare it with the no_track
     * string to decide whether to blank the title.
     */
    private String statusText;

    /**
     * Non-null only after onServiceConnected has pulled the service out of the binder, and cleared
     * again in onDestroy. Nearly every method checks it for null before sending playback intents.
     */
    private AudioService audioService;
    /**
     * Registered with the local broadcaster in onStart and unregistered in onStop. Null means it
     * is not registered, which lets onStart register it exactly once.
     */
    private AudioServiceReceiver audioServiceReceiver;

    /**
     * True from onServiceConnected until onStop unbinds or the system reports a disconnect. onStop
     * only calls unbindService while it is set.
     */
    private boolean serviceBound = false;
    /**
     * Set as soon as bindService is called and cleared in onStop. It stops onStart and playTrack
     * from issuing a second bind while the first connection is still pending.
     */
    private boolean serviceBindRequested = false;

    /**
     * Connection to AudioService. On connect it reconciles the activity's playlist with the one
     * the service already holds, refreshes the now-playing display and runs any auto-play the
     * launching intent asked for.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className,
                                       IBinder service) {
            // The binder is this app's ServiceBinder, and its serviceRef gives the service
            // instance. audioService may still come back null, and the later checks allow for
            // that.
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceRef.get();
            serviceBound = true;
            Playlist oldPlaylist;
            isRadio();
            // Shows the current position and play/pause state at once. It does nothing unless the
            // service is already playing this same playlist.
            updateNowPlaying();

            // A service that is paused on this playlist makes the time display start blinking, the
            // same way the Paused broadcast does.
            if (audioService != null && isPlaylistPlaying()) {
                AudioService.PlaybackState state = audioService.getState();
                if (state == AudioService.PlaybackState.Paused) {
                    if (progressBlinker != null) {
                        progressBlinker.start();
                    }
                }
            }

            // Reconciliation step. If the service holds a non-empty playlist that isSamePlaylist
            // matches, this activity adopts the service's instance, so both sides share one object
            // with one current index. Otherwise the activity's playlist is handed to the service.
            if (playlist != null && audioService != null) {
                oldPlaylist = audioService.getPlaylist();
                if (oldPlaylist != null && oldPlaylist.size() != 0) {
                    if (playlist.isSamePlaylist(oldPlaylist)) {
                        playlist = oldPlaylist;
                        // Every playback path in this class sets the player type to 3, and it is
                        // always set right after a playlist is handed over or adopted.
                        audioService.playerType = 3;
                        // isAudioCacheEnabled is fixed to false, so the service's auto-play is
                        // switched off here.
                        audioService.setAutoPlay(isAudioCacheEnabled());
                        isAudioCacheEnabled();

                        // The adapter is pointed at the adopted instance, so row highlighting
                        // follows the service's current index.
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(oldPlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(isAudioCacheEnabled());
                }
                isAudioCacheEnabled();
                // autoPlayTrack comes from the launching intent. It plays only when the service is
                // stopped, or paused on a different playlist, so a paused session of this playlist
                // is not overridden. It is then reset to -1 so it runs only once. Example:
                // AutoPlayTrack=2 with the service stopped calls playTrack(2).
                if (autoPlayTrack >= 0) {
                    if (audioService.isStopped() || (audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist()))) {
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

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Only the bound flag is cleared here. onStop then skips unbindService for this
            // connection.
            serviceBound = false;
        }
    };

    /**
     * These flags gate the ringtone, notification, alarm and share entries of the row context
     * menu, and the matching handlers in onContextItemSelected check them again. With the values
     * set here, only the share and track-info entries are ever added.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    /**
     * Controls the share action in the options menu. When true the item is forced into the action
     * bar with its icon, and when false it is removed.
     */
    private boolean shareMenuShown = true;
    /**
     * Each request code also serves as the context-menu group id for its action (1 ringtone, 2
     * notification, 3 alarm) and as the permission request code, so onRequestPermissionsResult can
     * route on it.
     */
    private static final int RINGTONE_REQUEST_CODE = 1;
    private static final int NOTIFICATION_REQUEST_CODE = 2;
    private static final int ALARM_REQUEST_CODE = 3;
    /**
     * Request code for the system write-settings screen. onActivityResult watches for it to resume
     * a deferred sound assignment.
     */
    private static final int WRITE_SETTINGS_REQUEST_CODE = 50;

    /**
     * The deferred sound assignment is held across the permission dialog or the settings screen:
     * the request code of the action and the playlist row it targets. -1 in either field means
     * nothing is pending, and every outcome path resets both.
     */
    private int permissionRequestCode = -1;
    private int pendingPosition = -1;

    private PlayerType streamSource = PlayerType.STREAM;

    /**
     * A single Toast is reused, so a quick run of shuffle and repeat changes replaces the message
     * on screen instead of queueing several toasts.
     */
    private Toast toast = null;
    private SetRingtoneReceiver ringtoneReceiver;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Playlist that is shown and controlled. It may be replaced by the service's instance on
     * connection, or by the manager's loaded or expanded playlist when its broadcasts arrive.
     */
    private Playlist playlist;
    /**
     * All three receivers register through this LocalBroadcastManager, so they only see broadcasts
     * sent inside this app's process.
     */
    private LocalBroadcastManager localBroadcaster;

    /**
     * Assigns row `position` as ringtone, notification or alarm sound once external-storage write
     * permission is granted. With permission it maps the request code to a RingtoneManager type
     * and finishes at once. Otherwise it asks for the permission, using `type` as the request
     * code, and the action resumes in onRequestPermissionsResult. Example: type 2 and position 5
     * with permission granted calls setAsSound(5, TYPE_NOTIFICATION).
     */
    private void trySetAudioAs(int type, int position) {
        permissionRequestCode = type;
        pendingPosition = position;
        boolean canDoItNow = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
        if (canDoItNow) {
            switch (type) {
                case RINGTONE_REQUEST_CODE:
                    setAsSound(position, RingtoneManager.TYPE_RINGTONE);
                    break;
                case NOTIFICATION_REQUEST_CODE:
                    setAsSound(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case ALARM_REQUEST_CODE:
                    setAsSound(position, RingtoneManager.TYPE_ALARM);
                    break;
            }
            // The action finished synchronously, so nothing is left pending for the permission
            // callback.
            permissionRequestCode = -1;
            pendingPosition = -1;
        } else {
            // A rationale is due when the user has already denied the permission once without
            // choosing never to be asked again. A confirm dialog explains the need before the
            // system prompt appears.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int choice) {
                                switch (choice) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // Uses the stored request code, which still equals `type`
                                        // unless another request overwrote it while the dialog was
                                        // open.
                                        ActivityCompat.requestPermissions(Radio231671.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                permissionRequestCode);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    // Both buttons share this listener. A negative answer, or any
                                    // other button, drops the pending action.
                                    default:
                                        permissionRequestCode = -1;
                                        pendingPosition = -1;
                                        break;
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                // A cancel, such as back or a tap outside, does not reach the
                                // click listener, so the pending action is dropped here too.
                                permissionRequestCode = -1;
                                pendingPosition = -1;
                            }
                        });
            } else {
                // No rationale is needed, so the system prompt is shown directly. `type` becomes
                // the request code that the callback switches on.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type);
            }
        }
    }

    /**
     * Asks the playlist manager service to load the saved playlist file, passing
     * `maxAgeMilliseconds` as the age limit. The answer arrives as a PLAYLIST_LOADED or
     * PLAYLIST_NOT_LOADED broadcast, and the second one triggers expandPlaylist. onCreate passes
     * 86400000 ms (24 hours), or 0 when a track-info dialog is being restored, and onRestart
     * passes 24 hours.
     */
    private void loadPlaylist(long maxAgeMilliseconds) {
        Intent svc = new Intent("net.mivorio.dev260045.app790948.Radio231671.PlaylistManager.action.LOAD",
                null, this, Radio231671_PlaylistManager.class);
        svc.putExtra("net.mivorio.dev260045.app790948.PlaylistManager.extra.FILENAME", "Radio231671_playlist.json");
        svc.putExtra("net.mivorio.dev260045.app790948.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);
        startService(svc);
    }

    /**
     * Shows an OK/Cancel dialog. Both buttons report to the same listener, which tells them apart
     * by the `which` argument. Dismissal without a button goes only to the cancel listener, so
     * callers must reset their state in both.
     */
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener) {
        android.support.v7.app.AlertDialog confirmDialog = new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create();
        confirmDialog.show();
    }

    /**
     * Whether the resource arrays describe a playlist that needs expansion, as decided by
     * Playlist.isExpandable. It is kept in the saved state and decides whether onStop saves the
     * playlist and whether onRestart reloads it.
     */
    private boolean playlistExpandable;
    /**
     * Request to play track 0 once the service and playlist are both ready. onCreate clears it,
     * and each auto-play path clears it after use.
     */
    private boolean autoPlayPending;
    private boolean retainingConfig;

    /**
     * The refresh menu item, or null before the menu exists or when the item was removed. Refresh
     * progress can only be shown through it.
     */
    private MenuItem refreshItem;
    /**
     * Refresh progress that must be shown as soon as the menu item exists. It is saved across
     * recreation and checked in onCreateOptionsMenu.
     */
    private boolean progressActive;
    /**
     * Whether the refresh item stays in the options menu. It is set when the playlist is
     * expandable and saved across recreation.
     */
    private boolean needRefreshAction;

    /**
     * True while the track-info dialog is open. It is saved and restored so the dialog content
     * survives recreation, and cleared by the dialog's OK and cancel handlers.
     */
    boolean showingTrackInfo;
    /**
     * Content view of the track-info dialog, inflated in onCreateDialog. onPrepareDialog fills it,
     * and onSaveInstanceState reads its scroll position.
     */
    private View trackInfoView;
    /**
     * Vertical scroll of the description view. It is saved with the state and reapplied after the
     * dialog is laid out.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose information is being fetched while the progress dialog is open. It is saved as a
     * Parcelable, so a recreated activity restarts the fetch from onPrepareDialog.
     */
    AudioItem pendingItem;
    /**
     * Running AsyncTask of the current fetch. It is cancelled with interruption by onDestroy and
     * by cancelling the progress dialog.
     */
    TrackInfoTask pendingTask;
    /**
     * isNewHtml returns false for a URI equal to this value, and then the fetch dialog skips the
     * metadata request and shows only the item's own title and description.
     */
    volatile String lastBadHtml;

    /**
     * Colour for the control icons, title and time text. applyToolbarColor replaces this starting
     * value.
     */
    private int accentColor = -536870913;
    private int textColor = -536870913;
    /**
     * Visibility that the blinker applies on its next tick. It starts false, so the first tick
     * hides the time text.
     */
    private boolean blinkVisible = false;

    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    /**
     * Created on the thread that builds the activity. Runnables posted to it therefore update
     * dialogs and views on that UI thread.
     */
    private final Handler handler = new Handler();

    /**
     * Only resetProgress looks the seek bar up and onStop clears it. While it is null, progress
     * goes only to the time text.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;

    private TextView trackTitleView;
    /**
     * Display rotation taken in onCreate. -1 means it could not be read.
     */
    private int displayRotation = -1;

    /**
     * Track index from the launching intent's "AutoPlayTrack" extra. -1 means none, and it goes
     * back to -1 after its one auto-play attempt.
     */
    private int autoPlayTrack = -1;

    /**
     * Connection to AudioCacheService. On connect it stores the service and calls switchFile with
     * the shared cache file, then requestMerge with this activity's own cache file, in that order.
     * On disconnect the reference to the cache client is dropped.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            cacheService = (AudioCacheService) binder.serviceRef.get();
            cacheBound = true;

            cacheService.switchFile("audio_cache.dat");
            cacheService.requestMerge("Radio231671_cache.dat");
            isAudioCacheEnabled();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            cacheClient = null;
            isAudioCacheEnabled();
        }
    };

    /**
     * cacheService is null while not connected. The download and delete actions then fall back to
     * start-service intents, and progress reset, cancel and CacheStatusTask skip their cache work.
     */
    private boolean cacheBound;
    private AudioCacheService cacheService;
    private ServiceTask cacheClient;
    private CacheStatusTask cacheStatusTask;

    /**
     * Colours the play, pause and stop icons and the title and time text. With `color` -1 the
     * accent comes from the text colour of the theme's toolbar_theme attribute. Any other value is
     * used as is. textColor is then set to the theme's tint of that accent. The views below all
     * use accentColor.
     */
    private void applyToolbarColor(final int color) {
        if (color == -1) {
            int colorAttr = ThemeUtils.getThemeResId(this,
                    R.attr.toolbar_theme);
            // 0 means the theme does not define toolbar_theme, so accentColor keeps its previous
            // value.
            if (colorAttr != 0) {
                int colorId = ThemeUtils.obtainTheme(this, colorAttr);
                int colr = ThemeUtils.getTextColor(colorId);
                accentColor = colr;
            }
        } else {
            accentColor = color;
        }

        // textColor defaults to the accent itself and is replaced only when the theme gives a
        // toolbar theme to tint against.
        textColor = accentColor;

        int colorAttr = ThemeUtils.getThemeResId(this,
                R.attr.toolbar_theme);
        if (colorAttr != 0) {
            int colorId = ThemeUtils.obtainTheme(this, colorAttr);
            int colr = ThemeUtils.getTintColor(colorId, accentColor);
            textColor = colr;
        }

        android.widget.ImageView playBtn = (android.widget.ImageView) findViewById(R.id.play);
        if (playBtn != null) {
            // SRC_IN keeps each icon's alpha shape and replaces its colour, so the icons come out
            // as solid accent-coloured glyphs.
            playBtn.setColorFilter(accentColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }

        android.widget.ImageView pauseBtn = (android.widget.ImageView) findViewById(R.id.pause);
        if (pauseBtn != null) {
            pauseBtn.setColorFilter(accentColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }

        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(accentColor);
        }

        TextView currentTime = (TextView) findViewById(R.id.time_current);
        if (currentTime != null) {
            currentTime.setTextColor(accentColor);
        }

        android.widget.ImageView stopBtn = (android.widget.ImageView) findViewById(R.id.stop);
        if (stopBtn != null) {
            stopBtn.setColorFilter(accentColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Checks that the row can become a system sound, then hands the work to SetRingtoneService
     * with the item, the playlist folder and the RingtoneManager type. Each failed check shows a
     * toast and stops: no mounted external storage, no playlist, an invalid row, a live stream, or
     * a ringtone request on a device without phone service.
     */
    private void setAsSound(int position, int type) {
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            // soundTypeName throws IllegalArgumentException for any type other than ringtone,
            // notification or alarm. Callers here only pass those three.
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    soundTypeName(type)), Toast.LENGTH_LONG).show();
            return;
        }
        AudioItem selectedTrack = null;
        if (playlist != null) {
            if (playlist.isValidIndex(position)) {
                selectedTrack = playlist.getItem(position);
            }
            if (selectedTrack != null) {
                // A live stream has no fixed audio file, so it cannot be set as a sound.
                if (selectedTrack.type.isLiveStream()) {
                    Toast.makeText(this, getString(R.string.unable_to_set_live_stream, soundTypeName(type)),
                            Toast.LENGTH_LONG).show();
                } else {
                    // A device whose telephony reports no phone type cannot ring, so only the
                    // ringtone type is refused there.
                    if (!hasPhoneService() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }

                    Intent svc = new Intent(this, SetRingtoneService.class);
                    svc.putExtra("net.mivorio.dev260045.app790948.SetRingtoneService.AUDIO_ITEM", selectedTrack);
                    svc.putExtra("net.mivorio.dev260045.app790948.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    svc.putExtra("net.mivorio.dev260045.app790948.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(svc);
                }
            } else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Sets the title line and records the text in statusText even when the view is missing, so it
     * can be saved and restored. The view lookup is cached, and playTrack and onStop reset it to
     * null.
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
     * Builds a share line for a playlist item: the title, then its non-empty album, artist and
     * year joined by ", " in parentheses, then the URI when it can be shared, all inside the
     * listening_to string. Example: title "Song", no album, artist "Band", year "1999" gives "Song
     * (Band, 1999)". Without a title only the URI is used.
     */
    private String describeItem(AudioItem item) {
        String result = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                // This local is named genre but holds item.year, which fills the third slot of the
                // parentheses.
                String genre = item.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasGenre = genre != null && genre.length() > 0;
                // The nested branches only decide where ", " separators go, so that exactly the
                // present parts appear, in album, artist, year order.
                if (hasAlbum || hasArtist || hasGenre) {
                    title += " (";
                    if (hasAlbum) {
                        title += album;
                        if (hasArtist) {
                            title += ", " + artist;
                            if (hasGenre) {
                                title += ", " + genre;
                            }
                        } else {
                            if (hasGenre) {
                                title += ", " + genre;
                            }
                        }
                    } else {
                        if (hasArtist) {
                            title += artist;
                            if (hasGenre) {
                                title += ", " + genre;
                            }
                        } else {
                            if (hasGenre) {
                                title += genre;
                            }
                        }
                    }
                    title += ")";
                }

                // The URI goes after a single space, and only when hasShareableUri allows it.
                if (item.hasShareableUri()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += item.uri;
                }

                result = title;
            } else {
                String url = item.uri;
                if (url != null && url.length() > 0) {
                    result = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, result);
    }

    /**
     * True when the bound service holds this activity's playlist according to isSamePlaylist,
     * whatever its playback state. UI updates and AudioServiceReceiver rely on it to ignore a
     * service that is busy with another playlist.
     */
    private boolean isPlaylistPlaying() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Handles the control buttons and the shuffle and repeat indicators. Playback actions go to
     * the service as start-service intents, and the service's later broadcasts update the UI.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int viewId = view.getId();
            if (viewId == R.id.play) {
                if (audioService != null) {
                    // The playlist is handed over first, so the service plays from this activity's
                    // list. The intent then carries the current index, or 0 when there is no
                    // playlist.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    Intent svc = new Intent(audioService.getPlayAction(), null, this,
                            audioService.getClass());
                    svc.putExtra("net.mivorio.dev260045.app790948.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    svc.putExtra("net.mivorio.dev260045.app790948.extra.PLAYER_TYPE", 3);
                    startService(svc);

                    getEventName();

                    getActivityTitleForAnalytics();
                }
            } else if (viewId == R.id.pause) {
                if (audioService != null) {
                    // Pause and stop are sent only while the service is bound. They act on
                    // whatever the service is playing at that moment.
                    Intent svc = new Intent(audioService.getPauseAction(), null, this,
                            audioService.getClass());
                    startService(svc);
                }
            } else if (viewId == R.id.stop) {
                if (audioService != null) {
                    Intent svc = new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass());
                    startService(svc);
                }
            } else if (viewId == R.id.prev) {
                // When the service holds this playlist, it moves to the previous track itself.
                // Otherwise only the local selection moves back, and the list is redrawn so the
                // highlight follows without starting playback.
                if (isPlaylistPlaying()) {
                    Intent svc = new Intent(audioService.getPreviousAction(), null, this,
                            audioService.getClass());
                    startService(svc);
                } else {
                    if (playlist != null) {
                        playlist.previous();
                        android.support.v7.widget.RecyclerView.Adapter adapter =
                                recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (viewId == R.id.next) {
                // Same split as previous: the service skips when it owns this playlist, otherwise
                // the local selection advances in MANUAL mode and the list is redrawn.
                if (isPlaylistPlaying()) {
                    Intent svc = new Intent(audioService.getNextAction(), null, this,
                            audioService.getClass());
                    startService(svc);
                } else {
                    if (playlist != null) {
                        playlist.advance(Playlist.AdvanceMode.MANUAL);
                        android.support.v7.widget.RecyclerView.Adapter adapter =
                                recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (viewId == R.id.indicator_shuffle) {
                // Toggles shuffle. SEQUENTIAL becomes SHUFFLE, and any other mode becomes
                // SEQUENTIAL, each with its toast.
                Playlist.ShuffleMode curMode = getShuffleMode();
                if (curMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (viewId == R.id.indicator_repeat) {
                // Cycles the repeat mode OFF → ONE_TRACK → ALL_TRACKS → OFF. Without a playlist
                // the cycle starts from the default, OFF, so the first tap selects ONE_TRACK.
                switch (playlist != null ? playlist.repeatMode : getDefaultRepeatMode()) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                }
            }
        }
    }

    /**
     * Lower-cases "Radio" and appends the suffix, so the result is always "radio_event".
     */
    private static String getEventName() {
        String name;
        name = "Radio";

        return name.toLowerCase() + "_event";
    }

    /**
     * Builds the controls and the list, restores the saved dialog and refresh state, and then sets
     * up the playlist. If the manager is already loading or expanding, it waits for that
     * broadcast. An expandable playlist starts a load. Otherwise the playlist is built at once
     * from resource arrays. Service binding happens later, in onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcaster = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio231671_activity_title);

        // The controls layout is inflated into the ViewStub. setInflatedId(View.NO_ID) leaves the
        // inflated root with its own id, and the stub is hidden if nothing was inflated.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Each button is looked up once and sends its clicks to onClick. A layout without a button
        // simply skips it.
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

        if (themeColor == -1) {
            themeColor = AppInfo.getAppNameResId(this);
        }

        boolean wasShowingTrackInfo = false;

        // The restored keys mirror onSaveInstanceState exactly, including the "LastBad7Html"
        // spelling. A change on one side must be made on the other too.
        if (savedInstanceState != null) {
            wasShowingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = wasShowingTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // A fetch that was still running at save time counts as showing track info, which
            // makes the playlist load below use a 0 age limit.
            if (pendingItem != null) {
                wasShowingTrackInfo = true;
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
            progressActive = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        // The auto-play extra is read only on first creation, so a rotated or recreated activity
        // does not start the track again.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayPending = false;

        // If a load or expansion is already running, for example one started before a rotation,
        // its broadcast will supply the playlist, so no new request is sent.
        boolean isExpandingOrLoading = Radio231671_PlaylistManager.isLoadingOrExpanding(this);
        if (!isExpandingOrLoading) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio231671_track_types, R.array.Radio231671_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;

                // 86400000 ms is 24 hours. While the track-info dialog is being restored, the
                // limit is 0 instead.
                long cutOff = (!showingTrackInfo && !wasShowingTrackInfo) ?
                        86400000L : 0L;
                loadPlaylist(cutOff);
            } else {
                // When the playlist is not expandable, it is built synchronously from the four
                // resource arrays and shown right away. On a fresh instance getShuffleMode returns
                // SEQUENTIAL here, because the playlist and the service are both still null.
                Playlist.PlaylistExpander expander =
                        new Playlist.PlaylistExpander(this);
                expander.path = "Radio231671/radio_playlist_790948_260045_231671";
                expander = expander.addTracks(this, R.array.Radio231671_track_files,           // arrayFilesResId
                        R.array.Radio231671_track_titles,           // arrayTitlesResId
                        R.array.Radio231671_track_descriptions,     // arrayDescriptionsResId
                        R.array.Radio231671_track_types           // arrayTypeIdsResId
                );

                expander.source = Playlist.PlaylistSource.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = Playlist.RepeatMode.OFF;
                // expandPlaylist sets the same path, source, modes and id (the class name), so
                // both builds describe the same playlist.
                expander.id = this.getClass().getName();
                playlist = expander.build();
                refreshAdapter();
            }
        } else {
            // A recreated instance keeps its restored flags. Only a first start works them out
            // from the resources.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio231671_track_types, R.array.Radio231671_track_files);
                needRefreshAction = playlistExpandable;
            }
            // During an expansion, refresh progress is requested. The menu does not exist yet, so
            // this only sets progressActive, and onCreateOptionsMenu starts the progress later.
            if (Radio231671_PlaylistManager.isExpanding(this)) {
                updateRefreshState();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        WindowManager displayManager = (WindowManager) getSystemService(WINDOW_SERVICE);

        Display display = displayManager.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
        // -1 takes the accent from the theme until onToolbarSwatchReady supplies a colour.
        applyToolbarColor(-1);

    }

    /**
     * Private preferences file shared under the AudioActivity name, which holds PLAYLIST_MODE and
     * REPEAT_MODE. The list position uses getPreferences, a separate per-activity file.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("net.mivorio.dev260045.app790948.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Returns the local playlist's shuffle mode first, then the service's, and otherwise
     * SEQUENTIAL.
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

    /**
     * The pause button shows only while `playing` is true and the service is on this playlist. In
     * every other case the play button shows. Example: while the service plays another playlist,
     * play stays visible here.
     */
    private void updatePlayButtons(boolean playing) {
        boolean showPause = playing && isPlaylistPlaying();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Applies the mode to the local playlist and to the service's playlist, which may be the same
     * object, then writes it under PLAYLIST_MODE. commit writes synchronously. A null or empty
     * message skips the toast, which the options menu relies on.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String userMessage) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
        }
        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
        }
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());

                editor.commit();
            }
        }
        if (userMessage != null && userMessage.length() > 0) {
            showToast(userMessage);
        }
    }

    /**
     * False for null, and false for the URI last recorded as bad. Any other string counts as new.
     */
    private boolean isNewHtml(String html) {
        boolean newHtml = html != null;
        if (newHtml) {
            newHtml = !html.equals(lastBadHtml);
        }
        return newHtml;
    }

    /**
     * Reuses the one Toast and only swaps its text. Null or empty messages are ignored.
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

    /**
     * Shows fetched information for `item`. The pending fields are cleared first, so a state save
     * after this point will not restart the fetch. The UI work is posted to the handler: the
     * progress dialog (id 3) is removed, the fields are filled and the info dialog (id 2) is
     * shown.
     */
    void fetchTrackInfo(final AudioItem item, final TrackInfo2 info) {
        pendingTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    String separator = System.getProperty("line.separator");
                    String extraInfo;
                    // TrackInfo2.empty() is compared by reference. With it, or with null, the
                    // dialog shows only the item's title and description.
                    if (info != null && info != TrackInfo2.empty()) {
                        if (info.getSongTitle().length() > 0) {
                            // The song title goes after a blank line. Example: station "Jazz FM"
                            // and song "Blue" give "Jazz FM", an empty line, then "Blue".
                            trackInfoTitle = item.title + separator + separator + info.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        // A non-zero status shows online, anything else offline. The
                        // current/unique listeners, peak, maximum and bitrate follow, one per
                        // line.
                        extraInfo = getString((info.status != 0 ?
                                R.string.metadata_status_online : R.string.metadata_status_offline)) +
                                separator +
                                getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) +
                                separator +
                                getString(R.string.metadata_peak_listeners, info.peakListeners) +
                                separator +
                                getString(R.string.metadata_max_listeners, info.maxListeners) +
                                separator +
                                getString(R.string.metadata_bitrate, info.bitrate);

                    } else {
                        trackInfoTitle = item.title;
                        extraInfo = "";
                    }
                    trackInfoShoutcast = extraInfo;
                    // Artist, album and year are cleared, so onPrepareDialog hides those rows for
                    // this kind of result.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    // A newly fetched result always opens scrolled to the top. Only a restored
                    // dialog reuses a saved scroll offset.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(BDIALOG_TRACK_INFO);
                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * Applies the repeat mode to the service first, then to the local playlist, and writes it
     * under REPEAT_MODE. The options menu passes a null message to skip the toast.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String userMessage) {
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
        if (userMessage != null && userMessage.length() > 0) {
            showToast(userMessage);
        }
    }

    /**
     * Reports phone service unless TelephonyManager says PHONE_TYPE_NONE. A missing
     * TelephonyManager also counts as having phone service.
     */
    private boolean hasPhoneService() {
        boolean hasPhoneService = true;

        TelephonyManager telMgr =
                (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (telMgr != null) {
            int phoneType = telMgr.getPhoneType();
            if (phoneType == TelephonyManager.PHONE_TYPE_NONE) {
                hasPhoneService = false;
            }
        }

        return hasPhoneService;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Resumes the sound assignment deferred by trySetAudioAs for the request codes 1–3, using the
     * stored row. Only the first result is checked because a single permission was requested. An
     * empty array, from an interrupted request, does nothing. Other codes go to the base class.
     * The pending action is cleared in every case.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[],
                                           int[] grantResults) {
        switch (requestCode) {
            case RINGTONE_REQUEST_CODE: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingPosition, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case NOTIFICATION_REQUEST_CODE: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingPosition, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case ALARM_REQUEST_CODE: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingPosition, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        permissionRequestCode = -1;
        pendingPosition = -1;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * The group id encodes the action and the item id encodes the row position, and
     * onContextItemSelected decodes both. Track info is offered only for a non-null item, and the
     * remaining entries depend on the allow flags, with ringtone also needing phone service.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem selectedTrack = playlist.getItem(position);
            if (selectedTrack != null) {
                menu.setHeaderTitle(selectedTrack.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneAllowed && hasPhoneService()) {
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

    /**
     * Decodes the row from the item id and the action from the group id, as set up in
     * onCreateItemContextMenu. An item id of -1 does not come from a row menu and goes to the base
     * class. Groups 1–3 assign sounds, 4 shares, 6 shows info, 11–13 handle downloads, 14–18
     * control playback and 19 deletes a cached file.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean result = true;

        int position = item.getItemId();
        if (position == -1) {
            return super.onContextItemSelected(item);
        }

        int groupId = item.getGroupId();
        switch (groupId) {
            case 1:
                if (ringtoneAllowed) {
                    // Write-settings permission is checked before the storage permission. Without
                    // it the settings screen is requested first, and onActivityResult continues
                    // with trySetAudioAs.
                    if (canWriteSettings()) {
                        trySetAudioAs(RINGTONE_REQUEST_CODE, position);
                    } else {
                        requestWriteSettings(RINGTONE_REQUEST_CODE, position);
                    }
                }
                break;
            case 2:
                if (notificationAllowed) {
                    if (canWriteSettings()) {
                        trySetAudioAs(NOTIFICATION_REQUEST_CODE, position);
                    } else {
                        requestWriteSettings(NOTIFICATION_REQUEST_CODE, position);
                    }
                }
                break;
            case 3:
                if (alarmAllowed) {
                    if (canWriteSettings()) {
                        trySetAudioAs(ALARM_REQUEST_CODE, position);
                    } else {
                        requestWriteSettings(ALARM_REQUEST_CODE, position);
                    }
                }
                break;
            case 4:
                // Sends a plain-text share intent built by describeItem. A missing playlist or
                // item shows a toast, and no intent is started.
                if (shareAllowed) {
                    Intent intent = null;
                    if (playlist != null) {
                        AudioItem selectedTrack = playlist.getItem(position);
                        if (selectedTrack != null) {
                            String shared = describeItem(selectedTrack);
                            if (shared.length() == 0) {
                                shared = getString(R.string.listening_to,
                                        AppInfo.getAppName(this, themeColor));
                            }
                            intent = new Intent(android.content.Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(android.content.Intent.EXTRA_TEXT, shared);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;
            case 6:
                // pendingItem must be set before showDialog, because onPrepareDialog for the
                // progress dialog reads it to start the fetch.
                if (playlist != null) {
                    AudioItem selectedTrack = playlist.getItem(position);
                    if (selectedTrack != null) {
                        selectedTrack.type.isLiveStream();
                        pendingItem = selectedTrack;
                        showDialog(BDIALOG_FETCH_TRACK_INFO);
                    }
                }
                break;
            case 11:
                // Download-then-play. A play intent for this row is wrapped in a PendingIntent and
                // handed to the cache service, which can fire it after the download. The intent
                // carries the playlist id, the manager's action prefix, the title, and a
                // PendingIntent that reloads the saved playlist. Live streams and non-downloadable
                // items are skipped.
                if (playlist != null) {
                    AudioItem selectedTrack = playlist.getItem(position);
                    if (selectedTrack != null) {
                        if (selectedTrack.isDownloadable() &&
                                !selectedTrack.type.isLiveStream()) {
                            int playCode = RequestCodes.next();
                            Playlist svcPlaylist = playlist;
                            String title = selectedTrack.title;
                            Intent playSvc = new Intent("net.mivorio.dev260045.app790948.audio.action.PLAY",
                                    null, this, AudioService.class);
                            playSvc.putExtra("net.mivorio.dev260045.app790948.extra.TRACK_INDEX", position);
                            playSvc.putExtra("net.mivorio.dev260045.app790948.extra.PLAYER_TYPE", 3);
                            if (svcPlaylist != null) {
                                playSvc.putExtra("net.mivorio.dev260045.app790948.extra.PLAYLIST_ID", svcPlaylist.id);
                            }
                            playSvc.putExtra("net.mivorio.dev260045.app790948.extra.PLAYLIST_MANAGER_PREFIX",
                                    Radio231671_PlaylistManager.getActionPrefix());
                            if (title != null && !title.isEmpty()) {
                                playSvc.putExtra("net.mivorio.dev260045.app790948.extra.TITLE", title);
                            }
                            Intent manSvc = Radio231671_PlaylistManager.buildLoadIntent(this, "Radio231671_playlist.json");
                            // PendingIntents whose Intents differ only in extras count as the same
                            // unless their request codes differ, so each one here gets its own
                            // code from RequestCodes.next().
                            playSvc.putExtra("net.mivorio.dev260045.app790948.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, RequestCodes.next(),
                                            manSvc,
                                            0));

                            PendingIntent pendingPlay =
                                    PendingIntent.getService(this, playCode, playSvc,
                                            0);
                            // With the cache service bound, the download is queued directly.
                            // Otherwise a DOWNLOAD start intent with AUTOPLAY true carries the
                            // same PendingIntent.
                            if (pendingPlay != null) {
                                if (cacheService != null) {
                                    cacheService.queueDownload(selectedTrack.uri, false, true, pendingPlay);
                                } else {
                                    Intent svc = new Intent("net.mivorio.dev260045.app790948.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(), AudioCacheService.class);
                                    svc.putExtra("net.mivorio.dev260045.app790948.extra.FROM_URI", selectedTrack.uri);
                                    svc.putExtra("net.mivorio.dev260045.app790948.extra.AUTOPLAY", true);
                                    svc.putExtra("net.mivorio.dev260045.app790948.extra.AUTOPLAY_INTENT", pendingPlay);
                                    startService(svc);
                                }

                                getEventName();

                                getActivityTitleForAnalytics();
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                        Toast.LENGTH_LONG).show();
                                return true;
                            }
                        }
                    }
                }
                break;
            case 12:
                // Download only, with no auto-play. The direct call is used when the cache service
                // is bound, otherwise a DOWNLOAD intent with AUTOPLAY false is sent.
                if (playlist != null) {
                    AudioItem selectedTrack = playlist.getItem(position);
                    if (selectedTrack != null) {
                        if (selectedTrack.isDownloadable() && !selectedTrack.type.isLiveStream()) {
                            if (cacheService != null) {
                                cacheService.download(selectedTrack.uri);
                            } else {
                                Intent svc = new Intent("net.mivorio.dev260045.app790948.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                svc.putExtra("net.mivorio.dev260045.app790948.extra.FROM_URI", selectedTrack.uri);
                                svc.putExtra("net.mivorio.dev260045.app790948.extra.AUTOPLAY", false);
                                startService(svc);
                            }
                            return true;
                        }
                    }
                }
                break;
            case 13:
                // Cancelling needs the bound cache service. Without it the selection falls through
                // and returns true.
                if (playlist != null && cacheService != null) {
                    AudioItem selectedTrack = playlist.getItem(position);
                    if (selectedTrack != null) {
                        cacheService.cancelDownload(selectedTrack.uri);
                        return true;
                    }
                }
                break;
            case 14:
            case 15:
                // Both groups start playback of the row, through the same path as a row click.
                playTrack(position);

                getEventName();

                getActivityTitleForAnalytics();
                break;
            case 16:
                // Pause applies only when this row is the service's current item in this same
                // playlist. Auto-play is switched off first, so the paused track does not resume
                // on its own.
                if (audioService != null) {
                    boolean isPlaying = false;
                    if (playlist != null) {
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                            isPlaying = true;
                        }
                    }
                    if (isPlaying) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        Intent svc = new Intent(audioService.getPauseAction(), null, this,
                                audioService.getClass());
                        startService(svc);
                        return true;
                    }
                }
                break;
            case 17:
                // Stop follows the same rule as pause: only the row the service is currently
                // playing from this playlist is affected.
                if (audioService != null) {
                    boolean isPlaying = false;
                    if (playlist != null) {
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                            isPlaying = true;
                        }
                    }
                    if (isPlaying) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        Intent svc = new Intent(audioService.getStopAction(), null, this,
                                audioService.getClass());
                        startService(svc);
                        return true;
                    }
                }
                break;
            case 18:
                // Resets the played position. For the current row the service rewinds, and the
                // cache's stored progress for its URI goes to 0 whenever the cache service is
                // bound. The list is redrawn only when something was reset.
                if (audioService != null && playlist != null) {
                    boolean isPlaying = false;
                    boolean mustRefresh = false;
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        isPlaying = true;
                    }
                    if (isPlaying) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        audioService.resetPosition();
                        if (cacheService != null) {
                            cacheService.updateProgress(playlist.getUri(position), 0);
                        }
                        mustRefresh = true;
                    } else if (cacheService != null) {
                        cacheService.updateProgress(playlist.getUri(position), 0);
                        mustRefresh = true;
                    }
                    if (mustRefresh) {
                        RecyclerView.Adapter adapter =
                                recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                            return true;
                        }
                    }
                }
                break;
            case 19:
                // Deletes the cached file for the row's URI, directly or through a DELETE start
                // intent when the cache service is not bound.
                if (playlist != null) {
                    AudioItem selectedTrack = playlist.getItem(position);
                    if (selectedTrack != null) {
                        if (cacheService != null) {
                            cacheService.deleteItem(selectedTrack.uri);
                        } else {
                            Intent svc = new Intent("net.mivorio.dev260045.app790948.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            svc.putExtra("net.mivorio.dev260045.app790948.extra.FROM_URI", selectedTrack.uri);
                            startService(svc);
                        }
                        return true;
                    }
                }
                break;
            default:
                result = super.onContextItemSelected(item);
                break;
        }

        return result;
    }

    /**
     * A swatch of -1 means no swatch, and the controls background is left unchanged. The textColor
     * parameter shadows the field of the same name, and passing -1 makes applyToolbarColor fall
     * back to the theme colour.
     */
    @Override
    protected void onToolbarSwatchReady(int swatch, int textColor) {
        if (swatch != -1) {
            swatchColor = swatch;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(swatchColor);
            }
        }

        applyToolbarColor(textColor);
    }

    /**
     * Localised name of a RingtoneManager type for error messages. Any other type throws
     * IllegalArgumentException.
     */
    private String soundTypeName(int type) {
        String name = "";
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                name = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                name = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                name = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return name;
    }

    /**
     * Looks the time view up once and caches it. A layout without the view makes this a no-op.
     */
    private void setTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * Each tick flips the time text between visible and invisible. stopBlinking restores it to
     * visible, because a stop can land on an invisible phase.
     */
    private Blinker progressBlinker = new Blinker(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Runs once a second while the service is playing. It shows the position and reschedules
     * itself only while isPlaying holds, so the loop ends on its own after a pause or stop. A
     * position of -1 shows "0:00". It uses the seek bar when one was looked up, otherwise the time
     * text only.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                int position = -1;
                if (seekBar != null) {
                    position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        String text = TimeFormatter.format(position);
                        setTimeText(text);
                    } else {
                        seekBar.setProgress(position);
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    isRadio();
                    position = audioService.getPosition();
                    if (position != -1) {
                        String text = TimeFormatter.format(position);
                        setTimeText(text);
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

    /**
     * Refreshes the title, time and buttons, but only when the service holds this playlist. The
     * title is rewritten only while the cached view reference is null, as it is after playTrack or
     * onStop. Any queued updater is removed before a new one is posted, so two loops never tick
     * together.
     */
    private void updateNowPlaying() {
        if (audioService != null && isPlaylistPlaying()) {
            if (audioService.hasCurrentTrack()) {
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }

                int position = audioService.getPosition();
                // -1 means the service has no position yet, so "0:00" is shown.
                String text = position != -1 ? TimeFormatter.format(position) : "0:00";
                setTimeText(text);
                if (audioService.isPlaying() && currentTimeView != null) {
                    currentTimeView.removeCallbacks(progressUpdater);
                    currentTimeView.postDelayed(progressUpdater, 1000);
                }
            } else {
                setTimeText("0:00");
            }
            updatePlayButtons(audioService.isPlaying());
        }
    }

    private void startBlinking() {
        if (progressBlinker != null) {
            progressBlinker.start();
        }
    }

    /**
     * The blinker is stopped only once the time view is known. Its visibility is forced back on,
     * since the last tick may have hidden it.
     */
    private void stopBlinking() {
        if (progressBlinker != null && currentTimeView != null) {
            progressBlinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Puts the seek bar, looked up here on first use, back to 0 and the time text back to "0:00".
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
     * Fixed answers for this screen: it is radio (true), not a podcast (false), the audio cache is
     * off (false), now-playing text is shown (true) and repeat defaults to OFF.
     */
    private static boolean isRadio() {
        return true;
    }

    private static boolean isPodcast() {
        return false;
    }

    private static boolean isAudioCacheEnabled() {
        return false;
    }

    private static boolean showsNowPlayingText() {
        return true;
    }

    private static Playlist.RepeatMode getDefaultRepeatMode() {
        return Playlist.RepeatMode.OFF;
    }

    /**
     * True only when the cache service is bound, the path is non-empty, and the file the service
     * maps it to exists on disk.
     */
    private boolean isCachedFileAvailable(String path) {
        return cacheService != null && path != null && path.length() > 0
                && new File(cacheService.getFilePath(path)).exists();
    }

    /**
     * Hands `myPlaylist` to the service and keeps the track the service is on. If the service's
     * playlist differs in content but is the same playlist, the current index is rebuilt from the
     * service's current item, looked up by item first and then by URI. Example: the service plays
     * URI X at old index 4, and the new list holds X at index 6, so the current index becomes 6.
     * The playback state is copied before the handover.
     */
    private void syncServicePlaylist(Playlist myPlaylist) {
        if (audioService != null && myPlaylist != null) {
            Playlist oldPlaylist = audioService.getPlaylist();
            if (oldPlaylist != null) {
                Playlist.ensureInitialized();
                if (!oldPlaylist.matches(playlist)) {
                    // When the service holds a different playlist altogether, it keeps that one
                    // and nothing is handed over.
                    if (!oldPlaylist.isSamePlaylist(myPlaylist)) {
                        return;
                    }
                    int position = oldPlaylist.getCurrentIndex();
                    // The old index is kept only while it is valid and still points at the item
                    // the service is playing.
                    if (position == -1 ||
                            !AudioItem.areSame(oldPlaylist.getItem(position), audioService.getCurrentItem())) {
                        AudioItem selectedItem = audioService.getCurrentItem();
                        if (selectedItem != null) {
                            position = myPlaylist.indexOf(selectedItem);
                            if (position == -1) {
                                position = myPlaylist.indexOfUri(selectedItem.uri);
                            }
                        } else {
                            position = -1;
                        }
                    }
                    // An index that could not be resolved (-1) leaves the new playlist's own
                    // current index unchanged.
                    if (myPlaylist.isValidIndex(position)) {
                        myPlaylist.setCurrentIndex(position);
                    }
                }
                myPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(myPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Handles the options menu. Any case that leaves result false is also passed to the base
     * class. That includes the shuffle items after they are applied, and the repeat items when
     * there is no playlist.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;

        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                } else {
                    result = false;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                } else {
                    result = false;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                } else {
                    result = false;
                }
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                result = false;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                result = false;
                break;
            case R.id.refresh:
                // The scroll position is saved before expanding, so refreshAdapter can restore it
                // when the expanded playlist arrives.
                savePosition();
                expandPlaylist();

                getEventName();

                getActivityTitleForAnalytics();
                break;
            case R.id.share: {
                String shared = "";
                // Prefers the service's now-playing text unless it is the no_track placeholder,
                // and adds the current item's URI when it can be shared. Without a current track
                // it falls back to describing the playlist's current item, and finally to the app
                // name.
                if (audioService != null && audioService.hasCurrentTrack()) {
                    String playing = audioService.getNowPlayingText();
                    if (playing != null && playing.length() > 0 && !playing.equals(getString(R.string.no_track))) {
                        shared = getString(R.string.listening_to, playing);
                    }

                    AudioItem currentTrack = audioService.getCurrentItem();
                    if (currentTrack != null) {
                        if (currentTrack.hasShareableUri()) {
                            if (shared.length() > 0) {
                                shared += " ";
                            }
                            shared += currentTrack.uri;
                        }
                    }
                } else if (playlist != null) {
                    if (playlist.getCurrentIndex() != -1) {
                        shared = describeItem(playlist.getCurrentItem());
                    }
                }
                if (shared.length() == 0) {
                    shared = getString(R.string.listening_to,
                            AppInfo.getAppName(this, themeColor));
                }
                Intent intent = new Intent(android.content.Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(android.content.Intent.EXTRA_TEXT, shared);
                startActivity(intent);
                break;
            }
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass());
                    startService(intent);
                }
                break;
            default:
                result = false;
                break;
        }

        if (!result) {
            return super.onOptionsItemSelected(item);
        }
        return true;
    }

    /**
     * Receives the RINGTONE_SET and ERROR results from SetRingtoneService. It is registered in
     * onStart and unregistered in onStop.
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

    /**
     * Handles the playlist manager's broadcasts. A loaded or expanded playlist replaces the shown
     * one and is synced with the service. Not-loaded starts an expansion, and errors may stop the
     * refresh progress. PLAYLIST_SAVED passes through without effect.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("net.mivorio.dev260045.app790948.Radio231671.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the field is replaced: the service either has no playlist or has
                // the one this activity showed. Only then is the new instance handed over again
                // below.
                boolean wasLastLoadedPlaylist = audioService != null && (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = getDefaultRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // The manager passes the loaded playlist through its static holder, not through
                // the broadcast intent.
                Playlist loadedPlaylist = Radio231671_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    // Repeat goes back to the default OFF, while shuffle keeps the mode currently
                    // in effect.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // Order matters: the service is synced first so the current index is right,
                    // then the list is redrawn, then the playlist is saved back through the
                    // manager.
                    syncServicePlaylist(playlist);
                    refreshAdapter();
                    savePlaylist();
                    if (wasLastLoadedPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    isPodcast();
                    isRadio();
                    updateNowPlaying();
                    if (audioService != null && isPlaylistPlaying()) {
                        AudioService.PlaybackState state = audioService.getState();
                        if (state == AudioService.PlaybackState.Paused) {
                            if (progressBlinker != null) {
                                progressBlinker.start();
                            }
                        }
                    }
                    isAudioCacheEnabled();
                }
            } else if ("net.mivorio.dev260045.app790948.Radio231671.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // There is no saved playlist to load, so it is built again from the resource
                // arrays.
                expandPlaylist();
            } else if ("net.mivorio.dev260045.app790948.Radio231671.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same adoption as a load, minus the save, because the expand request already
                // asked the manager to save after expanding. Refresh progress stops even when no
                // playlist came back.
                boolean wasLastLoadedPlaylist = audioService != null && (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = getDefaultRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Radio231671_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshAdapter();
                    if (wasLastLoadedPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    isAudioCacheEnabled();
                }
                stopRefreshing();
            } else if (!"net.mivorio.dev260045.app790948.Radio231671.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "net.mivorio.dev260045.app790948.Radio231671.PlaylistManager.broadcast.ERROR".equals(action)) {
                // STATUS holds the name of a PlaylistStatus constant. Only ERROR_EXPANDING changes
                // the UI, by ending refresh progress, and the saving and loading errors are
                // ignored.
                String status = intent.getStringExtra("net.mivorio.dev260045.app790948.PlaylistManager.extra.STATUS");
                if (status != null) {
                    switch (PlaylistStatus.valueOf(status)) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            stopRefreshing();
                            break;
                        default:
                            break;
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

    /**
     * Receives the service's playback broadcasts. Every action is ignored unless the service holds
     * this playlist, so a session on another playlist never changes this screen.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlaylistPlaying()) {
                return;
            }
            if ("net.mivorio.dev260045.app790948.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("net.mivorio.dev260045.app790948.extra.STATE");
                intent.getIntExtra("net.mivorio.dev260045.app790948.extra.PLAYER_TYPE", 0);
                // STATE must carry the exact name of a PlaybackState constant. Enum.valueOf throws
                // on a null or unknown name.
                switch (AudioService.PlaybackState.valueOf(state)) {
                    // Preparing: the title is taken from the service, the pause button shows,
                    // blinking stops and the progress returns to zero.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;
                    // Stopped: the progress is reset and the play button shows. The title is
                    // blanked unless it already shows the no_track placeholder.
                    case Stopped:
                        resetProgress();
                        updatePlayButtons(false);
                        stopBlinking();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    // Playing: the title, time and buttons are refreshed and a fresh once-a-second
                    // updater is started.
                    case Playing:
                        isPodcast();
                        isRadio();
                        updateNowPlaying();
                        updatePlayButtons(true);
                        stopBlinking();
                        break;
                    case Paused:
                        // Paused: the play button shows and the time text blinks until playback
                        // resumes or stops.
                        updatePlayButtons(false);
                        startBlinking();
                        break;
                    default:
                        break;
                }
                // Every state change redraws the rows, so the playing row's indicator follows.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            if ("net.mivorio.dev260045.app790948.broadcast.POSITION_CHANGED".equals(action)) {
                // The seek bar, when looked up, and the time text both move to the broadcast
                // position. 0 is used when the extra is missing.
                if (seekBar != null) {
                    int seekPosition = intent.getIntExtra("net.mivorio.dev260045.app790948.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setTimeText(TimeFormatter.format(seekPosition));
                    return;
                }
                isRadio();
                int seekPosition = intent.getIntExtra("net.mivorio.dev260045.app790948.extra.SEEK_POSITION", 0);
                setTimeText(TimeFormatter.format(seekPosition));
                return;
            }
            if ("net.mivorio.dev260045.app790948.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                showsNowPlayingText();
                String nowPlaying = intent.getStringExtra("net.mivorio.dev260045.app790948.extra.NOW_PLAYING_TEXT");
                // An empty or missing text shows the no_track placeholder. While the service is
                // stopped and the title is something else, the title is blanked instead.
                if (nowPlaying != null && nowPlaying.length() != 0) {
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
                            && statusText != null
                            && !statusText.equals(getString(R.string.no_track))) {
                        nowPlaying = "";
                    }
                } else {
                    nowPlaying = getString(R.string.no_track);
                }
                setTrackTitle(nowPlaying);
                return;
            }
            // Only ERROR reaches the body. TRACK_CHANGED is excluded and so has no effect, and the
            // error message, when present, replaces the title.
            if (!"net.mivorio.dev260045.app790948.broadcast.TRACK_CHANGED".equals(action)
                    && "net.mivorio.dev260045.app790948.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("net.mivorio.dev260045.app790948.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    private PlaylistManagerReceiver playlistReceiver;

    /**
     * On first use it creates the PlaylistAdapter with this activity as the click and menu
     * listener, and later calls only swap its playlist. It then scrolls to the saved "listIndex",
     * defaulting to 0, and runs any pending auto-play with the same stopped-or-paused-elsewhere
     * rule as the service connection. Both paths reset the request, so only the first one that
     * runs plays.
     */
    private void refreshAdapter() {
        if (recyclerView != null) {
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter == null) {
                adapter = new PlaylistAdapter(this, this, this,
                        playlist, R.layout.audio_list_row_radio231671);
                recyclerView.setAdapter(adapter);
            } else {
                PlaylistAdapter playlistAdapter = (PlaylistAdapter) adapter;
                if (playlistAdapter != null) {
                    playlistAdapter.setPlaylist(playlist);
                }
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                int latestIndex = prefs.getInt("listIndex", 0);

                if (layoutManager != null) {
                    layoutManager.scrollToPosition(latestIndex);
                }
            }
            if (playlist != null && audioService != null) {
                if (autoPlayTrack >= 0) {
                    boolean playSpecificTrack = playlist.isSamePlaylist(audioService.getPlaylist());
                    if (audioService.isStopped() || (audioService.isPaused() && !playSpecificTrack)) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    boolean playSpecificTrack = playlist.isSamePlaylist(audioService.getPlaylist());
                    if (audioService.isStopped() || (audioService.isPaused() && !playSpecificTrack)) {
                        playTrack(0);
                    }
                    autoPlayPending = false;
                }
            }
        }
    }

    /**
     * Selects the row, then starts playback only when the adapter has an item there and the
     * service reference exists. The playlist is handed over and auto-play switched off before the
     * play intent with the index is sent. If the connection has dropped, the same intent is used
     * to bind again. Otherwise the display is refreshed at once.
     */
    private void playTrack(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        AudioItem track = null;
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
            PlaylistAdapter playlistAdapter = (PlaylistAdapter) adapter;
            track = (AudioItem) playlistAdapter.getItem(position);
        }
        if (track != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                audioService.setAutoPlay(false);
                Intent svc = new Intent(audioService.getPlayAction(), null, this,
                        audioService.getClass());
                svc.putExtra("net.mivorio.dev260045.app790948.extra.TRACK_INDEX", position);
                startService(svc);
                // Clearing the cached view makes updateNowPlaying rewrite the title from the
                // service's text.
                trackTitleView = null;
                if (!serviceBound) {
                    serviceBindRequested = true;
                    bindService(svc, audioConnection,
                            Context.BIND_AUTO_CREATE);
                } else {
                    updateNowPlaying();
                }
            }
        }
    }

    /**
     * Before API 23, WRITE_SETTINGS is granted at install time, so the check is needed only from
     * 23 on.
     */
    private boolean canWriteSettings() {
        boolean can = true;

        if (Build.VERSION.SDK_INT >= 23) {
            can = Settings.System.canWrite(this);
        }
        return can;
    }

    /**
     * Stores the deferred action, then offers the system write-settings screen for this package.
     * The answer comes back in onActivityResult under WRITE_SETTINGS_REQUEST_CODE. Declining or
     * cancelling drops the pending action.
     */
    private void requestWriteSettings(int type, int position) {
        permissionRequestCode = type;
        pendingPosition = position;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int choice) {
                        switch (choice) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent promptIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                promptIntent.setData(Uri.parse("package:net.mivorio.dev260045.app790948"));
                                startActivityForResult(promptIntent, WRITE_SETTINGS_REQUEST_CODE);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                permissionRequestCode = -1;
                                pendingPosition = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        permissionRequestCode = -1;
                        pendingPosition = -1;
                    }
                });
    }

    /**
     * Checks canWriteSettings again rather than the result code. If writing is now allowed and an
     * action is pending, it continues with the storage-permission step. Otherwise the pending
     * action is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent resultData) {
        if (requestCode == WRITE_SETTINGS_REQUEST_CODE) {
            if (canWriteSettings()) {
                if (permissionRequestCode != -1 && pendingPosition != -1) {
                    trySetAudioAs(permissionRequestCode, pendingPosition);
                }
            } else {
                permissionRequestCode = -1;
                pendingPosition = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, resultData);
    }

    @Override
    public final void onItemClick(int position) {
        // Negative positions, such as RecyclerView's NO_POSITION (-1), are ignored.
        if (position < 0) {
            return;
        }
        playTrack(position);

        getEventName();

        getActivityTitleForAnalytics();
    }

    /**
     * Places a playlist that carries only the path, source, modes and id, with no tracks added, in
     * the manager's static holder. It then sends EXPAND with the four resource array ids and the
     * file name, with saving after expansion requested. The result returns as PLAYLIST_EXPANDED.
     * Refresh progress starts, or is recorded for when the menu exists.
     */
    private void expandPlaylist() {
        Intent svc = new Intent("net.mivorio.dev260045.app790948.Radio231671.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Radio231671_PlaylistManager.class);
        Playlist.PlaylistExpander expander =
                new Playlist.PlaylistExpander(this);
        expander.path = "Radio231671/radio_playlist_790948_260045_231671";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.id = this.getClass().getName();
        Radio231671_PlaylistManager.setLoadedPlaylist(expander.build());

        svc.putExtra("net.mivorio.dev260045.app790948.PlaylistManager.extra.FILES_RES_ID", R.array.Radio231671_track_files);
        svc.putExtra("net.mivorio.dev260045.app790948.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio231671_track_titles);
        svc.putExtra("net.mivorio.dev260045.app790948.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio231671_track_descriptions);
        svc.putExtra("net.mivorio.dev260045.app790948.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio231671_track_types);

        svc.putExtra("net.mivorio.dev260045.app790948.PlaylistManager.extra.FILENAME", "Radio231671_playlist.json");
        svc.putExtra("net.mivorio.dev260045.app790948.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(svc);
        updateRefreshState();
    }

    /**
     * The manager saves what its static holder contains, so the holder is set before the SAVE
     * intent is sent.
     */
    private void savePlaylist() {
        Intent svc = new Intent("net.mivorio.dev260045.app790948.Radio231671.PlaylistManager.action.SAVE",
                null, this, Radio231671_PlaylistManager.class);
        svc.putExtra("net.mivorio.dev260045.app790948.PlaylistManager.extra.FILENAME", "Radio231671_playlist.json");
        Radio231671_PlaylistManager.setLoadedPlaylist(playlist);
        startService(svc);
    }

    /**
     * Shows progress by expanding the refresh item's action view when the item exists. Otherwise
     * it records progressActive, so onCreateOptionsMenu shows the progress later.
     */
    private void updateRefreshState() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            progressActive = false;
        } else {
            progressActive = true;
        }
    }

    /**
     * Collapses the refresh action view if there is one and clears the pending-progress flag in
     * every case.
     */
    private void stopRefreshing() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        progressActive = false;
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    /**
     * Share is forced into the action bar with its icon. Refresh stays only when needRefreshAction
     * is set, and progress recorded while there was no menu is applied now. The base class
     * finishes the menu through its three-argument variant.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        if (shareMenuShown) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (progressActive) {
                updateRefreshState();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Stores the first fully visible row under "listIndex", using 0 when none is fully visible,
     * together with the playlist's state name and current track. The write happens only when the
     * layout manager exists.
     */
    private void savePosition() {
        int latestIndex = 0;

        if (layoutManager != null) {
            latestIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (latestIndex == -1) {
                latestIndex = 0;
            }

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", latestIndex);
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
     * Reloads the content ad into its container whenever the base class signals a delayed ad load.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Dialog ids for showDialog. The removeDialog(3) calls refer to BDIALOG_FETCH_TRACK_INFO by
     * its value.
     */
    private static final int BDIALOG_TRACK_INFO = 2;
    private static final int BDIALOG_FETCH_TRACK_INFO = 3;

    /**
     * A fetch still running is cancelled with interruption and its references are dropped. The
     * service reference is cleared before the base class tears down.
     */
    @Override
    protected void onDestroy() {
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingItem = null;

        audioService = null;
        super.onDestroy();
    }

    /**
     * Saves the dialog, fetch and refresh state that onCreate restores under the same keys. The
     * scroll offset is read from the live dialog only while it is open, and restore otherwise
     * defaults it to 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo) {
            if (trackInfoView != null) {
                View scrollView =
                        trackInfoView.findViewById(R.id.scrollview);
                if (scrollView != null) {
                    trackInfoScrollY = scrollView.getScrollY();
                    outState.putInt("TrackInfoScrollY", trackInfoScrollY);
                }
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", progressActive);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Fills the info dialog, or starts the fetch behind the progress dialog. Android calls this
     * each time a managed dialog is shown, including when it is restored after recreation, so a
     * restored pendingItem restarts its fetch.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == BDIALOG_TRACK_INFO) {
            if (showingTrackInfo) {
                if (trackInfoView != null) {
                    TextView titleView = (TextView)
                            trackInfoView.findViewById(R.id.title_text);
                    if (titleView != null) {
                        String title;
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                            title = trackInfoTitle;
                        } else {
                            title = getString(R.string.track_has_no_title);
                        }
                        titleView.setText(title);
                    }

                    // Artist, album, year, server statistics and description each have a heading,
                    // a divider and a text. All three show only when the value is non-empty and
                    // are hidden otherwise.
                    View heading =
                            trackInfoView.findViewById(R.id.artist_heading);
                    View line =
                            trackInfoView.findViewById(R.id.artist_line);
                    TextView textView =
                            (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.album_heading);
                    line =
                            trackInfoView.findViewById(R.id.album_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.year_heading);
                    line =
                            trackInfoView.findViewById(R.id.year_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    heading =
                            trackInfoView.findViewById(R.id.shoutcast_heading);
                    line =
                            trackInfoView.findViewById(R.id.shoutcast_line);
                    textView =
                            (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    heading =
                            trackInfoView.findViewById(R.id.description_heading);
                    line =
                            trackInfoView.findViewById(R.id.description_line);
                    textView =
                            (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);

                            // The scroll is posted so it runs after the dialog has been laid out.
                            // Applied earlier, it would have no content height to scroll into.
                            final ScrollView scrollView = (ScrollView)
                                    trackInfoView.findViewById(R.id.scrollview);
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
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                }
            }
        } else if (id == BDIALOG_FETCH_TRACK_INFO) {
            // Live streams fetch server metadata, unless their URI equals the one last recorded as
            // bad, in which case they show only their own title and description. Asset files and
            // other URIs each use their own task. Every task reports back with this item.
            final AudioItem item = pendingItem;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    if (isNewHtml(item.uri)) {
                        pendingItem = item;
                        MetadataFetchTask metadataTask = new MetadataFetchTask(new Radio231671ResultListener(this, item));
                        pendingTask = metadataTask;
                        metadataTask.execute(item.uri);
                    } else {
                        fetchTrackInfo(item, TrackInfo2.empty());
                    }
                } else {
                    pendingItem = item;
                    TrackInfoCallback listener = new Radio231671TrackInfoCallback(this, item);
                    if (item.isAsset()) {
                        AssetInfoTask assetTask = new AssetInfoTask(listener);
                        pendingTask = assetTask;
                        try {
                            String assetName = item.uri;
                            String assetDir = playlist != null ? playlist.folder : null;
                            String pathAndName;
                            // The folder and file name are joined with "/". Example: folder
                            // "music" and uri "a.mp3" give "music/a.mp3", and without a folder the
                            // uri is used alone.
                            if (assetDir != null && !"".equals(assetDir)) {
                                pathAndName = assetDir + "/" + assetName;
                            } else {
                                pathAndName = assetName;
                            }
                            assetTask.execute(getAssets().openFd(pathAndName));
                        } catch (IOException e) {
                            e.printStackTrace();
                            pendingTask = null;
                            pendingItem = null;
                            if (handler != null) {
                                handler.post(new Radio231671FallbackRunnable(this, item));
                            }
                        }
                    } else {
                        StreamInfoTask streamTask = new StreamInfoTask(listener);
                        pendingTask = streamTask;
                        streamTask.execute(item.uri);
                    }
                }
            } else {
                // Without an item there is nothing to fetch, so the progress dialog is removed
                // through a post rather than during its own preparation.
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
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio231671_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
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
     * Creates the managed dialogs. The info dialog inflates trackInfoView, which onPrepareDialog
     * fills, and both OK and cancel clear showingTrackInfo so it is not restored. Cancelling the
     * indeterminate progress dialog cancels any running fetch and removes the dialog.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        switch (id) {
            case BDIALOG_TRACK_INFO:
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
                dialog =
                        builder.setTitle(R.string.track_info_dialog_title)
                                .setView(trackInfoView)
                                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int id) {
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
            case BDIALOG_FETCH_TRACK_INFO:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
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

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onPause() {
        // The list position is saved each time the activity leaves the foreground.
        super.onPause();
        savePosition();
        retainingConfig = false;
    }

    @Override
    protected void onRestart() {
        // When the activity comes back, an expandable playlist is refreshed from the manager's
        // recorded status: EXPANDED triggers another expansion, and SAVED reloads the file with a
        // 24-hour (86400000 ms) limit.
        super.onRestart();
        if (playlistExpandable) {
            AdHelper.refresh();
            PlaylistStatus status = Radio231671_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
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
        // Marks that the activity is being recreated for a configuration change. onPause clears it
        // again.
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onStart() {
        // Binds the service with a START intent and player type 3 unless a bind is already in
        // progress. Each receiver is registered only while its field is null. The display is then
        // refreshed from any service that is already connected.
        super.onStart();
        streamSource = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !serviceBindRequested) {
            serviceBindRequested = true;
            Intent intent = new Intent("net.mivorio.dev260045.app790948.audio.action.START", null, this,
                    AudioService.class);
            intent.putExtra("net.mivorio.dev260045.app790948.extra.PLAYER_TYPE", 3);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("net.mivorio.dev260045.app790948.broadcast.STATE_CHANGED");
            filter.addAction("net.mivorio.dev260045.app790948.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("net.mivorio.dev260045.app790948.broadcast.POSITION_CHANGED");
            filter.addAction("net.mivorio.dev260045.app790948.broadcast.TRACK_CHANGED");
            filter.addAction("net.mivorio.dev260045.app790948.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcaster.registerReceiver(audioServiceReceiver, filter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("net.mivorio.dev260045.app790948.SetRingtoneService.RINGTONE_SET");
            filter.addAction("net.mivorio.dev260045.app790948.SetRingtoneService.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcaster.registerReceiver(ringtoneReceiver, filter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("net.mivorio.dev260045.app790948.Radio231671.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("net.mivorio.dev260045.app790948.Radio231671.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("net.mivorio.dev260045.app790948.Radio231671.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("net.mivorio.dev260045.app790948.Radio231671.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("net.mivorio.dev260045.app790948.Radio231671.PlaylistManager.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcaster.registerReceiver(playlistReceiver, filter);
            }
        }
        updateNowPlaying();
    }

    @Override
    protected void onStop() {
        // Saves an expandable playlist unless the manager is already saving or expanding. It then
        // stops the cache task, the blinker and the updater, unbinds, and unregisters the
        // receivers. The next onStart repeats binding and registration.
        super.onStop();
        if (playlistExpandable && !Radio231671_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (cacheStatusTask != null) {
            cacheStatusTask.cancel(true);
            cacheStatusTask = null;
        }
        // The blinker is started again by the service connection on the next start.
        stopBlinking();
        if (currentTimeView != null) {
            currentTimeView.removeCallbacks(progressUpdater);
        }
        if (serviceBound) {
            unbindService(audioConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }
        if (audioServiceReceiver != null) {
            localBroadcaster.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            localBroadcaster.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            localBroadcaster.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        // Dropped view references are looked up again on the next start. A null title view also
        // lets updateNowPlaying rewrite the title.
        trackTitleView = null;
        seekBar = null;
        stopRefreshing();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        // Every instance uses the audio_main layout.
        setContentView(R.layout.audio_main);
    }

    // Brings the cache state of each playlist item in line with the cached files and the player state.
    final class CacheStatusTask extends AsyncTask {
        /**
         * With the service bound, each cached entry is checked against its file, queued downloads
         * are started, and playing marks left on other rows become STOPPED. The current row then
         * mirrors the service: streaming, playing or paused. Without the service, only the saved
         * and downloaded reconciliation runs. The loop stops early when the task is cancelled.
         */
        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist currentPlaylist = playlist;
            boolean changed = false;
            if (currentPlaylist != null && cacheService != null) {
                // Storage availability decides whether cached files are kept. Download permission
                // decides whether queued items start now.
                boolean keepCached = NetworkUtils.isStorageAvailable();
                boolean downloadQueued = NetworkUtils.isDownloadAllowed();
                if (audioService != null) {
                    boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    // For another playlist the comparison item is AudioItem.empty(), so no row
                    // counts as current.
                    AudioItem currentItem = isCurrentPlaylist ? audioService.getCurrentItem() : AudioItem.empty();
                    int count = playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem listItem = playlist.getItem(i);
                        if (listItem != null) {
                            String uri = listItem.uri;
                            boolean isCurrentItem = listItem.isSameAs(currentItem);
                            if (cacheService.hasItem(uri)) {
                                CacheItem cacheItem = cacheService.getItem(uri);
                                if (cacheItem.saved) {
                                    // A cached entry stays cached only if storage is available and
                                    // its file still exists.
                                    if (!(keepCached && isCachedFileAvailable(uri))) {
                                        // The saved mark is removed when storage is unavailable or
                                        // the file is gone.
                                        cacheService.setItemSaved(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // A finished download not yet marked saved becomes saved if
                                    // its file exists, otherwise it goes back to NONE.
                                    if (keepCached && isCachedFileAvailable(uri)) {
                                        cacheService.setItemSaved(uri, true);
                                    } else {
                                        cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState status = cacheItem.state;
                                // Queued entries start downloading only when downloads are
                                // allowed, and never for live streams or non-downloadable items.
                                if (downloadQueued && status == CacheItem.CacheState.QUEUED) {
                                    if (listItem.isDownloadable() && !listItem.type.isLiveStream()) {
                                        cacheService.download(listItem.uri);
                                    }
                                } else if ((status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING)
                                        && (!isCurrentPlaylist || !isCurrentItem)) {
                                    // A row marked PLAYING or STREAMING that is not the service's
                                    // current item is left over from earlier playback and becomes
                                    // STOPPED.
                                    cacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current row follows the live service state. A stopped service
                            // leaves the row's cache status unchanged.
                            if (isCurrentPlaylist && isCurrentItem) {
                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming()) {
                                        cacheService.setItemStatus(uri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        cacheService.setItemStatus(uri, CacheItem.CacheState.PLAYING);
                                    }
                                    changed = true;
                                } else if (audioService.isPaused()) {
                                    cacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without the service only the file checks run. Entries that are already
                    // consistent are skipped with continue and do not count as changes.
                    int count = playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem listItem = playlist.getItem(i);
                        if (listItem != null) {
                            String uri = listItem.uri;
                            if (cacheService.hasItem(uri)) {
                                CacheItem cacheItem = cacheService.getItem(uri);
                                if (cacheItem.saved) {
                                    if (keepCached && isCachedFileAvailable(uri)) {
                                        continue;
                                    }
                                    cacheService.setItemSaved(uri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (keepCached && isCachedFileAvailable(uri)) {
                                        cacheService.setItemSaved(uri, true);
                                    } else {
                                        cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            } else if (playlist != null) {
                AudioCacheService service = cacheService;
            }
            // The change flag travels boxed as this raw AsyncTask's result.
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            // The list is redrawn only when the task was not cancelled, something changed and the
            // RecyclerView still exists.
            if (!isCancelled() && changed && recyclerView != null) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

}

/*
 * Runs a playlist screen for radio tracks listed in resource arrays and keeps it in step with the
 * bound AudioService. onCreate either builds the playlist directly or asks the PlaylistManager
 * service to load or expand it; PlaylistManagerReceiver takes the result, merges it into the
 * service, shows it and saves it. Binding in onStart, local broadcast receivers and a
 * self-reposting progress runnable drive the toolbar controls, and onStop tears them down. Context
 * menu choices cover ringtone setting behind two permission checks, sharing, cache actions and a
 * track info fetch shown through two managed dialogs.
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
 * An activity with a playlist and v7 toolbar.
 */
public class Radio231545 extends MivorioActivity implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    private static boolean enabled = true;

    // Helpers to handle getting information about parent activity
    private static MivorioActivity.ThemeChecker parentReachability = new MivorioActivity.ThemeChecker();

    /**
     * Obtained in onCreate. onStart registers all three receivers with it and onStop unregisters
     * them, so service broadcasts only reach this screen between those calls.
     */
    private LocalBroadcastManager localBroadcastManager;
    protected LinearLayoutManager layoutManager;
    protected RecyclerView playlistView;
    /**
     * -1 means not set yet. onCreate fills it from AppInfo.getAppNameResId, and it is passed to
     * AppInfo.getAppName when share text needs the app name.
     */
    int themeColor = -1;

    /**
     * The list shown in the RecyclerView. It is null until onCreate builds it or a PlaylistManager
     * broadcast delivers it, so callers check it before use. onServiceConnected may replace it
     * with the service's copy of the same playlist.
     */
    private Playlist playlist;
    private PlayerType playerType = PlayerType.STREAM;

    // Callback for permission requests
    private int permissionRequestType = -1;
    /**
     * Together with permissionRequestType above, this holds the request waiting on a permission:
     * the type (1 ringtone, 2 notification, 3 alarm) and the playlist index. -1 means none. Cancel
     * paths, onRequestPermissionsResult and a denied write-settings return all reset both.
     */
    private int permissionRequestTrack = -1;

    // Controls shown in toolbar
    private Toast toast = null;
    private int toolbarColor;
    /**
     * applyThemeColors replaces this with the toolbar theme's text color or the swatch text color.
     * It then uses it to tint the play, pause and stop icons and to color the title and time
     * texts.
     */
    private int controlColor = 0xdfffffff;
    private int controlTint = 0xdfffffff;
    @SuppressWarnings("FieldCanBeLocal")
    private ImageButton playButton;
    @SuppressWarnings("FieldCanBeLocal")
    private ImageButton pauseButton;
    @SuppressWarnings("FieldCanBeLocal")
    private ImageButton stopButton;
    private TextView trackTitleView;
    private TextView currentTimeView;
    private SeekBar seekBar;
    /**
     * These flags gate both the context menu entries and their handlers in onContextItemSelected,
     * so an action is neither offered nor run while its flag is false. As initialised, only
     * sharing is on.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    /**
     * Flipped on each blink tick; it decides whether the next tick shows or hides the time view.
     */
    private boolean blinkOn = false;

    // Various flags for current state of things
    private boolean serviceBound = false;
    /**
     * Set when bindService is called, so onStart does not bind a second time while a connection is
     * pending. onStop clears it together with serviceBound.
     */
    private boolean serviceBinding = false;
    /**
     * Last text passed to setTrackTitleText, kept even when no title view exists. It is saved and
     * restored with the instance state. It is also compared with the no_track string to decide
     * whether a stop should blank the title.
     */
    private String statusText;
    /**
     * True when Playlist.isExpandable reports that the resource tracks need expanding. Such
     * playlists go through the PlaylistManager: loaded or expanded in onCreate, saved in onStop,
     * and reloaded or expanded again in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * When false, onCreateOptionsMenu removes the share item; when true, the item is pinned to the
     * toolbar with the share icon.
     */
    private boolean showShareAction = true;
    /**
     * Keeps the refresh menu item. onCreate sets it for expandable playlists, and it is saved
     * across recreation.
     */
    private boolean needRefreshAction;
    private boolean retainingInstance;
    /**
     * Records a refresh animation request made before the menu item existed. onCreateOptionsMenu
     * starts the animation once refreshItem is found, and stopRefreshAnimation clears the flag.
     */
    private boolean startProgressWhenReady;
    private ServiceTask cacheHelper;

    // Receivers for local broadcasts
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    // Handler for posting stuff to the UI thread
    private final Handler uiHandler = new Handler();
    /**
     * Reference to the toolbar refresh menu item
     */
    private MenuItem refreshItem;

    private int initialRotation = -1;
    /**
     * Index from the AutoPlayTrack launch extra, or -1. It is used once the service and playlist
     * are both present, by onServiceConnected or refreshPlaylistView, whichever runs first with
     * both, and is reset to -1 right after.
     */
    private int autoPlayTrack = -1;
    /**
     * Asks for track 0 when no explicit track is set. onCreate sets it false, and each auto-play
     * path clears it after use.
     */
    private boolean autoPlayFirst;

    private AudioService audioService;
    /**
     * On connect, the service instance is taken from the binder's reference, the controls are
     * synced and the playlists are reconciled. A non-empty service list is adopted when it is the
     * same playlist; an empty or null one is replaced by the activity's list. A pending auto-play
     * request is handled last.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            // We've bound to AudioService, cast the IBinder and get AudioService instance
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;
            syncWithService();

            // Show updated button state
            if (audioService != null && isPlayingThisPlaylist()) {
                // A service that is already paused on this list makes the time view blink, as a
                // Paused broadcast would.
                if (audioService.getState() == AudioService.PlaybackState.Paused) {
                    if (blinkTimer != null) {
                        blinkTimer.start();
                    }
                }
            }

            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // Null and zero-size service lists are treated alike: the activity's list is
                // pushed into the service instead of being taken from it.
                final boolean servicePlaylistEmpty = servicePlaylist == null || servicePlaylist.size() == 0;
                if (!servicePlaylistEmpty) {
                    // Make sure playlists are of the same type
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        // Use playlist from service because it might have been shuffled
                        playlist = servicePlaylist;
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);

                        // Update the playlist view if it is loaded
                        PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
                        // The adapter exists only after refreshPlaylistView has run once. Before
                        // that only the field changes, and the adapter picks the adopted list up
                        // when it is created.
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    // Restore state from playlist into service
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                }

                // An explicit track only plays when the service is stopped, or paused on another
                // playlist, so a track already playing from this list is left alone. The request
                // is dropped either way. Example: AutoPlayTrack 2 with the service stopped plays
                // index 2 and sets autoPlayTrack back to -1.
                if (autoPlayTrack >= 0) {
                    if (audioService.isStopped() ||
                            (audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist()))) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayFirst = false;
                } else if (autoPlayFirst) {
                    // Unlike the explicit-track branch, index 0 plays here without any check of
                    // the service state.
                    playTrack(0);
                    autoPlayFirst = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            serviceBound = false;
        }
    };

    private AudioCacheService audioCacheService;
    private boolean cacheBound;
    /**
     * On connect, the cache service is told to use audio_cache.dat and to merge this screen's own
     * cache file. A disconnect clears the bound flag and cacheHelper.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            // We've bound to AudioCacheService, cast the IBinder and get AudioCacheService instance
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;

            audioCacheService.switchFile("audio_cache.dat");
            audioCacheService.requestMerge("Radio231545_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            cacheBound = false;
            cacheHelper = null;
        }
    };

    /**
     * Cancelled and cleared in onStop. The task reads the playlist and both services through its
     * owner field.
     */
    private CacheSyncTask cacheTask;

    /**
     * A Blinker that blinks the time view
     */
    private Blinker blinkTimer = new Blinker(new Runnable() {
        @Override
        public void run() {
            // Each tick flips the time view between visible and invisible, so repeated ticks make
            // it blink. With no time view yet, the tick does nothing and blinkOn stays as it is.
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkOn ? View.VISIBLE : View.INVISIBLE);
                blinkOn = !blinkOn;
            }
        }
    });

    /**
     * Shows the service position once and reposts itself one second later only while isPlaying is
     * true, so the loop ends by itself once it reports false. A position of -1 is shown as 0:00.
     * The repost goes through the seek bar when there is one, otherwise through the time view.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int ms = audioService.getPosition();
                    if (ms != -1) {
                        seekBar.setProgress(ms);
                        setCurrentTimeText(TimeFormatter.format(ms));
                    } else {
                        seekBar.setProgress(ms);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(this, 1000);
                    }
                } else {
                    int ms = audioService.getPosition();
                    if (ms != -1) {
                        setCurrentTimeText(TimeFormatter.format(ms));
                    } else {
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
     * Builds the share sentence for one item. With a title, any artist, album and year follow in
     * parentheses, comma-separated and in that order, and a shareable URI is appended; without a
     * title the URI alone is used. Example: title Song, artist Ann, no album, year 1999 gives Song
     * (Ann, 1999). A null item, or one with neither title nor URI, passes an empty string to the
     * listening_to format.
     */
    private String describeTrack(AudioItem item) {
        // Get a description of this track
        String text = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean haveArtist = artist != null && artist.length() > 0;
                boolean haveAlbum = album != null && album.length() > 0;
                boolean haveYear = year != null && year.length() > 0;
                if (haveArtist || haveAlbum || haveYear) {
                    title += " (";
                    if (haveArtist) {
                        title += artist;
                        if (haveAlbum) {
                            title += ", " + album;
                        }
                        if (haveYear) {
                            title += ", " + year;
                        }
                    } else if (haveAlbum) {
                        title += album;
                        if (haveYear) {
                            title += ", " + year;
                        }
                    } else if (haveYear) {
                        title += year;
                    }
                    title += ")";
                }
                // The title is non-empty on this branch, so the separator before the URI is always
                // a single space.
                text = item.hasShareableUri() ? title + (title.length() > 0 ? " " : "") + item.uri : title;
            } else {
                String path = item.uri;
                if (path != null && path.length() > 0) {
                    text = item.uri;
                }
            }
        }

        return getString(R.string.listening_to, text);
    }

    /**
     * Stores the request first so the permission callbacks can resume it. Without
     * WRITE_EXTERNAL_STORAGE it asks for it, with an explanation dialog when the system advises
     * one, and returns. The request code is the sound type, which onRequestPermissionsResult maps
     * back. With the permission already granted it sets the sound at once.
     */
    private void setRingtoneAfterPermission(int type, int pos) {
        permissionRequestType = type;
        permissionRequestTrack = pos;

        int granted = ContextCompat.checkSelfPermission(
                Radio231545.this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (granted != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(
                    Radio231545.this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Tell the user why we need this permission
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // Ask for write file permission
                                        ActivityCompat.requestPermissions(
                                                Radio231545.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                permissionRequestType);
                                        break;

                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        // Permission Cancelled
                                        permissionRequestType = -1;
                                        permissionRequestTrack = -1;
                                        break;
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                // Permission Cancelled
                                permissionRequestType = -1;
                                permissionRequestTrack = -1;
                            }
                        });
            } else {
                // Just show the system permission dialog without any extra text
                ActivityCompat.requestPermissions(
                        Radio231545.this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type);
            }
            return;
        }

        // Types outside 1 to 3 set nothing here, and the pending request is cleared in every case.
        switch (type) {
            case 1:
                // Set as ringtone
                setTrackAsSound(pos, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                // Set as notification sound
                setTrackAsSound(pos, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                // Set as alarm
                setTrackAsSound(pos, RingtoneManager.TYPE_ALARM);
                break;
        }
        permissionRequestType = -1;
        permissionRequestTrack = -1;
    }

    /**
     * Asks the PlaylistManager service to load the saved JSON playlist, passing a maximum age in
     * milliseconds. The receiver's PLAYLIST_LOADED branch adopts the result, and its
     * PLAYLIST_NOT_LOADED branch falls back to expanding.
     */
    private void loadPlaylist(long maxAgeMillis) {
        // Load this playlist from saved file
        Intent i = new Intent(
                "net.mivorio.dev260045.app790948.Radio231545.PlaylistManager.action.LOAD",
                null, Radio231545.this, Radio231545_PlaylistManager.class);
        i.putExtra("net.mivorio.dev260045.app790948.PlaylistManager.extra.FILENAME", "Radio231545_playlist.json");
        i.putExtra("net.mivorio.dev260045.app790948.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(i);
    }

    /**
     * Both buttons share one click listener, which tells them apart by its which argument.
     * Cancelling the dialog goes to the separate cancel listener. The callers' listeners are what
     * clear the pending request.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener clickListener,
                                 DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * True while the track info dialog should be showing. onPrepareDialog only fills the dialog
     * when it is set, both ways of closing the dialog clear it, and it is saved and restored with
     * the instance state.
     */
    boolean showingTrackInfo;
    /**
     * Vertical scroll of the description. It is reset to 0 for each new result, read back from the
     * scroll view in onSaveInstanceState and reapplied through a post in onPrepareDialog.
     */
    int trackInfoScrollY;
    /**
     * Texts for the dialog's sections. A null or empty artist, album, year, stream status or
     * description hides that section's heading, divider and text. A missing title shows
     * track_has_no_title.
     */
    String trackInfoTitle;
    String trackInfoArtist;
    String trackInfoAlbum;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Inflated in onCreateDialog. onPrepareDialog and onSaveInstanceState find the dialog's child
     * views through it, and both skip that work while it is null.
     */
    private View trackInfoView;
    /**
     * Item whose info is being fetched. The context menu sets it before showing the progress
     * dialog, and preparing that dialog reads it. It is also written to the saved state so
     * onCreate can restore it.
     */
    AudioItem gettingTrackInfoItem;
    /**
     * The running fetch. It is cancelled when the progress dialog is cancelled or the activity is
     * destroyed, and cleared when a result is shown or the asset fails to open.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Saved and restored under the LastBad7Html key and compared with item URIs by isNewBadHtml.
     * It is volatile, so a write on one thread is seen by reads on another.
     */
    volatile String lastBadHtml;

    /**
     * Helper to display the track information dialog
     *
     * @param item  The AudioItem to display
     * @param info  Shoutcast info, if any (maybe null)
     */
    void showTrackInfo(final AudioItem item, final TrackInfo2 info) {
        // The pending fetch is cleared on the calling thread before the dialog work is posted. A
        // cancel arriving in between therefore finds no task, and the dialog is left to the posted
        // code.
        trackInfoTask = null;
        gettingTrackInfoItem = null;
        if (uiHandler != null) {
            // Posting to uiHandler, which was created with the activity, keeps the dialog and
            // field updates on that handler's thread, whichever thread calls this.
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    // Only real metadata counts as stream info. TrackInfo2.empty() is the sentinel
                    // for having no such info.
                    boolean isShoutcast = info != null && info != TrackInfo2.empty();
                    trackInfoTitle = item.title;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    // Lines are joined with the platform line separator. The status block starts
                    // with the offline string when status is 0 and the online string otherwise. It
                    // is followed by lines for current and unique listeners, peak, maximum and
                    // bitrate.
                    String crlf = System.getProperty("line.separator");
                    if (isShoutcast) {
                        // A non-empty song title is placed under the item title after one blank
                        // line.
                        if (info.getSongTitle().length() > 0) {
                            trackInfoTitle += crlf + crlf + info.getSongTitle();
                        }

                        int status = info.status;
                        trackInfoShoutcast = (status == 0 ? getString(R.string.metadata_status_offline) :
                                getString(R.string.metadata_status_online)) + crlf +
                                getString(R.string.metadata_current_listeners, info.currentListeners,
                                        info.uniqueListeners) + crlf +
                                getString(R.string.metadata_peak_listeners, info.peakListeners) + crlf +
                                getString(R.string.metadata_max_listeners, info.maxListeners) + crlf +
                                getString(R.string.metadata_bitrate, info.bitrate);
                    } else {
                        trackInfoShoutcast = "";
                    }
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewBadHtml(item.uri);
                }
            });
        }
    }

    /**
     * Check whether the given URI differs from the last one that failed to give information
     *
     * @param uri The URI to check
     * @return true if the URI is not null and not the last failed one
     */
    private boolean isNewBadHtml(String uri) {
        // Example: with lastBadHtml null, any non-null URI returns true. A URI equal to the stored
        // string returns false, and a null URI always returns false.
        return uri != null && !uri.equals(lastBadHtml);
    }

    /**
     * Check whether a cached file exists for the given cache file name
     *
     * @param fileName The name of the cached file
     * @return true if the cache service is bound and the file exists
     */
    private boolean isCachedFileAvailable(String fileName) {
        // The checks short-circuit, so getFilePath is only called when the cache service is set
        // and the name is non-empty.
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getFilePath(fileName)).exists();
    }

    /**
     * Helper to show a toast with the given text
     *
     * @param text The text to show
     */
    private void showToast(final String text) {
        // A single Toast is created on first use and reused, so a new message updates it rather
        // than creating another. Null or empty text shows nothing.
        if (text != null && text.length() > 0) {
            final Context that = this;
            if (toast == null) {
                toast = Toast.makeText(that, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    private boolean hasTelephony() {
        TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as having telephony, so only a device reporting
        // PHONE_TYPE_NONE is treated as phone-less. On such a device the ringtone menu entry is
        // hidden and ringtones are refused.
        boolean hasTelephony = tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;

        return hasTelephony;
    }

    /**
     * Stores the pending request and explains why WRITE_SETTINGS is needed. OK opens the system
     * settings screen for this package with request code 50, and onActivityResult resumes the
     * stored request if access was granted. Cancel or back clears the request.
     */
    private void requestWriteSettingsPermission(int type, int pos) {
        permissionRequestType = type;
        permissionRequestTrack = pos;
        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            // Ask for WRITE_SETTINGS permission
                            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            intent.setData(Uri.parse("package:net.mivorio.dev260045.app790948"));
                            startActivityForResult(intent, 50);
                            break;

                        case DialogInterface.BUTTON_NEGATIVE:
                        default:
                            // Permission Cancelled
                            permissionRequestType = -1;
                            permissionRequestTrack = -1;
                            break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Permission Cancelled
                        permissionRequestType = -1;
                        permissionRequestTrack = -1;
                    }
                });
    }

    /**
     * Below API 23 there is no runtime check for writing system settings, so it reports true.
     */
    private boolean canWriteSettings() {
        boolean canWriteSettings = true;

        if (Build.VERSION.SDK_INT >= 23) {
            canWriteSettings = Settings.System.canWrite(this);
        }

        return canWriteSettings;
    }

    /**
     * Helper to set the properties of a track as a sound
     *
     * @param pos   The position of the track in the playlist
     * @param type  The sound type (from RingtoneManager)
     */
    private void setTrackAsSound(int pos, int type) {
        // Make sure external storage is available
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            // Each failure gets its own long toast: no external storage, no playlist, an index
            // that yields no item, a live stream, or a ringtone on a phone-less device. Only a
            // stored, non-live item reaches SetRingtoneService, with the item, the playlist folder
            // and the RingtoneManager type as extras.
            AudioItem item = null;
            if (playlist != null) {
                // Get the item in the current playlist
                if (playlist.isValidIndex(pos)) {
                    item = playlist.getItem(pos);
                }
                if (item != null) {
                    // Live streams are refused for every sound type, before the ringtone-only
                    // telephony check.
                    if (item.type.isLiveStream()) {
                        Toast.makeText(Radio231545.this,
                                getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)),
                                Toast.LENGTH_LONG).show();
                    } else if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(Radio231545.this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    } else {
                        Intent i = new Intent(Radio231545.this, SetRingtoneService.class);
                        i.putExtra("net.mivorio.dev260045.app790948.SetRingtoneService.AUDIO_ITEM", item);
                        i.putExtra("net.mivorio.dev260045.app790948.SetRingtoneService.AUDIO_FOLDER",
                                playlist.folder);
                        i.putExtra("net.mivorio.dev260045.app790948.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(i);
                    }
                } else {
                    Toast.makeText(Radio231545.this,
                            R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(Radio231545.this,
                        R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(Radio231545.this,
                    getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Convert a sound type (from RingtoneManager) to a string
     *
     * @param type The sound type (from RingtoneManager) to convert
     * @return The name of the sound type suitable for display
     */
    private String getSoundTypeName(int type) {
        // Any value other than the three RingtoneManager constants throws
        // IllegalArgumentException. Every caller here passes one of those three.
        int resId;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone; break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound; break;
            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound; break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(resId);
    }

    /**
     * Update the text of the view for the current time
     *
     * @param text  Text to display
     */
    private void setCurrentTimeText(String text) {
        // The view is looked up on first use and cached. onStop keeps this one, while it drops the
        // title view and seek bar.
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * Set the text of the track title
     *
     * @param text  Text to display
     */
    private void setTrackTitleText(String text) {
        // statusText is stored before the view lookup, so the text is kept for saved state and
        // later comparisons even when the layout has no title view.
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    private static String analyticsEventName() {
        // Lowercasing the literal gives radio_event.
        String defEventName = "Radio".toLowerCase() + "_event";
        return defEventName;
    }

    /**
     * Marks the index current in the playlist, then reads the item through the adapter, so nothing
     * plays until refreshPlaylistView has attached one. With an item and a service reference it
     * hands the playlist over and starts the play action with the index as TRACK_INDEX.
     */
    private void playTrack(int pos) {
        if (playlist != null) {
            playlist.setCurrentIndex(pos);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
        AudioItem item = adapter != null ? (AudioItem) adapter.getItem(pos) : null;
        if (item != null && audioService != null) {
            // Start playing with initial position
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            final Intent i = new Intent(audioService.getPlayAction(), null, Radio231545.this,
                    audioService.getClass());
            i.putExtra("net.mivorio.dev260045.app790948.extra.TRACK_INDEX", pos);
            startService(i);

            // Force the title view to be looked up again
            trackTitleView = null;

            // If not yet bound, binding with the play intent leads to onServiceConnected, which
            // runs syncWithService; otherwise syncWithService runs now. Either way, the cleared
            // title view makes it rewrite the now-playing text.
            if (!serviceBound) {
                // We need to make sure that we've bound to the service before we can start updating text
                serviceBinding = true;
                bindService(i, audioConnection, Context.BIND_AUTO_CREATE);
            } else {
                syncWithService();
            }
        }
    }

    /**
     * Expand the playlist
     */
    private void expandPlaylist() {
        // Expand default playlist; sends local broadcast when done
        Intent intent = new Intent(
                "net.mivorio.dev260045.app790948.Radio231545.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Radio231545_PlaylistManager.class);
        // Describes the playlist with the AUTOMATIC source, the current shuffle mode and repeat
        // off, and hands it over through the manager's static current playlist. It then sends the
        // resource arrays and file name with a request to save after expanding. The refresh
        // animation runs until PLAYLIST_EXPANDED, an ERROR_EXPANDING status or onStop ends it.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Radio231545/radio_playlist_790948_260045_231545";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.id = getClass().getName();
        Playlist gplaylist = expander.build();
        Radio231545_PlaylistManager.setCurrentPlaylist(gplaylist);

        intent.putExtra("net.mivorio.dev260045.app790948.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio231545_track_files);
        intent.putExtra("net.mivorio.dev260045.app790948.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio231545_track_titles);
        intent.putExtra("net.mivorio.dev260045.app790948.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio231545_track_descriptions);
        intent.putExtra("net.mivorio.dev260045.app790948.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio231545_track_types);
        intent.putExtra("net.mivorio.dev260045.app790948.PlaylistManager.extra.FILENAME",
                "Radio231545_playlist.json");
        intent.putExtra("net.mivorio.dev260045.app790948.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        startRefreshAnimation();
    }

    /**
     * Returns early before onCreate has set playlistView. The first call creates the adapter with
     * the row layout, and later calls swap the playlist into it. It then scrolls to the listIndex
     * saved by savePlaybackState, or row 0 if none, and runs any pending auto-play.
     */
    private void refreshPlaylistView() {
        if (playlistView == null) {
            return;
        }

        if (playlistView.getAdapter() == null) {
            // Assign adapter to playlist view
            playlistView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_radio231545));
        } else {
            // Inject playlist in playlist view
            PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // Scroll playlist to saved position
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        if (playlist != null && audioService != null) {
            // Same rule as onServiceConnected: play only when the service is stopped or paused on
            // another playlist, then clear the request. Here track 0 is subject to that check too.
            if (autoPlayTrack >= 0) {
                final boolean myPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !myPlaylist)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                if (!autoPlayFirst) {
                    // With no auto-play request the method ends here, leaving autoPlayFirst false.
                    return;
                }
                final boolean myPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !myPlaylist)) {
                    playTrack(0);
                }
            }
            autoPlayFirst = false;
        }
    }

    private static final String ACTIVITY_PREFERENCES = "net.mivorio.dev260045.app790948.AudioActivity";

    /**
     * Preferences shared by name across any activity using it, unlike getPreferences, which is per
     * activity. They hold the REPEAT_MODE and PLAYLIST_MODE values written by the apply methods.
     */
    private SharedPreferences getActivityPreferences() {
        SharedPreferences prefs = getSharedPreferences(ACTIVITY_PREFERENCES, MODE_PRIVATE);
        return prefs;
    }

    /**
     * Returns the playlist's mode, else the service's, else SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = null;

        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            }
            else {
                // In the first onCreate neither a playlist nor a service exists yet, so the
                // directly built list starts as SEQUENTIAL.
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return mode;
    }

    /**
     * Stores the first fully visible row (NO_POSITION becomes 0), plus the playlist's playback
     * state name and current index, in this activity's private preferences. commit writes
     * synchronously, so the values are stored before onPause returns. Nothing is saved before
     * onCreate sets the layout manager.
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
                        editor.putString("playerState",
                                playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * False when the service or playlist is missing, or the service holds a different playlist.
     * The receivers, syncing and the pause button use it to ignore playback from other screens.
     */
    private boolean isPlayingThisPlaylist() {
        boolean same = true;
        if (audioService == null) {
            same = false;
        } else if (playlist == null) {
            same = false;
        } else if (!playlist.isSamePlaylist(audioService.getPlaylist())) {
            same = false;
        }

        return same;
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Return the list of parent activities
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Receiver that receives broadcasts from the AudioService
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Every action, errors included, is ignored unless the service is on this activity's
            // playlist.
            if (!isPlayingThisPlaylist()) {
                return;
            }

            if ("net.mivorio.dev260045.app790948.broadcast.STATE_CHANGED".equals(action)) {
                // We've received a broadcast from AudioService that playback state has changed

                String strState = intent.getStringExtra("net.mivorio.dev260045.app790948.extra.STATE");
                intent.getIntExtra("net.mivorio.dev260045.app790948.extra.PLAYER_TYPE", 0);
                // valueOf needs an exact PlaybackState name; a missing or unknown STATE extra
                // throws.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(strState);

                switch (state) {

                // Playing restarts the progress loop through syncWithService and stops any
                // blinking, leaving the time view visible.
                case Playing:
                    syncWithService();

                    updatePlayPauseButtons(true);
                    if (blinkTimer != null && currentTimeView != null) {
                        blinkTimer.stop();
                        currentTimeView.setVisibility(View.VISIBLE);
                    }
                    break;

                // Paused starts the blink. The progress runnable reposts only while isPlaying is
                // true.
                case Paused:
                    updatePlayPauseButtons(false);
                    if (blinkTimer != null) {
                        blinkTimer.start();
                    }
                    break;

                // Stopped resets the seek bar and time to zero. It blanks the title unless the
                // title already reads no_track, so an idle screen keeps that message.
                case Stopped:
                    if (seekBar == null) {
                        seekBar = (SeekBar) findViewById(R.id.seekbar);
                    }
                    if (seekBar != null) {
                        seekBar.setProgress(0);
                    }
                    setCurrentTimeText("0:00");
                    updatePlayPauseButtons(false);

                    if (blinkTimer != null && currentTimeView != null) {
                        blinkTimer.stop();
                        currentTimeView.setVisibility(View.VISIBLE);
                    }

                    if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        setTrackTitleText("");
                    }
                    break;

                // Preparing shows the service's now-playing text and the pause button before
                // playback has begun, with progress reset to zero.
                case Preparing:
                    if (audioService != null) {
                        setTrackTitleText(audioService.getNowPlayingText());
                    }
                    updatePlayPauseButtons(true);
                    if (blinkTimer != null && currentTimeView != null) {
                        blinkTimer.stop();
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

                // Every state change redraws all rows.
                RecyclerView.Adapter adapter = playlistView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("net.mivorio.dev260045.app790948.broadcast.POSITION_CHANGED".equals(action)) {
                // We've received a broadcast from AudioService that playback position has changed

                if (seekBar != null) {
                    // The position extra defaults to 0. The seek bar only moves once it has been
                    // found, while the time text is updated either way.
                    int pos = intent.getIntExtra("net.mivorio.dev260045.app790948.extra.SEEK_POSITION", 0);

                    seekBar.setProgress(pos);
                    setCurrentTimeText(TimeFormatter.format(pos));
                } else {
                    int pos = intent.getIntExtra("net.mivorio.dev260045.app790948.extra.SEEK_POSITION", 0);
                    setCurrentTimeText(TimeFormatter.format(pos));
                }
            } else if ("net.mivorio.dev260045.app790948.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // We've received a broadcast from AudioService that now playing message has changed

                String nowPlayingText = intent.getStringExtra(
                        "net.mivorio.dev260045.app790948.extra.NOW_PLAYING_TEXT");
                // Empty text becomes no_track. Example: the service is stopped, the title shows a
                // track name, and new text arrives; the title is then set to an empty string
                // rather than the new text.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else if (audioService != null &&
                        audioService.getState() == AudioService.PlaybackState.Stopped &&
                        statusText != null &&
                        !statusText.equals(getString(R.string.no_track))) {
                    nowPlayingText = "";
                }
                setTrackTitleText(nowPlayingText);
            } else if ("net.mivorio.dev260045.app790948.broadcast.TRACK_CHANGED".equals(action)) {
                // We've received a broadcast from AudioService that current track has changed

            } else if ("net.mivorio.dev260045.app790948.broadcast.ERROR".equals(action)) {
                // Received an error from the service
                String msg = intent.getStringExtra("net.mivorio.dev260045.app790948.extra.ERROR_MESSAGE");
                // Only a non-null message replaces the title, and doing so also stores it in
                // statusText.
                if (msg != null) {
                    setTrackTitleText(msg);
                }
            }
        }
    }

    /**
     * Receiver that receives broadcasts from the AudioCacheService
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Receiver that receives broadcasts from the SetRingtoneService
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("net.mivorio.dev260045.app790948.SetRingtoneService.RINGTONE_SET".equals(action)) {
                // We've received a broadcast from SetRingtoneService that ringtone has been set
            } else if ("net.mivorio.dev260045.app790948.SetRingtoneService.ERROR".equals(action)) {
                // Received an error from the service
            }
        }
    }

    /**
     * Receiver that receives broadcasts from the PlaylistManager
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            // Loaded: the local flag is computed before the playlist is replaced. It is true when
            // a service exists and either has no playlist or holds the same one as the old list.
            // The new list gets repeat off and the current shuffle mode, is merged into the
            // service, then shown, saved and synced.
            if ("net.mivorio.dev260045.app790948.Radio231545.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action)) {
                // We've received a broadcast from PlaylistManager that playlist has been loaded
                final boolean isPlayingThisPlaylist = audioService != null &&
                        (audioService.getPlaylist() == null ||
                                audioService.getPlaylist().isSamePlaylist(playlist));
                final Playlist.RepeatMode repeatMode =
                        Playlist.RepeatMode.OFF;
                // getShuffleMode still reads the old playlist here, so the current mode carries
                // over to the loaded list.
                final Playlist.ShuffleMode shuffleMode =
                        getShuffleMode();

                // Pick up loaded playlist from PlaylistManager
                Playlist gplaylist = Radio231545_PlaylistManager.getCurrentPlaylist();
                if (gplaylist != null) {
                    playlist = gplaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // Restore state from playlist into service
                    mergeServicePlaylist(playlist);

                    // Update the viewed playlist
                    refreshPlaylistView();

                    // Save the new current playlist
                    savePlaylist();

                    // This uses the flag taken before the swap, so the hand-over is only repeated
                    // when the service had no playlist or the same one.
                    if (isPlayingThisPlaylist) {
                        // Synchronize playing track with playlist position
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    syncWithService();
                    if (audioService != null && isPlayingThisPlaylist()) {
                        // Show updated button state
                        if (audioService.getState() == AudioService.PlaybackState.Paused) {
                            if (blinkTimer != null) {
                                blinkTimer.start();
                            }
                        }
                    }
                }

            } else if ("net.mivorio.dev260045.app790948.Radio231545.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                // We've received a broadcast from PlaylistManager that playlist has NOT been loaded -- expand it
                expandPlaylist();

            } else if ("net.mivorio.dev260045.app790948.Radio231545.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                // We've received a broadcast from PlaylistManager that playlist has been expanded
                final boolean isPlayingThisPlaylist = audioService != null &&
                        (audioService.getPlaylist() == null ||
                                audioService.getPlaylist().isSamePlaylist(playlist));
                // Same steps as a load, with two differences. The list is not saved again, since
                // the expand request already asked the manager to save it. The refresh animation
                // stops even when no playlist came back.
                final Playlist.RepeatMode repeatMode =
                        Playlist.RepeatMode.OFF;
                final Playlist.ShuffleMode shuffleMode =
                        getShuffleMode();

                // Pick up loaded playlist from PlaylistManager
                Playlist gplaylist = Radio231545_PlaylistManager.getCurrentPlaylist();
                if (gplaylist != null) {
                    playlist = gplaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // Restore state from playlist into service
                    mergeServicePlaylist(playlist);

                    // Update the viewed playlist
                    refreshPlaylistView();

                    if (isPlayingThisPlaylist) {
                        // Synchronize playing track with playlist position
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }

                stopRefreshAnimation();

            } else if ("net.mivorio.dev260045.app790948.Radio231545.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)) {
                // We've received a broadcast from PlaylistManager that playlist has been saved

            } else if ("net.mivorio.dev260045.app790948.Radio231545.PlaylistManager.broadcast.ERROR"
                    .equals(action)) {
                // Received an error from the service
                String strStatus = intent.getStringExtra(
                        "net.mivorio.dev260045.app790948.PlaylistManager.extra.STATUS");
                if (strStatus != null) {
                    // valueOf throws for a status that is not a PlaylistStatus name. Only
                    // ERROR_EXPANDING has an effect, ending the refresh animation.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(strStatus);
                    switch (playlistStatus) {
                    case ERROR_EXPANDING:
                        stopRefreshAnimation();
                        break;
                    case ERROR_LOADING:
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
     * Hand a newly loaded playlist to the service, keeping the service's current track if possible
     *
     * @param newPlaylist The playlist that was loaded or expanded
     */
    private void mergeServicePlaylist(Playlist newPlaylist) {
        // Nothing happens without a service or a new list. A service list that neither matches the
        // activity's list nor is the same playlist stops the merge, leaving the service alone.
        // Otherwise the current item and playback state are carried over where possible, and the
        // new list is handed to the service. With no service list it is handed over directly.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.ensureInitialized();
                // matches is tested against the activity's field rather than the parameter; both
                // callers pass that same field.
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // Try to find the currently playing item in the new playlist
                    int pos = servicePlaylist.getCurrentIndex();
                    // The service's index is only trusted when it points at the item the service
                    // is playing. Otherwise that item is searched for in the new list, first by
                    // instance and then by URI. Example: service index -1, playing an item whose
                    // URI sits at position 4 of the new list, makes 4 current.
                    if (pos == -1 ||
                            !AudioItem.areSame(servicePlaylist.getItem(pos), audioService.getCurrentItem())) {
                        AudioItem playingItem = audioService.getCurrentItem();
                        if (playingItem != null) {
                            // Try to match by object instance and then if that fails by track path
                            pos = newPlaylist.indexOf(playingItem);
                            if (pos == -1) {
                                pos = newPlaylist.indexOfUri(playingItem.uri);
                            }
                        } else {
                            pos = -1;
                        }
                    }
                    // An item that is not found leaves pos at -1 and the new list's current index
                    // unchanged.
                    if (newPlaylist.isValidIndex(pos)) {
                        // Found the item in the playlist, use it as the current position
                        newPlaylist.setCurrentIndex(pos);
                    }
                }
                // Sync the playlist state with the playlist in the service
                newPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Stop the refresh icon animation if active and enable the refresh button
     */
    private void stopRefreshAnimation() {
        // Collapsing the action view ends the animation. startProgressWhenReady is cleared so a
        // later menu creation does not restart it.
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Start the refresh icon animation if ready
     */
    private void startRefreshAnimation() {
        // Without a menu item yet, the request is kept in startProgressWhenReady and replayed by
        // onCreateOptionsMenu. With one, the view is expanded now and the flag cleared.
        boolean asyncWork = false;
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
        } else {
            asyncWork = true;
        }
        startProgressWhenReady = asyncWork;
    }

    /**
     * Update the controls from the state of the service
     */
    private void syncWithService() {
        // Does nothing unless the service is on this playlist. With a current track, it sets the
        // title only while the title view is unresolved and shows the position or 0:00. When
        // playing, it schedules the progress loop one second out. Without a current track it shows
        // 0:00. The buttons follow isPlaying either way.
        if (audioService != null) {
            if (isPlayingThisPlaylist()) {
                if (audioService.hasCurrentTrack()) {
                    if (trackTitleView == null) {
                        setTrackTitleText(audioService.getNowPlayingText());
                    }
                    int ms = audioService.getPosition();
                    String time = ms != -1 ? TimeFormatter.format(ms) : "0:00";
                    setCurrentTimeText(time);
                    if (audioService.isPlaying()) {
                        if (currentTimeView != null) {
                            // Removing before posting leaves a single pending progress update,
                            // however often this runs.
                            currentTimeView.removeCallbacks(progressUpdater);
                            currentTimeView.postDelayed(progressUpdater, 1000);
                        }
                    }
                } else {
                    setCurrentTimeText("0:00");
                }
                updatePlayPauseButtons(audioService.isPlaying());
            }
        }
    }

    /**
     * The playlist goes to the manager through its static setter, not the intent. The intent
     * carries only the SAVE action and the file name.
     */
    private void savePlaylist() {
        // Save current playlist (which has all the persistent settings, like repeat/shuffle)
        Intent intent = new Intent(
                "net.mivorio.dev260045.app790948.Radio231545.PlaylistManager.action.SAVE",
                null, Radio231545.this, Radio231545_PlaylistManager.class);
        intent.putExtra("net.mivorio.dev260045.app790948.PlaylistManager.extra.FILENAME",
                "Radio231545_playlist.json");
        Radio231545_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Ids for the two managed dialogs built in onCreateDialog and filled in onPrepareDialog.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * Update the play/pause buttons
     *
     * @param playing true if now playing, else presumably false
     */
    private void updatePlayPauseButtons(boolean playing) {
        // Once found, exactly one of play and pause is visible: pause only when playing is true
        // and the service is on this playlist. Example: playing true while the service plays
        // another list still shows play.
        boolean showPause = playing && isPlayingThisPlaylist();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setVisibility(showPause ? View.GONE : View.VISIBLE);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility(showPause ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Helper to apply repeat mode and save it
     *
     * @param mode      New repeat mode
     * @param toastText Toast text (maybe null)
     */
    private void applyRepeatMode(Playlist.RepeatMode mode, String toastText) {
        // The mode goes to the service, to the activity's playlist and to the shared activity
        // preferences under REPEAT_MODE, each step skipped when its target is missing. Null or
        // empty toast text shows nothing.
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        SharedPreferences prefs = getActivityPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * Helper to apply shuffle mode and save it
     *
     * @param mode      New shuffle mode
     * @param toastText Toast text (maybe null)
     */
    private void applyShuffleMode(Playlist.ShuffleMode mode, String toastText) {
        // Shuffle is written straight onto both the activity's playlist and the service's playlist
        // object, with no service setter, and saved under PLAYLIST_MODE.
        if (playlist != null) {
            playlist.shuffleMode = mode;
        }
        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
        }
        SharedPreferences prefs = getActivityPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * Handle permissions result
     *
     * @param requestCode   The request code of the permission request
     * @param permissions   The requested permissions
     * @param grantResults  The grant results for the corresponding permissions
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Codes 1 to 3 come from setRingtoneAfterPermission, which uses the sound type as the
        // request code. The result carries no track, so the stored index is used. A denial or
        // empty result does nothing, and the pending request is cleared for every code.
        switch (requestCode) {
            case 1: {
                // Set as ringtone
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(permissionRequestTrack, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                // Set as notification sound
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(permissionRequestTrack, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                // Set as alarm sound
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(permissionRequestTrack, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        permissionRequestType = -1;
        permissionRequestTrack = -1;
    }

    /**
     * Called when dialog is being prepared
     *
     * @param id The identifier of the dialog to be prepared
     * @param dialog The Dialog to modify
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
        case DIALOG_TRACK_INFO:
            // Filled only while showingTrackInfo is set. Artist, album, year, stream status and
            // description each show their heading, divider and text only when the value is
            // non-empty, and hide all three otherwise. The title always shows, using
            // track_has_no_title when empty.
            if (showingTrackInfo && trackInfoView != null) {
                TextView tv = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (tv != null) {
                    tv.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ?
                            trackInfoTitle : getString(R.string.track_has_no_title));
                }

                View heading = trackInfoView.findViewById(R.id.artist_heading);
                View line = trackInfoView.findViewById(R.id.artist_line);
                tv = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(trackInfoArtist);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                tv = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(trackInfoAlbum);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                tv = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(trackInfoYear);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                tv = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(trackInfoShoutcast);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                tv = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(trackInfoDescription);
                        tv.setVisibility(View.VISIBLE);

                        // The scroll is posted so it runs after the new text has been laid out,
                        // restoring the saved offset instead of leaving the view at the top.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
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
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }
            }
            break;

        // Preparing the progress dialog is what starts the fetch. Live streams use the metadata
        // task unless their URL failed last time. Assets are opened from the playlist folder, or
        // from the asset root when the folder is empty. Other items use the stream task. Every
        // path ends in showTrackInfo, which removes this progress dialog.
        case DIALOG_GETTING_TRACK_INFO:
            {
                final AudioItem item = gettingTrackInfoItem;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        if (isNewBadHtml(item.uri)) {
                            gettingTrackInfoItem = item;
                            MetadataFetchTask metadataTask = new MetadataFetchTask(new Radio231545ResultListener(this, item));
                            trackInfoTask = metadataTask;
                            metadataTask.execute(new String[]{item.uri});
                        } else {
                            showTrackInfo(item, TrackInfo2.empty());
                        }

                    } else {
                        gettingTrackInfoItem = item;
                        // Assets and other non-live items share one callback instance, bound to
                        // this activity and item.
                        TrackInfoCallback listener = new Radio231545TrackInfoCallback(this, item);

                        if (item.isAsset()) {
                            AssetInfoTask assetTask = new AssetInfoTask(listener);
                            trackInfoTask = assetTask;
                            try {
                                String filePath = item.uri;
                                String dir = playlist != null ? playlist.folder : null;
                                // Example: folder radio with uri a.mp3 opens radio/a.mp3, and a
                                // null folder opens a.mp3.
                                String path = dir == null || "".equals(dir) ? filePath : dir + "/" + filePath;

                                AssetFileDescriptor f = getAssets().openFd(path);
                                assetTask.execute(new AssetFileDescriptor[]{f});
                            } catch (IOException e) {
                                // When the asset can't be opened, the fetch state is cleared and
                                // the fallback runnable is posted for this item.
                                e.printStackTrace();
                                trackInfoTask = null;
                                gettingTrackInfoItem = null;
                                if (uiHandler != null) {
                                    uiHandler.post(new Radio231545FallbackRunnable(this, item));
                                }
                            }
                        } else {
                            StreamInfoTask streamTask = new StreamInfoTask(listener);
                            trackInfoTask = streamTask;
                            streamTask.execute(new String[]{item.uri});
                        }
                    }
                } else {
                    // With no item there is nothing to fetch. The removal is posted instead of run
                    // inside this prepare callback.
                    if (uiHandler != null) {
                        uiHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(DIALOG_GETTING_TRACK_INFO);
                            }
                        });
                    }
                }
            }
            break;

        default:
            break;
        }
    }

    @Override
    public void onItemClick(int index) {
        // Negative indexes are ignored; any other index goes through playTrack.
        if (index < 0) {
            return;
        }
        playTrack(index);
        final String event = analyticsEventName();
        final String description = getActivityTitleForAnalytics();
    }

    @Override
    public void onClick(View v) {
        if (v != null) {
            int vid = v.getId();
            // Play hands the playlist to the service and starts the play action at the playlist's
            // current index, or 0 with no playlist. Play, pause and stop all need a service
            // reference and otherwise do nothing.
            if (vid == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    final Intent i = new Intent(audioService.getPlayAction(), null,
                            Radio231545.this, audioService.getClass());
                    final int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
                    i.putExtra("net.mivorio.dev260045.app790948.extra.TRACK_INDEX", trackIndex);
                    i.putExtra("net.mivorio.dev260045.app790948.extra.PLAYER_TYPE", 3);
                    startService(i);
                    final String event = analyticsEventName();
                    final String description = getActivityTitleForAnalytics();
                }
            } else if (vid == R.id.pause) {
                if (audioService != null) {
                    Intent i = new Intent(audioService.getPauseAction(), null, Radio231545.this,
                            audioService.getClass());
                    startService(i);
                }
            } else if (vid == R.id.stop) {
                if (audioService != null) {
                    Intent i = new Intent(audioService.getStopAction(), null, Radio231545.this,
                            audioService.getClass());
                    startService(i);
                }
            } else if (vid == R.id.prev) {
                // Prev and next go through the service only when it plays this list. Otherwise
                // they move this playlist's current index and redraw the rows, or show a toast
                // when there is no playlist.
                if (isPlayingThisPlaylist()) {
                    Intent i = new Intent(audioService.getPreviousAction(), null, Radio231545.this,
                            audioService.getClass());
                    startService(i);
                } else if (playlist != null) {
                    playlist.previous();

                    RecyclerView.Adapter adapter = playlistView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (vid == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    Intent i = new Intent(audioService.getNextAction(), null, Radio231545.this,
                            audioService.getClass());
                    startService(i);
                } else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceMode.MANUAL);

                    RecyclerView.Adapter adapter = playlistView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (vid == R.id.indicator_shuffle) {
                // Only SEQUENTIAL turns shuffle on; any other mode, SHUFFLE included, switches to
                // SEQUENTIAL.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    applyShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    applyShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (vid == R.id.indicator_repeat) {
                // Toggle value and save preferences right away
                Playlist.RepeatMode mode = playlist != null && playlist.repeatMode != null ?
                        playlist.repeatMode : Playlist.RepeatMode.OFF;
                // Repeat cycles through OFF, ONE_TRACK and ALL_TRACKS and back to OFF. A missing
                // playlist or mode counts as OFF.
                switch (mode) {
                    case ALL_TRACKS:
                        applyRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;

                    case OFF:
                        applyRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;

                    case ONE_TRACK:
                        applyRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                }
            }
        }
    }

    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int pos) {
        // Invalid positions get no menu. Each entry uses the group id for the action and the item
        // id for the playlist position, which onContextItemSelected reads back. Track info is
        // offered only for an existing item, and the ringtone entry also needs telephony.
        if (playlist != null && playlist.isValidIndex(pos)) {
            AudioItem item = playlist.getItem(pos);
            if (item != null) {
                int infoMenuResId = R.string.audio_context_menu_track_info;
                menu.setHeaderTitle(item.title);
                menu.add(6, pos, 0, infoMenuResId);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneAllowed && hasTelephony()) {
                menu.add(1, pos, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationAllowed) {
                menu.add(2, pos, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmAllowed) {
                menu.add(3, pos, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed) {
                menu.add(4, pos, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @SuppressWarnings("unused")
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        Intent intent = null;
        // The item id is the playlist position given in onCreateItemContextMenu; -1 goes straight
        // to the superclass.
        int index = item.getItemId();
        if (index == -1) {
            return super.onContextItemSelected(item);
        }
        switch (item.getGroupId()) {
            case 1:  // Set as Ringtone
                if (!ringtoneAllowed) {
                    break;
                }
                // Write-settings access is checked first, and storage permission after it in
                // setRingtoneAfterPermission. Setting a sound may therefore need two separate
                // grants before it runs.
                if (canWriteSettings()) {
                    setRingtoneAfterPermission(1, index);
                } else {
                    // Ask for permission to write settings
                    requestWriteSettingsPermission(1, index);
                }
                break;
            case 2:  // Set as Notification
                if (!notificationAllowed) {
                    break;
                }
                if (canWriteSettings()) {
                    setRingtoneAfterPermission(2, index);
                } else {
                    // Ask for permission to write settings
                    requestWriteSettingsPermission(2, index);
                }
                break;
            case 3:  // Set as Alarm
                if (!alarmAllowed) {
                    break;
                }
                if (canWriteSettings()) {
                    setRingtoneAfterPermission(3, index);
                } else {
                    // Ask for permission to write settings
                    requestWriteSettingsPermission(3, index);
                }
                break;
            case 4:  // Share
                // Sharing builds the text with describeTrack, falls back to the app name when it
                // is empty, and sends it as plain text. A missing item or playlist only shows a
                // toast.
                if (shareAllowed) {
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(index);
                        if (selectedItem != null) {
                            String text = describeTrack(selectedItem);
                            if (text.length() == 0) {
                                text = getString(R.string.listening_to, AppInfo.getAppName(
                                        this, themeColor));
                            }

                            // Start sharing intent
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, text);
                        } else {
                            Toast.makeText(this,
                                    R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this,
                                R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }

                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;
            case 6:  // Get Track Info
                if (playlist == null) {
                    break;
                }

                AudioItem selected = playlist.getItem(index);
                if (selected == null) {
                    break;
                }

                selected.type.isLiveStream();
                // The item is recorded before showDialog because the dialog's prepare step, run
                // during that call, reads gettingTrackInfoItem.
                gettingTrackInfoItem = selected;

                // Show progress dialog
                showDialog(DIALOG_GETTING_TRACK_INFO);
                break;
            case 11:  // Add to Cache
                // For a downloadable, non-live item, this builds a play intent for the track and
                // playlist, with a nested pending intent that reloads the saved playlist. It then
                // queues a download with that play intent as its autoplay action. The download
                // goes through the bound cache service or, when none is bound, a DOWNLOAD intent
                // with the same extras.
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null && audioItem.isDownloadable()) {
                        if (!audioItem.type.isLiveStream()) {
                            // Separate request codes from RequestCodes.next keep the play and load
                            // pending intents from matching each other or earlier ones.
                            int requestCode = RequestCodes.next();
                            final Playlist gPlaylist = playlist;
                            final String itemName = audioItem.title;
                            final Intent intentToPlay = new Intent(
                                    "net.mivorio.dev260045.app790948.audio.action.PLAY", null,
                                    Radio231545.this, AudioService.class);
                            intentToPlay.putExtra("net.mivorio.dev260045.app790948.extra.TRACK_INDEX", index);
                            intentToPlay.putExtra("net.mivorio.dev260045.app790948.extra.PLAYER_TYPE", 3);
                            if (gPlaylist != null) {
                                intentToPlay.putExtra("net.mivorio.dev260045.app790948.extra.PLAYLIST_ID",
                                        gPlaylist.id);
                            }
                            intentToPlay.putExtra("net.mivorio.dev260045.app790948.extra.PLAYLIST_MANAGER_PREFIX",
                                    Radio231545_PlaylistManager.getActionPrefix());
                            if (itemName != null && !itemName.isEmpty()) {
                                intentToPlay.putExtra("net.mivorio.dev260045.app790948.extra.TITLE", itemName);
                            }
                            final Intent intentToLoadPlaylist =
                                    Radio231545_PlaylistManager.createLoadIntent(
                                    Radio231545.this, "Radio231545_playlist.json");
                            intentToPlay.putExtra("net.mivorio.dev260045.app790948.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(Radio231545.this,
                                            RequestCodes.next(),
                                            intentToLoadPlaylist, 0));
                            final PendingIntent pendingIntent =
                                    PendingIntent.getService(Radio231545.this,
                                            requestCode,
                                            intentToPlay, 0);
                            // Without a pending intent nothing is queued, and an error toast is
                            // shown.
                            if (pendingIntent != null) {
                                if (audioCacheService != null) {
                                    audioCacheService.queueDownload(audioItem.uri, false, true,
                                            pendingIntent);
                                } else {
                                    final Intent i = new Intent(
                                            "net.mivorio.dev260045.app790948.AudioCache.action.DOWNLOAD", null,
                                            getApplicationContext(), AudioCacheService.class);
                                    i.putExtra("net.mivorio.dev260045.app790948.extra.FROM_URI", audioItem.uri);
                                    i.putExtra("net.mivorio.dev260045.app790948.extra.AUTOPLAY", true);
                                    i.putExtra("net.mivorio.dev260045.app790948.extra.AUTOPLAY_INTENT",
                                            pendingIntent);
                                    startService(i);
                                }
                            } else {
                                Toast.makeText(Radio231545.this,
                                        R.string.error_unable_to_start_audio_service,
                                        Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                }
                break;
            case 12:  // Start Caching
                // Starts a download right away, with autoplay off when sent by intent. Live or
                // non-downloadable items are skipped.
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null && audioItem.isDownloadable()) {
                        if (!audioItem.type.isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.download(audioItem.uri);
                            } else {
                                final Intent i = new Intent(
                                        "net.mivorio.dev260045.app790948.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                i.putExtra("net.mivorio.dev260045.app790948.extra.FROM_URI", audioItem.uri);
                                i.putExtra("net.mivorio.dev260045.app790948.extra.AUTOPLAY", false);
                                startService(i);
                            }
                        }
                    }
                }
                break;
            case 13:  // Cancel Caching
                // Cancelling needs a bound cache service; unlike download and delete, there is no
                // intent path.
                if (playlist != null && audioCacheService != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            case 14:  // Play
                playTrack(index);
                final String event14 = analyticsEventName();
                final String description14 = getActivityTitleForAnalytics();
                break;
            case 15:  // Caching - Play
                playTrack(index);
                final String event15 = analyticsEventName();
                final String description15 = getActivityTitleForAnalytics();
                break;
            case 16:  // Caching - Pause
                if (audioService != null && playlist != null) {
                    final boolean playingOrPaused = playlist.isSamePlaylist(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(index);
                    // Only toggle play/pause if user picked the same track as is loaded
                    if (playingOrPaused) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        Intent i = new Intent(audioService.getPauseAction(), null, Radio231545.this,
                                audioService.getClass());
                        startService(i);
                    }
                }
                break;
            case 17:  // Caching - Stop
                if (audioService != null && playlist != null) {
                    final boolean playingOrPaused = playlist.isSamePlaylist(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(index);
                    // Only stop if user picked the same track as is loaded
                    if (playingOrPaused) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        Intent i = new Intent(audioService.getStopAction(), null, Radio231545.this,
                                audioService.getClass());
                        startService(i);
                    }
                }
                break;
            case 18:  // Caching - Reset
                // On the track the service has loaded, the service position is reset, and the
                // cache progress is set to 0 when the cache service is bound. On another row only
                // the cache progress is reset, and only with a bound cache service. The rows are
                // redrawn when either changed.
                if (audioService != null && playlist != null) {
                    final boolean playingOrPaused = playlist.isSamePlaylist(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(index);
                    boolean changed = false;
                    if (playingOrPaused) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        audioService.resetPosition();
                        changed = true;
                        if (audioCacheService != null) {
                            String fileName = playlist.getUri(index);
                            audioCacheService.updateProgress(fileName, 0);
                        }
                    } else {
                        if (audioCacheService != null) {
                            // Reset
                            String fileName = playlist.getUri(index);
                            audioCacheService.updateProgress(fileName, 0);
                            changed = true;
                        }
                    }
                    if (changed) {
                        RecyclerView.Adapter adapter = playlistView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            case 19:  // Delete From Cache
                // Deletes through the bound cache service, or by a DELETE intent with the item's
                // URI when none is bound.
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteItem(audioItem.uri);
                        } else {
                            final Intent i = new Intent(
                                    "net.mivorio.dev260045.app790948.AudioCache.action.DELETE", null,
                                    getApplicationContext(), AudioCacheService.class);
                            i.putExtra("net.mivorio.dev260045.app790948.extra.FROM_URI", audioItem.uri);
                            startService(i);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }

        // Every matched group consumes the event, including one that did nothing because its flag
        // was off.
        return true;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio231545_activity_title);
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
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return parentReachability.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            // This was our message to the system to turn on WRITE_SETTINGS permission;
            // see if we were granted WRITE_SETTINGS permission and, if so, attempt
            // what user was trying to do
            if (canWriteSettings()) {
                // A request already cleared to -1 by a cancel is not resumed.
                if (permissionRequestType != -1 && permissionRequestTrack != -1) {
                    setRingtoneAfterPermission(permissionRequestType, permissionRequestTrack);
                }
            } else {
                // Permission Cancelled
                permissionRequestType = -1;
                permissionRequestTrack = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must exist before onStart registers the receivers with it.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio231545_activity_title);

        // Inflate the "music" controls
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        // With NO_ID as the inflated id, the inflated controls keep the root id from
        // radio_controls instead of taking the stub's.
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Set click handlers on any play controls in view
        if (playButton == null) {
            // Play, pause and stop all route to onClick, which tells them apart by view id.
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

        // Set up playlist view
        playlistView = (RecyclerView) findViewById(R.id.recycler);
        // Fixed size lets the RecyclerView skip measuring itself again when adapter contents
        // change.
        playlistView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        playlistView.setLayoutManager(layoutManager);

        if (themeColor == -1) {
            themeColor = AppInfo.getAppNameResId(this);
        }

        // Restores what onSaveInstanceState wrote: the track info fields, the last failed value,
        // the status text and the refresh flags. A pending fetch item also counts as a dialog to
        // restore, which makes the playlist load below pass a maximum age of 0.
        boolean restoredTrackInfoDialog = false;
        if (savedInstanceState != null) {
            restoredTrackInfoDialog = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoredTrackInfoDialog;

            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            gettingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (gettingTrackInfoItem != null) {
                restoredTrackInfoDialog = true;
            }
            trackInfoTitle    = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum    = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist   = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear     = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast    = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitleText(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // When launched, let activity actually play selected track
        final Intent i = getIntent();
        // The auto-play extra is read only on a fresh launch, so recreating the activity does not
        // play the track again.
        if (i != null && savedInstanceState == null) {
            autoPlayTrack = i.getIntExtra("AutoPlayTrack", -1);
            i.getBooleanExtra("fromNotification", false);
        }
        autoPlayFirst = false;

        // When the manager is idle, expandable playlists are loaded from the saved file, and fixed
        // ones are built here from the resource arrays and shown at once. When it is busy, nothing
        // new is started: the expandable flags are recomputed on a fresh launch, and the refresh
        // animation resumes if the manager is expanding.
        if (!Radio231545_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Radio231545_track_types, R.array.Radio231545_track_files);

            if (playlistExpandable) {
                needRefreshAction = true;
                // 86400000 ms is one day; 0 is passed while a track info dialog is being restored.
                loadPlaylist(showingTrackInfo || restoredTrackInfoDialog ? 0L : 86400000L);
            } else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Radio231545/radio_playlist_790948_260045_231545";
                Playlist.PlaylistExpander expander2 = expander.addTracks(this,
                        R.array.Radio231545_track_files,
                        R.array.Radio231545_track_titles,
                        R.array.Radio231545_track_descriptions,
                        R.array.Radio231545_track_types);
                expander2.source = Playlist.PlaylistSource.AUTOMATIC;
                expander2.shuffleMode = getShuffleMode();
                expander2.repeatMode = Playlist.RepeatMode.OFF;
                expander2.id = getClass().getName();
                playlist = expander2.build();
                refreshPlaylistView();
            }
        } else {
            if (savedInstanceState == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
                        R.array.Radio231545_track_types, R.array.Radio231545_track_files);
            }
            if (Radio231545_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Make hardware volume buttons change media volume
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Refresh ad
        final LinearLayout contentLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.loadContentAd(this, contentLayout);

        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display d = wm.getDefaultDisplay();
        if (d != null) {
            initialRotation = d.getRotation();
        }
        // -1 means there is no swatch text color yet, so the controls take the toolbar theme's
        // text color.
        applyThemeColors(-1);
    }

    /**
     * Background pass that reconciles cache records with files on disk and with the service. Saved
     * items whose file is gone are unmarked, and downloaded items are marked saved or reset to
     * NONE. Queued items start downloading when allowed, and PLAYING or STREAMING records that
     * don't match the current track become STOPPED. owner must be set before execute, and the
     * returned flag tells onPostExecute whether to redraw.
     */
    final class CacheSyncTask extends AsyncTask {
        Radio231545 owner;

        @Override
        protected Object doInBackground(Object[] objects) {
            boolean changed = false;
            if (owner.playlist != null && owner.audioCacheService != null) {
                final boolean allowAutoCache = NetworkUtils.isStorageAvailable();
                final boolean allowDownload = NetworkUtils.isDownloadAllowed();

                if (owner.audioService != null) {
                    // Don't sync current state if it is not for this playlist
                    boolean updateCurrent = owner.playlist.isSamePlaylist(owner.audioService.getPlaylist());
                    // When the service is on another list, AudioItem.empty() is compared instead,
                    // so no row counts as current.
                    AudioItem currentItem = updateCurrent ? owner.audioService.getCurrentItem() : AudioItem.empty();

                    // Scan through the cache items and individual audio files
                    int count = owner.playlist.size();
                    // isCancelled is checked for each item, so the cancel from onStop ends the
                    // scan early.
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = owner.playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }
                        String path = item.uri;
                        boolean isCurrent = item.isSameAs(currentItem);
                        if (owner.audioCacheService.hasItem(path)) {
                            CacheItem cacheItem = owner.audioCacheService.getItem(path);
                            // A saved item keeps its flag only while auto-caching is allowed and
                            // its file exists.
                            if (cacheItem.saved) {
                                // Item has been saved; validate path to saved file
                                if (!(allowAutoCache && owner.isCachedFileAvailable(path))) {
                                    owner.audioCacheService.setItemSaved(path, false);
                                    changed = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                // Item has (maybe) been downloaded; validate path to file
                                if (allowAutoCache && owner.isCachedFileAvailable(path)) {
                                    owner.audioCacheService.setItemSaved(path, true);
                                } else {
                                    owner.audioCacheService.setItemStatus(path, CacheItem.CacheState.NONE);
                                }
                                changed = true;
                            }
                            CacheItem.CacheState status = cacheItem.state;
                            if (allowDownload && status == CacheItem.CacheState.QUEUED) {
                                // Start downloading
                                if (item.isDownloadable()) {
                                    if (!item.type.isLiveStream()) {
                                        // Don't download a live stream
                                        owner.audioCacheService.download(item.uri);
                                    }
                                }
                            } else if (status == CacheItem.CacheState.PLAYING ||
                                    status == CacheItem.CacheState.STREAMING) {
                                // AudioService no longer thinks this is the current item
                                if (!updateCurrent || !isCurrent) {
                                    owner.audioCacheService.setItemStatus(
                                            path, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                        }

                        // The current track's record follows the service: STREAMING or PLAYING
                        // while playing, PAUSED when paused. In any other state it is left
                        // unchanged and nothing is marked as changed.
                        if (updateCurrent && isCurrent) {
                            // Update state of current track
                            CacheItem.CacheState newStatus;
                            if (owner.audioService.isPlaying()) {
                                if (owner.audioService.isStreaming()) {
                                    newStatus = CacheItem.CacheState.STREAMING;
                                } else {
                                    newStatus = CacheItem.CacheState.PLAYING;
                                }
                            } else if (owner.audioService.isPaused()) {
                                newStatus = CacheItem.CacheState.PAUSED;
                            } else {
                                continue;
                            }

                            owner.audioCacheService.setItemStatus(path, newStatus);
                            changed = true;
                        }
                    }
                } else {
                    // Scan through the cache items and individual audio files
                    int count = owner.playlist.size();
                    // Without a service only the saved and downloaded checks run: no downloads are
                    // started and play states are left alone.
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = owner.playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }
                        String path = item.uri;
                        if (owner.audioCacheService.hasItem(path)) {
                            CacheItem cacheItem = owner.audioCacheService.getItem(path);
                            if (cacheItem.saved) {
                                // Item has been saved; validate path to saved file
                                if (allowAutoCache && owner.isCachedFileAvailable(path)) {
                                    continue;
                                }
                                owner.audioCacheService.setItemSaved(path, false);
                            } else {
                                if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                    continue;
                                }
                                // Item has (maybe) been downloaded; validate path to file
                                if (allowAutoCache && owner.isCachedFileAvailable(path)) {
                                    owner.audioCacheService.setItemSaved(path, true);
                                } else {
                                    owner.audioCacheService.setItemStatus(path, CacheItem.CacheState.NONE);
                                }
                            }
                            changed = true;
                        }
                    }
                }
            } else if (owner.playlist != null) {
                AudioCacheService service = owner.audioCacheService;
            }

            return new Boolean(changed);
        }

        @Override
        protected void onCancelled() {
        }

        @Override
        protected void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            // No redraw after a cancel or when nothing changed.
            if (!isCancelled() && changed) {
                if (owner.playlistView != null) {
                    RecyclerView.Adapter adapter = owner.playlistView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
        // The view is kept in trackInfoView so onPrepareDialog can refill the same dialog each
        // time it is shown.
        case DIALOG_TRACK_INFO:
            LayoutInflater inflater = LayoutInflater.from(this);
            trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
            return new android.support.v7.app.AlertDialog.Builder(this)
                .setTitle(R.string.track_info_dialog_title)
                .setView(trackInfoView)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // Allow dialog to be dismissed then redisplayed
                        showingTrackInfo = false;
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Allow dialog to be dismissed then redisplayed
                        showingTrackInfo = false;
                    }
                })
                .create();

        case DIALOG_GETTING_TRACK_INFO:
            ProgressDialog dialog = new ProgressDialog(this);
            dialog.setMessage(getString(R.string.getting_track_info));
            dialog.setIndeterminate(true);
            // Cancelling tears down only while a fetch is running. The task is cancelled with
            // interruption, the fetch state is cleared, and the dialog is removed so it is built
            // anew next time.
            dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    // Cancel the running request
                    if (trackInfoTask != null) {
                        trackInfoTask.cancel(true);
                        trackInfoTask = null;
                        gettingTrackInfoItem = null;

                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
            });
            return dialog;

        default:
            return super.onCreateDialog(id);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        if (showShareAction) {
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
        // Refresh is kept only for expandable playlists. Capturing the item lets a request made
        // earlier start its animation now.
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        // Runs the superclass first, then reloads the content ad in the same layout onCreate used.
        super.onDelayedAdLoad();

        final LinearLayout contentLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.loadContentAd(this, contentLayout);
    }

    @Override
    protected void onDestroy() {
        // Cancels any running fetch and drops the fetch item and service reference before the
        // superclass teardown.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        gettingTrackInfoItem = null;
        audioService = null;

        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;

        switch (item.getItemId()) {

        case R.id.share:
            // Share prefers the service's now-playing text, ignoring no_track, and appends a
            // shareable URI. Without a current track it describes the playlist's current item. An
            // empty result falls back to the app name.
            String text = "";
            if (audioService != null && audioService.hasCurrentTrack()) {
                String trackTitle = audioService.getNowPlayingText();
                if (trackTitle != null && trackTitle.length() > 0 &&
                        !trackTitle.equals(getString(R.string.no_track))) {
                    text = getString(R.string.listening_to, trackTitle);
                }

                // If this item has a web page, include that
                AudioItem audioItem = audioService.getCurrentItem();
                if (audioItem != null && audioItem.hasShareableUri()) {
                    text = text + (text.length() > 0 ? " " : "") + audioItem.uri;
                }
            } else if (playlist != null) {
                int pos = playlist.getCurrentIndex();
                if (pos != -1) {
                    AudioItem audioItem = playlist.getCurrentItem();
                    text = describeTrack(audioItem);
                }
            }
            if (text.length() == 0) {
                text = getString(R.string.listening_to, AppInfo.getAppName(this, themeColor));
            }

            // Start sharing intent
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, text);
            startActivity(intent);
            break;

        case R.id.stop:
            if (audioService != null) {
                final Intent i = new Intent(audioService.getStopAction(), null, Radio231545.this,
                        audioService.getClass());
                startService(i);
            }
            break;

        // Repeat items need a playlist; without one they are passed to the superclass.
        case R.id.repeat_mode_off:
            if (playlist != null) {
                applyRepeatMode(Playlist.RepeatMode.OFF, null);
            } else {
                handled = false;
            }
            break;
            
        case R.id.repeat_mode_single:
            if (playlist != null) {
                applyRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
            } else {
                handled = false;
            }
            break;

        case R.id.repeat_mode_all:
            if (playlist != null) {
                applyRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
            } else {
                handled = false;
            }
            break;

        case R.id.shuffle_mode_off:
            // Shuffle items still report unhandled, so the superclass also sees them after the
            // mode is applied.
            applyShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            handled = false;
            break;

        case R.id.shuffle_mode_on:
            applyShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
            handled = false;
            break;

        // Saving the scroll position first lets refreshPlaylistView return to it when the expanded
        // list arrives.
        case R.id.refresh:
            // Update playlist and refresh view
            savePlaybackState();
            expandPlaylist();
            final String event = analyticsEventName();
            final String description = getActivityTitleForAnalytics();
            break;

        // Always answers with the no_current_track toast.
        case R.id.goto_current_track:
            Toast.makeText(Radio231545.this,
                    R.string.no_current_track, Toast.LENGTH_LONG).show();
            break;

        default:
            handled = false;
            break;
        }

        // Anything unhandled is offered to the superclass, whose answer decides the result.
        if (!handled) {
            if (super.onOptionsItemSelected(item)) {
                handled = true;
            }
        }

        return handled;
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Scroll and playback position are saved each time the activity leaves the foreground.
        savePlaybackState();
        retainingInstance = false;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Keys match those read in onCreate. The fetch item is written only when present, and the
        // scroll offset only while the info dialog is showing and its view exists; otherwise
        // onCreate restores 0.
        if (gettingTrackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", gettingTrackInfoItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            // Save scroll location of description text
            final View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle",       trackInfoTitle);
        outState.putString("TrackInfoAlbum",       trackInfoAlbum);
        outState.putString("TrackInfoArtist",      trackInfoArtist);
        outState.putString("TrackInfoYear",        trackInfoYear);
        outState.putString("TrackInfoShoutcast",       trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !serviceBinding) {
            // Establish a connection with the service.  We use an explicit
            // class name because we want a specific service implementation that
            // we know will be running in our own process (and thus won't be
            // supporting component replacement by other applications).
            serviceBinding = true;
            final Intent i = new Intent("net.mivorio.dev260045.app790948.audio.action.START", null,
                    Radio231545.this, AudioService.class);
            i.putExtra("net.mivorio.dev260045.app790948.extra.PLAYER_TYPE", 3);
            bindService(i, audioConnection, Context.BIND_AUTO_CREATE);
        }

        // Receiver to get broadcasts from AudioService
        if (audioServiceReceiver == null) {
            // Each receiver is created and registered at most once per start. The null checks
            // prevent a second registration, and onStop unregisters and nulls the receivers.
            IntentFilter intentFilter = new IntentFilter("net.mivorio.dev260045.app790948.broadcast.STATE_CHANGED");
            intentFilter.addAction("net.mivorio.dev260045.app790948.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("net.mivorio.dev260045.app790948.broadcast.POSITION_CHANGED");
            intentFilter.addAction("net.mivorio.dev260045.app790948.broadcast.TRACK_CHANGED");
            intentFilter.addAction("net.mivorio.dev260045.app790948.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }

        // Receiver to get broadcasts from SetRingtoneService
        if (setRingtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(
                    "net.mivorio.dev260045.app790948.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("net.mivorio.dev260045.app790948.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
            }
        }

        // Receiver to get broadcasts from Playlist Manager
        if (playlistManagerReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(
                    "net.mivorio.dev260045.app790948.Radio231545.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction(
                    "net.mivorio.dev260045.app790948.Radio231545.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction(
                    "net.mivorio.dev260045.app790948.Radio231545.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction(
                    "net.mivorio.dev260045.app790948.Radio231545.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction(
                    "net.mivorio.dev260045.app790948.Radio231545.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }

        // Syncs with whatever service instance is still referenced; onServiceConnected syncs again
        // once a new binding completes.
        syncWithService();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Expandable playlists are saved unless the manager is already saving or expanding.
        if (playlistExpandable && !Radio231545_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Unbinding clears both flags so the next onStart binds again.
        if (serviceBound) {
            unbindService(audioConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        // Un-register local message receiver
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // The service connection starts both again on the next start.
        if (currentTimeView != null) {
            currentTimeView.removeCallbacks(progressUpdater);
        }
        if (blinkTimer != null && currentTimeView != null) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }

        // The title view and seek bar are looked up again later. The null title view also makes
        // the next syncWithService rewrite the title.
        trackTitleView = null;
        seekBar = null;
        
        stopRefreshAnimation();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // After a stop, an expandable playlist is expanded again when the manager's status is
        // EXPANDED, or reloaded with a one-day age limit when it is SAVED. The ad is refreshed
        // either way.
        if (playlistExpandable) {
            AdHelper.refresh();

            PlaylistStatus playlistStatus =
                    Radio231545_PlaylistManager.getStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (playlistStatus == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onToolbarSwatchReady(int color, int textColor) {
        // -1 means no swatch color: the control bar keeps its background, but the text color is
        // still applied, with a -1 there falling back to the theme.
        if (color != -1) {
            toolbarColor = color;
            LinearLayout controlLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (controlLayout != null) {
                controlLayout.setBackgroundColor(toolbarColor);
            }
        }

        applyThemeColors(textColor);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    private void applyThemeColors(int textColor) {
        // A -1 text color is resolved from the toolbar theme; if no theme id is found,
        // controlColor keeps its previous value. controlTint starts from controlColor and is
        // derived from the theme when one exists.
        if (textColor == -1) {
            // Find out what theme is active
            int id = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (id != 0) {
                textColor = ThemeUtils.getTextColor(ThemeUtils.obtainTheme(this, id));
                controlColor = textColor;
            }
        } else {
            controlColor = textColor;
        }

        controlTint = controlColor;
        int id = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (id != 0) {
            controlTint = ThemeUtils.getTintColor(ThemeUtils.obtainTheme(this, id), controlColor);
        }

        ImageView v = (ImageView) findViewById(R.id.play);
        if (v != null) {
            // SRC_IN paints controlColor wherever the icon has pixels, keeping its shape and
            // alpha.
            v.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
        }
        v = (ImageView) findViewById(R.id.pause);
        if (v != null) {
            v.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
        }
        TextView tv = (TextView) findViewById(R.id.track_title);
        if (tv != null) {
            tv.setTextColor(controlColor);
        }
        tv = (TextView) findViewById(R.id.time_current);
        if (tv != null) {
            tv.setTextColor(controlColor);
        }

        v = (ImageView) findViewById(R.id.stop);
        if (v != null) {
            v.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
        }
    }
}

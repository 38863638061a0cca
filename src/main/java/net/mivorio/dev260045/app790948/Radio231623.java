/*
 * Drives a playlist screen for radio and audio tracks. It gets a Playlist either built straight
 * from resource arrays or loaded and expanded by Radio231623_PlaylistManager, shows it in a
 * RecyclerView, and plays entries through a bound AudioService. onStart binds the service and
 * registers three local broadcast receivers; onStop saves, unbinds and unregisters them, so live
 * service updates reach the screen only between those calls. Service state, position and
 * now-playing text arrive as broadcasts and are mirrored into the play, pause, time and title
 * views. Context-menu actions show track info through two managed dialogs, set a track as a system
 * sound after permission prompts, share, and manage cached downloads.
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
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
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

public class Radio231623
extends MivorioActivity
implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    private static boolean FEATURE_ENABLED = true;
    /**
     * Shared by all instances; isParentReachable asks it whether the parent screen can be reached
     * under the "material" key.
     */
    private static MivorioActivity.ThemeChecker ACTIVITY_HELPER = new MivorioActivity.ThemeChecker();
    /**
     * Obtained in onCreate and used by onStart and onStop to register and unregister the
     * receivers, so it must be set before the first onStart.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * Each receiver field is non-null exactly while that receiver is registered: onStart creates
     * one only when the field is null, and onStop unregisters it and nulls it, so repeated
     * start/stop cycles do not register twice.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Filled from the binder when the bind completes and cleared in onDestroy; until the
     * connection callback runs it is null, which is why nearly every playback path checks it
     * first.
     */
    private AudioService audioService;
    /**
     * Set by cacheServiceConnection. When it is null, the download, delete and autoplay-download
     * context actions fall back to starting AudioCacheService with explicit intents instead of
     * calling it directly.
     */
    private AudioCacheService audioCacheService;
    /**
     * Cancelled and cleared in onStop so a background cache pass does not outlive the visible
     * screen.
     */
    private CacheSyncTask cacheTask;
    /**
     * Starts at -1 and is replaced in onCreate by the app-name resource id from AppInfo; share
     * actions pass it to AppInfo.getAppName to build fallback text when a track gives nothing to
     * share.
     */
    int accentColorRes = -1;
    /**
     * Background colour from the toolbar swatch, painted onto the music controls in
     * onToolbarSwatchReady.
     */
    private int toolbarColor;
    private int toolbarTextColor;
    /**
     * Colour applied by applyToolbarTheme to the play, pause and stop icons and to the title and
     * time text; toolbarTextColor holds the tint derived from it through the toolbar theme.
     */
    private int currentColor;
    /**
     * Scroll offset of the track-info dialog, captured in onSaveInstanceState and reapplied in
     * onPrepareDialog after recreation.
     */
    int trackInfoScrollY;
    /**
     * The trackInfo strings are what dialog 2 displays; showTrackInfo fills them, onPrepareDialog
     * shows or hides a section per string, and they travel through the saved-instance bundle so
     * the dialog can be redrawn after a configuration change.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched while progress dialog 3 is up. It is saved as
     * "GettingTrackInfo"; a restored non-null value makes onCreate treat track info as pending,
     * which makes setupPlaylist load with a zero max age.
     */
    AudioItem pendingTrackItem;
    /**
     * True while dialog 2 is open; the dialog's OK and cancel handlers clear it, and
     * onSaveInstanceState only records the scroll offset while it is set.
     */
    boolean showingTrackInfo;
    /**
     * Read by isNewTrackInfo and saved across recreation: a live stream whose uri equals it gets
     * empty info straight away instead of a metadata fetch.
     */
    volatile String lastBad7Html;
    /**
     * Fetch task started by onPrepareDialog for dialog 3; cancelled when that dialog is cancelled
     * or the activity is destroyed, and nulled by showTrackInfo when a result arrives.
     */
    TrackInfoTask metadataTask;
    /**
     * True when the resource arrays hold entries that must be expanded by the playlist manager; it
     * decides whether the playlist is loaded on create and restart and saved on stop.
     */
    private boolean playlistExpandable;
    /**
     * When true at the moment both the service and the playlist are ready, playback starts from
     * track 0; onCreate resets it to false.
     */
    private boolean autoPlayPending;
    private Toast toast;
    /**
     * serviceBound reflects the connection callbacks, while serviceStarting blocks setupService
     * from issuing a second bind while one is in flight; onStop resets both after unbinding.
     */
    private boolean serviceBound;
    private boolean cacheBound;
    private boolean serviceStarting;
    /**
     * These flags gate which context-menu entries are added and whether the matching selections
     * act; ringtone, notification and alarm start false, share starts true.
     */
    private boolean ringtoneAllowed;
    private boolean notificationAllowed;
    private boolean alarmAllowed;
    private boolean shareAllowed;
    private boolean shareVisible;
    /**
     * Request code (1 ringtone, 2 notification, 3 alarm) and playlist index remembered across the
     * permission dialogs and system screens; -1 in either means nothing is pending.
     */
    private int pendingPermissionRequest;
    private int pendingPermissionTrack;
    private boolean retainingInstance;
    /**
     * Content view of dialog 2, inflated in onCreateDialog; onPrepareDialog fills it and
     * onSaveInstanceState reads its scroll offset.
     */
    private View trackInfoView;
    /**
     * Refresh action item whose action view is expanded as a busy indicator; it is null when the
     * menu was built without the refresh entry or before the menu exists.
     */
    private MenuItem refreshMenuItem;
    /**
     * Set when progress was requested before the refresh item existed; onCreateOptionsMenu honours
     * it, and it is kept in the saved state under "StartProgressWhenActionReady".
     */
    private boolean progressActive;
    /**
     * Whether the options menu keeps the refresh entry; set when the playlist is expandable.
     */
    private boolean refreshActive;
    /**
     * Phase of the time-text blink: the blinker shows the view when true and hides it when false,
     * flipping it each tick.
     */
    private boolean blinkState;
    /**
     * Created in the constructor, so posted work runs on the thread that built the activity;
     * showTrackInfo and onPrepareDialog post dialog changes through it.
     */
    private final Handler handler;
    /**
     * Shared by the RecyclerView setup in onCreate, the scroll restore in refreshList and the
     * position capture in savePlaylistState.
     */
    protected LinearLayoutManager layoutManager;
    /**
     * The list this screen shows. Playlist-manager broadcasts replace it, and the service may hold
     * this same instance, an equivalent one or an unrelated one, which isPlayingThisPlaylist tells
     * apart.
     */
    private Playlist playlist;
    /**
     * Refreshed from PodcastPreferences on each onStart.
     */
    private PlayerType streamType;
    /**
     * Cleared when the cache service disconnects.
     */
    private ServiceTask cacheItemHolder;
    /**
     * Looked up lazily by the Stopped broadcast and nulled in onStop; when it is null, position
     * updates only change the time text.
     */
    private SeekBar seekBar;
    /**
     * Cached title view. updatePlaybackUi only rewrites the title while this is null, so playTrack
     * and onStop null it to make the next update fetch fresh now-playing text from the service.
     */
    private TextView trackTitleView;
    private TextView timeCurrentView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    protected RecyclerView listRecycler;
    /**
     * Index passed in the launching intent as "AutoPlayTrack"; -1 means none. Whichever of the
     * service connection or refreshList runs with both service and playlist ready consumes it once
     * and resets it to -1.
     */
    private int autoPlayTrack;
    /**
     * Blinks the time text while playback is paused; the receiver and connection start it on
     * Paused and stop it on other states and in onStop.
     */
    private Blinker blinkTimer;
    /**
     * Display rotation recorded in onCreate; -1 until then.
     */
    private int lastRotation;
    /**
     * Last text given to setTrackTitle, kept even when the view is missing so it can be saved as
     * "StatusText" and restored on recreation.
     */
    private String statusText;
    /**
     * Receives the bind result and reconciles the service's playlist with this screen's before any
     * pending auto-play is honoured.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection(){

        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder binder) {
            // The service instance is reached through the binder's serviceRef; the result is
            // checked for null below before use.
            Radio231623.this.audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            Radio231623.this.serviceBound = true;
            Radio231623.this.updatePlaybackUi();
            // onStop stops the blinker, so after a rebind a track that is still paused on this
            // playlist needs it started again here.
            if (Radio231623.this.audioService != null && Radio231623.this.isPlayingThisPlaylist() && Radio231623.this.audioService.getState() == AudioService.PlaybackState.Paused && Radio231623.this.blinkTimer != null) {
                Radio231623.this.blinkTimer.start();
            }
            // Reconciliation runs only when both sides exist; if the playlist is not loaded yet,
            // refreshList performs the same auto-play step later.
            if (Radio231623.this.playlist != null && Radio231623.this.audioService != null) {
                Playlist playlist = Radio231623.this.audioService.getPlaylist();
                // The service has no tracks yet, so it takes this activity's list, with player
                // type 3 and auto-play off set alongside as in playTrack.
                if (playlist == null || playlist.size() == 0) {
                    Radio231623.this.audioService.setPlaylist(Radio231623.this.playlist);
                    Radio231623.this.audioService.playerType = 3;
                    Radio231623.this.audioService.setAutoPlay(false);
                } else if (Radio231623.this.playlist.isSamePlaylist(playlist)) {
                    Radio231623.this.playlist = playlist;
                    Radio231623.this.audioService.playerType = 3;
                    Radio231623.this.audioService.setAutoPlay(false);
                    PlaylistAdapter playlistAdapter = (PlaylistAdapter) Radio231623.this.listRecycler.getAdapter();
                    if (playlistAdapter != null) {
                        playlistAdapter.setPlaylist(playlist);
                    }
                }
                // The requested track plays only when the service is stopped, or paused on some
                // other list; a track already playing or paused on this list is left alone. Either
                // way the request is consumed.
                if (Radio231623.this.autoPlayTrack >= 0) {
                    if (Radio231623.this.audioService.isStopped() || Radio231623.this.audioService.isPaused() && !Radio231623.this.playlist.isSamePlaylist(Radio231623.this.audioService.getPlaylist())) {
                        Radio231623.this.playTrack(Radio231623.this.autoPlayTrack);
                    }
                    Radio231623.this.autoPlayTrack = -1;
                    Radio231623.this.autoPlayPending = false;
                } else if (Radio231623.this.autoPlayPending) {
                    Radio231623.this.playTrack(0);
                    Radio231623.this.autoPlayPending = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            // Only the flag is cleared; audioService keeps its last reference until onDestroy.
            Radio231623.this.serviceBound = false;
        }
    };
    /**
     * Connection to the audio cache; on connect it switches the service to "audio_cache.dat" and
     * then asks it to merge "Radio231623_cache.dat", in that order.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection(){

        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder binder) {
            Radio231623.this.audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            Radio231623.this.cacheBound = true;
            Radio231623.this.audioCacheService.switchFile("audio_cache.dat");
            Radio231623.this.audioCacheService.requestMerge("Radio231623_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            // Losing the cache service also drops cacheItemHolder.
            Radio231623.this.cacheBound = false;
            Radio231623.this.cacheItemHolder = null;
        }
    };
    /**
     * Self-reposting ticker: each run shows the service's position and schedules itself again one
     * second later only while the service reports playing, so the loop ends by itself on pause or
     * stop.
     */
    private Runnable progressUpdater = new Runnable(){

        @Override
        public final void run() {
            if (Radio231623.this.audioService != null) {
                if (Radio231623.this.seekBar != null) {
                    int position = Radio231623.this.audioService.getPosition();
                    // A position of -1 means no position is known and is displayed as "0:00"; any
                    // other value is formatted by TimeFormatter.
                    if (position != -1) {
                        Radio231623.this.seekBar.setProgress(position);
                        Radio231623.this.setTimeText(TimeFormatter.format(position));
                    } else {
                        Radio231623.this.seekBar.setProgress(position);
                        Radio231623.this.setTimeText("0:00");
                    }
                    if (Radio231623.this.audioService.isPlaying()) {
                        Radio231623.this.seekBar.postDelayed(this, 1000L);
                    }
                } else {
                    int position = Radio231623.this.audioService.getPosition();
                    if (position != -1) {
                        Radio231623.this.setTimeText(TimeFormatter.format(position));
                    } else {
                        Radio231623.this.setTimeText("0:00");
                    }
                    if (Radio231623.this.audioService.isPlaying()) {
                        Radio231623.this.timeCurrentView.postDelayed(this, 1000L);
                    }
                }
            }
        }

    };

    /**
     * Sets the defaults the rest of the class relies on: -1 for "no auto-play track", "no
     * rotation" and "no pending permission", and a stream player type until onStart reads the
     * preference.
     */
    public Radio231623() {
        this.autoPlayTrack = -1;
        this.lastRotation = -1;
        this.handler = new Handler();
        this.streamType = PlayerType.STREAM;
        this.toast = null;
        this.pendingPermissionRequest = -1;
        this.pendingPermissionTrack = -1;
        this.currentColor = -536870913;
        this.toolbarTextColor = -536870913;
        this.serviceBound = false;
        this.serviceStarting = false;
        this.ringtoneAllowed = false;
        this.notificationAllowed = false;
        this.alarmAllowed = false;
        this.shareAllowed = true;
        this.shareVisible = true;
        this.blinkState = false;
        // The blinker's runnable flips the time text between VISIBLE (0) and INVISIBLE (4); since
        // blinkState starts false, the first tick hides the text.
        this.blinkTimer = new Blinker(new Runnable(){

            @Override
            public final void run() {
                if (Radio231623.this.timeCurrentView != null) {
                    TextView textView = Radio231623.this.timeCurrentView;
                    int visibility = Radio231623.this.blinkState ? 0 : 4;
                    textView.setVisibility(visibility);
                    Radio231623.this.blinkState = !Radio231623.this.blinkState;
                }
            }

        });
    }

    /**
     * Builds the share sentence for one item. With title "Song", artist "A", no album and year
     * "1999", the inner text becomes "Song (A, 1999)"; items with a shareable uri get a space and
     * the uri appended. Without a title the uri alone is used, and the text is then placed into
     * the listening_to string.
     */
    private String describeItem(AudioItem audioItem) {
        String description = "";
        if (audioItem != null) {
            String title = audioItem.title;
            if (title != null && title.length() > 0) {
                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // The parenthesised part is added only if at least one detail exists, and details
                // are joined with ", " in artist, album, year order, skipping the empty ones.
                if (hasArtist || hasAlbum || hasYear) {
                    String details = title + " (";
                    if (hasArtist) {
                        details = details + artist;
                        if (hasAlbum) {
                            details = details + ", " + album;
                        }
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    } else if (hasAlbum) {
                        details = details + album;
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    } else if (hasYear) {
                        details = details + year;
                    }
                    title = details + ")";
                }
                description = audioItem.hasShareableUri() ? (title.length() > 0 ? title + " " : title) + audioItem.uri : title;
            } else if (audioItem.uri != null && audioItem.uri.length() > 0) {
                description = audioItem.uri;
            }
        }
        return this.getString(R.string.listening_to, description);
    }

    /**
     * Asks the playlist manager to rebuild the list from the resource arrays. A skeleton playlist
     * with path, source, modes and id is handed to the manager before the EXPAND intent is sent;
     * the manager reports back with PLAYLIST_EXPANDED or ERROR, which PlaylistManagerReceiver
     * handles, and the busy indicator shown here stays up until then.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("net.mivorio.dev260045.app790948.Radio231623.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Radio231623_PlaylistManager.class);
        Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
        playlistExpander.path = "Radio231623/radio_playlist_790948_260045_231623";
        playlistExpander.source = Playlist.PlaylistSource.AUTOMATIC;
        playlistExpander.shuffleMode = this.getDefaultPlaylistMode();
        playlistExpander.repeatMode = Playlist.RepeatMode.OFF;
        // The class name serves as the playlist id that isSamePlaylist comparisons and the
        // download-autoplay intent rely on.
        playlistExpander.id = this.getClass().getName();
        Radio231623_PlaylistManager.setCurrentPlaylist(playlistExpander.build());
        intent.putExtra("net.mivorio.dev260045.app790948.PlaylistManager.extra.FILES_RES_ID", R.array.Radio231623_track_files);
        intent.putExtra("net.mivorio.dev260045.app790948.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio231623_track_titles);
        intent.putExtra("net.mivorio.dev260045.app790948.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio231623_track_descriptions);
        intent.putExtra("net.mivorio.dev260045.app790948.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio231623_track_types);
        intent.putExtra("net.mivorio.dev260045.app790948.PlaylistManager.extra.FILENAME", "Radio231623_playlist.json");
        // The manager is asked to save after expanding, which is why the EXPANDED branch of the
        // receiver does not call savePlaylist itself.
        intent.putExtra("net.mivorio.dev260045.app790948.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(intent);
        this.showProgress();
    }

    /**
     * Resolves the shuffle mode to keep: the activity playlist's mode when a playlist exists,
     * otherwise the service's mode, otherwise SEQUENTIAL when neither exists.
     */
    private Playlist.ShuffleMode getDefaultPlaylistMode() {
        Playlist.ShuffleMode shuffleMode = null;
        Playlist.ShuffleMode shuffleMode2 = shuffleMode;
        if (shuffleMode == null) {
            if (this.playlist != null) {
                shuffleMode2 = this.playlist.shuffleMode;
            } else {
                shuffleMode2 = Playlist.ShuffleMode.SEQUENTIAL;
                if (this.audioService != null) {
                    shuffleMode2 = this.audioService.getShuffleMode();
                }
            }
        }
        return shuffleMode2;
    }

    /**
     * Preferences file shared under the AudioActivity name; setRepeatMode and setShuffleMode
     * persist their choices here under "REPEAT_MODE" and "PLAYLIST_MODE".
     */
    private SharedPreferences getAudioPreferences() {
        return this.getSharedPreferences("net.mivorio.dev260045.app790948.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Collapses the refresh item's action view, if the menu exists, and drops any deferred request
     * so onCreateOptionsMenu will not show progress again.
     */
    private void hideProgress() {
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshMenuItem);
        }
        this.progressActive = false;
    }

    /**
     * A null uri counts as not new; otherwise the uri is new unless it equals lastBad7Html.
     */
    private boolean isNewTrackInfo(String uri) {
        return uri != null && !uri.equals(this.lastBad7Html);
    }

    /**
     * False without a cache service or with a null or empty name; otherwise checks that the path
     * the cache service reports for the name exists on disk.
     */
    private boolean isCachedFilePresent(String fileName) {
        return this.audioCacheService != null && fileName != null && fileName.length() > 0 && new File(this.audioCacheService.getFilePath(fileName)).exists();
    }

    /**
     * True only when the service exists, this screen has a playlist, and the two lists are the
     * same by isSamePlaylist; many UI updates and broadcasts are ignored unless it holds.
     */
    private boolean isPlayingThisPlaylist() {
        return this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist());
    }

    /**
     * Asks the manager to load the saved JSON list. maxAgeMillis is forwarded as the maximum age;
     * setupPlaylist passes 86400000 (one day) normally and 0 while track info is involved. The
     * answer arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("net.mivorio.dev260045.app790948.Radio231623.PlaylistManager.action.LOAD", null, this, Radio231623_PlaylistManager.class);
        intent.putExtra("net.mivorio.dev260045.app790948.PlaylistManager.extra.FILENAME", "Radio231623_playlist.json");
        intent.putExtra("net.mivorio.dev260045.app790948.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        this.startService(intent);
    }

    /**
     * Starts playback of one entry. The playlist's current index is set first, but the service is
     * only told to play when the adapter has an item at that index and the service reference
     * exists.
     */
    private void playTrack(int index) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(index);
        }
        PlaylistAdapter playlistAdapter = (PlaylistAdapter) this.listRecycler.getAdapter();
        if ((playlistAdapter != null ? (AudioItem) playlistAdapter.getItem(index) : null) != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.playerType = 3;
            this.audioService.setAutoPlay(false);
            // The play intent goes to the service's own class with the track index as extra; the
            // service is started before any bind so it runs on its own.
            Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            intent.putExtra("net.mivorio.dev260045.app790948.extra.TRACK_INDEX", index);
            this.startService(intent);
            // Dropping the cached title view makes the following updatePlaybackUi rewrite the
            // title from the service.
            this.trackTitleView = null;
            if (!this.serviceBound) {
                this.serviceStarting = true;
                // Flag 1 is Context.BIND_AUTO_CREATE; serviceStarting keeps setupService from
                // binding a second time while this bind is pending.
                this.bindService(intent, this.audioServiceConnection, 1);
            } else {
                this.updatePlaybackUi();
            }
        }
    }

    /**
     * Second step of setting a sound: with external-storage write permission already granted
     * (result 0, PERMISSION_GRANTED) it calls setAsSound at once, mapping request 1, 2, 3 to sound
     * types 1, 2, 4, and clears the pending pair. Otherwise it asks, showing an explanation first
     * when the platform says one is due; the answer arrives in onRequestPermissionsResult.
     */
    private void requestRingtonePermission(int request, int track) {
        this.pendingPermissionRequest = request;
        this.pendingPermissionTrack = track;
        if (android.support.v4.content.ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != 0) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                String message = this.getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener(){

                    @Override
                    public final void onClick(DialogInterface dialogInterface, int which) {
                        // which == -1 is BUTTON_POSITIVE; the request reuses
                        // pendingPermissionRequest as its code so onRequestPermissionsResult knows
                        // which sound type was wanted. Negative clears the pending pair instead.
                        switch (which) {
                            case -1: {
                                ActivityCompat.requestPermissions(Radio231623.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, Radio231623.this.pendingPermissionRequest);
                                return;
                            }
                        }
                        Radio231623.this.pendingPermissionRequest = -1;
                        Radio231623.this.pendingPermissionTrack = -1;
                    }

                };
                this.showPermissionDialog(message, onClickListener, new DialogInterface.OnCancelListener(){

                    // Dismissing the explanation by back or outside touch also drops the pending
                    // request.
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        Radio231623.this.pendingPermissionRequest = -1;
                        Radio231623.this.pendingPermissionTrack = -1;
                    }
                });
            } else {
                ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, request);
            }
        } else {
            // Request codes 1, 2, 3 map to sound types 1, 2, 4, the values RingtoneManager uses
            // for ringtone, notification and alarm; any other code does nothing here.
            switch (request) {
                case 1: {
                    this.setAsSound(track, 1);
                    break;
                }
                case 2: {
                    this.setAsSound(track, 2);
                    break;
                }
                case 3: {
                    this.setAsSound(track, 4);
                    break;
                }
            }
            this.pendingPermissionRequest = -1;
            this.pendingPermissionTrack = -1;
        }
    }

    /**
     * First step of setting a sound on devices where system settings cannot be written yet:
     * records the pending pair and explains. OK opens the platform's write-settings screen for
     * this package with request code 50, and onActivityResult continues with
     * requestRingtonePermission.
     */
    private void requestWriteSettingsPermission(int request, int track) {
        this.pendingPermissionRequest = request;
        this.pendingPermissionTrack = track;
        String message = this.getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener(){

            @Override
            public final void onClick(DialogInterface dialogInterface, int which) {
                switch (which) {
                    case -1: {
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:net.mivorio.dev260045.app790948"));
                        Radio231623.this.startActivityForResult(intent, 50);
                        return;
                    }
                }
                Radio231623.this.pendingPermissionRequest = -1;
                Radio231623.this.pendingPermissionTrack = -1;
            }

        };
        this.showPermissionDialog(message, onClickListener, new DialogInterface.OnCancelListener(){

            @Override
            public final void onCancel(DialogInterface dialogInterface) {
                Radio231623.this.pendingPermissionRequest = -1;
                Radio231623.this.pendingPermissionTrack = -1;
            }
        });
    }

    /**
     * The playlist must be handed to the manager before the SAVE intent is sent, because the
     * intent only names the file.
     */
    private void savePlaylist() {
        Intent intent = new Intent("net.mivorio.dev260045.app790948.Radio231623.PlaylistManager.action.SAVE", null, this, Radio231623_PlaylistManager.class);
        intent.putExtra("net.mivorio.dev260045.app790948.PlaylistManager.extra.FILENAME", "Radio231623_playlist.json");
        Radio231623_PlaylistManager.setCurrentPlaylist(this.playlist);
        this.startService(intent);
    }

    /**
     * Stores the first completely visible row under "listIndex" (0 when no row is fully visible,
     * reported as -1), plus the playback state name and current index when a playlist exists, in
     * the activity's private preferences; refreshList reads "listIndex" back to scroll. commit
     * writes synchronously.
     */
    private void savePlaylistState() {
        if (this.layoutManager != null) {
            int position = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (position == -1) {
                position = 0;
            }
            SharedPreferences sharedPreferences = this.getPreferences(Context.MODE_PRIVATE);
            if (sharedPreferences != null) {
                SharedPreferences.Editor editor = sharedPreferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", position);
                    if (this.playlist != null) {
                        editor.putString("playerState", this.playlist.playbackState.name());
                        editor.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Validates in a fixed order and stops at the first failure with a toast: storage mounted,
     * playlist present, valid index, not a live stream, and for ringtones (type 1) a
     * telephony-capable device. Only then is SetRingtoneService started with the item, folder and
     * type.
     */
    private void setAsSound(int index, int soundType) {
        if (!"mounted".equals(Environment.getExternalStorageState())) {
            Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, this.getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
        } else if (this.playlist == null) {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        } else {
            AudioItem audioItem = this.playlist.isValidIndex(index) ? this.playlist.getItem(index) : null;
            if (audioItem == null) {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            } else if (audioItem.type.isLiveStream()) {
                Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, this.getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
            } else if (!this.hasTelephony() && soundType == 1) {
                Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            } else {
                Intent intent = new Intent(this, SetRingtoneService.class);
                intent.putExtra("net.mivorio.dev260045.app790948.SetRingtoneService.AUDIO_ITEM", audioItem);
                intent.putExtra("net.mivorio.dev260045.app790948.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                intent.putExtra("net.mivorio.dev260045.app790948.SetRingtoneService.RINGTONE_TYPE", soundType);
                this.startService(intent);
            }
        }
    }

    /**
     * Finds the time view on first use; if the layout has no such view the text is simply dropped.
     */
    private void setTimeText(String text) {
        if (this.timeCurrentView == null) {
            this.timeCurrentView = (TextView) this.findViewById(R.id.time_current);
        }
        if (this.timeCurrentView != null) {
            this.timeCurrentView.setText(text);
        }
    }

    /**
     * statusText is updated before the view lookup so the text survives in saved state even when
     * no title view exists.
     */
    private void setTrackTitle(String text) {
        this.statusText = text;
        if (this.trackTitleView == null) {
            this.trackTitleView = (TextView) this.findViewById(R.id.track_title);
        }
        if (this.trackTitleView != null) {
            this.trackTitleView.setText(text);
        }
    }

    /**
     * Provides the playlist. Expandable lists are loaded through the manager asynchronously, with
     * a one-day max age normally and zero when track info is shown or being fetched; otherwise the
     * list is built synchronously from the four resource arrays and pushed to the adapter at once.
     * The result is always true.
     */
    private boolean setupPlaylist(boolean gettingTrackInfo) {
        this.playlistExpandable = Playlist.isExpandable(this, R.array.Radio231623_track_types, R.array.Radio231623_track_files);
        if (this.playlistExpandable) {
            this.refreshActive = true;
            this.loadPlaylist(!this.showingTrackInfo && !gettingTrackInfo ? 86400000L : 0L);
        } else {
            Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
            playlistExpander.path = "Radio231623/radio_playlist_790948_260045_231623";
            playlistExpander = playlistExpander.addTracks(this, R.array.Radio231623_track_files, R.array.Radio231623_track_titles, R.array.Radio231623_track_descriptions, R.array.Radio231623_track_types);
            playlistExpander.source = Playlist.PlaylistSource.AUTOMATIC;
            playlistExpander.shuffleMode = this.getDefaultPlaylistMode();
            playlistExpander.repeatMode = Playlist.RepeatMode.OFF;
            playlistExpander.id = this.getClass().getName();
            this.playlist = playlistExpander.build();
            this.refreshList();
        }
        return true;
    }

    /**
     * Points the adapter at the current playlist, creating the adapter on first use, restores the
     * saved scroll row, and then consumes any pending auto-play with the same rule as the service
     * connection. Does nothing before onCreate has found the RecyclerView.
     */
    private void refreshList() {
        if (this.listRecycler == null) {
            return;
        }
        if (this.listRecycler.getAdapter() == null) {
            this.listRecycler.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_radio231623));
        } else {
            PlaylistAdapter playlistAdapter = (PlaylistAdapter) this.listRecycler.getAdapter();
            if (playlistAdapter != null) {
                playlistAdapter.setPlaylist(this.playlist);
            }
        }
        SharedPreferences sharedPreferences = this.getPreferences(Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            int listIndex = sharedPreferences.getInt("listIndex", 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(listIndex);
            }
        }
        if (this.playlist != null && this.audioService != null) {
            // A specific track plays only when the service is stopped or paused on another list;
            // the request is consumed in both cases.
            if (this.autoPlayTrack >= 0) {
                boolean samePlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || this.audioService.isPaused() && !samePlaylist) {
                    this.playTrack(this.autoPlayTrack);
                }
                this.autoPlayTrack = -1;
            } else {
                // With no requested track and nothing pending, the method returns here and leaves
                // autoPlayPending untouched.
                if (!this.autoPlayPending) {
                    return;
                }
                boolean samePlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || this.audioService.isPaused() && !samePlaylist) {
                    this.playTrack(0);
                }
            }
            this.autoPlayPending = false;
        }
    }

    /**
     * Binds to AudioService with a START action and player type 3 unless a bind is already done or
     * under way; the returned true is not conditional.
     */
    private boolean setupService() {
        if (!this.serviceBound && !this.serviceStarting) {
            this.serviceStarting = true;
            Intent intent = new Intent("net.mivorio.dev260045.app790948.audio.action.START", null, this, AudioService.class);
            intent.putExtra("net.mivorio.dev260045.app790948.extra.PLAYER_TYPE", 3);
            this.bindService(intent, this.audioServiceConnection, 1);
        }
        return true;
    }

    /**
     * The same click listener serves OK and Cancel, which tell themselves apart by the which
     * argument; the cancel listener covers dismissal without a button.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, onClickListener).setNegativeButton(android.R.string.cancel, onClickListener).setOnCancelListener(onCancelListener).create().show();
    }

    private void showProgress() {
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(this.refreshMenuItem);
            this.progressActive = false;
        } else {
            // the refresh item is not created yet; start once the menu is ready
            this.progressActive = true;
        }
    }

    /**
     * Reuses one Toast so a new message replaces the old one instead of queueing behind it; null
     * or empty text is ignored.
     */
    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (this.toast != null) {
                this.toast.setText(text);
                this.toast.show();
            }
        }
    }

    /**
     * Entry point for fetch results. The task and pending item are cleared at once, while the
     * dialog work is posted to the handler so it runs on the activity's thread whatever thread the
     * result arrives on.
     */
    void showTrackInfo(final AudioItem audioItem, final TrackInfo2 loadResult) {
        this.metadataTask = null;
        this.pendingTrackItem = null;
        if (this.handler != null) {
            this.handler.post(new Runnable(){

                @Override
                public final void run() {
                    String shoutcastInfo;
                    Radio231623.this.removeDialog(3);
                    // No result, or the shared empty result (compared by identity), shows just the
                    // item title and no stream statistics.
                    if (loadResult == null || loadResult == TrackInfo2.empty()) {
                        Radio231623.this.trackInfoTitle = audioItem.title;
                        shoutcastInfo = "";
                    } else {
                        String separator = System.getProperty("line.separator");
                        // With a song title, the dialog title becomes the item title, two line
                        // breaks, then the song title. The statistics block lists online or
                        // offline (status 0 means offline), current and unique listeners, peak,
                        // maximum and bitrate, one per line.
                        Radio231623.this.trackInfoTitle = loadResult.getSongTitle().length() > 0 ? audioItem.title + separator + separator + loadResult.getSongTitle() : audioItem.title;
                        shoutcastInfo = new StringBuilder().append(Radio231623.this.getString(loadResult.status == 0 ? R.string.metadata_status_offline : R.string.metadata_status_online)).append(separator).append(Radio231623.this.getString(R.string.metadata_current_listeners, loadResult.currentListeners, loadResult.uniqueListeners)).append(separator).append(Radio231623.this.getString(R.string.metadata_peak_listeners, loadResult.peakListeners)).append(separator).append(Radio231623.this.getString(R.string.metadata_max_listeners, loadResult.maxListeners)).append(separator).append(Radio231623.this.getString(R.string.metadata_bitrate, loadResult.bitrate)).toString();
                    }
                    Radio231623.this.trackInfoShoutcast = shoutcastInfo;
                    // Artist, album and year are blanked so onPrepareDialog hides those sections
                    // for this result.
                    Radio231623.this.trackInfoArtist = "";
                    Radio231623.this.trackInfoAlbum = "";
                    Radio231623.this.trackInfoYear = "";
                    Radio231623.this.trackInfoDescription = audioItem.description;
                    Radio231623.this.trackInfoScrollY = 0;
                    Radio231623.this.showingTrackInfo = true;
                    Radio231623.this.showDialog(2);
                    Radio231623.this.isNewTrackInfo(audioItem.uri);
                }
            });
        }
    }

    /**
     * Hands a freshly loaded or expanded playlist to the service. If the service holds a list that
     * does not match the old one but is the same list as the new one, its current track is carried
     * over; if it holds an unrelated list, nothing changes. A service with no list simply receives
     * the new one.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (this.audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = this.audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.ensureInitialized();
                if (!servicePlaylist.matches(this.playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // carry the service's current track over to the new playlist
                    int index = servicePlaylist.getCurrentIndex();
                    // The service's index is trusted only while it still points at the service's
                    // current item; otherwise the current item is looked up in the new list, first
                    // as an item and then by uri, and -1 results when it is found neither way or
                    // there is no current item.
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), this.audioService.getCurrentItem())) {
                        AudioItem currentItem = this.audioService.getCurrentItem();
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
                // The new list takes the service's playback state so the adapter shows the right
                // state.
                newPlaylist.playbackState = this.audioService.getState();
            }
            this.audioService.setPlaylist(newPlaylist);
            this.audioService.playerType = 3;
        }
    }

    private static String sendAnalyticsEvent() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Applies the repeat mode to the service and the playlist, persists its name so later sessions
     * can read it, and shows the message if one is given.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(repeatMode);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = repeatMode;
        }
        SharedPreferences sharedPreferences = this.getAudioPreferences();
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            this.showToast(message);
        }
    }

    /**
     * Shuffle is set on this playlist and separately on the service's playlist, since the two may
     * be different objects; the name is persisted like the repeat mode.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (this.playlist != null) {
            this.playlist.shuffleMode = shuffleMode;
        }
        Playlist servicePlaylist;
        if (this.audioService != null) {
            servicePlaylist = this.audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
        }
        SharedPreferences sharedPreferences = this.getAudioPreferences();
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            this.showToast(message);
        }
    }

    /**
     * Before API 23 apps could write system settings without asking, so the check only applies
     * from 23 on.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= 23) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * Maps sound types 1, 2 and 4 to their display names; any other value throws
     * IllegalArgumentException.
     */
    private String getSoundTypeName(int soundType) {
        int nameRes;
        switch (soundType) {
            default: {
                throw new IllegalArgumentException("Invalid type: " + soundType);
            }
            case 1: {
                nameRes = R.string.ringtone;
                break;
            }
            case 2: {
                nameRes = R.string.notification_sound;
                break;
            }
            case 4: {
                nameRes = R.string.alarm_sound;
            }
        }
        return this.getString(nameRes);
    }

    /**
     * Counts a device as able to ring unless a TelephonyManager exists and reports phone type 0
     * (PHONE_TYPE_NONE).
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager) this.getSystemService("phone");
        return telephonyManager == null || telephonyManager.getPhoneType() != 0;
    }

    /**
     * A colour of -1 means "take it from the theme": the toolbar theme's text colour becomes
     * currentColor, and if no theme is set currentColor keeps its previous value. Any other colour
     * is used as given.
     */
    private void applyToolbarTheme(int color) {
        if (color == -1) {
            int themeResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (themeResId != 0) {
                color = ThemeUtils.getTextColor(ThemeUtils.obtainTheme(this, themeResId));
                this.currentColor = color;
            }
        } else {
            this.currentColor = color;
        }
        this.toolbarTextColor = this.currentColor;
        // toolbarTextColor starts as currentColor and is replaced by the theme's tint for it when
        // a toolbar theme exists.
        int themeResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (themeResId != 0) {
            this.toolbarTextColor = ThemeUtils.getTintColor(ThemeUtils.obtainTheme(this, themeResId), this.currentColor);
        }
        ImageView playView = (ImageView) this.findViewById(R.id.play);
        if (playView != null) {
            // SRC_IN paints the whole icon in the colour while keeping its transparency, so the
            // icon shape stays and only its colour changes.
            playView.setColorFilter(this.currentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseView = (ImageView) this.findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(this.currentColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleView = (TextView) this.findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(this.currentColor);
        }
        TextView timeView = (TextView) this.findViewById(R.id.time_current);
        if (timeView != null) {
            timeView.setTextColor(this.currentColor);
        }
        ImageView stopView = (ImageView) this.findViewById(R.id.stop);
        if (stopView != null) {
            stopView.setColorFilter(this.currentColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Exactly one of play and pause is visible: pause only when the caller says playing and the
     * service is on this playlist, so playback of some other list shows the play button.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean showPause = playing && this.isPlayingThisPlaylist();
        if (this.playButton == null) {
            this.playButton = (ImageButton) this.findViewById(R.id.play);
        }
        if (this.playButton != null) {
            if (showPause) {
                this.playButton.setVisibility(View.GONE);
            } else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            if (showPause) {
                this.pauseButton.setVisibility(View.VISIBLE);
            } else {
                this.pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Refreshes the controls from the service, but only while the service plays this playlist; the
     * title is only rewritten while the cached title view is null.
     */
    private void updatePlaybackUi() {
        if (this.audioService != null && this.isPlayingThisPlaylist()) {
            if (this.audioService.hasCurrentTrack()) {
                if (this.trackTitleView == null) {
                    this.setTrackTitle(this.audioService.getNowPlayingText());
                }
                int position = this.audioService.getPosition();
                this.setTimeText(position != -1 ? TimeFormatter.format(position) : "0:00");
                if (this.audioService.isPlaying() && this.timeCurrentView != null) {
                    // Removing pending callbacks first keeps repeated calls from starting a second
                    // once-a-second ticker.
                    this.timeCurrentView.removeCallbacks(this.progressUpdater);
                    this.timeCurrentView.postDelayed(this.progressUpdater, 1000L);
                }
            } else {
                this.setTimeText("0:00");
            }
            this.updatePlayPauseButtons(this.audioService.isPlaying());
        }
    }

    /**
     * Negative positions, such as -1 for a row no longer in the adapter, are ignored.
     */
    @Override
    public final void onItemClick(int index) {
        if (index < 0) {
            return;
        }
        this.playTrack(index);
        Radio231623.sendAnalyticsEvent();
        this.getActivityTitleForAnalytics();
    }

    /**
     * Adds entries whose group id selects the action (6 info, 1 ringtone, 2 notification, 3 alarm,
     * 4 share) and whose item id is the playlist index, which onContextItemSelected reads back.
     * Ringtone also needs telephony; indices outside the list get no entries.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu contextMenu, int index) {
        if (this.playlist != null && this.playlist.isValidIndex(index)) {
            AudioItem audioItem = this.playlist.getItem(index);
            if (audioItem != null) {
                contextMenu.setHeaderTitle(audioItem.title);
                contextMenu.add(6, index, 0, R.string.audio_context_menu_track_info);
            } else {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (this.ringtoneAllowed && this.hasTelephony()) {
                contextMenu.add(1, index, 0, R.string.audio_context_menu_ringtone);
            }
            if (this.notificationAllowed) {
                contextMenu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
            }
            if (this.alarmAllowed) {
                contextMenu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (this.shareAllowed) {
                contextMenu.add(4, index, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Radio231623_activity_title);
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

    /**
     * The parent screen counts as reachable when the shared checker accepts the "material" key.
     */
    @Override
    protected boolean isParentReachable() {
        return ACTIVITY_HELPER.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Code 50 is the return from the write-settings screen. If writing is now allowed and a
     * request is still pending, the flow continues to the storage permission step; otherwise the
     * pending pair is dropped. Every result still goes to super.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        if (requestCode == 50) {
            if (this.canWriteSettings()) {
                if (this.pendingPermissionRequest != -1 && this.pendingPermissionTrack != -1) {
                    this.requestRingtonePermission(this.pendingPermissionRequest, this.pendingPermissionTrack);
                }
            } else {
                this.pendingPermissionRequest = -1;
                this.pendingPermissionTrack = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handles the control bar. Play restarts the current index (0 without a playlist); pause and
     * stop go straight to the service.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int viewId = view.getId();
            if (viewId == R.id.play) {
                if (this.audioService != null) {
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.playerType = 3;
                    Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                    intent.putExtra("net.mivorio.dev260045.app790948.extra.TRACK_INDEX", this.playlist != null ? this.playlist.getCurrentIndex() : 0);
                    intent.putExtra("net.mivorio.dev260045.app790948.extra.PLAYER_TYPE", 3);
                    this.startService(intent);
                    Radio231623.sendAnalyticsEvent();
                    this.getActivityTitleForAnalytics();
                }
            } else if (viewId == R.id.pause) {
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                }
            } else if (viewId == R.id.stop) {
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
            } else if (viewId == R.id.prev) {
                if (this.isPlayingThisPlaylist()) {
                    this.startService(new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass()));
                } else if (this.playlist != null) {
                    this.playlist.previous();
                    RecyclerView.Adapter adapter = this.listRecycler.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (viewId == R.id.next) {
                if (this.isPlayingThisPlaylist()) {
                    this.startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
                } else if (this.playlist != null) {
                    this.playlist.advance(Playlist.AdvanceMode.MANUAL);
                    RecyclerView.Adapter adapter = this.listRecycler.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (viewId == R.id.indicator_shuffle) {
                // Shuffle toggles: SEQUENTIAL becomes SHUFFLE and anything else becomes
                // SEQUENTIAL, judged by the resolved mode rather than the playlist field.
                if (this.getDefaultPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
                } else {
                    this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
                }
            } else if (viewId == R.id.indicator_repeat) {
                // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF; a missing playlist
                // or mode counts as OFF.
                Playlist.RepeatMode repeatMode = this.playlist != null && this.playlist.repeatMode != null ? this.playlist.repeatMode : Playlist.RepeatMode.OFF;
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
    }

    /**
     * Dispatches context actions by group id, with the item id as the playlist index. Item id -1
     * is passed to super untouched; groups whose feature flag is off fall through to the final
     * return true.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        int itemId = menuItem.getItemId();
        if (itemId == -1) {
            return super.onContextItemSelected(menuItem);
        }
        int groupId = menuItem.getGroupId();
        switch (groupId) {
            case 6: {
                if (this.playlist != null) {
                    AudioItem audioItem = this.playlist.getItem(itemId);
                    if (audioItem != null) {
                        audioItem.type.isLiveStream();
                        this.pendingTrackItem = audioItem;
                        this.showDialog(3);
                    }
                }
                return true;
            }
            // Ringtone, notification and alarm follow the same two-step flow: the write-settings
            // step first if that access is missing, else straight to the storage permission step.
            case 1: {
                if (this.ringtoneAllowed) {
                    if (this.canWriteSettings()) {
                        this.requestRingtonePermission(1, itemId);
                        return true;
                    }
                    this.requestWriteSettingsPermission(1, itemId);
                    return true;
                }
                break;
            }
            case 2: {
                if (this.notificationAllowed) {
                    if (this.canWriteSettings()) {
                        this.requestRingtonePermission(2, itemId);
                        return true;
                    }
                    this.requestWriteSettingsPermission(2, itemId);
                    return true;
                }
                break;
            }
            case 3: {
                if (this.alarmAllowed) {
                    if (this.canWriteSettings()) {
                        this.requestRingtonePermission(3, itemId);
                        return true;
                    }
                    this.requestWriteSettingsPermission(3, itemId);
                    return true;
                }
                break;
            }
            // Shares the item's description as plain text through ACTION_SEND; an empty
            // description falls back to the app name in the listening_to string.
            case 4: {
                if (!this.shareAllowed) break;
                Intent intent = null;
                if (this.playlist != null) {
                    AudioItem audioItem = this.playlist.getItem(itemId);
                    if (audioItem != null) {
                        String shareText = this.describeItem(audioItem);
                        if (shareText.length() == 0) {
                            shareText = this.getString(R.string.listening_to, AppInfo.getAppName(this, this.accentColorRes));
                        }
                        intent = new Intent("android.intent.action.SEND");
                        intent.setType("text/plain");
                        intent.putExtra("android.intent.extra.TEXT", shareText);
                    } else {
                        Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                if (intent == null) break;
                this.startActivity(intent);
                return true;
            }
            // Download and then play: the service play intent, with index, player type, playlist
            // id, manager prefix, optional title and a nested intent that reloads the saved list,
            // is wrapped in a PendingIntent for the cache to fire when the download ends.
            case 11: {
                if (this.playlist != null) {
                    AudioItem audioItem = this.playlist.getItem(itemId);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        // Both PendingIntents take fresh codes from RequestCodes.next(), so
                        // neither matches and replaces an earlier PendingIntent for the same
                        // target.
                        int requestCode = RequestCodes.next();
                        Playlist currentPlaylist = this.playlist;
                        String title = audioItem.title;
                        Intent playIntent = new Intent("net.mivorio.dev260045.app790948.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("net.mivorio.dev260045.app790948.extra.TRACK_INDEX", itemId);
                        playIntent.putExtra("net.mivorio.dev260045.app790948.extra.PLAYER_TYPE", 3);
                        if (currentPlaylist != null) {
                            playIntent.putExtra("net.mivorio.dev260045.app790948.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        playIntent.putExtra("net.mivorio.dev260045.app790948.extra.PLAYLIST_MANAGER_PREFIX", Radio231623_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("net.mivorio.dev260045.app790948.extra.TITLE", title);
                        }
                        Intent loadIntent = Radio231623_PlaylistManager.createLoadIntent(this, "Radio231623_playlist.json");
                        playIntent.putExtra("net.mivorio.dev260045.app790948.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                        PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (pendingIntent == null) {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            return true;
                        }
                        if (this.audioCacheService != null) {
                            this.audioCacheService.queueDownload(audioItem.uri, false, true, pendingIntent);
                        } else {
                            Intent downloadIntent = new Intent("net.mivorio.dev260045.app790948.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("net.mivorio.dev260045.app790948.extra.FROM_URI", audioItem.uri);
                            downloadIntent.putExtra("net.mivorio.dev260045.app790948.extra.AUTOPLAY", true);
                            downloadIntent.putExtra("net.mivorio.dev260045.app790948.extra.AUTOPLAY_INTENT", pendingIntent);
                            this.startService(downloadIntent);
                        }
                        Radio231623.sendAnalyticsEvent();
                        this.getActivityTitleForAnalytics();
                        return true;
                    }
                }
                return true;
            }
            // Download only: direct call when the cache service is bound, otherwise a DOWNLOAD
            // intent with autoplay off. Live streams and non-downloadable items are skipped.
            case 12: {
                if (this.playlist != null) {
                    AudioItem audioItem = this.playlist.getItem(itemId);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        if (this.audioCacheService != null) {
                            this.audioCacheService.download(audioItem.uri);
                            return true;
                        }
                        Intent intent = new Intent("net.mivorio.dev260045.app790948.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("net.mivorio.dev260045.app790948.extra.FROM_URI", audioItem.uri);
                        intent.putExtra("net.mivorio.dev260045.app790948.extra.AUTOPLAY", false);
                        this.startService(intent);
                        return true;
                    }
                }
                return true;
            }
            case 13: {
                if (this.playlist != null && this.audioCacheService != null) {
                    AudioItem audioItem = this.playlist.getItem(itemId);
                    if (audioItem != null) {
                        this.audioCacheService.cancelDownload(audioItem.uri);
                        return true;
                    }
                }
                return true;
            }
            case 14:
            case 15: {
                this.playTrack(itemId);
                Radio231623.sendAnalyticsEvent();
                this.getActivityTitleForAnalytics();
                return true;
            }
            // Pause and stop act only when the service is on this list and the chosen row is its
            // current track; otherwise the selection is consumed without effect.
            case 16: {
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
            // Resets saved progress to 0. For the service's current track the playback position is
            // reset too; for other tracks only the cache record changes, and the list is redrawn
            // only when something changed.
            case 18: {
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
                    } else if (this.audioCacheService != null) {
                        this.audioCacheService.updateProgress(this.playlist.getUri(itemId), 0);
                        changed = true;
                    }
                    if (changed) {
                        RecyclerView.Adapter adapter = this.listRecycler.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                return true;
            }
            // Removes the cached copy, directly or through a DELETE intent when the cache service
            // is not bound.
            case 19: {
                if (this.playlist != null) {
                    AudioItem audioItem = this.playlist.getItem(itemId);
                    if (audioItem != null) {
                        if (this.audioCacheService != null) {
                            this.audioCacheService.deleteItem(audioItem.uri);
                            return true;
                        }
                        Intent intent = new Intent("net.mivorio.dev260045.app790948.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("net.mivorio.dev260045.app790948.extra.FROM_URI", audioItem.uri);
                        this.startService(intent);
                        return true;
                    }
                }
                return true;
            }
            default: {
                return super.onContextItemSelected(menuItem);
            }
        }
        return true;
    }

    /**
     * Builds the screen: inflates the control bar, wires buttons and the list, restores dialog and
     * title state from the bundle, then either provides the playlist or, while the manager is
     * already loading or expanding, waits for its broadcast.
     */
    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
        this.setToolbarTitle(R.string.Radio231623_activity_title);
        ViewStub viewStub = (ViewStub) this.findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.radio_controls);
            // An inflated id of -1 (View.NO_ID) lets the inflated layout keep its own root id.
            viewStub.setInflatedId(-1);
            if (viewStub.inflate() == null) {
                viewStub.setVisibility(View.GONE);
            }
        }
        if (this.playButton == null) {
            this.playButton = (ImageButton) this.findViewById(R.id.play);
        }
        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }
        if (this.stopButton == null) {
            this.stopButton = (ImageButton) this.findViewById(R.id.stop);
        }
        if (this.stopButton != null) {
            this.stopButton.setOnClickListener(this);
        }
        this.listRecycler = (RecyclerView) this.findViewById(R.id.recycler);
        // The list's size does not depend on its contents, letting RecyclerView skip relayout when
        // items change.
        this.listRecycler.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.listRecycler.setLayoutManager(this.layoutManager);
        if (this.accentColorRes == -1) {
            this.accentColorRes = AppInfo.getAppNameResId(this);
        }
        boolean trackInfoPending;
        if (bundle != null) {
            trackInfoPending = bundle.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = trackInfoPending;
            this.lastBad7Html = bundle.getString("LastBad7Html");
            this.pendingTrackItem = (AudioItem) bundle.getParcelable("GettingTrackInfo");
            // A restored pending fetch counts as track info in progress, which makes setupPlaylist
            // load the saved list with a zero max age.
            if (this.pendingTrackItem != null) {
                trackInfoPending = true;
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
            this.progressActive = bundle.getBoolean("StartProgressWhenActionReady");
            this.refreshActive = bundle.getBoolean("NeedRefreshAction");
            this.playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
        } else {
            trackInfoPending = false;
        }
        Intent intent = this.getIntent();
        // The auto-play index is read only on a fresh start, so recreation after rotation does not
        // start playback again.
        if (intent != null && bundle == null) {
            this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        this.autoPlayPending = false;
        // Avoids a second load while the manager is busy; on a fresh start the expandable flags
        // are recomputed so the refresh entry appears, and the busy indicator is shown only for an
        // expansion.
        if (!Radio231623_PlaylistManager.isLoadingOrExpanding(this)) {
            this.setupPlaylist(trackInfoPending);
        } else {
            if (bundle == null) {
                this.refreshActive = this.playlistExpandable = Playlist.isExpandable(this, R.array.Radio231623_track_types, R.array.Radio231623_track_files);
            }
            if (Radio231623_PlaylistManager.isExpanding(this)) {
                this.showProgress();
            }
        }
        // Stream 3 is AudioManager.STREAM_MUSIC, so the hardware volume keys adjust media volume
        // on this screen.
        this.setVolumeControlStream(3);
        AdHelper.loadContentAd(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
        Display defaultDisplay = ((WindowManager) this.getSystemService("window")).getDefaultDisplay();
        if (defaultDisplay != null) {
            this.lastRotation = defaultDisplay.getRotation();
        }
        // -1 makes applyToolbarTheme take colours from the toolbar theme until a swatch arrives.
        this.applyToolbarTheme(-1);
    }

    /**
     * Builds the two managed dialogs: 2 shows track info from trackInfoView, 3 is the
     * indeterminate progress shown while info is fetched. Other ids go to super.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            default: {
                dialog = super.onCreateDialog(id);
                break;
            }
            case 2: {
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener(){

                    @Override
                    public final void onClick(DialogInterface dialogInterface, int which) {
                        Radio231623.this.showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener(){

                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        Radio231623.this.showingTrackInfo = false;
                    }
                }).create();
                break;
            }
            case 3: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(this.getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog cancels the running fetch and removes the dialog
                // so the next showDialog(3) builds a fresh one; with no task running, cancelling
                // only dismisses it.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener(){

                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        if (Radio231623.this.metadataTask != null) {
                            Radio231623.this.metadataTask.cancel(true);
                            Radio231623.this.metadataTask = null;
                            Radio231623.this.pendingTrackItem = null;
                            Radio231623.this.removeDialog(3);
                        }
                    }
                });
                dialog = progressDialog;
            }
        }
        return dialog;
    }

    /**
     * Share is forced into the toolbar (2 is SHOW_AS_ACTION_ALWAYS) or removed. The refresh item
     * is kept only when refreshActive, and a deferred progress request is honoured now that the
     * item exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = this.getMenuInflater();
        menuInflater.inflate(R.menu.radio_list_options_menu, menu);
        if (this.shareVisible) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(2);
                if (shareItem != null) {
                    shareItem.setShowAsAction(2);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (this.refreshActive) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if (this.progressActive) {
                this.showProgress();
            }
        } else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadContentAd(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onDestroy() {
        if (this.metadataTask != null) {
            this.metadataTask.cancel(true);
            this.metadataTask = null;
        }
        this.pendingTrackItem = null;
        this.audioService = null;
        super.onDestroy();
    }

    /**
     * Share text prefers the service's now-playing text, skipping the no_track placeholder, plus
     * the current item's shareable uri; without a service track it describes the local current
     * item, and the app name fills in when both give nothing.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        boolean handled = false;
        switch (menuItem.getItemId()) {
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }
            case R.id.share: {
                String shareText = "";
                if (this.audioService != null && this.audioService.hasCurrentTrack()) {
                    String nowPlaying = this.audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(this.getString(R.string.no_track))) {
                        shareText = this.getString(R.string.listening_to, nowPlaying);
                    }
                    AudioItem currentItem = this.audioService.getCurrentItem();
                    if (currentItem != null && currentItem.hasShareableUri()) {
                        if (shareText.length() > 0) {
                            shareText = shareText + " ";
                        }
                        shareText = shareText + currentItem.uri;
                    }
                } else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    shareText = this.describeItem(this.playlist.getCurrentItem());
                }
                if (shareText.length() == 0) {
                    shareText = this.getString(R.string.listening_to, AppInfo.getAppName(this, this.accentColorRes));
                }
                Intent intent = new Intent("android.intent.action.SEND");
                intent.setType("text/plain");
                intent.putExtra("android.intent.extra.TEXT", shareText);
                this.startActivity(intent);
                handled = true;
                break;
            }
            // Refresh saves the scroll row first, then rebuilds the list from resources through
            // the manager.
            case R.id.refresh: {
                this.savePlaylistState();
                this.expandPlaylist();
                Radio231623.sendAnalyticsEvent();
                this.getActivityTitleForAnalytics();
                handled = true;
                break;
            }
            case R.id.shuffle_mode_off: {
                this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            }
            case R.id.shuffle_mode_on: {
                this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            }
            // Repeat choices count as handled only when a playlist exists; otherwise super
            // receives the item.
            case R.id.repeat_mode_all: {
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_single: {
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_off: {
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            }
            case R.id.stop: {
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                handled = true;
                break;
            }
        }
        if (!handled) return super.onOptionsItemSelected(menuItem);
        return true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Saving here keeps the scroll row and current index even if the process is killed while
        // in the background.
        this.savePlaylistState();
        this.retainingInstance = false;
    }

    /**
     * Fills dialogs just before they show. For 2, each of the artist, album, year, statistics and
     * description sections shows its heading, divider and text only when its string is non-empty,
     * and hides all three otherwise. For 3, it starts the fetch that will end in showTrackInfo.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            if (!this.showingTrackInfo || this.trackInfoView == null) return;
            TextView titleView = (TextView) this.trackInfoView.findViewById(R.id.title_text);
            if (titleView != null) {
                titleView.setText(this.trackInfoTitle != null && this.trackInfoTitle.length() > 0 ? this.trackInfoTitle : this.getString(R.string.track_has_no_title));
            }
            View headingView = this.trackInfoView.findViewById(R.id.artist_heading);
            View lineView = this.trackInfoView.findViewById(R.id.artist_line);
            TextView textView = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
            if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                if (headingView != null) {
                    headingView.setVisibility(View.VISIBLE);
                }
                if (lineView != null) {
                    lineView.setVisibility(View.VISIBLE);
                }
                if (textView != null) {
                    textView.setText(this.trackInfoArtist);
                    textView.setVisibility(View.VISIBLE);
                }
            } else {
                if (headingView != null) {
                    headingView.setVisibility(View.GONE);
                }
                if (lineView != null) {
                    lineView.setVisibility(View.GONE);
                }
                if (textView != null) {
                    textView.setVisibility(View.GONE);
                }
            }
            headingView = this.trackInfoView.findViewById(R.id.album_heading);
            lineView = this.trackInfoView.findViewById(R.id.album_line);
            textView = (TextView) this.trackInfoView.findViewById(R.id.album_text);
            if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                if (headingView != null) {
                    headingView.setVisibility(View.VISIBLE);
                }
                if (lineView != null) {
                    lineView.setVisibility(View.VISIBLE);
                }
                if (textView != null) {
                    textView.setText(this.trackInfoAlbum);
                    textView.setVisibility(View.VISIBLE);
                }
            } else {
                if (headingView != null) {
                    headingView.setVisibility(View.GONE);
                }
                if (lineView != null) {
                    lineView.setVisibility(View.GONE);
                }
                if (textView != null) {
                    textView.setVisibility(View.GONE);
                }
            }
            headingView = this.trackInfoView.findViewById(R.id.year_heading);
            lineView = this.trackInfoView.findViewById(R.id.year_line);
            textView = (TextView) this.trackInfoView.findViewById(R.id.year_text);
            if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                if (headingView != null) {
                    headingView.setVisibility(View.VISIBLE);
                }
                if (lineView != null) {
                    lineView.setVisibility(View.VISIBLE);
                }
                if (textView != null) {
                    textView.setText(this.trackInfoYear);
                    textView.setVisibility(View.VISIBLE);
                }
            } else {
                if (headingView != null) {
                    headingView.setVisibility(View.GONE);
                }
                if (lineView != null) {
                    lineView.setVisibility(View.GONE);
                }
                if (textView != null) {
                    textView.setVisibility(View.GONE);
                }
            }
            headingView = this.trackInfoView.findViewById(R.id.shoutcast_heading);
            lineView = this.trackInfoView.findViewById(R.id.shoutcast_line);
            textView = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
            if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                if (headingView != null) {
                    headingView.setVisibility(View.VISIBLE);
                }
                if (lineView != null) {
                    lineView.setVisibility(View.VISIBLE);
                }
                if (textView != null) {
                    textView.setText(this.trackInfoShoutcast);
                    textView.setVisibility(View.VISIBLE);
                }
            } else {
                if (headingView != null) {
                    headingView.setVisibility(View.GONE);
                }
                if (lineView != null) {
                    lineView.setVisibility(View.GONE);
                }
                if (textView != null) {
                    textView.setVisibility(View.GONE);
                }
            }
            headingView = this.trackInfoView.findViewById(R.id.description_heading);
            lineView = this.trackInfoView.findViewById(R.id.description_line);
            textView = (TextView) this.trackInfoView.findViewById(R.id.description_text);
            if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                if (headingView != null) {
                    headingView.setVisibility(View.VISIBLE);
                }
                if (lineView != null) {
                    lineView.setVisibility(View.VISIBLE);
                }
                if (textView != null) {
                    textView.setText(this.trackInfoDescription);
                    textView.setVisibility(View.VISIBLE);
                    final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
                    if (scrollView != null) {
                        // Posted so the saved offset is applied after the new description is laid
                        // out, when the scroll range covers it.
                        scrollView.post(new Runnable(){

                            @Override
                            public final void run() {
                                scrollView.scrollTo(0, Radio231623.this.trackInfoScrollY);
                            }
                        });
                    }
                }
            } else {
                if (headingView != null) {
                    headingView.setVisibility(View.GONE);
                }
                if (lineView != null) {
                    lineView.setVisibility(View.GONE);
                }
                if (textView != null) {
                    textView.setVisibility(View.GONE);
                }
            }
        } else {
            if (id != 3) return;
            final AudioItem item = this.pendingTrackItem;
            if (item != null) {
                // Live streams are fetched with MetadataFetchTask unless their uri equals
                // lastBad7Html, in which case empty info is shown at once.
                if (item.type.isLiveStream()) {
                    if (this.isNewTrackInfo(item.uri)) {
                        this.pendingTrackItem = item;
                        MetadataFetchTask shoutcastTask = new MetadataFetchTask(new Radio231623TrackInfoResultListener(this, item));
                        this.metadataTask = shoutcastTask;
                        shoutcastTask.execute(new String[]{item.uri});
                        return;
                    }
                    this.showTrackInfo(item, TrackInfo2.empty());
                    return;
                }
                this.pendingTrackItem = item;
                TrackInfoCallback listener = new Radio231623TrackInfoLoadCallback(this, item);
                // Bundled assets are read through a file descriptor from the playlist folder
                // joined to the uri; if opening fails, a posted task shows the dialog for the item
                // without fetched data.
                if (item.isAsset()) {
                    AssetInfoTask assetTask = new AssetInfoTask(listener);
                    this.metadataTask = assetTask;
                    try {
                        String fileName = item.uri;
                        String folder = this.playlist != null ? this.playlist.folder : null;
                        String path = folder != null && !"".equals(folder) ? folder + "/" + fileName : fileName;
                        assetTask.execute(new AssetFileDescriptor[]{this.getAssets().openFd(path)});
                        return;
                    }
                    catch (IOException e) {
                        e.printStackTrace();
                        this.metadataTask = null;
                        this.pendingTrackItem = null;
                        if (this.handler != null) {
                            this.handler.post(new Radio231623ShowTrackInfoTask(this, item));
                        }
                        return;
                    }
                }
                // Remaining items go through StreamInfoTask using their uri.
                StreamInfoTask streamTask = new StreamInfoTask(listener);
                this.metadataTask = streamTask;
                streamTask.execute(new String[]{item.uri});
                return;
            }
            // No pending item means nothing to fetch; the progress dialog is removed in a posted
            // step that runs after this prepare pass returns.
            if (this.handler != null) {
                this.handler.post(new Runnable(){

                    @Override
                    public final void run() {
                        Radio231623.this.removeDialog(3);
                    }
                });
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Codes 1, 2 and 3 map to sound types 1, 2 and 4 and act only when the first result is 0
     * (PERMISSION_GRANTED). The pending pair is cleared for every code, including those passed to
     * super.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
            case 1: {
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    this.setAsSound(this.pendingPermissionTrack, 1);
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    this.setAsSound(this.pendingPermissionTrack, 2);
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    this.setAsSound(this.pendingPermissionTrack, 4);
                }
                break;
            }
        }
        this.pendingPermissionRequest = -1;
        this.pendingPermissionTrack = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // For expandable lists the manager status decides the reload: EXPANDED expands again and
        // SAVED loads with a one-day max age; other states leave the list as is.
        if (this.playlistExpandable) {
            AdHelper.refresh();
            PlaylistStatus status = Radio231623_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                this.expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                this.loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle bundle) {
        super.onRestoreInstanceState(bundle);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Recorded when the activity is being kept across a configuration change; onPause resets
        // it.
        this.retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * The keys written here mirror the reads in onCreate. The dialog's scroll offset is captured
     * only while track info is showing, and the pending item is stored only when a fetch is
     * outstanding.
     */
    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        if (this.pendingTrackItem != null) {
            bundle.putParcelable("GettingTrackInfo", this.pendingTrackItem);
        }
        bundle.putString("LastBad7Html", this.lastBad7Html);
        bundle.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        if (this.showingTrackInfo && this.trackInfoView != null) {
            View view = this.trackInfoView.findViewById(R.id.scrollview);
            if (view != null) {
                this.trackInfoScrollY = view.getScrollY();
                bundle.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }
        bundle.putString("TrackInfoTitle", this.trackInfoTitle);
        bundle.putString("TrackInfoAlbum", this.trackInfoAlbum);
        bundle.putString("TrackInfoArtist", this.trackInfoArtist);
        bundle.putString("TrackInfoYear", this.trackInfoYear);
        bundle.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", this.trackInfoDescription);
        bundle.putBoolean("StartProgressWhenActionReady", this.progressActive);
        bundle.putBoolean("NeedRefreshAction", this.refreshActive);
        bundle.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        bundle.putString("StatusText", this.statusText);
    }

    /**
     * Binds the service and registers receivers for service state, ringtone results and
     * playlist-manager results, then brings the controls up to date with whatever the service
     * already holds.
     */
    @Override
    protected void onStart() {
        super.onStart();
        this.streamType = PodcastPreferences.getPlayerType(this);
        this.setupService();
        if (this.audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("net.mivorio.dev260045.app790948.broadcast.STATE_CHANGED");
            intentFilter.addAction("net.mivorio.dev260045.app790948.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("net.mivorio.dev260045.app790948.broadcast.POSITION_CHANGED");
            intentFilter.addAction("net.mivorio.dev260045.app790948.broadcast.TRACK_CHANGED");
            intentFilter.addAction("net.mivorio.dev260045.app790948.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.audioServiceReceiver = new AudioServiceReceiver();
            if (this.audioServiceReceiver != null) {
                this.broadcastManager.registerReceiver(this.audioServiceReceiver, intentFilter);
            }
        }
        if (this.setRingtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("net.mivorio.dev260045.app790948.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("net.mivorio.dev260045.app790948.SetRingtoneService.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.setRingtoneReceiver = new SetRingtoneReceiver();
            if (this.setRingtoneReceiver != null) {
                this.broadcastManager.registerReceiver(this.setRingtoneReceiver, intentFilter);
            }
        }
        if (this.playlistManagerReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("net.mivorio.dev260045.app790948.Radio231623.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("net.mivorio.dev260045.app790948.Radio231623.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("net.mivorio.dev260045.app790948.Radio231623.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("net.mivorio.dev260045.app790948.Radio231623.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("net.mivorio.dev260045.app790948.Radio231623.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.playlistManagerReceiver = new PlaylistManagerReceiver();
            if (this.playlistManagerReceiver != null) {
                this.broadcastManager.registerReceiver(this.playlistManagerReceiver, intentFilter);
            }
        }
        this.updatePlaybackUi();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Expandable lists are saved on stop unless the manager is already saving or expanding.
        if (this.playlistExpandable && !Radio231623_PlaylistManager.isSavingOrExpanding(this)) {
            this.savePlaylist();
        }
        if (this.cacheTask != null) {
            this.cacheTask.cancel(true);
            this.cacheTask = null;
        }
        // Unbinding resets both flags so the next onStart binds again.
        if (this.serviceBound) {
            this.unbindService(this.audioServiceConnection);
            this.serviceBound = false;
            this.serviceStarting = false;
        }
        if (this.audioServiceReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }
        if (this.setRingtoneReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.setRingtoneReceiver);
            this.setRingtoneReceiver = null;
        }
        if (this.playlistManagerReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.playlistManagerReceiver);
            this.playlistManagerReceiver = null;
        }
        // The service connection starts both again on the next start.
        if (this.timeCurrentView != null) {
            this.timeCurrentView.removeCallbacks(this.progressUpdater);
        }
        // The time view is forced visible so the blinker cannot leave it hidden while stopped.
        if (this.blinkTimer != null && this.timeCurrentView != null) {
            this.blinkTimer.stop();
            this.timeCurrentView.setVisibility(View.VISIBLE);
        }
        // Cached views are dropped so the next start looks them up again and rewrites the title.
        this.trackTitleView = null;
        this.seekBar = null;
        this.hideProgress();
    }

    /**
     * A background colour of -1 leaves the controls unpainted; the text colour, -1 included, is
     * always passed to applyToolbarTheme.
     */
    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int textColor) {
        if (backgroundColor != -1) {
            this.toolbarColor = backgroundColor;
            LinearLayout linearLayout = (LinearLayout) this.findViewById(R.id.music_controls);
            if (linearLayout != null) {
                linearLayout.setBackgroundColor(this.toolbarColor);
            }
        }
        this.applyToolbarTheme(textColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        this.setContentView(R.layout.audio_main);
    }

    /**
     * Background pass that reconciles cache records with files on disk and with the service's
     * playback state, returning whether any record changed so onPostExecute can redraw the list.
     * Work stops between items once the task is cancelled.
     */
    final class CacheSyncTask
    extends AsyncTask<Void, Void, Boolean> {
        Radio231623 activity;

        @Override
        protected final Boolean doInBackground(Void... params) {
            Playlist playlist = this.activity.playlist;
            boolean changed = false;
            if (playlist != null && this.activity.audioCacheService != null) {
                boolean storageAvailable = NetworkUtils.isStorageAvailable();
                boolean networkAvailable = NetworkUtils.isDownloadAllowed();
                AudioCacheService cacheService = this.activity.audioCacheService;
                if (this.activity.audioService != null) {
                    boolean playingThisPlaylist = this.activity.playlist.isSamePlaylist(this.activity.audioService.getPlaylist());
                    // When the service plays another list, comparisons run against an empty item
                    // so no entry counts as current.
                    AudioItem currentItem = playingThisPlaylist ? this.activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = this.activity.playlist.size();
                    for (int i = 0; i < count && !this.isCancelled(); i++) {
                        AudioItem audioItem = this.activity.playlist.getItem(i);
                        if (audioItem == null) {
                            continue;
                        }
                        String uri = audioItem.uri;
                        boolean isCurrent = audioItem.isSameAs(currentItem);
                        if (cacheService.hasItem(uri)) {
                            CacheItem cacheItem = cacheService.getItem(uri);
                            // A saved record whose file is gone, or whose storage is unavailable,
                            // loses its saved mark; a downloaded but unsaved record is marked
                            // saved if its file exists, otherwise reset to NONE.
                            if (cacheItem.saved) {
                                if (!(storageAvailable && this.activity.isCachedFilePresent(uri))) {
                                    cacheService.setItemSaved(uri, false);
                                    changed = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                if (storageAvailable && this.activity.isCachedFilePresent(uri)) {
                                    cacheService.setItemSaved(uri, true);
                                } else {
                                    cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                }
                                changed = true;
                            }
                            CacheItem.CacheState status = cacheItem.state;
                            // Queued items start downloading once downloads are allowed; items
                            // still marked playing or streaming that are not the current track of
                            // this list are set to STOPPED.
                            if (networkAvailable && status == CacheItem.CacheState.QUEUED) {
                                if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                    cacheService.download(audioItem.uri);
                                }
                            } else if ((status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING) && (!playingThisPlaylist || !isCurrent)) {
                                cacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                changed = true;
                            }
                        }
                        // The current track mirrors the service: STREAMING or PLAYING while
                        // playing, PAUSED while paused; in any other state its record is left
                        // untouched.
                        if (playingThisPlaylist && isCurrent) {
                            CacheItem.CacheState newStatus;
                            if (this.activity.audioService.isPlaying()) {
                                newStatus = this.activity.audioService.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING;
                            } else {
                                if (!this.activity.audioService.isPaused()) {
                                    continue;
                                }
                                newStatus = CacheItem.CacheState.PAUSED;
                            }
                            cacheService.setItemStatus(uri, newStatus);
                            changed = true;
                        }
                    }
                } else {
                    // Without a service only the file reconciliation runs; entries whose record
                    // already agrees with the disk are skipped without counting as changed.
                    int count = this.activity.playlist.size();
                    for (int i = 0; i < count && !this.isCancelled(); i++) {
                        AudioItem audioItem = this.activity.playlist.getItem(i);
                        if (audioItem == null) {
                            continue;
                        }
                        String uri = audioItem.uri;
                        if (cacheService.hasItem(uri)) {
                            CacheItem cacheItem = cacheService.getItem(uri);
                            if (cacheItem.saved) {
                                if (storageAvailable && this.activity.isCachedFilePresent(uri)) {
                                    continue;
                                }
                                cacheService.setItemSaved(uri, false);
                            } else {
                                if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                    continue;
                                }
                                if (storageAvailable && this.activity.isCachedFilePresent(uri)) {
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
            return changed;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Boolean result) {
            // The list is redrawn only for an uncancelled pass that changed something.
            if (!this.isCancelled() && result && this.activity.listRecycler != null) {
                RecyclerView.Adapter adapter = this.activity.listRecycler.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

    }

    /**
     * Mirrors AudioService broadcasts into the controls; broadcasts arriving while the service
     * plays another list are ignored entirely.
     */
    public class AudioServiceReceiver
    extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!Radio231623.this.isPlayingThisPlaylist()) {
                return;
            }
            if ("net.mivorio.dev260045.app790948.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("net.mivorio.dev260045.app790948.extra.STATE");
                intent.getIntExtra("net.mivorio.dev260045.app790948.extra.PLAYER_TYPE", 0);
                // The state extra holds the enum constant's name, turned back into
                // AudioService.PlaybackState with valueOf.
                switch (AudioService.PlaybackState.valueOf(state)) {
                    // Preparing shows the new title and the pause button at once and resets the
                    // time to "0:00" before any position arrives.
                    case Preparing: {
                        if (Radio231623.this.audioService != null) {
                            Radio231623.this.setTrackTitle(Radio231623.this.audioService.getNowPlayingText());
                        }
                        Radio231623.this.updatePlayPauseButtons(true);
                        if (Radio231623.this.blinkTimer != null && Radio231623.this.timeCurrentView != null) {
                            Radio231623.this.blinkTimer.stop();
                            Radio231623.this.timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        if (Radio231623.this.seekBar != null) {
                            Radio231623.this.seekBar.setProgress(0);
                        }
                        Radio231623.this.setTimeText("0:00");
                        break;
                    }
                    case Stopped: {
                        if (Radio231623.this.seekBar == null) {
                            Radio231623.this.seekBar = (SeekBar) Radio231623.this.findViewById(R.id.seekbar);
                        }
                        if (Radio231623.this.seekBar != null) {
                            Radio231623.this.seekBar.setProgress(0);
                        }
                        Radio231623.this.setTimeText("0:00");
                        Radio231623.this.updatePlayPauseButtons(false);
                        if (Radio231623.this.blinkTimer != null && Radio231623.this.timeCurrentView != null) {
                            Radio231623.this.blinkTimer.stop();
                            Radio231623.this.timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        // After a stop the title is blanked, except when it already shows the
                        // no_track placeholder.
                        if (Radio231623.this.statusText != null && !Radio231623.this.statusText.equals(Radio231623.this.getString(R.string.no_track))) {
                            Radio231623.this.setTrackTitle("");
                        }
                        break;
                    }
                    case Playing: {
                        Radio231623.this.updatePlaybackUi();
                        Radio231623.this.updatePlayPauseButtons(true);
                        if (Radio231623.this.blinkTimer != null && Radio231623.this.timeCurrentView != null) {
                            Radio231623.this.blinkTimer.stop();
                            Radio231623.this.timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        break;
                    }
                    // Pause shows the play button and blinks the time text until another state
                    // stops the blinker.
                    case Paused: {
                        Radio231623.this.updatePlayPauseButtons(false);
                        if (Radio231623.this.blinkTimer != null) {
                            Radio231623.this.blinkTimer.start();
                        }
                        break;
                    }
                    default: {
                        break;
                    }
                }
                // Row state icons depend on playback state, so the whole list is redrawn after
                // every state change.
                RecyclerView.Adapter adapter = Radio231623.this.listRecycler.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            if ("net.mivorio.dev260045.app790948.broadcast.POSITION_CHANGED".equals(action)) {
                if (Radio231623.this.seekBar != null) {
                    // The seek position extra is read in both branches; the seek bar is updated
                    // only when one was found.
                    int position = intent.getIntExtra("net.mivorio.dev260045.app790948.extra.SEEK_POSITION", 0);
                    Radio231623.this.seekBar.setProgress(position);
                    Radio231623.this.setTimeText(TimeFormatter.format(position));
                    return;
                }
                int position = intent.getIntExtra("net.mivorio.dev260045.app790948.extra.SEEK_POSITION", 0);
                Radio231623.this.setTimeText(TimeFormatter.format(position));
                return;
            }
            if ("net.mivorio.dev260045.app790948.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlaying = intent.getStringExtra("net.mivorio.dev260045.app790948.extra.NOW_PLAYING_TEXT");
                // Empty now-playing text shows the no_track placeholder; non-empty text is blanked
                // while the service is stopped and the title is not already that placeholder.
                if (nowPlaying != null && nowPlaying.length() != 0) {
                    if (Radio231623.this.audioService != null && Radio231623.this.audioService.getState() == AudioService.PlaybackState.Stopped && Radio231623.this.statusText != null && !Radio231623.this.statusText.equals(Radio231623.this.getString(R.string.no_track))) {
                        nowPlaying = "";
                    }
                } else {
                    nowPlaying = Radio231623.this.getString(R.string.no_track);
                }
                Radio231623.this.setTrackTitle(nowPlaying);
                return;
            }
            if ("net.mivorio.dev260045.app790948.broadcast.TRACK_CHANGED".equals(action)) {
                return;
            }
            if ("net.mivorio.dev260045.app790948.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("net.mivorio.dev260045.app790948.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    Radio231623.this.setTrackTitle(errorMessage);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver
    extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Applies the playlist manager's results to the screen and the service.
     */
    public class PlaylistManagerReceiver
    extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("net.mivorio.dev260045.app790948.Radio231623.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Whether the service follows this screen's list is judged against the old
                // playlist, before it is replaced below; a service with no list counts as
                // following.
                boolean serviceFollowsPlaylist = Radio231623.this.audioService != null && (Radio231623.this.audioService.getPlaylist() == null || Radio231623.this.audioService.getPlaylist().isSamePlaylist(Radio231623.this.playlist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                // The shuffle mode is also resolved before replacement, so the new list inherits
                // the old list's mode while repeat resets to OFF.
                Playlist.ShuffleMode shuffleMode = Radio231623.this.getDefaultPlaylistMode();
                Playlist playlist = Radio231623_PlaylistManager.getCurrentPlaylist();
                if (playlist == null) {
                    return;
                }
                Radio231623.this.playlist = playlist;
                Radio231623.this.playlist.repeatMode = repeatMode;
                Radio231623.this.playlist.shuffleMode = shuffleMode;
                Radio231623.this.syncServicePlaylist(Radio231623.this.playlist);
                Radio231623.this.refreshList();
                // A loaded list is written back after merging, keeping the saved file in step with
                // the modes just applied.
                Radio231623.this.savePlaylist();
                if (serviceFollowsPlaylist) {
                    Radio231623.this.audioService.setPlaylist(Radio231623.this.playlist);
                    Radio231623.this.audioService.playerType = 3;
                }
                Radio231623.this.updatePlaybackUi();
                // If the service is paused on this list, blinking resumes as it does after a
                // rebind.
                if (Radio231623.this.audioService != null && Radio231623.this.isPlayingThisPlaylist() && Radio231623.this.audioService.getState() == AudioService.PlaybackState.Paused) {
                    if (Radio231623.this.blinkTimer != null) {
                        Radio231623.this.blinkTimer.start();
                    }
                }
                return;
            }
            if ("net.mivorio.dev260045.app790948.Radio231623.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved list, or one older than the max age, means the list is rebuilt from
                // resources.
                Radio231623.this.expandPlaylist();
                return;
            }
            if ("net.mivorio.dev260045.app790948.Radio231623.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean serviceFollowsPlaylist = Radio231623.this.audioService != null && (Radio231623.this.audioService.getPlaylist() == null || Radio231623.this.audioService.getPlaylist().isSamePlaylist(Radio231623.this.playlist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = Radio231623.this.getDefaultPlaylistMode();
                Playlist playlist = Radio231623_PlaylistManager.getCurrentPlaylist();
                if (playlist != null) {
                    Radio231623.this.playlist = playlist;
                    Radio231623.this.playlist.repeatMode = repeatMode;
                    Radio231623.this.playlist.shuffleMode = shuffleMode;
                    Radio231623.this.syncServicePlaylist(Radio231623.this.playlist);
                    Radio231623.this.refreshList();
                    if (serviceFollowsPlaylist) {
                        Radio231623.this.audioService.setPlaylist(Radio231623.this.playlist);
                        Radio231623.this.audioService.playerType = 3;
                    }
                }
                // The busy indicator is dropped even when the manager had no playlist to hand
                // over.
                Radio231623.this.hideProgress();
                return;
            }
            if ("net.mivorio.dev260045.app790948.Radio231623.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                return;
            }
            if ("net.mivorio.dev260045.app790948.Radio231623.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("net.mivorio.dev260045.app790948.PlaylistManager.extra.STATUS");
                if (status != null) {
                    switch (PlaylistStatus.valueOf(status)) {
                        case ERROR_SAVING:
                        case ERROR_LOADING: {
                            break;
                        }
                        // Only a failed expansion needs the busy indicator removed; failed loads
                        // and saves leave the screen unchanged.
                        case ERROR_EXPANDING: {
                            Radio231623.this.hideProgress();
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

    public class SetRingtoneReceiver
    extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"net.mivorio.dev260045.app790948.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "net.mivorio.dev260045.app790948.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

}

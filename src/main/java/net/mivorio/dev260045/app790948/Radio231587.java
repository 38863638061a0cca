/*
 * Activity that lists a radio playlist and drives playback through a bound AudioService, sending
 * it actions as start-service intents and following its local broadcasts to keep the play and
 * pause buttons, the title and the elapsed time current. The playlist is either built at once from
 * resource arrays or, when expandable, loaded or expanded by the Radio231587_PlaylistManager
 * service; the result comes back through PlaylistManagerReceiver. Context-menu actions cover track
 * info (progress dialog 3 followed by info dialog 2), setting a track as a system sound behind
 * write-settings and storage permissions, sharing, and cache work. onStart binds the service and
 * registers the receivers, and onStop undoes both. The track-info strings are kept in fields and
 * saved in instance state so dialog 2 can be rebuilt after recreation.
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

public class Radio231587 extends MivorioActivity
    implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
    private static boolean useLocalBroadcasts = true;
    /**
     * Consulted by isParentReachable to decide whether the parent screen can be reached.
     */
    private static ThemeChecker themeChecker = new ThemeChecker();
    /**
     * -1 means the app-name resource has not been resolved yet; onCreate fills it from AppInfo,
     * and share falls back to that name.
     */
    int appIconRes = -1;

    /**
     * Holds the menu sound type (1 ringtone, 2 notification, 3 alarm) while permission dialogs or
     * the system settings screen are open; -1 means nothing is pending.
     */
    private int pendingRequestCode = -1;
    /**
     * Playlist position that belongs to pendingRequestCode; it is cleared together with that code.
     */
    private int pendingRequestArg = -1;

    protected RecyclerView trackRecycler;
    protected LinearLayoutManager trackLayoutManager;

    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    private TextView trackTitleView;
    private SeekBar seekBar;
    private MenuItem refreshItem;
    private TextView timeCurrentView;
    /**
     * Created on the first showToast call and reused after that.
     */
    private Toast toast = null;

    /**
     * Fallback tint for the control icons; applyThemeColor overwrites it whenever it gets a color
     * from its argument or from the toolbar theme.
     */
    private int iconColor = 0xDFFFFFFF;
    private int textColor = 0xDFFFFFFF;

    private Playlist playlist;
    private ServiceTask cacheLoader;
    /**
     * Read from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Last text passed to setTrackTitle. It is saved in instance state and compared against the
     * no_track string when playback stops.
     */
    private String statusText;
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private boolean cacheServiceBound;
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    private boolean shareVisible = true;
    /**
     * Blink phase: on each blinker tick the time view is shown when this is true and hidden when
     * false, and the flag is then flipped.
     */
    private boolean timeBlinkOn = false;
    private final Handler handler = new Handler();
    private LocalBroadcastManager broadcastManager;
    private CacheSyncTask cacheSyncTask;
    /**
     * Content view of dialog 2, kept so that onPrepareDialog can fill it and onSaveInstanceState
     * can read its scroll position.
     */
    private View trackInfoView;
    private int controlsBackgroundColor;

    /**
     * Track-info fields are package-private so other classes in this package can fill them before
     * dialog 2 is shown. onPrepareDialog reads them to fill the dialog, and onSaveInstanceState
     * keeps them across recreation.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    AudioItem trackInfoItem;
    /**
     * Running track-info fetch. The progress dialog's cancel listener and onDestroy cancel it;
     * null means no fetch is running.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Declared volatile so a write from another thread is seen here; isNewHtml compares item URIs
     * against it.
     */
    volatile String lastBadHtml;
    /**
     * True while dialog 2 should be showing; the OK button and cancel clear it, and onCreate uses
     * it to choose the playlist load age.
     */
    boolean showingTrackInfo;

    private boolean playlistIsExpandable;
    private boolean autoPlayFirstTrack;
    private boolean retainingInstance;
    /**
     * Set when the refresh spinner was asked for before the refresh menu item existed, so that
     * onCreateOptionsMenu can start it later; it is saved across recreation.
     */
    private boolean progressStarted;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item at all.
     */
    private boolean refreshNeeded;
    private int displayRotation = -1;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, or -1. It is consumed once,
     * by onServiceConnected or refreshTrackList, whichever sees the service and the playlist
     * first.
     */
    private int autoPlayTrack = -1;
    /**
     * Together with serviceBinding this keeps onStart from binding twice; onStop clears both after
     * it unbinds.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;

    /**
     * Connection to AudioService. On connect it adopts the service, brings the UI up to date,
     * shares the playlist with the service and handles any pending auto-play.
     */
    private ServiceConnection playbackConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // The binder exposes the service through serviceRef; a null result leaves audioService
            // null, and the blocks below then do nothing.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;

            syncPlaybackUi();

            if (audioService != null && isPlayingPlaylist()) {
                // We are playing our playlist; while it is paused the time display blinks.
                if (audioService.getState() == AudioService.PlaybackState.Paused) startBlink();
            }

            if (playlist != null && audioService != null) {
                Playlist pl = audioService.getPlaylist();
                // The service has no tracks, so it gets this activity's playlist with auto-play
                // off and player type 3.
                if (pl == null || pl.size() == 0) {
                    // Service doesn't have a playlist, use the activity's.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                }
                else if (playlist.isSamePlaylist(pl)) {
                    playlist = pl;
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    PlaylistAdapter adapter = (PlaylistAdapter) trackRecycler.getAdapter();
                    if (adapter != null)
                        adapter.setPlaylist(pl);
                }

                // Auto-play starts only when the service is stopped, or paused on a different
                // playlist, so a track of this list that is already playing or paused is not
                // restarted. The flag is cleared either way so it acts once; for example, with
                // autoPlayTrack 2 while the service plays another list, nothing plays and the
                // value becomes -1.
                if (autoPlayTrack >= 0) {
                    if (audioService.isStopped() || (audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist())))
                        playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayFirstTrack = false;
                }
                else if (autoPlayFirstTrack) {
                    playTrack(0);
                    autoPlayFirstTrack = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };
    /**
     * Connection to AudioCacheService. On connect it keeps the service, points it at the shared
     * cache file and asks it to merge this activity's own cache file.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            Radio231587.this.audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            Radio231587.this.cacheServiceBound = true;

            Radio231587.this.audioCacheService.switchFile("audio_cache.dat");
            Radio231587.this.audioCacheService.requestMerge("Radio231587_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // The loader belongs to the lost connection, so it is dropped too.
            cacheServiceBound = false;
            cacheLoader = null;
        }
    };

    // Toggles the current time display on and off while playback is paused.
    private Blinker timeBlinker = new Blinker(new Runnable() {
        @Override
        public final void run() {
            // The tick does nothing until the time view has been looked up.
            if (timeCurrentView != null) {
                if (timeBlinkOn)
                    timeCurrentView.setVisibility(View.VISIBLE);
                else
                    timeCurrentView.setVisibility(View.INVISIBLE);
                timeBlinkOn = !timeBlinkOn;
            }
        }
    });

    /**
     * Polls the service once a second for the playback position and writes it to the seek bar when
     * there is one, otherwise to the time text. It reposts itself only while the service is
     * playing, so the loop ends by itself after a pause or a stop.
     */
    private final Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();

                    // A position of -1 means the service has none, and the text shows 0:00.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setTimeText(TimeFormatter.format(position));
                    }
                    else {
                        seekBar.setProgress(position);
                        setTimeText("0:00");
                    }

                    // Reposted on the view so that removeCallbacks on the same view can cancel it.
                    if (audioService.isPlaying()) seekBar.postDelayed(progressUpdater, 1000L);
                }
                else {
                    int position = audioService.getPosition();

                    if (position != -1) setTimeText(TimeFormatter.format(position));
                    else setTimeText("0:00");

                    // Without a seek bar the loop runs on the time view, which is where
                    // syncPlaybackUi and onStop post and remove it.
                    if (audioService.isPlaying()) timeCurrentView.postDelayed(progressUpdater, 1000L);
                }
            }
       }
    };

    @Override
    protected String getActivityTitleForAnalytics() {
		return getString(R.string.Radio231587_activity_title);
	}

    @Override
    protected boolean getHandleCustomWindowColor() { return false; }

    @Override
    protected boolean isParentReachable() {
        // The parent counts as reachable when themeChecker reports the "material" theme as
        // reachable from this activity.
        return themeChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Class names of the parent activities come from a string-array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
	protected boolean isDetailActivity() { return false; }

    @Override
    protected boolean isToolbarEnabled() { return true; }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected String getActivityTypeForAnalytics()
        { return "Radio"; }

    /**
     * Returns "radio_event": the lower-cased type name with "_event" appended.
     */
    private static String getEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Builds the share text "title (album, artist, year)" and skips any part that is empty.
     * Example: title "Song" with artist "X", year "1999" and no album gives "Song (X, 1999)". A
     * shareable URI is appended after a space. An item without a title gives only its URI. Every
     * result is wrapped in the listening_to string.
     */
    private String describeTrack(AudioItem ai) {
        String outputText = "";
        if (ai != null) {
            String title = ai.title;
            if (title != null && title.length() > 0) {
                String album = ai.album;
                String artist = ai.artist;
                String year = ai.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                // The parentheses appear only when at least one of album, artist or year is
                // present.
                if (hasAlbum || hasArtist || hasYear) {
                    outputText = title + " (";
                    if (hasAlbum) {
                        outputText = outputText + album;
                        if (hasArtist)
                            outputText = outputText + ", " + artist;
                        if (hasYear)
                            outputText = outputText + ", " + year;
                    }
                    else if (hasArtist) {
                        outputText = outputText + artist;
                        if (hasYear)
                            outputText = outputText + ", " + year;
                    }
                    else if (hasYear)
                        outputText = outputText + year;
                    outputText = outputText + ")";
                }
                else
                    outputText = title;

                // The URI is added only for items that report a shareable URI.
                if (ai.hasShareableUri()) {
                    if (outputText.length() > 0)
                        outputText = outputText + " ";
                    outputText = outputText + ai.uri;
                }
            }
            else {
                // Untitled items fall back to the raw URI without the shareable check; a null or
                // empty URI leaves the text empty inside listening_to.
                final String shoutcast = ai.uri;
                if (shoutcast != null && shoutcast.length() > 0)
                    outputText = ai.uri;
            }
        }

        return getString(R.string.listening_to, outputText);
    }

    /**
     * Puts a playlist track into the system sound slot named by type (1 ringtone, 2 notification,
     * 3 alarm) once WRITE_EXTERNAL_STORAGE is granted. The request is stored in the pending fields
     * first so a permission answer can resume it. Without the permission it shows a rationale
     * dialog or asks at once, using the type as the request code, and onRequestPermissionsResult
     * completes the work.
     */
    private void setSoundWithPermission(int type, int position) {
        pendingRequestCode = type;
        pendingRequestArg = position;

        int permissionCheck = ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Not yet granted: the request is deferred.
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            // When the system says a rationale should be shown, the user confirms in a dialog
            // before the system prompt appears; declining or cancelling clears the pending
            // request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                final String message = getString(R.string.file_save_permission_request);
                showConfirmDialog(message,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        pendingRequestCode = -1;
                                        pendingRequestArg = -1;
                                        break;

                                    case DialogInterface.BUTTON_POSITIVE:
                                        // pendingRequestCode equals type here, so
                                        // onRequestPermissionsResult gets 1, 2 or 3 back as its
                                        // request code.
                                        ActivityCompat.requestPermissions(Radio231587.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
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
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingRequestArg = -1;
                            }
                        });

            } else {
                // No rationale is needed, so the system prompt is shown directly with the type as
                // the request code.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type);
            }
            // The pending fields stay set so that the permission answer can read the position from
            // pendingRequestArg.
            return;
        }

        // Permission is already granted, so the request can be processed now.
        switch (type) {
            case 1:
                applySoundToTrack(position, 1);
                break;

            case 2:
                applySoundToTrack(position, 2);
                break;

            case 3:
                applySoundToTrack(position, 4);
                break;
        }
        // The request is finished, so nothing stays pending for a later callback.
        pendingRequestCode = -1;
        pendingRequestArg = -1;
    }

    /**
     * Asks the playlist manager service to load the saved JSON playlist, passing maxAge in
     * milliseconds. The answer comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast to
     * PlaylistManagerReceiver.
     */
    private void loadPlaylist(long maxAge) {
        Intent mgrIntent = new Intent(
                "net.mivorio.dev260045.app790948.Radio231587.PlaylistManager.action.LOAD",
                null, this, Radio231587_PlaylistManager.class);
        mgrIntent.putExtra("net.mivorio.dev260045.app790948.PlaylistManager.extra.FILENAME", "Radio231587_playlist.json");
        mgrIntent.putExtra("net.mivorio.dev260045.app790948.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(mgrIntent);
    }

    @Override
    public final void onItemClick(int position) {
        // Negative positions are ignored.
        if (position < 0)
            return; // Not a valid track position.

        playTrack(position);

        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Builds a row's context menu. The item id carries the playlist position and the group id
     * carries the action, which onContextItemSelected switches on: 6 info, 1 ringtone, 2
     * notification, 3 alarm, 4 share. A row without an item still gets the sound and share entries
     * but no info entry.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist != null) {
            if (playlist.isValidIndex(position)) {
                AudioItem ai = playlist.getItem(position);
                if (ai != null) {
                    menu.setHeaderTitle(ai.title);
                    menu.add(6, position, 0, R.string.audio_context_menu_track_info);
                }
                else
                    menu.setHeaderTitle(R.string.audio_context_menu_title);

                // A ringtone is offered only when the matching flag is on and the device reports
                // telephony.
                if (ringtoneEnabled && hasTelephony())
                    menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
                if (notificationEnabled)
                    menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
                if (alarmEnabled)
                    menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
                if (shareEnabled)
                    menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Handles the control-bar buttons and the shuffle and repeat indicators. Play, pause and stop
     * become start-service intents to AudioService. Previous and next go through the service only
     * while it plays this playlist; otherwise they move this playlist's index and only redraw the
     * list.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    // Play always hands this playlist to the service and asks for its current
                    // index, or 0 when there is no playlist, with player type 3.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    int index = playlist != null ? playlist.getCurrentIndex() : 0;
                    Intent pIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    pIntent.putExtra("net.mivorio.dev260045.app790948.extra.TRACK_INDEX", index);
                    pIntent.putExtra("net.mivorio.dev260045.app790948.extra.PLAYER_TYPE", 3);
                    startService(pIntent);

                    getEventName();
                    getActivityTitleForAnalytics();
                }
            }
            else if (id == R.id.pause) {
                // Pause and stop need a connected service, because the action strings come from
                // it.
                if (audioService != null) {
                    Intent dialogsIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(dialogsIntent);
                }
            }
            else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent dialogsIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(dialogsIntent);
                }
            }
            else if (id == R.id.prev) {
                if (isPlayingPlaylist()) {
                    Intent dialogsIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(dialogsIntent);
                }
                else if (playlist != null) {
                    // Not playing this list: only the local selection moves and nothing is sent to
                    // the service.
                    playlist.previous();
                    RecyclerView.Adapter adapter = trackRecycler.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
                else
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
            else if (id == R.id.next) {
                if (isPlayingPlaylist()) {
                    Intent dialogsIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(dialogsIntent);
                }
                else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceMode.MANUAL);
                    RecyclerView.Adapter adapter = trackRecycler.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
                else
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
            else if (id == R.id.indicator_shuffle) {
                // Flips between SEQUENTIAL and SHUFFLE, saves the choice and toasts the new state.
                if (getPlaybackOrder() == Playlist.ShuffleMode.SEQUENTIAL)
                    setPlaybackOrder(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                else
                    setPlaybackOrder(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
            else if (id == R.id.indicator_repeat) {
                // The current repeat mode is read from the playlist, so each tap moves to the next
                // mode.
                Playlist.RepeatMode cur = (playlist != null && playlist.repeatMode != null)
                        ? playlist.repeatMode : getRepeatModeOff();
                // The cycle is OFF to ONE_TRACK to ALL_TRACKS and back to OFF; a missing mode
                // counts as OFF.
                switch (cur) {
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
     * Runs the action chosen in a row's context menu. The item id is the playlist position and the
     * group id is the action. Unknown groups, and items whose id is -1, go to the base class;
     * every handled group returns true.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int position = item.getItemId();

        if (position == -1)
            return super.onContextItemSelected(item);

        boolean retVal = true;

        switch (item.getGroupId()) {
            case 11: // Download and play when done
                if (playlist != null) {
                    AudioItem ai = playlist.getItem(position);
                    if (ai != null) {
                        // Live streams and items that cannot be downloaded are skipped without
                        // feedback.
                        if (!ai.isDownloadable() || ai.type.isLiveStream())
                            break;

                        // Two PendingIntents are built: one that plays the track in AudioService
                        // once the download is done, with the playlist id, manager prefix and
                        // title, and one nested inside it that reloads the saved playlist. Each
                        // takes its own request code from RequestCodes.next() so the system does
                        // not merge them with other PendingIntents.
                        int requestCode = RequestCodes.next();
                        Playlist pl = playlist;

                        String cacheTitle = ai.title;
                        Intent cacheIntent = new Intent(
                                "net.mivorio.dev260045.app790948.audio.action.PLAY",
                                null, this, AudioService.class);
                        cacheIntent.putExtra("net.mivorio.dev260045.app790948.extra.TRACK_INDEX", position);
                        cacheIntent.putExtra("net.mivorio.dev260045.app790948.extra.PLAYER_TYPE", 3);
                        if (pl != null)
                            cacheIntent.putExtra("net.mivorio.dev260045.app790948.extra.PLAYLIST_ID", pl.id);
                        cacheIntent.putExtra("net.mivorio.dev260045.app790948.extra.PLAYLIST_MANAGER_PREFIX",
                                Radio231587_PlaylistManager.getActionPrefix());

                        if (cacheTitle != null && !cacheTitle.isEmpty())
                            cacheIntent.putExtra("net.mivorio.dev260045.app790948.extra.TITLE", cacheTitle);

                        Intent loadIntent = Radio231587_PlaylistManager.createLoadIntent(this, "Radio231587_playlist.json");
                        cacheIntent.putExtra(
                                "net.mivorio.dev260045.app790948.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));

                        PendingIntent pi = PendingIntent.getService(this, requestCode, cacheIntent, 0);

                        // With a service reference the download is queued directly; otherwise
                        // AudioCacheService is started with a DOWNLOAD intent that carries the
                        // play intent as the autoplay target.
                        if (pi != null) {
                            if (audioCacheService != null) audioCacheService.queueDownload(ai.uri, false, true, pi);
                            else {
                                cacheIntent = new Intent(
                                        "net.mivorio.dev260045.app790948.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("net.mivorio.dev260045.app790948.extra.FROM_URI", ai.uri);
                                cacheIntent.putExtra("net.mivorio.dev260045.app790948.extra.AUTOPLAY", true);
                                cacheIntent.putExtra("net.mivorio.dev260045.app790948.extra.AUTOPLAY_INTENT", pi);
                                startService(cacheIntent);
                            }

                            getEventName();
                            getActivityTitleForAnalytics();
                        }
                        else Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                    }
                }
                break;

            case 12: // Download
                if (playlist != null) {
                    AudioItem ai = playlist.getItem(position);
                    if (ai != null) {
                        if (!ai.isDownloadable() || ai.type.isLiveStream())
                            break;

                        // Plain download: same fallback as above, with autoplay off and no
                        // PendingIntent.
                        if (audioCacheService != null) audioCacheService.download(ai.uri);
                        else {
                            Intent cacheIntent = new Intent(
                                    "net.mivorio.dev260045.app790948.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("net.mivorio.dev260045.app790948.extra.FROM_URI", ai.uri);
                            cacheIntent.putExtra("net.mivorio.dev260045.app790948.extra.AUTOPLAY", false);
                            startService(cacheIntent);
                        }
                    }
                }
                break;

            case 13: // Cancel download
                // Cancelling needs a live cache service reference; there is no intent fallback
                // here.
                if (playlist != null && audioCacheService != null) {
                    AudioItem ai = playlist.getItem(position);
                    if (ai != null)
                        audioCacheService.cancelDownload(ai.uri);
                }
                break;

            case 14:
            case 15: // Play
                playTrack(position);
                getEventName();
                getActivityTitleForAnalytics();
                break;

            case 16: // Pause
                if (audioService != null && playlist != null) {
                    // Pause acts only when the service is on this playlist and the row is its
                    // current track, so pausing another row does nothing.
                    boolean mark = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
                    if (mark) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        Intent dialogsIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(dialogsIntent);
                    }
                }
                break;

            case 17: // Stop
                if (audioService != null && playlist != null) {
                    // Same guard as pause: only the current track of the playing playlist can be
                    // stopped.
                    boolean mark = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
                    if (mark) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        Intent dialogsIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(dialogsIntent);
                    }
                }
                break;

            case 18: // Reset saved progress
                if (audioService != null && playlist != null) {
                    boolean updated = false;
                    // The current track also has its live position reset in the service. Any other
                    // row only has its stored progress set to 0, and only when the cache service
                    // is connected.
                    boolean mark = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
                    if (mark) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        audioService.resetPosition();
                        if (audioCacheService != null)
                            audioCacheService.updateProgress(playlist.getUri(position), 0);
                        updated = true;
                    }
                    else if (audioCacheService != null) {
                        audioCacheService.updateProgress(playlist.getUri(position), 0);
                        updated = true;
                    }

                    // The list is redrawn only when a progress value actually changed.
                    if (updated) {
                        RecyclerView.Adapter recyclerAdapter = trackRecycler.getAdapter();
                        if (recyclerAdapter != null)
                            recyclerAdapter.notifyDataSetChanged();
                    }
                }
                break;

            case 19: // Remove from cache
                if (playlist != null) {
                    AudioItem ai = playlist.getItem(position);
                    if (ai != null) {
                        if (audioCacheService != null) audioCacheService.deleteItem(ai.uri);
                        else {
                            Intent cacheIntent = new Intent(
                                    "net.mivorio.dev260045.app790948.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("net.mivorio.dev260045.app790948.extra.FROM_URI", ai.uri);
                            startService(cacheIntent);
                        }
                    }
                }
                break;

            case 6: // Track info
                if (playlist != null) {
                    AudioItem ai = playlist.getItem(position);
                    if (ai != null) {
                        // Both kinds of item store the item and open progress dialog 3;
                        // onPrepareDialog(3) chooses how to fetch the info.
                        if (ai.type.isLiveStream()) {
                            trackInfoItem = ai;
                            showDialog(3);
                            break;
                        }

                        trackInfoItem = ai;
                        showDialog(3);
                    }
                }
                break;

            case 1: // Ringtone
                // Each sound type needs the write-settings grant first (checked on API 23 and
                // later) and then the storage permission. Without the grant the user is sent to
                // the system settings screen and onActivityResult resumes the request.
                if (ringtoneEnabled) {
                    if (canWriteSettings())
                        setSoundWithPermission(1, position);
                    else
                        requestWriteSettingsFor(1, position);
                }
                break;

            case 2: // Notification sound
                if (notificationEnabled) {
                    if (canWriteSettings())
                        setSoundWithPermission(2, position);
                    else
                        requestWriteSettingsFor(2, position);
                }
                break;

            case 3: // Alarm sound
                if (alarmEnabled) {
                    if (canWriteSettings())
                        setSoundWithPermission(3, position);
                    else
                        requestWriteSettingsFor(3, position);
                }
                break;

            case 4: // Share
                // Shares describeTrack text as a plain-text ACTION_SEND; a missing playlist or
                // item gives an error toast instead.
                if (shareEnabled) {
                    Intent intent = null;

                    int errStringId = 0;
                    if (playlist != null) {
                        AudioItem ai = playlist.getItem(position);
                        if (ai != null) {
                            String trackTitle = describeTrack(ai);
                            if (trackTitle.length() == 0)
                                trackTitle = getString(R.string.listening_to, AppInfo.getAppName(this, appIconRes));

                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, trackTitle);
                        }
                        else
                            errStringId = R.string.error_could_not_get_selected_item;
                    }
                    else errStringId = R.string.error_no_playlist;

                    if (errStringId != 0)
                        Toast.makeText(this, errStringId, Toast.LENGTH_LONG).show();

                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;

            default:
                retVal = super.onContextItemSelected(item);
        }

        return retVal;
    }

    /**
     * Shows share as an always-visible action (setShowAsAction(2)) with its own icon, or removes
     * it. The refresh item is kept only when refreshNeeded is set, and a spinner requested before
     * the menu existed is started now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        if (shareVisible) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(2);
                if (shareItem != null) {
                    shareItem.setShowAsAction(2);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else
            menu.removeItem(R.id.share);

        if (refreshNeeded) {
            // Keeping this reference lets startRefreshSpinner and stopRefreshSpinner act on the
            // menu item.
            refreshItem = menu.findItem(R.id.refresh);
            if (progressStarted)
                startRefreshSpinner();
        }
        else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Creates the managed dialogs: 2 is the track-info view and 3 is an indeterminate progress
     * dialog shown during a fetch. Other ids go to the base class.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case 2: // Track info
                View view = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                // Stored so that onPrepareDialog(2) can fill the same view and onSaveInstanceState
                // can read its scroll position.
                trackInfoView = view;
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title).setView(view).
                        setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int id) {
                                showingTrackInfo = false;
                            }
                        }).
                        setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        }).
                        create();
                break;

            case 3: // Getting track info
                ProgressDialog p = new ProgressDialog(this);
                p.setMessage(getString(R.string.getting_track_info));
                p.setIndeterminate(true);
                // Cancelling stops a running fetch, clears the pending item and removes dialog 3
                // so the next showDialog(3) builds it again. If no task is running, the listener
                // does nothing.
                p.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
                dialog = p;
                break;

            default:
                dialog = super.onCreateDialog(id);
        }
        return dialog;
    }

    /**
     * Reuses one Toast and replaces its text, so repeated messages update a single toast; null or
     * empty messages are ignored.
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

    private void showConfirmDialog(
            final String message,
            DialogInterface.OnClickListener clickListener,
            DialogInterface.OnCancelListener cancelListener)
    {
        // The same click listener receives both buttons and tells them apart by BUTTON_POSITIVE
        // and BUTTON_NEGATIVE; back or outside-touch goes to the cancel listener.
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Entry point for live-stream metadata results. The fetch fields are cleared at once, so a
     * later cancel of dialog 3 finds no task. The UI work is posted to the handler, which was
     * created with the activity and so runs it on that thread: remove the progress dialog, fill
     * the fields, reset the scroll and show dialog 2.
     */
    void showTrackInfo(final AudioItem item, final TrackInfo2 result) {
        trackInfoTask = null;
        trackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(3);
                    fillTrackInfo(item, result);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    // The result of isNewHtml is not used here.
                    isNewHtml(item.uri);
                }
            });
        }
    }

    private void fillTrackInfo(AudioItem item, TrackInfo2 result) {
        String shoutcastInfo;
        // TrackInfo2.empty() is compared by identity. An empty or null result gives only the
        // title, with no stream block.
        if (result != null && result != TrackInfo2.empty()) {
            String newline = System.getProperty("line.separator");
            // A non-empty song title is placed under the item title after a blank line, for
            // example "Station" and "Live Set" give "Station", an empty line, then "Live Set".
            trackInfoTitle = result.getSongTitle().length() > 0
                    ? item.title + newline + newline + result.getSongTitle()
                    : item.title;
            // Five lines: online or offline (online when status is non-zero), current and unique
            // listeners, peak, maximum and bitrate, joined with the platform line separator.
            shoutcastInfo = new StringBuilder()
                    .append(getString(result.status != 0
                            ? R.string.metadata_status_online
                            : R.string.metadata_status_offline)).append(newline)
                    .append(getString(R.string.metadata_current_listeners,
                            result.currentListeners, result.uniqueListeners)).append(newline)
                    .append(getString(R.string.metadata_peak_listeners, result.peakListeners)).append(newline)
                    .append(getString(R.string.metadata_max_listeners, result.maxListeners)).append(newline)
                    .append(getString(R.string.metadata_bitrate, result.bitrate)).toString();
        }
        else {
            trackInfoTitle = item.title;
            shoutcastInfo = "";
        }
        // Artist, album and year are blanked because stream metadata does not supply them here, so
        // dialog 2 hides those sections.
        trackInfoShoutcast = shoutcastInfo;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * True for a non-null URL that differs from lastBadHtml; a null URL gives false, and such an
     * item is shown without a fetch.
     */
    private boolean isNewHtml(String url) {
        return url != null && !url.equals(lastBadHtml);
    }

    /**
     * True only with a connected cache service, a non-empty URL and an existing file at the path
     * the cache service reports for it.
     */
    private boolean isFileCached(String url) {
        return audioCacheService != null && url != null && url.length() > 0
                && new File(audioCacheService.getFilePath(url)).exists();
    }

	/**
	 * Checks for currently playing playlist and updates it if necessary.
	 * @param pl The new playlist.
	 */
    private void syncPlaylist(Playlist pl) {

        // Hands a freshly loaded playlist to the service and keeps its current track pointing at
        // the same song. If the service is playing a different playlist (isSamePlaylist false), it
        // returns and leaves the service alone. A service with no playlist simply receives pl.
        if (audioService != null && pl != null) {
            Playlist current = audioService.getPlaylist();
            if (current != null) {
                Playlist.ensureInitialized();
                // Nothing needs remapping when the service's playlist already matches this
                // activity's playlist; only the playback state is copied.
                if (!current.matches(playlist)) {
                    if (!current.isSamePlaylist(pl))
                        return;

                    // Is current track still the same?
                    int curTrackIndex = current.getCurrentIndex();
                    // The old index is kept when it still names the service's current item.
                    // Otherwise the item is searched for in pl, first as an item and then by URI
                    // in case it moved; for example, an old index of -1 with the playing track at
                    // index 5 of pl yields 5.
                    if (curTrackIndex == -1
                            || !AudioItem.areSame(current.getItem(curTrackIndex), audioService.getCurrentItem())) {

                        // Set the new track to that of the current item.
                        AudioItem curTrackNew = audioService.getCurrentItem();
                        if (curTrackNew != null)
                            curTrackIndex = pl.indexOf(curTrackNew);
                        else
                            curTrackIndex = -1;

                        if (curTrackIndex == -1 && curTrackNew != null) {
                            // Try again using the URL in case the old track was moved.
                            curTrackIndex = pl.indexOfUri(curTrackNew.uri);
                        }
                    }

                    // An index that was not found (-1) is never applied, so pl keeps its own
                    // current index.
                    if (pl.isValidIndex(curTrackIndex))
                        pl.setCurrentIndex(curTrackIndex);
                }
                // The new list takes over the service's playback state so that savePlaybackState
                // and the row indicators show it.
                pl.playbackState = audioService.getState();
            }

            audioService.setPlaylist(pl);
            audioService.playerType = 3;
        }
    }

    /**
     * Private preferences file that keeps the shuffle and repeat choices under PLAYLIST_MODE and
     * REPEAT_MODE.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("net.mivorio.dev260045.app790948.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Shuffle mode taken from this playlist first, then from the service, and SEQUENTIAL when
     * neither exists.
     */
    private Playlist.ShuffleMode getPlaybackOrder() {
        Playlist.ShuffleMode order = null;

        if (order == null) {
            if (playlist != null)
                order = playlist.shuffleMode;
            else if (audioService != null)
                order = audioService.getShuffleMode();
            else
                order = Playlist.ShuffleMode.SEQUENTIAL;
        }

        return order;
    }

    /**
     * Sets the mode on this playlist and on the service's playlist (which may be the same object),
     * saves its enum name under PLAYLIST_MODE, and toasts the message only when it is non-empty;
     * the options menu passes null to stay silent.
     */
    private void setPlaybackOrder(final Playlist.ShuffleMode order, String playingMessage) {
        if (playlist != null) playlist.shuffleMode = order;
        Playlist pl = null;
        if (audioService != null) pl = audioService.getPlaylist();
        if (pl != null) pl.shuffleMode = order;

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", order.name());
                // commit() writes synchronously, so the value is on disk before any toast appears.
                editor.commit();
            }
        }

        if (playingMessage != null && playingMessage.length() > 0)
            showToast(playingMessage);
    }

    /**
     * The repeat mode applied on every playlist load is always OFF.
     */
    private Playlist.RepeatMode getRepeatModeOff() {
        return Playlist.RepeatMode.OFF;
    }

    /**
     * Sets repeat on the service through its setter and on this playlist, then saves it under
     * REPEAT_MODE.
     */
    private void setRepeatMode(final Playlist.RepeatMode mode, String playingMessage) {
        if (audioService != null) audioService.setRepeatMode(mode);
        if (playlist != null) playlist.repeatMode = mode;

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (playingMessage != null && playingMessage.length() > 0)
            showToast(playingMessage);
    }

    /**
     * True only with a connected service whose playlist isSamePlaylist as this one; most UI
     * updates and all service broadcasts are gated on it.
     */
    private boolean isPlayingPlaylist() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    private void stopBlink() {
        if (timeBlinker != null && timeCurrentView != null) {
            timeBlinker.stop();
            // The time view is made visible again so it cannot stay hidden in the middle of a
            // blink.
            timeCurrentView.setVisibility(View.VISIBLE);
       }
    }

    private  void startBlink() {
        if (timeBlinker != null)
            timeBlinker.start();
    }

    /**
     * Before API 23 the WRITE_SETTINGS permission is granted at install, so this answers true
     * there.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            return Settings.System.canWrite(this);

        return true;
    }

    /**
     * Records the pending sound request, asks for confirmation and then opens the system
     * write-settings screen for this package with request code 50. Negative, other buttons and
     * cancel clear the pending request.
     */
    private void requestWriteSettingsFor(int type, int index) {
        pendingRequestCode = type;
        pendingRequestArg = index;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingRequestCode = -1;
                                pendingRequestArg = -1;
                                break;

                            case DialogInterface.BUTTON_POSITIVE:
                                Intent permissionIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                permissionIntent.setData(Uri.parse("package:net.mivorio.dev260045.app790948"));
                                startActivityForResult(permissionIntent, 50);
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
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingRequestArg = -1;
                    }
                });
    }

    /**
     * Returns false only when a TelephonyManager exists and reports PHONE_TYPE_NONE.
     */
    private boolean hasTelephony() {
        boolean hasTelephony = true; // Null manager means "don't know", so stay optimistic
        TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (manager != null && manager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE)
            hasTelephony = false;
        return hasTelephony;
    }

    /**
     * Expects RingtoneManager type constants, not the menu codes 1 to 3; any other value throws
     * IllegalArgumentException.
     */
    private String getSoundTypeName(int type) {
        int nameId;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                nameId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                nameId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                nameId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(nameId);
    }

    /**
     * Needs mounted external storage. It refuses live streams, and ringtones on devices without
     * telephony, with a toast each. Otherwise it starts SetRingtoneService with the item, the
     * playlist folder and the RingtoneManager type; success or failure is broadcast back to
     * SetRingtoneReceiver.
     */
    private void applySoundToTrack(int playlistPosition, int type) {
        String state = Environment.getExternalStorageState();

        if (Environment.MEDIA_MOUNTED.equals(state)) {
            AudioItem ai = null;
            String message;
            Intent intent;

            if (playlist != null) {
                // An out-of-range position leaves ai null and shows the could-not-get-item toast.
                if (playlist.isValidIndex(playlistPosition))
                    ai = playlist.getItem(playlistPosition);

                if (ai != null) {
                    if (ai.type.isLiveStream()) {
                        message = getString(R.string.unable_to_set_live_stream, getSoundTypeName(type));
                        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                        return;
                    }

                    if (!hasTelephony() && type == 1) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG)
                                .show();
                        return;
                    }

                    intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("net.mivorio.dev260045.app790948.SetRingtoneService.AUDIO_ITEM", ai);
                    intent.putExtra("net.mivorio.dev260045.app790948.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("net.mivorio.dev260045.app790948.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(intent);

                    return;
                }

                message = getString(R.string.error_could_not_get_selected_item);
            }
            else {
                message = getString(R.string.error_no_playlist);
            }

            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        }
        else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                            getSoundTypeName(type)),
                    Toast.LENGTH_LONG).show();
        }
	}

	/**
	 * Looks the view up lazily and caches it; onStop does not clear this cache, unlike the seek
	 * bar and title.
	 */
	private TextView timeCurrentView() {
		if (timeCurrentView == null)
            timeCurrentView = (TextView) findViewById(R.id.time_current);
		return timeCurrentView;
	}

    /**
     * Seek bar to 0 and time text to 0:00, used when playback stops.
     */
    private void resetProgress() {
        SeekBar bar = seekBar();
        if (bar != null)
            bar.setProgress(0);
        setTimeText("0:00");
    }

	/**
	 * Looked up lazily; onStop clears the cache so the view is found again after a restart.
	 */
	private SeekBar seekBar() {
		if (seekBar == null)
            seekBar = (SeekBar) findViewById(R.id.seekbar);
		return seekBar;
	}

    /**
     * Shows exactly one of play and pause: pause only when the service is playing and is on this
     * playlist, play otherwise. Buttons missing from the layout are skipped.
     */
    private void setPlayPauseVisible(boolean isPlaying) {
        boolean mustHidePlay = isPlaying && isPlayingPlaylist();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (mustHidePlay)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }
    
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (mustHidePlay)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * Brings the title, time and play/pause buttons up to the service's state, but only while the
     * service plays this playlist.
     */
    private void syncPlaybackUi() {
        if (audioService != null && isPlayingPlaylist()) {
            if (audioService.hasCurrentTrack()) {
                // The title is set only when the cached title view is null, which is how playTrack
                // and onStop force a refresh.
                if (trackTitleView == null)
                    setTrackTitle(audioService.getNowPlayingText());

                int position = audioService.getPosition();
                if (position != -1)
                    setTimeText(TimeFormatter.format(position));
                else
                    setTimeText("0:00");

                // The updater is removed before it is posted so that repeated calls never run two
                // polling loops at once.
                if (audioService.isPlaying() && timeCurrentView != null) {
                    timeCurrentView.removeCallbacks(progressUpdater);
                    timeCurrentView.postDelayed(progressUpdater, 1000L);
                }
            }
            else
                setTimeText("0:00");

            setPlayPauseVisible(audioService.isPlaying());
        }
    }

    /**
     * Selects the position in this playlist and, when the adapter has an item there and a service
     * is connected, hands the playlist over and sends a play intent for that index. An unbound
     * service is bound with the same intent and onServiceConnected finishes the UI sync; otherwise
     * the UI is synced at once.
     */
    private void playTrack(int position) {
        if (playlist != null)
            playlist.setCurrentIndex(position);

        PlaylistAdapter adapter = (PlaylistAdapter) trackRecycler.getAdapter();
        AudioItem selected = adapter != null ? (AudioItem) adapter.getItem(position) : null;
        if (selected != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("net.mivorio.dev260045.app790948.extra.TRACK_INDEX", position);
            startService(intent);

            // Clearing the cached title view makes syncPlaybackUi write the new now-playing text.
            trackTitleView = null;
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            syncPlaybackUi();
        }
    }

	/**
	 * Silently does nothing when the layout has no time view.
	 */
	private void setTimeText(String duration) {
		TextView curTrackTimeText = timeCurrentView();
		if (curTrackTimeText != null)
			curTrackTimeText.setText(duration);
	}

	private TextView trackTitleView() {
		if (trackTitleView == null)
            trackTitleView = (TextView) findViewById(R.id.track_title);
		return trackTitleView;
	}

    /**
     * statusText is updated even without a title view, so the text survives into instance state.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        TextView titleView = trackTitleView();
        if (titleView != null)
            titleView.setText(title);
    }

	/**
	 * Attaches the playlist to the list (creating the adapter the first time), scrolls to the
	 * saved "listIndex" row (default 0) and, when both playlist and service exist, performs the
	 * pending auto-play with the same stopped-or-paused-elsewhere rule as onServiceConnected.
	 */
	private void refreshTrackList() {
		RecyclerView recyclerView = trackRecycler;
		if (recyclerView == null)
			return;

		PlaylistAdapter adapter;
		if (recyclerView.getAdapter() == null) {
			adapter = new PlaylistAdapter(this, 
									  this,
									  this,
									  playlist,
									  R.layout.audio_list_row_radio231587);
			recyclerView.setAdapter(adapter);
		}
		else {
			adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
		}

        // Reads the row position saved by savePlaybackState from this activity's own preferences.
        SharedPreferences state = getPreferences(Context.MODE_PRIVATE);
        if (state != null) {
            int listIndex = state.getInt("listIndex", 0);
            if (trackLayoutManager != null)
                trackLayoutManager.scrollToPosition(listIndex);
        }

        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean serviceHasPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !serviceHasPlaylist))
                    playTrack(autoPlayTrack);
                autoPlayTrack = -1;
            }
            else if (autoPlayFirstTrack) {
                boolean serviceHasPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !serviceHasPlaylist))
                    playTrack(0);
            }

            // Cleared whenever playlist and service both exist, even if nothing was played.
            autoPlayFirstTrack = false;
        }
	}

    /**
     * Saves the first fully visible row (-1, when there is none, becomes 0), the playlist's
     * playback state name and current index. Nothing is written before the layout manager exists.
     */
    private void savePlaybackState() {
        if (trackLayoutManager != null) {
            int listIndex = trackLayoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1)
                listIndex = 0;
    
            SharedPreferences state = getPreferences(Context.MODE_PRIVATE);
            if (state != null) {
                SharedPreferences.Editor editor = state.edit();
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
     * Expands the refresh item's action view when the item exists. Otherwise it leaves
     * progressStarted true so that onCreateOptionsMenu starts the spinner once the item is
     * created.
     */
    private void startRefreshSpinner() {
        boolean pending;
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            pending = false;
        }
        else
            pending = true;
        progressStarted = pending;
    }

    /**
     * Collapses the action view and clears the deferred request.
     */
    private void stopRefreshSpinner() {
        if (refreshItem != null)
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        progressStarted = false;
    }

    /**
     * The playlist is handed to the manager through its static current-playlist slot before the
     * SAVE service starts, because the intent carries only the file name.
     */
    private void savePlaylist() {
        Intent mgrIntent = new Intent(
                "net.mivorio.dev260045.app790948.Radio231587.PlaylistManager.action.SAVE",
                null, this, Radio231587_PlaylistManager.class);
        mgrIntent.putExtra("net.mivorio.dev260045.app790948.PlaylistManager.extra.FILENAME", "Radio231587_playlist.json");
        Radio231587_PlaylistManager.setCurrentPlaylist(playlist);
        startService(mgrIntent);
    }

    /**
     * Request 50 is the return from the write-settings screen. With the grant and a complete
     * pending request the flow continues to the storage-permission step; without the grant the
     * pending request is dropped.
     */
    @Override protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingRequestArg != -1)
                    setSoundWithPermission(pendingRequestCode, pendingRequestArg);
            }
            else {
                pendingRequestCode = -1;
                pendingRequestArg = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The local broadcast manager is needed by onStart to register the receivers.
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio231587_activity_title);
        // The controls stub is inflated with the radio layout; NO_ID keeps the id from that
        // layout, and an inflation that returns null hides the stub.
        ViewStub playerStub = (ViewStub) findViewById(R.id.music_controls);
        if (playerStub != null) {
            playerStub.setLayoutResource(R.layout.radio_controls);
            playerStub.setInflatedId(View.NO_ID);
            View v = playerStub.inflate();
            if (v == null)
                playerStub.setVisibility(View.GONE);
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

        // A fixed size tells RecyclerView that item changes do not resize the list itself.
        trackRecycler = (RecyclerView) findViewById(R.id.recycler);
        trackRecycler.setHasFixedSize(true);

        trackLayoutManager = new LinearLayoutManager(this);
        trackRecycler.setLayoutManager(trackLayoutManager);

        if (appIconRes == -1)
            appIconRes = AppInfo.getAppNameResId(this);

        // True when a track-info fetch was in progress when the state was saved; together with
        // showingTrackInfo it selects a fresh playlist load.
        boolean getItemInfo = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            getItemInfo = trackInfoItem != null;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // Restores the title text without waiting for the service.
            if (statusText != null)
                setTrackTitle(statusText);
            progressStarted = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistIsExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        // Intent extras are read only on first creation, so a recreated activity does not
        // auto-play again.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);

            intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayFirstTrack = false;

        // If the manager is not already loading or expanding, either the saved expandable playlist
        // is loaded or a fixed playlist is built from the resource arrays at once. If it is busy,
        // only the flags are restored and its broadcast delivers the result.
        if (!Radio231587_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistIsExpandable = Playlist.isExpandable(this, R.array.Radio231587_track_types, R.array.Radio231587_track_files);
            if (playlistIsExpandable) {
                // Load available tracks from the last expanded file (cached).
                refreshNeeded = true;
                // maxAge is 0 while track info is shown or being fetched, and otherwise one day
                // (24 x 60 x 60 x 1000 = 86,400,000 ms).
                long maxAge = (showingTrackInfo || getItemInfo) ? 0L : 86400000L;
                loadPlaylist(maxAge);
            }
            else {
				// A fixed list is built synchronously with repeat OFF and the stored shuffle
				// order; its id is the class name, so isSamePlaylist can recognise it in the
				// service.
				String expandedFilenameId = "radio_playlist_790948_260045_231587";
                Playlist.PlaylistExpander expander =
                        new Playlist.PlaylistExpander(this);
                expander.path = "Radio231587" + "/" + expandedFilenameId;
                expander = expander.addTracks(
                        this,
                        R.array.Radio231587_track_files,
                        R.array.Radio231587_track_titles,
                        R.array.Radio231587_track_descriptions,
                        R.array.Radio231587_track_types);
                expander.source = Playlist.PlaylistSource.AUTOMATIC;
                expander.shuffleMode = getPlaybackOrder();
                expander.repeatMode = Playlist.RepeatMode.OFF;
                expander.id = getClass().getName();
                playlist = expander.build();
                refreshTrackList();
            }
        }
        else {
            // When recreated, the restored flags are kept; only a first creation computes them
            // again.
            if (savedInstanceState == null) {
                playlistIsExpandable = Playlist.isExpandable(this, R.array.Radio231587_track_types, R.array.Radio231587_track_files);
                refreshNeeded = playlistIsExpandable;
            }
            // If expansion is still running from before, the spinner is shown until
            // PLAYLIST_EXPANDED or an expansion error stops it.
            if (Radio231587_PlaylistManager.isExpanding(this)) {
                startRefreshSpinner();
            }
        }

        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE))
                .getDefaultDisplay();
        if (display != null)
            displayRotation = display.getRotation();

        // -1 takes the icon color from the toolbar theme.
        applyThemeColor(-1);
    }

    /**
     * Background pass that reconciles the cache records with the files on disk for every playlist
     * row and reports whether anything changed. The activity field must be set before execute.
     * Without a service, saved items keep their flag only while their file exists, and unsaved
     * DOWNLOADED items become saved or return to NONE. With a service, the same checks run, queued
     * downloads are started, and stale PLAYING or STREAMING records are reset.
     */
    final class CacheSyncTask extends AsyncTask {
        Radio231587 activity;

        @Override
        protected final void onCancelled() {
        }

        /**
         * Checks isCancelled between rows so that cancellation from onStop stops the loop early.
         */
        @Override
        protected final Object doInBackground(Object[] parms) {
            boolean updated = false;

            if (activity.playlist != null && activity.audioCacheService != null) {
                // A record counts as cached only when NetworkUtils.isStorageAvailable() holds and
                // the file exists.
                boolean networkAvailable = NetworkUtils.isStorageAvailable();
                boolean hasMobileNetwork = NetworkUtils.isDownloadAllowed();
                if (activity.audioService == null) {
                    int max = activity.playlist.size();
                    for (int position = 0; position < max && !isCancelled(); ++position) {
                        AudioItem ai = activity.playlist.getItem(position);
                        if (ai == null)
                            continue;

                        String fromUrl = ai.uri;

                        if (activity.audioCacheService.hasItem(fromUrl)) {
                            CacheItem ci = activity.audioCacheService.getItem(fromUrl);
                            // Saved and file present: nothing to do; saved and file missing:
                            // cleared.
                            if (ci.saved) {
                                boolean itemCached = networkAvailable && activity.isFileCached(fromUrl);
                                if (itemCached)
                                    continue;
                                activity.audioCacheService.setItemSaved(fromUrl, false);
                            } else {
                                // Unsaved records change only when DOWNLOADED: saved if the file
                                // exists, reset to NONE if not.
                                if (ci.state != CacheItem.CacheState.DOWNLOADED)
                                    continue;
                                boolean itemCached = networkAvailable && activity.isFileCached(fromUrl);
                                if (itemCached)
                                    activity.audioCacheService.setItemSaved(fromUrl, true);
                                else
                                    activity.audioCacheService.setItemStatus(fromUrl, CacheItem.CacheState.NONE);
                            }
                            updated = true;
                        }
                    }
                }
                else {
                    boolean inPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // AudioItem.empty() matches no row when the service is playing a different
                    // list, so no row counts as current.
                    AudioItem curTrack = inPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    int max = activity.playlist.size();
                    for (int position = 0; position < max && !isCancelled(); ++position) {
                        AudioItem ai = activity.playlist.getItem(position);
                        if (ai == null)
                            continue;

                        String fromUrl = ai.uri;
                        // Compares each row with the service's current item; with
                        // AudioItem.empty() no row matches.
                        boolean isCurTrack = ai.isSameAs(curTrack);

                        if (activity.audioCacheService.hasItem(fromUrl)) {
                            CacheItem ci = activity.audioCacheService.getItem(fromUrl);
                            if (ci.saved) {
                                boolean itemCached = networkAvailable && activity.isFileCached(fromUrl);
                                if (!itemCached) {
                                    activity.audioCacheService.setItemSaved(fromUrl, false);
                                    updated = true;
                                }
                            } else if (ci.state == CacheItem.CacheState.DOWNLOADED) {
                                boolean itemCached = networkAvailable && activity.isFileCached(fromUrl);
                                if (itemCached)
                                    activity.audioCacheService.setItemSaved(fromUrl, true);
                                else
                                    activity.audioCacheService.setItemStatus(fromUrl, CacheItem.CacheState.NONE);
                                updated = true;
                            }

                            CacheItem.CacheState state = ci.state;
                            // Queued downloads start only when NetworkUtils.isDownloadAllowed()
                            // holds, and never for live streams or items that cannot be
                            // downloaded.
                            if (hasMobileNetwork && state == CacheItem.CacheState.QUEUED) {
                                if (ai.isDownloadable() && !ai.type.isLiveStream())
                                    activity.audioCacheService.download(ai.uri);
                            }
                            else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
                                if (!inPlaylist || !isCurTrack) {
                                    activity.audioCacheService.setItemStatus(fromUrl, CacheItem.CacheState.STOPPED);
                                    updated = true;
                                }
                            }
                        }

                        if (inPlaylist) {
                            // The current row mirrors the service: STREAMING or PLAYING while
                            // playing, PAUSED while paused; any other state moves to the next row
                            // without a write.
                            if (isCurTrack) {
                                CacheItem.CacheState state;
                                if (activity.audioService.isPlaying()) {
                                    state = activity.audioService.isStreaming()
                                            ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING;
                                }
                                else if (activity.audioService.isPaused())
                                    state = CacheItem.CacheState.PAUSED;
                                else
                                    continue;
                                activity.audioCacheService.setItemStatus(fromUrl, state);
                                updated = true;
                            }
                        }
                    }
                }
            }

            // The flag is boxed because this raw AsyncTask returns Object.
            return new Boolean(updated);
        }

        @Override
        protected final void onPostExecute(Object obj) {
            Boolean result = (Boolean) obj;

            // The list is redrawn only for a pass that finished and changed something.
            if (!isCancelled() && result && activity.trackRecycler != null) {
                RecyclerView.Adapter adapter = activity.trackRecycler.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Asks the manager to expand the playlist again from the resource arrays and save it
     * afterwards. An empty expander shell (path, source, modes, class-name id) is placed as the
     * manager's current playlist first. The spinner runs until PLAYLIST_EXPANDED or
     * ERROR_EXPANDING stops it.
     */
    private void reloadPlaylist() {
        Intent mgrIntent = new Intent(
                "net.mivorio.dev260045.app790948.Radio231587.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Radio231587_PlaylistManager.class);

        Playlist.PlaylistExpander expander =
            new Playlist.PlaylistExpander(this);
        expander.path = "Radio231587" + "/" + "radio_playlist_790948_260045_231587";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getPlaybackOrder();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.id = this.getClass().getName();

        Radio231587_PlaylistManager.setCurrentPlaylist(expander.build());

        mgrIntent.putExtra("net.mivorio.dev260045.app790948.PlaylistManager.extra.FILES_RES_ID", R.array.Radio231587_track_files);
        mgrIntent.putExtra("net.mivorio.dev260045.app790948.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio231587_track_titles);
        mgrIntent.putExtra("net.mivorio.dev260045.app790948.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio231587_track_descriptions);
        mgrIntent.putExtra("net.mivorio.dev260045.app790948.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio231587_track_types);
        mgrIntent.putExtra("net.mivorio.dev260045.app790948.PlaylistManager.extra.FILENAME", "Radio231587_playlist.json");

        mgrIntent.putExtra("net.mivorio.dev260045.app790948.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(mgrIntent);
        
        startRefreshSpinner();
    }

    /**
     * Saves the pending fetch item, the track-info strings and the menu flags so onCreate can
     * restore dialog 2, or resume a fetch, after recreation.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (trackInfoItem != null)
            outState.putParcelable("GettingTrackInfo", trackInfoItem);

        outState.putString("LastBad7Html", lastBadHtml);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live dialog only while it is showing; otherwise the
        // last stored value is saved.
        if (showingTrackInfo && trackInfoView != null) {
            View view = trackInfoView.findViewById(R.id.scrollview);
            if (view != null) {
                trackInfoScrollY = view.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", progressStarted);
        outState.putBoolean("NeedRefreshAction", refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable", playlistIsExpandable);

        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onDestroy() {
        // A running fetch is cancelled so it does not report back to a destroyed activity.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;
        audioService = null;
        
        super.onDestroy();
    }

    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int inactiveBackColor) {
        // -1 means no swatch color; the controls keep their background.
        if (backgroundColor != -1) {
            this.controlsBackgroundColor = backgroundColor;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(this.controlsBackgroundColor);
            }
        }
        applyThemeColor(inactiveBackColor);
    }

    /**
     * Tints the play, pause and stop icons and the title and time texts. A color other than -1 is
     * used as given; -1 takes the toolbar theme's text color, or the previous iconColor when the
     * theme attribute is missing. The theme tint of that color is stored in textColor, and every
     * view below is given newColor.
     */
    private void applyThemeColor(int color) {
        int newColor;
        if (color != -1) {
            newColor = color;
            this.iconColor = color;
        } else {
            int themeResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (themeResId != 0) {
                newColor = ThemeUtils.getTextColor(ThemeUtils.obtainTheme(this, themeResId));
                this.iconColor = newColor;
            } else {
                newColor = this.iconColor;
            }
        }

        int textColor = newColor;

        int themeResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (themeResId != 0) {
            textColor = ThemeUtils.getTintColor(ThemeUtils.obtainTheme(this, themeResId), newColor);
        }

        this.textColor = textColor;

        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(newColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(newColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(newColor);
        }

        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(newColor);
        }

        imageView = (ImageView) findViewById(R.id.stop);
        if (imageView != null) {
            imageView.setColorFilter(newColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Handles the options menu. Share builds text from the service's now-playing track, or from
     * this playlist's current item, or the app name. Refresh saves the list position and expands
     * the playlist again. Shuffle and repeat change the mode; returning false for these lets the
     * base class see the same item as well.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean retVal = true;

        switch (item.getItemId()) {
        case R.id.share:{
        	String trackTitle = "";
        	
        	do {
            	if (audioService != null && audioService.hasCurrentTrack()) {
                    String playingTrackTitle = audioService.getNowPlayingText();
                    // The now-playing text is skipped when it equals the no_track string, so the
                    // share does not say "listening to" nothing.
                    if (playingTrackTitle != null &&
                        	playingTrackTitle.length() > 0 && 
                        	!playingTrackTitle.equals(getString(R.string.no_track)))
                        	trackTitle = getString(R.string.listening_to, playingTrackTitle);

            		AudioItem current = audioService.getCurrentItem();  
            		// The current item's URI is appended only when it is shareable, after a space
            		// when text already exists.
            		if (current != null && current.hasShareableUri()) {
	            		if (trackTitle.length() > 0) trackTitle = trackTitle + " ";
	            		trackTitle = trackTitle + current.uri;
            		}
            	}
            	else if (playlist != null && playlist.getCurrentIndex() != -1) {
    				trackTitle = describeTrack(playlist.getCurrentItem());
            	}
            	
            	// Empty text falls back to listening_to with the app's name.
            	if (trackTitle.length() == 0)
            		trackTitle = getString(R.string.listening_to, AppInfo.getAppName(this, appIconRes));
            		
            	Intent intent = new Intent(Intent.ACTION_SEND);
            	intent.setType("text/plain");
            	intent.putExtra(Intent.EXTRA_TEXT, trackTitle);
            	startActivity(intent);
        	} while (false);
        	break;
        }
        	
        case R.id.refresh:
            savePlaybackState();
            // The list position is saved first so that refreshTrackList can scroll back to it
            // after the expanded list arrives.
            reloadPlaylist();

            getEventName();
            getActivityTitleForAnalytics();
            break;
            
        case R.id.stop:
            if (audioService != null) {
                Intent dialogsIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(dialogsIntent);
            }
            break;

        case R.id.shuffle_mode_on:
            setPlaybackOrder(Playlist.ShuffleMode.SHUFFLE, null);
            retVal = false;
            break;

        case R.id.shuffle_mode_off:
            setPlaybackOrder(Playlist.ShuffleMode.SEQUENTIAL, null);
            retVal = false;
            break;

        case R.id.repeat_mode_off:
            // Without a playlist the repeat choice is not applied and passes to the base class.
            if (playlist != null)
                setRepeatMode(Playlist.RepeatMode.OFF, null);
            else
                retVal = false;
            break;

        case R.id.repeat_mode_all:
            if (playlist != null)
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
            else
                retVal = false;
            break;

        case R.id.repeat_mode_single:
            if (playlist != null)
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
            else
                retVal = false;
            break;

        case R.id.goto_current_track:
            // This item only ever shows the no-current-track toast.
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            break;

        default:
            retVal = false;
        }

        if (retVal)
            return retVal;

        if (super.onOptionsItemSelected(item))
            retVal = true;

        return retVal;
    }

	@Override
    protected void onPause() {
        super.onPause();

        // The scroll row, playback state and current index are saved on every pause.
        savePlaybackState();
        
        retainingInstance = false;
    }

    
    /**
     * Prepares the managed dialogs each time they are shown. For 3 it starts the fetch that fits
     * the item: a metadata fetch for a new live stream, asset file info for bundled files, and
     * stream info for anything else. For 2 it fills each section of the view and hides the
     * sections whose strings are empty.
     */
    @Override protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case 3: {
                final AudioItem pendingAudioItem = trackInfoItem;
                // No pending item (for example after the fetch was cleared): removal is posted so
                // it runs after the dialog has been prepared and shown.
                if (pendingAudioItem == null) {
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(3);
                            }
                        });
                    }
                    break;
                }

                if (pendingAudioItem.type.isLiveStream()) {
                    // A live stream whose URI equals lastBadHtml is shown with TrackInfo2.empty(),
                    // which gives only the title, without a fetch.
                    if (!isNewHtml(pendingAudioItem.uri)) {
                        showTrackInfo(pendingAudioItem, TrackInfo2.empty());
                        break;
                    }

                    trackInfoItem = pendingAudioItem;
                    MetadataFetchTask task = new MetadataFetchTask(new Radio231587ResultListener(this, pendingAudioItem));
                    trackInfoTask = task;

                    task.execute(pendingAudioItem.uri);
                    break;
                }

                trackInfoItem = pendingAudioItem;
                TrackInfoCallback callbacks = new Radio231587TrackInfoCallback(this, pendingAudioItem);

                if (pendingAudioItem.isAsset()) {
                    AssetInfoTask task = new AssetInfoTask(callbacks);
                    trackInfoTask = task;

                    try {
                        String filePath = pendingAudioItem.uri;
                        String folder = playlist != null ? playlist.folder : null;
                        // A non-empty playlist folder is put in front of the asset path, for
                        // example folder "music" and URI "a.mp3" give "music/a.mp3".
                        if (folder != null && !("".equals(folder))) filePath = folder + "/" + filePath;
                        task.execute(getAssets().openFd(filePath));
                    }
                    catch (IOException ioe) {
                        ioe.printStackTrace();
                        trackInfoTask = null;
                        trackInfoItem = null;
                        if (handler != null) {
                            handler.post(new Radio231587FallbackRunnable(this, pendingAudioItem));
                        }
                    }
                    break;
                }

                StreamInfoTask task = new StreamInfoTask(callbacks);
                trackInfoTask = task;
                task.execute(pendingAudioItem.uri);
                break;
            }

            case 2: {
                // Dialog 2 is filled only when it should be showing and its view exists.
                if (!this.showingTrackInfo || trackInfoView == null)
                    break;

                TextView tv = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (tv != null) {
                    String label = "";
                    // An empty or null title shows the track_has_no_title string.
                    if (this.trackInfoTitle != null && this.trackInfoTitle.length() > 0)
                        label = trackInfoTitle;
                    else
                        label = getString(R.string.track_has_no_title);
                    tv.setText(label);
                }

                View view = trackInfoView.findViewById(R.id.artist_heading);
                View view1 = trackInfoView.findViewById(R.id.artist_line);
                TextView tv1 = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                    if (view != null) view.setVisibility(View.VISIBLE);
                    if (view1 != null) {
                        view1.setVisibility(View.VISIBLE);
                    }
                    if (tv1 != null) {
                        tv1.setText(this.trackInfoArtist);
                        tv1.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (view != null) view.setVisibility(View.GONE);
                    if (view1 != null) view1.setVisibility(View.GONE);
                    if (tv1 != null) tv1.setVisibility(View.GONE);
                }

                view = trackInfoView.findViewById(R.id.album_heading);
                view1 = trackInfoView.findViewById(R.id.album_line);
                tv1 = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                    if (view != null) view.setVisibility(View.VISIBLE);
                    if (view1 != null) {
                        view1.setVisibility(View.VISIBLE);
                    }
                    if (tv1 != null) {
                        tv1.setText(this.trackInfoAlbum);
                        tv1.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (view != null) view.setVisibility(View.GONE);
                    if (view1 != null) view1.setVisibility(View.GONE);
                    if (tv1 != null) tv1.setVisibility(View.GONE);
                }

                view = trackInfoView.findViewById(R.id.year_heading);
                view1 = trackInfoView.findViewById(R.id.year_line);
                tv1 = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (view != null) view.setVisibility(View.VISIBLE);
                    if (view1 != null) view1.setVisibility(View.VISIBLE);
                    if (tv1 != null) {
                        tv1.setText(trackInfoYear);
                        tv1.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (view != null) view.setVisibility(View.GONE);
                    if (view1 != null) view1.setVisibility(View.GONE);
                    if (tv1 != null) tv1.setVisibility(View.GONE);
                }

                view = trackInfoView.findViewById(R.id.shoutcast_heading);
                view1 = trackInfoView.findViewById(R.id.shoutcast_line);
                tv1 = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (view != null) view.setVisibility(View.VISIBLE);
                    if (view1 != null) view1.setVisibility(View.VISIBLE);
                    if (tv1 != null) {
                        tv1.setText(trackInfoShoutcast);
                        tv1.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (view != null) view.setVisibility(View.GONE);
                    if (view1 != null) view1.setVisibility(View.GONE);
                    if (tv1 != null) tv1.setVisibility(View.GONE);
                }

                view = trackInfoView.findViewById(R.id.description_heading);
                view1 = trackInfoView.findViewById(R.id.description_line);
                tv1 = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (view != null) view.setVisibility(View.VISIBLE);
                    if (view1 != null) view1.setVisibility(View.VISIBLE);
                    if (tv1 != null) {
                        tv1.setText(trackInfoDescription);
                        tv1.setVisibility(View.VISIBLE);

                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // The scroll is restored in a post so it runs after the text has been
                            // laid out; set earlier, it could be clamped to a shorter view.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (view != null) view.setVisibility(View.GONE);
                    if (view1 != null) view1.setVisibility(View.GONE);
                    if (tv1 != null) tv1.setVisibility(View.GONE);
                }
                break;
            }
        }
    }
	
	@Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Request codes 1, 2 and 3 are the sound types from setSoundWithPermission, mapped here to
     * RingtoneManager constants. A denial or an empty result does nothing. The pending request is
     * cleared on every path, including codes passed to the base class.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    applySoundToTrack(pendingRequestArg, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case 2:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    applySoundToTrack(pendingRequestArg, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case 3:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    applySoundToTrack(pendingRequestArg, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

        pendingRequestCode = -1;
        pendingRequestArg = -1;
    }

    /**
     * For expandable playlists, restarting refreshes the ad and reacts to the manager's stored
     * status: EXPANDED triggers another expansion, and SAVED loads the saved file with a one-day
     * maximum age.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistIsExpandable) {
            AdHelper.refresh();
            PlaylistStatus status = Radio231587_PlaylistManager.loadStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                reloadPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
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
        // Marks that the activity is being recreated for a configuration change; onPause resets
        // it.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // The content ad is loaded again into the same layout used by onCreate.
        AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

	/**
	 * Reads the player type, binds AudioService once (guarded by serviceBound and serviceBinding)
	 * with a START intent of player type 3, and registers the three local receivers, each only
	 * when it is not yet registered. onStop reverses all of these.
	 */
	@Override
	protected void onStart() {
		super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

		if (!serviceBound && !serviceBinding) {
			serviceBinding = true;
			Intent intent = new Intent("net.mivorio.dev260045.app790948.audio.action.START", null, this, AudioService.class);
			intent.putExtra("net.mivorio.dev260045.app790948.extra.PLAYER_TYPE", 3);
			bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
		}

        if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("net.mivorio.dev260045.app790948.broadcast.STATE_CHANGED");
			filter.addAction("net.mivorio.dev260045.app790948.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("net.mivorio.dev260045.app790948.broadcast.POSITION_CHANGED");
			filter.addAction("net.mivorio.dev260045.app790948.broadcast.TRACK_CHANGED");
			filter.addAction("net.mivorio.dev260045.app790948.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
		}

        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("net.mivorio.dev260045.app790948.SetRingtoneService.RINGTONE_SET");
            filter.addAction("net.mivorio.dev260045.app790948.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null)
                broadcastManager.registerReceiver(setRingtoneReceiver, filter);
        }

        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("net.mivorio.dev260045.app790948.Radio231587.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("net.mivorio.dev260045.app790948.Radio231587.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("net.mivorio.dev260045.app790948.Radio231587.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("net.mivorio.dev260045.app790948.Radio231587.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("net.mivorio.dev260045.app790948.Radio231587.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
                broadcastManager.registerReceiver(playlistManagerReceiver, filter);
        }

        // Runs with whatever service reference is still held; after a fresh bind,
        // onServiceConnected syncs again.
        syncPlaybackUi();
	}

    @Override protected void onUserLeaveHint() {
    }

	@Override
	protected void onStop() {
		super.onStop();

        // An expandable playlist is saved on stop unless the manager is already saving or
        // expanding.
        if (playlistIsExpandable) {
            if (!Radio231587_PlaylistManager.isSavingOrExpanding(this))
                savePlaylist();
        }

        // The background cache pass is cancelled so it does not touch the activity after stop.
        if (cacheSyncTask != null) {
        	cacheSyncTask.cancel(true);
        	cacheSyncTask = null;
        }
        
		if (serviceBound) {
			unbindService(playbackConnection);

			serviceBound = false;
			serviceBinding = false;
		}

        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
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
        if (timeCurrentView != null)
            timeCurrentView.removeCallbacks(progressUpdater);
        stopBlink();

		// Dropping the cached views forces fresh lookups, and a null title view also makes the
		// next syncPlaybackUi rewrite the title.
		trackTitleView = null;
		seekBar = null;
        
        stopRefreshSpinner();
	}

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

	/**
	 * Follows AudioService broadcasts and updates the controls. Every broadcast is ignored unless
	 * the service is playing this playlist. The STATE extra must name an
	 * AudioService.PlaybackState constant, because valueOf throws for any other value.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

            if (!isPlayingPlaylist())
                return;

            if ("net.mivorio.dev260045.app790948.broadcast.STATE_CHANGED".equals(action)) {
                String pbName = intent.getStringExtra("net.mivorio.dev260045.app790948.extra.STATE");
                intent.getIntExtra("net.mivorio.dev260045.app790948.extra.PLAYER_TYPE", 0);

                switch (AudioService.PlaybackState.valueOf(pbName)) {
                    // Preparing clears the position and shows pause before playback actually
                    // starts.
                    case Preparing:
                        if (audioService != null)
                            setTrackTitle(audioService.getNowPlayingText());
                        setPlayPauseVisible(true);
                        stopBlink();
    			        if (seekBar != null) seekBar.setProgress(0);
                        setTimeText("0:00");
                        break;

                    case Playing:
                        // Playing restarts the title, time and polling through syncPlaybackUi and
                        // stops any blink.
                        syncPlaybackUi();
                        setPlayPauseVisible(true);
                        stopBlink();
                        break;

                    case Paused:
                        setPlayPauseVisible(false);
                        startBlink();
                        break;

                    // Stopped resets the progress and blanks the title unless it already reads
                    // no_track.
                    case Stopped:
                        resetProgress();
                        setPlayPauseVisible(false);
                        stopBlink();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                            setTrackTitle("");
                        break;

                    default:
                        break;
                }
                // Rows show per-track state, so the list is redrawn after every state change.
                RecyclerView.Adapter adapter = trackRecycler.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else if ("net.mivorio.dev260045.app790948.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // A missing SEEK_POSITION extra counts as position 0.
                    int position = intent.getIntExtra("net.mivorio.dev260045.app790948.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setTimeText(TimeFormatter.format(position));
                }
                else {
                    int position = intent.getIntExtra("net.mivorio.dev260045.app790948.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(position));
                }
            }
            else if ("net.mivorio.dev260045.app790948.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("net.mivorio.dev260045.app790948.extra.NOW_PLAYING_TEXT");
                // Empty text becomes no_track. While the service is stopped and the title shows
                // something else, the text is blanked, which matches what the Stopped case leaves.
                if (nowPlayingText == null || nowPlayingText.length() == 0)
                    nowPlayingText = getString(R.string.no_track);
                else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
                            && statusText != null && !statusText.equals(getString(R.string.no_track)))
					nowPlayingText = "";
                setTrackTitle(nowPlayingText);
            }
            else if ("net.mivorio.dev260045.app790948.broadcast.TRACK_CHANGED".equals(action)) {
            }
            else if ("net.mivorio.dev260045.app790948.broadcast.ERROR".equals(action)) {
				// A non-null error message replaces the title.
				String error = intent.getStringExtra("net.mivorio.dev260045.app790948.extra.ERROR_MESSAGE");
				if (error != null)
					setTrackTitle(error);
			}
   		}
	}

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            boolean ringtoneSet = "net.mivorio.dev260045.app790948.SetRingtoneService.RINGTONE_SET".equals(action);
            boolean error = "net.mivorio.dev260045.app790948.SetRingtoneService.ERROR".equals(action);
        }
    }

    /**
     * Handles the playlist manager's answers. LOADED and EXPANDED both adopt the manager's current
     * playlist with repeat OFF and the previous shuffle order, re-sync it with the service and
     * refresh the list. NOT_LOADED falls back to a fresh expansion. Only ERROR_EXPANDING stops the
     * spinner among the error statuses.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("net.mivorio.dev260045.app790948.Radio231587.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Evaluated before playlist is replaced: true when the service has no playlist or
                // holds the same one as the old list, and only then is the new list pushed to the
                // service.
                boolean isNewPlaylist = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));

                Playlist.RepeatMode repeatMode = getRepeatModeOff();
                // getPlaybackOrder reads the old playlist here, so its shuffle mode carries over
                // to the loaded one.
                Playlist.ShuffleMode shuffleMode = getPlaybackOrder();
                Playlist pl = Radio231587_PlaylistManager.getCurrentPlaylist();

                if (pl != null) {
                    playlist = pl;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncPlaylist(playlist);

                    refreshTrackList();

                    // The adopted list is saved back through the manager at once.
                    savePlaylist();

                    if (isNewPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    syncPlaybackUi();
					if ((audioService != null) && isPlayingPlaylist()) {
						// A service paused on this list makes the time display blink again, as in
						// onServiceConnected.
						if (audioService.getState() == AudioService.PlaybackState.Paused) startBlink();
					}
                }
            }
            else if ("net.mivorio.dev260045.app790948.Radio231587.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                reloadPlaylist();
            }
            else if ("net.mivorio.dev260045.app790948.Radio231587.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean isNewPlaylist = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));

                Playlist.RepeatMode repeatMode = getRepeatModeOff();
                Playlist.ShuffleMode shuffleMode = getPlaybackOrder();
                Playlist pl = Radio231587_PlaylistManager.getCurrentPlaylist();

                if (pl != null) {
                    playlist = pl;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // No save request follows this one, because reloadPlaylist already asked the
                    // manager to save after expanding.
                    syncPlaylist(playlist);

                    refreshTrackList();

                    if (isNewPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                stopRefreshSpinner();
            }
            else if ("net.mivorio.dev260045.app790948.Radio231587.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
				
            }
            else if ("net.mivorio.dev260045.app790948.Radio231587.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusName = intent.getStringExtra("net.mivorio.dev260045.app790948.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    // The STATUS extra must name a PlaylistStatus constant, because valueOf throws
                    // for any other value.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(statusName);
                    switch (playlistStatus) {
                        case ERROR_LOADING:
                        case ERROR_SAVING:
                            break;

                        case ERROR_EXPANDING:
                            stopRefreshSpinner();
                            break;

                        default:
                            break;
                    }
                }
            }
        }
    }

}

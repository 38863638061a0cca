/*
 * Shows a fixed set of radio tracks in a RecyclerView and drives playback through a bound
 * AudioService, repainting its control strip from the service's local broadcasts. The track list
 * is either built at once from resource arrays or, when Playlist.isExpandable says so, requested
 * from the Radio231601_PlaylistManager service. That service hands results back through a static
 * current-playlist slot plus PLAYLIST_* broadcasts. onCreate picks the playlist source and
 * restores saved fields, onStart binds the service and registers three receivers, and onStop
 * saves, unbinds and unregisters in that order. The playlist, audioService and the pending-request
 * fields are shared by the UI callbacks, the service connection, the receivers and the dialogs.
 * Each row's context menu leads to sharing, setting a ringtone, notification or alarm sound behind
 * runtime and write-settings permission checks, or a track-info dialog filled by background tasks.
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
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.Color;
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
 * PlaylistAdapter receives this activity as the context, the item-click listener and the
 * context-menu listener (see refreshList), so row taps arrive in onItemClick and long-press menus
 * in onCreateItemContextMenu; the control buttons arrive in onClick.
 */
public class Radio231601 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    /**
     * Set from the binder in audioConnection and cleared only in onDestroy, not in onStop or
     * onServiceDisconnected. Nearly every method null-checks it because it stays null until the
     * first connection completes.
     */
    private AudioService audioService;
    /**
     * Set only by cacheConnection. The download, delete and cache-sync paths check it and, where
     * they can, fall back to starting AudioCacheService with an explicit intent when it is null.
     */
    private AudioCacheService cacheService;
    /**
     * True between onServiceConnected and either onStop's unbind or onServiceDisconnected; onStop
     * only calls unbindService while this is true.
     */
    private boolean serviceBound;
    private boolean cacheBound;
    /**
     * Set true in onRetainCustomNonConfigurationInstance and back to false in every onPause.
     */
    private boolean configRetained;
    /**
     * The activity's track list. It is replaced by the manager's playlist on PLAYLIST_LOADED or
     * PLAYLIST_EXPANDED, and by the service's own instance when onServiceConnected finds the same
     * playlist there, so the list and the service can share one object.
     */
    private Playlist playlist;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private LocalBroadcastManager broadcastManager;
    private AudioServiceReceiver audioReceiver;
    /**
     * Cancelled and dropped in onStop; the background loop checks isCancelled on each pass, so
     * cancelling stops it between tracks.
     */
    private CacheSyncTask cacheTask;

    private SeekBar seekBar;
    private TextView trackTitleView;
    private TextView timeView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    /**
     * Chooses where the playlist comes from: true means load, expand and save through
     * Radio231601_PlaylistManager; false means build it inline from the resource arrays in
     * onCreate. It is kept across recreation in the saved state.
     */
    private boolean playlistExpandable;

    /**
     * Guards bindService. It is set before binding so a second onStart, or a playTrack, that runs
     * before onServiceConnected does not bind again; onStop resets it only when it actually
     * unbinds.
     */
    private boolean serviceBindPending = false;

    // Flags and data for showing track metadata.
    boolean showingTrackInfo;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Vertical scroll offset of the track-info ScrollView. onSaveInstanceState captures it,
     * onCreate restores it (default 0), and onPrepareDialog scrolls back to it.
     */
    int trackInfoScrollY;
    /**
     * -1 means the fallback app-name resource has not been looked up yet; onCreate fills it once,
     * and the share paths use it when no track text is available.
     */
    int fallbackTextRes = -1;

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    /**
     * Each of the steps below runs only when it has not been done yet, so a second onStart without
     * an onStop neither binds twice nor registers a receiver twice; onStop undoes each step and
     * clears the matching field.
     */
    @Override
    protected void onStart() {
        super.onStart();

        // Only written here, from the stored player type preference.
        streamType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !serviceBindPending) {
            // Marked before binding, because the connection arrives asynchronously in
            // audioConnection.onServiceConnected and a repeated start in between must not bind a
            // second time.
            serviceBindPending = true;
            Intent intent = new Intent("net.mivorio.dev260045.app790948.audio.action.START", null, this, AudioService.class);
            // Every playerType assignment in this class uses the same value 3, so the bind intent
            // and later play intents all carry the same player type.
            intent.putExtra("net.mivorio.dev260045.app790948.extra.PLAYER_TYPE", 3);

            // BIND_AUTO_CREATE creates the service if it is not running; the binder is delivered
            // to audioConnection.
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioReceiver == null) {
            // These five actions match the branches in AudioServiceReceiver.onReceive; any action
            // not listed here never reaches it.
            IntentFilter intentFilter = new IntentFilter("net.mivorio.dev260045.app790948.broadcast.STATE_CHANGED");
            intentFilter.addAction("net.mivorio.dev260045.app790948.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("net.mivorio.dev260045.app790948.broadcast.POSITION_CHANGED");
            intentFilter.addAction("net.mivorio.dev260045.app790948.broadcast.TRACK_CHANGED");
            intentFilter.addAction("net.mivorio.dev260045.app790948.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioReceiver = new AudioServiceReceiver();
            if (null != audioReceiver) broadcastManager.registerReceiver(audioReceiver, intentFilter);
        }

        // Listens for the two SetRingtoneService outcomes that SetRingtoneReceiver tests for.
        if (ringtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("net.mivorio.dev260045.app790948.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("net.mivorio.dev260045.app790948.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (null != ringtoneReceiver) broadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
        }

        // Each action listed here has a branch in PlaylistManagerReceiver.onReceive, which is how
        // load, expand, save and error results come back from the manager service.
        if (playlistReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("net.mivorio.dev260045.app790948.Radio231601.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("net.mivorio.dev260045.app790948.Radio231601.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("net.mivorio.dev260045.app790948.Radio231601.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("net.mivorio.dev260045.app790948.Radio231601.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("net.mivorio.dev260045.app790948.Radio231601.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (null != playlistReceiver) broadcastManager.registerReceiver(playlistReceiver, intentFilter);
        }

        // onStop does not clear audioService, so on a restart this repaints from the previously
        // bound instance before the new connection arrives. On a first start it returns at once
        // because audioService is still null.
        updatePlaybackUi();

    } // onStart

    @Override
    protected void onStop() {
        super.onStop();

        // Save playlist if it's expandable and it hasn't been saved already.
        if (playlistExpandable && !Radio231601_PlaylistManager.isSavingOrExpanding(this)) {
            // The check skips the save while the manager is still saving or expanding;
            // expandPlaylist asks the manager to save after expanding anyway.
            savePlaylist();
        }

        // A running cache sync reads activity fields from a background thread, so it is stopped
        // before the service and views are released below.
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // unbindService throws IllegalArgumentException for a connection that is not bound, hence
        // the serviceBound guard; after onServiceDisconnected the flag is already false and the
        // unbind is skipped.
        if (serviceBound) {
            // Detach our existing connection.
            unbindService(audioConnection);
            serviceBound = false;
            // Clearing the pending flag lets the next onStart bind again.
            serviceBindPending = false;
        }

        if (null != audioReceiver) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (null != ringtoneReceiver) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (null != playlistReceiver) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // The service connection starts both again on the next start.
        if (timeView != null) timeView.removeCallbacks(progressUpdater);
        // The blinker may have left the time view INVISIBLE; stopBlinking stops it and makes the
        // view visible again before the activity goes to the background.
        stopBlinking();

        // Dropping the cached title view makes updatePlaybackUi fetch the now-playing text again
        // on the next start, since it only sets the title when this field is null.
        trackTitleView = null;
        // With seekBar null, progressUpdater uses its timeView branch, and resetProgress looks the
        // SeekBar up again.
        seekBar = null;
        // Also clears progressPending, so a spin requested before stopping is not resumed when the
        // menu is next built.
        stopRefreshSpin();

    } // onStop


    /**
     * This named preference file holds PLAYLIST_MODE and REPEAT_MODE. It is separate from
     * getPreferences(MODE_PRIVATE), which holds listIndex, playerState and currentTrack.
     */
    private SharedPreferences getPrefs()
    {
    	return getSharedPreferences("net.mivorio.dev260045.app790948.AudioActivity", MODE_PRIVATE);
    }

    
    /**
     * All restoring happens in onCreate from the same bundle; this override adds nothing.
     */
    @Override
    protected void onRestoreInstanceState(Bundle inState) {
        super.onRestoreInstanceState(inState);

    } // onRestoreInstanceState

    // Save our current state so we can restore it later.
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        // Let superclass save its state
        super.onSaveInstanceState(outState);

        // A non-null pending item means a metadata fetch was running; onCreate reads it back and
        // treats it as wanting the track-info dialog.
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        // isNewHtml compares URLs with this value, so keeping it across recreation stops a failed
        // stream URL from being queried again.
        outState.putString("LastBad7Html", lastBadHtml);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // Save current scroll position.
        if (showingTrackInfo && trackInfoView != null) {
            // The scroll offset is read from the live dialog view only while the dialog is
            // showing; otherwise the previously stored trackInfoScrollY is not written and
            // onCreate falls back to 0.
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        // Save data for showing track metadata.
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        // Whether the refresh progress should start once the refresh action is available.
        outState.putBoolean("StartProgressWhenActionReady", progressPending);

        // Show refresh action if we should.
        outState.putBoolean("NeedRefreshAction", refreshNeeded);

        // Save flags for playlist management.
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        // Save status text.
        outState.putString("StatusText", statusText);

    } // onSaveInstanceState

    // Restore whatever we saved.
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // onCreate inflates the controls, wires the buttons and list, restores saved fields, reads
        // the launch intent, chooses the playlist source, then sets the volume stream, ads,
        // rotation and theme. The playlist step must follow the restore because it reads
        // playlistExpandable and showingTrackInfo.
        super.onCreate(savedInstanceState);

        // Must exist before onStart, which registers all three receivers on it.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio231601_activity_title);

        // The ViewStub is replaced by the radio_controls layout. With the inflated id set to
        // View.NO_ID, the inflated root keeps whatever id its own layout gives it.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (null != stub) {

            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(View.NO_ID);
            View view = stub.inflate();
            if (null == view) stub.setVisibility(View.GONE);
        }

        // Buttons are looked up only when the field is still null, the same lazy lookup
        // updatePlayButtons uses; any button missing from the layout simply gets no listener.
        if (playButton == null) playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) playButton.setOnClickListener(this);

        if (pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) pauseButton.setOnClickListener(this);

        if (stopButton == null) stopButton = (ImageButton) findViewById(R.id.stop);
        if (stopButton != null) stopButton.setOnClickListener(this);

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Fixed size tells RecyclerView that adapter changes do not change its own size, so
        // notifyDataSetChanged only rebinds rows.
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Resolved once; share text uses it when no track title or URI is available.
        if (fallbackTextRes == -1) fallbackTextRes = AppInfo.getAppNameResId(this);

        // True when the track-info dialog was showing or a metadata fetch was in progress; it is
        // only used below to choose a max cache age of 0.
        boolean desiredTrackInfoState = false;
        if (savedInstanceState != null) {

            // Show track metadata if it was being displayed.
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            desiredTrackInfoState = showingTrackInfo;

            // Restore last bad html tracker.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            // If we were getting track info, restart the job.
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // A pending fetch counts as wanting track info even if the dialog itself was not yet
            // showing.
            if (pendingItem != null) desiredTrackInfoState = true;

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            // setTrackTitle also stores the text back into statusText, so a second recreation
            // keeps it as well.
            if (statusText != null) setTrackTitle(statusText);

            // If a progress action was pending to be shown, show it when resume action is available.
            progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");

            // Show refresh action if we should.
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");

            // Restore flags for managing playlist.
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");

        } // savedInstanceState

        Intent launchIntent = getIntent();
        // Launch extras are read only on a fresh start; after recreation autoPlayTrack stays -1,
        // so rotating the screen does not replay the requested track.
        if (launchIntent != null && savedInstanceState == null) {

            // -1 means no auto-play. The index is consumed by whichever of onServiceConnected and
            // refreshList first finds both the playlist and the service.
            autoPlayTrack = launchIntent.getIntExtra("AutoPlayTrack", -1);
            launchIntent.getBooleanExtra("fromNotification", false);
        }

        // Cleared on every create; the auto-play branches in onServiceConnected and refreshList
        // play track 0 only while it is true.
        this.autoPlayPending = false;
        // While the manager is already loading or expanding, no new request is sent; the result
        // will reach PlaylistManagerReceiver once onStart registers it.
        if (Radio231601_PlaylistManager.isLoadingOrExpanding(this)) {

            // After recreation both flags come from the saved bundle, so they are recomputed only
            // for a fresh instance.
            if (savedInstanceState == null) {

                playlistExpandable = Playlist.isExpandable(this, R.array.Radio231601_track_types, R.array.Radio231601_track_files);

                refreshNeeded = playlistExpandable;
            }

            // startRefreshSpin only records progressPending when the menu does not exist yet;
            // onCreateOptionsMenu then starts the spin.
            if (Radio231601_PlaylistManager.isExpanding(this)) {
                startRefreshSpin();
            }
        } else {

            // Whether the playlist must be expanded depends only on the track types and files
            // resource arrays.
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio231601_track_types, R.array.Radio231601_track_files);

            if (playlistExpandable) {

                // The refresh menu item is shown only for expandable playlists.
                refreshNeeded = true;

                // 86400000 ms is 24 × 60 × 60 × 1000, one day, passed as MAX_AGE_MILLISECS. If the
                // manager replies PLAYLIST_NOT_LOADED, PlaylistManagerReceiver falls back to
                // expandPlaylist.
                long maxCacheTime = 86400000L;

                // With the track-info dialog showing or pending, a max age of 0 is sent instead of
                // one day.
                if (showingTrackInfo == true || desiredTrackInfoState == true) maxCacheTime = 0;

                loadPlaylist(maxCacheTime);

            } else {

                // The non-expandable path builds the playlist synchronously from the four resource
                // arrays, so it exists before onStart binds and onServiceConnected can attach it.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Radio231601/radio_playlist_790948_260045_231601";
                Playlist.PlaylistExpander trackExpander = expander.addTracks(this, R.array.Radio231601_track_files,
                        R.array.Radio231601_track_titles, R.array.Radio231601_track_descriptions,
                        R.array.Radio231601_track_types);
                trackExpander.source = Playlist.PlaylistSource.AUTOMATIC;
                // On a new instance both playlist and audioService are still null here, so
                // getShuffleMode returns SEQUENTIAL.
                trackExpander.shuffleMode = getShuffleMode();
                trackExpander.repeatMode = Playlist.RepeatMode.OFF;
                // The id is the activity class name, the same value expandPlaylist assigns, so
                // both build paths label the playlist alike.
                trackExpander.id = getClass().getName();
                playlist = trackExpander.build();

                // Creates the adapter and scrolls to the saved row; audioService is still null, so
                // its auto-play part returns early and is left to onServiceConnected.
                refreshList();
            }

        } // Radio231601_PlaylistManager.isRunning

        // Makes the hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Set up ads.
        LinearLayout adLayout
                = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.loadContentAd(this, adLayout);

        // Only stored here; the rotation is read once when the activity is created.
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (null != display) displayRotation = display.getRotation();

        // Color.WHITE is the sentinel that makes applyTheme take the text color from the toolbar
        // theme.
        applyTheme(Color.WHITE);

    } // onCreate


    @Override
    protected void onRestart() {
        super.onRestart();

        // The manager only handles expandable playlists; fixed playlists need nothing on restart.
        if (!playlistExpandable) return;

        AdHelper.refresh();

        // The manager's last status decides the action: EXPANDED triggers a new expand, SAVED a
        // load of the saved file; any other status does nothing here.
        PlaylistStatus status = Radio231601_PlaylistManager.readStatus(this);
        if (status == PlaylistStatus.EXPANDED) {

        	expandPlaylist();

        } else if (status == PlaylistStatus.SAVED) {

            // 24 × 60 × 60 × 1000 = 86,400,000 ms, the same one-day limit as onCreate; the long
            // cast makes the product a long before it is passed as the max age.
            loadPlaylist(24 * 60 * 60 * (long) 1000);
        }

    } // onRestart


    /**
     * The order below is repaint, resume the pause blink, attach or adopt a playlist, then
     * auto-play; the auto-play step needs the playlist attached first.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The service is reached through the binder's serviceRef, which may yield null, so
            // later steps check audioService again.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;
            // updatePlaybackUi does nothing unless the service already holds this activity's
            // playlist.
            updatePlaybackUi();

            if (audioService != null) {
                // A playlist that was paused while the activity was away resumes its blinking time
                // display.
                if (isPlaylistPlaying()) {

                    if (audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinker != null) blinker.start();
                    }
                }
            }

            // Without a local playlist, still loading through the manager, there is nothing to
            // attach; PlaylistManagerReceiver attaches it when the load finishes.
            if (playlist == null || audioService == null) return;

            Playlist servicePlaylist = audioService.getPlaylist();

            // An idle service with no tracks adopts this activity's playlist, with auto-play off.
            if (servicePlaylist == null || servicePlaylist.size() == 0) {

                // Attach our playlist to the service.
                audioService.setPlaylist(playlist);

                audioService.playerType = 3;
                audioService.setAutoPlay(false);

            } else {

                // When the service already holds the same playlist, the activity switches to the
                // service's instance so index and state changes the service makes show up in the
                // list. A different playlist is left alone, so other playback continues.
                if (playlist.isSamePlaylist(servicePlaylist)) {

                    playlist = servicePlaylist;

                    audioService.playerType = 3;

                    audioService.setAutoPlay(false);

                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (null != adapter) adapter.setPlaylist(servicePlaylist);
                }
            }

            // Auto-play starts only if the service is stopped, or paused on a different playlist;
            // ongoing playback is never interrupted. Example: with autoPlayTrack 2 and the service
            // playing this playlist, nothing plays, but the index is still reset to -1 so it
            // cannot fire later.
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

        // Only the flag is cleared; audioService keeps its old reference and onStop skips
        // unbinding.
        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            serviceBound = false;

        } // onServiceDisconnected

    }; // audioConnection


    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // Sets cacheBound and then sends the cache service two requests in order: switch to
            // the audio_cache.dat file first, then merge the activity's own cache file into it.
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;

            cacheService.switchFile("audio_cache.dat");

            cacheService.requestMerge("Radio231601_cache.dat");

        } // onServiceConnected

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            cacheBound = false;
            // Dropped together with the cache binding.
            cacheListener = null;

        } // onServiceDisconnected

    }; // cacheConnection

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        // The inflated menu is trimmed below: share is shown as an icon or removed, and refresh is
        // kept or removed.
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        // When shareMenuVisible is set, the share item is forced into the toolbar with the share
        // icon; otherwise the item is removed from the menu.
        if (shareMenuVisible) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (null != shareItem) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // refreshItem is kept only while the refresh item exists, because startRefreshSpin and
        // stopRefreshSpin act on it. A spin requested before the menu existed (progressPending)
        // starts now.
        if (refreshNeeded) {
            refreshItem = menu.findItem(R.id.refresh);

            if (progressPending) startRefreshSpin();

        } else {
            // With no refresh item, later spin requests only set progressPending.
            refreshItem = null;

            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio231601_activity_title);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        
    	// Any branch that leaves this false passes the item on to super.onOptionsItemSelected.
    	boolean isHandled = true;
    	
    	switch (item.getItemId()) {
		case R.id.refresh:
			
			// The list position and playback state are saved before the playlist is rebuilt by
			// expandPlaylist.
			savePlaybackState();
			
			expandPlaylist();
			
			getAnalyticsEvent();
			getActivityTitleForAnalytics();
			
			break;
			
		// With no current track in the service, the activity's own current item is formatted by
		// buildListeningText. Otherwise the service's now-playing text is used (skipped if it is
		// the no_track placeholder), followed by a space and the item URI when it is shareable.
		case R.id.share:
			
			String shareText = "";
			
			if (audioService == null || (!audioService.hasCurrentTrack())) {
				
				if (playlist != null && playlist.getCurrentIndex() != -1) {
					AudioItem shareItem = playlist.getCurrentItem();
					shareText = buildListeningText(shareItem);
				}
				
			} else {
				
				String title = audioService.getNowPlayingText();
				if (title != null && title.length() > 0) {
				
					// The placeholder text is not shared as if it were a title.
					if (!title.equals(getString(R.string.no_track))) {
						shareText = getString(R.string.listening_to, title);
					}
				}
				
				AudioItem shareItem = audioService.getCurrentItem();
				if (shareItem != null && shareItem.hasShareableUri()) {
					if (shareText.length() > 0) shareText += " ";
					shareText += shareItem.uri;
				}
			}
			
			// Falls back to the listening_to text built around the app name when nothing else
			// produced text.
			if (shareText.length() == 0) {
				shareText = getString(R.string.listening_to, AppInfo.getAppName(this, fallbackTextRes));
			}
			// A plain-text ACTION_SEND lets the user pick the app that receives the text.
			Intent sendIntent = new Intent();
			sendIntent.setAction(Intent.ACTION_SEND);
			sendIntent.setType("text/plain");
			sendIntent.putExtra(Intent.EXTRA_TEXT, shareText);
			startActivity(sendIntent);
			
			break;
			
		// The repeat items apply only when a playlist exists; otherwise the menu item goes to the
		// superclass.
		case R.id.repeat_mode_off:
			
			if (playlist != null) setRepeatMode(Playlist.RepeatMode.OFF, null);
			else isHandled = false;
			
			break;
			
		case R.id.repeat_mode_single:
			
			if (playlist != null) setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
			else isHandled = false;

			break;
			
		case R.id.repeat_mode_all:
			
			if (playlist != null) setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
			else isHandled = false;

			break;
			
		// The shuffle modes are applied with no toast (null status), and the item is still passed
		// to the superclass because isHandled is set false.
		case R.id.shuffle_mode_off:
			
			setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
			isHandled = false;
			
			break;
			
		case R.id.shuffle_mode_on:
			
			setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
			isHandled = false;
			
			break;
			
		// This item only shows the no_current_track toast.
		case R.id.goto_current_track:
			
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			
			break;
			
		// Stopping goes through startService with the service's own stop action rather than a
		// direct method call.
		case R.id.stop:
			
			if (audioService != null) {
				Intent playIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(playIntent);
			}
			
			break;
			
			default:
				
				isHandled = false;
				
				break;
		}
				
		if (!isHandled) return super.onOptionsItemSelected(item); else return true;
		
	} // onOptionsItemSelected


    /**
     * The manager receives the skeleton playlist through its static slot and the resource array
     * ids through the intent. It answers with PLAYLIST_EXPANDED, or ERROR with ERROR_EXPANDING,
     * and saves to the JSON file afterwards because SAVE_AFTER_EXPANDING is true.
     */
    private void expandPlaylist() {

        // The application context is used for the component, so the intent is tied to the app
        // rather than to this activity instance.
        Intent intent
                = new Intent("net.mivorio.dev260045.app790948.Radio231601.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio231601_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Radio231601/radio_playlist_790948_260045_231601";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.id = getClass().getName();

        // This static slot carries playlists both ways: expandPlaylist and savePlaylist put one
        // there, and PlaylistManagerReceiver reads the result back with getCurrentPlaylist.
        Radio231601_PlaylistManager.setCurrentPlaylist(expander.build());

        intent.putExtra("net.mivorio.dev260045.app790948.PlaylistManager.extra.FILES_RES_ID", R.array.Radio231601_track_files);
        intent.putExtra("net.mivorio.dev260045.app790948.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio231601_track_titles);
        intent.putExtra("net.mivorio.dev260045.app790948.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio231601_track_descriptions);
        intent.putExtra("net.mivorio.dev260045.app790948.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio231601_track_types);
        intent.putExtra("net.mivorio.dev260045.app790948.PlaylistManager.extra.FILENAME", "Radio231601_playlist.json");
        intent.putExtra("net.mivorio.dev260045.app790948.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        // The spinner runs until PlaylistManagerReceiver sees PLAYLIST_EXPANDED or an
        // ERROR_EXPANDING status.
        startRefreshSpin();
    }

    /**
     * Asynchronous: the manager replies PLAYLIST_LOADED when the file exists and is younger than
     * maxAge milliseconds, otherwise PLAYLIST_NOT_LOADED, which triggers expandPlaylist.
     */
    private void loadPlaylist(long maxAge) {

        Intent intent
                = new Intent("net.mivorio.dev260045.app790948.Radio231601.PlaylistManager.action.LOAD", null, this, Radio231601_PlaylistManager.class);

        intent.putExtra("net.mivorio.dev260045.app790948.PlaylistManager.extra.FILENAME", "Radio231601_playlist.json");
        intent.putExtra("net.mivorio.dev260045.app790948.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);

        startService(intent);
    }

    private void refreshList() {
        // Nothing can be shown before onCreate has set up the RecyclerView.
        if (recyclerView == null) return;

        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        // The first call creates the adapter; later calls only swap the playlist into the existing
        // one.
        if (adapter == null) {

            adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio231601);

            recyclerView.setAdapter(adapter);

        } else {

            PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (null != playlistAdapter) playlistAdapter.setPlaylist(playlist);
        }


        // getPreferences is the activity's default private file, where savePlaybackState stores
        // listIndex; it defaults to row 0.
        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        if (null != preferences) {

            int currentTrackIndex = preferences.getInt("listIndex", 0);

            if (layoutManager != null) layoutManager.scrollToPosition(currentTrackIndex);
        }

        // Without both a playlist and a bound service, auto-play waits for onServiceConnected,
        // which applies the same rule.
        if (playlist == null || audioService == null) return;

        Playlist currentPlaylist = audioService.getPlaylist();

        // Same rule as in onServiceConnected: play only when the service is stopped or paused on
        // another playlist, and consume the request either way.
        if (autoPlayTrack >= 0) {

            boolean samePlaylist = playlist.isSamePlaylist(currentPlaylist);

            if (audioService.isStopped() ||
                    (audioService.isPaused() && !samePlaylist)) {

                playTrack(autoPlayTrack);
            }
            autoPlayTrack = -1;
            autoPlayPending = false;

        } else if (autoPlayPending) {

            boolean samePlaylist = playlist.isSamePlaylist(currentPlaylist);

            if (audioService.isStopped() ||
                    (audioService.isPaused() && !samePlaylist)) {

                playTrack(0);
            }
            autoPlayPending = false;
        }

    } // refreshList

    private void playTrack(int index) {

        // The cursor moves even if the lookup below fails.
        if (playlist != null) playlist.setCurrentIndex(index);

        // The item comes from the adapter, not the playlist, so a missing adapter or an index
        // outside the adapter's range leaves item null and nothing plays.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

        AudioItem item = null;
        if (adapter != null) {

            item = (AudioItem) adapter.getItem(index);
        }

        if (item == null || audioService == null) return;

        // The activity's playlist is attached before the play command, so the TRACK_INDEX extra
        // indexes into this list.
        audioService.setPlaylist(playlist);
        audioService.playerType = 3;
        audioService.setAutoPlay(false);

        Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
        playIntent.putExtra("net.mivorio.dev260045.app790948.extra.TRACK_INDEX", index);
        startService(playIntent);

        // Clearing the cached view makes updatePlaybackUi fetch the new now-playing title.
        trackTitleView = null;

        // If the connection is gone, the play intent doubles as a bind intent, and the repaint
        // follows in onServiceConnected; otherwise the UI repaints at once.
        if (!serviceBound) {

            serviceBindPending = true;
            bindService(playIntent, audioConnection, Context.BIND_AUTO_CREATE);

        } else {

            updatePlaybackUi();
        }

    } // playTrack

    // Save position in track list view and the playlist's playback state.
    private void savePlaybackState() {

        // Nothing is saved when layoutManager is null, because the whole write sits inside that
        // check.
        int index = 0;
        if (layoutManager != null) {

            // findFirstCompletelyVisibleItemPosition gives -1 when no row is fully visible, for
            // example an empty list, so 0 is stored instead.
            index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == -1) index = 0;

            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {

                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);

                    if (playlist != null) {
                        // The playback state is stored by enum name together with the current
                        // index; listIndex is read back by refreshList.
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    // commit writes synchronously, so the values are on disk before onPause
                    // returns.
                    editor.commit();
                }
            }
        }

    } // savePlaybackState

    /**
     * Means the service holds this same playlist, not that audio is currently playing; most UI
     * updates depend on it so playback of another playlist does not repaint this screen.
     */
    private boolean isPlaylistPlaying() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    private void showRationaleDialog(String message, DialogInterface.OnClickListener okListener,
                                     DialogInterface.OnCancelListener cancelListener) {

        // Both buttons share okListener, which tells them apart by the which argument;
        // cancelListener covers back presses and touches outside.
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, okListener)
                .setNegativeButton(android.R.string.cancel, okListener)
                .setOnCancelListener(cancelListener)
                .create().show();
    }

    /**
     * The pending sound action (one of the RC_WRITE_* codes) kept across the permission and
     * settings round trips; -1 means none.
     */
    private int requestCode = -1;
    /**
     * The track position for the pending action, despite its name; -1 means none.
     */
    private int requestType = -1;

    /**
     * Codes 1 to 3 serve both as permission request codes and as switch keys that pick the
     * RingtoneManager type.
     */
    private static final int RC_WRITE_EXTERNAL_STORAGE_RINGTONE = 1;
    private static final int RC_WRITE_EXTERNAL_STORAGE_NOTIFICATION = 2;
    private static final int RC_WRITE_EXTERNAL_STORAGE_ALARM = 3;
    /**
     * Activity-result code for the system write-settings screen, checked in onActivityResult.
     */
    private static final int RC_WRITE_SETTINGS = 50;

    /**
     * A missing TelephonyManager counts as telephony present; PHONE_TYPE_NONE, as on a device
     * without a phone radio, makes ringtone entries hidden and refused.
     */
    private boolean hasTelephony() {

        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return (tm == null) || (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    private boolean canWriteSettings() {

        // From API 23 the WRITE_SETTINGS access is granted by the user on a system screen; earlier
        // versions need no check.
        if (Build.VERSION.SDK_INT >= 23) {

            return Settings.System.canWrite(this);

        } else return true;
    }

    private void requestWriteSettings(final int type, final int position) {

        // Stored first so onActivityResult can resume the same action once the user returns from
        // settings.
        requestCode = type;
        requestType = position;

        String message = getString(R.string.write_settings_permission_request);
        showRationaleDialog(message,

                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Opens the system screen for this app's package with
                                // RC_WRITE_SETTINGS, so the return lands in onActivityResult.
                                Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:net.mivorio.dev260045.app790948"));
                                startActivityForResult(intent, RC_WRITE_SETTINGS);

                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:

                                // Declining, or any other button, abandons the pending action.
                                requestCode = -1;
                                requestType = -1;

                                break;
                        }
                    }
                },

                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {

                        requestCode = -1;
                        requestType = -1;
                    }
                });
    } // requestWriteSettings

    /**
     * There are three outcomes. If storage permission is granted, the sound is set at once; if a
     * rationale is needed, the dialog is shown first; otherwise the permission is requested
     * directly. The last two finish in onRequestPermissionsResult, which reads requestType for the
     * position.
     */
    private void setSoundWithPermission(int requestCode, int position) {

        this.requestCode = requestCode;
        this.requestType = position;

        if (ActivityCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED) {

            // Permission has not been granted yet. Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                // Show explanation to the user *asynchronously* -- don't block
                String message = getString(R.string.file_save_permission_request);
                showRationaleDialog(message,

                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                                switch (which) {
                                    // The pending RC code is passed as the request code, so
                                    // onRequestPermissionsResult knows which sound type to set.
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // Show file save permission dialog and wait for response.
                                        ActivityCompat.requestPermissions(Radio231601.this,
                                                new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                Radio231601.this.requestCode);

                                        break;

                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:

                                        Radio231601.this.requestCode = -1;
                                        Radio231601.this.requestType = -1;

                                        break;
                                }
                            }
                        },

                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {

                                Radio231601.this.requestCode = -1;
                                Radio231601.this.requestType = -1;
                            }
                        });

            } else {

                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);

            } // shouldShowRequestPermissionRationale

        } else { // WRITE_EXTERNAL_STORAGE permission granted

            // Maps the RC code to the matching RingtoneManager type; any other code sets nothing.
            switch (requestCode) {

                case RC_WRITE_EXTERNAL_STORAGE_RINGTONE:

                    setAsSound(position, RingtoneManager.TYPE_RINGTONE);

                    break;

                case RC_WRITE_EXTERNAL_STORAGE_NOTIFICATION:

                    setAsSound(position, RingtoneManager.TYPE_NOTIFICATION);

                    break;

                case RC_WRITE_EXTERNAL_STORAGE_ALARM:

                    setAsSound(position, RingtoneManager.TYPE_ALARM);

                    break;

            } // requestCode

            // Cleared once the action is done, so a later settings or permission callback does not
            // repeat it.
            this.requestCode = -1;
            this.requestType = -1;

        } // ActivityCompat.checkSelfPermission
    } // setSoundWithPermission

    // Callback with the request from calling requestPermissions(...)
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[],
                                           int[] grantResults) {
        // An empty grantResults, a cancelled request, sets nothing. Each of the three codes sets
        // the matching sound for the stored position, and other codes go to the superclass.
        switch (requestCode) {

            case RC_WRITE_EXTERNAL_STORAGE_RINGTONE: {

                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    // WRITE_EXTERNAL_STORAGE was granted, so continue with what we were doing.
                    setAsSound(requestType, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            } // RC_WRITE_EXTERNAL_STORAGE_RINGTONE

            case RC_WRITE_EXTERNAL_STORAGE_NOTIFICATION: {

                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    // WRITE_EXTERNAL_STORAGE was granted, so continue with what we were doing.
                    setAsSound(requestType, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            } // RC_WRITE_EXTERNAL_STORAGE_NOTIFICATION

            case RC_WRITE_EXTERNAL_STORAGE_ALARM: {

                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    // WRITE_EXTERNAL_STORAGE was granted, so continue with what we were doing.
                    setAsSound(requestType, RingtoneManager.TYPE_ALARM);
                }
                break;

            } // RC_WRITE_EXTERNAL_STORAGE_ALARM

            default: {

                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }

        } // requestCode

        // Cleared for every code, including the superclass cases.
        this.requestCode = -1;
        this.requestType = -1;
    } // onRequestPermissionsResult

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        if (requestCode == RC_WRITE_SETTINGS) {

            // The write permission is checked again directly instead of relying on resultCode from
            // the settings screen.
            if (canWriteSettings()) {

                if (this.requestCode != -1 && this.requestType != -1) {

                    // With write access granted, the flow continues to the storage-permission step
                    // using the stored action and position.
                    setSoundWithPermission(this.requestCode, this.requestType);
                }

            } else {
                this.requestCode = -1;
                this.requestType = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    } // onActivityResult

    /**
     * It repaints the title, the time and the play/pause buttons, and restarts the one-second
     * progress timer while audio plays. It is a no-op unless the service holds this playlist.
     */
    private void updatePlaybackUi() {

        if (audioService == null) return;

        if (!isPlaylistPlaying()) return;

        if (audioService.hasCurrentTrack()) {

            // The title is filled only when no title view is cached; onStop and playTrack clear
            // the cache to force a refresh.
            if (trackTitleView == null) setTrackTitle(audioService.getNowPlayingText());

            int position = audioService.getPosition();
            // -1 from getPosition means no position is known, shown as 0:00.
            String positionText = (position != -1) ? TimeFormatter.format(position) : "0:00";
            setTimeText(positionText);

            if (audioService.isPlaying()) {
                if (timeView != null) {
                    // Removing earlier callbacks first keeps a single progressUpdater chain, since
                    // repeated calls would otherwise post duplicates that tick faster.
                    timeView.removeCallbacks(progressUpdater);
                    timeView.postDelayed(progressUpdater, 1000);
                }
            }

        } else {

            setTimeText("0:00");
        }

        updatePlayButtons(audioService.isPlaying());
    }

    private void updatePlayButtons(boolean isPlaying) {

        // Pause shows only when audio plays and the service holds this playlist. Example: the
        // service is playing another list, so isPlaying is true but this screen still shows play.
        boolean playerIsPlaying = isPlaying && isPlaylistPlaying();

        // Exactly one of play and pause is visible after this method.
        if (playButton == null) playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) {
            if (playerIsPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) {
            if (playerIsPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private void setTimeText(String timeText) {

        if (timeView == null) timeView = (TextView) findViewById(R.id.time_current);
        if (timeView != null) timeView.setText(timeText);
    }

    private void setTrackTitle(String title) {

        // statusText is updated even when the view is missing, so onSaveInstanceState keeps the
        // latest text.
        statusText = title;
        if (trackTitleView == null) trackTitleView = (TextView) findViewById(R.id.track_title);
        if (trackTitleView != null) trackTitleView.setText(title);
    }


    /**
     * Maps the three RingtoneManager types to their label strings; any other type throws
     * IllegalArgumentException. Callers pass only the three types handled here.
     */
    private String getSoundLabel(int type) {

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

        return getString(resId);
    }

    private void setAsSound(int index, final int soundType) {

        // Check that the SDCard is mounted.
        String state = Environment.getExternalStorageState();
        // The checks run in order: storage mounted, playlist present, valid index, not a live
        // stream, ringtone only with telephony. Each failure shows a toast and returns before
        // SetRingtoneService is started.
        if (!Environment.MEDIA_MOUNTED.equals(state)) {

            String message = getString(R.string.unable_to_set_no_external_storage, getSoundLabel(soundType));
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();

            return;
        }

        if (playlist == null) {

            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();

            return;
        }

        AudioItem currentItem = null;
        // isValidIndex guards getItem, so an out-of-range position reaches the selected-item error
        // toast instead of a failed lookup.
        if (playlist.isValidIndex(index)) currentItem = playlist.getItem(index);

        if (currentItem == null) {

            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();

            return;
        }

        // Live streams have no file that could become a sound.
        if (currentItem.type.isLiveStream()) {

            String message = getString(R.string.unable_to_set_live_stream, getSoundLabel(soundType));
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();

            return;
        }

        if (!hasTelephony() && soundType == RingtoneManager.TYPE_RINGTONE) {

            String message = getString(R.string.unable_to_set_ringtone_on_wifi);
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();

            return;
        }

        // The item, the playlist's folder and the sound type travel to SetRingtoneService as
        // extras.
        Intent intent
                = new Intent(this, SetRingtoneService.class);
        intent.putExtra("net.mivorio.dev260045.app790948.SetRingtoneService.AUDIO_ITEM", currentItem);
        intent.putExtra("net.mivorio.dev260045.app790948.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
        intent.putExtra("net.mivorio.dev260045.app790948.SetRingtoneService.RINGTONE_TYPE", soundType);

        startService(intent);

    } // setAsSound

    @Override
    public void onClick(View v)
    {
        // Handles the control-strip buttons and the shuffle and repeat indicators by view id; prev
        // and next act on the local playlist when the service holds another one.
        if (v == null) return;

        int id = v.getId();
        if (id == R.id.play) {

            if (audioService == null) return;

            // Play always attaches this playlist first, replacing whatever the service held.
            audioService.setPlaylist(playlist);

            audioService.playerType = 3;

            Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            // The playlist's current index is sent; with no playlist the index is 0.
            int trackIndex = (playlist != null) ? playlist.getCurrentIndex() : 0;
            playIntent.putExtra("net.mivorio.dev260045.app790948.extra.TRACK_INDEX", trackIndex);
            playIntent.putExtra("net.mivorio.dev260045.app790948.extra.PLAYER_TYPE", 3);
            startService(playIntent);

            this.getAnalyticsEvent();
            this.getActivityTitleForAnalytics();

        } else if (id == R.id.pause) {

            // Pause and stop are sent as intents to the service class, so they reach whichever
            // instance is running.
            if (audioService == null) return;
            
            Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
            startService(pauseIntent);

        } else if (id == R.id.stop) {

            if (audioService == null) return ;
            
            Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
            startService(stopIntent);

        } else if (id == R.id.prev) {
            
            // When the service holds this playlist it handles the move; otherwise only the local
            // cursor moves and the rows are redrawn.
            if (isPlaylistPlaying()) {
                Intent stopIntent = new Intent(audioService.getPreviousAction(), null,
                        this, audioService.getClass());
                startService(stopIntent);

            } else if (playlist != null) {

                playlist.previous();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (null != adapter) adapter.notifyDataSetChanged();

            } else {

                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            
            }
        
        } else if (id == R.id.next) {
            
            // Same split as prev: the service advances when it holds this playlist, otherwise the
            // local playlist advances with AdvanceMode.MANUAL.
            if (isPlaylistPlaying()) {
                Intent stopIntent = new Intent(audioService.getNextAction(), null,
                        this, audioService.getClass());
                startService(stopIntent);

            } else if (playlist != null) {

                // Advance playlist only.
                playlist.advance(Playlist.AdvanceMode.MANUAL);

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (null != adapter) adapter.notifyDataSetChanged();

            } else {

                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();

            }

        } else if (id == R.id.indicator_shuffle) {

            // Swap mode
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                // Toggles between SEQUENTIAL and SHUFFLE with a confirming toast; any mode other
                // than SEQUENTIAL counts as shuffle on.
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }

        } else if (id == R.id.indicator_repeat) {

            // With no playlist the mode is treated as OFF. The cycle is OFF to ONE_TRACK to
            // ALL_TRACKS and back to OFF.
            Playlist.RepeatMode mode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
            switch (mode) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
            }
        }

    } // onClick

    @Override
    public void onItemClick(int position) {
        // Negative positions, such as RecyclerView's NO_POSITION of -1, are ignored.
        if (position < 0) return;

        playTrack(position);

        getAnalyticsEvent();
        getActivityTitleForAnalytics();
    } // onTrackClick

    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        // Each entry's item id is the row position, and its group id selects the action in
        // onContextItemSelected.
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                // Group 6 (track info) is added only when the item exists; otherwise a generic
                // header is used.
                menu.setHeaderTitle(item.title);
                // Group 6 shows the track info.
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else
            	menu.setHeaderTitle(R.string.audio_context_menu_title);
            
            // With the default flags only share is added; ringtone, notification and alarm need
            // their option flags, and ringtone also needs telephony.
            if (ringtoneOption && hasTelephony()) menu.add(MenuGroupIds.RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
            if (notificationOption) menu.add(MenuGroupIds.NOTIFICATION_SOUND, position, 0, R.string.audio_context_menu_notification_sound);
            if (alarmOption) menu.add(MenuGroupIds.ALARM_SOUND, position, 0, R.string.audio_context_menu_alarm_sound);
            if (shareOption) menu.add(MenuGroupIds.SHARE, position, 0, R.string.audio_context_menu_share);
        }
    } // onCreateTrackMenu

    /**
     * The item id carries the track position and the group id the action. Every handled group
     * returns true even when nothing happened; unknown groups and id -1 go to the superclass.
     */
    @Override
	public boolean onContextItemSelected(MenuItem item) {
		
    	Intent intent = null;
    	AudioItem contextItem = null;
    	
		int index = item.getItemId();
		if (index != -1) {
		    
		    switch (item.getGroupId()) {
		        
		        // The ringtone, notification and alarm groups take the same path: write-settings
		        // access first, then storage permission, then setAsSound.
		        case MenuGroupIds.RINGTONE:
		            
		            if (ringtoneOption) {
		                if (canWriteSettings()) {
		                    setSoundWithPermission(RC_WRITE_EXTERNAL_STORAGE_RINGTONE, index);
		                } else {
		                    requestWriteSettings(RC_WRITE_EXTERNAL_STORAGE_RINGTONE, index);
		                }
		            }
		                                
	                return true;
		            
		        case MenuGroupIds.SHARE:
		            
		            if (shareOption) {
		                if (playlist != null) {
		                    
		                    // getItem is called without an isValidIndex check here; a null item
		                    // leads to the error toast.
		                    contextItem = playlist.getItem(index);

		                    if (contextItem != null) {
		                        
		                        String shareText = buildListeningText(contextItem);
		                        // Falls back to the app-name text when the listening text is
		                        // empty.
		                        if (shareText.length() == 0) {
		                            shareText = getString(R.string.listening_to, AppInfo.getAppName(this, fallbackTextRes));
		                        }
		                        
		                        intent = new Intent();
		                        intent.setAction(Intent.ACTION_SEND);
		                        intent.setType("text/plain");
		                        intent.putExtra(Intent.EXTRA_TEXT, shareText);
		                        
		                    } else {
		                        
		                        Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
		                    }
		                    
		                } else {
		                    
		                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		                }
		                
		                if (intent != null) {
		                    
		                    startActivity(intent);
		                    
		                    return true;
		                }
		            }
	                
	                return true;
		        
	            case MenuGroupIds.NOTIFICATION_SOUND:
	                
	                if (notificationOption) {
	                    if (canWriteSettings()) {
	                        setSoundWithPermission(RC_WRITE_EXTERNAL_STORAGE_NOTIFICATION, index);
	                    } else {
	                        requestWriteSettings(RC_WRITE_EXTERNAL_STORAGE_NOTIFICATION, index);
	                    }
	                }

	                return true;
                
	        case MenuGroupIds.ALARM_SOUND:
	            
	            if (alarmOption) {
	                if (canWriteSettings()) {
	                    setSoundWithPermission(RC_WRITE_EXTERNAL_STORAGE_ALARM, index);
	                } else {
	                    requestWriteSettings(RC_WRITE_EXTERNAL_STORAGE_ALARM, index);
	                }
	            }

                return true;
            
	        // Groups 14 and 15 both play the chosen track.
	        case 14:
	        case 15:
	            // Play the track.

	            playTrack(index);
	            
	            this.getAnalyticsEvent();
	            this.getActivityTitleForAnalytics();

                return true;
            
	        // Pause and stop (16 and 17) act only when the service holds this playlist and the
	        // position is its current track; otherwise the item is consumed silently.
	        case 16:
	            // Pause the current track.

	            if (audioService != null && playlist != null) {

                    if (playlist.isSamePlaylist(audioService.getPlaylist())) {

                        if (playlist.isCurrentIndex(index)) {
                            
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);

                            Intent playIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(playIntent);

                            return true;
                            
                        } // playlist.isCurrentIndex
                        
                    } // playlist.isSamePlaylist(audioService.getPlaylist())
                    
                } // audioService != null && playlist != null

                return true;
            
	        case 17:
	            // Stop the current track.
	            
	            if (audioService != null && playlist != null) {

	                if (playlist.isSamePlaylist(audioService.getPlaylist())) {
	                    
	                    if (playlist.isCurrentIndex(index)) {
	                    
	                        audioService.playerType = 3;
	                        audioService.setAutoPlay(false);

	                        Intent playIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
	                        startService(playIntent);

	                        return true;
	                        
	                    } // playlist.isCurrentIndex
	                    
	                } // playlist.isSamePlaylist(audioService.getPlaylist())
	                
	            } // audioService != null && playlist != null

                return true;
           
	        // Starts a download of a downloadable, non-live item, through the bound cache service
	        // when present or else through a DOWNLOAD intent with AUTOPLAY false.
	        case 12:
	            // Download the track.
	            
	            if (playlist != null) {
	                
	                contextItem = playlist.getItem(index);
	                if (contextItem != null && contextItem.isDownloadable() && (!contextItem.type.isLiveStream())) {
	                    
	                    if (cacheService != null) {

	                        cacheService.download(contextItem.uri);

	                        return true;
	                    }

	                    intent = new Intent("net.mivorio.dev260045.app790948.AudioCache.action.DOWNLOAD",
	                            null, getApplicationContext(), AudioCacheService.class);
	                    intent.putExtra("net.mivorio.dev260045.app790948.extra.FROM_URI", contextItem.uri);
	                    intent.putExtra("net.mivorio.dev260045.app790948.extra.AUTOPLAY", false);
	                    startService(intent);
	                    
	                    return true;
	                    
	                } // contextItem

	            } // playlist
	            
                return true;
            
	        // Download and play: a play intent for this track is wrapped in a PendingIntent and
	        // queued with the download, so AudioService can be started when the file is ready. It
	        // also carries a nested PendingIntent that reloads the playlist file.
	        case 11:
	            // Download the track and play it when done.
	            
	            if (playlist != null) {
	                
	                contextItem = playlist.getItem(index);
	                if (contextItem != null && contextItem.isDownloadable() && (!contextItem.type.isLiveStream())) {
	                    
	                    // Fresh request codes from RequestCodes.next keep these PendingIntents
	                    // from matching earlier ones; with flags 0, a match would return the
	                    // existing PendingIntent with its old extras.
	                    final int requestCode = RequestCodes.next();
	                    
	                    Playlist currentPlaylist = playlist;
	                    String pendingTrackTitle = contextItem.title;

	                    Intent playIntent = new Intent("net.mivorio.dev260045.app790948.audio.action.PLAY", null, this, AudioService.class);
	                    playIntent.putExtra("net.mivorio.dev260045.app790948.extra.TRACK_INDEX", index);
	                    playIntent.putExtra("net.mivorio.dev260045.app790948.extra.PLAYER_TYPE", 3);
	                    // The playlist id, manager prefix and load intent let the play step find
	                    // this playlist even if the activity is gone by then.
	                    if (currentPlaylist != null) playIntent.putExtra("net.mivorio.dev260045.app790948.extra.PLAYLIST_ID", currentPlaylist.id);
	                    playIntent.putExtra("net.mivorio.dev260045.app790948.extra.PLAYLIST_MANAGER_PREFIX", Radio231601_PlaylistManager.getActionPrefix());
	                    
	                    // The title is added only when non-empty.
	                    if (pendingTrackTitle != null && !pendingTrackTitle.isEmpty()) {
	                        playIntent.putExtra("net.mivorio.dev260045.app790948.extra.TITLE", pendingTrackTitle);
	                    }
	                    
	                    Intent loadPlaylistIntent
	                                            = Radio231601_PlaylistManager.createLoadIntent(this, "Radio231601_playlist.json");
	                    playIntent.putExtra("net.mivorio.dev260045.app790948.extra.PLAYLIST_LOAD_INTENT",
	                                                                PendingIntent.getService(this, RequestCodes.next(), loadPlaylistIntent, 0));
	                    
	                    PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
	                    
	                    if (pendingIntent != null) {
	                        
	                        if (cacheService != null) {
	                            
	                            // With a bound cache service the download is queued directly, with
	                            // the play PendingIntent attached.
	                            cacheService.queueDownload(contextItem.uri, false, true, pendingIntent);
	                            
	                        } else {
	                            
	                            // Otherwise the DOWNLOAD intent carries AUTOPLAY true and the play
	                            // PendingIntent as extras.
	                            Intent downloadIntent
	                                    = new Intent("net.mivorio.dev260045.app790948.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
	                            downloadIntent.putExtra("net.mivorio.dev260045.app790948.extra.FROM_URI", contextItem.uri);
	                            downloadIntent.putExtra("net.mivorio.dev260045.app790948.extra.AUTOPLAY", true);
	                            downloadIntent.putExtra("net.mivorio.dev260045.app790948.extra.AUTOPLAY_INTENT", pendingIntent);
	                            startService(downloadIntent);

	                        } // cacheService

	                        this.getAnalyticsEvent();
	                        this.getActivityTitleForAnalytics();
	                        
                            return true;

	                    } else {
	                        
	                        // Reached only if PendingIntent.getService returned null.
	                        String message = getString(R.string.error_unable_to_start_audio_service);
	                        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
	                        
	                        return true;
	                        
	                    } // pendingIntent
	                    
	                } // contextItem && isDownloadable &&
	                
	            } // playlist
	            
                return true;
            
	        // Cancelling needs the bound cache service; without it the item is consumed silently.
	        case 13:
	            // Cancel the download.
	            
	            if (playlist != null && cacheService != null) {
	                
	                contextItem = playlist.getItem(index);
	                if (contextItem != null) {
	                    
	                    cacheService.cancelDownload(contextItem.uri);
	                    
	                    return true;
	                    
	                } // contextItem
	                
	            } // playlist
	            
                return true;
            
	        // Deletes the cached file through the bound service when present, else through a
	        // DELETE intent.
	        case 19:
	            // Delete the downloaded file.
	            
	            if (playlist != null) {

	                contextItem = playlist.getItem(index);
	                if (contextItem != null) {
	                
	                    if (cacheService != null) {

	                        cacheService.deleteItem(contextItem.uri);

                            return true;
                            
                        } else {

                            intent = new Intent(
                                                        "net.mivorio.dev260045.app790948.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("net.mivorio.dev260045.app790948.extra.FROM_URI", contextItem.uri);
                            startService(intent);
                            
                            return true;
                        }
	                    
	                } // contextItem
	                
	            } // playlist
	            
                return true;
            
            // Clears a track's unavailable state. For the service's current track of this playlist
            // the playback position is also reset; in every case the cache progress goes to 0 when
            // the cache service is bound. Rows are redrawn only when something changed.
            case 18:
                // Clear the track's unavailable state.

                if (audioService != null && playlist != null) {

                    boolean dataChanged = false;

                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {

                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);

                        audioService.resetPosition();

                        if (cacheService != null) {
                            cacheService.updateProgress(playlist.getUri(index), 0);
                        } // cacheService

                        dataChanged = true;

                    } else if (cacheService != null) {

                        cacheService.updateProgress(playlist.getUri(index), 0);

                        dataChanged = true;
                    }

                    if (dataChanged) {

                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (null != adapter) {
                            adapter.notifyDataSetChanged();

                            return true;
                        }
                    }

                } // audioService && playlist

                return true;

	        // Shows the fetching dialog for the item; onPrepareDialog then starts the metadata
	        // task that matches the item type.
	        case 6:
	            // Show the track info.
	            
	            contextItem = null;

	            if (playlist != null) contextItem = playlist.getItem(index);
	            if (contextItem != null) {
	                    
	                contextItem.type.isLiveStream();

	                // The pending item is what onPrepareDialog reads to pick the fetch task.
	                pendingItem = contextItem;
	                showDialog(DialogIds.FETCHING_TRACK_INFO);
	                
	            } // contextItem
	            
	            return true;
	            
	    } // item.getGroupId
	            
		} // index
		
		return super.onContextItemSelected(item);
	}

	void showTrackInfo(final AudioItem item, final TrackInfo2 info) {

        // The fetch is over, so the task and pending item are released before the dialog swap.
        metadataTask = null;
        pendingItem = null;
        if (handler != null) {
            // The dialog changes are posted to the handler created on the main thread, so they run
            // on the UI thread whichever thread delivers the result.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DialogIds.FETCHING_TRACK_INFO);

                    // With no metadata, only the item title is shown and the stream section stays
                    // empty, which onPrepareDialog hides.
                    if (info == null || info == TrackInfo2.empty()) {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";

                    } else {
                        String newline = System.getProperty("line.separator");

                        String title = item.title;
                        String trackTitle = info.getSongTitle();
                        // Example: item "Station X" and song "Track Y" give "Station X", a blank
                        // line, then "Track Y" on its own line.
                        if (trackTitle.length() > 0) title = title + (newline + newline) + trackTitle;
                        trackInfoTitle = title;

                        // A non-zero status reads as online; then come listener counts, peak, max
                        // and bitrate, one per line.
                        String shoutcastText = getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
                        shoutcastText = shoutcastText + (newline + getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners));
                        shoutcastText = shoutcastText + (newline + getString(R.string.metadata_peak_listeners, info.peakListeners));
                        shoutcastText = shoutcastText + (newline + getString(R.string.metadata_max_listeners, info.maxListeners));
                        shoutcastText = shoutcastText + (newline + getString(R.string.metadata_bitrate, info.bitrate));

                        trackInfoShoutcast = shoutcastText;
                    }

                    // Artist, album and year are cleared, so onPrepareDialog hides those sections;
                    // only the title, stream and description sections can show.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;

                    // A new info dialog starts at the top, unlike a restored one.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DialogIds.TRACK_INFO);

                    isNewHtml(item.uri);

                } // run
            });
        } // handler

    } // showTrackInfo


	/**
	 * Builds the share text for one item; the result always passes through the listening_to
	 * format, so it is never the raw empty string.
	 */
	private String buildListeningText(AudioItem item) {

        String shareText = "";

        if (item != null) {

            String title = item.title;
            if (title != null && title.length() > 0) {

                String podcastAlbum = item.album;
                String trackYear = item.year;
                String podcastArtist = item.artist;

                boolean hasAlbum = false;
                boolean hasYear = (trackYear != null && trackYear.length() > 0);
                boolean hasArtist = false;

                if (podcastAlbum != null && podcastAlbum.length() > 0) hasAlbum = true;

                if (podcastArtist != null && podcastArtist.length() > 0) hasArtist = true;

                // Example: title "Morning Show", album "Live", no year, artist "DJ" gives "Morning
                // Show (Live, DJ)"; with only a year, "Morning Show (2001)" style.
                if (hasAlbum || hasYear || hasArtist) {

                    title += " (";

                    if (hasAlbum) {
                        title += podcastAlbum;
                        if (hasYear) title += ", " + trackYear;
                        if (hasArtist) title += ", " + podcastArtist;

                    } else if (hasYear) {
                        title += trackYear;
                        if (hasArtist) title += ", " + podcastArtist;

                    } else if (hasArtist) {
                        title += podcastArtist;
                    }

                    title += ")";
                }

                // A shareable URI is appended after a space.
                if (item.hasShareableUri()) {
                    if (title.length() > 0) title += " ";
                    title += item.uri;
                }

                shareText = title;

            } else {

                // Without a title the URI alone is used; with neither, an empty string is
                // formatted.
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    shareText = item.uri;
                }
            }
        }

        shareText = getString(R.string.listening_to, shareText);

        return shareText;
    }


    /**
     * Both the activity and service playlists get the mode (they may be the same object), and the
     * mode name is stored as PLAYLIST_MODE; a toast appears only for a non-empty status.
     */
    private void setPlaylistMode(Playlist.ShuffleMode mode, String status) {

        if (playlist != null) playlist.shuffleMode = mode;

        Playlist servicePlaylist = (audioService != null) ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) servicePlaylist.shuffleMode = mode;

        SharedPreferences settings = getPrefs();
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if (status != null && status.length() > 0) showToast(status);
    }

    /**
     * The service gets the mode through its setter while the local playlist field is set directly,
     * and the name is stored as REPEAT_MODE.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String status) {

        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }

        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        SharedPreferences settings = getPrefs();
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (status != null && status.length() > 0) showToast(status);
    }


    /**
     * One Toast is reused, so rapid taps replace its text instead of queueing several toasts.
     */
    private Toast toast = null;
    private void showToast(String status) {

        if (status != null && status.length() > 0) {
            if (toast == null) toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null) {
                toast.setText(status);
                toast.show();
            }
        }
    }

    /**
     * Precedence: the local playlist's mode, then the service's, then SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode() {

        Playlist.ShuffleMode mode = null;
        if (mode == null) {
            if (playlist != null) return playlist.shuffleMode;
            if (audioService != null) return audioService.getShuffleMode();
            mode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return mode;
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }

    } // AudioCacheServiceReceiver

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
    	@Override
    	public void onReceive(Context context, Intent intent) {

    		String action = intent.getAction();
    		if ("net.mivorio.dev260045.app790948.SetRingtoneService.RINGTONE_SET".equals(action)) {
    			
    		} else if ("net.mivorio.dev260045.app790948.SetRingtoneService.ERROR".equals(action)) {
    			
    		}
    	}
    }

    /**
     * Every broadcast is ignored unless the service holds this playlist, so another screen's
     * playback cannot change these controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            if (!isPlaylistPlaying()) return;

            if ("net.mivorio.dev260045.app790948.broadcast.STATE_CHANGED".equals(action)) {

                String state = intent.getStringExtra("net.mivorio.dev260045.app790948.extra.STATE");
                intent.getIntExtra("net.mivorio.dev260045.app790948.extra.PLAYER_TYPE", 0);

                // The STATE extra must be a PlaybackState name; Enum.valueOf throws for null or an
                // unknown name.
                switch (AudioService.PlaybackState.valueOf(state)) {

                    // While preparing, the pause button is shown and the progress is zeroed ahead
                    // of playback.
                    case Preparing:

                        if (audioService != null) setTrackTitle(audioService.getNowPlayingText());
                        updatePlayButtons(true);
                        stopBlinking();
                        if (seekBar != null) seekBar.setProgress(0);
                        setTimeText("0:00");

                        break;

                    // On stop the title is blanked unless it already shows the no_track
                    // placeholder.
                    case Stopped:

                        resetProgress();
                        updatePlayButtons(false);
                        stopBlinking();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }

                        break;

                    case Playing:

                        updatePlaybackUi();
                        updatePlayButtons(true);
                        stopBlinking();

                        break;

                    // A pause shows play and starts blinking the time text.
                    case Paused:

                        updatePlayButtons(false);
                        if (blinker != null) blinker.start();

                        break;

                    default:

                        break;
                }

                // Any state change redraws the rows so per-track indicators follow.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (null != adapter) adapter.notifyDataSetChanged();

            } else if ("net.mivorio.dev260045.app790948.broadcast.POSITION_CHANGED".equals(action)) {

                // A missing position extra reads as 0.
                int position = intent.getIntExtra("net.mivorio.dev260045.app790948.extra.SEEK_POSITION", 0);
                if (seekBar != null) seekBar.setProgress(position);
                setTimeText(TimeFormatter.format(position));

            } else if ("net.mivorio.dev260045.app790948.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {

                String text = intent.getStringExtra("net.mivorio.dev260045.app790948.extra.NOW_PLAYING_TEXT");
                // Empty text becomes the no_track placeholder. A non-empty text arriving after the
                // service stopped is blanked unless the title already shows the placeholder.
                if (text != null && text.length() != 0) {

                    // Don't show stale text once playback has stopped.
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
                            && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        text = "";
                    }

                } else {

                    text = getString(R.string.no_track);
                }

                setTrackTitle(text);

            } else if ("net.mivorio.dev260045.app790948.broadcast.TRACK_CHANGED".equals(action)) {

            } else if ("net.mivorio.dev260045.app790948.broadcast.ERROR".equals(action)) {

                // Errors replace the title line.
                String errorMessage = intent.getStringExtra("net.mivorio.dev260045.app790948.extra.ERROR_MESSAGE");
                if (errorMessage != null) setTrackTitle(errorMessage);
            }
        }
    }

    private SetRingtoneReceiver   ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    // Moves the service's current track and state into the given playlist and attaches it to the service.
    private void attachPlaylistToService(Playlist newPlaylist) {

        // If the service playlist does not match the current one but is the same playlist as
        // newPlaylist, the current track is carried into newPlaylist. The service's own index is
        // used when its item matches the service's current item; otherwise the item is looked up
        // by identity, then by URI. Example: a playing item at index 4 of the old copy found at 5
        // in the new list sets index 5.
        if (audioService != null && newPlaylist != null) {

            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {

                Playlist.ensureInitialized();
                if (!servicePlaylist.matches(playlist)) {

                    // A different playlist is left attached; the return also skips setPlaylist
                    // below.
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) return;

                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {

                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {

                            index = newPlaylist.indexOf(item);
                            if (index == -1) index = newPlaylist.indexOfUri(item.uri);

                        } else {

                            index = -1;
                        }
                    }

                    // An index not found (-1) leaves newPlaylist's cursor unchanged.
                    if (newPlaylist.isValidIndex(index)) newPlaylist.setCurrentIndex(index);
                }

                // The playback state is copied whenever the service holds any playlist.
                newPlaylist.playbackState = audioService.getState();
            }

            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
            {
            String action = intent.getAction();

            // The service's playlist is compared with the old playlist before it is replaced;
            // samePlaylist can only be true when audioService is non-null, so the later
            // setPlaylist call is safe.
            if ("net.mivorio.dev260045.app790948.Radio231601.PlaylistManager.broadcast.PLAYLIST_LOADED"
                .equals(action)) {

                boolean samePlaylist = false;
                if (audioService != null) {

                    Playlist testPlaylist = audioService.getPlaylist();
                    samePlaylist = (testPlaylist == null) ||
                                   testPlaylist.isSamePlaylist(playlist);
                    testPlaylist = null;
                }

                // Every load resets repeat to OFF, while the shuffle mode carries over from the
                // playlist being replaced.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;

                Playlist.ShuffleMode shuffleMode
                                   = getShuffleMode();

                Playlist newPlaylist
                                   = Radio231601_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {

                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // The attach must come before refreshList, so the list and auto-play see the
                    // carried-over index and state.
                    attachPlaylistToService(playlist);

                    refreshList();

                    // The loaded playlist is written straight back through the manager.
                    savePlaylist();

                    if (samePlaylist) {

                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    updatePlaybackUi();

                    if (audioService != null) {
                        if (isPlaylistPlaying()) {

                            if (audioService.getState() == AudioService.PlaybackState.Paused) {
                                if (blinker != null) blinker.start();
                            }
                        }
                    }

                } // newPlaylist != null
            } else if ("net.mivorio.dev260045.app790948.Radio231601.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                .equals(action)) {

                // A missing or stale file falls back to rebuilding the playlist.
                expandPlaylist();

            } else if ("net.mivorio.dev260045.app790948.Radio231601.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                .equals(action)) {

                // Same as the load branch except that nothing is saved here (the expand request
                // asked the manager to save) and the spinner always stops, even without a
                // playlist.
                boolean samePlaylist = false;
                if (audioService != null) {

                    Playlist testPlaylist = audioService.getPlaylist();
                    samePlaylist = (testPlaylist == null) ||
                                   testPlaylist.isSamePlaylist(playlist);
                    testPlaylist = null;
                }

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;

                Playlist.ShuffleMode shuffleMode
                                   = getShuffleMode();

                Playlist newPlaylist
                                   = Radio231601_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {

                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    attachPlaylistToService(playlist);

                    refreshList();

                    if (samePlaylist) {

                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                } // newPlaylist != null
                stopRefreshSpin();

            } else if ("net.mivorio.dev260045.app790948.Radio231601.PlaylistManager.broadcast.PLAYLIST_SAVED"
                .equals(action)) {

            } else if ("net.mivorio.dev260045.app790948.Radio231601.PlaylistManager.broadcast.ERROR".
                equals(action)) {
                    
                String status = intent.getStringExtra("net.mivorio.dev260045.app790948.PlaylistManager.extra.STATUS");
                if (status != null) {

                    // The STATUS extra must be a PlaylistStatus name; valueOf throws otherwise.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {

                        // Load and save errors change nothing on screen; an expand error only
                        // stops the spinner.
                        case ERROR_LOADING:
                        case ERROR_SAVING:

                            break;

                        case ERROR_EXPANDING:

                            stopRefreshSpin();

                            break;

                    } // status
                }
            } // action
            }
    }

/**
 * Non-null only while the options menu contains the refresh item.
 */
private MenuItem refreshItem;
/**
 * Remembers a spin request made before the refresh item existed; onCreateOptionsMenu starts the
 * spin and the flag is saved across recreation.
 */
private boolean progressPending;
/**
 * Controls whether onCreateOptionsMenu keeps the refresh item.
 */
private boolean refreshNeeded;

private void startRefreshSpin() {

    if (refreshItem != null) {

        // Expanding the item's action view starts the spin; when the item is missing the request
        // is kept in progressPending.
        android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
        progressPending = false;

    } else {

        progressPending = true;
    }

}

private void stopRefreshSpin() {

    if (refreshItem != null) {

        android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
    }
    // Cleared even without an item, so a later menu build does not start a stale spin.
    progressPending = false;
}

    private void stopBlinking() {

        // Both must exist; without timeView the blinker keeps running.
        if (blinker != null && timeView != null) {
            blinker.stop();
            // Forced visible, since the blinker may have stopped on the INVISIBLE phase.
            timeView.setVisibility(View.VISIBLE);
        }
    }

    private void resetProgress() {

        // The SeekBar is looked up again here because onStop clears the field.
        if (seekBar == null) seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) seekBar.setProgress(0);
        setTimeText("0:00");
    }

    private void savePlaylist() {

            Intent intent
                = new Intent(
                    "net.mivorio.dev260045.app790948.Radio231601.PlaylistManager.action.SAVE", null, this, Radio231601_PlaylistManager.class);
            intent.putExtra("net.mivorio.dev260045.app790948.PlaylistManager.extra.FILENAME", "Radio231601_playlist.json");

        // The playlist travels through the manager's static slot, not the intent, which only names
        // the file.
        Radio231601_PlaylistManager.setCurrentPlaylist(playlist);

            startService(intent);

    }

    // Organize media cache:
    // 1. If a file has been downloaded, make sure it exists. Set state to NONE if it doesn't.
    // 2. Start downloads of QUEUED items. Items marked as PLAYING or STREAMING but aren't current
    //    are reset to STOPPED.
    // 3. Mark the current track with the player's state.
    final class CacheSyncTask extends AsyncTask {

        /**
         * Must be set before execute; doInBackground reads the activity's playlist and services
         * from the worker thread.
         */
        Radio231601 activity;

        @Override
        protected Object doInBackground(Object[] params) {
            // Set whenever a cache entry changes, so onPostExecute knows to redraw the rows.
            Boolean isDirty = new Boolean(false);

            String uri;
            CacheItem cacheItem;
            AudioItem audioItem;

            boolean currentIsPlaying = false;

            if (activity.playlist != null && activity.cacheService != null) {

                // allowDownloads gates whether a file may count as cached, and allowNetwork gates
                // starting queued downloads.
                boolean allowDownloads = NetworkUtils.isStorageAvailable();
                boolean allowNetwork = NetworkUtils.isDownloadAllowed();

                if (activity.audioService != null) {

                    // The current-track handling applies only when the service holds this
                    // playlist; otherwise AudioItem.empty() stands in for the current item.
                    currentIsPlaying = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());

                    AudioItem currentItem = currentIsPlaying ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    int total = activity.playlist.size();
                    for (int i = 0; i < total && !isCancelled(); i++) {

                        audioItem = activity.playlist.getItem(i);
                        if (audioItem == null) continue;

                        uri = audioItem.uri;

                        boolean isCurrentItem = audioItem.isSameAs(currentItem);

                        if (activity.cacheService.hasItem(uri)) {

                            cacheItem = activity.cacheService.getItem(uri);

                            // A saved entry whose file is missing loses its saved mark. Because
                            // isCached also requires allowDownloads, every saved entry is unmarked
                            // while storage is unavailable.
                            if (cacheItem.saved) { // Marked as downloaded?

                                boolean isCached = allowDownloads && activity.cacheService != null &&
                                        cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
                                        new File(activity.cacheService.getFilePath(uri)).exists();

                                if (!isCached) {

                                    // Media file has been deleted. Reset state and alert UI if it's open.
                                    activity.cacheService.setItemSaved(uri, false);
                                    isDirty = new Boolean(true);
                                }

                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {

                                // A DOWNLOADED entry that is not yet marked saved is promoted when
                                // its file exists, or reset to NONE otherwise; either way the rows
                                // are marked dirty.
                                boolean isCached = allowDownloads && activity.cacheService != null &&
                                        cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
                                        new File(activity.cacheService.getFilePath(uri)).exists();

                                if (isCached) {

                                    activity.cacheService.setItemSaved(uri, true);

                                } else {

                                    activity.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                }
                                isDirty = new Boolean(true);
                            }

                            CacheItem.CacheState state = cacheItem.state;
                            // Queued items start only when allowed and only if downloadable and
                            // not live.
                            if (allowNetwork && state == CacheItem.CacheState.QUEUED) {

                                if (audioItem.isDownloadable() && (!audioItem.type.isLiveStream()))
                                	activity.cacheService.download(audioItem.uri);

                            } else if (state == CacheItem.CacheState.PLAYING ||
                                    state == CacheItem.CacheState.STREAMING) {

                                // A PLAYING or STREAMING mark left on any track other than the
                                // service's current one of this playlist is reset to STOPPED.
                                if (!currentIsPlaying || !isCurrentItem) {

                                    activity.cacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                    isDirty = new Boolean(true);
                                }
                            }
                        }

                        // The current track takes its state from the service: STREAMING or PLAYING
                        // while playing, PAUSED when paused; when stopped, continue skips the
                        // update.
                        if (currentIsPlaying && isCurrentItem) {

                            CacheItem.CacheState state;

                            if (activity.audioService.isPlaying()) {

                                if (activity.audioService.isStreaming()) {

                                    state = CacheItem.CacheState.STREAMING;

                                } else {

                                    state = CacheItem.CacheState.PLAYING;
                                }

                            } else if (activity.audioService.isPaused()) {

                                state = CacheItem.CacheState.PAUSED;

                            } else {

                                continue;
                            }

                            activity.cacheService.setItemStatus(uri, state);
                            isDirty = new Boolean(true);
                        }

                    } // for

                } else {

                    // Without a service only the file-existence checks run; queued downloads and
                    // playback marks are left alone.
                    int total = activity.playlist.size();
                    for (int i = 0; i < total && !isCancelled(); i++) {

                        audioItem = activity.playlist.getItem(i);
                        if (audioItem == null) continue;

                        uri = audioItem.uri;

                        if (activity.cacheService.hasItem(uri)) {

                            cacheItem = activity.cacheService.getItem(uri);

                            if (cacheItem.saved) { // Marked as downloaded?

                                boolean isCached = allowDownloads && activity.cacheService != null &&
                                        cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
                                        new File(activity.cacheService.getFilePath(uri)).exists();

                                if (!isCached) {

                                    // Media file has been deleted. Reset state and alert UI if it's open.
                                    activity.cacheService.setItemSaved(uri, false);
                                    isDirty = new Boolean(true);
                                }

                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {

                                boolean isCached = allowDownloads && activity.cacheService != null &&
                                        cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
                                        new File(activity.cacheService.getFilePath(uri)).exists();

                                if (isCached) {

                                    activity.cacheService.setItemSaved(uri, true);

                                } else {

                                    activity.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                }
                                isDirty = new Boolean(true);
                            }
                        }

                    } // for

                } // audioService

            } else if (activity.playlist != null) {

                AudioCacheService service = activity.cacheService;
            }

            // Returned boxed, since the task's result type is Object.
            return isDirty;
        }

        @Override
        protected void onCancelled() {
        }

        @Override
        protected void onPostExecute(Object res) {

            Boolean isDirty = (Boolean) res;

            // A cancelled task, as after onStop, must not touch the views.
            if (!isCancelled()) {

                if (isDirty && activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (null != adapter) adapter.notifyDataSetChanged();
                }
            }

        } // onPostExecute
    }

    // Track info dialog.
    private static final class DialogIds {

        /**
         * Managed-dialog ids passed to showDialog and removeDialog and tested in onCreateDialog
         * and onPrepareDialog.
         */
        public static final int TRACK_INFO = 2;
        public static final int FETCHING_TRACK_INFO = 3;
    }

    /**
     * Group ids 1 to 4 for the optional context entries, distinct from the numeric groups 6 and 11
     * to 19 handled in onContextItemSelected.
     */
    private static final class MenuGroupIds
    {
        public static final int RINGTONE = 1;
        public static final int NOTIFICATION_SOUND = 2;
        public static final int ALARM_SOUND = 3;
        public static final int SHARE = 4;
    }

    /**
     * Plays track 0 once the playlist and service are both ready; cleared in onCreate and after
     * use.
     */
    private boolean autoPlayPending;

    /**
     * Last title-line text, kept by setTrackTitle and saved across recreation.
     */
    private String  statusText;

    /**
     * Static, so one checker is shared by every instance of this activity.
     */
    private static MivorioActivity.ThemeChecker parentChecker = new MivorioActivity.ThemeChecker();

    @Override
    public String[] getParentClassNamesArray()
    {
		return getResources().getStringArray(R.array.activity_000_classes);    
    }

    private static boolean   firstRun = true;

    /**
     * Defaults: share stays on, while the ringtone, notification and alarm options are off, so
     * those context entries are not added.
     */
    private boolean shareMenuVisible = true;
    private boolean ringtoneOption = false;
    private boolean notificationOption = false;
    private boolean alarmOption = false;
    private boolean shareOption = true;

    /**
     * Each run flips the time text between visible and invisible; it is started on pause and
     * stopped by stopBlinking.
     */
    private Blinker blinker = new Blinker(new Runnable() {
        public void run() {

            if (timeView != null) {

                if (blinkOn) {

                    timeView.setVisibility(View.VISIBLE);

                } else {

                    timeView.setVisibility(View.INVISIBLE);
                }

                blinkOn = !blinkOn;

            } // timeView != null
        }
    });
    private boolean blinkOn = false;

    /**
     * Created during construction on the main thread, so posted runnables run on the UI thread.
     */
    private final Handler handler = new Handler();

    /**
     * Reposts itself every 1000 ms only while audio plays, on the SeekBar when it exists and
     * otherwise on timeView, so the chain ends by itself when playback stops.
     */
    private Runnable progressUpdater = new Runnable() {
        public void run() {

            if (audioService != null) {

                if (seekBar != null) {

                    int position = audioService.getPosition();
                    if (position != -1) {

                        seekBar.setProgress(position);
                        setTimeText(TimeFormatter.format(position));

                    } else {

                        seekBar.setProgress(position);
                        setTimeText("0:00");
                    }

                    // The repost is on the SeekBar, whose callbacks onStop does not remove.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }

                } else {

                    // Same update without a SeekBar, reposted on timeView, which updatePlaybackUi
                    // and onStop clear callbacks from.
                    int position = audioService.getPosition();
                    if (position != -1) {

                        setTimeText(TimeFormatter.format(position));

                    } else {

                        setTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        timeView.postDelayed(progressUpdater, 1000);
                    }

                } // seekbar
            } // audioService

        } // run
    };

    private ServiceTask cacheListener;

    /**
     * The running metadata fetch; cancelled in onDestroy and when the progress dialog is
     * cancelled.
     */
    TrackInfoTask metadataTask;

    /**
     * volatile makes a write from any thread visible to isNewHtml on the UI thread.
     */
    volatile String lastBadHtml;

    private int displayRotation = -1;

    // Track whose info is fetched while the progress dialog is shown.
    AudioItem pendingItem;

    private int autoPlayTrack = -1;

    /**
     * Replaced in every onStart by the stored player type.
     */
    private PlayerType streamType = PlayerType.STREAM;

    /**
     * Inflated in onCreateDialog for TRACK_INFO, then filled by onPrepareDialog and read by
     * onSaveInstanceState for the scroll offset.
     */
    private View trackInfoView;

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;    
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onBackPressed() {

        super.onBackPressed();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Saves the list position and playback state on every pause, so refreshList can scroll
        // back to the row.
        savePlaybackState();
        configRetained = false;
    }

    @Override
    protected void onDestroy()
    {
        // Stops any fetch so its result does not arrive after the activity is gone.
        if (metadataTask != null) {

            metadataTask.cancel(true);
            metadataTask = null;
        }

        // onSaveInstanceState has already stored it by now, so a recreated activity still restarts
        // the fetch.
        pendingItem = null;

        // Unbinding already happened in onStop; this only drops the reference.
        audioService = null;

        super.onDestroy();
    }

    @Override
    protected Dialog onCreateDialog(int id) {

        // Activity-managed dialogs are built once per id and reused until removeDialog, while
        // onPrepareDialog runs before every show; the content is filled there, not here.
        switch (id) {

            case DialogIds.TRACK_INFO:

                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                // OK and cancel both clear showingTrackInfo, so a later recreation does not reopen
                // the dialog.
                return new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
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

            case DialogIds.FETCHING_TRACK_INFO: {

                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling stops the task and removes the dialog, so the next showDialog builds
                // it again.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (metadataTask != null) {
                            metadataTask.cancel(true);
                            metadataTask = null;
                            pendingItem = null;
                            removeDialog(DialogIds.FETCHING_TRACK_INFO);
                        }
                    }
                });
                return progressDialog;
            }

            default:

                return super.onCreateDialog(id);
        }
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        // Each section is shown only when its text is non-empty; otherwise its heading, divider
        // and text are hidden.
        if (id == DialogIds.TRACK_INFO) {

            if (showingTrackInfo && trackInfoView != null) {

                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    // An empty title shows the track_has_no_title string.
                    titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle
                            : getString(R.string.track_has_no_title));
                }

                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null) artistHeading.setVisibility(View.VISIBLE);
                    if (artistLine != null) artistLine.setVisibility(View.VISIBLE);
                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) artistHeading.setVisibility(View.GONE);
                    if (artistLine != null) artistLine.setVisibility(View.GONE);
                    if (artistText != null) artistText.setVisibility(View.GONE);
                }

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) albumHeading.setVisibility(View.VISIBLE);
                    if (albumLine != null) albumLine.setVisibility(View.VISIBLE);
                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) albumHeading.setVisibility(View.GONE);
                    if (albumLine != null) albumLine.setVisibility(View.GONE);
                    if (albumText != null) albumText.setVisibility(View.GONE);
                }

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null) yearHeading.setVisibility(View.VISIBLE);
                    if (yearLine != null) yearLine.setVisibility(View.VISIBLE);
                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) yearHeading.setVisibility(View.GONE);
                    if (yearLine != null) yearLine.setVisibility(View.GONE);
                    if (yearText != null) yearText.setVisibility(View.GONE);
                }

                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.VISIBLE);
                    if (shoutcastLine != null) shoutcastLine.setVisibility(View.VISIBLE);
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.GONE);
                    if (shoutcastLine != null) shoutcastLine.setVisibility(View.GONE);
                    if (shoutcastText != null) shoutcastText.setVisibility(View.GONE);
                }

                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) descriptionHeading.setVisibility(View.VISIBLE);
                    if (descriptionLine != null) descriptionLine.setVisibility(View.VISIBLE);
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);

                        // Restore the saved scroll position.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        // The scroll is posted so it runs after layout; scrolling before the text
                        // is measured would have no effect.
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
                    if (descriptionHeading != null) descriptionHeading.setVisibility(View.GONE);
                    if (descriptionLine != null) descriptionLine.setVisibility(View.GONE);
                    if (descriptionText != null) descriptionText.setVisibility(View.GONE);
                }
            }

        } else if (id == DialogIds.FETCHING_TRACK_INFO) {

            // Showing the progress dialog is what starts the fetch, so each showDialog of this id
            // starts a task matching the item type.
            final AudioItem item = pendingItem;
            if (item != null) {

                // A live stream is queried with MetadataFetchTask unless its URL equals the last
                // failed one; in that case the dialog opens straight away with empty info.
                if (item.type.isLiveStream()) {

                    // Query stream metadata unless this URL failed before.
                    if (isNewHtml(item.uri)) {

                        pendingItem = item;
                        MetadataFetchTask shoutcastTask = new MetadataFetchTask(new Radio231601ResultListener(this, item));
                        metadataTask = shoutcastTask;
                        shoutcastTask.execute(new String[]{item.uri});
                        return;
                    }

                    showTrackInfo(item, TrackInfo2.empty());
                    return;
                }

                // Assets and remote files share one callback; only the task that feeds it differs.
                pendingItem = item;
                TrackInfoCallback listener = new Radio231601TrackInfoCallback(this, item);

                if (item.isAsset()) {

                    AssetInfoTask assetTask = new AssetInfoTask(listener);
                    metadataTask = assetTask;
                    try {
                        String fileName = item.uri;
                        String folder = (playlist != null) ? playlist.folder : null;
                        // Assets live under the playlist's folder when one is set. Example: folder
                        // "radio" and file "a.mp3" give "radio/a.mp3".
                        String path = folder != null && !"".equals(folder) ? folder + "/" + fileName : fileName;
                        assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        return;
                    } catch (IOException e) {
                        // If the asset cannot be opened, the fetch state is cleared and the
                        // fallback runnable is posted instead of a task.
                        e.printStackTrace();
                        metadataTask = null;
                        pendingItem = null;
                        if (handler != null) {
                            handler.post(new Radio231601FallbackRunnable(this, item));
                        }
                        return;
                    }
                }

                // Any other item is read from its URI by StreamInfoTask.
                StreamInfoTask remoteTask = new StreamInfoTask(listener);
                metadataTask = remoteTask;
                remoteTask.execute(new String[]{item.uri});
                return;
            }

            // With no pending item the dialog is removed; the removal is posted so it runs after
            // the current show completes.
            if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        removeDialog(DialogIds.FETCHING_TRACK_INFO);
                    }
                });
            }
        }
    }

    private boolean isNewHtml(String url) {

        // True only for a non-null URL that differs from the last failed one. Example: with
        // lastBadHtml equal to URL A, A gives false and B gives true; a null URL always gives
        // false.
        boolean isNewHtml = (url != null && !url.equals(lastBadHtml));

        return isNewHtml;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {

        // Marks that a configuration change is retaining state; onPause resets the flag.
        configRetained = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected boolean isParentReachable() {
        // Asks the shared checker whether the parent is reachable with the "material" key.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public void onDelayedAdLoad() {

        super.onDelayedAdLoad();

        // Load ad view.
        LinearLayout adLayout
                = (LinearLayout) findViewById(R.id.contentAdLayout);

        // Repeats onCreate's ad load into the same layout once the delayed load fires.
        AdHelper.loadContentAd(this, adLayout);
    }

	@Override
	protected void onToolbarSwatchReady(int firstColor, int secondColor) {
		
		// A white first color is treated as no usable swatch, so the toolbar color and the control
		// background are kept.
		if (firstColor != Color.WHITE) {
			toolbarColor = firstColor;
			LinearLayout controlLayout = (LinearLayout) findViewById(R.id.music_controls);
			if (controlLayout != null) controlLayout.setBackgroundColor(toolbarColor);
		}
		
		// applyTheme treats a white secondColor as "use the toolbar theme's text color".
		applyTheme(secondColor);
	}

	private int toolbarColor;
	/**
	 * Color.WHITE is 0xffffffff, so the mask gives 0xdfffffff, white with alpha 0xdf. applyTheme
	 * replaces it unless the theme lookup fails.
	 */
	private int textColor = Color.WHITE & 0xdfffffff;
	private int tintColor = Color.WHITE & 0xdfffffff;

    // A color of -1 (Color.WHITE) means the text color is taken from the toolbar theme.
    private void applyTheme(int toolbarTextColor) {
        
    	// With the white sentinel, textColor changes only if the toolbar theme attribute resolves;
    	// otherwise the previous value stays.
    	if (toolbarTextColor == Color.WHITE) {
    		
        	int toolbarThemeRes = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        	if (toolbarThemeRes != 0) {
        		textColor = ThemeUtils.getTextColor(ThemeUtils.obtainTheme(this, toolbarThemeRes));
        	}
        	
    	} else {
    		
    		textColor = toolbarTextColor;
    	}
    	
    	// The tint starts as the text color and is replaced by the theme's tint when the theme
    	// resolves.
    	tintColor = textColor;
    	int toolbarThemeRes = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
    	if (toolbarThemeRes != 0) {
    		tintColor = ThemeUtils.getTintColor(ThemeUtils.obtainTheme(this, toolbarThemeRes), textColor);
    	}
    	
    	ImageView playIcon = (ImageView) findViewById(R.id.play);
    	// SRC_IN recolors the icon's opaque pixels with textColor and keeps its shape and
    	// transparency.
    	if (playIcon != null) playIcon.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
    	
    	ImageView pauseIcon = (ImageView) findViewById(R.id.pause);
    	if (pauseIcon != null) pauseIcon.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
    	
    	TextView trackTitleTextView = (TextView) findViewById(R.id.track_title);
    	if (trackTitleTextView != null) trackTitleTextView.setTextColor(textColor);
    	
    	TextView timeTextView = (TextView) findViewById(R.id.time_current);
    	if (timeTextView != null) timeTextView.setTextColor(textColor);
    	
    	ImageView stopIcon = (ImageView) findViewById(R.id.stop);
    	if (stopIcon != null) stopIcon.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);

    }

    private static String getAnalyticsEvent() {
        
        // Yields "radio_event".
        return "Radio".toLowerCase() + "_event";
    }

	@Override
	protected boolean isDetailActivity() {
		
		return false;
	}

}

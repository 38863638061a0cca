package net.mivorio.dev260045.app790948;

import android.Manifest;
import android.app.AlertDialog;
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
import android.content.res.Resources;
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
 * Serves as the click listener for the control buttons and as the row click and row context-menu
 * listener handed to PlaylistAdapter in updateList, so all three kinds of input arrive at methods
 * of this class.
 */
public class Radio231658 extends MivorioActivity
        implements
        View.OnClickListener,
        PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener
{
    ////////////////////////////////////////////////////////////////////////

    @Override
    public String[] getParentClassNamesArray()
    {
        // The parent class names come from the activity_000_classes string-array resource, so the
        // chain is changed in resources rather than in code.
        Resources resources = getResources();
        return resources.getStringArray( R.array.activity_000_classes );
    }

    ///////////////////////////////////////////////////////////////////////

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString( R.string.Radio231658_activity_title );
    }

    ///////////////////////////////////////////////////////////////////////

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Radio";
    }

    ///////////////////////////////////////////////////////////////////////

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    ///////////////////////////////////////////////////////////////////////

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    ///////////////////////////////////////////////////////////////////////

    @Override
    protected boolean isParentReachable()
    {
        // The answer comes from the static ThemeChecker shared by every instance, given this
        // activity and the literal "material"; no field of this activity affects it.
        return themeChecker.isReachable( this, "material" );
    }

    ///////////////////////////////////////////////////////////////////////

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    ///////////////////////////////////////////////////////////////////////

    @Override
    protected void onToolbarSwatchReady( int tintColor, int statusBarColor )
    {
        // -1 means no swatch tint was found; the control bar then keeps its current background and
        // only the status-bar color is passed on.
        if( tintColor != -1 )
        {
            controlsBackground = tintColor;

            // The lookup can return null because the stub that carried this id was replaced at
            // inflation; controlsBackground records the color either way.
            LinearLayout controls = ( LinearLayout )findViewById( R.id.music_controls );
            if( controls != null )
            {
                controls.setBackgroundColor( controlsBackground );
            }
        }
        // Runs even when statusBarColor is -1, which applyToolbarColor treats as a request to fall
        // back to the toolbar theme's text color.
        applyToolbarColor( statusBarColor );
    }

    /**
     * Supplies the layout every findViewById in this class searches; onCreate uses R.id.recycler
     * without a null check, so audio_main must contain that view.
     */
    @Override
    protected void setContentView()
    {
        setContentView( R.layout.audio_main );
    }

	////////////////////////////////////////////////////////////////////////

    int appId = -1;

    /**
     * Menu category waiting on a permission round trip, or -1 when none; the same number is passed
     * as the request code to requestPermissions.
     */
    private int pendingSoundType = -1;
    /**
     * Row position paired with pendingSoundType; both are reset to -1 together whenever a request
     * completes, is refused or is cancelled.
     */
    private int pendingTrackIndex = -1;

    /**
     * Reloaded from PodcastPreferences in every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Order matters below: the control stub is inflated before the buttons inside it are looked
     * up, the RecyclerView and its layout manager exist before updateList runs, and saved state is
     * read before the playlist branch, whose load age depends on it.
     */
    @Override
    public void onCreate( Bundle savedInstanceState )
    {
        super.onCreate( savedInstanceState );

        // Must be set before onStart, which registers every receiver through it without a null
        // check.
        localBroadcastManager = LocalBroadcastManager.getInstance( this );

        setToolbarTitle( R.string.Radio231658_activity_title );

        final ViewStub stub = ( ViewStub )findViewById( R.id.music_controls );
        if( stub != null )
        {
            stub.setLayoutResource( R.layout.radio_controls );
            // With View.NO_ID the inflated root keeps whatever id the radio_controls layout gives
            // it instead of taking the stub's id.
            stub.setInflatedId( View.NO_ID );
            View inflated = stub.inflate();
            if( inflated == null )
            {
                stub.setVisibility( View.GONE );
            }
        }

        // Each button is looked up only if not already known, and this activity becomes its
        // listener; onClick tells the buttons apart by view id.
        if( playButton == null )
            playButton = ( ImageButton )findViewById( R.id.play );
        if ( playButton != null )
            playButton.setOnClickListener( this );

        if( pauseButton == null )
            pauseButton = ( ImageButton )findViewById( R.id.pause );
        if ( pauseButton != null )
            pauseButton.setOnClickListener( this );

        if( stopButton == null )
            stopButton = ( ImageButton )findViewById( R.id.stop );
        if ( stopButton != null )
            stopButton.setOnClickListener( this );

		recyclerView = ( RecyclerView )findViewById( R.id.recycler );

		// use this setting to improve performance if you know that changes
		// in content do not change the layout size of the RecyclerView
		recyclerView.setHasFixedSize( true );

		// The same manager is read by savePlaylistState for the first fully visible row and by
		// updateList to scroll back to that row.
		layoutManager = new LinearLayoutManager( this );
		recyclerView.setLayoutManager( layoutManager );

        // Resolved once; both share actions use it for the fallback text that names the app.
        if( appId == -1 )
            appId = AppInfo.getAppNameResId( this );

        // Set when the saved state shows an open track-info dialog or an info fetch in progress;
        // either one makes the playlist load below use a max age of 0.
        boolean getTrackInfoOnResume = false;
        boolean getTrackInfoOnCreate = false;
		if ( savedInstanceState != null )
		{
            // Restoring these fields lets onPrepareDialog refill the managed info dialog when it
            // is shown again after recreation.
            showingTrackInfo = savedInstanceState.getBoolean( "ShowingTrackInfo" );
            if( showingTrackInfo )
                getTrackInfoOnResume = true;
            // The string isNewUrl compares a live stream's URI against before starting a metadata
            // fetch.
            lastHtml = savedInstanceState.getString( "LastBad7Html" );

            // A non-null pendingTrack marks a fetch that was running; onPrepareDialog for the
            // progress dialog reads it to start a new fetch.
            pendingTrack = ( AudioItem )savedInstanceState.getParcelable( "GettingTrackInfo" );
            if( pendingTrack != null )
                getTrackInfoOnCreate = true;

            trackInfoTitle = savedInstanceState.getString( "TrackInfoTitle" );
            trackInfoAlbum = savedInstanceState.getString( "TrackInfoAlbum" );
            trackInfoArtist = savedInstanceState.getString( "TrackInfoArtist" );
            trackInfoYear = savedInstanceState.getString( "TrackInfoYear" );
            trackInfoShoutcast = savedInstanceState.getString( "TrackInfoShoutcast" );
            trackInfoDescription = savedInstanceState.getString( "TrackInfoDescription" );
            trackInfoScrollY = savedInstanceState.getInt( "TrackInfoScrollY", 0 );

            // The saved title is shown again at once; setTrackTitle also stores it back into
            // statusText.
            statusText = savedInstanceState.getString( "StatusText" );

            if( statusText != null )
                setTrackTitle( statusText );

            // If progress was requested before the menu existed, the flag survives so
            // onCreateOptionsMenu can start it once refreshItem is found.
            startProgressWhenReady = savedInstanceState.getBoolean( "StartProgressWhenActionReady" );
            needRefreshAction = savedInstanceState.getBoolean( "NeedRefreshAction" );
            playlistExpandable = savedInstanceState.getBoolean( "PlaylistIsExpandable" );
		}

        Intent intent = getIntent();
        // Only a fresh launch reads the AutoPlayTrack extra, so recreation does not request the
        // track again; -1 means none, and onServiceConnected or updateList consumes the value and
        // resets it to -1.
        if( intent != null && savedInstanceState == null )
        {
            autoPlayTrack = intent.getIntExtra( "AutoPlayTrack", -1 );
            intent.getBooleanExtra( "fromNotification", false );
        }

        autoPlayPending = false;

		// While the manager is still loading for an earlier instance no new load or build starts;
		// otherwise the playlist is either loaded through the manager or built in place.
		if( !Radio231658_PlaylistManager.isLoading( this ) )
		{
            // Whether the playlist is expandable is decided from the track types and track files
            // resource arrays.
            playlistExpandable = Playlist.isExpandable( this, R.array.Radio231658_track_types, R.array.Radio231658_track_files );
            if( playlistExpandable )
            {
                // Keeps the refresh item in the options menu for an expandable playlist.
                needRefreshAction = true;
                // 86,400,000 ms is 24 hours; restoring an open info dialog or a pending fetch
                // passes 0 instead, and the result arrives later as a PlaylistManager broadcast.
                long maxAgeMillis = 86400000L;
                if( getTrackInfoOnResume || getTrackInfoOnCreate )
                    maxAgeMillis = 0;
                loadPlaylist( maxAgeMillis );
            }
            else
            {
                // A playlist that is not expandable is built synchronously from the four resource
                // arrays with repeat OFF; its id is the class name, the same id expandPlaylist
                // gives, so both paths produce playlists with one id.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander( this );
                expander.path = "Radio231658/radio_playlist_790948_260045_231658";
                Playlist.PlaylistExpander tracks = expander
                        .addTracks( this,
                                R.array.Radio231658_track_files,
                                R.array.Radio231658_track_titles,
                                R.array.Radio231658_track_descriptions,
                                R.array.Radio231658_track_types );
                tracks.source = Playlist.PlaylistSource.AUTOMATIC;
                // In onCreate both the playlist field and audioService are still null, so
                // getDefaultShuffleMode yields SEQUENTIAL here.
                tracks.shuffleMode = getDefaultShuffleMode();
                tracks.repeatMode = Playlist.RepeatMode.OFF;
                tracks.id = getClass().getName();
                playlist = tracks.build();

                // updateList attaches the adapter; audioService is still null at this point, so
                // its auto-play part does nothing yet.
                updateList();
            }
		}
		else
		{
		    // With saved state the bundle already restored playlistExpandable and
		    // needRefreshAction, so they are recomputed only on a fresh creation.
		    if( savedInstanceState == null )
            {
                playlistExpandable = Playlist.isExpandable( this, R.array.Radio231658_track_types, R.array.Radio231658_track_files );
                needRefreshAction = playlistExpandable;
            }

            // If the manager is in the middle of an expansion, progress is shown; the
            // PLAYLIST_EXPANDED broadcast or an ERROR_EXPANDING status stops it.
            if( Radio231658_PlaylistManager.isExpanding( this ) )
			{
                startRefreshAction();
            }
		}

        // Volume keys then adjust the music stream while this activity is in front.
        setVolumeControlStream( AudioManager.STREAM_MUSIC );

        AdHelper.loadContentAd( this, ( LinearLayout )findViewById( R.id.contentAdLayout ) );

        WindowManager wm = ( WindowManager )getSystemService( Context.WINDOW_SERVICE );
        Display display = wm.getDefaultDisplay();
        if( display != null )
            rotation = display.getRotation();

        // supply an initial color even though we may get a better one from the swatch a little later
        applyToolbarColor( -1 );
	}

    @Override
    public void onDelayedAdLoad()
    {
        // Reloads the content ad into the same container onCreate used.
        super.onDelayedAdLoad();
        AdHelper.loadContentAd( this, ( LinearLayout )findViewById( R.id.contentAdLayout ) );
    }
	
	@Override
	protected void onPause()
    {
		super.onPause();

        // Runs on every pause, so the stored list position and current track reflect the last time
        // the activity was left.
        savePlaylistState();

        retainingInstance = false;
	}

    private void savePlaylistState()
    {
        // Stores the first fully visible row, the playback state name and the current index in the
        // activity's own preferences; nothing is written when the layout manager is missing.
        if ( layoutManager != null )
        {
            int pos = layoutManager.findFirstCompletelyVisibleItemPosition();
            // NO_POSITION is returned when no row is fully visible, for example with an empty
            // list; 0 is stored then.
            if ( pos == RecyclerView.NO_POSITION )
                pos = 0;
            SharedPreferences prefs = getPreferences( 0 );
            if ( prefs != null )
            {
                SharedPreferences.Editor editor = prefs.edit();
                if ( editor != null )
                {
                    // updateList reads listIndex back and scrolls to that row.
                    editor.putInt( "listIndex", pos );

                    if ( playlist != null )
                    {
                        editor.putString( "playerState", playlist.playbackState.name() );
                        editor.putInt( "currentTrack", playlist.getCurrentIndex() );
                    }

                    // commit writes synchronously, on the main thread, before onPause returns.
                    editor.commit();
                }
            }
        }
    }

    @Override
    public void onSaveInstanceState( Bundle outState )
    {
        super.onSaveInstanceState( outState );

        // Stored only when a fetch is pending, so a null read in onCreate means no fetch was
        // running.
        if( pendingTrack != null )
            outState.putParcelable( "GettingTrackInfo", pendingTrack );

        outState.putString( "LastBad7Html", lastHtml );
        outState.putBoolean( "ShowingTrackInfo", showingTrackInfo );
        if( showingTrackInfo && trackInfoView != null )
        {
            // have to save this in the bundle in addition to member var because the view goes away on rotation
            final View v = trackInfoView.findViewById( R.id.scrollview );
            if( v != null )
            {
                // The member is updated as well, so onPrepareDialog uses the same offset if the
                // dialog is prepared again in this instance.
                trackInfoScrollY = v.getScrollY();
                outState.putInt( "TrackInfoScrollY", trackInfoScrollY );
            }
        }

        // These fields may be null; they are written regardless and read back the same way in
        // onCreate.
        outState.putString( "TrackInfoTitle", trackInfoTitle );
        outState.putString( "TrackInfoAlbum", trackInfoAlbum );
        outState.putString( "TrackInfoArtist", trackInfoArtist );
        outState.putString( "TrackInfoYear", trackInfoYear );
        outState.putString( "TrackInfoShoutcast", trackInfoShoutcast );
        outState.putString( "TrackInfoDescription", trackInfoDescription );
        outState.putBoolean( "StartProgressWhenActionReady", startProgressWhenReady );
        outState.putBoolean( "NeedRefreshAction", needRefreshAction );
        outState.putBoolean( "PlaylistIsExpandable", playlistExpandable );
        outState.putString( "StatusText", statusText );
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();

        // Only an expandable playlist reacts: the manager's last status decides, EXPANDED
        // re-expands from resources, SAVED reloads the file with a 24-hour max age, and any other
        // status does nothing.
        if( playlistExpandable )
        {
            AdHelper.refresh();

            PlaylistStatus status = Radio231658_PlaylistManager.readStatus( this );
            if( status == PlaylistStatus.EXPANDED )
                expandPlaylist();
            else if( status == PlaylistStatus.SAVED )
                loadPlaylist( 86400000L );
        }
    }

    private void loadPlaylist( long maxAgeMillis )
    {
        // Asks the manager service to load the JSON file; the answer is PLAYLIST_LOADED, after
        // which the receiver reads the result from
        // Radio231658_PlaylistManager.getCurrentPlaylist(), or PLAYLIST_NOT_LOADED, which makes
        // the receiver expand from resources instead.
        Intent serviceIntent = new Intent( "net.mivorio.dev260045.app790948.Radio231658.PlaylistManager.action.LOAD", null, this, Radio231658_PlaylistManager.class );
        serviceIntent.putExtra( "net.mivorio.dev260045.app790948.PlaylistManager.extra.FILENAME", "Radio231658_playlist.json" );
        serviceIntent.putExtra( "net.mivorio.dev260045.app790948.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis );
        startService( serviceIntent );
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Marks that the instance is being retained across a configuration change; onPause clears
        // the flag again.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    @Override
    protected void onRestoreInstanceState( Bundle savedInstanceState )
    {
        super.onRestoreInstanceState( savedInstanceState );
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    @Override
    protected void onDestroy()
    {
        // cancel(true) may interrupt the fetch thread; pendingTrack and the service reference are
        // dropped so this destroyed instance holds neither.
        if( metadataTask != null )
        {
            metadataTask.cancel( true );
            metadataTask = null;
        }
        pendingTrack = null;
        audioService = null;
        super.onDestroy();
    }

    private boolean autoPlayPending;

	@Override
	protected void onStart()
	{
		super.onStart();

        // in case PodcastPreferences changed
        playerType = PodcastPreferences.getPlayerType( this );

        // Both flags are checked so a bind already issued, here or by playTrack, is not repeated
        // before onServiceConnected sets serviceBound; onStop resets both after a completed
        // connection.
        if( !serviceBound && !bindRequested )
        {
            bindRequested = true;
            Intent intent = new Intent( "net.mivorio.dev260045.app790948.audio.action.START", null, this, AudioService.class );
            // The PLAYER_TYPE extra 3 is the same value this class assigns to
            // audioService.playerType everywhere.
            intent.putExtra( "net.mivorio.dev260045.app790948.extra.PLAYER_TYPE", 3 );
            bindService( intent, playlistConnection, BIND_AUTO_CREATE );
        }

        // Each receiver is created and registered only while its field is null; onStop unregisters
        // and clears all three, so each start and stop pair registers every receiver once.
        if( audioReceiver == null )
        {
            // Playback broadcasts from AudioService: state change, now-playing text, position,
            // track change and error.
            IntentFilter intentFilter = new IntentFilter( "net.mivorio.dev260045.app790948.broadcast.STATE_CHANGED" );
            intentFilter.addAction( "net.mivorio.dev260045.app790948.broadcast.NOW_PLAYING_TEXT_CHANGED" );
            intentFilter.addAction( "net.mivorio.dev260045.app790948.broadcast.POSITION_CHANGED" );
            intentFilter.addAction( "net.mivorio.dev260045.app790948.broadcast.TRACK_CHANGED" );
            intentFilter.addAction( "net.mivorio.dev260045.app790948.broadcast.ERROR" );
            intentFilter.addCategory( Intent.CATEGORY_DEFAULT );
            audioReceiver = new AudioServiceReceiver();
            if( audioReceiver != null )
                localBroadcastManager.registerReceiver( audioReceiver, intentFilter );
        }

        if( ringtoneReceiver == null )
        {
            IntentFilter intentFilter = new IntentFilter( "net.mivorio.dev260045.app790948.SetRingtoneService.RINGTONE_SET" );
            intentFilter.addAction( "net.mivorio.dev260045.app790948.SetRingtoneService.ERROR" );
            intentFilter.addCategory( Intent.CATEGORY_DEFAULT );
            ringtoneReceiver = new SetRingtoneReceiver();
            if( ringtoneReceiver != null )
                localBroadcastManager.registerReceiver( ringtoneReceiver, intentFilter );
        }

        if( playlistReceiver == null )
        {
            // Results of the manager's load, save and expand actions, plus its error report.
            IntentFilter intentFilter = new IntentFilter( "net.mivorio.dev260045.app790948.Radio231658.PlaylistManager.broadcast.PLAYLIST_LOADED" );
            intentFilter.addAction( "net.mivorio.dev260045.app790948.Radio231658.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED" );
            intentFilter.addAction( "net.mivorio.dev260045.app790948.Radio231658.PlaylistManager.broadcast.PLAYLIST_SAVED" );
            intentFilter.addAction( "net.mivorio.dev260045.app790948.Radio231658.PlaylistManager.broadcast.PLAYLIST_EXPANDED" );
            intentFilter.addAction( "net.mivorio.dev260045.app790948.Radio231658.PlaylistManager.broadcast.ERROR" );
            intentFilter.addCategory( Intent.CATEGORY_DEFAULT );
            playlistReceiver = new PlaylistManagerReceiver();
            if( playlistReceiver != null )
                localBroadcastManager.registerReceiver( playlistReceiver, intentFilter );
        }
        
        // Refreshes the control bar if the service is already known; otherwise onServiceConnected
        // does the same after binding.
        updatePlaybackUi();
	}

    @Override
    protected void onStop()
    {
        super.onStop();

        // An expandable playlist is written back on every stop unless the manager is already
        // saving.
        if( playlistExpandable && !Radio231658_PlaylistManager.isSaving( this ) )
            savePlaylist();

        // The sync task checks isCancelled between tracks and before touching the list, so
        // cancelling here ends it early.
        if( syncTask != null )
        {
            syncTask.cancel( true );
            syncTask = null;
        }

        // The blinker is started again by the service connection on the next start.
        if( blinker != null && timeCurrentView != null )
        {
            blinker.stop();
            timeCurrentView.setVisibility( View.VISIBLE );
        }
        // Ends the once-per-second timeUpdater loop; updatePlaybackUi posts it again when playback
        // is seen running.
        if( timeCurrentView != null )
            timeCurrentView.removeCallbacks( timeUpdater );

        // Unbinds only after a completed connection; clearing bindRequested lets the next onStart
        // bind again.
        if( serviceBound )
        {
            unbindService( playlistConnection );
            serviceBound = false;
            bindRequested = false;
        }

        if( audioReceiver != null )
        {
            localBroadcastManager.unregisterReceiver( audioReceiver );
            audioReceiver = null;
        }

        if( ringtoneReceiver != null )
        {
            localBroadcastManager.unregisterReceiver( ringtoneReceiver );
            ringtoneReceiver = null;
        }

        if( playlistReceiver != null )
        {
            localBroadcastManager.unregisterReceiver( playlistReceiver );
            playlistReceiver = null;
        }

        // Nulling trackTitleView makes updatePlaybackUi take the title from the service after the
        // next start; seekBar is looked up again only in the Stopped state.
        trackTitleView = null;
        seekBar = null;

        // Hides progress and drops any deferred start, since the PlaylistManager receiver that
        // would stop it is gone.
        stopRefreshAction();
    }

    // if the menu item isn't there yet, remember to start the progress once it is
    private void startRefreshAction()
    {
        // Progress is shown by expanding the refresh item's action view; the flag records whether
        // the start still waits for the menu to exist.
        if( refreshItem != null )
        {
            android.support.v4.view.MenuItemCompat.expandActionView( refreshItem );
            startProgressWhenReady = false;
        }
        else
            startProgressWhenReady = true;
    }

    private void stopRefreshAction()
    {
        // Collapses the action view if the menu exists and, in every case, cancels a deferred
        // start.
        if( refreshItem != null )
            android.support.v4.view.MenuItemCompat.collapseActionView( refreshItem );
        startProgressWhenReady = false;
    }

    /**
     * Created during construction on the main thread, so every runnable posted to it runs on the
     * UI thread.
     */
    private final Handler handler = new Handler();

    /**
     * Set by onCreateOptionsMenu only while needRefreshAction holds, null otherwise.
     */
    private MenuItem refreshItem;

    /**
     * True when progress was requested before refreshItem existed; saved across recreation.
     */
    private boolean startProgressWhenReady;

    /**
     * Decides whether the options menu keeps the refresh item; saved across recreation.
     */
    boolean needRefreshAction;

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive( Context context, Intent intent )
        {
            String action = intent.getAction();
            if( !"net.mivorio.dev260045.app790948.SetRingtoneService.RINGTONE_SET".equals( action ) )
            {
                "net.mivorio.dev260045.app790948.SetRingtoneService.ERROR".equals( action );
            }
        }
    }

    /**
     * Handles the manager's results: a loaded or expanded playlist replaces the current one, a
     * missing file triggers expansion, and an expansion error stops the progress; PLAYLIST_SAVED
     * needs no action.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive( Context context, Intent intent )
        {
            String action = intent.getAction();
	        if( "net.mivorio.dev260045.app790948.Radio231658.PlaylistManager.broadcast.PLAYLIST_LOADED".equals( action ) )
            {
                // Computed before the field is replaced, so it compares the service's playlist
                // with the old one; a service that holds no playlist counts as well.
                boolean wasPlaying = audioService != null
                        && ( audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist( playlist ) );

                // A reloaded playlist gets repeat OFF and, through getDefaultShuffleMode reading
                // the old playlist, keeps the shuffle mode of the playlist it replaces.
                final Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode smode = getDefaultShuffleMode();

                // The manager passes playlists through a static slot rather than through the
                // broadcast; null means there is nothing to apply.
                final Playlist updated = Radio231658_PlaylistManager.getCurrentPlaylist();
                if( updated != null )
                {
                    playlist = updated;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = smode;

                    // The field already holds updated, so inside syncServicePlaylist the field and
                    // the argument are the same object.
                    syncServicePlaylist( playlist );

                    updateList();
                    // Writes the loaded playlist back through the manager's SAVE action.
                    savePlaylist();

                    // When the service held the old playlist or none, it receives the new object
                    // again with player type 3.
                    if( wasPlaying )
                    {
                        audioService.setPlaylist( playlist );
                        audioService.playerType = 3;
                    }

                    updatePlaybackUi();

                    // If this playlist is paused in the service, the elapsed time resumes
                    // blinking.
                    if( audioService != null )
                    {
                        if( isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused )
                        {
                            if( blinker != null )
                                blinker.start();
                        }
                    }
                }
            }
            else if( "net.mivorio.dev260045.app790948.Radio231658.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals( action ) )
            {
                // No saved file exists, so the playlist is rebuilt from resources and
                // expandPlaylist asks the manager to save it afterwards.
                expandPlaylist();
            }
            else if( "net.mivorio.dev260045.app790948.Radio231658.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals( action ) )
            {
                // Same replacement as for PLAYLIST_LOADED, except that no save is issued here
                // because the expand request already carries SAVE_AFTER_EXPANDING, and the play
                // controls are not refreshed.
                boolean wasPlaying = audioService != null
                        && ( audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist( playlist ) );

                final Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode smode = getDefaultShuffleMode();

                final Playlist updated = Radio231658_PlaylistManager.getCurrentPlaylist();
                if( updated != null )
                {
                    playlist = updated;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = smode;

                    syncServicePlaylist( playlist );

                    updateList();

                    if( wasPlaying )
                    {
                        audioService.setPlaylist( playlist );
                        audioService.playerType = 3;
                    }
                }

                // Progress stops even when the manager left no playlist.
                stopRefreshAction();
            }
            else if( !"net.mivorio.dev260045.app790948.Radio231658.PlaylistManager.broadcast.PLAYLIST_SAVED".equals( action )
                    && "net.mivorio.dev260045.app790948.Radio231658.PlaylistManager.broadcast.ERROR".equals( action ) )
            {
                // The STATUS extra holds an enum constant name; valueOf throws
                // IllegalArgumentException for any other string, and only ERROR_EXPANDING changes
                // the screen.
                String statusString = intent.getStringExtra( "net.mivorio.dev260045.app790948.PlaylistManager.extra.STATUS" );
                if( statusString != null )
                {
                    PlaylistStatus status = PlaylistStatus.valueOf( statusString );
                    switch( status )
                    {
                        case ERROR_LOADING:
                            break;
                        case ERROR_SAVING:
                            break;
                        case ERROR_EXPANDING:
                            stopRefreshAction();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * True when the playlist comes from the manager service instead of being built in place; it
     * decides loading in onCreate, saving in onStop and the onRestart behavior.
     */
    boolean playlistExpandable;

    /**
     * Binding delivers the service through the binder's serviceRef; on connection the activity
     * reconciles its playlist with the service's and then handles a requested or pending
     * auto-play.
     */
    private ServiceConnection playlistConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected( ComponentName name, IBinder binder )
        {
            audioService = ( AudioService )( ( ServiceBinder )binder ).serviceRef.get();

            serviceBound = true;

            // see if we're already playing in case we just started up or
            // the user switched to another audio screen before coming back
            updatePlaybackUi();

            if( audioService != null )
            {
                if( isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused )
                {
                    if( blinker != null )
                        blinker.start();
                }
            }

            // If the service has no playlist it gets this one; if it already holds the same
            // playlist, the activity adopts the service's object so both share one current index
            // and state; a different playlist is left alone.
            if( playlist != null && audioService != null )
            {
                Playlist alreadyPlaying = audioService.getPlaylist();
                if( alreadyPlaying == null || alreadyPlaying.size() == 0 )
                {
                    // service has no playlist
                    audioService.setPlaylist( playlist );
                    audioService.playerType = 3;
                    audioService.setAutoPlay( false );
                }
                else if( playlist.isSamePlaylist( alreadyPlaying ) )
                {
                    playlist = alreadyPlaying;
                    audioService.playerType = 3;
                    audioService.setAutoPlay( false );

                    // The adapter is pointed at the adopted object so the list reads from the same
                    // instance the service advances.
                    PlaylistAdapter adapter = ( PlaylistAdapter )recyclerView.getAdapter();
                    if( adapter != null )
                        adapter.setPlaylist( alreadyPlaying );
                }

                // Example: stopped service, play; paused on another playlist, play; playing
                // anything, or paused on this playlist, no play. The request is consumed either
                // way, and the early return skips the autoPlayPending step.
                if( autoPlayTrack >= 0 )
                {
                    // A requested track never interrupts playback already running.
                    if( audioService.isStopped() || ( audioService.isPaused() && !playlist.isSamePlaylist( audioService.getPlaylist() ) ) )
                        playTrack( autoPlayTrack );
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                    return;
                }

                // Starts the first track when an auto-play was marked pending.
                if( autoPlayPending )
                {
                    playTrack( 0 );
                    autoPlayPending = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected( ComponentName name )
        {
            serviceBound = false;
        }
    };

    /**
     * Receives AudioCacheService through the same ServiceBinder pattern; on connection it switches
     * to audio_cache.dat before asking for the Radio231658 file to be merged into it.
     */
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected( ComponentName name, IBinder service )
        {
            cacheService = ( AudioCacheService )( ( ServiceBinder )service ).serviceRef.get();
            cacheBound = true;

            cacheService.switchFile( "audio_cache.dat" );

            // Radio231658 cache is now in audio_cache.dat
            cacheService.requestMerge( "Radio231658_cache.dat" );
        }

        @Override
        public final void onServiceDisconnected( ComponentName name )
        {
            cacheBound = false;
            // Disconnection also drops the serviceTask reference.
            serviceTask = null;
        }
    };

    /**
     * Each tick flips timeCurrentView between visible and invisible; onStop and the Playing,
     * Preparing and Stopped states stop the blinker and force the view visible again.
     */
    private Blinker blinker = new Blinker( new Runnable()
    {
        @Override
        public final void run()
        {
            if( timeCurrentView != null )
            {
                if( blinkOn )
                    timeCurrentView.setVisibility( View.VISIBLE );
                else
                    timeCurrentView.setVisibility( View.INVISIBLE );
                blinkOn = !blinkOn;
            }
        }
    } );

    /**
     * Updates elapsed time once per second while playing, rescheduling itself on the seek bar when
     * there is one, else on the time view; -1 from getPosition shows 0:00.
     */
    private Runnable timeUpdater = new Runnable()
    {
        @Override
		public final void run()
		{
			if ( audioService == null )
				return;

            if ( seekBar != null )
            {
                int seekPos = audioService.getPosition();
                if ( seekPos != -1 )
                {
                    seekBar.setProgress( seekPos );
                    setCurrentTime( TimeFormatter.format( seekPos ) );
                }
                else
                {
                    seekBar.setProgress( seekPos );
                    setCurrentTime( "0:00" );
                }

                // Not rescheduled once playback stops or pauses, which ends the loop;
                // updatePlaybackUi starts it again.
                if ( audioService.isPlaying() )
                    seekBar.postDelayed( this, 1000 );
            }
            else
            {
                int seconds = audioService.getPosition();
                if ( seconds != -1 )
                    setCurrentTime( TimeFormatter.format( seconds ) );
                else
                    setCurrentTime( "0:00" );

                if( audioService.isPlaying() )
                    timeCurrentView.postDelayed( this, 1000 );
            }
		}
	};

    /**
     * Reconciles AudioCacheService entries with this playlist off the main thread and redraws the
     * list if any entry changed; activity must be set before execute, since it is dereferenced
     * without a check.
     */
    final class CacheSyncTask extends AsyncTask {

        Radio231658 activity;

        @Override
        protected final Object doInBackground( Object[] params )
        {
            if( activity.playlist == null || activity.cacheService == null )
                return new Boolean( false );

            boolean updated = false;
            // wifiAvailable holds isStorageAvailable and decides whether a cached file may count
            // as present; regularAvailable holds isDownloadAllowed and decides whether queued
            // downloads start.
            boolean wifiAvailable = NetworkUtils.isStorageAvailable();
            boolean regularAvailable = NetworkUtils.isDownloadAllowed();

            // With a service, the playing track's cache state is also kept in step with playback;
            // without one, only the saved and downloaded flags are checked.
            if ( activity.audioService != null ) {
                boolean isPlaying = activity.playlist.isSamePlaylist(
                        activity.audioService.getPlaylist() );
                // When another playlist is playing, AudioItem.empty() stands in; every use of
                // itemIsPlaying below is paired with isPlaying, so that comparison never decides
                // alone.
                AudioItem nowPlaying = isPlaying ?
                        activity.audioService.getCurrentItem() : AudioItem.empty();
                int nTracks = activity.playlist.size();
                for ( int idx = 0; idx < nTracks && !isCancelled(); idx++ ) {
                    AudioItem track = activity.playlist.getItem( idx );
                    if (null == track) continue;
                    String itemUrl = track.uri;
                    boolean itemIsPlaying = track.isSameAs( nowPlaying );
                    if( activity.cacheService.hasItem( itemUrl ) ) {
                        CacheItem item = activity.cacheService.getItem( itemUrl );
                        if( item.saved ) {
                            // A cached entry counts as available only with storage, with a non-empty
                            // file name whose file exists. Otherwise the cached flag is cleared.
                            boolean cachedIsAvailable = wifiAvailable && activity.cacheService != null && item.fileName != null && item.fileName.length() > 0 && new File( activity.cacheService.getFilePath( itemUrl ) ).exists();
                            if( !cachedIsAvailable ) {
                                activity.cacheService.setItemSaved( itemUrl, false );
                                updated = true;
                            }
                        } else if( item.state == CacheItem.CacheState.DOWNLOADED ) {
                            boolean cachedIsAvailable = wifiAvailable && activity.cacheService != null && item.fileName != null && item.fileName.length() > 0 && new File( activity.cacheService.getFilePath( itemUrl ) ).exists();
                            if( cachedIsAvailable ) {
                                activity.cacheService.setItemSaved( itemUrl, true );
                            }
                            else {
                                activity.cacheService.setItemStatus( itemUrl, CacheItem.CacheState.NONE );
                            }

                            updated = true;
                        }
                        // Queued entries start downloading only when downloads are allowed and the
                        // track is downloadable and not a live stream; PLAYING or STREAMING
                        // entries that are no longer the service's current track become STOPPED.
                        CacheItem.CacheState state = item.state;
                        if( regularAvailable && state == CacheItem.CacheState.QUEUED ) {
                            if( track.isDownloadable() && !track.type.isLiveStream() )
                                activity.cacheService.download( track.uri );
                        } else if( state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING ) {
                            if( !isPlaying || !itemIsPlaying ) {
                                activity.cacheService.setItemStatus( itemUrl, CacheItem.CacheState.STOPPED );
                                updated = true;
                            }
                        }
                    }

                    // Runs whether or not the cache had an entry: the current track is marked
                    // STREAMING or PLAYING while playing and PAUSED while paused; a stopped
                    // service leaves it unchanged.
                    if( isPlaying && itemIsPlaying ) {
                        if( activity.audioService.isPlaying() ) {
                            if( activity.audioService.isStreaming() )
                                activity.cacheService.setItemStatus( itemUrl, CacheItem.CacheState.STREAMING );
                            else
                                activity.cacheService.setItemStatus( itemUrl, CacheItem.CacheState.PLAYING );
                            updated = true;
                        } else if( activity.audioService.isPaused() ) {
                            activity.cacheService.setItemStatus( itemUrl, CacheItem.CacheState.PAUSED );
                            updated = true;
                        }
                    }
                }
            }
            else {
                // Saved entries whose file is present, and entries in any other state, continue
                // early so they do not count as changes.
                int nTracks = activity.playlist.size();
                for( int idx = 0; idx < nTracks && !isCancelled(); idx++ ) {
                    AudioItem track = activity.playlist.getItem( idx );
                    if (null == track) continue;
                    String itemUrl = track.uri;
                    if( activity.cacheService.hasItem( itemUrl ) ) {
                        CacheItem item = activity.cacheService.getItem( itemUrl );
                        if( item.saved ) {
                            boolean cachedIsAvailable = wifiAvailable && activity.cacheService != null && item.fileName != null && item.fileName.length() > 0 && new File( activity.cacheService.getFilePath( itemUrl ) ).exists();
                            if( !cachedIsAvailable ) {
                                activity.cacheService.setItemSaved( itemUrl, false );
                            } else {
                                continue;
                            }
                        } else if( item.state == CacheItem.CacheState.DOWNLOADED ) {
                            boolean cachedIsAvailable = wifiAvailable && activity.cacheService != null && item.fileName != null && item.fileName.length() > 0 && new File( activity.cacheService.getFilePath( itemUrl ) ).exists();
                            if( cachedIsAvailable ) {
                                activity.cacheService.setItemSaved( itemUrl, true );
                            }
                            else {
                                activity.cacheService.setItemStatus( itemUrl, CacheItem.CacheState.NONE );
                            }
                        } else {
                            continue;
                        }
                        updated = true;
                    }
                }
            }

            return new Boolean( updated );
        }

        @Override
        protected final void onCancelled()
        {
        }

        @Override
        protected final void onPostExecute( Object param )
        {
            // The list is redrawn only when a change was reported and the task was not cancelled.
            Boolean updated = ( Boolean )param;

            if( !isCancelled() && updated && activity.recyclerView != null ) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if( adapter != null ) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

	////////////////////////////////////////////////////////////////////////
	
	private SeekBar seekBar;
	/**
	 * Looked up lazily by setCurrentTime; the blinker toggles its visibility while paused.
	 */
	private TextView timeCurrentView;
	/**
	 * Null makes updatePlaybackUi take the title from the service.
	 */
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * Cleared when the cache service disconnects.
	 */
	private ServiceTask serviceTask;
	/**
	 * Cancelled and cleared in onStop.
	 */
	private CacheSyncTask syncTask;
	
	/**
	 * One Toast reused by showToast, so a new message replaces the shown text instead of queuing
	 * another toast.
	 */
	private Toast toast = null;
    /**
     * Can be the very object the service holds after onServiceConnected adopts it; shuffle and
     * repeat changes are written into it.
     */
    private Playlist playlist;
    /**
     * True while the track info dialog is open; saved so onCreate and onPrepareDialog can restore
     * it after recreation.
     */
    boolean showingTrackInfo;
	/**
	 * themeColor tints the buttons and texts in applyToolbarColor, and accentColor is derived from
	 * it there.
	 */
	private int themeColor = 0xdfffffff;
	private int accentColor = 0xdfffffff;

	/**
	 * Last text passed to setTrackTitle; saved, shown again after recreation and compared with the
	 * no_track text when playback stops.
	 */
	private String statusText;
	private LocalBroadcastManager localBroadcastManager;
	private AudioServiceReceiver audioReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;

    /**
     * serviceBound is true only between onServiceConnected and unbinding or disconnection;
     * bindRequested stays true from the bind call until onStop after a connection.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    /**
     * Set from the binder on connection; most methods check it for null before use.
     */
    private AudioService audioService;

    private boolean cacheBound;
    private AudioCacheService cacheService;

	////////////////////////////////////////////////////////////////////////
	
	private boolean ringtoneAllowed = false;
	/**
	 * These three flags gate the ringtone, notification and alarm entries both when the context
	 * menu is built and when an entry is chosen; while false, neither the entry nor its action
	 * happens.
	 */
	private boolean notificationAllowed = false;
	private boolean alarmAllowed = false;
	
	////////////////////////////////////////////////////////////////////////
	
	private boolean shareAllowed = true;
	private boolean shareInMenu = true; // if not, in context menu

	////////////////////////////////////////////////////////////////////////

    static private MivorioActivity.ThemeChecker themeChecker = new MivorioActivity.ThemeChecker();

    ////////////////////////////////////////////////////////////

    private int controlsBackground;

	////////////////////////////////////////////////////////////////////////

    private int rotation = -1;

    /**
     * Track requested by the launching intent, or -1; consumed by whichever of onServiceConnected
     * and updateList first finds both the playlist and the service.
     */
    private int autoPlayTrack = -1;

    ////////////////////////////////////////////////////////////////////////

    // type is the menu category, used as the permission request code
	void applySoundWithPermission( int type, int position )
    {
        // Recorded first so that the asynchronous answers, from the rationale dialog, the
        // permission result or the settings screen, know which sound and row to apply.
        pendingSoundType = type;
        pendingTrackIndex = position;

        // WRITE_EXTERNAL_STORAGE is required before any of the three sound types is set.
        if( ContextCompat.checkSelfPermission( this, Manifest.permission.WRITE_EXTERNAL_STORAGE )
                != PackageManager.PERMISSION_GRANTED )
        {
            // Should we show an explanation?
            if( ActivityCompat.shouldShowRequestPermissionRationale( this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE ) )
            {
                String message = getString( R.string.file_save_permission_request );

                DialogInterface.OnClickListener listener =
                        new DialogInterface.OnClickListener()
                        {
                            @Override
                            public final void onClick(DialogInterface dialog, int which)
                            {
                                switch( which )
                                {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // The category doubles as request code, so
                                        // onRequestPermissionsResult can map the answer back to a
                                        // ringtone type.
                                        ActivityCompat.requestPermissions( Radio231658.this,
                                                new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                                pendingSoundType );
                                        break;

                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        // Refusing, or any other button, forgets the pending
                                        // request.
                                        pendingSoundType = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        };

                DialogInterface.OnCancelListener cancelListener =
                        new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public final void onCancel( DialogInterface dialogInterface )
                            {
                                pendingSoundType = -1;
                                pendingTrackIndex = -1;
                            }
                        };

                showPermissionDialog( message, listener, cancelListener );
            }
            else
            {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions( this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE },
                        type );
            }
            // Work continues in onRequestPermissionsResult once the user answers.
            return;
        }

        // Permission is already granted, so the sound is set now; an unknown type does nothing.
        switch( type )
        {
            case MENU_CATEGORY_RINGTONE:
                setRingtone( position, RingtoneManager.TYPE_RINGTONE );
                break;
            case MENU_CATEGORY_NOTIFICATION_SOUND:
                setRingtone( position, RingtoneManager.TYPE_NOTIFICATION );
                break;
            case MENU_CATEGORY_ALARM_SOUND:
                setRingtone( position, RingtoneManager.TYPE_ALARM );
                break;
            default:
                break;
        }

        pendingSoundType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Explains why the system write-settings permission is needed and, on OK, opens the settings
     * screen; the answer returns in onActivityResult, which retries with the stored type and row.
     */
    private void requestWriteSettingsPermission( int type, int position )
    {
        pendingSoundType = type;
        pendingTrackIndex = position;

        DialogInterface.OnClickListener listener =
                new DialogInterface.OnClickListener()
                {
                    @Override
                    public final void onClick( DialogInterface dialog, int which )
                    {
                        switch( which )
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                            {
                                // The action string is the one defined as
                                // Settings.ACTION_MANAGE_WRITE_SETTINGS, and the package URI opens
                                // that screen for this app.
                                Intent intent = new Intent( "android.settings.action.MANAGE_WRITE_SETTINGS" );
                                intent.setData( Uri.parse( "package:net.mivorio.dev260045.app790948" ) );
                                // result comes back in onActivityResult with request code 50
                                startActivityForResult( intent, 50 );
                                break;
                            }

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingSoundType = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                };

        DialogInterface.OnCancelListener cancelListener =
                new DialogInterface.OnCancelListener()
                {
                    @Override
                    public final void onCancel( DialogInterface dialogInterface )
                    {
                        pendingSoundType = -1;
                        pendingTrackIndex = -1;
                    }
                };

        showPermissionDialog( getString( R.string.write_settings_permission_request ), listener, cancelListener );
    }

    /**
     * Both buttons share one listener, which tells them apart by its which argument; dismissing
     * the dialog otherwise goes to cancelListener.
     */
    private void showPermissionDialog( String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener )
    {
        new android.support.v7.app.AlertDialog.Builder( this ).setMessage( message ).setPositiveButton( android.R.string.ok, listener ).setNegativeButton( android.R.string.cancel, listener ).setOnCancelListener( cancelListener ).create().show();
    }

    @Override
    protected void onActivityResult( int requestCode, int resultCode, Intent data )
    {
        // Example chain for a ringtone on row 4 without settings access:
        // requestWriteSettingsPermission(1, 4), the settings screen, then here canWriteSettings is
        // true and applySoundWithPermission(1, 4) runs, which may still ask for storage before
        // setRingtone(4, TYPE_RINGTONE).
        if( requestCode == 50 )
        {
            if( canWriteSettings() )
            {
                if( pendingSoundType != -1 && pendingTrackIndex != -1 )
                    applySoundWithPermission( pendingSoundType, pendingTrackIndex );
            }
            else
            {
                pendingSoundType = -1;
                pendingTrackIndex = -1;
            }
        }
        // super runs for every request code, including 50.
        super.onActivityResult( requestCode, resultCode, data );
    }

    @Override
    public void onRequestPermissionsResult( int requestCode, String[] permissions, int[] grantResults )
    {
        // requestCode is the menu category passed as request code; only a first result of
        // PERMISSION_GRANTED sets the sound, using the row kept in pendingTrackIndex.
        switch( requestCode )
        {
            case MENU_CATEGORY_RINGTONE:
                if( grantResults.length > 0 && grantResults[ 0 ] == PackageManager.PERMISSION_GRANTED )
                {
                    setRingtone( pendingTrackIndex, RingtoneManager.TYPE_RINGTONE );
                }
                break;

            case MENU_CATEGORY_NOTIFICATION_SOUND:
                if( grantResults.length > 0 && grantResults[ 0 ] == PackageManager.PERMISSION_GRANTED )
                {
                    setRingtone( pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION );
                }
                break;

            case MENU_CATEGORY_ALARM_SOUND:
                if( grantResults.length > 0 && grantResults[ 0 ] == PackageManager.PERMISSION_GRANTED )
                {
                    setRingtone( pendingTrackIndex, RingtoneManager.TYPE_ALARM );
                }
                break;

            default:
                super.onRequestPermissionsResult( requestCode, permissions, grantResults );
                break;
        }

        // Cleared after every answer, granted or not, including codes handled by super.
        pendingSoundType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Text and scroll offset shown by the track info dialog; filled by showTrackInfo and saved in
     * the instance state.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * Content view of dialog 2, kept so onPrepareDialog and onSaveInstanceState can reach its
     * child views.
     */
    private View trackInfoView;
    /**
     * Track whose info is being fetched; set before showDialog(3) and cleared when the fetch ends
     * or is cancelled.
     */
    AudioItem pendingTrack;
    /**
     * Running info task; cancelled by the progress dialog's cancel and by onDestroy.
     */
    TrackInfoTask metadataTask;
    /**
     * Saved under the LastBad7Html key; isNewUrl compares URIs against it.
     */
    volatile String lastHtml;

    /**
     * Managed dialogs: id 2 shows the collected track info and id 3 is an indeterminate progress
     * dialog while that info is fetched.
     */
    @Override
    protected Dialog onCreateDialog( int id )
    {
        switch( id )
        {
            case 2:
                // A fresh view is inflated each time the dialog is created, replacing the one held
                // in the field.
                trackInfoView = LayoutInflater.from( this ).inflate( R.layout.audio_track_info, null );
                return new android.support.v7.app.AlertDialog.Builder( this )
                        .setTitle( R.string.track_info_dialog_title )
                        .setView( trackInfoView )
                        .setPositiveButton( android.R.string.ok, new DialogInterface.OnClickListener()
                        {
                            @Override
                            public final void onClick( DialogInterface dialogInterface, int i )
                            {
                                // OK and cancel both clear showingTrackInfo, so the fields are not
                                // refilled and the saved state no longer marks the dialog open.
                                showingTrackInfo = false;
                            }
                        } )
                        .setOnCancelListener( new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public final void onCancel( DialogInterface dialogInterface )
                            {
                                showingTrackInfo = false;
                            }
                        } )
                        .create();

            case 3:
            {
                // When a task is running, cancelling drops it and removes the dialog, so the next
                // showDialog(3) creates a new one.
                ProgressDialog progressDialog = new ProgressDialog( this );

                progressDialog.setMessage( getString( R.string.getting_track_info ) );
                progressDialog.setIndeterminate( true );
                progressDialog.setOnCancelListener( new DialogInterface.OnCancelListener()
                {
                    @Override
                    public final void onCancel( DialogInterface dialog )
                    {
                        if( metadataTask != null )
                        {
                            metadataTask.cancel( true );
                            metadataTask = null;
                            pendingTrack = null;
                            Radio231658.this.removeDialog( 3 );
                        }
                    }
                });

                return progressDialog;
            }

            default:
                return super.onCreateDialog( id );
        }
    }

    @Override
    protected void onPrepareDialog( int id, Dialog dialog )
    {
        // Dialog 2 is filled from the trackInfo fields only while showingTrackInfo holds; dialog 3
        // starts a fetch every time it is shown.
        super.onPrepareDialog( id, dialog );

        switch( id )
        {
            case 2:
                if( showingTrackInfo && trackInfoView != null )
                {
                    TextView textView;

                    textView = ( TextView )trackInfoView.findViewById( R.id.title_text );
                    if( textView != null )
                    {
                        // A null or empty title falls back to the track_has_no_title text.
                        String title = trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString( R.string.track_has_no_title );
                        textView.setText( title );
                    }

                    View artistHeading;
                    View artistLine;
                    TextView artistText;
                    artistHeading = trackInfoView.findViewById( R.id.artist_heading );
                    artistLine = trackInfoView.findViewById( R.id.artist_line );
                    artistText = ( TextView )trackInfoView.findViewById( R.id.artist_text );
                    // Each optional section, artist, album, year, shoutcast and description, shows
                    // its heading, divider line and text only when its field is non-empty; an
                    // empty artist, for example, hides all three artist views.
                    if( trackInfoArtist != null && trackInfoArtist.length() > 0 )
                    {
                        if( artistHeading != null )
                            artistHeading.setVisibility( View.VISIBLE );
                        if( artistLine != null )
                            artistLine.setVisibility( View.VISIBLE );
                        if( artistText != null )
                        {
                            artistText.setText( trackInfoArtist );
                            artistText.setVisibility( View.VISIBLE );
                        }
                    }
                    else
                    {
                        if( artistHeading != null )
                            artistHeading.setVisibility( View.GONE );
                        if( artistLine != null )
                            artistLine.setVisibility( View.GONE );
                        if( artistText != null )
                            artistText.setVisibility( View.GONE );
                    }

                    View albumHeading;
                    View albumLine;
                    TextView albumText;
                    albumHeading = trackInfoView.findViewById( R.id.album_heading );
                    albumLine = trackInfoView.findViewById( R.id.album_line );
                    albumText = ( TextView )trackInfoView.findViewById( R.id.album_text );
                    if( trackInfoAlbum != null && trackInfoAlbum.length() > 0 )
                    {
                        if( albumHeading != null )
                            albumHeading.setVisibility( View.VISIBLE );
                        if( albumLine != null )
                            albumLine.setVisibility( View.VISIBLE );
                        if( albumText != null )
                        {
                            albumText.setText( trackInfoAlbum );
                            albumText.setVisibility( View.VISIBLE );
                        }
                    }
                    else
                    {
                        if( albumHeading != null )
                            albumHeading.setVisibility( View.GONE );
                        if( albumLine != null )
                            albumLine.setVisibility( View.GONE );
                        if( albumText != null )
                            albumText.setVisibility( View.GONE );
                    }

                    View yearHeading;
                    View yearLine;
                    TextView yearText;
                    yearHeading = trackInfoView.findViewById( R.id.year_heading );
                    yearLine = trackInfoView.findViewById( R.id.year_line );
                    yearText = ( TextView )trackInfoView.findViewById( R.id.year_text );
                    if( trackInfoYear != null && trackInfoYear.length() > 0 )
                    {
                        if( yearHeading != null )
                            yearHeading.setVisibility( View.VISIBLE );
                        if( yearLine != null )
                            yearLine.setVisibility( View.VISIBLE );
                        if( yearText != null )
                        {
                            yearText.setText( trackInfoYear );
                            yearText.setVisibility( View.VISIBLE );
                        }
                    }
                    else
                    {
                        if( yearHeading != null )
                            yearHeading.setVisibility( View.GONE );
                        if( yearLine != null )
                            yearLine.setVisibility( View.GONE );
                        if( yearText != null )
                            yearText.setVisibility( View.GONE );
                    }

                    View shoutcastHeading;
                    View shoutcastLine;
                    TextView shoutcastText;
                    shoutcastHeading = trackInfoView.findViewById( R.id.shoutcast_heading );
                    shoutcastLine = trackInfoView.findViewById( R.id.shoutcast_line );
                    shoutcastText = ( TextView )trackInfoView.findViewById( R.id.shoutcast_text );
                    if( trackInfoShoutcast != null && trackInfoShoutcast.length() > 0 )
                    {
                        if( shoutcastHeading != null )
                            shoutcastHeading.setVisibility( View.VISIBLE );
                        if( shoutcastLine != null )
                            shoutcastLine.setVisibility( View.VISIBLE );
                        if( shoutcastText != null )
                        {
                            shoutcastText.setText( trackInfoShoutcast );
                            shoutcastText.setVisibility( View.VISIBLE );
                        }
                    }
                    else
                    {
                        if( shoutcastHeading != null )
                            shoutcastHeading.setVisibility( View.GONE );
                        if( shoutcastLine != null )
                            shoutcastLine.setVisibility( View.GONE );
                        if( shoutcastText != null )
                            shoutcastText.setVisibility( View.GONE );
                    }

                    View descriptionHeading;
                    View descriptionLine;
                    TextView descriptionText;
                    descriptionHeading = trackInfoView.findViewById( R.id.description_heading );
                    descriptionLine = trackInfoView.findViewById( R.id.description_line );
                    descriptionText = ( TextView )trackInfoView.findViewById( R.id.description_text );
                    if( trackInfoDescription != null && trackInfoDescription.length() > 0 )
                    {
                        if( descriptionHeading != null )
                            descriptionHeading.setVisibility( View.VISIBLE );
                        if( descriptionLine != null )
                            descriptionLine.setVisibility( View.VISIBLE );
                        if( descriptionText != null )
                        {
                            descriptionText.setText( trackInfoDescription );
                            descriptionText.setVisibility( View.VISIBLE );

                            // The post defers the scroll until after layout; trackInfoScrollY is 0
                            // for fresh info and the saved offset after recreation.
                            final ScrollView scrollView = ( ScrollView )trackInfoView.findViewById( R.id.scrollview );
                            if( scrollView != null )
                            {
                                // can only scroll after we make the description visible!
                                scrollView.post(
                                        new Runnable()
                                        {
                                            @Override
                                            public final void run()
                                            {
                                                scrollView.scrollTo( 0, trackInfoScrollY );
                                            }
                                        }
                                );
                            }
                        }
                    }
                    else
                    {
                        if( descriptionHeading != null )
                            descriptionHeading.setVisibility( View.GONE );
                        if( descriptionLine != null )
                            descriptionLine.setVisibility( View.GONE );
                        if( descriptionText != null )
                            descriptionText.setVisibility( View.GONE );
                    }
                }

                break;

            case 3:
            {
                // Takes the track set by onContextItemSelected or restored from the bundle.
                final AudioItem item = pendingTrack;
                // Without a track the dialog is removed by a posted runnable, after the current
                // showDialog call has finished.
                if ( item == null )
                {
                    if( handler != null )
                    {
                        handler.post(
                                new Runnable()
                                {
                                    @Override
                                    public final void run()
                                    {
                                        removeDialog( 3 );
                                    }
                                }
                        );
                    }
                    break;
                }

                // Live streams whose URI differs from lastHtml fetch server metadata; otherwise
                // the info dialog opens at once with the track's own title and description.
                if( item.type.isLiveStream() )
                {
                    if( isNewUrl( item.uri ) )
                    {
                        pendingTrack = item;

                        MetadataFetchTask fetchTask = new MetadataFetchTask( new Radio231658TrackInfoResultListener( this, item ) );

                        metadataTask = fetchTask;

                        fetchTask.execute( new String[]{ item.uri } );
                    }
                    else
                        showTrackInfo( item, TrackInfo2.empty() );
                }
                else
                {
                    // Other tracks use AssetInfoTask on an asset file descriptor when the track is
                    // an asset, else StreamInfoTask on its URI; both report to TrackInfoReceiver.
                    pendingTrack = item;

                    TrackInfoCallback taskReceiver = new TrackInfoReceiver( this, item );

                    if( item.isAsset() )
                    {
                        AssetInfoTask infoTask = new AssetInfoTask( taskReceiver );

                        metadataTask = infoTask;

                        try
                        {
                            // file is in assets
                            // either in root or an internal folder

                            String fileName = item.uri;
                            // Example: folder "radio" and uri "a.mp3" open "radio/a.mp3"; a null
                            // or empty folder leaves the uri unchanged.
                            final String folderName = playlist != null ? playlist.folder : null;
                            if( folderName != null && !"".equals( folderName ) )
                                fileName = folderName + "/" + fileName;

                            // openFd throws an IOException when the asset is missing or cannot be
                            // opened as a descriptor, for example when it is stored compressed.
                            AssetFileDescriptor assetFileDescriptor = getAssets().openFd( fileName );
                            infoTask.execute( assetFileDescriptor );
                        }
                        catch( IOException e )
                        {
                            // On a failed open, the pending fetch is dropped and the progress
                            // dialog is replaced by an error toast. Both happen on the handler.
                            e.printStackTrace();

                            metadataTask = null;
                            pendingTrack = null;

                            if( handler != null )
                            {
                                handler.post( new ErrorToastRunnable( this ) );
                            }
                        }
                    }
                    else
                    {
                        StreamInfoTask infoTask = new StreamInfoTask( taskReceiver );

                        metadataTask = infoTask;

                        infoTask.execute( new String[]{ item.uri } );
                    }
                }
                break;
            }

            default:
                break;
        }
    }

    /**
     * Clears the task references at once and posts the dialog work to the main-thread handler, so
     * result listeners may call it from any thread.
     */
    void showTrackInfo( final AudioItem trackCopy, final TrackInfo2 info )
    {
        metadataTask = null;
        pendingTrack = null;

        if( handler != null )
        {
            handler.post(
                    new Runnable()
                    {
                        @Override
                        public final void run()
                        {
                            removeDialog( 3 );

                            String title;
                            String artist;
                            String album;
                            String year;
                            String shoutcast;
                            String description;

                            // Without server info, null or the empty instance by identity, the
                            // dialog shows only the track's own title and description.
                            if( info == null || info == TrackInfo2.empty() )
                            {
                                title = trackCopy.title;
                                artist = "";
                                album = "";
                                year = "";
                                description = trackCopy.description;

                                shoutcast = "";
                            }
                            else
                            {
                                artist = "";
                                album = "";
                                year = "";

                                // The platform line separator joins the title parts and the
                                // metadata lines.
                                String lineFeed = System.getProperty( "line.separator" );

                                // Example: track title "Station" and song "Tune" become "Station",
                                // two line separators, then "Tune"; with no song title only
                                // "Station" remains.
                                if( info.getSongTitle().length() > 0 )
                                    title = trackCopy.title + lineFeed + lineFeed + info.getSongTitle();
                                else
                                    title = trackCopy.title;

                                StringBuilder buf = new StringBuilder();

                                // Five lines: online or offline from status, current and unique
                                // listeners, peak, maximum and bitrate, each formatted from a
                                // string resource; the last line has no trailing separator.
                                buf.append( getString( info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline ) ).append( lineFeed );
                                buf.append( getString( R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners ) ).append( lineFeed );
                                buf.append( getString( R.string.metadata_peak_listeners, info.peakListeners ) ).append( lineFeed );
                                buf.append( getString( R.string.metadata_max_listeners, info.maxListeners ) ).append( lineFeed );
                                buf.append( getString( R.string.metadata_bitrate, info.bitrate ) );

                                shoutcast = buf.toString();

                                description = trackCopy.description;
                            }

                            trackInfoTitle = title;
                            trackInfoArtist = artist;
                            trackInfoAlbum = album;
                            trackInfoYear = year;
                            trackInfoShoutcast = shoutcast;
                            trackInfoDescription = description;

                            // Fresh info starts scrolled to the top.
                            trackInfoScrollY = 0;

                            showingTrackInfo = true;

                            // Showing dialog 2 triggers onPrepareDialog, which reads the fields
                            // just set.
                            showDialog( 2 );

                            isNewUrl( trackCopy.uri );
                        }
                    }
            );
        }

    }

    /**
     * Writes the mode into this playlist, into the service's playlist if it has one, and into the
     * shared preferences under PLAYLIST_MODE; a null or empty toast text shows nothing.
     */
    private void setShuffleMode( Playlist.ShuffleMode mode, String toast )
    {
        if ( playlist != null )
            playlist.shuffleMode = mode;
        Playlist alreadyPlaying = null;
        if ( audioService != null )
            alreadyPlaying = audioService.getPlaylist();
        if ( alreadyPlaying != null )
            alreadyPlaying.shuffleMode = mode;
        SharedPreferences prefs = getPrefs();
        if ( prefs != null )
        {
            SharedPreferences.Editor editor = prefs.edit();
            if ( editor != null )
            {
                editor.putString( "PLAYLIST_MODE", mode.name() );
                editor.commit();
            }
        }

        if ( toast != null && toast.length() > 0 )
            showToast( toast );
    }

    /**
     * Repeat mode goes to the service through setRepeatMode and into this playlist, and is stored
     * under REPEAT_MODE.
     */
    private void setRepeatMode( Playlist.RepeatMode mode, String toast )
    {
        if ( audioService != null )
            audioService.setRepeatMode( mode );
        if ( playlist != null )
            playlist.repeatMode = mode;
        SharedPreferences prefs = getPrefs();
        if ( prefs != null )
        {
            SharedPreferences.Editor editor = prefs.edit();
            if ( editor != null )
            {
                editor.putString( "REPEAT_MODE", mode.name() );
                editor.commit();
            }
        }
        if ( toast != null && toast.length() > 0 )
            showToast( toast );
    }

	/**
	 * Visibility phase the blinker flips on each tick.
	 */
	private boolean blinkOn = false;

    /**
     * Plays a row: sets the current index, then, only when both the adapter item and the service
     * exist, hands over the playlist and sends the play action with TRACK_INDEX; without a service
     * only the index changes.
     */
    private void playTrack( int position )
    {
        if ( playlist != null )
            playlist.setCurrentIndex( position );
        AudioItem item = null;
        PlaylistAdapter adapter = ( PlaylistAdapter )recyclerView.getAdapter();
        if ( adapter != null )
            item = ( AudioItem )adapter.getItem( position );

        if( item != null && audioService != null )
        {
            audioService.setPlaylist( playlist );
            audioService.playerType = 3;
            audioService.setAutoPlay( false );

            Intent intent = new Intent( audioService.getPlayAction(), null, this, audioService.getClass() );
            intent.putExtra( "net.mivorio.dev260045.app790948.extra.TRACK_INDEX", position );
            startService( intent );

            // clear this so the title is refreshed once connected
            trackTitleView = null;

            // When not yet bound, the same play intent is used to bind, and onServiceConnected
            // then updates the UI.
            if( !serviceBound )
            {
                bindRequested = true;
                bindService( intent, playlistConnection, BIND_AUTO_CREATE );
            }
            else
            {
                // Already bound, so the control bar is refreshed now; since trackTitleView was
                // just cleared it takes the service's title.
                updatePlaybackUi();
            }
        }
    }

	////////////////////////////////////////////////////////////////////////

    private void applyToolbarColor( int color )
    {
        // -1 means no swatch: the toolbar theme's text color is used if the theme attribute
        // resolves, otherwise themeColor keeps its previous value.
        if( color == -1 )
        {
            // was no swatch
            int styleId = ThemeUtils.getThemeResId( this, R.attr.toolbar_theme );
            if( styleId != 0 )
            {
                color = ThemeUtils.getTextColor( ThemeUtils.obtainTheme( this, styleId ) );
				themeColor = color;
            }
        }
		else
		{
			themeColor = color;
		}

		// accentColor starts as themeColor and becomes the theme's tint for themeColor when a
		// toolbar theme exists.
		accentColor = themeColor;

        int styleId = ThemeUtils.getThemeResId( this, R.attr.toolbar_theme );
        if ( styleId != 0 )
        {
			accentColor = ThemeUtils.getTintColor( ThemeUtils.obtainTheme( this, styleId ), themeColor );
        }

		// The play, pause and stop icons get an SRC_IN color filter, and the title and time texts
		// the same color.
		ImageView playButton = ( ImageView )findViewById( R.id.play );
		if ( playButton != null )
			playButton.setColorFilter( themeColor, PorterDuff.Mode.SRC_IN );
		
		ImageView pauseButton = ( ImageView )findViewById( R.id.pause );
		if ( pauseButton != null )
			pauseButton.setColorFilter( themeColor, PorterDuff.Mode.SRC_IN );
		
		TextView titleView = ( TextView )findViewById( R.id.track_title );
		if ( titleView != null )
			titleView.setTextColor( themeColor );
		
		TextView timeView = ( TextView )findViewById( R.id.time_current );
		if ( timeView != null )
			timeView.setTextColor( themeColor );
		
		ImageView stopButton = ( ImageView )findViewById( R.id.stop );
		if ( stopButton != null )
			stopButton.setColorFilter( themeColor, PorterDuff.Mode.SRC_IN );
    }

    ////////////////////////////////////////////////////////////

    void setTrackTitle( String title )
	{
        // statusText is set even when the view is missing, so the title still reaches the saved
        // state.
        statusText = title;

        if ( trackTitleView == null )
            trackTitleView = ( TextView )findViewById( R.id.track_title );
		if ( trackTitleView != null )
			trackTitleView.setText( title );
	}
	
	////////////////////////////////////////////////////////////////////////
	
	void setCurrentTime( String title )
	{
		// The view is found once and cached; nothing is shown while it is absent.
		if ( timeCurrentView == null )
			timeCurrentView = ( TextView )findViewById( R.id.time_current );
		if ( timeCurrentView != null )
			timeCurrentView.setText( title );
	}

    ////////////////////////////////////////////////////////////////////////

    private void updatePlaybackUi()
    {
        // Acts only when the service is on this playlist; the title is taken from the service only
        // when trackTitleView is null, since broadcasts keep it current otherwise, and -1 from
        // getPosition shows 0:00.
        if( audioService != null && isPlayingThisPlaylist() )
        {
            if( audioService.hasCurrentTrack() )
            {
                if( trackTitleView == null )
                    setTrackTitle( audioService.getNowPlayingText() );
                int seconds = audioService.getPosition();
                setCurrentTime( seconds != -1 ? TimeFormatter.format( seconds ) : "0:00" );
                if( audioService.isPlaying() && timeCurrentView != null )
                {
                    // Removing first keeps a single timeUpdater loop when this runs several times.
                    timeCurrentView.removeCallbacks( timeUpdater );
                    timeCurrentView.postDelayed( timeUpdater, 1000L );
                }
            }
            else
                setCurrentTime( "0:00" );

            updatePlayButtons( audioService.isPlaying() );
        }
    }

    ////////////////////////////////////////////////////////////////////////

    @Override
    public void onClick( View view )
    {
        // Dispatches by view id; play, pause and stop need the service and do nothing without it.
        if ( view == null )
            return;

        final int id = view.getId();

        if ( id == R.id.play )
        {
            if( audioService != null )
            {
                // Play hands this playlist to the service and starts at its current index; a
                // current index of 5 sends TRACK_INDEX 5, and a null playlist sends 0.
                audioService.setPlaylist( playlist );
                audioService.playerType = 3;

                Intent intent = new Intent( audioService.getPlayAction(), null, this, audioService.getClass() );
                int idx = 0;
                if ( playlist != null )
                    idx = playlist.getCurrentIndex();
                intent.putExtra( "net.mivorio.dev260045.app790948.extra.TRACK_INDEX", idx );
                intent.putExtra( "net.mivorio.dev260045.app790948.extra.PLAYER_TYPE", 3 );
                startService( intent );

                final String eventName = getEventName();
                final String albumName = getActivityTitleForAnalytics();
            }
        }
        else if ( id == R.id.pause )
        {
            if( audioService != null )
            {
                startService( new Intent( audioService.getPauseAction(), null, this, audioService.getClass() ) );
            }
        }
        else if ( id == R.id.stop )
        {
            if( audioService != null )
            {
                startService( new Intent( audioService.getStopAction(), null, this, audioService.getClass() ) );
            }
        }
        else if ( id == R.id.prev )
        {
            // Previous and next go through the service when it plays this playlist; otherwise only
            // the local index moves and the list is redrawn.
            if ( isPlayingThisPlaylist() )
            {
                startService( new Intent( audioService.getPreviousAction(), null, this, audioService.getClass() ) );
            }
            else
            {
                if ( playlist != null )
                {
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if ( adapter != null )
						adapter.notifyDataSetChanged();
                }
                else
                    Toast.makeText( Radio231658.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else if ( id == R.id.next )
        {
            if( isPlayingThisPlaylist() )
            {
                startService( new Intent( audioService.getNextAction(), null, this, audioService.getClass() ) );
            }
            else
            {
                if ( playlist != null )
                {
					playlist.advance( Playlist.AdvanceMode.MANUAL );
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if ( adapter != null )
						adapter.notifyDataSetChanged();
                }
                else
                    Toast.makeText( Radio231658.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else if ( id == R.id.indicator_shuffle )
        {
            // The toggle reads the mode through getDefaultShuffleMode, playlist then service then
            // SEQUENTIAL, and flips it: SEQUENTIAL becomes SHUFFLE, anything else becomes
            // SEQUENTIAL.
            Playlist.ShuffleMode mode = getDefaultShuffleMode();
            if ( mode == Playlist.ShuffleMode.SEQUENTIAL )
                setShuffleMode( Playlist.ShuffleMode.SHUFFLE, getString( R.string.audio_shuffle_is_on ) );
            else
                setShuffleMode( Playlist.ShuffleMode.SEQUENTIAL, getString( R.string.audio_shuffle_is_off ) );
        }
        else if ( id == R.id.indicator_repeat )
        {
            // Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF; with no playlist the mode reads
            // as OFF, so the first tap sets ONE_TRACK.
            Playlist.RepeatMode mode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
            switch ( mode )
            {
                case OFF:
                    mode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode( mode, getString( R.string.repeating_current_song ) );
                    break;
                case ONE_TRACK:
                    mode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode( mode, getString( R.string.repeating_all_songs ) );
                    break;
                case ALL_TRACKS:
                    mode = Playlist.RepeatMode.OFF;
                    setRepeatMode( mode, getString( R.string.repeat_is_off ) );
                    break;
                default:
                    break;
            }
        }
    }

    ////////////////////////////////////////////////////////////////////////

	final static private int MENU_CATEGORY_RINGTONE = 1;
	/**
	 * Categories serve as context-menu group ids and, for the first three, as permission request
	 * codes; the MENU_ITEM values are compared with the group id as well in onContextItemSelected.
	 */
	final static private int MENU_CATEGORY_NOTIFICATION_SOUND = 2;
	final static private int MENU_CATEGORY_ALARM_SOUND = 3;
	final static private int MENU_CATEGORY_SHARE = 4;

	final static private int MENU_CATEGORY_INFO = 6;

	final static private int MENU_ITEM_DOWNLOAD_AND_PLAY = 11;
	final static private int MENU_ITEM_DOWNLOAD = 12;
	final static private int MENU_ITEM_UNCACHE = 13;
	final static private int MENU_ITEM_PLAY_FROM_HERE = 14;
	final static private int MENU_ITEM_PLAY = 15;
	final static private int MENU_ITEM_PAUSE = 16;
	final static private int MENU_ITEM_STOP_NOW = 17;
	final static private int MENU_ITEM_ENQUEUE = 18;
	final static private int MENU_ITEM_DELETE_FROM_LIBRARY = 19;

    @Override
    public final void onItemClick( int position )
    {
        // Negative positions are ignored; otherwise playTrack does the work.
        if( position < 0 )
            return;

        playTrack( position );

        final String eventName = getEventName();
        final String albumName = getActivityTitleForAnalytics();
    }

    @Override
	public final void onCreateItemContextMenu( ContextMenu menu, int position )
	{
		// Each entry uses its category as group and the row position as item id; an invalid index
		// adds nothing.
		if ( playlist != null && playlist.isValidIndex( position ) )
        {
			AudioItem item = playlist.getItem( position );
			if ( item != null )
			{
				menu.setHeaderTitle( item.title );
				menu.add( MENU_CATEGORY_INFO, position, 0, R.string.audio_context_menu_track_info );
            }
            else
                menu.setHeaderTitle( R.string.audio_context_menu_title );

            // The ringtone entry also needs a phone radio, the same condition setRingtone checks.
            if ( ringtoneAllowed && isCellularAvailable() )
                menu.add( MENU_CATEGORY_RINGTONE, position, 0, R.string.audio_context_menu_ringtone );
            if ( notificationAllowed )
                menu.add( MENU_CATEGORY_NOTIFICATION_SOUND, position, 0, R.string.audio_context_menu_notification_sound );
            if ( alarmAllowed )
                menu.add( MENU_CATEGORY_ALARM_SOUND, position, 0, R.string.audio_context_menu_alarm_sound );
            if ( shareAllowed )
                menu.add( MENU_CATEGORY_SHARE, position, 0, R.string.audio_context_menu_share );
        }
    }
	
	@Override
	public boolean onContextItemSelected( MenuItem item )
	{
		// The item id carries the row position; -1 goes to the base class.
		final int itemId = item.getItemId();
		if ( itemId == -1 )
			return super.onContextItemSelected( item );
		final int menuGroup = item.getGroupId();

        // Info stores the track and shows the progress dialog, whose onPrepareDialog starts the
        // fetch; a missing track does nothing.
        if ( menuGroup == MENU_CATEGORY_INFO )
        {
            if( playlist != null )
            {
                AudioItem track = playlist.getItem( itemId );
                if( track != null )
                {
                    track.type.isLiveStream();
                    pendingTrack = track;
                    showDialog( 3 );
                }
            }
            return true;
        }

		switch ( menuGroup )
		{
			// The three sound categories first need system write-settings access; without it the
			// settings round trip runs and resumes in onActivityResult.
			case MENU_CATEGORY_RINGTONE:
				if ( ringtoneAllowed )
                {
                    if( canWriteSettings() )
                        applySoundWithPermission( MENU_CATEGORY_RINGTONE, itemId );
                    else
                        requestWriteSettingsPermission( MENU_CATEGORY_RINGTONE, itemId );
                }
                return true;
			case MENU_CATEGORY_NOTIFICATION_SOUND:
				if ( notificationAllowed )
                {
                    if( canWriteSettings() )
				        applySoundWithPermission( MENU_CATEGORY_NOTIFICATION_SOUND, itemId );
                    else
                        requestWriteSettingsPermission( MENU_CATEGORY_NOTIFICATION_SOUND, itemId );
                }
				return true;
			case MENU_CATEGORY_ALARM_SOUND:
				if ( alarmAllowed )
                {
                    if( canWriteSettings() )
                        applySoundWithPermission( MENU_CATEGORY_ALARM_SOUND, itemId );
                    else
                        requestWriteSettingsPermission( MENU_CATEGORY_ALARM_SOUND, itemId );
                }
				return true;
			// Share sends the row's getNowPlayingText as plain text through ACTION_SEND.
			case MENU_CATEGORY_SHARE:
				if ( shareAllowed )
				{
					Intent intent = null;
					if ( playlist != null )
					{
						AudioItem info = playlist.getItem( itemId );
						if ( info != null )
                        {
							String text = getNowPlayingText( info );
                            if ( text.length() == 0 )
                                text = getString( R.string.listening_to, AppInfo.getAppName( this, appId ) );
                            intent = new Intent( Intent.ACTION_SEND );
                            intent.setType( "text/plain" );
                            intent.putExtra( Intent.EXTRA_TEXT, text );
                        }
						else
                            Toast.makeText( Radio231658.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG ).show();
					}
					else
						Toast.makeText( Radio231658.this, R.string.error_no_playlist, Toast.LENGTH_LONG ).show();

					if ( intent != null )
						startActivity( intent );
				}
				return true;
            // Download-and-play skips live streams and tracks that are not downloadable, and
            // builds a PendingIntent for the cache service to play the row, carrying the playlist
            // id, manager prefix, title and a nested PendingIntent for reloading the playlist
            // file.
            case MENU_ITEM_DOWNLOAD_AND_PLAY:
            {
                if( playlist == null )
                    return true;
                AudioItem track = playlist.getItem( itemId );
                if( track == null || !track.isDownloadable() || track.type.isLiveStream() )
                    return true;

                // Taking request codes from RequestCodes.next() keeps this PendingIntent apart
                // from earlier ones while the codes differ, because intent equality ignores extras
                // and flag 0 would otherwise return an earlier PendingIntent with its old track
                // index.
                int requestCode = RequestCodes.next();
                Playlist currentPlaylist = playlist;
                String title = track.title;
                Intent playIntent = new Intent( "net.mivorio.dev260045.app790948.audio.action.PLAY", null, this, AudioService.class );
                playIntent.putExtra( "net.mivorio.dev260045.app790948.extra.TRACK_INDEX", itemId );
                playIntent.putExtra( "net.mivorio.dev260045.app790948.extra.PLAYER_TYPE", 3 );
                if( currentPlaylist != null )
                    playIntent.putExtra( "net.mivorio.dev260045.app790948.extra.PLAYLIST_ID", currentPlaylist.id );
                playIntent.putExtra( "net.mivorio.dev260045.app790948.extra.PLAYLIST_MANAGER_PREFIX", Radio231658_PlaylistManager.getActionPrefix() );
                if( title != null && !title.isEmpty() )
                    playIntent.putExtra( "net.mivorio.dev260045.app790948.extra.TITLE", title );
                Intent loadIntent = Radio231658_PlaylistManager.createLoadIntent( this, "Radio231658_playlist.json" );
                playIntent.putExtra( "net.mivorio.dev260045.app790948.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService( this, RequestCodes.next(), loadIntent, 0 ) );
                PendingIntent autoPlayIntent = PendingIntent.getService( this, requestCode, playIntent, 0 );
                if( autoPlayIntent == null )
                {
                    Toast.makeText( this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG ).show();
                    return true;
                }

                // With the cache service bound the download is queued directly; otherwise a
                // DOWNLOAD intent with the same auto-play data starts it.
                if( cacheService != null )
                {
                    cacheService.queueDownload( track.uri, false, true, autoPlayIntent );
                }
                else
                {
                    // service probably isn't started if cache service isn't there
                    Intent intent = new Intent( "net.mivorio.dev260045.app790948.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class );
                    intent.putExtra( "net.mivorio.dev260045.app790948.extra.FROM_URI", track.uri );
                    intent.putExtra( "net.mivorio.dev260045.app790948.extra.AUTOPLAY", true );
                    intent.putExtra( "net.mivorio.dev260045.app790948.extra.AUTOPLAY_INTENT", autoPlayIntent );
                    startService( intent );
                }
                // break, unlike the returns, reaches the shared return true after the switch.
                break;
            }
            case MENU_ITEM_DOWNLOAD:
            {
                if( playlist == null )
                    return true;
                AudioItem track = playlist.getItem( itemId );
                if( track == null || !track.isDownloadable() || track.type.isLiveStream() )
                    return true;
                // A plain download goes through the bound service if present, else through a
                // DOWNLOAD intent with AUTOPLAY false.
                if( cacheService != null )
                {
                    cacheService.download( track.uri );
                    return true;
                }
                Intent intent = new Intent( "net.mivorio.dev260045.app790948.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class );
                intent.putExtra( "net.mivorio.dev260045.app790948.extra.FROM_URI", track.uri );
                intent.putExtra( "net.mivorio.dev260045.app790948.extra.AUTOPLAY", false );
                startService( intent );
                return true;
            }
            case MENU_ITEM_UNCACHE:
            {
                // Uncache needs the bound cache service and removes the track's entry by URI.
                if( playlist == null || cacheService == null )
                    return true;
                AudioItem track = playlist.getItem( itemId );
                if( track == null )
                    return true;
                cacheService.deleteItem( track.uri );
                return true;
            }
			// Both play entries start the row through playTrack.
			case MENU_ITEM_PLAY_FROM_HERE:
			case MENU_ITEM_PLAY:
                playTrack( itemId );
                break;
            // Pause and stop act only when the row is the current track of the playlist the
            // service holds.
            case MENU_ITEM_PAUSE:
                if ( audioService != null && playlist != null )
                {
                    boolean isCurrentPlaylist = playlist.isSamePlaylist( audioService.getPlaylist() );
                    boolean sameList = isCurrentPlaylist && playlist.isCurrentIndex( itemId );
                    if ( sameList )
                    {
                        audioService.playerType = 3;
                        audioService.setAutoPlay( false );
                        Intent intent = new Intent( audioService.getPauseAction(), null, this, audioService.getClass() );
                        startService( intent );
                    }
                }
                return true;
            case MENU_ITEM_STOP_NOW:
                if ( audioService != null && playlist != null )
                {
                    boolean isCurrentPlaylist = playlist.isSamePlaylist( audioService.getPlaylist() );
                    boolean sameList = isCurrentPlaylist && playlist.isCurrentIndex( itemId );
                    if ( sameList )
                    {
                        audioService.playerType = 3;
                        audioService.setAutoPlay( false );
                        Intent intent = new Intent( audioService.getStopAction(), null, this, audioService.getClass() );
                        startService( intent );
                    }
                }
                return true;
            // For the service's current track, the playback position and cached progress are reset
            // to 0; for any other row only the cached progress is reset, and the list is redrawn
            // after either.
            case MENU_ITEM_ENQUEUE:
            {
                boolean updated = false;
                if( audioService != null && playlist != null ) {
                    boolean isCurrentPlaylist = playlist.isSamePlaylist( audioService.getPlaylist() );
                    boolean sameList = isCurrentPlaylist && playlist.isCurrentIndex( itemId );
                    if( sameList ) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay( false );
                        audioService.resetPosition();

                        if( cacheService != null )
                            cacheService.updateProgress( playlist.getUri( itemId ), 0 );

                        updated = true;
                    } else if( cacheService != null ) {
                        cacheService.updateProgress( playlist.getUri( itemId ), 0 );
                        updated = true;
                    }

                    if( updated ) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if( adapter != null )
                            adapter.notifyDataSetChanged();
                    }
                }
                return true;
            }
            // Delete goes through the bound cache service or, without one, a DELETE intent to
            // AudioCacheService.
            case MENU_ITEM_DELETE_FROM_LIBRARY:
            {
                if( playlist != null ) {
                    AudioItem track = playlist.getItem( itemId );
                    if( track != null ) {
                        if( cacheService != null )
                            cacheService.deleteItem( track.uri );
                        else {
                            Intent intent = new Intent( "net.mivorio.dev260045.app790948.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class );
                            intent.putExtra( "net.mivorio.dev260045.app790948.extra.FROM_URI", track.uri );
                            startService( intent );
                        }
                    }
                }
                return true;
            }
            default:
                return super.onContextItemSelected( item );
		}

		final String eventName = getEventName();
		final String albumName = getActivityTitleForAnalytics();
		return true;
	}

    @Override
    public boolean onCreateOptionsMenu( Menu menu )
    {
        MenuInflater inflater = getMenuInflater();

        // Share is pinned to the action bar when shareInMenu holds and removed otherwise; refresh
        // stays only while needRefreshAction holds, and a deferred progress start fires now that
        // refreshItem exists.
        inflater.inflate( R.menu.radio_list_options_menu, menu );

        if( shareInMenu )
        {
            MenuItem shareItem = menu.findItem( R.id.share );
            if( shareItem != null )
            {
                shareItem.setShowAsAction( MenuItem.SHOW_AS_ACTION_ALWAYS );

                if( shareItem != null )
                {
                    shareItem.setShowAsAction( MenuItem.SHOW_AS_ACTION_ALWAYS );

                    shareItem.setIcon( R.drawable.ic_share_black_24dp );
                }
            }
        }
        else
            menu.removeItem( R.id.share );

        if ( needRefreshAction )
        {
            refreshItem = menu.findItem( R.id.refresh );
            if( startProgressWhenReady )
                startRefreshAction();
        }
        else
        {
            refreshItem = null;
            menu.removeItem( R.id.refresh );
        }

        return super.onCreateOptionsMenu( inflater, menu, false );
    }

    @Override
    public boolean onPrepareOptionsMenu( Menu menu )
    {
        return super.onPrepareOptionsMenu( menu );
    }

    @Override
    public boolean onOptionsItemSelected( MenuItem item )
	{
		boolean handled = false;

		switch ( item.getItemId() )
		{
            // refresh playlist
            case R.id.refresh:
            {
                // Refresh saves the list position first, then re-expands the playlist from
                // resources, which also shows progress.
                savePlaylistState();
                expandPlaylist();

                final String eventName = getEventName();
                final String albumName = getActivityTitleForAnalytics();

                handled = true;
                break;
            }

            case R.id.share:
            {
                String text = "";

                // Share text comes from the service's now-playing text and shareable URI when it
                // has a current track, else from this playlist's current item; a title "Song" with
                // a shareable uri gives the listening_to text for Song, a space, then the uri.
                if( audioService != null && audioService.hasCurrentTrack() )
                {
                    String title = audioService.getNowPlayingText();
                    if( title != null && title.length() > 0
                            && !title.equals( getString( R.string.no_track ) ) )
                    {
                        text = getString( R.string.listening_to, title );
                    }

                    AudioItem ainfo = audioService.getCurrentItem();
                    if( ainfo != null && ainfo.hasShareableUri() )
                    {
                        if( text.length() > 0 )
                            text = text + " ";

                        text = text + ainfo.uri;
                    }
                }
                else
                {
                    if ( playlist != null && playlist.getCurrentIndex() != -1 )
                    {
                        AudioItem ainfo = playlist.getCurrentItem();
                        text = getNowPlayingText( ainfo );
                    }
                }

                // The app name is the fallback when no text was found.
                if ( text.length() == 0 )
                    text = getString( R.string.listening_to, AppInfo.getAppName( this, appId ) );
                Intent intent = new Intent( Intent.ACTION_SEND );
                intent.setType( "text/plain" );
                intent.putExtra( Intent.EXTRA_TEXT, text );

                startActivity( intent );

                handled = true;
                break;
            }

            // shuffle mode
            case R.id.shuffle_mode_on:
                // The shuffle items leave handled false, so the base class also receives them.
                setShuffleMode( Playlist.ShuffleMode.SHUFFLE, null );
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode( Playlist.ShuffleMode.SEQUENTIAL, null );
                break;

            // repeat mode
            case R.id.repeat_mode_off:
                // Repeat items need a playlist; without one they are left to the base class.
                if ( playlist != null )
                {
                    setRepeatMode( Playlist.RepeatMode.OFF, null );
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if ( playlist != null )
                {
                    setRepeatMode( Playlist.RepeatMode.ONE_TRACK, null );
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if ( playlist != null )
                {
                    setRepeatMode( Playlist.RepeatMode.ALL_TRACKS, null );
                    handled = true;
                }
                break;

            case R.id.goto_current_track:
                Toast.makeText( Radio231658.this, R.string.no_current_track, Toast.LENGTH_LONG ).show();

                handled = true;
                break;

            // Stop counts as handled even without a service, so it is not passed to the base
            // class.
            case R.id.stop:
                if( audioService != null )
                {
                    startService( new Intent( audioService.getStopAction(), null, this, audioService.getClass() ) );
                }

                handled = true;
                break;

            default:
                break;
        }

        // Unhandled items go to the base class, whose answer is returned.
        if ( !handled  )
        {
            if ( super.onOptionsItemSelected( item ) )
                return true;
            return false;
        }

        return true;
    }

    /**
     * Play shows and pause hides when not playing, and the reverse when playing; playing counts
     * only while the service is on this playlist.
     */
    private void updatePlayButtons( boolean isPlaying )
    {
		boolean playing = isPlaying && isPlayingThisPlaylist();
		
		if ( playButton == null )
			playButton = ( ImageButton )findViewById( R.id.play );
		if ( playButton != null )
		{
			if ( playing )
				playButton.setVisibility( View.GONE );
			else
				playButton.setVisibility( View.VISIBLE );
		}
		
		if ( pauseButton == null )
			pauseButton = ( ImageButton )findViewById( R.id.pause );
		if ( pauseButton != null )
		{
			if ( playing )
				pauseButton.setVisibility( View.VISIBLE );
			else
				pauseButton.setVisibility( View.GONE );		
		}
	}
	
	/**
	 * Checks in order mounted external storage, a playlist, a valid row, not a live stream and,
	 * for ringtones, a phone radio, each failure with its own toast; success starts
	 * SetRingtoneService with the item, folder and type.
	 */
	void setRingtone( int position, int type )
	{
		String state = Environment.getExternalStorageState();
		if ( !Environment.MEDIA_MOUNTED.equals( state ) )
        {
            Toast.makeText( this, getString( R.string.unable_to_set_no_external_storage, getRingtoneTypeName( type ) ), Toast.LENGTH_LONG).show();
			return;
        }

		if ( playlist == null )
		{
            Toast.makeText( this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			return;
		}

		AudioItem track = null;

		if ( playlist.isValidIndex( position ) )
			track = playlist.getItem( position );

		if ( track == null )
		{
            Toast.makeText( this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG ).show();
			return;
		}

		if ( track.type.isLiveStream() )
		{
            Toast.makeText( Radio231658.this, getString( R.string.unable_to_set_live_stream, getRingtoneTypeName( type ) ), Toast.LENGTH_LONG).show();
			return;
		}
		
		if ( !isCellularAvailable() && type == RingtoneManager.TYPE_RINGTONE )
		{
            Toast.makeText( this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG ).show();
			return;		
		}
		
		Intent intent = new Intent( this, SetRingtoneService.class );
		intent.putExtra( "net.mivorio.dev260045.app790948.SetRingtoneService.AUDIO_ITEM", track );
		String folderName = playlist.folder;
		intent.putExtra( "net.mivorio.dev260045.app790948.SetRingtoneService.AUDIO_FOLDER", folderName );
		intent.putExtra( "net.mivorio.dev260045.app790948.SetRingtoneService.RINGTONE_TYPE", type );
		startService( intent );
	}
	
	/**
	 * Only the three RingtoneManager types map to names; any other type throws
	 * IllegalArgumentException.
	 */
	private String getRingtoneTypeName( int type )
	{
		int stringId;
		switch ( type )
		{
			case RingtoneManager.TYPE_RINGTONE:
				stringId = R.string.ringtone;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				stringId = R.string.notification_sound;
				break;
			case RingtoneManager.TYPE_ALARM:
				stringId = R.string.alarm_sound;
				break;
			default:
				throw new IllegalArgumentException( "Invalid type: " + type );
		}	
		
		return getString( stringId );
	}

	////////////////////////////////////////////////////////////////////////////////

	private boolean isCellularAvailable()
	{
		// Counts as available unless the TelephonyManager reports PHONE_TYPE_NONE; a missing
		// manager also counts as available.
		boolean supported = true;

        TelephonyManager tm = ( TelephonyManager ) getSystemService( Context.TELEPHONY_SERVICE );
		if ( tm != null )
		{
			if ( tm.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE )
				supported = false;
		}
		
		return supported;
	}

    private boolean canWriteSettings()
    {
        // WRITE_SETTINGS is a runtime grant only from API 23; earlier versions report true.
        if( Build.VERSION.SDK_INT >= 23 )
            return Settings.System.canWrite( this );
        return true;
    }

    private boolean isNewUrl( String url )
    {
        // A null URL is never new; any other URL is new unless it equals lastHtml.
        return url != null && !url.equals( lastHtml );
    }

    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared in onPause.
     */
    private boolean retainingInstance;

    /**
     * Builds an empty playlist shell with path, source, modes and id, and lets the manager fill it
     * from the four resource arrays; the manager saves it to the JSON file afterwards and reports
     * PLAYLIST_EXPANDED.
     */
    private void expandPlaylist()
    {
        Intent serviceIntent = new Intent( "net.mivorio.dev260045.app790948.Radio231658.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio231658_PlaylistManager.class );

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander( this );
        expander.path = "Radio231658/radio_playlist_790948_260045_231658";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getDefaultShuffleMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.id = getClass().getName();

        // stash it statically because an intent can't carry it
        Radio231658_PlaylistManager.setCurrentPlaylist( expander.build() );

        // Resource ids, not the array contents, travel in the intent.
        serviceIntent.putExtra( "net.mivorio.dev260045.app790948.PlaylistManager.extra.FILES_RES_ID", R.array.Radio231658_track_files );
        serviceIntent.putExtra( "net.mivorio.dev260045.app790948.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio231658_track_titles );
        serviceIntent.putExtra( "net.mivorio.dev260045.app790948.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio231658_track_descriptions );
        serviceIntent.putExtra( "net.mivorio.dev260045.app790948.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio231658_track_types );
        serviceIntent.putExtra( "net.mivorio.dev260045.app790948.PlaylistManager.extra.FILENAME", "Radio231658_playlist.json" );
        serviceIntent.putExtra( "net.mivorio.dev260045.app790948.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true );

        startService( serviceIntent );

        // Progress shows until the receiver sees PLAYLIST_EXPANDED or an ERROR_EXPANDING status.
        startRefreshAction();
    }

    void savePlaylist()
    {
        // The playlist goes through the same static slot that expandPlaylist fills and the
        // receiver reads, so the manager sees whatever was stored last.
        Intent serviceIntent = new Intent( "net.mivorio.dev260045.app790948.Radio231658.PlaylistManager.action.SAVE", null, this, Radio231658_PlaylistManager.class );
        serviceIntent.putExtra( "net.mivorio.dev260045.app790948.PlaylistManager.extra.FILENAME", "Radio231658_playlist.json" );
        Radio231658_PlaylistManager.setCurrentPlaylist( playlist );

        startService( serviceIntent );
    }

    // hands the reloaded playlist to the service, keeping the track it is on
    private void syncServicePlaylist( Playlist updated )
    {
        // When the service holds no playlist, updated is handed over as it is, with player type 3.
        if( audioService != null && updated != null )
        {
            Playlist alreadyPlaying = audioService.getPlaylist();
            if( alreadyPlaying != null )
            {
                Playlist.ensureInitialized();

                // When the service's object doesn't match, the index is found again: the service's
                // index is kept if its item there is still the current item, else updated is
                // searched by item and then by URI; a service on index 3 whose current item now
                // sits at 5 in updated gets index 5.
                if( !alreadyPlaying.matches( playlist ) )
                {
                    // A service playlist that neither matches the field nor is the same playlist
                    // as updated ends the method without handing anything over.
                    if( !alreadyPlaying.isSamePlaylist( updated ) )
                        return;

                    int trackIndex = alreadyPlaying.getCurrentIndex();
                    if( trackIndex == -1 || !AudioItem.areSame( alreadyPlaying.getItem( trackIndex ), audioService.getCurrentItem() ) )
                    {
                        AudioItem updatedTrack = audioService.getCurrentItem();
                        if( updatedTrack != null )
                        {
                            trackIndex = updated.indexOf( updatedTrack );
                            if( trackIndex == -1 )
                                trackIndex = updated.indexOfUri( updatedTrack.uri );
                        }
                        else
                            trackIndex = -1;
                    }

                    if( updated.isValidIndex( trackIndex ) )
                        updated.setCurrentIndex( trackIndex );
                }
                // The service's playback state is copied so the new object reports the same state.
                updated.playbackState = audioService.getState();
            }

            audioService.setPlaylist( updated );
            audioService.playerType = 3;
        }
    }

    /**
     * Creates the adapter on the first call and swaps the playlist afterwards, scrolls to the
     * stored listIndex, then handles auto-play when both playlist and service exist.
     */
    private void updateList()
    {
        if ( recyclerView == null )
            return;

        if ( recyclerView.getAdapter() == null )
        {
            recyclerView.setAdapter( new PlaylistAdapter( this, this, this, playlist, R.layout.audio_list_row_radio231658 ) );
        }
        else
        {
            PlaylistAdapter adapter = ( PlaylistAdapter )recyclerView.getAdapter();
            if ( adapter != null )
                adapter.setPlaylist( playlist );
        }

        SharedPreferences prefs = getPreferences( 0 );
        if ( prefs != null )
        {
            int idx = prefs.getInt( "listIndex", 0 );
            if ( layoutManager != null )
                layoutManager.scrollToPosition( idx );
        }

        if ( playlist != null && audioService != null )
        {
            // Same rule as in onServiceConnected: a requested track plays only if the service is
            // stopped, or paused on another playlist.
            if ( autoPlayTrack >= 0 )
            {
                final boolean sameList = playlist.isSamePlaylist( audioService.getPlaylist() );

                if( audioService.isStopped() || ( audioService.isPaused() && !sameList ) )
                    playTrack( autoPlayTrack );
                autoPlayTrack = -1;
            }
            else
            {
                // Without a pending auto-play the method returns here.
                if ( !autoPlayPending )
                    return;

                final boolean sameList = playlist.isSamePlaylist( audioService.getPlaylist() );

                if( audioService.isStopped() || ( audioService.isPaused() && !sameList ) )
                    playTrack( 0 );
            }

            autoPlayPending = false;
        }
    }

    private Playlist.ShuffleMode getDefaultShuffleMode()
    {
        // The mode comes from the playlist, else the service, else SEQUENTIAL.
        Playlist.ShuffleMode mode = null;
        if ( mode == null )
        {
            if ( playlist != null )
                mode = playlist.shuffleMode;
            else if ( audioService != null )
                mode = audioService.getShuffleMode();
            else
                mode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return mode;
    }

    /**
     * A named preferences file, separate from the activity-private getPreferences(0) file that
     * holds the list position; it stores PLAYLIST_MODE and REPEAT_MODE.
     */
    private SharedPreferences getPrefs()
    {
        SharedPreferences prefs = getSharedPreferences( "net.mivorio.dev260045.app790948.AudioActivity", MODE_PRIVATE );
        return prefs;
    }

    private boolean isPlayingThisPlaylist()
    {
        // True only when both exist and the service's playlist is the same playlist as this one by
        // isSamePlaylist.
        return audioService != null && playlist != null && playlist.isSamePlaylist( audioService.getPlaylist() );
    }

    void showToast( String string )
    {
        // Null or empty text shows nothing.
        if ( string == null || string.length() <= 0 )
            return;

        if ( toast == null )
            toast = Toast.makeText( this, "", Toast.LENGTH_SHORT );
        if ( toast != null )
        {
            toast.setText( string );
            toast.show();
        }
    }

    /**
     * Example: title T, artist A and year Y give "T (A, Y)"; album B and year Y alone give "T (B,
     * Y)"; a year alone gives "T (Y)". A shareable uri is appended after a space, with no title
     * the uri alone is used, and the result is wrapped in the listening_to text.
     */
    private String getNowPlayingText( AudioItem item )
    {
        String text = "";
        if( item != null )
        {
            String title = item.title;
            if( title != null && title.length() > 0 )
            {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if( hasArtist || hasAlbum || hasYear )
                {
                    String details = title + " (";
                    if( hasArtist )
                    {
                        details = details + artist;
                        if( hasAlbum )
                            details = details + ", " + album;
                        if( hasYear )
                            details = details + ", " + year;
                    }
                    else if( !hasAlbum )
                    {
                        if( hasYear )
                            details = details + year;
                    }
                    else
                    {
                        details = details + album;
                        if( hasYear )
                            details = details + ", " + year;
                    }
                    title = details + ")";
                }
                text = item.hasShareableUri() ? ( title.length() > 0 ? title + " " : title ) + item.uri : title;
            }
            else
            {
                String uri = item.uri;
                if( uri != null && uri.length() > 0 )
                    text = item.uri;
            }
        }
        return getString( R.string.listening_to, text );
    }

    private static String getEventName()
    {
        // Gives "radio_event".
        return "Radio".toLowerCase() + "_event";
    }

    ///////////////////////////////////////////////////////////

    @Override
    protected void onUserLeaveHint()
    {

    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive( Context context, Intent intent )
        {
        }
    }

    /**
     * Updates the control bar from AudioService broadcasts, but only while the service holds this
     * playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive( Context context, Intent intent )
        {
            final String action = intent.getAction();

            // this playlist isn't playing so don't bother to update UI
            if ( !isPlayingThisPlaylist() )
                return;
			int seekTo = 0;
            if ( "net.mivorio.dev260045.app790948.broadcast.STATE_CHANGED".equals( action ) )
            {
                // The STATE extra must name a PlaybackState; valueOf throws on null or on any
                // other string.
                final String state = intent.getStringExtra( "net.mivorio.dev260045.app790948.extra.STATE" );
                intent.getIntExtra( "net.mivorio.dev260045.app790948.extra.PLAYER_TYPE", 0 );

				AudioService.PlaybackState audioServiceState = AudioService.PlaybackState.valueOf( state );
				switch ( audioServiceState )
				{
				    // Playing refreshes the bar and restarts the time loop through
				    // updatePlaybackUi.
				    case Playing:
					    updatePlaybackUi();
                        updatePlayButtons( true );
                        // has to be set or else earlier blinker state will show
                        if ( blinker != null && timeCurrentView != null )
                        {
                            blinker.stop();
                            timeCurrentView.setVisibility( View.VISIBLE );
                        }
                        break;

                    // Preparing shows the new title and resets the time to 0:00.
                    case Preparing:
                        if ( audioService != null )
                            setTrackTitle( audioService.getNowPlayingText() );

                        updatePlayButtons( true );
                        if ( blinker != null && timeCurrentView != null )
                        {
                            blinker.stop();
                            // has to be set or else earlier state could be invisible
                            timeCurrentView.setVisibility( View.VISIBLE );
                        }
                        if ( seekBar != null )
                            seekBar.setProgress( 0 );
                        setCurrentTime( "0:00" );
                        break;

                    // Stopped resets progress and time, shows play, and blanks the title unless
                    // statusText is null or already shows no_track.
                    case Stopped:
                        if ( seekBar == null )
                            seekBar = ( SeekBar )findViewById( R.id.seekbar );
                        if ( seekBar != null )
                            seekBar.setProgress( seekTo );
                        setCurrentTime( "0:00" );
                        updatePlayButtons( false );
                        if ( blinker != null && timeCurrentView != null )
                        {
                            blinker.stop();
                            // has to be set or else earlier state can be invisible
                            timeCurrentView.setVisibility( View.VISIBLE );
                        }

                        if ( statusText != null && !statusText.equals( getString( R.string.no_track ) ) )
                            setTrackTitle( "" );
                        break;

                    // Paused shows play and makes the time blink.
                    case Paused:
                        updatePlayButtons( false );
                        if ( blinker != null )
                            blinker.start();
                        break;

                    default:
                        break;
                }

                // The list is redrawn after every state change.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if ( adapter != null )
                    adapter.notifyDataSetChanged();
            }
            else if( "net.mivorio.dev260045.app790948.broadcast.POSITION_CHANGED".equals( action ) )
            {
                int seconds;
                if ( seekBar != null )
                {
                    // SEEK_POSITION defaults to 0 when absent.
                    seconds = intent.getIntExtra( "net.mivorio.dev260045.app790948.extra.SEEK_POSITION", 0 );
                    seekBar.setProgress( seconds );
                    setCurrentTime( TimeFormatter.format( seconds ) );
                }
                else
                {
                    seconds = intent.getIntExtra( "net.mivorio.dev260045.app790948.extra.SEEK_POSITION", 0 );
                    setCurrentTime( TimeFormatter.format( seconds ) );
                }
            }
            else if( "net.mivorio.dev260045.app790948.broadcast.NOW_PLAYING_TEXT_CHANGED".equals( action ) )
            {
                // An empty text shows no_track; while the service is stopped, a title other than
                // no_track is replaced by a blank one.
                String title = intent.getStringExtra( "net.mivorio.dev260045.app790948.extra.NOW_PLAYING_TEXT" );
                if( title == null || title.length() == 0 )
                    title = getString( R.string.no_track );
                else if( audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals( getString( R.string.no_track ) ) )
                    title = "";
                setTrackTitle( title );
            }
            else if( !"net.mivorio.dev260045.app790948.broadcast.TRACK_CHANGED".equals( action )
                    && "net.mivorio.dev260045.app790948.broadcast.ERROR".equals( action ) )
            {
                // A non-null ERROR_MESSAGE replaces the title; TRACK_CHANGED passes through with
                // no action.
                String error = intent.getStringExtra( "net.mivorio.dev260045.app790948.extra.ERROR_MESSAGE" );
                if( error != null )
                    setTrackTitle( error );
            }
        }
    }
}

/*
 * Drives a radio playlist screen that binds to AudioService and AudioCacheService and keeps a
 * RecyclerView of tracks and its play, pause and stop controls in step with what the audio service
 * broadcasts locally. The playlist is either built at once from resource arrays or, when
 * expandable, loaded, expanded and saved through Radio231573_PlaylistManager, whose broadcasts
 * replace the playlist field and hand it on to the audio service. Sound-setting context menu
 * actions run through a write-settings step and then a storage permission step, and the request
 * waits in pendingRequestCode and pendingTrackIndex until a result comes back. Track info is
 * fetched behind progress dialog 3 and shown in dialog 2, and its fields survive recreation
 * through the instance state bundle. Receivers and the audio binding are set up in onStart and
 * torn down in onStop.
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
import android.content.res.AssetManager;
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

public class Radio231573
    extends MivorioActivity
    implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
    // Constants
    private static final int REQUEST_PERMISSION_SAVE_RINGTONE = 1;
    /**
     * Codes 1 to 3 are passed to requestPermissions and matched again in
     * onRequestPermissionsResult. Code 50 is the result code of the write-settings screen and is
     * checked in onActivityResult, so it must not collide with the first three.
     */
    private static final int REQUEST_PERMISSION_SAVE_NOTIFICATION_SOUND = 2;
    private static final int REQUEST_PERMISSION_SAVE_ALARM_SOUND = 3;
    private static final int REQUEST_PERMISSION_WRITE_SETTINGS = 50;
    /**
     * Dialog ids used with showDialog and removeDialog. Id 2 is the track info display and id 3 is
     * the progress dialog whose preparation starts the fetch.
     */
    private static final int DIALOG_TRACKINFO = 2;
    private static final int DIALOG_GET_TRACKINFO = 3;
    /**
     * The sound types are distinct bits, but each call passes exactly one of them to setAsSound
     * and getSoundTypeName, and getSoundTypeName rejects any other value.
     */
    private static final int RINGTONE_FLAG = 0x01;
    private static final int NOTIFICATION_FLAG = 0x02;
    private static final int ALARM_FLAG = 0x04;
    /**
     * 24 × 60 × 60 × 1000 = 86,400,000 ms, passed as the maximum age of a saved playlist file when
     * loading it.
     */
    private static final long ONE_DAY_MILLISECS = 24L * 60L * 60L * 1000L;
    /**
     * Start value for both the toolbar text and tint colours until applyToolbarTheme resolves the
     * theme's colour.
     */
    private static final int DEFAULT_TOOLBAR_TEXT_COLOR = -536870913;

    private static boolean sFirstRun = true;
    private static MivorioActivity.ThemeChecker themeChecker = new MivorioActivity.ThemeChecker();

    // Toolbar color
    private int toolbarColor;
    /**
     * -1 means not yet set. onCreate fills it from AppInfo.getAppNameResId, and the value is
     * passed to AppInfo.getAppName when the share text falls back to the app name.
     */
    int themeColor = -1;

    // Pending permission request
    private int pendingRequestCode = -1;
    /**
     * A value of -1 in both fields means no permission request is waiting. Every path that ends a
     * request, whether granted, denied or cancelled, resets both to -1.
     */
    private int pendingTrackIndex = -1;

    // Playback mode
    private PlayerType playerMode = PlayerType.STREAM;

    // Tracking broadcast receivers
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Each receiver is non-null only while it is registered with localBroadcastManager. onStart
     * registers it only when it is null, and onStop unregisters it and nulls it, so it is never
     * registered twice.
     */
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    // Local broadcast manager
    private LocalBroadcastManager localBroadcastManager;

    // Cache task
    private CacheSyncTask cacheTask;

    // Formatting
    private String statusText;

    // Foreground toast
    private Toast toast = null;

    // Toolbar stuff
    private int toolbarTextColor = DEFAULT_TOOLBAR_TEXT_COLOR;
    private int toolbarTintColor = DEFAULT_TOOLBAR_TEXT_COLOR;

    // Screen rotation
    private int rotation = -1;

    // Service binding
    private AudioService audioService;
    /**
     * serviceBinding marks a bind already requested, so onStart does not bind again before the
     * connection arrives. serviceBound is set only once onServiceConnected runs.
     */
    private AudioCacheService cacheService;
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    private boolean cacheBound;

    // Permissions for context menu actions
    private boolean ringtoneAllowed = false;
    /**
     * These flags gate both the context menu entries and the handling of the matching groups in
     * onContextItemSelected.
     */
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    private boolean shareMenuVisible = true;

    // We blink the time display when paused
    private boolean blinkVisible = false;

    // Handler for posting dialog updates
    private final Handler handler = new Handler();

    // Playlist
    private Playlist playlist;

    // Dialog track information
    private View trackInfoView;     // wrapper containing track info display
    /**
     * Track-info dialog state is kept in fields rather than in the dialog, so onSaveInstanceState
     * can store it and onPrepareDialog can refill dialog 2 after the activity is recreated.
     */
    boolean showingTrackInfo;
    int trackInfoScrollY;
    String trackInfoTitle;          // may be null
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose info is being fetched or shown. When it is non-null after a restore, onCreate
     * treats the start as restoring and relaxes the playlist age limit.
     */
    AudioItem pendingItem;
    /**
     * The running fetch. The progress dialog's cancel listener and onDestroy cancel it, and
     * showTrackInfo drops it once a result is being shown.
     */
    TrackInfoTask infoTask;
    /**
     * isNewTrackHtml compares each stream uri with this value, and a match skips the metadata
     * fetch. It is kept across recreation under the LastBad7Html key.
     */
    volatile String lastBadHtml;

    // Handling config changes
    private boolean retainingConfig;
    /**
     * refreshItem exists only while the options menu holds a refresh entry. progressWhenReady
     * remembers a progress request made before that entry existed.
     */
    private MenuItem refreshItem;
    private boolean progressWhenReady;
    private boolean needRefresh;
    /**
     * The track named by the launch intent, or -1 when none was named. It is played and then reset
     * to -1 by whichever of onServiceConnected and refreshList first runs with both a playlist and
     * a service.
     */
    private int autoPlayTrack = -1;
    private boolean startPlayPending;

    // Views used
    private ImageButton playButton;
    /**
     * The control views are looked up lazily and cached. onStop drops titleView and progressBar so
     * that they are looked up again.
     */
    private ImageButton pauseButton;
    private ImageButton stopButton;
    private TextView titleView;
    private SeekBar progressBar;
    private TextView timeView;

    // Playlist download
    private ServiceTask playlistLoader;
    /**
     * Whether the track list can be expanded through the playlist manager. Only then do loading,
     * saving, the refresh menu entry and the onRestart reload take place.
     */
    private boolean playlistExpandable;

    // Playlist UI elements
    protected RecyclerView recyclerView;
    /**
     * Protected so that subclasses can reach the list and its layout manager.
     */
    protected LinearLayoutManager layoutManager;

    // Services to bind to
    private ServiceConnection audioConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder)
        {
            // The service instance is taken from the binder's serviceRef. Every use of
            // audioService below is guarded by a null check.
            audioService = (AudioService)((ServiceBinder)binder).serviceRef.get();
            serviceBound = true;

            refreshPlayerUi();

            // A paused session of this same playlist resumes the blinking time display straight
            // away.
            if (audioService != null && isPlayingThisPlaylist()
              && audioService.getState() == AudioService.PlaybackState.Paused)
            {
                startBlinker();
            }

            if (playlist != null && audioService != null)
            {
                // Check whether the service has a playlist
                Playlist servicePlaylist = audioService.getPlaylist();
                // When the service holds a non-empty list that is the same playlist, that instance
                // replaces the local one, so the adapter and the service share one object and one
                // current index. Otherwise the local list is handed to the service.
                if (servicePlaylist != null && servicePlaylist.size() != 0)
                {
                    if (playlist.isSamePlaylist(servicePlaylist))
                    {
                        // Yes - use the service playlist for now
                        playlist = servicePlaylist;

                        // Make sure the service is in sync
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);

                        // Make sure the adapter and playlist are in sync
                        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.setPlaylist(servicePlaylist);
                    }
                }
                else
                {
                    // No, we need to set it
                    audioService.setPlaylist(playlist);
                    // Player type 3 is the value this screen sends on every path that hands its
                    // list to the service.
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                }

                // A launch track is played only if the service is stopped, or paused on a
                // different playlist, so a session already running on this list is not
                // interrupted. For example, a service paused on this same list leaves track 2
                // unplayed, but the request is still cleared. The return means a launch track
                // takes precedence over startPlayPending.
                if (autoPlayTrack >= 0)
                {
                    if (audioService.isStopped() || (audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist())))
                        playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    startPlayPending = false;
                    return;
                }

                if (startPlayPending)
                {
                    playTrack(0);
                    startPlayPending = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName name)
        {
            // Only the flag is cleared. audioService keeps its last reference until onDestroy sets
            // it to null.
            serviceBound = false;
        }
    };
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder)
        {
            // The cache service is switched to audio_cache.dat and asked to merge this screen's
            // own cache file into it.
            cacheService = (AudioCacheService)((ServiceBinder)binder).serviceRef.get();
            cacheBound = true;
            cacheService.switchFile("audio_cache.dat");
            cacheService.requestMerge("Radio231573_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name)
        {
            // The playlist loader reference is dropped together with the cache connection.
            cacheBound = false;
            playlistLoader = null;
        }
    };

    // Toggles the time display while paused
    private Blinker blinker = new Blinker(new Runnable()
    {
        @Override
        public final void run()
        {
            // Each tick flips the time view between visible and invisible. blinkVisible holds the
            // state the next tick will apply, and the pacing comes from Blinker.
            if (timeView != null)
            {
                timeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    // Updates the progress and time displays every second while playing
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public final void run()
        {
            // The runnable reschedules itself one second later only while the service reports
            // playing, so the loop ends by itself at pause or stop. refreshPlayerUi starts it and
            // onStop removes it.
            if (audioService != null)
            {
                if (progressBar != null)
                {
                    // A position of -1 means none is known. The bar still receives the raw value,
                    // while the text falls back to 0:00.
                    int position = audioService.getPosition();
                    if (position != -1)
                    {
                        progressBar.setProgress(position);
                        setTimeText(formatTime(position));
                    }
                    else
                    {
                        progressBar.setProgress(position);
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying())
                        progressBar.postDelayed(progressUpdater, 1000L);
                    return;
                }

                // When there is no seek bar, only the time text changes, and the next tick is
                // posted on the time view.
                int position = audioService.getPosition();
                if (position != -1)
                    setTimeText(formatTime(position));
                else
                    setTimeText("0:00");
                if (audioService.isPlaying())
                    timeView.postDelayed(progressUpdater, 1000L);
            }
        }
    };

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        // The names of the parent classes come from a string array resource, not from code.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable()
    {
        // Whether the parent is reachable is decided by the shared static ThemeChecker for the
        // "material" key.
        return themeChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isDetailActivity() { return false; }

    @Override
    protected boolean getHandleCustomWindowColor() { return false; }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        // A fixed type string reported to analytics for every radio screen of this kind.
        return "Radio";
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Radio231573_activity_title);
    }

    /**
     * A swatch colour of -1 means none was found. In that case the controls bar keeps its
     * background and only the text colour is applied.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int textColor)
    {
        if (swatchColor != -1)
        {
            toolbarColor = swatchColor;

            LinearLayout layout = (LinearLayout)findViewById(R.id.music_controls);
            if (layout != null)
                layout.setBackgroundColor(toolbarColor);
        }

        // A textColor of -1 makes applyToolbarTheme read the colour from the toolbar theme
        // instead.
        applyToolbarTheme(textColor);
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Standard options menu stuff
        MenuInflater inflater = getMenuInflater();
        // The menu is inflated in full, and entries that do not apply are then removed.
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        // Share
        if (shareMenuVisible)
        {
            // Share stays in the menu as an always-shown action with the share icon. It is removed
            // only when shareMenuVisible is false.
            MenuItem item = menu.findItem(R.id.share);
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

        // Download playlist
        if (needRefresh)
        {
            // The refresh entry exists only for an expandable playlist. Its MenuItem is kept so
            // that updateRefreshItem and stopRefreshProgress can expand or collapse its action
            // view, and a progress request made before the menu existed is applied now.
            refreshItem = menu.findItem(R.id.refresh);

            if (progressWhenReady)
            {
                updateRefreshItem();
            }
        }
        else
        {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        // The final flag is passed to the superclass overload as false, and its result is returned
        // unchanged.
        boolean ret = super.onCreateOptionsMenu(inflater, menu, false);
        return ret;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        int id = item.getItemId();
        boolean handled;

        switch (id)
        {
            case R.id.goto_current_track:
            {
                // This entry never moves the list. It always shows the no-current-track toast.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }

            case R.id.refresh:
            {
                // Refresh first saves the list position and state, then has the manager service
                // rebuild the playlist from the resource arrays.
                savePlaylistState();
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            }

            // A repeat entry counts as handled only when a playlist exists. Otherwise the
            // superclass also receives the item.
            case R.id.repeat_mode_all:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_off:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_single:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;

            case R.id.share:
            {
                // The share text prefers what the service is playing. If nothing is playing it
                // describes the selected track, and as a last resort it names the app.
                String shareText = "";

                // Are we playing?
                if (audioService != null && audioService.hasCurrentTrack())
                {
                    // The now-playing text counts as a title only if it is non-empty and differs
                    // from the no_track placeholder.
                    String currentTitle = audioService.getNowPlayingText();
                    if (currentTitle != null && currentTitle.length() > 0 && !currentTitle.equals(getString(R.string.no_track)))
                    {
                        shareText = getString(R.string.listening_to, currentTitle);
                    }

                    // Append current URL if we're streaming
                    AudioItem currentItem = audioService.getCurrentItem();
                    // Example: a now-playing text of "Song A" with a shareable uri u gives the
                    // listening_to string for "Song A", a space, then u. A uri on its own is used
                    // without a leading space.
                    if (currentItem != null && currentItem.hasShareableUri())
                    {
                        if (shareText.length() > 0)
                            shareText += " ";
                        shareText += currentItem.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1)
                {
                    // Get the description of the currently selected track
                    shareText = describeTrack(playlist.getCurrentItem());
                }

                // Nothing's playing or selected?
                if (shareText.length() == 0)
                {
                    // With an empty share text at this point, the app name fills the listening_to
                    // string.
                    shareText = getString(R.string.listening_to, AppInfo.getAppName(this, themeColor));
                }

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, shareText);
                startActivity(shareIntent);
                handled = true;
                break;
            }

            // Both shuffle entries change the mode but report the item as unhandled, so the
            // superclass receives them too.
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;

            case R.id.stop:
            {
                // Stop is sent as an intent carrying the service's own stop action, not as a
                // direct call. Without a service, the entry is still treated as handled.
                if (audioService != null)
                {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
            }

            default:
                handled = false;
                break;
        }

        if (!handled)
            return super.onOptionsItemSelected(item);
        return true;
    }

    private String describeTrack(AudioItem item)
    {
        // The result reads "title (artist, album, year) uri", keeping only the parts that are
        // non-empty, and is wrapped in the listening_to string.
        String description = "";
        if (item != null)
        {
            String title = item.title;
            if (title != null && title.length() > 0)
            {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                // Example: title "T", artist empty, album "B" and year "1999" give "T (B, 1999)".
                // If all three details are empty, no brackets are added.
                boolean haveArtist = artist != null && artist.length() > 0;
                boolean haveAlbum = album != null && album.length() > 0;
                boolean haveYear = year != null && year.length() > 0;
                description = title;
                if (haveArtist || haveAlbum || haveYear)
                {
                    description += " (";
                    if (haveArtist)
                    {
                        description += artist;
                        if (haveAlbum)
                            description += ", " + album;
                        if (haveYear)
                            description += ", " + year;
                    }
                    else if (haveAlbum)
                    {
                        description += album;
                        if (haveYear)
                            description += ", " + year;
                    }
                    else if (haveYear)
                        description += year;
                    description += ")";
                }
                // A shareable uri is added after a space. The description already holds at least
                // the title here, so the space always applies.
                if (item.hasShareableUri())
                {
                    if (description.length() > 0)
                        description += " ";
                    description += item.uri;
                }
            }
            else
            {
                // Just show the track URL
                String url = item.uri;
                // Without a title, only a non-empty uri is used. A null item or an empty uri
                // leaves an empty description inside the listening_to text.
                if (url != null && url.length() > 0)
                    description = item.uri;
            }
        }

        return getString(R.string.listening_to, description);
    }

    private void requestStoragePermission(int requestCode, int trackIndex)
    {
        // Save the pending request
        pendingRequestCode = requestCode;
        // The pair is stored before any dialog or request starts, because the listeners and
        // onRequestPermissionsResult read it later instead of the parameters.
        pendingTrackIndex = trackIndex;

        // Check that permission is granted
        int permcheck = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // If permission is missing, the method either shows a rationale first or requests
        // directly, and then returns. The sound action runs later in onRequestPermissionsResult.
        if (permcheck != PackageManager.PERMISSION_GRANTED)
        {
            String permission = Manifest.permission.WRITE_EXTERNAL_STORAGE;

            // Check the user's reaction
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission))
            {
                // Pressing OK asks for the permission. The negative button drops the pending
                // request, because the shared listener tells the buttons apart by which.
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
                {
                    @Override
                    public final void onClick(DialogInterface dialog, int which)
                    {
                        switch (which)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                            {
                                // The request uses pendingRequestCode, which matches this call's
                                // code unless another request replaced it while the dialog was
                                // open.
                                ActivityCompat.requestPermissions(Radio231573.this,
                                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                                break;
                            }

                            default:
                            {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                            }
                        }
                    }
                };

                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
                {
                    @Override
                    public final void onCancel(DialogInterface dialog)
                    {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                };

                showConfirmDialog(getString(R.string.file_save_permission_request), listener, cancelListener);
                return;
            }

            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            return;
        }

        // Handle request now
        switch (requestCode)
        {
            // Permission is already held, so the sound action runs immediately using the
            // parameters passed in.
            case REQUEST_PERMISSION_SAVE_RINGTONE:
                setAsSound(trackIndex, RINGTONE_FLAG);
                break;
            case REQUEST_PERMISSION_SAVE_NOTIFICATION_SOUND:
                setAsSound(trackIndex, NOTIFICATION_FLAG);
                break;
            case REQUEST_PERMISSION_SAVE_ALARM_SOUND:
                setAsSound(trackIndex, ALARM_FLAG);
                break;
            default:
                break;
        }

        // The request is cleared after running, including when an unknown code did nothing.
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    // Show a confirmation dialog
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener)
    {
        // OK and Cancel share one click listener, and cancelling the dialog in any other way goes
        // to cancelListener.
        new android.support.v7.app.AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, listener)
            .setNegativeButton(android.R.string.cancel, listener)
            .setOnCancelListener(cancelListener)
            .create()
            .show();
    }

    /**
     * Before API 23 there is no runtime check for this, so writing settings is assumed to be
     * allowed.
     */
    private boolean canWriteSettings()
    {
        boolean mayWrite = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            mayWrite = Settings.System.canWrite(this);
        return mayWrite;
    }

    /**
     * On return from the system write-settings screen, a request that is still pending continues
     * into the storage permission step if writing is now allowed. Otherwise the request is
     * dropped. The superclass receives every result either way.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Handle the result of the write settings screen
        if (requestCode == REQUEST_PERMISSION_WRITE_SETTINGS)
        {
            if (canWriteSettings())
            {
                // We need to request permission to write external storage
                if (pendingRequestCode != -1 && pendingTrackIndex != -1)
                    requestStoragePermission(pendingRequestCode, pendingTrackIndex);
            }
            else
            {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Explains the need first, then opens the system write-settings screen. The answer comes back
     * in onActivityResult under code 50 with the pending pair still set.
     */
    private void requestWriteSettingsPermission(final int requestCode, final int trackIndex)
    {
        // Save the pending request
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
        {
            @Override
            public final void onClick(DialogInterface dialog, int which)
            {
                switch (which)
                {
                    case DialogInterface.BUTTON_POSITIVE:
                    {
                        // Show settings screen which will prompt for permission
                        Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The data uri names this app's package, so the settings screen opens on
                        // this app's entry.
                        intent.setData(Uri.parse("package:net.mivorio.dev260045.app790948"));
                        startActivityForResult(intent, REQUEST_PERMISSION_WRITE_SETTINGS);
                        break;
                    }

                    default:
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        };

        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
        {
            @Override
            public final void onCancel(DialogInterface dialog)
            {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        };

        showConfirmDialog(getString(R.string.write_settings_permission_request), listener, cancelListener);
    }

    /**
     * Each code runs the matching sound action for the stored track index if the first grant
     * result is GRANTED. An empty result array, which arrives when the request is interrupted,
     * counts as a denial.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        switch (requestCode)
        {
            case REQUEST_PERMISSION_SAVE_RINGTONE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setAsSound(pendingTrackIndex, RINGTONE_FLAG);
                break;
            case REQUEST_PERMISSION_SAVE_NOTIFICATION_SOUND:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setAsSound(pendingTrackIndex, NOTIFICATION_FLAG);
                break;
            case REQUEST_PERMISSION_SAVE_ALARM_SOUND:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setAsSound(pendingTrackIndex, ALARM_FLAG);
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // The pending pair is cleared after every result, including codes passed on to the
        // superclass.
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Lower-cases the type and appends _event, which gives radio_event.
     */
    private static String getAnalyticsEventName()
    {
        return "Radio".toLowerCase() + "_event";
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Set up for local broadcasts
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        // The title is set from a string resource before the views are wired up.
        setToolbarTitle(R.string.Radio231573_activity_title);

        // Inflate the player controls into the stub
        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        // The controls layout is inflated into the music_controls stub. Passing -1 to
        // setInflatedId keeps the inflated root's own id instead of replacing it. If nothing was
        // inflated, the stub is hidden.
        if (stub != null)
        {
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(-1);
            View inflated = stub.inflate();
            if (inflated == null)
                stub.setVisibility(View.GONE);
        }

        // Set up the buttons to handle clicks
        if (playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);
        // Buttons are looked up only when not already cached, and any of them may be missing from
        // the layout, so each listener is set behind a null check.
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

        // Set up the RecyclerView
        recyclerView = (RecyclerView)findViewById(R.id.recycler);

        // Improve performance
        recyclerView.setHasFixedSize(true);

        // Use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        // A vertical LinearLayoutManager with fixed-size rows is used, and the adapter is attached
        // later in refreshList once a playlist exists.
        recyclerView.setLayoutManager(layoutManager);

        // themeColor keeps any value it already has and is filled only while it is still -1.
        if (themeColor == -1)
            themeColor = AppInfo.getAppNameResId(this);

        // restoring becomes true if dialog 2 was showing or an item's info was pending. It then
        // decides below whether an old saved playlist may be used.
        boolean restoring;
        if (savedInstanceState != null)
        {
            restoring = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoring;

            // Get the last bad URL, so that a recreation doesn't request it again from a failing stream.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            // A pending track means we are either already getting or have already retrieved its track info.
            pendingItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
            // A saved pending item alone is enough to count as restoring, even if the dialog was
            // not yet showing.
            if (pendingItem != null)
                restoring = true;

            // Missing keys come back as null strings. The scroll offset defaults to 0 because
            // onSaveInstanceState writes it only while dialog 2 is showing.
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // Restoring the status text also fills the title view, through setTitleText.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null)
                setTitleText(statusText);

            // Restore key UI settings
            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            // The refresh and expandable flags are restored here, so a recreation while a load is
            // running keeps them instead of recomputing them.
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        else
            restoring = false;

        Intent intent = getIntent();
        // The launch intent is read only on a fresh start, so a recreation does not repeat the
        // auto-play request.
        if (intent != null && savedInstanceState == null)
        {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        // Set up player status
        startPlayPending = false;

        // If the manager is idle, an expandable playlist is loaded from its saved file. A fixed
        // playlist is instead built here from the resource arrays and shown at once.
        if (!Radio231573_PlaylistManager.isLoadingOrExpanding(this))
        {
            playlistExpandable = Playlist.isExpandable(this,
                R.array.Radio231573_track_types,
                R.array.Radio231573_track_files);
            if (playlistExpandable)
            {
                needRefresh = true;
                // A fresh start with no track-info state passes 86,400,000 ms. Any showing or
                // restored track info passes 0.
                long maxAge = !showingTrackInfo && !restoring ? ONE_DAY_MILLISECS : 0L;    // If track info is involved, accept any playlist
                loadPlaylist(maxAge);
            }
            else
            {
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.path = "Radio231573/radio_playlist_790948_260045_231573";
                // The four resource arrays supply files, titles, descriptions and types, matched
                // by index.
                Playlist.PlaylistExpander expander = builder.addTracks(this,
                    R.array.Radio231573_track_files,
                    R.array.Radio231573_track_titles,
                    R.array.Radio231573_track_descriptions,
                    R.array.Radio231573_track_types);
                expander.source = Playlist.PlaylistSource.AUTOMATIC;
                expander.shuffleMode = getPlaylistMode();
                expander.repeatMode = Playlist.RepeatMode.OFF;
                // The activity's class name is used as the playlist id.
                expander.id = getClass().getName();
                playlist = expander.build();
                // The adapter is created now, because a fixed list needs no broadcast before it
                // can be shown.
                refreshList();
            }
        }
        else
        {
            // While a load is running, only a fresh start recomputes the expandable flags. If the
            // manager is expanding, refresh progress is shown.
            if (savedInstanceState == null)
            {
                needRefresh = playlistExpandable = Playlist.isExpandable(this,
                    R.array.Radio231573_track_types,
                    R.array.Radio231573_track_files);
            }
            if (Radio231573_PlaylistManager.isExpanding(this))
                updateRefreshItem();
        }

        // The hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Display banner ad
        AdHelper.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        // Save the rotation of the display
        WindowManager wm = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
        // The display rotation at creation is stored in rotation.
        Display display = wm.getDefaultDisplay();
        if (display != null)
            rotation = display.getRotation();

        // -1 makes the toolbar text colour come from the theme attribute.
        applyToolbarTheme(-1);
    }

    @Override
    public void onDelayedAdLoad()
    {
        // The content ad is reloaded after the superclass step.
        super.onDelayedAdLoad();

        // Display banner ad
        AdHelper.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    /**
     * pendingItem is written only when set, and onCreate reads a missing key as null. Everything
     * else is always written, even when null.
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        // Handle standard stuff
        super.onSaveInstanceState(outState);

        // Save if we've got track information being retrieved or already retrieved
        if (pendingItem != null)
            outState.putParcelable("GettingTrackInfo", pendingItem);

        // Save the last failing track URL or same stuff will repeat after a recreate
        outState.putString("LastBad7Html", lastBadHtml);

        // Save if showing track information
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // Save track info scroll position
        if (showingTrackInfo && trackInfoView != null)
        {
            // The scroll offset is read from the live dialog only while it is showing. Otherwise
            // no TrackInfoScrollY key is written and onCreate falls back to 0.
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null)
            {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        // Save track info
        outState.putString("TrackInfoTitle", trackInfoTitle);
        // The field values are saved, not the dialog's text, so an empty field stays empty after
        // restoring.
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        // Save progress:
        outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);

        // Save refresh settings
        outState.putBoolean("NeedRefreshAction", needRefresh);
        // With these flags saved, onCreate can restore them instead of recomputing them while a
        // load is still running.
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        // Save the status text
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        // Track info is restored in onCreate()
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onStart()
    {
        super.onStart();

        playerMode = PodcastPreferences.getPlayerType(this);

        // Bind to audio service
        if (!serviceBound && !serviceBinding)
        {
            // Binding sends the START action with player type 3. serviceBinding is reset only in
            // onStop, and only after a bind has connected.
            serviceBinding = true;
            Intent intent = new Intent("net.mivorio.dev260045.app790948.audio.action.START", null, this, AudioService.class);
            intent.putExtra("net.mivorio.dev260045.app790948.extra.PLAYER_TYPE", 3);
            bindService(intent, audioConnection, BIND_AUTO_CREATE);
        }

        // Register receivers
        if (audioServiceReceiver == null)
        {
            // State, now-playing text, position, track change and error broadcasts from the audio
            // service all go to AudioServiceReceiver.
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

        if (ringtoneReceiver == null)
        {
            // Results from the ringtone service arrive as RINGTONE_SET or ERROR.
            IntentFilter filter = new IntentFilter("net.mivorio.dev260045.app790948.SetRingtoneService.RINGTONE_SET");
            filter.addAction("net.mivorio.dev260045.app790948.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
                localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
        }

        if (playlistReceiver == null)
        {
            // Every playlist manager outcome (loaded, not loaded, saved, expanded, error) goes to
            // PlaylistManagerReceiver.
            IntentFilter filter = new IntentFilter("net.mivorio.dev260045.app790948.Radio231573.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("net.mivorio.dev260045.app790948.Radio231573.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("net.mivorio.dev260045.app790948.Radio231573.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("net.mivorio.dev260045.app790948.Radio231573.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("net.mivorio.dev260045.app790948.Radio231573.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
                localBroadcastManager.registerReceiver(playlistReceiver, filter);
        }

        // refreshPlayerUi works from the audioService reference kept since the last connection,
        // which onStop does not clear, so the controls can update before the new bind completes.
        refreshPlayerUi();
    }

    private void applyToolbarTheme(int textColor)
    {
        // With -1, the text colour comes from the toolbar theme. If no theme resource exists,
        // toolbarTextColor keeps its previous value, which starts as the default.
        if (textColor == -1)
        {
            int themeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (themeId != 0)
            {
                textColor = ThemeUtils.getTextColor(ThemeUtils.obtainTheme(this, themeId));
                toolbarTextColor = textColor;
            }
        }
        else
            toolbarTextColor = textColor;
        // The tint colour starts equal to the text colour and is derived from it only when a
        // toolbar theme exists.
        toolbarTintColor = toolbarTextColor;
        int themeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (themeId != 0)
        {
            toolbarTintColor = ThemeUtils.getTintColor(ThemeUtils.obtainTheme(this, themeId), toolbarTextColor);
        }

        // Update the icons and text colors
        ImageView iv = (ImageView)findViewById(R.id.play);
        // Play, pause, stop, the title and the time are all coloured with the text colour, using
        // SRC_IN for icons so their shape is kept and their colour replaced.
        if (iv != null)
            iv.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);
        iv = (ImageView)findViewById(R.id.pause);
        if (iv != null)
            iv.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);
        TextView textView = (TextView)findViewById(R.id.track_title);
        if (textView != null)
            textView.setTextColor(toolbarTextColor);
        textView = (TextView)findViewById(R.id.time_current);
        if (textView != null)
            textView.setTextColor(toolbarTextColor);
        iv = (ImageView)findViewById(R.id.stop);
        if (iv != null)
            iv.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);
    }

    @Override
    protected void onStop()
    {
        super.onStop();

        // Save state
        if (playlistExpandable && !Radio231573_PlaylistManager.isSavingOrExpanding(this))
            savePlaylist();

        // Stop any cache task
        if (cacheTask != null)
        {
            // The cache task is cancelled with interruption allowed, and the reference is dropped
            // so a later start can create a new one.
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Unbind from services
        if (serviceBound)
        {
            // Only an established connection is unbound, and both binding flags are then reset so
            // the next onStart binds again.
            unbindService(audioConnection);

            serviceBound = false;
            serviceBinding = false;
        }

        // Unregister receivers
        if (audioServiceReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (ringtoneReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // The service connection starts both again on the next start.
        if (timeView != null)
            timeView.removeCallbacks(progressUpdater);
        // The blinker stop also makes the time view visible again.
        stopBlinker();

        // Cached views are dropped. With titleView null, the next refreshPlayerUi rewrites the
        // title from the service.
        titleView = null;
        progressBar = null;

        // Collapses the refresh spinner and forgets any deferred progress request.
        stopRefreshProgress();
    }

    private void savePlaylistState()
    {
        // Get the index of the top shown track
        if (layoutManager != null)
        {
            // The first fully visible row is stored, or 0 when no row is fully visible (-1).
            // refreshList later scrolls back to it.
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1)
                listIndex = 0;

            // These values go to this activity's own preferences, apart from the shared audio
            // preferences used for the modes.
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null)
            {
                SharedPreferences.Editor pe = prefs.edit();
                if (pe != null)
                {
                    // Save the top-most visible track index
                    pe.putInt("listIndex", listIndex);

                    // Save the playlist state
                    if (playlist != null)
                    {
                        pe.putString("playerState", playlist.playbackState.name());
                        pe.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    // commit writes synchronously before the method returns.
                    pe.commit();
                }
            }
        }
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();

        // Only an expandable playlist checks the status the manager left while the screen was
        // stopped.
        if (playlistExpandable)
        {
            AdHelper.refresh();

            PlaylistStatus status = Radio231573_PlaylistManager.readStatus(this);
            // EXPANDED starts another expansion. SAVED reloads the file with a one-day age limit.
            // Any other status does nothing.
            if (status == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED)
            {
                // Force list retrieval
                loadPlaylist(ONE_DAY_MILLISECS);
            }
        }
    }

    @Override
    protected void onPause()
    {
        super.onPause();

        // The list position is saved on every pause, not only when stopping.
        savePlaylistState();

        retainingConfig = false;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // retainingConfig is set while the framework collects non-configuration state, and the
        // next onPause clears it again.
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    @Override
    protected void onDestroy()
    {
        // Cancelling the info task means its onPostExecute does not run for this destroyed
        // instance.
        if (infoTask != null)
        {
            infoTask.cancel(true);
            infoTask = null;
        }

        pendingItem = null;

        audioService = null;

        super.onDestroy();
    }

    private SharedPreferences getPrefs()
    {
        // Return prefs shared by the audio activities
        SharedPreferences prefs = getSharedPreferences("net.mivorio.dev260045.app790948.AudioActivity", MODE_PRIVATE);
        // Unlike getPreferences, this file is named explicitly, and it holds the PLAYLIST_MODE and
        // REPEAT_MODE keys written by the mode setters.
        return prefs;
    }

    private Playlist.ShuffleMode getPlaylistMode()
    {
        // The mode is taken from the playlist, then the service, and is SEQUENTIAL when neither
        // exists.
        Playlist.ShuffleMode shuffleMode = null;

        // The first source that exists is returned directly. SEQUENTIAL is reached only when there
        // is neither a playlist nor a service.
        if (shuffleMode == null)
        {
            if (playlist != null)
                return playlist.shuffleMode;
            if (audioService != null)
                return audioService.getShuffleMode();
            shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }

        return shuffleMode;
    }

    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message)
    {
        // Playlist value:
        if (playlist != null)
            playlist.shuffleMode = shuffleMode;

        // Service playlist value:
        Playlist servicePlaylist;
        // The local list and the service's list may be the same object or different ones, so both
        // receive the mode.
        if (audioService != null)
            servicePlaylist = audioService.getPlaylist();
        else
            servicePlaylist = null;
        if (servicePlaylist != null)
            servicePlaylist.shuffleMode = shuffleMode;

        // Remember the mode
        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                // shuffleMode must not be null, since its name is what is stored.
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0)
            showToast(message);
    }

    /**
     * The service receives the repeat mode through its setter, while the local playlist field is
     * set directly. The name is then stored under REPEAT_MODE, and a non-empty message is shown as
     * a toast.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message)
    {
        // Update service
        if (audioService != null)
            audioService.setRepeatMode(repeatMode);

        // Playlist value:
        if (playlist != null)
            playlist.repeatMode = repeatMode;

        // Remember the mode
        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0)
            showToast(message);
    }

    /**
     * Every freshly loaded or expanded playlist starts with repeat OFF, and the repeat cycle
     * starts from OFF when there is no playlist.
     */
    private static Playlist.RepeatMode getDefaultRepeatMode()
    {
        return Playlist.RepeatMode.OFF;
    }

    private boolean isPlayingThisPlaylist()
    {
        // True when the service's list is this playlist according to isSamePlaylist, whether or
        // not audio is actually playing. Every audio broadcast is ignored unless this holds.
        boolean isPlaying = audioService != null && playlist != null
            && playlist.isSamePlaylist(audioService.getPlaylist());
        return isPlaying;
    }

    private boolean hasTelephony()
    {
        TelephonyManager telephonyMgr = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as telephony being present. Only PHONE_TYPE_NONE
        // reports none, and that hides and refuses the ringtone option.
        boolean telephonyAvailable = telephonyMgr == null || telephonyMgr.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        return telephonyAvailable;
    }

    private void showToast(String message)
    {
        if (message != null && message.length() > 0)
        {
            // One Toast is reused, so a new message replaces the visible text instead of queuing
            // another toast.
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null)
            {
                toast.setText(message);
                toast.show();
            }
        }
    }

    private void updatePlayPauseButtons(boolean playing)
    {
        // Exactly one of play and pause is visible. Pause shows only while playing this playlist.
        boolean showPause = playing && isPlayingThisPlaylist();

        if (playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null)
        {
            if (showPause)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }

        if (pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null)
        {
            if (showPause)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }

    private void setTimeText(String text)
    {
        if (timeView == null)
            timeView = (TextView)findViewById(R.id.time_current);
        if (timeView != null)
            timeView.setText(text);
    }

    private void setTitleText(String text)
    {
        // statusText is recorded even when the view is missing, because it is what gets saved and
        // restored.
        statusText = text;
        if (titleView == null)
            titleView = (TextView)findViewById(R.id.track_title);
        if (titleView != null)
            titleView.setText(text);
    }

    /**
     * Positions are formatted by TimeFormatter, so the units are whatever getPosition and
     * SEEK_POSITION supply.
     */
    private static String formatTime(int position)
    {
        return TimeFormatter.format(position);
    }

    private void startBlinker()
    {
        // The blinker is started without checking timeView, and its ticks skip when the view is
        // missing.
        if (blinker != null)
            blinker.start();
    }

    private void stopBlinker()
    {
        // After the stop, the time view is forced visible, so a stop during the hidden half of a
        // blink does not leave the time hidden.
        if (blinker != null && timeView != null)
        {
            blinker.stop();
            timeView.setVisibility(View.VISIBLE);
        }
    }

    private void resetProgress()
    {
        // Used on Stopped. It zeroes the bar, looking it up if needed, and shows 0:00.
        if (progressBar == null)
            progressBar = (SeekBar)findViewById(R.id.seekbar);
        if (progressBar != null)
            progressBar.setProgress(0);
        setTimeText("0:00");
    }

    private void refreshPlayerUi()
    {
        // Nothing happens unless the service holds this playlist.
        if (audioService != null && isPlayingThisPlaylist())
        {
            if (audioService.hasCurrentTrack())
            {
                // The title is filled from the service only when no title view is cached yet,
                // which is the case after onStop and playTrack clear it.
                if (titleView == null)
                    setTitleText(audioService.getNowPlayingText());

                int position = audioService.getPosition();
                setTimeText(position != -1 ? TimeFormatter.format(position) : "0:00");

                if (audioService.isPlaying() && timeView != null)
                {
                    // Any queued update is removed before a new one is posted, so two one-second
                    // loops never run at once.
                    timeView.removeCallbacks(progressUpdater);
                    timeView.postDelayed(progressUpdater, 1000L);
                }
            }
            else
                setTimeText("0:00");

            // The buttons always follow isPlaying, even when there is no current track.
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    // Hand a freshly loaded playlist to the audio service, keeping its current track
    private void syncServicePlaylist(Playlist newPlaylist)
    {
        // Without a service or a new list, nothing is handed over. When the service has no list at
        // all, the new one is handed over unchanged.
        if (audioService != null && newPlaylist != null)
        {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null)
            {
                Playlist.ensureInitialized();
                // When the service's list does not match the playlist field (which callers have
                // already set to the new list) but is the same playlist, the new list takes over
                // the service's current track. It uses the service list's index if that still
                // points at the item being played, and otherwise finds the played item in the new
                // list by identity and then by uri.
                if (!servicePlaylist.matches(playlist))
                {
                    // A service list that belongs to some other playlist is left alone, and the
                    // method returns without handing over the new list.
                    if (!servicePlaylist.isSamePlaylist(newPlaylist))
                        return;

                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem()))
                    {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null)
                        {
                            // Example: the service list says index 4, but the item now playing
                            // sits at 6 in the new list, so 6 is chosen. If it is not found, -1
                            // remains.
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1)
                                index = newPlaylist.indexOfUri(currentItem.uri);
                        }
                        else
                            index = -1;
                    }

                    // If isValidIndex rejects the chosen position, the new list keeps its own
                    // current index.
                    if (newPlaylist.isValidIndex(index))
                        newPlaylist.setCurrentIndex(index);
                }
                // The new list takes over the service's playback state before it replaces the
                // service's list.
                newPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    private boolean isCachedFileAvailable(String fileName)
    {
        // True only with a bound cache service and a non-empty name whose cache file exists on
        // disk. Callers pass the item's uri as the name.
        return cacheService != null && fileName != null && fileName.length() > 0
            && new File(cacheService.getFilePath(fileName)).exists();
    }

    @Override
    public void onClick(View view)
    {
        if (view == null)
            return;

        int id = view.getId();
        // Every button except play, pause and stop depends on the view id alone. Views without a
        // known id fall through with no action.
        if (id == R.id.play)
        {
            if (audioService != null)
            {
                // Play hands the local list to the service and asks it to play the list's current
                // index, or index 0 when there is no list.
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("net.mivorio.dev260045.app790948.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("net.mivorio.dev260045.app790948.extra.PLAYER_TYPE", 3);
                startService(intent);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
            }
        }
        else if (id == R.id.pause)
        {
            if (audioService != null)
                startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
        }
        else if (id == R.id.stop)
        {
            if (audioService != null)
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
        }
        else if (id == R.id.prev)
        {
            // Previous and next go to the service while it holds this list. Otherwise they only
            // move the local selection and redraw the rows, and without a list they show an error
            // toast.
            if (isPlayingThisPlaylist())
            {
                startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                return;
            }
            if (playlist != null)
            {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
        else if (id == R.id.next)
        {
            if (isPlayingThisPlaylist())
            {
                startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                return;
            }
            if (playlist != null)
            {
                playlist.advance(Playlist.AdvanceMode.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
        else if (id == R.id.indicator_shuffle)
        {
            // The toggle reads the current mode through getPlaylistMode, so it follows the
            // playlist first and then the service.
            if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL)
            {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                return;
            }
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
        }
        else if (id == R.id.indicator_repeat)
        {
            // The current mode comes from the playlist, and the control cycles to the next one.
            Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : getDefaultRepeatMode();
            // The order is OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF. Each step
            // stores the new mode and shows a toast naming it.
            switch (repeatMode)
            {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    return;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    return;
                default:
                    return;
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        // The item id carries the row position and the group id carries the action, as
        // onCreateItemContextMenu adds them.
        int position = item.getItemId();
        if (position == RecyclerView.NO_POSITION)
            return super.onContextItemSelected(item);

        // handled is cleared only for unknown groups. A known group whose flag or condition fails
        // still counts as handled.
        boolean handled = true;

        int groupId = item.getGroupId();
        switch (groupId)
        {
            case 1:
                // A sound action first needs write-settings access and then storage permission.
                // The row position travels along as the pending track index.
                if (ringtoneAllowed)
                {
                    // Set the ringtone
                    if (canWriteSettings())
                        requestStoragePermission(REQUEST_PERMISSION_SAVE_RINGTONE, position);
                    else
                        requestWriteSettingsPermission(REQUEST_PERMISSION_SAVE_RINGTONE, position);
                }
                break;
            case 2:
                if (notificationAllowed)
                {
                    // Set the notification sound
                    if (canWriteSettings())
                        requestStoragePermission(REQUEST_PERMISSION_SAVE_NOTIFICATION_SOUND, position);
                    else
                        requestWriteSettingsPermission(REQUEST_PERMISSION_SAVE_NOTIFICATION_SOUND, position);
                }
                break;
            case 3:
                if (alarmAllowed)
                {
                    // Set the alarm sound
                    if (canWriteSettings())
                        requestStoragePermission(REQUEST_PERMISSION_SAVE_ALARM_SOUND, position);
                    else
                        requestWriteSettingsPermission(REQUEST_PERMISSION_SAVE_ALARM_SOUND, position);
                }
                break;
            case 4:
                // Unlike the options menu share, this one describes the long-pressed row, not what
                // is playing.
                if (shareAllowed)
                {
                    // Set up the share intent
                    Intent shareIntent = null;

                    if (playlist != null)
                    {
                        AudioItem item2 = playlist.getItem(position);
                        if (item2 != null)
                        {
                            String shareText = describeTrack(item2);

                            // Make sure we've got something!
                            if (shareText.length() == 0)
                                shareText = getString(R.string.listening_to, AppInfo.getAppName(this, themeColor));

                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, shareText);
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

                    if (shareIntent != null)
                        startActivity(shareIntent);
                }
                break;
            case 6:
            {
                // Show track info
                if (playlist != null)
                {
                    // Only a row with an item starts the info flow. Any other row does nothing.
                    AudioItem item2 = playlist.getItem(position);
                    if (item2 != null)
                    {
                        item2.type.isLiveStream();
                        // pendingItem must be set before showDialog, because preparing dialog 3
                        // reads it to start the fetch.
                        pendingItem = item2;
                        showDialog(DIALOG_GET_TRACKINFO);
                    }
                }
                break;
            }

            case 11:
            {
                AudioItem audioItem = playlist == null ? null : playlist.getItem(position);
                // Download-and-play accepts only items that are downloadable and not live streams.
                if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
                {
                    // Create a pending intent
                    int requestCode = RequestCodes.next();

                    // The play intent carries the position, player type 3, the playlist id, the
                    // manager prefix, the title and a pending load intent for the saved playlist
                    // file, so the service can play this row later without this screen.
                    Playlist currentPlaylist = playlist;
                    String audioItemTitle = audioItem.title;

                    Intent playIntent = new Intent("net.mivorio.dev260045.app790948.audio.action.PLAY", null, this, AudioService.class);

                    // Set player mode and store playlist ID
                    playIntent.putExtra("net.mivorio.dev260045.app790948.extra.TRACK_INDEX", position);
                    playIntent.putExtra("net.mivorio.dev260045.app790948.extra.PLAYER_TYPE", 3);
                    if (currentPlaylist != null)
                        playIntent.putExtra("net.mivorio.dev260045.app790948.extra.PLAYLIST_ID", currentPlaylist.id);

                    // Let audio service know how to switch back to our playlist
                    playIntent.putExtra("net.mivorio.dev260045.app790948.extra.PLAYLIST_MANAGER_PREFIX", Radio231573_PlaylistManager.getPrefix());

                    // Tell audio service which audio item to play
                    if (audioItemTitle != null && !audioItemTitle.isEmpty())
                        playIntent.putExtra("net.mivorio.dev260045.app790948.extra.TITLE", audioItemTitle);

                    // Provide a load intent for the playlist itself
                    Intent loadIntent = Radio231573_PlaylistManager.createLoadIntent(this, "Radio231573_playlist.json");
                    // Each PendingIntent.getService call takes a fresh request code from
                    // RequestCodes.next, so PendingIntents built for different rows are not merged
                    // into one by the system.
                    playIntent.putExtra("net.mivorio.dev260045.app790948.extra.PLAYLIST_LOAD_INTENT",
                        PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));

                    // Convert the play intent into a pending intent we can hand to the cache service
                    PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);

                    if (pendingIntent != null)
                    {
                        // Start the download via service or intent
                        if (cacheService != null)
                        {
                            // With a bound cache service the download is queued directly.
                            // Otherwise a DOWNLOAD intent with AUTOPLAY set carries the same
                            // PendingIntent.
                            cacheService.queueDownload(audioItem.uri, false, true, pendingIntent);
                        }
                        else
                        {
                            Intent serviceIntent = new Intent("net.mivorio.dev260045.app790948.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            serviceIntent.putExtra("net.mivorio.dev260045.app790948.extra.FROM_URI", audioItem.uri);
                            serviceIntent.putExtra("net.mivorio.dev260045.app790948.extra.AUTOPLAY", true);
                            serviceIntent.putExtra("net.mivorio.dev260045.app790948.extra.AUTOPLAY_INTENT", pendingIntent);
                            startService(serviceIntent);
                        }

                        getAnalyticsEventName();
                        getActivityTitleForAnalytics();
                    }
                    else
                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                }
                break;
            }

            case 12:
            {
                AudioItem audioItem = playlist == null ? null : playlist.getItem(position);
                // Download-only accepts the same items as download-and-play, and sends AUTOPLAY
                // false when the cache service is not bound.
                if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
                {
                    if (cacheService != null)
                    {
                        cacheService.download(audioItem.uri);
                    }
                    else
                    {
                        // Have the cache service queue the download
                        Intent serviceIntent = new Intent("net.mivorio.dev260045.app790948.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                        serviceIntent.putExtra("net.mivorio.dev260045.app790948.extra.FROM_URI", audioItem.uri);
                        serviceIntent.putExtra("net.mivorio.dev260045.app790948.extra.AUTOPLAY", false);
                        startService(serviceIntent);
                    }
                }
                break;
            }

            case 13:
            {
                // Cancelling a download needs a bound cache service. Without one, the entry does
                // nothing.
                if (playlist != null && cacheService != null)
                {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null)
                        cacheService.cancelDownload(audioItem.uri);
                }
                break;
            }

            // Both play groups call the same playTrack as a normal row click.
            case 14:
            case 15:
            {
                // Play the selected item
                playTrack(position);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                break;
            }

            case 16:
            {
                // Pause the selected track
                if (audioService != null && playlist != null)
                {
                    // Pause and stop act only when the service holds this list and the row is the
                    // list's current item.
                    boolean isPlaying = isPlayingThisPlaylist();
                    boolean isPlayable = playlist.isCurrentIndex(position);
                    if (isPlaying && isPlayable)
                    {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            }

            case 17:
            {
                // Stop the selected track
                if (audioService != null && playlist != null)
                {
                    boolean isPlaying = isPlayingThisPlaylist();
                    boolean isPlayable = playlist.isCurrentIndex(position);
                    if (isPlaying && isPlayable)
                    {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            }

            case 18:
            {
                // Reset the selected track
                if (audioService != null && playlist != null)
                {
                    // Reset zeroes the stored progress for the row. For the current item of this
                    // playing list, the player position is reset too. Otherwise only the cache
                    // record changes, and only if the cache service is bound.
                    boolean isPlaying = isPlayingThisPlaylist();
                    boolean isPlayable = playlist.isCurrentIndex(position);
                    boolean isAudioItem = false;
                    if (isPlaying && isPlayable)
                    {
                        // Stop the current selection and reset it
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        audioService.resetPosition();

                        if (cacheService != null)
                            cacheService.updateProgress(playlist.getUri(position), 0);

                        isAudioItem = true;
                    }
                    else if (cacheService != null)
                    {
                        // Reset the selection, but don't reach into the audio player
                        cacheService.updateProgress(playlist.getUri(position), 0);
                        isAudioItem = true;
                    }

                    // The rows are redrawn only when one of the two reset paths ran.
                    if (isAudioItem)
                    {
                        // Refresh progress display
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                }
                break;
            }

            case 19:
            {
                // Remove the selected item's cache entry, if any.
                AudioItem audioItem = playlist == null ? null : playlist.getItem(position);
                if (audioItem != null)
                {
                    // Without a bound cache service, the delete is sent as a DELETE intent
                    // instead.
                    if (cacheService != null)
                    {
                        cacheService.deleteItem(audioItem.uri);
                    }
                    else
                    {
                        // Queue the delete
                        Intent serviceIntent = new Intent("net.mivorio.dev260045.app790948.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                        serviceIntent.putExtra("net.mivorio.dev260045.app790948.extra.FROM_URI", audioItem.uri);
                        startService(serviceIntent);
                    }
                }
                break;
            }

            default:
                // We don't handle this click
                handled = false;
                break;
        }

        // Unknown groups and the NO_POSITION id are passed on to the superclass.
        return handled || super.onContextItemSelected(item);
    }

    /**
     * The list's current index is set first, so the selection holds even when nothing can play.
     * The service starts only when the adapter has an item at that position and a service
     * reference exists.
     */
    private void playTrack(int position)
    {
        // Remember what we're doing, for recreation purposes
        if (playlist != null)
            playlist.setCurrentIndex(position);

        // Get the AudioItem for this position, if any
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem item = adapter != null ? (AudioItem)adapter.getItem(position) : null;
        if (item != null && audioService != null)
        {
            // Start the audio service
            audioService.setPlaylist(playlist);
            // Autoplay is switched off and player type 3 is set before the PLAY intent goes out
            // with the track index.
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("net.mivorio.dev260045.app790948.extra.TRACK_INDEX", position);

            startService(intent);

            // Make sure the title view is looked up again
            titleView = null;

            // We haven't bound to the service yet?
            if (!serviceBound)
            {
                // If no connection is up, the same PLAY intent is reused to bind, and
                // onServiceConnected then refreshes the controls.
                serviceBinding = true;
                bindService(intent, audioConnection, BIND_AUTO_CREATE);
            }
            else
            {
                // Perform UI updates
                refreshPlayerUi();
            }
        }
    }

    /**
     * The manager service is asked to load the JSON file with the given age limit. Its outcome
     * arrives as a broadcast in PlaylistManagerReceiver.
     */
    private void loadPlaylist(long maxAgeMillis)
    {
        Intent intent = new Intent("net.mivorio.dev260045.app790948.Radio231573.PlaylistManager.action.LOAD", null, this, Radio231573_PlaylistManager.class);
        intent.putExtra("net.mivorio.dev260045.app790948.PlaylistManager.extra.FILENAME", "Radio231573_playlist.json");
        intent.putExtra("net.mivorio.dev260045.app790948.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    private void savePlaylist()
    {
        // Save the playlist
        Intent intent = new Intent("net.mivorio.dev260045.app790948.Radio231573.PlaylistManager.action.SAVE", null, this, Radio231573_PlaylistManager.class);
        // The list reaches the manager through its static current-playlist slot, which is set
        // before the SAVE intent is sent.
        intent.putExtra("net.mivorio.dev260045.app790948.PlaylistManager.extra.FILENAME", "Radio231573_playlist.json");
        Radio231573_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    // Show the track info dialog
    void showTrackInfo(final AudioItem currentItem, final TrackInfo2 info)
    {
        // Make sure we only show the result once
        infoTask = null;
        // The task and item are cleared on the calling thread, while the dialog work is posted to
        // the handler, which runs on the thread that created this activity.
        pendingItem = null;

        // Show the result - actually queue it up on the handler
        if (handler != null)
        {
            handler.post(new Runnable()
            {
                @Override
                public final void run()
                {
                    // Remove the progress dialog
                    removeDialog(DIALOG_GET_TRACKINFO);

                    // The fields are filled before showDialog, because onPrepareDialog copies them
                    // into the view at that moment.
                    fillTrackInfo(currentItem, info);
                    // A new result always opens at the top.
                    trackInfoScrollY = 0;

                    // Show the dialog
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACKINFO);

                    isNewTrackHtml(currentItem.uri);
                }
            });
        }
    }

    /**
     * Given real metadata (anything other than what TrackInfo2.empty() returns, compared with !=),
     * the item title is followed by two line breaks and the song title, and the stats become five
     * lines. Otherwise only the item title is used and the stats are empty.
     */
    private void fillTrackInfo(AudioItem currentItem, TrackInfo2 info)
    {
        String shoutcastStats;

        // Format Shoutcast information, if applicable
        if (info != null && info != TrackInfo2.empty())
        {
            String deviceLineSeparator = System.getProperty("line.separator");

            // Example: item title "Station" and song title "Tune" give "Station", a blank line,
            // then "Tune". An empty song title leaves just "Station".
            if (info.getSongTitle().length() > 0)
                trackInfoTitle = currentItem.title + deviceLineSeparator + deviceLineSeparator + info.getSongTitle();
            else
                trackInfoTitle = currentItem.title;

            // Display listeners data on the dialog
            shoutcastStats =
                getString(info.status != 0
                    ? R.string.metadata_status_online
                    : R.string.metadata_status_offline) + deviceLineSeparator
                    + getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + deviceLineSeparator
                    + getString(R.string.metadata_peak_listeners, info.peakListeners) + deviceLineSeparator
                    + getString(R.string.metadata_max_listeners, info.maxListeners) + deviceLineSeparator
                    + getString(R.string.metadata_bitrate, info.bitrate);
        }
        else
        {
            // Artist, album and year are cleared on both branches, so they never show on the
            // stream path.
            trackInfoTitle = currentItem.title;
            shoutcastStats = "";
        }

        trackInfoShoutcast = shoutcastStats;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = currentItem.description;
    }

    private boolean isNewTrackHtml(String html)
    {
        // A null uri is never new. Any other uri is new unless it equals lastBadHtml, which is
        // null until a value is restored or recorded.
        boolean isNew = html != null && !html.equals(lastBadHtml);
        return isNew;
    }

    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog;
        // Managed dialogs are built once per id and refilled by onPrepareDialog on each
        // showDialog. removeDialog discards one, so the next showDialog builds it again.
        switch (id)
        {
            case DIALOG_TRACKINFO:
            {
                // Create a dialog for track information
                LayoutInflater inflater = LayoutInflater.from(this);
                // The view is kept so that onPrepareDialog and onSaveInstanceState can reach its
                // child views.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this)
                    .setTitle(R.string.track_info_dialog_title)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                    {
                        @Override
                        public final void onClick(DialogInterface dialog, int which)
                        {
                            // Both OK and cancel clear showingTrackInfo, which is the value saved
                            // and the one onPrepareDialog requires before filling the view.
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
                    });
                dialog = builder.create();
                break;
            }
            case DIALOG_GET_TRACKINFO:
            {
                // Create a temporary progress dialog
                ProgressDialog progressDialog = new ProgressDialog(this);
                // An indeterminate spinner is shown, since the fetch reports no progress.
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog stops only a fetch that is running. With no task,
                // the listener does nothing.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public final void onCancel(DialogInterface dialog)
                    {
                        // Attempt to cancel the task that's extracting the file info
                        if (infoTask != null)
                        {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingItem = null;
                            removeDialog(DIALOG_GET_TRACKINFO);
                        }
                    }
                });
                dialog = progressDialog;
                break;
            }
            default:
                // Ids other than 2 and 3 go to the superclass.
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        switch (id)
        {
            case DIALOG_TRACKINFO:
            {
                // The view is filled only while showingTrackInfo is set and the view exists.
                if (!showingTrackInfo || trackInfoView == null)
                    return;

                TextView textInfo;
                String text;

                final String noTitle = getString(R.string.track_has_no_title);

                // Set title
                textInfo = (TextView)trackInfoView.findViewById(R.id.title_text);
                // A null or empty title falls back to the no-title text.
                if (textInfo != null)
                    textInfo.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : noTitle);

                // Set artist
                {
                    // Artist, album, year, stats and description each follow one rule: a non-empty
                    // value shows its heading, its divider line and its text, while an empty or
                    // null value sets all three to GONE, so no blank row is left.
                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);

                    boolean haveArtist = trackInfoArtist != null && trackInfoArtist.length() > 0;
                    if (haveArtist)
                    {
                        text = trackInfoArtist;
                        if (artistHeading != null)
                            artistHeading.setVisibility(View.VISIBLE);
                        if (artistLine != null)
                            artistLine.setVisibility(View.VISIBLE);
                    }
                    else
                    {
                        text = null;
                        if (artistHeading != null)
                            artistHeading.setVisibility(View.GONE);
                        if (artistLine != null)
                            artistLine.setVisibility(View.GONE);
                    }
                    if (artistText != null)
                    {
                        if (haveArtist)
                            artistText.setText(text);
                        artistText.setVisibility(haveArtist ? View.VISIBLE : View.GONE);
                    }
                }

                // Set album
                {
                    View lineAlbumInfo = trackInfoView.findViewById(R.id.album_heading);
                    View lineAlbum = trackInfoView.findViewById(R.id.album_line);
                    TextView alTextInfo = (TextView)trackInfoView.findViewById(R.id.album_text);
                    boolean haveAlbum = trackInfoAlbum != null && trackInfoAlbum.length() > 0;
                    if (haveAlbum)
                    {
                        text = trackInfoAlbum;
                        if (lineAlbumInfo != null)
                            lineAlbumInfo.setVisibility(View.VISIBLE);
                        if (lineAlbum != null)
                            lineAlbum.setVisibility(View.VISIBLE);
                    }
                    else
                    {
                        text = null;
                        if (lineAlbumInfo != null)
                            lineAlbumInfo.setVisibility(View.GONE);
                        if (lineAlbum != null)
                            lineAlbum.setVisibility(View.GONE);
                    }
                    if (alTextInfo != null)
                    {
                        if (haveAlbum)
                            alTextInfo.setText(text);
                        alTextInfo.setVisibility(haveAlbum ? View.VISIBLE : View.GONE);
                    }
                }

                // Set year
                {
                    View lineInfo2 = trackInfoView.findViewById(R.id.year_heading);
                    View line2 = trackInfoView.findViewById(R.id.year_line);
                    TextView tvText2 = (TextView)trackInfoView.findViewById(R.id.year_text);
                    boolean haveYear = trackInfoYear != null && trackInfoYear.length() > 0;
                    if (haveYear)
                    {
                        text = trackInfoYear;
                        if (lineInfo2 != null)
                            lineInfo2.setVisibility(View.VISIBLE);
                        if (line2 != null)
                            line2.setVisibility(View.VISIBLE);
                    }
                    else
                    {
                        text = null;
                        if (lineInfo2 != null)
                            lineInfo2.setVisibility(View.GONE);
                        if (line2 != null)
                            line2.setVisibility(View.GONE);
                    }
                    if (tvText2 != null)
                    {
                        if (haveYear)
                            tvText2.setText(text);
                        tvText2.setVisibility(haveYear ? View.VISIBLE : View.GONE);
                    }
                }

                // Set Shoutcast stats
                {
                    View lineInfo = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View line = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView tvText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                    boolean haveShoutcast = trackInfoShoutcast != null && trackInfoShoutcast.length() > 0;
                    if (haveShoutcast)
                    {
                        text = trackInfoShoutcast;
                        if (lineInfo != null)
                            lineInfo.setVisibility(View.VISIBLE);
                        if (line != null)
                            line.setVisibility(View.VISIBLE);
                    }
                    else
                    {
                        text = null;
                        if (lineInfo != null)
                            lineInfo.setVisibility(View.GONE);
                        if (line != null)
                            line.setVisibility(View.GONE);
                    }
                    if (tvText != null)
                    {
                        if (haveShoutcast)
                            tvText.setText(text);
                        tvText.setVisibility(haveShoutcast ? View.VISIBLE : View.GONE);
                    }
                }

                // Set description, if any
                {
                    View lineInfo = trackInfoView.findViewById(R.id.description_heading);
                    View line = trackInfoView.findViewById(R.id.description_line);
                    TextView tvText = (TextView)trackInfoView.findViewById(R.id.description_text);
                    boolean haveDescription = trackInfoDescription != null && trackInfoDescription.length() > 0;
                    if (haveDescription)
                    {
                        text = trackInfoDescription;
                        if (lineInfo != null)
                            lineInfo.setVisibility(View.VISIBLE);
                        if (line != null)
                            line.setVisibility(View.VISIBLE);
                    }
                    else
                    {
                        text = null;
                        if (lineInfo != null)
                            lineInfo.setVisibility(View.GONE);
                        if (line != null)
                            line.setVisibility(View.GONE);
                    }
                    if (tvText != null)
                    {
                        if (haveDescription)
                        {
                            // Only a dialog with a description restores the saved offset. The
                            // scroll runs through post, so it happens after the new text has been
                            // laid out.
                            tvText.setText(text);
                            tvText.setVisibility(View.VISIBLE);

                            // Restore the dialog's scroll position
                            final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null)
                                scrollView.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                        }
                        else
                            tvText.setVisibility(View.GONE);
                    }
                }

                break;
            }

            case DIALOG_GET_TRACKINFO:
            {
                // Start a task to retrieve information about the item
                final AudioItem item = pendingItem;
                // Preparing the progress dialog is what starts the fetch for pendingItem.
                if (item != null)
                {
                    // A live stream gets a metadata fetch unless its uri matches the last failed
                    // one. In that case the info is shown at once with empty metadata.
                    if (item.type.isLiveStream())
                    {
                        boolean isNew = isNewTrackHtml(item.uri);
                        if (isNew)
                        {
                            // Make sure we don't start another retrieval
                            pendingItem = item;

                            MetadataFetchTask task = new MetadataFetchTask(new TrackLoadCallback(this, item));
                            // The task is stored before execute, so cancel paths can reach it as
                            // soon as it runs.
                            infoTask = task;
                            task.execute(item.uri);
                        }
                        else
                        {
                            // Show the track info without metadata
                            showTrackInfo(item, TrackInfo2.empty());
                        }
                    }
                    else
                    {
                        // Make sure we don't start another retrieval
                        pendingItem = item;

                        // Other items get file tags. Assets go through AssetInfoTask on a
                        // descriptor opened from the playlist folder, and everything else goes
                        // through StreamInfoTask on the uri.
                        final TrackInfoCallback listener = new TrackInfoDialogCallback(this, item);

                        // Start retrieving the track info
                        if (item.isAsset())
                        {
                            AssetInfoTask task = new AssetInfoTask(listener);
                            infoTask = task;
                            try
                            {
                                AssetManager assets = getAssets();

                                // Find the asset for this item
                                String assetName = item.uri;
                                // Example: folder "audio" and uri "a.mp3" give "audio/a.mp3". A
                                // null or empty folder leaves the uri unchanged.
                                String audioFolder = playlist != null ? playlist.folder : null;
                                if (audioFolder != null && !"".equals(audioFolder))
                                    assetName = audioFolder + "/" + assetName;
                                AssetFileDescriptor assetInfo = assets.openFd(assetName);

                                // Start the task
                                task.execute(assetInfo);
                            }
                            catch (IOException e)
                            {
                                // A missing asset ends the fetch state and posts TrackInfoApplier
                                // for the item in place of a result.
                                e.printStackTrace();
                                infoTask = null;
                                pendingItem = null;

                                // Remove the progress dialog and show what we have
                                if (handler != null)
                                {
                                    handler.post(new TrackInfoApplier(this, item));
                                }
                            }
                        }
                        else
                        {
                            StreamInfoTask task = new StreamInfoTask(listener);
                            infoTask = task;
                            task.execute(item.uri);
                        }
                    }
                }
                else
                {
                    // Dismiss the progress dialog
                    if (handler != null)
                    {
                        // With no pending item, the progress dialog is removed through post, which
                        // lets the current show finish before the removal.
                        handler.post(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                removeDialog(DIALOG_GET_TRACKINFO);
                            }
                        });
                    }
                }
                break;
            }
        }
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    private void stopRefreshProgress()
    {
        // Collapses the refresh action view if the item exists, and clears any deferred request.
        if (refreshItem != null)
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);

        progressWhenReady = false;
    }

    private void updateRefreshItem()
    {
        // Expands the refresh item's action view to show progress. When the menu is not built yet,
        // progressWhenReady is set instead, and onCreateOptionsMenu applies it later.
        boolean gobble = false;
        if (refreshItem != null)
        {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
        }
        else
            gobble = true;

        progressWhenReady = gobble;
    }

    private void expandPlaylist()
    {
        // Refresh the playlist
        Intent intent = new Intent("net.mivorio.dev260045.app790948.Radio231573.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio231573_PlaylistManager.class);
        // A builder with no tracks added, the shared path, AUTOMATIC source, the current shuffle
        // mode, repeat OFF and the class name as id is placed in the manager's static slot. The
        // intent then carries the four array resource ids and the file name.
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.path = "Radio231573/radio_playlist_790948_260045_231573";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getPlaylistMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.id = getClass().getName();
        Radio231573_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("net.mivorio.dev260045.app790948.PlaylistManager.extra.FILES_RES_ID", R.array.Radio231573_track_files);
        intent.putExtra("net.mivorio.dev260045.app790948.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio231573_track_titles);
        intent.putExtra("net.mivorio.dev260045.app790948.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio231573_track_descriptions);
        intent.putExtra("net.mivorio.dev260045.app790948.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio231573_track_types);
        intent.putExtra("net.mivorio.dev260045.app790948.PlaylistManager.extra.FILENAME", "Radio231573_playlist.json");
        // The manager is asked to save after expanding, and the result arrives as
        // PLAYLIST_EXPANDED.
        intent.putExtra("net.mivorio.dev260045.app790948.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        updateRefreshItem();
    }

    private void setAsSound(int position, int ringtoneType)
    {
        // Check that external storage is available
        boolean canSaveAsRingtone = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
        // The checks run in order: external storage mounted, a playlist, a valid row with an item,
        // not a live stream, and telephony present for a ringtone. The first check that fails
        // shows its toast.
        if (canSaveAsRingtone)
        {
            // Have we got a playlist?
            if (playlist != null)
            {
                // Have we got an item?
                AudioItem item = null;
                if (playlist.isValidIndex(position))
                    item = playlist.getItem(position);
                if (item != null)
                {
                    if (item.type.isLiveStream())
                    {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                        return;
                    }

                    if (!hasTelephony() && ringtoneType == RINGTONE_FLAG)
                    {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }

                    // The item, the playlist folder and the type flag go to SetRingtoneService,
                    // which reports back through the broadcasts that SetRingtoneReceiver listens
                    // for.
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("net.mivorio.dev260045.app790948.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("net.mivorio.dev260045.app790948.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("net.mivorio.dev260045.app790948.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService(intent);
                }
                else
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
            else
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
        else
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
    }

    private String getSoundTypeName(int ringtoneType)
    {
        int resId;
        // Each of the three flags maps to its display name. Any other value throws
        // IllegalArgumentException, for example the combined value 0x03.
        if (ringtoneType != ALARM_FLAG)
        {
            switch (ringtoneType)
            {
                case RINGTONE_FLAG:
                    resId = R.string.ringtone;
                    break;
                case NOTIFICATION_FLAG:
                    resId = R.string.notification_sound;
                    break;
                default:
                    throw new IllegalArgumentException("Invalid type: " + ringtoneType);
            }
        }
        else
            resId = R.string.alarm_sound;
        return getString(resId);
    }

    private void refreshList()
    {
        // The adapter is created on first use, with this activity as both the click listener and
        // the context menu listener. After that, the existing adapter is simply pointed at the new
        // list.
        if (recyclerView == null)
            return;

        if (recyclerView.getAdapter() == null)
        {
            recyclerView.setAdapter(new PlaylistAdapter(this,
                                              // Item click listener
                                              this,
                                              // Context menu listener
                                              this,
                                              // Data source
                                              playlist,
                                              // Row layout ID
                                              R.layout.audio_list_row_radio231573));
        }
        else
        {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null)
                adapter.setPlaylist(playlist);
        }

        // Scroll to the saved position
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null)
        {
            // The list scrolls back to the top row saved by savePlaylistState, or to row 0 if none
            // was saved.
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null)
            {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        // Start playing the requested track
        if (playlist != null && audioService != null)
        {
            // A launch track follows the same rule as in onServiceConnected: it plays only when
            // the service is stopped, or paused on another playlist, and it is cleared either way.
            if (autoPlayTrack >= 0)
            {
                boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist))
                    playTrack(autoPlayTrack);
                autoPlayTrack = -1;
            }
            else
            {
                // Without a pending start, the method ends here and startPlayPending is left
                // unchanged.
                if (!startPlayPending)
                    return;

                boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist))
                    playTrack(0);
            }

            startPlayPending = false;
        }
    }

    // Switch to an item when clicked
    @Override
    public final void onItemClick(int position)
    {
        // Exit with invalid index
        if (position < 0)
            return;

        // Negative positions, such as NO_POSITION (-1), have already returned. A valid row plays
        // and is logged like the other play paths.
        playTrack(position);
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position)
    {
        // Add menu items for this track
        if (playlist != null && playlist.isValidIndex(position))
        {
            // Each entry uses its action as the group id and the row position as the item id,
            // which onContextItemSelected decodes.
            AudioItem item = playlist.getItem(position);

            if (item != null)
            {
                menu.setHeaderTitle(item.title);
                // The track info entry appears only when the row has an item. Otherwise the menu
                // header falls back to a generic title.
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            }
            else
                menu.setHeaderTitle(R.string.audio_context_menu_title);

            // Allow saving to ringtone?
            if (ringtoneAllowed && hasTelephony())
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            // The ringtone entry also requires telephony, while notification and alarm depend only
            // on their own flags.
            if (notificationAllowed)
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            if (alarmAllowed)
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);

            // Allow sharing the track?
            if (shareAllowed)
                menu.add(4, position, 0, R.string.audio_context_menu_share);
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // The action is read and compared with the two ringtone service results.
            String action = intent.getAction();
            if (!"net.mivorio.dev260045.app790948.SetRingtoneService.RINGTONE_SET".equals(action))
            {
                "net.mivorio.dev260045.app790948.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            boolean shouldUpdateService = false;

            // When a list is loaded, it takes repeat OFF and the current shuffle mode, is synced
            // with the service, shown, saved back, and then the controls and blinker are
            // refreshed.
            if ("net.mivorio.dev260045.app790948.Radio231573.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Whether to update the service is decided against the old playlist field, before
                // it is replaced. It is true when the service has no list or holds the same
                // playlist.
                if (audioService != null
                    && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)))
                    shouldUpdateService = true;

                Playlist.RepeatMode repeatMode = getDefaultRepeatMode();
                // getPlaylistMode runs before the field changes, so the old list's shuffle mode
                // carries over to the loaded one.
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist loaded = Radio231573_PlaylistManager.getCurrentPlaylist();
                if (loaded != null)
                {
                    playlist = loaded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    savePlaylist();
                    if (shouldUpdateService)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    refreshPlayerUi();
                    if (audioService != null && isPlayingThisPlaylist()
                        && audioService.getState() == AudioService.PlaybackState.Paused)
                        startBlinker();
                }
                return;
            }

            if ("net.mivorio.dev260045.app790948.Radio231573.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // A failed load falls back to rebuilding the list from the resource arrays.
                expandPlaylist();
                return;
            }

            if ("net.mivorio.dev260045.app790948.Radio231573.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                // Expanding follows the load path, but sends no save from here, because the expand
                // intent already asked for saving. Refresh progress stops even when no list came
                // back.
                if (audioService != null
                    && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)))
                    shouldUpdateService = true;

                Playlist.RepeatMode repeatMode = getDefaultRepeatMode();
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist loaded = Radio231573_PlaylistManager.getCurrentPlaylist();
                if (loaded != null)
                {
                    playlist = loaded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    if (shouldUpdateService)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                stopRefreshProgress();
                return;
            }

            // ERROR broadcasts carry a PlaylistStatus name. Only ERROR_EXPANDING causes a visible
            // change, which is stopping refresh progress, and an unknown name makes valueOf throw.
            if (!"net.mivorio.dev260045.app790948.Radio231573.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                && "net.mivorio.dev260045.app790948.Radio231573.PlaylistManager.broadcast.ERROR".equals(action))
            {
                String status = intent.getStringExtra("net.mivorio.dev260045.app790948.PlaylistManager.extra.STATUS");
                if (status != null)
                {
                    switch (PlaylistStatus.valueOf(status))
                    {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            stopRefreshProgress();
                            return;
                        default:
                            return;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            // Broadcasts are ignored unless the service holds this screen's playlist, so playback
            // of another list does not change these controls.
            if (!isPlayingThisPlaylist())
                return;

            if ("net.mivorio.dev260045.app790948.broadcast.STATE_CHANGED".equals(action))
            {
                // Get state from intent
                String state = intent.getStringExtra("net.mivorio.dev260045.app790948.extra.STATE");
                intent.getIntExtra("net.mivorio.dev260045.app790948.extra.PLAYER_TYPE", 0);

                // The STATE extra must name a PlaybackState, because valueOf throws otherwise.
                switch (AudioService.PlaybackState.valueOf(state))
                {
                    // Preparing shows the service's title and the pause button straight away, and
                    // resets the position to zero.
                    case Preparing:
                    {
                        if (audioService != null)
                            setTitleText(audioService.getNowPlayingText());
                        updatePlayPauseButtons(true);

                        // Turn off the blinker
                        stopBlinker();

                        if (progressBar != null)
                            progressBar.setProgress(0);

                        setTimeText("0:00");
                        break;
                    }
                    case Stopped:
                    {
                        // When stopped, the position resets, play is shown and the blinker stops.
                        // The title is cleared unless it already reads no_track.
                        resetProgress();
                        updatePlayPauseButtons(false);

                        // Turn off the blinker since we're stopped
                        stopBlinker();

                        // Clear the title bar as well
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                            setTitleText("");

                        break;
                    }
                    // Playing restarts the one-second updater through refreshPlayerUi and stops
                    // any blinking.
                    case Playing:
                    {
                        refreshPlayerUi();
                        updatePlayPauseButtons(true);

                        // Turn off the blinker
                        stopBlinker();

                        break;
                    }
                    case Paused:
                    {
                        updatePlayPauseButtons(false);

                        // Blink the time while paused
                        startBlinker();

                        break;
                    }
                    default:
                        break;
                }

                // Update the data set
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                // The rows are redrawn after every state change, so per-row play states follow the
                // service.
                if (adapter != null)
                    adapter.notifyDataSetChanged();
                return;
            }

            if ("net.mivorio.dev260045.app790948.broadcast.POSITION_CHANGED".equals(action))
            {
                if (progressBar != null)
                {
                    // The seek bar and the time text both take the broadcast position, which
                    // defaults to 0.
                    int seekPosition = intent.getIntExtra("net.mivorio.dev260045.app790948.extra.SEEK_POSITION", 0);
                    progressBar.setProgress(seekPosition);
                    setTimeText(formatTime(seekPosition));
                    return;
                }

                // Just update the time display
                int seekPosition = intent.getIntExtra("net.mivorio.dev260045.app790948.extra.SEEK_POSITION", 0);
                setTimeText(formatTime(seekPosition));
                return;
            }

            if ("net.mivorio.dev260045.app790948.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                // Update playing title
                String songLabel = intent.getStringExtra("net.mivorio.dev260045.app790948.extra.NOW_PLAYING_TEXT");
                // An empty or missing text shows no_track. A non-empty text is blanked while the
                // service is stopped, unless the title already reads no_track.
                if (songLabel != null && songLabel.length() != 0)
                {
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
                        && statusText != null && !statusText.equals(getString(R.string.no_track)))
                        songLabel = "";
                }
                else
                    songLabel = getString(R.string.no_track);
                setTitleText(songLabel);
                return;
            }

            // Only ERROR changes anything here: its message, when present, replaces the title.
            // TRACK_CHANGED causes no action.
            if (!"net.mivorio.dev260045.app790948.broadcast.TRACK_CHANGED".equals(action)
                && "net.mivorio.dev260045.app790948.broadcast.ERROR".equals(action))
            {
                // Show the error
                String errorMessage = intent.getStringExtra("net.mivorio.dev260045.app790948.extra.ERROR_MESSAGE");
                if (errorMessage != null)
                    setTitleText(errorMessage);
            }
        }
    }

    /**
     * A background pass over the playlist that reconciles cache records with files on disk and
     * with current playback. It returns whether any record changed, so onPostExecute can redraw
     * the rows.
     */
    final class CacheSyncTask extends AsyncTask<Object, Integer, Boolean>
    {
        /**
         * Must be assigned before execute, since doInBackground reads it without a check.
         */
        Radio231573 radio;

        @Override
        protected final Boolean doInBackground(Object... args)
        {
            boolean viewDataChanged = false;
            if (radio.playlist != null && radio.cacheService != null)
            {
                // isWifi holds NetworkUtils.isStorageAvailable and isOnline holds
                // isDownloadAllowed. A saved file counts as present only when isWifi is true and
                // the file exists.
                boolean isWifi = NetworkUtils.isStorageAvailable();
                boolean isOnline = NetworkUtils.isDownloadAllowed();

                if (radio.audioService != null)
                {
                    // Are we playing the visible playlist?
                    boolean isPlaying = radio.playlist.isSamePlaylist(radio.audioService.getPlaylist());
                    // When another list is playing, currentItem is AudioItem.empty(), and each row
                    // is compared with it through isSameAs.
                    AudioItem currentItem = isPlaying ? radio.audioService.getCurrentItem() : AudioItem.empty();

                    // Run through the playlist and update the cache state
                    int count = radio.playlist.size();
                    // The loop checks isCancelled on every row, so cancelling the task in onStop
                    // ends the pass early.
                    for (int n = 0; n < count && !isCancelled(); ++n)
                    {
                        AudioItem item = radio.playlist.getItem(n);
                        if (item != null)
                        {
                            String url = item.uri;
                            boolean isCurrentItem = item.isSameAs(currentItem);

                            // Does the item have a cache entry?
                            if (radio.cacheService.hasItem(url))
                            {
                                CacheItem cacheItem = radio.cacheService.getItem(url);

                                // A saved record whose file check fails loses its saved flag. A
                                // DOWNLOADED record becomes saved if its file is present, and is
                                // reset to NONE otherwise.
                                if (cacheItem.saved)
                                {
                                    if (!(isWifi && radio.isCachedFileAvailable(url)))
                                    {
                                        // The saved file is gone
                                        radio.cacheService.setItemSaved(url, false);
                                        viewDataChanged = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    if (isWifi && radio.isCachedFileAvailable(url))
                                        radio.cacheService.setItemSaved(url, true);
                                    else
                                        radio.cacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                    viewDataChanged = true;
                                }

                                // Restart queued downloads, or mark stale playback states as stopped
                                CacheItem.CacheState state = cacheItem.state;
                                // QUEUED items that are downloadable and not live restart their
                                // download while downloads are allowed. PLAYING or STREAMING
                                // records on any row that is not the current item of this playing
                                // list become STOPPED.
                                if (isOnline && state == CacheItem.CacheState.QUEUED)
                                {
                                    if (item.isDownloadable() && !item.type.isLiveStream())
                                        radio.cacheService.download(item.uri);
                                }
                                else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                    && (!isPlaying || !isCurrentItem))
                                {
                                    radio.cacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);
                                    viewDataChanged = true;
                                }
                            }

                            // Update the state of the current item
                            if (isPlaying && isCurrentItem)
                            {
                                // The current row becomes STREAMING or PLAYING while playing, and
                                // PAUSED while paused. If it is neither, the continue skips the
                                // write and leaves viewDataChanged as it was.
                                CacheItem.CacheState itemState;
                                if (radio.audioService.isPlaying())
                                {
                                    if (radio.audioService.isStreaming())
                                        itemState = CacheItem.CacheState.STREAMING;
                                    else
                                        itemState = CacheItem.CacheState.PLAYING;
                                }
                                else
                                {
                                    if (!radio.audioService.isPaused())
                                        continue;
                                    itemState = CacheItem.CacheState.PAUSED;
                                }
                                radio.cacheService.setItemStatus(url, itemState);
                                viewDataChanged = true;
                            }
                        }
                    }
                }
                else
                {
                    // Without an audio service, only the saved and DOWNLOADED checks run, with the
                    // same rules as above.
                    int count = radio.playlist.size();
                    for (int n = 0; n < count && !isCancelled(); ++n)
                    {
                        AudioItem item = radio.playlist.getItem(n);
                        if (item != null)
                        {
                            String url = item.uri;
                            if (radio.cacheService.hasItem(url))
                            {
                                CacheItem cacheItem = radio.cacheService.getItem(url);
                                if (cacheItem.saved)
                                {
                                    if (isWifi && radio.isCachedFileAvailable(url))
                                        continue;
                                    radio.cacheService.setItemSaved(url, false);
                                }
                                else
                                {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
                                        continue;
                                    if (isWifi && radio.isCachedFileAvailable(url))
                                        radio.cacheService.setItemSaved(url, true);
                                    else
                                        radio.cacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                }
                                viewDataChanged = true;
                            }
                        }
                    }
                }
            }
            else if (radio.playlist != null)
            {
                AudioCacheService service = radio.cacheService;
            }

            return new Boolean(viewDataChanged);
        }

        @Override
        protected final void onCancelled()
        {
        }

        @Override
        protected final void onPostExecute(Boolean viewDataChanged)
        {
            // Rows are redrawn only for a task that was not cancelled and that reported a change.
            if (!isCancelled() && viewDataChanged && radio.recyclerView != null)
            {
                // Refresh the view data set
                RecyclerView.Adapter adapter = radio.recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
    }
}

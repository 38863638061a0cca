/*
 * Runs a radio playlist screen: it lists the tracks of a playlist in a RecyclerView, sends
 * playback commands to a bound AudioService as intents, and keeps the play/pause/stop controls,
 * elapsed time and track title in step with the service's local broadcasts. The playlist is either
 * built straight from string-array resources or loaded and expanded in the background by
 * Radio231594_PlaylistManager, which answers by broadcast and passes the result through its static
 * current playlist. Per-track context-menu entries set ringtones through SetRingtoneService after
 * a settings-write and storage permission chain, share text, show track info in managed dialogs 2
 * and 3, and drive AudioCacheService downloads. The service binding and the three broadcast
 * receivers are set up in onStart and torn down in onStop, and the shuffle and repeat modes
 * persist in shared preferences.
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

/**
 * Serves as the click listener for the control buttons and as both callbacks of PlaylistAdapter;
 * refreshList passes this activity to the adapter's constructor, so taps and long-presses on rows
 * come back to onItemClick and onCreateItemContextMenu.
 */
public class Radio231594 extends MivorioActivity implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    private static boolean tracksEnabled = true;
    /**
     * Shared by every instance; within this class only isParentReachable uses it, asking whether
     * the parent is reachable for the "material" key.
     */
    private static MivorioActivity.ThemeChecker activityHelper = new MivorioActivity.ThemeChecker();

    /**
     * Last toolbar color reported by onToolbarSwatchReady; it keeps its old value when the swatch
     * reports -1.
     */
    private int toolbarColor;
    /**
     * Text last put into the track title view, written by setTrackTitle and restored from the
     * "StatusText" key in onCreate; the Stopped and now-playing-text handlers compare it with the
     * no_track string to decide whether to blank the title.
     */
    private String statusText;
    /**
     * Service object taken from the binder in playerConnection; it stays null until the first
     * connection and is set to null again in onDestroy, so code here either checks it for null or
     * goes through isPlayingPlaylist, which does.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;

    /**
     * Filled by cacheConnection; while audioCacheService is null, the download and delete entries
     * of onContextItemSelected fall back to starting AudioCacheService with an intent instead of
     * calling it directly.
     */
    private boolean cacheBound;
    private AudioCacheService audioCacheService;

    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * Process-local broadcast manager obtained in onCreate; onStart registers the three receivers
     * on it and onStop unregisters them.
     */
    private LocalBroadcastManager localBroadcast;
    /**
     * Background pass that reconciles cache records with the playlist and player; onStop cancels
     * it and drops the reference.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * -1 as toolbarColor means no swatch color: the stored color and the controls' background stay
     * unchanged, but textColor is still applied, and -1 there makes applyThemeColor fall back to
     * the toolbar theme's text color.
     */
    @Override
    protected void onToolbarSwatchReady(final int toolbarColor, final int textColor) {
        if (toolbarColor != -1) {
            this.toolbarColor = toolbarColor;

            // The controls bar is looked up each time and may be absent, in which case only the
            // text color changes.
            LinearLayout linearLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (linearLayout != null) {
                linearLayout.setBackgroundColor(this.toolbarColor);
            }
        }

        applyThemeColor(textColor);
    }


    /**
     * Content view of track-info dialog 2; onCreateDialog inflates it, onPrepareDialog fills it,
     * and onSaveInstanceState reads the scroll offset of its scroll view.
     */
    private View trackInfoView;
    /**
     * Filled in onCreate from AppInfo.getAppNameResId while it still holds -1, then passed to
     * AppInfo.getAppName when building the fallback share text.
     */
    int appColor = -1;
    /**
     * Scroll offset and text sections of the track-info dialog. applyTrackInfo fills the strings,
     * onPrepareDialog shows each non-empty one, and all of them survive recreation through the
     * TrackInfo* keys written in onSaveInstanceState and read in onCreate.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched while progress dialog 3 is up. It is saved as
     * "GettingTrackInfo" so a recreated activity can start the fetch again, and cleared when the
     * result arrives, when the fetch is cancelled, when an asset cannot be opened, or in
     * onDestroy.
     */
    AudioItem pendingTrackItem;
    /**
     * The running info fetch (metadata, asset or stream task); cancelling dialog 3 or destroying
     * the activity cancels it.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Uri compared with a live-stream item's uri in onPrepareDialog: when they are equal, empty
     * info is shown at once and no MetadataFetchTask starts. It survives recreation under the
     * "LastBad7Html" key.
     */
    volatile String lastBadHtml;
    /**
     * True when the track resources must be expanded by Radio231594_PlaylistManager; then onStop
     * saves the playlist and onRestart reloads or re-expands it, depending on the manager's stored
     * status.
     */
    private boolean playlistExpandable;
    /**
     * Asks for track 0 to start once both the playlist and the service are ready; onCreate clears
     * it, and refreshList and playerConnection clear it again after acting on it.
     */
    private boolean playOnLoad;
    /**
     * Set while a configuration-change instance is being retained and cleared again in onPause.
     */
    private boolean retaining;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshItem;
    /**
     * Remembers that the refresh spinner was requested before the options menu existed;
     * onCreateOptionsMenu starts it as soon as the refresh item is found.
     */
    private boolean refreshPending;
    /**
     * Decides whether the options menu keeps its refresh item; it is set whenever the playlist is
     * expandable and is saved across recreation.
     */
    private boolean needRefresh;
    /**
     * True while the track-info dialog is meant to be on screen; its OK button and cancel clear
     * it, and onPrepareDialog fills the dialog only while it is set.
     */
    boolean showingTrackInfo;



    /**
     * Ringtone type code (1 to 3) and list position waiting on a permission decision, with -1 in
     * both meaning nothing is pending; they carry the request across the permission dialogs,
     * onRequestPermissionsResult and onActivityResult.
     */
    private int pendingPermissionRequest = -1;
    private int pendingItemIndex = -1;
    private Playlist playlist;
    private ServiceTask cacheListener;
    private SeekBar seekBar;
    private TextView timeView;
    /**
     * Refreshed from PodcastPreferences at the start of every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One toast reused by showToast, so each new message replaces the text of the same toast.
     */
    private Toast toast = null;
    /**
     * Colors that applyThemeColor recomputes and applies to the control icons and texts on each
     * call.
     */
    private int textColor = -536870913;
    private int iconColor = -536870913;
    /**
     * serviceBound follows the connection; bindRequested keeps onStart from binding a second time
     * while a bind is still pending. onStop clears both after unbinding.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    /**
     * These flags gate the ringtone, notification-sound, alarm-sound and share entries both when
     * the context menu is built and when an entry is chosen.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    /**
     * Decides in onCreateOptionsMenu whether the share action is pinned to the action bar with its
     * icon or removed from the menu.
     */
    private boolean shareVisible = true;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * Phase of the blinker: a tick shows the time view when this is true and hides it when false,
     * then flips the flag, so the time text flashes while paused.
     */
    private boolean blinkOn = false;
    /**
     * Created with the activity on the main thread, where Android constructs activities, so
     * runnables posted from fetch callbacks and dialog code run there.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation captured at the end of onCreate.
     */
    private int rotation = -1;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, -1 for none; it is played
     * once the service and playlist are both available, then reset to -1 so it fires only once.
     */
    private int autoPlayTrack = -1;

    /**
     * Builds a share line for an item: the title followed by whichever of album, artist and year
     * are present in parentheses, then the uri when the item says it is shareable. Example: title
     * "Song", album "A", no artist, year "1999" and a shareable uri "u" give "Song (A, 1999) u",
     * which is then put through the listening_to format.
     */
    private String describeItem(AudioItem item) {
        String msg = "";
        if (null != item) {
            String title = item.title;
            if (null != title && title.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                // A field counts only when it is non-null and non-empty, so a blank album is
                // treated exactly like a missing one.
                boolean hasAlbum = null != album && album.length() > 0;
                boolean hasArtist = null != artist && artist.length() > 0;
                boolean hasYear = null != year && year.length() > 0;
                // Only the present fields are joined with ", "; with none of them the bare title
                // is used and no parentheses appear.
                if (hasAlbum || hasArtist || hasYear) {
                    msg = title + " (";
                    if (hasAlbum) {
                        msg += album;
                        if (hasArtist) {
                            msg += ", " + artist;
                        }

                        if (hasYear) {
                            msg = msg + ", " + year;
                        }
                    } else if (hasArtist) {
                        msg += artist;
                        if (hasYear) {
                            msg = msg + ", " + year;
                        }
                    } else if (hasYear) {
                        msg = msg + year;
                    }

                    msg += ")";
                } else {
                    msg = title;
                }

                // The uri is appended after a single space, and only when the item reports a
                // shareable uri.
                if (item.hasShareableUri()) {
                    if (msg.length() > 0) {
                        msg = msg + " ";
                    }

                    msg = msg + item.uri;
                }
            } else {
                // With no title the message is the bare uri, or stays empty if the uri is missing
                // too.
                String itemUrl = item.uri;
                if (null != itemUrl && itemUrl.length() > 0) {
                    msg = item.uri;
                }
            }
        }

        // Whatever msg holds, even an empty string, is passed through the listening_to format
        // string.
        return getString(R.string.listening_to, msg);
    }

    /**
     * Second step of setting a sound: it records the request, then either sets the sound at once
     * when storage writing is already allowed, or asks for WRITE_EXTERNAL_STORAGE, through a
     * rationale dialog first when Android says one should be shown.
     */
    private void setRingtoneWithPermission(int ringtoneType, int itemIndex) {
        pendingPermissionRequest = ringtoneType;
        pendingItemIndex = itemIndex;
        String permission = "android.permission.WRITE_EXTERNAL_STORAGE";
        // checkSelfPermission returns 0 (PERMISSION_GRANTED) once granted; any other value takes
        // the request path below.
        if (android.support.v4.content.ContextCompat.checkSelfPermission(this, permission) != 0) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {
                String message = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int id) {
                        switch (id) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // The pending type doubles as the request code, so
                                // onRequestPermissionsResult can tell from the code alone which
                                // sound to set.
                                ActivityCompat.requestPermissions(Radio231594.this, new String[] {"android.permission.WRITE_EXTERNAL_STORAGE"}, pendingPermissionRequest);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                                // Declining or dismissing the rationale clears the pending
                                // request, so a later result cannot act on a stale position.
                                pendingPermissionRequest = -1;
                                pendingItemIndex = -1;
                                break;
                            default:
                                pendingPermissionRequest = -1;
                                pendingItemIndex = -1;
                        }

                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingPermissionRequest = -1;
                        pendingItemIndex = -1;
                    }
                };
                showPermissionDialog(message, listener, cancelListener);
            } else {
                // Same request without a rationale; the ringtone type is again the request code.
                ActivityCompat.requestPermissions(this, new String[] {"android.permission.WRITE_EXTERNAL_STORAGE"}, ringtoneType);
            }
        } else {
            // Menu type 3 becomes setRingtone type 4, the code getRingtoneName labels as the alarm
            // sound; types 1 and 2 pass through unchanged.
            switch (ringtoneType) {
                case 1:
                    setRingtone(itemIndex, 1);
                    break;
                case 2:
                    setRingtone(itemIndex, 2);
                    break;
                case 3:
                    setRingtone(itemIndex, 4);
                    break;
            }

            // The request finishes here without any callback, so the pending values are cleared
            // straight away.
            pendingPermissionRequest = -1;
            pendingItemIndex = -1;
        }
    }

    /**
     * Maps setRingtone's type codes to a label: 1 to the ringtone string, 2 to the notification
     * sound string, 4 to the alarm sound string. Its only caller, setRingtone, receives 1, 2 or 4;
     * code 3 or any other value throws IllegalArgumentException.
     */
    private String getRingtoneName(int ringtoneType) {
        int stringId;
        switch (ringtoneType) {
            case 1:
                stringId = R.string.ringtone;
                break;
            case 2:
                stringId = R.string.notification_sound;
                break;
            case 3:
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
            case 4:
                stringId = R.string.alarm_sound;
        }

        return getString(stringId);
    }

    /**
     * Checks the request and then hands the item, the playlist folder and the type to
     * SetRingtoneService; every failed check ends in a long toast instead. The checks run in this
     * order: external storage state "mounted", a playlist, a valid index with an item, a non-live
     * item, and for type 1 a phone.
     */
    private void setRingtone(int itemIndex, int ringtoneType) {
        if ("mounted".equals(Environment.getExternalStorageState())) {
            AudioItem item = null;
            if (null != playlist) {
                if (playlist.isValidIndex(itemIndex)) {
                    item = playlist.getItem(itemIndex);
                }

                if (null != item) {
                    if (item.type.isLiveStream()) {
                        String msg = getString(R.string.unable_to_set_live_stream, this.getRingtoneName(ringtoneType));
                        Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
                        return;
                    }

                    // Only the ringtone (type 1) needs telephony; notification and alarm sounds
                    // are allowed on any device.
                    if (!this.isPhone() && ringtoneType == 1) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }

                    // The service replies through local broadcasts that SetRingtoneReceiver is
                    // registered for.
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("net.mivorio.dev260045.app790948.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("net.mivorio.dev260045.app790948.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("net.mivorio.dev260045.app790948.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService(intent);
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            String msg = getString(R.string.unable_to_set_no_external_storage, this.getRingtoneName(ringtoneType));
            Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
        }

    }

    /**
     * Menu entries are added with the list position as item id and the action as group id (see
     * onCreateItemContextMenu), so the id selects the track and the group selects what happens to
     * it.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int index = item.getItemId();
        // -1 carries no position, so such items go straight to the superclass.
        if (index != -1) {
            switch (item.getGroupId()) {
                case 1:
                    // Ringtone, notification and alarm follow one chain: if system settings cannot
                    // yet be written, requestWriteSettingsPermission asks first and
                    // onActivityResult resumes with setRingtoneWithPermission, which then asks for
                    // storage.
                    if (ringtoneAllowed) {
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(1, index);
                        } else {
                            requestWriteSettingsPermission(1, index);
                        }

                        return true;
                    }
                    break;
                case 2:
                    if (notificationAllowed) {
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(2, index);
                        } else {
                            requestWriteSettingsPermission(2, index);
                        }

                        return true;
                    }
                    break;
                case 3:
                    if (alarmAllowed) {
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(3, index);
                        } else {
                            requestWriteSettingsPermission(3, index);
                        }

                        return true;
                    }
                    break;
                case 4:
                    // Shares describeItem's text for the chosen track as plain text through
                    // ACTION_SEND, or toasts when the playlist or item is missing.
                    if (shareAllowed) {
                        Intent intent = null;
                        if (null != playlist) {
                            AudioItem selected = playlist.getItem(index);
                            if (null != selected) {
                                String title = describeItem(selected);
                                // If the description comes back empty, the app name is shared
                                // instead.
                                if (title.length() == 0) {
                                    title = getString(R.string.listening_to, AppInfo.getAppName(this, appColor));
                                }

                                intent = new Intent("android.intent.action.SEND");
                                intent.setType("text/plain");
                                intent.putExtra("android.intent.extra.TEXT", title);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        if (null != intent) {
                            this.startActivity(intent);
                            return true;
                        }
                    }
                    break;
                // Stores the item and shows progress dialog 3; onPrepareDialog starts the fetch
                // for pendingTrackItem, and showTrackInfo later replaces the progress dialog with
                // dialog 2.
                case 6:
                    if (null != playlist) {
                        AudioItem selected = playlist.getItem(index);
                        if (null != selected) {
                            selected.type.isLiveStream();
                            this.pendingTrackItem = selected;
                            showDialog(3);
                        }
                    }
                    break;
                // Downloads a non-live, downloadable track and plays it when done: the cache
                // service receives a PendingIntent that sends PLAY with this track index, player
                // type 3, playlist id, manager prefix and title to AudioService.
                case 11:
                    if (null != playlist) {
                        AudioItem selected = playlist.getItem(index);
                        if (null != selected && selected.isDownloadable() && !selected.type.isLiveStream()) {
                            // Separate request codes from RequestCodes.next() keep the play and
                            // playlist-load PendingIntents distinct, since PendingIntents that
                            // differ only in their extras would otherwise be matched to one
                            // another.
                            int position1 = RequestCodes.next();
                            Playlist thePlaylist = playlist;
                            String title = selected.title;
                            Intent playIntent = new Intent("net.mivorio.dev260045.app790948.audio.action.PLAY", null, this, AudioService.class);
                            playIntent.putExtra("net.mivorio.dev260045.app790948.extra.TRACK_INDEX", index);
                            playIntent.putExtra("net.mivorio.dev260045.app790948.extra.PLAYER_TYPE", 3);
                            if (null != thePlaylist) {
                                playIntent.putExtra("net.mivorio.dev260045.app790948.extra.PLAYLIST_ID", thePlaylist.id);
                            }

                            playIntent.putExtra("net.mivorio.dev260045.app790948.extra.PLAYLIST_MANAGER_PREFIX", Radio231594_PlaylistManager.getActionPrefix());
                            if (null != title && !title.isEmpty()) {
                                playIntent.putExtra("net.mivorio.dev260045.app790948.extra.TITLE", title);
                            }

                            // A pending load of Radio231594_playlist.json goes along with the play
                            // intent, as its PLAYLIST_LOAD_INTENT extra.
                            Intent loadPlaylistIntent = Radio231594_PlaylistManager.createLoadIntent(this, "Radio231594_playlist.json");
                            playIntent.putExtra("net.mivorio.dev260045.app790948.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadPlaylistIntent, 0));
                            PendingIntent playIntentPending = PendingIntent.getService(this, position1, playIntent, 0);
                            if (null != playIntentPending) {
                                // A bound cache service queues the download directly; otherwise
                                // the same request travels as a DOWNLOAD intent with AUTOPLAY set
                                // and the play PendingIntent attached.
                                if (null != audioCacheService) {
                                    audioCacheService.queueDownload(selected.uri, false, true, playIntentPending);
                                } else {
                                    Intent downloadIntent = new Intent("net.mivorio.dev260045.app790948.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra("net.mivorio.dev260045.app790948.extra.FROM_URI", selected.uri);
                                    downloadIntent.putExtra("net.mivorio.dev260045.app790948.extra.AUTOPLAY", true);
                                    downloadIntent.putExtra("net.mivorio.dev260045.app790948.extra.AUTOPLAY_INTENT", playIntentPending);
                                    startService(downloadIntent);
                                }

                                getEventName();
                                getActivityTitleForAnalytics();
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }

                            return true;
                        }
                    }
                    break;
                // Plain download with no playback afterwards, using the bound service when
                // available and a DOWNLOAD intent with AUTOPLAY false otherwise.
                case 12:
                    if (null != playlist) {
                        AudioItem selected = playlist.getItem(index);
                        if (null != selected && selected.isDownloadable() && !selected.type.isLiveStream()) {
                            if (null != audioCacheService) {
                                audioCacheService.download(selected.uri);
                            } else {
                                Intent downloadIntent = new Intent("net.mivorio.dev260045.app790948.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("net.mivorio.dev260045.app790948.extra.FROM_URI", selected.uri);
                                downloadIntent.putExtra("net.mivorio.dev260045.app790948.extra.AUTOPLAY", false);
                                startService(downloadIntent);
                            }

                            return true;
                        }
                    }
                    break;
                // Cancelling needs the bound cache service; without it the entry is not acted on.
                case 13:
                    if (null != playlist && null != audioCacheService) {
                        AudioItem selected = playlist.getItem(index);
                        if (null != selected) {
                            audioCacheService.cancelDownload(selected.uri);
                            return true;
                        }
                    }
                    break;
                // Both groups simply play the chosen track through playTrack.
                case 14:
                case 15:
                    this.playTrack(index);
                    getEventName();
                    this.getActivityTitleForAnalytics();
                    return true;
                // Pause and stop act only when the service is on this same playlist and the chosen
                // row is its current index; autoplay is switched off before the action intent is
                // sent.
                case 16:
                    if (null != audioService && null != playlist) {
                        Playlist servicePlaylist = audioService.getPlaylist();
                        boolean goodIndex = playlist.isSamePlaylist(servicePlaylist) && playlist.isCurrentIndex(index);
                        if (goodIndex) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(pauseIntent);
                            return true;
                        }
                    }
                    break;
                case 17:
                    if (null != audioService && null != playlist) {
                        Playlist servicePlaylist = audioService.getPlaylist();
                        boolean goodIndex = playlist.isSamePlaylist(servicePlaylist) && playlist.isCurrentIndex(index);
                        if (goodIndex) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(stopIntent);
                            return true;
                        }
                    }
                    break;
                // Resets saved progress to 0: for the track the service is on, its playback
                // position as well as the cache progress; for any other track only the cache
                // progress, and then only if the cache service is bound. The list is redrawn so
                // the reset shows.
                case 18:
                    if (null != audioService && null != playlist) {
                        boolean textChanged = false;
                        Playlist servicePlaylist = audioService.getPlaylist();
                        boolean goodIndex = playlist.isSamePlaylist(servicePlaylist) && playlist.isCurrentIndex(index);
                        if (goodIndex) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            audioService.resetPosition();
                            if (null != audioCacheService) {
                                String trackId = playlist.getUri(index);
                                audioCacheService.updateProgress(trackId, 0);
                            }
                            textChanged = true;
                        } else if (null != audioCacheService) {
                            String trackId = playlist.getUri(index);
                            audioCacheService.updateProgress(trackId, 0);
                            textChanged = true;
                        }

                        if (textChanged) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (null != adapter) {
                                adapter.notifyDataSetChanged();
                                return true;
                            }
                        }
                    }
                    break;
                // Deletes the track's cached copy, directly through the bound service or with a
                // DELETE intent otherwise.
                case 19:
                    if (null != playlist) {
                        AudioItem selected = playlist.getItem(index);
                        if (null != selected) {
                            if (null != audioCacheService) {
                                audioCacheService.deleteItem(selected.uri);
                            } else {
                                Context context = this.getApplicationContext();
                                Intent deleteIntent = new Intent("net.mivorio.dev260045.app790948.AudioCache.action.DELETE", null, context, AudioCacheService.class);
                                deleteIntent.putExtra("net.mivorio.dev260045.app790948.extra.FROM_URI", selected.uri);
                                startService(deleteIntent);
                            }

                            return true;
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected(item);
            }

            // A known group whose flag or lookup fails still breaks out to here, so the selection
            // counts as handled.
            return true;
        }

        return super.onContextItemSelected(item);
    }

    /**
     * Negative positions are ignored; any other tap plays that track.
     */
    @Override
    public void onItemClick(final int position) {
        if (position < 0) {
            return;
        }

        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneAllowed && isPhone()) {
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
     * Applies the mode to this playlist and to the service's playlist, which can be the same
     * object once playerConnection adopts it, stores its name under "PLAYLIST_MODE" in the shared
     * preferences with a synchronous commit, and toasts msg when non-empty; menu callers pass null
     * to stay silent.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String msg) {
        if (null != playlist) {
            playlist.shuffleMode = shuffleMode;
        }

        Playlist servicePlaylist = null;
        if (null != audioService) {
            servicePlaylist = audioService.getPlaylist();
        }

        if (null != servicePlaylist) {
            servicePlaylist.shuffleMode = shuffleMode;
        }

        SharedPreferences preferences = getPrefs();
        if (null != preferences) {
            SharedPreferences.Editor editor = preferences.edit();
            if (null != editor) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        if (null != msg && msg.length() > 0) {
            showToast(msg);
        }

    }

    /**
     * Same pattern as setShuffleMode, except that the service is told through setRepeatMode and
     * the mode is stored under "REPEAT_MODE".
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String msg) {
        if (null != audioService) {
            audioService.setRepeatMode(repeatMode);
        }

        if (null != playlist) {
            playlist.repeatMode = repeatMode;
        }

        SharedPreferences preferences = getPrefs();
        if (null != preferences) {
            SharedPreferences.Editor editor = preferences.edit();
            if (null != editor) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (null != msg && msg.length() > 0) {
            showToast(msg);
        }

    }

    @Override
    public void onClick(View view) {
        if (null != view) {
            Playlist.RepeatMode repeatMode;
            RecyclerView.Adapter adapter;
            switch (view.getId()) {
                case R.id.pause:
                    if (null != audioService) {
                        Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(pauseIntent);
                    }
                    break;
                case R.id.indicator_repeat:
                    // Starts from the playlist's current mode, so each tap selects the next one.
                    repeatMode = null != playlist ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                    // The cycle is OFF to ONE_TRACK to ALL_TRACKS and back to OFF, each step with
                    // its own toast.
                    switch (repeatMode) {
                        case OFF:
                            repeatMode = Playlist.RepeatMode.ONE_TRACK;
                            setRepeatMode(repeatMode, this.getString(R.string.repeating_current_song));
                            break;
                        case ONE_TRACK:
                            repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                            setRepeatMode(repeatMode, this.getString(R.string.repeating_all_songs));
                            break;
                        case ALL_TRACKS:
                            repeatMode = Playlist.RepeatMode.OFF;
                            setRepeatMode(repeatMode, this.getString(R.string.repeat_is_off));
                            break;
                        default:
                            break;
                    }
                    break;
                case R.id.indicator_shuffle:
                    // Any mode other than SEQUENTIAL counts as on, so a tap from it turns shuffle
                    // off.
                    if (getShuffleState() == Playlist.ShuffleMode.SEQUENTIAL) {
                        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                    } else {
                        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                    }
                    break;
                case R.id.next:
                    // While another playlist is playing, next only advances this list's own index
                    // in MANUAL mode and leaves the service alone.
                    if (this.isPlayingPlaylist()) {
                        Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                        startService(nextIntent);
                    } else if (null != playlist) {
                        playlist.advance(Playlist.AdvanceMode.MANUAL);
                        adapter = recyclerView.getAdapter();
                        if (null != adapter) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    break;
                case R.id.play:
                    if (null != audioService) {
                        // Playback starts at the playlist's current index, or at 0 without a
                        // playlist; unlike playTrack, this path neither turns off autoplay nor
                        // binds the service.
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                        Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                        int trackIndex;
                        if (null != playlist) {
                            trackIndex = playlist.getCurrentIndex();
                        } else {
                            trackIndex = 0;
                        }

                        playIntent.putExtra("net.mivorio.dev260045.app790948.extra.TRACK_INDEX", trackIndex);
                        playIntent.putExtra("net.mivorio.dev260045.app790948.extra.PLAYER_TYPE", 3);
                        this.startService(playIntent);
                        getEventName();
                        this.getActivityTitleForAnalytics();
                    }
                    break;
                case R.id.prev:
                    if (this.isPlayingPlaylist()) {
                        Intent prevIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                        startService(prevIntent);
                    } else if (null != playlist) {
                        playlist.previous();
                        adapter = recyclerView.getAdapter();
                        if (null != adapter) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    break;
                case R.id.stop:
                    if (null != audioService) {
                        Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(stopIntent);
                    }
            }

        }
    }

    /**
     * Reconciles AudioCacheService's record for each playlist item with the files on disk and with
     * the player state, off the UI thread, and returns whether any record changed. The radio field
     * must be set before execute, since every step reads it, and cancelling stops the loop at the
     * next item.
     */
    final class CacheSyncTask extends AsyncTask {
        Radio231594 radio;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean changed = false;
            int count;
            int i;
            if (null != radio.playlist && null != radio.audioCacheService) {
                // wifiOnly holds NetworkUtils.isStorageAvailable(); together with hasLocalFile it
                // decides whether a cached file still counts as saved.
                boolean wifiOnly = NetworkUtils.isStorageAvailable();
                boolean online = NetworkUtils.isOnline();
                if (null != radio.audioService) {
                    // When the service is on another playlist, activeItem is AudioItem.empty(), so
                    // no item in this loop is treated as the active one.
                    boolean isInPlaylist = radio.playlist.isSamePlaylist(radio.audioService.getPlaylist());
                    AudioItem activeItem = isInPlaylist ? radio.audioService.getCurrentItem() : AudioItem.empty();
                    count = radio.playlist.size();

                    for (i = 0; i < count && !this.isCancelled(); ++i) {
                        AudioItem item = radio.playlist.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            boolean isActiveItem = item.isSameAs(activeItem);
                            if (radio.audioCacheService.hasItem(url)) {
                                CacheItem cacheItem = radio.audioCacheService.getItem(url);
                                // A saved record stays saved only while the flag holds and its
                                // file exists; otherwise it is marked unsaved.
                                if (cacheItem.saved) {
                                    if (!wifiOnly || !radio.hasLocalFile(cacheItem.fileName)) {
                                        radio.audioCacheService.setItemSaved(url, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (wifiOnly && radio.hasLocalFile(cacheItem.fileName)) {
                                        radio.audioCacheService.setItemSaved(url, true);
                                    } else {
                                        radio.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                    }

                                    changed = true;
                                }

                                // Queued records start downloading only while online, and only for
                                // downloadable non-live items; a record still marked PLAYING or
                                // STREAMING for a track the service is not on becomes STOPPED.
                                CacheItem.CacheState cacheState = cacheItem.state;
                                if (online && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        radio.audioCacheService.download(item.uri);
                                    }
                                } else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) && (!isInPlaylist || !isActiveItem)) {
                                    radio.audioCacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }

                            CacheItem.CacheState newState;
                            // The active item's record mirrors the service: STREAMING or PLAYING
                            // while playing, PAUSED while paused. In any other state, such as
                            // stopped, the record is left as it is and the loop moves on.
                            if (isInPlaylist && isActiveItem) {
                                if (radio.audioService.isPlaying()) {
                                    if (radio.audioService.isStreaming()) {
                                        newState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        newState = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if (!radio.audioService.isPaused()) {
                                        continue;
                                    }

                                    newState = CacheItem.CacheState.PAUSED;
                                }

                                radio.audioCacheService.setItemStatus(url, newState);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without a service only the saved and downloaded checks run; records in other
                    // states are skipped untouched.
                    count = radio.playlist.size();

                    for (i = 0; i < count && !this.isCancelled(); ++i) {
                        AudioItem item = radio.playlist.getItem(i);
                        if (null != item) {
                            String url = item.uri;
                            if (radio.audioCacheService.hasItem(url)) {
                                CacheItem cacheItem = radio.audioCacheService.getItem(url);
                                if (cacheItem.saved) {
                                    if (wifiOnly && radio.hasLocalFile(cacheItem.fileName)) {
                                        continue;
                                    }

                                    radio.audioCacheService.setItemSaved(url, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }

                                    if (wifiOnly && radio.hasLocalFile(cacheItem.fileName)) {
                                        radio.audioCacheService.setItemSaved(url, true);
                                    } else {
                                        radio.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                    }
                                }

                                changed = true;
                            }
                        }
                    }
                }
            }

            return new Boolean(changed);
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            if (!this.isCancelled() && changed && radio.recyclerView != null) {
                RecyclerView.Adapter adapter = radio.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }
    }

    /**
     * Sets up the controls and list, restores saved state, reads the autoplay request on a fresh
     * launch, then obtains the playlist by loading, building or waiting for the manager.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.localBroadcast = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio231594_activity_title);
        // The music_controls stub inflates radio_controls; an inflated id of -1 lets the inflated
        // layout keep its own id, and the stub is hidden if inflation yields nothing.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (null != stub) {
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(-1);
            if (null == stub.inflate()) {
                stub.setVisibility(View.GONE);
            }
        }

        if (null == this.playButton) {
            this.playButton = (ImageButton) findViewById(R.id.play);
        }

        if (null != this.playButton) {
            this.playButton.setOnClickListener(this);
        }

        if (null == this.pauseButton) {
            this.pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (null != this.pauseButton) {
            this.pauseButton.setOnClickListener(this);
        }

        if (null == this.stopButton) {
            this.stopButton = (ImageButton) findViewById(R.id.stop);
        }

        if (null != this.stopButton) {
            this.stopButton.setOnClickListener(this);
        }

        this.recyclerView = (RecyclerView) findViewById(R.id.recycler);
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        // Only computed while still at its -1 default.
        if (this.appColor == -1) {
            this.appColor = AppInfo.getAppNameResId(this);
        }

        boolean restoringTrackInfo;
        // A restored pending info fetch counts like an open info dialog; either one makes the
        // playlist load below use a max age of 0 instead of 86400000 ms.
        if (null != savedInstanceState) {
            restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = restoringTrackInfo;
            this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
            this.pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (null != this.pendingTrackItem) {
                restoringTrackInfo = true;
            }

            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            this.statusText = savedInstanceState.getString("StatusText");
            // Puts the restored status text back into the title view at once.
            if (null != this.statusText) {
                this.setTrackTitle(this.statusText);
            }

            this.refreshPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            restoringTrackInfo = false;
        }

        Intent intent = getIntent();
        // The autoplay extra is read only on a fresh launch, so recreating the activity does not
        // restart the track.
        if (null != intent && null == savedInstanceState) {
            this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        this.playOnLoad = false;
        // If the manager is not already loading, either ask it to load the saved playlist file or,
        // for non-expandable resources, build the playlist straight from the string arrays. If it
        // is loading, its broadcast will deliver the playlist; only the flags are recomputed on a
        // fresh start, and the spinner resumes while it expands.
        if (!Radio231594_PlaylistManager.isLoading(this)) {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Radio231594_track_types, R.array.Radio231594_track_files);
            if (this.playlistExpandable) {
                this.needRefresh = true;
                // 86400000 ms is 24 hours, the max age passed to the manager for the saved
                // playlist file.
                loadPlaylist(!this.showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L);
            } else {
                // The static playlist starts with repeat OFF and the current shuffle state, and
                // uses the class name as its id, the same id expandPlaylist gives the expanded
                // one.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Radio231594/radio_playlist_790948_260045_231594";
                Playlist.PlaylistExpander withTracks = expander.addTracks(this, R.array.Radio231594_track_files, R.array.Radio231594_track_titles, R.array.Radio231594_track_descriptions, R.array.Radio231594_track_types);
                withTracks.source = Playlist.PlaylistSource.AUTOMATIC;
                withTracks.shuffleMode = this.getShuffleState();
                withTracks.repeatMode = Playlist.RepeatMode.OFF;
                withTracks.id = this.getClass().getName();
                this.playlist = withTracks.build();
                this.refreshList();
            }
        } else {
            if (null == savedInstanceState) {
                this.needRefresh = this.playlistExpandable = Playlist.isExpandable(this, R.array.Radio231594_track_types, R.array.Radio231594_track_files);
            }

            if (Radio231594_PlaylistManager.isExpanding(this)) {
                this.startRefreshAnimation();
            }
        }

        setVolumeControlStream(3);
        AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager) getSystemService("window")).getDefaultDisplay();
        if (null != display) {
            this.rotation = display.getRotation();
        }

        // -1 selects the toolbar theme's text color for the controls.
        applyThemeColor(-1);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        if (shareVisible) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (null !=  shareItem) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (this.needRefresh) {
            refreshItem = menu.findItem(R.id.refresh);
            if (this.refreshPending) {
                this.startRefreshAnimation();
            }
        } else {
            this.refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        String msg;
        Playlist.ShuffleMode shuffleMode;
        Playlist.RepeatMode repeatMode;
        switch (item.getItemId()) {
            // This entry always answers with the no_current_track toast.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            // Repeat entries act only when a playlist exists, and they change the mode silently.
            case R.id.repeat_mode_all:
                if (null != playlist) {
                    repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_off:
                if (null != playlist) {
                    repeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (null != playlist) {
                    repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;
            // The shuffle cases leave handled false, so after setting the mode the item is also
            // passed to the superclass.
            case R.id.shuffle_mode_off:
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                setShuffleMode(shuffleMode, null);
                break;
            case R.id.shuffle_mode_on:
                shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                setShuffleMode(shuffleMode, null);
                break;
            case R.id.stop:
                if (null != audioService) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }

                handled = true;
                break;
            // Saves scroll and playback state, then asks the manager to expand the playlist again;
            // the PLAYLIST_EXPANDED broadcast brings the result.
            case R.id.refresh:
                savePlaybackState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            // Prefers the service's now-playing text, without the no_track placeholder, plus the
            // shareable uri of its item. With no current service track, the playlist's current
            // item is described; if both give nothing, the app name is shared.
            case R.id.share:
                msg = "";
                if (null != audioService && audioService.hasCurrentTrack()) {
                    String title = audioService.getNowPlayingText();
                    if (null != title && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        msg = getString(R.string.listening_to, title);
                    }

                    AudioItem item1 = audioService.getCurrentItem();
                    if (item1 != null && item1.hasShareableUri()) {
                        if (msg.length() > 0) {
                            msg = msg + " ";
                        }

                        msg = msg + item1.uri;
                    }
                } else if (null != playlist && playlist.getCurrentIndex() != -1) {
                    AudioItem current = playlist.getCurrentItem();
                    msg = describeItem(current);
                }

                if (msg.length() == 0) {
                    msg = getString(R.string.listening_to, AppInfo.getAppName(this, appColor));
                }

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, msg);
                startActivity(shareIntent);
                handled = true;
        }

        if (!handled) {
            if (super.onOptionsItemSelected(item)) {
                return true;
            }

            return false;
        }
        return true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    setRingtone(pendingItemIndex, 1);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    setRingtone(pendingItemIndex, 2);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    setRingtone(pendingItemIndex, 4);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

        pendingPermissionRequest = -1;
        pendingItemIndex = -1;
    }

    /**
     * Asks Radio231594_PlaylistManager to load Radio231594_playlist.json, passing maxAge in
     * milliseconds; the answer arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the second
     * one makes the receiver call expandPlaylist.
     */
    private void loadPlaylist(long maxAge) {
        Intent loadIntent = new Intent("net.mivorio.dev260045.app790948.Radio231594.PlaylistManager.action.LOAD", null, this, Radio231594_PlaylistManager.class);
        loadIntent.putExtra("net.mivorio.dev260045.app790948.PlaylistManager.extra.FILENAME", "Radio231594_playlist.json");
        loadIntent.putExtra("net.mivorio.dev260045.app790948.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(loadIntent);
    }

    /**
     * Hands the manager a playlist built without tracks, carrying the path, id and modes, and
     * passes the resource ids of the four track arrays. SAVE_AFTER_EXPANDING is true, and
     * PLAYLIST_EXPANDED or an ERROR_EXPANDING status stops the spinner started here.
     */
    private void expandPlaylist() {
        Intent expandIntent = new Intent("net.mivorio.dev260045.app790948.Radio231594.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Radio231594_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Radio231594/radio_playlist_790948_260045_231594";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = this.getShuffleState();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.id = this.getClass().getName();
        // The playlist goes to the manager through its static setter, set before the service is
        // started.
        Radio231594_PlaylistManager.setCurrentPlaylist(expander.build());
        expandIntent.putExtra("net.mivorio.dev260045.app790948.PlaylistManager.extra.FILES_RES_ID", R.array.Radio231594_track_files);
        expandIntent.putExtra("net.mivorio.dev260045.app790948.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio231594_track_titles);
        expandIntent.putExtra("net.mivorio.dev260045.app790948.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio231594_track_descriptions);
        expandIntent.putExtra("net.mivorio.dev260045.app790948.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio231594_track_types);
        expandIntent.putExtra("net.mivorio.dev260045.app790948.PlaylistManager.extra.FILENAME", "Radio231594_playlist.json");
        expandIntent.putExtra("net.mivorio.dev260045.app790948.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(expandIntent);
        this.startRefreshAnimation();
    }

    @Override
    protected void onDestroy() {
        if (null != this.trackInfoTask) {
            this.trackInfoTask.cancel(true);
            this.trackInfoTask = null;
        }

        this.pendingTrackItem = null;
        this.audioService = null;
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The list position and playback state are saved every time the activity leaves the
        // foreground.
        this.savePlaybackState();
        this.retaining = false;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        if (this.playlistExpandable) {
            AdHelper.refresh();
            PlaylistStatus status = Radio231594_PlaylistManager.getStoredStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                this.expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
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
        this.retaining = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (null != this.pendingTrackItem) {
            outState.putParcelable("GettingTrackInfo", this.pendingTrackItem);
        }

        outState.putString("LastBad7Html", this.lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        // The scroll offset is read from the dialog's scroll view only while the dialog is shown;
        // otherwise no offset is written and onCreate falls back to 0.
        if (this.showingTrackInfo && null != this.trackInfoView) {
            View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if (null != scrollView) {
                this.trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", this.trackInfoTitle);
        outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
        outState.putString("TrackInfoArtist", this.trackInfoArtist);
        outState.putString("TrackInfoYear", this.trackInfoYear);
        outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        outState.putString("TrackInfoDescription", this.trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", this.refreshPending);
        outState.putBoolean("NeedRefreshAction", this.needRefresh);
        outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        outState.putString("StatusText", this.statusText);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Radio231594_activity_title);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isParentReachable() {
        return activityHelper.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadContentAd(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
    }

    /**
     * Result hook of the info fetch. It clears the task and item first, then posts to the
     * main-thread handler, which swaps progress dialog 3 for info dialog 2 with the scroll reset
     * to the top.
     */
    void showTrackInfo(final AudioItem item, final TrackInfo2 info) {
        this.trackInfoTask = null;
        this.pendingTrackItem = null;
        if (this.handler != null) {
            this.handler.post(new Runnable() {
                @Override
                public final void run() {
                    // removeDialog discards dialog 3 so the next showDialog(3) calls
                    // onPrepareDialog again, and with it a new fetch.
                    Radio231594.this.removeDialog(3);
                    Radio231594.this.applyTrackInfo(item, info);
                    Radio231594.this.trackInfoScrollY = 0;
                    Radio231594.this.showingTrackInfo = true;
                    Radio231594.this.showDialog(2);
                    Radio231594.this.differsFromLastBad(item.uri);
                }
            });
        }

    }

    /**
     * Shuffle state comes from this playlist first, then from the service, and is SEQUENTIAL when
     * neither exists.
     */
    private Playlist.ShuffleMode getShuffleState() {
        Playlist.ShuffleMode shuffleState = null;
        if (null == shuffleState) {
            if (null != playlist) {
                return playlist.shuffleMode;
            }

            if (null != audioService) {
                return audioService.getShuffleMode();
            }

            shuffleState = Playlist.ShuffleMode.SEQUENTIAL;
        }

        return shuffleState;
    }

    /**
     * Shared preferences file for the shuffle and repeat modes; it is separate from the activity's
     * own getPreferences store, which holds the list position and playback state.
     */
    private SharedPreferences getPrefs() {
        return this.getSharedPreferences("net.mivorio.dev260045.app790948.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Stores the first fully visible row (0 when none is fully visible) as "listIndex", which
     * refreshList scrolls back to, plus the playlist's playback state and current index when there
     * is a playlist.
     */
    private void savePlaybackState() {
        if (null != this.layoutManager) {
            int firstIndex = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstIndex == -1) {
                firstIndex = 0;
            }

            SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
            if (null != prefs) {
                SharedPreferences.Editor editor = prefs.edit();
                if (null != editor) {
                    editor.putInt("listIndex", firstIndex);
                    if (null != this.playlist) {
                        editor.putString("playerState", this.playlist.playbackState.name());
                        editor.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }

    }

    /**
     * Fills the dialog fields. With real info the title gains the stream's song title and the
     * shoutcast block lists status, listeners, peak, maximum and bitrate; without it only title
     * and description remain. Artist, album and year are always blanked, which hides their
     * sections.
     */
    private void applyTrackInfo(AudioItem item, final TrackInfo2 info) {
        // TrackInfo2.empty() is compared by reference, as the value that onPrepareDialog passes
        // for a stream it will not query.
        if (null != info && info != TrackInfo2.empty()) {
            final String LS = System.getProperty("line.separator");
            String trackTitle = info.getSongTitle();
            // Example: item title "Station" and song title "Tune" give "Station", a blank line,
            // then "Tune"; an empty song title leaves just "Station".
            this.trackInfoTitle = trackTitle.length() > 0 ? item.title + LS + LS + trackTitle : item.title;
            // The status line says online for any nonzero info.status and offline for 0, followed
            // by one line each for current/unique, peak and maximum listeners and for the bitrate.
            final String shoutcast = getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + LS + getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + LS + getString(R.string.metadata_peak_listeners, info.peakListeners) + LS + getString(R.string.metadata_max_listeners, info.maxListeners) + LS + getString(R.string.metadata_bitrate, info.bitrate);
            this.trackInfoShoutcast = shoutcast;
            this.trackInfoArtist = "";
            this.trackInfoAlbum = "";
            this.trackInfoYear = "";
            this.trackInfoDescription = item.description;
        } else {
            this.trackInfoTitle = item.title;
            this.trackInfoShoutcast = "";
            this.trackInfoArtist = "";
            this.trackInfoAlbum = "";
            this.trackInfoYear = "";
            this.trackInfoDescription = item.description;
        }

    }

    private void startRefreshAnimation() {
        // Expands the refresh item's action view as the busy indicator and clears the pending
        // flag.
        if (null != this.refreshItem) {
            android.support.v4.view.MenuItemCompat.expandActionView(this.refreshItem);
            this.refreshPending = false;
        } else {
            // no menu item yet; start once the options menu is created
            this.refreshPending = true;
        }

    }

    private void stopRefreshAnimation() {
        // Collapses the indicator if the item exists and always clears the pending request, so a
        // later menu creation will not restart it.
        if (null != this.refreshItem) {
            android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshItem);
        }

        this.refreshPending = false;
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Binds at most once per start and registers each receiver only if onStop has cleared it,
        // then refreshes the controls from whatever state the service already holds.
        this.playerType = PodcastPreferences.getPlayerType(this);
        // Binding carries a START action with player type 3; playerConnection finishes setup once
        // the service answers.
        if (!this.serviceBound && !this.bindRequested) {
            this.bindRequested = true;
            Intent service = new Intent("net.mivorio.dev260045.app790948.audio.action.START", null, this, AudioService.class);
            service.putExtra("net.mivorio.dev260045.app790948.extra.PLAYER_TYPE", 3);
            bindService(service, playerConnection, 1);
        }

        IntentFilter filter;
        // Service state, now-playing text, position, track change and error broadcasts, all in the
        // DEFAULT category.
        if (null == this.audioServiceReceiver) {
            filter = new IntentFilter("net.mivorio.dev260045.app790948.broadcast.STATE_CHANGED");
            filter.addAction("net.mivorio.dev260045.app790948.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("net.mivorio.dev260045.app790948.broadcast.POSITION_CHANGED");
            filter.addAction("net.mivorio.dev260045.app790948.broadcast.TRACK_CHANGED");
            filter.addAction("net.mivorio.dev260045.app790948.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.audioServiceReceiver = new AudioServiceReceiver();
            if (null != this.audioServiceReceiver) {
                this.localBroadcast.registerReceiver(this.audioServiceReceiver, filter);
            }
        }

        if (null == this.setRingtoneReceiver) {
            filter = new IntentFilter("net.mivorio.dev260045.app790948.SetRingtoneService.RINGTONE_SET");
            filter.addAction("net.mivorio.dev260045.app790948.SetRingtoneService.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.setRingtoneReceiver = new SetRingtoneReceiver();
            if (null != this.setRingtoneReceiver) {
                this.localBroadcast.registerReceiver(this.setRingtoneReceiver, filter);
            }
        }

        if (null == this.playlistManagerReceiver) {
            filter = new IntentFilter("net.mivorio.dev260045.app790948.Radio231594.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("net.mivorio.dev260045.app790948.Radio231594.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("net.mivorio.dev260045.app790948.Radio231594.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("net.mivorio.dev260045.app790948.Radio231594.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("net.mivorio.dev260045.app790948.Radio231594.PlaylistManager.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.playlistManagerReceiver = new PlaylistManagerReceiver();
            if (null != this.playlistManagerReceiver) {
                this.localBroadcast.registerReceiver(this.playlistManagerReceiver, filter);
            }
        }

        this.updatePlaybackUi();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Expandable playlists are saved on every stop unless the manager is already saving.
        if (this.playlistExpandable && !Radio231594_PlaylistManager.isSaving(this)) {
            this.savePlaylist();
        }

        if (null != this.cacheSyncTask) {
            this.cacheSyncTask.cancel(true);
            this.cacheSyncTask = null;
        }

        // Unbinding here pairs with the bind in onStart; both flags are cleared so the next
        // onStart binds again.
        if (this.serviceBound) {
            unbindService(this.playerConnection);
            this.serviceBound = false;
            this.bindRequested = false;
        }

        if (null != this.audioServiceReceiver) {
            this.localBroadcast.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }

        if (null != this.setRingtoneReceiver) {
            this.localBroadcast.unregisterReceiver(this.setRingtoneReceiver);
            this.setRingtoneReceiver = null;
        }

        if (null != this.playlistManagerReceiver) {
            this.localBroadcast.unregisterReceiver(this.playlistManagerReceiver);
            this.playlistManagerReceiver = null;
        }

        // The service connection starts both again on the next start.
        if (null != this.timeView) {
            // Stops the one-second progress ticks.
            this.timeView.removeCallbacks(this.progressUpdater);
        }
        if (null != this.blinker && null != this.timeView) {
            this.blinker.stop();
            this.timeView.setVisibility(View.VISIBLE);
        }

        // Dropping these cached views makes the next update look them up again; a null
        // trackTitleView also lets updatePlaybackUi rewrite the title.
        this.trackTitleView = null;
        this.seekBar = null;
        this.stopRefreshAnimation();
    }

    /**
     * True for a non-null uri that differs from lastBadHtml; a null uri is never different, so a
     * live item without a uri gets empty info at once.
     */
    private boolean differsFromLastBad(String html) {
        return null != html && !html.equals(this.lastBadHtml);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case 2:
                // The inflated view is kept in trackInfoView so onPrepareDialog and
                // onSaveInstanceState can reach its text and scroll views.
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        Radio231594.this.showingTrackInfo = false;
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        Radio231594.this.showingTrackInfo = false;
                    }
                };
                // Both closing the dialog with OK and cancelling it clear showingTrackInfo, so it
                // is not reopened after recreation.
                dialog = (new android.support.v7.app.AlertDialog.Builder(this)).setTitle(R.string.track_info_dialog_title).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, listener).setOnCancelListener(cancelListener).create();
                break;
            case 3:
                ProgressDialog progress = new ProgressDialog(this);
                progress.setMessage(this.getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                // Cancelling the progress dialog stops the fetch and drops the dialog, but only
                // while a task is running.
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        if (null != Radio231594.this.trackInfoTask) {
                            Radio231594.this.trackInfoTask.cancel(true);
                            Radio231594.this.trackInfoTask = null;
                            Radio231594.this.pendingTrackItem = null;
                            Radio231594.this.removeDialog(3);
                        }

                    }
                });
                dialog = progress;
                break;
            default:
                dialog = super.onCreateDialog(id);
        }

        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case 2:
                if (this.showingTrackInfo && null != this.trackInfoView) {
                    String trackTitle = this.trackInfoTitle;
                    // An empty or missing title shows the track_has_no_title text.
                    if (null == trackTitle || trackTitle.length() <= 0) {
                        trackTitle = this.getString(R.string.track_has_no_title);
                    }

                    final TextView titleView = (TextView) this.trackInfoView.findViewById(R.id.title_text);

                    if (null != titleView) {
                        titleView.setText(trackTitle);
                    }

                    String trackInfoText = this.trackInfoArtist;
                    View heading = this.trackInfoView.findViewById(R.id.artist_heading);
                    View line = this.trackInfoView.findViewById(R.id.artist_line);
                    final TextView artist = (TextView) this.trackInfoView.findViewById(R.id.artist_text);

                    // Each section (artist, album, year, shoutcast, description) has a heading, a
                    // divider line and a text view; all three are shown when the text is non-empty
                    // and set to GONE otherwise, so no empty heading appears.
                    if (null != trackInfoText && trackInfoText.length() > 0) {
                        if (null != heading) {
                            heading.setVisibility(View.VISIBLE);
                        }

                        if (null != line) {
                            line.setVisibility(View.VISIBLE);
                        }

                        if (null != artist) {
                            artist.setText(trackInfoText);
                            artist.setVisibility(View.VISIBLE);
                        }
                    } else {

                        if (null != heading) {
                            heading.setVisibility(View.GONE);
                        }

                        if (null != line) {
                            line.setVisibility(View.GONE);
                        }

                        if (null != artist) {
                            artist.setVisibility(View.GONE);
                        }
                    }

                    trackInfoText = this.trackInfoAlbum;
                    heading = this.trackInfoView.findViewById(R.id.album_heading);
                    line = this.trackInfoView.findViewById(R.id.album_line);
                    final TextView album = (TextView) this.trackInfoView.findViewById(R.id.album_text);

                    if (null != trackInfoText && trackInfoText.length() > 0) {
                        if (null != heading) {
                            heading.setVisibility(View.VISIBLE);
                        }

                        if (null != line) {
                            line.setVisibility(View.VISIBLE);
                        }

                        if (null != album) {
                            album.setText(trackInfoText);
                            album.setVisibility(View.VISIBLE);
                        }
                    } else {

                        if (null != heading) {
                            heading.setVisibility(View.GONE);
                        }

                        if (null != line) {
                            line.setVisibility(View.GONE);
                        }

                        if (null != album) {
                            album.setVisibility(View.GONE);
                        }
                    }

                    trackInfoText = this.trackInfoYear;
                    heading = this.trackInfoView.findViewById(R.id.year_heading);
                    line = this.trackInfoView.findViewById(R.id.year_line);
                    final TextView year = (TextView) this.trackInfoView.findViewById(R.id.year_text);

                    if (null != trackInfoText && trackInfoText.length() > 0) {
                        if (null != heading) {
                            heading.setVisibility(View.VISIBLE);
                        }

                        if (null != line) {
                            line.setVisibility(View.VISIBLE);
                        }

                        if (null != year) {
                            year.setText(trackInfoText);
                            year.setVisibility(View.VISIBLE);
                        }
                    } else {

                        if (null != heading) {
                            heading.setVisibility(View.GONE);
                        }

                        if (null != line) {
                            line.setVisibility(View.GONE);
                        }

                        if (null != year) {
                            year.setVisibility(View.GONE);
                        }
                    }

                    trackInfoText = this.trackInfoShoutcast;
                    heading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = this.trackInfoView.findViewById(R.id.shoutcast_line);
                    final TextView shoutcast = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);

                    if (null != trackInfoText && trackInfoText.length() > 0) {
                        if (null != heading) {
                            heading.setVisibility(View.VISIBLE);
                        }

                        if (null != line) {
                            line.setVisibility(View.VISIBLE);
                        }

                        if (null != shoutcast) {
                            shoutcast.setText(trackInfoText);
                            shoutcast.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (null != heading) {
                            heading.setVisibility(View.GONE);
                        }

                        if (null != line) {
                            line.setVisibility(View.GONE);
                        }

                        if (null != shoutcast) {
                            shoutcast.setVisibility(View.GONE);
                        }
                    }

                    trackInfoText = this.trackInfoDescription;
                    heading = this.trackInfoView.findViewById(R.id.description_heading);
                    line = this.trackInfoView.findViewById(R.id.description_line);
                    final TextView description = (TextView) this.trackInfoView.findViewById(R.id.description_text);

                    if (null != trackInfoText && trackInfoText.length() > 0) {
                        if (null != heading) {
                            heading.setVisibility(View.VISIBLE);
                        }

                        if (null != line) {
                            line.setVisibility(View.VISIBLE);
                        }

                        if (null != description) {
                            description.setText(trackInfoText);
                            description.setVisibility(View.VISIBLE);
                            // The saved scroll offset is applied in a posted runnable, so it runs
                            // after the new text has been laid out.
                            final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
                            if (null != scrollView) {
                                scrollView.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (null != heading) {
                            heading.setVisibility(View.GONE);
                        }

                        if (null != line) {
                            line.setVisibility(View.GONE);
                        }

                        if (null != description) {
                            description.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            case 3: {
                // Starts the fetch for pendingTrackItem: metadata for live streams, asset info for
                // bundled files, stream info otherwise. Each task reports back through a listener
                // or callback built with this activity and the item.
                final AudioItem item = this.pendingTrackItem;
                if (null != item) {
                    if (item.type.isLiveStream()) {
                        // A stream whose uri equals lastBadHtml gets empty info straight away
                        // instead of a new metadata request.
                        if (!this.differsFromLastBad(item.uri)) {
                            this.showTrackInfo(item, TrackInfo2.empty());
                        } else {
                            this.pendingTrackItem = item;
                            MetadataFetchTask metadataTask = new MetadataFetchTask(new Radio231594MetadataResultListener(this, item));
                            trackInfoTask = metadataTask;
                            metadataTask.execute(new String[] {item.uri});
                        }
                    } else {
                        this.pendingTrackItem = item;
                        TrackInfoCallback callback = new TrackInfoLoadCallback(this, item);
                        if (item.isAsset()) {
                            AssetInfoTask assetTask = new AssetInfoTask(callback);
                            this.trackInfoTask = assetTask;

                            try {
                                String assetPath = item.uri;
                                // Assets under a playlist folder are opened by folder-relative
                                // path: folder "music" and uri "a.mp3" open "music/a.mp3".
                                if (playlist != null && playlist.folder != null && !"".equals(playlist.folder)) {
                                    assetPath = playlist.folder + "/" + assetPath;
                                }

                                AssetFileDescriptor fd = getAssets().openFd(assetPath);
                                assetTask.execute(new AssetFileDescriptor[]{fd});
                            } catch (IOException e) {
                                e.printStackTrace();
                                this.trackInfoTask = null;
                                this.pendingTrackItem = null;
                                if (this.handler != null) {
                                    this.handler.post(new TrackInfoRunnable(this, item));
                                }
                            }
                        } else {
                            StreamInfoTask streamTask = new StreamInfoTask(callback);
                            this.trackInfoTask = streamTask;
                            streamTask.execute(new String[] {item.uri});
                        }
                    }
                } else if (null != this.handler) {
                    this.handler.post(new Runnable() {
                        @Override
                        public final void run() {
                            removeDialog(3);
                        }
                    });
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
     * Does nothing unless the service plays this playlist. It writes the title only when
     * trackTitleView is null, shows the position or "0:00" for -1, restarts the one-second updater
     * while playing, and sets the controls.
     */
    private void updatePlaybackUi() {
        if (null != this.audioService && this.isPlayingPlaylist()) {
            int position;
            if (this.audioService.hasCurrentTrack()) {
                if (null == this.trackTitleView) {
                    this.setTrackTitle(this.audioService.getNowPlayingText());
                }

                position = this.audioService.getPosition();
                String timeText;
                if (position != -1) {
                    timeText = TimeFormatter.format(position);
                } else {
                    timeText = "0:00";
                }

                this.setTimeText(timeText);
                if (this.audioService.isPlaying() && null != this.timeView) {
                    // Removing before posting keeps a single progress chain even when this method
                    // runs several times.
                    this.timeView.removeCallbacks(this.progressUpdater);
                    this.timeView.postDelayed(this.progressUpdater, 1000L);
                }
            } else {
                this.setTimeText("0:00");
            }

            this.updateControls(this.audioService.isPlaying());
        }

    }

    private void updateControls(boolean playing) {
        // The pause button appears only while the service is playing this playlist; in every other
        // case the play button shows, so exactly one of the two is visible.
        final boolean aPlaying = playing && this.isPlayingPlaylist();
        if (null == this.playButton) {
            this.playButton = (ImageButton) findViewById(R.id.play);
        }

        if (null != this.playButton) {
            if (aPlaying) {
                this.playButton.setVisibility(View.GONE);
            } else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }

        if (null == this.pauseButton) {
            this.pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (null != this.pauseButton) {
            if (aPlaying) {
                this.pauseButton.setVisibility(View.VISIBLE);
            } else {
                this.pauseButton.setVisibility(View.GONE);
            }
        }

    }

    /**
     * True only when the service is bound and its playlist counts as the same playlist as this
     * one; broadcasts and next/prev depend on it.
     */
    private boolean isPlayingPlaylist() {
        return null != this.audioService && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist());
    }

    /**
     * Before the service takes a freshly delivered playlist, carries its position across. When the
     * service's playlist does not match this.playlist but is the same playlist as incoming, the
     * service's index is kept if it still points at the service's current item; otherwise that
     * item is looked up in incoming. The playback state is copied whenever the service holds a
     * playlist.
     */
    private void syncPlaylist(Playlist incoming) {
        if (null != this.audioService && null != incoming) {
            Playlist playlist = this.audioService.getPlaylist();
            if (null != playlist) {
                Playlist.ensureInitialized();
                if (!playlist.matches(this.playlist)) {
                    // A service playlist that matches neither this one nor incoming is left
                    // untouched: the method returns before anything is handed to the service.
                    if (!playlist.isSamePlaylist(incoming)) {
                        return;
                    }

                    int currentIndex = playlist.getCurrentIndex();
                    AudioItem item;
                    // Example: the service index is 5 but item 5 is no longer the playing item, so
                    // the playing item is searched in incoming, first as an item and then by its
                    // uri; -1 from both searches leaves incoming's index as it is.
                    if (currentIndex == -1 || !AudioItem.areSame(playlist.getItem(currentIndex), this.audioService.getCurrentItem())) {
                        item = this.audioService.getCurrentItem();
                        currentIndex = -1;
                        if (null != item) {
                            currentIndex = incoming.indexOf(item);
                            if (currentIndex == -1) {
                                currentIndex = incoming.indexOfUri(item.uri);
                            }
                        }
                    }

                    if (incoming.isValidIndex(currentIndex)) {
                        incoming.setCurrentIndex(currentIndex);
                    }
                }

                incoming.playbackState = this.audioService.getState();
            }

            this.audioService.setPlaylist(incoming);
            this.audioService.playerType = 3;
        }

    }

    /**
     * Hands the playlist to the manager through its static setter, then starts the SAVE action for
     * Radio231594_playlist.json; a PLAYLIST_SAVED broadcast comes back but needs no action here.
     */
    private void savePlaylist() {
        Intent saveIntent = new Intent("net.mivorio.dev260045.app790948.Radio231594.PlaylistManager.action.SAVE", null, this, Radio231594_PlaylistManager.class);
        saveIntent.putExtra("net.mivorio.dev260045.app790948.PlaylistManager.extra.FILENAME", "Radio231594_playlist.json");
        Radio231594_PlaylistManager.setCurrentPlaylist(this.playlist);
        this.startService(saveIntent);
    }

    /**
     * Creates the adapter on first use and otherwise swaps its playlist, scrolls back to the saved
     * list position, and then handles a pending autoplay once the service is bound.
     */
    private void refreshList() {
        if (null != this.recyclerView) {
            if (null == this.recyclerView.getAdapter()) {
                this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_radio231594));
            } else {
                PlaylistAdapter plAdapter = (PlaylistAdapter) this.recyclerView.getAdapter();
                if (null != plAdapter) {
                    plAdapter.setPlaylist(this.playlist);
                }
            }

            SharedPreferences preferences = this.getPreferences(Context.MODE_PRIVATE);
            if (null != preferences) {
                int index = preferences.getInt("listIndex", 0);
                if (null != this.layoutManager) {
                    this.layoutManager.scrollToPosition(index);
                }
            }

            if (null != this.playlist && null != this.audioService) {
                boolean samePlaylist;
                // && binds tighter than ||, so a track starts when the service is stopped, or when
                // it is paused on a different playlist; a paused track of this playlist is left
                // alone.
                if (this.autoPlayTrack >= 0) {
                    samePlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                    if (this.audioService.isStopped() || this.audioService.isPaused() && !samePlaylist) {
                        this.playTrack(this.autoPlayTrack);
                    }

                    this.autoPlayTrack = -1;
                } else {
                    // Without a play-on-load request there is nothing more to do, and playOnLoad
                    // keeps its value.
                    if (!this.playOnLoad) {
                        return;
                    }

                    samePlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                    if (this.audioService.isStopped() || this.audioService.isPaused() && !samePlaylist) {
                        this.playTrack(0);
                    }
                }

                this.playOnLoad = false;
            }
        }

    }

    private void setTimeText(String text) {
        // The time view is looked up lazily and cached; onStop does not clear this one.
        if (null == this.timeView) {
            this.timeView = (TextView) findViewById(R.id.time_current);
        }

        if (null != this.timeView) {
            this.timeView.setText(text);
        }

    }

    private void showToast(String msg) {
        // Empty or null messages are ignored; otherwise the single shared toast gets the new text
        // and is shown again.
        if (null != msg && msg.length() > 0) {
            if (null == this.toast) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (null != this.toast) {
                this.toast.setText(msg);
                this.toast.show();
            }
        }

    }

    /**
     * Marks the track current, then, if the adapter has an item there and the service is bound,
     * hands the playlist to the service with autoplay off and sends PLAY with the index. If the
     * connection was lost it rebinds with the same intent; otherwise it refreshes the controls at
     * once.
     */
    private void playTrack(int trackIndex) {
        AudioItem item = null;
        if (null != this.playlist) {
            this.playlist.setCurrentIndex(trackIndex);
        }

        PlaylistAdapter plAdapter = (PlaylistAdapter) this.recyclerView.getAdapter();
        if (null != plAdapter) {
            item = (AudioItem) plAdapter.getItem(trackIndex);
        }

        if (null != item && null != this.audioService) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.playerType = 3;
            this.audioService.setAutoPlay(false);
            Intent playIntent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            playIntent.putExtra("net.mivorio.dev260045.app790948.extra.TRACK_INDEX", trackIndex);
            this.startService(playIntent);
            // Clearing the cached title view lets updatePlaybackUi write the new track's
            // now-playing text.
            this.trackTitleView = null;
            if (!this.serviceBound) {
                this.bindRequested = true;
                this.bindService(playIntent, this.playerConnection, 1);
            } else {
                this.updatePlaybackUi();
            }
        }

    }

    /**
     * False without the cache service or a file name; otherwise it checks that the service's path
     * for the name exists on disk.
     */
    private boolean hasLocalFile(String fileName) {
        return null != this.audioCacheService && null != fileName && fileName.length() > 0 && (new File(this.audioCacheService.getFilePath(fileName))).exists();
    }

    /**
     * A missing TelephonyManager counts as a phone; otherwise any phone type other than 0 does.
     */
    private boolean isPhone() {
        TelephonyManager manager = (TelephonyManager) this.getSystemService("phone");
        return null == manager || manager.getPhoneType() != 0;
    }

    /**
     * Records the text in statusText even when the title view cannot be found, so it is still
     * saved in the instance state.
     */
    private void setTrackTitle(String text) {
        this.statusText = text;
        if (null == this.trackTitleView) {
            this.trackTitleView = (TextView) findViewById(R.id.track_title);
        }

        if (null != this.trackTitleView) {
            this.trackTitleView.setText(text);
        }

    }

    /**
     * Returns "radio_event".
     */
    private static String getEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    private void applyThemeColor(int textColor) {
        // -1 means no color was given: the toolbar theme's text color is used, and if no theme
        // resource is found the previous textColor stays.
        if (textColor == -1) {
            int themeRes = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (themeRes != 0) {
                int defaultColor = ThemeUtils.getTextColor(ThemeUtils.obtainTheme(this, themeRes));
                this.textColor = defaultColor;
            }
        } else {
            this.textColor = textColor;
        }

        // iconColor starts as the text color and is replaced by the theme's tint for it when a
        // toolbar theme exists.
        this.iconColor = this.textColor;
        int themeRes = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (themeRes != 0) {
            this.iconColor = ThemeUtils.getTintColor(ThemeUtils.obtainTheme(this, themeRes), this.textColor);
        }

        // The play, pause and stop icons get the text color through a SRC_IN filter, and the title
        // and time texts use it directly.
        ImageView icon = (ImageView) findViewById(R.id.play);

        if (null != icon) {
            icon.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
        }

        icon = (ImageView) findViewById(R.id.pause);
        if (null != icon) {
            icon.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
        }

        TextView text = (TextView) findViewById(R.id.track_title);
        if (null != text) {
            text.setTextColor(this.textColor);
        }

        text = (TextView) findViewById(R.id.time_current);
        if (null != text) {
            text.setTextColor(this.textColor);
        }

        icon = (ImageView) findViewById(R.id.stop);
        if (null != icon) {
            icon.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
        }

    }

    private boolean canWriteSettings() {
        // Before API level 23 no runtime check is made and writing settings counts as allowed.
        return Build.VERSION.SDK_INT >= 23 ? Settings.System.canWrite(this) : true;
    }

    /**
     * First step of setting a sound: records the request and explains why system settings access
     * is needed. OK opens the system screen, whose return arrives in onActivityResult with request
     * code 50; declining or dismissing clears the pending values.
     */
    private void requestWriteSettingsPermission(int ringtoneType, int itemIndex) {
        pendingPermissionRequest = ringtoneType;
        pendingItemIndex = itemIndex;
        String message = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int id) {
                switch (id) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        // The package: uri makes the settings screen open on this app's own entry.
                        intent.setData(Uri.parse("package:net.mivorio.dev260045.app790948"));
                        startActivityForResult(intent, 50);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                        pendingPermissionRequest = -1;
                        pendingItemIndex = -1;
                        break;
                    default:
                        pendingPermissionRequest = -1;
                        pendingItemIndex = -1;
                }

            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                pendingPermissionRequest = -1;
                pendingItemIndex = -1;
            }
        };
        showPermissionDialog(message, listener, cancelListener);
    }

    /**
     * Both buttons share the one listener, which tells them apart by the button id it receives.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (this.canWriteSettings()) {
                if (this.pendingPermissionRequest != -1 && this.pendingItemIndex != -1) {
                    this.setRingtoneWithPermission(this.pendingPermissionRequest, this.pendingItemIndex);
                }
            } else {
                this.pendingPermissionRequest = -1;
                this.pendingItemIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onUserLeaveHint() {

    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

        }

    }

    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (Radio231594.this.isPlayingPlaylist()) {
                if ("net.mivorio.dev260045.app790948.broadcast.STATE_CHANGED".equals(action)) {
                    String stateName = intent.getStringExtra("net.mivorio.dev260045.app790948.extra.STATE");
                    intent.getIntExtra("net.mivorio.dev260045.app790948.extra.PLAYER_TYPE", 0);
                    // The state arrives as the name of an AudioService.PlaybackState constant and
                    // is turned back into it with valueOf.
                    AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(stateName);
                    switch(playbackState) {
                        // Playing refreshes time and title, starts the progress ticks and stops
                        // the blinking with the time left visible.
                        case Playing:
                            Radio231594.this.updatePlaybackUi();
                            Radio231594.this.updateControls(true);
                            if (null != Radio231594.this.blinker && null != Radio231594.this.timeView) {
                                Radio231594.this.blinker.stop();
                                Radio231594.this.timeView.setVisibility(View.VISIBLE);
                            }
                            break;
                        // Paused starts the time view flashing through the blinker and shows the
                        // play button.
                        case Paused:
                            Radio231594.this.updateControls(false);
                            if (null != Radio231594.this.blinker) {
                                Radio231594.this.blinker.start();
                            }
                            break;
                        // Preparing shows the new track's title and the pause button and resets
                        // the seek bar and time to zero.
                        case Preparing:
                            if (Radio231594.this.audioService != null) {
                                Radio231594.this.setTrackTitle(audioService.getNowPlayingText());
                            }

                            Radio231594.this.updateControls(true);
                            if (null != Radio231594.this.blinker && null != Radio231594.this.timeView) {
                                Radio231594.this.blinker.stop();
                                Radio231594.this.timeView.setVisibility(View.VISIBLE);
                            }

                            if (null != Radio231594.this.seekBar) {
                                Radio231594.this.seekBar.setProgress(0);
                            }

                            Radio231594.this.setTimeText("0:00");
                            break;
                        // Stopped resets seek bar and time and shows the play button; it blanks
                        // the title unless it already holds the no_track text.
                        case Stopped:
                            if (null == Radio231594.this.seekBar) {
                                Radio231594.this.seekBar = (SeekBar) Radio231594.this.findViewById(R.id.seekbar);
                            }

                            if (null != Radio231594.this.seekBar) {
                                Radio231594.this.seekBar.setProgress(0);
                            }

                            Radio231594.this.setTimeText("0:00");
                            Radio231594.this.updateControls(false);
                            if (null != Radio231594.this.blinker && null != Radio231594.this.timeView) {
                                Radio231594.this.blinker.stop();
                                Radio231594.this.timeView.setVisibility(View.VISIBLE);
                            }

                            if (null != Radio231594.this.statusText && !Radio231594.this.statusText.equals(Radio231594.this.getString(R.string.no_track))) {
                                Radio231594.this.setTrackTitle("");
                            }
                    }

                    // Every state change redraws the list so the rows can reflect the new state.
                    RecyclerView.Adapter adapter = Radio231594.this.recyclerView.getAdapter();
                    if (null != adapter) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("net.mivorio.dev260045.app790948.broadcast.POSITION_CHANGED".equals(action)) {
                    // Without a seek bar only the time text changes; otherwise both are set from
                    // the same SEEK_POSITION value.
                    if (null == Radio231594.this.seekBar) {
                        int position = intent.getIntExtra("net.mivorio.dev260045.app790948.extra.SEEK_POSITION", 0);
                        Radio231594.this.setTimeText(TimeFormatter.format(position));
                    } else {
                        int position = intent.getIntExtra("net.mivorio.dev260045.app790948.extra.SEEK_POSITION", 0);
                        Radio231594.this.seekBar.setProgress(position);
                        Radio231594.this.setTimeText(TimeFormatter.format(position));
                    }
                } else if ("net.mivorio.dev260045.app790948.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    // Empty or missing text becomes the no_track string. Non-empty text is blanked
                    // while the service is stopped and the title shows something other than
                    // no_track, so a stopped player does not show a stale title.
                    String titles = intent.getStringExtra("net.mivorio.dev260045.app790948.extra.NOW_PLAYING_TEXT");
                    if (null != titles && titles.length() != 0) {
                        if (Radio231594.this.audioService != null && Radio231594.this.audioService.getState() == AudioService.PlaybackState.Stopped && Radio231594.this.statusText != null && !Radio231594.this.statusText.equals(Radio231594.this.getString(R.string.no_track))) {
                            titles = "";
                        }
                    } else {
                        titles = Radio231594.this.getString(R.string.no_track);
                    }

                    Radio231594.this.setTrackTitle(titles);
                } else if (!"net.mivorio.dev260045.app790948.broadcast.TRACK_CHANGED".equals(action) && "net.mivorio.dev260045.app790948.broadcast.ERROR".equals(action)) {
                    String msg = intent.getStringExtra("net.mivorio.dev260045.app790948.extra.ERROR_MESSAGE");
                    if (null != msg) {
                        Radio231594.this.setTrackTitle(msg);
                    }
                }
            }

        }

    }

    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"net.mivorio.dev260045.app790948.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "net.mivorio.dev260045.app790948.SetRingtoneService.ERROR".equals(action);
            }

        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean samePlaylist;
            Playlist.RepeatMode repeatMode;
            Playlist.ShuffleMode shuffleMode;
            Playlist thePlaylist;
            if ("net.mivorio.dev260045.app790948.Radio231594.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist is replaced, so it tells whether the service was on
                // the old playlist, or had none, and should move to the new one.
                samePlaylist = Radio231594.this.audioService != null && (Radio231594.this.audioService.getPlaylist() == null || Radio231594.this.audioService.getPlaylist().isSamePlaylist(Radio231594.this.playlist));
                repeatMode = Playlist.RepeatMode.OFF;
                // Shuffle is read before the swap as well, so the new playlist keeps the old one's
                // mode while repeat is forced to OFF.
                shuffleMode = Radio231594.this.getShuffleState();
                thePlaylist = Radio231594_PlaylistManager.getCurrentPlaylist();
                if (thePlaylist != null) {
                    Radio231594.this.playlist = thePlaylist;
                    Radio231594.this.playlist.repeatMode = repeatMode;
                    Radio231594.this.playlist.shuffleMode = shuffleMode;
                    // Order matters: the position is synced into the new playlist before the list
                    // shows it, and the loaded playlist is then saved again.
                    Radio231594.this.syncPlaylist(Radio231594.this.playlist);
                    Radio231594.this.refreshList();
                    Radio231594.this.savePlaylist();
                    if (samePlaylist) {
                        Radio231594.this.audioService.setPlaylist(Radio231594.this.playlist);
                        Radio231594.this.audioService.playerType = 3;
                    }

                    Radio231594.this.updatePlaybackUi();
                    // A paused service on this playlist gets the flashing time view back.
                    if (null != Radio231594.this.audioService && Radio231594.this.isPlayingPlaylist() && Radio231594.this.audioService.getState() == AudioService.PlaybackState.Paused && null != Radio231594.this.blinker) {
                        Radio231594.this.blinker.start();
                    }
                }
            } else if ("net.mivorio.dev260045.app790948.Radio231594.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Nothing usable was stored, so the playlist is built again from the resources.
                Radio231594.this.expandPlaylist();
            } else if ("net.mivorio.dev260045.app790948.Radio231594.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same handling as a loaded playlist, without the save step, since the manager was
                // already asked to save after expanding.
                samePlaylist = Radio231594.this.audioService != null && (Radio231594.this.audioService.getPlaylist() == null || Radio231594.this.audioService.getPlaylist().isSamePlaylist(Radio231594.this.playlist));
                repeatMode = Playlist.RepeatMode.OFF;
                shuffleMode = Radio231594.this.getShuffleState();
                thePlaylist = Radio231594_PlaylistManager.getCurrentPlaylist();
                if (thePlaylist != null) {
                    Radio231594.this.playlist = thePlaylist;
                    Radio231594.this.playlist.repeatMode = repeatMode;
                    Radio231594.this.playlist.shuffleMode = shuffleMode;
                    Radio231594.this.syncPlaylist(Radio231594.this.playlist);
                    Radio231594.this.refreshList();
                    if (samePlaylist) {
                        Radio231594.this.audioService.setPlaylist(Radio231594.this.playlist);
                        Radio231594.this.audioService.playerType = 3;
                    }
                }

                // The spinner stops even when the manager delivered no playlist.
                Radio231594.this.stopRefreshAnimation();
            } else if (!"net.mivorio.dev260045.app790948.Radio231594.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Only ERROR_EXPANDING needs a reaction, stopping the spinner; saving and loading
                // errors leave the screen as it is.
                if ("net.mivorio.dev260045.app790948.Radio231594.PlaylistManager.broadcast.ERROR".equals(action)) {
                    String statusString = intent.getStringExtra("net.mivorio.dev260045.app790948.PlaylistManager.extra.STATUS");
                    if (null != statusString) {
                        PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                        switch (status) {
                            case ERROR_SAVING:
                                break;
                            case ERROR_EXPANDING:
                                Radio231594.this.stopRefreshAnimation();
                                break;
                            case ERROR_LOADING:
                        }
                    }
                }
            }

        }
    }

    /**
     * Connection for AudioService: stores the service, refreshes the controls, lines up the two
     * playlists, and runs any autoplay that was waiting for the service.
     */
    private final ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            // The binder holds a reference to the service, which is read through serviceRef.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;
            updatePlaybackUi();
            if (null != audioService && isPlayingPlaylist()) {
                AudioService.PlaybackState playbackState = audioService.getState();
                if (playbackState == AudioService.PlaybackState.Paused && null != blinker) {
                    blinker.start();
                }
            }

            // If the service already holds a non-empty playlist that is this same playlist, the
            // activity adopts the service's object so both share one current index; otherwise the
            // service receives this playlist.
            if (null != playlist && null != audioService) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (null != servicePlaylist && servicePlaylist.size() != 0) {
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter plAdapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (null != plAdapter) {
                            plAdapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                }

                // Any pending autoplay is handled now that the service is bound.
                if (autoPlayTrack >= 0) {
                    // Same start rule as refreshList: play when stopped, or when paused on a
                    // different playlist.
                    if (audioService.isStopped() || audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist())) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    playOnLoad = false;
                } else if (playOnLoad) {
                    playTrack(0);
                    playOnLoad = false;
                }
            }

        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };
    /**
     * Flashes the time view by toggling it between visible and invisible on each tick; it is
     * started on pause, and stopped on play, prepare, stop and onStop with the view made visible
     * again.
     */
    private Blinker blinker = new Blinker(new Runnable() {
        @Override
        public void run() {
            if (null != Radio231594.this.timeView) {
                TextView view;
                int visibility;
                if (Radio231594.this.blinkOn) {
                    view = Radio231594.this.timeView;
                    visibility = View.VISIBLE;
                } else {
                    view = Radio231594.this.timeView;
                    visibility = View.INVISIBLE;
                }

                view.setVisibility(visibility);
                Radio231594.this.blinkOn = !Radio231594.this.blinkOn;
            }

        }
    });
    /**
     * Connection for AudioCacheService: stores it, selects the "audio_cache.dat" file, then calls
     * requestMerge with "Radio231594_cache.dat".
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;
            audioCacheService.switchFile("audio_cache.dat");
            audioCacheService.requestMerge("Radio231594_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Clears the bound flag and the listener, but keeps the service reference.
            cacheBound = false;
            cacheListener = null;
        }
    };
    /**
     * Progress tick that reposts itself every 1000 ms while the service plays. With a seek bar the
     * position goes to both bar and time text, and -1 still reaches the bar while the text shows
     * "0:00"; without one only the time text updates.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (null != audioService) {
                int position;
                if (null != Radio231594.this.seekBar) {
                    position = audioService.getPosition();
                    if (position != -1) {
                        Radio231594.this.seekBar.setProgress(position);
                        Radio231594.this.setTimeText(TimeFormatter.format(position));
                    } else {
                        Radio231594.this.seekBar.setProgress(position);
                        Radio231594.this.setTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(Radio231594.this.progressUpdater, 1000L);
                    }
                } else {
                    position = audioService.getPosition();
                    if (position != -1) {
                        Radio231594.this.setTimeText(TimeFormatter.format(position));
                    } else {
                        Radio231594.this.setTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        timeView.postDelayed(Radio231594.this.progressUpdater, 1000L);
                    }
                }
            }

        }
    };

    @Override
    protected void setContentView() {
        this.setContentView(R.layout.audio_main);
    }
}

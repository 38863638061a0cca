/*
 * Runs playlist work on the IntentService worker thread: loading a stored playlist, expanding the
 * shared playlist from string-array resources, and saving it. Each step records a PlaylistStatus
 * in a volatile field and in private SharedPreferences, so other components can poll it through
 * the static readers. Outcomes are sent as local broadcasts. A successful load or expansion
 * replaces the static shared playlist. Expand and save work on that shared playlist, so it must
 * first be filled by a load or by setCurrentPlaylist. Cancel intents are acted on in
 * onStartCommand, and the worker checks the resulting flags after loading or expanding.
 */
package net.mivorio.dev260045.app790948;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio231651_PlaylistManager extends IntentService {
    /**
     * Set in onCreate, which runs before any intent reaches onHandleIntent, so every broadcast
     * path can use it.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * Static, so it outlives a single service instance and is what getCurrentPlaylist returns; it
     * is the input for EXPAND and SAVE.
     */
    private static Playlist sharedPlaylist = null;
    /**
     * Volatile because onStartCommand and onDestroy write its state from the main thread while the
     * worker thread is running it.
     */
    private volatile Playlist.PlaylistLoader loader = null;

    /**
     * Mirrors the last persisted status; it supplies the STATUS extra of broadcasts and lets
     * onDestroy spare a loader that is saving.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Radio231651_PlaylistManager() {
        super("Radio231651_PlaylistManager");
    }

    public static String getActionPrefix() {
        return "net.mivorio.dev260045.app790948.Radio231651.PlaylistManager.";
    }

    /**
     * A max age of 0 makes loadPlaylist accept the stored file at any age; an intent without this
     * extra would fall back to one day.
     */
    static Intent createLoadIntent(Context context, String fileNameOnly) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Radio231651_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, fileNameOnly);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns null when loading is cancelled, fails, is stale or throws; a STALE, NOT_FOUND or
     * ERROR_LOADING status is set on every path but cancellation.
     */
    private Playlist loadPlaylist(String fileNameOnly, long maxAgeMillis) {
        Playlist result = null;
        this.loader = new Playlist.PlaylistLoader();
        if (this.loader == null) {
            return result;
        }
        try {
            // The time is taken before loading, so the time spent reading does not add to the
            // playlist's age.
            long now = System.currentTimeMillis();
            this.loader.load(this, fileNameOnly);
            // On cancellation no status is set here; onHandleIntent sets CANCELLED_LOADING
            // afterwards.
            if (this.loader.isCancelled() ||
                this.loader.hasFailed()) {
                if (this.loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
                return result;
            }
            // For example, with a max age of 86,400,000 and a timestamp 90,000,000 ms before now,
            // the age is over the limit and the result is STALE. A timestamp in the future gives a
            // negative age, which is also treated as stale.
            long age = now - this.loader.timestamp;
            // A non-positive maximum age accepts the stored playlist regardless of its age
            if (maxAgeMillis > 0) {
                if (age < 0 ||
                    age > maxAgeMillis) {
                    setStatus(PlaylistStatus.STALE);
                    return result;
                }
            }
            result = this.loader.getPlaylist(this);
            setStatus(PlaylistStatus.FRESH);
            AudioService.onPlaylistLoaded(result);
            return result;
        } catch (FileNotFoundException e) {
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return result;
    }

    static Playlist getCurrentPlaylist() {
        return sharedPlaylist;
    }

    /**
     * Reads the persisted value, so any context can query progress without a reference to the
     * service. It returns UNKNOWN when nothing has been stored yet. Enum valueOf throws
     * IllegalArgumentException if the stored text is not a constant name.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = contextWrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null &&
            prefs.contains(STATUS)) {
            String statusString = prefs.getString(STATUS, PlaylistStatus.UNKNOWN.name());
            result = PlaylistStatus.valueOf(statusString);
        }
        return result;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        return (readStatus(contextWrapper) == PlaylistStatus.EXPANDING);
    }

    /**
     * EXPANDING counts as loading too, so callers waiting for a playlist also wait out an
     * expansion.
     */
    static boolean isLoading(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return (status == PlaylistStatus.LOADING ||
                status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return (status == PlaylistStatus.SAVING ||
                status == PlaylistStatus.EXPANDING);
    }

    /**
     * commit() writes synchronously, so once this returns, readStatus in another component sees
     * the new value.
     */
    private void setStatus(PlaylistStatus statusToSet) {
        this.status = statusToSet;
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(STATUS, statusToSet.name());
                editor.commit();
            }
        }
    }

    /**
     * The STATUS extra carries the current status, which tells receivers which failure happened.
     * The filename and id extras are added only when they are non-null.
     */
    private void broadcastError(String fileNameIfAny, String playlistIdIfAny) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, this.status.name());

        if (fileNameIfAny != null) {
            intent.putExtra(EXTRA_FILENAME, fileNameIfAny);
        }

        if (playlistIdIfAny != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistIdIfAny);
        }
        this.broadcastManager.sendBroadcast(intent);
    }

    /**
     * A null playlist or a null or empty filename is rejected with ERROR_SAVING before any file
     * work. A successful write moves the status to SAVED and broadcasts the filename.
     */
    private void savePlaylist(Playlist playlistToSave, String filenameOnly) {
        if (playlistToSave == null ||
            filenameOnly == null ||
            "".equals(filenameOnly)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filenameOnly, null);
            return;
        }

        setStatus(PlaylistStatus.SAVING);
        this.loader = new Playlist.PlaylistLoader(playlistToSave);
        if (this.loader == null) {
            return;
        }
        try {
            this.loader.save(this, filenameOnly);
            setStatus(PlaylistStatus.SAVED);
            Intent intent = new Intent();
            intent.setAction(BROADCAST_PLAYLIST_SAVED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra(EXTRA_FILENAME, filenameOnly);
            this.broadcastManager.sendBroadcast(intent);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filenameOnly, null);
        }
    }

    /**
     * Lets callers seed the playlist that later EXPAND and SAVE intents operate on.
     */
    static void setCurrentPlaylist(Playlist playlistToSet){
        sharedPlaylist = playlistToSet;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * Cancel is handled here instead of being queued, because onHandleIntent handles intents one
     * at a time and a queued cancel would run only after the current work ends. The cancelled flag
     * is assigned only here, so it stays true for this service instance and later LOAD or EXPAND
     * intents end as cancelled. The intent is still passed to super and reaches the empty CANCEL
     * branch of onHandleIntent.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                this.cancelled = true;
                if (this.loader != null) {
                    this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (this.expander != null) {
                    this.expander.cancel();
                }
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * A loader is left alone while the status is SAVING, so a write in progress is not cut short.
     * A pending or running loader or expander is marked cancelled.
     */
    @Override
    public void onDestroy() {
        if (this.status != PlaylistStatus.SAVING &&
            this.loader != null) {
            if (this.loader.isPending() ||
                this.loader.isRunning()){
                this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if (this.expander != null &&
            (this.expander.isPending() ||
             this.expander.isRunning())){
            this.expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * Dispatches on the action. Each branch ends by setting a final status and sending exactly one
     * outcome broadcast, apart from the optional save after an expansion.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is stored before the filename is checked, so isLoading reports true for
                // the whole request.
                setStatus(PlaylistStatus.LOADING);
                String fileNameOnly = intent.getStringExtra(EXTRA_FILENAME);
                long maxStaleAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, MILLISECS_PER_DAY);
                if (fileNameOnly == null ||
                    "".equals(fileNameOnly)){
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileNameOnly, null);
                    return;
                }
                Playlist result = this.loadPlaylist(fileNameOnly, maxStaleAgeMillisecs);
                // Three separate signals can mean cancellation: the service flag, the loader state
                // and the expander state. Each one ends the request with CANCELLED_LOADING and an
                // error broadcast naming the file.
                if (this.cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(fileNameOnly, null);
                    return;
                }
                if (this.loader != null &&
                    this.loader.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(fileNameOnly, null);
                    return;
                }
                if (this.expander != null &&
                    this.expander.isCancelled()){
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(fileNameOnly, null);
                    return;
                }
                if (result != null) {
                    if (result != null) {
                        Intent intent2 = new Intent();
                        intent2.setAction(BROADCAST_PLAYLIST_LOADED);
                        intent2.addCategory(Intent.CATEGORY_DEFAULT);
                        // The shared playlist is replaced before sending, so a receiver that calls
                        // getCurrentPlaylist gets the new playlist.
                        sharedPlaylist = result;
                        intent2.putExtra(EXTRA_FILENAME, fileNameOnly);
                        intent2.putExtra(EXTRA_PLAYLIST_ID, result.id);
                        this.broadcastManager.sendBroadcast(intent2);
                    }
                    return;
                }
                // The status extra holds whatever loadPlaylist recorded, such as STALE, NOT_FOUND
                // or ERROR_LOADING, so receivers can tell an outdated copy from a missing file.
                Intent intent2 = new Intent();
                intent2.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                intent2.addCategory(Intent.CATEGORY_DEFAULT);
                intent2.putExtra(EXTRA_STATUS, this.status.name());
                intent2.putExtra(EXTRA_FILENAME, fileNameOnly);
                this.broadcastManager.sendBroadcast(intent2);
                return;
            }
            if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist result = null;
                // Expansion needs a shared playlist; without one the request ends with
                // ERROR_EXPANDING and no playlist id.
                Playlist toExpand = sharedPlaylist;
                if (toExpand != null){
                    // The id is captured up front so that later error broadcasts name the playlist
                    // that was being expanded.
                    String expandId = toExpand.id;
                    // The four resource ids must name string arrays; each defaults to 0 when the
                    // extra is absent.
                    int filesId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descsId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int typesId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String fileNameOnly = intent.getStringExtra(EXTRA_FILENAME);
                    // For example, an empty filename forces false. A null filename gives true from
                    // the first test, so the boolean extra alone decides, and savePlaylist then
                    // rejects the null name with ERROR_SAVING.
                    boolean saveExpandedPlaylist = !"".equals(fileNameOnly) &&
                                                   intent.getBooleanExtra(EXTRA_SAVE_EXPANDED_PLAYLIST, false);

                    if (this.cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, toExpand.id);
                        return;
                    } else if (toExpand != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            // The expander gets the source's id and title, and the lines below
                            // copy the remaining metadata, so the expanded playlist keeps them.
                            this.expander = new Playlist.PlaylistExpander(toExpand.id, toExpand.title);
                            if (this.expander != null) {
                                String[] fileUrls = resources.getStringArray(filesId);
                                String[] titles = resources.getStringArray(titlesId);
                                String[] descriptions = resources.getStringArray(descsId);
                                String[] trackTypes = resources.getStringArray(typesId);
                                this.expander.description = toExpand.description;
                                this.expander.author = toExpand.author;
                                this.expander.genre = toExpand.genre;
                                this.expander.imageUrl = toExpand.imageUrl;

                                result = this.expander.expand(fileUrls, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // Checked after expand returns, because a cancel from the main thread can
                    // arrive while expansion runs.
                    if (this.expander != null &&
                        this.expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, expandId);
                        return;
                    }
                    if (result != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // Passes the expanded result, not the playlist as it was before expansion.
                        AudioService.onPlaylistExpanded(result);
                        if (result != null) {
                            Intent intent2 = new Intent();
                            intent2.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            intent2.addCategory(Intent.CATEGORY_DEFAULT);
                            sharedPlaylist = result;
                            intent2.putExtra(EXTRA_PLAYLIST_ID, result.id);
                            this.broadcastManager.sendBroadcast(intent2);
                        }
                        // Saving happens after the EXPANDED broadcast, so the status then moves on
                        // through SAVING to SAVED or ERROR_SAVING.
                        if (saveExpandedPlaylist) {
                            this.savePlaylist(result, fileNameOnly);
                        }
                        return;
                    }
                    // A null result without cancellation means expansion produced nothing, or the
                    // resources or expander were unavailable.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, expandId);
                    return;
                }
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }
            if (ACTION_SAVE.equals(action)) {
                // Whatever the shared playlist holds is saved; savePlaylist sets SAVING again and
                // handles a null playlist.
                setStatus(PlaylistStatus.SAVING);
                String fileNameOnly = intent.getStringExtra(EXTRA_FILENAME);
                this.savePlaylist(sharedPlaylist, fileNameOnly);
                return;
            }
            if (ACTION_CANCEL.equals(action)) {
                // handled in onStartCommand()
            }
        }
    }

    /**
     * 24 × 60 × 60 × 1000 = 86,400,000 ms. The long literals keep the multiplication in long
     * arithmetic.
     */
    private static final long MILLISECS_PER_DAY = (24L * 60L * 60L * 1000L);

    private static final String ACTION_LOAD    = getActionPrefix() + "action.LOAD";
    private static final String ACTION_EXPAND  = getActionPrefix() + "action.EXPAND";
    private static final String ACTION_SAVE    = getActionPrefix() + "action.SAVE";
    private static final String ACTION_CANCEL   = getActionPrefix() + "action.CANCEL";
    // Broadcast actions:
    public static final String BROADCAST_PLAYLIST_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = getActionPrefix() + "broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = getActionPrefix() + "broadcast.ERROR";
    /**
     * The FILENAME, STATUS and PLAYLIST_ID keys are used both in request intents and in outgoing
     * broadcasts.
     */
    private static final String EXTRA_STATUS = "net.mivorio.dev260045.app790948.PlaylistManager.extra.STATUS";
    private static final String EXTRA_FILENAME = "net.mivorio.dev260045.app790948.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_PLAYLIST_ID = "net.mivorio.dev260045.app790948.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_MAX_AGE_MILLISECS = "net.mivorio.dev260045.app790948.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID = "net.mivorio.dev260045.app790948.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "net.mivorio.dev260045.app790948.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "net.mivorio.dev260045.app790948.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "net.mivorio.dev260045.app790948.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_EXPANDED_PLAYLIST = "net.mivorio.dev260045.app790948.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    /**
     * The preferences file and key where setStatus persists the status that readStatus reads back.
     */
    private static final String PREFS_NAME = "net.mivorio.dev260045.app790948.Radio231651.PlaylistManager";
    private static final String STATUS = "STATUS";
    /**
     * Volatile for the same reason as the loader: onStartCommand and onDestroy cancel it from the
     * main thread.
     */
    private volatile Playlist.PlaylistExpander expander = null;
    private volatile boolean cancelled = false;
}

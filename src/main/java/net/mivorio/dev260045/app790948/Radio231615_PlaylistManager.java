/*
 * Runs playlist jobs (load from a file, expand from string-array resources, save to a file) one
 * intent at a time on the IntentService worker thread, and reports each result as a local
 * broadcast. Every step records a PlaylistStatus both in the status field and in private shared
 * preferences, so static helpers such as isLoading can read progress from any ContextWrapper
 * without binding to the service. A successful load or expand stores its playlist in the static
 * currentPlaylist, which a later EXPAND or SAVE intent then works on. ACTION_CANCEL is caught in
 * onStartCommand and raises flags that the worker thread checks after each long step.
 */
package net.mivorio.dev260045.app790948;

import android.app.AlarmManager;
import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio231615_PlaylistManager extends IntentService {
   public Radio231615_PlaylistManager() {
      super("Radio231615_PlaylistManager");
   }

   /**
    * Every action, broadcast and the preferences file name are built from this prefix.
    */
   private static final String ACTION_PREFIX = "net.mivorio.dev260045.app790948.Radio231615.PlaylistManager.";

   private static final String ACTION_EXPAND =
         ACTION_PREFIX + "action.EXPAND";
   private static final String ACTION_LOAD =
         ACTION_PREFIX + "action.LOAD";
   private static final String ACTION_SAVE =
         ACTION_PREFIX + "action.SAVE";
   public static final String ACTION_CANCEL =
         ACTION_PREFIX + "action.CANCEL";

   public static final String ACTION_PLAYLIST_LOADED =
         ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
   public static final String ACTION_PLAYLIST_NOT_LOADED =
         ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
   public static final String ACTION_PLAYLIST_EXPANDED =
         ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
   static final String ACTION_PLAYLIST_SAVED =
         ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
   public static final String ACTION_PLAYLIST_ERROR =
         ACTION_PREFIX + "broadcast.ERROR";

   // Preferences
   static final String EXPANSION_PREFS = ACTION_PREFIX.
         substring(0, ACTION_PREFIX.lastIndexOf('.'));
   /**
    * Status is stored under this key in the preferences file EXPANSION_PREFS, whose name is
    * ACTION_PREFIX without its trailing dot.
    */
   public static final String STATUS_KEY = "STATUS";

   // Extras
   public static final String EXTRA_FILES_RES_ID =
         "net.mivorio.dev260045.app790948.PlaylistManager.extra.FILES_RES_ID";
   public static final String EXTRA_TITLES_RES_ID =
         "net.mivorio.dev260045.app790948.PlaylistManager.extra.TITLES_RES_ID";
   public static final String EXTRA_TRACK_TYPES_RES_ID =
         "net.mivorio.dev260045.app790948.PlaylistManager.extra.TRACK_TYPES_RES_ID";
   public static final String EXTRA_DESCRIPTIONS_RES_ID =
         "net.mivorio.dev260045.app790948.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
   public static final String EXTRA_FILENAME =
         "net.mivorio.dev260045.app790948.PlaylistManager.extra.FILENAME";
   public static final String EXTRA_MAX_AGE_MILLISECS =
         "net.mivorio.dev260045.app790948.PlaylistManager.extra.MAX_AGE_MILLISECS";
   public static final String EXTRA_PLAYLIST_ID =
         "net.mivorio.dev260045.app790948.PlaylistManager.extra.PLAYLIST_ID";
   public static final String EXTRA_SAVE_AFTER_EXPANDING =
         "net.mivorio.dev260045.app790948.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
   public static final String EXTRA_STATUS =
         "net.mivorio.dev260045.app790948.PlaylistManager.extra.STATUS";

   /**
    * Used only when a LOAD intent has no max-age extra: 24 × 3,600,000 = 86,400,000 ms, one day.
    */
   public static final long DEFAULT_MAX_AGE_MILLISECS =
         24 * AlarmManager.INTERVAL_HOUR;
   // Helpers

   public static String getActionPrefix() {
      return ACTION_PREFIX;
   }

   /**
    * The max age of 0 disables the freshness check in loadPlaylist, so a playlist saved at any
    * time is accepted.
    */
   static Intent createLoadIntent(Context context, String filename) {
      final Intent intent =
            new Intent(ACTION_LOAD, null,
                       context, Radio231615_PlaylistManager.class);
      intent.putExtra(EXTRA_FILENAME, filename);
      intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
      return intent;
   }

   static Playlist getCurrentPlaylist() {
      return currentPlaylist;
   }

   /**
    * These checks read the persisted status rather than the instance field, so they work from any
    * context; EXPANDING counts as both loading and saving.
    */
   static boolean isExpanding(ContextWrapper context) {
      return (readStatus(context) == PlaylistStatus.EXPANDING);
   }

   static boolean isLoading(ContextWrapper context) {
      final PlaylistStatus status = readStatus(context);
      return (status == PlaylistStatus.LOADING) ||
             (status == PlaylistStatus.EXPANDING);
   }

   static boolean isSaving(ContextWrapper context) {
      final PlaylistStatus status = readStatus(context);
      return (status == PlaylistStatus.SAVING) ||
             (status == PlaylistStatus.EXPANDING);
   }

   /**
    * Mirrors the last value written by setStatus; broadcastError and the not-loaded reply copy its
    * name into their extras.
    */
   private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

   /**
    * Static so it outlives each service instance; EXPAND and SAVE both read it and fail or report
    * an error when it is null.
    */
   private static Playlist currentPlaylist;

   /**
    * Set on the main thread by onStartCommand and read on the worker thread, hence volatile.
    */
   private volatile boolean cancelled;

   private LocalBroadcastManager localBroadcastManager;

   // For cancellation
   private volatile Playlist.PlaylistLoader loader;
   private volatile Playlist.PlaylistExpander expander;

   /**
    * Returns the playlist only when the load succeeds and is fresh enough; otherwise it returns
    * null and leaves the reason in status (STALE, NOT_FOUND or ERROR_LOADING). A cancelled load
    * sets no status, so status stays LOADING.
    */
   private Playlist loadPlaylist(String filename, long maxAgeMillis) {
      Playlist playlist = null;
      loader = new Playlist.PlaylistLoader();
      if (loader != null) {
         try {
            // Read before loading, so the age is measured from the moment the request began.
            final long currentTimeMillis = System.currentTimeMillis();
            loader.load(this, filename);
            if (!loader.isCancelled() && !loader.hasFailed()) {
               // Example: maxAgeMillis 86,400,000 with a file stamped two hours earlier gives
               // ageMillis 7,200,000, so the playlist is FRESH; a timestamp later than now gives a
               // negative age and is STALE unless maxAgeMillis is non-positive.
               final long ageMillis =
                     currentTimeMillis - loader.timestamp;
               // A non-positive maximum age accepts a playlist of any age
               if (maxAgeMillis <= 0 ||
                  (ageMillis >= 0 && ageMillis <= maxAgeMillis)) {
                  playlist = loader.getPlaylist(this);

                  setStatus(PlaylistStatus.FRESH);
                  AudioService.onPlaylistLoaded(playlist);
               } else {
                  setStatus(PlaylistStatus.STALE);
               }
            } else if (!loader.isCancelled()) {
               // Reached when the loader failed without being cancelled.
               setStatus(PlaylistStatus.ERROR_LOADING);
            }
         } catch (FileNotFoundException e) {
            setStatus(PlaylistStatus.NOT_FOUND);
         } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
         }
      }
      return playlist;
   }

   /**
    * Falls back to UNKNOWN when the key has never been written; a stored name that matches no
    * PlaylistStatus constant makes valueOf throw IllegalArgumentException.
    */
   static PlaylistStatus readStatus(ContextWrapper context) {
      PlaylistStatus status = PlaylistStatus.UNKNOWN;
      SharedPreferences prefs =
            context.getSharedPreferences(EXPANSION_PREFS, MODE_PRIVATE);
      if (prefs != null && prefs.contains(STATUS_KEY)) {
         status =
               PlaylistStatus.valueOf(prefs.getString(STATUS_KEY,
                                                      PlaylistStatus.
                                                            UNKNOWN.name()));
      }
      return status;
   }

   /**
    * Sends the current status name, so callers must call setStatus before this; filename and
    * playlistId are added only when non-null.
    */
   private void broadcastError(String filename, String playlistId) {
      final Intent errorIntent = new Intent();
      errorIntent.setAction(ACTION_PLAYLIST_ERROR);
      errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
      errorIntent.putExtra(EXTRA_STATUS, status.name());
      if (filename != null) {
         errorIntent.putExtra(EXTRA_FILENAME, filename);
      }
      if (playlistId != null) {
         errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
      }
      localBroadcastManager.sendBroadcast(errorIntent);
   }

   static void setCurrentPlaylist(Playlist playlist) {
      currentPlaylist = playlist;
   }

   /**
    * A null playlist, or a null or empty filename, skips the save and ends in ERROR_SAVING plus an
    * error broadcast, as an IOException does. Success sets SAVED and broadcasts
    * ACTION_PLAYLIST_SAVED with the filename.
    */
   private void savePlaylist(Playlist playlist, String filename) {
      if (playlist != null && filename != null && !"".equals(filename)) {
         setStatus(PlaylistStatus.SAVING);
         loader = new Playlist.PlaylistLoader(playlist);
         if (loader != null) {
            try {
               loader.save(this, filename);
               setStatus(PlaylistStatus.SAVED);

               final Intent saveIntent = new Intent();
               saveIntent.setAction(ACTION_PLAYLIST_SAVED);
               saveIntent.addCategory(Intent.CATEGORY_DEFAULT);
               saveIntent.putExtra(EXTRA_FILENAME, filename);
               localBroadcastManager.sendBroadcast(saveIntent);
               return;
            } catch (IOException e) {
               e.printStackTrace();
               // And fall through...
            }
         } else {
            return;
         }
      }
      // Reached by the invalid-argument case and by the IOException that falls through.
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(filename, null);
   }

   /**
    * Each call writes to preferences before returning, so readStatus from another component sees
    * the new value at once.
    */
   private void setStatus(PlaylistStatus status) {
      this.status = status;
      final SharedPreferences prefs =
            getSharedPreferences(EXPANSION_PREFS, MODE_PRIVATE);
      if (prefs != null) {
         final SharedPreferences.Editor editor = prefs.edit();
         if (editor != null) {
            editor.putString(STATUS_KEY, status.name());
            // commit writes synchronously on this worker thread, unlike apply, so the status is
            // stored before the next step runs.
            editor.commit();
         }
      }
   }

   @Override
   public void onCreate() {
      super.onCreate();
      localBroadcastManager = LocalBroadcastManager.getInstance(this);
   }

   @Override
   public void onDestroy() {
      // A running save is left alone so the file is not cut short; a pending or running load or
      // expansion is cancelled.
      if (status != PlaylistStatus.SAVING) {
         if (loader != null &&
             (loader.isRunning() || loader.isPending())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
         }
      }
      if (expander != null) {
         if (expander.isPending() || expander.isRunning()) {
            expander.cancel();
         }
      }
      super.onDestroy();
   }

   /**
    * Handles LOAD, EXPAND and SAVE; any other action, including a queued CANCEL, matches no branch
    * and does nothing.
    */
   @Override
   protected void onHandleIntent(Intent intent) {
      if (intent != null) {
         final String action = intent.getAction();
         if (ACTION_LOAD.equals(action)) {
            setStatus(PlaylistStatus.LOADING);
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            // When the extra is absent the one-day default applies; createLoadIntent always
            // supplies 0.
            final long maxAgeMillis =
                  intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                                      DEFAULT_MAX_AGE_MILLISECS);
            if (filename == null || "".equals(filename)) {
               setStatus(PlaylistStatus.ERROR_LOADING);
               broadcastError(filename, null);
               return;
            }

            // loadPlaylist has already notified AudioService when it succeeded, even if the
            // cancellation check below then discards the result.
            final Playlist playlist = loadPlaylist(filename, maxAgeMillis);

            // Should we act on this broadcast or ignore it?
            if (cancelled ||
                (loader != null && loader.isCancelled()) ||
                (expander !=null && expander.isCancelled())) {
               // Any raised flag, whether from this load or from a cancelled expander, makes the
               // result count as cancelled and stops the loaded broadcast.
               setStatus(PlaylistStatus.CANCELLED_LOADING);
               broadcastError(filename, null);
               return;
            }

            if (playlist != null) {
               if (playlist != null) {
                  final Intent reply = new Intent();
                  reply.setAction(ACTION_PLAYLIST_LOADED);
                  reply.addCategory(Intent.CATEGORY_DEFAULT);

                  // Published before the broadcast so receivers can fetch it through
                  // getCurrentPlaylist.
                  currentPlaylist = playlist;
                  reply.putExtra(EXTRA_FILENAME, filename);
                  reply.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                  localBroadcastManager.sendBroadcast(reply);
               }
            } else {
               // Status here is STALE, NOT_FOUND or ERROR_LOADING, which tells receivers why
               // nothing was loaded.
               final Intent reply = new Intent();
               reply.setAction(ACTION_PLAYLIST_NOT_LOADED);
               reply.addCategory(Intent.CATEGORY_DEFAULT);
               reply.putExtra(EXTRA_STATUS, status.name());
               reply.putExtra(EXTRA_FILENAME, filename);
               localBroadcastManager.sendBroadcast(reply);
            }
         } else if (ACTION_EXPAND.equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);

            // EXPAND works only on a playlist that a prior LOAD or setCurrentPlaylist provided.
            final Playlist playlist = currentPlaylist;
            if (playlist == null) {
               setStatus(PlaylistStatus.ERROR_EXPANDING);
               broadcastError(null, null);
               return;
            }
            final String playlistId = playlist.id;

            // Missing resource ids default to 0, which getStringArray rejects with
            // Resources.NotFoundException.
            final int filesResId =
                  intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            final int titlesResId =
                  intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            final int descriptionsResId =
                  intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            final int trackTypesResId =
                  intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
            final String filename =
                  intent.getStringExtra(EXTRA_FILENAME);
            // An empty filename turns saving off, but a null filename with the flag set still
            // reaches savePlaylist and ends in ERROR_SAVING.
            final boolean save =
                  !"".equals(filename) &&
                  intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
            String[] files;
            String[] titles;
            String[] descriptions;
            String[] trackTypes;
            Playlist expandedPlaylist = null;
            if (cancelled) {
               setStatus(PlaylistStatus.CANCELLED_EXPANDING);
               broadcastError(null, playlist.id);
               return;
            } else {
               final Resources resources = getResources();
               if (resources != null) {
                  // The expander carries over the source playlist's id, title and metadata, so the
                  // expanded playlist keeps the same id.
                  expander = new Playlist.PlaylistExpander(playlist.id,
                                                           playlist.title);
                  if (expander != null) {
                     files = resources.getStringArray(filesResId);
                     titles = resources.getStringArray(titlesResId);
                     descriptions =
                           resources.getStringArray(descriptionsResId);
                     trackTypes = resources.getStringArray(trackTypesResId);

                     expander.description = playlist.description;
                     expander.author = playlist.author;
                     expander.genre = playlist.genre;
                     expander.imageUrl = playlist.imageUrl;

                     // expand fills in the tracks from the four parallel arrays, and build
                     // produces the new Playlist.
                     final Playlist.PlaylistExpander builder =
                           expander.expand(files, titles, descriptions,
                                           trackTypes);
                     expandedPlaylist = builder.build();
                  }
               }
            }

            // Should we act on this broadcast or ignore it?
            if (expander != null && expander.isCancelled()) {
               setStatus(PlaylistStatus.CANCELLED_EXPANDING);
               broadcastError(null, playlistId);
               return;
            }

            // On success AudioService is notified, currentPlaylist is replaced before the
            // broadcast, and only then is the optional save run, which changes status from
            // EXPANDED to SAVING and then SAVED.
            if (expandedPlaylist != null) {
               setStatus(PlaylistStatus.EXPANDED);
               AudioService.onPlaylistExpanded(expandedPlaylist);
               if (expandedPlaylist != null) {
                  final Intent reply = new Intent();
                  reply.setAction(ACTION_PLAYLIST_EXPANDED);
                  reply.addCategory(Intent.CATEGORY_DEFAULT);

                  currentPlaylist = expandedPlaylist;
                  reply.putExtra(EXTRA_PLAYLIST_ID,
                                 expandedPlaylist.id);
                  localBroadcastManager.sendBroadcast(reply);
               }

               if (save) {
                  savePlaylist(expandedPlaylist, filename);
               }
            } else {
               setStatus(PlaylistStatus.ERROR_EXPANDING);
               broadcastError(null, playlistId);
            }
         } else if (ACTION_SAVE.equals(action)) {
            // savePlaylist sets SAVING again itself, then saves whatever currentPlaylist holds at
            // that moment.
            setStatus(PlaylistStatus.SAVING);
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            savePlaylist(currentPlaylist, filename);
         }
      }
   }

   /**
    * Runs on the main thread, so a cancel takes effect while onHandleIntent is still busy on the
    * worker thread.
    */
   @Override
   public int onStartCommand(Intent intent, int flags, int startId) {
      if (intent != null &&
          ACTION_CANCEL.equals(intent.getAction())) {
         cancelled = true;
         // Jam on the cancel buttons
         if (loader != null) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
         }
         if (expander != null) {
            expander.cancel();
         }
         stopSelf();
      }
      // Every intent, CANCEL included, is still passed to the IntentService queue.
      return super.onStartCommand(intent, flags, startId);
   }
}

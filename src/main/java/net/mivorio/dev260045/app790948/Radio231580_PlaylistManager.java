/*
 * A background service that loads a playlist from a named file, expands the current playlist with
 * tracks listed in resource string arrays, and saves a playlist to a file, reporting each outcome
 * as a local broadcast. Requests arrive as intents. onStartCommand acts on a cancel at once, while
 * onHandleIntent handles load, expand and save one after another on the worker thread. Every step
 * records a PlaylistStatus both in a volatile field and in private shared preferences, so other
 * components can poll progress through readStatus and its helpers. The current playlist is kept in
 * a static field that loading, expanding, saving and the static accessors all share.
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

public class Radio231580_PlaylistManager extends IntentService {
	
	/**
	 * The prefix ends with a dot; action and broadcast names are built by appending to it, and
	 * PREFERENCES_KEY strips that trailing dot to name the preferences file.
	 */
	private static final String ACTION_PREFIX = "net.mivorio.dev260045.app790948.Radio231580.PlaylistManager.";
	
	// Actions (intents)
	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	/**
	 * Cancel is acted on in onStartCommand because onHandleIntent runs intents one at a time, so a
	 * queued cancel would only be seen after the running load or expand had finished.
	 */
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

	// Broadcasts
	public static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	/**
	 * Sent with the status and filename when a load ends without being cancelled but yields no
	 * playlist.
	 */
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	/**
	 * Carries the status name, plus the filename and/or playlist id when the caller has them.
	 */
	public static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";
	
	// Extras (with data)
	public static final String EXTRA_FILENAME = "net.mivorio.dev260045.app790948.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_PLAYLIST_ID = "net.mivorio.dev260045.app790948.PlaylistManager.extra.PLAYLIST_ID";
	/**
	 * Missing values default to 24 hours in onHandleIntent; zero or less accepts a file of any
	 * age.
	 */
	private static final String EXTRA_MAX_AGE_MILLISECS = "net.mivorio.dev260045.app790948.PlaylistManager.extra.MAX_AGE_MILLISECS";
	/**
	 * These four ids name string arrays for files, titles, descriptions and track types; a missing
	 * extra reads as 0 and is passed straight to getStringArray.
	 */
	private static final String EXTRA_FILES_RES_ID = "net.mivorio.dev260045.app790948.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "net.mivorio.dev260045.app790948.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "net.mivorio.dev260045.app790948.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "net.mivorio.dev260045.app790948.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "net.mivorio.dev260045.app790948.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	static final String EXTRA_STATUS = "net.mivorio.dev260045.app790948.PlaylistManager.extra.STATUS";

	// Shared preferences	
	private static final String PREFERENCES_KEY = ACTION_PREFIX.substring(0, ACTION_PREFIX.length()-1);
	/**
	 * Key under which setStatus stores status.name() and readStatus reads it back.
	 */
	public static final String PREFERENCE_STATUS = "STATUS";
	
	/**
	 * Static so it outlives this instance: an IntentService stops itself once its queue is empty,
	 * and a later request gets a new instance.
	 */
	private static Playlist currentPlaylist;
	
	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
	 * runs on the worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set only by pullTheEjectCord and never reset, so the rest of this instance's work also sees
	 * it.
	 */
	private volatile boolean cancelled;
	/**
	 * Holds the loader for a load or a save, whichever ran last, so cancel and onDestroy act on
	 * that one.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	
	private LocalBroadcastManager broadcaster;
		
	/**
	 * Builds an explicit intent for this service; the zero max age makes loadPlaylist accept the
	 * file whatever its timestamp.
	 */
	static Intent createLoadIntent(Context context, String playlistFilename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Radio231580_PlaylistManager.class);
		intent.putExtra(Radio231580_PlaylistManager.EXTRA_FILENAME, playlistFilename);
		intent.putExtra(Radio231580_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, (long)(0));	// always reload
		return intent;
	}
	
    public Radio231580_PlaylistManager() {
        super("Radio231580_PlaylistManager");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (Radio231580_PlaylistManager.ACTION_CANCEL.equals(action)) {
            	pullTheEjectCord();
            }
        }
        // return super.onStartCommand() so onHandleIntent() is called
        return super.onStartCommand(intent, flags, startId);
    }
    
    /**
     * Flags the running loader and expander to stop; the worker thread sees this through the
     * volatile fields, and stopSelf leads to onDestroy.
     */
    private void pullTheEjectCord() {
		cancelled = true;
		if (loader != null) {
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (expander != null) {
			expander.cancel();
		}
		stopSelf();
    }

    @Override
    public void onCreate() {
    	super.onCreate();
		broadcaster = LocalBroadcastManager.getInstance(this);
    }
    
	@Override
	public void onDestroy() {
		// A save is left running so a file write is not cut short; since loader also serves saves,
		// the status decides. The expander is cancelled either way.
		if (status != PlaylistStatus.SAVING) {	// don't cancel if we're saving
			if (loader != null && (loader.isPending() || loader.isRunning())) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}
	
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
        		setStatus(PlaylistStatus.LOADING);
            	final String filename = intent.getStringExtra(EXTRA_FILENAME);
            	// 24*60*60*1000 = 86,400,000 ms.
            	long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, (long)(24*60*60*1000));	// 24 hours
            	if (filename != null && !"".equals(filename)) {
			    	Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
					// Cancellation is checked first, so a playlist that finished loading after a
					// cancel is dropped rather than announced.
					if (cancelled || loader != null && loader.isCancelled() || expander != null && expander.isCancelled()) {
			        	setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
			        } else if (playlist != null) {
				        if (playlist != null) {
				            Intent broadcastIntent = new Intent();
				            broadcastIntent.setAction(Radio231580_PlaylistManager.BROADCAST_PLAYLIST_LOADED);
				            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				            // Replaced before the broadcast so receivers calling
				            // getCurrentPlaylist see the new playlist.
				            currentPlaylist = playlist;
				            broadcastIntent.putExtra(Radio231580_PlaylistManager.EXTRA_FILENAME, filename);
							broadcastIntent.putExtra(Radio231580_PlaylistManager.EXTRA_PLAYLIST_ID, playlist.id);
							broadcaster.sendBroadcast(broadcastIntent);
				        }
			        } else {
			        	// playlist could not be loaded
						// send a message containing the status and the name of the file
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(Radio231580_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The status is whatever loadPlaylist left, such as STALE, NOT_FOUND or
						// ERROR_LOADING.
						broadcastIntent.putExtra(Radio231580_PlaylistManager.EXTRA_STATUS, status.name());
						broadcastIntent.putExtra(Radio231580_PlaylistManager.EXTRA_FILENAME, filename);
						broadcaster.sendBroadcast(broadcastIntent);
			        }
            	} else {
		        	setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
            	}
            } else if (ACTION_EXPAND.equals(action)) {
        		setStatus(PlaylistStatus.EXPANDING);
            	// Reads the static field once so the whole expansion uses one playlist even if
            	// setCurrentPlaylist runs meanwhile.
            	Playlist currentPlaylist = Radio231580_PlaylistManager.currentPlaylist;
            	if (currentPlaylist != null) {
	            	String currentPlaylistId = currentPlaylist.id;
	            	Playlist extraPlaylist = null;
	            	int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
	            	int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
	            	int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
	            	int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
	            	String filename = intent.getStringExtra(EXTRA_FILENAME);
	            	// Saving needs both a non-empty filename and the flag; a null filename still
	            	// reaches savePlaylist, which rejects it.
	            	boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
	                if (cancelled) {
			        	setStatus(PlaylistStatus.CANCELLED_EXPANDING);
			    		broadcastError((String) null, currentPlaylist.id);
			    		return;
	                } else if (currentPlaylist != null) {
			        	Resources res = Radio231580_PlaylistManager.this.getResources();
			        	if (res != null) {
					    	// The expander takes the current id and title, and the copied metadata
					    	// carries description, genre, author and image over to the expanded
					    	// playlist.
					    	expander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.title);
					    	if (expander != null) {
					    		String[] pEf = res.getStringArray(filesResId);
					    		String[] pEt = res.getStringArray(titlesResId);
					    		String[] pEd = res.getStringArray(descriptionsResId);
					    		String[] pEtt = res.getStringArray(trackTypesResId);
						    	expander.description = currentPlaylist.description;
						    	expander.genre = currentPlaylist.genre;
						    	expander.author = currentPlaylist.author;
						    	expander.imageUrl = currentPlaylist.imageUrl;
						    	// expand runs synchronously here; a cancel from the main thread
						    	// during this call is what the isCancelled check below detects.
						    	extraPlaylist = expander.expand(pEf, pEt, pEd, pEtt).build();
			        		}
			        	}
	                }
					if (expander != null && expander.isCancelled()) {
			        	setStatus(PlaylistStatus.CANCELLED_EXPANDING);
			    		broadcastError((String) null, currentPlaylistId);
					} else if (extraPlaylist != null) {
			        	setStatus(PlaylistStatus.EXPANDED);
			        	// Passes the expanded playlist, which becomes current just below.
			        	AudioService.onPlaylistExpanded(extraPlaylist);
			        	if (extraPlaylist != null) {
				            Intent broadcastIntent = new Intent();
				            broadcastIntent.setAction(Radio231580_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
				            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				            Radio231580_PlaylistManager.currentPlaylist = extraPlaylist;
							broadcastIntent.putExtra(Radio231580_PlaylistManager.EXTRA_PLAYLIST_ID, extraPlaylist.id);
				            broadcaster.sendBroadcast(broadcastIntent);
				        }
						// The save runs after the broadcast and moves the status on to SAVING,
						// then SAVED or ERROR_SAVING.
						if (saveAfterExpanding) {
			            	savePlaylist(extraPlaylist, filename);
						}
				    } else {
			        	setStatus(PlaylistStatus.ERROR_EXPANDING);
			    		broadcastError((String) null, currentPlaylistId);
		        	}
            	} else {
		        	// Without a current playlist there is neither filename nor id to report.
		        	setStatus(PlaylistStatus.ERROR_EXPANDING);
		    		broadcastError((String) null, (String) null);
            	}
            } else if (ACTION_SAVE.equals(action)) {
        		setStatus(PlaylistStatus.SAVING);
                // Saves whatever playlist is current at this moment, not one named by the intent.
                final Playlist playlist = Radio231580_PlaylistManager.currentPlaylist;
                final String filename = intent.getStringExtra(Radio231580_PlaylistManager.EXTRA_FILENAME);
                savePlaylist(playlist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
            	// do nothing here - handled in onStartCommand()
            }
        }
    }
    
    /**
     * Returns a playlist only when the load completed, was not cancelled or failed, and is fresh
     * enough. Example: with the 86,400,000 ms default and a file timestamp 90,000,000 ms before
     * now, age exceeds the limit, the status becomes STALE and null is returned. A timestamp later
     * than now gives a negative age, which is also treated as stale.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
    	Playlist playlist = null;
    	loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// Taken before the load so the time spent loading does not add to the age.
				long now = System.currentTimeMillis();
				loader.load(this, filename);
				if (!loader.isCancelled() && !loader.hasFailed()) {
					long age = now - loader.timestamp;
					// a max age of zero or less means the playlist is never stale
					if (maxAgeMillisecs <= 0L || age >= 0L && age <= maxAgeMillisecs) {
						playlist = loader.getPlaylist(this);
			        	setStatus(PlaylistStatus.FRESH);
			        	AudioService.onPlaylistLoaded(playlist);
			        } else {
			        	setStatus(PlaylistStatus.STALE);
			        }
				} else if (!loader.isCancelled()) {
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
	 * Rejects a null playlist or a null or empty filename, then wraps the playlist in a new loader
	 * stored in the shared field; the SAVING status makes onDestroy leave it running.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
        	setStatus(PlaylistStatus.ERROR_SAVING);
    		broadcastError(filename, null);
			return;
		}
    	setStatus(PlaylistStatus.SAVING);
    	loader = new Playlist.PlaylistLoader(playlist);
    	if (loader == null) {
    		return;
    	}
		try {
			loader.save(this, filename);
        	setStatus(PlaylistStatus.SAVED);
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(Radio231580_PlaylistManager.BROADCAST_PLAYLIST_SAVED);
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			broadcastIntent.putExtra(Radio231580_PlaylistManager.EXTRA_FILENAME, filename);
            broadcaster.sendBroadcast(broadcastIntent);
		} catch (IOException e) {
			e.printStackTrace();
        	setStatus(PlaylistStatus.ERROR_SAVING);
    		broadcastError(filename, null);
		}
	}
    
	/**
	 * Reports the current status field, so every caller sets the status first.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(Radio231580_PlaylistManager.BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(Radio231580_PlaylistManager.EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(Radio231580_PlaylistManager.EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(Radio231580_PlaylistManager.EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcaster.sendBroadcast(intent);
	}
	
    /**
     * The field is updated first, then commit writes the preference synchronously so readStatus in
     * another component sees it at once.
     */
    private void setStatus(PlaylistStatus status) {
    	this.status = status;
        SharedPreferences preferences = this.getSharedPreferences(PREFERENCES_KEY, Context.MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
               	editor.putString(PREFERENCE_STATUS, status.name());
                editor.commit();
            }
        }
        
    }
    
    /**
     * Returns UNKNOWN when no status was ever stored; a stored name that matches no constant makes
     * valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
    	PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences preferences = context.getSharedPreferences(PREFERENCES_KEY, Context.MODE_PRIVATE);
        if (preferences != null && preferences.contains(PREFERENCE_STATUS)) {
        	status = PlaylistStatus.valueOf(preferences.getString(PREFERENCE_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
    	return status;
    }
    
	/**
	 * Expanding counts as loading here.
	 */
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * Returns true while expanding as well as while saving.
	 */
	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	/**
	 * Replaces the shared playlist without sending any broadcast or touching the stored status.
	 */
	static void setCurrentPlaylist(Playlist newPlaylist) {
		currentPlaylist = newPlaylist;
	}
	
	/**
	 * Exposes the prefix shared by every action and broadcast name.
	 */
	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}
    
}

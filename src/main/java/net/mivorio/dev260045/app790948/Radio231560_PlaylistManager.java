/*
 * An IntentService that loads, expands and saves playlists on its single worker thread. It reports
 * progress as a PlaylistStatus that is kept in a field and also written to private
 * SharedPreferences, and it reports results as local broadcasts. LOAD reads a file through
 * PlaylistLoader, rejects stale files, stores the result in the static currentPlaylist and hands
 * it to AudioService. EXPAND needs currentPlaylist to be set already, builds a larger playlist
 * from four string-array resources, and can then save it. SAVE writes currentPlaylist. Other
 * components query the persisted status through the static readStatus-based helpers. CANCEL is
 * caught in onStartCommand on the main thread and sets flags that the worker checks after each
 * step.
 */
package net.mivorio.dev260045.app790948;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import net.mivorio.dev260045.app790948.Playlist.PlaylistExpander;
import net.mivorio.dev260045.app790948.Playlist.PlaylistLoader;
import net.mivorio.dev260045.app790948.Playlist.PlaylistLoader.LoaderState;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio231560_PlaylistManager extends IntentService {
	
	private static final String APP_ID = "net.mivorio.dev260045.app790948.Radio231560";
	private static final String PREFS_FILENAME = APP_ID + ".PlaylistManager";
	/**
	 * Package-visible, and exposed through getActionPrefix, so that receivers can build filters
	 * for the action and broadcast names derived from it.
	 */
	static final String ACTION_PREFIX = APP_ID + ".PlaylistManager.";
	
	public static String getActionPrefix() { return ACTION_PREFIX; }
	
    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    /**
     * Extra keys use a prefix of their own that does not contain APP_ID, so they differ from
     * ACTION_PREFIX.
     */
    private static final String EXTRA_PREFIX = "net.mivorio.dev260045.app790948.PlaylistManager.extra.";
    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

    private static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";
    private static final String BROADCAST_ACTION_ERROR = BROADCAST_PREFIX + "ERROR";
    private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    
    private static final String STATUS_KEY = "STATUS";

    /**
     * Volatile because the worker thread writes it and onDestroy reads it on the main thread;
     * setStatus also copies it to preferences.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Assigned on the worker thread and cancelled from the main thread in onStartCommand and
     * onDestroy, hence volatile.
     */
    private volatile PlaylistLoader playlistLoader;
    private volatile PlaylistExpander playlistExpander;
    /**
     * Only ever set to true, so once a CANCEL arrives it stays set for the rest of this service
     * instance.
     */
    private volatile boolean cancelled;
    
    /**
     * Static, so it is shared by every instance and by static callers, and it outlives a single
     * run of the service while the process lives.
     */
    private static Playlist currentPlaylist;

    private LocalBroadcastManager broadcastManager;
    
    public Radio231560_PlaylistManager() {
		super("Radio231560_PlaylistManager");
	}

    /**
     * Creates an intent that starts this service with action LOAD for the given file.
     *
     * @see IntentService
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Radio231560_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // Passing 0 lets loadPlaylist accept a file of any age; without this extra, onHandleIntent
        // would fall back to a one-day limit.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0l);
        return intent;
    }

    /**
     * Loads the playlist specified by the given filename.
     *
     * @param filename Name of the file to load the playlist from.
     * @param maxAgeMillis Maximum age of the file; 0 or less accepts a file of any age.
     * @return The loaded playlist, or null if the file is stale, could not be loaded or loading was stopped.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
    	Playlist result = null;
        playlistLoader = new PlaylistLoader();
        if (playlistLoader != null) {
            try {
        		// Taking the time before load means the time spent loading does not count toward
        		// the file's age. Example: with maxAgeMillis 86400000 and a timestamp 90000000 ms
        		// before now, fileAge exceeds the limit and the status becomes STALE with a null
        		// result. A timestamp in the future (negative age) is also treated as stale.
        		long now = System.currentTimeMillis();
            	playlistLoader.load(this, filename);
            	if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {
            		long fileAge = now - playlistLoader.timestamp;
            		// a file older than maxAgeMillis is treated as stale
            		if ( (maxAgeMillis > 0) && ( (fileAge < 0) || (fileAge > maxAgeMillis) ) ) {
            			setStatus(PlaylistStatus.STALE);
            		} else {
            			result = playlistLoader.getPlaylist(this);
            			setStatus(PlaylistStatus.FRESH);
            			// send the playlist to the AudioService
            			AudioService.onPlaylistLoaded(result);
            		}
            	} else if (playlistLoader.hasFailed()) {
            		setStatus(PlaylistStatus.ERROR_LOADING);
            	}
            } catch (FileNotFoundException fnfe) {
            	setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
    			e.printStackTrace();
            	setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return result;
    }

	/**
	 * Returns UNKNOWN when no status was ever stored; PlaylistStatus.valueOf throws
	 * IllegalArgumentException if the stored string is not a constant name.
	 */
	static PlaylistStatus readStatus(ContextWrapper wrapper) {
    	PlaylistStatus result = PlaylistStatus.UNKNOWN;
    	
    	SharedPreferences prefs = wrapper.getSharedPreferences(PREFS_FILENAME, Context.MODE_PRIVATE);
    	if (prefs != null) {
    		if (prefs.contains(STATUS_KEY)) {
    			String statusString = prefs.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name());
    			result = PlaylistStatus.valueOf(statusString);
    		}
    	}
    	
    	return result;
    }

    /**
     * The extra carries the current status name so that receivers can tell which stage failed;
     * filename and id are added only when they are non-null.
     */
    private void broadcastError(String filename, String id) {
      	Intent intent = new Intent();
      	intent.setAction(BROADCAST_ACTION_ERROR);
      	intent.addCategory(Intent.CATEGORY_DEFAULT);
      	intent.putExtra(EXTRA_STATUS, status.name());
      	if (filename != null) { intent.putExtra(EXTRA_FILENAME, filename); }
      	if (id != null) { intent.putExtra(EXTRA_PLAYLIST_ID, id); }
        broadcastManager.sendBroadcast(intent);
    }

	static void setCurrentPlaylist(Playlist playlist) {
    	Radio231560_PlaylistManager.currentPlaylist = playlist;
    }

    /**
     * A null playlist or a null or empty filename skips the write and goes straight to
     * ERROR_SAVING with an error broadcast; an IOException ends the same way, and only a
     * successful save returns early with SAVED.
     */
    private void savePlaylist(Playlist playlist, String filename) {
    	if ( (playlist != null) && (filename != null) && !("".equals(filename)) ) {
    		setStatus(PlaylistStatus.SAVING);
            playlistLoader = new PlaylistLoader(playlist);
            if (playlistLoader == null) {
            	return;
            }
    		try {
    			playlistLoader.save(this, filename);
            	setStatus(PlaylistStatus.SAVED);
            	Intent intent = new Intent();
            	intent.setAction(BROADCAST_PLAYLIST_SAVED);
            	intent.addCategory(Intent.CATEGORY_DEFAULT);
            	intent.putExtra(EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(intent);
    			return;
    		} catch (IOException e) {
    			e.printStackTrace();
            } 
        }
    	setStatus(PlaylistStatus.ERROR_SAVING);
    	broadcastError(filename, null);
    }

    /**
     * commit writes synchronously, so readStatus called from another component sees the new status
     * as soon as this returns.
     */
    private void setStatus(PlaylistStatus newStatus) {
    	status = newStatus;

    	SharedPreferences prefs = getSharedPreferences(PREFS_FILENAME, Context.MODE_PRIVATE);
    	if (prefs != null) {
    		SharedPreferences.Editor editor = prefs.edit();
    		if (editor != null) {
    			editor.putString(STATUS_KEY, status.name());
    			editor.commit();
    		}
    	}
    }

    static Playlist getCurrentPlaylist() { return currentPlaylist; }

    /**
     * These helpers read the persisted status rather than the field, so they can be called without
     * an instance of the service.
     */
    static boolean isExpanding(ContextWrapper wrapper) {
      	return readStatus(wrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper wrapper) {
    	PlaylistStatus st = readStatus(wrapper);
      	return (st == PlaylistStatus.LOADING) || (st == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper wrapper) {
    	PlaylistStatus st = readStatus(wrapper);
      	return (st == PlaylistStatus.SAVING) || (st == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
		super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
	    // A loader that is saving is left alone so an in-progress write is not marked cancelled;
	    // the expander is cancelled whatever the status.
	    if (status != PlaylistStatus.SAVING) {
    		if ( (playlistLoader != null) && (playlistLoader.isPending() || playlistLoader.isRunning()) ) {
    			playlistLoader.state = LoaderState.CANCELLED;
    		}
    	}
		if ( (playlistExpander != null) && (playlistExpander.isRunning() || playlistExpander.isPending()) ) {
			playlistExpander.cancel();
		}

      	super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
    	PlaylistExpander pe;
    	Playlist newPlaylist;
    	boolean saveExpandedPlaylist;

    	if (intent != null) {
    		final String action = intent.getAction();
    		if (ACTION_LOAD.equals(action)) {
    			// LOADING is stored first so that isLoadingOrExpanding reports true for the whole
    			// load.
    			setStatus(PlaylistStatus.LOADING);
    			String filename = intent.getStringExtra(EXTRA_FILENAME);
    			// 86400000 = one day in milliseconds, used when the intent has no max age
    			long staleTime = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000);
    			// A null or empty filename skips loading and falls through to ERROR_LOADING below.
    			if ( (filename != null) && !("".equals(filename)) ) {
    				Playlist newlyLoadedPlaylist = loadPlaylist(filename, staleTime);
    				// only process the newly loaded playlist if processing has not been cancelled
    				if (cancelled || 
    					( (playlistLoader != null) && playlistLoader.isCancelled() ) ||
  						( (playlistExpander != null) && playlistExpander.isCancelled() ) ) {
    					setStatus(PlaylistStatus.CANCELLED_LOADING);
    					broadcastError(filename, null);
    					return;
    				}
    				// currentPlaylist is set before the broadcast is sent, so receivers that call
    				// getCurrentPlaylist get the new playlist.
    				if (newlyLoadedPlaylist != null) {
    		        	if (newlyLoadedPlaylist != null) {
			            	Intent broadcast = new Intent();
			            	broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
			            	broadcast.addCategory(Intent.CATEGORY_DEFAULT);
			            	currentPlaylist = newlyLoadedPlaylist;
			            	broadcast.putExtra(EXTRA_FILENAME, filename);
			            	broadcast.putExtra(EXTRA_PLAYLIST_ID, newlyLoadedPlaylist.id);
		                    broadcastManager.sendBroadcast(broadcast);
    		        	}
    		        	return;
        	        } else {
	                    	// The status extra is whatever loadPlaylist set (STALE, NOT_FOUND or
	                    	// ERROR_LOADING), so receivers can tell a stale file from a missing
	                    	// one.
	                    	Intent intent2 = new Intent();
	                    	intent2.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
	                    	intent2.addCategory(Intent.CATEGORY_DEFAULT);
	                    	intent2.putExtra(EXTRA_STATUS, status.name());
	                    	intent2.putExtra(EXTRA_FILENAME, filename);
	                        broadcastManager.sendBroadcast(intent2);
	                   		return;
        	        }
        	    }
               	setStatus(PlaylistStatus.ERROR_LOADING);
           		broadcastError(filename, null);
               	return;
	        } else if (ACTION_EXPAND.equals(action)) {
    			setStatus(PlaylistStatus.EXPANDING);
    			Playlist loadedPlaylist = Radio231560_PlaylistManager.currentPlaylist;
    			// EXPAND works only on a playlist already loaded or set through
    			// setCurrentPlaylist; without one it fails at once.
    			if (loadedPlaylist == null) {
    				setStatus(PlaylistStatus.ERROR_EXPANDING);
    				broadcastError(null, null);
    				return;
    			}
    			String loadedPlaylistId = loadedPlaylist.id;
        		// Each id defaults to 0 when its extra is missing, and Resources.getStringArray
        		// throws Resources.NotFoundException for an id that does not exist.
        		int filesId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
        		int titlesId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
        		int descriptionsId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
        		int trackTypesId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
        		final String filename = intent.getStringExtra(EXTRA_FILENAME);
        		// A null filename passes this test. With the save flag set, savePlaylist then
        		// rejects it, so that case ends in ERROR_SAVING after a successful expansion.
        		saveExpandedPlaylist =
        			!"".equals(filename) &&
        			intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
    			
	   			// Cancellation is checked before any resources are read, so a pending cancel skips
	   			// the expansion entirely.
	   			if (cancelled) {
 					newPlaylist = null;
    				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
    				broadcastError(null, loadedPlaylist.id);
    				return;
    			} else if (loadedPlaylist != null) {
        			Resources resources = getResources();
        			if (resources != null) {
        				// The expander takes id and title at construction; description, author,
        				// imageUrl and genre are copied over before expand so that the built
        				// playlist keeps the original header.
        				playlistExpander = 
        					new PlaylistExpander(loadedPlaylist.id, loadedPlaylist.title);
	        			pe = playlistExpander;
	        			if (pe != null) {
	        				String[] filenames = resources.getStringArray(filesId);
	        				String[] titles = resources.getStringArray(titlesId);
	        				String[] descriptions = resources.getStringArray(descriptionsId);
	        				String[] trackTypes = resources.getStringArray(trackTypesId);
	        				pe.description = loadedPlaylist.description;
	        				pe.author = loadedPlaylist.author;
	        				pe.imageUrl = loadedPlaylist.imageUrl;
	        				pe.genre = loadedPlaylist.genre;
	    		        	newPlaylist =
	    		        		pe.expand(filenames, titles, descriptions, trackTypes)
		    		        		.build();
	        			} else {
	 	    		    	newPlaylist = null;
	        			}
        			} else {
        		    	newPlaylist = null;
	        		}
    			} else {
    				newPlaylist = null;
    			}
				// A cancel that arrives during expansion discards the result even if building
				// succeeded.
				if ( (playlistExpander != null) && playlistExpander.isCancelled() ) {
    				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
    				broadcastError(null, loadedPlaylistId);
   					return;
    			}
        		if (newPlaylist != null) {
        			setStatus(PlaylistStatus.EXPANDED);
        			// The playlist passed here is the expanded one; currentPlaylist is switched
        			// to it just below.
        			AudioService.onPlaylistExpanded(newPlaylist);
    	        	if (newPlaylist != null) {
    	            	Intent broadcast = new Intent();
    	            	broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
    	            	broadcast.addCategory(Intent.CATEGORY_DEFAULT);
    	            	currentPlaylist = newPlaylist;
    	            	broadcast.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
    	                broadcastManager.sendBroadcast(broadcast);
    	        	}
    		    	// Saving happens after the EXPANDED broadcast, so the status goes on from
    		    	// EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
    		    	if (saveExpandedPlaylist) {
	            		savePlaylist(newPlaylist, filename);
    		    	}
    		    	return;
	            } else {
    		    	setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, loadedPlaylistId);
 	            	return;
	            }
   			} else if (ACTION_SAVE.equals(action)) {
				// savePlaylist sets SAVING again itself; the playlist saved is whatever
				// currentPlaylist holds at this moment.
				setStatus(PlaylistStatus.SAVING);
        		savePlaylist(Radio231560_PlaylistManager.currentPlaylist,
        				intent.getStringExtra(EXTRA_FILENAME));
    		} else if (ACTION_CANCEL.equals(action)) {
	            // cancellation is handled in onStartCommand()
    		}
    	}
    	
    	return;
    }
    
    @Override
	public int onStartCommand(Intent intent, int flags, int startId) {
    	if (intent != null) {
    		String action = intent.getAction();
	    	if (Radio231560_PlaylistManager.ACTION_CANCEL.equals(action)) {
	    		cancelled = true;
	    		if (playlistLoader != null) {
	    			playlistLoader.state = LoaderState.CANCELLED;
	    		}
	    		if (playlistExpander != null) {
	    			playlistExpander.cancel();
	    		}
	    		stopSelf();
	    	}
    	}
    	return super.onStartCommand(intent, flags, startId);
    }
}

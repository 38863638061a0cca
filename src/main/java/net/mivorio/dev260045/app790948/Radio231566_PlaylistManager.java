/*
 * Runs playlist loading, expansion and saving on the IntentService worker thread and reports each
 * outcome as a local broadcast. Each step records a PlaylistStatus both in the status field and in
 * private shared preferences, so readStatus and the is* helpers can answer from any context. A
 * load reads a file through a Playlist.PlaylistLoader and checks its age. An expand builds a new
 * playlist from the static currentPlaylist plus four string-array resources and can then save it,
 * while a save writes currentPlaylist out. A cancel intent is caught in onStartCommand on the main
 * thread, where it sets flags on the running loader or expander that the worker checks once its
 * current step returns.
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

public class Radio231566_PlaylistManager extends IntentService
{
	/**
	 * Set in onCreate, which runs before any onHandleIntent call; broadcasts through it reach only
	 * receivers in this process.
	 */
	private LocalBroadcastManager broadcaster;
	
    /**
     * Written on the main thread by onStartCommand and read on the worker thread, so it is
     * volatile; once set it stays true for this service instance.
     */
    private volatile boolean cancelled;
    /**
     * The loader or expander in use is kept in a field so that onStartCommand and onDestroy can
     * cancel it from another thread; savePlaylist also reuses the loader field for writing.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    
    /**
     * Each ACTION_ and BROADCAST_ value begins with the string returned by getActionPrefix.
     */
    public volatile static String ACTION_EXPAND 		= "net.mivorio.dev260045.app790948.Radio231566.PlaylistManager.action.EXPAND";
    public volatile static String ACTION_LOAD 			= "net.mivorio.dev260045.app790948.Radio231566.PlaylistManager.action.LOAD";
    public volatile static String ACTION_SAVE 			= "net.mivorio.dev260045.app790948.Radio231566.PlaylistManager.action.SAVE";
    public volatile static String ACTION_CANCEL 		= "net.mivorio.dev260045.app790948.Radio231566.PlaylistManager.action.CANCEL";
    
	public volatile static String BROADCAST_ERROR		= "net.mivorio.dev260045.app790948.Radio231566.PlaylistManager.broadcast.ERROR";
    public volatile static String BROADCAST_EXPANDED 	= "net.mivorio.dev260045.app790948.Radio231566.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public volatile static String BROADCAST_LOADED 		= "net.mivorio.dev260045.app790948.Radio231566.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public volatile static String BROADCAST_NOT_LOADED 	= "net.mivorio.dev260045.app790948.Radio231566.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public volatile static String BROADCAST_SAVED 		= "net.mivorio.dev260045.app790948.Radio231566.PlaylistManager.broadcast.PLAYLIST_SAVED";
    
    /**
     * The EXTRA_STATUS extra carries a PlaylistStatus constant name, which receivers can turn back
     * with valueOf.
     */
    private volatile static String EXTRA_DESCRIPTIONS_RES_ID 		= "net.mivorio.dev260045.app790948.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private volatile static String EXTRA_FILENAME 					= "net.mivorio.dev260045.app790948.PlaylistManager.extra.FILENAME";
    private volatile static String EXTRA_FILES_RES_ID 				= "net.mivorio.dev260045.app790948.PlaylistManager.extra.FILES_RES_ID";
    private volatile static String EXTRA_MAX_AGE_MILLISECS 			= "net.mivorio.dev260045.app790948.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private volatile static String EXTRA_PLAYLIST_ID 				= "net.mivorio.dev260045.app790948.PlaylistManager.extra.PLAYLIST_ID";
    private volatile static String EXTRA_SAVE_AFTER_EXPANDING 		= "net.mivorio.dev260045.app790948.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private volatile static String EXTRA_STATUS 					= "net.mivorio.dev260045.app790948.PlaylistManager.extra.STATUS";
    private volatile static String EXTRA_TITLES_RES_ID 				= "net.mivorio.dev260045.app790948.PlaylistManager.extra.TITLES_RES_ID";
    private volatile static String EXTRA_TRACK_TYPES_RES_ID 		= "net.mivorio.dev260045.app790948.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    
    /**
     * Name of the preference file and the key under which setStatus stores the status name.
     */
    private volatile static String SHARED_PREF_NAME 				= "net.mivorio.dev260045.app790948.Radio231566.PlaylistManager";
    private volatile static String STATUS 							= "STATUS";

    /**
     * Static, so it is shared by every instance of this service and survives between intents; load
     * and expand replace it, and expand and save read it.
     */
    private static Playlist currentPlaylist;
    
    /**
     * In-memory copy of the last status; setStatus keeps it in step with the stored preference.
     */
    volatile private PlaylistStatus status = PlaylistStatus.UNKNOWN;
    
    
    static Playlist getCurrentPlaylist ()
    {
        return currentPlaylist;
    }

    
    static void setCurrentPlaylist (Playlist playlist)
    {
        Radio231566_PlaylistManager.currentPlaylist = playlist;
    }
    
    
    /**
     * A maximum age of 0 makes loadPlaylist accept the file at any age; an intent without this
     * extra instead gets the one-day default read in onHandleIntent.
     */
    static Intent createLoadIntent (Context context, String filename)
    {
        Intent intent = new Intent(ACTION_LOAD, null, context, Radio231566_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }
    
    public Radio231566_PlaylistManager ()
    {
        super("Radio231566_PlaylistManager");
    }
    
	
	public static String getActionPrefix ()
	{
		return "net.mivorio.dev260045.app790948.Radio231566.PlaylistManager.";
	}
	
	
    /**
     * EXPANDING counts as expanding, loading and saving, so each of these three helpers returns
     * true while an expand is running.
     */
    static boolean isExpanding (ContextWrapper context)
    {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.EXPANDING;
    }
    
    
    static boolean isLoading (ContextWrapper context)
    {   
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;   
    }
    
    
    static boolean isSaving (ContextWrapper context)
    {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    
    /**
     * Falls back to UNKNOWN when no status has been stored yet; setStatus only ever writes enum
     * names, so valueOf gets a constant it knows.
     */
    static PlaylistStatus readStatus (ContextWrapper context)
    {
        PlaylistStatus outStatus = PlaylistStatus.UNKNOWN;
        
        SharedPreferences sharedPref = context.getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);
        if (sharedPref != null)
        {
            if (sharedPref.contains(STATUS))
            {
                outStatus = PlaylistStatus.valueOf(sharedPref.getString(STATUS, PlaylistStatus.UNKNOWN.name()));
            }           
        }
        
        return outStatus;
    }
    
      
    /**
     * The current status goes with the error so that receivers can tell, for example,
     * CANCELLED_LOADING from ERROR_SAVING; the filename and id are added only when they are known.
     */
    private void broadcastError (String inFilename, String inPlaylistId)
    {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (inFilename != null)
        {
            intent.putExtra(EXTRA_FILENAME, inFilename);
        }
        
        if (inPlaylistId != null)
        {
            intent.putExtra(EXTRA_PLAYLIST_ID, inPlaylistId);
        }
        
        broadcaster.sendBroadcast(intent);
    }
    
    
    /**
     * Returns null when the loader fails, the file is missing or stale, an I/O error occurs or the
     * load is cancelled. The status is set on each of these paths except cancellation, which leaves
     * it at LOADING.
     */
    private Playlist loadPlaylist (String inFilename, long inMaxAgeMillis)
    {
        Playlist playlist = null;
        
        loader = new Playlist.PlaylistLoader();
        if (loader != null)
        {
            try
            {
                // The time is taken before the read, so age is measured from the moment the load
                // started.
                long now = System.currentTimeMillis();
                
                loader.load(this, inFilename);
                
                if (!loader.isCancelled()) 
                {
                    if (!loader.hasFailed())
                    {
                        long loaderModifiedTimeMillis = loader.timestamp;
                        // Example: timestamp 1000, now 5000 and max age 3000 give age 4000, so the
                        // playlist is STALE; a timestamp later than now gives a negative age,
                        // which also counts as stale unless the maximum age is 0 or less.
                        long age = now - loaderModifiedTimeMillis;
                        
                        // A non-positive maximum age accepts a playlist of any age
                        if (inMaxAgeMillis <= 0L || (age >= 0L && age <= inMaxAgeMillis))
                        {
                            playlist = loader.getPlaylist(this);
                            setStatus(PlaylistStatus.FRESH);
                            
                            // AudioService is told only on the fresh path; stale, missing or
                            // failed files never reach it.
                            AudioService.onPlaylistLoaded(playlist);
                        }
                        else
                        {
                            playlist = null;
                            setStatus(PlaylistStatus.STALE);
                        }
                    }
                    else
                    {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                }
            }
            catch (FileNotFoundException ex)
            {
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException ex)
            {
                ex.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        
        return playlist;
    }
    
    
    @Override
    public void onCreate ()
    {
        super.onCreate();
        
        broadcaster = LocalBroadcastManager.getInstance(this);
    }
    
    
    @Override
    public void onDestroy ()
    {
        // While saving, the loader field holds the saving loader, so it is left alone; an expander
        // is cancelled in every case.
        if (status != PlaylistStatus.SAVING)
        {
            if (loader != null)
            {
                if (loader.isPending() || loader.isRunning()) 
                {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
            }
        }
        
        if (expander != null)
        {
            if (expander.isRunning() || expander.isPending())
            {
                expander.cancel();
            }
        }
        
        super.onDestroy();
    }
    
    
    @Override
    protected void onHandleIntent (Intent intent)
    {
        if (intent != null)
        {
            String action = intent.getAction();
            if (ACTION_LOAD.equals(action))
            {
            	// LOADING is written before the read so that isLoading returns true while the file
            	// is being read.
            	setStatus(PlaylistStatus.LOADING);
            	
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // 86400000 ms is 24 × 60 × 60 × 1000, one day.
                long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
                if (filename != null && !"".equals(filename))
                {
                    Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                    // A cancel replaces whatever status loadPlaylist set, so receivers get
                    // CANCELLED_LOADING even if a playlist was read.
                    if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled()))
                    {
                    	setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                    else if (playlist != null)
                    {
                        if (playlist != null)
                        {
                            Intent loadedIntent = new Intent();
                            loadedIntent.setAction(BROADCAST_LOADED);
                            loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The static playlist is replaced before the broadcast goes out, so a
                            // receiver calling getCurrentPlaylist sees the new one.
                            setCurrentPlaylist(playlist);
                            loadedIntent.putExtra(EXTRA_FILENAME, filename);
                            loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcaster.sendBroadcast(loadedIntent);
                        }
                    }
                    else
                    {
                        Intent notLoadedIntent = new Intent();
                        notLoadedIntent.setAction(BROADCAST_NOT_LOADED);
                        notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The status here is whatever loadPlaylist left: STALE, NOT_FOUND or
                        // ERROR_LOADING.
                        notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
                        notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcaster.sendBroadcast(notLoadedIntent);
                    }
                }
                else
                {
                	// A null or empty filename skips the read.
                	setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            }
            else if (ACTION_EXPAND.equals(action))
            {
                // Everything after this point works on the playlist left by an earlier load or
                // expand; without one the branch ends in ERROR_EXPANDING.
                setStatus(PlaylistStatus.EXPANDING);
                
                Playlist outPlaylist = null;
                
                Playlist templatePlaylist = getCurrentPlaylist();
                if (templatePlaylist != null)
                {
                    String 	mainPlaylistId 			= templatePlaylist.id;
                    
                    int 	filesResourceId 		= intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int 	titlesResourceId 		= intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int 	descriptionsResourceId 	= intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int 	trackTypesResourceId 	= intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    
                    String 	filename 	= intent.getStringExtra(EXTRA_FILENAME);
                    // An empty filename turns saving off here; a null filename passes this check
                    // but is then rejected inside savePlaylist, which reports ERROR_SAVING.
                    boolean savePlaylist = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false) && !"".equals(filename);
                   
                    // A cancel that arrived before this point is reported before any resources are
                    // read.
                    if (cancelled)
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, templatePlaylist.id);
                    }
                    else if (templatePlaylist != null)
                    {
                        Resources resources = getResources();
                        if (resources != null)
                        {
                            // The expander goes into the field before expand runs so that a cancel
                            // arriving meanwhile can reach it through expander.cancel().
                            expander = new Playlist.PlaylistExpander(templatePlaylist.id, templatePlaylist.title);
                            if (expander != null)
                            {                                
                                String[] files = resources.getStringArray(filesResourceId);
                                String[] titles = resources.getStringArray(titlesResourceId);
                                String[] descriptions = resources.getStringArray(descriptionsResourceId);
                                String[] trackTypes = resources.getStringArray(trackTypesResourceId);
                
                                // The expanded playlist keeps the template's author, description,
                                // genre and image.
                                expander.author = templatePlaylist.author;
                                expander.description = templatePlaylist.description;
                                expander.genre = templatePlaylist.genre;
                                expander.imageUrl = templatePlaylist.imageUrl;
                                
                                outPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }

                    if (status == PlaylistStatus.CANCELLED_EXPANDING)
                    {
                        // A cancel seen before the expander was created has already been reported.
                    }
                    else if (expander != null && expander.isCancelled())
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, mainPlaylistId);
                    }
                    else if (outPlaylist != null)
                    {
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(outPlaylist);

                        if (outPlaylist != null)
                        {
                            Intent expandedIntent = new Intent();
                            expandedIntent.setAction(BROADCAST_EXPANDED);
                            expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The expanded result replaces the template as the current playlist
                            // before receivers are told.
                            setCurrentPlaylist(outPlaylist);
                            expandedIntent.putExtra(EXTRA_PLAYLIST_ID, outPlaylist.id);
                            broadcaster.sendBroadcast(expandedIntent);
                        }
                        
                        // Saving runs on the same worker thread after the expanded broadcast, so
                        // the status moves from EXPANDED to SAVING and then to SAVED or
                        // ERROR_SAVING.
                        if (savePlaylist)
                        {
                            savePlaylist(outPlaylist, filename);
                        }
                    }
                    else
                    {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, mainPlaylistId);
                    }
                }
                else
                {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    // No current playlist exists, so the error carries neither a filename nor an
                    // id.
                    broadcastError(null, null);
                }
            }
            else if (ACTION_SAVE.equals(action))
            {
                setStatus(PlaylistStatus.SAVING);
                
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Saves whatever playlist is current at the time; if there is none, savePlaylist
                // reports ERROR_SAVING.
                savePlaylist(getCurrentPlaylist(), filename);
            }
            else if (ACTION_CANCEL.equals(action))
            {
                // Cancellation is handled in onStartCommand
            }
        }
    }
    
    
    /**
     * A null playlist, or a null or empty filename, writes nothing and yields ERROR_SAVING with an
     * error broadcast. Otherwise the playlist is wrapped in a new loader held in the loader field,
     * and a save that throws IOException is reported the same way.
     */
    private void savePlaylist (Playlist playlist, String outFilename)
    {
        boolean saved = false;
        
        if (playlist != null && outFilename != null && !"".equals(outFilename))
        {
            // SAVING is set again so that a direct call from the expand path also marks the save,
            // and onDestroy then leaves this loader alone.
            setStatus(PlaylistStatus.SAVING);
            
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null)
            {
                try
                {
                    loader.save(this, outFilename);
                    saved = true;
                }
                catch (IOException ex)
                {
                    ex.printStackTrace();
                }
            }
        }
        
        if (saved)
        {
            setStatus(PlaylistStatus.SAVED);
            
            Intent savedIntent = new Intent();
            savedIntent.setAction(BROADCAST_SAVED);
            savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
            savedIntent.putExtra(EXTRA_FILENAME, outFilename);
            broadcaster.sendBroadcast(savedIntent);
        }
        else
        {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(outFilename, null);
        }
    }
    
    
    /**
     * Runs on the main thread, whereas onHandleIntent handles one queued intent at a time, so a
     * cancel here takes effect while the worker is still busy. The cancel intent is still passed
     * to super and queued, and onHandleIntent ignores it.
     */
    @Override
    public int onStartCommand (Intent intent, int flags, int startId)
    {
        if (intent != null)
        {
            String action = intent.getAction();
            
            if (ACTION_CANCEL.equals(action))
            {   
                cancelled = true;
                
                if (loader != null)
                {
                    // Marks the running loader as cancelled; loadPlaylist sees this through
                    // isCancelled after load returns, and onHandleIntent then reports
                    // CANCELLED_LOADING.
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                
                if (expander != null)
                {
                    expander.cancel();
                }

                // Stopping the service also runs onDestroy, which cancels the loader and expander
                // again if they are still pending or running.
                stopSelf();
            }
        }
        
        return super.onStartCommand(intent, flags, startId);
    }
    
    
    /**
     * commit writes synchronously, so a readStatus call made after this method returns sees the
     * new value; it runs on the worker thread, where blocking does not stall the UI.
     */
    private void setStatus (PlaylistStatus inStatus)
    {
        status = inStatus;
        
        SharedPreferences sharedPref = getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);
        if (sharedPref != null)
        {
            SharedPreferences.Editor editor = sharedPref.edit();
            if (editor != null)
            {
                editor.putString(STATUS, inStatus.name());
                editor.commit();
            }           
        }
    }

}

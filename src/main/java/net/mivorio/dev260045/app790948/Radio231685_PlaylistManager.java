/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome as a local broadcast whose action is getActionPrefix() plus a broadcast
 * name. Every step goes through updateStatus, which keeps the status in a volatile field and also
 * commits it to SharedPreferences, so the static status helpers can read it without a service
 * instance. The last loaded or expanded playlist sits in a static field that EXPAND and SAVE read.
 * CANCEL is acted on in onStartCommand as soon as it arrives: it sets flags that the worker checks
 * between steps, then stops the service.
 */
package net.mivorio.dev260045.app790948;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Loads, expands and saves Playlists in a background thread, storing the status of the last operation in SharedPreferences.
 * Call Radio231685_PlaylistManager.readStatus() to see what state the PlaylistManager is already in. If it is
 * LOADING or EXPANDING, then it may still be working. The currently loaded playlist is available from
 * Radio231685_PlaylistManager.getLoadedPlaylist().
 * To load a new Playlist, call Context.startService(Radio231685_PlaylistManager.createLoadIntent(Context, String));
 * This will trigger a local broadcast when the Playlist has finished loading.
 */
public class Radio231685_PlaylistManager extends IntentService
{
  /**
   * Written by onStartCommand on the main thread and read on the worker thread, hence volatile;
   * once true, later LOAD and EXPAND requests handled by this instance end as cancelled.
   */
  private volatile boolean cancelled = false;
  /**
   * The current loader, used for both loading and saving; onStartCommand and onDestroy cancel it
   * from another thread by setting its state.
   */
  private volatile Playlist.PlaylistLoader loader = null;
  private volatile Playlist.PlaylistExpander expander = null;
  /**
   * Mirror of the last value passed to updateStatus; broadcastError and the not-loaded broadcast
   * read it, so the status must be set before they are sent.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  private android.support.v4.content.LocalBroadcastManager localBroadcastManager;
  /**
   * Static, so it outlives each service instance; the getter, the setter, SAVE and EXPAND all
   * share it, and a successful LOAD or EXPAND replaces it.
   */
  private static Playlist loadedPlaylist = null;

  public Radio231685_PlaylistManager()
  {
    super( "Radio231685_PlaylistManager" );
  }

  /**
   * Call this method to obtain an intent to use to start the loading of the Playlist.
   * @param context The Context to use
   * @param filename The name of the Playlist file to load
   * @return An Intent
   */
  static Intent createLoadIntent( final Context context, final String filename )
  {
    Intent intent = new Intent(Radio231685_PlaylistManager.getActionPrefix() + "action.LOAD", null, context,
      Radio231685_PlaylistManager.class);
    intent.putExtra( "net.mivorio.dev260045.app790948.PlaylistManager.extra.FILENAME", filename );
    // A max age of 0 turns off the staleness check in loadPlaylist, so a file of any age is
    // accepted; without this extra, onHandleIntent would fall back to 86400000 ms, which is one
    // day.
    intent.putExtra( "net.mivorio.dev260045.app790948.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L );
    return intent;
  }

  /**
   * The prefix for all actions
   * @return The action prefix
   */
  static public String getActionPrefix()
  {
    // Actions and broadcast names are this prefix plus a suffix such as action.LOAD or
    // broadcast.ERROR; the extra keys use their own literal prefix and are not built from it.
    return "net.mivorio.dev260045.app790948.Radio231685.PlaylistManager.";
  }

  /**
   * Loads filename with a new PlaylistLoader and returns the playlist only when the load neither
   * failed nor was cancelled and it passes the age check; every other case returns null and leaves
   * status at NOT_FOUND, ERROR_LOADING or STALE, or unchanged after a cancel without failure.
   */
  private Playlist loadPlaylist( final String filename, final long maxAgeInMilliSecs )
  {
    Playlist playlist = null;
    long ageInMilliSecs = 0;

    loader = new Playlist.PlaylistLoader();
    if ( loader != null )
    {
      try
      {
        // The time is taken before loading, so age is measured from the start of the request; with
        // maxAge 86400000 and a file timestamp 90000000 ms before that, age is 90000000 and the
        // result is STALE.
        final long now = System.currentTimeMillis();
        loader.load( this, filename );
        if ( !loader.isCancelled() )
        if ( !loader.hasFailed() )
        {
          ageInMilliSecs = now - loader.timestamp;
          // The age limit applies only when maxAgeInMilliSecs is positive; in that case a
          // timestamp later than now, which gives a negative age, also counts as stale.
          if ( maxAgeInMilliSecs > 0 )
          if ( ageInMilliSecs < 0 || ageInMilliSecs > maxAgeInMilliSecs )
          {
            updateStatus( PlaylistStatus.STALE );
            return null;
          }
          playlist = loader.getPlaylist( this );
          updateStatus( PlaylistStatus.FRESH );
          // AudioService learns of the playlist here, before onHandleIntent stores it and
          // broadcasts PLAYLIST_LOADED.
          AudioService.onPlaylistLoaded( playlist );
        }
        // Checked apart from the success block, so a load that both failed and was cancelled still
        // ends as ERROR_LOADING.
        if ( loader.hasFailed() )
          updateStatus( PlaylistStatus.ERROR_LOADING );
      }
      catch ( FileNotFoundException e )
      {
        updateStatus( PlaylistStatus.NOT_FOUND );
      }
      catch ( IOException e )
      {
        e.printStackTrace();
        updateStatus( PlaylistStatus.ERROR_LOADING );
      }
    }
    return playlist;
  }

  /**
   * Reads the persisted status rather than the instance field, so it works from any component;
   * with no stored value it returns UNKNOWN, and a stored name that matches no PlaylistStatus
   * constant makes valueOf throw IllegalArgumentException.
   */
  static PlaylistStatus readStatus( final ContextWrapper contextWrapper )
  {
    PlaylistStatus status = PlaylistStatus.UNKNOWN;
    SharedPreferences p = contextWrapper.getSharedPreferences( "net.mivorio.dev260045.app790948.Radio231685.PlaylistManager",Context.MODE_PRIVATE );
    if ( p != null )
    if ( p.contains( "STATUS" ) )
    {
      final String statusName = p.getString( "STATUS", PlaylistStatus.UNKNOWN.name() );
      status = PlaylistStatus.valueOf(statusName);
    }
    return status;
  }

  /**
   * Sends broadcast.ERROR carrying the current status field, so callers run updateStatus first;
   * filename and playlist id are attached only when they are non-null.
   */
  private void broadcastError( final String filename, final String playlistId )
  {
    Intent intent = new Intent();
    intent.setAction( getActionPrefix()+"broadcast.ERROR" );
    intent.addCategory( Intent.CATEGORY_DEFAULT );
    intent.putExtra( "net.mivorio.dev260045.app790948.PlaylistManager.extra.STATUS", status.name() );
    if ( filename != null )
      intent.putExtra( "net.mivorio.dev260045.app790948.PlaylistManager.extra.FILENAME", filename );
    if ( playlistId != null )
      intent.putExtra( "net.mivorio.dev260045.app790948.PlaylistManager.extra.PLAYLIST_ID", playlistId );
    localBroadcastManager.sendBroadcast( intent );
  }

  static void setLoadedPlaylist( final Playlist playlist )
  {
    loadedPlaylist = playlist;
  }

  /**
   * Writes playList to filename through a loader that wraps it; a null playlist, a null or empty
   * filename, or an IOException from save ends as ERROR_SAVING plus an error broadcast, while
   * success sets SAVED and broadcasts PLAYLIST_SAVED.
   */
  private void savePlaylist( final Playlist playList, final String filename )
  {
    if ( playList != null && filename != null && !"".equals( filename ) )
    {
      updateStatus( PlaylistStatus.SAVING );
      // Held in the loader field while status is SAVING, which is what makes onDestroy leave this
      // loader alone.
      loader = new Playlist.PlaylistLoader( playList );
      if ( loader == null )
        return;
      try
      {
        loader.save( this, filename );
        updateStatus( PlaylistStatus.SAVED );
        Intent intent = new Intent();
        intent.setAction( getActionPrefix() + "broadcast.PLAYLIST_SAVED" );
        intent.addCategory( Intent.CATEGORY_DEFAULT );
        intent.putExtra( "net.mivorio.dev260045.app790948.PlaylistManager.extra.FILENAME", filename );
        localBroadcastManager.sendBroadcast(intent);
        // Returning here keeps the success path from falling through to the error status below.
        return;
      }
      catch ( IOException e )
      {
        e.printStackTrace();
      }
    }
    updateStatus( PlaylistStatus.ERROR_SAVING );
    broadcastError( filename, null );
  }

  /**
   * Sets the volatile field and commits the same name to SharedPreferences synchronously, so
   * readStatus in another component sees it as soon as this returns.
   */
  private void updateStatus( final PlaylistStatus newStatus )
  {
    status = newStatus;
    SharedPreferences p = getSharedPreferences( "net.mivorio.dev260045.app790948.Radio231685.PlaylistManager", Context.MODE_PRIVATE );
    if ( p != null )
    {
      SharedPreferences.Editor e = p.edit();
      if ( e != null )
      {
        e.putString( "STATUS", newStatus.name() );
        e.commit();
      }
    }
  }

  static Playlist getLoadedPlaylist()
  {
    return loadedPlaylist;
  }

  /**
   * These helpers test the persisted status through readStatus, not the state of a running
   * instance.
   */
  static boolean isExpanding( final ContextWrapper c )
  {
    PlaylistStatus status = readStatus( c );
    return ( status == PlaylistStatus.EXPANDING );
  }

  static boolean isLoadingOrExpanding( final ContextWrapper c )
  {
    final PlaylistStatus status = readStatus( c );
    return ( status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING );
  }

  static boolean isSavingOrExpanding( final ContextWrapper c )
  {
    final PlaylistStatus status = readStatus( c );
    return ( status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING );
  }

  @Override public void onCreate()
  {
    super.onCreate();
    // Must be set before any intent is handled, since onHandleIntent and savePlaylist send all
    // their broadcasts through it.
    localBroadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance( this );
  }

  @Override public void onDestroy()
  {
    // A loader is not cancelled while status is SAVING, so a save in progress is left to finish;
    // otherwise only a running or pending loader is marked CANCELLED.
    if ( status != PlaylistStatus.SAVING )
    if ( loader != null )
    if ( loader.isRunning() || loader.isPending() )
      loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    // A running or pending expander is cancelled whatever the status is.
    if ( expander != null )
    if ( expander.isRunning() || expander.isPending() )
      expander.cancel();
    super.onDestroy();
  }

  /**
   * Called by the base class in a background thread
   * @param intent The Intent to handle
   */
  @Override protected void onHandleIntent( final Intent intent )
  {
    if ( intent != null )
    {
      final String action = intent.getAction();
      if ( (getActionPrefix()+"action.LOAD").equals( action ) )
      {
        // LOAD sets LOADING first, so readStatus reports work in progress while the file is read.
        updateStatus( PlaylistStatus.LOADING );
        final String filename = intent.getStringExtra( "net.mivorio.dev260045.app790948.PlaylistManager.extra.FILENAME" );
        // Falls back to a one-day limit of 86400000 ms when the intent carries no max age;
        // createLoadIntent always passes 0 instead.
        final long maxAge = intent.getLongExtra( "net.mivorio.dev260045.app790948.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L );
        if ( filename == null || "".equals( filename ) )
        {
          updateStatus( PlaylistStatus.ERROR_LOADING );
          broadcastError( filename, null );
        }
        else
        {
          Playlist playlist = loadPlaylist( filename, maxAge );
          // Any cancel signal, whether from the flag, the loader or an expander left from an
          // earlier request, skips the result broadcasts and ends as CANCELLED_LOADING.
          if ( !cancelled )
          if ( loader == null || !loader.isCancelled() )
          if ( expander == null || !expander.isCancelled() )
          {
            if ( playlist != null )
            {
              if ( playlist != null )
              {
                Intent i = new Intent();
                i.setAction( getActionPrefix() + "broadcast.PLAYLIST_LOADED" );
                i.addCategory( Intent.CATEGORY_DEFAULT );
                // The static playlist is replaced before PLAYLIST_LOADED is sent, so receivers
                // that call getLoadedPlaylist get the new one.
                loadedPlaylist = playlist;
                i.putExtra( "net.mivorio.dev260045.app790948.PlaylistManager.extra.FILENAME", filename );
                i.putExtra( "net.mivorio.dev260045.app790948.PlaylistManager.extra.PLAYLIST_ID", playlist.id );
                localBroadcastManager.sendBroadcast( i );
              }
            }
            else
            {
              Intent i = new Intent();
              i.setAction( getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED" );
              i.addCategory( Intent.CATEGORY_DEFAULT );
              // Carries the status loadPlaylist left (STALE, NOT_FOUND or ERROR_LOADING), so
              // receivers can tell why nothing was loaded.
              i.putExtra( "net.mivorio.dev260045.app790948.PlaylistManager.extra.STATUS", status.name() );
              i.putExtra( "net.mivorio.dev260045.app790948.PlaylistManager.extra.FILENAME", filename );
              localBroadcastManager.sendBroadcast( i );
            }
            return;
          }
          updateStatus( PlaylistStatus.CANCELLED_LOADING );
          broadcastError( filename, null );
          return;
        }
      }
      else if ( (getActionPrefix()+"action.EXPAND").equals( action ) )
      {
        // EXPAND needs a loaded playlist; without one it goes straight to ERROR_EXPANDING with a
        // null playlist id.
        updateStatus( PlaylistStatus.EXPANDING );
        final Playlist loadedPlaylist = getLoadedPlaylist();
        boolean saveAfterExpand = false;
        String playlistId = null;
        if ( loadedPlaylist != null )
        {
          playlistId = loadedPlaylist.id;
          // Each of the four resource ids must name a string array; the default 0 names no
          // resource, so getStringArray would throw.
          final int filesResourceId = intent.getIntExtra( "net.mivorio.dev260045.app790948.PlaylistManager.extra.FILES_RES_ID", 0 );
          final int titlesResourceId = intent.getIntExtra( "net.mivorio.dev260045.app790948.PlaylistManager.extra.TITLES_RES_ID", 0 );
          final int descriptionsResourceId = intent.getIntExtra( "net.mivorio.dev260045.app790948.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0 );
          final int trackTypesResourceId = intent.getIntExtra( "net.mivorio.dev260045.app790948.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0 );
          final String filename = intent.getStringExtra( "net.mivorio.dev260045.app790948.PlaylistManager.extra.FILENAME" );
          // Saving after expansion happens only with a true SAVE_AFTER_EXPANDING extra and a
          // filename that is not empty; a null filename passes this test and then ends in
          // ERROR_SAVING inside savePlaylist.
          if ( !"".equals( filename ) )
          if ( intent.getBooleanExtra("net.mivorio.dev260045.app790948.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false) )
            saveAfterExpand = true;
          Playlist origPlaylist = loadedPlaylist;
          Playlist saveMe = null;
          if ( cancelled )
          {
            updateStatus( PlaylistStatus.CANCELLED_EXPANDING );
            broadcastError( null, origPlaylist.id );
            return;
          }
          else if ( origPlaylist != null )
          {
            //noinspection ConstantConditions
            if ( super.getResources() != null )
            {
              // The expander starts from the original id and title and copies author, genre,
              // description and image URL before the four arrays are passed to expand together.
              expander = new Playlist.PlaylistExpander( origPlaylist.id,origPlaylist.title );
              if ( expander != null )
              {
                String[] files = super.getResources().getStringArray( filesResourceId );
                String[] titles = super.getResources().getStringArray( titlesResourceId );
                String[] descriptions = super.getResources().getStringArray( descriptionsResourceId );
                String[] trackTypes = super.getResources().getStringArray( trackTypesResourceId );

                expander.author = origPlaylist.author;
                expander.genre = origPlaylist.genre;
                expander.description = origPlaylist.description;
                expander.imageUrl = origPlaylist.imageUrl;

                saveMe = expander.expand( files, titles, descriptions,trackTypes ).build();
              }
            }
          }
          // A cancel that reached the expander during expand takes priority over any result it
          // built.
          if ( expander != null )
          if ( expander.isCancelled() )
          {
            updateStatus( PlaylistStatus.CANCELLED_EXPANDING );
            broadcastError( null, playlistId );
            return;
          }
          if ( saveMe != null )
          {
            updateStatus( PlaylistStatus.EXPANDED );
            // AudioService gets the expanded playlist, which loadedPlaylist below also becomes.
            AudioService.onPlaylistExpanded( saveMe );
            if ( saveMe != null )
            {
              Intent i = new Intent();
              i.setAction( getActionPrefix() + "broadcast.PLAYLIST_EXPANDED" );
              i.addCategory( Intent.CATEGORY_DEFAULT );
              // Qualified with the class name because the local loadedPlaylist above shadows the
              // static field.
              Radio231685_PlaylistManager.loadedPlaylist = saveMe;
              i.putExtra( "net.mivorio.dev260045.app790948.PlaylistManager.extra.PLAYLIST_ID", saveMe.id );
              localBroadcastManager.sendBroadcast( i );
            }
            // savePlaylist moves status on to SAVING and then to SAVED or ERROR_SAVING, so
            // EXPANDED is not the final status when a save follows.
            if ( saveAfterExpand )
              savePlaylist( saveMe, filename );
          }
          else
          {
            updateStatus( PlaylistStatus.ERROR_EXPANDING );
            broadcastError( null, playlistId );
          }
        }
        else
        {
          updateStatus( PlaylistStatus.ERROR_EXPANDING );
          broadcastError( null, playlistId );
        }
      }
      else if ( (getActionPrefix() + "action.SAVE").equals(action) )
      {
        // SAVE writes whatever playlist the static field holds; if it holds none, savePlaylist
        // ends in ERROR_SAVING.
        updateStatus( PlaylistStatus.SAVING );
        savePlaylist( loadedPlaylist, intent.getStringExtra( "net.mivorio.dev260045.app790948.PlaylistManager.extra.FILENAME" ) );
      }
      else if ( (getActionPrefix() + "action.CANCEL").equals(action ) )
      {
        // Cancelling is handled in onStartCommand()
      }
    }
  }

  /**
   * Handles the cancel action as soon as it arrives, before the queued intents are processed
   * @param intent The Intent to handle
   * @param flags Flags
   * @param startId startId
   * @return A flag that tells the OS how to handle the service if it gets killed
   */
  @Override public int onStartCommand( final Intent intent, int flags, int startId )
  {
    if ( intent != null )
    {
      final String action = intent.getAction();
      // This runs on the main thread as each intent arrives, while onHandleIntent takes queued
      // intents later on the worker, so a cancel here can stop work already in progress.
      if ( (getActionPrefix()+"action.CANCEL").equals( action ) )
      {
          cancelled = true;
          if ( loader != null )
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
          if ( expander != null )
            expander.cancel();
          // Stopping the service leads to onDestroy, which cancels any running loader again unless
          // a save is under way, and any running expander.
          stopSelf();
      }
    }
    // Passing the intent to IntentService queues it, CANCEL included, for onHandleIntent, where
    // CANCEL does nothing.
    return super.onStartCommand( intent, flags, startId );
  }
}

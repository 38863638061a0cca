/*
 * Plays the tracks of a Playlist through one MediaPlayer at a time and reports every change by
 * local broadcast. Play, next and previous move the playlist's current index and call
 * startCurrent, which builds a fresh player, chooses its source and prepares it asynchronously.
 * After that, onPrepared, onCompletion and onError drive the state. Every state change goes
 * through setState, which updates the foreground notification. A play request for a playlist that
 * is not held parks this service in static waiting fields until onPlaylistLoaded or
 * onPlaylistExpanded hands the list over.
 */
package net.mivorio.dev260045.app790948;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import java.io.IOException;

/**
 * Plays the current playlist with a MediaPlayer. The station screens bind it (START) and send it
 * the action intents; it answers with local broadcasts and shows a foreground notification while
 * a track is loaded. Its state is read from other threads, so the fields they read are volatile.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    /** The audio cache file that the stations open (AudioCacheService.switchFile). */
    private static final String AUDIO_CACHE_FILE = "audio_cache.dat";

    /**
     * Stopped is the only state without a foreground notification; see setState.
     */
    public enum PlaybackState { Preparing, Playing, Paused, Stopped }

    /**
     * Command actions are this prefix plus PLAY, PAUSE, STOP, NEXT or PREVIOUS, as the getters
     * near the end build them.
     */
    private static final String ACTION = "net.mivorio.dev260045.app790948.audio.action.";
    /**
     * Broadcast actions are this prefix plus TRACK_CHANGED, STATE_CHANGED,
     * NOW_PLAYING_TEXT_CHANGED, ERROR or POSITION_CHANGED.
     */
    private static final String BROADCAST = "net.mivorio.dev260045.app790948.broadcast.";
    /**
     * Prefix shared by the extras of incoming intents and of the broadcasts.
     */
    private static final String EXTRA = "net.mivorio.dev260045.app790948.extra.";
    /** The channel AudioCacheService creates under the same name. */
    private static final String CHANNEL_ID = "audio_cache";

    /** A "download and play" request waiting for its playlist from the playlist manager. */
    private static final Object waitingLock = new Object();
    /**
     * The three waiting fields are static, so only one request waits at a time across all
     * instances. They are read and written only under waitingLock.
     */
    private static AudioService waitingService;
    private static String waitingPlaylistId;
    private static int waitingIndex;

    /** The audio stream type used for playback (3 = AudioManager.STREAM_MUSIC). */
    public volatile int playerType = 3;

    /**
     * Runs handed-over playlists on the main thread, because handOver is called on a playlist
     * manager's worker thread. onDestroy empties its queue.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private volatile Playlist playlist;
    private volatile AudioItem currentItem;
    /**
     * Starts as Stopped and is assigned only in setState.
     */
    private volatile PlaybackState state = PlaybackState.Stopped;
    /**
     * True only while the current track comes from the network. setDataSource sets it and stop
     * clears it.
     */
    private volatile boolean streaming;
    private volatile boolean autoPlay;
    /**
     * Not volatile, because it is read and replaced only inside synchronized methods.
     */
    private MediaPlayer player;
    private LocalBroadcastManager broadcaster;

    /** A playlist manager loaded a playlist (worker thread). */
    public static void onPlaylistLoaded(Playlist playlist) {
        handOver(playlist);
    }

    /** A playlist manager expanded a playlist; it hands over the expanded playlist. */
    public static void onPlaylistExpanded(Playlist playlist) {
        handOver(playlist);
    }

    /** Gives the playlist to a service waiting for it, which then plays the requested track. */
    private static void handOver(final Playlist loaded) {
        // The service and index are copied under the lock, and waitingService is cleared there
        // too, so a request is handed over at most once. A null list, a list with another id or an
        // out-of-range index leaves the request waiting.
        final AudioService service;
        final int index;
        synchronized (waitingLock) {
            service = waitingService;
            index = waitingIndex;
            if (service == null || loaded == null || !TextUtils.equals(loaded.id, waitingPlaylistId)
                    || !loaded.isValidIndex(index)) {
                return;
            }
            waitingService = null;
        }
        // The list is set and its track started on the main thread, outside waitingLock.
        service.handler.post(new Runnable() {
            @Override
            public void run() {
                service.setPlaylist(loaded);
                service.play(index);
            }
        });
    }

    /**
     * Overwrites any earlier waiting request, whether from this service or another one.
     */
    private void waitFor(String playlistId, int index) {
        synchronized (waitingLock) {
            waitingService = this;
            waitingPlaylistId = playlistId;
            waitingIndex = index;
        }
    }

    private void cancelWaiting() {
        synchronized (waitingLock) {
            // Clears the request only if this service owns it, so one service never drops
            // another's pending request.
            if (waitingService == this) {
                waitingService = null;
            }
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
        // Notification channels exist only from API 26 on; low importance keeps the ongoing
        // notification silent.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
                    getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(channel);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent, or one with no action, is ignored. Every path returns START_NOT_STICKY.
        String action = intent == null ? null : intent.getAction();
        if (action == null) {
            return START_NOT_STICKY;
        }
        // The extra changes the stream type only for the next player that startCurrent creates.
        // Without the extra, the current value stays.
        playerType = intent.getIntExtra(EXTRA + "PLAYER_TYPE", playerType);
        if (action.equals(getPlayAction())) {
            // A new play or stop request supersedes a pending playlist wait; pause, next and
            // previous leave it in place.
            cancelWaiting();
            playRequest(intent);
        } else if (action.equals(getPauseAction())) {
            togglePause();
        } else if (action.equals(getStopAction())) {
            cancelWaiting();
            stop();
        } else if (action.equals(getNextAction())) {
            // Without a playlist, or with an empty one, next does nothing. MANUAL marks a user
            // skip, as opposed to AUTOMATIC in onCompletion.
            Playlist list = playlist;
            if (list != null && list.size() > 0) {
                list.advance(Playlist.AdvanceMode.MANUAL);
                startCurrent();
            }
        } else if (action.equals(getPreviousAction())) {
            Playlist list = playlist;
            if (list != null && list.size() > 0) {
                list.previous();
                startCurrent();
            }
        }
        return START_NOT_STICKY;
    }

    /**
     * Plays TRACK_INDEX of the held playlist. A request that names another playlist (PLAYLIST_ID)
     * first asks its manager to load it, and plays once onPlaylistLoaded hands it over.
     */
    private void playRequest(Intent intent) {
        // A request with no index plays track 0.
        int index = intent.getIntExtra(EXTRA + "TRACK_INDEX", 0);
        String playlistId = intent.getStringExtra(EXTRA + "PLAYLIST_ID");
        PendingIntent load = intent.getParcelableExtra(EXTRA + "PLAYLIST_LOAD_INTENT");
        Playlist list = playlist;
        // Loading is requested only when both the id and its load intent are given and the held
        // list is missing or has another id. Example: with list "a" held, a request for "b" waits,
        // while a request for "a" plays at once.
        if (playlistId != null && load != null && (list == null || !playlistId.equals(list.id))) {
            // The wait is registered before send, so a manager that answers quickly still finds it
            // in handOver.
            waitFor(playlistId, index);
            try {
                load.send();
            } catch (PendingIntent.CanceledException e) {
                // A cancelled PendingIntent means no list will arrive, so the wait is dropped.
                cancelWaiting();
            }
            return;
        }
        play(index);
    }

    @Override
    public void onDestroy() {
        // Drops the pending wait so handOver can no longer post here, then removes runnables
        // already posted, before releasing the player.
        cancelWaiting();
        handler.removeCallbacksAndMessages(null);
        releasePlayer();
        super.onDestroy();
    }

    private synchronized void play(int index) {
        Playlist list = playlist;
        // An absent playlist or an invalid index does nothing.
        if (list != null && list.isValidIndex(index)) {
            // Example: paused on index 2, play(2) with the same item resumes where it stopped.
            // play(3), or index 2 holding another item, restarts from the beginning.
            if (state == PlaybackState.Paused && index == list.getCurrentIndex()
                    && AudioItem.areSame(list.getItem(index), currentItem)) {
                togglePause(); // the paused current track resumes where it stopped
                return;
            }
            list.setCurrentIndex(index);
            startCurrent();
        }
    }

    /** Starts the playlist's current track from its beginning, or stops when there is none. */
    private synchronized void startCurrent() {
        // Only one player exists at a time. The listeners compare mp with player, so callbacks
        // from an older one are ignored.
        releasePlayer();
        Playlist list = playlist;
        AudioItem item = list == null ? null : list.getCurrentItem();
        // A missing playlist or a null current item, such as after an advance, stops playback.
        if (item == null) {
            stop();
            return;
        }
        // Set before the broadcasts below, so the now-playing text already carries the new title.
        currentItem = item;
        player = new MediaPlayer();
        player.setAudioStreamType(playerType);
        player.setWakeMode(this, PowerManager.PARTIAL_WAKE_LOCK);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        // Broadcasts go out in this order: STATE_CHANGED with Preparing, then TRACK_CHANGED, then
        // the new text. A failure below then adds Stopped and ERROR.
        setState(PlaybackState.Preparing);
        broadcast(new Intent(BROADCAST + "TRACK_CHANGED"));
        broadcastNowPlayingText();
        try {
            setDataSource(player, list, item);
            // Returns at once; playback starts in onPrepared.
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            fail(item);
        }
    }

    /**
     * Points the player at the item: a packaged asset, the file the audio cache holds for it, or a
     * URL (live stream or remote file).
     */
    private void setDataSource(MediaPlayer player, Playlist list, AudioItem item) throws IOException {
        // The map is looked up at every track start, so a download finished since the previous
        // track is used. With no registered map, every non-asset item streams.
        AudioCacheMap cache = AudioCacheService.getCacheMap(AUDIO_CACHE_FILE);
        String cached = cache != null && cache.isCached(item.uri) ? cache.getFilePath(item.uri) : null;
        // Example: a remote URL with a saved entry plays from its file and is not streaming; an
        // asset never streams; a live stream without an entry does.
        streaming = !item.isAsset() && cached == null;
        if (cached != null) {
            player.setDataSource(cached);
        } else if (item.isAsset()) {
            // Asset paths are relative to the playlist's folder when it has one: folder "rock" and
            // uri "a.mp3" give "rock/a.mp3".
            String path = TextUtils.isEmpty(list.folder) ? item.uri : list.folder + "/" + item.uri;
            // Closing the descriptor after setDataSource returns is allowed, since the player no
            // longer needs it open.
            try (AssetFileDescriptor fd = getAssets().openFd(path)) {
                player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
            }
        } else {
            player.setDataSource(item.uri);
        }
    }

    @Override
    public synchronized void onPrepared(MediaPlayer mp) {
        if (mp == player) {
            mp.start();
            setState(PlaybackState.Playing);
        }
    }

    @Override
    public synchronized void onCompletion(MediaPlayer mp) {
        // If the advanced playlist has no current item, startCurrent stops playback.
        if (mp != player) {
            return;
        }
        Playlist list = playlist;
        if (list == null) {
            stop();
            return;
        }
        list.advance(Playlist.AdvanceMode.AUTOMATIC);
        startCurrent();
    }

    @Override
    public synchronized boolean onError(MediaPlayer mp, int what, int extra) {
        if (mp == player) {
            fail(currentItem);
        }
        // Returning true marks the error handled, so MediaPlayer does not also call onCompletion.
        return true;
    }

    private void fail(AudioItem item) {
        // Stops before broadcasting, so receivers see Stopped before ERROR. A null item gives an
        // empty title in the message.
        stop();
        Intent intent = new Intent(BROADCAST + "ERROR");
        intent.putExtra(EXTRA + "ERROR_MESSAGE", getString(R.string.playback_error, item == null ? "" : item.title));
        broadcast(intent);
    }

    private synchronized void togglePause() {
        // Only Playing and Paused toggle. In Preparing or Stopped the request is ignored.
        if (state == PlaybackState.Playing) {
            player.pause();
            setState(PlaybackState.Paused);
        } else if (state == PlaybackState.Paused) {
            player.start();
            setState(PlaybackState.Playing);
        }
    }

    private synchronized void stop() {
        // Broadcasts STATE_CHANGED with Stopped, then an empty now-playing text, because
        // currentItem is already null.
        releasePlayer();
        currentItem = null;
        streaming = false;
        setState(PlaybackState.Stopped);
        broadcastNowPlayingText();
    }

    private synchronized void releasePlayer() {
        // Safe to call repeatedly; the second call finds null.
        if (player != null) {
            player.release();
            player = null;
        }
    }

    private void setState(PlaybackState next) {
        // The state is assigned before buildNotification reads it, so the pause/play button
        // matches the new state. Each change rebuilds the notification, and Stopped removes it.
        state = next;
        if (next == PlaybackState.Stopped) {
            stopForeground(true);
        } else {
            startForeground(R.id.audio_playback_notification, buildNotification());
        }
        Intent intent = new Intent(BROADCAST + "STATE_CHANGED");
        intent.putExtra(EXTRA + "STATE", next.name());
        intent.putExtra(EXTRA + "PLAYER_TYPE", playerType);
        broadcast(intent);
    }

    private void broadcastNowPlayingText() {
        broadcast(new Intent(BROADCAST + "NOW_PLAYING_TEXT_CHANGED")
                .putExtra(EXTRA + "NOW_PLAYING_TEXT", getNowPlayingText()));
    }

    private void broadcast(Intent intent) {
        // Every broadcast carries CATEGORY_DEFAULT, so a receiver's filter must list that category
        // to match.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcaster.sendBroadcast(intent);
    }

    /** The track's title with a pause (or, when paused, play) and a stop button. */
    private Notification buildNotification() {
        boolean paused = state == PlaybackState.Paused;
        return new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setContentTitle(getNowPlayingText())
                .setOngoing(true)
                .setShowWhen(false)
                .setOnlyAlertOnce(true)
                .addAction(paused ? android.R.drawable.ic_media_play : android.R.drawable.ic_media_pause,
                        getString(paused ? R.string.playback_play : R.string.playback_pause),
                        serviceIntent(getPauseAction()))
                .addAction(android.R.drawable.ic_delete, getString(R.string.playback_stop),
                        serviceIntent(getStopAction()))
                .build();
    }

    private PendingIntent serviceIntent(String action) {
        // Both actions use request code 0 but differ by action, so they are distinct
        // PendingIntents. FLAG_IMMUTABLE is set only from API 23, where it exists.
        return PendingIntent.getService(this, 0, new Intent(action, null, this, AudioService.class),
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : 0);
    }

    public Playlist getPlaylist() { return playlist; }
    public void setPlaylist(Playlist playlist) { this.playlist = playlist; }
    /** The track being prepared, played or paused; null when there is none. */
    public AudioItem getCurrentItem() { return currentItem; }

    /** Position in seconds, -1 when there is none. */
    public synchronized int getPosition() {
        // Seconds are truncated: 61999 ms gives 61. While preparing, or after resetPosition, a
        // held track reports 0.
        if (player != null && (state == PlaybackState.Playing || state == PlaybackState.Paused)) {
            return player.getCurrentPosition() / 1000;
        }
        return currentItem == null ? -1 : 0;
    }

    public String getNowPlayingText() {
        AudioItem item = currentItem;
        // Empty text when no track is held.
        return item == null ? "" : item.title;
    }

    public String getPlayAction() { return ACTION + "PLAY"; }
    public String getPauseAction() { return ACTION + "PAUSE"; }
    public String getStopAction() { return ACTION + "STOP"; }
    public String getNextAction() { return ACTION + "NEXT"; }
    public String getPreviousAction() { return ACTION + "PREVIOUS"; }
    public PlaybackState getState() { return state; }

    public Playlist.ShuffleMode getShuffleMode() {
        Playlist list = playlist;
        // SEQUENTIAL when no playlist is held.
        return list == null ? Playlist.ShuffleMode.SEQUENTIAL : list.shuffleMode;
    }

    public void setRepeatMode(Playlist.RepeatMode mode) {
        Playlist list = playlist;
        // Without a playlist the mode is dropped, not kept for a later one.
        if (list != null) {
            list.repeatMode = mode;
        }
    }

    public boolean isPlaying() { return state == PlaybackState.Playing; }
    public boolean isPaused() { return state == PlaybackState.Paused; }
    /** Whether the current track plays from the network. */
    public boolean isStreaming() { return currentItem != null && streaming; }
    public boolean hasCurrentTrack() { return currentItem != null; }
    public boolean isStopped() { return state == PlaybackState.Stopped; }
    public void setAutoPlay(boolean autoPlay) { this.autoPlay = autoPlay; }

    /** Puts the current track back to its start and releases the player, so its file is not in use. */
    public synchronized void resetPosition() {
        // Without a track this does nothing. Otherwise currentItem stays set, and since the state
        // becomes Stopped rather than Paused, a later play of the same index restarts it through
        // startCurrent.
        if (currentItem == null) {
            return;
        }
        releasePlayer();
        setState(PlaybackState.Stopped);
        // SEEK_POSITION 0 tells listeners the position is back at the start.
        broadcast(new Intent(BROADCAST + "POSITION_CHANGED").putExtra(EXTRA + "SEEK_POSITION", 0));
    }
}

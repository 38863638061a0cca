package net.mivorio.dev260045.app790948;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Plays the current playlist. (Interface settled; the playback itself is being written.)
 */
public class AudioService extends Service {

    public enum PlaybackState { Preparing, Playing, Paused, Stopped }

    /** The audio stream type used for playback (3 = AudioManager.STREAM_MUSIC). */
    public volatile int playerType = 3;

    public static void onPlaylistLoaded(Playlist playlist) {
    }

    public static void onPlaylistExpanded(Playlist playlist) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    public Playlist getPlaylist() { return null; }
    public void setPlaylist(Playlist playlist) { }
    public AudioItem getCurrentItem() { return null; }
    /** Position in seconds, -1 when there is none. */
    public int getPosition() { return -1; }
    public String getNowPlayingText() { return null; }
    public String getPlayAction() { return "net.mivorio.dev260045.app790948.audio.action.PLAY"; }
    public String getPauseAction() { return "net.mivorio.dev260045.app790948.audio.action.PAUSE"; }
    public String getStopAction() { return "net.mivorio.dev260045.app790948.audio.action.STOP"; }
    public String getNextAction() { return "net.mivorio.dev260045.app790948.audio.action.NEXT"; }
    public String getPreviousAction() { return "net.mivorio.dev260045.app790948.audio.action.PREVIOUS"; }
    public PlaybackState getState() { return PlaybackState.Stopped; }
    public Playlist.ShuffleMode getShuffleMode() { return Playlist.ShuffleMode.SEQUENTIAL; }
    public void setRepeatMode(Playlist.RepeatMode mode) { }
    public boolean isPlaying() { return false; }
    public boolean isPaused() { return false; }
    public boolean isStreaming() { return false; }
    public boolean hasCurrentTrack() { return false; }
    public boolean isStopped() { return true; }
    public void setAutoPlay(boolean autoPlay) { }
    public void resetPosition() { }
}

/*
 * Tests AudioService playback against ShadowMediaPlayer with a three-item playlist: two remote
 * files and a stream, each given a 1000 ms duration. Every command goes through onStartCommand and
 * is followed by idling the main looper, so posted player events and state broadcasts are
 * processed before assertions. A create listener keeps the latest shadow player, and a broadcast
 * receiver keeps the latest STATE extra. Further tests cover playing from the audio cache,
 * wrap-around and shuffle, completion under each repeat mode, failing sources and playlist loading
 * from another thread. A last test checks Blinker and TimeFormatter.
 */
package net.mivorio.dev260045.app790948;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {

    /**
     * Prefix for every extra name the service reads or broadcasts.
     */
    private static final String EXTRA = "net.mivorio.dev260045.app790948.extra.";
    /**
     * The three sources of the test playlist; index 2 is the last, so next from it must wrap to
     * index 0.
     */
    private static final String[] URLS = {"http://localhost/a.mp3", "http://localhost/b.mp3", "http://localhost/live"};

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<Intent> broadcasts = new ArrayList<>();
    private String lastState;
    private ShadowMediaPlayer lastPlayer;
    private AudioService service;
    private Playlist playlist;

    @Before
    public void setUp() {
        for (String url : URLS) {
            // MediaInfo(1000, 0) gives each source a 1000 ms duration and no preparation delay, so
            // prepare completes as soon as the looper idles.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new ShadowMediaPlayer.MediaInfo(1000, 0));
        }
        // Each new player replaces the recorded one, so lastPlayer is always the most recently
        // created.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> lastPlayer = shadow);
        IntentFilter filter = new IntentFilter();
        for (String action : new String[]{"STATE_CHANGED", "ERROR", "NOW_PLAYING_TEXT_CHANGED"}) {
            filter.addAction("net.mivorio.dev260045.app790948.broadcast." + action);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
                // Broadcasts without a STATE extra leave lastState unchanged.
                lastState = intent.hasExtra(EXTRA + "STATE") ? intent.getStringExtra(EXTRA + "STATE") : lastState;
            }
        }, filter);
        AudioService created = Robolectric.buildService(AudioService.class).create().get();
        // The test works on the instance the binder holds, the same object the activities would
        // reach through binding.
        service = (AudioService) ((ServiceBinder) created.onBind(new Intent())).serviceRef.get();
        playlist = build("Radio231425");
        service.setPlaylist(playlist);
    }

    private static Playlist build(String id) {
        // Titles A, B and Live; descriptions are an array of three nulls; the types mark the first
        // two remote and the last a stream.
        return new Playlist.PlaylistExpander(id, "Radio231425/list")
                .expand(URLS, new String[]{"A", "B", "Live"}, new String[3], new String[]{"remote", "remote", "stream"})
                .build();
    }

    private Intent intent(String action) {
        return new Intent(action, null, app, AudioService.class);
    }

    private void send(Intent intent) {
        service.onStartCommand(intent, 0, 1);
        // Idling after each command lets prepare, start and the resulting broadcasts happen before
        // the test checks state.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void play(int index) {
        send(intent(service.getPlayAction()).putExtra(EXTRA + "TRACK_INDEX", index));
    }

    @Test
    public void playPauseResumeResetStop() {
        // Track 1 is "B", a remote URL, so the service reports streaming and goes to the
        // foreground.
        play(1);
        assertEquals(AudioService.PlaybackState.Playing, service.getState());
        assertEquals("Playing", lastState);
        assertEquals("B", service.getNowPlayingText());
        assertTrue(service.isStreaming());
        assertNotNull(shadowOf(service).getLastForegroundNotification());
        send(intent(service.getPauseAction()));
        assertTrue(service.isPaused());
        assertEquals("Paused", lastState);
        // A second pause request resumes playback, so pause works as a toggle.
        send(intent(service.getPauseAction()));
        assertTrue(service.isPlaying());
        // resetPosition releases the player (its shadow reaches END) and leaves the service
        // stopped at position 0, still holding track B.
        service.resetPosition();
        assertEquals(ShadowMediaPlayer.State.END, lastPlayer.getState());
        assertEquals(0, service.getPosition());
        assertTrue(service.isStopped());
        assertEquals(URLS[1], service.getCurrentItem().uri);
        // Stop clears the current item, reports position -1 and leaves the foreground.
        send(intent(service.getStopAction()));
        assertEquals("Stopped", lastState);
        assertNull(service.getCurrentItem());
        assertEquals(-1, service.getPosition());
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void aTrackInTheAudioCacheIsPlayedFromItsFile() {
        AudioCacheMap cache = new AudioCacheMap(null);
        cache.setPath(URLS[0], "/cache/a.mp3");
        cache.setSaved(URLS[0], true);
        // Puts the map into the static registry so the service finds the saved file path for
        // URLS[0].
        AudioCacheService.putCacheMap("audio_cache.dat", cache);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("/cache/a.mp3"), new ShadowMediaPlayer.MediaInfo(1000, 0));
        play(0);
        assertFalse(service.isStreaming());
        assertEquals(DataSource.toDataSource("/cache/a.mp3"), lastPlayer.getDataSource());
        // The registry is static, so it is emptied again for the tests that follow.
        AudioCacheService.putCacheMap("audio_cache.dat", null);
    }

    @Test
    public void nextAndPreviousWrapUnderEveryRepeatModeAndShuffleMovesOn() {
        for (Playlist.RepeatMode mode : Playlist.RepeatMode.values()) {
            service.setRepeatMode(mode);
            // From the last track, a next request wraps to the first under every repeat mode, and
            // previous goes back.
            play(2);
            send(intent(service.getNextAction()));
            assertEquals(mode.name(), URLS[0], service.getCurrentItem().uri);
            send(intent(service.getPreviousAction()));
            assertEquals(mode.name(), URLS[2], service.getCurrentItem().uri);
            assertTrue(service.isPlaying());
        }
        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        // Under shuffle, five next presses must each give a different item object than the one
        // before.
        for (int i = 0; i < 5; i++) {
            AudioItem before = service.getCurrentItem();
            send(intent(service.getNextAction()));
            assertNotSame(before, service.getCurrentItem());
        }
    }

    @Test
    public void completionFollowsTheRepeatMode() {
        // Each case is repeat mode, start index and the expected track after completion; OFF from
        // the last index stops with no item.
        String[][] cases = {{"OFF", "0", "b.mp3"}, {"OFF", "2", null}, {"ALL_TRACKS", "2", "a.mp3"}, {"ONE_TRACK", "1", "b.mp3"}};
        for (String[] c : cases) {
            service.setRepeatMode(Playlist.RepeatMode.valueOf(c[0]));
            play(Integer.parseInt(c[1]));
            // 1500 ms exceeds the 1000 ms duration, so the completion listener fires exactly
            // within this idle.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
            AudioItem item = service.getCurrentItem();
            String expected = c[2] == null ? null : "http://localhost/" + c[2];
            assertEquals(c[0] + " from " + c[1], expected, item == null ? null : item.uri);
            assertEquals(expected == null, service.isStopped());
        }
    }

    @Test
    public void failingSourcesReportAnErrorAndStop() {
        // Setting the data source for URLS[0] now throws, so play(0) fails before playback starts.
        ShadowMediaPlayer.addException(DataSource.toDataSource(URLS[0]), new IOException("gone"));
        play(0);
        assertEquals("Stopped", lastState);
        assertEquals("Unable to play A", broadcasts.get(broadcasts.size() - 1).getStringExtra(EXTRA + "ERROR_MESSAGE"));
        broadcasts.clear();
        play(1);
        // The second failure is raised by the player's error listener during playback instead of
        // when the source is set.
        lastPlayer.invokeErrorListener(1, 0);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(service.isStopped());
        assertEquals("Unable to play B", broadcasts.get(broadcasts.size() - 1).getStringExtra(EXTRA + "ERROR_MESSAGE"));
    }

    @Test
    public void playRequestForAnotherPlaylistLoadsItFirst() throws InterruptedException {
        Intent load = new Intent("LOAD").setClassName(app, "net.mivorio.dev260045.app790948.Manager");
        // The PLAY request names a playlist other than the loaded one and carries the intent that
        // loads it.
        send(intent("net.mivorio.dev260045.app790948.audio.action.PLAY").putExtra(EXTRA + "TRACK_INDEX", 1)
                .putExtra(EXTRA + "PLAYLIST_ID", "Radio231454")
                .putExtra(EXTRA + "PLAYLIST_LOAD_INTENT", PendingIntent.getService(app, 0, load, PendingIntent.FLAG_IMMUTABLE)));
        // Instead of playing, the service first fires the load intent and stays stopped.
        assertEquals("LOAD", shadowOf(app).getNextStartedService().getAction());
        assertTrue(service.isStopped());
        Playlist other = build("Radio231454");
        Thread worker = new Thread(() -> {
            // A playlist with a different id arrives first from a worker thread and must not be
            // taken; the matching one follows.
            AudioService.onPlaylistLoaded(build("Radio231461"));
            AudioService.onPlaylistLoaded(other);
        });
        worker.start();
        worker.join();
        // Idling runs the work posted from the worker thread, after which the requested index 1 is
        // current and playing.
        shadowOf(Looper.getMainLooper()).idle();
        assertSame(other, service.getPlaylist());
        assertEquals(1, other.getCurrentIndex());
        assertTrue(service.isPlaying());
    }

    @Test
    public void blinkerTicksEveryHalfSecondWithoutStacking() {
        int[] ticks = {0};
        Blinker blinker = new Blinker(() -> ticks[0]++);
        blinker.start();
        blinker.start();
        // 1000 ms at one tick per 500 ms gives 2 ticks; the second start must not add a parallel
        // timer.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertEquals(2, ticks[0]);
        blinker.stop();
        blinker.stop();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        // After the double stop no more ticks arrive.
        assertEquals(2, ticks[0]);
        // 75 seconds formats as 1:15, and 3725 = 3600 + 120 + 5 formats as 1:02:05.
        assertEquals("0:00 1:15 1:02:05", TimeFormatter.format(0) + " " + TimeFormatter.format(75) + " " + TimeFormatter.format(3725));
    }
}

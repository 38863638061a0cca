/*
 * Tests the Radio231425 playlist manager by handling its intents synchronously and recording the
 * local broadcasts each one causes, in order. A stub HTTP server stands in for the online sources,
 * and names put into the gone set let a test make one of them missing. Most tests first install an
 * empty shell playlist as the loaded playlist, run EXPAND to fill it from resource arrays and save
 * it, then check status, contents, LOAD with a maximum age, cancel and a waiting AudioService. The
 * static loaded playlist is reset after each test. The last test checks Playlist advance, previous
 * and shuffle on a playlist built straight from the track arrays.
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

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {

    /**
     * File the expanded playlist is saved to and loaded from.
     */
    private static final String FILE = "Radio231425_playlist.json";
    /**
     * Playlist id the shell carries and that LOAD broadcasts back in PLAYLIST_ID.
     */
    private static final String OWNER = "net.mivorio.dev260045.app790948.Radio231425";

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<Intent> broadcasts = new ArrayList<>();
    /**
     * Passed to the stub server; the missing-playlist test puts playlist.m3u here and expects the
     * expansion to fail.
     */
    private final Set<String> gone = new HashSet<>();
    private HttpServer server;
    private Radio231425_PlaylistManager manager;

    @Before
    public void setUp() throws Exception {
        server = StationHarness.serveStubs(gone);
        IntentFilter filter = new IntentFilter();
        for (String action : new String[] {Radio231425_PlaylistManager.PLAYLIST_LOADED,
                Radio231425_PlaylistManager.PLAYLIST_NOT_LOADED, Radio231425_PlaylistManager.PLAYLIST_SAVED,
                Radio231425_PlaylistManager.PLAYLIST_EXPANDED, Radio231425_PlaylistManager.ERROR}) {
            filter.addAction(action);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
        manager = Robolectric.buildService(Radio231425_PlaylistManager.class).create().get();
    }

    @After
    public void tearDown() {
        server.stop(0);
        // The loaded playlist is static, so it is cleared for the next test.
        Radio231425_PlaylistManager.setLoadedPlaylist(null);
    }

    /** The empty playlist a station hands to the manager before EXPAND. */
    private static Playlist shell() {
        // A shell with path, source and id but no tracks; EXPAND fills it.
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(RuntimeEnvironment.getApplication());
        builder.path = "Radio231425/radio_playlist_790948_260045_231425";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.id = OWNER;
        return builder.build();
    }

    private Intent expand() {
        return new Intent(Radio231425_PlaylistManager.EXPAND)
                .putExtra(Radio231425_PlaylistManager.FILES_RES_ID, R.array.Radio231425_track_files)
                .putExtra(Radio231425_PlaylistManager.TITLES_RES_ID, R.array.Radio231425_track_titles)
                .putExtra(Radio231425_PlaylistManager.DESCRIPTIONS_RES_ID, R.array.Radio231425_track_descriptions)
                .putExtra(Radio231425_PlaylistManager.TRACK_TYPES_RES_ID, R.array.Radio231425_track_types)
                .putExtra(Radio231425_PlaylistManager.FILENAME, FILE)
                .putExtra(Radio231425_PlaylistManager.SAVE_AFTER_EXPANDING, true);
    }

    /**
     * maxAge is in milliseconds; a saved file older than this is reported as stale instead of
     * being loaded.
     */
    private Intent load(long maxAge) {
        return new Intent(Radio231425_PlaylistManager.LOAD)
                .putExtra(Radio231425_PlaylistManager.FILENAME, FILE)
                .putExtra(Radio231425_PlaylistManager.MAX_AGE_MILLISECS, maxAge);
    }

    /**
     * Clears old broadcasts, runs the intent on the test thread and idles so all resulting
     * broadcasts arrive; returns their actions in order.
     */
    private List<String> handle(Intent intent) {
        broadcasts.clear();
        manager.onHandleIntent(intent);
        shadowOf(Looper.getMainLooper()).idle();
        List<String> actions = new ArrayList<>();
        for (Intent broadcast : broadcasts) {
            actions.add(broadcast.getAction());
        }
        return actions;
    }

    @Test
    public void expandsSavesAndLoadsThePlaylist() {
        Radio231425_PlaylistManager.setLoadedPlaylist(shell());
        assertEquals(List.of(Radio231425_PlaylistManager.PLAYLIST_EXPANDED,
                Radio231425_PlaylistManager.PLAYLIST_SAVED), handle(expand()));
        assertEquals(PlaylistStatus.SAVED, Radio231425_PlaylistManager.readStatus(app));
        Playlist expanded = Radio231425_PlaylistManager.getLoadedPlaylist();
        // The expanded playlist has 5 items: item 0 a bundled asset, item 2 a live stream and item
        // 4 a remote track on the stub server.
        assertEquals(5, expanded.size());
        assertEquals(AudioItem.Type.ASSET, expanded.getItem(0).type);
        assertEquals(AudioItem.Type.LIVE_STREAM, expanded.getItem(2).type);
        assertEquals("Online track two", expanded.getItem(4).title);
        assertEquals("http://localhost:8790/track2.wav", expanded.getItem(4).uri);

        Radio231425_PlaylistManager.setLoadedPlaylist(null);
        // 86400000 ms is 24 hours, so the file just saved is fresh enough to load.
        assertEquals(List.of(Radio231425_PlaylistManager.PLAYLIST_LOADED), handle(load(86400000L)));
        assertEquals(OWNER,
                broadcasts.get(0).getStringExtra(Radio231425_PlaylistManager.PLAYLIST_ID));
        Playlist loaded = Radio231425_PlaylistManager.getLoadedPlaylist();
        assertEquals(5, loaded.size());
        // The folder set in the shell survives the save and load round trip.
        assertEquals("Radio231425/radio_playlist_790948_260045_231425", loaded.folder);
        assertEquals(expanded.getItem(3).uri, loaded.getItem(3).uri);
        assertEquals(AudioItem.Type.REMOTE, loaded.getItem(3).type);
    }

    @Test
    public void aTooOldFileIsNotLoaded() throws Exception {
        Radio231425_PlaylistManager.setLoadedPlaylist(shell());
        handle(expand());
        // Sleeping 20 ms makes the saved file older than the 5 ms limit used next.
        Thread.sleep(20);
        assertEquals(List.of(Radio231425_PlaylistManager.PLAYLIST_NOT_LOADED), handle(load(5)));
        assertEquals(PlaylistStatus.STALE.name(),
                broadcasts.get(0).getStringExtra(Radio231425_PlaylistManager.STATUS));
    }

    @Test
    public void aMissingOnlinePlaylistFailsTheExpansion() {
        gone.add("playlist.m3u");
        Radio231425_PlaylistManager.setLoadedPlaylist(shell());
        assertEquals(List.of(Radio231425_PlaylistManager.ERROR), handle(expand()));
        assertEquals(PlaylistStatus.ERROR_EXPANDING.name(),
                broadcasts.get(0).getStringExtra(Radio231425_PlaylistManager.STATUS));
        // The failure is both broadcast and kept as the stored status.
        assertEquals(PlaylistStatus.ERROR_EXPANDING, Radio231425_PlaylistManager.readStatus(app));
    }

    @Test
    public void aPlayerWaitingForTheStationGetsTheExpandedPlaylist() {
        // Every source gets a 60 second duration, so playback is still running when the test
        // checks it.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        AudioService audio = Robolectric.buildService(AudioService.class).create().get();
        String extra = "net.mivorio.dev260045.app790948.extra.";
        Intent load = new Intent(Radio231425_PlaylistManager.LOAD).setClass(app, Radio231425_PlaylistManager.class);
        // The player asks for track 4 of OWNER before that playlist exists, handing over an intent
        // that would load it.
        audio.onStartCommand(new Intent(audio.getPlayAction()).putExtra(extra + "TRACK_INDEX", 4)
                .putExtra(extra + "PLAYLIST_ID", OWNER)
                .putExtra(extra + "PLAYLIST_LOAD_INTENT", PendingIntent.getService(app, 0, load, PendingIntent.FLAG_IMMUTABLE)), 0, 1);
        Radio231425_PlaylistManager.setLoadedPlaylist(shell());
        // Expanding the shell is enough for the waiting player to receive the playlist and start
        // track 4.
        handle(expand());
        assertTrue(audio.isPlaying());
        assertEquals("http://localhost:8790/track2.wav", audio.getCurrentItem().uri);
    }

    @Test
    public void aCancelBeforeTheExpansionIsReportedOnce() {
        Radio231425_PlaylistManager.setLoadedPlaylist(shell());
        // The cancel reaches the manager through onStartCommand before the EXPAND job is handled.
        manager.onStartCommand(new Intent(Radio231425_PlaylistManager.CANCEL), 0, 1);
        // Only ERROR is broadcast, so the cancel is reported once and the expansion is not run.
        assertEquals(List.of(Radio231425_PlaylistManager.ERROR), handle(expand()));
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING, Radio231425_PlaylistManager.readStatus(app));
    }

    @Test
    public void advanceFollowsRepeatAndShuffle() {
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(app);
        // Built from the track arrays alone, this playlist has 4 items (indices 0 to 3), as the
        // wrap from 0 back to 3 shows.
        Playlist p = builder.addTracks(app, R.array.Radio231425_track_files, R.array.Radio231425_track_titles,
                R.array.Radio231425_track_descriptions, R.array.Radio231425_track_types).build();
        p.setCurrentIndex(3);
        p.advance(Playlist.AdvanceMode.AUTOMATIC);
        // With repeat OFF, an automatic advance past the last index gives -1, while a manual one
        // wraps to 0.
        assertEquals("OFF stops after the last track", -1, p.getCurrentIndex());
        p.setCurrentIndex(3);
        p.advance(Playlist.AdvanceMode.MANUAL);
        assertEquals("by hand it wraps", 0, p.getCurrentIndex());
        p.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        p.setCurrentIndex(3);
        p.advance(Playlist.AdvanceMode.AUTOMATIC);
        assertEquals(0, p.getCurrentIndex());
        p.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        p.setCurrentIndex(1);
        p.advance(Playlist.AdvanceMode.AUTOMATIC);
        // ONE_TRACK repeats only on automatic advance; a manual advance still moves from 1 to 2.
        assertEquals(1, p.getCurrentIndex());
        p.advance(Playlist.AdvanceMode.MANUAL);
        assertEquals(2, p.getCurrentIndex());
        p.setCurrentIndex(0);
        p.previous();
        assertEquals("previous wraps", 3, p.getCurrentIndex());
        p.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        // Fifty shuffled manual steps must never land on the current index and must stay within
        // the playlist.
        for (int i = 0; i < 50; i++) {
            int before = p.getCurrentIndex();
            p.advance(Playlist.AdvanceMode.MANUAL);
            assertNotEquals(before, p.getCurrentIndex());
            assertTrue(p.isValidIndex(p.getCurrentIndex()));
        }
    }
}

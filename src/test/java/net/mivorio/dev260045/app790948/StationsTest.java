/*
 * Runs every test below once for each station activity class listed in stations(), with the runner
 * passing each class to the constructor. JUnit builds a new instance per test, so each test gets
 * its own harness, started and opened in setUp and stopped in tearDown. Tests drive the UI through
 * the row, play, contextMenu and trackInfo helpers. After a click or menu selection they call
 * harness.runServices() before checking AudioService, Playlist or dialog state.
 */
package net.mivorio.dev260045.app790948;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.ParameterizedRobolectricTestRunner.Parameters;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.Arrays;
import java.util.List;

/**
 * The jobs of every station, each from the home screen: its tracks (two packaged tracks, a live
 * stream and the two entries of the online playlist), playback, the menus, track info, sharing,
 * the cache and the way back home.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class StationsTest {

    /**
     * The {0} name pattern labels each run with its station class, so a failure names the station
     * that broke; a new station needs only a new row here.
     */
    @Parameters(name = "{0}")
    public static List<Object[]> stations() {
        return Arrays.asList(new Object[][] {
                {Radio231425.class},
                {Radio231440.class},
                {Radio231685.class},
                {Radio231706.class},
                {Radio231594.class},
                {Radio231580.class},
                {Radio231566.class},
                {Radio231553.class},
                {Radio231560.class},
                {Radio231637.class},
                {Radio231651.class},
                {Radio231658.class},
                {Radio231671.class},
                {Radio231678.class},
                {Radio231481.class},
                {Radio231488.class},
                {Radio231495.class},
                {Radio231509.class},
                {Radio231601.class},
                {Radio231608.class},
                {Radio231615.class},
                {Radio231623.class},
                {Radio231630.class},
                {Radio231447.class},
                {Radio231454.class},
                {Radio231461.class},
                {Radio231468.class},
                {Radio231516.class},
                {Radio231523.class},
                {Radio231531.class},
                {Radio231538.class},
                {Radio231644.class},
                {Radio231699.class},
                {Radio231573.class},
                {Radio231587.class},
                {Radio231432.class},
                {Radio231545.class},
                {Radio231502.class},
                {Radio231418.class},
        });
    }

    /**
     * Fixed by the constructor; tests use its simple name for file names and action strings and
     * its full name for the playlist id.
     */
    private final Class<? extends Activity> station;
    /**
     * Per-instance, so start() and stop() always pair on the same harness within one test.
     */
    private final StationHarness harness = new StationHarness();
    private Activity activity;

    public StationsTest(Class<? extends Activity> station) {
        this.station = station;
    }

    /**
     * The harness is started before the station opens, and the activity that open() returns is the
     * one every test drives.
     */
    @Before
    public void setUp() throws Exception {
        harness.start();
        activity = harness.open(station);
    }

    @After
    public void tearDown() {
        // Runs after each test, also after a failed one, so no harness outlives its test.
        harness.stop();
    }

    /**
     * findViewHolderForAdapterPosition returns null for a position with no bound holder, so a row
     * that is not laid out ends in a NullPointerException rather than an assertion failure.
     */
    private View row(int position) {
        return ((RecyclerView) activity.findViewById(R.id.recycler)).findViewHolderForAdapterPosition(position).itemView;
    }

    /**
     * The click alone only requests playback; runServices() comes before returning so callers read
     * the service only after that step.
     */
    private void play(int position) throws Exception {
        row(position).performClick();
        harness.runServices();
    }

    /** Long-presses a row and picks the context menu entry with the given text. */
    private void contextMenu(int position, int textId) throws Exception {
        // The menu is filled by the row's own createContextMenu, so it holds exactly the entries
        // the row offers, without a real long-press.
        ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        row(position).createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            // Matches on the title text of the string resource, not on the item id; the first
            // matching entry wins and the method returns at once.
            if (item.getTitle().toString().equals(activity.getString(textId))) {
                activity.onContextItemSelected(item);
                harness.runServices();
                return;
            }
        }
        // Reached only when no title matched, failing with the text that was looked for.
        fail("no context menu entry " + activity.getString(textId));
    }

    /** Track info from a row's context menu; returns the info dialog once it shows. */
    private Dialog trackInfo(int position) throws Exception {
        contextMenu(position, R.string.audio_context_menu_track_info);
        // The dialog may appear only after the selection is handled, so this polls until the
        // latest dialog is a showing AlertDialog; a dismissed or non-AlertDialog keeps it waiting.
        harness.waitFor(() -> {
            Dialog dialog = ShadowDialog.getLatestDialog();
            return dialog instanceof AlertDialog && dialog.isShowing();
        });
        // Reads the latest dialog again after the wait; it is the one the condition saw unless
        // another dialog opened in between.
        return ShadowDialog.getLatestDialog();
    }

    /**
     * Fails with a ClassCastException or NullPointerException if the id is missing from the dialog
     * or is not a TextView.
     */
    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    @Test
    public void tracksAreExpandedSavedAndRefreshed() throws Exception {
        // Index 3 below is the first online entry, after the two packaged tracks and the live
        // stream at positions 0 to 2.
        assertEquals(5, StationHarness.rows(activity));
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);
        assertEquals("Online track one", ((PlaylistAdapter) list.getAdapter()).getItem(3).title);
        String name = station.getSimpleName();
        // The saved list is named after the station's simple class name, e.g.
        // Radio231425_playlist.json for the first station.
        assertTrue(new File(harness.app.getFilesDir(), name + "_playlist.json").isFile());

        shadowOf(activity).clickMenuItem(R.id.refresh);
        // peekNextStartedService leaves the intent queued, so the following runServices() still
        // handles it.
        assertEquals("net.mivorio.dev260045.app790948." + name + ".PlaylistManager.action.EXPAND",
                shadowOf(harness.app).peekNextStartedService().getAction());
        harness.runServices();
        // Still five rows after the refresh, so refreshing replaces the entries instead of adding
        // them a second time.
        assertEquals(5, StationHarness.rows(activity));
    }

    @Test
    public void controlsPlayPauseResumeStepAndStop() throws Exception {
        play(0);
        AudioService audio = harness.audio();
        assertTrue(audio.isPlaying());
        // The playlist id is the full class name, while the saved file uses the simple name.
        assertEquals(station.getName(), audio.getPlaylist().id);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.pause).getVisibility());
        assertEquals("0:00", ((TextView) activity.findViewById(R.id.time_current)).getText().toString());
        // Moves the main looper's clock three seconds so the position is at least 3 before the
        // pause, which the play step then checks.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(3));
        // Order matters: pause then play tests resuming, then from index 0 next gives 1, prev
        // gives 0, next gives 1 again, and stop ends playback.
        for (int id : new int[] {R.id.pause, R.id.play, R.id.next, R.id.prev, R.id.next, R.id.stop}) {
            activity.findViewById(id).performClick();
            harness.runServices();
            if (id == R.id.pause) {
                assertTrue(audio.isPaused());
            } else if (id == R.id.play) {
                // Play resumes the paused track where it stopped.
                assertTrue(audio.isPlaying());
                assertTrue(audio.getPosition() >= 3);
            } else if (id != R.id.stop) {
                // Expected index is 1 after next and 0 after prev, following the trace 0, 1, 0, 1.
                assertEquals(id == R.id.next ? 1 : 0, audio.getPlaylist().getCurrentIndex());
            }
        }
        assertTrue(audio.isStopped());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
    }

    @Test
    public void repeatShuffleAndShareFromTheMenu() throws Exception {
        // Row 2 is the live stream, so the shared text carries the stream's address.
        play(2);
        Playlist playing = harness.audio().getPlaylist();
        shadowOf(activity).clickMenuItem(R.id.repeat_mode_all);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, playing.repeatMode);
        shadowOf(activity).clickMenuItem(R.id.shuffle_mode_on);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, playing.shuffleMode);
        shadowOf(activity).clickMenuItem(R.id.share);
        // Takes the most recent activity intent, the one the share item started, off the recorded
        // queue.
        Intent shared = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, shared.getAction());
        assertTrue(shared.getStringExtra(Intent.EXTRA_TEXT).contains("http://localhost:8790/live.wav"));
    }

    /** The indicators step from the current mode: repeat one, all, off again; shuffle on, then off. */
    @Test
    public void indicatorsCycleRepeatAndToggleShuffle() throws Exception {
        play(0);
        Playlist playing = harness.audio().getPlaylist();
        // Each click steps from the current mode; the expected order ONE_TRACK, ALL_TRACKS, OFF
        // starts from the mode playback leaves and ends back at OFF.
        for (Playlist.RepeatMode mode : new Playlist.RepeatMode[] {Playlist.RepeatMode.ONE_TRACK,
                Playlist.RepeatMode.ALL_TRACKS, Playlist.RepeatMode.OFF}) {
            activity.findViewById(R.id.indicator_repeat).performClick();
            assertEquals(mode, playing.repeatMode);
        }
        for (Playlist.ShuffleMode mode : new Playlist.ShuffleMode[] {Playlist.ShuffleMode.SHUFFLE,
                Playlist.ShuffleMode.SEQUENTIAL}) {
            activity.findViewById(R.id.indicator_shuffle).performClick();
            assertEquals(mode, playing.shuffleMode);
        }
    }

    /**
     * A station opened to play a track while another one plays leaves that one playing, also when
     * the service answers the bind only after the list is in.
     */
    @Test
    public void aLaunchTrackWaitsForAStoppedService() throws Exception {
        play(0);
        ComponentName audioName = new ComponentName(harness.app, AudioService.class);
        // New binds to AudioService now report failure and never connect by themselves, so the
        // second activity's bind stays pending until the test delivers it.
        shadowOf(harness.app).declareComponentUnbindable(audioName);
        // A second instance of the station asked to play track 2 while track 0 still plays from
        // the first.
        Robolectric.buildActivity(station, new Intent(harness.app, station).putExtra("AutoPlayTrack", 2)).setup();
        harness.runServices();
        List<ServiceConnection> connections = shadowOf(harness.app).getBoundServiceConnections();
        // Hands the newest bound connection the binder of the running AudioService by hand, and
        // only after runServices(), so the answer comes after the list is loaded.
        connections.get(connections.size() - 1).onServiceConnected(audioName, harness.audio().onBind(new Intent()));
        harness.runServices();
        assertTrue(harness.audio().isPlaying());
        // Still index 0: the launch track did not replace the track already playing.
        assertEquals(0, harness.audio().getPlaylist().getCurrentIndex());
    }

    /** A packaged track's tags, through the station's own helpers: shown, and then no longer pending. */
    @Test
    public void trackInfoForAnAsset() throws Exception {
        // Row 0 is the first packaged track.
        Dialog dialog = trackInfo(0);
        assertEquals("Track one", text(dialog, R.id.title_text));
        assertEquals("Packaged track", text(dialog, R.id.description_text));
        Bundle state = new Bundle();
        InstrumentationRegistry.getInstrumentation().callActivityOnSaveInstanceState(activity, state);
        // The saved state must lack GettingTrackInfo, showing the lookup stopped counting as
        // pending once the dialog showed.
        assertFalse(state.containsKey("GettingTrackInfo"));
    }

    @Test
    public void trackInfoForTheLiveStreamShowsTheServerStatus() throws Exception {
        Dialog dialog = trackInfo(2);
        // endsWith allows any prefix before the song and artist the stream reports.
        assertTrue(text(dialog, R.id.title_text).endsWith("Stand-in Song - Loopback Band"));
        // Builds the expected bitrate line from the same string resource with 128, so the check
        // follows the resource's wording.
        assertTrue(text(dialog, R.id.shoutcast_text).contains(activity.getString(R.string.metadata_bitrate, 128)));
    }

    @Test
    public void sharesATrackFromItsContextMenu() throws Exception {
        // Unlike the menu share, which checks the stream address, this checks that the row's share
        // text names the entry.
        contextMenu(2, R.string.audio_context_menu_share);
        Intent shared = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, shared.getAction());
        assertTrue(shared.getStringExtra(Intent.EXTRA_TEXT).contains("Loopback live"));
    }

    /** The cache entries of the context menu (groups 11 and 19; the stations' menus do not offer them). */
    @Test
    public void downloadsAndPlaysFromTheCacheThenDeletes() throws Exception {
        String uri = "http://localhost:8790/track1.wav";
        // The builder only creates items with a chosen group and id; they go straight to
        // onContextItemSelected, with no row's createContextMenu involved.
        ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        activity.onContextItemSelected(menu.add(11, 3, 0, "download and play"));
        harness.runServices();
        assertTrue(harness.audio().isPlaying());
        assertEquals(uri, harness.audio().getCurrentItem().uri);
        AudioCacheService cache = (AudioCacheService) harness.service(AudioCacheService.class);
        assertTrue(cache.isCached(uri));
        File file = new File(cache.getFilePath(uri));
        // The cached file must match the served file's byte length, so a partial download fails
        // here.
        assertEquals(new File("stubs/radio/track1.wav").length(), file.length());

        activity.onContextItemSelected(menu.add(19, 3, 0, "delete"));
        harness.runServices();
        // The file goes on a background thread; the entry is updated back on the main thread.
        harness.waitFor(() -> !file.exists() && !cache.isCached(uri));
    }

    @Test
    public void upGoesBackHome() {
        // android.R.id.home is the id the action bar's Up button sends.
        shadowOf(activity).clickMenuItem(android.R.id.home);
        assertEquals(HomeActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        // The station finishes after starting HomeActivity, so it does not stay on the back stack.
        assertTrue(activity.isFinishing());
    }
}

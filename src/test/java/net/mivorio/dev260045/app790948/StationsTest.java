package net.mivorio.dev260045.app790948;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;
import android.widget.PopupMenu;

import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.ParameterizedRobolectricTestRunner.Parameters;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;
import java.util.List;

/**
 * Every station opens from the home screen, lists its tracks and plays one; a packaged track's
 * info, through the station's own helpers, is shown and then no longer pending.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class StationsTest {

    @Parameters(name = "{0}")
    public static List<Object[]> stations() {
        return Arrays.asList(new Object[][] {
                {Radio231425.class},
                {Radio231685.class},
                {Radio231706.class},
                {Radio231594.class},
                {Radio231580.class},
                {Radio231566.class},
                {Radio231553.class},
                {Radio231637.class},
                {Radio231651.class},
                {Radio231658.class},
                {Radio231671.class},
                {Radio231481.class},
                {Radio231488.class},
                {Radio231495.class},
                {Radio231509.class},
                {Radio231601.class},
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
        });
    }

    private final Class<? extends Activity> station;
    private final StationHarness harness = new StationHarness();

    public StationsTest(Class<? extends Activity> station) {
        this.station = station;
    }

    @Before
    public void setUp() throws Exception {
        harness.start();
    }

    @After
    public void tearDown() {
        harness.stop();
    }

    @Test
    public void opensListsAndPlays() throws Exception {
        Activity activity = harness.open(station);
        // Two packaged tracks, a live stream and the two entries of the online playlist.
        assertEquals(5, StationHarness.rows(activity));
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);
        list.findViewHolderForAdapterPosition(0).itemView.performClick();
        harness.runServices();
        StationHarness.idle();
        assertTrue(harness.audio().isPlaying());
        assertEquals(station.getName(), harness.audio().getPlaylist().id);
    }

    @Test
    public void shownInfoIsNotFetchedAgainAfterRecreation() throws Exception {
        Activity activity = harness.open(station);
        // Context menu group 6 is "track info"; the item id is the row.
        activity.onContextItemSelected(new PopupMenu(activity, new View(activity)).getMenu().add(6, 0, 0, ""));
        harness.waitFor(() -> {
            Dialog dialog = ShadowDialog.getLatestDialog();
            return dialog instanceof AlertDialog && dialog.isShowing();
        });
        Bundle state = new Bundle();
        InstrumentationRegistry.getInstrumentation().callActivityOnSaveInstanceState(activity, state);
        assertFalse(state.containsKey("GettingTrackInfo"));
    }

    @Test
    public void liveStreamInfoShowsTheServerStatus() throws Exception {
        Activity activity = harness.open(station);
        activity.onContextItemSelected(new PopupMenu(activity, new View(activity)).getMenu().add(6, 2, 0, ""));
        harness.waitFor(() -> {
            Dialog dialog = ShadowDialog.getLatestDialog();
            return dialog instanceof AlertDialog && dialog.isShowing();
        });
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(((TextView) dialog.findViewById(R.id.title_text)).getText().toString()
                .endsWith("Stand-in Song - Loopback Band"));
        TextView status = (TextView) dialog.findViewById(R.id.shoutcast_text);
        assertTrue(status.getText().toString().contains(activity.getString(R.string.metadata_bitrate, 128)));
    }

    @Test
    public void controlsPauseResumeStepAndStop() throws Exception {
        Activity activity = harness.open(station);
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);
        list.findViewHolderForAdapterPosition(0).itemView.performClick();
        harness.runServices();
        AudioService audio = harness.audio();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.pause).getVisibility());
        assertEquals("0:00", ((TextView) activity.findViewById(R.id.time_current)).getText().toString());
        for (int id : new int[] {R.id.pause, R.id.play, R.id.next, R.id.prev, R.id.next, R.id.stop}) {
            activity.findViewById(id).performClick();
            harness.runServices();
            if (id == R.id.pause) {
                assertTrue(audio.isPaused());
            } else if (id == R.id.play) {
                assertTrue(audio.isPlaying());
            } else if (id != R.id.stop) {
                assertEquals(id == R.id.next ? 1 : 0, audio.getPlaylist().getCurrentIndex());
            }
        }
        assertTrue(audio.isStopped());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
    }

    @Test
    public void repeatShuffleAndShareFromTheMenu() throws Exception {
        Activity activity = harness.open(station);
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);
        list.findViewHolderForAdapterPosition(2).itemView.performClick();
        harness.runServices();
        Playlist playing = harness.audio().getPlaylist();
        shadowOf(activity).clickMenuItem(R.id.repeat_mode_all);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, playing.repeatMode);
        shadowOf(activity).clickMenuItem(R.id.shuffle_mode_on);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, playing.shuffleMode);
        shadowOf(activity).clickMenuItem(R.id.share);
        Intent shared = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, shared.getAction());
        assertTrue(shared.getStringExtra(Intent.EXTRA_TEXT).contains("http://localhost:8790/live.wav"));
    }
}

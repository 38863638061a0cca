package net.mivorio.dev260045.app790948;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;

/** The jobs of station 231425, each from the home screen. */
@RunWith(RobolectricTestRunner.class)
public class Radio231425Test {

    private final StationHarness harness = new StationHarness();
    private Radio231425 station;

    @Before
    public void setUp() throws Exception {
        harness.start();
        station = harness.open(Radio231425.class);
    }

    @After
    public void tearDown() {
        harness.stop();
    }

    private View row(int position) {
        return ((RecyclerView) station.findViewById(R.id.recycler)).findViewHolderForAdapterPosition(position).itemView;
    }

    /** Long-presses a row and picks the context menu entry with the given text. */
    private void contextMenu(int position, int textId) throws Exception {
        ContextMenuBuilder menu = new ContextMenuBuilder(station);
        row(position).createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            if (item.getTitle().toString().equals(station.getString(textId))) {
                station.onContextItemSelected(item);
                harness.runServices();
                return;
            }
        }
        fail("no context menu entry " + station.getString(textId));
    }

    private String dialogText(int id) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    @Test
    public void tracksAreExpandedSavedAndRefreshed() throws Exception {
        assertEquals(5, StationHarness.rows(station));
        RecyclerView list = (RecyclerView) station.findViewById(R.id.recycler);
        assertEquals("Online track one", ((PlaylistAdapter) list.getAdapter()).getItem(3).title);
        assertTrue(new File(harness.app.getFilesDir(), "Radio231425_playlist.json").isFile());

        shadowOf(station).clickMenuItem(R.id.refresh);
        assertEquals("net.mivorio.dev260045.app790948.Radio231425.PlaylistManager.action.EXPAND",
                shadowOf(harness.app).peekNextStartedService().getAction());
        harness.runServices();
        assertEquals(5, StationHarness.rows(station));
    }

    @Test
    public void trackInfoForAnAsset() throws Exception {
        contextMenu(0, R.string.audio_context_menu_track_info);
        harness.waitFor(() -> ShadowDialog.getLatestDialog().findViewById(R.id.title_text) != null);
        assertEquals("Track one", dialogText(R.id.title_text));
        assertEquals("Packaged track", dialogText(R.id.description_text));
    }

    @Test
    public void sharesATrackFromItsContextMenu() throws Exception {
        contextMenu(2, R.string.audio_context_menu_share);
        Intent shared = shadowOf(station).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, shared.getAction());
        assertTrue(shared.getStringExtra(Intent.EXTRA_TEXT).contains("Loopback live"));

    }

    /** The cache entries of the context menu (groups 12 and 19; this station's menu does not offer them). */
    @Test
    public void downloadsToTheCacheAndDeletes() throws Exception {
        String uri = "http://localhost:8790/track1.wav";
        ContextMenuBuilder menu = new ContextMenuBuilder(station);
        station.onContextItemSelected(menu.add(12, 3, 0, "download"));
        harness.runServices();
        AudioCacheService cache = (AudioCacheService) harness.service(AudioCacheService.class);
        assertTrue(cache.isCached(uri));
        File file = new File(cache.getFilePath(uri));
        assertEquals(new File("stubs/radio/track1.wav").length(), file.length());

        station.onContextItemSelected(menu.add(19, 3, 0, "delete"));
        harness.runServices();
        // The file goes on a background thread; the entry is updated back on the main thread.
        harness.waitFor(() -> !file.exists() && !cache.isCached(uri));
    }

    @Test
    public void upGoesBackHome() {
        shadowOf(station).clickMenuItem(android.R.id.home);
        assertEquals(HomeActivity.class.getName(),
                shadowOf(station).getNextStartedActivity().getComponent().getClassName());
        assertTrue(station.isFinishing());
    }
}

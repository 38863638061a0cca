/*
 * Checks how track information is read and how a ringtone is set: a local HttpServer answers every
 * request to /7.html with whatever status code and page the test last passed to serve, while the
 * test drives the real fetch, tag and ringtone code. Each listener or callback call is appended to
 * the shared events list, so the assertions check both what was reported and in what order. The
 * server must be started before serve and fetch are used. Because the handler reads code and page
 * on every request, one server can answer several fetches differently within a test.
 */
package net.mivorio.dev260045.app790948;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {

    /**
     * Asset folder that the tag test opens and that the ringtone intents name.
     */
    private static final String FOLDER = "Radio231425/radio_playlist_790948_260045_231425";
    /**
     * Action and extra names are this class-name prefix followed by a suffix, so the filter and
     * intents below must use it too.
     */
    private static final String SERVICE = "net.mivorio.dev260045.app790948.SetRingtoneService.";

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<Object> events = new ArrayList<>();
    private HttpServer server;
    /**
     * Volatile because the server's handler thread reads these values, and serve writes them on
     * the test thread.
     */
    private volatile int code;
    private volatile byte[] page;

    @After
    public void stopServer() {
        if (server != null) {
            server.stop(0);
        }
    }

    /** Serves page with code at /7.html on 127.0.0.1 and returns a stream URL of that server. */
    private String startServer() throws Exception {
        // Port 0 lets the system pick a free port, which is why the URL is built from getAddress
        // afterwards.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/7.html", exchange -> {
            // The page is sent with its real length even for error codes, so a 404 still carries a
            // body.
            exchange.sendResponseHeaders(code, page.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(page);
            }
        });
        server.start();
        // The returned URL ends in /stream while only /7.html is handled, so the parsed results
        // below depend on MetadataFetchTask reaching /7.html from this URL.
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/stream";
    }

    private void serve(int code, String page) {
        this.code = code;
        this.page = page.getBytes(StandardCharsets.UTF_8);
    }

    /** Waits for the executed task and hands on its result. */
    private void await(AsyncTask<?, ?, ?> task) throws Exception {
        // Blocks until doInBackground finishes, or fails with a TimeoutException after 20 seconds;
        // the result is then posted to the main looper, and idling it runs onPostExecute, which
        // calls the listener.
        task.get(20, TimeUnit.SECONDS);
        shadowOf(getMainLooper()).idle();
    }

    private void fetch(String url) throws Exception {
        // Cleared so the events from each fetch start at index 0.
        events.clear();
        await(new MetadataFetchTask(new MetadataFetchTask.ResultListener() {
            @Override
            public void onError(String html, int code) {
                // An error adds two entries, the code and then the html argument.
                events.add(code);
                events.add(html);
            }

            @Override
            public void onResult(TrackInfo2 info) {
                events.add(info);
            }
        }).execute(url));
    }

    @Test
    public void statusPageIsParsed() throws Exception {
        String url = startServer();
        serve(200, new String(Files.readAllBytes(Paths.get("stubs/radio/7.html")), StandardCharsets.UTF_8));
        fetch(url);
        // A good page gives exactly one event: a single onResult call and no onError.
        assertEquals(1, events.size());
        TrackInfo2 info = (TrackInfo2) events.get(0);
        assertEquals(1, info.status);
        assertEquals(3, info.currentListeners);
        assertEquals(7, info.peakListeners);
        assertEquals(32, info.maxListeners);
        assertEquals(5, info.uniqueListeners);
        assertEquals(128, info.bitrate);
        assertEquals("Stand-in Song - Loopback Band", info.getSongTitle());

        // The title comes after the numeric fields and keeps its own comma, so "Off, Air" is not
        // split.
        serve(200, "<html><body>0,0,2,32,0,0,Off, Air</body></html>");
        fetch(url);
        info = (TrackInfo2) events.get(0);
        assertEquals(0, info.status);
        assertEquals("Off, Air", info.getSongTitle());
    }

    @Test
    public void badStatusPagesGiveTheirCodes() throws Exception {
        String url = startServer();
        serve(200, "<html><body>SHOUTcast is down</body></html>");
        fetch(url);
        // A 200 page without the numeric list gives code -1 and the URL as the html argument,
        // followed by an onResult with the empty info.
        assertEquals(List.of(-1, url, TrackInfo2.empty()), events);

        serve(404, "not found");
        fetch(url);
        // Any non-200 answer gives code -3.
        assertEquals(List.of(-3, url, TrackInfo2.empty()), events);

        server.stop(0);
        // Cleared so that stopServer does not stop this server a second time.
        server = null;
        // With nothing listening, the connection fails and the code is -2; assertSame shows that
        // empty() returns one shared instance.
        fetch(url);
        assertEquals(-2, events.get(0));
        assertSame(TrackInfo2.empty(), events.get(2));
    }

    @Test
    public void tagsAreReadOrNull() throws Exception {
        TrackInfoCallback callback = events::add;
        AssetFileDescriptor file = app.getAssets().openFd(FOLDER + "/track_one.wav");
        // The shadow finds metadata only for an equal DataSource, so it is built from the
        // descriptor, offset and length that the task is expected to use.
        DataSource source = DataSource.toDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength());
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_TITLE, "One");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Band");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
        await(new AssetInfoTask(callback).execute(file));
        TrackInfo info = (TrackInfo) events.get(0);
        assertEquals("One", info.title);
        assertEquals("Band", info.artist);
        // A tag with no metadata comes back as an empty string, not null.
        assertEquals("", info.album);
        assertEquals("1999", info.year);

        String url = "http://127.0.0.1:1/missing.mp3";
        // The shadow throws for this URL with an empty header map, so the stream task's failure is
        // reported as a null info.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(url, new HashMap<>()),
                new IllegalArgumentException());
        await(new StreamInfoTask(callback).execute(url));
        // Index 1, because events was not cleared after the asset result.
        assertNull(events.get(1));
    }

    @Test
    public void ringtoneIsSetForAnAssetAndRefusedForAStream() throws Exception {
        List<String> actions = new ArrayList<>();
        IntentFilter filter = new IntentFilter(SERVICE + "RINGTONE_SET");
        filter.addAction(SERVICE + "ERROR");
        // IntentFilter matching needs every category of the broadcast to be in the filter.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                actions.add(intent.getAction());
            }
        }, filter);
        SetRingtoneService service = Robolectric.setupService(SetRingtoneService.class);

        service.onHandleIntent(ringtoneIntent(new AudioItem("Live", "", "http://127.0.0.1:1/live", AudioItem.Type.LIVE_STREAM)));
        service.onHandleIntent(ringtoneIntent(new AudioItem("One", "", "track_one.wav", AudioItem.Type.ASSET)));
        // LocalBroadcastManager delivers through a main-thread handler, so receivers run only when
        // the looper is idled.
        shadowOf(getMainLooper()).idle();

        // The live stream is refused with ERROR before the asset is accepted; the list follows the
        // order of the two calls.
        assertEquals(List.of(SERVICE + "ERROR", SERVICE + "RINGTONE_SET"), actions);
        ContentResolver resolver = app.getContentResolver();
        // The system ringtone setting now holds the content URI that the service inserted.
        Uri uri = Uri.parse(Settings.System.getString(resolver, Settings.System.RINGTONE));
        try (InputStream in = resolver.openInputStream(uri);
             Cursor row = resolver.query(uri, new String[]{MediaStore.Audio.AudioColumns.IS_RINGTONE,
                     MediaStore.MediaColumns.RELATIVE_PATH}, null, null, null)) {
            assertEquals(844, in.readAllBytes().length);
            assertTrue(row.moveToFirst());
            assertEquals(1, row.getInt(0));
            // Slashes are stripped because RELATIVE_PATH may carry a trailing separator.
            assertEquals(Environment.DIRECTORY_RINGTONES, row.getString(1).replace("/", ""));
        }
    }

    private Intent ringtoneIntent(AudioItem item) {
        return new Intent(app, SetRingtoneService.class)
                .putExtra(SERVICE + "AUDIO_ITEM", item)
                .putExtra(SERVICE + "AUDIO_FOLDER", FOLDER)
                .putExtra(SERVICE + "RINGTONE_TYPE", 1);
    }
}

package net.mivorio.dev260045.app790948;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import android.widget.ListView;

import com.sun.net.httpserver.HttpServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * Runs the app as the system would for the station tests: serves stubs/radio on localhost:8790,
 * opens a station from the home screen and runs the services that the app starts.
 */
final class StationHarness {

    final Application app = RuntimeEnvironment.getApplication();
    /**
     * One instance per service class, created on first use and then reused, so state carries from
     * one intent to the next.
     */
    final Map<Class<?>, Service> services = new HashMap<>();
    HttpServer server;
    HomeActivity home;

    void start() throws Exception {
        server = serveStubs(java.util.Collections.emptySet());
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        // The binder comes from the same AudioService instance that runServices feeds, so bound
        // callers and started intents share one player.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class),
                audio().onBind(new Intent()));
    }

    /** Serves stubs/radio on the station data's port; the named files answer 404. */
    static HttpServer serveStubs(java.util.Set<String> gone) throws Exception {
        HttpServer server = bind();
        server.createContext("/", exchange -> {
            // The request path is resolved under stubs/radio, relative to the working directory of
            // the test run.
            File file = new File("stubs/radio", exchange.getRequestURI().getPath());
            boolean found = file.isFile() && !gone.contains(file.getName());
            byte[] body = found ? Files.readAllBytes(file.toPath()) : new byte[0];
            // A length of -1 means the 404 response carries no body.
            exchange.sendResponseHeaders(found ? 200 : 404, found ? body.length : -1);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        return server;
    }

    /** The test server on the port the station data names; another test run may hold it a while. */
    private static HttpServer bind() throws Exception {
        // Tries once every 100 ms; after 601 attempts, about 60 s, the BindException is rethrown.
        for (int tries = 0; ; tries++) {
            try {
                return HttpServer.create(new InetSocketAddress("127.0.0.1", 8790), 0);
            } catch (java.net.BindException e) {
                if (tries == 600) {
                    throw e;
                }
                Thread.sleep(100);
            }
        }
    }

    void stop() {
        server.stop(0);
    }

    AudioService audio() {
        return (AudioService) service(AudioService.class);
    }

    Service service(Class<?> type) {
        return services.computeIfAbsent(type,
                t -> Robolectric.buildService(t.asSubclass(Service.class)).create().get());
    }

    /** Opens a station from the home screen as a tap on its row does, and runs what it starts. */
    <T extends Activity> T open(Class<T> station) throws Exception {
        home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        // The first child of the content view is expected to be the station list.
        ListView list = (ListView) ((ViewGroup) home.findViewById(android.R.id.content)).getChildAt(0);
        String title = app.getPackageManager().getActivityInfo(new ComponentName(app, station), 0)
                .loadLabel(app.getPackageManager()).toString();
        int row = -1;
        // The last row with the station's label wins; the assert only requires at least one.
        for (int i = 0; i < list.getCount(); i++) {
            if (title.equals(list.getItemAtPosition(i))) {
                row = i;
            }
        }
        assertTrue(title + " is listed at home", row >= 0);
        // The home screen's click handler starts the station, and that started intent is what
        // builds the station activity.
        list.performItemClick(null, row, row);
        Intent intent = shadowOf(home).getNextStartedActivity();
        ActivityController<T> controller = Robolectric.buildActivity(station, intent).setup();
        runServices();
        return controller.get();
    }

    /** Hands every intent the app started to its service, until none is left. */
    void runServices() throws Exception {
        idle();
        // Idling after each intent lets services started while it is handled join the queue; the
        // loop ends once none is pending.
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; idle()) {
            Class<?> type = Class.forName(intent.getComponent().getClassName());
            Service service = service(type);
            if (service instanceof IntentService) {
                // The method must be declared on the service class itself. Calling it by
                // reflection runs the work on the test thread instead of the IntentService worker.
                Method handle = type.getDeclaredMethod("onHandleIntent", Intent.class);
                handle.setAccessible(true);
                handle.invoke(service, intent);
            } else {
                service.onStartCommand(intent, 0, 1);
            }
        }
    }

    /** Idles the main thread until the condition holds (background tasks finish on their own threads). */
    void waitFor(BooleanSupplier condition) throws Exception {
        // Up to 2000 rounds of 10 ms, about 20 s, before the final assert fails.
        for (int i = 0; i < 2000 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
            idle();
        }
        assertTrue("condition reached", condition.getAsBoolean());
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static int rows(Activity station) {
        RecyclerView.Adapter<?> adapter = ((RecyclerView) station.findViewById(R.id.recycler)).getAdapter();
        // A station with no adapter yet counts as zero rows.
        return adapter == null ? 0 : adapter.getItemCount();
    }
}

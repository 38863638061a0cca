/*
 * Tests the home screen under Robolectric with native graphics, so drawing the window yields real
 * pixels. The first test starts whatever activity the package manager names as the launcher. It
 * gathers the visible texts depth-first, writes a PNG of the window and checks that the rows match
 * the sorted labels of the declared activities whose class name ends in Radio followed by digits.
 * The second test adds made-up activities to the shadow package manager. It then checks the
 * ordering and filtering of HomeActivity's ListView and which activity a tap starts.
 */
package net.mivorio.dev260045.app790948;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Starts the app from its launcher activity, prints the texts on the screen and writes a
 * screenshot to target/screen.png (mvn -q test -Dtest=AppScreenTest). The launcher is the home
 * screen, so this is also its test.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppScreenTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void launcherShowsTheStations() throws Exception {
        PackageManager packageManager = app.getPackageManager();
        // The test assumes a launcher intent exists; its component's class name is what gets
        // instantiated on the next line.
        Intent launch = packageManager.getLaunchIntentForPackage(app.getPackageName());
        // setup() drives the activity through create, start, resume and visible, so the decor view
        // is laid out and has a size before it is measured and drawn below.
        Activity activity = Robolectric.buildActivity(
                Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup().get();
        View screen = activity.getWindow().getDecorView();
        List<String> texts = new ArrayList<>();
        collectTexts(screen, texts);
        System.out.println("On screen: " + texts);
        // The bitmap takes the decor view's laid-out width and height; a zero size here would make
        // createBitmap throw.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }

        // The app name shown as the title is removed first, so what is left in texts should be
        // only the list rows; assertTrue fails if the title was not on screen.
        assertTrue(texts.remove(app.getString(R.string.app_name)));
        List<String> stations = new ArrayList<>();
        for (ActivityInfo info : packageManager.getPackageInfo(app.getPackageName(),
                PackageManager.GET_ACTIVITIES).activities) {
            // Only classes whose simple name is Radio plus digits count, e.g. ".Radio231425"
            // matches while ".RadioSettings" does not.
            if (info.name.matches(".*\\.Radio\\d+")) {
                stations.add(info.loadLabel(packageManager).toString());
            }
        }
        // Sorting by label gives the order the home list is expected to show.
        Collections.sort(stations);
        // The rows that fit on the screen, in label order.
        assertEquals(stations.subList(0, Math.min(stations.size(), texts.size())), texts);
        // The subList check alone passes when no rows are shown (subList(0, 0) equals an empty
        // list), so this ties an empty screen to having no stations.
        assertEquals(stations.isEmpty(), texts.isEmpty());
    }

    @Test
    public void listsStationActivitiesByLabelAndOpensTheTappedOne() {
        // The two stations are added out of label order, and RadioSettings has no digits after
        // Radio, so it must be filtered out.
        addActivity("Radio231499", "ZZ station");
        addActivity("Radio231498", "A station");
        addActivity("RadioSettings", "Not a station");
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        // This relies on the home layout being a ListView as the first child of the content frame.
        ListView list = (ListView) ((ViewGroup) home.findViewById(android.R.id.content)).getChildAt(0);
        int last = list.getCount() - 1;
        assertEquals("A station", list.getItemAtPosition(0));
        assertEquals("ZZ station", list.getItemAtPosition(last));
        for (int i = 0; i < list.getCount(); i++) {
            assertNotEquals("Not a station", list.getItemAtPosition(i));
        }

        // Position and id are both the last row, which after sorting is "ZZ station", so
        // Radio231499 must be the started activity.
        list.performItemClick(null, last, last);
        assertEquals(app.getPackageName() + ".Radio231499",
                shadowOf(home).getNextStartedActivity().getComponent().getClassName());
    }

    /**
     * Registers the activity with the shadow package manager; nonLocalizedLabel is what loadLabel
     * returns, so the label appears as given.
     */
    private void addActivity(String simpleName, String label) {
        ActivityInfo info = new ActivityInfo();
        info.packageName = app.getPackageName();
        info.name = app.getPackageName() + "." + simpleName;
        info.nonLocalizedLabel = label;
        shadowOf(app.getPackageManager()).addOrUpdateActivity(info);
    }

    private static void collectTexts(View view, List<String> texts) {
        // A hidden or gone view is skipped together with its whole subtree.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Empty texts are left out, and texts are collected in depth-first view order.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectTexts(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }
}

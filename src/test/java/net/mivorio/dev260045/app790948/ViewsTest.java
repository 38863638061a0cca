/*
 * Checks three pieces of view setup: Glide finding the app's module through the manifest,
 * ScrimInsetsFrameLayout painting only the area of its insets, and DetachingRecyclerView clearing
 * its adapter once it leaves the window. The native graphics mode makes draw write real pixels
 * into the bitmap, so colours can be read back.
 */
package net.mivorio.dev260045.app790948;

import static org.junit.Assert.*;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.bumptech.glide.module.GlideModule;
import com.bumptech.glide.module.ManifestParser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ViewsTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void glideFindsTheModuleInTheManifest() {
        // ManifestParser builds one module for each manifest meta-data entry whose value is
        // GlideModule.
        List<GlideModule> modules = new ManifestParser(app).parse();
        assertEquals(1, modules.size());
        assertTrue(modules.get(0) instanceof GlideConfiguration);
    }

    @Test
    public void scrimIsDrawnOverTheInsetsOnly() {
        ScrimInsetsFrameLayout layout = new ScrimInsetsFrameLayout(app, Robolectric.buildAttributeSet()
                .addAttribute(R.attr.insetForeground, "#ff00ff00").build());
        // With no insets there is nothing to paint, so the view skips drawing until
        // fitSystemWindows supplies a 10-pixel top inset.
        assertTrue(layout.willNotDraw());
        layout.fitSystemWindows(new Rect(0, 10, 0, 0));
        assertFalse(layout.willNotDraw());
        layout.layout(0, 0, 50, 50);
        Bitmap bitmap = Bitmap.createBitmap(50, 50, Bitmap.Config.ARGB_8888);
        layout.draw(new Canvas(bitmap));
        // y=5 lies inside the 10-pixel top inset and gets the opaque green foreground; y=30 lies
        // below it and stays transparent 0.
        assertEquals(Color.GREEN, bitmap.getPixel(25, 5));
        assertEquals(0, bitmap.getPixel(25, 30));
    }

    @Test
    public void recyclerViewDropsItsAdapterWhenDetached() {
        FrameLayout root = new FrameLayout(app);
        DetachingRecyclerView list = new DetachingRecyclerView(app);
        list.setLayoutManager(new LinearLayoutManager(app));
        list.setAdapter(new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            @Override public RecyclerView.ViewHolder onCreateViewHolder(android.view.ViewGroup p, int t) {
                return new RecyclerView.ViewHolder(new TextView(app)) { };
            }
            @Override public void onBindViewHolder(RecyclerView.ViewHolder h, int i) { }
            @Override public int getItemCount() { return 1; }
        });
        // The root is put into an activity first so that adding the list attaches it to a window,
        // and removing it triggers the detach callback.
        Robolectric.buildActivity(android.app.Activity.class).setup().get().setContentView(root);
        root.addView(list);
        root.removeView(list);
        assertNull(list.getAdapter());
    }
}

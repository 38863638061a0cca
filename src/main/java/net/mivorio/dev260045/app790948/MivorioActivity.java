package net.mivorio.dev260045.app790948;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the station screens: sets the content view and the action bar up before a subclass's
 * onCreate goes on, offers up navigation to the parent screen, and tells the subclass when the
 * toolbar colours are known and when to load its ads.
 */
public abstract class MivorioActivity extends AppCompatActivity {

    /**
     * Set once per activity instance, so a recreated screen loads its ads again.
     */
    private boolean adLoadPosted;

    /** Checks the activity's theme by name; the parent screen is reached from the action bar. */
    public static class ThemeChecker {

        /**
         * Whether the context's theme is the named kind. "material" is an AppCompat (material)
         * theme, the one that defines colorPrimary and has an action bar with an up button.
         */
        public boolean isReachable(Context context, String themeName) {
            // Both checks must hold; resolveAttribute is false when the theme lacks colorPrimary.
            return "material".equals(themeName)
                    && context.getTheme().resolveAttribute(R.attr.colorPrimary, new TypedValue(), true);
        }
    }

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract boolean getHandleCustomWindowColor();

    /** Class names of the parent screens; up goes to the first. */
    public abstract String[] getParentClassNamesArray();

    protected abstract boolean isDetailActivity();

    protected abstract boolean isParentReachable();

    protected abstract boolean isToolbarEnabled();

    /** Sets the layout; called from onCreate before anything else looks up a view. */
    protected abstract void setContentView();

    /**
     * The toolbar colours: -1 for a colour that is not known, which the subclass then takes from
     * the toolbar theme.
     */
    protected abstract void onToolbarSwatchReady(int backgroundColor, int foregroundColor);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs inside super.onCreate, so the views already exist when the rest of a subclass's
        // onCreate runs.
        setContentView();
        ActionBar actionBar = getSupportActionBar();
        // With no action bar, or with the toolbar disabled, no up button is shown.
        if (actionBar != null && isToolbarEnabled()) {
            actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // The action bar has no image to take a swatch from, so no colour is known.
        onToolbarSwatchReady(-1, -1);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Ads load once the screen is showing, after the first resume.
        if (!adLoadPosted) {
            adLoadPosted = true;
            // Posting defers the load until after onResume returns, on the main thread.
            getWindow().getDecorView().post(new Runnable() {
                @Override
                public void run() {
                    onDelayedAdLoad();
                }
            });
        }
    }

    /** Subclasses load their ads here; the base has none. */
    public void onDelayedAdLoad() {
    }

    protected void setToolbarTitle(int titleResId) {
        setTitle(titleResId);
    }

    /** Called by subclasses after inflating their menu; the base adds no items of its own. */
    public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean withBaseItems) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // The array needs at least one entry, or this throws.
            Intent parent = new Intent().setClassName(this, getParentClassNamesArray()[0]);
            // Reuses a parent already in the task and clears the screens above it instead of
            // stacking a new copy; finish() then ends this screen.
            parent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startActivity(parent);
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}

package net.mivorio.dev260045.app790948;

import android.content.Context;
import android.graphics.Color;
import android.support.v4.graphics.ColorUtils;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/**
 * Colours for the playback controls, taken from the toolbar theme the activity theme names.
 */
public final class ThemeUtils {

    private ThemeUtils() {
    }

    /** The resource id the theme attribute points at, 0 if the theme does not set it. */
    public static int getThemeResId(Context context, int attrResId) {
        TypedValue value = new TypedValue();
        // An attribute that resolves to a plain value rather than a resource reference also yields
        // 0.
        return context.getTheme().resolveAttribute(attrResId, value, true) ? value.resourceId : 0;
    }

    /** The background colour of a toolbar drawn with the given theme (its colorPrimary). */
    public static int obtainTheme(Context context, int themeResId) {
        TypedValue value = new TypedValue();
        new ContextThemeWrapper(context, themeResId).getTheme().resolveAttribute(R.attr.colorPrimary, value, true);
        return value.data;
    }

    /** A text and icon colour that reads on the background: white on dark, black on light. */
    public static int getTextColor(int background) {
        // This is relative luminance, not plain brightness. Mid grey #808080 comes out near 0.22,
        // so it still gets white.
        return ColorUtils.calculateLuminance(background) < 0.5 ? Color.WHITE : Color.BLACK;
    }

    /** The colour a little blended into the background, for the secondary controls. */
    public static int getTintColor(int background, int color) {
        // 70% colour and 30% background. White over black gives 178 per channel, 0xFFB2B2B2.
        return ColorUtils.blendARGB(color, background, 0.3f);
    }
}

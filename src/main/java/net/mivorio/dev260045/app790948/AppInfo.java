package net.mivorio.dev260045.app790948;

import android.content.Context;

/**
 * The app's name, for the share text when no track is playing.
 */
public final class AppInfo {

    private AppInfo() {
    }

    /** The string resource of the app's label. */
    public static int getAppNameResId(Context context) {
        // labelRes is 0 when the app's label is a literal string rather than a resource.
        return context.getApplicationInfo().labelRes;
    }

    public static String getAppName(Context context, int nameResId) {
        return context.getString(nameResId);
    }
}

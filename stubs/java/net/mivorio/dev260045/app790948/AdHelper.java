package net.mivorio.dev260045.app790948;

import android.content.Context;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service, which is not rebuilt here: it shows no ad, so the ad container
 * stays empty.
 */
public final class AdHelper {

    private AdHelper() {
    }

    /** Would put a content ad into the container. */
    public static void loadContentAd(Context context, LinearLayout container) {
    }

    /** Would refresh the ads when the screen comes back. */
    public static void refresh() {
    }
}

/*
 * Reads the player type stored under "player_type" in the default preferences, falling back to
 * STREAM; valueOf throws for a stored name matching no PlayerType.
 */
package net.mivorio.dev260045.app790948;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * The podcast settings kept in the app's default preferences.
 */
public class PodcastPreferences {

    private static final String PLAYER_TYPE = "player_type";

    public static PlayerType getPlayerType(Context context) {
        String name = PreferenceManager.getDefaultSharedPreferences(context)
                .getString(PLAYER_TYPE, PlayerType.STREAM.name());
        return PlayerType.valueOf(name);
    }
}

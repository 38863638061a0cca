package net.mivorio.dev260045.app790948;

import java.util.Locale;

/**
 * Formats a playback position for the time label.
 */
public class TimeFormatter {

    /** Seconds as "M:SS", or "H:MM:SS" from one hour on. */
    public static String format(int seconds) {
        // Hours are never folded into days: 90000 gives "25:00:00".
        int hours = seconds / 3600;
        int minutes = seconds / 60 % 60;
        int secs = seconds % 60;
        // Locale.US keeps the digits ASCII whatever the device locale.
        return hours > 0 ? String.format(Locale.US, "%d:%02d:%02d", hours, minutes, secs)
                : String.format(Locale.US, "%d:%02d", minutes, secs);
    }
}

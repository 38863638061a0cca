package net.mivorio.dev260045.app790948;

/**
 * A live stream's status, as its server's Shoutcast status page (7.html) gives it. The shared
 * empty() instance stands for "no status" and is compared by identity.
 */
public class TrackInfo2 extends TrackInfo {

    /**
     * All zero and untitled. Callers test for it with ==, so another all-zero instance does not
     * count as empty.
     */
    private static final TrackInfo2 EMPTY = new TrackInfo2(0, 0, 0, 0, 0, 0, "");

    public final int currentListeners;
    /** Not 0 when the stream's source is online. */
    public final int status;
    public final int peakListeners;
    public final int maxListeners;
    public final int uniqueListeners;
    public final int bitrate;
    private final String songTitle;

    /** The values in the order of the status page. */
    TrackInfo2(int currentListeners, int status, int peakListeners, int maxListeners,
               int uniqueListeners, int bitrate, String songTitle) {
        this.currentListeners = currentListeners;
        this.status = status;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.uniqueListeners = uniqueListeners;
        this.bitrate = bitrate;
        // A null title is stored as "", so getSongTitle never returns null.
        this.songTitle = songTitle == null ? "" : songTitle;
    }

    public static TrackInfo2 empty() {
        return EMPTY;
    }

    /** The song now playing; "" when the server names none. */
    public String getSongTitle() {
        return songTitle;
    }
}

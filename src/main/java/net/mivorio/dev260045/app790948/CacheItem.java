package net.mivorio.dev260045.app790948;

/**
 * One entry of the audio cache, keyed by the track's URI: where its download is stored, whether
 * the download is complete, and what is happening to it.
 */
public class CacheItem {

    /**
     * Covers both the download and the playback of the cached track.
     */
    public enum CacheState {
        NONE,
        QUEUED,
        DOWNLOADING,
        DOWNLOADED,
        CANCELLED,
        ERROR,
        READY,
        PLAYING,
        STREAMING,
        PAUSED,
        STOPPED
    }

    /**
     * One instance serves every absent key, so a change made to it would show for all of them.
     */
    private static final CacheItem EMPTY = new CacheItem();

    /** True once the file at fileName holds the whole download. */
    public boolean saved;

    /** The path of the downloaded file ("" until a download is queued). */
    public String fileName = "";

    public CacheState state = CacheState.NONE;

    int progress;

    /** The item reported for a key the cache does not hold. It is shared: read it only. */
    public static CacheItem empty() {
        return EMPTY;
    }
}

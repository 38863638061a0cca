package net.mivorio.dev260045.app790948;

/**
 * The tags of a packaged or remote audio file, read by AssetInfoTask or StreamInfoTask. A tag
 * the file does not hold is "".
 */
public class TrackInfo {

    /**
     * readTags turns a missing tag into "", and these defaults keep the same rule before any read.
     */
    public String title = "";
    public String artist = "";
    public String album = "";
    public String year = "";
    /** No tag fills it: MediaMetadataRetriever reads no comment. */
    public String description = "";
    public String genre = "";
}

package net.mivorio.dev260045.app790948;

/**
 * Takes the tags that AssetInfoTask or StreamInfoTask read, on the main thread.
 */
public interface TrackInfoCallback {

    /** info is null when the file's tags could not be read. */
    void onTrackInfo(TrackInfo info);
}

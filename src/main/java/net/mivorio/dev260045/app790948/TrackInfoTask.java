package net.mivorio.dev260045.app790948;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;

/**
 * Base of the track-info lookups: MetadataFetchTask (a live stream's status page), AssetInfoTask
 * and StreamInfoTask (the tags of a packaged or remote file). The work runs in the background; the
 * result is handed on in onPostExecute, on the main thread.
 */
public abstract class TrackInfoTask<P> extends AsyncTask<P, Void, TrackInfo> {

    /** Takes any task's result as a stream status. */
    public interface Listener {

        /**
         * info is null when the lookup failed; a tag task's result, which holds no status, comes
         * as TrackInfo2.empty().
         */
        void onTrackInfo(TrackInfo2 info);
    }

    /**
     * Exactly one of these two is set, chosen by the constructor used.
     */
    private final Listener listener;
    private final TrackInfoCallback callback;

    protected TrackInfoTask(Listener listener) {
        this.listener = listener;
        this.callback = null;
    }

    protected TrackInfoTask(TrackInfoCallback callback) {
        this.listener = null;
        this.callback = callback;
    }

    @Override
    protected void onPostExecute(TrackInfo info) {
        // The callback gets the result as it came, a TrackInfo2 included.
        if (callback != null) {
            callback.onTrackInfo(info);
        }
        if (listener != null) {
            // A null result stays null, because the cast of null succeeds. A plain TrackInfo from
            // a tag task becomes the shared empty status, so listeners can tell it from a failure.
            listener.onTrackInfo(info == null || info instanceof TrackInfo2
                    ? (TrackInfo2) info : TrackInfo2.empty());
        }
    }

    /** Reads the tags of the source that the retriever is set to, then releases it. */
    static TrackInfo readTags(MediaMetadataRetriever retriever) {
        TrackInfo info = new TrackInfo();
        info.title = tag(retriever, MediaMetadataRetriever.METADATA_KEY_TITLE);
        info.artist = tag(retriever, MediaMetadataRetriever.METADATA_KEY_ARTIST);
        info.album = tag(retriever, MediaMetadataRetriever.METADATA_KEY_ALBUM);
        info.year = tag(retriever, MediaMetadataRetriever.METADATA_KEY_YEAR);
        info.genre = tag(retriever, MediaMetadataRetriever.METADATA_KEY_GENRE);
        // All tags are read before the release. The caller must not use the retriever after this.
        release(retriever);
        return info;
    }

    static void release(MediaMetadataRetriever retriever) {
        // A failed release is swallowed, because the retriever is not used again either way.
        try {
            retriever.release();
        } catch (IOException | RuntimeException e) {
            // Nothing is left to free.
        }
    }

    private static String tag(MediaMetadataRetriever retriever, int key) {
        String value = retriever.extractMetadata(key);
        // extractMetadata returns null for a key the source lacks; "" keeps the TrackInfo fields
        // non-null.
        return value == null ? "" : value;
    }
}

package net.mivorio.dev260045.app790948;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of a packaged audio file: execute(getAssets().openFd(path)). The result is null
 * when the file is no readable audio. The descriptor is closed afterwards.
 */
public class AssetInfoTask extends TrackInfoTask<AssetFileDescriptor> {

    public AssetInfoTask(TrackInfoCallback callback) {
        super(callback);
    }

    public AssetInfoTask(Listener listener) {
        super(listener);
    }

    @Override
    protected TrackInfo doInBackground(AssetFileDescriptor... files) {
        // Only the first descriptor is used.
        AssetFileDescriptor file = files[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength());
            return readTags(retriever);
        } catch (RuntimeException e) {
            // The retriever is released here only when setting the source or reading the tags
            // throws; the success path hands it to readTags.
            release(retriever);
            return null;
        } finally {
            // Runs on every path, so the descriptor is closed whether or not the file held
            // readable audio.
            try {
                file.close();
            } catch (IOException e) {
                // Already closed.
            }
        }
    }
}

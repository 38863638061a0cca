package net.mivorio.dev260045.app790948;

import android.content.Context;
import android.webkit.URLUtil;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * The audio cache's entries by track URI (the key). AudioCacheLoader, AudioCacheSaver and
 * AudioCacheUpdater store it in an app-private file; they work on other threads, so access is
 * synchronized.
 */
public class AudioCacheMap {

    public interface EntryDeleteListener {
        void onDeleted(String fromUri, String toPath, boolean success);
    }

    public static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    EntryDeleteListener entryDeleteListener;

    CacheStatusListener statusListener;

    /**
     * Guarded by this map's lock; entry and isPathUsed rely on their callers holding it.
     */
    private final Map<String, CacheItem> items = new HashMap<>();

    public AudioCacheMap(EntryDeleteListener entryDeleteListener) {
        this.entryDeleteListener = entryDeleteListener;
    }

    public synchronized boolean hasItem(String key) {
        return items.containsKey(key);
    }

    public synchronized boolean isCached(String key) {
        return getItem(key).saved;
    }

    /** Never null: a key the map does not hold gives CacheItem.empty(). */
    public synchronized CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        return item != null ? item : CacheItem.empty();
    }

    public synchronized CacheItem.CacheState getState(String key) {
        return getItem(key).state;
    }

    /** Adds the entry if needed, then tells the status listener. */
    public void setState(String key, CacheItem.CacheState state) {
        // The state is set under the lock, but the listener runs outside it and from a local copy,
        // so listener code never holds the map's lock and a concurrent change of statusListener
        // cannot null it between the check and the call.
        synchronized (this) {
            entry(key).state = state;
        }
        CacheStatusListener listener = statusListener;
        if (listener != null)
            listener.onStatusChanged(key, state);
    }

    public synchronized void setSaved(String key, boolean saved) {
        entry(key).saved = saved;
    }

    public synchronized void setProgress(String key, int progress) {
        entry(key).progress = progress;
    }

    public synchronized void setPath(String key, String path) {
        entry(key).fileName = path;
    }

    /** The entry's file path, "" when it has none (as AudioCacheService gives without a map). */
    public synchronized String getFilePath(String key) {
        String path = getItem(key).fileName;
        // Callers get "" rather than null, matching AudioCacheService's answer when no map exists.
        return path == null ? "" : path;
    }

    /** The folder that holds the downloaded files, in the app's cache. */
    public String getDirectory() {
        return new File(RadioApplication.getContext().getCacheDir(), "audio").getPath();
    }

    /**
     * A path in getDirectory named after the URI that no file and no entry uses yet, so a
     * download to it overwrites nothing.
     */
    public synchronized String generatePath(String key) {
        // The whole search runs under the lock, so isPathUsed sees a stable set of entries.
        String name = URLUtil.guessFileName(key, null, null);
        File file = new File(getDirectory(), name);
        // For example, with "song.mp3" taken the result is "1-song.mp3", then "2-song.mp3", and so
        // on.
        for (int i = 1; file.exists() || isPathUsed(file.getPath()); i++)
            file = new File(getDirectory(), i + "-" + name);
        return file.getPath();
    }

    /** Copies in all of other's entries; where both hold a key, other's entry wins. */
    public void merge(AudioCacheMap other) {
        // Only one lock is held at a time, so two maps merging into each other cannot deadlock.
        // The CacheItem objects themselves are shared, not copied: a later change to an entry
        // shows in both maps.
        Map<String, CacheItem> copy;
        synchronized (other) {
            copy = new HashMap<>(other.items);
        }
        synchronized (this) {
            items.putAll(copy);
        }
    }

    private CacheItem entry(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            items.put(key, item);
        }
        return item;
    }

    private boolean isPathUsed(String path) {
        for (CacheItem item : items.values())
            if (path.equals(item.fileName))
                return true;
        return false;
    }

    /** Reads the map stored under fileName; a missing file throws FileNotFoundException. */
    static AudioCacheMap load(Context context, String fileName) throws IOException {
        AudioCacheMap map = new AudioCacheMap(null);
        try (DataInputStream in = new DataInputStream(new BufferedInputStream(context.openFileInput(fileName)))) {
            // A count of 0 or less gives an empty map. Each record is key, path, saved flag, state
            // name and progress, in the same order save writes them.
            for (int count = in.readInt(); count > 0; count--) {
                CacheItem item = map.entry(in.readUTF());
                item.fileName = in.readUTF();
                item.saved = in.readBoolean();
                // An unknown state name throws IllegalArgumentException, which the catch below
                // turns into an IOException, so AudioCacheLoader reports ERROR.
                item.state = CacheItem.CacheState.valueOf(in.readUTF());
                item.progress = in.readInt();
            }
        } catch (IllegalArgumentException e) {
            throw new IOException("Bad cache file " + fileName, e);
        }
        return map;
    }

    /**
     * Synchronized so the count written first matches the entries that follow.
     */
    synchronized void save(Context context, String fileName) throws IOException {
        // MODE_PRIVATE replaces any earlier contents of the file.
        try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(context.openFileOutput(fileName, Context.MODE_PRIVATE)))) {
            out.writeInt(items.size());
            for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                CacheItem item = entry.getValue();
                out.writeUTF(entry.getKey());
                out.writeUTF(item.fileName);
                out.writeBoolean(item.saved);
                out.writeUTF(item.state.name());
                out.writeInt(item.progress);
            }
        }
    }
}

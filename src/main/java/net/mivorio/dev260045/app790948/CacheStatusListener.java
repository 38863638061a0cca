package net.mivorio.dev260045.app790948;

/**
 * Told of every state change of a cache entry.
 */
public interface CacheStatusListener {

    /**
     * key is the track's URI, the key the cache is held by.
     */
    void onStatusChanged(String key, CacheItem.CacheState state);
}

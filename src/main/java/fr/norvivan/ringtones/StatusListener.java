/*
 * One callback that receives the entry's key and its new CacheItem.CacheState on each change.
 */
package fr.norvivan.ringtones;

/**
 * Told each time an AudioCacheMap entry is given a state
 */
public interface StatusListener {
    void onStatusChanged(String key, CacheItem.CacheState state);
}

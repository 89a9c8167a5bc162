/*
 * Mutable record of one cached URL, kept by AudioCacheMap and saved there as the JSON fields
 * cached, path, state and value.
 */
package fr.norvivan.ringtones;

/**
 * Cache entry of one audio URL
 */
public class CacheItem {

    public enum CacheState { NONE, QUEUED, DOWNLOADING, READY, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, STOPPED, PAUSED }

    // True when the file at localPath holds the downloaded audio
    public boolean cached;
    public String localPath = "";
    /**
     * New entries start as NONE with an empty path, which AudioCacheMap treats as having no local
     * file.
     */
    public CacheState state = CacheState.NONE;
    // Playback position (ms) kept by AudioCacheService.setValue
    public int value;

    public static CacheItem createEmpty() {
        return new CacheItem();
    }
}

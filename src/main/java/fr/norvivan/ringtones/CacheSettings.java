/*
 * Static checks the cache code makes before downloading or using the cache folder.
 */
package fr.norvivan.ringtones;

import android.os.Environment;

/**
 * Switches read by the audio cache: caching and downloads are always on
 */
public class CacheSettings {

    public static boolean isCacheEnabled() {
        return true;
    }

    public static boolean canDownload() {
        return isCacheEnabled();
    }

    /**
     * The cache folder lives on external storage, usable only while it is mounted.
     */
    public static boolean isStorageAvailable() {
        // Only MEDIA_MOUNTED passes, so storage mounted read-only counts as unavailable.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
}

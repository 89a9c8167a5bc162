/*
 * Interface over the audio cache: reads and updates entries by URL key, and starts or cancels
 * downloads. What the boolean results of the download calls mean is left to the implementation.
 */
package fr.norvivan.ringtones;

import android.app.PendingIntent;

/**
 * Audio cache calls made on the bound AudioCacheService
 */
public interface CacheController {
    void setStatus(String key, CacheItem.CacheState status);
    CacheItem getCacheItem(String key);
    boolean isDownloaded(String key);
    boolean isCached(String key);
    String getLocalPath(String key);
    void setCacheFlag(String key, boolean flag);
    boolean downloadFile(String url);
    boolean download(String url, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent);
    void cancelDownload(String url);
}

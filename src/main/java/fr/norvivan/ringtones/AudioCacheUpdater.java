/*
 * IntentService that records one finished download in a cache file on a worker thread while in the
 * foreground, then reports by local broadcast. It prefers the map registered in memory for that
 * file, so a listener set on that map is told of the status change. It falls back to the saved
 * file, and starts an empty map when neither exists. The changed map is always written back before
 * the reply.
 */
package fr.norvivan.ringtones;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * SET_DOWNLOADED: records a finished download (extras KEY, PATH) in the cache file
 * AUDIO_CACHE_FILENAME, which is not the service's current file: the registered map, else the
 * file, else a new map. Saves the file and broadcasts SAVED or ERROR with the request's extras,
 * so AUTOPLAY and AUTOPLAY_INTENT travel back.
 */
public class AudioCacheUpdater extends IntentService {

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Started as a foreground service, on AudioCacheService's notification channel
        startForeground(R.id.audio_cache_notification, new NotificationCompat.Builder(this, "audio_cache")
                .setSmallIcon(android.R.drawable.stat_sys_download).build());
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("fr.norvivan.ringtones.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("fr.norvivan.ringtones.extra.KEY");
        String result = "SAVED";
        try {
            AudioCacheMap map = AudioCacheService.findMap(filename);
            if (map == null) {
                try {
                    map = AudioCacheMap.load(this, filename);
                } catch (FileNotFoundException e) {
                    // A map made here is not registered, so the next request for this file loads
                    // it again from disk.
                    map = new AudioCacheMap(null);
                }
            }
            // Setting the path first can start deletion of an older file the entry used.
            map.setLocalPath(key, intent.getStringExtra("fr.norvivan.ringtones.extra.PATH"));
            map.setCacheFlag(key, true);
            // The status is set last, after path and flag, so a status listener sees a complete
            // entry.
            map.setStatus(key, CacheItem.CacheState.DOWNLOADED);
            // Saved even when the map is registered, so the file matches memory.
            map.save(this, filename);
        } catch (IOException e) {
            e.printStackTrace();
            result = "ERROR";
        }
        Intent reply = new Intent("fr.norvivan.ringtones.AudioCacheUpdater.broadcast." + result);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        // Copying all extras returns KEY, PATH and the autoplay extras to the receiver.
        reply.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }
}

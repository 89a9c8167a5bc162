/*
 * IntentService that writes an already registered AudioCacheMap to its app file on a worker thread
 * while running in the foreground, then answers by local broadcast. Only maps found through
 * AudioCacheService.findMap can be saved, so the map must be registered under that filename before
 * a save is requested.
 */
package fr.norvivan.ringtones;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Saves the map registered under extra FILENAME (AudioCacheService.findMap) to that file and
 * broadcasts SAVED, or ERROR when there is no such map or the write fails.
 */
public class AudioCacheSaver extends IntentService {

    public AudioCacheSaver() {
        super("AudioCacheSaver");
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
        String filename = intent.getStringExtra("fr.norvivan.ringtones.extra.FILENAME");
        // A filename with no registered map gives ERROR without touching the file.
        AudioCacheMap map = AudioCacheService.findMap(filename);
        String result = "ERROR";
        if (map != null) {
            try {
                map.save(this, filename);
                // SAVED is set only after save returns, so any IOException leaves ERROR.
                result = "SAVED";
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        Intent reply = new Intent("fr.norvivan.ringtones.AudioCacheSaver.broadcast." + result);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        // Only FILENAME travels back, unlike the loader and updater, which copy every extra of the
        // request.
        reply.putExtra("fr.norvivan.ringtones.extra.FILENAME", filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }
}

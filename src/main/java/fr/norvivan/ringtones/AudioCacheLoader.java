/*
 * IntentService that loads one saved cache map on its worker thread, handling one intent at a
 * time, and reports the outcome by local broadcast.
 */
package fr.norvivan.ringtones;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Loads a cache file (extra FILENAME) into an AudioCacheMap, registers it with
 * AudioCacheService.registerMap and broadcasts LOADED, FILE_NOT_FOUND or ERROR with the
 * request's extras (FILENAME, MERGE_AND_DELETE).
 */
public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("fr.norvivan.ringtones.extra.FILENAME");
        String result = "LOADED";
        try {
            // A failed load never reaches registerMap, so nothing is registered under the
            // filename.
            AudioCacheService.registerMap(filename, AudioCacheMap.load(this, filename));
        } catch (FileNotFoundException e) {
            result = "FILE_NOT_FOUND";
        } catch (IOException e) {
            e.printStackTrace();
            result = "ERROR";
        }
        // The action ends with the result, e.g. "…AudioCacheLoader.broadcast.FILE_NOT_FOUND" when
        // the file is missing.
        Intent reply = new Intent("fr.norvivan.ringtones.AudioCacheLoader.broadcast." + result);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        // Copying every extra of the request lets a receiver match the reply by FILENAME and read
        // MERGE_AND_DELETE back.
        reply.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }
}
